// Part of the stand-in for RxMarkdown (RxMarkdown is not served by Maven Central): the renderer.
package com.yydcdut.rxmarkdown;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Styles Markdown with Android spans: headers, bold, italic, strike-through, inline code, fenced
 * code blocks, quotes, lists, horizontal rules and links. In edit mode every character stays and
 * the spans are replaced on each render; in read mode the symbols are removed and an image link
 * shows as the picture the configured loader loads, at the default image size.
 */
final class MarkdownRenderer {

    /** Marks the spans this renderer set, so a new render removes exactly those. */
    interface MDSpan {
    }

    static class MDStyle extends StyleSpan implements MDSpan {
        MDStyle(int style) { super(style); }
    }

    static class MDSize extends RelativeSizeSpan implements MDSpan {
        MDSize(float size) { super(size); }
    }

    static class MDColor extends ForegroundColorSpan implements MDSpan {
        MDColor(int color) { super(color); }
    }

    static class MDBackground extends BackgroundColorSpan implements MDSpan {
        MDBackground(int color) { super(color); }
    }

    static class MDMono extends TypefaceSpan implements MDSpan {
        MDMono() { super("monospace"); }
    }

    static class MDStrike extends StrikethroughSpan implements MDSpan {
    }

    static class MDQuote extends QuoteSpan implements MDSpan {
        MDQuote(int color) { super(color); }
    }

    static class MDMargin extends LeadingMarginSpan.Standard implements MDSpan {
        MDMargin(int margin) { super(margin); }
    }

    static class MDImage extends ImageSpan implements MDSpan {
        MDImage(Drawable picture) { super(picture); }
    }

    static class MDLink extends ClickableSpan implements MDSpan {
        final String url;
        final RxMDConfiguration config;

        MDLink(String url, RxMDConfiguration config) {
            this.url = url;
            this.config = config;
        }

        @Override
        public void onClick(View widget) {
            if (config.linkClickCallback != null) {
                config.linkClickCallback.onLinkClicked(widget, url);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(config.linkUnderline);
        }
    }

    private static final Pattern HEADER = Pattern.compile("^(#{1,6})\\s+.*$");
    private static final Pattern QUOTE = Pattern.compile("^(>\\s?)+");
    private static final Pattern LIST = Pattern.compile("^(\\s*)([-*+]|\\d+\\.)\\s+");
    private static final Pattern RULE = Pattern.compile("^\\s*([-*_])(\\s*\\1){2,}\\s*$");
    private static final Pattern INLINE_CODE = Pattern.compile("`([^`\\n]+)`");
    private static final Pattern BOLD = Pattern.compile("(\\*\\*|__)(?=\\S)(.+?)(?<=\\S)\\1");
    private static final Pattern ITALIC = Pattern.compile("(?<![*_\\w])([*_])(?=[^\\s*_])(.+?)(?<=[^\\s*_])\\1(?![*_\\w])");
    private static final Pattern STRIKE = Pattern.compile("~~(?=\\S)(.+?)(?<=\\S)~~");
    private static final Pattern LINK = Pattern.compile("(!?)\\[([^\\]\\n]*)\\]\\(([^)\\s]+)(\\s+\"[^\"]*\")?\\)");

    private MarkdownRenderer() {
    }

    /** A range of the text holding Markdown symbols. */
    private static class Symbol {
        final int start;
        final int end;

