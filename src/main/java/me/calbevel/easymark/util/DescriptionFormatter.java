package me.calbevel.easymark.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Text helpers for what the screens show: counts, matching, list differences and paths.
 */
public class DescriptionFormatter {

    public static final String CHARSET = "UTF-8";
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Counts of a text: Chinese characters, English words, and all characters but whitespace.
     */
    public static class TextCounts {
        public int chineseCount;
        public int englishCount;
        public int characterCount;
    }

    public static TextCounts countTexts(String text) {
        TextCounts counts = new TextCounts();
        if (text == null) {
            return counts;
        }
        boolean inWord = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c)) {
                counts.characterCount++;
            }
            if (isChinese(c)) {
                counts.chineseCount++;
                inWord = false;
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                if (!inWord) {
                    counts.englishCount++;
                }
                inWord = true;
            } else if (c != '\'' && c != '-') {
                inWord = false;
            }
        }
        return counts;
    }

    private static boolean isChinese(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
    }

    /**
     * Display length: a Chinese character counts 2, any other character 1.
     */
    public static int getLength(String text) {
        if (text == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += isChinese(text.charAt(i)) ? 2 : 1;
        }
        return length;
    }

    /**
     * The text without one trailing newline (the one that separates it from the next block).
     */
    public static String normalize(String text) {
        if (text != null && text.endsWith("\n")) {
            return text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * The items of first that second does not hold, in first's order.
     */
    public static List<String> difference(List<String> first, List<String> second) {
        List<String> result = new ArrayList<>();
        for (String item : first) {
            if (second == null || !second.contains(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Case-insensitive "text contains filter"; an empty filter matches everything.
     */
    public static boolean matches(String text, String filter) {
        if (TextUtils.isEmpty(filter)) {
            return true;
        }
        if (text == null) {
            return false;
        }
        return text.toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()));
    }

    public static boolean contains(String[] items, String value) {
        for (String item : items) {
            if (item != null && item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether value equals one of items, ignoring case and a leading dot.
     */
    public static boolean matchesAny(String[] items, String value) {
        if (value == null) {
            return false;
        }
        String v = value.startsWith(".") ? value.substring(1) : value;
        for (String item : items) {
            if (item == null) continue;
            String i = item.startsWith(".") ? item.substring(1) : item;
            if (i.equalsIgnoreCase(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A local path for display: the external storage root is shown as "SD".
     */
    public static String formatPath(String path) {
        if (path == null) {
            return "";
        }
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (path.startsWith(root)) {
            return "SD" + path.substring(root.length());
        }
        return path;
    }

    public static String format(String path) {
        return formatPath(path);
    }

    public static InputStream toInputStream(String text, String charset) {
        return new ByteArrayInputStream((text == null ? "" : text).getBytes(Charset.forName(charset)));
    }
}
