/*
 * Robolectric tests drive PasswordActivity through its on-screen PIN pad and check what the user
 * would see and what gets stored. Each test builds the activity from newIntent with a mode,
 * presses digit buttons that are found by their text, then idles the main looper before checking
 * the message, the latest toast, the finishing state, the result code and the preferences. Mode 1
 * sets a new passcode, mode 0 asks for the existing one, and mode 3 is the mode NotesActivity
 * sends when the app lock fires. The @Before and @After methods reset static state that carries
 * over between tests.
 */
package me.calbevel.easymark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;

import java.util.Collections;

import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    /**
     * Runs before every test, because click handling is shared static state that an earlier test's
     * clicks can leave closed.
     */
    @Before
    public void enableClicks() {
        me.calbevel.easymark.ButterKnifeClicks.enable();
    }

    /**
     * Puts the fingerprint library back to its no-sensor setting after each test, so the sensor
     * enabled in fingerprintUnlocksThroughTheSensor does not reach later tests.
     */
    @After
    public void noFingerprintDevice() {
        FingerprintIdentify.setDevice(false, false, false);
    }

    /**
     * A mismatched confirmation shows a toast and leaves the screen open; the next "1234" is
     * accepted, so the first entry is still held rather than asked for again. The stored passcode
     * is read both through AppPreferences and through its raw preference key.
     */
    @Test
    public void settingAPasscodeAsksTwiceAndKeepsTheFirstAfterAMismatch() {
        PasswordActivity activity = start(1);
        assertEquals(activity.getString(R.string.lock_msg_choose_passcode), message(activity));
        enter(activity, "1234");
        assertEquals(activity.getString(R.string.lock_msg_confirm_passcode), message(activity));
        enter(activity, "5678");
        assertEquals(activity.getString(R.string.toast_passcode_confirm_not_match), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        enter(activity, "1234");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1234", AppPreferences.getPasscode());
        assertEquals("1234", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.pref_privacy_passcode_key), null));
    }

    /**
     * Four wrong entries set a retry time in the future. While it is pending, even the right PIN
     * is refused. Once the time has passed, a success finishes the screen, resets the saved try
     * count and clears the lock timeout.
     */
    @Test
    public void verifyingCountsWrongPinsAndWaitsAfterFour() {
        AppPreferences.setPasscode("2468");
        PasswordActivity activity = start(0);
        assertEquals(activity.getString(R.string.lock_msg_enter_passcode), message(activity));
        enter(activity, "1111");
        // After the first wrong PIN, the toast reports 3 tries left.
        assertEquals(String.format(activity.getString(R.string.toast_privacy_retry_count), 3), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) {
            enter(activity, "1111");
        }
        assertTrue(AppPreferences.getNextRetryTime() > System.currentTimeMillis());

        // during the wait even the right PIN is not compared
        enter(activity, "2468");
        assertFalse(activity.isFinishing());
        // The pattern accepts 290 to 299 seconds, so it tolerates the time that passes between the
        // wrong entries and this check.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Too many wrong passcodes: try again in 29\\d seconds.*"));

        // the five minutes pass
        AppPreferences.setNextRetryTime(System.currentTimeMillis() - 1);
        enter(activity, "2468");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default of -1 tells a missing key apart from a count that was reset to 0.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(activity.getString(R.string.pref_privacy_try_count_save_key), -1));
        assertFalse(AppPreferences.isLockTimedOut());
    }

    @Test
    public void appLockShowsOnResumeAfterTheTimeoutAndBackLeavesTheApp() {
        AppPreferences.setPasscode("2468");
        AppPreferences.setLockApp(true);
        AppPreferences.setLockTimeout(0);
        // A last unlock time of Long.MAX_VALUE keeps the zero timeout from firing during the first
        // setup, so no lock screen starts yet.
        AppPreferences.setLastUnlockTime(Long.MAX_VALUE, false);
        ActivityController<NotesActivity> notes = Robolectric.buildActivity(NotesActivity.class).setup();
        assertEquals(null, shadowOf(notes.get()).getNextStartedActivity());

        // the app leaves the foreground; the lock times out at once
        ActivityManager am = (ActivityManager) notes.get().getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list makes the app look as if it is not in the foreground when it
        // stops.
        shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        notes.pause().stop();
        notes.restart().resume();

        Intent lock = shadowOf(notes.get()).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), lock.getComponent().getClassName());
        // The intent the lock sends carries mode 3 under the "passcode_mode" extra.
        assertEquals(3, lock.getIntExtra("passcode_mode", -1));
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, lock).setup().get();
        // Back sends the whole task behind other apps instead of finishing the screen, so the lock
        // cannot be skipped.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        enter(activity, "2468");
        assertTrue(activity.isFinishing());
        assertFalse(AppPreferences.isLockTimedOut());
    }

    @Test
    public void infoShowsThePromptInAPopupAndIsHiddenWithoutOne() {
        // With no prompt saved, the info button stays invisible.
        assertEquals(View.INVISIBLE, start(0).findViewById(R.id.info).getVisibility());

        // commit writes the prompt before the next activity reads it. The popup later shows the
        // text with its surrounding spaces trimmed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_privacy_prompt_key), "  blue door  ")
                .commit();
        PasswordActivity activity = start(0);
        activity.findViewById(R.id.info).performClick();
        // lets ButterKnife's debounce (a static flag) open again for later tests
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("blue door", ((TextView) popup.getContentView().findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void fingerprintUnlocksThroughTheSensor() {
        AppPreferences.setPasscode("2468");
        AppPreferences.setFingerprintEnabled(true);
        // Turning on the fingerprint setting is not enough: while the device reports no sensor,
        // the button stays hidden.
        assertEquals(View.INVISIBLE, button(start(1), "FINGER").getVisibility());

        FingerprintIdentify.setDevice(true, true, false);
        ActivityController<PasswordActivity> controller = Robolectric.buildActivity(PasswordActivity.class,
                PasswordActivity.newIntent(RuntimeEnvironment.getApplication(), 0)).setup();
        PasswordActivity activity = controller.get();
        assertEquals(View.VISIBLE, button(activity, "FINGER").getVisibility());
        // touchSensor returns true when a listener took the touch, and a non-matching touch shows
        // a toast.
        assertTrue(FingerprintIdentify.touchSensor(false));
        assertEquals(activity.getString(R.string.toast_finger_not_match), ShadowToast.getTextOfLatestToast());

        // paused, the screen stops listening; resumed, it listens again
        controller.pause();
        // false here means nothing is listening while the screen is paused.
        assertFalse(FingerprintIdentify.touchSensor(true));
        controller.resume();
        assertTrue(FingerprintIdentify.touchSensor(true));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static PasswordActivity start(int mode) {
        return Robolectric.buildActivity(PasswordActivity.class,
                PasswordActivity.newIntent(RuntimeEnvironment.getApplication(), mode)).setup().get();
    }

    private static String message(PasswordActivity activity) {
        return ((TextView) activity.findViewById(R.id.msg)).getText().toString();
    }

    /**
     * Clicks one button per character, then idles the looper so work posted by the clicks, such as
     * toasts and finish, has run before the caller asserts.
     */
    private static void enter(PasswordActivity activity, String pin) {
        for (char c : pin.toCharArray()) {
            button(activity, String.valueOf(c)).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button button(PasswordActivity activity, String text) {
        Button b = find(activity.findViewById(R.id.pin_lock_view), text);
        // Throws an AssertionError so a missing key fails the test with its label instead of a
        // NullPointerException.
        if (b == null) throw new AssertionError("no button " + text);
        return b;
    }

    /**
     * Depth-first search that returns the first Button, in child order, whose text equals the
     * label, or null if none does.
     */
    private static Button find(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }
}
