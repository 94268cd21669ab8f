package me.calbevel.easymark.editor2;

import android.graphics.Typeface;

import com.yydcdut.rxmarkdown.factory.MarkdownFactory;

/**
 * Mutable style holder. Unset fields default to no margin, size 10, the default typeface and zero
 * colours.
 */
public class TextStyle {

    public String hint;
    public int horizontalMargin = 0;
    public float textSize = 10;
    public Typeface typeface = Typeface.DEFAULT;
    public int contentWidth;
    public int backgroundColor;
    public int lineSpacing;
    public MarkdownFactory factory;
    public com.yydcdut.rxmarkdown.RxMDConfiguration styleConfig;
    public int textColor;
    public int hintColor;
}
