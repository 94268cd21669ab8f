package me.calbevel.easymark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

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
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int shots, startIds, toastsShown, fullHeight;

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
        System.out.println("commands: screen | click <text or id> | tap <x> <y> | longclick <text or id> | type <id or #n> <text>"
                + " | scroll | back | keyboard on|off | wait <seconds> | shot [file.png] | quit");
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
                    case "tap": tap(arg.split("\\s+")); break;
                    case "longclick": longClick(arg); break;
                    case "scroll": scroll(); break;
                    case "wait": waitFor(Double.parseDouble(arg)); break;
                    case "keyboard": keyboard("on".equals(arg)); break;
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
        if (!stack.isEmpty()) stack.peek().pause().stop();
        ActivityController<? extends Activity> c =
                Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
        stack.push(c);
        idle();
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void idle() {
        runServices();
        // the window's focused view, as Android's getCurrentFocus gives it
        if (!stack.isEmpty()) shadowOf(top()).setCurrentFocus(top().getWindow().getDecorView().findFocus());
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
        ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // an intent without a component goes to the app's activity that takes it, as Android resolves it;
        // a chooser lets the person pick another app
        ResolveInfo taker = next == null || next.intent.getComponent() != null || Intent.ACTION_CHOOSER.equals(next.intent.getAction())
                ? null : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next.intent, 0);
        if (taker != null && app.equals(taker.activityInfo.packageName)) {
            next.intent.setClassName(app, taker.activityInfo.name);
        }
        if (next != null && next.intent.getComponent() != null && app.equals(next.intent.getComponent().getPackageName())) {
            try {
                System.out.println("starting " + next.intent.getComponent().getClassName());
                start(Class.forName(next.intent.getComponent().getClassName()), next.intent);
                requestCodes.put(top(), next.requestCode);
            } catch (ClassNotFoundException e) {
                System.out.println("cannot start " + next.intent.getComponent());
            }
        } else if (next != null) {
            System.out.println("outside the app: " + describe(next.intent));
        }
        if (top().isFinishing() && stack.size() > 0) {
            ActivityController<? extends Activity> done = stack.pop().pause().stop().destroy();
            if (stack.isEmpty()) {
                System.out.println("(last activity finished)");
                return;
            }
            stack.peek().restart();
            // a screen started for a result hands its result code and data to the one below, before it resumes
            if (requestCodes.remove(done.get()) >= 0) {
                shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            }
            stack.peek().resume();
            idle();
        }
        printScreen();
    }

    /** Each service the app started is created once and handed every start intent, as Android does. */
    private void runServices() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            services.computeIfAbsent(i.getComponent().getClassName(), n -> Robolectric.buildService(
                    ReflectionHelpers.loadClass(getClass().getClassLoader(), n).asSubclass(Service.class)).create())
                    .withIntent(i).startCommand(0, ++startIds);
        }
    }

    /** Real time passes while the main looper runs (syncs run on background threads). */
    private void waitFor(double seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; Thread.sleep(100)) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        afterAction();
    }

    /** The Back key, down and up, through the window: an action mode ends first, then the drawer closes. */
    private void back() {
        window().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        afterAction();
    }

    /** The window a person sees on top: the top screen's dialog shown last, else the screen's own. */
    private View window() {
        List<Dialog> dialogs = dialogs();
        return dialogs.isEmpty() ? top().getWindow().getDecorView() : dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
    }

    /** The showing dialogs of the top screen, in the order they were shown. */
    private List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == top() && !showing.contains(d)) showing.add(d);
        }
        return showing;
    }

    private void click(String what) {
        View v = find(window(), what);
        if (v == null) {
            System.out.println("no visible view with text or id '" + what + "'");
            return;
        }
        View clickable = v;
        while (clickable != null && !clickable.isClickable() && !(clickable.getParent() instanceof AdapterView)) {
            clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
        }
        if (clickable != null) v = clickable;
        press(v);
    }

    /** A touch: a list's row performs that list's item click, any other view its own click. */
    private void press(View v) {
        if (!v.isClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int row = list.getPositionForView(v);
            System.out.println("click row " + row + " of " + describe(list));
            list.performItemClick(v, row, list.getItemIdAtPosition(row));
        } else {
            System.out.println("click " + describe(v));
            if (v.isFocusableInTouchMode()) v.requestFocus(); // a touch focuses a text field
            v.performClick();
        }
        afterAction();
    }

    private void tap(String[] xy) {
        View v = at(window(), Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
        if (v == null) {
            System.out.println("nothing clickable at " + xy[0] + "," + xy[1]);
            return;
        }
        press(v);
    }

    /** The deepest clickable view (or list row) at a point of the window, the one drawn last first. */
    private View at(View v, int x, int y) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        if (v.getVisibility() != View.VISIBLE || x < p[0] || y < p[1] || x >= p[0] + v.getWidth() || y >= p[1] + v.getHeight()) return null;
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View f = at(((ViewGroup) v).getChildAt(i), x, y);
            if (f != null) return f;
        }
        return v.isClickable() || v.getParent() instanceof AdapterView ? v : null;
    }

    private void longClick(String what) {
        View v = find(window(), what);
        while (v != null && !v.isLongClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) {
            System.out.println("no visible long-clickable view with text or id '" + what + "'");
            return;
        }
        System.out.println("long click " + describe(v));
        v.performLongClick();
        afterAction();
    }

    /** The first list or page that can move down moves by one screen. */
    private void scroll() {
        View v = find(window(), x -> x.canScrollVertically(1));
        if (v == null) {
            System.out.println("nothing to scroll");
            return;
        }
        System.out.println("scroll " + describe(v));
        if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(v.getHeight()); else v.scrollBy(0, v.getHeight());
        afterAction();
    }

    private void type(String arg) {
        String[] idAndText = arg.split("\\s+", 2);
        // #N: the Nth visible text field, for fields without an id
        int[] n = {idAndText[0].matches("#\\d+") ? Integer.parseInt(idAndText[0].substring(1)) : 0};
        View v = n[0] > 0 ? find(window(), x -> x instanceof EditText && --n[0] == 0) : find(window(), idAndText[0]);
        if (!(v instanceof TextView)) {
            System.out.println("no visible text field with id '" + idAndText[0] + "'");
            return;
        }
        v.requestFocus();
        ((TextView) v).setText(idAndText.length > 1 ? idAndText[1] : "");
        afterAction();
    }

    private View find(View v, String what) {
        return find(v, x -> x instanceof TextView && touchable(x) && ((TextView) x).getText().toString().equals(what) || what.equals(idName(x))
                || x.getContentDescription() != null && what.equals(x.getContentDescription().toString()));
    }

    /** False in a list's row that its adapter disables (a heading), as a touch on it does nothing. */
    private static boolean touchable(View v) {
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView && ((AdapterView<?>) row.getParent()).getAdapter() instanceof ListAdapter) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                return ((ListAdapter) list.getAdapter()).isEnabled(list.getPositionForView(row));
            }
        }
        return true;
    }

    private View find(View v, Predicate<View> what) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (what.test(v)) return v;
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
        dump(a.getWindow().getDecorView(), 1);
        for (Dialog d : dialogs()) {
            System.out.println("--- dialog");
            dump(d.getWindow().getDecorView(), 1);
        }
        System.out.println("===");
        // toasts shown since the last command
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
    }

    /** What an intent that leaves the app carries: action, data, type and extras (a chooser's: its target's). */
    private static String describe(Intent i) {
        Intent target = i.getParcelableExtra(Intent.EXTRA_INTENT);
        if (Intent.ACTION_CHOOSER.equals(i.getAction()) && target != null) i = target;
        StringBuilder sb = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) sb.append(' ').append(i.getData());
        if (i.getType() != null) sb.append(' ').append(i.getType());
        if (i.getExtras() != null) {
            for (String k : i.getExtras().keySet()) {
                sb.append(" [").append(k.replace("android.intent.extra.", "EXTRA_")).append('=').append(i.getExtras().get(k)).append(']');
            }
        }
        return sb.toString();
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
        int[] at = new int[2];
        v.getLocationInWindow(at);
        sb.append(" @").append(at[0]).append(',').append(at[1])
                .append(' ').append(v.getWidth()).append('x').append(v.getHeight());
        return sb.toString();
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() >>> 24 == 0) return null; // none, or generated at run time: not a resource
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void shot(String path) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // each showing dialog's window at its place, over the dim layer it asks for
        for (Dialog d : dialogs()) {
            View w = d.getWindow().getDecorView();
            if ((d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (255 * d.getWindow().getAttributes().dimAmount), 0, 0, 0));
            }
            int[] at = new int[2];
            w.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            w.draw(canvas);
            canvas.restore();
        }
        File out = new File(path);
        if (out.getAbsoluteFile().getParentFile() != null) out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + out.getAbsolutePath());
    }

    /**
     * The soft keyboard: while it is up, the window's visible frame ends above it (about 40% of the
     * window) and the window keeps its size; the window is laid out again, as the keyboard's coming does.
     */
    private void keyboard(boolean on) {
        View root = top().getWindow().getDecorView();
        if (fullHeight == 0) fullHeight = ShadowDisplay.getDefaultDisplay().getHeight();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(on ? fullHeight * 3 / 5 : fullHeight);
        System.out.println("keyboard " + (on ? "on" : "off"));
        root.requestLayout();
        afterAction();
    }

    private void finishAll() {
        if (!stack.isEmpty()) stack.peek().pause().stop();
        while (!stack.isEmpty()) stack.pop().destroy();
    }
}
