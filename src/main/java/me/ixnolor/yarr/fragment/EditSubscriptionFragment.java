/*
 * Applies edits to an existing subscription, identified by its feed id, on background threads: a
 * new title, and a replacement tag set. Each task reports completion to the host activity through
 * TaskCallbacks, which is bound on attach and cleared on detach, so completions while detached are
 * dropped. The tag task compares the requested names with the tags FeedDatabase holds for the
 * feed, creates the missing ones and deletes the unlisted ones using ids found in Feedbin's tag
 * list.
 */
package me.ixnolor.yarr.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.ixnolor.yarr.FeedDatabase;
import me.ixnolor.yarr.api.Feedbin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSubscriptionFragment extends Fragment {
    public interface TaskCallbacks {
        void onPostEditSubscriptionName();
        void onPostEditSubscriptionTags();
    }

    private TaskCallbacks mTaskCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance lets a task started before an activity recreation deliver its
        // callback to the new activity after it attaches.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to an activity that does not implement TaskCallbacks throws ClassCastException
        // here.
        mTaskCallbacks = (TaskCallbacks)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mTaskCallbacks = null;
    }

    public void editSubscriptionName(String feedId, String name) {
        new EditSubscriptionNameTask(feedId, name).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, (Void)null
        );
    }

    /**
     * "a , b,c" becomes ["a", "b", "c"]; blank input becomes an empty list, which makes the tag
     * task delete every current tag of the feed.
     */
    public void editSubscriptionTags(String feedId, String tags) {
        List<String> tagList = tags.trim().isEmpty() ? Arrays.<String>asList()
                : Arrays.asList(tags.trim().split("\\s*,\\s*"));
        new EditSubscriptionTagsTask(feedId, tagList).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, (Void)null
        );
    }

    @SuppressLint("StaticFieldLeak")
    private class EditSubscriptionNameTask extends AsyncTask<Void, Void, Void> {
        private String mFeedId;
        private String mNewName;

        EditSubscriptionNameTask(String feedId, String name) {
            mFeedId = feedId;
            mNewName = name;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONArray subs = Feedbin.getSubscriptions();
                if (subs == null) {
                    return null;
                }
                // The loop does not stop at the first match, so every subscription whose feed_id
                // equals mFeedId is renamed, and the title is sent even when it is unchanged.
                for (int i = 0; i < subs.length(); i++) {
                    JSONObject oldSub = subs.getJSONObject(i);
                    if (mFeedId.equals(oldSub.getString("feed_id"))) {
                        String id = oldSub.getString("id");
                        JSONObject json = new JSONObject();
                        json.put("title", mNewName);
                        Feedbin.updateSubscription(id, json);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mTaskCallbacks != null) {
                mTaskCallbacks.onPostEditSubscriptionName();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class EditSubscriptionTagsTask extends AsyncTask<Void, Void, Void> {
        private String mFeedId;
        private List<String> mTags;

        EditSubscriptionTagsTask(String feedId, List<String> tags) {
            mFeedId = feedId;
            // Copies the caller's list, which may be the fixed-size list from Arrays.asList, so
            // the task owns its own list.
            mTags = new ArrayList<>(tags);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Fetch all tags
                JSONArray tags = Feedbin.getTags();
                if (tags == null) {
                    return null;
                }
                // Fetch current tags
                List<String> currentTags = FeedDatabase.getTagNamesBySubscription(mFeedId);

                // Create new tags
                for (int i = 0; i < mTags.size(); i++) {
                    String tagName = mTags.get(i);
                    boolean notFound = true;
                    for (int j = 0; j < currentTags.size(); j++) {
                        if (tagName.equals(currentTags.get(j))) {
                            notFound = false;
                        }
                    }
                    if (notFound) {
                        JSONObject json = new JSONObject();
                        json.put("feed_id", mFeedId);
                        json.put("name", tagName);
                        Feedbin.createTag(json);
                    }
                }

                // Remove tags that are no longer listed
                for (int i = 0; i < currentTags.size(); i++) {
                    String currentTag = currentTags.get(i);
                    boolean notFound = true;
                    for (int j = 0; j < mTags.size(); j++) {
                        if (currentTag.equals(mTags.get(j))) {
                            notFound = false;
                        }
                    }
                    if (notFound) {
                        // Find the id for the tag and delete it
                        for (int j = 0; j < tags.length(); j++) {
                            JSONObject tag = tags.getJSONObject(j);
                            // Both feed id and name must match, so a tag with the same name on
                            // another feed is left alone; the break deletes only the first
                            // matching entry.
                            if (tag.getString("feed_id").equals(mFeedId)
                                && tag.getString("name").equals(currentTag)) {
                                Feedbin.deleteTag(tag.getString("id"));
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSON or I/O error stops the task midway: creations and deletions already sent
                // stay applied, and onPostExecute still notifies the host.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mTaskCallbacks != null) {
                mTaskCallbacks.onPostEditSubscriptionTags();
            }
        }
    }
}
