package me.calbevel.easymark.editor2;

import android.graphics.Typeface;

import com.yydcdut.rxmarkdown.factory.MarkdownFactory;

/**
 * Mutable style holder. Unset fields default to no flags, size 10, the default typeface and zero
 * colours.
 */
public class TextStyle {

    public String title;
    public int flags = 0;
    public float textSize = 10;
    public Typeface typeface = Typeface.DEFAULT;
    public int color;
    public int linkColor;
    public int backgroundColor;
    public MarkdownFactory imageConfig;
    public com.yydcdut.rxmarkdown.RxMDConfiguration styleConfig;
    public int paddingTop;
    public int paddingBottom;
}
