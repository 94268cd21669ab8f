/*
 * Represents a link to a resource as a single block whose text is link markup. It is built either
 * from a local file, using its name and absolute path, or by parsing existing markup through
 * NoteInfoParser, which throws ResourceException when the name or path cannot be read.
 */
package me.calbevel.easymark.markup;

import java.io.File;

import me.calbevel.easymark.util.NoteInfoParser;

/**
 * 简单编辑器下，链接块
 *
 * 链接块标记：
 * 文件名称 markup.php?name=gkzx&id=546545
 * [文件名，点击查看](markup.php?name=gkzx&id=546545)
 */
public class LinkBlock extends ResourceBlock {

    // 本地文件构造文件块标记
    public LinkBlock(File file) {
        super(file);
    }

    // easymark text 构造
    public LinkBlock(String markup) throws ResourceException {
        super(markup);
    }

    @Override
    protected String buildMarkup(String name, String path) {
        // For name "doc.pdf" and path "/x/doc.pdf" this produces [doc.pdf](/x/doc.pdf), the image
        // form without the leading "!".
        return "[" + name + "](" + path + ")";
    }

    @Override
    protected String parseName(String markup) {
        return NoteInfoParser.parseLinkName(markup);
    }

    @Override
    protected String parsePath(String markup) {
        return NoteInfoParser.parseLinkPath(markup);
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof LinkBlock)
                && (((LinkBlock)other).getText().equals(text));
    }

    @Override
    public int length() {
        // Counts as one unit of length, however long the markup text is.
        return 1;
    }
}