        Symbol(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Styles text in place (edit mode). When hideSymbols is on, the symbols of every line except
     * the one holding keepLine (a text offset, -1 for none) are made invisible.
     */
    static void renderInPlace(Spannable text, RxMDConfiguration config, boolean hideSymbols, int keepLine) {
        for (MDSpan span : text.getSpans(0, text.length(), MDSpan.class)) {
            text.removeSpan(span);
        }
        List<Symbol> symbols = new ArrayList<>();
        style(text, config, symbols, false);
        if (hideSymbols) {
            String s = text.toString();
            int keepStart = -1;
            int keepEnd = -1;
            if (keepLine >= 0 && keepLine <= s.length()) {
                keepStart = s.lastIndexOf('\n', keepLine - 1) + 1;
                keepEnd = s.indexOf('\n', keepLine);
                if (keepEnd < 0) {
                    keepEnd = s.length();
                }
            }
            for (Symbol symbol : symbols) {
                if (symbol.end > keepStart && symbol.start < keepEnd + 1 && keepStart >= 0) {
                    continue;
                }
                text.setSpan(new MDColor(0x00000000), symbol.start, symbol.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new MDSize(0.05f), symbol.start, symbol.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Styles a copy of the text and removes its symbols (read mode).
     */
    static CharSequence renderForReading(CharSequence source, RxMDConfiguration config) {
        SpannableStringBuilder text = new SpannableStringBuilder(source);
        List<Symbol> symbols = new ArrayList<>();
        style(text, config, symbols, true);
        // Remove from the end so the earlier offsets stay valid; overlapping ranges merge.
        java.util.Collections.sort(symbols, (a, b) -> b.start - a.start);
        int limit = Integer.MAX_VALUE;
        for (Symbol symbol : symbols) {
            int end = Math.min(symbol.end, limit);
            if (end > symbol.start) {
                text.delete(symbol.start, end);
            }
            limit = Math.min(limit, symbol.start);
        }
        return text;
    }

    private static void span(Spannable text, Object span, int start, int end) {
        if (start < end) {
            text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The picture the configured loader loads for url, at the default image size; null when it
     * can't be loaded or is no picture.
     */
    private static Drawable picture(RxMDConfiguration config, String url) {
        try {
            byte[] bytes = config.imageLoader.loadSync(url);
            Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                return null;
            }
            Drawable picture = new BitmapDrawable(config.context.getResources(), bitmap);
            picture.setBounds(0, 0, config.defaultImageWidth, config.defaultImageHeight);
            return picture;
        } catch (IOException e) {
            return null;
        }
    }

    private static void style(Spannable text, RxMDConfiguration config, List<Symbol> symbols, boolean pictures) {
        String s = text.toString();
        boolean inCode = false;
        int lineStart = 0;
        int codeBg = config.theme != null ? config.theme.getBackgroundColor() : config.codeBlockBgColor;
        int codeFg = config.theme != null ? config.theme.getTextColor() : config.codeColor;
        while (lineStart <= s.length()) {
            int lineEnd = s.indexOf('\n', lineStart);
            if (lineEnd < 0) {
                lineEnd = s.length();
            }
            String line = s.substring(lineStart, lineEnd);
            if (line.trim().startsWith("```")) {
                inCode = !inCode;
                span(text, new MDColor(codeFg), lineStart, lineEnd);
                span(text, new MDBackground(codeBg), lineStart, lineEnd);
                symbols.add(new Symbol(lineStart, Math.min(lineEnd + 1, s.length())));
            } else if (inCode) {
                span(text, new MDMono(), lineStart, lineEnd);
                span(text, new MDColor(codeFg), lineStart, lineEnd);
                span(text, new MDBackground(codeBg), lineStart, lineEnd);
            } else {
                styleLine(text, config, line, lineStart, lineEnd, symbols, pictures);
            }
            lineStart = lineEnd + 1;
        }
    }

    private static void styleLine(Spannable text, RxMDConfiguration config, String line, int start, int end,
                                  List<Symbol> symbols, boolean pictures) {
        Matcher m = HEADER.matcher(line);
        if (m.matches()) {
            int level = m.group(1).length();
            span(text, new MDSize(config.headerSizes[level - 1]), start, end);
            span(text, new MDStyle(Typeface.BOLD), start, end);
            int mark = m.group(1).length();
            while (mark < line.length() && line.charAt(mark) == ' ') {
                mark++;
            }
            symbols.add(new Symbol(start, start + mark));
        } else if (RULE.matcher(line).matches()) {
            span(text, new MDColor(config.horizontalRulesColor), start, end);
            return;
        } else {
            m = QUOTE.matcher(line);
            if (m.find()) {
                span(text, new MDQuote(config.blockQuotesLineColor), start, end);
                symbols.add(new Symbol(start, start + m.end()));
            } else {
                m = LIST.matcher(line);
                if (m.find()) {
                    span(text, new MDColor(config.listBulletColor), start + m.start(2), start + m.end(2));
                    span(text, new MDMargin(m.group(1).length() * 8), start, end);
                }
            }
        }
        // Inline code first: nothing inside it is styled further. Later marks are searched with the
        // code blanked out, so none starts or ends inside it.
        char[] outside = line.toCharArray();
        m = INLINE_CODE.matcher(line);
        while (m.find()) {
            span(text, new MDMono(), start + m.start(1), start + m.end(1));
            span(text, new MDColor(config.inlineCodeColor), start + m.start(1), start + m.end(1));
            span(text, new MDBackground(config.inlineCodeBgColor), start + m.start(), start + m.end());
            symbols.add(new Symbol(start + m.start(), start + m.start() + 1));
            symbols.add(new Symbol(start + m.end() - 1, start + m.end()));
            for (int i = m.start(); i < m.end(); i++) {
                outside[i] = ' ';
            }
        }
        line = new String(outside);
        m = LINK.matcher(line);
        while (m.find()) {
            // A picture that loads is drawn over the whole link, whose text stays under it.
            Drawable picture = pictures && !m.group(1).isEmpty() ? picture(config, m.group(3)) : null;
            if (picture != null) {
                span(text, new MDImage(picture), start + m.start(), start + m.end());
                continue;
            }
            span(text, new MDLink(m.group(3), config), start + m.start(2), start + m.end(2));
            symbols.add(new Symbol(start + m.start(), start + m.start(2)));
            symbols.add(new Symbol(start + m.end(2), start + m.end()));
        }
        m = BOLD.matcher(line);
        while (m.find()) {
            span(text, new MDStyle(Typeface.BOLD), start + m.start(2), start + m.end(2));
            symbols.add(new Symbol(start + m.start(), start + m.start(2)));
            symbols.add(new Symbol(start + m.end(2), start + m.end()));
        }
        m = ITALIC.matcher(line);
        while (m.find()) {
            span(text, new MDStyle(Typeface.ITALIC), start + m.start(2), start + m.end(2));
            symbols.add(new Symbol(start + m.start(), start + m.start(2)));
            symbols.add(new Symbol(start + m.end(2), start + m.end()));
        }
        m = STRIKE.matcher(line);
        while (m.find()) {
            span(text, new MDStrike(), start + m.start(1), start + m.end(1));
            symbols.add(new Symbol(start + m.start(), start + m.start(1)));
            symbols.add(new Symbol(start + m.end(1), start + m.end()));
        }
    }

    static boolean isEditable(Object text) {
        return text instanceof Editable;
    }
}
