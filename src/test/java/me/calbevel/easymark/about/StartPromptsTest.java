/*
 * Starts NotesActivity as a launcher start would and checks the three things a start can show: the
 * changelog after the recorded version changes, the rate prompt once launch count and age
 * thresholds are met, and an update notice fetched from a local HttpServer. The tests steer these
 * through the preference files "changeloger", "apprater" and "updatecheck" and the default
 * preferences. tearDown turns the automatic update check off and closes the database after each
 * test.
 */
package me.calbevel.easymark.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import me.calbevel.easymark.R;
import me.calbevel.easymark.activity.NotesActivity;
import me.calbevel.easymark.settings.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** What the notes screen shows on a start: changelog, rate prompt, update notice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartPromptsTest {

    @After
    public void tearDown() throws Exception {
        AppPreferences.setAutoCheckUpdate(false);
        me.calbevel.easymark.FreshApp.closeDatabase();
    }

    private static NotesActivity start() {
        // An explicit launcher intent; idling the main looper afterwards runs what the start
        // posted, such as showing dialogs.
        NotesActivity a = Robolectric.buildActivity(NotesActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(RuntimeEnvironment.getApplication(), NotesActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static TextView findTextContaining(View v, String text) {
        // Depth-first search of the view tree for the first TextView whose text contains the given
        // text, or null.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = findTextContaining(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void changelogShowsOnceAfterAVersionChange() {
        Context app = RuntimeEnvironment.getApplication();
        start();
        // a first install records its version and shows nothing
        assertNull(ShadowDialog.getLatestDialog());
        // Clearing the file and keeping only "0.0.1" makes the recorded version differ from the
        // running one, so the next start shows the changelog once.
        app.getSharedPreferences("changeloger", 0).edit().clear().putLong("0.0.1", 1L).commit();
        start();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // reset forgets the dismissed dialog, so the third start's null check sees only what that
        // start opens.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptAfterFiftyLaunchesOverFiveDays() {
        Context app = RuntimeEnvironment.getApplication();
        String msg = String.format(app.getString(R.string.rate_msg), app.getString(R.string.app_name));
        long sixDaysAgo = System.currentTimeMillis() - 6L * 24 * 3600 * 1000;
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 48)
                .putLong("date_firstlaunch", sixDaysAgo).commit();
        // Starting from 48, this start brings the count to 49, still below fifty, so no prompt
        // appears; it also records the launch time.
        NotesActivity a = start();
        assertNull(findTextContaining(a.getWindow().getDecorView(), msg));
        // a launch within five minutes of the last one is not counted
        app.getSharedPreferences("apprater", 0).edit().putLong("date_lastlaunch", 0).commit();
        a = start();
        assertEquals(50, app.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
        assertNotNull(findTextContaining(a.getWindow().getDecorView(), msg));
        // fifty launches but the first one under five days ago: no prompt
        app.getSharedPreferences("apprater", 0).edit().putLong("date_lastlaunch", 0)
                .putLong("date_firstlaunch", System.currentTimeMillis()).commit();
        a = start();
        assertNull(findTextContaining(a.getWindow().getDecorView(), msg));
    }

    @Test
    @Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
    public void updateCheckAsksTheConfiguredServerOnceADay() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port; the handler counts requests and answers with
        // version 9.9.9, whose content parts are joined by '#', which the notice is expected to
        // show as a line break.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer matches contexts by path prefix, so the request path must carry the zh_rCN
        // suffix of the locale this test runs under.
        server.createContext("/updatecheck_zh_rCN", exchange -> {
            hits.incrementAndGet();
            byte[] body = "{\"versionCode\":99999,\"versionName\":\"9.9.9\",\"content\":\"faster#smaller\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The built-in URL is checked first, then overridden in the default preferences so
            // that the check reaches the local server.
            assertEquals("http://updates.example/updatecheck", app.getString(R.string.update_check_url));
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("update_check_url",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/updatecheck").commit();
            AppPreferences.setAutoCheckUpdate(true);
            NotesActivity a = start();
            TextView shown = null;
            // Polls up to 100 times at 50 ms, about five seconds, idling the main looper until a
            // view naming 9.9.9 shows.
            for (int i = 0; i < 100 && shown == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                shown = findTextContaining(a.getWindow().getDecorView(), "9.9.9");
            }
            assertNotNull(shown);
            assertTrue(shown.getText().toString().contains("faster\nsmaller"));
            assertEquals(1, hits.get());
            // A nonzero check_date must have been stored for the once-a-day rule checked below to
            // apply.
            assertTrue(app.getSharedPreferences("updatecheck", 0).getLong("check_date", 0) > 0);
            // checked today: the next start asks nobody
            start();
            // A fixed pause and idle give any background request time to arrive before hits is
            // read again.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, hits.get());
        } finally {
            // stop(0) closes the server at once, also when an assertion failed.
            server.stop(0);
        }
    }
}
