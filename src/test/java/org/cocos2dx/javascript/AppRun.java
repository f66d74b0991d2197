/*
 * Manual run rather than an assertion test. It starts PlatformServer on a free port, points
 * tapsdk.http.baseUrl at it, launches AppActivity and prints the consent dialog's title, text and
 * buttons, each line under a bracketed tag. It then taps agree and grants every requested
 * permission. After letting startup requests finish, it shows a reward ad and prints the result.
 * Koin is stopped and the server shut down in finally, so a failure partway through leaves neither
 * running.
 */
package org.cocos2dx.javascript;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.PlatformServer;

/**
 * Starts the app under Robolectric, with the platform's server stand-in running and
 * tapsdk.http.baseUrl pointing at it, and prints what the screen shows. Run it with
 * mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        // Port 0 lets the system choose a port; the bound port is read back from the server's
        // address.
        HttpServer server = PlatformServer.INSTANCE.start(0);
        System.setProperty("tapsdk.http.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("[dialog] " + ((TextView) shadowOf(dialog).getCustomTitleView()).getText());
            System.out.println("[text]   " + ((TextView) shadowOf(dialog).getView()).getText());
            System.out.println("[button] " + dialog.getButton(BUTTON_POSITIVE).getText() + " | " + dialog.getButton(BUTTON_NEGATIVE).getText());

            System.out.println("[tap]    " + dialog.getButton(BUTTON_POSITIVE).getText());
            dialog.getButton(BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            System.out.println("[ask]    " + Arrays.toString(permissions));
            // One granted entry for each permission the activity asked for, reported back under
            // its request code 100.
            int[] granted = new int[permissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(100, permissions, granted);
            shadowOf(Looper.getMainLooper()).idle();
            // Gives background startup work, such as HTTP calls to the server, time to finish and
            // post back before the looper is drained again.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();

            AdsHelper.getInstance().showVideoAd(result -> System.out.println("[reward] " + result));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            GlobalContext.INSTANCE.stopKoin();
            server.stop(0);
        }
    }
}
