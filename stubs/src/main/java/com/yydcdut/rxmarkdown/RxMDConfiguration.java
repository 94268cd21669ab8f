// Stand-in for RxMarkdown's RxMDConfiguration (RxMarkdown is not served by Maven Central).
package com.yydcdut.rxmarkdown;

import android.content.Context;
import android.graphics.Color;

import com.yydcdut.rxmarkdown.callback.OnLinkClickCallback;
import com.yydcdut.rxmarkdown.loader.DefaultLoader;
import com.yydcdut.rxmarkdown.loader.RxMDImageLoader;
import com.yydcdut.rxmarkdown.theme.LightTheme;
import com.yydcdut.rxmarkdown.theme.Theme;

/**
 * The look of rendered Markdown: header sizes, colours of quotes, code and lists, links and
 * images. Built with {@link Builder}.
 */
public class RxMDConfiguration {
    final Context context;
    final float[] headerSizes;
    final int blockQuotesLineColor;
    final int codeBgColor;
    final int inlineCodeColor;
    final int inlineCodeBgColor;
    final int codeBlockBgColor;
    final int codeColor;
    final int listBulletColor;
    final int horizontalRulesColor;
    final Theme theme;
    final boolean linkUnderline;
    final boolean autoHideMarkdownSymbol;
    final RxMDImageLoader imageLoader;
    final OnLinkClickCallback linkClickCallback;
    final int defaultImageWidth;
    final int defaultImageHeight;
    final boolean debug;

    private RxMDConfiguration(Builder b) {
        context = b.context;
        headerSizes = b.headerSizes.clone();
        blockQuotesLineColor = b.blockQuotesLineColor;
        codeBgColor = b.codeBgColor;
        inlineCodeColor = b.inlineCodeColor;
        inlineCodeBgColor = b.inlineCodeBgColor;
        codeBlockBgColor = b.codeBlockBgColor;
        codeColor = b.codeColor;
        listBulletColor = b.listBulletColor;
        horizontalRulesColor = b.horizontalRulesColor;
        theme = b.theme;
        linkUnderline = b.linkUnderline;
        autoHideMarkdownSymbol = b.autoHideMarkdownSymbol;
        imageLoader = b.imageLoader != null ? b.imageLoader : new DefaultLoader(b.context);
        linkClickCallback = b.linkClickCallback;
        defaultImageWidth = b.defaultImageWidth;
        defaultImageHeight = b.defaultImageHeight;
        debug = b.debug;
    }

    public Context getContext() {
        return context;
    }

    public boolean isAutoHideMarkdownSymbol() {
        return autoHideMarkdownSymbol;
    }

    public OnLinkClickCallback getOnLinkClickCallback() {
        return linkClickCallback;
    }

    public RxMDImageLoader getRxMDImageLoader() {
        return imageLoader;
    }

    public static class Builder {
        private final Context context;
        private final float[] headerSizes = {1.6f, 1.5f, 1.4f, 1.3f, 1.2f, 1.1f};
        private int blockQuotesLineColor = Color.LTGRAY;
        private int codeBgColor = 0xFFF0F0F0;
        private int inlineCodeColor = 0xFFC7254E;
        private int inlineCodeBgColor = 0xFFF9F2F4;
        private int codeBlockBgColor = 0xFFF0F0F0;
        private int codeColor = 0xFF333333;
        private int listBulletColor = Color.BLACK;
        private int horizontalRulesColor = Color.LTGRAY;
        private Theme theme = new LightTheme();
        private boolean linkUnderline = true;
        private boolean autoHideMarkdownSymbol = false;
        private RxMDImageLoader imageLoader;
        private OnLinkClickCallback linkClickCallback;
        private int defaultImageWidth = 100;
        private int defaultImageHeight = 100;
        private boolean debug;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDefaultImageSize(int width, int height) {
            defaultImageWidth = width;
            defaultImageHeight = height;
            return this;
        }

        public Builder setBlockQuotesLineColor(int color) {
            blockQuotesLineColor = color;
            return this;
        }

        public Builder setHeader1RelativeSize(float size) {
            headerSizes[0] = size;
            return this;
        }

        public Builder setHeader2RelativeSize(float size) {
            headerSizes[1] = size;
            return this;
        }

        public Builder setHeader3RelativeSize(float size) {
            headerSizes[2] = size;
            return this;
        }

        public Builder setHeader4RelativeSize(float size) {
            headerSizes[3] = size;
            return this;
        }

        public Builder setHeader5RelativeSize(float size) {
            headerSizes[4] = size;
            return this;
        }

        public Builder setHeader6RelativeSize(float size) {
            headerSizes[5] = size;
            return this;
        }

        /** Background of code (fenced blocks without a theme colour and inline code). */
        public Builder setCodeBgColor(int color) {
            codeBgColor = color;
            return this;
        }

        public Builder setInlineCodeColor(int color) {
            inlineCodeColor = color;
            return this;
        }

        public Builder setTheme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public Builder setInlineCodeBgColor(int color) {
            inlineCodeBgColor = color;
            return this;
        }

        public Builder setCodeBlockBgColor(int color) {
            codeBlockBgColor = color;
            return this;
        }

        public Builder setListBulletColor(int color) {
            listBulletColor = color;
            return this;
        }

        public Builder setHorizontalRulesColor(int color) {
            horizontalRulesColor = color;
            return this;
        }

        public Builder setLinkUnderline(boolean underline) {
            linkUnderline = underline;
            return this;
        }

        public Builder setRxMDImageLoader(RxMDImageLoader loader) {
            imageLoader = loader;
            return this;
        }

        public Builder setOnLinkClickCallback(OnLinkClickCallback callback) {
            linkClickCallback = callback;
            return this;
        }

        /** Whether an editor hides the Markdown symbols of the lines the caret is not on. */
        public Builder setAutoHideMarkdownSymbol(boolean hide) {
            autoHideMarkdownSymbol = hide;
            return this;
        }

        public Builder setCodeColor(int color) {
            codeColor = color;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public RxMDConfiguration build() {
            return new RxMDConfiguration(this);
        }
    }
}
