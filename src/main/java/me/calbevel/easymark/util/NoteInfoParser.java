/*
 * Extracts, builds and rewrites the image and file references in note Markdown, and derives list
 * summaries and packed notes from it. The regex patterns, some taken from LinkPatterns, are joined
 * into ALL_BLOCKS, which splitBlocks uses to cut content into blocks and parseSummary uses to
 * strip them from the description. findPaths is the shared extractor behind every find method: it
 * takes the text between "](" and the closing parenthesis of each match, keeps paths with the
 * wanted prefix and drops repeats in first-seen order. The removed-asset checks compare the path
 * lists of two versions of a note, and packNotes joins several notes into a target and saves it.
 */
package me.calbevel.easymark.util;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.settings.LinkPatterns;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.storage.base.TagList;
import me.calbevel.easymark.widget.listItems.PackNoteItem;

/**
 * Reads what a note's Markdown refers to. Images ("![name](path)") and files ("[name](path)") are
 * blocks of their own, each at the start of a line. Paths are "assets/..." (the repository's
 * assets), absolute local paths (not imported yet) or, for images, http(s) URLs.
 */
public class NoteInfoParser {

    /** Local (absolute path) image or file block; group 2 is the path. */
    private static final Pattern LOCAL_IMAGE = Pattern.compile("(^!\\[.*\\]\\()(/[^\\)]*)\\)(\\n){0,1}", Pattern.MULTILINE);
    /**
     * Same shape as LOCAL_IMAGE without the "!"; because ^ with MULTILINE needs the "[" at line
     * start, an image line, which starts with "!", never matches here.
     */
    private static final Pattern LOCAL_LINK = Pattern.compile("(^\\[.*\\]\\()(/[^\\)]*)\\)(\\n){0,1}", Pattern.MULTILINE);
    /** Every image or file block: LinkPatterns' kinds, with any absolute local path. */
    private static final Pattern ALL_BLOCKS = Pattern.compile(LinkPatterns.LOCAL_ASSET_IMAGE.pattern() + "|"
            + LOCAL_IMAGE.pattern() + "|" + LinkPatterns.HTTP_IMAGE.pattern() + "|"
            + LinkPatterns.HTTPS_IMAGE.pattern() + "|" + LinkPatterns.LOCAL_ASSET_LINK.pattern() + "|"
            + LOCAL_LINK.pattern(), Pattern.MULTILINE);
    /**
     * Anchored at both ends and used with matches() on one trimmed block: group 1 is the name,
     * group 2 the path, e.g. "![a.png](assets/a.png)" gives "a.png" and "assets/a.png".
     */
    private static final Pattern IMAGE_MARKUP = Pattern.compile("^!\\[(.*)\\]\\(([^\\)]*)\\)$");
    /**
     * Like IMAGE_MARKUP without the "!", so an image block does not match and yields null from the
     * link parsers.
     */
    private static final Pattern LINK_MARKUP = Pattern.compile("^\\[(.*)\\]\\(([^\\)]*)\\)$");

    /** Length of the description kept for the notes list. */
    private static final int SUMMARY_LENGTH = 150;

    // ---------------------------------------------------------------------------------------------

    public static String imageMarkdown(String path) {
        // The last path segment becomes the visible name, e.g. "/sdcard/Pictures/cat.png" gives
        // "![cat.png](/sdcard/Pictures/cat.png)\n"; the trailing newline keeps the next block at a
        // line start, which the ^-anchored patterns need.
        return "![" + new File(path).getName() + "](" + path + ")\n";
    }

