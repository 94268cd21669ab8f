/*
 * Wraps one Snackbar, created by make, behind setters that return the same helper, so calls chain
 * as make(...).setAction(...).show(). The extras work on the snackbar's own message TextView,
 * found by the snackbar_text id: the detail action becomes its click listener and the line limit
 * is set on it directly. getSnackbar and show hand back the wrapped Snackbar for anything not
 * covered here.
 */
package me.calbevel.easymark.util;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

/**
 * A design Snackbar with a few extras: a line limit for long messages and a detail action, run
 * when the message text itself is tapped (the snackbar's button keeps its own action).
 */
public class SnackbarHelper {
    private final Snackbar snackbar;

    private SnackbarHelper(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    /**
     * duration is a Snackbar duration; Integer.MAX_VALUE keeps it until it is dismissed.
     */
    public static SnackbarHelper make(View view, CharSequence text, int duration) {
        return new SnackbarHelper(Snackbar.make(view, text, duration));
    }

    public SnackbarHelper setAction(int textRes, View.OnClickListener listener) {
        snackbar.setAction(textRes, listener);
        return this;
    }

    public SnackbarHelper setActionTextColor(int color) {
        snackbar.setActionTextColor(color);
        return this;
    }

    public SnackbarHelper setDetailAction(final View.OnClickListener listener) {
        TextView textView = getTextView();
        // Made clickable so taps on the message reach the listener; the listener gets the text
        // view as its view.
        textView.setClickable(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
        return this;
    }

    public SnackbarHelper setMaxLines(int lines) {
        // Overrides the line limit the snackbar layout gives its message.
        getTextView().setMaxLines(lines);
        return this;
    }

    public Snackbar getSnackbar() {
        return snackbar;
    }

    public Snackbar show() {
        snackbar.show();
        return snackbar;
    }

    private TextView getTextView() {
        // Looked up again on every call; nothing is cached.
        return (TextView) snackbar.getView().findViewById(me.calbevel.easymark.R.id.snackbar_text);
    }
}
