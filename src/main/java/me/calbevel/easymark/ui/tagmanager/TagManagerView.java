/*
 * Callbacks the tag manager presenter uses to update the screen: full list replacement, single
 * add, rename and remove, short result messages, and restoring the scroll position.
 */
package me.calbevel.easymark.ui.tagmanager;

import java.util.ArrayList;

import me.calbevel.easymark.about.TagHelper;
import me.calbevel.easymark.progress.ProgressMvpView;

public interface TagManagerView extends ProgressMvpView {
    void showTags(ArrayList<TagHelper.Tag> tags);

    void addTag(TagHelper.Tag tag);

    void renameTag(TagHelper.Tag oldTag, TagHelper.Tag newTag);

    void showDuplicateTagToast();

    void showRemoveTagSuccess();

    void showAddTagSuccess();

    void showRenameTagSuccess();

    void showReloadSuccess();

    void showReloadFailed();

    void removeTag(TagHelper.Tag tag);

    void scrollTo(int y);
}
