/*
 * Keeps the app's settings in static fields. loadPreferences copies them from the default
 * SharedPreferences into memory once, after which getters return the cached values, and most
 * setters change the field and write it back through PrefWriter or a SharedPreferences editor. The
 * class also picks the storage paths, creates the app and inbox folders, tracks passcode lock
 * state and failed attempts, and builds the OkHttp client. loadPreferences must run before
 * anything that reads appContext, since getString, the path helpers and the persisting setters all
 * go through it. Setters such as those for autohide toolbar, mini list, indent and sync only
 * change memory; they write nothing back.
 */
package me.calbevel.easymark.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.TrustedHostManager;
import me.calbevel.easymark.activity.NotesActivity;
import me.calbevel.easymark.database.NoteContent;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.model.EmptyItem;
import me.calbevel.easymark.model.HostSession;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.util.PrefWriter;
import me.calbevel.easymark.util.Toaster;

import okhttp3.OkHttpClient;

import org.litepal.crud.DataSupport;

/**
 * Every member is static, so all callers share a single copy of each setting for the whole
 * process.
 */
public class AppPreferences {
    /**
     * Set by loadPreferences to the application context rather than the caller, so an Activity
     * passed in is not kept alive; it is null until then.
     */
    private static Context appContext;

    private static String editFontStyle;
    private static float editFontSize;
    private static String previewFontStyle;
    private static int previewFontZoom;
    private static int previewCssIndex;
    private static String userCss;
    private static boolean autoHideToolbar;
    private static boolean markdownToolbarShown;
    private static int packSortMode;
    private static boolean miniNoteList;
    private static String customTtfPath;
    /**
     * First set by initDirectories to the default root, then replaced in loadPreferences by the
     * stored root directory preference when one exists.
     */
    private static String appDir;
    private static String inboxDir;
    private static boolean autoHideMarkdownSymbol;

    //lock
    private static long lockTimeout;
    private static String passcode;
    private static boolean lockApp;
    private static boolean showLockOnAllNotes;
    /**
     * Held only in memory and starts at 0. Long.MAX_VALUE marks the lock as open, because
     * isLockTimedOut then computes a negative difference.
     */
    private static long lastUnlockTime;
    private static boolean localRepoCreateWarning;
    private static boolean fingerprintEnabled;
    private static boolean googleDriveRepoWarning;
    private static boolean dropboxRepoWarning;
    private static boolean showNormalRepoCreateWarning;
    /**
     * Epoch milliseconds. recordFailedPasscodeTry sets it to five minutes ahead after every fourth
     * failure.
     */
    private static long nextRetryTime;
    /**
     * Counts failures in the current round; it goes back to 0 after 4 failures, so it stays in the
     * range 0 to 3 between calls.
     */
    private static int privacyTryCount;
    /**
     * Keeps counting across the per-round resets, and only resetPrivacyTryCountSaved clears it;
     * reaching 100 wipes the notes.
     */
    private static int privacyTryCountSaved;

    private static boolean autoIndent;

    private static boolean useSystemGallery;

    private static String inboxRepoId;

    private static boolean autoCheckUpdate;

    private static boolean snippetEditorGuide;

    private static String language;

    private static String filesDir;

    private static boolean autoSaveOnBackPressed;

    /**
     * Kept when the package lookup fails; otherwise loadPreferences replaces it with the manifest
     * meta-data value.
     */
    private static String channel = "unknow";

    private static boolean refreshFlag = true;

    private static boolean refreshNeeded;

    /**
     * Stored as a string preference and parsed with Integer.parseInt, with a default of 0.
     */
    private static int syncMode;
    /**
     * Milliseconds; the default of 3600000 is one hour.
     */
    private static long syncInterval;
    private static long syncFaultToleranceTime;

    private static boolean syncAllowDataPlan;

    /**
     * When never stored, loadPreferences defaults it to the current time at load, not to 0.
     */
    private static long lastSyncTime;

