/*
 * Drives the settings screens through their real list rows under Robolectric. Each test builds
 * SettingsActivity and either taps rows with click or opens a list preference and chooses a value
 * with pick. Both helpers idle the main looper, so posted work runs before the asserts read
 * AppPreferences, the default SharedPreferences, started intents, dialogs or toasts. click and
 * pick are package-visible and reused by the sync settings test. Sticky bus events and the JVM
 * default locale outlast a test, so clearBus resets both after each one.
 */
package me.calbevel.easymark.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import me.calbevel.easymark.R;
import me.calbevel.easymark.activity.NotesActivity;
import me.calbevel.easymark.activity.PasswordActivity;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.model.EmptyEntry;
import me.calbevel.easymark.settings.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @org.junit.Before
    public void enableClicks() {
        me.calbevel.easymark.ButterKnifeClicks.enable();
    }

    /**
     * JUnit makes a new instance per test, so this field holds the locale in effect before that
     * test runs, which clearBus restores.
     */
    private final java.util.Locale systemLocale = java.util.Locale.getDefault();

    @After
    public void clearBus() {
        // RxBus is a singleton, and picking a language posts a sticky EmptyEntry that would
        // otherwise replay into later tests.
        RxBus.getInstance().removeAllStickyEvents();
        // a language change sets the JVM's default locale: later tests expect the system's
        java.util.Locale.setDefault(systemLocale);
    }

    @Test
    public void footerOpensSettingsAndEachEntryOpensItsPart() {
        // Launches the notes list as the launcher would, then follows the intent its settings
        // footer starts, so the settings screen is reached the way a user reaches it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), NotesActivity.class);
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, launch).setup().get();
        notes.findViewById(R.id.settings).performClick();
        Intent started = shadowOf(notes).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();

        assertEquals(SyncSettingsActivity.class.getName(), clickStarts(settings, R.string.pref_settings_sync_key).getComponent().getClassName());
        assertEquals(SnippetActivity.class.getName(), clickStarts(settings, R.string.pref_settings_snippet_key).getComponent().getClassName());
        Intent passcode = clickStarts(settings, R.string.pref_settings_passcode_key);
        assertEquals(PasswordActivity.class.getName(), passcode.getComponent().getClassName());
        // With no passcode stored the passcode row asks for mode 1; after setPasscode the same row
        // asks for mode 2.
        assertEquals(1, passcode.getIntExtra("passcode_mode", -1));
        AppPreferences.setPasscode("1234");
        assertEquals(2, clickStarts(settings, R.string.pref_settings_passcode_key).getIntExtra("passcode_mode", -1));

        click(settings, R.string.pref_settings_donate_key);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.donate_paypal));
        // getLatestDialog returns only the newest dialog, so each one is captured right after its
        // click; assertNotSame proves About opened a dialog of its own.
        Dialog donate = ShadowDialog.getLatestDialog();
        click(settings, R.string.pref_settings_about_key);
        Dialog about = ShadowDialog.getLatestDialog();
        assertNotSame(donate, about);
        assertTrue(about.isShowing());
        click(settings, R.string.pref_settings_changelog_key);
        // texts flattens every view of the changelog dialog, so the check passes wherever in the
        // layout the changelog text sits.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(settings.getString(R.string.about_changelog)));
    }

    @Test
    public void everyRowBindsDownToTheBottomAndTheZoomRowShowsItsZoom() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String zoom = settings.getString(R.string.settings_preview_font_zoom);
        // rows ends each TextView's text with a newline, so the zoom row reads as its title, a
        // newline, 100% and a newline.
        assertTrue(rows(settings).contains(zoom + "\n100%\n"));
        pick(settings, R.string.pref_preview_font_zoom_key, "150");
        assertTrue(rows(settings).contains(zoom + "\n150%\n"));
        click(settings, R.string.pref_settings_about_key);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changesAreStoredAndAppliedAndGalleryAsksForStorage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Tapping the checkbox row toggles it, and both AppPreferences and the framework's stored
        // boolean must then read true.
        click(settings, R.string.pref_auto_indent_key);
        assertTrue(AppPreferences.isAutoIndent());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings)
                .getBoolean(settings.getString(R.string.pref_auto_indent_key), false));

        // preview zoom is not persisted by the framework: AppPreferences stores it as an int
        pick(settings, R.string.pref_preview_font_zoom_key, "150");
        assertEquals(150, AppPreferences.getPreviewFontZoom());
        assertEquals(150, PreferenceManager.getDefaultSharedPreferences(settings)
                .getInt(settings.getString(R.string.pref_preview_font_zoom_key), 0));

        assertEquals("sans-serif", me.calbevel.easymark.settings.FontConfig.FontType.Sans_Serif.getCSSName(settings));

        pick(settings, R.string.pref_privacy_time_out_key, "60000");
        assertEquals(60000L, AppPreferences.getLockTimeout());

        pick(settings, R.string.pref_language_key, "en");
        assertEquals("en", AppPreferences.getLanguage());
        assertNotNull(RxBus.getInstance().getStickyEvent(EmptyEntry.class));

        // system gallery: no storage permission yet, so it is requested; a refusal unchecks it
        click(settings, R.string.pref_use_user_sys_gallery_key);
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The result is delivered by hand as a denial, the way the system would answer the request
        // above.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Idling runs whatever the handler posted, so the checkbox is read after the refusal has
        // been applied.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CheckBoxPreference) settings.getPreference(R.string.pref_use_user_sys_gallery_key)).isChecked());
        assertFalse(AppPreferences.isUseSystemGallery());

        // once a rationale is due, the app explains first; cancelling counts as a denial
        shadowOf(settings.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // With a rationale due, the click shows a support-library AlertDialog before any request
        // is made; its negative button is pressed.
        click(settings, R.string.pref_use_user_sys_gallery_key);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.settings_storage_permission_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.isUseSystemGallery());

        // Once the permission is granted, the same click turns the system gallery on without a
        // request or a dialog.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(settings, R.string.pref_use_user_sys_gallery_key);
        assertTrue(AppPreferences.isUseSystemGallery());
    }

    /** Taps the preference's row in the settings list. */
    static void click(android.preference.PreferenceActivity activity, int keyRes) {
        // The row is matched by reference with this Preference instance, since the adapter's items
        // are compared with == below.
        Preference preference = activity.findPreference(activity.getString(keyRes));
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                // performItemClick with a null view runs the list's item-click handling for that
                // position, which is how a PreferenceActivity receives a row tap; idling lets the
                // resulting work finish.
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reaching here means no row of this list holds the preference.
        throw new AssertionError("no row for " + preference.getKey());
    }

    /** Opens a list preference and picks the entry with the given value. */
    static void pick(android.preference.PreferenceActivity activity, int keyRes, String value) {
        click(activity, keyRes);
        // The click above opened the preference's dialog, so the ListPreference is looked up again
        // to reach that dialog and map the value to an index.
        ListPreference preference = (ListPreference) activity.findPreference(activity.getString(keyRes));
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        // findIndexOfValue gives the position of value among the entry values, so if 150 were the
        // third entry value the index would be 2, and that row of the dialog's list is clicked.
        int index = preference.findIndexOfValue(value);
        dialog.getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of every row of the settings list, bound as scrolling to the bottom binds them. */
    private static String rows(SettingsActivity settings) {
        ListView list = settings.getListView();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView binds a fresh row for every position, so rows below
            // the visible area are bound too.
            sb.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return sb.toString();
    }

    private static Intent clickStarts(SettingsActivity settings, int keyRes) {
        // Returns the intent the tap started, taking it off Robolectric's recorded queue, or null
        // if the tap started none.
        click(settings, keyRes);
        return shadowOf(settings).getNextStartedActivity();
    }

    private static String texts(View view) {
        // A TextView ends the recursion with its text and a newline, other leaf views add nothing,
        // and groups add their children depth-first in child order.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
