/*
 * Static helpers for pixel sizes. They cover dp and sp conversion from the display metrics,
 * status, navigation and action bar heights, screen size, the largest EGL pbuffer width, and
 * drawable tinting. Framework dimensions are looked up by name in the "android" package, and a
 * name that is not found gives a height of 0. setCursorColor reaches private TextView fields by
 * reflection and leaves the cursor unchanged on any failure.
 */
package me.calbevel.easymark.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import me.calbevel.easymark.R;

/**
 * Utility class for calculating size.
 */
@SuppressLint("InlinedApi")
public class DisplayUtils {

    /**
     * Get a theme dimension.
     *
     * @param context Context: the context.
     * @param id type int: the id;
     * @return type int: the dimension size;
     */
    public static int getThemeDimension(Context context, int id) {
        // Declared outside the try so the finally block can recycle the TypedArray even though the
        // value is returned from inside the try.
        TypedArray value = null;
        try {
            // A one-element attribute array puts the value at index 0, and an unresolved attribute
            // gives the default 0.
            value = context.getTheme().obtainStyledAttributes(new int[]{id});
            return value.getDimensionPixelSize(0, 0);
        } finally {
            if (value != null) {
                value.recycle();
            }
        }
    }

    /**
     * Get height of navigation bar among window bottom
     */
    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int resIdx = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                res.getIdentifier("navigation_bar_height", "dimen", "android") :
                res.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
        // getIdentifier returns 0 when the name is not found, which yields a height of 0.
        if (resIdx > 0) {
            return res.getDimensionPixelSize(resIdx);
        } else {
            return 0;
        }
    }

    /**
     * Get height of action bar among title bar.
     */
    public static int getActionBarHeight(Context context) {
        int actionBarSize = getThemeDimension(context, R.attr.actionBarSize);
        // A theme that does not resolve the attribute gives 0, so the fallback dimension is used
        // instead.
        if (actionBarSize == 0) {
            actionBarSize = context.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
        }
        return actionBarSize;
    }

    /**
     * Get height of status bar among window top.
     */
    public static int getStatusBarHeight(Context context) {
        return getStatusBarHeightWithPadding(context, false);
    }

    /**
     * With no toolbar top padding and usePadding false, the result is 0 whatever the system
     * height. Otherwise it is the system status bar height, or the toolbar padding when that
     * height is 0. Example: system 72px and padding 0 give 0 when usePadding is false and 72 when
     * it is true; a missing system resource with padding 63 gives 63.
     */
    public static int getStatusBarHeightWithPadding(Context context, boolean usePadding) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        int toolbarPadding = context.getResources().getDimensionPixelSize(R.dimen.tool_bar_top_padding);
        if (toolbarPadding == 0 && !usePadding) {
            // No toolbar top padding configured: report no status bar height unless forced.
            return 0;
        }
        if (result == 0) {
            result = toolbarPadding;
        }
        return result;
    }

    /**
     * Converts dp to pixels.
     */
    public static float dpToPixels(final float dp, final Context context) {
        // densityDpi divided by 160 is the number of pixels per dp, so 16dp at 480dpi gives 16 * 3
        // = 48.0.
        return (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static int dpToPixelsInt(float dp, Context context) {
        // The cast truncates rather than rounds: 10dp at 420dpi is 26.25 and becomes 26.
        return (int) dpToPixels(dp, context);
    }

    /**
     * Get the screen width.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Get the screen height.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * Get the largest pbuffer width among all EGL configs, at least 2048.
     */
    public static int getMaxTextureSize() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(display, version);

        int[] numConfig = new int[1];
        // This first call passes a null array and only fills numConfig with the config count; the
        // second call fills an array of that size.
        egl.eglGetConfigs(display, null, 0, numConfig);
        EGLConfig[] configs = new EGLConfig[numConfig[0]];
        egl.eglGetConfigs(display, configs, numConfig[0], numConfig);
        int[] value = new int[1];
        int maxSize = 0;
        // Keeps the largest EGL_MAX_PBUFFER_WIDTH over all configs; with no configs, maxSize stays
        // 0.
        for (int i = 0; i < numConfig[0]; i++) {
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
            if (maxSize < value[0]) maxSize = value[0];
        }
        egl.eglTerminate(display);

        // A largest width of 1024 or 0 returns 2048, while 4096 returns 4096.
        return Math.max(maxSize, 2048);
    }

    /**
     * Converts sp to pixels.
     */
    public static int spToPixels(Context context, float sp) {
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the cast rounds non-negative values to the nearest integer: 14sp at
        // scale 2.625 is 36.75, plus 0.5 is 37.25, giving 37.
        return (int) (sp * scale + 0.5f);
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList colourStateList) {
        // The tint is set on the wrapper, so callers must use the returned drawable, not the one
        // passed in.
        Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrapDrawable, colourStateList);
        return wrapDrawable;
    }

    /**
     * Reads the cursor resource id and the editor object from private TextView fields, tints that
     * resource with the color, and stores it twice in the editor's mCursorDrawable array. Any
     * Throwable, such as a field absent on the running platform, is swallowed.
     */
    public static void setCursorColor(EditText editText, int color) {
        try {
            Field cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = cursorDrawableRes.getInt(editText);

            Field editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);

            Field cursorField = editor.getClass().getDeclaredField("mCursorDrawable");
            cursorField.setAccessible(true);

            // When no cursor resource is set on the view, the default cursor is left as it is.
            if (mCursorDrawableRes <= 0) {
                return;
            }

            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes);
            if (drawable == null) {
                return;
            }
            drawable = tintDrawable(drawable, ColorStateList.valueOf(color));

            cursorField.set(editor, new Drawable[]{drawable, drawable});
        } catch (Throwable ignored) {
        }
    }

    /**
     * Here color is a color resource id, resolved against the view's context before tinting.
     */
    public static void setCursorColorRes(EditText editText, int color) {
        setCursorColor(editText, ContextCompat.getColor(editText.getContext(), color));
    }

}
