/*
 * Builds AlertDialogs in the night or light theme. Button texts, listeners and dialog options are
 * kept in fields here instead of being passed to the base builder, and show() applies them all at
 * once. show() creates the dialog and adds a button for each non-null text. It then applies
 * padding, the dismiss, show and outside-touch settings, shows the dialog, and replaces each
 * button's click handling with the stored listener. Because create() throws, show() is the only
 * way to get a dialog, and a view given to setView is wrapped in a padded LinearLayout.
 */
package me.calbevel.easymark.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import me.calbevel.easymark.util.DisplayUtils;
import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ThemeHelper;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    private DialogInterface.OnClickListener positiveClickListener = null;
    private DialogInterface.OnClickListener negativeClickListener = null;
    private DialogInterface.OnClickListener neutralClickListener = null;

    private CharSequence positiveText = null;
    private CharSequence negativeText = null;
    private CharSequence neutralText = null;

    private DialogInterface.OnDismissListener dismissListener = null;
    private DialogInterface.OnShowListener showListener = null;

    /**
     * Boxed so that null means the dialog's own outside-touch setting is left alone; only a value
     * set through setCancelableOnTouchOutside is applied in show().
     */
    private Boolean cancelableOnTouchOutside = null;

    /**
     * Wrapper built by setView; it stays null when no view was set, and show() then skips the
     * padding change.
     */
    LinearLayout contentLayout;

    /**
     * The theme is chosen once, from ThemeHelper's night-mode flag at construction time.
     */
    public CustomAlertDialogBuilder(Context context) {
        super(context, ThemeHelper.isNightMode() ? R.style.MaterialBaseTheme_AlertDialog
                : R.style.MaterialBaseTheme_Light_AlertDialog);
    }

    /**
     * The base-class button setters are routed into the fields here, so the base builder never
     * sees the buttons and show() must add them itself.
     */
    @Override
    public AlertDialog.Builder setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
        return setPositiveText(textResId, listener);
    }
    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return setPositiveText(text, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
        return setNegativeText(textResId, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return setNegativeText(text, listener);
    }

    @Override
    public AlertDialog.Builder setNeutralButton(CharSequence neutralText, DialogInterface.OnClickListener listener) {
        return setNeutralText(neutralText, listener);
    }

    public CustomAlertDialogBuilder setDismissListener(final DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public CustomAlertDialogBuilder setShowListener(final DialogInterface.OnShowListener listener) {
        this.showListener = listener;
        return this;
    }

    /**
     * Replaces any earlier negative text and listener. With a null listener the button keeps only
     * the placeholder handler, so a tap just closes the dialog, as AlertDialog buttons do by
     * default.
     */
    public CustomAlertDialogBuilder setNegativeText(CharSequence text, DialogInterface.OnClickListener listener) {
        this.negativeClickListener = listener;
        this.negativeText = text;
        return this;
    }


    public CustomAlertDialogBuilder setNeutralText(CharSequence text, DialogInterface.OnClickListener listener) {
        this.neutralClickListener = listener;
        this.neutralText = text;
        return this;
    }

    public CustomAlertDialogBuilder setPositiveText(CharSequence text, DialogInterface.OnClickListener listener) {
        this.positiveClickListener = listener;
        this.positiveText = text;
        return this;
    }

    /**
     * Negative button labelled with str_cancel and no listener, so tapping it only dismisses the
     * dialog.
     */
    public CustomAlertDialogBuilder setCancelButton() {
        return setNegativeText(getContext().getString(R.string.str_cancel), null);
    }

    public CustomAlertDialogBuilder setCancelButton(DialogInterface.OnClickListener listener) {
        return setNegativeText(getContext().getString(R.string.str_cancel), listener);
    }

    public CustomAlertDialogBuilder setNegativeText(int text, DialogInterface.OnClickListener listener) {
        return setNegativeText(getContext().getString(text), listener);
    }

    public CustomAlertDialogBuilder setNeutralText(int text, DialogInterface.OnClickListener listener) {
        return setNeutralText(getContext().getString(text), listener);
    }

    /**
     * Same as setAcceptButton(null): a positive button labelled with str_accept that only
     * dismisses.
     */
    public CustomAlertDialogBuilder setAcceptButton() {
        return setAcceptButton(null);
    }

    public CustomAlertDialogBuilder setAcceptButton(DialogInterface.OnClickListener listener) {
        return setPositiveText(getContext().getString(R.string.str_accept), listener);

    }

    public CustomAlertDialogBuilder setPositiveText(int text, DialogInterface.OnClickListener listener) {
        return setPositiveText(getContext().getString(text), listener);
    }

    public CustomAlertDialogBuilder setCancelableOnTouchOutside(boolean cancelable) {
        this.cancelableOnTouchOutside = cancelable;
        return this;
    }

    /**
     * Disabled to prevent CustomAlertDialogBuilders from not being shown. Please use show() instead
     *
     * @return Nothing
     */
    @Deprecated
    @Override
    public AlertDialog create() {
        throw new UnsupportedOperationException("CustomAlertDialogBuilder.create(): use show() instead..");
    }

    @Override
    public AlertDialog show() {
        // The base builder still holds the title, message and view; the button texts are added
        // below because the overridden setters never passed them on.
        final AlertDialog dialog = super.create();

        // Placeholder listener so the buttons get created; buttons with a click listener
        // get their own handler after show(), which keeps the dialog open when clicked
        DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        // A null text means no button of that kind, but an empty non-null text still adds one.
        if (positiveText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, cl);
        }

        if (negativeText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, cl);
        }

        if (neutralText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, cl);
        }

        // When no button has text, the wrapper's bottom padding goes from 0 to 8dp, matching the
        // top. isEmpty treats null and "" alike.
        if (null != contentLayout && TextUtils.isEmpty(positiveText) && TextUtils.isEmpty(negativeText) && TextUtils.isEmpty(neutralText)) {
            contentLayout.setPadding(DisplayUtils.dpToPixelsInt(24f, getContext()), DisplayUtils.dpToPixelsInt(8f, getContext()), DisplayUtils.dpToPixelsInt(24f, getContext()), DisplayUtils.dpToPixelsInt(8f, getContext()));
        }

        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }

        if (cancelableOnTouchOutside != null) {
            dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        }


        if (showListener != null) {
            dialog.setOnShowListener(showListener);
        }

        // The button views are laid out once the dialog is shown, so getButton and the handlers
        // below must come after this call.
        dialog.show();

        // The stored listener gets the dialog and BUTTON_POSITIVE, as a normal AlertDialog
        // callback would, and must call dismiss() itself if the dialog should close.
        if (positiveClickListener != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    positiveClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }

        if (negativeClickListener != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }
        if (neutralClickListener != null) {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    neutralClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                }
            });
        }
        return dialog;

    }

    @Override
    public AlertDialog.Builder setView(View view) {
        // Each call builds a fresh wrapper, so only the last view set is kept. Its padding is 24dp
        // at the sides, 8dp on top and 0 at the bottom until show() may raise it.
        contentLayout = new LinearLayout(getContext());
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        contentLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        contentLayout.setPadding(
                DisplayUtils.dpToPixelsInt(24f, getContext()),
                DisplayUtils.dpToPixelsInt(8f, getContext()),
                DisplayUtils.dpToPixelsInt(24f, getContext()),
                0
        );
        return super.setView(contentLayout);
    }
}
