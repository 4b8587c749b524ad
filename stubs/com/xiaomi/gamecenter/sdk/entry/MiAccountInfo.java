/* Stand-in for the Xiaomi game SDK (a sign-in and billing service that no registry serves). */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {
    private final String uid;
    private final String sessionId;
    private final String nickname;

    public MiAccountInfo(String uid, String sessionId, String nickname) {
        this.uid = uid;
        this.sessionId = sessionId;
        this.nickname = nickname;
    }

    public String getUid() {
        return uid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getNikename() {
        return nickname;
    }
}
