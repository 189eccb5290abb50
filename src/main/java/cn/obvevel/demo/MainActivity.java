/*
 * Hosts the app's one WebView and links it to native code. Its client recomputes trustedPage at
 * each page start, ends a kept call when the page changes, hides the startup cover when a page
 * finishes and lets BundledVisualAssets answer requests. The page calls in through
 * window.jstNative. VoiceCallService calls back through callServicePulse, callServiceEvent and
 * callServiceReleased, with nativeCallKey naming the held call. Lifecycle methods keep that call
 * alive when back is pressed or the screen turns.
 */
package cn.obvevel.demo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The web view shell: joins consent, the identity check, bundled images, badge, update and calls. */
public final class MainActivity extends Activity {
    /**
     * Set in onResume and cleared in onPause; volatile so threads other than the UI thread read
     * the current value.
     */
    volatile boolean foreground;
    WebView web;
    /** Whether the page that last started loading has a trusted URL. */
    volatile boolean trustedPage;
    StartupCover startup;
    /** Key of the call this activity holds; set by VoiceCallService. */
    volatile String nativeCallKey;
    /**
     * The single media request that is waiting on Android's permission dialog.
     */
    private PermissionRequest permissionRequest;
    private String[] permissionResources;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (VoiceCallService.keeps(MainActivity.this)) {
                    // Any navigation while a call is kept ends that call, with a notice that the
                    // page changed.
                    VoiceCallService.closeHost(MainActivity.this, "页面已切换，通话已结束");
                }
                // Recomputed at every page start, so leaving a trusted URL turns off the
                // trusted-only bridge calls and call events.
                trustedPage = trustedUrl(url);
            }

            @Override public void onPageFinished(WebView view, String url) {
                startup.setVisibility(View.GONE);
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                // A null answer lets the WebView fetch the resource itself.
                return BundledVisualAssets.intercept(getApplicationContext(), request);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                askPermissions(request);
            }
        });
        // WebView runs these methods off the UI thread, so the fields they read are volatile.
        web.addJavascriptInterface(new JstNative(), "jstNative");
        startup = new StartupCover(this);
        FrameLayout screen = new FrameLayout(this);
        screen.addView(web);
        // Added second so the cover draws over the web view.
        screen.addView(startup);
        setContentView(screen);
        BundledVisualAssets.install(this);
        PrivacyConsent.showOrLoad(this);
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        web.onResume();
        // Runs on every resume, so the last badge count is applied again.
        AppBadge.restore(this);
        OperatorStartup.resume(this);
    }

    @Override protected void onPause() {
        foreground = false;
        super.onPause();
    }

    @Override protected void onStop() {
        BrowserUpdate.cancel(this);
        // While a video call is kept, the web view keeps running when the activity is hidden.
        if (!VoiceCallService.keepsVideo(this)) web.onPause();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // isFinishing is false when the activity is recreated for a configuration change, so
        // turning the screen keeps the call.
        if (isFinishing()) VoiceCallService.closeHost(this, "应用已关闭，通话已结束");
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Leaves instead of finishing, so the call survives the back key.
        if (VoiceCallService.keeps(this)) moveTaskToBack(true);
        else super.onBackPressed();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (OperatorGate.isReady()) handleNotificationIntent(intent);
    }

    /** Only https on the official page hosts, default port, no user info. */
    boolean trustedUrl(String url) {
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme()) && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("chat-server.example".equals(uri.getHost())
                    || "updates.example".equals(uri.getHost()));
        } catch (Exception ignored) {
            return false;
        }
    }

    void js(String script) {
        // Posts to the UI thread so any thread may call it; the script's result is discarded.
        runOnUiThread(() -> web.evaluateJavascript(script, null));
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    void showBlockedEntryNotice() {
        new AlertDialog.Builder(this)
                .setTitle("入口地址不受信任")
                .setMessage("应用入口不是官方地址，已停止加载。")
                .setCancelable(false)
                .setPositiveButton("退出", (dialog, which) -> finish())
                .show();
    }

    /** A tap on the call notification brings the held call's page back. */
    void handleNotificationIntent(Intent intent) {
        String key = intent == null ? null : intent.getStringExtra("voiceCallReturn");
        if (key == null || !VoiceCallService.keeps(this)) return;
        try {
            callServiceEvent(key, "jst-native-call-return", new JSONObject().put("callKey", key));
        } catch (Exception ignored) { }
    }

    void callServicePulse(String key, ValueCallback<String> callback) {
        // Runs evaluateJavascript directly, so callers need the UI thread. For an untrusted page
        // or another key, the callback is never invoked.
        if (!trustedPage || !key.equals(nativeCallKey)) return;
        // Yields null when the page defines no window.jstNativeCallPulse; JSONObject.quote escapes
        // quotes and backslashes in the key.
        web.evaluateJavascript("(function(){var f=window.jstNativeCallPulse;"
                + "return typeof f==='function'?f(" + JSONObject.quote(key) + "):null;})()", callback);
    }

    void callServiceEvent(String key, String name, JSONObject payload) {
        if (!trustedPage) return;
        // The payload's JSON text is also a JavaScript object literal, e.g.
        // {detail:{"callKey":"k"}}.
        js("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name)
                + ",{detail:" + payload + "}))");
    }

    void callServiceReleased(String key) {
        if (key.equals(nativeCallKey)) nativeCallKey = null;
    }

    /** Microphone, and camera for video, are asked of Android before the page gets them. */
    private void askPermissions(PermissionRequest request) {
        List<String> media = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    || PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) media.add(resource);
        }
        // Untrusted pages, and requests with no audio or video, are denied without asking Android.
        if (!trustedPage || media.isEmpty()) {
            request.deny();
            return;
        }
        // Only one request is held at a time, so a still-pending one is denied first.
        if (permissionRequest != null) permissionRequest.deny();
        permissionRequest = request;
        permissionResources = media.toArray(new String[0]);
        requestPermissions(media.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                ? new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA }
                : new String[] { Manifest.permission.RECORD_AUDIO }, 1);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        PermissionRequest request = permissionRequest;
        // Cleared first so a second result can't answer the same request twice.
        permissionRequest = null;
        if (request == null) return;
        // Empty results count as denied, and every entry must be granted: GRANTED then DENIED
        // denies the whole request.
        boolean allowed = results.length > 0;
        for (int result : results) allowed &= result == PackageManager.PERMISSION_GRANTED;
        if (allowed) request.grant(permissionResources);
        else request.deny();
    }

    /** The page's way into the app, window.jstNative. */
    final class JstNative {
        /**
         * Ignored unless the current page is trusted.
         */
        @JavascriptInterface public void setAccount(String owner, String token) {
            if (!trustedPage) return;
            MessageService.prefs(MainActivity.this).edit()
                    .putString("owner", owner).putString("token", token).apply();
        }

        @JavascriptInterface public void signOut() {
            if (!trustedPage) return;
            MessageService.prefs(MainActivity.this).edit().remove("owner").remove("token").apply();
            AppBadge.clear(MainActivity.this);
        }

        @JavascriptInterface public void setUnreadCount(int count, String owner) {
            AppBadge.fromPage(MainActivity.this, count, owner);
        }

        @JavascriptInterface public void requestUpdate(String url, String sha, int code) {
            BrowserUpdate.prompt(MainActivity.this, url, sha, code);
        }

        @JavascriptInterface public String startCall(String request) {
            return VoiceCallService.start(MainActivity.this, request);
        }

        @JavascriptInterface public String callState() {
            return VoiceCallService.state(MainActivity.this);
        }

        @JavascriptInterface public void stopCall(String key) {
            VoiceCallService.stop(MainActivity.this, key);
        }
    }
}
