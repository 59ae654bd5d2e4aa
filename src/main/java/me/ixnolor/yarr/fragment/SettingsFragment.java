/*
 * Imports subscriptions from an OPML stream and exports local subscriptions to an OPML file, in a
 * retained fragment that reports to the host activity. Import parses outlines in one task, then
 * starts one parallel AddSubscriptionTask per outline from the main thread. Each of those tasks
 * creates the remote subscription and renames it when its remote title differs from the outline
 * title. Export reads FeedDatabase and writes the file through Opml.write on a worker thread. The
 * import callback does not wait for the subscription tasks to finish.
 */
package me.ixnolor.yarr.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.ixnolor.yarr.FeedDatabase;
import me.ixnolor.yarr.Opml;
import me.ixnolor.yarr.api.Feedbin;
import me.ixnolor.yarr.object.Outline;
import me.ixnolor.yarr.object.Subscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class SettingsFragment extends Fragment {

    private TaskCallbacks mTaskCallbacks;

    public interface TaskCallbacks {

        void onPostImportFromOpml(boolean result);
        void onPostExportToOpml(File opmlFile);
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

    public void importFromOpml(InputStream inputStream) {

        new ImportFromOpmlTask(inputStream).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void exportToOpml(File opmlFile, String name) {

        new ExportToOpmlTask(opmlFile, name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class ImportFromOpmlTask extends AsyncTask<Void, Void, Boolean> {

        private InputStream mInputStream;

        private List<Outline> mOutlines;

        ImportFromOpmlTask(InputStream inputStream) {

            mInputStream = inputStream;
        }

        @Override
        protected Boolean doInBackground(Void... values) {

            try {

                // Parsing runs on the worker thread; a parse or read error leaves mOutlines null
                // and returns false, so onPostExecute never loops over it.
                mOutlines = new ArrayList<>(Opml.read(mInputStream));

                // A document that parses but holds no outlines also reports false.
                if (mOutlines.size() > 0) {
                    return true;
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {

                for (int i = 0; i < mOutlines.size(); i++) {

                    Outline outline = mOutlines.get(i);

                    String title = outline.getTitle();
                    String link = outline.getLink();

                    // Each outline gets its own task on the pool, so subscriptions are created
                    // concurrently in no fixed order; the callback below runs right after they
                    // start, so true means the file held outlines, not that the account accepted
                    // them.
                    new AddSubscriptionTask(link, title).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            if (mTaskCallbacks != null) {
                mTaskCallbacks.onPostImportFromOpml(result);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ExportToOpmlTask extends AsyncTask<Void, Void, Void> {

        private File mOpmlFile;

        private String mName;

        ExportToOpmlTask(File opmlFile, String name) {

            mOpmlFile = opmlFile;
            mName = name;
        }

        @Override
        protected Void doInBackground(Void... values) {

            try {

                List<Subscription> subscriptions = FeedDatabase.getAllSubscriptions();

                // The file is overwritten, so an earlier export is replaced by this one.
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(mOpmlFile));

                try {
                    Opml.write(mName, subscriptions, bufferedWriter);
                } finally {
                    // Closing in finally releases the file even when Opml.write throws.
                    bufferedWriter.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void value) {

            if (mTaskCallbacks != null) {
                // The callback gets the file whether or not writing succeeded, since an
                // IOException is only printed.
                mTaskCallbacks.onPostExportToOpml(mOpmlFile);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class AddSubscriptionTask extends AsyncTask<Void, Void, Void> {

        private String mUrl;
        private String mName;

        AddSubscriptionTask(String url, String name) {

            mUrl = url;
            mName = name;
        }

        @Override
        protected Void doInBackground(Void... values) {

            try {

                JSONObject dataObject = new JSONObject();
                dataObject.put("feed_url", mUrl);

                // Only STATUS_CREATED leads to the rename step; any other code ends the task
                // without a report.
                int code = Feedbin.createSubscription(dataObject);

                // added successfully
                if (code == Feedbin.STATUS_CREATED) {

                    // The create call returns only a status code, so the list is fetched again to
                    // find the new subscription's id and stored title.
                    JSONArray subscriptionsArray = Feedbin.getSubscriptions();
                    if (subscriptionsArray == null) {
                        return null;
                    }

                    for (int i = 0; i < subscriptionsArray.length(); i++) {

                        JSONObject subscriptionObject = subscriptionsArray.getJSONObject(i);

                        // find the new subscription
                        if (mUrl.equals(subscriptionObject.getString("feed_url"))) {

                            // rename subscription if the title isn't the same
                            if (!mName.equals(subscriptionObject.getString("title"))) {

                                // subscription id
                                String subscriptionId = subscriptionObject.getString("id");

                                JSONObject titleObject = new JSONObject();

                                // The body sent is {"title": outline title}, replacing the stored
                                // title for this subscription.
                                titleObject.put("title", mName);

                                Feedbin.updateSubscription(subscriptionId, titleObject);
                            }

                            break;
                        }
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
}
