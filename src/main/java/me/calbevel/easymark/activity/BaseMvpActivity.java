/*
 * Mosby MVP base activity with the same lifecycle as BaseActivity: fields are filled before
 * setupContent, the lock is checked on resume, and the unlock time is recorded on stop. It adds
 * soft-keyboard tracking through a global layout listener, helpers to show and hide the keyboard,
 * a reusable progress dialog, and an animated collapse and expand of the toolbar height. onStop
 * also calls the onAppBackgrounded hook when the process leaves the foreground. Keyboard state
 * lives in contentView and keyboardVisible; toolbarHeight and toolbarAnimator are shared by the
 * collapse and expand methods.
 */
package me.calbevel.easymark.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elvishew.xlog.XLog;
import com.hannesdorfmann.mosby3.mvp.MvpActivity;
import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;

import java.util.List;

import me.calbevel.easymark.settings.AppPreferences;

public abstract class BaseMvpActivity<V extends MvpView, P extends MvpPresenter<V>> extends
        MvpActivity<V, P> {

    protected Context context;
    protected LayoutInflater layoutInflater;
    protected Application application;

    /**
     * Listens on the android.R.id.content view and measures the given view, or that content view
     * when null is passed. Each call adds another listener, and the listener is never removed.
     */
    protected void watchKeyboard(View contentView) {
        View decorView = getWindow().getDecorView();
        decorView = decorView.findViewById(android.R.id.content);
        this.contentView = contentView == null ? decorView : contentView;

        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        boolean visible = isKeyboardShown(BaseMvpActivity.this.contentView);
                        // Only changes are reported. Since keyboardVisible starts false, the first
                        // callback fires when the keyboard first appears.
                        if (keyboardVisible != visible) {
                            keyboardVisible = visible;
                            onKeyboardVisibilityChanged(keyboardVisible);
                        }
                    }
                });
    }

    // The keyboard counts as shown when it covers more than 100dp of the view
    private boolean isKeyboardShown(View rootView) {
        // The threshold is 100dp, scaled by density; at density 2.0 it is 200px.
        final int softKeyboardHeight = 100;
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        // The visible frame's bottom rises while the keyboard covers the window. For example, a
        // view bottom of 1920 and a frame bottom of 1100 give 820, which is above 200, so the
        // keyboard counts as shown.
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > softKeyboardHeight * dm.density;
    }

    /**
     * The default only logs; subclasses override it to react.
     */
    protected void onKeyboardVisibilityChanged(boolean visible) {
        XLog.v("SoftKeyboard %b", visible);
    }

    protected abstract void setupContent(Bundle savedInstanceState);

    @Override
    @Deprecated
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // As in BaseActivity, setupContent can rely on context, layoutInflater and
        // inputMethodManager.
        initFields();
        setupContent(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        // Show the password screen when the app lock is on and has timed out
        if(AppPreferences.isLockApp() && AppPreferences.isLockTimedOut()) {
            Intent i =PasswordActivity.newIntent(this, 3);
            startActivity(i);
        }else if(!AppPreferences.isLockTimedOut()){
            AppPreferences.setLastUnlockTime(Long.MAX_VALUE,false);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        boolean isAppInBackground = !isAppForeground();
        // Both the unlock-time update and the hook run only when no process of this package is in
        // the foreground.
        if (isAppInBackground) {
            if (!AppPreferences.isLockTimedOut()) {
                AppPreferences
                        .setLastUnlockTime(System.currentTimeMillis(), false);
            }
            // Called whether or not the lock has timed out.
            onAppBackgrounded();
        }
    }

    /**
     * Empty hook for subclasses to override.
     */
    protected void onAppBackgrounded() {
    }

    protected void initFields() {
        layoutInflater = getLayoutInflater();
        context = getApplicationContext();
        application = getApplication();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Set by watchKeyboard; stays null until that method is called.
     */
    protected View contentView;
    protected boolean keyboardVisible;

    private InputMethodManager inputMethodManager;
    public void showSoftKeyboard(final EditText wantsInput) {
        // A null field is ignored. The Handler binds to the calling thread's looper, so this must
        // be called from a looper thread such as the main thread.
        if(wantsInput != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wantsInput.setFocusable(true);
                    wantsInput.requestFocus();
                    // Uses the manager filled in by initFields, so it needs onCreate to have run.
                    inputMethodManager.showSoftInput(wantsInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);            
        }
    }

    public void hideSoftKeyboard() {
        // With nothing focused there is no window token to hide against, so nothing happens.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), 0);
            }
        }
    }

    private ProgressDialog progressDialog;

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Unlike BaseActivity, show() is not wrapped here, so any exception it throws reaches the
     * caller.
     */
    public ProgressDialog showProgressDialog(String message, boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        } else if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
        return progressDialog;
    }


    Toolbar toolbar;

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        this.toolbar = toolbar;
    }

    int animDuration = 300;
    /**
     * Captured from the toolbar's real height on the first collapse and reused by expandToolbar;
     * an expand before any collapse animates from 0 to 0.
     */
    int toolbarHeight;
    ValueAnimator toolbarAnimator;

    public boolean collapseToolbar() {

        if (toolbar == null)
            return false;

        if (toolbarHeight == 0) {
            toolbarHeight = toolbar.getHeight();
        }
        // Returns false while a collapse or expand is still running, so overlapping calls start
        // nothing.
        if (toolbarAnimator != null && toolbarAnimator.isRunning())
            return false;

        toolbarAnimator = ValueAnimator.ofInt(toolbarHeight, 0);
        toolbarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The height is written into AppBarLayout layout params on every frame, so the
                // toolbar must be a child of an AppBarLayout or the cast fails.
                AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbar
                        .getLayoutParams();
                layoutParams.height = (int) animation.getAnimatedValue();
                toolbar.requestLayout();
            }
        });
        toolbarAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The action bar is hidden only once the height has reached 0.
                super.onAnimationEnd(animation);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
            }
        });
        toolbarAnimator.setDuration(animDuration);
        toolbarAnimator.start();
        return true;
    }

    public boolean expandToolbar() {

        if (toolbar == null)
            return false;

        if (toolbarAnimator != null && toolbarAnimator.isRunning())
            return false;

        toolbarAnimator = ValueAnimator.ofInt(0, toolbarHeight);
        toolbarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbar
                        .getLayoutParams();
                layoutParams.height = (int) animation.getAnimatedValue();
                toolbar.requestLayout();
            }
        });
        toolbarAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The action bar is shown as the animation starts, so it is visible while it
                // grows.
                super.onAnimationStart(animation);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().show();
                }
            }
        });
        toolbarAnimator.setDuration(animDuration);
        toolbarAnimator.start();
        return true;
    }


    /**
     * Same check as in BaseActivity: true only if a process named after this package is at
     * IMPORTANCE_FOREGROUND.
     */
    public boolean isAppForeground() {
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processes = am
                .getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(packageName)
                    && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
