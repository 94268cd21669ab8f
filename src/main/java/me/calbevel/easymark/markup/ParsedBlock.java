/*
 * Wraps parsed note metadata so it can be placed first in a block list, with getText rebuilding
 * its text from the metadata.
 */
package me.calbevel.easymark.markup;

import me.calbevel.easymark.storage.base.NoteMetaBlock;

/**
 * 解析得到的笔记meta块
 */
public class ParsedBlock extends Block {
    private NoteMetaBlock block;

    public ParsedBlock(NoteMetaBlock block) {
        super(block.toString());
        this.block = block;
    }

    public NoteMetaBlock getBlock() {
        return block;
    }

    @Override
    public String getText() {
        // Uses block.toString() on each call instead of the text stored at construction.
        return block.toString();
    }
}
