/*
 * Drives a notes screen whose drawer lists every repository, an "all repositories" entry and the
 * tags, and whose main list shows the notes of the chosen repository or tag. restoreState must run
 * first: it builds allRepository, fills the two drawer id maps and creates the NotesContract that
 * later feeds sync, search and tag events back into the listener methods. Notes are loaded through
 * subscribeNotes, and each drawer click, activity result or sync event ends up there or in the
 * view's add, update and remove calls. Actions blocked by a timed-out lock park their arguments in
 * pending fields, request a passcode with a request code, and resume in onActivityResult.
 */
package me.calbevel.easymark.notes.presenter;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.elvishew.xlog.XLog;
import com.nguyenhoanglam.imagepicker.model.Image;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.NonNull;

import me.calbevel.common.Common;
import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.about.ItemActions;
import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.about.TagHelper;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.model.CodeHolder;
import me.calbevel.easymark.model.EmptyItem;
import me.calbevel.easymark.model.EmptyRecord;
import me.calbevel.easymark.model.IntHolder;
import me.calbevel.easymark.model.NamedList;
import me.calbevel.easymark.model.SpecCopy;
import me.calbevel.easymark.model.StringList;
import me.calbevel.easymark.model.TaskResult;
import me.calbevel.easymark.model.TimedString;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.base.NoteBase;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.storage.base.NoteMetaBlock;
import me.calbevel.easymark.storage.base.TagList;
import me.calbevel.easymark.storage.repo.AllRepository;
import me.calbevel.easymark.storage.repo.LocalRepository;
import me.calbevel.easymark.repository.CloudRepository;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.cloud.task.CloudSyncManager;
import me.calbevel.easymark.cloud.task.SyncException;
import me.calbevel.easymark.util.AppContextHolder;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.NoteInfoParser;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;
import me.calbevel.easymark.widget.listItems.NoteListItem;
import me.calbevel.easymark.widget.listItems.PackNoteItem;
import me.calbevel.easymark.widget.listItems.RepoDialogListItem;

/**
 * Acts as the NotesContract listener; the contract that calls these methods is created at the end
 * of restoreState with this presenter.
 */
public class NotesPresenter extends com.hannesdorfmann.mosby3.mvp.MvpBasePresenter<PackSortView> implements NotesContract.Listener {
    /**
     * Set when onActivityResult has just created or opened a note; the next handleIntent clears
     * both flags and skips processPendingFile for that one call.
     */
    private boolean pendingImageResult = false;
    private boolean pendingFileResult = false;

    /**
     * Aggregate of every stored repository, and also the drawer's first entry; null until
     * restoreState runs, and read by almost every other method.
     */
    private AllRepository allRepository;

    /**
     * Drawer tab index; restoreState sets 1 when the switch-repo-tags preference is on, else 0,
     * and a saved bundle value overrides that.
     */
    private int currentTab;
    /**
     * When a tag is shown, showTag sets this to allRepository; createNote then writes into the
     * active repository instead.
     */
    private Repository currentRepository;
    /**
     * Non-null only while a tag's notes are listed; showRepository clears it.
     */
    private TagHelper.Tag currentTag;

    /**
     * Repository ids with a manual sync in flight; entries are only ever put as true and are
     * removed when a COUNTED event arrives for that id.
     */
    private HashMap<String, Boolean> syncingRepos = new HashMap<>();
    /**
     * Latest sync progress per repository id from PROGRESSING events, dropped again on COUNTED.
     */
    private HashMap<String, ScrollPosition> repoScrollPositions = new HashMap<>();
    /**
     * Two-way map between drawer item ids and the Repository or Tag objects they show; every
     * insert writes both maps so lookups in either direction agree.
     */
    private HashMap<Object, Long> idByItem = new HashMap<>();
    private LongSparseArray<Object> itemById = new LongSparseArray<>();

    /**
     * Note parked while the passcode for request 1005 is asked; only a successful result opens and
     * clears it.
     */
    private NoteEntry pendingNote;

    /**
     * Parked state for request 1010 (repository) and 1006 (long-pressed item and its adapter);
     * showRepository and showTag also clear the item and adapter.
     */
    private Repository pendingRepository;
    private NoteListItem pendingListItem;
    private com.mikepenz.fastadapter.FastAdapter pendingAdapter;

    /**
     * Created at the end of restoreState; onRefresh calls it, so restoreState must have run before
     * a refresh.
     */
    private NotesContract contractHelper;

    /**
     * True at start and after requestSync; handleIntent consumes it to run the local and automatic
     * syncs once.
     */
    private boolean needsSync = true;
    /**
     * Makes only the first subscribeNotes call run its load on the main thread; later loads run on
     * the io scheduler.
     */
    private boolean firstLoad = true;

    /**
     * Only stores the index; the drawer selection itself is changed elsewhere.
     */
    public void setTab(int tab) {
        currentTab = tab;
    }

