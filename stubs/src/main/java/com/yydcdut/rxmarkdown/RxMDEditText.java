// Stand-in for RxMarkdown's RxMDEditText (RxMarkdown is not served by Maven Central).
package com.yydcdut.rxmarkdown;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * An EditText whose Markdown is styled while it is edited, once RxMarkdown.live has started it.
 * With auto-hide on, the symbols of the lines without the caret are hidden.
 */
public class RxMDEditText extends AppCompatEditText {
    private RxMDConfiguration config;
    private boolean autoHideMDSymbol;
    private boolean rendering;
    private int renderedCaretLine = -2;

    private final TextWatcher renderWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            render();
        }
    };

    public RxMDEditText(Context context) {
        super(context);
    }

    public RxMDEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RxMDEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void startLive(RxMDConfiguration config) {
        boolean first = this.config == null;
        this.config = config;
        this.autoHideMDSymbol = config.isAutoHideMarkdownSymbol();
        if (first) {
            addTextChangedListener(renderWatcher);
        }
        render();
    }

    public void setAutoHideMDSymbol(boolean autoHide) {
        if (autoHideMDSymbol != autoHide) {
            autoHideMDSymbol = autoHide;
            render();
        }
    }

    /**
     * Whether the Markdown symbols are hidden on the lines without the caret.
     */
    public boolean getLinkState() {
        return autoHideMDSymbol;
    }

    private int caretLine() {
        int sel = getSelectionStart();
        if (sel < 0) {
            return -1;
        }
        CharSequence text = getText();
        int line = 0;
        for (int i = 0; i < sel && i < text.length(); i++) {
            if (text.charAt(i) == '\n') line++;
        }
        return line;
    }

    private void render() {
        if (config == null || rendering || getText() == null) {
            return;
        }
        rendering = true;
        try {
            renderedCaretLine = caretLine();
            MarkdownRenderer.renderInPlace(getText(), config, autoHideMDSymbol,
                    hasFocus() ? getSelectionStart() : -1);
        } finally {
            rendering = false;
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (autoHideMDSymbol && config != null && caretLine() != renderedCaretLine) {
            render();
        }
    }
}
