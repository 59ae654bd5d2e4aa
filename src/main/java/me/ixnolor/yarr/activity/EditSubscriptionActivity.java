package me.ixnolor.yarr.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.ixnolor.yarr.DefaultApplication;
import me.ixnolor.yarr.FeedDatabase;
import me.ixnolor.yarr.R;
import me.ixnolor.yarr.SharedPreferencesManager;
import me.ixnolor.yarr.fragment.EditSubscriptionFragment;
import me.ixnolor.yarr.object.Subscription;

/**
 * Activity for editing Subscriptions.
 */
public class EditSubscriptionActivity extends AppCompatActivity
        implements
        EditSubscriptionFragment.TaskCallbacks {
    /**
     * Keys for saving the state of this Activity on rotation.
     */
    private static final String KEY_STRING_FRAGMENT = "edit_subscription_fragment";
    private static final String KEY_BOOLEAN_PROGRESS = "progress";
    private static final String KEY_STRING_TAGS = "tags";

    /**
     * Field containing the ID of the Subscription being edited.
     */
    private String mSubscriptionId;

    /**
     * Field containing the name of the selected tags.
     */
    private String mNewTags;

    /**
     * Instance of EditSubscriptionFragment for creating and preserving background tasks.
     */
    private EditSubscriptionFragment mEditSubscriptionFragment;

    /**
     * Field containing the EditText for entering the Subscription name.
     */
    private EditText mNameView;

    /**
     * Field containing the MultiAutoCompleteTextView containing the selected tags.
     */
    private MultiAutoCompleteTextView mTagsView;

    /**
     * Field containing the view showing progress and the main view.
     */
    private View mProgressView;
    private View mEditSubscriptionView;

    /**
     * Field containing the view that shows the help text.
     */
    private TextView mTagsHelpView;

    /**
     * Field containing whether there is an ongoing task.
     */
    private boolean mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout
        setContentView(R.layout.activity_edit_subscription);

        // Set up the API
        DefaultApplication.setupApi();

        // Create the background database manipulation fragment, or recall information from it
        FragmentManager fragmentManager = this.getFragmentManager();
        mEditSubscriptionFragment = (EditSubscriptionFragment) fragmentManager
                .findFragmentByTag(KEY_STRING_FRAGMENT);
        if (mEditSubscriptionFragment == null) {
            mEditSubscriptionFragment = new EditSubscriptionFragment();
            fragmentManager.beginTransaction()
                    .add(mEditSubscriptionFragment, KEY_STRING_FRAGMENT)
                    .commit();
        }

        // Set up the Toolbar (which functions as an ActionBar) and the actionButton for navigation
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        this.setTitle(R.string.dialogue_edit_subscription);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Get the relevant views
        mNameView = (EditText) findViewById(R.id.activity_edit_subscription_name);
        mTagsView = (MultiAutoCompleteTextView) (findViewById(R.id.activity_edit_subscription_tags));
        mProgressView = findViewById(R.id.activity_edit_subscription_progress);
        mEditSubscriptionView = findViewById(R.id.activity_edit_subscription);
        mTagsHelpView = (TextView) findViewById(R.id.activity_edit_subscription_help);

        // Get information about the Subscription to edit
        mSubscriptionId = SharedPreferencesManager.getValue("subscription_id", "");
        List<String> oldTags = FeedDatabase.getTagNamesBySubscription(mSubscriptionId);

        // Create autocomplete for tags
        List<String> tags = new ArrayList<>(FeedDatabase.getAllTagNames());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line,
                tags);
        mTagsView = (MultiAutoCompleteTextView) findViewById(R.id.activity_edit_subscription_tags);
        mTagsView.setAdapter(adapter);
        mTagsView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        mTagsView.setOnFocusChangeListener(setupHelpView());

        // If the Activity is being opened for the first time, set up the text of the various fields
        if (savedInstanceState == null) {
            mNameView.setText(FeedDatabase.getSubscriptionName(mSubscriptionId));
            mNameView.setSelection(mNameView.getText().length());

            StringBuilder tagsBuilder = new StringBuilder();
            if (oldTags.size() > 0) {
                for (int i = 0; i < oldTags.size() - 1; i++) {
                    tagsBuilder.append(oldTags.get(i)).append(", ");
                }
                tagsBuilder.append(oldTags.get(oldTags.size() - 1));
            }
            mTagsView.setText(tagsBuilder.toString());
            mTagsView.setSelection(mTagsView.getText().length());

            // Show that the edits are not being carried out
            mProgress = false;
        } else {
            mNewTags = savedInstanceState.getString(KEY_STRING_TAGS);
            showProgress(savedInstanceState.getBoolean(KEY_BOOLEAN_PROGRESS));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the state of the Progress flag and the tags being saved on rotation.
        outState.putBoolean(KEY_BOOLEAN_PROGRESS, mProgress);
        outState.putString(KEY_STRING_TAGS, mNewTags);
    }

    @Override
    public void onBackPressed() {
        // Finish this activity on back press
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu, which adds items to the action bar
        getMenuInflater().inflate(R.menu.menu_edit_subscription, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_edit_subscription_done:
                // Handler for the done action
                if (!mProgress) {
                    // Only attempt Subscription editing if an edit is not already underway
                    attemptEditSubscription();
                }
        }
        return true;
    }

    @Override
    public void onPostEditSubscriptionName() {
        mEditSubscriptionFragment.editSubscriptionTags(mSubscriptionId, mNewTags);
    }

    @Override
    public void onPostEditSubscriptionTags() {
        this.setResult(RESULT_OK);
        this.finish();
    }

    /**
     * Method for setting up a focus listener. This listener causes the help view under the
     * MultiAutoCompleteTextView to show and hide depending on focus.
     *
     * @return a listener for the view
     */
    private View.OnFocusChangeListener setupHelpView() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // If the field is being focused on, show the help text.
                    mTagsHelpView.setVisibility(View.VISIBLE);
                } else {
                    // Otherwise hide it
                    mTagsHelpView.setVisibility(View.INVISIBLE);
                }
            }
        };
    }

    /**
     * Method for starting editing of the Subscription upon validation.
     */
    private void attemptEditSubscription() {
        // Reset errors
        mNameView.setError(null);
        mTagsView.setError(null);

        // Store values at the time of the edit subscription attempt.
        String name = mNameView.getText().toString();
        mNewTags = mTagsView.getText().toString();

        // Cancel editing if necessary
        boolean cancel = false;
        View cancelView = null;

        // Check for a valid Subscription name.
        if (TextUtils.isEmpty(name)) {
            mNameView.setError(getString(R.string.error_field_required));
            cancelView = mNameView;
            cancel = true;
        }

        if (cancel) {
            // If cancellation required, focus on the failed field.
            cancelView.requestFocus();
        } else {
            // Edit the Subscription if there are no errors
            if (!DefaultApplication.isConnected(this)) {
                // If we are offline, notify the user
                Snackbar.make(mEditSubscriptionView, R.string.error_no_network,
                        Snackbar.LENGTH_LONG).show();
            } else {
                if (!FeedDatabase.getSubscriptionName(mSubscriptionId).equals(name)) {
                    // Edit the name
                    showProgress(true);
                    Subscription subscription = FeedDatabase.getSubscription(mSubscriptionId);
                    subscription.setName(name);
                    FeedDatabase.updateSubscription(subscription);
                    mEditSubscriptionFragment.editSubscriptionName(mSubscriptionId, name);
                } else {
                    // Edit the tags
                    showProgress(true);
                    mEditSubscriptionFragment.editSubscriptionTags(mSubscriptionId, mNewTags);
                }
            }
        }
    }

    /**
     * Method for showing progress while attempting to edit a Subscription. Shows a progress spinner
     * and hides the main form if an edit is ongoing.
     *
     * @param show true to show the progress spinner and false to hide the main form
     */
    private void showProgress(final boolean show) {
        // Fade between the main form and the progress spinner
        int shortAnimationTime = this.getResources()
                .getInteger(android.R.integer.config_shortAnimTime);

        mProgress = show;

        mEditSubscriptionView.setVisibility(show ? View.GONE : View.VISIBLE);
        mEditSubscriptionView.animate().setDuration(shortAnimationTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mEditSubscriptionView.setVisibility(show ? View.GONE : View.VISIBLE);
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
