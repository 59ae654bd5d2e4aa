package me.ixnolor.yarr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ImageView;

import org.junit.Test;

import me.ixnolor.yarr.activity.FeedActivity;

public class BrowseTest extends AppTestCase {

    /** The arrow drawable of the first tag row. */
    private static int arrow(FeedActivity activity) {
        // Lays the tags list out first, so row 0 has a view holder to read the arrow from.
        ImageView arrow = (ImageView) list(activity, R.id.activity_main_list_tags)
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_tag_arrow);
        // Compares resource ids, which tells the up arrow from the down one without comparing
        // pixels.
        return shadowOf(arrow.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void drawerFiltersBySubscriptionAndTagAndKeepsTagsExpanded() throws Exception {
        FeedActivity activity = syncedFeedScreen();
        ((DrawerLayout) activity.findViewById(R.id.activity_main_drawer)).openDrawer(GravityCompat.START, false);

        // Untagged row 0 is Daily News, because Tech Log is tagged and appears only under Work. It
        // lists Alpha, Bravo and Charlie: 3 entries.
        tap(activity, R.id.activity_main_list_subscriptions, 0, R.id.list_subscription_untagged_root);
        assertEquals("Daily News", activity.getTitle().toString());
        assertEquals(3, shown(activity));

        // Expanding Work adds its one feed as a row, so the tags list grows from 1 to 2 rows.
        tap(activity, R.id.activity_main_list_tags, 0, R.id.list_tag_root);
        assertEquals(2, list(activity, R.id.activity_main_list_tags).getAdapter().getItemCount());
        assertEquals(R.drawable.ic_arrow_up_24dp, arrow(activity));
        tap(activity, R.id.activity_main_list_tags, 1, R.id.list_subscription_tagged_root);
        assertEquals("Tech Log", activity.getTitle().toString());
        assertEquals(2, shown(activity));
        // A tap on the tag's name filters by the tag rather than toggling it. Work holds only Tech
        // Log, so the count is 2 again.
        tap(activity, R.id.activity_main_list_tags, 0, R.id.list_tag_name);
        assertEquals("Work", activity.getTitle().toString());
        assertEquals(2, shown(activity));

        activity.findViewById(R.id.list_drawer_starred).performClick();
        settle();
        assertEquals("Starred", activity.getTitle().toString());
        // Only Alpha was starred in twoFeeds.
        assertEquals(1, shown(activity));
        activity.findViewById(R.id.list_drawer_all).performClick();
        settle();
        // All lists every entry, read ones included: 3 + 2 = 5.
        assertEquals(5, shown(activity));
        // Two filters are tapped before one settle; the last one tapped decides the list. The tag
        // stays expanded throughout.
        activity.findViewById(R.id.list_drawer_starred).performClick();
        activity.findViewById(R.id.list_drawer_all).performClick();
        settle();
        assertEquals(5, shown(activity));
        assertEquals(2, list(activity, R.id.activity_main_list_tags).getAdapter().getItemCount());

        activity.recreate();
        settle();
        assertEquals(2, list(activity, R.id.activity_main_list_tags).getAdapter().getItemCount());
        // The expansion outlives the recreate, and one more tap on the row collapses it.
        assertEquals(R.drawable.ic_arrow_up_24dp, arrow(activity));
        tap(activity, R.id.activity_main_list_tags, 0, R.id.list_tag_root);
        assertEquals(R.drawable.ic_arrow_down_24dp, arrow(activity));
    }

    @Test
    public void entriesComeTwentyFiveAtATimeAndScrollingLoadsMore() throws Exception {
        // 30 items against the first page of 25 leave 5 for the next load.
        news = feed("many.xml", rss("Many", items(30)));
        api("POST", "subscriptions.json", "{\"feed_url\": \"" + news.toURI() + "\"}");
        signedIn();
        FeedActivity activity = open(FeedActivity.class, new Intent(app, FeedActivity.class));
        sync();
        assertEquals(25, shown(activity));

        list(activity, R.id.activity_main_entries).scrollToPosition(24);
        // Lays the list out again so the scroll takes effect before settle runs the load it
        // triggers.
        list(activity, R.id.activity_main_entries);
        settle();

        assertEquals(30, shown(activity));
    }
}
