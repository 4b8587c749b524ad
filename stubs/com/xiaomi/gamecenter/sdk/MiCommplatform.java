/*
 * Stand-in for the Xiaomi game SDK (a sign-in and billing service that no registry serves). Sign-in
 * answers with the account that the system properties mi.uid, mi.session and mi.nickname give, or
 * with the code in mi.login.code; billing always answers unpaid; the exit dialog answers with the
 * code in mi.exit.code (10001, exit, when unset).
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    private static final MiCommplatform instance = new MiCommplatform();

    /** What billing answers: unpaid. Nothing but test code changes it. */
    private static int payCode = -18003;

    private MiAppInfo appInfo;

    public static MiCommplatform getInstance() {
        return instance;
    }

    public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
        instance.appInfo = appInfo;
        Log.i(TAG, "Init " + appInfo);
        listener.onMiSplashEnd();
        listener.finishInitProcess(new ArrayList<String>(), 0);
    }

    public void onMainActivityCreate(Activity activity) {
        Log.i(TAG, "onMainActivityCreate " + activity.getClass().getName() + " " + appInfo);
    }

    public void onMainActivityDestory() {
        Log.i(TAG, "onMainActivityDestory");
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        String uid = System.getProperty("mi.uid");
        String code = System.getProperty("mi.login.code");
        int result = code != null ? Integer.parseInt(code) : uid != null ? 0 : -102;
        Log.i(TAG, "miLogin " + result);
        listener.finishLoginProcess(result, result != 0 ? null
                : new MiAccountInfo(uid, System.getProperty("mi.session"), System.getProperty("mi.nickname")));
    }

    public void miUniPay(Activity activity, MiBuyInfo miBuyInfo, OnPayProcessListener listener) {
        Log.i(TAG, "miUniPay " + miBuyInfo);
        // Calls the listener at once on the caller's thread with payCode. The SDK instead first
        // shows its own payment screen.
        listener.finishPayProcess(payCode);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(Integer.parseInt(System.getProperty("mi.exit.code", "10001")));
    }
}
