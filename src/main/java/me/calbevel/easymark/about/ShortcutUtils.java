/*
 * Registers three dynamic launcher shortcuts, each an intent to EditActivity whose action is the
 * shortcut id, so one entry point serves every kind of note. init checks the platform level and
 * the service first, then hands the whole list to the system in one call.
 */
package me.calbevel.easymark.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.activity.EditActivity;

/**
 * Publishes the launcher shortcuts. Each one opens EditActivity with its id as the intent action,
 * which EditActivity reads to create a plain, a chronicle or a photo note.
 */
public class ShortcutUtils {

    public static void init(Context context) {
        // Launcher shortcuts exist from Android 7.1 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null) {
            return;
        }
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        shortcuts.add(build(context, "shortcutsid_normal", R.string.shortcut_normal_label));
        shortcuts.add(build(context, "shortcutsid_chronicle", R.string.shortcut_chronicle_label));
        shortcuts.add(build(context, "shortcutsid_camera", R.string.shortcut_camera_label));
        // setDynamicShortcuts replaces every dynamic shortcut already published, so calling init
        // again leaves the same three instead of adding copies.
        manager.setDynamicShortcuts(shortcuts);
    }

    private static ShortcutInfo build(Context context, String id, int labelRes) {
        Intent intent = new Intent(context, EditActivity.class);
        intent.setAction(id);
        // A launch from the home screen has no calling task; these flags start EditActivity in a
        // new task and clear any activities already in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return new ShortcutInfo.Builder(context, id)
                .setShortLabel(context.getString(labelRes))
                .setIntent(intent)
                .build();
    }
}
