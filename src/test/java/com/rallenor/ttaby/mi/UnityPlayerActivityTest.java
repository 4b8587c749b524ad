package com.rallenor.ttaby.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /**
     * A valid order. payRefusesBadOrders derives the bad orders from it by text replacement:
     * renaming a key to "x" drops out_trade_no or cpUserInfo, "6.5" makes the amount non-integer
     * and "0" makes it zero.
     */
    private static final String ORDER = "{\"out_trade_no\":\"A1\",\"cpUserInfo\":\"u\",\"amount\":\"600\"}";

    /** Builds the activity as Android launches it, with top as the running task's top activity. */
    private static ActivityController<UnityPlayerActivity> launch(Class<?> top, Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, top);
        // setTasks replaces the whole task list, so the given class is the only top activity the
        // activity can see.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Only builds the controller and runs no lifecycle step, so each caller chooses between
        // create() and the full setup().
        return Robolectric.buildActivity(UnityPlayerActivity.class, intent);
    }

    private static UnityPlayerActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, leaving the activity as it
        // is after a normal launch.
        return launch(UnityPlayerActivity.class, null).setup().get();
    }

    /** The last message that the game's method got through UnitySendMessage. */
    private static JSONObject answer(String method) throws Exception {
        // The trailing space in the prefix keeps a method name from matching a longer name that
        // starts with it.
        String prefix = "UnitySendMessage Game-SDK " + method + " ", last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Keeps scanning to the end so the latest answer wins. If nothing matched, last stays
            // null and building the JSONObject throws, which fails the test.
            last = item.msg.startsWith(prefix) ? item.msg.substring(prefix.length()) : last;
        }
        return new JSONObject(last);
    }

    /** The first word of each call that reached the player or the SDK, in order. */
    private static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Both tags are read in one pass so that player and SDK calls stay in their real
            // order. Only the first word is kept: "Init appId=..." becomes "Init".
            if (item.tag.equals("Unity") || item.tag.equals("MiCommplatform")) {
                calls.add(item.msg.split(" ")[0]);
            }
        }
        return calls;
    }

    private static void setPayCode(int code) throws Exception {
        Field field = MiCommplatform.class.getDeclaredField("payCode");
        field.setAccessible(true);
        // The field is static, so the object argument is null.
        field.setInt(null, code);
    }

    @After
    public void reset() throws Exception {
        for (String name : new String[] {"mi.uid", "mi.session", "mi.nickname", "mi.login.code", "mi.exit.code"}) {
            System.clearProperty(name);
        }
        setPayCode(-18003);
    }

    @Test
    public void appStartInitialisesSdk() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // The first MiCommplatform line comes from the application's start, before any activity
        // exists.
        assertEquals("Init appId=YOUR_XIAOMI_APP_ID appKey=YOUR_XIAOMI_APP_KEY appType=online",
                ShadowLog.getLogsForTag("MiCommplatform").get(0).msg);
        assertEquals("Init success", ShadowLog.getLogsForTag("xiaomi").get(0).msg);
    }

    @Test
    public void gameScreenHostsPlayer() {
        UnityPlayerActivity activity = launch();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof UnityPlayer && content.hasFocus());
        assertTrue(calls().contains("onMainActivityCreate"));
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
    }

    @Test
    public void relaunchesWhenAnotherActivityTopsTask() {
        // Only create runs. With another class on top of the task, the activity starts a fresh
        // copy of itself carrying the same extras and then finishes.
        ActivityController<UnityPlayerActivity> controller = launch(Activity.class, new Intent().putExtra("room", "8801")).create();
        UnityPlayerActivity activity = controller.get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("8801", started.getStringExtra("room"));
        assertTrue(activity.isFinishing());
        // Destroying the finishing instance must not reach the player or the SDK, so the only call
        // logged is the app-start Init.
        controller.destroy();
        // The finishing instance builds no player and leaves the SDK to the relaunched one.
        assertEquals(List.of("Init"), calls());
    }

    @Test
    public void forwardsLifecycleAndInputToPlayer() {
        ActivityController<UnityPlayerActivity> controller = launch(UnityPlayerActivity.class, null).setup();
        UnityPlayerActivity activity = controller.get();
        controller.windowFocusChanged(true).configurationChange(new Configuration());
        activity.onLowMemory();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0));
        controller.pause().stop().destroy();
        // The four injectEvent entries are key down, key up, touch and hover, in dispatch order.
        // onMainActivityDestory comes before quit.
        assertEquals(List.of("Init", "onMainActivityCreate", "start", "resume", "windowFocusChanged",
                "configurationChanged", "lowMemory", "injectEvent", "injectEvent", "injectEvent", "injectEvent",
                "pause", "stop", "onMainActivityDestory", "quit"), calls());
    }

    @Test
    public void trimMemoryForwardsOnlyRunningCritical() {
        UnityPlayerActivity activity = launch();
        activity.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_LOW);
        // Neither level reaches the player. Only RUNNING_CRITICAL, checked next, is forwarded as
        // lowMemory.
        activity.onTrimMemory(Activity.TRIM_MEMORY_COMPLETE);
        assertFalse(calls().contains("lowMemory"));
        activity.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_CRITICAL);
        assertTrue(calls().contains("lowMemory"));
    }

    @Test
    public void keyMultipleGoesStraightToPlayer() {
        // This constructor makes an ACTION_MULTIPLE event. Exactly one injectEvent shows it is
        // handed to the player once and not also dispatched another way.
        assertTrue(launch().dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0)));
        assertEquals(1, Collections.frequency(calls(), "injectEvent"));
    }

    @Test
    public void newIntentReplacesIntent() {
        ActivityController<UnityPlayerActivity> controller = launch(UnityPlayerActivity.class, null).setup();
        // newIntent must replace the activity's intent, so getIntent returns the latest extras.
        controller.newIntent(new Intent().putExtra("room", "8802"));
        assertEquals("8802", controller.get().getIntent().getStringExtra("room"));
    }

    @Test
    public void answersAndroidIdAndChannelCode() {
        UnityPlayerActivity activity = launch();
        // The value is written after launch, so GetAndroidId reads the setting on each call rather
        // than caching it at create.
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", activity.GetAndroidId());
        // With no channel code available the method returns the four-letter text "null", not a
        // null reference.
        assertEquals("null", activity.GetChannelCode());
    }

    @Test
    public void copiesTextToClipboard() {
        UnityPlayerActivity activity = launch();
        activity.CopyTextToClipboard("8801");
        ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("roomId", clip.getDescription().getLabel());
        assertEquals("8801", clip.getItemAt(0).getText());
    }

    @Test
    public void scanFileBroadcastsFileUri() {
        // The path need not exist: only the broadcast intent is checked.
        launch().scanFile("/sdcard/DCIM/shot.png");
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/DCIM/shot.png", scan.getDataString());
    }

    @Test
    public void installApkStartsViewOfProviderUri() {
        UnityPlayerActivity activity = launch();
        activity.InstallAPK("/sdcard/Download/update.apk");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://com.rallenor.ttaby.mi.mi_fileprovider/sdcard/Download/update.apk", started.getDataString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The flags must be exactly the read grant, with no other flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags());
    }

    @Test
    public void loginSendsAccount() throws Exception {
        UnityPlayerActivity activity = launch();
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        System.setProperty("mi.uid", "1001");
        System.setProperty("mi.session", "s-1");
        System.setProperty("mi.nickname", "Ann");
        activity.XiaomiLogin();
        // The keys must appear in insertion order. androidId comes from the settings value written
        // above, and platform is a fixed tag.
        assertEquals("{\"uid\":\"1001\",\"session\":\"s-1\",\"nickname\":\"Ann\",\"androidId\":\"9774d56d682e549c\","
                + "\"platform\":\"xiaomizx\"}", answer("OnLoginCallback").toString());
    }

    @Test
    public void loginFailuresSendErrmsg() throws Exception {
        UnityPlayerActivity activity = launch();
        activity.XiaomiLogin();
        assertEquals("登陆失败", answer("OnLoginCallback").getString("errmsg"));
        String[][] cases = {{"-12", "取消登录"}, {"-18006", "登录操作正在进行中"}, {"-7", "登陆失败"}};
        for (String[] c : cases) {
            System.setProperty("mi.login.code", c[0]);
            activity.XiaomiLogin();
            assertEquals(c[1], answer("OnLoginCallback").getString("errmsg"));
        }
    }

    @Test
    public void payRefusesBadOrders() throws Exception {
        UnityPlayerActivity activity = launch();
        for (String order : new String[] {ORDER.replace("out_trade_no", "x"), ORDER.replace("cpUserInfo", "x"),
                ORDER.replace("600", "6.5"), ORDER.replace("600", "0")}) {
            activity.XiaomiPay(order);
            // The order is the assertion message, so a failure names the order that slipped
            // through.
            assertEquals(order, "订单出错，请重试", answer("OnPayCallBack").getString("errmsg"));
        }
        // No bad order may reach billing at all.
        assertFalse(calls().contains("miUniPay"));
    }

    @Test
    public void payAnswersUnpaidUnlessTestSetsPaid() throws Exception {
        UnityPlayerActivity activity = launch();
        activity.XiaomiPay(ORDER);
        // Index 2 follows Init (0) and onMainActivityCreate (1). The .* skips productCode and
        // count, which the test does not fix.
        assertTrue(ShadowLog.getLogsForTag("MiCommplatform").get(2).msg.matches("miUniPay cpOrderId=A1 .* cpUserInfo=u amount=600"));
        // The default payCode of -18003 must produce the failure answer.
        assertEquals("{\"errmsg\":\"购买失败\",\"platform\":\"xiaomizx\"}", answer("OnPayCallBack").toString());
        setPayCode(0);
        activity.XiaomiPay(ORDER);
        assertEquals("购买成功", answer("OnPayCallBack").getString("success"));
    }

    @Test
    public void exitKillsProcessOnlyAt10001() {
        UnityPlayerActivity activity = launch();
        System.setProperty("mi.exit.code", "10002");
        activity.Logout();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        System.clearProperty("mi.exit.code");
        activity.Logout();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void emulatorIsFalseOnRobolectricsDevice() {
        // Robolectric's default Build values, files, ABIs, telephony and packages match none of
        // the checks.
        assertEquals("false", launch().Emulator());
    }

    @Test
    public void emulatorIsTrueForEachKindOfCheck() {
        UnityPlayerActivity activity = launch();
        // Each setting is undone before the next one, so every true comes from exactly one kind of
        // check.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        assertEquals("true", activity.Emulator());
        ShadowBuild.reset();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("000000000000000");
        assertEquals("true", activity.Emulator());
        // Cleared so the next assertion depends only on the phone number.
        telephony.setDeviceId(null);
        telephony.setLine1Number("15555215554");
        assertEquals("true", activity.Emulator());
        telephony.setLine1Number(null);
        ShadowBuild.setSupportedAbis(new String[] {"x86_64", "x86"});
        assertEquals("true", activity.Emulator());
        ShadowBuild.reset();
        PackageInfo nox = new PackageInfo();
        nox.packageName = "com.bignox.app";
        // Only the package name is needed for the installed-package check to find it.
        shadowOf(activity.getPackageManager()).installPackage(nox);
        assertEquals("true", activity.Emulator());
    }

    @Test
    public void emulatorIsFalseWhenTelephonyReadIsRefused() {
        UnityPlayerActivity activity = launch();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("000000000000000");
        // Without the permission the device-id read is refused. The all-zero id is never seen, so
        // the result is false.
        telephony.setReadPhoneStatePermission(false);
        assertEquals("false", activity.Emulator());
    }
}
