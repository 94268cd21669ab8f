/*
 * Drives the app through Robolectric as a person at a device would. run sets up storage, locale
 * and account, starts the two local cloud servers and points the app's preferences at them. It
 * then starts the launcher activity, and commands maps each input line to a gesture or system
 * event. stack is the back stack of screens, whose top is the visible one. Every gesture ends in
 * afterAction, which idles the looper, opens requested activities and services, pops finished
 * screens with their results and prints the screen. outside and asked hold a pending result or
 * permission until answered.
 */
package me.calbevel.easymark;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import com.dropbox.core.android.AuthActivity;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.drive.DriveStubServer;
import stubs.dropbox.DropboxApiServer;

/**
 * Not a test (surefire's default includes skip the name): the body of {@link RunApp}. Boots the app in
 * Robolectric, starts the launcher activity named by the merged manifest, prints what the screen shows,
 * writes a PNG, and with -Dapp.interactive=true reads commands from stdin (-Dapp.script=FILE: from a file).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppSession {

    /**
     * Back stack of started screens, whose top is the one every gesture, printScreen and shot use.
     * start pushes, afterAction pops a finished top, and finishAll empties it.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * The request code each screen was opened with through open. A code below 0 means the screen
     * was not started for a result, so afterAction hands a result down only for codes of 0 or
     * more.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /**
     * One controller per service class name, so a service is created once and later start intents
     * reuse it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The Google account added to AccountManager, given to the Dropbox server and returned by the
     * account picker. A missing or empty app.account property uses a fixed default.
     */
    private static final String ACCOUNT = System.getProperty("app.account", "").isEmpty()
            ? "user@example.org" : System.getProperty("app.account");
    private final DropboxApiServer dropbox = new DropboxApiServer("start-token", "EasyMark", "User", ACCOUNT);
    /**
     * Both servers are started in run over their folders and stopped in its finally block.
     */
    private final DriveStubServer drive = new DriveStubServer();
    /**
     * shots numbers unnamed screenshot files from 1, and startIds numbers service start commands
     * from 1. toastsShown counts the toasts printScreen has already printed. fullHeight is the
     * display height before the first keyboard command, 0 until then.
     */
    private int shots, startIds, toastsShown, fullHeight;
    /**
     * launcher is kept so launch can start the app anew. outside is an intent sent out of the app
     * for a result that still waits for pick or back, null otherwise.
     */
    private Intent launcher, outside;
    /**
     * asked is the last permission request printed, and answered turns true once allow or deny
     * handled it, so a second answer is refused. away is true while home has the app in the
     * background.
     */
    private ShadowActivity.PermissionsRequest asked;
    private boolean answered, away;

    /**
     * The only JUnit method, so the runner gives it a Robolectric application built from the
     * merged manifest. The launcher is found the way a home screen finds it, by resolving
     * MAIN/LAUNCHER within the app's own package.
     */
    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        if (info == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        // the device: its shared storage (-Dapp.storage) and its language (-Dapp.locale)
        if (!System.getProperty("app.storage", "").isEmpty()) {
            java.nio.file.Path storage = Paths.get(System.getProperty("app.storage")).toAbsolutePath();
            // The root and the public directories both point at the same folder, so anything the
            // app writes to shared storage lands there, and pick resolves file names under it.
            ShadowEnvironment.setExternalStorageDirectory(storage);
            ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        }
        if (!System.getProperty("app.locale", "").isEmpty()) {
            // The leading + adds the locale to the configured qualifiers instead of replacing
            // them. Locale.setDefault then follows the resources' first locale, so code formatting
            // with the default locale agrees with the resources.
            RuntimeEnvironment.setQualifiers("+" + System.getProperty("app.locale"));
            Locale.setDefault(RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
        }
        // the cloud hosts: the Dropbox and Drive stand-in servers over folders (-Dapp.dropbox, -Dapp.drive),
        // the app pointed at them; the device's Google account (-Dapp.account)
        File dropboxDir = folder("app.dropbox"), driveDir = folder("app.drive");
        // Port 0 lets the server pick a free port, which is then written into the app's
        // preferences below; Drive is reached through its root URL the same way.
        int dropboxPort = dropbox.start(dropboxDir, 0);
        drive.start(driveDir, 0);
        // commit writes synchronously, so the hosts and port are stored before any activity
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("dropbox_host_api", "127.0.0.1").putString("dropbox_host_content", "127.0.0.1")
                .putString("dropbox_http_port", String.valueOf(dropboxPort)).putString("drive_root_url", drive.getRootUrl()).commit();
        // Account type com.google is the type AccountManager lists for Google accounts.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
        System.out.println("dropbox: " + dropboxDir + " at 127.0.0.1:" + dropboxPort + "; google drive: " + driveDir
                + " at " + drive.getRootUrl() + "; google account: " + ACCOUNT);
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("launcher activity: " + info.activityInfo.name);
        // launcher now names the activity explicitly. Each start gets a copy, so the kept intent
        // is never the one handed to an activity.
        launcher = launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        start(Class.forName(info.activityInfo.name), new Intent(launcher));
        printScreen();
        // The first screenshot defaults to screen-0.png, and later shot commands without a file
        // count up from screen-1.png.
        shot(System.getProperty("app.screenshot", "target/screen-0.png"));

        try {
            // The servers are stopped even when commands ends by an exception that no command
            // catches.
            commands();
        } finally {
            dropbox.stop();
            drive.stop();
        }
    }

    private void commands() throws Exception {
        String script = System.getProperty("app.script", "");
        // Boolean.getBoolean reads the system property app.interactive. With neither it nor a
        // script, the session ends after the first screen and every activity is finished.
        if (!Boolean.getBoolean("app.interactive") && script.isEmpty()) {
            finishAll();
            return;
        }
        System.out.println("commands: screen | click <text or id> | tap <x> <y> | longclick <text or id> | type <id or #n> <text>"
                + " | drag <x1> <y1> <x2> <y2> | scroll | back | keyboard on|off | allow | deny | home | launch | shortcut <label>"
                + " | share <text> | pick <file> | pref <key> <value> | wait <seconds> | shot [file.png] | quit");
        // A script is read like stdin, and each of its lines is echoed after the prompt so the
        // output reads as if typed.
        BufferedReader in = script.isEmpty()
                ? new BufferedReader(new InputStreamReader(System.in))
                : java.nio.file.Files.newBufferedReader(java.nio.file.Paths.get(script));
        while (true) {
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            // End of input, at the end of a script or closed stdin, ends the session the same way
            // as quit.
            if (line == null) break;
            line = line.trim();
            if (!script.isEmpty()) System.out.println(line);
            if (line.isEmpty()) continue;
            // The command is the first word and the argument is everything after the first space,
            // trimmed. "type  #2  hello world" gives cmd "type" and arg "#2  hello world".
            String cmd = line.split("\\s+", 2)[0];
            String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
            try {
                switch (cmd) {
                    case "quit": case "exit": finishAll(); return;
                    case "screen": printScreen(); break;
                    // ++shots before use, so the first unnamed shot is screen-1.png.
                    case "shot": shot(arg.isEmpty() ? "target/screen-" + (++shots) + ".png" : arg); break;
                    case "back": back(); break;
                    case "click": click(arg); break;
                    case "type": type(arg); break;
                    // tap and drag split their argument on whitespace. Too few numbers throw
                    // ArrayIndexOutOfBoundsException and bad ones NumberFormatException, and the
                    // catch below prints both.
                    case "tap": tap(arg.split("\\s+")); break;
                    case "longclick": longClick(arg); break;
                    case "scroll": scroll(); break;
                    case "wait": waitFor(Double.parseDouble(arg)); break;
                    case "keyboard": keyboard("on".equals(arg)); break;
                    case "drag": drag(arg.split("\\s+")); break;
                    case "allow": case "deny": permission("allow".equals(cmd)); break;
                    case "home": home(); break;
                    case "launch": launch(); break;
                    case "shortcut": shortcut(arg); break;
                    // A share arrives as if another app sent it: request code -1 awaits no result,
                    // and open routes it to the manifest activity that takes a text/plain SEND.
                    case "share": open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg), -1); afterAction(); break;
                    case "pick":
                        // pick answers the waiting outside request with a file URI under shared
                        // storage; with nothing waiting, answer only prints that.
                        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), arg))));
                        afterAction();
                        break;
                    case "pref":
                        // The value is the rest of the argument after the key, inner spaces kept,
                        // always stored as a String. A line with only a key throws and is printed
                        // by the catch. No idle or screen print follows.
                        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                                .putString(arg.split("\\s+", 2)[0], arg.split("\\s+", 2)[1]).commit();
                        break;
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
        // The screen below is paused and stopped before the new one is built, as when one activity
        // starts another. When home has already stopped it (away), it is not stopped twice.
        if (!stack.isEmpty() && !away) stack.peek().pause().stop();
        away = false;
        foreground(true);
        ActivityController<? extends Activity> c =
                Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
        stack.push(c);
        idle();
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void idle() {
        // Services the last gesture started run before the looper, so their results are posted in
        // time for this idle.
        runServices();
        // the window's focused view, as Android's getCurrentFocus gives it
        if (!stack.isEmpty()) shadowOf(top()).setCurrentFocus(top().getWindow().getDecorView().findFocus());
        // Runs after the focus is set, so tasks posted by the last gesture see the field that
        // click or type just focused.
        shadowOf(Looper.getMainLooper()).idle();
        // let animations (a drawer sliding open) run to their end, as a person waits: frames pass and
        // are drawn (a sliding drawer moves on in its draw pass)
        for (int i = 0; i < 10 && !stack.isEmpty(); i++) {
            // Ten steps of 100 ms, up to one second of looper time per idle.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            View root = window();
            // A window not yet laid out has zero size and cannot back a bitmap, so it is not
            // drawn.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    private void afterAction() {
        // Idling first lets the screen record every activity it starts. The loop then opens each
        // one and asks the new top again, so a screen that starts another while being created is
        // followed too.
        idle();
        // each screen the app started, and each that one starts in turn
        for (ShadowActivity.IntentForResult next; !stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
            open(next.intent, next.requestCode);
        }
        if (!stack.isEmpty() && shadowOf(top()).isTaskMovedToBack()) { // the app's task goes behind the launcher
            // The flag stays set once true, so it is cleared here; otherwise every later action
            // would send the app home again.
            ReflectionHelpers.setField(shadowOf(top()), "isTaskMovedToBack", false);
            home();
        }
        if (!stack.isEmpty() && top().isFinishing()) {
            if (stack.size() == 1) foreground(false); // the last screen closes: the launcher comes to the front
            // pause, stop and destroy, the order in which Android ends an activity. done keeps the
            // controller so its intent and result can still be read.
            ActivityController<? extends Activity> done = stack.pop().pause().stop().destroy();
            if (stack.isEmpty()) {
                System.out.println("(last activity finished)");
                return;
            }
            // The screen below restarts (onRestart, onStart), receives any result and only then
            // resumes, the order in which Android delivers onActivityResult.
            stack.peek().restart();
            // a screen started for a result hands its result code and data to the one below, before it resumes
            if (requestCodes.remove(done.get()) >= 0) {
                shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            }
            stack.peek().resume();
            idle();
        }
        // Printed once per action, after any pop, so the output shows the screen the person now
        // sees.
        printScreen();
    }

    /**
     * An intent names the app's activity, or one of the manifest's activities takes it, as Android resolves
     * it: that one starts. One that leaves the app (a chooser lets the person pick another app) is printed;
     * if it asks for a result, the screen waits in the background until `pick` or `back` answers.
     */
    private void open(Intent intent, int requestCode) {
        // A permission request also shows up as a started activity. It is left to printScreen,
        // which finds it through getLastRequestedPermission.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return; // the permission dialog: allow or deny
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // Only implicit intents are resolved. An explicit component is kept as given, and a
        // chooser is never resolved, so it is reported as leaving the app and described by its
        // target.
        ResolveInfo taker = intent.getComponent() != null || Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? null : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // An implicit intent that an activity of this package takes is made explicit and started
        // here. One that resolves to another package, or to nothing, stays implicit and is
        // reported as outside.
        if (taker != null && app.equals(taker.activityInfo.packageName)) {
            intent.setClassName(app, taker.activityInfo.name);
        }
        if (intent.getComponent() != null && app.equals(intent.getComponent().getPackageName())) {
            try {
                System.out.println("starting " + intent.getComponent().getClassName());
                start(Class.forName(intent.getComponent().getClassName()), intent);
                // Recorded after start, so the key is the new top screen; afterAction reads it
                // when that screen finishes.
                requestCodes.put(top(), requestCode);
            } catch (ClassNotFoundException e) {
                System.out.println("cannot start " + intent.getComponent());
            }
        } else {
            System.out.println("outside the app" + (requestCode >= 0 ? " (waiting for a result): " : ": ") + describe(intent));
            // Only a start for a result makes the current screen wait, paused and stopped as if
            // the other app covered it. A plain start outside leaves the screen running.
            if (requestCode >= 0 && !stack.isEmpty()) {
                outside = intent;
                stack.peek().pause().stop();
            }
            signIn(intent);
        }
    }

    /**
     * The sign-in hosts: the browser at Dropbox's authorize page signs in and comes back to the SDK's
     * AuthActivity with the stand-in server's token; Play services' account picker picks the device's account.
     */
    private void signIn(Intent intent) {
        Uri page = intent.getData();
        if (page != null && "www.dropbox.com".equals(page.getHost()) && top() instanceof AuthActivity) {
            System.out.println("browser: signed in to Dropbox");
            // The browser step is skipped. AuthActivity gets a new intent with the redirect URI
            // built from the page's k and state parameters and the server's access token, as a
            // browser delivers it once the person allows access.
            stack.peek().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + page.getQueryParameter("k")
                    + "://1/connect?oauth_token=oauth2:&oauth_token_secret=" + dropbox.getAccessToken()
                    + "&uid=1001&state=" + page.getQueryParameter("state"))));
        } else if (outside == intent && String.valueOf(intent.getAction()).endsWith("CHOOSE_ACCOUNT")) {
            // Reached only when this intent is the one waiting (outside), that is, it was started
            // for a result. The action is matched by its ending, so a null action never matches.
            System.out.println("account picker: picked " + ACCOUNT);
            answer(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        }
    }

    /** The folder a property names, else a new empty one. */
    private static File folder(String property) throws java.io.IOException {
        String dir = System.getProperty(property, "");
        // The temporary folder's name starts with the property name minus its first four
        // characters, so app.dropbox gives a folder starting with dropbox.
        return dir.isEmpty() ? java.nio.file.Files.createTempDirectory(property.substring(4)).toFile() : new File(dir).getAbsoluteFile();
    }

    /** The outside activity that the top screen waits for answers it, as the other app does. */
    private void answer(int resultCode, Intent data) {
        if (outside == null) {
            System.out.println("no outside activity waits for a result");
            return;
        }
        // The waiting screen restarts, gets onActivityResult with the outside intent and resumes.
        // outside is cleared before the resume, so a second answer finds nothing waiting.
        stack.peek().restart();
        shadowOf(top()).receiveResult(outside, resultCode, data);
        outside = null;
        stack.peek().resume();
    }

    /** Android's permission dialog: its buttons grant or deny what the screen asked for, and hand it the answer. */
    private void permission(boolean allow) {
        // One answer per request: answered stays true until printScreen announces a newer request.
        if (asked == null || answered) {
            System.out.println("no permission request");
            return;
        }
        answered = true;
        // One result per requested permission, all alike, because the dialog grants or denies the
        // whole request at once.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting on the application makes later permission checks succeed. A denial grants
        // nothing and revokes nothing granted before.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // once denied, Android has the app explain why before it asks again
        for (String p : asked.requestedPermissions) {
            // A denial sets the rationale flag for each permission and an allow clears it.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(p, !allow);
        }
        System.out.println((allow ? "allowed: " : "denied: ") + String.join(", ", asked.requestedPermissions));
        // The top screen gets the answer, then afterAction runs whatever it posted in response.
        top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        afterAction();
    }

    /** The process's importance, as ActivityManager reports it: in front while a screen of the app shows. */
    private static void foreground(boolean front) {
        // Replaces the whole process list with this one process, so code reading running processes
        // sees only the app, at FOREGROUND or CACHED importance.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        p.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(p));
    }

    /** Home: the top screen pauses and stops, and the app goes to the background. */
    private void home() {
        // A second home while away only prints, so the stopped screen is not stopped twice.
        if (!away && !stack.isEmpty()) {
            foreground(false);
            stack.peek().pause().stop();
            away = true;
        }
        System.out.println("home");
    }

    /** The launcher's icon: the app comes back to its top screen, or starts its launcher activity anew. */
    private void launch() throws ClassNotFoundException {
        // The stack is empty after the last screen finished or a shortcut cleared the task, and
        // then a fresh launcher activity starts. When the app is already in front, launch only
        // runs afterAction.
        if (stack.isEmpty()) {
            start(Class.forName(launcher.getComponent().getClassName()), new Intent(launcher));
        } else if (away) {
            away = false;
            foreground(true);
            // restart then resume, because home already paused and stopped this screen.
            stack.peek().restart().resume();
        }
        afterAction();
    }

    /** A launcher shortcut that the app published: its intent starts, closing the task first if it asks to. */
    private void shortcut(String label) {
        // Only dynamic shortcuts are searched, matched by short label as text.
        for (ShortcutInfo s : RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if (label.equals(String.valueOf(s.getShortLabel()))) {
                // FLAG_ACTIVITY_CLEAR_TASK destroys every screen first, so the shortcut's screen
                // starts alone as in a new task.
                if ((s.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) finishAll();
                open(s.getIntent(), -1);
                afterAction();
                return;
            }
        }
        System.out.println("no shortcut labelled '" + label + "'");
    }

    /** A drag: a press held past the long-press time, moves in steps, a lift, through the window. */
    private void drag(String[] xy) {
        // All four numbers are window pixels, as describe prints them after @; fewer than four
        // throw and the command loop prints the error.
        float x1 = Float.parseFloat(xy[0]), y1 = Float.parseFloat(xy[1]), x2 = Float.parseFloat(xy[2]), y2 = Float.parseFloat(xy[3]);
        View w = window();
        long down = SystemClock.uptimeMillis();
        touch(w, down, MotionEvent.ACTION_DOWN, x1, y1);
        // Held for the long-press timeout plus 100 ms, so a view that acts on a long press has
        // done so before the first move.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int i = 1; i <= 10; i++) {
            // Ten even steps from the start point: 100,100 to 100,600 moves 50 pixels per step and
            // reaches 100,600 exactly before the lift.
            touch(w, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
            // a few frames pass; counted, as a list that scrolls while a row is held at its edge never idles
            for (int f = 0; f < 3; f++) shadowOf(Looper.getMainLooper()).runOneTask();
        }
        touch(w, down, MotionEvent.ACTION_UP, x2, y2);
        System.out.println("drag " + xy[0] + "," + xy[1] + " -> " + xy[2] + "," + xy[3]);
        afterAction();
    }

    private static void touch(View window, long down, int action, float x, float y) {
        // Every event of one gesture shares its down time, which ties the events together; the
        // event time is now and no meta keys are held.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        window.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Each service the app started is created once and handed every start intent, as Android does. */
    private void runServices() {
        // Drains every start requested since the last call. A service is built and created only on
        // its first start, and each intent gets the next startId, counting from 1 across all
        // services.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            services.computeIfAbsent(i.getComponent().getClassName(), n -> Robolectric.buildService(
                    ReflectionHelpers.loadClass(getClass().getClassLoader(), n).asSubclass(Service.class)).create())
                    .withIntent(i).startCommand(0, ++startIds);
        }
    }

    /** Real time passes while the main looper runs (syncs run on background threads). */
    private void waitFor(double seconds) throws InterruptedException {
        // Wall-clock time is waited out in 100 ms sleeps while the looper advances 100 ms each
        // round, so background threads get real time and their posted results run. "wait 1.5" runs
        // about 15 rounds.
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; Thread.sleep(100)) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        afterAction();
    }

    /** The Back key, down and up, through the window: an action mode ends first, then the drawer closes. */
    private void back() {
        if (outside != null) { // the outside activity closes without an answer
            answer(Activity.RESULT_CANCELED, null);
            afterAction();
            return;
        }
        // Sent to the top window, so a showing dialog gets Back before the screen. The activity's
        // own handling decides whether it finishes, which afterAction then sees.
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
            // A dialog's context may wrap the activity (a theme wrapper, for one). Unwrapping to
            // the Activity ties each dialog to its screen, and dialogs of screens lower in the
            // stack are left out.
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            // A dialog may appear in the shown list more than once, so repeats are dropped, and a
            // dismissed dialog fails isShowing.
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
        // Climbs from the matched view, often a text inside a button or row, to the nearest
        // clickable ancestor. A list row stops the climb because its list handles the click. When
        // nothing clickable is found, the matched view itself is pressed.
        while (clickable != null && !clickable.isClickable() && !(clickable.getParent() instanceof AdapterView)) {
            clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
        }
        if (clickable != null) v = clickable;
        press(v);
    }

    /** A touch: a list's row performs that list's item click, any other view its own click. */
    private void press(View v) {
        // A non-clickable direct child of an AdapterView is a row; its position comes from the
        // list, and performItemClick runs the list's item click listener for it.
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
        // Coordinates are window pixels, the same numbers describe prints after @.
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
        // Non-visible views and their children are skipped, as are points outside the view's box,
        // whose right and bottom edges count as outside.
        if (v.getVisibility() != View.VISIBLE || x < p[0] || y < p[1] || x >= p[0] + v.getWidth() || y >= p[1] + v.getHeight()) return null;
        // Children are tried last to first because the last drawn is on top. In a FrameLayout, an
        // overlay above a button takes the tap if it or a child is clickable, else the search goes
        // on to the button.
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View f = at(((ViewGroup) v).getChildAt(i), x, y);
            if (f != null) return f;
        }
        // A point with no clickable child below it falls back to the nearest clickable ancestor,
        // because each level returns itself when no child matched.
        return v.isClickable() || v.getParent() instanceof AdapterView ? v : null;
    }

    private void longClick(String what) {
        View v = find(window(), what);
        // Climbs to the nearest long-clickable ancestor, so a row's text reaches the row or list
        // that handles long clicks.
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
        // find tests a parent before its children, so an outer scrollable view wins over one
        // nested in it; canScrollVertically(1) is false for a view already at its bottom.
        View v = find(window(), x -> x.canScrollVertically(1));
        if (v == null) {
            System.out.println("nothing to scroll");
            return;
        }
        System.out.println("scroll " + describe(v));
        // A list moves through scrollListBy so it lays out its rows for the new position; other
        // views scroll by their own height.
        if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(v.getHeight()); else v.scrollBy(0, v.getHeight());
        afterAction();
    }

    private void type(String arg) {
        String[] idAndText = arg.split("\\s+", 2);
        // #N: the Nth visible text field, for fields without an id
        int[] n = {idAndText[0].matches("#\\d+") ? Integer.parseInt(idAndText[0].substring(1)) : 0};
        // n is an array so the lambda can count it down: "#2" matches the second EditText in
        // depth-first order. "#0" or any other first word is looked up as an id, text or
        // description.
        View v = n[0] > 0 ? find(window(), x -> x instanceof EditText && --n[0] == 0) : find(window(), idAndText[0]);
        if (!(v instanceof TextView)) {
            System.out.println("no visible text field with id '" + idAndText[0] + "'");
            return;
        }
        // Focus moves first, as a person taps a field before typing. setText replaces the whole
        // content at once, so a TextWatcher sees one change.
        v.requestFocus();
        ((TextView) v).setText(idAndText.length > 1 ? idAndText[1] : "");
        afterAction();
    }

    private View find(View v, String what) {
        // && binds tighter than ||, so the touchable check applies only to a text match. An id
        // name or content description matches anywhere, including in disabled rows.
        return find(v, x -> x instanceof TextView && touchable(x) && ((TextView) x).getText().toString().equals(what) || what.equals(idName(x))
                || x.getContentDescription() != null && what.equals(x.getContentDescription().toString()));
    }

    /** False in a list's row that its adapter disables (a heading), as a touch on it does nothing. */
    private static boolean touchable(View v) {
        // Climbs to the first ancestor whose parent is an AdapterView with a ListAdapter, and only
        // that nearest list decides. A view outside any list is touchable.
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView && ((AdapterView<?>) row.getParent()).getAdapter() instanceof ListAdapter) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                return ((ListAdapter) list.getAdapter()).isEnabled(list.getPositionForView(row));
            }
        }
        return true;
    }

    private View find(View v, Predicate<View> what) {
        // A non-visible view hides its whole subtree from the search.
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
        if (stack.isEmpty()) return;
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
        // Only toasts past toastsShown are printed, so each toast appears once across printScreen
        // calls.
        for (; toastsShown < toasts.size(); toastsShown++) {
            Toast t = toasts.get(toastsShown);
            View text = t.getView() == null ? null : find(t.getView(), x -> x instanceof TextView); // a toast of its own layout
            // A plain text toast has no view to search, so its text is read from the shadow's text
            // field.
            System.out.println("toast: " + (text != null ? ((TextView) text).getText() : ReflectionHelpers.getField(Shadow.extract(t), "text")));
        }
        // a permission the screen asked for since: Android's dialog shows until allow or deny
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Compared by identity, so the same request is announced once; a newer one resets answered
        // so allow or deny can answer it.
        if (r != null && r != asked) {
            asked = r;
            answered = false;
            System.out.println("permission request: " + String.join(", ", r.requestedPermissions));
        }
    }

    /** What an intent that leaves the app carries: action, data, type and extras (a chooser's: its target's). */
    private static String describe(Intent i) {
        Intent target = i.getParcelableExtra(Intent.EXTRA_INTENT);
        // A chooser is described by the intent it wraps, so the output shows what is being shared.
        if (Intent.ACTION_CHOOSER.equals(i.getAction()) && target != null) i = target;
        StringBuilder sb = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) sb.append(' ').append(i.getData());
        if (i.getType() != null) sb.append(' ').append(i.getType());
        if (i.getExtras() != null) {
            for (String k : i.getExtras().keySet()) {
                // Keys in the android.intent.extra. namespace are shortened, so
                // android.intent.extra.TEXT prints as EXTRA_TEXT; Object arrays print their
                // elements.
                sb.append(" [").append(k.replace("android.intent.extra.", "EXTRA_")).append('=').append(i.getExtras().get(k) instanceof Object[] ? Arrays.toString((Object[]) i.getExtras().get(k)) : i.getExtras().get(k)).append(']');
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
            // A group that describe skipped does not indent its children, so plain layout wrappers
            // add no depth.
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
            // A view with no id, text, list or click is left out: a group returns null so only its
            // children print, while a leaf still prints its bare class name.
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
        // The top byte of a resource id holds its package, and ids from View.generateViewId stay
        // below it, so such ids have 0 there.
        if (v.getId() == View.NO_ID || v.getId() >>> 24 == 0) return null; // none, or generated at run time: not a resource
        try {
            // An id with no resource entry throws Resources.NotFoundException, which also yields
            // null.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void shot(String path) throws Exception {
        // The screen's window is drawn at full size first, then each of its dialogs over it in the
        // order they were shown.
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // each showing dialog's window at its place, over the dim layer it asks for
        for (Dialog d : dialogs()) {
            View w = d.getWindow().getDecorView();
            if ((d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // dimAmount 0.5 gives black at alpha 127 over everything drawn so far, earlier
                // dialogs included.
                canvas.drawColor(Color.argb((int) (255 * d.getWindow().getAttributes().dimAmount), 0, 0, 0));
            }
            int[] at = new int[2];
            // Screen position, since each dialog is drawn onto the screen window's bitmap.
            w.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            w.draw(canvas);
            canvas.restore();
        }
        File out = new File(path);
        // Missing folders of the path are created; a relative path is resolved against the working
        // directory.
        if (out.getAbsoluteFile().getParentFile() != null) out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless and ignores the quality argument.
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
        // The full height is taken once, so on after on still shrinks from the full height, not
        // from a shrunk one: a 1280-pixel display becomes 768.
        if (fullHeight == 0) fullHeight = ShadowDisplay.getDefaultDisplay().getHeight();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(on ? fullHeight * 3 / 5 : fullHeight);
        System.out.println("keyboard " + (on ? "on" : "off"));
        // The next idle in afterAction lays the window out again against the new display height.
        root.requestLayout();
        afterAction();
    }

    private void finishAll() {
        // The top screen is paused and stopped unless home already did. Every screen is then
        // destroyed from the top down; those below were stopped when covered.
        if (!stack.isEmpty() && !away) stack.peek().pause().stop();
        while (!stack.isEmpty()) stack.pop().destroy();
    }
}
