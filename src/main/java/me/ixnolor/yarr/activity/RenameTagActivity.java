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
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import me.ixnolor.yarr.DefaultApplication;
import me.ixnolor.yarr.FeedDatabase;
import me.ixnolor.yarr.R;
import me.ixnolor.yarr.SharedPreferencesManager;
import me.ixnolor.yarr.fragment.RenameTagFragment;
import me.ixnolor.yarr.object.Tag;

/**
 * Activity for renaming Tags.
 */
public class RenameTagActivity extends AppCompatActivity
        implements
        RenameTagFragment.TaskCallbacks {
    /**
     * Keys for saving the state of this Activity on rotation.
     */
    private static final String KEY_STRING_FRAGMENT = "rename_tag_fragment";
    private static final String KEY_STRING_NAME = "name";
    private static final String KEY_STRING_TAG_ID = "tag_id";
    private static final String KEY_BOOLEAN_PROGRESS = "progress";

    /**
     * Field containing the old name of the Tag being renamed.
     */
    private String mOldName;

    /**
     * Field containing the ID of the Tag being renamed.
     */
    private String mTagId;

    /**
     * Instance of RenameTagFragment for creating and preserving background tasks.
     */
    private RenameTagFragment mRenameTagFragment;

    /**
     * Field containing the view for entering the new name.
     */
    private EditText mNameView;

    /**
     * Field containing the view showing progress and the main view.
     */
    private View mProgressView;
    private View mRenameTagView;

    /**
     * Field containing whether there is an ongoing task.
     */
    private boolean mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout
        setContentView(R.layout.activity_rename_tag);

        // Set up the network API
        DefaultApplication.setupApi();

        // Create the background editing task fragment, or recall information from it
        FragmentManager fragmentManager = this.getFragmentManager();
        mRenameTagFragment = (RenameTagFragment) fragmentManager.findFragmentByTag(KEY_STRING_FRAGMENT);
        if (mRenameTagFragment == null) {
            mRenameTagFragment = new RenameTagFragment();
            fragmentManager.beginTransaction()
                    .add(mRenameTagFragment, KEY_STRING_FRAGMENT)
                    .commit();
        }

        // Set up the Toolbar (which functions as an ActionBar) and the actionButton for navigation
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.dialogue_rename_tag);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Get the relevant views
        mNameView = (EditText) findViewById(R.id.activity_rename_tag_field);
        mProgressView = findViewById(R.id.activity_rename_tag_progress);
        mRenameTagView = findViewById(R.id.activity_rename_tag_form);

        // Get information about the Tag to edit
        mTagId = SharedPreferencesManager.getValue("tag_id", "");
        mOldName = FeedDatabase.getTag(mTagId).getTitle();

        // If the Activity is being opened for the first time, set up the text of the various fields
        if (savedInstanceState == null) {
            mNameView.setText(mOldName);
            mNameView.setSelection(mNameView.getText().length());

            // Show that the Tag is not being renamed
            mProgress = false;
        } else {
            mOldName = savedInstanceState.getString(KEY_STRING_NAME);
            mTagId = savedInstanceState.getString(KEY_STRING_TAG_ID);

            showProgress(savedInstanceState.getBoolean(KEY_BOOLEAN_PROGRESS));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the state of the Activity variables on rotation
        outState.putString(KEY_STRING_NAME, mOldName);
        outState.putString(KEY_STRING_TAG_ID, mTagId);
        outState.putBoolean(KEY_BOOLEAN_PROGRESS, mProgress);
    }

    @Override
    public void onBackPressed() {
        // Finish this activity on back press
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rename_tag, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_rename_tag_done:
                // Handler for the done action
                if (!mProgress) {
                    // Only attempt Tag renaming if an edit is not already underway
                    attemptRenameTag();
                }
        }
        return true;
    }

    @Override
    public void onPostRenameTag() {
        // If renaming is successful, set the result to RESULT_OK and finish this Activity
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Method for starting editing of the Tag upon validation.
     */
    private void attemptRenameTag() {
        // Reset errors
        mNameView.setError(null);

        // Store values at the time of the rename Tag attempt.
        String name = mNameView.getText().toString();

        // Cancel editing if necessary
        boolean cancel = false;
        View cancelView = null;

        // Check for a valid Tag name.
        if (TextUtils.isEmpty(name)) {
            mNameView.setError(getString(R.string.error_field_required));
            cancelView = mNameView;
            cancel = true;
        }

        if (cancel) {
            // If cancellation required, focus on the failed field.
            cancelView.requestFocus();
        } else {
            // Only proceed if there is a nonempty Tag name
            if (name.equals(mOldName)) {
                // If the name is unchanged, simply close
                finish();
            } else {
                // Otherwise rename the Tag
                if (!DefaultApplication.isConnected(this)) {
                    // If we are offline, notify the user
                    Snackbar.make(mRenameTagView, R.string.error_no_network,
                            Snackbar.LENGTH_LONG).show();
                } else {
                    // Tell the rename task interface to rename
                    showProgress(true);

                    // Rename the tag on the server first: the task reads the old name from the
                    // database
                    mRenameTagFragment.renameTag(mTagId, name);

                    // Update the database
                    Tag oldTag = FeedDatabase.getTag(mTagId);
                    List<String> subscriptionsIds = new ArrayList<>(FeedDatabase
                            .getSubscriptionIdsByTag(mTagId));
                    Tag newTag = new Tag(name, oldTag.getItems());
                    newTag.setId(mTagId);
                    FeedDatabase.deleteTag(mTagId);
                    FeedDatabase.createTag(newTag);
                    for (int i = 0; i < subscriptionsIds.size(); i++) {
                        FeedDatabase.createCategorizedAs(mTagId, subscriptionsIds.get(i));
                    }
                }
            }
        }
    }

    /**
     * Method for showing progress while attempting to rename a Tag. Shows a progress
     * spinner and hides the main form if an edit is ongoing.
     *
     * @param show true to show the progress spinner and false to hide the main form
     */
    private void showProgress(final boolean show) {
        // Fade between the main form and the progress spinner
        int shortAnimationTime = this.getResources()
                .getInteger(android.R.integer.config_shortAnimTime);

        mProgress = show;

        mRenameTagView.setVisibility(show ? View.GONE : View.VISIBLE);
        mRenameTagView.animate().setDuration(shortAnimationTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRenameTagView.setVisibility(show ? View.GONE : View.VISIBLE);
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
