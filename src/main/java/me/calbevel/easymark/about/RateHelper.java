/*
 * Decides when to ask the user to rate the app, and opens a store page for it. maybeShowRatePrompt
 * keeps launch counts and timestamps in the "apprater" preferences and shows a long-lived Snackbar
 * once both the launch threshold and the day threshold are met. The same Editor is handed to the
 * Snackbar callbacks, which later mark the app as rated or restart the day count from the
 * dismissal. AboutUtils also reads the first-launch time stored here.
 */
package me.calbevel.easymark.about;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.Snackbar;
import android.view.View;

import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.util.Toaster;

//==================================================================================================
/**
 * Rating the app
 */
public class RateHelper {

    // 大于50次则显示评分弹框
    private static final long RATE_LAUNCHES_SHOW = 50;
    // 大于5天才显示评分弹框
    private static final long RATE_DAYS_SHOW = 5;

    // ---------------------------------------------------------------------------------------------
    // Static API

    public static void maybeShowRatePrompt(Context context, View parent) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // If we should not show the rating dialog, just return.
        if (prefs.getBoolean("dontshowagain", false)
                || prefs.getBoolean("rated", false)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Launch count
        long launchCount = prefs.getLong("launch_count", 0);
        
        // 距上次启动不足五分钟的启动不计数
        if (System.currentTimeMillis() - prefs.getLong("date_lastlaunch", 0) >= 5 * 60 * 1000) {
            launchCount++;
            editor.putLong("launch_count", launchCount);
        }

        // 如果没有第一次启动时间的，记录第一次启动时间
        Long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch has been recorded yet, so the first call stores the current
        // time.
        if (date_firstlaunch == 0) {
            date_firstlaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstlaunch);
        }

        // 已启动次数
        if (launchCount >= RATE_LAUNCHES_SHOW // 大于设定启动次数
                && System.currentTimeMillis() >= date_firstlaunch + RATE_DAYS_SHOW * 24 * 60 * 60 * 1000) { // 大于设定天数
            // Both conditions must hold: 50 counted launches within three days still wait until
            // day five, and five days with only 49 launches wait for one more launch.
            showRateSnackbar(context, parent, editor);
        }
        editor.putLong("date_lastlaunch", System.currentTimeMillis());
        // The new count and the first-launch and last-launch times are committed together here.
        editor.apply();
    }

    public static void openStore(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);

        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            context.startActivity(marketIntent);
        }
        catch (ActivityNotFoundException e) {
        	// With no store app installed, the fallback web page depends on the distribution
        	// channel: the Play web page for the GooglePlay channel and another store's page
        	// otherwise. If no app can open it, the address is shown as a toast.
        	if ("GooglePlay".equalsIgnoreCase(AppPreferences.getChannel())) {
        		try {
        			context.startActivity(new Intent(Intent.ACTION_VIEW,
        					Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        		} catch (Exception ex) {
        		    Toaster.showLong(context,
                            "http://play.google.com/store/apps/details?id=" + context.getPackageName());
        		}
        	} else {
        		try {
        			context.startActivity(new Intent(Intent.ACTION_VIEW,
        					Uri.parse("http://www.coolapk.com/apk/" + context.getPackageName())));
        		} catch (Exception ex) {
        		    Toaster.showLong(context,
                            "http://www.coolapk.com/apk/" + context.getPackageName());
        		}
        	}
        }
    }

    public static void showRateSnackbar(final Context context, View parentView,
                                         final SharedPreferences.Editor editor) {
        String appName = context.getString(R.string.app_name);
        // Integer.MAX_VALUE is taken as a duration in milliseconds, so in practice the bar stays
        // until the user dismisses it.
        Snackbar snackbar = Snackbar.make(parentView,
                String.format(context.getString(R.string.rate_msg), appName), Integer.MAX_VALUE)
                .setAction(R.string.rate_rate, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openStore(context);
                        // 本次承诺设置一个永不再弹出了
                        if (editor != null) {
                            // Reuses the editor from maybeShowRatePrompt; the rated flag makes
                            // every later call return at the top.
                            editor.putBoolean("rated", true);
                            editor.apply();
                        }
                    }
                });

        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // 重置首次启动时间
                if (editor != null) {
                    // Any dismissal, including the one after tapping the action, restarts the
                    // five-day wait but keeps the launch count, so an ignored prompt returns on
                    // the first counted launch after five more days.
                    editor.putLong("date_firstlaunch", System.currentTimeMillis());
                    editor.apply();
                }
            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
            }
        });

        snackbar.show();
    }
}
