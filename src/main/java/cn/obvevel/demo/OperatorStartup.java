package cn.obvevel.demo;

import android.app.AlertDialog;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Runs the operator check in the background after consent and reports the result on the UI thread. */
public final class OperatorStartup {
    private OperatorStartup() { }

    /** Activities with a check in progress. */
    private static final WeakHashMap<MainActivity, Boolean> pending = new WeakHashMap<>();

    /**
     * A check may run only for a foreground, live Activity with a WebView and stored consent for
     * the current version.
     */
    private static boolean usable(MainActivity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed()
                && activity.foreground && activity.web != null
                && PrivacyConsent.isAccepted(activity);
    }

    public static void resume(MainActivity activity) {
        // Only while the WebView has loaded nothing, so returning to an open page does not start
        // another check.
        if (usable(activity) && activity.web.getUrl() == null) {
            start(activity);
        }
    }

    /** Starts at most one check per Activity, and only after consent. */
    public static void start(MainActivity activity) {
        // The entry stays until complete clears it or a dialog button is pressed, so a second
        // check cannot start in between.
        if (!usable(activity) || pending.containsKey(activity)) {
            return;
        }
        pending.put(activity, Boolean.TRUE);
        WeakReference<MainActivity> reference = new WeakReference<>(activity);
        // Keep only the Application context in the background job so a destroyed Activity
        // is not held by the check or its completion callback.
        Context applicationContext = activity.getApplicationContext();
        Thread thread = new Thread(() -> {
            boolean verified = OperatorGate.verify(applicationContext);
            MainActivity running = reference.get();
            if (running == null) {
                return; // the Activity is gone; nothing to report to
            }
            running.runOnUiThread(() -> complete(reference, verified));
        }, "lanxin2-entry-check");
        thread.setDaemon(true);
        thread.start();
    }

    private static void complete(WeakReference<MainActivity> reference, boolean verified) {
        MainActivity activity = reference.get();
        if (activity == null) {
            return;
        }
        // Clearing the entry lets a later resume start a fresh check.
        if (!usable(activity)) {
            pending.remove(activity);
            return;
        }
        // Both a passed check and a ready gate are needed before pages load.
        if (verified && OperatorGate.isReady()) {
            pending.remove(activity);
            PrivacyConsent.showOrLoad(activity);
            activity.handleNotificationIntent(activity.getIntent());
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("暂时无法连接蓝信")
                .setMessage("未能确认服务器身份，请检查网络后重试。")
                .setCancelable(false)
                .setPositiveButton("重试", (dialog, which) -> {
                    pending.remove(activity);
                    start(activity);
                })
                .setNegativeButton("退出", (dialog, which) -> {
                    pending.remove(activity);
                    activity.finish();
                })
                .show();
    }
}
