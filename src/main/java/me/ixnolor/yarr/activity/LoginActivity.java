package me.ixnolor.yarr.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import me.ixnolor.yarr.R;
import me.ixnolor.yarr.SharedPreferencesManager;
import me.ixnolor.yarr.fragment.LoginFragment;

/**
 * Activity for logging in.
 */
public class LoginActivity extends AppCompatActivity
        implements LoginFragment.TaskCallbacks {
    // Tag of the retained background fragment
    private static final String KEY_STRING_FRAGMENT = "login_fragment";
    private static final String KEY_STRING_EMAIL = "email";
    private static final String KEY_STRING_PASSWORD = "password";

    // Field containing the entered credentials
    private String mEmail;
    private String mPassword;

    // Instance of LoginFragment for holding information about background tasks
    private LoginFragment mLoginFragment;

    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout
        setContentView(R.layout.activity_login);

        // Set the default night mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Create the background data recall fragment, or recall information from it
        FragmentManager fragmentManager = getFragmentManager();
        mLoginFragment = (LoginFragment) fragmentManager.findFragmentByTag(KEY_STRING_FRAGMENT);
        if (mLoginFragment == null) {
            mLoginFragment = new LoginFragment();
            fragmentManager.beginTransaction()
                    .add(mLoginFragment, KEY_STRING_FRAGMENT)
                    .commit();
        }

        // Set up the Toolbar (which functions as an ActionBar) for the theme
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.dialogue_sign_in);

        // Reset the display preference to "Unread", which is preferred upon login
        SharedPreferencesManager.setValue("display", "unread");

        // Set login status to not logged in
        SharedPreferencesManager.setValue("logged_in", false);

        // Set up the login form.
        mEmailView = (AutoCompleteTextView) findViewById(R.id.activity_login_email);
        mPasswordView = (EditText) findViewById(R.id.activity_login_password);
        mPasswordView.setOnEditorActionListener(setupEditorListener());

        Button signInButton = (Button) findViewById(R.id.activity_login_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mLoginFormView = findViewById(R.id.activity_login_form);
        mProgressView = findViewById(R.id.activity_login_progress);

        // Recall the credentials of an attempt that may still be running
        if (savedInstanceState != null) {
            mEmail = savedInstanceState.getString(KEY_STRING_EMAIL);
            mPassword = savedInstanceState.getString(KEY_STRING_PASSWORD);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the credentials being checked on rotation.
        outState.putString(KEY_STRING_EMAIL, mEmail);
        outState.putString(KEY_STRING_PASSWORD, mPassword);
    }

    /**
     * Method for setting up a listener for the password box. If Return is pressed while the
     * password box is selected, login is attempted.
     *
     * @return a listener for the password box
     */
    private TextView.OnEditorActionListener setupEditorListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    public void onPostAuthenticate(boolean valid) {
        if (valid) {
            // If the credentials are valid, set login status to true
            SharedPreferencesManager.setValue("email", mEmail);
            SharedPreferencesManager.setValue("password", mPassword);
            SharedPreferencesManager.setValue("logged_in", true);

            // Go to FeedActivity
            startActivity(new Intent(this, FeedActivity.class));
            finish();
        } else {
            // If the credentials are not valid, show a Snackbar describing the error
            showProgress(false);
            Snackbar.make(mLoginFormView, R.string.error_incorrect_email_password,
                    Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Method for starting login authentication.
     */
    private void attemptLogin() {
        // Check connectivity
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null
                ? connectivityManager.getActiveNetworkInfo() : null;
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        // Reset errors.
        this.mEmailView.setError(null);
        this.mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        // Cancel sign in if necessary
        boolean cancel = false;
        View cancelView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            cancelView = mPasswordView;
            cancel = true;
        }

        // Check that an email address was entered.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_field_required));
            cancelView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // If cancellation is required, focus on the field that failed
            cancelView.requestFocus();
        } else if (!isConnected) {
            // If there is no network, notify the user
            Snackbar.make(mLoginFormView, R.string.error_no_network,
                    Snackbar.LENGTH_LONG).show();
        } else {
            // Start the authentication process otherwise
            showProgress(true);
            mLoginFragment.authenticate(mEmail, mPassword);
        }
    }

    /**
     * Method for showing progress while authentication is ongoing. Shows a progress spinner and
     * hides the main form if an attempt is ongoing.
     *
     * @param show true to show the progress spinner and false to hide the main form
     */
    private void showProgress(final boolean show) {
        // Fade between the login form and the progress spinner
        int shortAnimationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimationTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimationTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
