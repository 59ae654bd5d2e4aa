/*
 * Runs a remote sign-in check in a retained fragment and reports the outcome to the host activity.
 * authenticate starts a task that calls Feedbin.authenticate off the main thread and passes a
 * boolean to onPostAuthenticate on the main thread, unless no activity is attached at that moment.
 */
package me.ixnolor.yarr.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;

import me.ixnolor.yarr.api.Feedbin;

public class LoginFragment extends Fragment {

    private TaskCallbacks mTaskCallbacks;

    public interface TaskCallbacks {

        void onPostAuthenticate(boolean result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Retained so a sign-in started before rotation still reports to the recreated activity.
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

    public void authenticate(String email, String password) {

        new AuthenticateTask(email, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class AuthenticateTask extends AsyncTask<Void, Void, Boolean> {

        private String mEmail;
        private String mPassword;

        AuthenticateTask(String email, String password) {

            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                
                // True only when the status equals STATUS_OK; any other status or an IOException
                // yields false, so the callback cannot tell rejected credentials from a network
                // failure.
                if (Feedbin.authenticate(mEmail, mPassword) == Feedbin.STATUS_OK) {
                    return true;
                }
                
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (mTaskCallbacks != null) {
                mTaskCallbacks.onPostAuthenticate(result);
            }
        }
    }
}
