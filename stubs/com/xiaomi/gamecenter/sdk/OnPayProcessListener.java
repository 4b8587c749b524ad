/* Stand-in for the Xiaomi game SDK (a sign-in and billing service that no registry serves). */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
