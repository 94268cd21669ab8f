package me.calbevel.easymark.model;

import me.calbevel.easymark.about.TagHelper;

/**
 * Represents a Tag entity.
 */
public class SpecCopy {

    TagHelper.Tag tag;

    public TagHelper.Tag getTag() {
        return tag;
    }

    /**
     * Builds a new Tag from name and count instead of keeping the argument; a null tag throws.
     */
    public SpecCopy(TagHelper.Tag tag) {
        this.tag = new TagHelper.Tag(tag.getName(), tag.getCount());
    }

}
