/*
 * Calls the Feedbin v2 REST API over HttpURLConnection, with credentials supplied by a
 * process-wide java.net.Authenticator that init or authenticate installs. The public static
 * methods build a request path from the URL constants and pass it to one of four private helpers.
 * get parses the response body into a JSONArray, create posts a JSON object, and the two delete
 * overloads post with a DELETE override header; create and both delete overloads return only the
 * HTTP status code. Every helper sends its path through local, so the base address can be swapped.
 * getAllEntries is the only method that pages, calling get again until a page comes back empty.
 */
package me.ixnolor.yarr.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feedbin {

    /**
     * JSON key names, public so that callers can read fields from the arrays returned here.
     */
    public static final String JSON_ID = "id";
    public static final String JSON_FEED_ID = "feed_id";
    public static final String JSON_TITLE = "title";
    public static final String JSON_URL = "url";
    public static final String JSON_FEED_URL = "feed_url";
    public static final String JSON_SITE_URL = "site_url";
    public static final String JSON_CREATED_AT = "created_at";
    public static final String JSON_PUBLISHED = "published";
    public static final String JSON_AUTHOR = "author";
    public static final String JSON_CONTENT = "content";
    public static final String JSON_NAME = "name";
    public static final String JSON_UNREAD_ENTRIES = "unread_entries";
    public static final String JSON_STARRED_ENTRIES = "starred_entries";
    public static final String JSON_ENCLOSURE = "enclosure";
    public static final String JSON_ENCLOSURE_URL = "enclosure_url";

    /**
     * A date pattern in which T and Z are quoted as literal characters, so the zone suffix is
     * matched as text and not parsed as a zone.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'";

    /**
     * Status codes that can be compared with the values returned by the create, update and delete
     * methods.
     */
    public static final int STATUS_OK = 200;
    public static final int STATUS_CREATED = 201;

    private static final String CONTENT_TYPE_KEY = "Content-Type";
    private static final String CONTENT_TYPE_VALUE = "application/json; charset=utf-8";

    /**
     * Only records whether init has already installed credentials; this class compares it with
     * null and never calls anything on it.
     */
    private static Feedbin mInstance;
    private Feedbin() {}

    private static final String URL_BASE_START = "https://api.feedbin.com/v2/";
    private static final String URL_BASE_END = ".json";
    private static final String URL_BASE_AUTHENTICATION = "authentication";
    private static final String URL_BASE_ENTRIES = "entries";
    private static final String URL_BASE_ENTRIES_UNREAD = "unread_entries";
    private static final String URL_BASE_ENTRIES_STARRED = "starred_entries";
    private static final String URL_BASE_SUBS = "subscriptions";
    private static final String URL_BASE_TAGS = "taggings";
    private static final String URL_BASE_UPDATE = "update";
    private static final String URL_PARAMETER_PAGE = "page=";
    private static final String URL_PARAMETER_SINCE = "since=";
    private static final String URL_PARAMETER_ENCLOSURE = "include_enclosure=true";
    private static final String URL_PARAMETER_IDS = "ids=";

    public static void init(final String email, final String password) {
        // Later calls do nothing while mInstance is set, so credentials change only after
        // authenticate clears it.
        if (mInstance == null) {
            mInstance = new Feedbin();
            // Authenticator.setDefault is process-wide: every HttpURLConnection in the process
            // that meets an authentication challenge gets these credentials.
            Authenticator.setDefault(new Authenticator() {
               @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                   return new PasswordAuthentication(email, password.toCharArray());
               }
            });
        }
    }

    /**
     * Merges the pages of entries, starting at page 1 and always asking for enclosures, into one
     * array; a non-empty since adds the since filter to every page request.
     */
    public static JSONArray getAllEntries(String since)
            throws JSONException, IOException {

        int page = 1;
        String requestString = URL_BASE_START + URL_BASE_ENTRIES + URL_BASE_END
                + "?" + URL_PARAMETER_ENCLOSURE + "&" + URL_PARAMETER_PAGE + page;

        if (since != null && !since.isEmpty())
            requestString += "&" + URL_PARAMETER_SINCE + since;

        JSONArray jsonArray = new JSONArray();
        JSONArray startArray = get(requestString);
        // get returns null on a non-200 status or an empty body, and an empty array after the last
        // page; either one ends the loop. For example, pages of 100 and 40 entries followed by an
        // empty page give 140 entries after three requests.
        while (startArray != null && startArray.length() > 0) {
            for (int i = 0; i < startArray.length(); i++)
                jsonArray.put(startArray.getJSONObject(i));

            page++;
            // The whole query is rebuilt for each page because the page number sits in the middle
            // of it.
            requestString = URL_BASE_START + URL_BASE_ENTRIES + URL_BASE_END
                    + "?" + URL_PARAMETER_ENCLOSURE+ "&" + URL_PARAMETER_PAGE + page;
            if (since != null && !since.isEmpty())
                requestString += "&" + URL_PARAMETER_SINCE + since;
            startArray = get(requestString);
        }
        // return null if the array is empty or its first element has no id
        if (jsonArray.length() <= 0 || !jsonArray.getJSONObject(0).has(JSON_ID))
            return null;
        return jsonArray;
    }

    public static JSONArray getUnreadEntries()
            throws IOException, JSONException {
        String requestString = URL_BASE_START + URL_BASE_ENTRIES_UNREAD + URL_BASE_END;
        return get(requestString);
    }

    public static JSONArray getStarredEntries()
            throws IOException, JSONException {
        String requestString = URL_BASE_START + URL_BASE_ENTRIES_STARRED + URL_BASE_END;
        return get(requestString);
    }

    // This will get the entry with a particular id
    public static JSONArray getEntry(String id) throws IOException, JSONException {
        String requestString = URL_BASE_START + URL_BASE_ENTRIES + URL_BASE_END + "?"+ URL_PARAMETER_ENCLOSURE + "&" + URL_PARAMETER_IDS + id;
        return get(requestString);
    }

    public static JSONArray getSubscriptions() throws IOException, JSONException {
        String requestString = URL_BASE_START + URL_BASE_SUBS + URL_BASE_END;
        return get(requestString);
    }

    public static JSONArray getTags() throws IOException, JSONException {
        String requestString = URL_BASE_START + URL_BASE_TAGS + URL_BASE_END;
        return get(requestString);
    }

    public static int createUnreadEntry(JSONObject unreadJson) throws IOException {
        String requestString = URL_BASE_START + URL_BASE_ENTRIES_UNREAD + URL_BASE_END;
        return create(requestString, unreadJson);
    }

    public static int createStarredEntry(JSONObject starredJson) throws IOException {
        String requestString = URL_BASE_START + URL_BASE_ENTRIES_STARRED + URL_BASE_END;
        return create(requestString, starredJson);
    }

    public static int createSubscription(JSONObject feedJson) throws IOException {
        String requestString = URL_BASE_START + URL_BASE_SUBS + URL_BASE_END;
        return create(requestString, feedJson);
    }

    public static int createTag(JSONObject tagJson) throws IOException {
        String requestString = URL_BASE_START + URL_BASE_TAGS + URL_BASE_END;
        return create(requestString, tagJson);
    }

    public static int updateSubscription(String subscriptionId, JSONObject json) throws IOException {
        // The path is subscriptions/{id}/update.json, sent through create, so an update is a POST
        // with a JSON body like the create methods.
        String requestString = URL_BASE_START + URL_BASE_SUBS + "/"
                + subscriptionId + "/" + URL_BASE_UPDATE + URL_BASE_END;
        return create(requestString, json);
    }

    public static int deleteUnreadEntry(JSONObject unreadJson) throws IOException {
        String requestString = URL_BASE_START + URL_BASE_ENTRIES_UNREAD + URL_BASE_END;
        return delete(requestString, unreadJson);
    }

    public static int deleteStarredEntry(JSONObject starredJson) throws IOException {
        String requestString = URL_BASE_START + URL_BASE_ENTRIES_STARRED + URL_BASE_END;
        return delete(requestString, starredJson);
    }

    public static int deleteSubscription(String subscriptionId)
            throws IOException {
        String requestString = URL_BASE_START + URL_BASE_SUBS + "/" + subscriptionId + URL_BASE_END;
        return delete(requestString);
    }

    public static int deleteTag(String tagId) throws IOException {
        String requestString = URL_BASE_START + URL_BASE_TAGS + "/" + tagId + URL_BASE_END;
        return delete(requestString);
    }

    /**
     * Installs the given credentials as the default Authenticator before checking them, so they
     * stay in force whatever status comes back.
     */
    public static int authenticate(final String email, final String password)
            throws IOException {
        // Clearing mInstance lets a later init install its own credentials in place of these.
        mInstance = null;
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(email, password.toCharArray());
            }
        });

        String requestString = URL_BASE_START + URL_BASE_AUTHENTICATION + URL_BASE_END;
        URL url = new URL(local(requestString));
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.connect();
        // Only the status code is used; the response body is never read.
        int responseCode = conn.getResponseCode();

        conn.disconnect();
        return responseCode;
    }

    /**
     * The base URL can be pointed elsewhere with the system property yarr.api, read for each
     * request, e.g. -Dyarr.api=http://127.0.0.1:8080/v2/ for a server on this machine.
     */
    private static String local(String requestString) {
        return System.getProperty("yarr.api", URL_BASE_START)
                + requestString.substring(URL_BASE_START.length());
    }

    private static JSONArray get(String requestString)
            throws IOException, JSONException {
        StringBuilder response = new StringBuilder();
        URL url = new URL(local(requestString));
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.connect();

        int responseCode = conn.getResponseCode();
        try {
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader input = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = input.readLine()) != null) {
                    // readLine drops line endings, so each line gets a '\n' back; JSON parsing
                    // ignores the extra whitespace.
                    response.append(line).append('\n');
                }
                input.close();
            }
        } finally {
            // Disconnecting in finally releases the connection even when reading the body throws.
            conn.disconnect();
        }

        String result = response.toString();

        if (responseCode != HttpURLConnection.HTTP_OK || result.isEmpty())
            return null;

        // A body that is not a JSON array, such as an object, throws JSONException here. An array
        // of length zero comes back as a new empty array, which getAllEntries treats as the end of
        // the pages.
        if (new JSONArray(result).length() > 0)
            return new JSONArray(result);
        else
            return new JSONArray();
    }

    /**
     * Sends json as the request body and returns the server's status code, which can be compared
     * with STATUS_OK or STATUS_CREATED.
     */
    private static int create(String requestString, JSONObject json)
            throws IOException {
        URL url = new URL(local(requestString));

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setDoInput(true);
        // With doOutput set and no method chosen, HttpURLConnection sends the request as a POST.
        conn.setDoOutput(true);
        conn.setRequestProperty(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE);

        OutputStreamWriter outputStreamWriter =
                new OutputStreamWriter(conn.getOutputStream());
        outputStreamWriter.write(json.toString());
        outputStreamWriter.flush();
        outputStreamWriter.close();

        // getResponseCode completes the request and waits for the reply; the response body is
        // never read.
        int responseCode = conn.getResponseCode();
        conn.disconnect();
        return responseCode;
    }

    private static int delete(String requestString, JSONObject json)
            throws IOException {
        URL url = new URL(local(requestString));

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setDoOutput(true);
        // The server receives a POST and treats it as a DELETE because of this header, with the
        // JSON body naming what to remove.
        conn.setRequestProperty("X-HTTP-Method-Override", "DELETE");
        conn.setRequestMethod("POST");
        conn.setRequestProperty(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE);

        OutputStreamWriter outputStreamWriter =
                new OutputStreamWriter(conn.getOutputStream());
        outputStreamWriter.write(json.toString());
        outputStreamWriter.flush();
        outputStreamWriter.close();

        int responseCode = conn.getResponseCode();
        conn.disconnect();
        return responseCode;
    }

    /**
     * Uses the same override as the overload above but sends no body, for resources whose id is in
     * the path.
     */
    private static int delete(String requestString) throws IOException {
        URL url = new URL(local(requestString));

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("X-HTTP-Method-Override", "DELETE");
        conn.setRequestMethod("POST");
        conn.setRequestProperty(CONTENT_TYPE_KEY, CONTENT_TYPE_VALUE);

        int responseCode = conn.getResponseCode();
        conn.disconnect();
        return responseCode;
    }

}
