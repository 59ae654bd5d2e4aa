/*
 * Shows the app's settings screen and saves each setting change through SharedPreferencesManager.
 * onCreate reads every stored value into its view and attaches a click listener built by one of
 * the setup methods, which update both the preference and the view. OPML import and export go
 * through a SettingsFragment kept under a tag, which reports back through onPostImportFromOpml and
 * onPostExportToOpml. The notification sound goes out to the system ringtone picker and comes back
 * through onActivityResult. The sync frequency keeps a stored interval and a dialog index in step
 * through setFrequency.
 */
package me.ixnolor.yarr.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obsez.android.lib.filechooser.ChooserDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import me.ixnolor.yarr.DefaultApplication;
import me.ixnolor.yarr.FeedDatabase;
import me.ixnolor.yarr.R;
import me.ixnolor.yarr.SharedPreferencesManager;
import me.ixnolor.yarr.UpdateService;
import me.ixnolor.yarr.fragment.SettingsFragment;

public class SettingsActivity extends AppCompatActivity implements SettingsFragment.TaskCallbacks {

  /**
   * Request code for the ringtone picker; onActivityResult acts only on results that carry this
   * code.
   */
  private static final int ACTIVITY_RINGTONE = 1;
  /**
   * Tag used both to add the settings fragment and to find it again, so both places must use the
   * same string.
   */
  private static final String KEY_STRING_FRAGMENT = "settings_fragment";

