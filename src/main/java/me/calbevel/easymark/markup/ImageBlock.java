/*
 * Represents an image as a single block whose text is image markup. It is built either from a
 * local file, using its name and absolute path, or by parsing existing markup through
 * NoteInfoParser, which throws ResourceException when the name or path cannot be read.
 */
package me.calbevel.easymark.markup;

import java.io.File;

import me.calbevel.easymark.util.NoteInfoParser;

/**
 * 简单编辑器下，图片块
 *
 * 图片标记:
 * markup.php?name=gkzx&id=546545
 * ![gkzx](markup.php?name=gkzx&id=546545)
 */
public class ImageBlock extends ResourceBlock {

    // 本地文件构造文件块标记
    public ImageBlock(File file) {
        super(file);
    }

    // easymark text 构造
    public ImageBlock(String markup) throws ResourceException {
        super(markup);
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof ImageBlock)
                && (((ImageBlock)other).getText().equals(text));
    }

    @Override
    protected String buildMarkup(String name, String path) {
        // For name "a.png" and path "/x/a.png" this produces ![a.png](/x/a.png).
        return "![" + name + "](" + path + ")";
    }

    @Override
    protected String parseName(String markup) {
        return NoteInfoParser.parseImageName(markup);
    }

    @Override
    protected String parsePath(String markup) {
        return NoteInfoParser.parseImagePath(markup);
    }

    @Override
    public int length() {
        // Counts as one unit of length, however long the markup text is.
        return 1;
    }
}
