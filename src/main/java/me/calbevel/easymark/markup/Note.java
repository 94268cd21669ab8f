/*
 * Keeps a note's saved title, content, root and tags. applyChanges compares them with the editor's
 * current values, stores the candidate new title, content and tags for the getNew accessors, and
 * reports which search scope changed. The static parseBlocks and joinBlocks convert between a
 * content string and a list of blocks: an optional metadata block, plain text, and image or link
 * blocks. Text pieces and link markup are passed through DescriptionFormatter.normalize before
 * blocks are built.
 */
package me.calbevel.easymark.markup;

import android.text.TextUtils;

import com.elvishew.xlog.XLog;

import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.storage.base.NoteMetaBlock;
import me.calbevel.easymark.storage.base.NoteEntry.SearchScope;
import me.calbevel.easymark.util.DescriptionFormatter;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.NoteInfoParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 要写入本地仓库的一条笔记
 */
public class Note {
    private String content; // 要存入的内容
    private String title;   // 要存入的标题
    private String root;    // 仓库根目录
    private String newContent; // 调用applyChanges之后，备用的新的content
    private String newTitle;   // 调用applyChanges之后，备用的新的标题
    private List<String> tags;
    private List<String> newTags;

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getTags() {
        List<String> list = new ArrayList<>();
        // Returns a fresh list, so a caller that changes it does not touch the stored tags.
        list.addAll(tags);
        return list;
    }

    public List<String> getNewTags() {
        List<String> list = new ArrayList<>();
        // newTags is set only by applyChanges, so call this after applyChanges.
        list.addAll(newTags);
        return list;
    }

    public Note(String title, String content, String root, List<String> tags) {
        this.title = title;
        this.content = content;
        this.root = root;
        // The caller's list is kept by reference, not copied.
        this.tags = tags;

        // Null arguments become empty values so the later equals and startsWith calls on these
        // fields work.
        if (this.title == null) {
            this.title = "";
        }

        if (this.content == null) {
            this.content = "";
        }

        if (this.root == null) {
            this.root = "";
        }

        if (this.tags == null) {
            this.tags = new ArrayList<>();
        }
    }

