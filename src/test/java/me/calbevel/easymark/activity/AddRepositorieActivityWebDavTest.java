/*
 * Drives the repository-adding screens under Robolectric against a local WebDAV server. The notes
 * screen starts AddRepositorieActivity, whose login dialog starts FileChooserActivity. Each
 * activity here is built separately, so deliver hands every child's result back to its caller by
 * hand, in child-to-parent order. Logins and listings run on real background threads, so await
 * keeps idling the main looper until a supplier yields a non-null value. The shared server field
 * is closed after every test. The TLS test generates a key pair with keytool and points the JVM
 * trust store at it, then restores the three trust-store properties and removes its files in
 * finally.
 */
package me.calbevel.easymark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import me.calbevel.easymark.R;
import me.calbevel.easymark.WebDavServer;
import me.calbevel.easymark.about.TrustedHostManager;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.storage.repo.WebDavRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** WebDAV repositories added through the app's screens against a real WebDAV server (rclone). */
@RunWith(RobolectricTestRunner.class)
public class AddRepositorieActivityWebDavTest {

    /**
     * Runs before every test, ahead of any activity being built.
     */
    @org.junit.Before
    public void enableClicks() {
        me.calbevel.easymark.ButterKnifeClicks.enable();
    }

    private WebDavServer server;

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    @Test
    public void webDavRepositoryIsAddedThroughLoginAndFolderChooserAndShowsInTheDrawer() throws Exception {
        // Three folders under the served root; the chooser assertion below expects only notes and
        // work, so assets must stay out of the list.
        server = WebDavServer.start();
        server.file("notes").mkdirs();
        server.file("work").mkdirs();
        server.file("assets").mkdirs();
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        idle();
        notes.findViewById(R.id.createrepo).performClick();
        // The notes screen starts the add screen for a result; the same IntentForResult is passed
        // to deliver later to route that result back.
        ShadowActivity.IntentForResult toAdd = shadowOf(notes).getNextStartedActivityForResult();
        AddRepositorieActivity add = Robolectric.buildActivity(AddRepositorieActivity.class, toAdd.intent).setup().get();

        AlertDialog login = openLogin(add);
        TextView url = login.findViewById(R.id.tv_webdav_url);
        // The URL field is an EditSpinner whose adapter must hold exactly the entries of
        // webdav_url_list; a three-entry array, for example, must give a count of 3.
        assertEquals(add.getResources().getStringArray(R.array.webdav_url_list).length, urlPresets(url));
        url.setText(server.url());
        ((TextView) login.findViewById(R.id.tv_username)).setText(WebDavServer.USER);
        // an empty password is refused before any request
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(add.getString(R.string.webdav_login_illegal_input), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isShowing());
        // No activity was started, so the refused login never got as far as the folder chooser.
        assertNull(shadowOf(add).getNextStartedActivityForResult());

        ((TextView) login.findViewById(R.id.tv_password)).setText(WebDavServer.PASS);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The login check runs off the main thread; await polls until the chooser intent appears,
        // and only then is the dialog expected to be gone.
        ShadowActivity.IntentForResult toChooser = await(() -> shadowOf(add).getNextStartedActivityForResult());
        assertFalse(login.isShowing());

        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, toChooser.intent).setup().get();
        RecyclerView list = chooser.findViewById(R.id.list);
        // Rows load asynchronously; waiting for exactly two items keeps the names from being read
        // before both folders are listed.
        await(() -> list.getAdapter().getItemCount() == 2 ? list : null);
        assertEquals("[notes, work]", rowNames(list).toString()); // not the root itself, no "assets"
        checkRow(list, "notes");
        checkRow(list, "work");
        // Select, then the confirmation dialog's positive button, finishes the chooser with its
        // result.
        chooser.findViewById(R.id.bt_select).performClick();
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(chooser.isFinishing());

        // The chooser's result goes to the add screen first, and only then the add screen's result
        // goes to the notes screen, because the add screen finishes on the chooser's result.
        deliver(add, toChooser, chooser);
        assertTrue(add.isFinishing());
        deliver(notes, toAdd, add);
        // Repositories are saved in the background; the supplier returns null until two
        // WebDavRepository entries exist, so await keeps polling, and other repository types are
        // ignored.
        List<String> added = await(() -> {
            List<String> names = new ArrayList<>();
            for (Repository r : RepositoryDbMigrator.getRepositories()) {
                if (r instanceof WebDavRepository) names.add(r.getName());
            }
            return names.size() == 2 ? names : null;
        });
        assertTrue(added.toString(), added.contains("notes") && added.contains("work"));
        RecyclerView drawerList = notes.findViewById(R.id.material_drawer_recycler_view);
        List<String> drawerTexts = adapterTexts(drawerList);
        // The message carries the drawer's texts and item count, so a failure shows what the
        // drawer held.
        assertTrue(drawerTexts + " " + drawerList.getAdapter().getItemCount(), drawerTexts.containsAll(added));

