package me.calbevel.easymark.markup;

import me.calbevel.easymark.storage.base.NoteMeta2;

/**
 * 解析得到的笔记meta块
 */
public class ParsedBlock extends Block {
    private NoteMeta2 block;

    public ParsedBlock(NoteMeta2 block) {
        super(block.toString());
        this.block = block;
    }

    public NoteMeta2 getBlock() {
        return block;
    }

    /**
     * Rebuilt from the meta object on each call, not the text stored at construction.
     */
    @Override
    public String getText() {
        return block.toString();
    }
}