    /**
     * These list flags start true here and also default to true in loadPreferences, so they read
     * true even before loading.
     */
    private static boolean showTagsInList = true;
    private static boolean showRepoInList = true;
    private static boolean showModifyTimeInList = true;
    private static boolean switchRepoTagsList;
    private static boolean autoAddTag = true;
    private static boolean restoreFlag;

    public static void setAutoHideToolbar(boolean autoHideToolbar) {
        AppPreferences.autoHideToolbar = autoHideToolbar;
    }

    public static String getLanguage() {
        return language;
    }

    public static void setMiniNoteList(boolean miniNoteList) {
        AppPreferences.miniNoteList = miniNoteList;
    }

    public static boolean isAutoSaveOnBackPressed() {
        return autoSaveOnBackPressed;

    }

    public static void setAutoSaveOnBackPressed(boolean autoSaveOnBackPressed) {
        AppPreferences.autoSaveOnBackPressed = autoSaveOnBackPressed;
    }

    public static boolean isAutoIndent() {
        return autoIndent;
    }

    public static void setAutoIndent(boolean autoIndent) {
        AppPreferences.autoIndent = autoIndent;
    }

    public static boolean isUseSystemGallery() {
        return useSystemGallery;
    }

    public static void setUseSystemGallery(boolean useSystemGallery) {
        AppPreferences.useSystemGallery = useSystemGallery;
    }

    public static String getInboxRepoId() {
        return inboxRepoId;
    }

    public static void setInboxRepoId(String inboxRepoId) {
        AppPreferences.inboxRepoId = inboxRepoId;
    }

    public static boolean isAutoCheckUpdate() {
        return autoCheckUpdate;
    }

    public static void setAutoCheckUpdate(boolean autoCheckUpdate) {
        AppPreferences.autoCheckUpdate = autoCheckUpdate;
    }

    public static int getSyncMode() {
        return syncMode;
    }

    public static void setSyncMode(int syncMode) {
        AppPreferences.syncMode = syncMode;
    }

    public static long getSyncInterval() {
        return syncInterval;
    }

    public static void setSyncInterval(long syncInterval) {
        AppPreferences.syncInterval = syncInterval;
    }

    public static void setSyncFaultToleranceTime(long time) { syncFaultToleranceTime = time; }

    public static boolean isSyncAllowDataPlan() { return syncAllowDataPlan; }

    public static void setSyncAllowDataPlan(boolean allowDataPlan) { syncAllowDataPlan = allowDataPlan; }

    public static boolean isAutoHideMarkdownSymbol() {
        return autoHideMarkdownSymbol;
    }

    public static void setAutoHideMarkdownSymbol(boolean autoHideMarkdownSymbol) {
        AppPreferences.autoHideMarkdownSymbol = autoHideMarkdownSymbol;
    }

    public static boolean isFileLogEnabled() {
        return fileLogEnabled;
    }

    /**
     * Unlike most boolean flags here, its setter persists the value right away.
     */
    private static boolean fileLogEnabled;

    public static void setFileLogEnabled(boolean fileLogEnabled) {
        AppPreferences.fileLogEnabled = fileLogEnabled;
        PrefWriter.put(R.string.pref_file_log_key, fileLogEnabled);
    }

    public static boolean isShowTagsInList() { return showTagsInList; }

    public static void setShowTagsInList(boolean showTagsInList) {
        AppPreferences.showTagsInList = showTagsInList;
    }

    public static boolean isShowRepoInList() {
        return showRepoInList;
    }

    public static void setShowRepoInList(boolean showRepoInList) {
        AppPreferences.showRepoInList = showRepoInList;
    }
    public static boolean isShowModifyTimeInList() {
        return showModifyTimeInList;
    }

    public static void setShowModifyTimeInList(boolean showModifyTimeInList) {
        AppPreferences.showModifyTimeInList = showModifyTimeInList;
    }

    public static boolean isSwitchRepoTagsList() { return switchRepoTagsList; }

