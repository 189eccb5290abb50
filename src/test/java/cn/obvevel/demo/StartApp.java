/*
 * Launches MainActivity without touching the gate or consent, then prints the latest dialog's
 * title, message and the labels of its negative, neutral and positive buttons; it asserts nothing.
 */
package cn.obvevel.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts MainActivity under Robolectric, as the launcher would, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        // setup runs create, start and resume, so the dialog read next is the one shown during
        // start-up.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(shadowOf(dialog).getTitle());
        System.out.println(shadowOf(dialog).getMessage());
        for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL,
                AlertDialog.BUTTON_POSITIVE }) {
            System.out.println("[" + dialog.getButton(button).getText() + "]");
        }
    }
}
