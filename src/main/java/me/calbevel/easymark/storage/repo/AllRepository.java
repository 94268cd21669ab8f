/*
 * Combines several repositories into one virtual repository with a fixed id and a localized name.
 * Listing walks the held repositories in insertion order and concatenates their notes, skipping
 * locked ones unless the show-lock preference is on. Note creation, lookup and import go to the
 * repository that RepositoryDbMigrator.getSelectedRepository picks from the held list. Calls tied
 * to one directory or to JSON persistence only log a warning and return null, true or nothing.
 * loadRepositories replaces the held list wholesale, so repositories added earlier through
 * addRepository are dropped when it runs.
 */
package me.calbevel.easymark.storage.repo;

import android.text.TextUtils;

import com.elvishew.xlog.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.common.Common;
import me.calbevel.easymark.R;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.Repository.RepoType;
import me.calbevel.easymark.repository.RepositoryDbMigrator;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class AllRepository extends Repository<NoteEntry> {
    /**
     * Static, so the icon string is resolved on first use and then reused by every instance.
     */
    private static String cachedIconName;

    /**
     * addRepository keeps this list free of entries that are equal by equals, but loadRepositories
     * swaps in another list without going through that check.
     */
    private List<Repository> repositories = new ArrayList<>();

    public AllRepository() {
        super(RepoType.ALL);
        setRepoId("allrepositories");
        setName(Common.getString(R.string.action_all_repositories));
    }

    /**
     * Rejects null and any repository equal to one already held, using the subclass equals, and
     * returns true only when the list grew. Example: adding two LocalRepository objects on the
     * same path returns true, then false.
     */
    public boolean addRepository(Repository repository) {
        if (repository != null) {
            for (final Repository repo : repositories) {
                if (repo.equals(repository)) {
                    return false;
                }
            }
            repositories.add(repository);
            return true;
        }

        return false;
    }

    /**
     * A null list is ignored, and duplicates inside repoList are filtered one at a time by
     * addRepository.
     */
    public void addRepositories(List<Repository> repoList) {
        if (repoList == null) {
            return;
        }

        for (Repository repo : repoList) {
            this.addRepository(repo);
        }
    }

    public void clearRepositories() {
        repositories.clear();
    }

    @Override
    protected String getDefaultIcon() {
        if (cachedIconName == null) {
            cachedIconName = Common.getString(R.string.icon_all_repo);
        }

        return cachedIconName;
    }

    @Override
    public String getRootDir() {
        // There is no single root for the combined view, so the root dir is an empty string.
        return "";
    }

    @Override
    public List<NoteEntry> listNotes() {
        final List<NoteEntry> entries = new ArrayList<>();
        for (final Repository repository : repositories) {
            // The preference is read again for each repository; when it is off, a locked
            // repository contributes no notes.
            if (!AppPreferences.isShowLockOnAllNotes()) {
                if (repository.isLocked()) {
                    // skip locked repo
                    continue;
                }
            }
            entries.addAll(repository.listNotes());
        }

        return entries;
    }

    @Override
    public int countNotes() {
        // Counts every NoteMeta row in the database instead of summing the held repositories, so
        // the total can include notes of locked repositories that listNotes skips.
        return DataSupport.count(NoteMeta.class);
    }

    public Repository findRepository(String repoId) {
        for (final Repository repository : repositories) {
            // Matches the exact repo id; the first match wins, and null is returned when none
            // matches.
            if (repository.getRepoId().equals(repoId)) {
                return repository;
            }
        }

        return null;
    }

    public List<Repository> getRepositories() {
        // Returns the live list, so changes a caller makes to it alter this aggregate.
        return repositories;
    }

    @Override
    public NoteEntry newNote() {
        // New notes belong to the selected member repository, not to the aggregate.
        return getActiveRepository().newNote();
    }

    @Override
    public boolean containsNote(String name) {
        XLog.w("AllRepository can't use method containsNote");
        // Answers true after the warning, whatever the name.
        return true;
    }

    @Override
    public boolean isMissing(String name) {
        XLog.w("AllRepository can't use method isMissing");
        // Unlike the other unsupported calls, this one still delegates to the selected repository
        // after logging.
        return getActiveRepository().isMissing(name);
    }

    @Override
    public String getRepoDir() {
        XLog.w("AllRepository can't use method getRepoDir");
        return null;
    }

    @Override
    public String getAssetsDir() {
        XLog.w("AllRepository can't use method getAssetsDir");
        return null;
    }

    @Override
    public NoteEntry importItem(NoteEntry remoteItem) {
        return getActiveRepository().importItem(remoteItem);
    }

    @Override
    public void importFile(File file) {
        XLog.w("AllRepository can't use method importFile");
    }

    @Override
    protected void readFromJson(JSONObject json) {
        XLog.w("AllRepository can't use method readFromJson");
    }

    @Override
    protected void writeToJson(JSONObject json) {
        XLog.w("AllRepository can't use method writeToJson");
    }

    @Override
    public NoteEntry findNote(String name) {
        return getActiveRepository().findNote(name);
    }

    public Repository getActiveRepository() {
        // Selection is made from the current held list, so it follows any reload done by
        // loadRepositories.
        return RepositoryDbMigrator.getSelectedRepository(repositories);
    }

    /**
     * Returns the repositories matching the given ids in argument order, skipping empty ids and
     * ids with no match, then keeps the full reloaded list as the held one. Example: ids ("a", "",
     * "x") where only "a" exists give a one-element result, while the field receives every
     * reloaded repository.
     */
    public List<Repository> loadRepositories(String... repositoryIds) {
        final List<Repository> found = new ArrayList<>();
        // This local shadows the field; the field takes its value only after the matching loop.
        final List<Repository> repositories = RepositoryDbMigrator.getRepositories();

        for (String repoId : repositoryIds) {
            if (!TextUtils.isEmpty(repoId)) {
                final Repository repo = RepositoryDbMigrator.findRepositoryById(repoId, repositories);
                if (repo != null) {
                    found.add(repo);
                }
            }
        }

        // keep the reloaded repositories
        this.repositories = repositories;

        return found;
    }
}
