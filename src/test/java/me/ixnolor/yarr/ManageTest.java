package me.ixnolor.yarr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;

import feedbin.FeedbinServer;

import me.ixnolor.yarr.activity.AddSubscriptionActivity;
import me.ixnolor.yarr.activity.EditSubscriptionActivity;
import me.ixnolor.yarr.activity.FeedActivity;
import me.ixnolor.yarr.activity.LoginActivity;
import me.ixnolor.yarr.activity.RenameTagActivity;

/**
 * Add, edit and delete a subscription, rename and delete a tag: each locally and on the server,
 * and still so after the next sync.
 */
public class ManageTest extends AppTestCase {

    /**
     * Sets the text in one step, as if it had been typed.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String field(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Selects the toolbar's own menu item but does not settle. Any request it starts stays queued
     * in the paused executor until settle or runAll runs it.
     */
    private static void press(AppCompatActivity activity, int id) {
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    private void done(AppCompatActivity activity, int id) {
        press(activity, id);
        settle();
    }

    /**
     * Robolectric does not pass results back on its own. This takes the intent the feed screen
     * started for a result and delivers the finished screen's result code with null data. It then
     * settles whatever the feed screen starts in response.
     */
    private void returnTo(FeedActivity feed, Activity activity) {
        assertTrue(activity.isFinishing());
        shadowOf(feed).receiveResult(shadowOf(feed).getNextStartedActivityForResult().intent,
                shadowOf(activity).getResultCode(), null);
        settle();
    }

    /**
     * Every tagging name in the server's order, each followed by ';'. A tag on two feeds appears
     * twice; no taggings give "".
     */
    private String serverTags() throws Exception {
        JSONArray taggings = api("GET", "taggings.json", null);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < taggings.length(); i++) {
            names.append(taggings.getJSONObject(i).getString("name")).append(';');
        }
        return names.toString();
    }

    @Test
    public void addSubscriptionWithNameAndTagsThenSyncShowsIt() throws Exception {
        FeedActivity feed = syncedFeedScreen();
        feed.findViewById(R.id.activity_main_fab).performClick();
        AddSubscriptionActivity add = next(AddSubscriptionActivity.class);
        type(add, R.id.activity_add_subscription_url, feed("blog.xml", rss("Blog", items(2))).toURI().toString());
        type(add, R.id.activity_add_subscription_name, "My Blog");
        type(add, R.id.activity_add_subscription_tags, "news, Work");
        done(add, R.id.menu_add_subscription_done);

        returnTo(feed, add);
        sync();

        // Work comes from twoFeeds' Tech Log. Then come the new feed's tags in typed order, split
        // at the comma with the space trimmed from " Work".
        assertEquals("Work;news;Work;", serverTags());
        // Index 0 is the subscription added last, just as Tech Log was index 0 in twoFeeds.
        String id = api("GET", "subscriptions.json", null).getJSONObject(0).getString("feed_id");
        assertEquals("My Blog", FeedDatabase.getSubscriptionName(id));
        assertEquals(Arrays.asList("news", "Work"), FeedDatabase.getTagNamesBySubscription(id));
        // twoFeeds' 5 entries plus the blog's 2 make 7.
        assertEquals(7, FeedDatabase.getAllEntryIds().size());
    }

    @Test
    public void addSubscriptionEndsQuietlyWhenTheListingFailsOrTheScreenIsLeft() throws Exception {
        signedIn();
        AddSubscriptionActivity add = open(AddSubscriptionActivity.class, new Intent(app, AddSubscriptionActivity.class));
        type(add, R.id.activity_add_subscription_url, feed("blog.xml", rss("Blog", items(2))).toURI().toString());
        type(add, R.id.activity_add_subscription_name, "My Blog");
        type(add, R.id.activity_add_subscription_tags, "news");
        press(add, R.id.menu_add_subscription_done);
        // Runs only one round of background work and main-looper messages, so the add has started
        // but is not done.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        FeedbinServer passwordChanged = new FeedbinServer(EMAIL, "changed");
        System.setProperty("yarr.api", passwordChanged.apiUrl());
        settle();
        passwordChanged.stop();
        // The screen still finishes, and no tag reached the first server.
        assertTrue(add.isFinishing());
        assertEquals("", serverTags());

        System.setProperty("yarr.api", server.apiUrl());
        add = open(AddSubscriptionActivity.class, new Intent(app, AddSubscriptionActivity.class));
        type(add, R.id.activity_add_subscription_url, feed("log.xml", rss("Log", items(1))).toURI().toString());
        type(add, R.id.activity_add_subscription_name, "My Log");
        press(add, R.id.menu_add_subscription_done);
        // The screen is destroyed while its request is still queued; the add must still go
        // through.
        leave(add);
        settle();
        // The blog added before the server switch plus My Log make 2.
        assertEquals(2, api("GET", "subscriptions.json", null).length());
    }

