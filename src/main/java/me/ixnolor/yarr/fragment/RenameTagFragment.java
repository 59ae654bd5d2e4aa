/*
 * Renames a tag on the remote account by recreating it under the new name for each feed that had
 * the old one, then deleting the old records. renameTag resolves the tag id to its name in the
 * local database, and the task works on the remote tag list by name. When the task ends, it
 * notifies the host activity through onPostRenameTag on the main thread, whether or not the rename
 * succeeded.
 */
package me.ixnolor.yarr.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.ixnolor.yarr.FeedDatabase;
import me.ixnolor.yarr.api.Feedbin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenameTagFragment extends Fragment {

    private TaskCallbacks mTaskCallbacks;

    public interface TaskCallbacks {

        void onPostRenameTag();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        mTaskCallbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onDetach() {

        super.onDetach();

        mTaskCallbacks = null;
    }

    public void renameTag(String tagId, String newName) {

        new RenameTagTask(FeedDatabase.getTagName(tagId), newName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class RenameTagTask extends AsyncTask<Void, Void, Void> {

        private String mOldName;
        private String mNewName;

        RenameTagTask(String oldName, String newName) {

            mOldName = oldName;
            mNewName = newName;
        }

        @Override
        protected Void doInBackground(Void... values) {

            try {

                JSONArray tagsArray = Feedbin.getTags();
                if (tagsArray == null) {
                    return null;
                }

                List<String> feedIds = new ArrayList<>();

                // add old feed ids
                for (int i = 0; i < tagsArray.length(); i++)  {

                    // Each remote tag record pairs a name with one feed_id, so a tag on three
                    // feeds yields three records here and three entries in feedIds.
                    if (tagsArray.getJSONObject(i).getString("name").equals(mOldName)) {

                        feedIds.add(tagsArray.getJSONObject(i).getString("feed_id"));
                    }
                }

                // create new tag with feed
                for (int k = 0; k < feedIds.size(); k++) {

                    String feedId = feedIds.get(k);

                    JSONObject dataObject = new JSONObject();

                    dataObject.put("feed_id", feedId);
                    dataObject.put("name", mNewName);

                    // One createTag call per feed; if a call throws, the catch below skips the
                    // deletion loop, leaving the old name on every feed and the new name on those
                    // already done.
                    Feedbin.createTag(dataObject);
                }

                // delete old tag once the new one is in place, so a failure loses no tag
                for (int i = 0; i < tagsArray.length(); i++)  {

                    if (tagsArray.getJSONObject(i).getString("name").equals(mOldName)) {

                        // The array fetched before the creates is reused, so only records that
                        // existed under the old name at the start are deleted.
                        Feedbin.deleteTag(tagsArray.getJSONObject(i).getString("id"));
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
        protected void onPostExecute(Void value) {

            if (mTaskCallbacks != null) {
                mTaskCallbacks.onPostRenameTag();
            }
        }
    }
}
