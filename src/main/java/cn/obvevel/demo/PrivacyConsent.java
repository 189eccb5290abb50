/*
 * Gates page loading on a stored privacy choice: until the current consent version is saved, a
 * non-cancelable dialog offers refusal, which finishes the Activity, the bundled full policy, or
 * acceptance. The policy dialog and its failure path both return to showOrLoad, so the user comes
 * back to the same choice. Once consent is stored, load requires the operator check to be ready,
 * starting it through OperatorStartup otherwise, and only then opens the server's start page in
 * the WebView.
 */
package cn.obvevel.demo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Privacy consent shown before the app loads its pages. */
public final class PrivacyConsent {
    /**
     * Saved on acceptance and matched exactly by isAccepted, so any other stored value counts as
     * not accepted and the dialog is shown again.
     */
    private static final String VERSION = "2026-11-17-lanxinyihao-1";
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lanxin-privacy-consent", Context.MODE_PRIVATE);
    }
    /**
     * A missing entry counts as not accepted.
     */
    public static boolean isAccepted(Context context) {
        return VERSION.equals(prefs(context).getString("acceptedVersion", ""));
    }
    public static void showOrLoad(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return; // no consent dialog for an Activity that is going away
        }
        if (isAccepted(activity)) {
            load(activity);
            return;
        }
        // Stops the background message service while consent is not in place.
        activity.stopService(new Intent(activity, MessageService.class));
        new AlertDialog.Builder(activity)
                .setTitle("蓝信 · 隐私与权限说明")
                .setMessage("请先阅读完整隐私政策，再决定是否使用。\n\n"
                        + "同意后，应用将连接 chat-server.example；账号资料、消息和您主动发送的文件由服务器处理、保存。"
                        + "聊天不是端到端加密，部分资料对所有登录用户可见，部分附件链接未按接收者身份鉴权。\n\n"
                        + "相机、麦克风仅在相关功能中申请；选择图片和视频使用系统文件选择器，不申请读取"
                        + "整个相册。后台消息通知默认关闭，可在消息通知设置中主动开启。\n\n"
                        + "本版本不自行下载或安装 APK；更新需确认后交给浏览器。不同意则退出，不加载业务页面。")
                .setCancelable(false)
                .setNegativeButton("不同意并退出", (dialog, which) -> activity.finish())
                .setNeutralButton("完整隐私政策", (dialog, which) -> showPolicy(activity))
                .setPositiveButton("同意并继续", (dialog, which) -> {
                    // The Activity may have finished while the dialog was open.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    // Load only after the choice has been stored; otherwise ask again.
                    if (!prefs(activity).edit()
                            .putString("acceptedVersion", VERSION)
                            .putLong("acceptedAt", System.currentTimeMillis())
                            .commit()) {
                        // commit writes synchronously and reports success, so a failed save is
                        // known here before anything loads.
                        activity.toast("无法保存隐私选择，请重试");
                        showOrLoad(activity);
                        return;
                    }
                    load(activity);
                })
                .show();
    }

    /**
     * Reads the bundled policy fully in 4 KB chunks, decodes it as UTF-8, and shows it in a
     * scrolling, non-cancelable dialog whose only button returns to the consent choice.
     */
    private static void showPolicy(MainActivity activity) {
        String text;
        try (InputStream input = activity.getAssets().open("privacy-policy.txt")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            text = buffer.toString("UTF-8");
        } catch (Exception failure) {
            activity.toast("无法打开本地隐私政策");
            showOrLoad(activity);
            return;
        }
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(16);
        view.setPadding(24, 16, 24, 16);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(view);
        new AlertDialog.Builder(activity)
                .setTitle("完整隐私政策（本地）")
                .setView(scroll)
                .setCancelable(false)
                .setPositiveButton("返回选择", (dialog, which) -> showOrLoad(activity))
                .show();
    }

    private static void load(MainActivity activity) {
        // A finishing or destroyed Activity must not start a check or touch its WebView.
        if (!isAccepted(activity) || activity.isFinishing() || activity.isDestroyed()
                || activity.web == null) {
            return;
        }
        // Until the operator check is ready, this starts it instead; after a successful check,
        // OperatorStartup's completion calls showOrLoad, which leads back here.
        if (!OperatorGate.isReady()) {
            OperatorStartup.start(activity);
            return;
        }
        // Even after the check, the start URL must pass the Activity's own trust check before
        // anything loads.
        if (!activity.trustedUrl("https://chat-server.example/")) {
            activity.showBlockedEntryNotice();
            return;
        }
        // startup may be null, and then the background refresh is skipped.
        if (activity.startup != null) {
            activity.startup.refreshBackground("https://chat-server.example/");
        }
        activity.web.loadUrl("https://chat-server.example/");
    }
}
