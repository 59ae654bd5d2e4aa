/*
 * Displays one feed entry: a title, a subtitle built from author, relative date and feed name, and
 * an HTML body in a WebView wrapped in a theme stylesheet plus an optional enclosure player and
 * download link. newInstance packs the entry into arguments, onCreate copies them into fields, and
 * onCreateView builds the view tree once and returns the same tree afterwards because the instance
 * is retained. Links tapped in the body go through CustomWebClient: URLs that look like media lead
 * to a confirmed DownloadManager download, others open in an external activity. CustomChromeClient
 * swaps the scroll view for a fullscreen container when embedded video requests fullscreen and
 * swaps back on exit, notifying ContentActivity each time.
 */
package me.ixnolor.yarr.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import me.ixnolor.yarr.DefaultApplication;
import me.ixnolor.yarr.R;
import me.ixnolor.yarr.activity.ContentActivity;

public class ContentFragment extends Fragment {
    /**
     * Argument keys shared by newInstance and onCreate; both sides must use the same constant for
     * a value to survive.
     */
    private static final String KEY_STRING_TITLE = "title";
    private static final String KEY_STRING_AUTHOR = "author";
    private static final String KEY_STRING_DATE = "date";
    private static final String KEY_STRING_NAME = "name";
    private static final String KEY_STRING_ENCLOSURE = "enclosure";
    private static final String KEY_STRING_BODY = "body";
    private static final String KEY_BOOLEAN_IS_CONNECTED = "is_connected";

    /**
     * Cached root view; together with setRetainInstance it lets onCreateView return an already
     * built and loaded view instead of inflating and reloading the page.
     */
    private View mFragmentView;
    private ScrollView mScrollView;
    private FrameLayout mFullscreenViewContainer;
    /**
     * Non-null exactly while a WebView custom (fullscreen) view is shown; onShowCustomView and
     * onHideCustomView use it as the showing flag.
     */
    private View mFullscreenView;
    private WebChromeClient.CustomViewCallback mFullscreenViewCallback;

    private String mTitle;
    private String mAuthor;
    private String mDate;
    private String mName;
    private String mBody;
    private String mEnclosure;
    /**
     * When false, getStyle appends rules hiding images, audio, video and iframes so the body does
     * not try to load them.
     */
    private boolean mIsConnected;

    public static ContentFragment newInstance(String title, String author, String date, String name,
        String enclosure, String body, boolean isConnected) {
        ContentFragment fragment = new ContentFragment();
        Bundle args = new Bundle();
        args.putString(KEY_STRING_TITLE, title);
        args.putString(KEY_STRING_AUTHOR, author);
        args.putString(KEY_STRING_DATE, date);
        args.putString(KEY_STRING_NAME, name);
        args.putString(KEY_STRING_ENCLOSURE, enclosure);
        args.putString(KEY_STRING_BODY, body);
        args.putBoolean(KEY_BOOLEAN_IS_CONNECTED, isConnected);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mFragmentView between activity recreations, which is what
        // the null check in onCreateView relies on.
        setRetainInstance(true);

        mTitle = getArguments().getString(KEY_STRING_TITLE);
        mAuthor = getArguments().getString(KEY_STRING_AUTHOR);
        mDate = getArguments().getString(KEY_STRING_DATE);
        mName = getArguments().getString(KEY_STRING_NAME);
        mBody = getArguments().getString(KEY_STRING_BODY);
        mEnclosure = getArguments().getString(KEY_STRING_ENCLOSURE);
        mIsConnected = getArguments().getBoolean(KEY_BOOLEAN_IS_CONNECTED);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The block below overwrites mDate, mAuthor and mBody in place, so it must run only once;
        // a second pass would feed the already relative date back into the formatter and wrap the
        // body in a second HTML document.
        if (mFragmentView == null) {
            mFragmentView = inflater.inflate(R.layout.fragment_content, container, false);
            mScrollView = (ScrollView) mFragmentView.findViewById(R.id.fragment_content_scroll);
            TextView titleView = (TextView) mFragmentView.findViewById(R.id.fragment_content_title);
            TextView authorView = (TextView) mFragmentView.findViewById(R.id.fragment_content_subtitle);
            WebView bodyView = (WebView) mFragmentView.findViewById(R.id.fragment_content_body);
            mFullscreenViewContainer = (FrameLayout) mFragmentView.findViewById(R.id.fragment_content_fullscreen);

            // The touch listener consumes move events, and the two clients route link taps and
            // fullscreen requests back into this fragment.
            bodyView.setOnTouchListener(setupTouchListener());
            bodyView.setDownloadListener(setupDownloadListener());
            bodyView.setWebViewClient(new CustomWebClient());
            bodyView.setWebChromeClient(new CustomChromeClient());

            // Web view configuration
            bodyView.getSettings().setJavaScriptEnabled(true);
            bodyView.getSettings().setDefaultFontSize(14);
            bodyView.getSettings().setDefaultTextEncodingName("utf-8");
            bodyView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.backgroundPrimary));
            // Content
            String subtitle;
            boolean hasTitle = false;
            // Without a title the feed name becomes the headline and hasTitle stays false, so the
            // name is not repeated under the subtitle.
            if (mTitle != null) {
                titleView.setText(DefaultApplication.fromHtml(mTitle));
                hasTitle = true;
            } else {
                titleView.setText(mName);
            }

