/*
 * Initializes the Xiaomi game center SDK once per process start by building app credentials and a
 * completion listener in onCreate and handing both to MiCommplatform.Init.
 */
package com.rallenor.ttaby.mi;

import android.app.Application;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;

import java.util.List;

public class MyApplication extends Application {

    private static final String TAG = MyApplication.class.getName();

    public static final String appId = "YOUR_XIAOMI_APP_ID";

    public static final String appKey = "YOUR_XIAOMI_APP_KEY";


    @Override
    public void onCreate() {
        // The superclass call must run first so the Application is fully set up before it is
        // passed to the SDK as context.
        super.onCreate();
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(appId);
        appInfo.setAppKey(appKey);
        appInfo.setAppType(MiAppType.online);
        OnInitProcessListener listener = new OnInitProcessListener() {
            @Override
            public void onMiSplashEnd() {

            }

            @Override
            public void finishInitProcess(List<String> list, int code) {
                // Logs under the fixed tag "xiaomi" rather than TAG, without inspecting the
                // returned list or code.
                Log.i("xiaomi", "Init success");
            }
        };
        MiCommplatform.Init(this,appInfo,listener);
    }
}
