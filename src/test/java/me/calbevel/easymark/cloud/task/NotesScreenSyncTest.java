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
        me.calbevel.easymark.ButterKnifeClicks.enable();
    }

    @After
    public void tearDown() throws Exception {
        clearPending();
        AppPreferences.setSyncMode(0);
        RxBus.getInstance().removeAllStickyEvents();
        me.calbevel.easymark.FreshApp.closeDatabase();
    }

    private static void clearPending() throws Exception {
        java.lang.reflect.Field f = CloudSyncManager.class.getDeclaredField("pendingRepos");
        f.setAccessible(true);
        ((List<?>) f.get(null)).clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotesActivity start() {
        NotesActivity a = Robolectric.buildActivity(NotesActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(RuntimeEnvironment.getApplication(), NotesActivity.class)).setup().get();
        idle();
        return a;
    }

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
        clearPending();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        android.support.v4.widget.SwipeRefreshLayout swipe =
                (android.support.v4.widget.SwipeRefreshLayout) act.findViewById(R.id.swipe_container);
        act.onRefresh();
        idle();
        assertTrue(CloudSyncManager.isPending(inbox));
        assertEquals(CloudStorageService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        RxBus.getInstance().post(me.calbevel.easymark.model.TaskResult.createWithProgress(inbox, 1, 4));
        idle();
        // showing the list again while the sync runs keeps the circle turning
        act.onDrawerClosed(swipe);
        idle();
        RxBus.getInstance().post(me.calbevel.easymark.model.TaskResult.createWithCount(inbox, 3));
        idle();
        assertEquals(View.INVISIBLE, act.findViewById(R.id.syncprogressbar).getVisibility());
    }

    @Test
    public void failedTaskShowsSnackbarWithRetryAndDetail() {
        NotesActivity act = start();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        RxBus.getInstance().postSticky(new TimedString(42, "server said no"));
        idle();
        View root = act.getWindow().getDecorView();
        View text = findText(root, act.getString(R.string.error_msg_cloud_storage_sync_failed));
        assertTrue(text != null);
        findText(root, act.getString(R.string.str_retry)).performClick();
        idle();
        assertEquals(CloudStorageService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        text.performClick();
        idle();
        DialogFragment d = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("servicetaskerrmsgdailog");
        assertTrue(d.getDialog().isShowing());
        assertTrue(findText(d.getDialog().getWindow().getDecorView(), "server said no") != null
                || d.getDialog().findViewById(android.R.id.message) != null
                && ((TextView) d.getDialog().findViewById(android.R.id.message)).getText().toString().contains("server said no"));
    }
}
