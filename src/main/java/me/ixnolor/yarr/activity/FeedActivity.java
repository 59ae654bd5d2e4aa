package me.ixnolor.yarr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

import me.ixnolor.yarr.DefaultApplication;
import me.ixnolor.yarr.DividerItemDecoration;
import me.ixnolor.yarr.EndlessRecyclerViewScrollListener;
import me.ixnolor.yarr.FeedDatabase;
import me.ixnolor.yarr.R;
import me.ixnolor.yarr.SharedPreferencesManager;
import me.ixnolor.yarr.UpdateService;
import me.ixnolor.yarr.adapter.EntryAdapter;
import me.ixnolor.yarr.adapter.SubscriptionAdapter;
import me.ixnolor.yarr.adapter.TagAdapter;
import me.ixnolor.yarr.fragment.FeedFragment;
import me.ixnolor.yarr.object.Entry;
import me.ixnolor.yarr.object.Subscription;
import me.ixnolor.yarr.object.Tag;

public class FeedActivity extends AppCompatActivity
        implements EntryAdapter.ItemClickCallback, SubscriptionAdapter.ItemClickCallback, TagAdapter.ItemClickCallbacks, FeedFragment.TaskCallbacks {

    private final static String KEY_BOOLEAN_REFRESHING = "refreshing";
    private final static String KEY_INTEGER_ENTRY_SIZE = "size";
    /**
     * Key under which the entry id list is passed to ContentActivity.
     */
    private final static String KEY_STRING_ARRAY_LIST_ENTRY_IDS = "entry_ids";
    private final static String KEY_STRING_FRAGMENT = "main_fragment";
    private final static String KEY_STRING_QUERY = "restore_query";

    /**
     * Request codes tell onActivityResult which screen returned.
     */
    private final static int ACTIVITY_CONTENT = 1;
    private final static int ACTIVITY_ADD_FEED = 2;
    private final static int ACTIVITY_RENAME_TAG = 3;
    private final static int ACTIVITY_EDIT_SUBSCRIPTION = 4;
    private final static int ACTIVITY_SETTINGS = 5;

    /**
     * Entries per page, and the starting value of currentEntrySize.
     */
    private final static int VALUE_INTEGER_ENTRY_SIZE_DEFAULT = 25;
    private final static String VALUE_STRING_QUERY_DEFAULT = "";

    private final UpdateReceiver updateReceiver = new UpdateReceiver();

    private ActionBarDrawerToggle drawerToggle;

    private EntryAdapter entryAdapter;
    private FloatingActionButton fab;
    private List<Entry> entries;
    private RecyclerView recViewEntries;
    private SubscriptionAdapter subscriptionAdapter;
    private RecyclerView recViewSubscriptions;
    private RecyclerView recViewTags;
    private SwipeRefreshLayout refreshEntriesLayout;
    private SwipeRefreshLayout refreshEmptyLayout;
    private EndlessRecyclerViewScrollListener scrollListener;
    private SearchView searchView;

    private View allView;
    private View unreadView;
    private View starredView;

    private int currentEntrySize;
    private List<Subscription> subscriptions;
    private Toolbar toolbar;
    private List<Tag> tags;
    private TagAdapter tagAdapter;
    private DrawerLayout drawer;
    private String searchQuery;

    private FeedFragment mainFragment;

    /**
     * Sends a user who is not logged in to the login screen, and finishes so this screen is not
     * left on the back stack.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!SharedPreferencesManager.getValue("logged_in", false)) {

            startActivity(new Intent(this, LoginActivity.class));
            finish();

        } else {

            setContentView(R.layout.activity_feed);

            DefaultApplication.setupApi();
            IntentFilter updateFilter = new IntentFilter("me.ixnolor.yarr.BROADCAST");
            LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, updateFilter);

            FragmentManager fm = getFragmentManager();

            // The fragment is looked up by tag so a recreated activity reuses the existing
            // fragment and its cached lists. A new one is added only on first creation.
            mainFragment = (FeedFragment) fm.findFragmentByTag(KEY_STRING_FRAGMENT);
            if (mainFragment == null) {
                mainFragment = new FeedFragment();
                fm.beginTransaction().add(mainFragment, KEY_STRING_FRAGMENT).commit();
            }

            // The adapters are bound to these activity-owned lists. The onPostDisplay callbacks
            // refill them in place, so the adapters keep the same list references.
            entries = new ArrayList<>(mainFragment.getEntries());
            tags = new ArrayList<>(mainFragment.getTags());
            subscriptions = new ArrayList<>(mainFragment.getSubscriptions());

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            fab = (FloatingActionButton) findViewById(R.id.activity_main_fab);
            fab.setOnClickListener(setupFabListener());

            refreshEntriesLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_entries);
            refreshEntriesLayout.setColorSchemeResources(R.color.colorSecondary);
            refreshEntriesLayout.setOnRefreshListener(setupRefreshListener());

            refreshEmptyLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_empty);
            refreshEmptyLayout.setColorSchemeResources(R.color.colorSecondary);
            refreshEmptyLayout.setOnRefreshListener(setupRefreshListener());

            drawer = (DrawerLayout) findViewById(R.id.activity_main_drawer);
            drawerToggle = setupDrawerToggle();
            drawer.addDrawerListener(drawerToggle);

            allView = findViewById(R.id.list_drawer_all);
            starredView = findViewById(R.id.list_drawer_starred);
            unreadView = findViewById(R.id.list_drawer_unread);

            recViewSubscriptions = (RecyclerView) findViewById(R.id.activity_main_list_subscriptions);
            recViewSubscriptions.setNestedScrollingEnabled(false);
            LinearLayoutManager subscriptionLayoutManager = new LinearLayoutManager(this);
            recViewSubscriptions.setLayoutManager(subscriptionLayoutManager);
            subscriptionAdapter = new SubscriptionAdapter(subscriptions, this);
            recViewSubscriptions.setAdapter(subscriptionAdapter);
            subscriptionAdapter.setItemClickCallback(this);

            recViewEntries = (RecyclerView) findViewById(R.id.activity_main_entries);
            LinearLayoutManager entryLayoutManager = new LinearLayoutManager(this);
            recViewEntries.setLayoutManager(entryLayoutManager);
            scrollListener = setupScrollListener(entryLayoutManager);
            recViewEntries.addOnScrollListener(scrollListener);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(ContextCompat.getDrawable(this, R.drawable.item_list_divider));
            recViewEntries.addItemDecoration(dividerItemDecoration);
            entryAdapter = new EntryAdapter(entries, this);
            recViewEntries.setAdapter(entryAdapter);
            entryAdapter.setItemClickCallback(this);

            recViewTags = (RecyclerView) findViewById(R.id.activity_main_list_tags);
            recViewTags.setNestedScrollingEnabled(false);
            LinearLayoutManager tagLayoutManager = new LinearLayoutManager(this);
            recViewTags.setLayoutManager(tagLayoutManager);

            // Must run after the tags list and the tag RecyclerView's layout manager are set. It
            // also creates tagAdapter, which saveToggleState needs.
            restoreToggleState();

            if (savedInstanceState == null) {
                searchQuery = VALUE_STRING_QUERY_DEFAULT;
                currentEntrySize = VALUE_INTEGER_ENTRY_SIZE_DEFAULT;
            } else {
                currentEntrySize = savedInstanceState.getInt(KEY_INTEGER_ENTRY_SIZE);
                searchQuery = savedInstanceState.getString(KEY_STRING_QUERY);
                setRefreshing(savedInstanceState.getBoolean(KEY_BOOLEAN_REFRESHING));
            }

            // Retained subscriptions mean the fragment already holds data, so the adapters only
            // redraw. An empty list triggers a full reload.
            if (subscriptions.size() > 0) {
                updateLists(true);
            } else {
                updateLists(false);
            }

            // The first login forces a sync. setView runs first because setRefreshing only acts on
            // the visible layout. The flag is cleared when UpdateReceiver fires.
            if (SharedPreferencesManager.getValue("first_login", true)) {
                setView();
                setRefreshing(true);
                updateRemote();
            }

            allView.setOnClickListener(setupActionListener("all"));
            starredView.setOnClickListener(setupActionListener("starred"));
            unreadView.setOnClickListener(setupActionListener("unread"));

            handleIntent(getIntent());

        }

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Pushes the current lists and tag expansion into the fragment so they survive recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        mainFragment.setEntries(entries);
        mainFragment.setSubscriptions(subscriptions);
        mainFragment.setTags(tags);
        saveToggleState();

        outState.putInt(KEY_INTEGER_ENTRY_SIZE, currentEntrySize);
        outState.putBoolean(KEY_BOOLEAN_REFRESHING, isRefreshing());

        // The query is read from the live SearchView because the field may lag behind what was
        // typed. Before the menu exists the default empty query is saved.
        if (searchView != null) {
            searchQuery = searchView.getQuery().toString();
            outState.putString(KEY_STRING_QUERY, searchQuery);
        } else {
            outState.putString(KEY_STRING_QUERY, VALUE_STRING_QUERY_DEFAULT);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {

            case ACTIVITY_CONTENT:

                if (resultCode == Activity.RESULT_OK) {
                    updateLists(false);
                }

                break;

            case ACTIVITY_ADD_FEED:

                if (resultCode == Activity.RESULT_OK) {
                    updateRemote();
                }

                break;

            case ACTIVITY_RENAME_TAG:

                if (resultCode == Activity.RESULT_OK) {
                    updateLists(false);
                }

                break;

            case ACTIVITY_EDIT_SUBSCRIPTION:

                if (resultCode == Activity.RESULT_OK) {
                    updateLists(false);
                }

                break;

            case ACTIVITY_SETTINGS:

                // Settings changes take effect by recreating the screen.
                if (resultCode == Activity.RESULT_OK) {
                    recreate();
                }

                break;

            default:
                break;
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer state restored after creation.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer before it leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_feed, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        // Lets the SearchView fill the whole toolbar when expanded.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // Installed before the restore below, so expanding for a saved query also disables
        // refresh, the drawer and the button.
        MenuItemCompat.setOnActionExpandListener(searchItem, setupSearchListener());

        // Reopens the search after recreation. Submitting re-runs the query, and clearing focus
        // keeps the keyboard from opening.
        if (searchQuery != null && !TextUtils.isEmpty(searchQuery)) {
            searchItem.expandActionView();
            searchView.setQuery(searchQuery, true);
            searchItem.getActionView().clearFocus();
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem editSubscriptionMenuItem = menu.findItem(R.id.action_edit);
        MenuItem renameTagMenuItem = menu.findItem(R.id.action_rename);
        MenuItem deleteTagMenuItem = menu.findItem(R.id.action_tag_delete);
        MenuItem deleteSubscriptionMenuItem = menu.findItem(R.id.action_sub_delete);
        MenuItem markAsReadMenuItem = menu.findItem(R.id.action_mark_read);
        MenuItem markAsUnreadMenuItem = menu.findItem(R.id.action_mark_unread);

        String display = SharedPreferencesManager.getValue("display", "unread");

        switch (display) {
            case "all":
            case "unread":
            case "starred":
                editSubscriptionMenuItem.setVisible(false);
                renameTagMenuItem.setVisible(false);
                deleteTagMenuItem.setVisible(false);
                deleteSubscriptionMenuItem.setVisible(false);
                break;
            case "tag":
                editSubscriptionMenuItem.setVisible(false);
                renameTagMenuItem.setVisible(true);
                deleteTagMenuItem.setVisible(true);
                deleteSubscriptionMenuItem.setVisible(false);
                break;
            case "subscription":
                editSubscriptionMenuItem.setVisible(true);
                renameTagMenuItem.setVisible(false);
                deleteTagMenuItem.setVisible(false);
                deleteSubscriptionMenuItem.setVisible(true);
                break;
            default:
                break;
        }

        List<String> entryIds = new ArrayList<>(getEntryIds());
        List<String> unreadEntryIds = new ArrayList<>(FeedDatabase.getUnreadEntryIds());

        // No entries in view hides both actions. If any shown entry is unread, "mark read" is
        // offered. Otherwise all are read and "mark unread" is offered. For ids {a,b} with only b
        // unread, "mark read" shows.
        if (entryIds.size() == 0) {
            markAsReadMenuItem.setVisible(false);
            markAsUnreadMenuItem.setVisible(false);
        } else {
            entryIds.retainAll(unreadEntryIds);
            if (entryIds.size() > 0) {
                markAsReadMenuItem.setVisible(true);
                markAsUnreadMenuItem.setVisible(false);
            } else {
                markAsReadMenuItem.setVisible(false);
                markAsUnreadMenuItem.setVisible(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                drawer.openDrawer(GravityCompat.START);
                break;
            case R.id.action_edit:
                Intent editIntent = new Intent(this, EditSubscriptionActivity.class);
                startActivityForResult(editIntent, ACTIVITY_EDIT_SUBSCRIPTION);
                break;
            case R.id.action_mark_read:
                markAllAsRead();
                break;
            case R.id.action_mark_unread:
                markAllAsUnread();
                break;
            case R.id.action_refresh:
                setRefreshing(true);
                updateRemote();
                break;
            case R.id.action_rename:
                Intent intent = new Intent(this, RenameTagActivity.class);
                startActivityForResult(intent, ACTIVITY_RENAME_TAG);
                break;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivityForResult(settingsIntent, ACTIVITY_SETTINGS);
                break;
            case R.id.action_sub_delete:
                deleteSubscription();
                break;
            case R.id.action_tag_delete:
                deleteTag();
                break;
            default:
                break;

        }

        return true;
    }

    @Override
    public void onPostDisplayEntries() {

        entries.clear();
        entries.addAll(mainFragment.getEntries());

        recViewEntries.getAdapter().notifyDataSetChanged();

        // Resets the endless scroll listener only when the load filled the requested size. A
        // shorter result is left without a reset.
        if (entries.size() >= currentEntrySize) {
            scrollListener.resetState();
        }

        setView();

    }

    @Override
    public void onPostDisplaySubscriptions() {
        subscriptions.clear();
        subscriptions.addAll(mainFragment.getSubscriptions());
        recViewSubscriptions.getAdapter().notifyDataSetChanged();
    }

    /**
     * The tag list is refilled in place, then the adapter is rebuilt so expanded tags stay open
     * across the reload.
     */
    @Override
    public void onPostDisplayTags() {

        tags.clear();
        tags.addAll(mainFragment.getTags());

        saveToggleState();
        restoreToggleState();

    }

    /**
     * Stores the tapped position and passes the id list for the current display or query, rebuilt
     * from the database rather than taken from entries.
     */
    @Override
    public void onEntryItemClick(int p) {

        SharedPreferencesManager.setValue("position", p);

        ArrayList<String> entryIds = new ArrayList<>(getEntryIds());

        Bundle b = new Bundle();
        b.putStringArrayList(KEY_STRING_ARRAY_LIST_ENTRY_IDS, entryIds);

        Intent intent = new Intent(this, ContentActivity.class);
        intent.putExtras(b);
        startActivityForResult(intent, ACTIVITY_CONTENT);

    }

    /**
     * p indexes the subscriptions list directly.
     */
    @Override
    public void onUntaggedSubscriptionItemClick(int p) {

        SharedPreferencesManager.setValue("subscription_id", subscriptions.get(p).getId());
        SharedPreferencesManager.setValue("display", "subscription");
        onDrawerItemSelected();

    }

    /**
     * Maps a flat adapter position to a subscription inside an expanded tag. Each tag header takes
     * one position and each expanded tag adds one per child, so with tag A expanded holding two
     * subscriptions and tag B after it, A is 0, its children are 1 and 2, and B is 3. If p hits no
     * child, the stored display is left unchanged but the drawer still refreshes.
     */
    @Override
    public void onTaggedSubscriptionItemClick(int p) {

        int t = 0;
        boolean found = false;
        Tag currentTag;
        Subscription currentSubscription;
        List<Subscription> tagSubscriptions;

        for (int j = 0; j < tags.size() && !found; j++) {

            if (tagAdapter.isGroupExpanded(tags.get(j))) {

                currentTag = tags.get(j);
                tagSubscriptions = currentTag.getItems();

                for (int k = 0; k < tagSubscriptions.size(); k++) {
                    // Incremented before the compare because the first child sits one past its
                    // header.
                    t++;
                    currentSubscription = tagSubscriptions.get(k);
                    if (t == p) {
                        SharedPreferencesManager.setValue("subscription_id", currentSubscription.getId());
                        SharedPreferencesManager.setValue("display", "subscription");
                        found = true;
                        break;
                    }

                }

            }

            // Steps past the header of a collapsed tag, or past the last child of an expanded one,
            // onto the next header.
            t++;

        }

        onDrawerItemSelected();

    }

    /**
     * Finds the tag whose header sits at flat position p, skipping the child rows of expanded
     * tags. With A expanded holding two subscriptions, B's header is at 3, not 1. If p matches no
     * header nothing is stored, but the drawer still refreshes.
     */
    @Override
    public void onTagItemClick(int p) {

        int t = 0;
        Tag currentTag;

        for (int j = 0; j < tags.size(); j++) {

            if (t == p) {
                currentTag = tags.get(j);
                SharedPreferencesManager.setValue("tag_id", currentTag.getId());
                SharedPreferencesManager.setValue("display", "tag");
                break;
            }

            if (tagAdapter.isGroupExpanded(tags.get(j))) {
                currentTag = tags.get(j);
                t = t + currentTag.getItems().size();
            }

            t++;

        }

        onDrawerItemSelected();

    }

    private ActionBarDrawerToggle setupDrawerToggle() {

        ActionBarDrawerToggle drawerToggle  = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.action_drawer_open,
                R.string.action_drawer_close
        );

        return drawerToggle;
    }

    private MenuItemCompat.OnActionExpandListener setupSearchListener() {
        return new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // While searching, swipe refresh, the drawer and the add button are disabled.
                refreshEntriesLayout.setEnabled(false);
                refreshEmptyLayout.setEnabled(false);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                fab.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                refreshEntriesLayout.setEnabled(true);
                refreshEmptyLayout.setEnabled(true);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                fab.setVisibility(View.VISIBLE);
                // Collapsing clears the query, refreshes the menu actions for the unfiltered list,
                // and reloads it.
                searchQuery = "";
                invalidateOptionsMenu();
                displayEntries(false);

                return true;
            }

        };
    }

    private View.OnClickListener setupActionListener(final String display) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesManager.setValue("display", display);
                onDrawerItemSelected();
            }
        };

    }

    private SwipeRefreshLayout.OnRefreshListener setupRefreshListener() {

        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateRemote();
            }
        };

    }

    private View.OnClickListener setupFabListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addIntent = new Intent(FeedActivity.this, AddSubscriptionActivity.class);
                startActivityForResult(addIntent, ACTIVITY_ADD_FEED);
            }
        };

    }

    private EndlessRecyclerViewScrollListener setupScrollListener(LinearLayoutManager layoutManager) {

        return new EndlessRecyclerViewScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                displayEntries(true);
            }

        };

    }

    /**
     * Snackbars attach to whichever swipe layout is currently shown.
     */
    private View getView() {

        if (refreshEntriesLayout.getVisibility() == View.VISIBLE) {
            return refreshEntriesLayout;
        } else {
            return refreshEmptyLayout;
        }

    }

    /**
     * A non-empty search query takes precedence over the display mode. An unrecognised display
     * falls back to a query lookup with the empty or null query.
     */
    private List<String> getEntryIds() {

        List<String> ids;

        String display = SharedPreferencesManager.getValue("display", "unread");

        if (searchQuery == null || searchQuery.isEmpty()) {

            switch (display) {
                case "all":
                    ids = FeedDatabase.getAllEntryIds();
                    break;
                case "starred":
                    ids = FeedDatabase.getStarredEntryIds();
                    break;
                case "unread":
                    ids = FeedDatabase.getUnreadEntryIds();
                    break;
                case "subscription":
                    ids = FeedDatabase.getEntryIdsBySubscription(SharedPreferencesManager.getValue("subscription_id", ""));
                    break;
                case "tag":
                    ids = FeedDatabase.getEntryIdsByTag(SharedPreferencesManager.getValue("tag_id", ""));
                    break;
                default:
                    ids = FeedDatabase.getEntryIdsByQuery(searchQuery);
                    break;
            }

        } else {
            ids = FeedDatabase.getEntryIdsByQuery(searchQuery);
        }

        return ids;

    }

    private boolean isConnected() {

        if (DefaultApplication.isConnected(this)) {
            return true;
        } else {
            Snackbar.make(getView(), R.string.error_no_network, Snackbar.LENGTH_SHORT).show();
            return false;
        }

    }

    private boolean isRefreshing() {
        return refreshEntriesLayout.isRefreshing() || refreshEmptyLayout.isRefreshing();
    }

    /**
     * Shows the entry list when there are entries and the empty layout otherwise.
     */
    private void setView() {

        if (entries.size() > 0) {
            refreshEntriesLayout.setVisibility(View.VISIBLE);
            refreshEmptyLayout.setVisibility(View.GONE);
        } else if (entries.size() == 0) {
            refreshEntriesLayout.setVisibility(View.GONE);
            refreshEmptyLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Only the visible layout gets the spinner, so call setView first. If neither layout is
     * visible, nothing happens.
     */
    private void setRefreshing(boolean r) {

        if (refreshEntriesLayout.getVisibility() == View.VISIBLE) {
            refreshEntriesLayout.setRefreshing(r);
        } else if (refreshEmptyLayout.getVisibility() == View.VISIBLE) {
            refreshEmptyLayout.setRefreshing(r);
        }

    }

    /**
     * A new search restarts at one page.
     */
    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
            currentEntrySize = VALUE_INTEGER_ENTRY_SIZE_DEFAULT;
            displayEntries(false);
        }

    }

    private void updateRemote() {

        Intent intent = new Intent(getApplicationContext(), UpdateService.class);
        startService(intent);

    }

    /**
     * Switches the view to the display stored in preferences. The page size goes back to one page,
     * the tag adapter is rebuilt keeping expanded groups, and the list scrolls to the top before
     * reloading.
     */
    private void onDrawerItemSelected() {

        setSelection();

        currentEntrySize = VALUE_INTEGER_ENTRY_SIZE_DEFAULT;

        recViewSubscriptions.getAdapter().notifyDataSetChanged();

        saveToggleState();
        restoreToggleState();
        drawer.closeDrawers();

        recViewEntries.scrollToPosition(0);
        displayEntries(false);

    }

    /**
     * Sets the title and highlight for the stored display. It clears the id of the kind not in
     * use, so getEntryIds and the delete actions read only the current one. An unknown display
     * changes nothing.
     */
    public void setSelection() {

        String display = SharedPreferencesManager.getValue("display", "unread");

        switch (display) {

            case "all":
                setTitle(R.string.dialogue_all);
                allView.setSelected(true);
                unreadView.setSelected(false);
                starredView.setSelected(false);
                SharedPreferencesManager.setValue("tag_id", "");
                SharedPreferencesManager.setValue("subscription_id", "");
                break;

            case "starred":
                setTitle(R.string.dialogue_starred);
                starredView.setSelected(true);
                unreadView.setSelected(false);
                allView.setSelected(false);
                SharedPreferencesManager.setValue("tag_id", "");
                SharedPreferencesManager.setValue("subscription_id", "");
                break;

            case "unread":
                setTitle(R.string.dialogue_unread);
                unreadView.setSelected(true);
                allView.setSelected(false);
                starredView.setSelected(false);
                SharedPreferencesManager.setValue("tag_id", "");
                SharedPreferencesManager.setValue("subscription_id", "");
                break;

            case "subscription":
                setTitle(FeedDatabase.getSubscriptionName(SharedPreferencesManager.getValue("subscription_id", "")));
                unreadView.setSelected(false);
                allView.setSelected(false);
                starredView.setSelected(false);
                SharedPreferencesManager.setValue("tag_id", "");
                break;

            case "tag":
                setTitle(FeedDatabase.getTagName(SharedPreferencesManager.getValue("tag_id", "")));
                unreadView.setSelected(false);
                allView.setSelected(false);
                starredView.setSelected(false);
                SharedPreferencesManager.setValue("subscription_id", "");
                break;

        }

    }

    /**
     * Records which tags are expanded into the fragment so restoreToggleState and a recreated
     * activity can reopen them. Needs tagAdapter set, which onCreate does through
     * restoreToggleState before any call here.
     */
    private void saveToggleState() {

        List<Tag> toggledTagList = new ArrayList<>();
        Tag currentTag;

        try {

            for (int j = 0; j < tags.size(); j++) {

                currentTag = tags.get(j);

                if (tagAdapter.isGroupExpanded(currentTag)) {
                    toggledTagList.add(currentTag);
                }

            }

        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        mainFragment.setToggledTags(toggledTagList);

    }

    /**
     * Builds a new TagAdapter on the current tags list and re-expands the groups that
     * saveToggleState recorded. Must follow saveToggleState whenever the tag list or adapter
     * changes, or expansion state is lost.
     */
    private void restoreToggleState() {

        List<ExpandableGroup> toggledTagList = new ArrayList<>(mainFragment.getToggledTags());
        tagAdapter = new TagAdapter(tags, this);

        for (int j = toggledTagList.size() - 1; j >= 0; j--) {
            // Skips saved groups that are no longer in the tag list, for example after a tag was
            // deleted.
            if (tagAdapter.getGroups().contains(toggledTagList.get(j))) {
                tagAdapter.toggleGroup(toggledTagList.get(j));
            }
        }

        recViewTags.setAdapter(tagAdapter);
        tagAdapter.setItemClickCallbacks(this);

    }

    private void deleteTag() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.popup_delete_tag_title)
                .setMessage(R.string.popup_delete_tag_message)
                .setPositiveButton(R.string.popup_delete_positive, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Deletion needs a network connection. Without one, isConnected shows a
                        // message and nothing is deleted.
                        if (isConnected()) {

                            String tagId = SharedPreferencesManager.getValue("tag_id", "");
                            // The fragment looks the tag's name up before it is deleted here.
                            mainFragment.deleteTag(tagId);
                            FeedDatabase.deleteTag(tagId);
                            // Falls back to the unread view because the deleted tag can no longer
                            // be shown.
                            SharedPreferencesManager.setValue("display", "unread");
                            updateLists(false);

                        }

                    }

                })
                .setNegativeButton(R.string.popup_delete_negative, null)
                .show();

    }

    private void deleteSubscription() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.popup_delete_subscription_title)
                .setMessage(R.string.popup_delete_subscription_message)
                .setPositiveButton(R.string.popup_delete_positive, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        if (isConnected()) {

                            String subId = SharedPreferencesManager.getValue("subscription_id", "");
                            FeedDatabase.deleteSubscription(subId);
                            mainFragment.deleteSubscription(subId);
                            // Falls back to the unread view because the deleted subscription can
                            // no longer be shown.
                            SharedPreferencesManager.setValue("display", "unread");
                            updateLists(false);

                        }

                    }

                })
                .setNegativeButton(R.string.popup_delete_negative, null)
                .show();

    }

    /**
     * Marks only the entries of the current view that are unread now. The final list is captured
     * so undo flips exactly those back and leaves entries that were already read alone.
     */
    private void markAllAsRead() {

        if (isConnected()) {

            final List<String> entryIds = new ArrayList<>(getEntryIds());
            List<String> unreadEntryIds = new ArrayList<>(FeedDatabase.getUnreadEntryIds());
            entryIds.retainAll(unreadEntryIds);
            String currentEntryId;

            for (int j = 0; j < entryIds.size(); j++) {

                currentEntryId = entryIds.get(j);
                FeedDatabase.markEntryAsRead(currentEntryId);
                mainFragment.markAsRead(currentEntryId);

            }

            updateLists(false);

            Snackbar.make(getView(), R.string.popup_marked_as_read, 5000)
                    .setAction(R.string.action_undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String currentEntryId;

                            for (int k = 0; k < entryIds.size(); k++) {
                                currentEntryId = entryIds.get(k);
                                FeedDatabase.markEntryAsUnread(currentEntryId);
                                mainFragment.markAsUnread(currentEntryId);
                            }

                            updateLists(false);

                        }
                    })
                    .show();

        }

    }

    /**
     * Mirror of markAllAsRead: only entries of the current view that are read now are marked
     * unread, and undo reverts just those.
     */
    private void markAllAsUnread() {

        if (isConnected()) {

            final List<String> entryIds = new ArrayList<>(getEntryIds());
            List<String> unreadEntryIds = new ArrayList<>(FeedDatabase.getUnreadEntryIds());
            entryIds.removeAll(unreadEntryIds);
            String currentEntryId;

            for (int j = 0; j < entryIds.size(); j++) {

                currentEntryId = entryIds.get(j);
                FeedDatabase.markEntryAsUnread(currentEntryId);
                mainFragment.markAsUnread(currentEntryId);

            }

            updateLists(false);

            Snackbar.make(getView(), R.string.popup_marked_as_unread, 5000)
                    .setAction(R.string.action_undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String currentEntryId;

                            for (int k = 0; k < entryIds.size(); k++) {
                                currentEntryId = entryIds.get(k);
                                FeedDatabase.markEntryAsRead(currentEntryId);
                                mainFragment.markAsRead(currentEntryId);
                            }

                            updateLists(false);

                        }
                    })
                    .show();

        }

    }

    /**
     * With notifyOnly the adapters just redraw the lists already in memory. Otherwise tags,
     * subscriptions and entries are reloaded through the fragment, whose results arrive in the
     * onPostDisplay callbacks.
     */
    private void updateLists(boolean notifyOnly) {

        displayUnreadCount();
        displayStarredCount();
        setSelection();

        if (notifyOnly) {

            recViewEntries.getAdapter().notifyDataSetChanged();
            recViewSubscriptions.getAdapter().notifyDataSetChanged();
            setView();

        } else {

            mainFragment.displayTags();
            mainFragment.displaySubscriptions();
            displayEntries(false);

        }

    }

    /**
     * Loads the next page when more is true, otherwise reloads from the top. Paging goes by the
     * date of the last loaded entry, so more needs at least one entry, or get(-1) throws.
     */
    private void displayEntries(boolean more) {

        int entrySize;
        String currentDate;

        if (more) {

            currentDate = entries.get(entries.size() - 1).getDate();
            // The running total grows by one page while only one page is requested. After two
            // load-mores it is 75, so a later full reload asks for all 75 in one request and the
            // scroll position keeps its content.
            currentEntrySize = currentEntrySize + VALUE_INTEGER_ENTRY_SIZE_DEFAULT;
            entrySize = VALUE_INTEGER_ENTRY_SIZE_DEFAULT;

        } else {

            currentDate = null;
            entrySize = currentEntrySize;
            // Clears the fragment's cached entries so the reload replaces them rather than
            // appending.
            mainFragment.setEntries(new ArrayList<Entry>());

        }

        mainFragment.displayEntries(searchQuery, currentDate, entrySize);

    }

    /**
     * Zero shows no badge rather than "0".
     */
    private void displayUnreadCount() {

        int unreadCount = FeedDatabase.getUnreadCount();
        String text;

        if (unreadCount > 0) {
            text = String.valueOf(unreadCount);
        } else {
            text = "";
        }

        TextView unreadCountView = (TextView) findViewById(R.id.list_drawer_unread_count);
        unreadCountView.setText(text);

    }

    /**
     * Zero shows no badge rather than "0".
     */
    private void displayStarredCount() {

        int starredCount = FeedDatabase.getStarredCount();
        String text;

        if (starredCount > 0) {
            text = String.valueOf(starredCount);
        } else {
            text = "";
        }

        TextView starredCountView = (TextView) findViewById(R.id.list_drawer_starred_count);
        starredCountView.setText(text);

    }

    /**
     * Receives the local broadcast registered in onCreate. It clears first_login so the forced
     * startup sync stops, ends the spinner and reloads all lists.
     */
    private class UpdateReceiver extends BroadcastReceiver {

        public UpdateReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            SharedPreferencesManager.setValue("first_login", false);
            setRefreshing(false);
            updateLists(false);

        }

    }

}
