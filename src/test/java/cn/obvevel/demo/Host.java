package cn.obvevel.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Does the host's part for the tests: launches the activity, answers dialogs, runs the looper. */
final class Host {
    static final String ENTRY = "https://chat-server.example/";

    private Host() { }

    /** The identity check can't pass here, so tests that need the gate open set it themselves. */
    static void gate(boolean open) {
        ReflectionHelpers.setStaticField(OperatorGate.class, "ready", open);
    }

    /** Gate open, consent given, and {@code url} loaded with its page callbacks. */
    static ActivityController<MainActivity> open(String url) {
        gate(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(activity.web).performSuccessfulPageLoadClientCallbacks();
        click(AlertDialog.BUTTON_POSITIVE);
        if (!url.equals(activity.web.getUrl())) activity.web.loadUrl(url);
        idle();
        return controller;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static String lastScript(MainActivity activity) {
        return shadowOf(activity.web).getLastEvaluatedJavascript();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until background work has made {@code done} true. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
