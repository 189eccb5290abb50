package cn.obvevel.demo;

import android.content.Context;

/** Opens once OperatorIdentity has proved the server; nothing else opens it. */
final class OperatorGate {
    private static volatile boolean ready;

    private OperatorGate() { }

    static boolean isReady() {
        return ready;
    }

    static boolean verify(Context context) {
        boolean verified = OperatorIdentity.verify();
        if (verified) ready = true;
        return verified;
    }
}
