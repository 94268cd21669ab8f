/*
 * Loads the preference screen from XML, registers itself as the change listener, and binds click
 * actions to the entries that open other screens or dialogs. Each stored change reaches
 * onPreferenceChanged, which picks the setting by its title resource and passes the new value to
 * AppPreferences, with a default for when the value is missing; options that alter the note list
 * also flag the list for a refresh. Turning on the system gallery waits for the storage permission
 * flow, whose callbacks on this activity either enable it or uncheck the switch.
 */
package me.calbevel.easymark.activity.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.TwoStatePreference;

import permissions.dispatcher.PermissionRequest;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.AboutUtils;
import me.calbevel.easymark.about.ChangelogHelper;
import me.calbevel.easymark.about.DonateDialog;
import me.calbevel.easymark.activity.PasswordActivity;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.model.EmptyEntry;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.settings.FontConfig;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;
import me.calbevel.lazypreference.activity.LazyPreferenceActivity;
import me.calbevel.lazypreference.listener.OnPreferenceChangedListener;
import me.calbevel.lazypreference.model.PreferenceItem;

/**
 * The settings screen: the preferences AppPreferences reads (editor, note list, privacy, preview,
 * language, file log, update check, system gallery), stored by the framework under their keys in
 * the default SharedPreferences and applied through AppPreferences' setters; and entries that open
 * the sync settings, the snippet editor, the passcode screen, and the donate, about and changelog
 * dialogs.
 */
public class SettingsActivity extends LazyPreferenceActivity implements OnPreferenceChangedListener {

