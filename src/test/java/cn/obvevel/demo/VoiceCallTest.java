/*
 * Runs calls that the page starts through VoiceCallService, against a VoiceCallServer started for
 * each test. The server takes its keystore and password from system properties and accepts only
 * good-token. Each test opens the entry page with the microphone granted, starts a call through
 * the bridge, then runs the service by hand with the intent start() gave Android. answerPulse
 * plays the page's reply to the service's pulse script. Assertions read the last evaluated script,
 * the activity's nativeCallKey and the ends the server recorded.
 */
package cn.obvevel.demo;

import static cn.obvevel.demo.Host.lastScript;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.PermissionRequest;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import stubs.VoiceCallServer;

/** Calls started by the page, kept by VoiceCallService, against the voice-call server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
    private VoiceCallServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.JstNative page;

    @Before public void openPage() throws Exception {
        // Started for each test: the TLS provider that the app's connections use is set up per test.
        server = new VoiceCallServer(System.getProperty("voice.keystore"),
                System.getProperty("voice.password"), "good-token");
        // Granted before opening so startCall's microphone check passes.
        app().grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Host.open(Host.ENTRY);
        activity = controller.get();
        page = (MainActivity.JstNative) shadowOf(activity.web).getJavascriptInterface("jstNative");
    }

    @After public void stopServer() {
        server.stop();
    }

    private static ShadowApplication app() {
        return shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the start request by concatenation without escaping, so arguments must not contain
     * quotes; clientId is always client-0001.
     */
    private static String call(String key, String callId, String token, String mediaType) {
        return "{\"callKey\":\"" + key + "\",\"clientId\":\"client-0001\",\"token\":\"" + token
                + "\",\"owner\":\"alice\",\"callId\":\"" + callId + "\",\"name\":\"Alice\""
                + ",\"mediaType\":\"" + mediaType + "\"}";
    }

    /** Runs the service with the intent that start() handed to Android, as the host would. */
    private static VoiceCallService runService() {
        VoiceCallService service = Robolectric.buildService(VoiceCallService.class).create().get();
        // Takes the next service intent the app started and delivers it with start ID 1.
        service.onStartCommand(app().getNextStartedService(), 0, 1);
        return service;
    }

    private void answerPulse(String key) {
        // Idles first so the last evaluated callback is the pulse's, then answers it with a
        // connected, live state for the given key.
        Host.idle();
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"callKey\":\""
                + key + "\",\"active\":true,\"mediaLive\":true,\"connectionState\":\"connected\","
                + "\"connected\":true}");
    }

    @Test public void aPageCallRunsThroughTheServiceUntilTheNotificationHangsUp() throws Exception {
        JSONObject started = new JSONObject(page.startCall(
                call("call-key-0001", "call-id-0001", "good-token", "audio")));
        assertTrue(started.getBoolean("ok"));
        // start() records the key on the activity before the service runs.
        assertEquals("call-key-0001", activity.nativeCallKey);
        VoiceCallService service = runService();
        // The foreground notification shows the caller's name, and its first action hangs up.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Alice", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("挂断", notification.actions[0].title.toString());
        // The service tells the page it is active through a jst-native-call-service event.
        assertTrue(lastScript(activity).contains("\"jst-native-call-service\""));
        assertTrue(lastScript(activity).contains("\"active\":true"));

        answerPulse("call-key-0001");
        assertTrue(lastScript(activity).contains("window.jstNativeCallPulse"));
        assertTrue(VoiceCallService.keeps(activity));
        // With a call kept, back leaves the activity running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Tapping the notification reaches onNewIntent, which sends jst-native-call-return because
        // Host.open left the gate open.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(lastScript(activity).contains("\"jst-native-call-return\""));

        // The hang-up action ends the call: the page gets jst-native-call-ended, the key is
        // cleared, and the server logs the callId, the clientId and hangup.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(lastScript(activity).contains("\"jst-native-call-ended\""));
        assertNull(activity.nativeCallKey);
        Host.idleUntil(() -> server.ends().contains("call-id-0001 client-0001 hangup"));
    }

    @Test public void theServerEndingTheCallEndsItWithoutAnEndOfOurOwn() throws Exception {
        page.startCall(call("call-key-0002", "call-id-0002", "good-token", "audio"));
        runService();
        // The server ends the call with reason declined, which reaches the page.
        server.end("call-id-0002", "client-0002", "declined");
        Host.idleUntil(() -> activity.nativeCallKey == null);
        assertTrue(lastScript(activity).contains("\"reason\":\"declined\""));
        // The pause lets any end sent by the app arrive, yet only the server's one is recorded.
        Thread.sleep(500);
        assertEquals(1, server.ends().stream().filter(end -> end.startsWith("call-id-0002")).count());
    }

    @Test public void aTokenTheServerRefusesEndsTheSession() throws Exception {
        // The server refuses other-token, and the page is told the session ended.
        page.startCall(call("call-key-0003", "call-id-0003", "other-token", "audio"));
        runService();
        Host.idleUntil(() -> activity.nativeCallKey == null);
        assertTrue(lastScript(activity).contains("\"reason\":\"session-ended\""));
    }

    @Test public void startRulesAndAPulseForAnotherKey() throws Exception {
        // Without the microphone, or for video without the camera, the start is refused with an
        // error message.
        app().denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("请在应用内开始通话并允许麦克风", new JSONObject(page.startCall(
                call("call-key-0004", "call-id-0004", "good-token", "audio"))).getString("error"));
        app().grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("请在应用内允许摄像头后开始视频通话", new JSONObject(page.startCall(
                call("call-key-0004", "call-id-0004", "good-token", "video"))).getString("error"));

        // A second start with another key is refused, naming the call already held.
        page.startCall(call("call-key-0004", "call-id-0004", "good-token", "audio"));
        JSONObject second = new JSONObject(page.startCall(
                call("call-key-0005", "call-id-0005", "good-token", "audio")));
        assertFalse(second.getBoolean("ok"));
        assertEquals("call-key-0004", second.getString("callKey"));
        assertEquals("已有进行中的通话", second.getString("error"));

        runService();
        // A pulse reply for another key hangs up the held call: the key clears, the page gets
        // reason hangup, and the server logs it for call-id-0004.
        answerPulse("call-key-0005");
        assertNull(activity.nativeCallKey);
        assertTrue(lastScript(activity).contains("\"reason\":\"hangup\""));
        Host.idleUntil(() -> server.ends().contains("call-id-0004 client-0001 hangup"));
    }

    @Test public void turningTheScreenKeepsTheCall() throws Exception {
        page.startCall(call("call-key-0006", "call-id-0006", "good-token", "audio"));
        runService();
        answerPulse("call-key-0006");
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        // The activity is recreated, and controller.get() now returns the new instance, which
        // still holds the key.
        controller.configurationChange(turned);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(VoiceCallService.keeps(controller.get()));
        assertEquals("call-key-0006", controller.get().nativeCallKey);
        // Ends the call before @After stops the server.
        page.stopCall("call-key-0006");
    }

    @Test public void thePageGetsMicrophoneAndCameraOnlyWhenAndroidAllows() {
        String[] media = { PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE };
        String[][] answer = new String[1][];
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(Host.ENTRY); }
            @Override public String[] getResources() { return media; }
            @Override public void grant(String[] resources) { answer[0] = resources; }
            @Override public void deny() { answer[0] = new String[0]; }
        };
        String[] asked = { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA };
        // Asking for both resources makes the activity ask Android for RECORD_AUDIO and CAMERA.
        shadowOf(activity.web).getWebChromeClient().onPermissionRequest(request);
        assertArrayEquals(asked, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // With both granted, the page gets both resources.
        activity.onRequestPermissionsResult(1, asked, new int[] {
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        assertArrayEquals(media, answer[0]);

        shadowOf(activity.web).getWebChromeClient().onPermissionRequest(request);
        // With one denied, deny() runs and records an empty array.
        activity.onRequestPermissionsResult(1, asked, new int[] {
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        assertEquals(0, answer[0].length);
    }
}
