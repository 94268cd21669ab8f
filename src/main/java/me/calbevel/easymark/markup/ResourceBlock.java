/*
 * Base for blocks that refer to a resource by name and path. Each constructor sets the text to the
 * markup that the subclass's buildMarkup produces. A block can be built from a local file, from a
 * known name and path, or from parsed markup.
 */
package me.calbevel.easymark.markup;

import java.io.File;

/**
 * 简单编辑器下，非文本类型数据块的超类
 */
public abstract class ResourceBlock extends Block {
    private String name;
    private String path;

    // 本地文件文件构造
    public ResourceBlock(File file) {
        this(file.getName(), file.getAbsolutePath());
    }

    // 已知文件名和路径的构造
    public ResourceBlock(String name, String path) {
        super("");
        this.name = name;
        this.path = path;

        updateText();
    }

    // easymark markups 构造
    public ResourceBlock(String markup) throws ResourceException {
        super("");

        // These are subclass overrides called during construction, before any subclass fields
        // would be initialized.
        this.name = parseName(markup);
        this.path = parsePath(markup);

        // Rejects the markup if either the name or the path fails to parse.
        if (this.name == null || this.path == null) {
            throw new ResourceException(markup);
        }

        updateText();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    private void updateText() {
        setText(buildMarkup(name, path));
    }

    // 根据名字和路径生成特殊文本标记
    protected abstract String buildMarkup(String name, String path);

    protected abstract String parseName(String markup);

    protected abstract String parsePath(String markup);
}