    @Override
    public int getPreferenceXml() {
        return R.xml.pref_settings;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState) {
        super.onCreatePreferences(savedInstanceState);
        setOnPreferenceChangedListener(this);

        // the preview zoom is stored as an int, so its list is not persisted by the framework
        android.preference.ListPreference zoom =
                (android.preference.ListPreference) getPreference(R.string.pref_preview_font_zoom_key);
        // Shows the zoom that AppPreferences currently holds as the selected item, e.g. a stored
        // 100 selects the entry whose value is "100".
        zoom.setValue(String.valueOf(AppPreferences.getPreviewFontZoom()));
        // A "%s" summary makes the list show the label of the selected entry.
        zoom.setSummary("%s");

        onClick(R.string.pref_settings_sync_key, new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SettingsActivity.this, SyncSettingsActivity.class));
            }
        });
        onClick(R.string.pref_settings_snippet_key, new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SettingsActivity.this, SnippetActivity.class));
            }
        });
        onClick(R.string.pref_settings_passcode_key, new Runnable() {
            @Override
            public void run() {
                // mode 1 sets a first passcode, mode 2 changes the one set
                startActivity(PasswordActivity.newIntent(SettingsActivity.this,
                        AppPreferences.isPasscodeSet() ? 2 : 1));
            }
        });
        onClick(R.string.pref_settings_donate_key, new Runnable() {
            @Override
            public void run() {
                DonateDialog.showDonateDialog(SettingsActivity.this);
            }
        });
        onClick(R.string.pref_settings_about_key, new Runnable() {
            @Override
            public void run() {
                AboutUtils.showAbout(SettingsActivity.this);
            }
        });
        onClick(R.string.pref_settings_changelog_key, new Runnable() {
            @Override
            public void run() {
                ChangelogHelper.showChangelogDialog(SettingsActivity.this);
            }
        });
    }

    /**
     * Returning true marks the click as handled, so the preference takes no default action, such
     * as launching an intent declared for it.
     */
    private void onClick(int keyRes, final Runnable action) {
        getPreference(keyRes).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                action.run();
                return true;
            }
        });
    }

    @Override
    public void onPreferenceChanged(PreferenceItem preference, String key, int titleRes) {
        // The switch is on the title resource, not the key. Any title without a case falls to
        // default and changes nothing.
        switch (titleRes) {
            // editor
            case R.string.settings_edit_font_style:
                AppPreferences.setEditFontStyle(fontType(preference));
                break;
            case R.string.settings_edit_autohidetoolbar:
                AppPreferences.setAutoHideToolbar(preference.getBoolean(false));
                break;
            case R.string.settings_editor_backpressed_autosave:
                AppPreferences.setAutoSaveOnBackPressed(preference.getBoolean(false));
                break;
            case R.string.settings_auto_indent:
                AppPreferences.setAutoIndent(preference.getBoolean(false));
                break;
            case R.string.settings_auto_hide_markdown_symbol:
                // Defaults differ by option: these toggles count as on when unset, and the ones
                // above count as off.
                AppPreferences.setAutoHideMarkdownSymbol(preference.getBoolean(true));
                break;
            case R.string.settings_editor_auto_add_tag:
                AppPreferences.setAutoAddTag(preference.getBoolean(true));
                break;
            case R.string.settings_use_sys_gallery:
                // Turning it on doesn't update AppPreferences yet; the permission flow later calls
                // onGalleryPermissionGranted or unchecks the switch. Turning it off applies at
                // once.
                if (preference.getBoolean(false)) {
                    StoragePermission.requestStoragePermission(this);
                } else {
                    AppPreferences.setUseSystemGallery(false);
                }
                break;
            // note list
            case R.string.settings_mini_notelist:
                AppPreferences.setMiniNoteList(preference.getBoolean(false));
                // Flags that the note list must be rebuilt for the new display option; every list
                // option below does the same.
                AppPreferences.setRefreshNeeded(true);
                break;
            case R.string.settings_showtags_inlist:
                AppPreferences.setShowTagsInList(preference.getBoolean(true));
                AppPreferences.setRefreshNeeded(true);
                break;
            case R.string.settings_showrepo_inlist:
                AppPreferences.setShowRepoInList(preference.getBoolean(true));
                AppPreferences.setRefreshNeeded(true);
                break;
            case R.string.settings_showmodifytime_inlist:
                AppPreferences.setShowModifyTimeInList(preference.getBoolean(true));
                AppPreferences.setRefreshNeeded(true);
                break;
            case R.string.settings_switch_repo_tags_list:
                AppPreferences.setSwitchRepoTagsList(preference.getBoolean(false));
                AppPreferences.setRefreshNeeded(true);
                break;
            // privacy
            case R.string.settings_privacy_lock_app:
                AppPreferences.setLockApp(preference.getBoolean(false));
                break;
            case R.string.settings_privacy_allnotes_show_lock:
                AppPreferences.setShowLockOnAllNotes(preference.getBoolean(false));
                break;
            case R.string.settings_privacy_time_out:
                // 5000 is the timeout used when the preference holds no value.
                AppPreferences.setLockTimeout(preference.getLong(5000L));
                break;
            case R.string.settings_privacy_fingerprint:
                AppPreferences.setFingerprintEnabled(preference.getBoolean(false));
                break;
            // preview
            case R.string.settings_preview_font_style:
                AppPreferences.setPreviewFontStyle(this, fontType(preference));
                break;
            case R.string.settings_preview_font_zoom:
                // 100 is used when the preference holds no zoom.
                AppPreferences.setPreviewFontZoom(preference.getInt(100));
                break;
            // language: the notes screen restarts the app when it sees the sticky EmptyEntry
            case R.string.settings_language:
                // An empty string is the default value, which LanguageHelper treats as keeping the
                // system language.
                if (AppPreferences.setLanguage(preference.getString(""))) {
                    RxBus.getInstance().postSticky(new EmptyEntry());
                }
                break;
            case R.string.settings_file_log:
                AppPreferences.setFileLogEnabled(preference.getBoolean(false));
                break;
            case R.string.settings_auto_check_update:
                AppPreferences.setAutoCheckUpdate(preference.getBoolean(true));
                break;
            default:
                break;
        }
    }

    /**
     * valueOf throws for a name that matches no constant, so any unknown stored name yields
     * Default. A missing value defaults to Default's name.
     */
    private static FontConfig.FontType fontType(PreferenceItem preference) {
        try {
            return FontConfig.FontType.valueOf(preference.getString(FontConfig.FontType.Default.name()));
        } catch (IllegalArgumentException e) {
            return FontConfig.FontType.Default;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // storage permission for the system gallery (StoragePermission)

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is forwarded so that StoragePermission can call back one of the methods
        // below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StoragePermission.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * On this screen the system gallery is only enabled here, once storage access has been
     * granted.
     */
    void onGalleryPermissionGranted() {
        AppPreferences.setUseSystemGallery(true);
    }

    void showStoragePermissionRationale(final PermissionRequest request) {
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
        builder.setTitle(R.string.settings_use_sys_gallery);
        builder.setMessage(R.string.settings_storage_permission_rationale);
        // The dialog can't be cancelled, so it ends only through the accept button (proceed) or
        // the cancel button (cancel), and the request always gets an answer.
        builder.setCancelable(false);
        builder.setAcceptButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                request.proceed();
            }
        });
        builder.setCancelButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                request.cancel();
            }
        });
        builder.show();
    }

    void onStoragePermissionDenied() {
        // Both denial paths uncheck the switch so it doesn't stay on without the permission, then
        // each shows its own message.
        uncheckSystemGallery();
        Toaster.showLongRes(this, R.string.settings_storage_permission_denied);
    }

    void onStoragePermissionRefused() {
        uncheckSystemGallery();
        Toaster.showLongRes(this, R.string.settings_storage_permission_refused);
    }

    // unchecking stores false, which reaches onPreferenceChanged and AppPreferences
    private void uncheckSystemGallery() {
        ((TwoStatePreference) getPreference(R.string.pref_use_user_sys_gallery_key)).setChecked(false);
    }
}
