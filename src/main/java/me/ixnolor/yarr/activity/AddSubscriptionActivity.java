/*
 * Lets the user subscribe to a feed by entering a URL plus an optional name and comma-separated
 * tags, then submits them through a fragment that reports back via the TaskCallbacks methods. The
 * steps run in a fixed order: the URL first, then the name if one was typed, then the tags if any.
 * The activity finishes with RESULT_OK only after the last needed step succeeds. The typed name,
 * tags and the in-progress flag are kept in the instance state bundle, so the callbacks can still
 * read them after the activity is recreated.
 */
package me.ixnolor.yarr.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.ixnolor.yarr.DefaultApplication;
import me.ixnolor.yarr.FeedDatabase;
import me.ixnolor.yarr.R;
import me.ixnolor.yarr.SharedPreferencesManager;
import me.ixnolor.yarr.fragment.AddSubscriptionFragment;

public class AddSubscriptionActivity extends AppCompatActivity implements AddSubscriptionFragment.TaskCallbacks {
    
    /**
     * True while a request is running; it blocks a second Done tap and decides whether the
     * progress view or the form is shown after recreation.
     */
    private boolean mProgress;
    private View mProgressView;
    private View mAddSubscriptionView;
    private TextView mTagsHelpView;
    private EditText mUrlView;
    private EditText mNameView;
    private MultiAutoCompleteTextView mTagsView;
    /**
     * Captured only when Done is pressed and read later by the callbacks to decide which step
     * comes next.
     */
    private String mName;
    private String mTags;
    private AddSubscriptionFragment mAddSubscriptionFragment;
    private static final String KEY_STRING_FRAGMENT = "add_subscription_fragment";
    private static final String KEY_STRING_NAME = "name";
    private static final String KEY_STRING_TAGS = "tags";
    private static final String KEY_BOOLEAN_PROGRESS = "progress";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_add_subscription);
        
        DefaultApplication.setupApi();
    
        FragmentManager fragmentManager = getFragmentManager();
        // After recreation the fragment manager already holds the fragment under this tag, so it
        // is reused instead of a second one being added.
        mAddSubscriptionFragment = (AddSubscriptionFragment) fragmentManager.findFragmentByTag(KEY_STRING_FRAGMENT);
    
        if (mAddSubscriptionFragment == null) {
            mAddSubscriptionFragment = new AddSubscriptionFragment();
            fragmentManager.beginTransaction().add(mAddSubscriptionFragment, KEY_STRING_FRAGMENT).commit();
        }
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.dialogue_add_subscription);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        mUrlView = (EditText) findViewById(R.id.activity_add_subscription_url);
        mNameView = (EditText) findViewById(R.id.activity_add_subscription_name);
        mProgressView = findViewById(R.id.activity_add_subscription_progress);
        mAddSubscriptionView = findViewById(R.id.activity_add_subscription_form);
        mTagsHelpView = (TextView) findViewById(R.id.activity_add_subscription_tags_hint);
        
        // Existing tag names feed the suggestions, and the comma tokenizer lets each
        // comma-separated tag be completed on its own.
        List<String> tags = new ArrayList<>(FeedDatabase.getAllTagNames());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, tags);
        mTagsView = (MultiAutoCompleteTextView) findViewById(R.id.activity_add_subscription_tags);
        mTagsView.setAdapter(adapter);
        mTagsView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        mTagsView.setOnFocusChangeListener(setupHelpView());
        
        try {
            // Can start the login screen and finish this activity when the user is not logged in.
            handleIntent();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        if (savedInstanceState == null) {
            mProgress = false;
        }
        else {
            mName = savedInstanceState.getString(KEY_STRING_NAME);
            mTags = savedInstanceState.getString(KEY_STRING_TAGS);
            // Shows the progress view again if a request was running when the state was saved.
            showProgress(savedInstanceState.getBoolean(KEY_BOOLEAN_PROGRESS));
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(KEY_STRING_NAME, mName);
        savedInstanceState.putString(KEY_STRING_TAGS, mTags);
        savedInstanceState.putBoolean(KEY_BOOLEAN_PROGRESS, mProgress);
    }
    
    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so the caller gets the default RESULT_CANCELED.
        finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_subscription, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
    
            case R.id.menu_add_subscription_done:
                // Ignored while a request is running, so the URL is never sent twice.
                if (!mProgress) {
                    attemptAddSubscription();
                }
                break;
    
            default:
                break;
        }
        return true;
    }
    
    @Override
    public void onCancelAddSubscriptionUrl() {
        showProgress(false);
    }
    
    @Override
    public void onPostAddSubscriptionUrl(boolean success) {
        // On success, the next step is chosen from what was typed: a name is sent first, otherwise
        // tags, otherwise the activity is done. For example, an empty name with the tags "news,
        // tech" skips straight to addSubscriptionTags.
        if (success) {
            if (!mName.isEmpty()) {
                mAddSubscriptionFragment.addSubscriptionName(mName);
            }
            else if (!mTags.isEmpty()) {
                mAddSubscriptionFragment.addSubscriptionTags(mTags);
            }
            else {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
        else {
            // On failure the form comes back with its values intact, so the user can retry.
            showProgress(false);
            Snackbar.make(mAddSubscriptionView, R.string.error_add_subscription, Snackbar.LENGTH_LONG).show();
        }
    }
    
    @Override
    public void onPostAddSubscriptionName() {
        // Reached only after a name was sent, so the tags are the only step left.
        if (!mTags.isEmpty()) {
            mAddSubscriptionFragment.addSubscriptionTags(mTags);
        }
        else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
    
    @Override
    public void onPostAddSubscriptionTags() {
        setResult(Activity.RESULT_OK);
        finish();
    }
    
    /**
     * Shows the tags hint only while the tags field has focus; INVISIBLE keeps its space in the
     * layout, so the form does not shift.
     */
    private View.OnFocusChangeListener setupHelpView() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (isFocused) {
                    mTagsHelpView.setVisibility(View.VISIBLE);
                }
                else {
                    mTagsHelpView.setVisibility(View.INVISIBLE);
                }
            }
        };
    }
    
    private void handleIntent() throws IOException {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        
        // Without a logged-in flag nothing is prefilled, and the user is sent to the login screen
        // instead.
        if (SharedPreferencesManager.getValue("logged_in", false)) {
            // Text shared from another app, or a URI opened with this activity, prefills the URL
            // field, and the cursor is placed at the end of it.
            if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)) {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (text != null) {
                    mUrlView.setText(text);
                    mUrlView.setSelection(mUrlView.getText().length());
                }
            }
            else if (Intent.ACTION_VIEW.equals(action)) {
                Uri data = intent.getData();
                if (data != null) {
                    String feedUrl = data.toString();
                    mUrlView.setText(feedUrl);
                    mUrlView.setSelection(mUrlView.getText().length());
                }
            }
        }
        else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }
    
    private void attemptAddSubscription() {
        // Old errors are cleared first, so only problems from this attempt are shown.
        mUrlView.setError(null);
        mNameView.setError(null);
        mTagsView.setError(null);
        
        String url = mUrlView.getText().toString();
        mName = mNameView.getText().toString();
        mTags = mTagsView.getText().toString();
        
        boolean cancel = false;
        View focusView = null;
        
        // The URL is the only required field; the name and tags may be empty.
        if (url.isEmpty()) {
            mUrlView.setError(getString(R.string.error_field_required));
            focusView = mUrlView;
            cancel = true;
        }
        
        if (cancel) {
            focusView.requestFocus();
        }
        else if (DefaultApplication.isConnected(this)) {
            // The progress view is shown before the request starts, which sets mProgress and
            // blocks a repeated Done.
            showProgress(true);
            mAddSubscriptionFragment.addSubscriptionUrl(url);
        }
        else {
            Snackbar.make(mAddSubscriptionView, R.string.error_no_network, Snackbar.LENGTH_LONG).show();
        }
    }
    
    /**
     * Cross-fades between the form and the progress view over the platform's short animation time.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        
        mProgress = show;
        // Visibility is set at once and again when the fade ends, so the final state holds even if
        // the animation is cut short.
        mAddSubscriptionView.setVisibility(show ? View.GONE : View.VISIBLE);
        mAddSubscriptionView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAddSubscriptionView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
        
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
