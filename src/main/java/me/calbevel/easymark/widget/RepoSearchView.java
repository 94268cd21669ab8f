/*
 * Search field that, while unfocused and empty, draws its hint and left drawable centred, and once
 * focused shows a clear icon at the right when it holds text. Focus, key and text listeners
 * registered on itself update the flags and the clear drawable, and onDraw reads them on each pass
 * to choose the layout. Tapping the right drawable area clears the text. Enter hides the keyboard
 * and, on key release, calls the search listener.
 */
package me.calbevel.easymark.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import me.calbevel.easymark.R;

public class RepoSearchView extends EditText implements TextWatcher, View.OnFocusChangeListener, View.OnKeyListener {

    private Drawable leftDrawable;

    private Drawable clearDrawable;

    private boolean focused = false;

    /**
     * While true, focus changes are ignored, so focus shifts during an Enter press do not change
     * the layout.
     */
    private boolean enterPressed = false;

    /**
     * Left, top, right and bottom drawables captured at construction; index 0 supplies the left
     * one.
     */
    private Drawable[] compoundDrawables;

    private OnSearchClickListener searchClickListener;

    public RepoSearchView(Context context,AttributeSet attrs,int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public interface OnSearchClickListener {
        void onSearchClick(View view);
    }

    public void setOnSearchClickListener(OnSearchClickListener searchClickListener) {
        this.searchClickListener = searchClickListener;
    }

    public RepoSearchView(Context context) {
        this(context, null);
        initView();
    }

    public RepoSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
        initView();
    }

    private void initView() {
        setOnFocusChangeListener(this);
        setOnKeyListener(this);
        addTextChangedListener(this);

        compoundDrawables = getCompoundDrawables();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (focused) {
            // Empty text drops the clear icon, so only the left drawable shows while focused.
            if (length() < 1) {
                clearDrawable = null;
            }

            setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, clearDrawable, null);

            super.onDraw(canvas);
        } else {
            leftDrawable = compoundDrawables[0];

            // hint view center
            String hint = getHint().toString();
            TextPaint paint = getPaint();
            float width = paint.measureText(hint);
            int drawablePadding = getCompoundDrawablePadding();
            int drawableWidth = leftDrawable.getIntrinsicWidth();

            float bodyWidth = width + drawableWidth + drawablePadding;
            // Shifts the drawing right so the hint and drawable sit centred in the content width.
            // Example: width 300, padding 16 a side, hint 100, drawable 24 and gap 8 give a body
            // of 132 and a shift of (300 - 132 - 32) / 2 = 68.
            canvas.translate((getWidth() - bodyWidth - getPaddingLeft() - getPaddingRight()) / 2f, 0);
            super.onDraw(canvas);
        }
    }

    @Override
    public void onFocusChange(View v, final boolean hasFocus) {
        if (enterPressed) {
            return;
        }

        // The flag follows focus only while the text is empty, so a field left holding text keeps
        // the focused layout.
        if (TextUtils.isEmpty(getText().toString())) {
            focused = hasFocus;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        enterPressed = (keyCode == KeyEvent.KEYCODE_ENTER);

        if (enterPressed && searchClickListener != null) {
            hideKeyboard();
            // The keyboard is hidden on both press and release, but the search fires only on
            // release. Returning false lets the EditText still handle the key.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                enterPressed = false;
                searchClickListener.onSearchClick(v);
            }
        }

        return false;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The hit area lies over the right drawable and its gap. With no right drawable, both
            // bounds are equal, so no tap matches.
            boolean isInnerWidth = (event.getX() > (getWidth() - getTotalPaddingRight())) &&
                    (event.getX() < (getWidth() - getPaddingRight()));

            if (isInnerWidth) {
                this.setText("");
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (length() < 1) {
            clearDrawable = null;
        } else {
            clearDrawable = getResources().getDrawable(R.drawable.ic_edit_input_clear);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
        }
    }
}