    /*
     * 比较title、tags和content的变化情况，返回搜索scope
     */
    public SearchScope applyChanges(String curTitle, String curContent, List<String> curTags) {

        // A null tag list is treated as empty, so it compares equal to a saved empty tag list.
        if (curTags == null) {
            curTags = new ArrayList<>();
        }

        // Example of the title rules below: a saved title "untitled-3" with an empty editor title
        // keeps "untitled-3". A saved title "Plan" with an empty editor title takes a title
        // extracted from the new content.
        newContent = curContent;
        newTags = curTags;

        // 计算最终的title
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(curTitle) && TextUtils.isEmpty(newContent)) {
            // 新笔记，title和content都是空的，维持原状，等待用户输入
            newTitle = curTitle;
        } else if (TextUtils.isEmpty(title) && TextUtils.isEmpty(curTitle) && !TextUtils.isEmpty(newContent)) {
            // 新笔记，标题为空但内容不为空，自动提取标题
            newTitle = FileUtils.extractTitle(newContent, true);
        } else if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(curTitle)) {
            // 新笔记，编辑器输入的标题不为空，保存
            newTitle = curTitle;
        } else if (title.startsWith("untitled-") && !TextUtils.isEmpty(curTitle)) {
            // 笔记标题是"未命名-“开头，而且当前编辑器的title也不为空，那么认为用户更改了标题，使用当前编辑器的标题
            newTitle = curTitle;
        } else if (!title.startsWith("untitled-") && TextUtils.isEmpty(curTitle)) {
            // 笔记标题不是'未命名开头的'，而编辑器标题为空，用自动提取的标题
            newTitle = FileUtils.extractTitle(newContent, true);
        } else if (title.startsWith("untitled-") && TextUtils.isEmpty(curTitle)) {
            // 笔记标题是'未命名-'开头，而且用户没有更改，继续使用原标题
            newTitle = title;
        } else {
            // 剩余情况，(笔记标题非空 & 编辑器标题非空) 的情况，统一使用编辑器标题
            newTitle = curTitle;
        }

        // 标题或标签变化返回TITLE，仅正文变化返回CONTENT
        boolean titleChanged = !newTitle.equals(title);
        // A title change is reported as TITLE even when the tags are the same; tags are compared
        // only when the title did not change. Example: title "a" to "b" with equal tags gives
        // TITLE, and the same title and tags with different content gives CONTENT.
        boolean tagsChanged = titleChanged ? titleChanged : !tags.equals(newTags);
        // Compared with the content given at construction, not with a previous newContent, so
        // repeated calls measure change since the Note was created.
        boolean contentChanged = !newContent.equals(content);
        if (tagsChanged) {
            return SearchScope.TITLE;
        } else if (contentChanged) {
            return SearchScope.CONTENT;
        } else {
            return SearchScope.NONE;
        }
    }

    public String getNewContent() {
        return newContent;
    }

    public String getNewTitle() {
        return newTitle;
    }

    public String getRoot() {
        return root;
    }

    public String joinTags(List<String> tags) {
        StringBuilder builder = new StringBuilder();
        for (String tag : tags) {
            // The separator goes only between tags: ["a","b","c"] becomes "a@b@c", and an empty
            // list gives "".
            if (builder.length() > 0) builder.append("@");
            builder.append(tag);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", title);
            jsonObject.put("content", content);
            jsonObject.put("root", root);
            // Tags are written as one @-joined string rather than a JSON array.
            jsonObject.put("tags", joinTags(tags));
        } catch (JSONException e) {
            // On failure the stack trace is printed and the keys added so far are still
            // serialized.
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * 将文本块列表合并为真正的Note内容
     */
    public static String joinBlocks(List<Block> blocks) {
        StringBuilder builder = new StringBuilder();
        int size = blocks.size();
        for (int i = 0; i < size; i++) {
            Block block = blocks.get(i);
            if (block instanceof PlainText) {
                PlainText plainText = (PlainText) block;
                builder.append(plainText.getText());
                // Plain text is followed by a newline only when its flag is set and it is not the
                // last block.
                if (i != size - 1 && plainText.getNewline()) {
                    builder.append("\n");
                }
            } else {
                // 非纯文本块要前后换行
                final int lastIndexOf = builder.lastIndexOf("\n");
                // Starts a non-text block on a fresh line unless the builder already ends with a
                // newline. On an empty builder lastIndexOf gives -1, which equals length-1, so
                // nothing is added. Example: ["hi" (newline true), image "![a](p)"] gives
                // "hi\n![a](p)".
                if (lastIndexOf != builder.length() -1) {
                    builder.append("\n");
                }
                builder.append(block.getText());

                // Non-text blocks get a trailing newline unless they are last.
                if (i != size - 1) {
                    builder.append("\n");
                }
            }
        }

        return builder.toString();
    }

    /**
     * 将笔记content切割为文本块列表。
     */
    public static List<Block> parseBlocks(String content) {
        List<Block> list = new ArrayList<>();

        // 先尝试解析meta
        NoteMetaBlock noteMeta = NoteMetaBlock.parse(content);

        // 如果存在meta，将meta添加到list，并去掉meta信息
        if (noteMeta != null) {
            list.add(new ParsedBlock(noteMeta));

            // The closing fence is searched after the first "```meta".length() characters, so the
            // opening fence itself is not matched.
            int metaEndIndex = content.indexOf("```", "```meta".length());
            // Cuts past the closing fence, also skipping one following character when more text
            // comes after it. Example: "```meta\nx\n```\nbody" has the fence at 10, and 10+1+3=14
            // < 18, so the content becomes "body".
            content = content.substring((metaEndIndex + 1 + "```".length() < content.length() ? metaEndIndex + 1 : metaEndIndex) + "```".length(), content.length());
        }

        // 按照超链接拆分
        List<String> links = NoteInfoParser.splitBlocks(content);

        // With no markup pieces, the whole remaining content becomes one PlainText, and it is not
        // normalized.
        if (links.size() == 0) {
            list.add(new PlainText(content));
        } else {
            int offset = 0;
            for (String link : links) {
                // Searching from offset finds each piece after the previous one, so pieces are
                // matched in the order splitBlocks returns them.
                int linkIndex = content.indexOf(link, offset);
                if (linkIndex == offset) {
                    addLinkBlock(list, link.trim());
                } else {
                    String text = content.substring(offset, linkIndex);
                    // Text between the previous piece and this one becomes its own block before
                    // the link block.
                    list.add(new PlainText(DescriptionFormatter.normalize(text)));
                    addLinkBlock(list, link.trim());
                }

                // Advances past the untrimmed piece, so surrounding whitespace that trim removed
                // is not re-read as text.
                offset = linkIndex + link.length();
            }

            // 把最后／所有的正文部分还展示为文字
            if (offset < content.length()) {
                // Any text after the last piece becomes a final plain block.
                list.add(new PlainText(DescriptionFormatter.normalize(content.substring(offset, content.length()))));
            }
        }

        return list;
    }


    // 添加非纯文本块到列表：图片、超链接、文件
    private static void addLinkBlock(List<Block> list, String link) {
        try {
            if (link.startsWith("![") && link.endsWith(")")) {
                list.add(new ImageBlock(DescriptionFormatter.normalize(link)));
            } else if (link.startsWith("[") && link.endsWith(")")) {
                list.add(new LinkBlock(DescriptionFormatter.normalize(link)));
            } else {
                // Pieces that are neither image nor link markup are dropped, with only a warning
                // logged.
                XLog.w("unknow easymark code\n%s", link);
            }
        } catch (ResourceException e) {
            // A piece whose name or path cannot be parsed is reported and skipped, so parsing of
            // the other blocks continues.
            ErrorHelper.reportError(e);
        }
    }
}
