/*
 * Text editor view that detects web URLs and opens a contextual action mode titled with the link
 * when the selection lands on one. The constructor sets up multi-line, suggestion-free input with
 * web-URL linkification and links that cannot be clicked. onSelectionChanged starts or ends the
 * action mode through the shared linkState callback, and onFocusChanged ends it when focus is
 * lost. The input connection is wrapped so single-character backspaces arrive as key events.
 */
package me.calbevel.easymark.editor2;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

class AutoLinkEditText extends LineSpacingEditText {
    /**
     * Created on first use and then reused; its stored url is compared with the link under the
     * selection so the same action mode is not restarted.
     */
    UrlActionModeCallback linkState;
    /**
     * The action mode most recently started, if any; finishActionMode ends it.
     */
    ActionMode actionMode;
    boolean autoLinkEnabled = true;

    AutoLinkEditText(Context context) {
        super(context);
        setIncludeFontPadding(false);
        setLinksClickable(false);
        setAutoLinkMask(Linkify.WEB_URLS);
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS | EditorInfo.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        setSingleLine(false);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // The keyboard receives the wrapper, so its deleteSurroundingText calls pass through
        // BackspaceConnection.
        return new BackspaceConnection(ic, true);
    }

    private class BackspaceConnection extends InputConnectionWrapper {

        BackspaceConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // A single-character backspace is delivered as DEL key events
            if (beforeLength == 1 && afterLength == 0) {
                // Sends down, then up; the up event is sent only if the down event was accepted.
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            } else {
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        }
    }

    public boolean isAutoLinkEnabled() {
        return autoLinkEnabled;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // A cursor at offset 0, or no selection (-1), is ignored and leaves any open action mode
        // as it is.
        if (selStart <= 0) {
            return;
        }
        if (linkState == null) {
            linkState = new UrlActionModeCallback(getContext());
        }
        Editable text = getEditableText();
        // Only the first span that overlaps the selection is used.
        URLSpan[] urlSpans = text.getSpans(selStart, selEnd, URLSpan.class);
        if (urlSpans.length > 0) {
            String url = urlSpans[0].getURL();
            if (url.equals(linkState.getUrl())) {
                return;
            }
            // A different link replaces the running action mode instead of stacking another one.
            finishActionMode();
            linkState.setUrl(url);
            // Requires the view to have been created with an AppCompatActivity as its context; any
            // other context throws ClassCastException here.
            AppCompatActivity activity = (AppCompatActivity) getContext();
            actionMode = activity.startSupportActionMode(linkState);
            // startSupportActionMode can return null, in which case no title is set.
            if (actionMode != null) {
                actionMode.setTitle(url);
            }
        } else {
            finishActionMode();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            finishActionMode();
        }
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
