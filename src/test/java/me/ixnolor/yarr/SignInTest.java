/*
 * Drives the sign-in screen through its real widgets and then checks the screen, the stored
 * preferences and the next started activity. attempt fills the e-mail and password fields and taps
 * the button; signIn does that on the screen Start.launch ends on and then calls settle(), so the
 * checks see the finished outcome rather than a request still under way. The four tests cover a
 * correct password, turning the screen mid-attempt and then leaving it, a wrong password, and an
 * empty field or no network.
 */
package me.ixnolor.yarr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;

import me.ixnolor.yarr.activity.FeedActivity;
import me.ixnolor.yarr.activity.LoginActivity;

public class SignInTest extends AppTestCase {

    /**
     * Returns the same activity so the call can be wrapped, as rotate(attempt(...)) does; it only
     * taps the button, so the outcome is read after a later settle().
     */
    private static LoginActivity attempt(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.activity_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_password)).setText(password);
        login.findViewById(R.id.activity_login_button).performClick();
        return login;
    }

    private LoginActivity signIn(String email, String password) throws Exception {
        // The cast holds only while the app starts signed out, so that launch ends on
        // LoginActivity, as StartTest checks.
        LoginActivity login = attempt((LoginActivity) Start.launch(), email, password);
        settle();
        return login;
    }

    @Test
    public void goodPasswordStoresCredentialsAndOpensFeedScreen() throws Exception {
        LoginActivity login = signIn(EMAIL, PASSWORD);

        assertTrue(login.isFinishing());
        assertTrue(SharedPreferencesManager.getValue("logged_in", false));
        assertEquals(PASSWORD, SharedPreferencesManager.getValue("password", ""));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void attemptOutlivesTurningTheScreenAndEndsQuietlyWhenLeft() throws Exception {
        // rotate runs after the button is tapped but before settle(), so the sign-in started on
        // the old screen must still finish and be seen on the activity rotate returns.
        LoginActivity login = rotate(attempt((LoginActivity) Start.launch(), EMAIL, PASSWORD));
        settle();
        assertTrue(login.isFinishing());
        assertEquals(EMAIL, SharedPreferencesManager.getValue("email", ""));
        assertEquals(PASSWORD, SharedPreferencesManager.getValue("password", ""));

        // A second attempt on a new sign-in screen, which leave takes away before settle() runs.
        leave(attempt(open(LoginActivity.class, new Intent(app, LoginActivity.class)), EMAIL, PASSWORD));
        settle();
        // The default is true, so this passes only when false is actually stored, not when the key
        // is absent.
        assertFalse(SharedPreferencesManager.getValue("logged_in", true));
    }

    @Test
    public void wrongPasswordShowsSnackbarAndStaysSignedOut() throws Exception {
        LoginActivity login = signIn(EMAIL, "wrong");

        assertFalse(login.isFinishing());
        assertFalse(SharedPreferencesManager.getValue("logged_in", false));
        assertEquals(login.getString(R.string.error_incorrect_email_password), snackbar(login));
    }

    @Test
    public void emptyFieldOrNoNetworkSendsNothing() throws Exception {
        // With the password empty, the field shows the required error and no snackbar appears, so
        // the form is rejected before anything is sent.
        LoginActivity login = signIn(EMAIL, "");

        EditText password = (EditText) login.findViewById(R.id.activity_login_password);
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
        assertNull(snackbar(login));

        // The e-mail stays filled and only the password and the network change before the second
        // tap, so the no-network snackbar and the unchanged logged_in flag come from the missing
        // connection alone.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        password.setText(PASSWORD);
        login.findViewById(R.id.activity_login_button).performClick();
        settle();

        assertEquals(login.getString(R.string.error_no_network), snackbar(login));
        assertFalse(SharedPreferencesManager.getValue("logged_in", false));
    }
}
