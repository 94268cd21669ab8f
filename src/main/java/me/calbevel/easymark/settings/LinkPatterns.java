/*
 * Regular expressions that recognise Markdown and text file names, and image or link lines by
 * where they point.
 */
package me.calbevel.easymark.settings;

import java.util.regex.Pattern;

public class LinkPatterns {
    /**
     * (?i) makes the extension case-insensitive, so "Notes.MD" matches; $ ties it to the end of
     * the name.
     */
    public static final Pattern MARKDOWN_FILE = Pattern.compile("((?i)\\.md$)");
    public static final Pattern TEXT_FILE = Pattern.compile("((?i)\\.txt$)");

    /**
     * MULTILINE lets ^ match at each line start; "![pic](assets/a.png)\n" matches whole, with
     * group 1 "![pic](" and group 2 the newline.
     */
    public static final Pattern LOCAL_ASSET_IMAGE = Pattern.compile("(^!\\[.*\\]\\()assets/[^\\)]*\\)(\\n){0,1}",
            Pattern.MULTILINE);

    public static final Pattern STORAGE_IMAGE = Pattern.compile("(^!\\[.*\\]\\()/storage/[^\\)]*\\)(\\n){0,1}",
            Pattern.MULTILINE);

    public static final Pattern HTTP_IMAGE = Pattern.compile("(^!\\[.*\\]\\()http://[^\\)]*\\)(\\n){0,1}",
            Pattern.MULTILINE);

    public static final Pattern HTTPS_IMAGE = Pattern.compile("(^!\\[.*\\]\\()https://[^\\)]*\\)(\\n){0,1}",
            Pattern.MULTILINE);

    /**
     * Same shape without the leading "!", for plain links.
     */
    public static final Pattern LOCAL_ASSET_LINK = Pattern.compile("(^\\[.*\\]\\()assets/[^\\)]*\\)(\\n){0,1}",
            Pattern.MULTILINE);

    public static final Pattern STORAGE_LINK = Pattern.compile("(^\\[.*\\]\\()/storage/[^\\)]*\\)(\\n){0,1}",
            Pattern.MULTILINE);

    /**
     * Alternation of the six patterns above; each alternative keeps its own two groups, so the one
     * that matched is the alternative whose odd-numbered group (1, 3, and so on up to 11) is
     * non-null, such as group 3 for a storage image.
     */
    public static final Pattern ALL_LINKS = Pattern.compile("(^!\\[.*\\]\\()assets/[^\\)]*\\)(\\n){0,1}|" +
                    "(^!\\[.*\\]\\()/storage/[^\\)]*\\)(\\n){0,1}|" +
                    "(^!\\[.*\\]\\()http://[^\\)]*\\)(\\n){0,1}|" +
                    "(^!\\[.*\\]\\()https://[^\\)]*\\)(\\n){0,1}|" +
                    "(^\\[.*\\]\\()assets/[^\\)]*\\)(\\n){0,1}|" +
                    "(^\\[.*\\]\\()/storage/[^\\)]*\\)(\\n){0,1}",
            Pattern.MULTILINE);
}