  /**
   * Fragment that runs OPML import and export; its results arrive through the TaskCallbacks
   * methods below.
   */
  private SettingsFragment mSettingsFragment;
  /**
   * Position of the current sync interval within R.array.sync, set by setFrequency and by the
   * dialog's positive button; it stays 0 if the stored interval matches no case.
   */
  private int mFrequencySelection;
  private TextView mSoundNameView;
  private TextView mFrequencyTimeView;
  private AppCompatCheckBox mVibrateView;
  /**
   * Row that opens the ringtone picker; it is dimmed and made unclickable together with the
   * vibrate box when notifications are off.
   */
  private View mSoundView;
  /**
   * Currently chosen notification sound; null means no sound, and it is passed to the picker as
   * the existing choice.
   */
  private Uri mUri;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_settings);

    FragmentManager fragmentManager = getFragmentManager();
    // Looking the fragment up by tag first means that after recreation (for example the recreate()
    // on a night mode change) the restored fragment is reused rather than a second one being
    // added.
    mSettingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag(KEY_STRING_FRAGMENT);

    if (mSettingsFragment == null) {
      mSettingsFragment = new SettingsFragment();
      // Added with a tag only and no container, so the fragment has no place in the layout.
      fragmentManager.beginTransaction().add(mSettingsFragment, KEY_STRING_FRAGMENT).commit();
    }

    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    setTitle(R.string.dialogue_settings);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    ((TextView) findViewById(R.id.activity_settings_sign_out_subtitle)).setText(

        SharedPreferencesManager.getValue("email", ""));

    // The sound title shown here comes from the stored URI, resolved through RingtoneManager; a
    // null stored value shows the "none" text instead.
    mSoundNameView = (TextView) findViewById(R.id.activity_settings_sound_name);

    String uri = SharedPreferencesManager.getValue("notification_uri",
                                                   SharedPreferencesManager.VALUE_STRING_NOTIFICATION_URI_DEFAULT);

    if (uri != null) {
      mUri = Uri.parse(uri);
      Ringtone ringtone = RingtoneManager.getRingtone(this, mUri);
      mSoundNameView.setText(ringtone.getTitle(this));
    } else {
      mUri = null;
      mSoundNameView.setText(R.string.dialogue_sound_none);
    }

    mFrequencyTimeView = (TextView) findViewById(R.id.activity_settings_sync_frequency_time);
    setFrequency();

    AppCompatCheckBox nightView = (AppCompatCheckBox) findViewById(R.id.activity_settings_night);
    nightView.setChecked(SharedPreferencesManager.getValue("night", false));
    // Each check box is first set from the stored value, then given a listener with the same key
    // and default, so the default shown and the default toggled match.
    nightView.setOnClickListener(setupBooleanListener("night", false));

    findViewById(R.id.activity_settings_sign_out).setOnClickListener(setupLogoutListener());

    mSoundView = findViewById(R.id.activity_settings_sound);
    String title = getString(R.string.popup_sound);
    mSoundView.setOnClickListener(setupSoundListener(title));

    mVibrateView = (AppCompatCheckBox) findViewById(R.id.activity_settings_vibrate);
    boolean vibrate = SharedPreferencesManager.getValue("vibrate", false);
    mVibrateView.setChecked(vibrate);
    mVibrateView.setOnClickListener(setupBooleanListener("vibrate", false));

    AppCompatCheckBox notificationsView = (AppCompatCheckBox) findViewById(R.id.activity_settings_notifications);
    boolean notification =
        SharedPreferencesManager.getValue("notification", false);
    notificationsView.setChecked(notification);
    // Relies on mVibrateView and mSoundView already being found above; called before those fields
    // are set, it would dereference null.
    setNotifyChildrenState(notification);
    notificationsView.setOnClickListener(
        setupBooleanListener("notification", false));

    AppCompatCheckBox wifiView = (AppCompatCheckBox) findViewById(R.id.activity_settings_sync_wifi);
    wifiView.setChecked(SharedPreferencesManager.getValue("wifi", true));
    wifiView.setOnClickListener(setupBooleanListener("wifi", true));

    AppCompatCheckBox chargeView = (AppCompatCheckBox) findViewById(R.id.activity_settings_sync_charge);
    chargeView.setChecked(SharedPreferencesManager.getValue("charging", false));
    chargeView.setOnClickListener(setupBooleanListener("charging", false));

    findViewById(R.id.activity_settings_sync_frequency).setOnClickListener(setupFrequencyListener());

    findViewById(R.id.activity_settings_import).setOnClickListener(setupImportListener());

    findViewById(R.id.activity_settings_export).setOnClickListener(setupExportListener());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Cancelled picks and results for other request codes are ignored, so the stored sound stays
    // as it was.
    if (requestCode == ACTIVITY_RINGTONE && resultCode == RESULT_OK) {
      mUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

      // The picker returns a null URI when the silent entry is chosen; that is stored as null and
      // shown as "none".
      if (mUri != null) {
        SharedPreferencesManager.setValue("notification_uri", mUri.toString());
        Ringtone ringtone = RingtoneManager.getRingtone(this, mUri);
        mSoundNameView.setText(ringtone.getTitle(this));
      } else {
        SharedPreferencesManager.setValue("notification_uri", null);
        mSoundNameView.setText(R.string.dialogue_sound_none);
      }
    }
  }

  @Override
  public void onBackPressed() {

    // Always reports RESULT_OK to the caller, whether or not anything changed.
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }

    // Returns true for every item, so no menu item is passed on to other handlers.
    return true;
  }

  @Override
  public void onPostImportFromOpml(boolean success) {

    if (success) {
      Snackbar.make(findViewById(R.id.activity_settings),
                    R.string.popup_import_success, Snackbar.LENGTH_LONG).show();
    } else {
      Snackbar.make(findViewById(R.id.activity_settings),
                    R.string.popup_import_failure, Snackbar.LENGTH_LONG).show();
    }
  }

  @Override
  public void onPostExportToOpml(File file) {

    // Request MediaStore to scan and add it to the database
    MediaScannerConnection.scanFile(this, new String[] { file.toString() }, null, null);

    // Reveal the file to the user
    String message = getResources().getString(R.string.popup_export_location) + " " + file;
    // The message appends the file's full path to the localized label.
    Snackbar.make(findViewById(R.id.activity_settings), message, Snackbar.LENGTH_LONG).show();
  }

  private View.OnClickListener setupSoundListener(final String title) {

    return new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Limits the picker to notification sounds and offers both silent and the system default
        // entry; the choice returns to onActivityResult under ACTIVITY_RINGTONE.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mUri);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        startActivityForResult(intent, ACTIVITY_RINGTONE);
      }
    };
  }

  private View.OnClickListener setupLogoutListener() {

    return new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Nothing is removed until the user confirms; the negative button only closes the dialog.
        new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.popup_sign_out_title)
                                                      .setMessage(R.string.popup_sign_out_message)
                                                      .setPositiveButton(R.string.popup_sign_out_positive,
                                                                         new DialogInterface.OnClickListener() {

                                                                           @Override
                                                                           public void onClick(
                                                                               DialogInterface di, int i) {

                                                                             Intent intent =
                                                                                 new Intent(
                                                                                     getApplicationContext(),
                                                                                     UpdateService.class);
                                                                             // The update service is stopped first, so it is not
                                                                             // running while the database is deleted and the
                                                                             // preferences, including the email shown on this
                                                                             // screen, are cleared.
                                                                             stopService(intent);
                                                                             FeedDatabase.deleteDB();
                                                                             SharedPreferencesManager.clear();
                                                                             Intent loginIntent =
                                                                                 new Intent(SettingsActivity.this,
                                                                                            LoginActivity.class);
                                                                             // CLEAR_TASK together with NEW_TASK removes every
                                                                             // activity in the task, so Back from the login
                                                                             // screen cannot return to the signed-out app.
                                                                             loginIntent.addFlags(
                                                                                 Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                                                 | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                             startActivity(loginIntent);
                                                                             finish();
                                                                           }
                                                                         }).setNegativeButton(
            R.string.popup_sign_out_negative, null).show();
      }
    };
  }

  private View.OnClickListener setupFrequencyListener() {

    return new View.OnClickListener() {

      // Holds the dialog choice until the positive button commits it. It is set from
      // mFrequencySelection each time the dialog opens, so a cancelled choice is not kept.
      int newSelection = mFrequencySelection;

      @Override
      public void onClick(View view) {
        // Starts the dialog from the saved index, so the preselected item matches the current
        // interval.
        newSelection = mFrequencySelection;
        new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.popup_sync_frequency)
                                                      .setSingleChoiceItems(R.array.sync, mFrequencySelection,
                                                                            new DialogInterface.OnClickListener() {

                                                                              @Override
                                                                              public void onClick(
                                                                                  DialogInterface di, int i) {
                                                                                newSelection = i;
                                                                              }
                                                                            }).setPositiveButton(
            R.string.popup_sync_positive, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface di, int i) {

                // Only the positive button commits the choice; the index is changed into a stored
                // interval here, and setFrequency then reads it back to refresh the label and the
                // index.
                mFrequencySelection = newSelection;
                int newTime;
                switch (mFrequencySelection) {
                  case 0:
                    newTime = SharedPreferencesManager.VALUE_INTEGER_SYNC_NEVER;
                    break;

                  case 1:
                    newTime = SharedPreferencesManager.VALUE_INTEGER_SYNC_15_MINUTES;
                    break;

                  case 3:
                    newTime = SharedPreferencesManager.VALUE_INTEGER_SYNC_1_HOUR;
                    break;

                  case 4:
                    newTime = SharedPreferencesManager.VALUE_INTEGER_SYNC_3_HOURS;
                    break;

                  case 5:
                    newTime = SharedPreferencesManager.VALUE_INTEGER_SYNC_6_HOURS;
                    break;

                  case 6:
                    newTime = SharedPreferencesManager.VALUE_INTEGER_SYNC_12_HOURS;
                    break;

                  case 7:
                    newTime = SharedPreferencesManager.VALUE_INTEGER_SYNC_1_DAY;
                    break;

                  default:
                    // Any index not matched by a case stores the default interval.
                    newTime = SharedPreferencesManager.VALUE_INTEGER_SYNC_DEFAULT;
                }

                SharedPreferencesManager.setValue("sync_frequency",
                                                  newTime);
                // Reading the value back keeps the label and mFrequencySelection derived from one
                // source, the stored preference.
                setFrequency();
              }
            }).setNegativeButton(R.string.popup_sync_negative, null).show();
      }
    };
  }

  private View.OnClickListener setupImportListener() {

    return new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Import needs both a network connection and storage permission; the snackbar is shown
        // only when the network is missing, and a missing permission alone shows nothing.
        if (DefaultApplication.isConnected(SettingsActivity.this)
            && DefaultApplication.isStoragePermissionGranted(SettingsActivity.this)) {
          // The file chooser opens at external storage, lists only .opml and .xml files and hands
          // the chosen path to the callback below.
          new ChooserDialog().with(SettingsActivity.this)
                             .withFilter(false, false, "opml", "xml")
                             .withStartFile(Environment.getExternalStorageDirectory().toString())
                             .withResources(R.string.popup_choose_file_title, R.string.popup_choose_file_positive,
                                            R.string.popup_choose_file_negative)
                             .withChosenListener(new ChooserDialog.Result() {

                               @Override
                               public void onChoosePath(String path, File pathFile) {
                                 try {
                                   FileInputStream fileInputStream = new FileInputStream(path);
                                   // The stream is passed to the fragment, which performs the
                                   // import and reports the outcome through onPostImportFromOpml.
                                   mSettingsFragment.importFromOpml(fileInputStream);
                                 } catch (IOException e) {
                                   // If the file cannot be opened, the error is only printed and
                                   // the user sees no message.
                                   e.printStackTrace();
                                 }
                               }
                             }).build().show();
        } else if (!DefaultApplication.isConnected(SettingsActivity.this)) {
          Snackbar.make(findViewById(R.id.activity_settings),
                        R.string.error_no_network, Snackbar.LENGTH_LONG).show();
        }
      }
    };
  }

  private View.OnClickListener setupExportListener() {

    return new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        if (DefaultApplication.isStoragePermissionGranted(SettingsActivity.this)) {
          new AlertDialog.Builder(SettingsActivity.this).setMessage(R.string.popup_export_message)
                                                        .setPositiveButton(
                                                            R.string.popup_export_positive,
                                                            new DialogInterface.OnClickListener() {

                                                              @Override
                                                              public void onClick(DialogInterface dialog, int id) {
                                                                String doc = getResources().getString(
                                                                    R.string.dialogue_subscriptions);
                                                                // The file name is the lowercased localized
                                                                // subscriptions title plus ".opml"; a title of
                                                                // "Subscriptions" would give "subscriptions.opml" in
                                                                // the public Downloads folder.
                                                                String fileName = doc.toLowerCase() + ".opml";
                                                                File file = new File(
                                                                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                                                    fileName);

                                                                // The same title is passed as the document name; the
                                                                // fragment writes the file and reports it through
                                                                // onPostExportToOpml.
                                                                mSettingsFragment.exportToOpml(file, doc);
                                                              }
                                                            }).setNegativeButton(
              R.string.popup_export_negative, null).show();
        }
      }
    };
  }

  /**
   * Builds one listener shared by every on/off setting; key and def must match the key and default
   * used to set the box's initial state in onCreate.
   */
  private View.OnClickListener setupBooleanListener(final String key, final boolean def) {

    return new View.OnClickListener() {

      @Override
      public void onClick(View view) {

        // The new value is the inverse of the value stored in the SharedPreferences.
        boolean checked = !SharedPreferencesManager.getValue(key, def);

        // The preference, not the box's own state, decides the new value, so the stored value and
        // the box cannot drift apart over repeated clicks.
        SharedPreferencesManager.setValue(key, checked);

        AppCompatCheckBox checkBox = (AppCompatCheckBox) view;
        checkBox.toggle();
        // Whatever the box shows after its own toggling, it ends up matching the value just
        // stored.
        checkBox.setChecked(checked);

        if (key.equals("notification")) {
          // Turning notifications off dims and disables the sound and vibrate rows, but it does
          // not change their stored values.
          setNotifyChildrenState(checked);
        } else if (key.equals("night")) {
          if (checked) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
          } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
          }
          // The activity is recreated so that the new night mode is applied to this screen at
          // once; the fragment is found again by tag in onCreate.
          recreate();
        }
      }
    };
  }

  /**
   * Shared by onCreate and the notification listener; true gives full opacity and clickable rows,
   * false gives half opacity and no clicks.
   */
  private void setNotifyChildrenState(boolean state) {

    if (state) {
      mVibrateView.setAlpha(1);
      mSoundView.setAlpha(1);
    } else {
      mVibrateView.setAlpha(0.5f);
      mSoundView.setAlpha(0.5f);
    }

    mVibrateView.setClickable(state);
    mSoundView.setClickable(state);
  }

  /**
   * Maps the stored interval to its label and to its position in R.array.sync, and the two must
   * stay in the same order as that array. For example, the 1 hour value shows the 1 hour text and
   * sets index 3.
   */
  private void setFrequency() {

    switch (SharedPreferencesManager.getValue(
        "sync_frequency", SharedPreferencesManager.VALUE_INTEGER_SYNC_DEFAULT)) {
      case SharedPreferencesManager.VALUE_INTEGER_SYNC_NEVER:
        mFrequencyTimeView.setText(R.string.popup_sync_never);
        mFrequencySelection = 0;
        break;

      case SharedPreferencesManager.VALUE_INTEGER_SYNC_15_MINUTES:
        mFrequencyTimeView.setText(R.string.popup_sync_15_minutes);
        mFrequencySelection = 1;
        break;

      case SharedPreferencesManager.VALUE_INTEGER_SYNC_30_MINUTES:
        mFrequencyTimeView.setText(R.string.popup_sync_30_minutes);
        mFrequencySelection = 2;
        break;

      case SharedPreferencesManager.VALUE_INTEGER_SYNC_1_HOUR:
        mFrequencyTimeView.setText(R.string.popup_sync_1_hour);
        mFrequencySelection = 3;
        break;

      case SharedPreferencesManager.VALUE_INTEGER_SYNC_3_HOURS:
        mFrequencyTimeView.setText(R.string.popup_sync_3_hours);
        mFrequencySelection = 4;
        break;

      case SharedPreferencesManager.VALUE_INTEGER_SYNC_6_HOURS:
        mFrequencyTimeView.setText(R.string.popup_sync_6_hours);
        mFrequencySelection = 5;
        break;

      case SharedPreferencesManager.VALUE_INTEGER_SYNC_12_HOURS:
        mFrequencyTimeView.setText(R.string.popup_sync_12_hours);
        mFrequencySelection = 6;
        break;

      case SharedPreferencesManager.VALUE_INTEGER_SYNC_1_DAY:
        mFrequencyTimeView.setText(R.string.popup_sync_1_day);
        mFrequencySelection = 7;
        break;

      default:
        // An unrecognised stored value leaves both the label and mFrequencySelection unchanged.
        break;
    }
  }
}
