/*
 * Counts uses in the private "apprater" preferences. recordOpen and onJobSyncEnabled each add one
 * event through addEvent, and show opens the dialog once the count reaches the threshold. The
 * "rated" and "dontshowagain" flags stop both counting and prompting, and the dialog buttons
 * either set those flags or reset the count.
 */
package me.calbevel.easymark.about;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import me.calbevel.easymark.R;

/**
 * Asks for a rating after enough uses. It shares the "apprater" preferences with RateHelper, so
 * rating or opting out in either one stops both.
 */
public class AppRater {

    // 使用次数达到20次才询问评分
    private static final int EVENTS_UNTIL_PROMPT = 20;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    }

    /**
     * Records the first launch time once; AboutUtils reads it.
     */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        // 0 means the value was never set, so only the first call stores a time.
        if (prefs.getLong("date_firstlaunch", 0) == 0) {
            prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis()).apply();
        }
    }

    public static void recordOpen(Context context) {
        addEvent(context);
    }

    public static void onJobSyncEnabled(Context context) {
        addEvent(context);
    }

    /**
     * Shows the rating dialog once enough uses were counted, unless the user rated or opted out.
     */
    public static void show(Activity activity) {
        SharedPreferences prefs = prefs(activity);
        if (isDone(prefs)) {
            return;
        }
        // With a threshold of 20, the twentieth counted event makes the next show call open the
        // dialog. Dismissing it without a button leaves the count in place, so every later show
        // opens it again.
        if (prefs.getInt("rate_events", 0) >= EVENTS_UNTIL_PROMPT) {
            showRateDialog(activity);
        }
    }

    /**
     * Rate opens the store and ends the prompts, "no" ends them too, "later" starts counting
     * again.
     */
    public static void showRateDialog(final Activity activity) {
        final SharedPreferences prefs = prefs(activity);
        String appName = activity.getString(R.string.app_name);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(activity.getString(R.string.rate_dialog_msg, appName))
                .setPositiveButton(R.string.rate_dialog_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is saved before the store opens, so prompting stops even if
                        // opening the store fails.
                        prefs.edit().putBoolean("rated", true).apply();
                        RateHelper.openStore(activity);
                    }
                })
                .setNeutralButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontshowagain", true).apply();
                    }
                })
                .setNegativeButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resetting the count to 0 means another 20 events before the next prompt.
                        prefs.edit().putInt("rate_events", 0).apply();
                    }
                })
                .show();
    }

    private static void addEvent(Context context) {
        SharedPreferences prefs = prefs(context);
        // Once rated or opted out, events are no longer counted.
        if (isDone(prefs)) {
            return;
        }
        // apply() writes to disk in the background, but the in-memory value updates at once, so
        // the next read sees it.
        prefs.edit().putInt("rate_events", prefs.getInt("rate_events", 0) + 1).apply();
    }

    private static boolean isDone(SharedPreferences prefs) {
        return prefs.getBoolean("rated", false) || prefs.getBoolean("dontshowagain", false);
    }
}
