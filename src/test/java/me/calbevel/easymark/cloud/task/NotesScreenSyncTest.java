/*
 * Drives NotesActivity under Robolectric at a fixed screen size and checks how it asks for syncs:
 * pull to sync, the sync modes on entering the app or a repository, and the failed-task snackbar.
 * Sync progress and failures are faked by posting TaskResult and TimedString events on RxBus,
 * except where the service is only checked as started. The tests read CloudSyncManager.isPending
 * and the services Robolectric recorded as started. CloudSyncManager's pending list is static and
 * lasts from test to test, so clearPending empties it by reflection. tearDown also resets the sync
 * mode, sticky events and the database.
 */
package me.calbevel.easymark.cloud.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.activity.NotesActivity;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.model.TimedString;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.service.CloudStorageService;
import me.calbevel.easymark.settings.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Syncs the notes screen asks for: pull to sync and a failed task. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotesScreenSyncTest {

    @org.junit.Before
    public void enableClicks() {
        // Runs before each test, so it is in place before any activity is built.
        me.calbevel.easymark.ButterKnifeClicks.enable();
    }

    @After
    public void tearDown() throws Exception {
        // Resets static state that later tests in the same process would see: pending
        // repositories, sync mode 0, sticky events such as the failed-task TimedString, and the
        // open database.
        clearPending();
        AppPreferences.setSyncMode(0);
        RxBus.getInstance().removeAllStickyEvents();
        me.calbevel.easymark.FreshApp.closeDatabase();
    }

    private static void clearPending() throws Exception {
        // pendingRepos is private and static, so it is read by reflection with a null instance and
        // cleared in place.
        java.lang.reflect.Field f = CloudSyncManager.class.getDeclaredField("pendingRepos");
        f.setAccessible(true);
        ((List<?>) f.get(null)).clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Kept so that the sync-mode test can pause, stop and destroy each activity before it starts
     * the next one.
     */
    private org.robolectric.android.controller.ActivityController<NotesActivity> ctl;

    private NotesActivity start() {
        // Started with a MAIN/LAUNCHER intent, like an app launch, so entering the app happens as
        // it would for a user; the mode-1 check relies on this.
        ctl = Robolectric.buildActivity(NotesActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(RuntimeEnvironment.getApplication(), NotesActivity.class)).setup();
        idle();
        return ctl.get();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given text; returns
     * null when none matches.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void pullToSyncQueuesEveryRepositoryAndShowsTheCircle() throws Exception {
        NotesActivity act = start();
        String inbox = RepositoryDbMigrator.getRepositories().get(0).getRepoId();
        // Drops whatever start queued or started, so the assertions below see only what onRefresh
        // does.
        clearPending();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        android.support.v4.widget.SwipeRefreshLayout swipe =
                (android.support.v4.widget.SwipeRefreshLayout) act.findViewById(R.id.swipe_container);
        // Calls the refresh handler directly instead of a swipe gesture.
        act.onRefresh();
        idle();
        // The first stored repository is queued, and CloudStorageService is the service that was
        // started.
        assertTrue(CloudSyncManager.isPending(inbox));
        assertEquals(CloudStorageService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Progress 1 of 4 for the inbox marks its sync as running.
        RxBus.getInstance().post(me.calbevel.easymark.model.TaskResult.createWithProgress(inbox, 1, 4));
        idle();
        // showing the list again while the sync runs keeps the circle turning
        clickDrawerItem(act, RepositoryDbMigrator.getRepositories().get(0).getName());
        assertTrue(swipe.isRefreshing());
        // A count result ends the task, after which the progress bar must be invisible.
        RxBus.getInstance().post(me.calbevel.easymark.model.TaskResult.createWithCount(inbox, 3));
        idle();
        assertEquals(View.INVISIBLE, act.findViewById(R.id.syncprogressbar).getVisibility());
    }

    @Test
    public void failedTaskShowsSnackbarWithRetryAndDetail() {
        NotesActivity act = start();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Sticky, so the failure is kept on the bus for subscribers; its text is what the detail
        // dialog must show later.
        RxBus.getInstance().postSticky(new TimedString(42, "server said no"));
        idle();
        View root = act.getWindow().getDecorView();
        View text = findText(root, act.getString(R.string.error_msg_cloud_storage_sync_failed));
        assertTrue(text != null);
        // Retry has to start CloudStorageService again; the earlier start records were cleared
        // above.
        findText(root, act.getString(R.string.str_retry)).performClick();
        idle();
        assertEquals(CloudStorageService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Tapping the snackbar's message opens the error dialog, found below by its fragment tag.
        text.performClick();
        idle();
        DialogFragment d = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("servicetaskerrmsgdailog");
        assertTrue(d.getDialog().isShowing());
        // Accepts the detail either as a TextView with exactly that text anywhere in the dialog,
        // or as the standard message view containing it.
        assertTrue(findText(d.getDialog().getWindow().getDecorView(), "server said no") != null
                || d.getDialog().findViewById(android.R.id.message) != null
                && ((TextView) d.getDialog().findViewById(android.R.id.message)).getText().toString().contains("server said no"));
    }

    /** A WebDAV repository on a real server (rclone), saved as the add-repository screen does. */
    private static Repository addWebDav(me.calbevel.easymark.WebDavServer server) {
        // Serializes the server URL and credentials into the repository's storage string, with
        // /notes as the folder.
        Repository repo = new me.calbevel.easymark.storage.repo.WebDavRepository(
                me.calbevel.easymark.storage2.WebDavStorage.serialize(server.url(),
                        me.calbevel.easymark.WebDavServer.USER, me.calbevel.easymark.WebDavServer.PASS), "/notes");
        List<Repository> repos = RepositoryDbMigrator.getRepositories();
        repos.add(repo);
        RepositoryDbMigrator.saveRepositories(repos);
        return repo;
    }

    /** Taps the drawer item with that name, then lets the drawer close. */
    private static void clickDrawerItem(NotesActivity act, String name) {
        android.support.v7.widget.RecyclerView rv =
                (android.support.v7.widget.RecyclerView) act.findViewById(R.id.material_drawer_recycler_view);
        // Measured and laid out at a fixed 600 by 4000 so that the RecyclerView creates its rows;
        // without a layout pass it has no children for findText.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 4000);
        View item = findText(rv, name);
        while (item.getParent() != rv) item = (View) item.getParent();
        item.performClick();
        idle();
        // The drawer's close callback is called by hand, since here no drawer animation finishes
        // to call it.
        act.onDrawerClosed(item);
        // Twenty rounds of 50 ms sleep plus idle give the io thread about a second to load the
        // list and post it back.
        for (int i = 0; i < 20; i++) { // the list loads on an io thread
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    private static int percent(NotesActivity act) throws Exception {
        // Reads the private progressView of the app's own SwipeRefreshLayout, then that view's
        // private percent field.
        java.lang.reflect.Field f = me.calbevel.easymark.widget.refreshLayout.SwipeRefreshLayout.class.getDeclaredField("progressView");
        f.setAccessible(true);
        Object circle = f.get(act.findViewById(R.id.swipe_container));
        java.lang.reflect.Field p = circle.getClass().getDeclaredField("percent");
        p.setAccessible(true);
        return p.getInt(circle);
    }

    @Test
    public void syncModesSyncACloudRepositoryOnEnteringTheAppOrTheRepository() throws Exception {
        me.calbevel.easymark.WebDavServer server = me.calbevel.easymark.WebDavServer.start();
        try {
            String id = addWebDav(server).getRepoId();
            // Mode 0 queues nothing, mode 1 queues on entering the app, and mode 2 queues on
            // opening the repository.
            for (int mode = 0; mode <= 2; mode++) {
                AppPreferences.setSyncMode(mode);
                clearPending();
                shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
                NotesActivity act = start();
                // mode 1: entering the app marks the cloud repository and wakes the sync service
                assertEquals("mode " + mode, mode == 1, CloudSyncManager.isPending(id));
                if (mode == 1) {
                    assertEquals(CloudStorageService.class.getName(),
                            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
                }
                clearPending();
                shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
                // The stored repository at index 1; the toolbar title check below confirms that it
                // was opened.
                Repository repo = RepositoryDbMigrator.getRepositories().get(1);
                clickDrawerItem(act, repo.getName());
                assertEquals(repo.getName(), String.valueOf(((android.support.v7.widget.Toolbar) act.findViewById(R.id.apptoolbar)).getTitle()));
                // mode 2: opening the repository queues its sync
                assertEquals("mode " + mode, mode == 2, CloudSyncManager.isPending(id));
                // A service start after opening the repository happens only in mode 2, because the
                // started list was cleared just before.
                assertEquals("mode " + mode, mode == 2, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
                if (mode == 2) {
                    // pull to sync in the repository: the task's progress shows in the refresh circle,
                    // which stops when the sync ends
                    android.support.v4.widget.SwipeRefreshLayout swipe =
                            (android.support.v4.widget.SwipeRefreshLayout) act.findViewById(R.id.swipe_container);
                    swipe.setRefreshing(true); // what the pull gesture does before it calls onRefresh
                    act.onRefresh();
                    idle();
                    RxBus.getInstance().post(me.calbevel.easymark.model.TaskResult.createWithProgress(id, 1, 4));
                    idle();
                    // Progress 1 of 4 shows as 1 * 100 / 4 = 25 in the circle.
                    assertEquals(25, percent(act));
                    RxBus.getInstance().post(me.calbevel.easymark.model.TaskResult.createWithCount(id, 0));
                    idle();
                    // The count result ends the sync: the circle's percent goes to -1 and
                    // refreshing stops.
                    assertEquals(-1, percent(act));
                    assertFalse(swipe.isRefreshing());
                }
                // Each mode gets a fresh activity, so start and drawer clicks run again from the
                // start.
                ctl.pause().stop().destroy();
            }
        } finally {
            // Closed in finally, so a failed mode does not leave the server running.
            server.close();
        }
    }
}
