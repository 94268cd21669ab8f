/*
 * Shows release notes from raw resources in Markdown dialogs and tracks which app versions have
 * already shown them. showChangelogIfUpdated uses the "changeloger" preferences as a set of seen
 * version names. The first call for a new version stores a timestamp under that name and opens the
 * current-release dialog, whose extra button leads on to the full changelog. recordVersionTime
 * writes the same key with a caller-given time, so calling it first for a version suppresses that
 * version's dialog.
 */
package me.calbevel.easymark.about;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.IOException;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

import me.calbevel.easymark.R;
import me.calbevel.easymark.util.FileUtils;

//==================================================================================================
public class ChangelogHelper {

    // ---------------------------------------------------------------------------------------------

    /**
     * 显示Changelog，弹框显示
     */
    public static void showChangelogDialog(final Context context) {
        // 获取模板字并填空
        String changelogRaw = null;
        try {
            changelogRaw = FileUtils.readRawResource(context, R.raw.changelog);
        } catch (IOException e) {
            // 读取失败
        }

        // A failed read leaves null and an empty file gives an empty string; both skip the dialog
        // silently.
        if (TextUtils.isEmpty(changelogRaw)) {
            return;
        }

        MarkdownDialog.showMarkdownDialogWithTitleRes(context, R.string.about_changelog,
                changelogRaw, new RxMDConfiguration.Builder(context)
                        .setHeader1RelativeSize(1.2f)
                        .setDebug(false)
                        .build());
    }

    /**
     * 仅当程序升级后才进行更新
     */
    public static void showChangelogIfUpdated(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("changeloger", Context.MODE_PRIVATE);
        try {
            String packageName = context.getPackageName();
            final String currentVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            // The version name itself is the key, so returning to a version already recorded shows
            // nothing.
            if (!prefs.contains(currentVersion)) {
                SharedPreferences.Editor editor = prefs.edit();
                // The key is written before the dialog opens, so the notes appear at most once per
                // version, even if the dialog is dismissed at once.
                editor.putLong(currentVersion, System.currentTimeMillis());
                editor.apply();
                showCurrentChangelog(context);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only the package lookup can throw here; the version is then left unrecorded and no
            // dialog appears.
            e.printStackTrace();
        }
    }

    /**
     * 仅显示本次的更新内容。弹框显示
     */
    public static void showCurrentChangelog(final Context context) {
        // 获取模板字并填空
        String content = null;
        try {
            content = FileUtils.readRawResource(context, R.raw.currentchangelog);
        } catch (IOException e) {
            // 读取失败
        }

        if (TextUtils.isEmpty(content)) {
            return;
        }

        RxMDConfiguration config = new RxMDConfiguration.Builder(context)
                .setHeader1RelativeSize(2.2f)
                .setDebug(false)
                .build();

        MarkdownDialog.showMarkdownDialog(context,
                context.getString(R.string.about_changelog),
                content, config,
                context.getString(R.string.str_close), null,
                null, null,
                context.getString(R.string.str_more),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the short dialog before opening the full changelog so the two are
                        // never stacked.
                        dialog.dismiss();
                        showChangelogDialog(context);
                    }
                });
    }

    public static void recordVersionTime(Context context, long userMills) {
        SharedPreferences prefs = context.getSharedPreferences("changeloger", Context.MODE_PRIVATE);
        try {
            String packageName = context.getPackageName();
            String currentVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            SharedPreferences.Editor editor = prefs.edit();
            // Overwrites any existing time for this version; AboutUtils counts these keys, so a
            // new version recorded here also adds one to its version count.
            editor.putLong(currentVersion, userMills);
            editor.apply();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
