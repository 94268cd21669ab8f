/*
 * Drives FileChooserActivity under Robolectric over a small storage tree that setUp builds,
 * checking browsing, the breadcrumb, extension and name filtering, folder creation, the
 * refused-permission path and the path returned under the "file_path" extra. Each test first
 * grants storage permissions or leaves them out, then starts the chooser through newIntent with
 * the Local storage mode. Rows are read back from the RecyclerView's laid-out children, so every
 * click on a row waits until that row has appeared. The waiting, idling, row lookup, dialog and
 * storage-root helpers come from AddRepositorieActivityTest.
 */
package me.calbevel.easymark.activity;

import static me.calbevel.easymark.activity.AddRepositorieActivityTest.await;
import static me.calbevel.easymark.activity.AddRepositorieActivityTest.button;
import static me.calbevel.easymark.activity.AddRepositorieActivityTest.dialogView;
import static me.calbevel.easymark.activity.AddRepositorieActivityTest.find;
import static me.calbevel.easymark.activity.AddRepositorieActivityTest.idle;
import static me.calbevel.easymark.activity.AddRepositorieActivityTest.row;
import static me.calbevel.easymark.activity.AddRepositorieActivityTest.storageRoot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import me.calbevel.easymark.R;
import me.calbevel.filechooser.StorageType;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    /**
     * The "Notes" folder under the shared storage root, rebuilt with its fixture entries before
     * every test.
     */
    private File notesDir;

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built, so it happens ahead of the chooser's view binding.
        me.calbevel.easymark.ButterKnifeClicks.enable();
        notesDir = new File(storageRoot(), "Notes");
        new File(notesDir, "!old").mkdirs(); // by name alone this folder sorts before the "..." row
        new File(notesDir, "assets").mkdirs();
        // Four files cover the filter cases: an allowed extension in lower case, one in upper
        // case, a dot file and an extension that is not in the list.
        for (String name : new String[]{"a.md", "B.TXT", ".hidden.md", "photo.png"}) {
            new File(notesDir, name).createNewFile();
        }
    }

    /** Job 4: browse into a folder, the breadcrumb follows, Back goes up one folder, one file is picked. */
    @Test
    public void browsesFiltersGoesBackAndPicksOneFile() throws Exception {
        grantStorage();
        // Files only and single pick. The extensions are given both without and with a leading
        // dot, and the test expects both forms to match; "B.TXT" passing shows that case is
        // ignored.
        final FileChooserActivity chooser = start(false, false, new String[]{"md", ".txt"});
        awaitRow(chooser, "Notes");
        // At the root the breadcrumb is " > " with no folder name; entering Notes appends the
        // folder's name after it.
        assertEquals(" > ", path(chooser));

        row(chooser, "Notes").performClick();
        awaitRow(chooser, "a.md");
        assertEquals(" > Notes", path(chooser));
        // the back row first, then folders, then files; "assets", dot files and other extensions are filtered out
        assertEquals(Arrays.asList("...", "!old", "B.TXT", "a.md"), rowNames(chooser));
        // a folder gone since it was listed opens empty, with the way back
        new File(notesDir, "!old").delete();
        row(chooser, "!old").performClick();
        // After the folder is deleted, only the back row is left in the list.
        await(() -> Arrays.asList("...").equals(rowNames(chooser)));
        row(chooser, "...").performClick();
        awaitRow(chooser, "a.md");

        // Inside a subfolder, Back goes up one level instead of finishing the activity.
        chooser.onBackPressed();
        awaitRow(chooser, "Notes");
        assertFalse(chooser.isFinishing());
        assertEquals(" > ", path(chooser));

        row(chooser, "Notes").performClick();
        awaitRow(chooser, "a.md");
        row(chooser, "a.md").performClick();
        // In single mode, tapping a file finishes the chooser at once and returns its absolute
        // path.
        assertTrue(chooser.isFinishing());
        assertEquals(new File(notesDir, "a.md").getAbsolutePath(),
                shadowOf(chooser).getResultIntent().getStringExtra("file_path"));
    }

    /** Creating a folder lists it; creating it again says it failed; Select returns the current folder. */
    @Test
    public void createsFolderReportsFailureAndSelectsCurrentFolder() throws Exception {
        grantStorage();
        // Folder pick with no extension list: folders are listed but files are not, so "a.md" must
        // be absent.
        final FileChooserActivity chooser = start(true, false, null);
        awaitRow(chooser, "Notes");
        row(chooser, "Notes").performClick();
        awaitRow(chooser, "!old");
        assertFalse(rowNames(chooser).contains("a.md"));

        // Both rounds use the same name. The first creates "drafts", the second fails because it
        // already exists. The row is present after each round, so awaitRow passes both times, and
        // the failure toast is checked after the loop.
        for (int attempt = 0; attempt < 2; attempt++) {
            chooser.findViewById(R.id.bt_create).performClick();
            idle();
            find(dialogView(), EditText.class).setText("drafts");
            button(DialogInterface.BUTTON_POSITIVE).performClick();
            awaitRow(chooser, "drafts");
        }
        assertTrue(new File(notesDir, "drafts").isDirectory());
        assertEquals(String.format(chooser.getString(R.string.toast_filechooser_create_folder_failed), "drafts"),
                ShadowToast.getTextOfLatestToast());

        // Select returns the folder being browsed, here Notes, not any row.
        chooser.findViewById(R.id.bt_select).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(notesDir.getAbsolutePath(), shadowOf(chooser).getResultIntent().getStringExtra("file_path"));
    }

    /** A storage permission that is refused for good closes the chooser with its message. */
    @Test
    public void refusedStoragePermissionClosesChooser() {
        // No permissions were granted, so starting the chooser asks for them; the test answers
        // that last request itself.
        FileChooserActivity chooser = start(true, true, null);
        ShadowActivity.PermissionsRequest request = shadowOf(chooser).getLastRequestedPermission();
        // Both results are denied, which is delivered the way the system would deliver a refusal
        // from its dialog.
        chooser.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(chooser.isFinishing());
        assertEquals(chooser.getString(R.string.permission_external_storage_neverask), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Grants through the application's shadow, so the activity's permission checks pass and no
     * request is made.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The chooser is built with two null arguments, the folder-pick and multiple flags, true, the
     * name "assets" and the extension list. The first test shows that a folder named "assets" is
     * hidden. setup runs the lifecycle through resume, and idle then drains the work posted during
     * it.
     */
    private static FileChooserActivity start(boolean folderPick, boolean multiple, String[] ext) {
        Intent intent = FileChooserActivity.newIntent(RuntimeEnvironment.getApplication(), null, null,
                folderPick, multiple, true, new String[]{"assets"}, ext);
        intent.putExtra("mode", StorageType.Local);
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
        idle();
        return chooser;
    }

    /**
     * Waits until a row with exactly this name is among the laid-out children.
     */
    private static void awaitRow(final FileChooserActivity chooser, final String name) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return rowNames(chooser).contains(name);
            }
        });
    }

    /**
     * Only attached child views are read, so rows scrolled out of view would be missing; the
     * fixture lists are short enough to fit.
     */
    private static List<String> rowNames(FileChooserActivity chooser) {
        RecyclerView list = (RecyclerView) chooser.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_chooser_item_name)).getText().toString());
        }
        return names;
    }

    private static String path(FileChooserActivity chooser) {
        return ((TextView) chooser.findViewById(R.id.tv_path)).getText().toString();
    }
}
