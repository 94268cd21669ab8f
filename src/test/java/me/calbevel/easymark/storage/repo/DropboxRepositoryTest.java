/*
 * Runs Dropbox repositories end to end against DropboxApiServer, which serves the files under the
 * root folder as the account's contents. setUp starts the server on a free port, points the app's
 * Dropbox host and port preferences at it, builds CloudStorageService and empties StorageRegistry.
 * The first test walks the add-repository screens through the warning, the SDK sign-in round trip
 * and the folder chooser, and the results are handed back by hand. The second adds a repository
 * straight from a result intent and checks sync both ways through files under root and
 * NoteMetaStore rows. Background work is waited for with await(), which pumps the main looper and
 * runs any started service.
 */
package me.calbevel.easymark.storage.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.activity.AddRepositorieActivity;
import me.calbevel.easymark.activity.FileChooserActivity;
import me.calbevel.easymark.activity.NotesActivity;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.notes.presenter.NotesPresenter;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.service.CloudStorageService;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.storage2.StorageRegistry;
import stubs.dropbox.DropboxApiServer;

/** Dropbox repositories end to end against the stand-in Dropbox API server. */
@RunWith(RobolectricTestRunner.class)
public class DropboxRepositoryTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The token and account details given here come back later as the sign-in token, the storage
     * label and the account name.
     */
    private final DropboxApiServer server = new DropboxApiServer("sl.token-1", "Ada", "Lovelace", "ada@example.com");
    private File root;
    private ServiceController<CloudStorageService> service;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("dropbox");
        // Port 0 lets the server take any free port; the port it returns goes into the host
        // preferences.
        int port = server.start(root, 0);
        service = Robolectric.buildService(CloudStorageService.class).create();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("dropbox_host_api", "127.0.0.1").putString("dropbox_host_content", "127.0.0.1")
                .putString("dropbox_http_port", String.valueOf(port)).commit();
        // a new app process: no storages from earlier tests
        Field storages = StorageRegistry.class.getDeclaredField("storages");
        // storages is a private field, so it is opened by reflection and the singleton's map is
        // cleared in place.
        storages.setAccessible(true);
        ((Map<?, ?>) storages.get(StorageRegistry.getInstance())).clear();
        me.calbevel.easymark.ButterKnifeClicks.enable();
    }

    @After
    public void tearDown() {
        // Stops the service and server, and resets AuthActivity's static result so a sign-in from
        // this test can't be read by the next one.
        service.destroy();
        server.stop();
        AuthActivity.result = null;
    }

    @Test
    @Config(qualifiers = "zh")
    public void addsDropboxRepositoryThroughSignInAndFolderChooser() throws Exception {
        // Two folders and one file at the account root; the chooser is expected to list only the
        // folders.
        new File(root, "Notes").mkdirs();
        new File(root, "Work").mkdirs();
        Files.write(new File(root, "readme.txt").toPath(), "x".getBytes());
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        ((NotesPresenter) notes.getPresenter()).addRepository(); // the drawer footer's "add repository"
        idle();
        // The request is kept so its result can be delivered to NotesActivity later, and so its
        // intent can open the add screen a second time.
        ShadowActivity.IntentForResult addRequest = shadowOf(notes).getNextStartedActivityForResult();
        ActivityController<AddRepositorieActivity> add = start(AddRepositorieActivity.class, addRequest.intent);

        // the warning (Chinese locale), "don't ask again" ticked
        add.get().findViewById(R.id.repo_dropbox).performClick();
        idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        View box = find(warning.getWindow().getDecorView(), CheckBox.class, null);
        ((CheckBox) box).setChecked(true);
        positive(warning);
        idle();
        // Ticking the box clears the warning preference, which is why the second visit at the end
        // shows no warning.
        assertFalse(AppPreferences.isDropboxRepoWarning());
        ShadowActivity.IntentForResult chooseRequest = shadowOf(add.get()).getNextStartedActivityForResult();
        ActivityController<FileChooserActivity> chooser = start(FileChooserActivity.class, chooseRequest.intent);

        // sign-in: the SDK's AuthActivity sends the browser to Dropbox; the browser (the host) comes back
        Intent authIntent = shadowOf(chooser.get()).getNextStartedActivity();
        ActivityController<AuthActivity> auth = start(AuthActivity.class, authIntent);
        // AuthActivity's outgoing browser intent carries a state parameter. The redirect below
        // echoes that state back together with the server's token, and AuthActivity then finishes.
        Uri web = shadowOf(auth.get()).getNextStartedActivity().getData();
        assertEquals("www.dropbox.com", web.getHost());
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-YOUR_DROPBOX_APP_KEY://1/connect?oauth_token=oauth2:"
                + "&oauth_token_secret=" + server.getAccessToken() + "&uid=1001&state=" + web.getQueryParameter("state"))));
        assertTrue(auth.get().isFinishing());
        // Pausing and resuming the chooser runs its onResume again, where it can pick up the
        // finished sign-in and list folders.
        chooser.pause().resume();

        // the account's folders, chosen
        View notesRow = await(() -> find(chooser.get().findViewById(R.id.content), TextView.class, "Notes"));
        assertNotNull(find(chooser.get().findViewById(R.id.content), TextView.class, "Work"));
        assertNull(find(chooser.get().findViewById(R.id.content), TextView.class, "readme.txt"));
        // a new folder whose name is taken is not made, and the chooser says so
        chooser.get().findViewById(R.id.bt_create).performClick();
        idle();
        ((TextView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class, null)).setText("Work");
        positive(ShadowDialog.getLatestDialog());
        String failed = chooser.get().getString(R.string.toast_filechooser_create_folder_failed, "Work");
        await(() -> failed.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The row's checkbox is a sibling of its label under the same parent. Selecting then
        // raises a confirm dialog, which is accepted.
        find((View) notesRow.getParent(), CheckBox.class, null).performClick();
        chooser.get().findViewById(R.id.bt_select).performClick();
        idle();
        positive(ShadowDialog.getLatestDialog());
        idle();

        // the results travel back: chooser -> AddRepositorieActivity -> NotesActivity
        shadowOf(add.get()).receiveResult(chooseRequest.intent, Activity.RESULT_OK, shadowOf(chooser.get()).getResultIntent());
        assertTrue(add.get().isFinishing());
        shadowOf(notes).receiveResult(addRequest.intent, Activity.RESULT_OK, shadowOf(add.get()).getResultIntent());
        // The new repository shows in the drawer under the path "/notes", although the folder
        // ticked was "Notes".
        View drawerItem = await(() -> find(notes.getWindow().getDecorView(), TextView.class, "/notes"));
        assertNotNull(drawerItem);
        DropboxRepository repo = (DropboxRepository) findDropbox();
        assertEquals("ada@example.com", repo.getCloudStorage().getLabel());
        assertEquals("Ada Lovelace", repo.getCloudStorage().getAccountName());

        // next time: no warning, the saved account is offered
        ActivityController<AddRepositorieActivity> again = start(AddRepositorieActivity.class, addRequest.intent);
        again.get().findViewById(R.id.repo_dropbox).performClick();
        idle();
        View accounts = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(accounts, TextView.class, "ada@example.com"));
        // The account dialog lists the saved account's label next to the entry for adding a new
        // account.
        assertNotNull(find(accounts, TextView.class, notes.getString(R.string.add_repo_dropbox_new_account)));
    }

    @Test
    public void syncsLocalChangesUpAndRemoteChangesDown() throws Exception {
        File folder = new File(root, "Notes");
        folder.mkdirs();
        Files.write(new File(folder, "old.md").toPath(), "# Old\nfirst".getBytes());
        Files.write(new File(folder, "gone.md").toPath(), "# Gone".getBytes());
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        ((NotesPresenter) notes.getPresenter()).addRepository();
        idle();
        Intent addRequest = shadowOf(notes).getNextStartedActivityForResult().intent;
        // Skips the UI and delivers the add result straight away: type 2002, one path and the
        // server's token as the persist string.
        shadowOf(notes).receiveResult(addRequest, Activity.RESULT_OK, new Intent().putExtra("add_repo_type", 2002)
                .putStringArrayListExtra("add_repo_dropbox_path", new ArrayList<>(Collections.singletonList("/notes")))
                .putExtra("add_repo_dropbox_persist", server.getAccessToken()));
        // the full sync a new repository gets
        await(() -> meta("old.md") != null && meta("gone.md") != null);
        DropboxRepository repo = (DropboxRepository) findDropbox();

        // save with an image (asset upload), rename, delete
        File png = tmp.newFile("pic.png");
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        NoteEntry note = repo.createNote();
        note.save("first", "# First\n![](" + png.getAbsolutePath() + ")\n", System.currentTimeMillis(), null);
        File assets = new File(folder, "assets");
        // Saving uploads the note as first.md and the image into assets/ under a generated name;
        // the uploaded note links to that name.
        await(() -> new File(folder, "first.md").isFile() && assets.list() != null && assets.list().length == 1);
        assertTrue(read(new File(folder, "first.md")).contains("](assets/" + assets.list()[0] + ")"));
        // as the editor does, each change goes to the note as found again in its repository
        repo.findNote(note.getId()).save("second", note.getContent(), System.currentTimeMillis(), null);
        // Saving under a new title renames the file on the account: second.md appears and first.md
        // is removed.
        await(() -> new File(folder, "second.md").isFile() && !new File(folder, "first.md").exists());
        repo.findNote(note.getId()).deleteAll();
        await(() -> !new File(folder, "second.md").exists());

        // changed on Dropbox: one added, one changed, one deleted; the notes screen's pull to refresh
        Files.write(new File(folder, "remote.md").toPath(), "# Remote".getBytes());
        Files.write(new File(folder, "old.md").toPath(), "# Old\nchanged".getBytes());
        // A modified time a minute ahead makes the account's copy newer than the one stored
        // locally.
        new File(folder, "old.md").setLastModified(System.currentTimeMillis() + 60_000);
        assertTrue(new File(folder, "gone.md").delete());
        // The refresh starts a sync; the wait ends once the added note is indexed, the deleted one
        // is gone and the changed content is stored.
        notes.onRefresh();
        await(() -> meta("remote.md") != null && meta("gone.md") == null
                && NoteMetaStore.loadContent(meta("old.md").getNoteID()).contains("changed"));
    }

    /**
     * Gives null until a Dropbox repository exists, so await() probes can call it before the
     * repository is added.
     */
    private NoteMeta meta(String name) {
        Repository repo = findDropbox();
        return repo == null ? null : NoteMetaStore.findByRepositoryAndName(repo.getRepoId(), name);
    }

    private static String read(File f) throws java.io.IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, then the looper is idled so
        // posted work runs too.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c;
    }

    private static void positive(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Repository findDropbox() {
        // The first DropboxRepository in the stored list, or null when there is none.
        for (Repository r : RepositoryDbMigrator.getRepositories())
            if (r instanceof DropboxRepository) return r;
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls (bounded) while background work runs: idles the main looper and starts the sync service as the system would. */
    private <T> T await(java.util.function.Supplier<T> probe) throws InterruptedException {
        // At most 400 rounds with a 50 ms sleep each, about 20 seconds plus work time, before it
        // fails.
        for (int i = 0; i < 400; i++) {
            idle();
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) service.startCommand(0, 0);
            T value = probe.get();
            // A non-null value other than Boolean.FALSE ends the wait, so a probe may return
            // either a found view or a boolean.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The first visible view of the class (with the text, when given) under v. */
    private static View find(View v, Class<?> cls, String text) {
        // A depth-first search where the first match wins. Views that aren't VISIBLE are skipped
        // together with their whole subtree.
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        // A given text is compared through a TextView cast, so text can only be passed together
        // with TextView or a subclass such as EditText.
        if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (f != null) return f;
            }
        return null;
    }
}
