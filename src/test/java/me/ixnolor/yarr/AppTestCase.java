package me.ixnolor.yarr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import feedbin.FeedbinServer;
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
    }

    @After
    public void stopServer() {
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
        File file = folder.newFile(name);
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Starts an activity as Android does: one that finishes in onCreate goes no further.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Starts the activity the last screen started, and lets it settle. */
    protected <T extends Activity> T next(Class<T> type) {
        T activity = open(type, shadowOf(app).getNextStartedActivity());
        settle();
        return activity;
    }

    /** Runs UpdateService as Android would for the last startService call. */
    protected UpdateService sync() {
        Intent intent = shadowOf(app).getNextStartedService();
        UpdateService service = Robolectric.buildService(UpdateService.class, intent)
                .create().startCommand(0, 1).get();
        settle();
        return service;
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
