/*
 * Tests the sync from the server into FeedDatabase and onto the feed screen: each test gets a
 * synced FeedActivity or builds one, starts a sync, and then checks the database, the drawer
 * counters, the list adapters, preferences and notifications. The text and count helpers read a
 * TextView's text and a RecyclerView adapter's item count by view id.
 */
package me.ixnolor.yarr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import me.ixnolor.yarr.activity.FeedActivity;
import me.ixnolor.yarr.object.Subscription;
import me.ixnolor.yarr.object.Tag;

public class SyncTest extends AppTestCase {

    private static String text(FeedActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int count(FeedActivity activity, int id) {
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    @Test
    public void firstSyncFillsDatabaseAndFeedScreen() throws Exception {
        FeedActivity activity = syncedFeedScreen();

        List<Subscription> subscriptions = FeedDatabase.getAllSubscriptions();
        assertEquals("Daily News", subscriptions.get(0).getName());
        assertEquals("Tech Log", subscriptions.get(1).getName());
        assertNotNull(subscriptions.get(0).getIcon());
        List<Tag> tags = FeedDatabase.getAllTags();
        assertEquals("Work", tags.get(0).getTitle());
        assertEquals("Tech Log", tags.get(0).getItems().get(0).getName());
        // Five entries are stored; Charlie is read and Alpha is starred, which gives the drawer
        // counts of 4 unread and 1 starred checked below.
        assertEquals(5, FeedDatabase.getAllEntryIds().size());
        assertEquals(Arrays.asList(entryId("Alpha")), FeedDatabase.getStarredEntryIds());
        assertTrue(FeedDatabase.entryIsRead(entryId("Charlie")));
        assertEquals("http://news.example.org/bravo.mp3", FeedDatabase.getEntry(entryId("Bravo")).getEnclosure());
        assertEquals("Dee", FeedDatabase.getEntry(entryId("Echo")).getAuthor());

        assertEquals("4", text(activity, R.id.list_drawer_unread_count));
        assertEquals("1", text(activity, R.id.list_drawer_starred_count));
        // Four rows in the entry list against five stored entries, matching the unread count of 4.
        assertEquals(4, count(activity, R.id.activity_main_entries));
        assertEquals(1, count(activity, R.id.activity_main_list_subscriptions));
        assertEquals(1, count(activity, R.id.activity_main_list_tags));
        // first_login must be false after the first sync, so a later sync is not treated as the
        // first one.
        assertFalse(SharedPreferencesManager.getValue("first_login", true));
        // Passes only if the sync posted a foreground notification that has a small icon.
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
    }

    @Test
    public void laterSyncBringsNewEntryUnreadAndNotifies() throws Exception {
        FeedActivity activity = syncedFeedScreen();
        SharedPreferencesManager.setValue("notification", true);
        SharedPreferencesManager.setValue("vibrate", true);
        SharedPreferencesManager.setValue("notification_uri", "content://media/internal/audio/media/7");
        // The feed now holds the new Foxtrot and Alpha; entries missing from the new file stay in
        // the database, so the total goes from 5 to 6 and unread from 4 to 5.
        feed("news.xml", rss("Daily News", item("Foxtrot", "Wed, 16 Dec 2026 10:00:00 GMT", null)
                + item("Alpha", "Mon, 14 Dec 2026 08:00:00 GMT", null)));

        // The refresh is started through the menu item, as a user would, and sync() lets it finish
        // before the checks.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        sync();

        String foxtrot = entryId("Foxtrot");
        assertFalse(FeedDatabase.entryIsRead(foxtrot));
        assertEquals(6, FeedDatabase.getAllEntryIds().size());
        assertEquals("5", text(activity, R.id.list_drawer_unread_count));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        // The title counts all unread entries (5), not just the one new entry.
        assertEquals("5 unread entries", notification.extras.getString(Notification.EXTRA_TITLE));
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("Daily News \u2014 Foxtrot", lines[0].toString());
        // The sound and vibration come from the notification_uri and vibrate preferences set at
        // the start of this test.
        assertEquals("content://media/internal/audio/media/7", notification.sound.toString());
        assertNotNull(notification.vibrate);
    }

    @Test
    public void syncKeepsHundredEntriesPerFeedAndTheStarred() throws Exception {
        // Of 105 items, 101 remain: the 100 kept for the feed, which include Item 6 but not Items
        // 2 to 5, plus Item 1, which stays only because it is starred.
        news = feed("big.xml", rss("Big", items(105)));
        // Subscribing and starring go through the server before sign-in, so the first sync finds
        // both already there.
        api("POST", "subscriptions.json", "{\"feed_url\": \"" + news.toURI() + "\"}");
        api("POST", "starred_entries.json", "{\"starred_entries\": [" + entryId("Item 1") + "]}");
        signedIn();
        open(FeedActivity.class, new Intent(app, FeedActivity.class));
        sync();

        List<String> kept = FeedDatabase.getAllEntryIds();
        assertEquals(101, kept.size());
        assertTrue(kept.contains(entryId("Item 1")));
        assertTrue(kept.contains(entryId("Item 6")));
        assertFalse(kept.contains(entryId("Item 5")));
        assertFalse(kept.contains(entryId("Item 2")));
    }
}
