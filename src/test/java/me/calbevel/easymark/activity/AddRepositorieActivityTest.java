/*
 * Covers AddRepositorieActivity's ways of adding a repository and how its result reaches
 * NotesActivity: a normal repository named in a dialog, and local folders picked through
 * FileChooserActivity and parsed by RepoIntentParser. It also checks that blank names and
 * duplicates are refused, and that the choice text reads well on the night theme. Activity results
 * are handed between screens by hand, either with receiveResult or by calling onActivityResult
 * directly. Background work is awaited by polling with the main looper idled.
 */
package me.calbevel.easymark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.calbevel.easymark.R;
import me.calbevel.easymark.notes.presenter.RepoIntentParser;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.repo.LocalRepository;
import me.calbevel.filechooser.StorageType;

@RunWith(RobolectricTestRunner.class)
public class AddRepositorieActivityTest {

    @org.junit.Before
    public void enableClicks() {
        me.calbevel.easymark.ButterKnifeClicks.enable();
    }

    /** Job 1: launcher drawer, repositories tab, footer button; the added repository shows in the drawer and list. */
    @Test
    public void createButtonOnRepositoriesTabAddsRepositoryToDrawerAndList() throws Exception {
        final NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        idle();
        ((DrawerLayout) notes.findViewById(R.id.material_drawer_layout)).openDrawer(Gravity.START);
        // Tab 0 is the repositories tab, whose footer holds the createrepo button.
        notes.selectDrawerTab(0, true);
        idle();
        notes.findViewById(R.id.createrepo).performClick();
        ShadowActivity.IntentForResult started = shadowOf(notes).getNextStartedActivityForResult();
        assertEquals(AddRepositorieActivity.class.getName(), started.intent.getComponent().getClassName());
        // The notes screen starts the add screen for a result with request code 1003, the same
        // code later passed to onActivityResult by hand.
        assertEquals(1003, started.requestCode);

        AddRepositorieActivity add = Robolectric.buildActivity(AddRepositorieActivity.class, started.intent).setup().get();
        add.findViewById(R.id.repo_normal).performClick();
        idle();
        // The first positive button closes the warning and opens the name dialog, whose EditText
        // is the first one found in its views.
        button(DialogInterface.BUTTON_POSITIVE).performClick(); // the warning
        idle();
        find(dialogView(), EditText.class).setText("Work");
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(add.isFinishing());

        // The add screen's result is delivered under the original intent; adding finishes
        // asynchronously, so the drawer is polled for the new name.
        shadowOf(notes).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text(notes.findViewById(R.id.material_drawer_recycler_view), "Work") != null;
            }
        });
        // the new, empty repository is the one shown
        assertEquals("Work", ((android.support.v7.widget.Toolbar) notes.findViewById(R.id.apptoolbar)).getTitle().toString());
        assertEquals(View.VISIBLE, notes.findViewById(R.id.listemptylayout).getVisibility());
        // A normal repository is a folder named after it under AppPreferences.getAppDir().
        assertTrue(new File(AppPreferences.getAppDir(), "Work").isDirectory());
    }

    /**
     * Job 2: local folders. The warning's "don't show again" sticks; the chooser opens in folder-pick,
     * several-folder mode and asks for storage; two ticked folders come back as type 2000; the
     * parser makes LocalRepositories, and adding one of them again is refused with its message.
     */
    @Test
    public void localFoldersPickedThroughChooserBecomeLocalRepositories() throws Exception {
        // storageRoot is where the local chooser opens, so these three folders and the file are
        // what it lists.
        File root = storageRoot();
        new File(root, "Diary").mkdirs();
        new File(root, "Recipes").mkdirs();
        new File(root, "Travel").mkdirs();
        new File(root, "readme.md").createNewFile();

        AddRepositorieActivity add = Robolectric.buildActivity(AddRepositorieActivity.class).setup().get();
        add.findViewById(R.id.repo_local).performClick();
        idle();
        // The only CheckBox in the warning is its don't-show-again box.
        find(dialogView(), CheckBox.class).setChecked(true);
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(AppPreferences.isLocalRepoCreateWarning());

        ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
        Intent chooserIntent = started.intent;
        assertEquals(FileChooserActivity.class.getName(), chooserIntent.getComponent().getClassName());
        assertEquals(StorageType.Local, chooserIntent.getSerializableExtra("mode"));
        assertTrue(chooserIntent.getBooleanExtra("folder_pick", false));
        assertTrue(chooserIntent.getBooleanExtra("multiplechoice", false));

        final FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, chooserIntent).setup().get();
        idle();
        // The chooser asks for storage permissions; they are granted in the shadow application and
        // the answer is sent back directly, with two grants matching the two permissions the
        // request is expected to name.
        android.content.pm.PackageManager pm = chooser.getPackageManager();
        ShadowActivity.PermissionsRequest request = shadowOf(chooser).getLastRequestedPermission();
        assertNotNull(request);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        chooser.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{pm.PERMISSION_GRANTED, pm.PERMISSION_GRANTED});
        // Listing finishes in the background, so the test waits for the last folder to appear; the
        // plain file is then checked to be absent.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text(chooser.findViewById(R.id.list), "Travel") != null;
            }
        });
        assertEquals(null, text(chooser.findViewById(R.id.list), "readme.md"));
        row(chooser, "Diary").findViewById(R.id.checkBox).performClick();
        row(chooser, "Travel").findViewById(R.id.checkBox).performClick();
        chooser.findViewById(R.id.bt_select).performClick();
        idle();
        // bt_select opens a confirmation whose positive button finishes the chooser.
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(chooser.isFinishing());

        // onActivityResult is called directly with the chooser's result, so the add screen
        // finishes and sets its own result.
        add.onActivityResult(started.requestCode, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertTrue(add.isFinishing());
        Intent result = shadowOf(add).getResultIntent();
        assertEquals(2000, result.getIntExtra("add_repo_type", -1));
        // parseIntent turns the result into one repository per picked folder, named after the
        // folder.
        List<Repository> repos = RepoIntentParser.parseIntent(result);
        assertEquals(2, repos.size());
        assertTrue(repos.get(0) instanceof LocalRepository);
        List<String> names = new ArrayList<>();
        for (Repository r : repos) names.add(r.getName());
        assertTrue(names.contains("Diary") && names.contains("Travel"));

        final NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        idle();
        // Same request code the notes screen uses when starting the add screen, so the result
        // takes that path.
        notes.onActivityResult(1003, Activity.RESULT_OK, result);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text(notes.findViewById(R.id.material_drawer_recycler_view), "Diary") != null;
            }
        });
        // A copy of the result carrying only the Diary path, already added above, must be refused,
        // with the exists message shown as a toast.
        Intent again = new Intent(result);
        again.putStringArrayListExtra("add_repo_local", new ArrayList<>(java.util.Collections.singletonList(
                new File(root, "Diary").getAbsolutePath())));
        notes.onActivityResult(1003, Activity.RESULT_OK, again);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return notes.getString(R.string.add_repository_exsits).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void choiceSecondLinesReadOnTheNightPage() {
        // Night mode is on only while the activity is built and reset straight after, so later
        // tests run in day mode; the second child of the local choice is its description, expected
        // light (luminance over 0.5) on the dark page.
        android.support.v7.app.AppCompatDelegate.setDefaultNightMode(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_YES);
        Activity a = Robolectric.buildActivity(AddRepositorieActivity.class).setup().get();
        android.support.v7.app.AppCompatDelegate.setDefaultNightMode(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_NO);
        TextView des = (TextView) ((ViewGroup) a.findViewById(R.id.repo_local)).getChildAt(1);
        assertTrue(android.graphics.Color.luminance(des.getCurrentTextColor()) > 0.5f);
    }

    /** Job 3: a blank or whitespace name is refused with its message and the name dialog stays open. */
    @Test
    public void normalRepositoryRefusesBlankName() {
        AddRepositorieActivity add = Robolectric.buildActivity(AddRepositorieActivity.class).setup().get();
        add.findViewById(R.id.repo_normal).performClick();
        idle();
        find(dialogView(), CheckBox.class).setChecked(true);
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(AppPreferences.isShowNormalRepoCreateWarning());

        EditText name = find(dialogView(), EditText.class);
        name.setText("   ");
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(add.getString(R.string.add_repo_normal_name_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(add.isFinishing());

        // The same EditText is reused, since the refused dialog was never dismissed.
        name.setText("Journal");
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent result = shadowOf(add).getResultIntent();
        // A named normal repository comes back with type value 2001, and as add_repo_local the
        // File named after it under the app dir.
        assertEquals(2001, result.getIntExtra("add_repo_type", -1));
        assertEquals(new File(AppPreferences.getAppDir(), "Journal"), result.getSerializableExtra("add_repo_local"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work runs on real io threads. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 2000 rounds of 10 ms, about 20 seconds, idling the main looper before each check
        // so posted results are applied.
        for (int i = 0; i < 2000; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The volume the local chooser opens: the part of the app's external files dir before /Android/data. */
    static File storageRoot() {
        String dir = RuntimeEnvironment.getApplication().getExternalFilesDirs("external")[0].getAbsolutePath();
        // Cuts at the last /Android/data, so /storage/emulated/0/Android/data/pkg/files/external
        // gives /storage/emulated/0.
        return new File(dir.substring(0, dir.lastIndexOf("/Android/data")));
    }

    static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static View button(int which) {
        // Buttons of the most recently shown dialog, which must be an AlertDialog.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first; returns the first view of the type, the root included, or null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The shown TextView whose text contains the given text, or null. */
    static TextView text(View v, String s) {
        // Tolerates a null root, so a view that is not there yet simply yields null while
        // awaiting.
        if (v == null) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = text(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The chooser row showing exactly this name. */
    static View row(Activity chooser, String name) {
        // Only rows currently attached to the RecyclerView are searched; a name not laid out ends
        // in an AssertionError.
        RecyclerView list = (RecyclerView) chooser.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView t = (TextView) child.findViewById(R.id.file_chooser_item_name);
            if (t != null && name.equals(t.getText().toString())) return child;
        }
        throw new AssertionError("no row " + name);
    }
}