    public static void setSwitchRepoTagsList(boolean switchRepoTagsList) {
        AppPreferences.switchRepoTagsList = switchRepoTagsList;
    }

    public static boolean isAutoAddTag() { return autoAddTag; }

    public static void setAutoAddTag(boolean autoAddTag) {
        AppPreferences.autoAddTag = autoAddTag;
    }

    /**
     * appContext must be assigned first, because getStorageFilesPath reads it through
     * getAppContext. initDirectories runs before the stored root directory is read, so the
     * computed path serves as that read's default. Each other field falls back to the default
     * shown beside it when its key is absent.
     */
    public static void loadPreferences(Context context) {
        appContext = context.getApplicationContext();
        //set appDir
        initDirectories(getStorageFilesPath());

        //get app channel info
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Reads the BUGLY_APP_CHANNEL entry from the application's manifest meta-data.
            channel = appInfo.metaData.getString("BUGLY_APP_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            channel = "unknow";
        }

        filesDir = appContext.getFilesDir().getPath();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Only appDir takes the stored value; inboxDir keeps the path that initDirectories derived
        // from the default root.
        appDir = pref.getString(appContext.getString(R.string.pref_root_directory_key), appDir);
        editFontStyle = pref.getString(appContext.getString(R.string.pref_edit_font_style_key), FontConfig.FontType.Default.name());
        // Resources.getDimension returns pixels, so a missing preference yields the default
        // dimension converted to pixels for this device.
        editFontSize = pref.getFloat(appContext.getString(R.string.pref_edit_font_size_key), appContext.getResources().getDimension(R.dimen.default_edit_font_size));
        previewFontStyle = pref.getString(appContext.getString(R.string.pref_preview_font_style_key), FontConfig.FontType.Default.name());
        previewFontZoom = pref.getInt(getString(R.string.pref_preview_font_zoom_key), 100);
        previewCssIndex = pref.getInt(getString(R.string.pref_preview_css_index_key), 0);
        userCss = pref.getString(getString(R.string.pref_preview_user_css_key), "");
        autoHideToolbar = pref.getBoolean(appContext.getString(R.string.pref_edit_autohidetoolbar_key), false);
        markdownToolbarShown = pref.getBoolean(appContext.getString(R.string.pref_edit_markdown_toobar_shown_key), false);
        language = pref.getString(getString(R.string.pref_language_key), "");
        packSortMode = pref.getInt(getString(R.string.pref_pack_sort_mode_key), 0);
        miniNoteList = pref.getBoolean(getString(R.string.pref_mini_notelist_key), false);
        customTtfPath = pref.getString(getString(R.string.pref_custom_ttf_key), "");
        // The stored value is a string, so a non-numeric entry makes Long.parseLong throw
        // NumberFormatException, which this method does not catch; the same holds for the sync
        // values below.
        lockTimeout = Long.parseLong(pref.getString(getString(R.string.pref_privacy_time_out_key), "5000"));
        passcode = pref.getString(getString(R.string.pref_privacy_passcode_key), "");
        lockApp = pref.getBoolean(getString(R.string.pref_privacy_lock_app_key), false);
        showLockOnAllNotes = pref.getBoolean(getString(R.string.pref_privacy_allnotes_show_lock_key), false);
        autoSaveOnBackPressed = pref.getBoolean(getString(R.string.pref_editor_backpressed_autosave_key), false);
        localRepoCreateWarning = pref.getBoolean(getString(R.string.pref_editor_local_repo_create_warning_key), true);
        showNormalRepoCreateWarning = pref.getBoolean(getString(R.string.pref_editor_normal_repo_create_warning_key), true);
        googleDriveRepoWarning = pref.getBoolean(getString(R.string.pref_google_drive_repo_warning_key), true);
        dropboxRepoWarning = pref.getBoolean(getString(R.string.pref_dropbox_repo_warning_key), true);
        fingerprintEnabled = pref.getBoolean(getString(R.string.pref_privacy_fingerprint_key), false);
        nextRetryTime = pref.getLong(getString(R.string.pref_privacy_next_retry_time_key), 0);
        privacyTryCount = pref.getInt(getString(R.string.pref_privacy_try_count_key), 0);
        privacyTryCountSaved = pref.getInt(getString(R.string.pref_privacy_try_count_save_key), 0);
        autoIndent = pref.getBoolean(getString(R.string.pref_auto_indent_key), false);
        useSystemGallery = pref.getBoolean(getString(R.string.pref_use_user_sys_gallery_key), false);
        inboxRepoId = pref.getString(getString(R.string.pref_inbox_repo_id_key), "");
        autoCheckUpdate = pref.getBoolean(getString(R.string.pref_auto_check_update_key), true);
        snippetEditorGuide = pref.getBoolean(getString(R.string.guide_snippet_editor_key), false);
        syncInterval = Long.parseLong(pref.getString(getString(R.string.pref_sync_interval_time_key), "3600000"));
        syncFaultToleranceTime = Long.parseLong(pref.getString(getString(R.string.pref_sync_settings_fault_tolerance_time_key), "2000"));
        syncMode = Integer.parseInt(pref.getString(getString(R.string.pref_sync_mode_key), "0"));
        syncAllowDataPlan = pref.getBoolean(getString(R.string.pref_sync_allow_data_plan_key), true);
        lastSyncTime = pref.getLong(getString(R.string.pref_sync_last_sync_time_key), System.currentTimeMillis());
        fileLogEnabled = pref.getBoolean(getString(R.string.pref_file_log_key), false);
        autoHideMarkdownSymbol = pref.getBoolean(getString(R.string.pref_auto_hide_markdown_symbol_key), true);
        showTagsInList = pref.getBoolean(getString(R.string.pref_individualized_showtags_inlist_key), true);
        showRepoInList = pref.getBoolean(getString(R.string.pref_individualized_showrepo_inlist_key), true);
        showModifyTimeInList = pref.getBoolean(getString(R.string.pref_individualized_showmodifytime_inlist_key), true);
        switchRepoTagsList = pref.getBoolean(getString(R.string.pref_individualized_switch_repo_tags_list_key), false);
        autoAddTag = pref.getBoolean(getString(R.string.pref_editor_auto_add_tag_key), true);

    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Writes through appContext with apply(), so the in-memory value changes at once and the disk
     * write happens asynchronously.
     */
    public static void setEditFontStyle(FontConfig.FontType style) {
        editFontStyle = style.name();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(appContext.getString(R.string.pref_edit_font_style_key), editFontStyle);
        editor.apply();
    }

    /**
     * Clamps to a minimum of 16; for example, 12 is stored as 16 and 18 is stored as 18. The
     * clamped value is what both memory and the preference receive.
     */
    public static void setEditFontSize(Context ctx, float size) {
        editFontSize = size;
        if (editFontSize < 16) {
            editFontSize = 16;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(ctx.getString(R.string.pref_edit_font_size_key), editFontSize);
        editor.apply();
    }

    /**
     * An unknown or null stored name makes valueOf throw, and the catch maps that to Default; for
     * example, a stored "Foo" reads back as Default.
     */
    public static FontConfig.FontType getEditFontStyle() {
        FontConfig.FontType font;
        try {
            font = FontConfig.FontType.valueOf(editFontStyle);
        } catch (Exception e) {
            font = FontConfig.FontType.Default;
        }
        return font;
    }

    public static float getEditFontSize() {
        return editFontSize;
    }

    /**
     * For example, a root of /x/files gives appDir /x/files/Easymark and inboxDir
     * /x/files/Easymark/inbox, and both are then created if missing.
     */
    public static void initDirectories(String rootStoragePath) {
        appDir = rootStoragePath + "/Easymark";
        inboxDir = appDir + "/inbox";
        createDirectories();
    }

    /**
     * Folders that already exist are skipped, and a failed mkdirs is only logged, so callers get
     * no signal and later file operations may fail instead.
     */
    public static void createDirectories() {
        //Create needed app directory and inbox directory
        File appDirFile = new File(appDir);
        File inboxDirFile = new File(inboxDir);
        if (!appDirFile.exists()) {
            if (!appDirFile.mkdirs()) {
                BuglyLog.e("Gloabl ", "create appdir fail");
                XLog.w("create appdir fail");
            }
        }
        if (!inboxDirFile.exists()) {
            if (!inboxDirFile.mkdirs()) {
                BuglyLog.e("Gloabl ", "create inboxdir fail");
                XLog.w("create inboxdir fail");
            }
        }
    }

    /**
     * Always the internal cache folder; getStorageCachePath prefers external storage instead.
     */
    public static String getCacheDirPath() {
        File dir = appContext.getCacheDir();
        return dir.getAbsolutePath();
    }

    public static String getAppDir() {
        return appDir;
    }

    public static String getInboxDir() {
        return inboxDir;
    }

    public static boolean isRefreshNeeded() {
        return refreshFlag;
    }

    public static boolean isMarkdownToolbarShown() {
        return markdownToolbarShown;
    }

    /**
     * Persists with apply() in the same way as the font setters.
     */
    public static void setMarkdownToolbarShown(boolean markdownToolbarShown) {
        AppPreferences.markdownToolbarShown = markdownToolbarShown;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(getAppContext().getString(R.string.pref_edit_markdown_toobar_shown_key), AppPreferences.markdownToolbarShown);
        editor.apply();
    }

    /**
     * Needs loadPreferences to have run, or getAppContext returns null and this throws.
     */
    public static String getString(int id) {
        return getAppContext().getString(id);
    }


    /**
     * These guide flags are read from PrefWriter on every call rather than cached. The mark
     * methods only ever write true, and nothing here writes false.
     */
    public static boolean isGuideNoteCopyShown() {
        return PrefWriter.getBoolean(R.string.pref_guide_note_copy_key);
    }

    public static void markGuideNoteCopyShown() {
        PrefWriter.put(R.string.pref_guide_note_copy_key, true);
    }

    public static boolean isAboutImageCopyShown() {
        return PrefWriter.getBoolean(R.string.pref_about_image_copy_key);
    }

    public static void markAboutImageCopyShown() {
        PrefWriter.put(R.string.pref_about_image_copy_key, true);
    }

    public static boolean isAboutChronicleShown() {
        return PrefWriter.getBoolean(R.string.pref_about_chronicle_key);
    }

    public static void markAboutChronicleShown() {
        PrefWriter.put(R.string.pref_about_chronicle_key, true);
    }


    public static boolean getRefreshNeeded() {
        return refreshNeeded;
    }

    public static void setRefreshNeeded(boolean refreshNeeded) {
        AppPreferences.refreshNeeded = refreshNeeded;
    }


    public static String getChannel() {
        return channel;
    }

    public static String getFilesDirPath() {
        return filesDir;
    }

    /**
     * Compares case-insensitively and returns whether the value changed; for example, "EN" against
     * a stored "en" returns false and leaves it unchanged. It is not persisted here, and a null
     * argument throws because equalsIgnoreCase is called on it.
     */
    public static boolean setLanguage(String language) {
        if (language.equalsIgnoreCase(AppPreferences.language)) {
            return false;
        }
        AppPreferences.language = language;
        return true;
    }

    public static void setPreviewFontStyle(Context ctx, FontConfig.FontType style) {
        previewFontStyle = style.name();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(ctx.getString(R.string.pref_preview_font_style_key), previewFontStyle);
        editor.apply();
    }

    /**
     * Clamps to a minimum of 10; for example, 5 becomes 10. The clamped value is the one
     * persisted.
     */
    public static void setPreviewFontZoom(int scale) {
        previewFontZoom = scale;
        if (previewFontZoom < 10) {
            previewFontZoom = 10;
        }
        PrefWriter.put(R.string.pref_preview_font_zoom_key, previewFontZoom);
    }

    public static int getPreviewFontZoom() {
        return previewFontZoom;
    }

    public static FontConfig.FontType getPreviewFontStyle() {
        FontConfig.FontType font;
        try {
            font = FontConfig.FontType.valueOf(previewFontStyle);
        } catch (Exception e) {
            font = FontConfig.FontType.Default;
        }
        return font;
    }

    public static int getPackSortMode() {
        return packSortMode;
    }

    /**
     * Uses PrefWriter's string-key overload rather than the resource-id form the other setters
     * use.
     */
    public static void setPackSortMode(int packSortMode) {
        AppPreferences.packSortMode = packSortMode;
        PrefWriter.put(getString(R.string.pref_pack_sort_mode_key), packSortMode);
    }

    public static boolean isRestoreFlag() {
        return restoreFlag;
    }

    public static String getCustomTtfPath() {
        return customTtfPath;
    }

    /**
     * Clearing customTypeface makes the next getCustomTypeface call load the new file instead of
     * returning the cached font.
     */
    public static void setCustomTtfPath(String customTtfPath) {
        AppPreferences.customTtfPath = customTtfPath;
        AppPreferences.customTypeface = null;
        PrefWriter.put(R.string.pref_custom_ttf_key, AppPreferences.customTtfPath);
    }

    private static Typeface customTypeface;

    /**
     * The font is built lazily and cached until setCustomTtfPath clears it. If
     * Typeface.createFromFile throws, the cache is set to Typeface.DEFAULT.
     */
    public static Typeface getCustomTypeface() {
        if (customTypeface == null) {
            String path = AppPreferences.getCustomTtfPath();
            if (TextUtils.isEmpty(path)) {
                customTypeface = Typeface.DEFAULT;
            }

            File file = new File(path);
            if (!file.exists()) {
                customTypeface = Typeface.DEFAULT;
            }

            try {
                customTypeface = Typeface.createFromFile(file);
            } catch (Exception e) {
                customTypeface = Typeface.DEFAULT;
            }
        }
        return customTypeface;
    }

    /**
     * Both an empty and a null passcode count as not set, since TextUtils.isEmpty treats them
     * alike.
     */
    public static boolean isPasscodeSet() {
        if (TextUtils.isEmpty(passcode)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * With no passcode the app never counts as timed out. With lockTimeout 5000, an unlock 3000 ms
     * ago gives false and one 6000 ms ago gives true. If lastUnlockTime is Long.MAX_VALUE, the
     * difference is negative and this stays false until the time is set again.
     */
    public static boolean isLockTimedOut() {
        if (TextUtils.isEmpty(passcode)) {
            return false;
        }
        long diff = System.currentTimeMillis() - lastUnlockTime;
        return diff >= lockTimeout;
    }

    public static String getPasscode() {
        return passcode;
    }

    public static void setPasscode(String passcode) {
        AppPreferences.passcode = passcode;
        PrefWriter.put(R.string.pref_privacy_passcode_key, AppPreferences.passcode);
    }

    /**
     * EmptyItem is posted only on the change into Long.MAX_VALUE from some other value, and only
     * when postEmptyItem is true. Repeated calls with Long.MAX_VALUE therefore notify subscribers
     * once.
     */
    public static void setLastUnlockTime(long time, boolean postEmptyItem) {
        if ((time == Long.MAX_VALUE) && (lastUnlockTime != Long.MAX_VALUE) && (postEmptyItem)) {
            XLog.i("Lock Open, NotifyNoteList");
            RxBus.getInstance().post(new EmptyItem());
        }
        lastUnlockTime = time;
    }

    public static long getLockTimeout() {
        return lockTimeout;
    }

    public static void setLockTimeout(long time) {
        lockTimeout = time;
        // Written as a string because loadPreferences reads this key with getString and parses it.
        PrefWriter.put(R.string.pref_privacy_time_out_key, String.valueOf(lockTimeout));
    }

    public static void setLockApp(boolean lockApp) {
        AppPreferences.lockApp = lockApp;
        PrefWriter.put(R.string.pref_privacy_lock_app_key, AppPreferences.lockApp);
    }

    public static boolean isLockApp() {
        return lockApp;
    }

    public static boolean isShowLockOnAllNotes() {
        return showLockOnAllNotes;
    }

    public static void setShowLockOnAllNotes(boolean state) {
        showLockOnAllNotes = state;
        PrefWriter.put(R.string.pref_privacy_allnotes_show_lock_key, showLockOnAllNotes);
    }


    /**
     * Matches any locale language code containing "zh", taken from the resource configuration at
     * the time of the call.
     */
    public static boolean isChineseLocale() {
        String l = appContext.getResources().getConfiguration().locale.getLanguage().toLowerCase();
        if (l.contains("zh")) {
            return true;
        }
        return false;
    }


    /**
     * NEW_TASK together with CLEAR_TASK starts NotesActivity in a fresh task with the old stack
     * removed, after which the current process is killed and exited. Code after this call is not
     * expected to run.
     */
    public static void restartApp(Context context) {
        Intent mStartActivity = new Intent(context, NotesActivity.class);
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(mStartActivity);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * The dismiss methods are one-way: each warning defaults to true, and only these methods set
     * it false and persist it.
     */
    public static void dismissLocalRepoCreateWarning() {
        AppPreferences.localRepoCreateWarning = false;
        PrefWriter.put(R.string.pref_editor_local_repo_create_warning_key, AppPreferences.localRepoCreateWarning);
    }

    public static boolean isLocalRepoCreateWarning() {
        return localRepoCreateWarning;
    }

    public static void dismissNormalRepoCreateWarning() {
        AppPreferences.showNormalRepoCreateWarning = false;
        PrefWriter.put(R.string.pref_editor_normal_repo_create_warning_key, AppPreferences.showNormalRepoCreateWarning);
    }

    public static boolean isShowNormalRepoCreateWarning() {
        return showNormalRepoCreateWarning;
    }

    public static void dismissGoogleDriveRepoWarning() {
        AppPreferences.googleDriveRepoWarning = false;
        PrefWriter.put(R.string.pref_google_drive_repo_warning_key, AppPreferences.googleDriveRepoWarning);
    }

    public static boolean isGoogleDriveRepoWarning() {
        return googleDriveRepoWarning;
    }

    public static boolean isDropboxRepoWarning() {
        return dropboxRepoWarning;
    }

    public static void dismissDropboxRepoWarning() {
        AppPreferences.dropboxRepoWarning = false;
        PrefWriter.put(R.string.pref_dropbox_repo_warning_key, AppPreferences.dropboxRepoWarning);
    }

    public static boolean isFingerprintEnabled() {
        return fingerprintEnabled;
    }

    public static void setFingerprintEnabled(boolean fingerprintEnabled) {
        AppPreferences.fingerprintEnabled = fingerprintEnabled;
        PrefWriter.put(R.string.pref_privacy_fingerprint_key, AppPreferences.fingerprintEnabled);

    }

    public static long getNextRetryTime() {
        return nextRetryTime;
    }

    public static void setNextRetryTime(long nextRetryTime) {
        AppPreferences.nextRetryTime = nextRetryTime;
        PrefWriter.put(R.string.pref_privacy_next_retry_time_key, AppPreferences.nextRetryTime);
    }

    /**
     * Trace from zero: the first failure makes the count 1 and the toast shows 3 tries left; the
     * fourth shows 0, sets the retry time 300000 ms ahead and resets the round count. The saved
     * count keeps climbing across rounds, and at 100 the repository list is replaced with an empty
     * one, all NoteContent and NoteMeta rows are deleted, and the process exits later.
     */
    public static void recordFailedPasscodeTry() {
        privacyTryCount++;
        PrefWriter.put(R.string.pref_privacy_try_count_key, privacyTryCount);
        Toaster.showLong(appContext, String.format(appContext.getString(R.string.toast_privacy_retry_count), 4 - privacyTryCount));
        privacyTryCountSaved++;
        PrefWriter.put(R.string.pref_privacy_try_count_save_key, privacyTryCountSaved);
        if (privacyTryCountSaved >= 100) {
            RepositoryDbMigrator.saveRepositories(appContext, new ArrayList<>());
            DataSupport.deleteAll(NoteContent.class);
            DataSupport.deleteAll(NoteMeta.class);
            Toaster.showLong(appContext, "delete all notes");
            // The process ends once the long toast has been shown.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.exit(0);
                }
            }, 3500);
        }
        if (privacyTryCount >= 4) {
            // 5 * 60 * 1000 is 300000 ms, so retries are blocked for five minutes from now.
            setNextRetryTime(System.currentTimeMillis() + (5 * 60 * 1000));
            resetPrivacyTryCount();
        }
    }

    /**
     * Clears only the round count; the running total in privacyTryCountSaved is left as it is.
     */
    public static void resetPrivacyTryCount() {
        privacyTryCount = 0;
        PrefWriter.put(R.string.pref_privacy_try_count_key, privacyTryCount);
    }

    public static void resetPrivacyTryCountSaved() {
        privacyTryCountSaved = 0;
        PrefWriter.put(R.string.pref_privacy_try_count_save_key, privacyTryCountSaved);
    }

    /**
     * Uses the app-specific external files folder when storage is mounted and that folder is
     * available. When getExternalFilesDir returns null or storage is not mounted, it falls back to
     * the internal files folder, so the result is never null.
     */
    public static String getStorageFilesPath() {
        String filesPath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalFilesDir = getAppContext().getExternalFilesDir(null);
            if (externalFilesDir == null) {
                filesPath = getAppContext().getFilesDir().getAbsolutePath();
            } else {
                filesPath = externalFilesDir.getAbsolutePath();
            }
        } else {
            filesPath = getAppContext().getFilesDir().getAbsolutePath();
        }
        return filesPath;
    }

    public static String getStorageCachePath() {
        return getStorageCachePath(getAppContext());
    }

    /**
     * Chooses between the external and internal cache folders by the same rules as
     * getStorageFilesPath, using the given context instead of appContext.
     */
    public static String getStorageCachePath(Context context) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir == null) {
                cachePath = context.getCacheDir().getAbsolutePath();
            } else {
                cachePath = externalCacheDir.getAbsolutePath();
            }
        } else {
            cachePath = context.getCacheDir().getAbsolutePath();
        }
        return cachePath;
    }

    /**
     * The index is stored as given, with no range check here.
     */
    public static void setPreviewCssIndex(int previewCssIndex) {
        AppPreferences.previewCssIndex = previewCssIndex;
        PrefWriter.put(R.string.pref_preview_css_index_key, AppPreferences.previewCssIndex);
    }

    public static int getPreviewCssIndex() {
        return previewCssIndex;
    }

    public static void setUserCss(String userCss) {
        AppPreferences.userCss = userCss;
        PrefWriter.put(R.string.pref_preview_user_css_key, AppPreferences.userCss);
    }

    public static String getUserCss() {
        return userCss;
    }

    /**
     * Each call builds a separate client with its own connection pool and no response cache. Hosts
     * that TrustedHostManager lists as trusted pass hostname checking outright, and all others go
     * to the platform's default verifier. When that verifier rejects a host, a HostSession
     * carrying the hostname and session is posted on RxBus and the connection fails. Timeouts are
     * 5 s to connect and 10 s each to read and write.
     */
    public static OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        if (TrustedHostManager.getInstance().isTrusted(hostname)) {
                            return true;
                        }
                        boolean result = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        if (!result) {
                            RxBus.getInstance().post(new HostSession(hostname, session));
                        }
                        return result;
                    }
                })
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null)
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

    }
}
