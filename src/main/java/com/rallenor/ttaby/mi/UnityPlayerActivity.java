/*
 * Hosts the Unity player as the activity's whole content and links it to the Xiaomi game-center
 * SDK and to Bugly crash reporting. onCreate builds the player and registers the activity with the
 * SDK, and the lifecycle, memory, focus, configuration and input callbacks each forward to that
 * player. Login and payment run through SDK listeners that reply with UnityPlayer.UnitySendMessage
 * to the object named in callBackobj, carrying a JSON string with a "platform" field. mUnityPlayer
 * is the shared state: it is set once in onCreate and released in onDestroy.
 */
package com.rallenor.ttaby.mi;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.utils.MiFileProvider;

import java.io.File;

import org.json.JSONObject;

public class UnityPlayerActivity extends Activity {
    /**
     * Stays null in an instance that relaunched itself, because onCreate returns before creating
     * it; onDestroy checks for this.
     */
    protected UnityPlayer mUnityPlayer;

    public static final String TAG = "Xiaomi-SDK";

    public static final String appId = "YOUR_MI_APP_ID";
    public static final String appKey = "YOUR_MI_APP_KEY";
    /**
     * Name of the Unity object that receives every reply; loginCallBack and payCallBack below are
     * the method names called on it. All three are public, static and non-final, so any code can
     * reassign them.
     */
    public static String callBackobj = "Game-SDK";
    public static String loginCallBack = "OnLoginCallback";
    public static String payCallBack = "OnPayCallBack";

    @Override
    protected void onCreate(Bundle bundle) {
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(bundle);
        // If another activity is on top of the task, this relaunches the class with a copy of the
        // launch intent, so its extras carry over, and finishes this instance without a player.
        if (!isActivityTop(UnityPlayerActivity.class, this)) {
            Intent intent = (Intent) getIntent().clone();
            intent.setClass(this, UnityPlayerActivity.class);
            startActivity(intent);
            //结束当前的Activity
            finish();
            return;
        }

        // The player view becomes the entire content and takes focus, so key events reach it
        // first.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // 创建主 Activity
        MiCommplatform.getInstance().onMainActivityCreate(this);
        // 腾讯 Bugly 崩溃上报
        CrashReport.initCrashReport(this);

    }
    /**
     * Reads the top activity of the most recent task (getRunningTasks(1) returns at most one
     * entry) and compares its full class name with cls.getName(); a match such as
     * com.rallenor.ttaby.mi.UnityPlayerActivity against this class gives true.
     */
    private boolean isActivityTop(Class cls, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        ComponentName name = manager.getRunningTasks(1).get(0).topActivity;
        return name.getClassName().equals(cls.getName());
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // Without this, getIntent() would keep returning the intent that first launched the
        // activity rather than the newest one.
        setIntent(intent);

    }