    public void restoreState(Bundle savedState) {
        // allRepository must exist before reloadItemIds, which reads it, and before the saved
        // repository id can be looked up.
        initAllRepository();
        reloadItemIds();

        currentTab = AppPreferences.isSwitchRepoTagsList() ? 1 : 0;
        if (savedState != null) {
            final String repoId = savedState.getString(KEY_REPO_ID);
            final String tagName = savedState.getString(KEY_TAG_NAME);
            // The default argument keeps the preference-based tab when the bundle has no saved
            // tab.
            currentTab = savedState.getInt(KEY_CUR_TAB, currentTab);
            if (!TextUtils.isEmpty(repoId)) {
                // An id that matches no repository leaves currentRepository at allRepository, as
                // set by initAllRepository.
                Repository repo = RepositoryDbMigrator.findRepositoryById(repoId, allRepository.getRepositories());
                if (repo != null) {
                    currentRepository = repo;
                }
            }

            if (!TextUtils.isEmpty(tagName)) {
                // When a tag is found it wins below: the tag's notes are shown instead of the
                // saved repository's.
                currentTag = TagHelper.findTag(tagName);
            }
        }

        getView().selectDrawerTab(currentTab, true);

        // init content
        if (currentTag == null) {
            showRepository(currentRepository);
        } else {
            showTag(currentTag);
        }

        // Created only after the drawer and list are set up, with this presenter as its listener.
        contractHelper = new NotesContract(this);
        contractHelper.init();
    }

    public void saveState(Bundle outState) {
        // The repository id is always written, while the tag name is written only when a tag is
        // shown; restoreState reads back the same three keys.
        outState.putString(KEY_REPO_ID, currentRepository.getRepoId());
        outState.putInt(KEY_CUR_TAB, currentTab);

        if (currentTag != null) {
            outState.putString(KEY_TAG_NAME, currentTag.getName());
        }
    }

    /**
     * Bundle keys shared by saveState and restoreState.
     */
    private static final String KEY_REPO_ID = "notespresenter_repoid";
    private static final String KEY_TAG_NAME = "notespresenter_tagname";
    private static final String KEY_CUR_TAB = "notespresenter_curtab";

    /**
     * Rebuilds the aggregate from the repositories stored by RepositoryDbMigrator, names it from a
     * string resource and makes it the current repository.
     */
    private void initAllRepository() {
        allRepository = new AllRepository();
        allRepository.setName(Common.getString(R.string.action_all_repositories));
        allRepository.clearRepositories();
        allRepository.addRepositories(RepositoryDbMigrator.getRepositories());
        currentRepository = allRepository;
    }

    /**
     * Clears both maps and rebuilds the drawer in order: the aggregate entry whose id comes from
     * resetDrawer, then one entry per repository, then one per tag.
     */
    private void reloadItemIds() {
        idByItem.clear();
        itemById.clear();

        long id = getView().resetDrawer();
        idByItem.put(allRepository, id);
        itemById.put(id, allRepository);

        // Only the count is passed for the aggregate entry; icon and name are null.
        getView().updateDrawerItem(id, null, null,
            allRepository.countNotes());

        for (Repository repo : allRepository.getRepositories()) {
            addRepoItem(repo);
        }

        for (TagHelper.Tag tag : TagHelper.getTags()) {
            addTagItem(tag);
        }
    }


    /**
     * Builds tag notes from stored metadata rows instead of asking each repository to list its
     * notes, creating one note object per row through its repository's newNote.
     */
    private void loadTagNotes(final TagHelper.Tag tag) {
        subscribeNotes(tag, new Func1<String, List<NoteEntry>>() {
            @Override
            public List<NoteEntry> call(String s) {
                final List<NoteEntry> notes = new ArrayList<>();
                Repository repo = null;

                for (NoteMeta info : NoteMetaStore.findSummariesWithRepository(tag.getName())) {

                    // Retrive repo
                    if (repo == null || !repo.getRepoId().equals(info.getRepositoryID())) {
                        repo = RepositoryDbMigrator.findRepositoryById(info.getRepositoryID(),
                            allRepository.getRepositories());
                    }

                    // Rows whose repository id matches no known repository are dropped from the
                    // list.
                    if (repo == null) {
                        continue;
                    }

                    // Cast to NoteBase because the setters used below live there; the row's image
                    // field supplies the tag items and its description the raw tag value.
                    NoteBase note = (NoteBase) repo.newNote();
                    note.setId(info.getNoteID());
                    note.setModifiedTime(info.getModifyTime());
                    note.setRawName(info.getName());
                    note.setMeta(NoteMetaBlock.parse(info.getMetastring()));
                    note.setDbId(info.getDBId());
                    TagList tags = new TagList();
                    tags.setItems(info.getImage());
                    tags.rawValue = info.getDescription();
                    note.setTags(tags);

                    notes.add(note);
                }

                return notes;
            }
        });
    }

    /**
     * The repository lists its own notes; the string argument of the load function is not used.
     */
    private void loadRepoNotes(final Repository repo) {
        subscribeNotes(repo, new Func1<String, List<NoteEntry>>() {
            @Override
            public List<NoteEntry> call(String s) {
                return repo.listNotes();
            }
        });
    }

