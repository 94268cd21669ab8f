package me.calbevel.easymark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (surefire's default includes skip the name): the body of {@link RunApp}. Boots the app in
 * Robolectric, starts the launcher activity named by the merged manifest, prints what the screen shows,
 * writes a PNG, and with -Dapp.interactive=true reads commands from stdin (-Dapp.script=FILE: from a file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppSession {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int shots;

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        if (info == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("launcher activity: " + info.activityInfo.name);
        start(Class.forName(info.activityInfo.name), launch.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        printScreen();
        shot(System.getProperty("app.screenshot", "target/screen-0.png"));

        String script = System.getProperty("app.script", "");
        if (!Boolean.getBoolean("app.interactive") && script.isEmpty()) {
            finishAll();
            return;
        }
        System.out.println("commands: screen | click <text or id> | type <id> <text> | back | shot [file.png] | quit");
        BufferedReader in = script.isEmpty()
                ? new BufferedReader(new InputStreamReader(System.in))
                : java.nio.file.Files.newBufferedReader(java.nio.file.Paths.get(script));
        while (true) {
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            if (line == null) break;
            line = line.trim();
            if (!script.isEmpty()) System.out.println(line);
            if (line.isEmpty()) continue;
            String cmd = line.split("\\s+", 2)[0];
            String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
            try {
                switch (cmd) {
                    case "quit": case "exit": finishAll(); return;
                    case "screen": printScreen(); break;
                    case "shot": shot(arg.isEmpty() ? "target/screen-" + (++shots) + ".png" : arg); break;
                    case "back": back(); break;
                    case "click": click(arg); break;
                    case "type": type(arg); break;
                    default: System.out.println("unknown command: " + cmd);
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        finishAll();
    }

    @SuppressWarnings("unchecked")
    private void start(Class<?> cls, Intent intent) {
        ActivityController<? extends Activity> c =
                Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
        stack.push(c);
        idle();
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // let animations (a drawer sliding open) run to their end, as a person waits: frames pass and
        // are drawn (a sliding drawer moves on in its draw pass)
        for (int i = 0; i < 10 && !stack.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            View root = window();
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    private void afterAction() {
        idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) next = shadowOf(top()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            try {
                System.out.println("starting " + next.getComponent().getClassName());
                start(Class.forName(next.getComponent().getClassName()), next);
            } catch (ClassNotFoundException e) {
                System.out.println("cannot start " + next.getComponent());
            }
        }
        if (top().isFinishing() && stack.size() > 0) {
            stack.pop().pause().stop().destroy();
            if (stack.isEmpty()) {
                System.out.println("(last activity finished)");
                return;
            }
            stack.peek().restart().resume();
            idle();
        }
        printScreen();
    }

    private void back() {
        top().onBackPressed();
        afterAction();
    }

    /** The window a person sees on top: a showing dialog, else the top activity's. */
    private View window() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    private void click(String what) {
        View v = find(window(), what);
        if (v == null) {
            System.out.println("no visible view with text or id '" + what + "'");
            return;
        }
        View clickable = v;
        while (clickable != null && !clickable.isClickable()) {
            clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
        }
        if (clickable != null) v = clickable;
        System.out.println("click " + describe(v));
        v.performClick();
        afterAction();
    }

    private void type(String arg) {
        String[] idAndText = arg.split("\\s+", 2);
        View v = find(window(), idAndText[0]);
        if (!(v instanceof TextView)) {
            System.out.println("no visible text field with id '" + idAndText[0] + "'");
            return;
        }
        v.requestFocus();
        ((TextView) v).setText(idAndText.length > 1 ? idAndText[1] : "");
        afterAction();
    }

    private View find(View v, String what) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(what)) return v;
        if (what.equals(idName(v))) return v;
        if (v.getContentDescription() != null && what.equals(v.getContentDescription().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), what);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void printScreen() {
        Activity a = top();
        System.out.println("=== screen: " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
        dump(a.findViewById(android.R.id.content), 1);
        View w = window();
        if (w != a.getWindow().getDecorView()) {
            System.out.println("--- dialog");
            dump(w, 1);
        }
        System.out.println("===");
    }

    private void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        String line = describe(v);
        if (line != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < depth; i++) sb.append("  ");
            System.out.println(sb + line);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + (line == null ? 0 : 1));
        }
    }

    private String describe(View v) {
        String id = idName(v);
        StringBuilder sb = new StringBuilder(v.getClass().getSimpleName());
        if (id != null) sb.append(" #").append(id);
        if (v.getContentDescription() != null) sb.append(" (").append(v.getContentDescription()).append(')');
        if (v instanceof Toolbar && ((Toolbar) v).getTitle() != null) {
            sb.append(" title=\"").append(((Toolbar) v).getTitle()).append('"');
        } else if (v instanceof TextView) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        } else if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            sb.append(" items=").append(((RecyclerView) v).getAdapter().getItemCount());
        } else if (id == null && !v.isClickable()) {
            return v instanceof ViewGroup ? null : sb.toString();
        }
        if (v.isClickable()) sb.append(" [clickable]");
        sb.append(" @").append(v.getLeft()).append(',').append(v.getTop())
                .append(' ').append(v.getWidth()).append('x').append(v.getHeight());
        return sb.toString();
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void shot(String path) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(path);
        if (out.getAbsoluteFile().getParentFile() != null) out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + out.getAbsolutePath());
    }

    private void finishAll() {
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
    }
}
