/*
 * Drives window.jstNative through the object the activity registered on its web view. It covers
 * the unread badge sent to a launcher badge provider and kept in preferences, the account calls
 * that only a trusted page may make, and the update prompt that ends in a browser intent. Launcher
 * records each change_badge call, so counts() lists the numbers sent, in order. Host.open opens
 * the gate and accepts consent first.
 */
package cn.obvevel.demo;

import static cn.obvevel.demo.Host.click;
import static cn.obvevel.demo.Host.dialog;
import static cn.obvevel.demo.Host.lastScript;
import static cn.obvevel.demo.Host.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** What the signed-in page asks through window.jstNative: launcher badge and browser update. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    /**
     * Sixty-four lowercase hex characters; the uppercase form is rejected below.
     */
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static final String DOWNLOAD =
            "https://updates.example/downloads/obvevel.apk";

    /** The Huawei launcher's badge provider, as the test's stand-in: records each count. */
    public static final class Launcher extends ContentProvider {
        /**
         * Static, so it spans tests; the badge test clears it before use.
         */
        static final List<Bundle> calls = new ArrayList<>();
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Only change_badge calls are recorded.
            if ("change_badge".equals(method)) calls.add(extras);
            return null;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static MainActivity.JstNative bridge(MainActivity activity) {
        return (MainActivity.JstNative) shadowOf(activity.web).getJavascriptInterface("jstNative");
    }

    private static List<Integer> counts() {
        List<Integer> counts = new ArrayList<>();
        for (Bundle call : Launcher.calls) counts.add(call.getInt("badgenumber"));
        return counts;
    }

    @Test public void theSignedInPageSetsTheLauncherBadge() {
        // With this manufacturer, AppBadge writes to the provider registered below; after the
        // switch to samsung, no further call reaches it.
        ShadowBuild.setManufacturer("HUAWEI");
        Launcher.calls.clear();
        // Resets AppBadge's static applied field so state from earlier tests doesn't carry in.
        ReflectionHelpers.setStaticField(AppBadge.class, "applied", -1);
        Robolectric.setupContentProvider(Launcher.class, "com.huawei.android.launcher.settings");
        ActivityController<MainActivity> controller = Host.open(Host.ENTRY);
        MainActivity.JstNative page = bridge(controller.get());

        // Trace: 5 comes before any account is set and 9 names another owner, so both are dropped,
        // as is -1. Only 3 and 7 for the signed-in owner reach the launcher.
        page.setUnreadCount(5, "alice");
        page.setAccount("alice", "token-1");
        page.setUnreadCount(3, "alice");
        page.setUnreadCount(7, "alice");
        page.setUnreadCount(9, "bob");
        page.setUnreadCount(-1, "alice");
        assertEquals(List.of(3, 7), counts());
        assertEquals("com.example.mobile", Launcher.calls.get(0).getString("package"));
        assertEquals(MainActivity.class.getName(), Launcher.calls.get(0).getString("class"));

        // Resuming applies the last count, 7, again.
        controller.pause().resume();
        assertEquals(List.of(3, 7, 7), counts());

        // Signing out sends 0 and removes both the stored count and the token.
        page.signOut();
        assertEquals(List.of(3, 7, 7, 0), counts());
        assertFalse(MessageService.prefs(controller.get()).contains("unreadCount"));
        assertFalse(MessageService.prefs(controller.get()).contains("token"));

        // Here the count is only stored in preferences, and the launcher still has four calls.
        ShadowBuild.setManufacturer("samsung");
        page.setAccount("alice", "token-1");
        page.setUnreadCount(4, "alice");
        assertEquals(4, MessageService.prefs(controller.get()).getInt("unreadCount", -1));
        assertEquals(4, counts().size());
    }

    @Test public void accountCallsFromAnUntrustedPageAreIgnored() {
        // Host.open loads this untrusted URL after the entry page, so trustedPage is false by the
        // time the bridge is called.
        MainActivity activity = Host.open("https://elsewhere.example/").get();
        assertFalse(activity.trustedPage);
        bridge(activity).setAccount("mallory", "token-2");
        assertFalse(MessageService.prefs(activity).contains("owner"));
    }

    /**
     * The first request opens a confirmation dialog and tells the page it is confirming.
     */
    @Test public void theUpdatePageOpensTheCheckedLinkInTheBrowserAfterConfirmation() {
        MainActivity activity = Host.open("https://updates.example/").get();
        MainActivity.JstNative page = bridge(activity);
        page.requestUpdate(DOWNLOAD, SHA, 2);
        AlertDialog confirmation = dialog();
        assertTrue(title(confirmation).startsWith("通过浏览器更新"));
        assertTrue(lastScript(activity).contains("\"confirming\""));

        // A second request while the dialog is open reuses it and asks the page to deal with the
        // open dialog first.
        page.requestUpdate(DOWNLOAD, SHA, 2);
        assertSame(confirmation, dialog());
        assertTrue(lastScript(activity).contains("请先处理当前更新确认窗口"));

        // Confirming starts a browsable ACTION_VIEW intent on the update host whose path ends in
        // the hash plus .apk, and it reports progress through window.jstUpdateProgress.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://updates.example/"));
        assertTrue(browser.getDataString().endsWith("/" + SHA + ".apk"));
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(lastScript(activity).startsWith("(function(){var f=window.jstUpdateProgress;"));
        assertTrue(lastScript(activity).contains("已转到浏览器"));
    }

    @Test public void invalidOrCancelledUpdatesOpenNoBrowser() {
        ActivityController<MainActivity> controller = Host.open("https://updates.example/");
        MainActivity activity = controller.get();
        MainActivity.JstNative page = bridge(activity);
        AlertDialog consent = dialog();
        // Code 1 is refused with an invalid-update message. An uppercase hash opens no dialog, so
        // the consent dialog is still the latest.
        page.requestUpdate(DOWNLOAD, SHA, 1);
        assertTrue(lastScript(activity).contains("更新信息无效"));
        page.requestUpdate(DOWNLOAD, SHA.toUpperCase(), 2);
        assertSame(consent, dialog());

        page.requestUpdate(DOWNLOAD, SHA, 2);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(lastScript(activity).contains("已取消更新"));

        page.requestUpdate(DOWNLOAD, SHA, 2);
        // Stopping with the dialog open runs BrowserUpdate.cancel, which tells the page to check
        // again later, and no browser is started.
        controller.pause().stop();
        assertTrue(lastScript(activity).contains("后重新检查"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
