/* Stand-in for the Xiaomi game SDK (a sign-in and billing service that no registry serves). */
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
    void onMiSplashEnd();

    void finishInitProcess(List<String> list, int code);
}