        // the saved account is offered next time, and picking it logs in again with its stored password
        AddRepositorieActivity again = Robolectric.buildActivity(AddRepositorieActivity.class).setup().get();
        // Built without an intent; the account saved earlier in this test makes the WebDAV button
        // open the saved-account list rather than the login form.
        again.findViewById(R.id.repo_webdav).performClick();
        idle();
        RecyclerView accounts = (RecyclerView) find(latestDialog().getWindow().getDecorView(), RecyclerView.class);
        layout(accounts);
        View account = null; // this server's account among the saved ones, then "new account"
        // Keeps the last row whose texts include the server URL; the list is laid out first
        // because a RecyclerView has no child views until measured and laid out.
        for (int i = 0; i < accounts.getChildCount(); i++) {
            if (adapterTexts((ViewGroup) accounts.getChildAt(i)).contains(server.url())) account = accounts.getChildAt(i);
        }
        assertNotNull(account);
        account.performClick();
        assertNotNull(await(() -> shadowOf(again).getNextStartedActivityForResult()));

        // JianGuoYun: the same login dialog with the preset URL, its field hidden
        AddRepositorieActivity jgy = Robolectric.buildActivity(AddRepositorieActivity.class).setup().get();
        jgy.findViewById(R.id.jianguoyun).performClick();
        idle();
        AlertDialog jgyLogin = latestDialog();
        TextView jgyUrl = jgyLogin.findViewById(R.id.tv_webdav_url);
        assertEquals(jgy.getString(R.string.webdav_url_jianguoyun), jgyUrl.getText().toString());
        assertEquals(View.GONE, jgyUrl.getVisibility());
        assertEquals(jgy.getString(R.string.msg_jianguoyun_tips), ((TextView) jgyLogin.findViewById(R.id.tips)).getText().toString());
        // Username and password are still empty here, so OK is refused with the same illegal-input
        // toast as the empty password above.
        jgyLogin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(jgy.getString(R.string.webdav_login_illegal_input), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hostWhoseCertificateTheHostCheckRefusesIsAskedAboutAndOnceTrustedConnects() throws Exception {
        // a self-signed pair for another name than 127.0.0.1; its certificate is in the trust store
        File dir = Files.createTempDirectory("tls").toFile();
        File store = new File(dir, "dav.p12");
        // keytool writes a PKCS12 store with one RSA key pair and a self-signed certificate under
        // alias dav; the same password protects the store and the key, and both are read back
        // below.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "dav", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=webdav.test", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        // waitFor returns false if keytool is still running after 60 s, which fails the test
        // before the store is read.
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        // The certificate and the private key are exported as PEM files, which is the form
        // WebDavServer.startTls takes here.
        File cert = pem(new File(dir, "cert.pem"), "CERTIFICATE", ks.getCertificate("dav").getEncoded());
        File key = pem(new File(dir, "key.pem"), "PRIVATE KEY", ks.getKey("dav", "changeit".toCharArray()).getEncoded());
        String[] trustProps = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
        // The current trust-store properties are saved before being overwritten, so finally can
        // put back exactly what was there.
        String[] saved = new String[3];
        for (int i = 0; i < 3; i++) saved[i] = System.getProperty(trustProps[i]);
        // The default trust store now trusts the generated certificate, so the only check left to
        // refuse is the host check: the certificate names webdav.test while the URL's host is
        // 127.0.0.1.
        System.setProperty(trustProps[0], store.getPath());
        System.setProperty(trustProps[1], "changeit");
        System.setProperty(trustProps[2], "PKCS12");
        try {
            server = WebDavServer.startTls(cert, key);
            AddRepositorieActivity add = Robolectric.buildActivity(AddRepositorieActivity.class).setup().get();
            AlertDialog login = openLogin(add);
            ((TextView) login.findViewById(R.id.tv_webdav_url)).setText(server.url());
            ((TextView) login.findViewById(R.id.tv_username)).setText(WebDavServer.USER);
            ((TextView) login.findViewById(R.id.tv_password)).setText(WebDavServer.PASS);
            login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // the host check refuses, the HostSession reaches the screen and HostHelper asks
            AlertDialog ask = await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != login
                    && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
            // The message is host_untrusted_msg formatted with the refused host; no chooser has
            // started, because the login stopped at this question.
            assertEquals(add.getString(R.string.host_untrusted_msg, "127.0.0.1"), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            assertNull(shadowOf(add).getNextStartedActivityForResult());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // Trusting takes effect in TrustedHostManager at once and is also written to the
            // default SharedPreferences under trusted_hosts.
            assertTrue(TrustedHostManager.getInstance().isTrusted("127.0.0.1"));
            // kept across starts: the stored list holds it
            assertTrue(PreferenceManager.getDefaultSharedPreferences(add).getStringSet("trusted_hosts", null).contains("127.0.0.1"));

            // The login dialog is still open; a second OK now passes the host check and reaches
            // the chooser, whose webdav_root extra is the server URL.
            login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowActivity.IntentForResult toChooser = await(() -> shadowOf(add).getNextStartedActivityForResult());
            assertEquals(server.url(), toChooser.intent.getStringExtra("webdav_root"));
        } finally {
            for (int i = 0; i < 3; i++) {
                // A property that was unset is cleared rather than set, because System.setProperty
                // throws on a null value.
                if (saved[i] == null) System.clearProperty(trustProps[i]); else System.setProperty(trustProps[i], saved[i]);
            }
            // Deletes the generated files first, because File.delete fails on a directory that is
            // not empty.
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
        }
    }

    /** The WebDAV button's login dialog; accounts saved in this process are listed first, then "new account". */
    private static AlertDialog openLogin(AddRepositorieActivity add) {
        // A dialog with no URL field is the saved-account list; its last row is taken as new
        // account, which brings up the login form.
        add.findViewById(R.id.repo_webdav).performClick();
        idle();
        if (latestDialog().findViewById(R.id.tv_webdav_url) == null) {
            RecyclerView accounts = (RecyclerView) find(latestDialog().getWindow().getDecorView(), RecyclerView.class);
            layout(accounts);
            accounts.getChildAt(accounts.getChildCount() - 1).performClick();
            idle();
        }
        return latestDialog();
    }

    /**
     * Wraps DER bytes as PEM: Base64 in 64-character lines joined by newlines, between BEGIN and
     * END lines of the given type, so CERTIFICATE gives -----BEGIN CERTIFICATE-----.
     */
    private static File pem(File file, String type, byte[] der) throws IOException {
        String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der);
        Files.write(file.toPath(), ("-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n").getBytes());
        return file;
    }

    /**
     * Returns the number of preset URLs offered by the URL field; throws ClassCastException if the
     * field is not an EditSpinner.
     */
    private static int urlPresets(TextView url) {
        return ((com.reginald.editspinner.EditSpinner) url).getAdapter().getCount();
    }

    /**
     * Runs the tasks already queued on the main looper; tasks that background threads post
     * afterwards need another call, which is why await repeats it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the value is there (background work is real); at most 15 s. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Each round of about 50 ms idles the looper, then asks the supplier; null means not yet,
        // so a supplier cannot report null as an answer. After 15 s an AssertionError ends the
        // test.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static AlertDialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the most recent dialog is still showing, then casts it to the support
        // AlertDialog; any other dialog class throws ClassCastException.
        assertTrue(d.isShowing());
        return (AlertDialog) d;
    }

    /** The child's result goes back to its caller, as the system does when the child finishes. */
    private static void deliver(Activity caller, ShadowActivity.IntentForResult started, Activity child) {
        // The idle afterwards runs work the caller posts while handling the result, before the
        // next assertion.
        shadowOf(caller).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private static void layout(RecyclerView list) {
        // Exact 720×1280 bounds let the list bind its visible rows; without measure and layout
        // there are no children to read or click.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
    }

    /**
     * Returns the names of the rows that fit in the laid-out height, in list order.
     */
    private static List<String> rowNames(RecyclerView list) {
        layout(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_chooser_item_name)).getText().toString());
        }
        return names;
    }

    /**
     * Clicks the check box of the first laid-out row whose name matches exactly; throws if no such
     * row exists.
     */
    private static void checkRow(RecyclerView list, String name) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.file_chooser_item_name)).getText().toString())) {
                row.findViewById(R.id.checkBox).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Returns the text of every TextView under the group, depth first; a RecyclerView is laid out
     * first so that its rows exist.
     */
    private static List<String> adapterTexts(ViewGroup list) {
        if (list instanceof RecyclerView) layout((RecyclerView) list);
        List<String> texts = new ArrayList<>();
        collectTexts(list, texts);
        return texts;
    }

    private static void collectTexts(View v, List<String> texts) {
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null when
     * there is none.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }
}
