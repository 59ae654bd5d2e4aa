package me.ixnolor.yarr;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.text.Html;
import android.text.format.DateUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import me.ixnolor.yarr.api.Feedbin;

/**
 * The application: sets up the preferences and the database before any screen starts, applies
 * the stored night mode, and holds the helpers the screens share.
 */
public class DefaultApplication extends Application {

    private static final int REQUEST_STORAGE = 1;
    private static final int ICON_SIZE_DP = 24;

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferencesManager.init(this);
        FeedDatabase.init(this);

        AppCompatDelegate.setDefaultNightMode(SharedPreferencesManager.getValue("night", false)
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Hands the stored credentials to the API client.
     */
    public static void setupApi() {
        Feedbin.init(SharedPreferencesManager.getValue("email", ""),
                SharedPreferencesManager.getValue("password", ""));
    }

    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * The network in use, or null when there is none.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    /**
     * The plain text of an HTML fragment, e.g. "Tom &amp; Jerry" gives "Tom & Jerry".
     */
    @SuppressWarnings("deprecation")
    public static String fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        return Html.fromHtml(html).toString();
    }

    /**
     * A date in Feedbin.DATE_FORMAT (UTC) as text relative to now, e.g. "5 minutes ago". A date
     * that does not parse is returned as it is.
     */
    public static String getRelativeTimeSpanString(String date) {
        SimpleDateFormat format = new SimpleDateFormat(Feedbin.DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            long time = format.parse(date).getTime();
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * The page percent-encoded, as WebView.loadData wants it when the encoding is not base64.
     */
    public static String getEncodedUrl(String page) {
        try {
            return URLEncoder.encode(page, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return page;
        }
    }

    /**
     * True when the app may write to external storage. Otherwise asks for the permission and
     * returns false; the user repeats the action once it is granted.
     */
    public static boolean isStoragePermissionGranted(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_STORAGE);
        return false;
    }

    /**
     * A feed's icon at list-icon size, or the feed placeholder when it has none.
     */
    public static Bitmap formatBitmap(Bitmap icon, Context context) {
        if (icon == null) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rss_feed_24dp);
        }
        int size = Math.round(ICON_SIZE_DP * context.getResources().getDisplayMetrics().density);
        return Bitmap.createScaledBitmap(icon, size, size, true);
    }
}
