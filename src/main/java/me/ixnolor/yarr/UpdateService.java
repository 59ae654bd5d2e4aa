package me.ixnolor.yarr;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.ixnolor.yarr.activity.FeedActivity;
import me.ixnolor.yarr.api.Feedbin;
import me.ixnolor.yarr.object.Entry;
import me.ixnolor.yarr.object.Subscription;
import me.ixnolor.yarr.object.Tag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {
    public static final String ACTION_BROADCAST = "me.ixnolor.yarr.BROADCAST";
    private final Handler mHandler = new Handler();
    private Runnable mRunnable;
    private boolean mIsUpdating;

    @Override
    public void onCreate() {
        super.onCreate();

        mIsUpdating = false;
        setRunnable();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, FeedActivity.class), 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_rss_feed_24dp)
                .setContentTitle(getResources().getString(R.string.popup_notification_running))
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(pendingIntent)
                .build();
        startForeground(2, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startHandler();
        update();

        return START_STICKY;
    }

    private void update() {
        if (DefaultApplication.isConnected(this) && !mIsUpdating) {
            mIsUpdating = true;
            new UpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!DefaultApplication.isConnected(this)) {
            Intent intent = new Intent(ACTION_BROADCAST);
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void startHandler() {
        int delay = SharedPreferencesManager.getValue("sync_frequency", SharedPreferencesManager.VALUE_INTEGER_SYNC_DEFAULT);

        if (delay == SharedPreferencesManager.VALUE_INTEGER_SYNC_NEVER) {
            delay = SharedPreferencesManager.VALUE_INTEGER_SYNC_DEFAULT;
        }

        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, delay);
    }

    private void setRunnable() {
        mRunnable = new Runnable() {
            @Override
            public void run() {
                int delay = SharedPreferencesManager.getValue("sync_frequency", SharedPreferencesManager.VALUE_INTEGER_SYNC_DEFAULT);

                if (delay != SharedPreferencesManager.VALUE_INTEGER_SYNC_NEVER) {
                    if (isSyncAllowed()) {
                        update();
                    }
                } else {
                    delay = SharedPreferencesManager.VALUE_INTEGER_SYNC_DEFAULT;
                }

                mHandler.postDelayed(this, delay);
            }
        };
    }

    /**
     * The timed sync runs only on Wi-Fi while "wifi" is on, and only while charging while
     * "charging" is on.
     */
    private boolean isSyncAllowed() {
        NetworkInfo networkInfo = DefaultApplication.getActiveNetworkInfo(this);
        boolean onWifi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean charging = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;

        return (onWifi || !SharedPreferencesManager.getValue("wifi", true))
                && (charging || !SharedPreferencesManager.getValue("charging", false));
    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                updateSubscriptions();
                updateTags();
                updateAllEntries();
                updateStarredEntries();
                updateUnreadEntries();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            mIsUpdating = false;

            Intent intent = new Intent(ACTION_BROADCAST);
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(UpdateService.this);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void displayNotification() {
        boolean isEnabled = SharedPreferencesManager.getValue("notification", false);
        if (!isEnabled) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_rss_feed_24dp);
        } else {
            builder.setSmallIcon(R.drawable.ic_rss);
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);

        List<Entry> unreadEntries = FeedDatabase.getUnreadEntries(null, 5);
        int count = FeedDatabase.getUnreadCount();
        String title = String.valueOf(count) + " ";

        StringBuilder bigText = new StringBuilder();
        if (count == 1) {
            title = title + getString(R.string.popup_notification_unread_entry);
        } else {
            title = title + getString(R.string.popup_notification_unread_entries);
        }
        builder.setContentTitle(title);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(this);
        publicBuilder.setSmallIcon(R.drawable.ic_rss_feed_24dp);
        publicBuilder.setContentTitle(title);
        builder.setPublicVersion(publicBuilder.build());

        for (int i = 0; i < unreadEntries.size(); i++) {
            Entry entry = unreadEntries.get(i);
            String entryTitle = entry.getName();
            if (entry.getTitle() != null) {
                entryTitle += " \u2014 " + DefaultApplication.fromHtml(entry.getTitle());
            }
            bigText.append(entryTitle);
            bigText.append("\n");
            inboxStyle.addLine(entryTitle);
        }

        builder.setContentText(bigText.toString());
        builder.setStyle(inboxStyle);

        String alarm = SharedPreferencesManager.getValue("notification_uri",
                SharedPreferencesManager.VALUE_STRING_NOTIFICATION_URI_DEFAULT);

        if (alarm != null) {
            builder.setSound(Uri.parse(alarm));
        }

        isEnabled = SharedPreferencesManager.getValue("vibrate", false);
        if (isEnabled) {
            long[] pattern = {500, 500, 500};
            builder.setVibrate(pattern);
        }

        int NOTIFICATION_ID = 1;

        Intent notificationIntent = new Intent(this, FeedActivity.class);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addParentStack(FeedActivity.class);
        taskStackBuilder.addNextIntent(notificationIntent);
        PendingIntent contentIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private Bitmap getBitmapFromUrl(String siteUrl) {
        try {
            URL url = new URL(siteUrl);
            siteUrl = System.getProperty("yarr.icons", "https://icons.duckduckgo.com/ip2/")
                    + url.getHost() + ".ico";

            InputStream stream = new URL(siteUrl).openStream();
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void trimEntries() {
        List<String> subIds = new ArrayList<>(FeedDatabase.getAllSubscriptionIds());
        List<String> starredIds = new ArrayList<>(FeedDatabase.getStarredEntryIds());

        for (int i = 0; i < subIds.size(); i++) {
            String subId = subIds.get(i);
            List<String> entryIds = new ArrayList<>(FeedDatabase.getEntryIdsBySubscription(subId));

            for (int j = 100; j < entryIds.size(); j++) {
                String entryId = entryIds.get(j);
                if (!starredIds.contains(entryId)) {
                    FeedDatabase.deleteEntry(entryId);
                }
            }
        }
    }

    private void updateSubscriptions() throws IOException, JSONException {
        JSONArray subscriptions = Feedbin.getSubscriptions();
        if (subscriptions == null) {
            return;
        }

        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject subscription = subscriptions.getJSONObject(i);

            if (!FeedDatabase.containsSubscription(subscription.getString("feed_id"))) {
                Subscription sub = new Subscription();
                sub.setId(subscription.getString("feed_id"));
                sub.setName(subscription.getString("title"));
                sub.setLink(subscription.getString("feed_url"));
                sub.setIcon(getBitmapFromUrl(subscription.getString("site_url")));

                FeedDatabase.createSub(sub);
            } else {
                Subscription sub = FeedDatabase.getSubscription(
                        String.valueOf(subscription.getInt("feed_id")));

                if (!sub.getName().equals(subscription.getString("title"))) {
                    sub.setName(subscription.getString("title"));

                    FeedDatabase.updateSubscription(sub);
                }
            }
        }

        // Check to see if there's a subscription that we have,
        // but Feedbin doesn't. (things that have been
        // deleted from the web app will show up here)
        List<String> subIds = new ArrayList<>(FeedDatabase.getAllSubscriptionIds());
        for (int i = 0; i < subIds.size(); i++) {
            String subId = subIds.get(i);
            boolean notFound = true;
            for (int j = 0; j < subscriptions.length(); j++) {
                JSONObject subscription = subscriptions.getJSONObject(j);

                if (subId.equals(subscription.getString("feed_id"))) {
                    notFound = false;
                    break;
                }
            }

            if (notFound) {
                FeedDatabase.deleteSubscription(subId);
            }
        }
    }

    private void updateTags() throws JSONException, IOException {
        JSONArray tags = Feedbin.getTags();
        JSONArray subscriptions = Feedbin.getSubscriptions();

        if (tags == null || subscriptions == null) {
            return;
        }

        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.getJSONObject(i);

            if (!FeedDatabase.containsTagByName(tag.getString("name"))) {
                String name = tag.getString("name");
                ArrayList<Subscription> subs = new ArrayList<>();
                Tag t = new Tag(name, subs);
                t.setId(tag.getString("id"));

                FeedDatabase.createTag(t);
            }

            String id = FeedDatabase.getTagIdByName(tag.getString("name"));
            for (int j = 0; j < subscriptions.length(); j++) {
                JSONObject subscription = subscriptions.getJSONObject(j);

                String subId = subscription.getString("feed_id");

                if (subscription.getInt("feed_id") == tag.getInt("feed_id") &&
                        !FeedDatabase.containsCategorizedAs(id, subId)) {
                    FeedDatabase.createCategorizedAs(id, subId);
                    break;
                }
            }
        }

        // Check to see if there's a tag that we have,
        // but Feedbin doesn't. (things that have been
        // deleted from the web app will show up here)
        List<String> tagNames = new ArrayList<>(FeedDatabase.getAllTagNames());
        for (int i = 0; i < tagNames.size(); i++) {
            String name = tagNames.get(i);
            boolean notFound = true;

            for (int j = 0; j < tags.length(); j++) {
                JSONObject tag = tags.getJSONObject(j);

                if (name.equals(tag.getString("name"))) {
                    notFound = false;
                }
            }

            if (notFound) {
                FeedDatabase.deleteTag(FeedDatabase.getTagIdByName(name));
            } else {
                String id = FeedDatabase.getTagIdByName(name);
                List<String> subIds = new ArrayList<>(FeedDatabase.getSubscriptionIdsByTag(id));

                for (int j = 0; j < subIds.size(); j++) {
                    String subId = subIds.get(j);
                    boolean deleteCategorizedAs = true;

                    for (int k = 0; k < tags.length(); k++) {
                        JSONObject tag = tags.getJSONObject(k);
                        String tagName = tag.getString("name");

                        if (tag.getString("feed_id").equals(subId) && name.equals(tagName)) {
                            deleteCategorizedAs = false;
                            break;
                        }
                    }

                    if (deleteCategorizedAs) {
                        FeedDatabase.deleteCategorizedAs(id, subId);
                    }
                }
            }
        }
    }

    private void updateAllEntries() throws JSONException, IOException {
        String since = SharedPreferencesManager.getValue("since", "");
        boolean firstLogin = SharedPreferencesManager.getValue("first_login", true);
        JSONArray entries = Feedbin.getAllEntries(since);

        if (entries == null) {
            return;
        }

        for (int i = 0; i < entries.length(); i++) {
            JSONObject jsonEntry = entries.getJSONObject(i);

            Entry entry = new Entry();
            entry.setId(jsonEntry.getString("id"));
            entry.setSubscriptionId(jsonEntry.getString("feed_id"));
            entry.setDate(jsonEntry.getString("published"));
            entry.setLink(jsonEntry.getString("url"));

            if (!jsonEntry.isNull("title")) {
                entry.setTitle(jsonEntry.getString("title"));
            }
            if (!jsonEntry.isNull("content")) {
                entry.setContent(jsonEntry.getString("content"));
            }
            if (!jsonEntry.isNull("author")) {
                entry.setAuthor(jsonEntry.getString("author"));
            }
            if (jsonEntry.has("enclosure")) {
                JSONObject enclosure = jsonEntry.getJSONObject("enclosure");
                entry.setEnclosure(enclosure.getString("enclosure_url"));
            }

            if (!FeedDatabase.containsEntry(entry.getId())) {
                FeedDatabase.createEntry(entry);
            } else {
                entry.setRead(FeedDatabase.entryIsRead(entry.getId()));
                entry.setStarred(FeedDatabase.entryIsStarred(entry.getId()));

                FeedDatabase.updateEntry(entry);
            }

            if (firstLogin && i > 1000) {
                break;
            }

        }

        // Stored once the batch is in, so a failure part-way fetches the whole batch again.
        if (entries.length() > 0) {
            SharedPreferencesManager.setValue("since",
                    entries.getJSONObject(0).getString("created_at"));
        }

        trimEntries();
    }

    private void updateStarredEntries() throws JSONException, IOException {
        JSONArray starredEntries = Feedbin.getStarredEntries();
        if (starredEntries == null) {
            return;
        }

        for (int i = 0; i < starredEntries.length(); i++) {
            String entryId = String.valueOf(starredEntries.get(i));

            if (FeedDatabase.containsEntry(entryId)) {
                Entry entry = FeedDatabase.getEntry(entryId);
                if (!entry.isStarred()) {
                    entry.setStarred(true);
                    FeedDatabase.updateEntry(entry);
                }
            } else {
                JSONObject jsonEntry = Feedbin.getEntry(entryId).getJSONObject(0);

                Entry entry = new Entry();
                entry.setId(jsonEntry.getString("id"));
                entry.setSubscriptionId(jsonEntry.getString("feed_id"));
                entry.setDate(jsonEntry.getString("published"));
                entry.setLink(jsonEntry.getString("url"));
                entry.setStarred(true);

                if (!jsonEntry.isNull("title")) {
                    entry.setTitle(jsonEntry.getString("title"));
                }
                if (!jsonEntry.isNull("content")) {
                    entry.setContent(jsonEntry.getString("content"));
                }
                if (!jsonEntry.isNull("author")) {
                    entry.setAuthor(jsonEntry.getString("author"));
                }
                if (jsonEntry.has("enclosure")) {
                    JSONObject enclosure = jsonEntry.getJSONObject("enclosure");
                    entry.setEnclosure(enclosure.getString("enclosure_url"));
                }

                if (FeedDatabase.containsSubscription(entry.getSubscriptionId())) {
                    entry.setName(FeedDatabase.getSubscription(entry.getSubscriptionId()).getName());
                    FeedDatabase.createEntry(entry);
                }
            }
        }

        List<String> starredEntryIds = new ArrayList<>(FeedDatabase.getStarredEntryIds());
        for (int i = 0; i < starredEntryIds.size(); i++) {
            String entryId = starredEntryIds.get(i);
            boolean isInStarredEntries = false;

            for (int j = 0; j < starredEntries.length(); j++) {
                if (entryId.equals(String.valueOf(starredEntries.get(j)))) {
                    isInStarredEntries = true;
                    break;
                }
            }

            if (!isInStarredEntries) {
                Entry entry = FeedDatabase.getEntry(entryId);
                entry.setStarred(false);

                FeedDatabase.updateEntry(entry);
            }
        }
    }

    private void updateUnreadEntries() throws IOException, JSONException {
        JSONArray unreadEntries = Feedbin.getUnreadEntries();
        boolean hasNewUnread = false;
        if (unreadEntries == null) {
            return;
        }

        for (int i = 0; i < unreadEntries.length(); i++) {
            String entryId = String.valueOf(unreadEntries.get(i));
            if (FeedDatabase.containsEntry(entryId)) {
                if (FeedDatabase.entryIsRead(entryId)) {
                    FeedDatabase.markEntryAsUnread(entryId);
                    hasNewUnread = true;
                }
            }
        }

        List<String> unreadEntryIds = new ArrayList<>(FeedDatabase.getUnreadEntryIds());
        for (int i = 0; i < unreadEntryIds.size(); i++) {
            String entryId = unreadEntryIds.get(i);
            boolean isInUnreadEntries = false;

            for (int j = 0; j < unreadEntries.length(); j++) {
                if (entryId.equals(String.valueOf(unreadEntries.get(j)))) {
                    isInUnreadEntries = true;
                    break;
                }
            }

            if (!isInUnreadEntries) {
                Entry entry = FeedDatabase.getEntry(entryId);
                entry.setRead(true);

                FeedDatabase.updateEntry(entry);
            }
        }

        if (hasNewUnread) {
            displayNotification();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