    /**
     * The value is put into the login success JSON under "androidId".
     */
    public String GetAndroidId() {
        return Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Runs nine AntiEmulator checks in a fixed order and returns the string "true" at the first
     * one that reports true, so later checks are skipped; "false" comes back only when all nine
     * return false.
     */
    public String Emulator() {
        if (AntiEmulator.checkQEmuDriverFile()) {
            return "true";
        }
        if (AntiEmulator.CheckEmulatorFiles()) {
            return "true";
        }
        if (AntiEmulator.CheckEmulatorBuild(this)) {
            return "true";
        }
        if (AntiEmulator.CheckDeviceIDS(this)) {
            return "true";
        }
        if (AntiEmulator.CheckImsiIDS(this)) {
            return "true";
        }
        if (AntiEmulator.CheckPhoneNumber(this)) {
            return "true";
        }
        if (AntiEmulator.checkPipes()) {
            return "true";
        }
        if (AntiEmulator.CheckCpu()) {
            return "true";
        }
        if (AntiEmulator.CheckSimulator(this)) {
            return "true";
        }
        return "false";
    }

    public void CopyTextToClipboard(final String text) {
        // The clipboard is set on the UI thread, so this method returns before the copy has
        // happened. "roomId" is only the clip's label; the pasted text is text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("roomId", text));
            }
        });
    }

    public void InstallAPK(String path) {
        File apkFile = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = MiFileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".mi_fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            // Below API 24 a plain file URI is still allowed.
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

    public void Logout() {
        Log.i(TAG, "Logout");
        // Starts the SDK exit flow; the listener kills the process only for code 10001, and any
        // other code is just logged while the app keeps running.
        MiCommplatform.getInstance().miAppExit(this, new OnExitListner() {
            @Override
            public void onExit(int code) {
                Log.i(TAG, "logout " + code);
                // 10001: 退出游戏
                if (code == 10001) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }

        });

    }

    public void XiaomiLogin() {

        // The SDK login runs on the UI thread, and its listener reports back through
        // loginCallBack.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MiCommplatform.getInstance().miLogin(UnityPlayerActivity.this, new OnLoginProcessListener() {
                    @Override
                    public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {

                        // Each code other than 0 becomes an errmsg reply through SendMessage. For
                        // example, -12 sends {"errmsg":"取消登录","platform":"xiaomizx"}, and codes
                        // with no case of their own get "登陆失败".
                        switch (code) {
                            case -12:
                                SendMessage(loginCallBack, "errmsg", "取消登录");
                                break;
                            case -102:
                                SendMessage(loginCallBack, "errmsg", "登陆失败");
                                break;
                            case -18006:
                                SendMessage(loginCallBack, "errmsg", "登录操作正在进行中");
                                break;
                            // On success the payload is built here instead of by SendMessage,
                            // because it carries five fields: uid, session, nickname, androidId
                            // and platform.
                            case 0:

                                String uid = miAccountInfo.getUid();
                                String sessionId = miAccountInfo.getSessionId();
                                String nickname = miAccountInfo.getNikename();
                                Log.i(TAG, "UID " + uid);
                                Log.i(TAG, " login success " + nickname);
                                String androidId = GetAndroidId();
                                JSONObject ret = null;
                                try {
                                    ret = new JSONObject();
                                    ret.put("uid", uid);
                                    ret.put("session", sessionId);
                                    ret.put("nickname", nickname);
                                    ret.put("androidId", androidId);
                                    ret.put("platform", "xiaomizx");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    UnityPlayer.UnitySendMessage(callBackobj, loginCallBack, ret.toString());
                                }
                                break;
                            default:
                                SendMessage(loginCallBack, "errmsg", "登陆失败");
                        }
                    }
                });
            }
        });

    }

    public void XiaomiPay(String data) {
        if ("xiaomizx".equalsIgnoreCase("xiaomizx")) {
            XiaomiPayzx(data);
            return;
        }
        Log.i(TAG, "XiaomiPay " + data);
        String out_trade_no = "";
        String product_code = "";
        int count = 0;
        try {
            JSONObject json = new JSONObject(data);
            out_trade_no = json.getString("out_trade_no");
            product_code = json.getString("product_code");
            count = json.getInt("count");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (out_trade_no.isEmpty() || product_code.isEmpty() || count < 1 || count > 9999) {
            SendMessage(payCallBack, "errmsg", "订单出错，请重试");
            return;
        }
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(out_trade_no);
        miBuyInfo.setProductCode(product_code);
        miBuyInfo.setCount(count);
        // 支付服务
        MiCommplatform.getInstance().miUniPay(UnityPlayerActivity.this, miBuyInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {
                // 支付回调提示消息
                switch (code) {
                    case -18004:
                        Log.i(TAG, "取消购买");
                        SendMessage(payCallBack, "errmsg", "取消购买");
                        break;
                    case -18003:
                        Log.i(TAG, "购买失败");
                        SendMessage(payCallBack, "errmsg", "购买失败");
                        break;

                    case 0:
                        Log.i(TAG, "购买成功");
                        SendMessage(payCallBack, "success", "购买成功");
                        break;

                    case -18006:

                        Log.i(TAG, "操作正在执行");
                        SendMessage(payCallBack, "errmsg", "支付操作正在执行中");
                        break;

                    default:
                        SendMessage(payCallBack, "errmsg", "购买失败");
                        break;
                }
            }
        });
    }

    /**
     * Expects a JSON string with out_trade_no, cpUserInfo and amount, where amount is read as a
     * string and parsed to an int. Fields are read in that order, so a failure at any one leaves
     * the later ones at their defaults. For example, a missing cpUserInfo leaves amount at 0 and
     * the order is rejected.
     */
    public void XiaomiPayzx(String data) {
        Log.i(TAG, "XiaomiPay " + data);
        String out_trade_no = "";
        String cpUserInfo = "";
        int amount = 0;
        try {
            JSONObject json = new JSONObject(data);
            out_trade_no = json.getString("out_trade_no");
            cpUserInfo = json.getString("cpUserInfo");
            amount = Integer.parseInt(json.getString("amount"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only out_trade_no and amount are checked, so an empty cpUserInfo still passes.
        // {"out_trade_no":"A1","cpUserInfo":"u","amount":"600"} reaches the SDK with amount 600,
        // while "0" or an unparsable amount sends "订单出错，请重试" instead.
        if (out_trade_no.isEmpty() || amount < 1) {
            Log.i(TAG, "订单出错 amount = " + amount);
            SendMessage(payCallBack, "errmsg", "订单出错，请重试");
            return;
        }
        MiBuyInfo miBuyInfo = new MiBuyInfo();
        miBuyInfo.setCpOrderId(out_trade_no);
        miBuyInfo.setCpUserInfo(cpUserInfo);
        miBuyInfo.setAmount(amount);

        // 支付服务
        MiCommplatform.getInstance().miUniPay(UnityPlayerActivity.this, miBuyInfo, new OnPayProcessListener() {
            @Override
            public void finishPayProcess(int code) {
                // 支付回调提示消息
                switch (code) {
                    case -18004:
                        Log.i(TAG, "取消购买");
                        SendMessage(payCallBack, "errmsg", "取消购买");
                        break;
                    case -18003:
                        Log.i(TAG, "购买失败:" + code);
                        SendMessage(payCallBack, "errmsg", "购买失败");
                        break;
                    case 0:
                        Log.i(TAG, "购买成功");
                        SendMessage(payCallBack, "success", "购买成功");
                        break;
                    case -18006:
                        Log.i(TAG, "操作正在执行");
                        SendMessage(payCallBack, "errmsg", "支付操作正在执行中");
                        break;
                    default:
                        SendMessage(payCallBack, "errmsg", "购买失败");
                        break;
                }
            }
        });
    }

    public void scanFile(String path)
    {
        // Asks the media scanner to index the file at path, sending the broadcast through
        // UnityPlayer.currentActivity rather than this instance.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(path)));
        UnityPlayer.currentActivity.sendBroadcast(scanIntent);
    }

    /**
     * Wraps one key/value pair and "platform":"xiaomizx" in a JSON object and sends it to method
     * on callBackobj. For example, SendMessage(payCallBack, "success", "购买成功") delivers
     * {"success":"购买成功","platform":"xiaomizx"} to OnPayCallBack, so the receiver tells outcomes
     * apart by the key name.
     */
    public void SendMessage(String method, String key, String value) {

        JSONObject ret = null;
        try {
            ret = new JSONObject();
            ret.put(key, value);
            ret.put("platform", "xiaomizx");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            UnityPlayer.UnitySendMessage(callBackobj, method, ret.toString());
        }

    }

    @Override
    protected void onDestroy() {

        // The SDK is notified before the player quits and before super.onDestroy runs. An instance
        // that relaunched itself in onCreate has neither to release.
        if (mUnityPlayer != null) {
            MiCommplatform.getInstance().onMainActivityDestory();
            mUnityPlayer.quit();
        }
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mUnityPlayer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mUnityPlayer.stop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical trim level is passed on as low memory; milder levels reach just the
        // superclass.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events (repeats or character strings) go straight to the player. Other
        // key events take normal dispatch and arrive at onKeyDown and onKeyUp, which also forward
        // to the player.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch and generic motion events are handed to the player whole, and its return value
        // decides whether they count as consumed.
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * Returns the four-character string "null", not a null reference.
     */
    public String GetChannelCode() {
        return "null";
    }
}
