package me.calbevel.easymark.model;

import me.calbevel.easymark.about.TagHelper;

/**
 * Represents a Tag entity.
 */
public class SpecCopy {

    TagHelper.Tag spec;

    public TagHelper.Tag getSpec() {
        return spec;
    }

    /**
     * Builds a new Tag from name and count instead of keeping the argument; a null spec throws.
     */
    public SpecCopy(TagHelper.Tag spec) {
        this.spec = new TagHelper.Tag(spec.getName(), spec.getCount());
    }

}
