/*
 * Runs the steps of adding a feed subscription on background threads and reports each step's
 * completion to the hosting activity through TaskCallbacks. addSubscriptionUrl creates the
 * subscription from a feed URL. addSubscriptionName and addSubscriptionTags then rename and tag
 * whatever subscription comes first in the list from Feedbin.getSubscriptions, so they act on the
 * right entry only if that step has already succeeded. The callback target is the activity cast on
 * attach and cleared on detach; results that finish while no activity is attached are dropped.
 */
package me.ixnolor.yarr.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.ixnolor.yarr.api.Feedbin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSubscriptionFragment extends Fragment {
    public interface TaskCallbacks {
        void onPostAddSubscriptionUrl(boolean success);
        void onCancelAddSubscriptionUrl();
        void onPostAddSubscriptionName();
        void onPostAddSubscriptionTags();
    }

    private TaskCallbacks mTaskCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment, which the running tasks reference as their
        // outer object, alive across activity recreation such as rotation, so a task started
        // before recreation reports to the new activity once onAttach has run again.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement TaskCallbacks, or this cast throws ClassCastException
        // during attach.
        mTaskCallbacks = (TaskCallbacks)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the reference cleared, each task's onPostExecute checks for null and skips the
        // callback instead of calling into a detached activity.
        mTaskCallbacks = null;
    }

    public void addSubscriptionUrl(String url) {
        // THREAD_POOL_EXECUTOR runs tasks in parallel rather than on AsyncTask's serial default,
        // so name and tag tasks started back to back can overlap.
        new AddSubscriptionUrlTask(url).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, (Void)null
        );
    }

    public void addSubscriptionName(String name) {
        new AddSubscriptionNameTask(name).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, (Void)null
        );
    }

    public void addSubscriptionTags(String tags) {
        // Splits on commas and swallows the whitespace around them, so " news , tech " becomes
        // ["news", "tech"]; the blank check gives an empty list, and therefore no tag requests,
        // where split would otherwise yield one empty string.
        List<String> tagList = tags.trim().isEmpty() ? Arrays.<String>asList()
                : Arrays.asList(tags.trim().split("\\s*,\\s*"));
        new AddSubscriptionTagsTask(tagList).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, (Void)null
        );
    }

    @SuppressLint("StaticFieldLeak")
    private class AddSubscriptionUrlTask extends AsyncTask<Void, Void, Boolean> {
        private String mUrl;

        AddSubscriptionUrlTask(String url) {
            mUrl = url;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            int status;
            try {
                JSONObject json = new JSONObject();
                json.put("feed_url", mUrl);
                // Only HTTP 201 Created counts as success; any other status, and any JSON or I/O
                // exception, falls through to return false.
                status = Feedbin.createSubscription(json);
                if (status == HttpURLConnection.HTTP_CREATED) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mTaskCallbacks != null) {
                mTaskCallbacks.onPostAddSubscriptionUrl(result);
            }
        }

        @Override
        protected void onCancelled() {
            if (mTaskCallbacks != null) {
                mTaskCallbacks.onCancelAddSubscriptionUrl();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AddSubscriptionNameTask extends AsyncTask<Void, Void, Void> {
        private String mName;

        AddSubscriptionNameTask(String name) {
            mName = name;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONArray subs = Feedbin.getSubscriptions();
                // A null list ends the task without a rename, but onPostExecute still tells the
                // host the step finished.
                if (subs == null) {
                    return null;
                }
                // On an empty array getJSONObject(0) throws JSONException, which is caught below,
                // so the task ends quietly and the host is still notified.
                JSONObject newSub = subs.getJSONObject(0);
                String oldName = newSub.getString("title");
                // Only update the subscription when the name actually changed
                if (!oldName.equals(mName)) {
                    String id = newSub.getString("id");
                    JSONObject json = new JSONObject();
                    json.put("title", mName);
                    Feedbin.updateSubscription(id, json);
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
                mTaskCallbacks.onPostAddSubscriptionName();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AddSubscriptionTagsTask extends AsyncTask<Void, Void, Void> {
        private List<String> mTags;

        AddSubscriptionTagsTask(List<String> tags) {
            // Copies the caller's list, which may be the fixed-size list from Arrays.asList, into
            // a list owned by this task.
            mTags = new ArrayList<>(tags);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONArray subs = Feedbin.getSubscriptions();
                if (subs == null) {
                    return null;
                }
                JSONObject newSub = subs.getJSONObject(0);
                // Tags are created against the feed id, not the subscription id; any exception
                // partway through leaves the tags created so far in place.
                String feedId = newSub.getString("feed_id");
                for (int i = 0; i < mTags.size(); i++) {
                    String tagName = mTags.get(i);
                    JSONObject json = new JSONObject();
                    json.put("feed_id", feedId);
                    json.put("name", tagName);
                    Feedbin.createTag(json);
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
                mTaskCallbacks.onPostAddSubscriptionTags();
            }
        }
    }
}
