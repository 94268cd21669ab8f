/*
 * Runs once each time the app process starts. In LeakCanary's analyzer process it skips all setup.
 * Otherwise it installs leak watching, initializes helpers in a fixed order and migrates the
 * repository database. It then seeds an inbox repository when the "changeloger" preferences are
 * empty, writes any guide notes not yet written, and registers the sync job creator.
 * AppPreferences is loaded before the language and sync-mode reads that follow it, and the
 * RefWatcher installed here is shared through the static getRefWatcher.
 */
package me.calbevel.easymark;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;

import com.evernote.android.job.JobManager;
import com.github.promeg.pinyinhelper.Pinyin;
import com.github.promeg.tinypinyin.lexicons.android.cncity.CnCityDict;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.about.AppRater;
import me.calbevel.easymark.about.BugReporter;
import me.calbevel.easymark.about.ChangelogHelper;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.about.ItemActions;
import me.calbevel.easymark.about.LanguageHelper;
import me.calbevel.easymark.about.LogUtils;
import me.calbevel.easymark.about.ShortcutUtils;
import me.calbevel.easymark.about.TagHelper;
import me.calbevel.easymark.about.ThemeHelper;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.cloud.task.CloudSyncManager;
import me.calbevel.easymark.sync.job.SyncJobCreator;
import me.calbevel.easymark.util.AppContextHolder;
import me.calbevel.easymark.util.DateUtils;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.PrefWriter;

import org.litepal.LitePalApplication;

/**
 * Initialize app parts and add guide notes.
 */
public class EasyMarkApplication extends LitePalApplication {

    /**
     * Stays null in the analyzer process, because onCreate returns before assigning it.
     */
    private RefWatcher refWatcher;

    /**
     * The cast throws ClassCastException if the application context is some other Application
     * class, and the result is null in the analyzer process.
     */
    public static RefWatcher getRefWatcher(Context context) {
        return ((EasyMarkApplication) context.getApplicationContext()).refWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LeakCanary analyzes heap dumps in a separate process of this app, and returning early
        // keeps that process free of the app's own setup.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }
        refWatcher = LeakCanary.install(this);
        me.calbevel.common.Common.init(this);
        BugReporter.init(this);
        LogUtils.initLogger(this);
        AppContextHolder.setAppContext(this);
        PrefWriter.init(this);
        TagHelper.loadTags();
        AppPreferences.loadPreferences(this);
        ThemeHelper.applyTheme(this);
        LanguageHelper.apply(this, AppPreferences.getLanguage());
        ItemActions.init(this);
        ShortcutUtils.init(this);
        AppRater.init(this);
        Pinyin.init(Pinyin.newConfig().with(CnCityDict.getInstance(this)));
        // A failed migration is only reported, and start-up goes on with the rest of the setup.
        try {
            RepositoryDbMigrator migrator = new RepositoryDbMigrator(this);
            migrator.upgrade();
        } catch (Exception e) {
            ErrorHelper.reportError(e);
        }

        SharedPreferences prefs = getSharedPreferences("changeloger", Context.MODE_PRIVATE);
        // An empty preferences file is treated as a first launch: one inbox repository is created
        // and saved, and its id is stored both in AppPreferences and, through PrefWriter, under
        // the inbox-repo key.
        if (prefs.getAll().size() == 0) {
            List<Repository> repositories = new ArrayList<>();
            Repository repository = RepositoryDbMigrator.createInboxRepository();
            repositories.add(repository);
            RepositoryDbMigrator.saveRepositories(this, repositories);
            AppPreferences.setInboxRepoId(repository.getRepoId());
            PrefWriter.putString(R.string.pref_inbox_repo_id_key, repository.getRepoId());
            ChangelogHelper.recordVersionTime(this, System.currentTimeMillis());
        }

        // Runs after the migration and first-launch seeding, so the current repository is read
        // once both are done.
        addGuideNotes();

        JobManager.create(this).addJobCreator(new SyncJobCreator());
        // The job creator is registered for every mode, but only sync mode 3 also starts automatic
        // sync at launch.
        if (AppPreferences.getSyncMode() == 3) {
            CloudSyncManager.startAutoSync();
        }
    }

    /**
     * Each note is written at most once, guarded by its own flag. The chronicle note needs both
     * the guide and chronicle flags unset, and the guide flag is set later in this same call, so
     * the chronicle can only be written on a run that also writes the guide note. Its template
     * receives the time five seconds from now as yyyy-MM-dd HH:mm:ss.
     */
    void addGuideNotes() {
        Repository repository = RepositoryDbMigrator.getCurrentRepository();

        if (!AppPreferences.isGuideNoteCopyShown() && !AppPreferences.isAboutChronicleShown()) {
            saveNote(repository, "untitled-chronicle", R.raw.chronicle, DateUtils.formatDate(System.currentTimeMillis() + 5000));
            AppPreferences.markAboutChronicleShown();
        }
        if (!AppPreferences.isGuideNoteCopyShown()) {
            saveNoteFromResource(repository, R.string.guide_note_name, R.raw.guide);
            AppPreferences.markGuideNoteCopyShown();
        }
        if (!AppPreferences.isAboutImageCopyShown()) {
            saveNoteFromResource(repository, R.string.guide_about_image, R.raw.about_image);
            AppPreferences.markAboutImageCopyShown();
        }
    }

    /**
     * An omitted varargs list arrives as an empty array, not null, so text from
     * saveNoteFromResource also passes through String.format.
     */
    private void saveNote(Repository repository, String noteName, int resId, String... params) {
        try {
            String text = FileUtils.readRaw(this, resId);
            if (params != null) {
                text = String.format(text, (Object[]) params);
            }
            repository.createNote().save(noteName, text, System.currentTimeMillis(), null);
        } catch (IOException e) {
            ErrorHelper.reportError(e);
        }
    }

    private void saveNoteFromResource(Repository repository, int noteResId, int textResId) {
        saveNote(repository, getString(noteResId), textResId);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate runs, so classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
    }

}
