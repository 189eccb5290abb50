/*
 * Keeps the launcher's app icon badge in step with an unread count that is stored in
 * MessageService preferences and tied to the stored owner. fromPage and set accept a count only
 * while OperatorGate is ready, the owner matches the stored "owner" and a token is stored. clear
 * drops the stored count and zeroes the badge, and restore re-sends the stored count for the
 * current owner. Every change to state holds the class lock. apply remembers the last count it
 * sent, so an unforced repeat is skipped.
 */
package cn.obvevel.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

final class AppBadge {
    /**
     * Changes on each accepted page update and on each clear, so two reads of revision() differ if
     * either happened in between.
     */
    private static long pageRevision;
    /**
     * Starts at -1, which no accepted count equals, so the first unforced apply always goes
     * through.
     */
    private static int applied = -1;

    private AppBadge() { }

    static synchronized long revision() {
        return pageRevision;
    }

    static void fromPage(Context context, int count, String owner) {
        if (!OperatorGate.isReady()) return;
        synchronized (AppBadge.class) {
            SharedPreferences prefs = MessageService.prefs(context);
            // These are the same checks set makes under the same lock, so the revision only moves
            // when set will act.
            if (count >= 0 && owner != null && !owner.isEmpty()
                    && owner.equals(prefs.getString("owner", ""))
                    && !prefs.getString("token", "").isEmpty()) {
                pageRevision++;
                set(context, count, owner);
            }
        }
    }

    static void set(Context context, int count, String owner) {
        if (!OperatorGate.isReady()) return;
        synchronized (AppBadge.class) {
            SharedPreferences prefs = MessageService.prefs(context);
            if (count < 0 || owner == null || owner.isEmpty()
                    || !owner.equals(prefs.getString("owner", ""))
                    || prefs.getString("token", "").isEmpty()) return;
            // Writes only when the stored count or owner differs. For example, if 3 is already
            // stored for this owner, no write happens, but apply still runs.
            if (prefs.getInt("unreadCount", -1) != count
                    || !owner.equals(prefs.getString("unreadOwner", ""))) {
                prefs.edit().putInt("unreadCount", count).putString("unreadOwner", owner).apply();
            }
            apply(context, count, false);
        }
    }

    /**
     * Unlike the other entry points, this is not gated by OperatorGate.isReady.
     */
    static synchronized void clear(Context context) {
        pageRevision++;
        SharedPreferences prefs = MessageService.prefs(context);
        prefs.edit().remove("unreadCount").remove("unreadOwner").apply();
        // Forced so the zero is sent even when applied is already 0.
        apply(context, 0, true);
    }

    static void restore(Context context) {
        if (!OperatorGate.isReady()) return;
        synchronized (AppBadge.class) {
            SharedPreferences prefs = MessageService.prefs(context);
            String owner = prefs.getString("owner", "");
            if (!owner.isEmpty() && !prefs.getString("token", "").isEmpty()
                    && owner.equals(prefs.getString("unreadOwner", "")))
                apply(context, Math.max(0, prefs.getInt("unreadCount", 0)), true);
        }
    }

    private static void apply(Context context, int count, boolean force) {
        if (!force && applied == count) return;
        // Sends nothing unless Build.MANUFACTURER matches one of the two listed values, compared
        // without regard to case.
        if (!"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)
                && !"HONOR".equalsIgnoreCase(Build.MANUFACTURER)) return;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("package", context.getPackageName());
            bundle.putString("class", MainActivity.class.getName());
            bundle.putInt("badgenumber", count);
            context.getContentResolver().call(
                    Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", null, bundle);
            // Recorded only after call returns without throwing, so a failed send is tried again
            // on the next unforced apply.
            applied = count;
        } catch (RuntimeException ignored) { }
    }
}