            mDate = DefaultApplication.getRelativeTimeSpanString(mDate);

            // Show the author only when it differs from the feed name
            if (mAuthor != null && !mAuthor.equals(mName)) {
                mAuthor = DefaultApplication.fromHtml(mAuthor);
                mAuthor = mAuthor.trim();
                // With author A, date D and a title present, the subtitle reads "A • D" on one
                // line and the feed name on the next; an author equal to the feed name is omitted,
                // leaving just D.
                subtitle = mAuthor + " \u2022 " + mDate;
            } else {
                subtitle = mDate;
            }

            if (hasTitle) {
                subtitle += "\n" + mName;
            }
            authorView.setText(subtitle);

            // A null body leaves the WebView blank; otherwise the enclosure markup is placed ahead
            // of the article text inside the themed document.
            if (mBody != null) {
                mBody = "<html><head>" + getStyle() + "</head><body>"
                    + getEnclosure(mEnclosure) + mBody + "</body></html>";
                bodyView.loadData(
                    DefaultApplication.getEncodedUrl(mBody), "text/html; charset=utf-8", "utf-8"
                );
            }
        }
        return mFragmentView;
    }

    private String getStyle() {
        // Hide embedded content before KitKat
        String sdkStyle = "";
        // Below KitKat iframes and video are hidden outright; containsVideo likewise never reports
        // video there, so no video tag is emitted on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            sdkStyle = "iframe, video, .wp-video{display: none !important;}";
        }
        // Disabling embedded content if the user isn't connected to the internet
        String connectionStyle = "";
        if (!mIsConnected) {
            connectionStyle = "img, audio, video, .wp-caption, .wp-video, iframe{display: none !important;}";
        }
        // sdkStyle and connectionStyle are appended last because CSS lets the later of two equally
        // specific !important rules win; that is how their display: none overrides the earlier
        // "img {display: block !important}". The iframe height of 56.25vw is 9/16 of the viewport
        // width, giving a 16:9 frame, and the td+td rule puts a "| " separator between table
        // cells, which are made inline.
        return "<style type=\"text/css\">"
            // Theme primary text color
            + "body, span{"
            +     "color: rgba(" + getRgbaFromHex(R.color.textPrimary) + ") !important;"
            +     "word-wrap: break-word;"
            + "}"
            + "p, span{text-align: left !important;}"
            // Theme secondary color
            + "a, a:visited{"
            +     "color: rgba(" + getRgbaFromHex(R.color.colorSecondary) + ") !important;"
            + "}"
            // Theme primary color
            + "blockquote{"
            +     "border-left: 0.15em solid rgba(" + getRgbaFromHex(R.color.colorPrimary) + ");"
            +     "padding-left: 0.85em;"
            +     "margin: 0;"
            + "}"
            // Theme secondary text color
            + "blockquote, blockquote span{"
            +     "color: rgba(" + getRgbaFromHex(R.color.textSecondary) + ") !important;"
            + "}"
            + "::selection{"
            +     "color: rgba(" + getRgbaFromHex(R.color.textPrimary) + ");"
            +     "background: rgba(" + getRgbaFromHex(R.color.colorSecondaryLight) + ");"
            + "}"
            // Keep images/captions a sane size
            + "img, .wp-caption{"
            +     "max-width: 100% !important;"
            +     "height: auto !important;"
            +     "display: block !important;"
            + "}"
            + "img, .wp-caption, div{"
            +     "margin-left: 0em !important;"
            +     "float: none !important;"
            + "}"
            // Keep multimedia a sane size
            + "audio, .border{width: 100% !important;}"
            + "video, .wp-video{"
            +     "width: 100% !important;"
            +     "height: auto !important;"
            + "}"
            // Remove internal padding
            + ".tilt-card{"
            +     "background-color: rgba(" + getRgbaFromHex(R.color.backgroundPrimary) + ") !important;"
            + "}"
            + "div, p{"
            +     "border-style: none !important;"
            +     "border-width: 100% !important;"
            +     "padding: 0em !important;"
            +     "text-align: left !important;"
            + "}"
            + "div, figure{margin: 0em !important;}"
            + ".tilt-card--has-image, div.feedflare{display: none;}"
            // <pre> settings
            + "pre{"
            +     "white-space: pre-wrap;"
            +     "background-color: rgba(" + getRgbaFromHex(R.color.backgroundTagged) + ");"
            + "}"
            // <table> settings
            + "table, td{"
            +     "background-color: transparent !important;"
            +     "width: 100% !important;"
            +     "text-align: left !important;"
            +     "padding: 0em !important;"
            +     "margin-right: 0em !important;"
            +     "margin-left: 0em !important;"
            + "}"
            + "td, figure{display: inline !important;}"
            + "td+td:before{content: \"| \";}"
            // Theme secondary text color
            + "figcaption{"
            +     "font-style: italic !important;"
            +     "color: rgba(" + getRgbaFromHex(R.color.textSecondary) + ") !important;"
            + "}"
            // <iframe> settings to make them a sane size
            + "iframe{"
            +     "width: 100% !important;"
            +     "height: 56.25vw;"
            + "}"
            + sdkStyle
            + connectionStyle
            + "</style>";
    }

    /**
     * Android color ints are packed ARGB, with alpha in the top byte; CSS rgba() wants alpha as 0
     * to 1, hence the division. For 0x80FF0000 this yields "255, 0, 0, 0.5019608".
     */
    private String getRgbaFromHex(int key) {
        int color = ContextCompat.getColor(getActivity(), key);
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        float a = ((color >> 24) & 0xFF) / 255.0f;
        String rgba = String.valueOf(r) + ", " + String.valueOf(g) + ", " + String.valueOf(b)
            + ", " + String.valueOf(a);
        return rgba;
    }

    /**
     * Audio is checked first, then video, then image, and the first match alone decides the
     * player; the download link is appended for every non-empty URL, even one that matches no
     * media type. The URL is HTML-escaped so a quote in it cannot end the src or href attribute
     * early.
     */
    private String getEnclosure(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        String src = TextUtils.htmlEncode(url);
        StringBuilder enclosure = new StringBuilder();
        if (containsAudio(url)) {
            enclosure.append("<p><audio controls>");
            enclosure.append("<source src=\"");
            enclosure.append(src);
            enclosure.append("\">");
            enclosure.append("</audio></p>");
        } else if (containsVideo(url)) {
            enclosure.append("<p><video controls>");
            enclosure.append("<source src=\"");
            enclosure.append(src);
            enclosure.append("\">");
            enclosure.append("</video></p>");
        } else if (containsImage(url)) {
            enclosure.append("<p><img src=\"");
            enclosure.append(src);
            enclosure.append("\"></p>");
        }
        enclosure.append("<p><a href=\"").append(src).append("\">");
        enclosure.append(getResources().getString(R.string.action_download)).append("</a></p>");
        return enclosure.toString();
    }

    private View.OnTouchListener setupTouchListener() {
        return new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming move events keeps the WebView from handling drag gestures itself;
                // down, up and every other action return false and get normal handling, so taps on
                // links still work.
                switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Consume drag events on the web view
                    return true;
                }
                return false;
            }
        };
    }

    private DownloadListener setupDownloadListener() {
        return new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String ua, String content, String type, long dlen) {
                startDownload(url);
            }
        };
    }

    /**
     * A substring match, not a suffix check: the extension may appear anywhere in the URL,
     * including its path or query.
     */
    private boolean containsAudio(String url) {
        return url.contains(".aac")
            || url.contains(".flac")
            || url.contains(".mp3")
            || url.contains(".ogg")
            || url.contains(".wav")
            || url.contains(".m4a");
    }

    private boolean containsImage(String url) {
        return url.contains(".bmp")
            || url.contains(".gif")
            || url.contains(".jpg")
            || url.contains(".jpeg")
            || url.contains(".png")
            || url.contains(".webp");
    }

    /**
     * Below KitKat this is always false, so video URLs fall through to the image check and,
     * failing that, get only a download link.
     */
    private boolean containsVideo(String url) {
        return (url.contains(".3gp")
            || url.contains(".mkv")
            || url.contains(".mp4")
            || url.contains(".webm"))
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * The request is prepared before the permission check, but when
     * DefaultApplication.isStoragePermissionGranted reports false the method returns with no
     * dialog and no download. The file name is guessed from the URL alone, since no content
     * disposition or MIME type is passed.
     */
    private void startDownload(String url) {
        final DownloadManager.Request request =
            new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        final String filename = URLUtil.guessFileName(url, null, null);
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
        );
        if (!DefaultApplication.isStoragePermissionGranted(getActivity())) {
            return;
        }
        new AlertDialog.Builder(getActivity())
            .setMessage(R.string.popup_download_message)
            .setPositiveButton(R.string.popup_download_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The destination is set only after the user confirms; the negative button
                    // passes a null listener, which just dismisses the dialog.
                    request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, filename
                    );
                    DownloadManager manager = (DownloadManager) getActivity()
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                    // getSystemService can return null, in which case the confirmed download is
                    // silently not enqueued.
                    if (manager != null) {
                        manager.enqueue(request);
                    }
                }
            })
           .setNegativeButton(R.string.popup_download_negative, null).show();
    }

    private class CustomWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true in every case stops the WebView from navigating away from the
            // article; each link becomes either a media download or an ACTION_VIEW intent for
            // another app.
            if (containsAudio(url) || containsImage(url) || containsVideo(url)) {
                startDownload(url);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
            }
            return true;
        }
    }

    private class CustomChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Fullscreen events arriving while the fragment is detached are ignored, and the host
            // activity must be a ContentActivity for the cast below to succeed.
            if (!(isAdded() && getActivity() != null)) {
                return;
            }
            ((ContentActivity)getActivity()).onShowCustomView();
            // A custom view is already showing
            if (mFullscreenView != null) {
                // Tells the WebView to dismiss the new view at once, so only one fullscreen view
                // is ever held.
                callback.onCustomViewHidden();
                return;
            }
            // Return the app to full screen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists only from KitKat; older versions get
                // plain fullscreen with hidden navigation.
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            // Hide the text in ContentFragment, and show the video in the fullscreen container
            mScrollView.setVisibility(View.GONE);
            mFullscreenView = view;
            mFullscreenViewContainer.setVisibility(View.VISIBLE);
            mFullscreenViewContainer.addView(view);
            // Kept so onHideCustomView can tell the WebView that fullscreen has ended.
            mFullscreenViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            if (!(isAdded() && getActivity() != null)) {
                return;
            }
            ((ContentActivity)getActivity()).onHideCustomView();
            // No custom view is showing
            if (mFullscreenView == null) {
                return;
            }
            // Hide the video in the fullscreen container, and return to ContentFragment
            mScrollView.setVisibility(View.VISIBLE);
            mFullscreenViewContainer.setVisibility(View.GONE);
            // The view is hidden and detached from the container before the WebView is told,
            // through the stored callback, that it was hidden; clearing mFullscreenView last lets
            // the next fullscreen request be accepted.
            mFullscreenView.setVisibility(View.GONE);
            mFullscreenViewContainer.removeView(mFullscreenView);
            mFullscreenViewCallback.onCustomViewHidden();
            mFullscreenView = null;
        }
    }
}