    public static String fileMarkdown(List<String> paths) {
        // One "[name](path)" line per path, in list order; an empty list gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (String path : paths) {
            builder.append("[").append(new File(path).getName()).append("](").append(path).append(")\n");
        }
        return builder.toString();
    }

    public static String parseImageName(String markup) {
        return group(IMAGE_MARKUP, markup, 1);
    }

    public static String parseImagePath(String markup) {
        return group(IMAGE_MARKUP, markup, 2);
    }

    public static String parseLinkName(String markup) {
        return group(LINK_MARKUP, markup, 1);
    }

    public static String parseLinkPath(String markup) {
        return group(LINK_MARKUP, markup, 2);
    }

    private static String group(Pattern pattern, String markup, int group) {
        if (markup == null) {
            return null;
        }
        // trim removes the newline that blocks from splitBlocks carry, so the fully anchored match
        // can succeed; null or any text that is not exactly one block gives null.
        Matcher m = pattern.matcher(markup.trim());
        return m.matches() ? m.group(group) : null;
    }

    /**
     * The image and file blocks of content in order, each as written (with its newline).
     */
    public static List<String> splitBlocks(String content) {
        List<String> blocks = new ArrayList<>();
        if (content == null) {
            return blocks;
        }
        // ALL_BLOCKS is an alternation, so each match is whichever kind starts first; the group
        // includes the optional newline, and plain text between blocks is not returned.
        Matcher m = ALL_BLOCKS.matcher(content);
        while (m.find()) {
            blocks.add(m.group());
        }
        return blocks;
    }

    // ---------------------------------------------------------------------------------------------

    /** Paths ("assets/...") of the asset images in content. */
    public static List<String> findImages(String content) {
        // The "assets/" prefix filter leaves out any other relative path the asset pattern might
        // match.
        return findPaths(LinkPatterns.LOCAL_ASSET_IMAGE, content, "assets/");
    }

    /** Paths ("assets/...") of the asset files (non-image links) in content. */
    public static List<String> findAssets(String content) {
        return findPaths(LinkPatterns.LOCAL_ASSET_LINK, content, "assets/");
    }

    /** Absolute local paths of images not imported yet. */
    public static List<String> findLocalImages(String content) {
        // The empty prefix accepts every match; LOCAL_IMAGE itself already requires the path to
        // start with "/".
        return findPaths(LOCAL_IMAGE, content, "");
    }

    /** Absolute local paths of files not imported yet; with existingOnly, only files that exist. */
    public static List<String> findLocalFiles(String content, boolean existingOnly) {
        List<String> paths = findPaths(LOCAL_LINK, content, "");
        if (existingOnly) {
            List<String> existing = new ArrayList<>();
            for (String path : paths) {
                // isFile is false for missing paths and for directories, so both are dropped.
                if (new File(path).isFile()) {
                    existing.add(path);
                }
            }
            return existing;
        }
        return paths;
    }

    public static List<String> findRemovedAssets(String oldContent, String newContent) {
        // Both lists come from findPaths, so each is already free of repeats and in order of first
        // appearance.
        return DescriptionFormatter.difference(findImages(oldContent), findImages(newContent));
    }

    public static List<String> findRemovedFiles(String oldContent, String newContent) {
        return DescriptionFormatter.difference(findAssets(oldContent), findAssets(newContent));
    }

    /**
     * Relative paths resolved against the repository directory; absolute ones kept.
     */
    public static List<String> resolvePaths(String repoDir, List<String> urls) {
        List<String> paths = new ArrayList<>();
        for (String url : urls) {
            // Absolute paths, and every path when repoDir is null, are kept as written; e.g.
            // repoDir "/data/repo" with "assets/a.png" gives "/data/repo/assets/a.png".
            if (url.startsWith("/") || repoDir == null) {
                paths.add(url);
            } else {
                paths.add(new File(repoDir, url).getAbsolutePath());
            }
        }
        return paths;
    }

    private static List<String> findPaths(Pattern pattern, String content, String prefix) {
        // LinkedHashSet drops repeated paths while keeping the order they first appear in.
        Set<String> paths = new LinkedHashSet<>();
        if (TextUtils.isEmpty(content)) {
            return new ArrayList<>(paths);
        }
        Matcher m = pattern.matcher(content);
        while (m.find()) {
            // Trimming removes the optional trailing newline, so the last character is the closing
            // ")".
            String block = m.group().trim();
            // Example: "![a](assets/x.png)" has "](" at index 2, so the path starts at 4 and,
            // cutting off the final ")", is "assets/x.png".
            int start = block.indexOf("](") + 2;
            String path = block.substring(start, block.length() - 1);
            if (path.startsWith(prefix)) {
                paths.add(path);
            }
        }
        return new ArrayList<>(paths);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Summary of a note for the list: rawValue is the start of its text (meta block, image and
     * file blocks and Markdown marks left out), items are its asset images ("assets/...").
     */
    public static TagList parseSummary(String content) {
        TagList summary = new TagList();
        if (content == null) {
            content = "";
        }
        List<String> images = findImages(content);
        // items holds only "assets/" images; local and web images are not included.
        summary.items = images.toArray(new String[0]);

        String text = content;
        // A leading meta fence is dropped up to its closing ``` (searched after the opening marker
        // so it doesn't find itself); with no closing fence the whole text goes and the
        // description is empty.
        if (text.startsWith("```meta")) {
            int end = text.indexOf("```", "```meta".length());
            text = end < 0 ? "" : text.substring(end + 3);
        }
        // Blocks are removed before splitting into lines, so their names and paths never reach the
        // description.
        text = ALL_BLOCKS.matcher(text).replaceAll("");
        StringBuilder builder = new StringBuilder();
        for (String line : text.split("\n")) {
            // Strips one leading Markdown marker: "## Title" gives "Title", "> quote" gives
            // "quote", "- item" gives "item", "3. step" gives "step"; bullets need a following
            // space.
            String l = line.replaceAll("^\\s*([#>]+|[*+\\-]\\s|\\d+\\.\\s)\\s*", "").trim();
            // Blank lines and fence lines are skipped; the text between fences is still kept.
            if (l.isEmpty() || l.startsWith("```")) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(l);
            // Lines are joined with single spaces and reading stops once the limit is reached, so
            // long notes aren't scanned to the end.
            if (builder.length() >= SUMMARY_LENGTH) {
                break;
            }
        }
        String description = builder.toString();
        // The last line added can overshoot, so the text is cut to exactly 150 characters.
        if (description.length() > SUMMARY_LENGTH) {
            description = description.substring(0, SUMMARY_LENGTH);
        }
        summary.rawValue = description;
        return summary;
    }

    public static TagList parse(String content) {
        // Same result as parseSummary.
        return parseSummary(content);
    }

    public static TagList parseInfo(String content) {
        // Same result as parseSummary.
        return parseSummary(content);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Packs the notes of items, in their order, into target: its text is their texts one after the
     * other, its name the first note's name and its tags all their tags. Returns the repositories
     * that changed (target's), or an empty list when there is nothing to pack.
     */
    public static List<Repository> packNotes(List<PackNoteItem> items, NoteEntry target) {
        List<Repository> repos = new ArrayList<>();
        // Null or empty items, or no target, save nothing and give an empty list.
        if (items == null || items.isEmpty() || target == null) {
            return repos;
        }
        StringBuilder content = new StringBuilder();
        Set<String> tags = new LinkedHashSet<>();
        String name = null;
        for (PackNoteItem item : items) {
            NoteEntry note = item.getNote();
            // The name comes from the first item's note only.
            if (name == null) {
                name = note.getName();
            }
            if (content.length() > 0) {
                // Notes are separated by a blank line and a null text counts as empty, so texts
                // "A", null, "B" give "A\n\n\n\nB".
                content.append("\n\n");
            }
            String text = note.getContent();
            content.append(text == null ? "" : text);
            // Tags are merged in first-seen order with repeats dropped.
            tags.addAll(note.getTagList());
        }
        // The target is saved once, stamped with the current time, and only its source is reported
        // as changed.
        target.save(name, content.toString(), System.currentTimeMillis(), new ArrayList<>(tags));
        repos.add(target.getSource());
        return repos;
    }
}
