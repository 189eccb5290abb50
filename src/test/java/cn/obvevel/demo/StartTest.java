/*
 * Covers start-up: the privacy consent dialog, the identity check that follows it, the entry page
 * under the startup cover, and which URLs count as trusted. Host.gate writes OperatorGate's ready
 * flag directly because the identity check can't pass here, so each test picks whether the gate
 * starts open. Dialogs are read by title, since the newest AlertDialog is the one on screen.
 */
package cn.obvevel.demo;

import static cn.obvevel.demo.Host.ENTRY;
import static cn.obvevel.demo.Host.click;
import static cn.obvevel.demo.Host.dialog;
import static cn.obvevel.demo.Host.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start, privacy consent, the server identity check and the entry page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void consentStartsTheCheckWhichFailsHereAndOffersRetry() throws Exception {
        // With the gate closed, accepting consent records it and starts the check.
        Host.gate(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(title(dialog()).endsWith(" · 隐私与权限说明"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(PrivacyConsent.isAccepted(activity));

        // The check runs in the background, so the looper runs until its failure dialog appears.
        // By then no page has loaded and the gate stays closed.
        Host.idleUntil(() -> title(dialog()).startsWith("暂时无法连接"));
        AlertDialog failed = dialog();
        assertNull(activity.web.getUrl());
        assertFalse(OperatorGate.isReady());
        // Retry shows a new failure dialog, and its negative button finishes the activity.
        click(AlertDialog.BUTTON_POSITIVE);
        Host.idleUntil(() -> dialog() != failed && title(dialog()).startsWith("暂时无法连接"));
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        AlertDialog exited = dialog();
        // Consent is remembered, so a new activity skips the consent dialog and goes straight to
        // the check.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> dialog() != exited && title(dialog()).startsWith("暂时无法连接"));
        assertNull(again.web.getUrl());
    }

    @Test public void policyShowsTheAssetThenTheChoiceAndDeclineCloses() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The neutral button shows the full policy read from privacy-policy.txt, and that dialog's
        // positive button goes back to the consent dialog.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("完整隐私政策（本地）", title(dialog()));
        ScrollView scroll = (ScrollView) shadowOf(dialog()).getView();
        try (InputStream policy = activity.getAssets().open("privacy-policy.txt")) {
            assertEquals(new String(policy.readAllBytes(), StandardCharsets.UTF_8),
                    ((TextView) scroll.getChildAt(0)).getText().toString());
        }
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(title(dialog()).endsWith(" · 隐私与权限说明"));
        // Declining finishes the activity without recording consent.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(PrivacyConsent.isAccepted(activity));
    }

    @Test public void openGateLoadsTheEntryPageUnderTheCover() {
        Host.gate(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cover is hidden first, so the test proves that loading the entry page shows it
        // again.
        activity.startup.setVisibility(View.GONE);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ENTRY, activity.web.getUrl());
        assertEquals(View.VISIBLE, activity.startup.getVisibility());

        WebViewClient client = shadowOf(activity.web).getWebViewClient();
        // Page start sets trust for the entry URL, and page finish hides the cover.
        client.onPageStarted(activity.web, ENTRY, null);
        assertTrue(activity.trustedPage);
        client.onPageFinished(activity.web, ENTRY);
        assertEquals(View.GONE, activity.startup.getVisibility());
    }

    @Test public void onlyOfficialHttpsPagesAreTrusted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.trustedUrl(ENTRY));
        assertTrue(activity.trustedUrl("https://updates.example/"));
        // An explicit 443 passes; http, port 8443, user info, a longer host ending and null all
        // fail.
        assertTrue(activity.trustedUrl("https://chat-server.example:443/chat"));
        assertFalse(activity.trustedUrl("http://chat-server.example/"));
        assertFalse(activity.trustedUrl("https://chat-server.example:8443/"));
        assertFalse(activity.trustedUrl("https://user@chat-server.example/"));
        assertFalse(activity.trustedUrl("https://chat-server.example.evil/"));
        assertFalse(activity.trustedUrl(null));
    }
}
