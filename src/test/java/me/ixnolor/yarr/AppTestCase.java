package me.ixnolor.yarr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import feedbin.FeedbinServer;
import me.ixnolor.yarr.activity.FeedActivity;
import me.ixnolor.yarr.api.Feedbin;

/**
 * Starts a fresh Feedbin stand-in for each test and points the app at it; runs the app's
 * background tasks deterministically (settle). The app keeps its state in static singletons,
 * which outlive one test in Robolectric's sandbox, so they are cleared and the Application's
 * onCreate runs again on this test's Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String EMAIL = "reader@example.com";
    protected static final String PASSWORD = "secret";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected FeedbinServer server;
    protected PausedExecutorService executor;
    protected Application app;
    protected File news;
    protected UpdateService service;

    @Before
    public void startApp() throws IOException {
        server = new FeedbinServer(EMAIL, PASSWORD);
        System.setProperty("yarr.api", server.apiUrl());
        System.setProperty("yarr.icons", server.iconsUrl());
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ReflectionHelpers.setStaticField(SharedPreferencesManager.class, "mPrefs", null);
        ReflectionHelpers.setStaticField(FeedDatabase.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Feedbin.class, "mInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Authenticator.setDefault(null);
        app = RuntimeEnvironment.getApplication();
        app.onCreate();
        CONTROLLERS.clear();
    }

    @After
    public void stopServer() {
        FeedDatabase.closeDB();
        server.stop();
        executor.shutdownNow();
    }

    /** Runs the queued background tasks and the main looper until both are done. */
    protected void settle() {
        for (int i = 0; i < 50; i++) {
            executor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            if (!executor.hasQueuedTasks()) {
                return;
            }
        }
    }

    /** Signs in as the account, as LoginActivity does on success. */
    protected void signedIn() {
        SharedPreferencesManager.setValue("email", EMAIL);
        SharedPreferencesManager.setValue("password", PASSWORD);
        SharedPreferencesManager.setValue("logged_in", true);
    }

    /** Writes a feed file, to be subscribed to by its file: URL. */
    protected File feed(String name, String xml) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** An RSS 2.0 item; the enclosure is left out when null. */
    protected static String item(String title, String date, String enclosure) {
        return "<item><title>" + title + "</title><link>http://news.example.org/" + title.replace(' ', '-')
                + "</link><dc:creator>Ann Writer</dc:creator><pubDate>" + date + "</pubDate>"
                + "<description>&lt;p&gt;" + title + " story&lt;/p&gt;</description>"
                + (enclosure == null ? "" : "<enclosure url=\"" + enclosure + "\" type=\"audio/mpeg\"/>")
                + "</item>";
    }

    /** Items 1 to count, an hour apart, newest first. */
    protected static String items(int count) {
        StringBuilder items = new StringBuilder();
        ZonedDateTime start = ZonedDateTime.of(2026, 12, 1, 0, 0, 0, 0, ZoneOffset.UTC);
        for (int i = count; i >= 1; i--) {
            items.append(item("Item " + i, DateTimeFormatter.RFC_1123_DATE_TIME.format(start.plusHours(i)), null));
        }
        return items.toString();
    }

    protected static String rss(String title, String items) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<channel><title>" + title + "</title><link>http://news.example.org/</link>"
                + items + "</channel></rss>";
    }

    /** A call to the stand-in as another client of the account: its JSON answer, or null. */
    protected JSONArray api(String method, String path, String body) throws JSONException {
        String[] answer = server.call(method, path, body).split("\n", 2);
        return answer[1].startsWith("[") ? new JSONArray(answer[1]) : null;
    }

    /** The server's id of the entry with this title. */
    protected String entryId(String title) throws JSONException {
        JSONArray entries;
        for (int page = 1; (entries = api("GET", "entries.json?page=" + page, null)).length() > 0; page++) {
            for (int i = 0; i < entries.length(); i++) {
                if (title.equals(entries.getJSONObject(i).optString("title"))) {
                    return entries.getJSONObject(i).getString("id");
                }
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /**
     * The account as the tests find it: "Daily News" (RSS: Alpha, Bravo with an audio enclosure,
     * Charlie) and "Tech Log" (Atom: Delta, Echo) tagged "Work"; Alpha starred, Charlie read.
     */
    protected void twoFeeds() throws Exception {
        news = feed("news.xml", rss("Daily News", item("Charlie", "Mon, 14 Dec 2026 10:00:00 GMT", null)
                + item("Bravo", "Mon, 14 Dec 2026 09:00:00 GMT", "http://news.example.org/bravo.mp3")
                + item("Alpha", "Mon, 14 Dec 2026 08:00:00 GMT", null)));
        File tech = feed("tech.atom", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Tech Log</title><link href=\"http://tech.example.org/\"/>"
                + "<entry><title>Echo</title><id>urn:e</id><link href=\"http://tech.example.org/e\"/>"
                + "<author><name>Dee</name></author><updated>2026-12-15T12:00:00Z</updated>"
                + "<content type=\"html\">&lt;p&gt;Echo patch notes&lt;/p&gt;</content></entry>"
                + "<entry><title>Delta</title><id>urn:d</id><link href=\"http://tech.example.org/d\"/>"
                + "<updated>2026-12-15T11:00:00Z</updated><summary>Delta release</summary></entry></feed>");
        api("POST", "subscriptions.json", "{\"feed_url\": \"" + news.toURI() + "\"}");
        api("POST", "subscriptions.json", "{\"feed_url\": \"" + tech.toURI() + "\"}");
        String techId = api("GET", "subscriptions.json", null).getJSONObject(0).getString("feed_id");
        api("POST", "taggings.json", "{\"feed_id\": \"" + techId + "\", \"name\": \"Work\"}");
        api("POST", "starred_entries.json", "{\"starred_entries\": [" + entryId("Alpha") + "]}");
        api("DELETE", "unread_entries.json", "{\"unread_entries\": [" + entryId("Charlie") + "]}");
    }

    /** Signed in with twoFeeds on the server: the feed screen after its first sync. */
    protected FeedActivity syncedFeedScreen() throws Exception {
        twoFeeds();
        signedIn();
        FeedActivity activity = open(FeedActivity.class, new Intent(app, FeedActivity.class));
        settle();
        sync();
        return activity;
    }

    /**
     * Starts an activity as Android does: one that finishes in onCreate goes no further.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    /** Turns the screen: Android recreates the activity; the new one is returned. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T rotate(T activity) {
        ActivityController<T> controller = (ActivityController<T>) CONTROLLERS.remove(activity);
        CONTROLLERS.put(controller.recreate().get(), controller);
        return controller.get();
    }

    /** Leaves the screen for good, as the back key does. */
    protected static void leave(Activity activity) {
        activity.finish();
        CONTROLLERS.remove(activity).pause().stop().destroy();
    }

    /** Starts the activity the last screen started, and lets it settle. */
    protected <T extends Activity> T next(Class<T> type) {
        T activity = open(type, shadowOf(app).getNextStartedActivity());
        settle();
        return activity;
    }

    /**
     * Runs UpdateService as Android would for the last startService call: created once, then
     * each start reaches the running service.
     */
    protected UpdateService sync() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(UpdateService.class, intent).create().get();
        }
        service.onStartCommand(intent, 0, 1);
        settle();
        return service;
    }

    /** The list laid out at phone size, so that its rows exist. */
    protected static RecyclerView list(FeedActivity activity, int id) {
        RecyclerView view = (RecyclerView) activity.findViewById(id);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        return view;
    }

    /** Taps a view of the list's row at position. */
    protected void tap(FeedActivity activity, int listId, int position, int viewId) {
        list(activity, listId).findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        settle();
    }

    /** How many entries the feed screen lists. */
    protected static int shown(FeedActivity activity) {
        return list(activity, R.id.activity_main_entries).getAdapter().getItemCount();
    }

    /** The dialog shown last. */
    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the positive button of the dialog shown last. */
    protected void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The text of the Snackbar shown in the activity, or null. */
    protected static String snackbar(Activity activity) {
        View view = activity.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** Every visible text of a view tree, one per line. */
    protected static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                builder.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                builder.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }
}
