package me.ixnolor.yarr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feedbin.FeedbinServer;

/**
 * Starts the app under Robolectric, its Android host: the Feedbin stand-in with the account
 * -Dyarr.account=EMAIL:PASSWORD (reader@example.com:secret when not given), the app pointed at it,
 * then DefaultApplication from the manifest and the manifest's launcher activity, following where
 * it leads; prints what that screen shows. Run it with
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String[] account = System.getProperty("yarr.account", "reader@example.com:secret").split(":", 2);
        FeedbinServer server = new FeedbinServer(account[0], account[1]);
        System.setProperty("yarr.api", server.apiUrl());
        System.setProperty("yarr.icons", server.iconsUrl());
        try {
            System.out.println("Feedbin stand-in at " + server.apiUrl() + " for " + account[0]);
            System.out.println(describe(launch()));
        } finally {
            server.stop();
        }
    }

    /**
     * Starts the launcher activity by its intent and, while a screen finishes at once, the one it
     * started instead.
     */
    static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity;
        do {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            activity = AppTestCase.open(type, intent);
            intent = shadowOf(app).getNextStartedActivity();
        } while (activity.isFinishing() && intent != null);
        return activity;
    }

    static String describe(Activity activity) {
        return "Screen: " + activity.getClass().getSimpleName() + " \u2014 " + activity.getTitle() + "\n"
                + AppTestCase.texts(activity.getWindow().getDecorView());
    }
}
