/*
 * Tests the feed screen's menu actions that mark every entry read or unread. After each action
 * they check the local unread count, the server's unread set, menu item visibility, the empty view
 * and the snackbar text. The tests expect the synced screen to start with four unread entries out
 * of five, with Charlie already read. The last test removes the active network and expects both
 * counts to stay put.
 */
package me.ixnolor.yarr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Test;

import me.ixnolor.yarr.activity.FeedActivity;

public class MarkAllTest extends AppTestCase {

    /**
     * Invalidating and settling first makes the menu recompute for the current state, so
     * visibility checks see the result of the last action rather than the previous layout.
     */
    private Menu menu(FeedActivity activity) {
        activity.invalidateOptionsMenu();
        settle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void markAllReadThenUndoRevertsExactlyThoseEntries() throws Exception {
        FeedActivity activity = syncedFeedScreen();
        assertTrue(menu(activity).findItem(R.id.action_mark_read).isVisible());
        assertFalse(menu(activity).findItem(R.id.action_mark_unread).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_mark_read);
        settle();
        assertEquals(0, FeedDatabase.getUnreadCount());
        assertTrue(server.unreadIds().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_swipe_refresh_empty).getVisibility());
        assertFalse(menu(activity).findItem(R.id.action_mark_read).isVisible());
        assertEquals("Marked as read", snackbar(activity));

        // The snackbar's action button is found in the window's decor view by the design library's
        // id, and clicking it undoes the bulk action.
        activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        settle();
        // Undo must restore exactly the four entries that were unread: Charlie was read before the
        // bulk action and stays read, so the count is 4, not 5.
        assertEquals(4, FeedDatabase.getUnreadCount());
        assertEquals(4, server.unreadIds().size());
        assertTrue(FeedDatabase.entryIsRead(entryId("Charlie")));
        assertEquals(4, shown(activity));
    }

    @Test
    public void markAllUnreadInAllViewMarksTheReadOnes() throws Exception {
        FeedActivity activity = syncedFeedScreen();
        // Switching to the All list keeps read entries on screen, which is where mark-unread is
        // offered once everything has been read.
        activity.findViewById(R.id.list_drawer_all).performClick();
        settle();
        shadowOf(activity).clickMenuItem(R.id.action_mark_read);
        settle();
        assertTrue(menu(activity).findItem(R.id.action_mark_unread).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_mark_unread);
        settle();
        // 5 means every entry, including Charlie, which was read from the start.
        assertEquals(5, FeedDatabase.getUnreadCount());
        assertTrue(server.unreadIds().contains(Integer.valueOf(entryId("Charlie"))));
    }

    @Test
    public void withoutNetworkMarkAllShowsSnackbarAndChangesNothing() throws Exception {
        FeedActivity activity = syncedFeedScreen();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        shadowOf(activity).clickMenuItem(R.id.action_mark_read);
        settle();

        assertEquals("No network connection", snackbar(activity));
        assertEquals(4, FeedDatabase.getUnreadCount());
        assertEquals(4, server.unreadIds().size());
    }
}
