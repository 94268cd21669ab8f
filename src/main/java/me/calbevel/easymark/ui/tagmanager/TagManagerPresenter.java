package me.calbevel.easymark.ui.tagmanager;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.about.TagHelper;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.base.NoteEntry;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Tag manager logic over TagHelper (the tag list and counts) and the notes that carry a tag (a
 * note's tags are part of its name, so renaming or deleting a tag renames those notes). Every
 * change marks the notes screen for a refresh, so its drawer is rebuilt.
 */
public class TagManagerPresenter extends MvpBasePresenter<TagManagerView> {

    public void loadTags() {
        if (isViewAttached()) {
            getView().showTags(TagHelper.getTags());
        }
    }

    public void addTag(String name) {
        if (TagHelper.containsTag(name)) {
            if (isViewAttached()) {
                getView().showDuplicateTagToast();
            }
            return;
        }
        TagHelper.addTags(true, false, false, name);
        AppPreferences.setRefreshNeeded(true);
        if (isViewAttached()) {
            getView().addTag(TagHelper.findTag(name));
            getView().showAddTagSuccess();
        }
    }

    public void renameTag(final TagHelper.Tag tag, final String newName) {
        if (TagHelper.containsTag(newName)) {
            if (isViewAttached()) {
                getView().showDuplicateTagToast();
            }
            return;
        }
        runWithProgress(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String s) {
                for (NoteEntry note : findNotes(tag.getName())) {
                    List<String> tags = note.getTagList();
                    int index = tags.indexOf(tag.getName());
                    if (index == -1) {
                        continue;
                    }
                    if (tags.contains(newName)) {
                        tags.remove(index);
                    } else {
                        tags.set(index, newName);
                    }
                    note.save(note.getName(), note.getContent(), note.getModifiedTime(), tags);
                }
                // Saving the notes above already counted them under the new name, at the end of
                // the order: the new name takes the old tag's place.
                if (TagHelper.containsTag(newName)) {
                    TagHelper.swapTags(TagHelper.getTags().indexOf(tag), TagHelper.getTags().indexOf(TagHelper.findTag(newName)));
                }
                boolean renamed = TagHelper.containsTag(newName) || TagHelper.renameTag(true, tag.getName(), newName);
                while (TagHelper.containsTag(tag.getName())) {
                    TagHelper.removeTags(false, false, true, tag.getName());
                }
                TagHelper.saveTags();
                return renamed;
            }
        }, new Runnable() {
            @Override
            public void run() {
                getView().renameTag(tag, TagHelper.findTag(newName));
                getView().showRenameTagSuccess();
            }
        });
    }

    /**
     * Takes the tag off every note that carries it (the notes stay), then drops it from the list.
     */
    public void deleteTag(final TagHelper.Tag tag) {
        runWithProgress(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String s) {
                for (NoteEntry note : findNotes(tag.getName())) {
                    List<String> tags = note.getTagList();
                    if (!tags.remove(tag.getName())) {
                        continue;
                    }
                    note.save(note.getName(), note.getContent(), note.getModifiedTime(), tags);
                }
                // Each call lowers the count by one and removes the tag once it reaches zero.
                while (TagHelper.containsTag(tag.getName())) {
                    TagHelper.removeTags(false, false, true, tag.getName());
                }
                TagHelper.saveTags();
                return true;
            }
        }, new Runnable() {
            @Override
            public void run() {
                getView().removeTag(tag);
                getView().showRemoveTagSuccess();
            }
        });
    }

    /**
     * The list moved one item from srcPos to destPos step by step; the stored order follows.
     */
    public void moveTag(int srcPos, int destPos) {
        if (srcPos < destPos) {
            for (int i = srcPos; i < destPos; i++) {
                TagHelper.swapTags(i, i + 1);
            }
        } else {
            for (int i = srcPos; i > destPos; i--) {
                TagHelper.swapTags(i, i - 1);
            }
        }
        AppPreferences.setRefreshNeeded(true);
    }

    /**
     * Rebuilds the tag list and counts from the stored notes.
     */
    public void reloadTags() {
        runWithProgress(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String s) {
                return TagHelper.reloadTags();
            }
        }, null);
    }

    private List<NoteEntry> findNotes(String tag) {
        List<NoteEntry> notes = new ArrayList<>();
        for (NoteMeta meta : NoteMetaStore.findBasicInfo(tag)) {
            Repository repo = RepositoryDbMigrator.findRepositoryById(meta.getRepositoryID());
            if (repo == null) {
                continue;
            }
            NoteEntry note = repo.findNote(meta.getNoteID());
            if (note != null && note.hasTag(tag)) {
                notes.add(note);
            }
        }
        return notes;
    }

    /**
     * Runs the work off the main thread behind a progress dialog. onDone runs when the work
     * reports true; a reload instead shows its own success or failure and the new list.
     */
    private void runWithProgress(Func1<String, Boolean> work, final Runnable onDone) {
        if (isViewAttached()) {
            getView().showProgressDialog(R.string.str_wait, false);
        }
        Observable.just("")
                .subscribeOn(Schedulers.io())
                .map(work)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean ok) {
                        AppPreferences.setRefreshNeeded(true);
                        if (!isViewAttached()) {
                            return;
                        }
                        if (onDone == null) {
                            getView().showTags(TagHelper.getTags());
                            if (ok) {
                                getView().showReloadSuccess();
                            } else {
                                getView().showReloadFailed();
                            }
                        } else if (ok) {
                            onDone.run();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        if (isViewAttached()) {
                            getView().dismissProgressDialog();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isViewAttached()) {
                            getView().dismissProgressDialog();
                            if (onDone == null) {
                                getView().showReloadFailed();
                            }
                        }
                        ErrorHelper.reportError(e);
                    }
                });
    }
}
