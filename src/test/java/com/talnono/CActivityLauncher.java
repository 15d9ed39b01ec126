/*
 * Starts CActivity once under Robolectric with a fixed device id. It lets about three seconds of
 * network answers reach the main thread, then prints what a user would see: visible texts, any
 * open dialog and its buttons, the last toast and the screen it opened next. It asserts nothing;
 * the output is for reading by hand.
 */
package com.talnono;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part for CActivity in Robolectric (not run by the plain test command).
 * mvn -q test -Dtest=CActivityLauncher -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
 */
@RunWith(RobolectricTestRunner.class)
public class CActivityLauncher {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The id is set before the activity is built, so any request it sends while starting
        // carries this device value.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4680");
        CActivity activity = Robolectric.buildActivity(CActivity.class).setup().get();
        // 30 rounds of a 100 ms sleep plus idle. The sleep gives OkHttp's threads time to answer,
        // and idle runs the callbacks they posted to the main looper; without idle those callbacks
        // would stay queued.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== screen");
        printTexts(activity.getWindow().getDecorView());
        // The latest dialog may already be dismissed, so it is only printed while it is showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
                Button button = dialog.getButton(which);
                // Dialogs keep all three button slots, so hidden or absent ones are skipped.
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("[" + button.getText() + "]");
                }
            }
        }
        System.out.println("== last toast: " + ShadowToast.getTextOfLatestToast());
        // The intent is taken off the queue; null means nothing was started.
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("== next screen: " + (next == null ? null : next.getComponent().getClassName()
                + " " + next.getExtras()));
    }

    /**
     * Depth-first walk of the view tree. A Button is also a TextView, so it prints with its text
     * in brackets. isShown is false if the view or any ancestor is hidden.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println((view instanceof Button ? "[" : "") + ((TextView) view).getText()
                    + (view instanceof Button ? "]" : ""));
        }
        // Recursion also enters hidden groups, but their TextViews fail isShown and print nothing.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
