/*
 * Tests the settings screen. Night mode must apply at once and be restored when the application
 * starts again. Sync frequency is stored in milliseconds, shown as text and used by a timer, which
 * the test drives by advancing the main looper's clock. A timed sync must wait for Wi-Fi and, when
 * the charging option is on, for a plugged-in battery, while a manual refresh ignores both. The
 * notification switch enables the vibrate and sound options, and the ringtone result is stored.
 * Sign-out stops UpdateService, clears entries and the login flag, and leads to the login screen,
 * where signing in again syncs all five entries.
 */
package me.ixnolor.yarr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import me.ixnolor.yarr.activity.FeedActivity;
import me.ixnolor.yarr.activity.LoginActivity;
import me.ixnolor.yarr.activity.SettingsActivity;

public class SettingsTest extends AppTestCase {

    private FeedActivity feed;
    /**
     * Counts calls to timedSyncAfter so each one publishes an item with a new title, and an item
     * fetched by an earlier check can't satisfy a later one.
     */
    private int items = 0;

    private SettingsActivity settings() throws Exception {
        feed = syncedFeedScreen();
        shadowOf(feed).clickMenuItem(R.id.action_settings);
        return next(SettingsActivity.class);
    }

    /** Lets time pass for the sync timer; true when a timed sync brought the feed's new item. */
    private boolean timedSyncAfter(int minutes) throws Exception {
        String title = "Later " + (++items);
        // Replaces news.xml with a single new item, which only a sync that runs after this point
        // can bring into the database.
        feed("news.xml", rss("Daily News", item(title, "Thu, 17 Dec 2026 08:00:00 GMT", null)));
        // Advances the main looper's virtual clock by the given minutes, running any work that
        // falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        settle();
        return FeedDatabase.containsEntry(entryId(title));
    }

    private void network(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the active network to a connected, available one of the given type, with subtype 0.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void nightModeSwitchesAtOnceAndStaysAfterRestart() throws Exception {
        signedIn();
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        settings.findViewById(R.id.activity_settings_night).performClick();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // After night mode is reset to NO, app.onCreate must bring back the stored YES.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void syncFrequencyIsStoredShownAndUsedByTheTimer() throws Exception {
        SettingsActivity settings = settings();
        network(ConnectivityManager.TYPE_WIFI);
        settings.findViewById(R.id.activity_settings_sync_frequency).performClick();
        // Item 3 is "1 hour": 60 × 60 × 1000 = 3600000 ms.
        shadowOf(dialog()).clickOnItem(3);
        confirm();
        assertEquals(3600000, SharedPreferencesManager.getValue("sync_frequency", 0));
        assertEquals("1 hour", ((TextView) settings.findViewById(R.id.activity_settings_sync_frequency_time)).getText());

        shadowOf(feed).clickMenuItem(R.id.action_refresh);
        sync();
        // After the refresh, 59 minutes must bring no timed sync, and one more minute (60 in all)
        // must bring one.
        assertFalse(timedSyncAfter(59));
        assertTrue(timedSyncAfter(1));

        settings.findViewById(R.id.activity_settings_sync_frequency).performClick();
        // Item 0 is "Never". Later, item 4 is picked but the dialog is cancelled, and reopening
        // and confirming keeps the stored choice, so -1 is still stored.
        shadowOf(dialog()).clickOnItem(0);
        confirm();
        assertEquals("Never", ((TextView) settings.findViewById(R.id.activity_settings_sync_frequency_time)).getText());
        settings.findViewById(R.id.activity_settings_sync_frequency).performClick();
        shadowOf(dialog()).clickOnItem(4);
        dialog().cancel();
        settings.findViewById(R.id.activity_settings_sync_frequency).performClick();
        confirm();
        assertEquals(-1, SharedPreferencesManager.getValue("sync_frequency", 0));
        // With "Never" stored, even three hours bring no timed sync.
        assertFalse(timedSyncAfter(60 * 3));
    }

    @Test
    public void timedSyncWaitsForWifiAndChargingButRefreshDoesNot() throws Exception {
        SettingsActivity settings = settings();
        // On mobile data, 30 minutes bring no timed sync; once on Wi-Fi, the next 30 minutes bring
        // one.
        network(ConnectivityManager.TYPE_MOBILE);
        shadowOf(feed).clickMenuItem(R.id.action_refresh);
        sync();
        assertFalse(timedSyncAfter(30));
        network(ConnectivityManager.TYPE_WIFI);
        assertTrue(timedSyncAfter(30));

        settings.findViewById(R.id.activity_settings_sync_charge).performClick();
        assertTrue(SharedPreferencesManager.getValue("charging", false));
        assertFalse(timedSyncAfter(30));
        // A sticky battery broadcast that reports AC power counts as charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertTrue(timedSyncAfter(30));

        // With EXTRA_PLUGGED 0 (unplugged), a manual refresh must still fetch the new item.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        feed("news.xml", rss("Daily News", item("Asked for", "Thu, 17 Dec 2026 09:00:00 GMT", null)));
        shadowOf(feed).clickMenuItem(R.id.action_refresh);
        sync();
        assertTrue(FeedDatabase.containsEntry(entryId("Asked for")));
    }

    @Test
    public void notificationTogglesLockSoundAndVibrateAndSoundChoiceIsStored() throws Exception {
        signedIn();
        SettingsActivity settings = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        View vibrate = settings.findViewById(R.id.activity_settings_vibrate);
        View sound = settings.findViewById(R.id.activity_settings_sound);
        // Until notifications are on, vibrate and sound can't be clicked and sound is drawn at
        // half opacity.
        assertFalse(vibrate.isClickable() || sound.isClickable());
        assertEquals(0.5f, sound.getAlpha(), 0.01);

        settings.findViewById(R.id.activity_settings_notifications).performClick();
        assertTrue(SharedPreferencesManager.getValue("notification", false));
        assertTrue(vibrate.isClickable() && sound.isClickable());
        vibrate.performClick();
        assertTrue(SharedPreferencesManager.getValue("vibrate", false));

        sound.performClick();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // A URI is stored first. The picker then returns RESULT_OK with an empty intent, which
        // carries no chosen ringtone, so the stored value becomes null and the label reads "None".
        SharedPreferencesManager.setValue("notification_uri", "content://media/internal/audio/media/3");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertNull(SharedPreferencesManager.getValue("notification_uri",
                SharedPreferencesManager.VALUE_STRING_NOTIFICATION_URI_DEFAULT));
        assertEquals("None", ((TextView) settings.findViewById(R.id.activity_settings_sound_name)).getText());
    }

    @Test
    public void signOutWipesEverythingAndSigningInAgainSyncsFromTheStart() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.activity_settings_sign_out).performClick();
        confirm();

        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(FeedDatabase.getAllEntryIds().isEmpty());
        assertFalse(SharedPreferencesManager.getValue("logged_in", false));
        LoginActivity login = next(LoginActivity.class);
        assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        ((EditText) login.findViewById(R.id.activity_login_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.activity_login_password)).setText(PASSWORD);
        login.findViewById(R.id.activity_login_button).performClick();
        settle();
        next(FeedActivity.class);
        sync();
        // All five entries return, so the sign-in after sign-out syncs from the start.
        assertEquals(5, FeedDatabase.getAllEntryIds().size());
    }
}
