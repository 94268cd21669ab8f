/*
 * Builds and shows the about dialog and offers a group-join shortcut. showAbout reads two counters
 * from shared preferences written elsewhere: the first-launch time from the "apprater" file and
 * the number of version entries in the "changeloger" file. It fills them into a raw text template
 * and renders the result as Markdown with a close button. joinQqGroup launches a deep-link intent
 * and falls back to the clipboard plus a toast when no app handles it.
 */
package me.calbevel.easymark.about;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.ClipboardManager;

import java.io.IOException;
import java.util.Map;

import com.yydcdut.rxmarkdown.RxMDConfiguration;

import me.calbevel.easymark.R;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.Toaster;

//==================================================================================================
public class AboutUtils {

    // ---------------------------------------------------------------------------------------------

    public static void showAbout(Context context) {
        // Days are truncated, not rounded: 36 hours is 129,600,000 ms, which divides to 1.5 and
        // casts to 1.
        int appDays = (int) (getTimeSinceFirstLaunch(context) / 1000F / 60 / 60 / 24);
        int appVersions = getChangelogCount(context);

        // 获取模板字并填空
        String raw = "day %d\n version %d";
        // If the read fails, the built-in template is kept, so the format below still finds two %d
        // placeholders, days first and versions second.
        try {
            raw = FileUtils.readRawResource(context, R.raw.first_release);
        } catch (IOException e) {
            // 读取失败
        }
        String content = String.format(raw, appDays, appVersions);

        MarkdownDialog.showMarkdownDialogWithClose(context, "", content, new RxMDConfiguration.Builder(context)
                .setHeader1RelativeSize(2.2f)
                .setHeader2RelativeSize(2.0f)
                .setHeader3RelativeSize(1.8f)
                .setHeader4RelativeSize(1.6f)
                .setHeader5RelativeSize(1.4f)
                .setHeader6RelativeSize(1.2f)
                .setDebug(false)
                .build());
    }

    private static long getTimeSinceFirstLaunch(Context context) {
        // This value is stored by RateHelper on its first call; if it is still absent, the default
        // 0 makes the result the whole current epoch time.
        Long date_firstlaunch = context.getSharedPreferences("apprater", Context.MODE_PRIVATE)
                .getLong("date_firstlaunch", 0);
        return System.currentTimeMillis() - date_firstlaunch;
    }

    private static int getChangelogCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences("changeloger", Context.MODE_PRIVATE);
        Map map = sp.getAll();
        if (map == null) {
            return 0;
        }
        // Each key in this file is a version name recorded by ChangelogHelper, so the entry count
        // is the number of versions seen.
        return sp.getAll().size();
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * 加入qq交流群
     */
    public static boolean joinQqGroup(Context context, String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Returns true only when the intent starts; any exception leads to the clipboard copy of
        // the group description and returns false.
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(context.getString(R.string.about_join_qq_group_des));
            Toaster.showLongRes(context, R.string.toast_qq_not_found);
        }
        return false;
    }
}
