/*
 * Asks the user to confirm before an update download URL is opened in a browser through an
 * ACTION_VIEW intent. prompt runs on the UI thread. It checks the activity and its current page,
 * validates the URL, digest and version code, and records one Pending per activity. Then it shows
 * the dialog. Every exit (accept, the negative button, a back cancel, a dismiss, or cancel()) ends
 * in release, which marks the Pending finished and removes it, so later callbacks do nothing.
 * Status text reaches the page through window.jstUpdateProgress, but only while the WebView shows
 * the HOST root page.
 */
package cn.obvevel.demo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.net.URI;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Confirmed handoff of official Lanxin update links to the Android browser. */
public final class BrowserUpdate {
    private static final String HOST = "updates.example";
    private static final String PREFIX = "/api/app-updates/lanxin2/download/";
    /**
     * Weak keys, so an entry does not keep a destroyed activity alive. It is touched only from
     * runOnUiThread blocks and dialog callbacks, which run on the UI thread.
     */
    private static final WeakHashMap<MainActivity, Pending> PENDING = new WeakHashMap<>();

    private BrowserUpdate() { }

    public static void prompt(final MainActivity activity, final String url,
            final String sha, final int code) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() { public void run() {
            if (!contextTrusted(activity)) {
                progress(activity, "更新已取消，请回到蓝信官方页面重试。", "cancelled");
                return;
            }
            // Only one confirmation may be open per activity.
            if (PENDING.containsKey(activity)) {
                progress(activity, "请先处理当前更新确认窗口。", "confirming");
                return;
            }
            final String target = validate(activity, url, sha, code);
            if (target == null) {
                progress(activity, "更新信息无效，未打开下载链接。", "error");
                return;
            }
            final Pending pending = new Pending(target, sha, code);
            // Stored before the dialog is built, so the finish in the catch block finds the entry
            // and clears it.
            PENDING.put(activity, pending);
            try {
                pending.dialog = new AlertDialog.Builder(activity)
                        .setTitle("通过浏览器更新蓝信")
                        .setMessage("将打开蓝信下载域名 " + HOST + " 的更新链接。\n\n"
                                + "由您在浏览器中自主下载，并在系统安装界面确认安装。"
                                + "蓝信不会在应用内下载或安装 APK，也不会申请安装应用权限。\n\n"
                                + "本应用没有验证浏览器最终下载的文件，也不会替代系统安全检测。")
                        .setPositiveButton("打开官方更新链接",
                                (dialog, which) -> accept(activity, pending))
                        .setNegativeButton("取消", (d, w) -> finish(activity, pending,
                                "已取消更新，未打开下载链接。", "cancelled"))
                        .setOnCancelListener(d -> finish(activity, pending,
                                "已取消更新，未打开下载链接。", "cancelled"))
                        .create();
                // Also fires after release's own dismiss and after a cancel. release sets finished
                // first, so no second message is sent.
                pending.dialog.setOnDismissListener(d -> {
                    if (!pending.finished) finish(activity, pending,
                            "更新确认已关闭，未打开下载链接。", "cancelled");
                });
                // Checked again after the build in case the page or activity state changed.
                if (!contextTrusted(activity)) {
                    finish(activity, pending, "更新已取消，请回到蓝信官方页面重试。", "cancelled");
                    return;
                }
                pending.dialog.show();
                progress(activity, "请确认是否使用浏览器打开官方更新链接。", "confirming");
            } catch (RuntimeException ignored) {
                finish(activity, pending, "暂时无法显示更新确认，请返回应用重试。", "error");
            }
        }});
    }

    public static void cancel(final MainActivity activity) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() { public void run() {
            Pending pending = PENDING.get(activity);
            if (pending != null) finish(activity, pending,
                    "更新已取消，请回到蓝信后重新检查。", "cancelled");
        }});
    }

    private static void accept(MainActivity activity, Pending pending) {
        // Ignores a callback from a Pending that was already finished or replaced, such as a
        // button press after cancel().
        if (pending.finished || PENDING.get(activity) != pending) return;
        String target = validate(activity, pending.url, pending.sha, pending.code);
        // Validated again because the installed version or the page can change while the dialog is
        // open. Since validate always rebuilds the same URL form, a mismatch means the inputs no
        // longer lead to the stored target.
        if (!contextTrusted(activity) || target == null || !target.equals(pending.url)) {
            finish(activity, pending, "页面或更新信息已变化，请重新检查更新。", "cancelled");
            return;
        }
        // Cleared before startActivity, so the Pending is gone even when launching throws. Each
        // catch then reports an error.
        release(activity, pending);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(intent);
            progress(activity, "已转到浏览器，请自主下载并按系统提示安装；蓝信未下载或安装更新。",
                    "cancelled");
        } catch (ActivityNotFoundException ignored) {
            progress(activity, "没有可用的浏览器，未下载或安装更新。", "error");
        } catch (SecurityException ignored) {
            progress(activity, "系统未允许打开浏览器，未下载或安装更新。", "error");
        } catch (RuntimeException ignored) {
            progress(activity, "无法打开浏览器，未下载或安装更新。", "error");
        }
    }

    private static void finish(MainActivity activity, Pending pending,
            String message, String state) {
        if (pending.finished || PENDING.get(activity) != pending) return;
        release(activity, pending);
        progress(activity, message, state);
    }

    private static void release(MainActivity activity, Pending pending) {
        pending.finished = true;
        // Removes the entry only if the map still points at this Pending.
        if (PENDING.get(activity) == pending) PENDING.remove(activity);
        AlertDialog dialog = pending.dialog;
        // Nulled before dismiss, so the dismiss listener that re-enters sees a finished Pending
        // with no dialog.
        pending.dialog = null;
        if (dialog != null) try { dialog.dismiss(); } catch (RuntimeException ignored) { }
    }

    private static boolean contextTrusted(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed() || !activity.foreground
                || !activity.trustedPage || activity.web == null
                || !PrivacyConsent.isAccepted(activity)) return false;
        String url = activity.web.getUrl();
        // The URL must pass both the activity's own trustedUrl and the stricter HOST root check.
        return activity.trustedUrl(url) && trustedRoot(url);
    }

    private static boolean trustedRoot(String value) {
        try {
            URI uri = new URI(value);
            return officialOrigin(uri)
                    && "/".equals(uri.getRawPath())
                    && uri.getRawQuery() == null && uri.getRawFragment() == null;
        } catch (Exception ignored) { return false; }
    }

    private static boolean officialOrigin(URI uri) {
        return !uri.isOpaque() && "https".equals(uri.getScheme())
                && HOST.equals(uri.getHost()) && uri.getRawUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && (HOST.equals(uri.getRawAuthority())
                || (HOST + ":443").equals(uri.getRawAuthority()));
    }

    private static String validate(MainActivity activity, String value, String sha, int code) {
        // The digest must be 64 lowercase hex characters and the code must be positive. Values
        // over 512 characters are rejected before parsing.
        if (value == null || value.length() > 512 || sha == null
                || !sha.matches("[a-f0-9]{64}") || code <= 0) return null;
        try {
            URI uri = new URI(value);
            if (!officialOrigin(uri) || uri.getRawQuery() != null
                    || uri.getRawFragment() != null) return null;
            String path = uri.getRawPath();
            String shaPath = PREFIX + sha + ".apk";
            // Accepts the digest-named path or either of the two fixed APK paths.
            if (!shaPath.equals(path) && !"/downloads/obvevel.apk".equals(path)
                    && !"/downloads/lanxin.apk".equals(path)) return null;
            if (!"com.example.mobile".equals(activity.getPackageName())) return null;
            // Needs API 28 for getLongVersionCode. A lookup failure is caught below and yields
            // null.
            long current = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
            // Always returns the digest-named URL, whatever path came in. For example,
            // "/downloads/lanxin.apk" with code 120 over installed 100 yields HOST + PREFIX + sha
            // + ".apk", while an installed 120 gives null.
            return current >= 1 && code > current ? "https://" + HOST + shaPath : null;
        } catch (Exception ignored) { return null; }
    }

    private static void progress(MainActivity activity, String message, String state) {
        // Drops the message silently when there is no usable WebView or the page is not the HOST
        // root.
        if (activity.isFinishing() || activity.isDestroyed() || activity.web == null) return;
        // Progress is reported only to the official root page.
        if (!activity.trustedPage || !trustedRoot(activity.web.getUrl())) return;
        // JSONObject.quote turns message and state into JavaScript string literals. -1 is passed
        // as the second argument, and the call is skipped if the page defines no such function.
        activity.js("(function(){var f=window.jstUpdateProgress;"
                + "if(typeof f==='function'){f(" + JSONObject.quote(message)
                + ",-1," + JSONObject.quote(state) + ");}})()");
    }

    private static final class Pending {
        final String url;
        final String sha;
        final int code;
        AlertDialog dialog;
        /**
         * Set once by release. The callbacks check it so that only the first exit path reports.
         */
        boolean finished;
        Pending(String value, String digest, int version) {
            url = value;
            sha = digest;
            code = version;
        }
    }
}
