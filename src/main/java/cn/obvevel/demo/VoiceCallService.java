/*
 * Keeps one voice or video call alive as a foreground service while the app's page is in the
 * background. MainActivity calls start() with a JSON request, which validates it, records it as
 * the single static Session under LOCK and launches the service. onStartCommand adopts that
 * session: it posts an ongoing notification with a hang-up action, holds a timed partial wake
 * lock, and runs two loops. One is a 2-second main-thread pulse that asks the page for its state;
 * the other is a 5-second worker thread that polls the server. Every exit path goes through
 * terminate(), which ends the session once and then posts finish() to tear the service down.
 */
package cn.obvevel.demo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public final class VoiceCallService extends Service {
    /**
     * Used as the foreground notification id and also as the request code of the notification's
     * open-app PendingIntent.
     */
    static final int NOTIFICATION_ID = 4201;
    private static final String CHANNEL = "jst-voice-call-v2";
    private static final String HANGUP = "com.example.mobile.END_VOICE_CALL";
    /**
     * This limit serves two purposes: the page-pulse gap allowed before media first connects, and
     * the heartbeat's wait for a callId, counted from session creation.
     */
    private static final long CONNECT_EVIDENCE_TIMEOUT_MS = 45000;
    private static final long MEDIA_EVIDENCE_TIMEOUT_MS = 300000;
    /**
     * The heartbeat sends mediaConnected=1 only if the page reported connected media within this
     * window.
     */
    private static final long MEDIA_REPORT_FRESH_MS = 10000;
    /**
     * Guards running, current and the ended transition inside terminate, because start() runs on
     * the activity's side while the service and worker threads read the same statics.
     */
    private static final Object LOCK = new Object();

    /**
     * Set in onCreate and cleared in onDestroy only if still this instance, so static helpers can
     * reach the live service's handler.
     */
    private static VoiceCallService running;
    /**
     * At most one call exists process-wide; start() refuses a second live one, and terminate()
     * clears this field.
     */
    private static Session current;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Thread worker;
    private PowerManager.WakeLock wake;
    /**
     * The session this instance adopted; finish() acts only while it still matches, so a late
     * finish posted for an older session does nothing.
     */
    private Session owned;
    /**
     * Holds the latest start id, so stopSelfResult stops the service only when no newer start
     * command has arrived.
     */
    private int serviceStartId;

    /**
     * Runs on the main thread every 2 s, and only for the owned session. It ends the call when the
     * evidence timeout passes or the page is gone or no longer trusted. It renews the wake lock,
     * then asks the activity for its state. An unparsable reply is ignored, so that tick adds no
     * evidence.
     */
    private final Runnable pulse = new Runnable() {
        @Override
        public void run() {
            Session session = owned;
            if (session == null || session.ended) return;
            if (mediaEvidenceExpired(session)) {
                terminate(session, "failed", "通话媒体长时间未响应，通话已结束", true);
                return;
            }
            MainActivity activity = session.activity.get();
            if (activity == null || activity.isDestroyed() || !activity.trustedPage) {
                terminate(session, "hangup", "通话页面已关闭", true);
                return;
            }
            // The lock is not reference-counted, so each tick only re-arms the 60 s timeout; if
            // the pulses stop, the lock lapses within a minute.
            if (wake != null) wake.acquire(60_000);
            activity.callServicePulse(session.key, raw -> {
                // The reply can arrive after the call ended; such late replies are dropped.
                if (session.ended) return;
                try { receivePulse(session, new JSONObject(raw)); } catch (Exception ignored) { }
            });
            handler.postDelayed(this, 2_000);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        synchronized (LOCK) { running = this; }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        serviceStartId = startId;
        Session session;
        synchronized (LOCK) { session = current; }
        // A hang-up action ends the call only when its callKey matches the current session, so a
        // stale notification from an earlier call has no effect.
        if (intent != null && HANGUP.equals(intent.getAction())) {
            if (session != null && session.key.equals(intent.getStringExtra("callKey"))) {
                terminate(session, "hangup", "通话已结束", true);
            }
            if (owned == null) stopSelf();
            return START_NOT_STICKY;
        }
        if (session == null || session.ended) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start for the session already owned is a no-op.
        if (owned == session) return START_NOT_STICKY;
        // If the service already owns a different live session, the incoming one is failed and the
        // existing call keeps running.
        if (owned != null && !owned.ended) {
            terminate(session, "failed", "后台通话状态冲突，请重试", true);
            return START_NOT_STICKY;
        }
        // The owned session has ended, but its posted finish() has not run yet. Its pulse, worker
        // and wake lock are stopped here before the new session is adopted; the pending finish()
        // then sees a different owner and returns.
        if (owned != null) {
            handler.removeCallbacks(pulse);
            if (worker != null) worker.interrupt();
            if (wake != null && wake.isHeld()) wake.release();
        }
        owned = session;
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL, "通话", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
            // startForegroundService in start() requires this call soon after; the declared types
            // depend on whether the call is video.
            startForeground(NOTIFICATION_ID, notification(session), foregroundTypes(session.video()));
            wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":voice-call");
            wake.setReferenceCounted(false);
            wake.acquire(60_000);
            // Flips result() from starting to active and allows refreshNotification to update the
            // notification.
            session.ready = true;
            event(session, "jst-native-call-service", new JSONObject(result(true, session, null)));
            handler.post(pulse);
            worker = new Thread(() -> heartbeat(session), "jst-call-heartbeat");
            worker.start();
        } catch (Exception ignored) {
            MainActivity activity = session.activity.get();
            if (activity != null && activity.trustedPage && activity.foreground && !session.ready) {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("callKey", session.key);
                    payload.put("ok", false);
                    payload.put("active", false);
                    payload.put("starting", false);
                    payload.put("cameraActive", false);
                    payload.put("mediaType", session.mediaType);
                    payload.put("videoSupported", true);
                    payload.put("error", "无法保持后台通话，请检查应用权限后重试");
                    event(session, "jst-native-call-service", payload);
                } catch (Exception ignore) { }
                terminate(session, null, null, false);
                return START_NOT_STICKY;
            }
            terminate(session, "failed", "无法保持后台通话，请检查应用权限后重试", true);
        }
        return START_NOT_STICKY;
    }

    /**
     * The content intent reopens MainActivity with the call key. The hang-up intent targets this
     * service and carries a per-call data URI and a request code hashed from the key, so
     * PendingIntents of different calls are not merged. The title falls back to a default label
     * when the name is empty. The chronometer counts from connectedAt, which is wall-clock
     * milliseconds.
     */
    private Notification notification(Session session) {
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION_ID,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("voiceCallReturn", session.key),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent end = PendingIntent.getService(this, session.key.hashCode(),
                new Intent(this, VoiceCallService.class).setAction(HANGUP)
                        .setData(Uri.parse("jst-call://end/" + session.key))
                        .putExtra("callKey", session.key),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(session.name.isEmpty() ? "示例" + session.label() : session.name)
                .setContentText((session.connectedAt > 0 ? session.label() + "中" : "正在建立" + session.label())
                        + " · 点击返回")
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "挂断", end).build());
        if (session.connectedAt > 0) builder.setWhen(session.connectedAt).setUsesChronometer(true);
        else builder.setShowWhen(false);
        return builder.build();
    }

    /**
     * Called through the handler after start() updates the session, for example once connectedAt
     * arrives, so the text switches from establishing to in-call.
     */
    private void refreshNotification(Session session) {
        if (owned != session || session.ended || !session.ready) return;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification(session));
    }

    // Until media has connected once, page pulses are the evidence; afterwards, media reports are.
    private static boolean mediaEvidenceExpired(Session session) {
        // Both evidence timestamps start at session creation. A call whose page never sends an
        // accepted pulse therefore fails 45 000 ms after start. Once media has connected, 300 000
        // ms without a connected report ends it.
        long allowed = session.everMediaConnected
                ? MEDIA_EVIDENCE_TIMEOUT_MS : CONNECT_EVIDENCE_TIMEOUT_MS;
        long evidence = session.everMediaConnected
                ? session.lastMediaEvidence : session.lastPageEvidence;
        return SystemClock.elapsedRealtime() - evidence >= allowed;
    }

    /**
     * Example: a connected report from 12 s ago is stale, so the next poll omits mediaConnected
     * even though mediaConnected is still true.
     */
    private static boolean mediaReportFresh(Session session) {
        return session.mediaConnected
                && SystemClock.elapsedRealtime() - session.lastMediaEvidence <= MEDIA_REPORT_FRESH_MS;
    }

    /**
     * The checks run in order. A wrong key, an inactive page or no live media is treated as
     * hang-up; a closed or failed connectionState counts as failure; anything else counts as page
     * evidence. mediaConnected is recomputed on every pulse, but everMediaConnected never resets.
     * A page that stays up with disconnected media therefore hits the 5-minute media timeout
     * instead of the 45 s one.
     */
    private static void receivePulse(Session session, JSONObject pulse) {
        if (session.ended) return;
        if (!session.key.equals(pulse.optString("callKey"))
                || !pulse.optBoolean("active") || !pulse.optBoolean("mediaLive")) {
            terminate(session, "hangup", "通话已结束", true);
            return;
        }
        String state = pulse.optString("connectionState");
        if ("closed".equals(state) || "failed".equals(state)) {
            terminate(session, "failed", "通话连接已结束", true);
            return;
        }
        session.lastPageEvidence = SystemClock.elapsedRealtime();
        session.mediaConnected = "connected".equals(state) && pulse.optBoolean("connected");
        if (session.mediaConnected) {
            session.everMediaConnected = true;
            session.lastMediaEvidence = session.lastPageEvidence;
        }
    }

    /**
     * Runs on its own thread until the session ends or the thread is interrupted. Without a callId
     * it only enforces the 45 s connect limit. With a callId it polls the server state and ends
     * the call when the server reports none, elsewhere or ended. Network, HTTP and JSON errors are
     * swallowed and retried after the next 5 s sleep.
     */
    private void heartbeat(Session session) {
        while (!session.ended && !Thread.currentThread().isInterrupted()) {
            if (mediaEvidenceExpired(session)) {
                terminate(session, "failed", "通话媒体长时间未响应，通话已结束", true);
                return;
            }
            try {
                if (session.callId.isEmpty()) {
                    if (SystemClock.elapsedRealtime() - session.started > CONNECT_EVIDENCE_TIMEOUT_MS) {
                        terminate(session, "failed", "呼叫超时，通话已结束", true);
                        return;
                    }
                } else {
                    JSONObject response = request(session, "state?clientId="
                            + URLEncoder.encode(session.clientId, "UTF-8") + "&callId="
                            + URLEncoder.encode(session.callId, "UTF-8") + "&after=0"
                            + (mediaReportFresh(session) ? "&mediaConnected=1" : ""), null, true);
                    // terminate() may have run during the request, disconnecting the tracked
                    // connection and causing the exception path, or may simply have finished
                    // first.
                    if (session.ended) return;
                    JSONObject call = response.optJSONObject("call");
                    if (call == null || call.optBoolean("elsewhere")
                            || "ended".equals(call.optString("status"))) {
                        // The server already knows the call ended, so no release request is sent;
                        // a missing reason becomes hangup.
                        terminate(session, call == null ? "hangup" : call.optString("reason", "hangup"),
                                "通话已结束", false);
                        return;
                    }
                }
            } catch (Unauthorized ignored) {
                // A 401 or 403 from the server means the login no longer holds; the call ends
                // without a release request.
                terminate(session, "session-ended", "登录状态已变化，通话已结束", false);
                return;
            } catch (Exception ignored) { }
            try { Thread.sleep(5_000); } catch (InterruptedException ignored) { return; }
        }
    }

    /**
     * Issues one HTTP call against the voice-call API with the session's bearer token. With track
     * set, the connection is stored on the session so terminate() can disconnect it and unblock a
     * pending poll. Redirects are not followed and both timeouts are 8 s. A non-null body makes it
     * a fixed-length JSON POST. 401 and 403 raise Unauthorized, and any other non-200 status
     * raises IOException.
     */
    private static JSONObject request(Session session, String path, JSONObject body, boolean track)
            throws Exception {
        URL url = new URL("https://voice.example/api/v1/voice-calls/" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (track) session.connection = connection;
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setRequestProperty("Authorization", "Bearer " + session.token);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] data = body.toString().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                    || status == HttpURLConnection.HTTP_FORBIDDEN) throw new Unauthorized();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                    // The size is checked after each chunk of at most 8192 bytes, so reading stops
                    // once the buffer passes 524 288 bytes.
                    if (buffer.size() > 512 * 1024) throw new IOException("Response too large");
                }
            }
            return new JSONObject(buffer.toString("UTF-8"));
        } finally {
            // Clears the tracked connection only if no newer request replaced it.
            if (track && session.connection == connection) session.connection = null;
            connection.disconnect();
        }
    }

    /**
     * Runs on the main thread, posted by terminate(). It stops both loops, releases the wake lock,
     * removes the notification and stops the service unless a newer start arrived.
     */
    private void finish(Session session) {
        if (owned != session) return;
        handler.removeCallbacks(pulse);
        if (worker != null) worker.interrupt();
        worker = null;
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
        owned = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelfResult(serviceStartId);
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away ends the call as a hang-up and sends the server release.
        if (owned != null) terminate(owned, "hangup", "应用已关闭，通话已结束", true);
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        Session session = owned;
        // The finish() that terminate posts is removed by the next line, which is why the worker
        // and wake lock are cleaned up inline here.
        if (session != null && !session.ended) terminate(session, "failed", "后台通话服务已停止", true);
        handler.removeCallbacksAndMessages(null);
        if (worker != null) worker.interrupt();
        if (wake != null && wake.isHeld()) wake.release();
        synchronized (LOCK) { if (running == this) running = null; }
        super.onDestroy();
    }

    /**
     * The raw request must be at most 4096 chars from a trusted page. If a call is live, the
     * request must come from the same activity with the same callKey, token, owner and clientId;
     * it then updates that session and refreshes the notification. A new call requires a
     * foreground, non-finishing activity with microphone permission, plus camera permission for
     * video. Any exception yields a generic failure.
     */
    static String start(MainActivity activity, String raw) {
        Session started = null;
        try {
            if (raw == null || raw.length() > 4096 || !activity.trustedPage) throw new IllegalArgumentException();
            JSONObject request = new JSONObject(raw);
            synchronized (LOCK) {
                if (current != null && !current.ended) {
                    if (current.activity.get() != activity || !current.key.equals(request.optString("callKey"))
                            || !current.token.equals(request.optString("token"))
                            || !current.owner.equals(request.optString("owner"))
                            || !current.clientId.equals(request.optString("clientId"))) {
                        return result(false, current, "已有进行中的通话");
                    }
                    // Throws if the media type changes or a known callId differs, which falls
                    // through to the generic failure while leaving the live call untouched.
                    current.update(request);
                    Session session = current;
                    VoiceCallService service = running;
                    if (service != null) service.handler.post(() -> service.refreshNotification(session));
                    return result(true, session, null);
                }
                if (!activity.foreground || activity.isFinishing() || activity.isDestroyed()
                        || activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    return result(false, null, "请在应用内开始通话并允许麦克风");
                }
                if ("video".equals(mediaType(request))
                        && activity.checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    return result(false, null, "请在应用内允许摄像头后开始视频通话");
                }
                started = new Session(activity, request);
                current = started;
                activity.nativeCallKey = started.key;
            }
            // Called outside LOCK; the service picks the session up from current in
            // onStartCommand.
            activity.startForegroundService(new Intent(activity, VoiceCallService.class));
            return result(true, started, null);
        } catch (Exception ignored) { }
        // started is non-null only when a new session was created. An example is
        // startForegroundService throwing; that half-started session is then ended quietly.
        if (started != null && started.activity.get() == activity && !started.ready) {
            terminate(started, null, null, false);
        }
        return result(false, null, "无法开启后台通话，请返回应用重试");
    }

    static String state(MainActivity activity) {
        synchronized (LOCK) {
            // Another activity sees no session, only the base flags.
            return result(true, current != null && current.activity.get() == activity ? current : null, null);
        }
    }

    static boolean keeps(MainActivity activity) {
        synchronized (LOCK) {
            // Also true while the call is still starting, before onStartCommand has run.
            return current != null && !current.ended && current.activity.get() == activity;
        }
    }

    static boolean keepsVideo(MainActivity activity) {
        synchronized (LOCK) {
            // Also requires the service to have started, the call to be video, and the activity's
            // recorded call key to match.
            return current != null && current.ready && current.video() && !current.ended
                    && current.activity.get() == activity && current.key.equals(activity.nativeCallKey);
        }
    }

    static void stop(MainActivity activity, String key) {
        Session session;
        synchronized (LOCK) {
            session = current;
            if (session == null || session.activity.get() != activity || !session.key.equals(key)) return;
        }
        // A page-initiated end: no ended event and no server release.
        terminate(session, null, null, false);
    }

    static void closeHost(MainActivity activity, String error) {
        Session session;
        synchronized (LOCK) {
            session = current;
            if (session == null || session.activity.get() != activity) return;
        }
        // Ends the activity's call whatever its key, with an ended event and a server release.
        terminate(session, "hangup", error, true);
    }

    /**
     * Builds the status JSON returned to the page. A session not yet adopted reports starting=true
     * and active=false. After terminate, both are false. If building the JSON throws, a fixed
     * minimal failure string is returned.
     */
    private static String result(boolean ok, Session session, String error) {
        try {
            JSONObject result = new JSONObject();
            result.put("ok", ok);
            result.put("supported", true);
            result.put("videoSupported", true);
            result.put("active", session != null && session.ready && !session.ended);
            result.put("starting", session != null && !session.ready && !session.ended);
            result.put("cameraActive", session != null && session.video()
                    && session.ready && !session.ended);
            if (session != null) {
                result.put("callKey", session.key);
                result.put("mediaType", session.mediaType);
            }
            if (error != null) result.put("error", error);
            return result.toString();
        } catch (Exception ignored) {
            return "{\"ok\":false,\"active\":false,\"supported\":true}";
        }
    }

    private static void event(Session session, String name, JSONObject payload) {
        MainActivity activity = session.activity.get();
        // Delivered on the UI thread; dropped if the activity has been collected.
        if (activity != null) activity.runOnUiThread(() -> activity.callServiceEvent(session.key, name, payload));
    }

    /**
     * Only the first call for a session acts; later ones return at the ended check. It clears
     * current and finds the service only if the running instance owns this session. It disconnects
     * any tracked poll, then sends an ended event only when a reason is given. The page is always
     * told the call was released if it is still alive. A server end request is sent only when
     * release is set and a callId is known.
     */
    private static void terminate(Session session, String reason, String message, boolean release) {
        VoiceCallService service = null;
        synchronized (LOCK) {
            if (session.ended) return;
            session.ended = true;
            if (current == session) current = null;
            if (running != null && running.owned == session) service = running;
        }
        HttpURLConnection connection = session.connection;
        if (connection != null) connection.disconnect();
        if (reason != null) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("callKey", session.key);
                payload.put("reason", reason);
                payload.put("message", message == null ? "通话已结束" : message);
                event(session, "jst-native-call-ended", payload);
            } catch (Exception ignored) { }
        }
        MainActivity activity = session.activity.get();
        if (activity != null) activity.runOnUiThread(() -> activity.callServiceReleased(session.key));
        if (release && session.callId != null && !session.callId.isEmpty()) {
            new Thread(() -> {
                try {
                    JSONObject body = new JSONObject();
                    body.put("callId", session.callId);
                    body.put("clientId", session.clientId);
                    // The server only receives hangup or failed; for example, a reason of
                    // session-ended would be sent as failed.
                    body.put("reason", "hangup".equals(reason) ? "hangup" : "failed");
                    request(session, "end", body, false);
                } catch (Exception ignored) { }
            }, "jst-call-end").start();
        }
        if (service != null) {
            VoiceCallService target = service;
            // finish() touches the handler's callbacks, worker and wake lock, so it is run on the
            // main thread.
            target.handler.post(() -> target.finish(session));
        }
    }

    private static int foregroundTypes(boolean video) {
        // Below Android R only the media-playback type is used; from R on, microphone is always
        // included and camera is added for video.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
        return video
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    private static String mediaType(JSONObject request) {
        // A missing mediaType defaults to audio; any value other than audio or video throws.
        String value = request.optString("mediaType", "audio");
        if ("audio".equals(value) || "video".equals(value)) return value;
        throw new IllegalArgumentException();
    }

    /**
     * Identity fields are fixed at creation, and start() compares them before allowing an update.
     * The mutable fields are volatile because the main thread, the worker and the end thread all
     * read or write them.
     */
    private static final class Session {
        final WeakReference<MainActivity> activity;
        final String key, clientId, token, owner, mediaType;
        final long started = SystemClock.elapsedRealtime();
        volatile String callId, name;
        volatile long connectedAt, lastPageEvidence = started, lastMediaEvidence = started;
        volatile boolean mediaConnected;
        volatile boolean everMediaConnected;
        volatile boolean ready, ended;
        volatile HttpURLConnection connection;

        /**
         * key and clientId must pass identifier(). The token must be non-empty, at most 1024 chars
         * and free of CR or LF, because it goes into a request header. owner must be 1 to 100
         * chars.
         */
        Session(MainActivity activity, JSONObject request) throws Exception {
            key = identifier(request.getString("callKey"));
            clientId = identifier(request.getString("clientId"));
            token = request.getString("token");
            owner = request.getString("owner");
            mediaType = VoiceCallService.mediaType(request);
            if (token.isEmpty() || token.length() > 1024 || token.matches("(?s).*[\\r\\n].*")
                    || owner.isEmpty() || owner.length() > 100) {
                throw new IllegalArgumentException();
            }
            this.activity = new WeakReference<>(activity);
            update(request);
        }

        /**
         * Once a non-empty callId is stored, every update must repeat it; even an empty callId
         * then throws. The name defaults to the media label and is cut to 80 chars.
         */
        void update(JSONObject request) throws Exception {
            if (!mediaType.equals(VoiceCallService.mediaType(request))) {
                throw new IllegalArgumentException();
            }
            String nextCallId = request.optString("callId", "");
            if (!nextCallId.isEmpty()) identifier(nextCallId);
            if (callId != null && !callId.isEmpty() && !callId.equals(nextCallId)) {
                throw new IllegalArgumentException();
            }
            callId = nextCallId;
            name = request.optString("name", label());
            if (name.length() > 80) name = name.substring(0, 80);
            long nextConnectedAt = request.optLong("connectedAt", 0);
            // Accepted only if positive and at most 10 s ahead of the wall clock; otherwise the
            // previous value stays, so a request without connectedAt keeps it.
            if (nextConnectedAt > 0 && nextConnectedAt <= System.currentTimeMillis() + 10_000) {
                connectedAt = nextConnectedAt;
            }
        }

        boolean video() {
            return "video".equals(mediaType);
        }

        String label() {
            return video() ? "视频通话" : "语音通话";
        }
    }

    private static String identifier(String value) {
        // Accepts 8 to 100 letters, digits, underscores or hyphens; for example, a 3-char value
        // throws.
        if (value == null || !value.matches("[A-Za-z0-9_-]{8,100}")) throw new IllegalArgumentException();
        return value;
    }

    /**
     * Lets heartbeat tell a 401 or 403 apart from other request failures, which are retried.
     */
    private static final class Unauthorized extends Exception { }
}
