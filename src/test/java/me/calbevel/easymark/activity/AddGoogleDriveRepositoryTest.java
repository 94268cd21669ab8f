/*
 * Drives AddRepositorieActivity's Google Drive path end to end under Robolectric. DriveStubServer
 * serves a temporary folder tree, and its root URL is put into the default preferences. The single
 * test walks the permission flow (twice denied, then granted), feeds the picked account back as an
 * activity result, and lets FileChooserActivity list and return two folders. Each result is handed
 * back up the chain by hand with receiveResult, because Robolectric does not deliver results
 * between activities itself. The helpers wrap looper idling, dialog buttons, view-tree search, and
 * polling for work that finishes off the main looper.
 */
package me.calbevel.easymark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import me.calbevel.easymark.R;
import me.calbevel.easymark.notes.presenter.NotesPresenter;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.repo.GoogleDriveRepository;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.drive.DriveStubServer;

/**
 * Adding Google Drive folders as repositories through the app's screens, against DriveStubServer:
 * the accounts permission denied and never asked again, then granted; the account picked; the
 * chooser lists the Drive's folders only; the two ticked folders become repositories in the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class AddGoogleDriveRepositoryTest {

    /** Storages are kept per account for the app's life: each test has its own, bound to its server. */
    private final String account = "user" + System.nanoTime() + "@example.com";
    /**
     * Action and extras of the intent Android starts for a runtime permission request; the helpers
     * use them to tell those requests from other started activities and to answer them.
     */
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private final DriveStubServer drive = new DriveStubServer();
    private Application app;

    @Before
    public void startDrive() throws Exception {
        me.calbevel.easymark.ButterKnifeClicks.enable();
        app = RuntimeEnvironment.getApplication();
        // Two folders and one Markdown file, so the chooser can be checked to list folders only.
        File root = Files.createTempDirectory("drive").toFile();
        new File(root, "Notes").mkdir();
        new File(root, "Work").mkdir();
        Files.write(new File(root, "todo.md").toPath(), "# todo".getBytes());
        drive.start(root, 0);
        // The app reads the Drive root URL from this preference, so repository calls reach the
        // stub.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("drive_root_url", drive.getRootUrl()).commit();
        // A Google-type account under this test's own name, returned later as the picker's result.
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
    }

    @After
    public void stopDrive() {
        drive.stop();
    }

    @Test
    public void addsGoogleDriveFoldersAsRepositories() throws Exception {
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        // what the drawer footer's "add repository" does (AddRepositorieActivityTest taps the button itself)
        ((NotesPresenter) notes.getPresenter()).addRepository();
        idle();
        // The add screen is built from the intent the notes screen started, so its result can
        // later be fed back under that same intent.
        Intent addIntent = shadowOf(notes).getNextStartedActivityForResult().intent;
        AddRepositorieActivity add = Robolectric.buildActivity(AddRepositorieActivity.class, addIntent).setup().get();
        ShadowActivity addShadow = shadowOf(add);

        // rationale shown, Allow, then the request denied: the denied message
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        add.findViewById(R.id.googledrive).performClick();
        idle();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);              // beta warning
        AlertDialog guide = latestDialog();
        ((CheckBox) findByText(guide.getWindow().getDecorView(), app.getString(R.string.add_repo_localrepo_warning_dont_ask))).setChecked(true);
        press(guide, DialogInterface.BUTTON_POSITIVE);                       // guide, don't ask again
        assertFalse(AppPreferences.isGoogleDriveRepoWarning());
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);              // rationale: Allow
        answerPermission(add, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_account_denied), ShadowToast.getTextOfLatestToast());

        // no rationale any more, the request denied again: never ask; the guide is not shown again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, false);
        AlertDialog beta = startGoogleDrive(add);
        press(beta, DialogInterface.BUTTON_POSITIVE);
        // Without a rationale, pressing the beta warning goes straight to the request and opens no
        // new dialog, so the latest dialog is still the beta one.
        assertEquals(beta, latestDialog());
        answerPermission(add, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_account_neverask), ShadowToast.getTextOfLatestToast());
        // Apart from permission requests no activity was started, so nothing opened after the
        // second denial.
        assertEquals(null, nextStarted(addShadow));

        // granted: the account picker opens, the account is chosen, the probe lists the Drive
        press(startGoogleDrive(add), DialogInterface.BUTTON_POSITIVE);
        // The grant is recorded in the shadow application as well as returned as the request's
        // answer, so later permission checks also pass.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        answerPermission(add, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult picker = nextStarted(addShadow);
        assertNotNull(picker);
        // Returns the chosen account as the picker's result; the probe that follows finishes off
        // the main looper, so the chooser's start is awaited.
        addShadow.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        waitFor(() -> addShadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooserStart = addShadow.getNextStartedActivityForResult();
        assertEquals(FileChooserActivity.class.getName(), chooserStart.intent.getComponent().getClassName());

        // the chooser lists the Drive's folders only; two are ticked and confirmed
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, chooserStart.intent).setup().get();
        waitFor(() -> findByText(chooser.getWindow().getDecorView(), "Work") != null);
        // The file in the Drive root is not shown while both folders are.
        assertEquals(null, findByText(chooser.getWindow().getDecorView(), "todo.md"));
        tick(chooser, "Notes");
        tick(chooser, "Work");
        chooser.findViewById(R.id.bt_select).performClick();
        idle();
        // The confirmation that follows bt_select; pressing it finishes the chooser.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(chooser.isFinishing());
        // The chooser's result code and intent go to the add screen under the intent that started
        // the chooser, after which the add screen finishes with its own result.
        addShadow.receiveResult(chooserStart.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertTrue(add.isFinishing());

        // back on the notes screen: both folders are repositories in the drawer
        shadowOf(notes).receiveResult(addIntent, addShadow.getResultCode(), addShadow.getResultIntent());
        waitFor(() -> findByText(notes.getWindow().getDecorView(), "Work") != null
                && findByText(notes.getWindow().getDecorView(), "Notes") != null);
        // Counts only GoogleDriveRepository entries, each expected to carry this test's account as
        // its storage label; two means one per ticked folder.
        int drive = 0;
        for (Repository r : RepositoryDbMigrator.getRepositories()) {
            if (r instanceof GoogleDriveRepository) {
                drive++;
                assertEquals(account, ((GoogleDriveRepository) r).getCloudStorage().getLabel());
            }
        }
        assertEquals(2, drive);
    }

    private AlertDialog startGoogleDrive(AddRepositorieActivity add) {
        add.findViewById(R.id.googledrive).performClick();
        idle();
        return latestDialog();
    }

    /** The next activity started for a result, past the system's permission requests. */
    private static ShadowActivity.IntentForResult nextStarted(ShadowActivity activity) {
        ShadowActivity.IntentForResult next = activity.getNextStartedActivityForResult();
        // Returns null once the queue is empty; permission requests are dropped from the queue
        // while skipping.
        while (next != null && PERMISSIONS.equals(next.intent.getAction())) {
            next = activity.getNextStartedActivityForResult();
        }
        return next;
    }

    /** The system's answer to the pending permission request. */
    private static void answerPermission(Activity activity, int result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Discards other started activities until the permission request; if none is queued,
        // request becomes null and the loop throws a NullPointerException.
        while (!PERMISSIONS.equals(request.intent.getAction())) {
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.intent.getStringArrayExtra(PERMISSIONS_NAMES)[0]);
        // The answer has the framework's shape: RESULT_OK with the names and per-permission
        // results in matching order, here a single entry.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSIONS_NAMES, new String[]{Manifest.permission.GET_ACCOUNTS})
                .putExtra(PERMISSIONS_RESULTS, new int[]{result}));
        idle();
    }

    private void tick(Activity chooser, String name) {
        View row = findByText(chooser.getWindow().getDecorView(), name);
        // Climbs from the name's TextView to the first ancestor holding a checkBox, that is the
        // row, and taps its box.
        while (row.findViewById(R.id.checkBox) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.checkBox).performClick();
        idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static View findByText(View v, String text) {
        // Exact text match, so "Notes" does not match a longer label containing it.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, idling the main looper each round so results
        // posted from background threads are applied; past the deadline the test fails with "timed
        // out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            Thread.sleep(20);
        }
    }
}