    @Test
    public void addSubscriptionRequiresUrlAndReportsOneWithNoFeed() throws Exception {
        signedIn();
        AddSubscriptionActivity add = open(AddSubscriptionActivity.class, new Intent(app, AddSubscriptionActivity.class));
        done(add, R.id.menu_add_subscription_done);
        assertEquals("This field is required",
                ((EditText) add.findViewById(R.id.activity_add_subscription_url)).getError().toString());

        // A file: URL to a file that does not exist, so the server finds no feed there.
        type(add, R.id.activity_add_subscription_url, folder.getRoot().toURI() + "missing.xml");
        done(add, R.id.menu_add_subscription_done);
        assertFalse(add.isFinishing());
        assertEquals("No feed found at this URL", snackbar(add));
        // The form stays visible so the URL can be corrected.
        assertEquals(View.VISIBLE, add.findViewById(R.id.activity_add_subscription_form).getVisibility());
    }

    @Test
    public void sharedOrViewedLinkFillsUrlAndSignedOutUserSignsInFirst() throws Exception {
        signedIn();
        // A shared link arrives as EXTRA_TEXT, and a viewed one as the intent's data; both end up
        // in the URL field.
        Intent share = new Intent(app, AddSubscriptionActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://news.example.org/rss");
        assertEquals("http://news.example.org/rss",
                field(open(AddSubscriptionActivity.class, share), R.id.activity_add_subscription_url));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tech.example.org/feed"))
                .setClass(app, AddSubscriptionActivity.class);
        assertEquals("https://tech.example.org/feed",
                field(open(AddSubscriptionActivity.class, view), R.id.activity_add_subscription_url));

        SharedPreferencesManager.setValue("logged_in", false);
        // Signed out, the screen finishes in onCreate, so open() stops after create, and
        // LoginActivity is started instead.
        assertTrue(open(AddSubscriptionActivity.class, share).isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editSubscriptionRenamesAndChangesTagsOnlyWhenChanged() throws Exception {
        FeedActivity feed = syncedFeedScreen();
        tap(feed, R.id.activity_main_list_subscriptions, 0, R.id.list_subscription_untagged_root);
        shadowOf(feed).clickMenuItem(R.id.action_edit);
        EditSubscriptionActivity edit = next(EditSubscriptionActivity.class);
        assertEquals("Daily News", field(edit, R.id.activity_edit_subscription_name));
        type(edit, R.id.activity_edit_subscription_name, "Morning News");
        type(edit, R.id.activity_edit_subscription_tags, "World, Local");
        done(edit, R.id.menu_edit_subscription_done);
        returnTo(feed, edit);
        // The title changes as soon as the result comes back, before any sync.
        assertEquals("Morning News", feed.getTitle().toString());
        sync();
        // Snapshot with tagging ids, to prove later that an unchanged edit neither deletes nor
        // recreates taggings.
        String before = api("GET", "taggings.json", null).toString();

        shadowOf(feed).clickMenuItem(R.id.action_edit);
        edit = next(EditSubscriptionActivity.class);
        // Typed as "World, Local", the tags come back sorted and joined with ", ".
        assertEquals("Local, World", field(edit, R.id.activity_edit_subscription_tags));
        done(edit, R.id.menu_edit_subscription_done);
        returnTo(feed, edit);
        sync();

        assertEquals(before, api("GET", "taggings.json", null).toString());
        // The server keeps the typed order: Work, then World, then Local.
        assertEquals("Work;World;Local;", serverTags());
        // The selected subscription is kept under subscription_id; getId gives the feed id that
        // the name and tag lookups take.
        String id = FeedDatabase.getSubscription(SharedPreferencesManager.getValue("subscription_id", "")).getId();
        assertEquals("Morning News", FeedDatabase.getSubscriptionName(id));
        assertEquals(Arrays.asList("Local", "World"), FeedDatabase.getTagNamesBySubscription(id));

        shadowOf(feed).clickMenuItem(R.id.action_edit);
        edit = next(EditSubscriptionActivity.class);
        // A blank tag field removes every tag from the feed.
        type(edit, R.id.activity_edit_subscription_tags, " ");
        done(edit, R.id.menu_edit_subscription_done);
        returnTo(feed, edit);
        sync();

        assertEquals("Work;", serverTags());
        // Name, then the unread count of 2: Alpha and Bravo unread, Charlie read. World and Local
        // are gone from the tags list.
        assertEquals("Morning News\n2\n", texts(list(feed, R.id.activity_main_list_subscriptions)));
        assertEquals("Work\n2\n", texts(list(feed, R.id.activity_main_list_tags)));
    }

    @Test
    public void editOutlivesTurningTheScreenAndEndsQuietlyWhenLeft() throws Exception {
        FeedActivity feed = syncedFeedScreen();
        tap(feed, R.id.activity_main_list_subscriptions, 0, R.id.list_subscription_untagged_root);
        shadowOf(feed).clickMenuItem(R.id.action_edit);
        EditSubscriptionActivity edit = next(EditSubscriptionActivity.class);
        type(edit, R.id.activity_edit_subscription_name, "Morning News");
        type(edit, R.id.activity_edit_subscription_tags, "World");
        press(edit, R.id.menu_edit_subscription_done);
        // Rotates while the request is still queued; the recreated screen must carry the edit to
        // its end and finish.
        edit = rotate(edit);
        settle();
        assertTrue(edit.isFinishing());
        assertEquals("Work;World;", serverTags());

        shadowOf(feed).clickMenuItem(R.id.action_edit);
        edit = next(EditSubscriptionActivity.class);
        type(edit, R.id.activity_edit_subscription_name, "Evening News");
        press(edit, R.id.menu_edit_subscription_done);
        // Leaves while the rename is still queued; it must still reach the server.
        leave(edit);
        settle();
        // Index 1 is Daily News, the subscription added first.
        assertEquals("Evening News", api("GET", "subscriptions.json", null).getJSONObject(1).getString("title"));
    }

    @Test
    public void deleteSubscriptionGoesLocallyAndOnServerAndViewFallsBackToUnread() throws Exception {
        FeedActivity feed = syncedFeedScreen();
        tap(feed, R.id.activity_main_list_subscriptions, 0, R.id.list_subscription_untagged_root);
        String id = SharedPreferencesManager.getValue("subscription_id", "");
        shadowOf(feed).clickMenuItem(R.id.action_sub_delete);
        confirm();
        sync();

        assertFalse(FeedDatabase.containsSubscription(id));
        assertEquals(1, api("GET", "subscriptions.json", null).length());
        assertEquals("Unread", feed.getTitle().toString());
        // Only Tech Log's Delta and Echo are left, both unread.
        assertEquals(2, shown(feed));
    }

    @Test
    public void renameTagRenamesOnServerAndSurvivesSync() throws Exception {
        FeedActivity feed = syncedFeedScreen();
        // A tap on the name selects the tag, which enables the rename and delete menu items.
        tap(feed, R.id.activity_main_list_tags, 0, R.id.list_tag_name);
        shadowOf(feed).clickMenuItem(R.id.action_rename);
        RenameTagActivity rename = next(RenameTagActivity.class);
        assertEquals("Work", field(rename, R.id.activity_rename_tag_field));
        type(rename, R.id.activity_rename_tag_field, "Jobs");
        done(rename, R.id.menu_rename_tag_done);
        returnTo(feed, rename);
        assertEquals("Jobs", feed.getTitle().toString());
        sync();

        assertEquals("Jobs;", serverTags());
        assertEquals(Arrays.asList("Jobs"), FeedDatabase.getAllTagNames());
        // The renamed tag still holds its feed after sync.
        assertEquals("Tech Log", FeedDatabase.getAllTags().get(0).getItems().get(0).getName());

        shadowOf(feed).clickMenuItem(R.id.action_rename);
        rename = next(RenameTagActivity.class);
        type(rename, R.id.activity_rename_tag_field, "Office");
        // Leaves before the rename runs; it must still reach the server.
        press(rename, R.id.menu_rename_tag_done);
        leave(rename);
        settle();
        assertEquals("Office;", serverTags());
    }

    @Test
    public void deleteTagKeepsItsFeedsAndSurvivesSync() throws Exception {
        FeedActivity feed = syncedFeedScreen();
        tap(feed, R.id.activity_main_list_tags, 0, R.id.list_tag_name);
        shadowOf(feed).clickMenuItem(R.id.action_tag_delete);
        confirm();
        // Deleting the selected tag falls back to Unread at once, before any sync.
        assertEquals("Unread", feed.getTitle().toString());
        sync();

        assertEquals("", serverTags());
        assertTrue(FeedDatabase.getAllTagNames().isEmpty());
        // Tech Log loses its only tag, so both feeds are untagged and no tag named Work remains.
        assertEquals(2, FeedDatabase.getUntaggedSubscriptions().size());
        assertNull(FeedDatabase.getTagByName("Work"));
    }
}
