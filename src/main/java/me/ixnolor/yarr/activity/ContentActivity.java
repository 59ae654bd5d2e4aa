/*
 * Shows a list of feed entries one per page in a swipeable pager, using the entry ids passed in
 * the launching intent. Each entry that becomes visible is marked read both in the local
 * FeedDatabase and on the Feedbin server, but only when a network connection is available. The
 * toolbar menu shows and toggles the read and starred state of the current entry, and can open the
 * entry's link or share it. A fullscreen mode hides the toolbar, keeps the screen on and locks
 * paging, and it survives recreation through the saved bundle. The current page index is stored in
 * shared preferences under "position", and onCreate also reads its starting page from that key.
 */
package me.ixnolor.yarr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.ixnolor.yarr.DefaultApplication;
import me.ixnolor.yarr.ExtendedViewPager;
import me.ixnolor.yarr.FeedDatabase;
import me.ixnolor.yarr.R;
import me.ixnolor.yarr.SharedPreferencesManager;
import me.ixnolor.yarr.api.Feedbin;
import me.ixnolor.yarr.fragment.ContentFragment;
import me.ixnolor.yarr.object.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentActivity extends AppCompatActivity {
    
    /**
     * Pager order follows this list: page n shows the entry whose id is at index n.
     */
    private List<String> mEntryIds;
    private ExtendedViewPager mViewPager;
    /**
     * True while fullscreen is active; it changes what Back does and is saved so the mode is
     * restored after recreation.
     */
    private boolean mIsFullscreen;
    private static final String KEY_STRING_ARRAY_LIST_ENTRY_IDS = "entry_ids";
    private static final String KEY_BOOLEAN_FULLSCREEN = "fullscreen";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_content);
        
        DefaultApplication.setupApi();
    
        Bundle extras = getIntent().getExtras();
    
        mEntryIds = new ArrayList<>();
        if (extras != null) {
            // Replaces the empty list whenever extras exist, so the list comes from the caller's
            // "entry_ids" extra.
            mEntryIds = extras.getStringArrayList(KEY_STRING_ARRAY_LIST_ENTRY_IDS);
        }
    
        // The starting page comes from shared preferences rather than the bundle, with 0 used when
        // no value is stored.
        int position = SharedPreferencesManager.getValue("position", 0);
    
        mViewPager = (ExtendedViewPager) findViewById(R.id.activity_content_viewpager);
        ContentAdapter contentAdapter = new ContentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(contentAdapter);
        mViewPager.setCurrentItem(position);
    
        mViewPager.addOnPageChangeListener(setupOnPageListener());
        // Keeps one page on each side of the current one alive, so neighbouring entries are
        // already built when the user swipes.
        mViewPager.setOffscreenPageLimit(1);
    
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    
        // Only a saved bundle can restore fullscreen; a fresh launch always starts with paging
        // enabled.
        mIsFullscreen = (savedInstanceState != null && savedInstanceState.getBoolean(KEY_BOOLEAN_FULLSCREEN));
        mViewPager.setPagingEnabled(!mIsFullscreen);
        if (mIsFullscreen) {
            onShowCustomView();
        }
        
        String entryId = mEntryIds.get(position);
        // Skipped when restoring from a saved bundle, so recreating the activity does not send a
        // second read request. The local database is updated before the background request starts.
        if (!FeedDatabase.entryIsRead(entryId) && savedInstanceState == null && DefaultApplication.isConnected(this)) {
            FeedDatabase.markEntryAsRead(entryId);
            new MarkAsReadTask(entryId).execute();
        }
    }
    
    @Override
    public void onBackPressed() {
        // Outside fullscreen it returns RESULT_OK and finishes. In fullscreen it skips this step
        // and only the default back handling runs.
        if (!mIsFullscreen) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        super.onBackPressed();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_content, menu);
        // Icons and titles reflect the entry on the current page; changing pages calls
        // invalidateOptionsMenu, which rebuilds the menu through this method.
        int position = mViewPager.getCurrentItem();
        String entryId = mEntryIds.get(position);
        if (menu != null) {
            MenuItem readItem = menu.findItem(R.id.menu_content_read);
            MenuItem starItem = menu.findItem(R.id.menu_content_star);
            if (FeedDatabase.entryIsRead(entryId)) {
                readItem.setIcon(R.drawable.ic_read_24dp);
                readItem.setTitle(R.string.action_mark_unread);
            }
            else {
                readItem.setIcon(R.drawable.ic_unread_24dp);
                readItem.setTitle(R.string.action_mark_read);
            }
            if (FeedDatabase.entryIsStarred(entryId)) {
                starItem.setIcon(R.drawable.ic_starred_24dp);
                starItem.setTitle(R.string.action_remove_star);
            }
            else {
                starItem.setIcon(R.drawable.ic_unstarred_24dp);
                starItem.setTitle(R.string.action_add_star);
            }
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int position = mViewPager.getCurrentItem();
        // The entry is read fresh from the database on each tap, so its state matches any earlier
        // toggle.
        Entry entry = FeedDatabase.getEntry(mEntryIds.get(position));
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
                
            case R.id.menu_content_read:
                if (DefaultApplication.isConnected(this)) {
                    // The request sent depends on the current state: an entry that is read gets
                    // MarkAsUnreadTask, and the icon switches to the unread one.
                    if (entry.isRead()) {
                        new MarkAsUnreadTask(entry.getId()).execute();
                        item.setIcon(R.drawable.ic_unread_24dp);
                        item.setTitle(R.string.action_mark_read);
                    }
                    else {
                        new MarkAsReadTask(entry.getId()).execute();
                        item.setIcon(R.drawable.ic_read_24dp);
                        item.setTitle(R.string.action_mark_unread);
                    }
                    // The local flag is flipped and stored right away, without waiting for the
                    // server; a failed request is only logged, so both can drift apart. Offline,
                    // nothing changes and only a snackbar is shown.
                    entry.setRead(!entry.isRead());
                    FeedDatabase.updateEntry(entry);
                }
                else {
                    Snackbar.make(findViewById(R.id.activity_content), R.string.error_no_network,  Snackbar
                            .LENGTH_LONG).show();
                }
                break;
                
            case R.id.menu_content_star:
                if (DefaultApplication.isConnected(this)) {
                    // Same pattern as read: a starred entry gets RemoveStarTask, then the local
                    // flag is flipped and saved.
                    if (entry.isStarred()) {
                        new RemoveStarTask(entry.getId()).execute();
                        item.setIcon(R.drawable.ic_unstarred_24dp);
                        item.setTitle(R.string.action_add_star);
                    }
                    else {
                        new AddStarTask(entry.getId()).execute();
                        item.setIcon(R.drawable.ic_starred_24dp);
                        item.setTitle(R.string.action_remove_star);
                    }
                    entry.setStarred(!entry.isStarred());
                    FeedDatabase.updateEntry(entry);
                }
                else {
                    Snackbar.make(findViewById(R.id.activity_content), R.string.error_no_network,  Snackbar
                            .LENGTH_LONG).show();
                }
                break;
                
            case R.id.menu_content_open:
                // Opens the entry link with whatever app handles an ACTION_VIEW intent for that
                // URI.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getLink())));
                break;
                
            case R.id.menu_content_share:
                // Shares the title as the subject and the link as the text, through a chooser so
                // the user picks the target app.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, entry.getTitle());
                shareIntent.putExtra(Intent.EXTRA_TEXT, entry.getLink());
                startActivity(Intent.createChooser(shareIntent, getString(R.string.dialogue_share)));
                break;
                
            default:
                break;
        }
        return true;
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The page index goes to shared preferences, which is also where onCreate reads its start
        // page.
        SharedPreferencesManager.setValue("position", mViewPager.getCurrentItem());
        savedInstanceState.putBoolean(KEY_BOOLEAN_FULLSCREEN, mIsFullscreen);
        super.onSaveInstanceState(savedInstanceState);
    }
    
    private ViewPager.SimpleOnPageChangeListener setupOnPageListener() {
        return new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                String entryId = mEntryIds.get(position);
                // The same read rule as in onCreate applies to every page the user swipes to; the
                // menu is refreshed even when nothing was marked.
                if (!FeedDatabase.entryIsRead(entryId) && DefaultApplication.isConnected(ContentActivity.this)) {
                    FeedDatabase.markEntryAsRead(entryId);
                    new MarkAsReadTask(entryId).execute();
                }
                invalidateOptionsMenu();
            }
        };
    }
    
    /**
     * Entering fullscreen hides the action bar, keeps the screen awake and disables swiping, so
     * the shown content is not paged away.
     */
    public void onShowCustomView() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mIsFullscreen = true;
        mViewPager.setPagingEnabled(false);
    }
    
    /**
     * Reverses onShowCustomView exactly, restoring the toolbar, the screen timeout and paging.
     */
    public void onHideCustomView() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mIsFullscreen = false;
        mViewPager.setPagingEnabled(true);
    }
    
    /**
     * Builds a ContentFragment for each page from the entry loaded by id, and the state adapter
     * lets pages far off screen be destroyed and rebuilt.
     */
    private class ContentAdapter extends FragmentStatePagerAdapter {
        
        private ContentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
        
        @Override
        public int getCount() {
            return mEntryIds.size();
        }
        
        @Override
        public Fragment getItem(int position) {
            Entry entry = FeedDatabase.getEntry(mEntryIds.get(position));
            return ContentFragment.newInstance(
                    entry.getTitle(),
                    entry.getAuthor(),
                    entry.getDate(),
                    entry.getName(),
                    entry.getEnclosure(),
                    entry.getContent(),
                    DefaultApplication.isConnected(ContentActivity.this));
        }
    }
    
    /**
     * As a non-static inner class the task holds a reference to the activity; the annotation only
     * silences the lint warning about that.
     */
    @SuppressLint("StaticFieldLeak")
    private class MarkAsReadTask extends AsyncTask<Void, Void, Void> {
    
        private String mEntryId;
    
        MarkAsReadTask(String entryId) {
            mEntryId = entryId;
        }
    
        @Override
        protected Void doInBackground(Void... voids) {
            // Sends a body shaped like {"unread_entries":[id]}; deleting the id from the unread
            // list is what marks the entry read on the server.
            JSONArray entryIds = new JSONArray();
            JSONObject object = new JSONObject();
            entryIds.put(mEntryId);
            try {
                object.put("unread_entries", entryIds);
                Feedbin.deleteUnreadEntry(object);
            }
            catch (JSONException e) {
                // Errors are only printed; the local database change made beforehand is not
                // undone.
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    
    @SuppressLint("StaticFieldLeak")
    private class MarkAsUnreadTask extends AsyncTask<Void, Void, Void> {
    
        private String mEntryId;
    
        MarkAsUnreadTask(String entryId) {
            mEntryId = entryId;
        }
    
        @Override
        protected Void doInBackground(Void... voids) {
            JSONArray entryIds = new JSONArray();
            JSONObject object = new JSONObject();
            entryIds.put(mEntryId);
            try {
                object.put("unread_entries", entryIds);
                // Marking unread is the reverse call: the id is added back to the server's unread
                // list.
                Feedbin.createUnreadEntry(object);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AddStarTask extends AsyncTask<Void, Void, Void> {

        private String mEntryId;

        AddStarTask(String entryId) {
            mEntryId = entryId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            JSONArray entryIds = new JSONArray();
            JSONObject object = new JSONObject();
            entryIds.put(mEntryId);
            try {
                // Starring adds the id to the server's starred list with a body shaped like
                // {"starred_entries":[id]}.
                object.put("starred_entries", entryIds);
                Feedbin.createStarredEntry(object);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    
    @SuppressLint("StaticFieldLeak")
    private class RemoveStarTask extends AsyncTask<Void, Void, Void> {
        
        private String mEntryId;
        
        RemoveStarTask(String entryId) {
            mEntryId = entryId;
        }
        
        @Override
        protected Void doInBackground(Void... voids) {
            JSONArray entryIds = new JSONArray();
            JSONObject object = new JSONObject();
            entryIds.put(mEntryId);
            try {
                object.put("starred_entries", entryIds);
                // Unstarring deletes the id from the starred list using the same body shape.
                Feedbin.deleteStarredEntry(object);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
