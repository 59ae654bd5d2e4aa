/*
 * Tests OPML import and export through the settings screen. Import opens a file chooser dialog
 * over external storage; the test finds its ListView, taps a file by name, and checks the
 * snackbar, the listing order and, after a refresh and sync, the subscription names and entry
 * count. Export writes subscriptions.opml into Downloads after a confirmation. Importing that
 * exported file again must leave the server's subscription list unchanged. The feed field keeps
 * the feed screen across calls, so settings() signs in and syncs at most once per test.
 */
package me.ixnolor.yarr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

import me.ixnolor.yarr.activity.FeedActivity;
import me.ixnolor.yarr.activity.SettingsActivity;

public class OpmlTest extends AppTestCase {

    /**
     * Depth-first search that returns the first ListView in a view tree, or null if there is none.
     * The loop re-checks instanceof on every pass, so a leaf view ends the loop at once and the
     * method returns null.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Imports through the file chooser: the storage folder lists FILE, which is tapped. */
    private void importFrom(SettingsActivity settings, String file) {
        settings.findViewById(R.id.activity_settings_import).performClick();
        ListView files = list(dialog().getWindow().getDecorView());
        // Items are compared to the name with equals, so a folder would have to be given with its
        // trailing slash, as in "Podcasts/".
        for (int i = 0; i < files.getCount(); i++) {
            if (file.equals(files.getItemAtPosition(i))) {
                files.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError(file + " not listed");
    }

    private FeedActivity feed;

    /** The settings screen, from the feed screen's menu. */
    private SettingsActivity settings() {
        // Only the first call signs in, opens the feed screen and syncs. A test that assigns feed
        // itself, as the export test does, skips this block.
        if (feed == null) {
            signedIn();
            feed = open(FeedActivity.class, new Intent(app, FeedActivity.class));
            sync();
        }
        // The storage permission is granted before each opening of settings, so the chooser can
        // list the folder and export can write.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(feed).clickMenuItem(R.id.action_settings);
        return next(SettingsActivity.class);
    }

    @Test
    public void importSubscribesEachOutlineUnderItsTitleAndRefreshShowsThem() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // A folder and a .txt file are placed beside the OPML files. The listing assertion expects
        // the parent entry "..", then the folder with a trailing slash, then the two files, with
        // notes.txt left out.
        new File(storage, "Podcasts").mkdirs();
        Files.write(new File(storage, "notes.txt").toPath(), new byte[0]);
        // The first outline is nested inside a folder outline and has a title ("Morning") that
        // differs from its feed's own title. The second has only text ("Evening"). The assertions
        // expect the outline's title, or its text when it has no title, to name the subscription,
        // not the feed's channel title.
        String opml = "<?xml version=\"1.0\"?><opml version=\"2.0\"><body>"
                + "<outline text=\"Folder\"><outline type=\"rss\" title=\"Morning\" xmlUrl=\""
                + feed("a.xml", rss("Daily News", items(2))).toURI() + "\"/></outline>"
                + "<outline type=\"rss\" text=\"Evening\" xmlUrl=\"" + feed("b.xml", rss("Night", items(1))).toURI()
                + "\"/></body></opml>";
        Files.write(new File(storage, "feeds.opml").toPath(), opml.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(storage, "empty.xml").toPath(), "<opml><body/></opml>".getBytes(StandardCharsets.UTF_8));
        SettingsActivity settings = settings();

        // An OPML file with an empty body must give the no-subscriptions message.
        importFrom(settings, "empty.xml");
        assertEquals("No subscriptions found in this file", snackbar(settings));
        settings.findViewById(R.id.activity_settings_import).performClick();
        ListView files = list(dialog().getWindow().getDecorView());
        List<Object> listed = new ArrayList<>();
        for (int i = 0; i < files.getCount(); i++) {
            listed.add(files.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList("..", "Podcasts/", "empty.xml", "feeds.opml"), listed);
        importFrom(settings, "feeds.opml");
        assertEquals("Subscriptions imported; refresh to see them", snackbar(settings));

        shadowOf(feed).clickMenuItem(R.id.action_refresh);
        sync();
        // Expected order: Evening first, then Morning. The 3 shown entries are 2 items from one
        // feed plus 1 from the other.
        assertEquals("Evening", FeedDatabase.getAllSubscriptions().get(0).getName());
        assertEquals("Morning", FeedDatabase.getAllSubscriptions().get(1).getName());
        assertEquals(3, shown(feed));
    }

    @Test
    public void exportWritesOneOutlinePerSubscriptionAndOverwrites() throws Exception {
        feed = syncedFeedScreen();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        SettingsActivity settings = settings();
        // Exporting twice, confirming each time, checks that the second export overwrites the
        // file: it still holds 2 outlines, one per subscription of the synced screen.
        for (int i = 0; i < 2; i++) {
            settings.findViewById(R.id.activity_settings_export).performClick();
            confirm();
        }

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "subscriptions.opml");
        assertEquals("Exported to " + file, snackbar(settings));
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(2, Opml.read(in).size());
        }
        // The server's subscription list is captured before the import so it can be compared
        // afterwards. Importing subscriptions that already exist must not add duplicates.
        JSONArray before = api("GET", "subscriptions.json", null);
        Files.copy(file.toPath(), new File(Environment.getExternalStorageDirectory(), "mine.opml").toPath());
        importFrom(settings, "mine.opml");
        assertEquals("Subscriptions imported; refresh to see them", snackbar(settings));
        assertEquals(before.toString(), api("GET", "subscriptions.json", null).toString());

        // This export is confirmed with the positive button and settings is left before settling.
        // The file must still end up with 2 outlines.
        settings.findViewById(R.id.activity_settings_export).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        leave(settings);
        settle();
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(2, Opml.read(in).size());
        }
    }
}