    /**
     * The key is the Repository or Tag whose drawer id and name are sent to the view with the
     * loaded notes. The load runs on the main thread the first time and on the io scheduler
     * afterwards, and results always come back on the main thread. A failing load goes to
     * ErrorHelper and leaves the view's list unchanged.
     */
    private void subscribeNotes(final Object key, Func1<String, List<NoteEntry>> load) {
        rx.functions.Action1<List<NoteEntry>> action = new rx.functions.Action1<List<NoteEntry>>() {
            @Override
            public void call(List<NoteEntry> notes) {
                // Any key that is neither a Repository nor a Tag gets an empty title.
                String title = "";
                if (key instanceof Repository) {
                    title = ((Repository) key).getName();
                } else if (key instanceof TagHelper.Tag) {
                    title = ((TagHelper.Tag) key).getName();
                }

                getView().showPackEntries(getIdFor(key), title, notes);
            }
        };

        Observable.just("")
            .subscribeOn(firstLoad ? AndroidSchedulers.mainThread() : rx.schedulers.Schedulers.io())
            .map(load)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(action, new rx.functions.Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    onLoadError(throwable);
                }

                public void onLoadError(Throwable throwable) {
                    ErrorHelper.reportError(throwable);
                }
            });

        // Cleared right after subscribing, so every later call uses the io scheduler.
        firstLoad = false;
    }

    /**
     * Adds the repository's drawer entry with its icon and note count and records the returned id
     * in both maps.
     */
    private void addRepoItem(Repository repo) {
        long id = getView().addRepoDrawerItem(repo.getName(), null, repo.getIcon(), repo.countNotes());
        idByItem.put(repo, id);
        itemById.put(id, repo);
    }

    /**
     * Tag entries use a fixed icon from a string resource; the id is returned to the caller as
     * well as stored.
     */
    private long addTagItem(TagHelper.Tag tag) {
        long id = getView().addTagDrawerItem(tag.getName(), null, Common.getString(R.string.icon_drawer_item_tag), tag.getCount());
        idByItem.put(tag, id);
        itemById.put(id, tag);

        return id;
    }

    /**
     * Returns null for objects without a drawer entry; lookup uses the objects' equals and
     * hashCode, since the map is a HashMap.
     */
    private Long getIdFor(Object obj) {
        return idByItem.get(obj);
    }

    private Object getItemFor(long id) {
        return itemById.get(id);
    }

    /**
     * A null list throws NullPointerException before any drawer update.
     */
    private void refreshRepos(@NonNull List<Repository> objects) {
        if (objects == null) throw new NullPointerException("list");

        refreshItems(objects.toArray());
    }

    /**
     * Updates the drawer entry of each given object that has one and skips the rest. When a single
     * repository's update reports a change, the aggregate's count is refreshed once after the loop
     * through a recursive call; the aggregate itself never sets needsAll, so the recursion stops
     * there. Refreshing two changed repositories therefore updates three entries.
     */
    private void refreshItems(@NonNull Object... objects) {
        if (objects == null) throw new NullPointerException("objects");

        boolean needsAll = false;

        for (Object obj : objects) {
            Long id = getIdFor(obj);
            if (id == null) {
                continue;
            }

            if (obj instanceof Repository) {
                Repository repo = (Repository) obj;
                // The aggregate gets a null name so its entry's title is not replaced; only a
                // single repository's change marks needsAll.
                if (getView().updateDrawerItem(id, repo.getIcon(), repo instanceof AllRepository ? null : repo.getName(), repo.countNotes()) && !(repo instanceof AllRepository)) {
                    needsAll = true;
                }
            } else if (obj instanceof TagHelper.Tag) {
                // A tag's update result is ignored, because tag counts do not feed the aggregate.
                getView().updateDrawerItem(id, null, ((TagHelper.Tag) obj).getName(), ((TagHelper.Tag) obj).getCount());
            }
        }

        if (needsAll) {
            refreshItems(allRepository);
        }
    }

    /**
     * Each code resumes an action that was parked earlier. 1005 comes from openNote, 1006
     * from onItemLongClick, 1010 from openRepository, 1004 and 1003 from addRepository, 1012 from
     * openTagManager, 1007 from pickImage and 1008 from pickFile.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1005) {
            // A cancelled passcode leaves pendingNote set and the note unopened.
            if (resultCode == Activity.RESULT_OK && pendingNote != null) {
                openNote(pendingNote);
                // Stops the next handleIntent from also running processPendingFile.
                pendingFileResult = true;
                pendingNote = null;
            }
        } else if (requestCode == 1006) {
            // Only a rejected or cancelled passcode undoes the long-press selection; a position of
            // -1 means the item is no longer in the adapter, so all selections are cleared and an
            // error is shown.
            if (resultCode != Activity.RESULT_OK && pendingListItem != null && pendingAdapter != null) {
                int position = pendingAdapter.getPosition(pendingListItem);
                if (position == -1) {
                    getView().showUnknownError();
                    pendingAdapter.deselect();
                } else {
                    pendingAdapter.deselect(position);
                    pendingListItem.withSetSelected(false);
                }
            }
            // Cleared for every result code, so a later 1006 result never touches an old adapter.
            pendingListItem = null;
            pendingAdapter = null;
        } else if (requestCode == 1007) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the first picked image goes into the note, as markdown inside a new note in
                // the note folder; an empty pick returns without creating anything.
                final ArrayList<Image> images = data.getParcelableArrayListExtra("selectedImages");
                if (images.size() < 1) {
                    return;
                }

                final String path = FileUtils.getNoteFolder();
                createNote(path, NoteInfoParser.imageMarkdown(images.get(0).getPath()));
                pendingImageResult = true;
            }
        } else if (requestCode == 1008) {
            if (resultCode == Activity.RESULT_OK) {
                // All picked paths go into one note through fileMarkdown; an empty list returns
                // without creating anything.
                final List<String> paths = data.getStringArrayListExtra("file_path");
                if (paths.size() < 1) {
                    return;
                }

                final String path = FileUtils.getNoteFolder();
                createNote(path, NoteInfoParser.fileMarkdown(paths));
                pendingImageResult = true;
            }
        } else if (requestCode == 1010) {
            if (resultCode == Activity.RESULT_OK) {
                // The parked repository is reopened only on success and cleared in every case.
                openRepository(pendingRepository);
            }
            pendingRepository = null;
        } else if (requestCode == 1004) {
            if (resultCode == Activity.RESULT_OK) {
                // After the passcode, addRepository runs again and opens the add-repository screen
                // when the lock is no longer timed out.
                addRepository();
            }
        } else if (requestCode == 1012) {
            if (resultCode == Activity.RESULT_OK) {
                openTagManager();
            }
        } else if (requestCode == 1003) {
            // A successful result without data is ignored; otherwise the intent is parsed into
            // repositories.
            if (resultCode == Activity.RESULT_OK && data != null) {
                addRepositories(data);
            }
        }
    }

    /**
     * Runs five steps in order: a full refresh when the preference flag is set, the shared-text
     * import, the pending file action, the lock screen check and the one-time sync.
     */
    public void handleIntent(Intent intent) {
        if (AppPreferences.getRefreshNeeded()) {
            // The flag is cleared before the refresh so each request to refresh is handled once.
            AppPreferences.setRefreshNeeded(false);

            // refresh repos
            allRepository.clearRepositories();
            allRepository.addRepositories(RepositoryDbMigrator.getRepositories());
            // Drawer ids are rebuilt after the list is replaced, so the maps point at the new
            // repository objects.
            reloadItemIds();

            if (!(currentRepository instanceof AllRepository)) {
                // The current repository is found again by id in the new list; if it is gone, the
                // null check below falls back to the aggregate.
                currentRepository = allRepository.findRepository(currentRepository.getRepoId());
            }
            if (currentRepository == null) {
                currentRepository = allRepository;
            }

            // refresh tags
            if (currentTag != null) {
                // A tag no longer in the tag list is dropped, and the view falls back to the
                // current repository; contains uses the Tag's equals.
                if (!TagHelper.getTags().contains(currentTag)) {
                    currentTag = null;
                }
            }

            // refresh list
            if (currentTag != null) {
                showTag(currentTag);
            } else {
                showRepository(currentRepository);

            }

            getView().selectDrawerTab(currentTab, false);
        }

        if (intent != null) {
            final String action = intent.getAction();
            final String type = intent.getType();

            // Only ACTION_SEND with a type is handled: text/plain is imported, and any other type
            // still has its intent cleared.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    importSharedText(intent);
                }

                getView().clearIntent();
            }
        }

        // A pass right after an activity result only resets the flags; every other pass tries the
        // first pending file action.
        if (pendingImageResult || pendingFileResult) {
            pendingImageResult = false;
            pendingFileResult = false;
        } else {
            processPendingFile();
        }

        // The lock screen is shown only when the current repository is locked, the lock has timed
        // out and the app-level lock is off.
        if (currentRepository != null && currentRepository.isLocked() && AppPreferences.isLockTimedOut() && !AppPreferences.isLockApp()) {
            getView().showLockScreen();
        }

        if (needsSync) {
            needsSync = false;

            syncLocalRepos();
            autoSyncOnEnter();
        }
    }

    private void importSharedText(Intent intent) {
        final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            // Shared text is saved with an empty name into the active repository. A failure
            // is reported, and the lists are refreshed anyway.
            final Repository repo = allRepository.getActiveRepository();

            NoteEntry note = repo.createNote();
            try {
                note.save("", text, System.currentTimeMillis(), null);
            } catch (RuntimeException e) {
                ErrorHelper.reportError(e);
            }

            // The list switches to the aggregate whatever was shown before, and the active
            // repository's drawer count is refreshed, which may also refresh the aggregate's
            // count.
            showRepository(allRepository);
            refreshItems(allRepository.getActiveRepository());
        }
    }

    //----------------------------
    // Events and taps
    //----------------------------

    public boolean isItemLocked(long packId) {
        // Only repositories count as locked; tags and unknown ids always return false.
        final Object item = getItemFor(packId);

        if (item instanceof Repository && ((Repository) item).isLocked() && AppPreferences.isLockTimedOut()) {
            return true;
        }

        return false;
    }

    public void onItemClicked(long packId) {
        // Ids that map to no drawer object are ignored.
        final Object item = getItemFor(packId);

        if (item instanceof Repository) {
            openRepository((Repository) item);
        } else if (item instanceof TagHelper.Tag) {
            openTag((TagHelper.Tag) item);
        }
    }

    /**
     * A locked repository whose lock has timed out is parked for request 1010; otherwise it is
     * shown, the drawer closes and a per-repository auto sync may start.
     */
    private void openRepository(final Repository repo) {
        if (repo.isLocked() && AppPreferences.isLockTimedOut()) {
            this.pendingRepository = repo;
            getView().requestPasscode(1010);
        } else {
            showRepository(repo);

            getView().closeDrawer();

            autoSyncRepo();
        }
    }

    /**
     * Clears the tag so the view is in repository mode, then loads notes and updates the sync
     * state in the toolbar; clearing the long-press state keeps a late 1006 result from touching
     * the old list.
     */
    private void showRepository(Repository repo) {
        currentTag = null;
        currentRepository = repo;

        XLog.d("showRepository >>> Repository name = [%s]", currentRepository.getName());

        loadRepoNotes(currentRepository);
        updateToolbar();

        pendingListItem = null;
        pendingAdapter = null;
    }

    private void openTag(TagHelper.Tag tag) {
        showTag(tag);
        getView().closeDrawer();
    }

    /**
     * Sets the aggregate as current repository so the toolbar sync state and new notes follow the
     * aggregate.
     */
    private void showTag(TagHelper.Tag tag) {
        currentTag = tag;
        currentRepository = allRepository;

        XLog.d("showTag >>> Tag name = [%s]", tag.getName());

        loadTagNotes(tag);
        updateToolbar();

        pendingListItem = null;
        pendingAdapter = null;
    }

    /**
     * Shows syncing when the current repository has a manual sync, or when the aggregate is shown
     * and any repository is syncing. Progress for the aggregate is always 0 of 0; a single
     * repository shows its stored progress, or -1 of -1 when none has arrived yet.
     */
    private void updateToolbar() {
        boolean syncing = isRepoSyncing(currentRepository);
        if (syncingRepos.size() > 0 && currentRepository instanceof AllRepository) {
            syncing = true;
        }
        getView().setSyncing(syncing);

        if (syncing) {
            ScrollPosition scrollPos = currentRepository instanceof AllRepository ? new ScrollPosition(0, 0) : repoScrollPositions.get(currentRepository.getRepoId());

            if (scrollPos != null) {
                getView().updateSyncProgress(scrollPos.progress, scrollPos.total);
            } else {
                getView().updateSyncProgress(-1, -1);
            }
        }
    }

    /**
     * With the aggregate shown the note goes into the active repository, and the current tag is
     * pre-filled only when the auto-add-tag preference is on.
     */
    public void createNote(String root, String name) {
        Repository repo = currentRepository == allRepository ? allRepository.getActiveRepository()
            : currentRepository;

        List<String> tags = new ArrayList<>();
        if (currentTag != null && AppPreferences.isAutoAddTag()) {
            tags.add(currentTag.getName());
        }

        getView().createNote(repo.getRepoId(), root, name, 1002, tags);
    }

    public void pickImage() {
        // The camera result returns through onActivityResult with request code 1007.
        getView().openCamera(1007);
    }

    public void pickFile() {
        // The chosen files return through onActivityResult with request code 1008.
        getView().openFileChooser(1008);
    }

    public void addChronicleNote() {
        // The note's name is the string form of a metadata block dated now with type Chronicle,
        // created at an empty root path.
        NoteMetaBlock meta = NoteMetaBlock.ofDate(System.currentTimeMillis());
        meta.setType("Chronicle");
        createNote("", meta.toString());
    }

    public void openNote(NoteEntry note) {
        // The lock check uses the note's own source repository, not the one being shown.
        if (AppPreferences.isLockTimedOut() && note.getSource().isLocked()) {
            pendingNote = note;
            getView().requestPasscode(1005);
        } else {
            getView().openNote(note, 1001, NoteListItem.getSearchQuery());
        }
    }

    public void addRepository() {
        // Both this method and openTagManager ask for the passcode first when the lock has timed
        // out and are called again from onActivityResult on success.
        if (AppPreferences.isLockTimedOut()) {
            getView().requestPasscode(1004);
        } else {
            getView().openAddRepository(1003);
        }
    }

    public void openTagManager() {
        if (AppPreferences.isLockTimedOut()) {
            getView().requestPasscode(1012);
        } else {
            getView().openTagManager();
        }
    }

    /**
     * Deletes every note and refreshes each distinct source repository once; three notes from two
     * repositories refresh two drawer entries plus the aggregate if counts changed. An empty list
     * returns at once.
     */
    public void deleteNotes(List<NoteEntry> notes) {
        if (notes.size() <= 0) {
            return;
        }

        List<Repository> repos = new ArrayList<>();
        for (NoteEntry note : notes) {
            note.deleteAll();
            if (!repos.contains(note.getSource())) {
                repos.add(note.getSource());
            }
        }

        refreshRepos(repos);
    }

    /**
     * Offers every repository in a selectable list; on accept, the first selected entry becomes
     * the move target and the dialog is dismissed when moveNotesTo returns true.
     */
    public void showRepoChooser(final List<NoteEntry> notes) {
        if (notes.size() <= 0) {
            return;
        }

        final com.mikepenz.fastadapter.commons.adapters.FastItemAdapter adapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();
        for (Repository r : allRepository.getRepositories()) {
            adapter.add(new RepoDialogListItem(r));
        }
        adapter.withSelectable(true);

        final Activity activity = getView().getActivity();

        final RecyclerView recyclerView = (RecyclerView) activity.getLayoutInflater().inflate(R.layout.repo_dialog_list, null);
        recyclerView.setAdapter(adapter);

        CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(activity);
        dialog.setTitle(R.string.repo_dialog_title);
        dialog.setView(recyclerView);
        dialog.setCancelButton();
        dialog.setPositiveText(R.string.str_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With nothing selected a toast is shown and nothing is moved.
                if (adapter.getSelections().size() < 1) {
                    Toaster.showShortRes(AppPreferences.getAppContext(), R.string.toast_choose_repo);
                    return;
                }

                Repository target = ((RepoDialogListItem) adapter.getSelectedItems().toArray()[0]).getRepo();
                if (moveNotesTo(notes, target)) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * The dialog gets the selected list items, and its accepted order comes back through
     * onItemsAccepted into onNotesPacked.
     */
    public void packNotes(final List<NoteListItem> notes) {
        if (notes.size() <= 0) {
            return;
        }

        new PackSortDialog(getView().getActivity(), notes) {
            @Override
            protected void onItemsAccepted(List<PackNoteItem> items) {
                onNotesPacked(items);
            }
        };
    }

    private void onNotesPacked(List<PackNoteItem> items) {
        // Packing writes into a new note of the current repository; the returned repositories are
        // the ones whose drawer entries and list need refreshing, and a null or empty result
        // changes nothing.
        final List<Repository> repos = NoteInfoParser.packNotes(items, currentRepository.createNote());
        if (repos != null && repos.size() > 0) {
            refreshRepos(repos);

            showRepository(currentRepository);
        }
    }

    /**
     * Only manual syncs enter syncingRepos, which drives the toolbar state and makes
     * handleSyncError report network failures for that repository.
     */
    private void syncRepo(Repository repo, boolean manual) {
        if (manual) {
            syncingRepos.put(repo.getRepoId(), true);
        }

        CloudSyncManager.queueRepo(repo.getRepoId());
    }

    public void syncAll() {
        // For the aggregate every repository is marked pending and flagged as syncing, then the
        // service is woken once instead of queuing each repository.
        if (currentRepository instanceof AllRepository) {
            for (Repository repo : allRepository.getRepositories()) {
                CloudSyncManager.markPending(repo.getRepoId());
                syncingRepos.put(repo.getRepoId(), true);
            }

            CloudSyncManager.wakeService();
        } else {
            syncRepo(currentRepository, true);
        }
    }

    /**
     * Only sets the flag; the sync runs at the next handleIntent.
     */
    public void requestSync() {
        needsSync = true;
    }

    //----------------------------
    // User actions
    //----------------------------

    private void processPendingFile() {
        // Handles only the first pending action per call. An unknown repository id falls back to
        // the active repository, and an action whose file no longer exists is removed instead of
        // run.
        List<ItemActions.ItemActionKind> list = ItemActions.getPending();

        if (list.size() > 0) {
            final ItemActions.ItemActionKind action = list.get(0);
            Repository repo = allRepository.findRepository(action.getRepoId());
            if (repo == null) {
                repo = allRepository.getActiveRepository();
            }

            if (!new File(action.getPath()).exists()) {
                ItemActions.removeItem(action.getFileName());
                return;
            }

            // The file name is the note id: an existing note is reused, otherwise a new note with
            // that id is created in the repository.
            NoteEntry note = repo.findNote(action.getFileName());
            if (note == null) {
                note = repo.createNote();
                note.setId(action.getFileName());
            }

            getView().onNoteAction(note, action, 1001);
        }
    }

    public void onItemLongClick(NoteListItem item, com.mikepenz.fastadapter.FastAdapter adapter) {
        final NoteEntry note = item.getModel();

        // Only selectable items from a locked repository with a timed-out lock are held back; the
        // passcode result for 1006 then undoes the selection if it fails.
        if (item.isSelectable() && note.getSource().isLocked() && AppPreferences.isLockTimedOut()) {
            Toaster.showLongRes(getView().getActivity(), R.string.toast_select_lock_note);

            this.pendingListItem = item;
            this.pendingAdapter = adapter;
            getView().requestPasscode(1006);
        }
    }

    /**
     * Notes already in the target repository are skipped, and importItem runs before the source
     * copy is deleted. The list starts with the target, so a size above 1 means at least one note
     * came from elsewhere, and only then are the lists refreshed. A note that fails to import is kept.
     */
    private boolean moveNotesTo(List<NoteEntry> notes, Repository to) {
        List<Repository> repos = new ArrayList<>();
        repos.add(to);

        for (NoteEntry note : notes) {
            if (!note.getSource().equals(to)) {
                if (to.importItem(note) == null) {
                    continue;
                }
                note.deleteAll();
                if (!repos.contains(note.getSource())) {
                    repos.add(note.getSource());
                }
            }
        }

        if (repos.size() > 1) {
            refreshRepos(repos);
            showRepository(currentRepository);
        }

        return true;
    }

    /**
     * Parses the result intent into repositories on the io scheduler and handles them on the main
     * thread, with a wait dialog shown meanwhile.
     */
    private void addRepositories(Intent intent) {
        Func1<Intent, List<Repository>> parseRepos = new Func1<Intent, List<Repository>>() {
            @Override
            public List<Repository> call(Intent intent) {
                return importFrom(intent);
            }

            public List<Repository> importFrom(Intent intent) {
                return RepoIntentParser.parseIntent(intent);
            }
        };

        Subscriber<List<Repository>> subscriber = new Subscriber<List<Repository>>() {
            @Override
            public void onNext(List<Repository> repos) {
                onImported(repos);
            }

            @Override
            public void onCompleted() {
                getView().hideProgress();
            }

            @Override
            public void onError(Throwable e) {
                getView().hideProgress();

                ErrorHelper.reportError(e);
            }

            public void onImported(List<Repository> list) {
                // Only the first imported repository is selected and shown; the rest are just
                // added to the drawer.
                boolean firstRepo = true;

                for (Repository repo : list) {
                    onRepoAdded(repo, firstRepo);
                    firstRepo = false;
                }

                // The whole repository list is saved after each import, whether or not any
                // repository was added.
                RepositoryDbMigrator.saveRepositories(allRepository.getRepositories());
            }
        };

        // hideProgress runs on both completion and error, closing this wait state.
        getView().showProgress(Common.getString(R.string.str_wait), false);
        Observable.just(intent)
            .subscribeOn(rx.schedulers.Schedulers.io())
            .map(parseRepos)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(subscriber);
    }

    /**
     * A null repository shows the failure toast, and a repository the aggregate refuses to add
     * shows the already-exists toast. Otherwise it gets a drawer entry and a manual sync, and it
     * may be shown on tab 0; repositories that are not local also trigger the rate dialog.
     */
    private void onRepoAdded(Repository newRepo, boolean select) {
        if (newRepo == null) {
            // Show error
            Toaster.showLongRes(AppPreferences.getAppContext(),
                R.string.add_repository_failure);
        } else {
            // Save to storage
            if (allRepository.addRepository(newRepo)) {
                addRepoItem(newRepo);

                syncRepo(newRepo, true);

                if (select) {
                    getView().selectDrawerTab(0, false);
                    showRepository(newRepo);
                }
                if (!(newRepo instanceof LocalRepository)) {
                    getView().showRateDialog();
                }
            } else {
                Toaster.showLongRes(AppPreferences.getAppContext(),
                    R.string.add_repository_exsits);
            }
        }
    }

    /**
     * An id not in the map reads as not syncing.
     */
    private boolean isRepoSyncing(Repository repo) {
        Boolean syncing = syncingRepos.get(repo.getRepoId());

        return syncing == null ? false : syncing;
    }

    //---------------------------
    // Repository updates
    //---------------------------

    public void onRefresh() {
        // Delegates to the contract created in restoreState.
        contractHelper.reload();
    }

    @Override
    public void onSyncStateChanged(CodeHolder data) {
        // Code 1 turns loading on and any other code turns it off; the sticky CodeHolder event is
        // then removed from the bus.
        getView().setLoading(data.getCode() == 1);

        RxBus.getInstance().removeStickyEvent(CodeHolder.class);
    }

    @Override
    public void onEventLogged(TimedString data) {
        getView().showSyncError(data);

        RxBus.getInstance().removeStickyEvent(TimedString.class);
    }

    @Override
    public void onSearchStateChanged(IntHolder data) {
        // Value 1 shows loading and any other value hides it.
        getView().setLoading(data.getValue() == 1);
    }

    @Override
    public void onRepoUpdated(NamedList data) {
        getView().showPackInfo(data);
    }

    @Override
    public void onNoteRefresh(EmptyItem data) {
        getView().refreshNotes();
    }

    /**
     * A null selection leaves the repositories unchanged and refreshes no drawer entry, but the
     * list is still reloaded.
     */
    @Override
    public void onRepoSelection(StringList data) {
        String[] accepted = data.getValues();
        List<Repository> selectedRepos = new ArrayList<>();
        if (accepted != null) {
            selectedRepos = allRepository.loadRepositories(accepted);

            // The current repository is found again by id among the loaded repositories, with the
            // aggregate as fallback when it is gone.
            currentRepository = allRepository.findRepository(currentRepository.getRepoId());
            if (currentRepository == null) {
                currentRepository = allRepository;
            }
        }

        // refresh items at the navigation drawer
        refreshRepos(selectedRepos);

        if (currentTag != null) {
            showTag(currentTag);
        } else {
            showRepository(currentRepository);
        }
    }

    @Override
    public void onDialogDismissed(EmptyRecord data) {
        getView().moveToBack();
    }

    @Override
    public void onTagChanged(SpecCopy data) {
        // A tag first seen here gets its drawer entry before the refresh, so refreshItems finds
        // its id.
        if (getIdFor(data.getTag()) == null) {
            addTagItem(data.getTag());
        }
        refreshItems(data.getTag());
    }

    /**
     * INITIALIZED and COUNTED share a handler, but only COUNTED acts. MESSAGE and unlisted types
     * are ignored.
     */
    @Override
    public void onRepoEvent(TaskResult data) {
        switch (data.type) {
            case TaskResult.Type.INITIALIZED:
            case TaskResult.Type.COUNTED:
                handleRepoSynced(data);
                break;
            case TaskResult.Type.PROGRESSING:
                handleRepoUpdate(data);
                break;
            case TaskResult.Type.FLAG:
                handleNoteUpdate(data);
                break;
            case TaskResult.Type.PAYLOAD:
                handleNoteRemoved(data);
                break;
            case TaskResult.Type.ERROR:
                handleSyncError(data);
                break;
        }
    }

    private void handleRepoSynced(TaskResult data) {
        // INITIALIZED reaches this method but does nothing here.
        if (data.type == TaskResult.Type.COUNTED) {
            final Repository repo = allRepository.findRepository(data.tag);

            // Only cloud repositories record the time of their last completed sync, which the
            // automatic sync methods compare against the interval.
            if (repo != null && repo instanceof CloudRepository) {
                ((CloudRepository) repo).setUpdateTime(System.currentTimeMillis());
                RepositoryDbMigrator.saveRepositories(allRepository.getRepositories());
            }

            // A count of -1 leaves the drawer count alone; when the repository's count changes,
            // the aggregate's count is recomputed.
            if (data.count != -1) {
                if (getView().updateDrawerItem(getIdFor(repo), null, null, data.count)) {
                    getView().updateDrawerItem(getIdFor(allRepository), null, null, allRepository.countNotes());
                }
            }

            repoScrollPositions.remove(data.tag);
            syncingRepos.remove(data.tag);

            // Loading stops for the repository being shown, or for the aggregate once every manual
            // sync is done: with syncs a and b running, the first COUNTED leaves it on and the
            // second turns it off.
            if (data.tag.equals(currentRepository.getRepoId())
                || (currentRepository instanceof AllRepository && syncingRepos.size() == 0)) {
                getView().setLoading(false);
                getView().setSyncing(false);
            }
        }
    }

    /**
     * The repository's sync progress is kept for when it is shown again, and applied at once
     * only to the repository being shown.
     */
    private void handleRepoUpdate(TaskResult data) {
        // Sync progress
        repoScrollPositions.put(data.tag, new ScrollPosition(data.progressCurrent, data.progressTotal));

        if (data.tag.equals(currentRepository.getRepoId())) {
            getView().updateSyncProgress(data.progressCurrent, data.progressTotal);
        }
    }

    /**
     * Outside the note's own view (a tag view, or another single repository): a note carrying the
     * current tag is shown if it passes hasNote and removed if not. A note without the tag
     * that passes only produces a message with its id, and one that fails does nothing. In its own
     * repository or in All, passing shows the note and failing removes it.
     */
    private void handleNoteUpdate(TaskResult data) {
        Repository repo = allRepository.findRepository(data.tag);
        if (repo == null) {
            return;
        }

        NoteEntry note = repo.findNote(data.message);
        if (note == null) {
            return;
        }

        // Tells whether the view already lists a note with this id, which decides between adding,
        // updating and removing below.
        boolean listed = getView().hasNote(data.message);
        if (currentTag != null || (!currentRepository.getRepoId().equals(data.tag) && currentRepository != allRepository)) {
            boolean hasTag = currentTag != null && note.hasTag(currentTag.getName());
            if (!hasTag || !listed) {
                if (hasTag) {
                    getView().updateNote(note);
                } else if (listed) {
                    getView().removeNote(note.getId());
                }
            } else {
                getView().addNote(note);
            }
        } else {
            if (!listed) {
                getView().updateNote(note);
            } else {
                getView().addNote(note);
            }
        }
    }

    /**
     * Events for unknown repositories are ignored. The note leaves the list only when its
     * repository or the aggregate is shown, while the drawer count is refreshed in every case.
     */
    private void handleNoteRemoved(TaskResult data) {
        Repository repo = allRepository.findRepository(data.tag);
        if (repo == null) {
            return;
        }

        if (repo.equals(currentRepository) || currentRepository == allRepository) {
            getView().removeNote(data.message);
        }

        // update repository count of notes
        refreshItems(repo);
    }

    private void handleSyncError(TaskResult data) {
        // A SyncException for a repository without a manual sync in flight is dropped silently, so
        // background syncs do not show network errors.
        if (data.error instanceof SyncException && !syncingRepos.containsKey(data.tag)) {
            return;
        }

        Repository repo = allRepository.findRepository(data.tag);
        if (repo != null) {
            if (data.error instanceof SyncException) {
                // Network failures show a fixed message; other errors show their own message, and
                // an unknown repository shows nothing.
                getView().showRefreshFailed(repo.getName(), AppContextHolder.getAppContext().getString(R.string.err_network_not_connected));
            } else {
                getView().showRefreshFailed(repo.getName(), data.error.getMessage());
            }
        }
    }

    // ---------------------------
    // Sync
    // ---------------------------

    // Auto Sync on enter when needed
    private void autoSyncOnEnter() {
        // Mode 1 marks every non-local repository whose last sync is older than the interval, in
        // milliseconds; with a 60000 interval and a sync 90000 ms ago, the repository is marked.
        // The service is woken once only if any was marked.
        if (AppPreferences.getSyncMode() == 1) {
            boolean syncNeeded = false;

            for (Repository repo : allRepository.getRepositories()) {
                if (!(repo instanceof LocalRepository)) {
                    CloudRepository cloudRepo = (CloudRepository) repo;
                    if (System.currentTimeMillis() - cloudRepo.getUpdateTime() > AppPreferences.getSyncInterval()) {
                        CloudSyncManager.markPending(cloudRepo.getRepoId());
                        syncNeeded = true;
                    }
                }
            }

            if (syncNeeded) {
                XLog.i("Auto sync When Enter App");
                CloudSyncManager.wakeService();
            }
        }
    }

    /**
     * Every local repository is marked pending on each pass, whatever its last sync time, and the
     * service is woken only when at least one exists.
     */
    private void syncLocalRepos() {
        XLog.i("Sync All Local Repo");
        boolean synced = false;

        for (Repository repo : allRepository.getRepositories()) {
            if (repo instanceof LocalRepository) {
                CloudSyncManager.markPending(repo.getRepoId());
                synced = true;
            }
        }

        if (synced) {
            CloudSyncManager.wakeService();
        }
    }

    // Auto Sync current repo (only work on Cloud repos)
    private void autoSyncRepo() {
        // Mode 2 syncs only the repository just opened, and only a cloud repository that is not
        // local.
        if (AppPreferences.getSyncMode() == 2
            && currentRepository instanceof CloudRepository
            && !(currentRepository instanceof LocalRepository)) {

            CloudRepository cloudRepo = (CloudRepository) currentRepository;
            if (System.currentTimeMillis() - cloudRepo.getUpdateTime() > AppPreferences.getSyncInterval()) {
                XLog.d("Auto sync when Enter repo [%s]", currentRepository.getName());

                // Queued as an automatic sync, so it gets no syncingRepos entry and no toolbar
                // progress.
                syncRepo(currentRepository, false);

                // Update sync time
                ((CloudRepository) currentRepository).setUpdateTime(System.currentTimeMillis());
                RepositoryDbMigrator.saveRepositories(allRepository.getRepositories());
            }
        }
    }
}
