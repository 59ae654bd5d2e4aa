/*
 * Checks that Start.launch ends on LoginActivity and that Start.describe's text of that screen
 * contains the sign-in title and both field labels.
 */
package me.ixnolor.yarr;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import me.ixnolor.yarr.activity.LoginActivity;

public class StartTest extends AppTestCase {

    @Test
    public void signedOutStartLandsOnSignIn() throws Exception {
        Activity screen = Start.launch();

        assertTrue(screen instanceof LoginActivity);
        String shown = Start.describe(screen);
        assertTrue(shown, shown.contains("Sign in") && shown.contains("E-mail") && shown.contains("Password"));
    }
}
