/*
 * The game's part, and no more: launches UnityPlayerActivity under Robolectric as Android does,
 * calls its public methods by name as Unity's AndroidJavaObject does, a call a line of the script
 * that -Dcalls names ("Method" or "Method argument"; # starts a comment), prints what each returns
 * and what it asked of Android, then pauses, stops and destroys the activity. Not a test.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.rallenor.ttaby.mi.UnityPlayerActivity;
import com.tencent.bugly.crashreport.CrashReport;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

/**
 * The Robolectric runner gives real Android framework classes and shadows on the JVM. The script
 * is a test method only to get that environment.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScript {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What a device has and Robolectric lacks: the launched activity tops the running task,
        // and the device has an ANDROID_ID.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, UnityPlayerActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // nextLong is formatted as 16 zero-padded hex digits, and a negative value prints in two's
        // complement, so the id always has 16 characters.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, postCreate, resume and visible, as a normal launch does.
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        // Focus is given so that getCurrentFocus names the view the activity focused.
        UnityPlayerActivity activity = controller.windowFocusChanged(true).get();
        View content = activity.getWindow().getCurrentFocus();
        System.out.println("launched: focus on " + content.getClass().getName() + ", Bugly app id " + CrashReport.getAppID());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Prints each new primary clip the scripted calls set, as its label and first item's text.
        clipboard.addPrimaryClipChangedListener(() -> {
            ClipData clip = clipboard.getPrimaryClip();
            System.out.println("  clipboard " + clip.getDescription().getLabel() + ": " + clip.getItemAt(0).getText());
        });

        // The file named by -Dcalls is read in full before the first call. Without the property,
        // Paths.get gets null and throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The line is split at the first run of whitespace into at most two parts, so
            // "CopyTextToClipboard 88 01" passes "88 01". A blank line trims to "" and gives one
            // empty word, which the next check skips.
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            // getMethod finds only public methods, inherited ones included. A missing name throws
            // NoSuchMethodException, and an exception inside the method arrives wrapped in
            // InvocationTargetException; either one ends the run. A void method returns null,
            // printed as "null".
            Object result = call.length == 1 ? UnityPlayerActivity.class.getMethod(call[0]).invoke(activity)
                    : UnityPlayerActivity.class.getMethod(call[0], String.class).invoke(activity, call[1]);
            // Runs the tasks the call posted to the main thread before any result is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("> " + line.trim() + " returned " + result);
            // getNextStartedActivity removes each intent as it returns it, so this drains the
            // queue and each line prints only its own starts.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started " + started.toUri(0));
            }
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                System.out.println("  broadcast " + sent.toUri(0));
            }
            // Broadcasts pile up across calls, so they are cleared after printing and the next
            // line shows only its own.
            shadowOf(app).clearBroadcastIntents();
            // Robolectric records the kill instead of killing, so the loop checks for it and
            // returns early, skipping pause, stop and destroy.
            if (ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("  the process was killed");
                return;
            }
        }
        // Ends the activity's lifecycle in the order Android uses.
        controller.pause().stop().destroy();
    }
}
