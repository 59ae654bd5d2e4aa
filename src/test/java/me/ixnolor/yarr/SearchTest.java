/*
 * Tests search on the synced feed screen by sending ACTION_SEARCH intents to onNewIntent. Each
 * query must match entries by title, body text or author. Expanding the search view hides the
 * floating action button, and collapsing it brings back both the button and the full four-entry
 * list.
 */
package me.ixnolor.yarr;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import me.ixnolor.yarr.activity.FeedActivity;

public class SearchTest extends AppTestCase {

    private void search(FeedActivity activity, String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        // onNewIntent is protected in Activity, so it is called by reflection with the search
        // intent.
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ClassParameter.from(Intent.class, intent));
        settle();
    }

    @Test
    public void searchMatchesTitleContentAndAuthorAndCollapsingRestoresList() throws Exception {
        FeedActivity activity = syncedFeedScreen();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_fab).getVisibility());

        search(activity, "Charlie");
        assertEquals(1, shown(activity));
        search(activity, "patch");
        assertEquals(1, shown(activity));
        search(activity, "Dee");
        assertEquals(1, shown(activity));
        search(activity, "story");
        // "story" is expected to match three of the four entries.
        assertEquals(3, shown(activity));

        item.collapseActionView();
        settle();
        assertEquals(4, shown(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_fab).getVisibility());
    }
}
