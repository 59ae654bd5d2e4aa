/*
 * Holds the feed screen's entry, subscription and tag lists in a retained fragment and runs the
 * background jobs that fill them or change the remote account. The display methods start tasks
 * that query FeedDatabase off the main thread. In onPostExecute, on the main thread, those tasks
 * copy their results into the fragment's lists and notify the attached activity through
 * TaskCallbacks. The delete and mark methods start static tasks that call Feedbin and report
 * nothing back. The getters hand out the live lists, so a caller holding one sees each display
 * task's update by the time its callback fires.
 */
package me.ixnolor.yarr.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.ixnolor.yarr.FeedDatabase;
import me.ixnolor.yarr.SharedPreferencesManager;
import me.ixnolor.yarr.api.Feedbin;
import me.ixnolor.yarr.object.Entry;
import me.ixnolor.yarr.object.Subscription;
import me.ixnolor.yarr.object.Tag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends Fragment {

    /**
     * Each list stays null until its getter, its setter or a display task creates it; the check
     * methods then supply an empty list, so the getters never return null.
     */
    private List<Entry> mEntries;
    private List<Subscription> mSubscriptions;
    private List<Tag> mTags;
    private List<Tag> mToggledTags;
    /**
     * Set from the host activity while attached and null otherwise; every task checks it before
     * calling back, so a result arriving between onDetach and the next onAttach still updates the
     * lists but notifies no one.
     */
    private TaskCallbacks mTaskCallbacks;

    public interface TaskCallbacks {

        void onPostDisplayEntries();
        void onPostDisplaySubscriptions();
        void onPostDisplayTags();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Retaining the instance keeps this fragment, its lists and its running tasks across
        // activity recreation such as rotation, so a task started before a configuration change
        // delivers to the new activity once it attaches.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // The cast throws ClassCastException if the host activity does not implement
        // TaskCallbacks.
        mTaskCallbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onDetach() {

        super.onDetach();

        mTaskCallbacks = null;
    }

    /**
     * Never returns null. The returned list is the same object the display tasks fill, not a
     * copy.
     */
    public List<Entry> getEntries() {

        checkEntries();

        return mEntries;
    }

    public List<Subscription> getSubscriptions() {

        checkSubscriptions();

        return mSubscriptions;
    }

    public List<Tag> getTags() {

        checkTags();

        return mTags;
    }

    public List<Tag> getToggledTags() {

        checkToggledTags();

        return mToggledTags;
    }

    public void setEntries(List<Entry> entries) {

        // Setters copy the argument, so later changes to the caller's list don't reach the
        // fragment; the field gets a new object, and lists handed out earlier by a getter no
        // longer receive updates.
        mEntries = new ArrayList<>(entries);
    }

    public void setSubscriptions(List<Subscription> subscriptions) {

        mSubscriptions = new ArrayList<>(subscriptions);
    }

    public void setTags(List<Tag> tags) {

        mTags = new ArrayList<>(tags);
    }

    public void setToggledTags(List<Tag> toggledTags) {

        mToggledTags = new ArrayList<>(toggledTags);
    }

    public void displayEntries(String query, String date, int limit) {

        // THREAD_POOL_EXECUTOR lets tasks run in parallel rather than one after another; each task
        // reads into its own list and fills the fragment's on the main thread.
        new DisplayEntriesTask(query, date, limit).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void displaySubscriptions() {

        new DisplaySubscriptionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void displayTags() {

        new DisplayTagsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void deleteSubscription(String feedId) {

        new DeleteSubscriptionTask(feedId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void deleteTag(String tagId) {

        // The tag name is read from the local database on the calling thread, because the remote
        // deletion matches tags by name rather than by id.
        new DeleteTagTask(FeedDatabase.getTagName(tagId)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void markAsUnread(String entryId) {

        new MarkAsUnreadTask(entryId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void markAsRead(String entryId) {

        new MarkAsReadTask(entryId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called by the getters and by the display tasks' onPostExecute, so the list exists before
     * anything reads or fills it.
     */
    private void checkEntries() {

        if (mEntries == null) {
            mEntries = new ArrayList<>();
        }
    }

    private void checkSubscriptions() {

        if (mSubscriptions == null) {
            mSubscriptions = new ArrayList<>();
        }
    }

    private void checkTags() {

        if (mTags == null) {
            mTags = new ArrayList<>();
        }
    }

    private void checkToggledTags() {

        if (mToggledTags == null) {
            mToggledTags = new ArrayList<>();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DisplayEntriesTask extends AsyncTask<Void, Void, Void> {

        private int mLimit;
        private String mDate;
        private String mSearchQuery;
        /**
         * Captured when the task is constructed, on the thread calling displayEntries, so the
         * batch is appended to whatever list was current then; if setEntries runs before the task
         * finishes, the batch goes into the replaced list, not the new one.
         */
        private List<Entry> mTarget = getEntries();
        /**
         * Results collect in this private list on the worker thread and reach mTarget only in
         * onPostExecute, so this task changes the shared list only from the main thread.
         */
        private List<Entry> mResult = new ArrayList<>();

        DisplayEntriesTask(String query, String date, int limit) {

            mSearchQuery = query;
            mDate = date;
            mLimit = limit;
        }

        @Override
        protected Void doInBackground(Void... values) {

            // Unlike subscriptions and tags, entries are not cleared first. Each run appends the
            // next batch for the given date and limit to the list it started with, so calling
            // setEntries is the way to start a fresh list.

            String display = SharedPreferencesManager.getValue("display", "unread");

            // search
            if (mSearchQuery != null && !TextUtils.isEmpty(mSearchQuery)) {
                // A non-empty search query takes precedence over the display preference; date and
                // limit bound the results as in the other branches.
                mResult.addAll(FeedDatabase.getEntriesByQuery(mSearchQuery, mDate, mLimit));
            } else {

                // all, starred, unread, subscription, tag

                switch (display) {

                    // A display value that matches no case leaves the result empty.
                    case "all":
                        mResult.addAll(FeedDatabase.getAllEntries(mDate, mLimit));
                        break;
                    case "starred":
                        mResult.addAll(FeedDatabase.getStarredEntries(mDate, mLimit));
                        break;
                    case "unread":
                        mResult.addAll(FeedDatabase.getUnreadEntries(mDate, mLimit));
                        break;
                    case "subscription":

                        String subscriptionId = SharedPreferencesManager.getValue("subscription_id", "");

                        // If the saved subscription id is not in the local database, the
                        // preference falls back to unread; this run returns no entries, and the
                        // next displayEntries call shows unread ones.
                        if (FeedDatabase.containsSubscription(subscriptionId)) {
                            mResult.addAll(FeedDatabase.getEntriesBySubscription(subscriptionId, mDate, mLimit));
                        } else {
                            SharedPreferencesManager.setValue("display", "unread");
                        }

                        break;
                    case "tag":

                        String tagId = SharedPreferencesManager.getValue("tag_id", "");

                        // Same fallback as for subscriptions when the saved tag id is unknown.
                        if (FeedDatabase.containsTag(tagId)) {
                            mResult.addAll(FeedDatabase.getEntriesByTag(tagId, mDate, mLimit));
                        } else {
                            SharedPreferencesManager.setValue("display", "unread");
                        }
                        
                        break;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void value) {

            // Appends rather than replaces, so successive calls accumulate their batches in one
            // list.
            mTarget.addAll(mResult);

            if (mTaskCallbacks != null) {
                mTaskCallbacks.onPostDisplayEntries();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DisplaySubscriptionsTask extends AsyncTask<Void, Void, Void> {

        private List<Subscription> mResult;

        @Override
        protected Void doInBackground(Void... voids) {

            mResult = FeedDatabase.getUntaggedSubscriptions();

            return null;
        }

        @Override
        protected void onPostExecute(Void value) {

            // The list may still be null if no getter ran yet; clearing and refilling the same
            // object, rather than assigning mResult, keeps lists already handed out by
            // getSubscriptions current.
            checkSubscriptions();

            mSubscriptions.clear();
            mSubscriptions.addAll(mResult);

            if (mTaskCallbacks != null) {
                mTaskCallbacks.onPostDisplaySubscriptions();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class DisplayTagsTask extends AsyncTask<Void, Void, Void> {

        private List<Tag> mResult;

        @Override
        protected Void doInBackground(Void... values) {

            mResult = FeedDatabase.getAllTags();

            return null;
        }

        @Override
        protected void onPostExecute(Void value) {

            // Same clear-and-refill as for subscriptions, so holders of getTags' list see the new
            // tags.
            checkTags();

            mTags.clear();
            mTags.addAll(mResult);

            if (mTaskCallbacks != null) {
                mTaskCallbacks.onPostDisplayTags();
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment and has no callback; errors are only
     * printed.
     */
    private static class DeleteSubscriptionTask extends AsyncTask<Void, Void, Void> {

        String mFeedId;

        DeleteSubscriptionTask(String feedId) {

            mFeedId = feedId;
        }

        @Override
        protected Void doInBackground(Void... values) {

            try {

                // The remote list is fetched to map the feed id to the subscription id that
                // deletion needs; a null array ends the task with nothing deleted.
                JSONArray subscriptionsArray = Feedbin.getSubscriptions();
                if (subscriptionsArray == null) {
                    return null;
                }

                for (int i = 0; i < subscriptionsArray.length(); i++) {

                    JSONObject subscriptionObject = subscriptionsArray.getJSONObject(i);

                    if (mFeedId.equals(subscriptionObject.getString("feed_id"))) {
                        Feedbin.deleteSubscription(subscriptionObject.getString("id"));
                        // Only the first subscription whose feed_id matches is deleted.
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private static class DeleteTagTask extends AsyncTask<Void, Void, Void> {

        String mTagName;

        DeleteTagTask(String tagName) {

            mTagName = tagName;
        }

        @Override
        protected Void doInBackground(Void... values) {

            try {

                JSONArray tagsArray = Feedbin.getTags();
                if (tagsArray == null) {
                    return null;
                }

                for (int i = 0; i < tagsArray.length(); i++) {

                    JSONObject tagObject = tagsArray.getJSONObject(i);

                    // Unlike subscription deletion there is no break: every record with the
                    // matching name is deleted, each by its own id, since the remote list holds
                    // one record per feed a tag is on, as RenameTagTask relies on.
                    if (tagObject.getString("name").equals(mTagName)) {
                        Feedbin.deleteTag(tagObject.getString("id"));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private static class MarkAsUnreadTask extends AsyncTask<Void, Void, Void> {

        private String mEntryId;

        MarkAsUnreadTask(String entryId) {

            mEntryId = entryId;
        }

        @Override
        protected Void doInBackground(Void... values) {

            JSONObject dataObject = new JSONObject();
            JSONArray unreadEntriesArray = new JSONArray();

            // The request body is {"unread_entries": [entryId]}, one id per task;
            // createUnreadEntry sends it to mark the entry unread.
            unreadEntriesArray.put(mEntryId);

            try {

                dataObject.put("unread_entries", unreadEntriesArray);

                Feedbin.createUnreadEntry(dataObject);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private static class MarkAsReadTask extends AsyncTask<Void, Void, Void> {

        private String mEntryId;

        MarkAsReadTask(String entryId) {

            mEntryId = entryId;
        }

        @Override
        protected Void doInBackground(Void... values) {

            JSONObject dataObject = new JSONObject();
            JSONArray unreadEntriesArray = new JSONArray();

            unreadEntriesArray.put(mEntryId);

            try {

                dataObject.put("unread_entries", unreadEntriesArray);

                // Same body as MarkAsUnreadTask, sent through deleteUnreadEntry to mark the entry
                // read.
                Feedbin.deleteUnreadEntry(dataObject);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
