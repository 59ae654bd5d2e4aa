/*
 * Tests the entry screen opened from the feed's unread list. The first page shows Echo with
 * author, relative age, feed name and a styled HTML body, and marks Echo read both locally and on
 * the server. Paging to the next entry marks it read too, and going back returns RESULT_OK, so the
 * list shrinks to two. The toolbar toggles star and read state and opens or shares the link. An
 * enclosure gets an audio player and a download link; downloading asks for storage permission
 * before a DownloadManager request is made. A custom fullscreen view hides the action bar and
 * keeps the screen on.
 */
package me.ixnolor.yarr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.URLDecoder;

import org.junit.Test;

import me.ixnolor.yarr.activity.ContentActivity;
import me.ixnolor.yarr.activity.FeedActivity;

public class ReadTest extends AppTestCase {

    private FeedActivity feed;

    /** Taps the row of the unread list at position, and opens the entry screen it starts. */
    private ContentActivity openEntry(int position) throws Exception {
        feed = syncedFeedScreen();
        tap(feed, R.id.activity_main_entries, position, R.id.list_entry_feed_root);
        return next(ContentActivity.class);
    }

    /**
     * For a FragmentStatePagerAdapter, instantiateItem returns the fragment for that position,
     * creating it if needed. Its view is the page.
     */
    private static View page(ContentActivity activity, int position) {
        ExtendedViewPager pager = (ExtendedViewPager) activity.findViewById(R.id.activity_content_viewpager);
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        return ((android.support.v4.app.Fragment) adapter.instantiateItem(pager, position)).getView();
    }

    private static String body(View page) throws Exception {
        WebView web = (WebView) page.findViewById(R.id.fragment_content_body);
        // The WebView's last loaded data is URL-encoded, so it is decoded before the test looks
        // for plain HTML.
        return URLDecoder.decode(shadowOf(web).getLastLoadData().data, "utf-8");
    }

    /**
     * Calls onOptionsItemSelected directly with the toolbar's own menu item, the same path a tap
     * on it takes.
     */
    private static void select(ContentActivity activity, int id) {
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    @Test
    public void openingUnreadEntryShowsItAndMarksItRead() throws Exception {
        ContentActivity activity = openEntry(0);
        String echo = entryId("Echo");
        settle();

        View page = page(activity, 0);
        assertEquals("Echo", ((TextView) page.findViewById(R.id.fragment_content_title)).getText().toString());
        String subtitle = ((TextView) page.findViewById(R.id.fragment_content_subtitle)).getText().toString();
        // The expected subtitle is "author • age ago", a line break, then the feed name. Only the
        // start and end are checked because the age changes.
        assertTrue(subtitle, subtitle.startsWith("Dee \u2022 ") && subtitle.endsWith(" ago\nTech Log"));
        assertTrue(body(page).contains("<style") && body(page).contains("Echo patch notes"));
        assertTrue(FeedDatabase.entryIsRead(echo));
        assertFalse(server.unreadIds().contains(Integer.valueOf(echo)));

        ((ExtendedViewPager) activity.findViewById(R.id.activity_content_viewpager)).setCurrentItem(1);
        settle();
        assertTrue(FeedDatabase.entryIsRead(entryId("Delta")));

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(feed).receiveResult(shadowOf(feed).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        settle();
        // 2 = the four unread entries minus Echo and Delta, both read on this screen.
        assertEquals(2, shown(feed));
    }

    @Test
    public void menuTogglesReadAndStarAndOpensOrSharesTheLink() throws Exception {
        ContentActivity activity = openEntry(0);
        String echo = entryId("Echo");
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        select(activity, R.id.menu_content_star);
        settle();
        assertTrue(FeedDatabase.entryIsStarred(echo));
        assertTrue(server.starredIds().contains(Integer.valueOf(echo)));
        assertEquals("Remove star", toolbar.getMenu().findItem(R.id.menu_content_star).getTitle().toString());

        // Echo was already read when opened, so this toggle marks it unread again, and the item's
        // title switches back to "Mark as read".
        select(activity, R.id.menu_content_read);
        settle();
        assertFalse(FeedDatabase.entryIsRead(echo));
        assertTrue(server.unreadIds().contains(Integer.valueOf(echo)));
        assertEquals("Mark as read", toolbar.getMenu().findItem(R.id.menu_content_read).getTitle().toString());

        select(activity, R.id.menu_content_open);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://tech.example.org/e", view.getDataString());
        select(activity, R.id.menu_content_share);
        // Sharing starts a chooser; the real share intent is carried inside it as EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://tech.example.org/e", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void enclosureShowsPlayerAndDownloadsAndVideoGoesFullscreen() throws Exception {
        ContentActivity activity = openEntry(2);
        View page = page(activity, 2);
        assertTrue(body(page).contains("<audio controls><source src=\"http://news.example.org/bravo.mp3\">"));
        assertTrue(body(page).contains(">Download</a>"));

        WebView web = (WebView) page.findViewById(R.id.fragment_content_body);
        // The first tap on the enclosure link only asks for the storage permission. After it is
        // granted, the second tap shows a confirmation, and confirming makes exactly one download
        // request.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.example.org/bravo.mp3");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.example.org/bravo.mp3");
        confirm();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The empty lambda serves as the custom view callback.
        chrome.onShowCustomView(new View(activity), () -> { });
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        chrome.onHideCustomView();
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
