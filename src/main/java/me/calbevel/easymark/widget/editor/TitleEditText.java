/*
 * A single-line title field. Newlines that are typed or pasted become spaces, and both the Enter
 * key and the keyboard's Done action notify an optional OnInteractionListener instead of adding a
 * line break. setupEditor runs from every constructor and sets a Done action without fullscreen
 * editing or suggestions.
 */
package me.calbevel.easymark.widget.editor;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import me.calbevel.easymark.R;

public class TitleEditText extends AppCompatEditText {

    private OnInteractionListener listener;

    public void setOnInteractionListener(OnInteractionListener listener) {
        this.listener = listener;
    }

    public TitleEditText(Context context) {
        super(context);
        setupEditor();
    }

    public TitleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupEditor();
    }

    public TitleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupEditor();
    }

    public void setupEditor() {
        if (isInEditMode()) return;
        setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        setImeActionLabel(getResources().getString(R.string.done), EditorInfo.IME_ACTION_DONE);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event means the keyboard sent an action: Done notifies the listener, Next
                // and Go are consumed silently, and other actions are passed on.
                if (event == null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (listener != null) {
                            listener.onInteraction();
                        }
                    } else if (actionId == EditorInfo.IME_ACTION_NEXT ||
                            actionId == EditorInfo.IME_ACTION_GO) {
                    } else {
                        return false;  // pass on to other listeners.
                    }

                } else if (actionId == EditorInfo.IME_NULL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
                return true;
            }
        });
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        String str = text.toString();
        // setText re-enters onTextChanged, but the new text has no newline, so there is only one
        // extra pass. The cursor position stays valid because each newline is replaced by a single
        // space, keeping the length the same.
        if (str.contains("\n")) {
            int end = getSelectionEnd();
            setText(str.replace("\n", " "));
            setSelection(end);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter is consumed here, before the EditText can handle it, so it notifies the listener
        // instead of adding a new line.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (listener != null) {
                listener.onInteraction();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public interface OnInteractionListener {
        void onInteraction();
    }
}
