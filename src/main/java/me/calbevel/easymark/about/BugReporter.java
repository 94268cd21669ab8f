/*
 * Asks for confirmation before composing a problem report. init stores the app and device versions
 * once in a static string, report shows the dialog, and send appends those versions to the message
 * and hands it to a mail app.
 */
package me.calbevel.easymark.about;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import me.calbevel.common.callback.Callback;
import me.calbevel.easymark.R;

/**
 * Offers to send a problem report by e-mail. The report carries the message and the app and
 * device versions; the address is the bug_report_email setting.
 */
public class BugReporter {

    private static String environment = "";

    /**
     * Records the app and device versions that every report carries.
     */
    public static void init(Context context) {
        String version = "?";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, versionName 1.2 with versionCode 12 gives "1.2 (12)".
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // the version stays unknown
        }
        // The Build values are read once here, so init must run before reports can include them.
        environment = "App: " + version + "\nAndroid: " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Asks whether to send the report; the callback runs when the dialog closes, whatever the
     * answer.
     */
    public static void report(final Activity activity, final String subject, final String msg,
                              final Callback callback) {
        // The dialog shows the report text itself, so the user sees what would be sent.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.bug_report_title)
                .setMessage(activity.getString(R.string.bug_report_msg, msg))
                .setPositiveButton(R.string.bug_report_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(activity, subject, msg);
                    }
                })
                .setNegativeButton(R.string.str_cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dismiss listener runs after either button or after back, so the
                        // callback fires once per dialog whatever the choice.
                        if (callback != null) {
                            callback.call();
                        }
                    }
                })
                .show();
    }

    private static void send(Context context, String subject, String msg) {
        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle e-mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + context.getString(R.string.bug_report_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body is the message, a blank line, then the environment block.
        intent.putExtra(Intent.EXTRA_TEXT, msg + "\n\n" + environment);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No mail app: nothing is sent.
        }
    }
}
