/*
 * Lists the font choices the settings offer and resolves each one to a Typeface, a display name
 * and a CSS font-family name. The four built-in entries map to fixed system typefaces and names.
 * Custom reads its typeface and font file path from AppPreferences at call time, so its results
 * follow the current preference.
 */
package me.calbevel.easymark.settings;

import android.content.Context;
import android.graphics.Typeface;

import java.io.IOException;

import me.calbevel.easymark.util.FontNameReader;
import me.calbevel.easymark.R;

public class FontConfig {
    public enum FontType {
        Default(Typeface.DEFAULT),
        Sans_Serif(Typeface.SANS_SERIF),
        Serif(Typeface.SERIF),
        Monospace(Typeface.MONOSPACE),
        /**
         * getTypeface never returns this stored value for Custom.
         */
        Custom(Typeface.DEFAULT);

        Typeface mTypeface;

        private FontType(Typeface typeface) {
            this.mTypeface = typeface;
        }

        public Typeface getTypeface() {
            if (this == Custom) {
                return AppPreferences.getCustomTypeface();
            } else {
                return mTypeface;
            }
        }

        public String getName(Context context) {
            switch (this) {
                case Default:
                    return "Default";
                case Sans_Serif:
                    return "Sans Serif";
                case Serif:
                    return "Serif";
                case Monospace:
                    return "Monospace";
                case Custom:
                    // Reads the name from the font file on every call; if loading throws
                    // IOException, the localized generic user-font label is returned.
                    FontNameReader nameReader = new FontNameReader();
                    try {
                        nameReader.load(AppPreferences.getCustomTtfPath());
                        return nameReader.getFontName();
                    } catch (IOException e) {
                        return context.getResources().getString(R.string.font_user);
                    }
                default:
                    return "";
            }
        }

        public String getCSSName(Context context) {
            switch (this) {
                case Default:
                    return "default";
                case Sans_Serif:
                    return "sans-serif";
                case Serif:
                    return "serif";
                case Monospace:
                    return "monospace";
                case Custom:
                    // Custom yields the same name as getName, read from the font file, rather than
                    // a generic family keyword.
                    FontNameReader nameReader = new FontNameReader();
                    try {
                        nameReader.load(AppPreferences.getCustomTtfPath());
                        return nameReader.getFontName();
                    } catch (IOException e) {
                        return context.getResources().getString(R.string.font_user);
                    }
                default:
                    return "";
            }
        }
    }
}
