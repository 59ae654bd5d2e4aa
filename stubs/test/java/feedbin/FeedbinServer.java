/*
 * Holds all account state in memory and answers two contexts. handleApi reads the body, checks the
 * Basic header against the one account, turns an override header into DELETE, and runs answer()
 * while holding the server's own lock, which call(), unreadIds() and starredIds() also take, so
 * test calls and app requests change the state one at a time. answer() switches on a key built
 * from the method, the resource, and whether the path has an id and an update part, as "POST
 * subscriptions ID update". One counter numbers feeds, subscriptions, taggings and entries alike,
 * so no two ids repeat across kinds.
 */
package feedbin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the Feedbin v2 JSON API server, which can't be had here, and for the icon service
 * that UpdateService asks for feed icons. A small working server on loopback: state in memory,
 * one account given when it starts, HTTP Basic on every API call. It really fetches the feeds it is
 * subscribed to (http or file: URLs, RSS 2.0 or Atom) and serves just the calls api/Feedbin.java
 * makes. Deletes arrive as a POST with X-HTTP-Method-Override: DELETE. The icon service
 * (/ip2/HOST.ico) answers a small PNG of one colour, taken from the host name.
 */
public class FeedbinServer {

    /** Feedbin's date format: six fractional digits and a literal Z. */
    public static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);
    private static final int PAGE_SIZE = 100;

    private static class Feed {
        int id;
        String url;
        String title;
        String siteUrl;
    }

    private static class Subscription {
        int id;
        Feed feed;
        String feedUrl;
        String title;
        String createdAt;
    }

    private static class Entry {
        int id;
        int feedId;
        String key;
        String title;
        String url;
        String author;
        String content;
        String published;
        String createdAt;
        String enclosure;
    }

    private static class Tagging {
        int id;
        int feedId;
        String name;
    }

    private final String mEmail;
    private final String mPassword;
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Map<String, Feed> mFeeds = new HashMap<>();
    private final List<Subscription> mSubscriptions = new ArrayList<>();
    private final List<Entry> mEntries = new ArrayList<>();
    private final List<Tagging> mTaggings = new ArrayList<>();
    private final Set<Integer> mUnread = new LinkedHashSet<>();
    private final Set<Integer> mStarred = new LinkedHashSet<>();
    private int mNextId = 1;
    private Instant mLastCreated = Instant.EPOCH;

    /**
     * Starts the server on a free loopback port with the one account it accepts.
     */
    public FeedbinServer(String email, String password) throws IOException {
        mEmail = email;
        mPassword = password;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/v2/", this::handleApi);
        mServer.createContext("/ip2/", this::handleIcon);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** The base URL of the API, for the system property yarr.api. */
    public String apiUrl() {
        return base() + "/v2/";
    }

    /** The base URL of the icon service, for the system property yarr.icons. */
    public String iconsUrl() {
        return base() + "/ip2/";
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The ids of the unread entries, oldest first. */
    public synchronized List<Integer> unreadIds() {
        return new ArrayList<>(mUnread);
    }

    /** The ids of the starred entries. */
    public synchronized List<Integer> starredIds() {
        return new ArrayList<>(mStarred);
    }

    /**
     * Makes an API call as the account, as another client of the server would, e.g.
     * call("POST", "subscriptions.json", "{\"feed_url\": \"file:/tmp/a.xml\"}"). Returns the status
     * and the body on one line each.
     */
    public synchronized String call(String method, String path, String body) throws JSONException {
        String[] parts = path.split("\\?", 2);
        Answer answer = answer(method, parts[0], query(parts.length > 1 ? parts[1] : null),
                body == null ? null : new JSONObject(body));
        return answer.status + "\n" + answer.body;
    }

    private String base() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    private static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (mEmail + ":" + mPassword).getBytes(StandardCharsets.UTF_8));
            byte[] requestBody = readAll(exchange.getRequestBody());
            if (!expected.equals(authorization)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Feedbin\"");
                send(exchange, 401, null);
                return;
            }
            String method = exchange.getRequestMethod();
            if ("DELETE".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
                method = "DELETE";
            }
            String path = exchange.getRequestURI().getPath().substring("/v2/".length());
            JSONObject body = requestBody.length == 0 ? null
                    : new JSONObject(new String(requestBody, StandardCharsets.UTF_8));
            Answer answer;
            synchronized (this) {
                answer = answer(method, path, query(exchange.getRequestURI().getRawQuery()), body);
            }
            send(exchange, answer.status, answer.body);
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, null);
        }
    }

    private Answer answer(String method, String path, Map<String, String> query, JSONObject body)
            throws JSONException {
        String[] parts = path.replaceAll("\\.json$", "").split("/");
        String resource = parts[0];
        String id = parts.length > 1 ? parts[1] : null;
        boolean update = parts.length > 2 && "update".equals(parts[2]);
        switch (method + " " + resource + (id == null ? "" : update ? " ID update" : " ID")) {
            case "GET authentication":
                return new Answer(200, "{}");
            case "GET subscriptions":
                return new Answer(200, subscriptionsJson());
            case "POST subscriptions":
                // Only a feed's own URL can be subscribed here, and a 201 comes with no body;
                // Feedbin also accepts a site URL and looks on the page for feeds, may answer 300
                // with the choices, and returns the new subscription as JSON.
                return new Answer(subscribe(body.getString("feed_url")), null);
            // Only this POST …/update form renames a subscription here, and a PATCH on the
            // subscription falls through to 404; Feedbin accepts both.
            case "POST subscriptions ID update": {
                Subscription subscription = subscription(Integer.parseInt(id));
                if (subscription == null) {
                    return new Answer(404, null);
                }
                subscription.title = body.getString("title");
                return new Answer(200, null);
            }
            case "DELETE subscriptions ID":
                return new Answer(unsubscribe(Integer.parseInt(id)), null);
            case "GET taggings":
                return new Answer(200, taggingsJson());
            case "POST taggings":
                return new Answer(tag(Integer.parseInt(body.getString("feed_id")), body.getString("name")), null);
            case "DELETE taggings ID":
                return new Answer(mTaggings.removeIf(t -> t.id == Integer.parseInt(id)) ? 204 : 404, null);
            case "GET entries":
                return new Answer(200, entriesJson(query));
            case "GET unread_entries":
                return new Answer(200, idsJson(mUnread));
            case "GET starred_entries":
                return new Answer(200, idsJson(mStarred));
            case "POST unread_entries":
            case "POST starred_entries":
            case "DELETE unread_entries":
            case "DELETE starred_entries": {
                Set<Integer> set = "unread_entries".equals(resource) ? mUnread : mStarred;
                // Any number of ids is applied in one request here, whereas Feedbin caps how many
                // entry ids one request may mark.
                JSONArray ids = body.getJSONArray(resource);
                for (int i = 0; i < ids.length(); i++) {
                    int entryId = Integer.parseInt(ids.getString(i));
                    if (method.equals("POST")) {
                        set.add(entryId);
                    } else {
                        set.remove(entryId);
                    }
                }
                return new Answer(200, ids.toString());
            }
            default:
                return new Answer(404, null);
        }
    }

    private Subscription subscription(int id) {
        for (Subscription subscription : mSubscriptions) {
            if (subscription.id == id) {
                return subscription;
            }
        }
        return null;
    }

    private boolean subscribed(int feedId) {
        for (Subscription subscription : mSubscriptions) {
            if (subscription.feed.id == feedId) {
                return true;
            }
        }
        return false;
    }

    /** 201 when subscribed now, 302 when it already was, 404 when no feed is there. */
    private int subscribe(String feedUrl) {
        for (Subscription subscription : mSubscriptions) {
            if (subscription.feedUrl.equals(feedUrl)) {
                return 302;
            }
        }
        Feed feed = mFeeds.get(feedUrl);
        if (feed == null) {
            feed = new Feed();
            feed.id = mNextId++;
            feed.url = feedUrl;
        }
        if (fetch(feed) == null) {
            return 404;
        }
        mFeeds.put(feedUrl, feed);
        Subscription subscription = new Subscription();
        subscription.id = mNextId++;
        subscription.feed = feed;
        subscription.feedUrl = feedUrl;
        subscription.title = feed.title;
        subscription.createdAt = now();
        mSubscriptions.add(0, subscription);
        for (Entry entry : mEntries) {
            if (entry.feedId == feed.id) {
                mUnread.add(entry.id);
            }
        }
        return 201;
    }

    private int unsubscribe(int id) {
        Subscription subscription = subscription(id);
        if (subscription == null) {
            return 404;
        }
        mSubscriptions.remove(subscription);
        mTaggings.removeIf(t -> t.feedId == subscription.feed.id);
        for (Entry entry : mEntries) {
            if (entry.feedId == subscription.feed.id) {
                mUnread.remove(entry.id);
            }
        }
        return 204;
    }

    private int tag(int feedId, String name) {
        for (Tagging tagging : mTaggings) {
            if (tagging.feedId == feedId && tagging.name.equals(name)) {
                return 302;
            }
        }
        if (!subscribed(feedId)) {
            return 404;
        }
        Tagging tagging = new Tagging();
        tagging.id = mNextId++;
        tagging.feedId = feedId;
        tagging.name = name;
        mTaggings.add(tagging);
        return 201;
    }

    /**
     * Reads the feed at its URL and adds the items not seen before, each unread, oldest item
     * first so that newer items get later created_at dates. Null when nothing readable is there.
     */
    private List<Entry> fetch(Feed feed) {
        Element root;
        try (InputStream stream = new URL(feed.url).openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(stream).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
        boolean atom = "feed".equals(name(root));
        Element channel = atom ? root : child(root, "channel");
        if (channel == null || !(atom || "rss".equals(name(root)))) {
            return null;
        }
        feed.title = text(channel, "title");
        feed.siteUrl = atom ? link(channel, "alternate") : text(channel, "link");
        if (feed.title == null) {
            feed.title = feed.url;
        }
        if (feed.siteUrl == null) {
            feed.siteUrl = feed.url;
        }
        List<Element> items = children(channel, atom ? "entry" : "item");
        List<Entry> added = new ArrayList<>();
        for (int i = items.size() - 1; i >= 0; i--) {
            Element item = items.get(i);
            Entry entry = new Entry();
            entry.feedId = feed.id;
            entry.title = text(item, "title");
            entry.url = atom ? link(item, "alternate") : text(item, "link");
            entry.key = first(text(item, atom ? "id" : "guid"), entry.url, entry.title);
            if (entry.key == null || seen(feed, entry.key)) {
                continue;
            }
            Element author = child(item, "author");
            entry.author = atom ? (author == null ? null : text(author, "name"))
                    : first(text(item, "creator"), text(item, "author"));
            entry.content = first(text(item, "encoded"), text(item, atom ? "content" : "description"),
                    text(item, "summary"));
            entry.enclosure = atom ? link(item, "enclosure") : attribute(child(item, "enclosure"), "url");
            entry.createdAt = now();
            entry.published = date(first(text(item, "pubDate"), text(item, "published"),
                    text(item, "updated")), entry.createdAt);
            added.add(entry);
        }
        for (Entry entry : added) {
            entry.id = mNextId++;
            mEntries.add(entry);
            mUnread.add(entry.id);
        }
        return added;
    }

    private boolean seen(Feed feed, String key) {
        for (Entry entry : mEntries) {
            if (entry.feedId == feed.id && entry.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** Each entry gets a later created_at than any before it, to the microsecond. */
    private String now() {
        Instant now = Instant.now().truncatedTo(ChronoUnit.MICROS);
        if (!now.isAfter(mLastCreated)) {
            now = mLastCreated.plus(1, ChronoUnit.MICROS);
        }
        mLastCreated = now;
        return DATE.format(now);
    }

    private static String date(String text, String fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return DATE.format(ZonedDateTime.parse(text.trim(), DateTimeFormatter.RFC_1123_DATE_TIME));
        } catch (RuntimeException e) {
            try {
                return DATE.format(OffsetDateTime.parse(text.trim()));
            } catch (RuntimeException e2) {
                return fallback;
            }
        }
    }

    private String subscriptionsJson() {
        JSONArray array = new JSONArray();
        for (Subscription subscription : mSubscriptions) {
            array.put(new JSONObject(Map.of("id", subscription.id, "created_at", subscription.createdAt,
                    "feed_id", subscription.feed.id, "title", subscription.title,
                    "feed_url", subscription.feedUrl, "site_url", subscription.feed.siteUrl)));
        }
        return array.toString();
    }

    private String taggingsJson() {
        JSONArray array = new JSONArray();
        for (Tagging tagging : mTaggings) {
            array.put(new JSONObject(Map.of("id", tagging.id, "feed_id", tagging.feedId, "name", tagging.name)));
        }
        return array.toString();
    }

    /**
     * The entries of the subscribed feeds, newest created_at first, 100 a page; with since only
     * those created after it; with ids just those entries. Page 1 first fetches every feed again.
     */
    private String entriesJson(Map<String, String> query) throws JSONException {
        List<Entry> selected = new ArrayList<>();
        if (query.containsKey("ids")) {
            // Any number of ids is served here; Feedbin limits the ids parameter to 100 per
            // request.
            for (String id : query.get("ids").split(",")) {
                for (Entry entry : mEntries) {
                    if (String.valueOf(entry.id).equals(id.trim())) {
                        selected.add(entry);
                    }
                }
            }
        } else {
            // The page size is fixed at 100, and no Link header points to the next page; Feedbin
            // accepts a per_page parameter and sends such a header.
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            if (page == 1) {
                for (Subscription subscription : mSubscriptions) {
                    fetch(subscription.feed);
                }
            }
            String since = query.get("since");
            for (int i = mEntries.size() - 1; i >= 0; i--) {
                Entry entry = mEntries.get(i);
                if (subscribed(entry.feedId) && (since == null || entry.createdAt.compareTo(since) > 0)) {
                    selected.add(entry);
                }
            }
            int from = Math.min((page - 1) * PAGE_SIZE, selected.size());
            selected = selected.subList(from, Math.min(from + PAGE_SIZE, selected.size()));
        }
        JSONArray array = new JSONArray();
        for (Entry entry : selected) {
            JSONObject json = new JSONObject();
            json.put("id", entry.id);
            json.put("feed_id", entry.feedId);
            json.put("title", value(entry.title));
            json.put("url", value(entry.url));
            json.put("author", value(entry.author));
            json.put("content", value(entry.content));
            json.put("published", entry.published);
            json.put("created_at", entry.createdAt);
            if (entry.enclosure != null) {
                json.put("enclosure", new JSONObject().put("enclosure_url", entry.enclosure));
            }
            array.put(json);
        }
        return array.toString();
    }

    private static Object value(String text) {
        return text == null ? JSONObject.NULL : text;
    }

    private static String idsJson(Set<Integer> ids) {
        return new JSONArray(ids).toString();
    }

    private void handleIcon(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestURI().getPath().substring("/ip2/".length());
        int rgb = host.hashCode() & 0xFFFFFF;
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png(16, rgb));
        }
    }

    /** A square PNG of one colour. */
    private static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
        byte[] header = { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 };
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        out.write(int32(data.length));
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // XML helpers, matching elements by local name so that namespaced ones (dc:creator,
    // content:encoded, Atom's) are found too.

    private static String name(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(name(node))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    private static String text(Element parent, String name) {
        Element child = child(parent, name);
        if (child == null) {
            return null;
        }
        String text = child.getTextContent().trim();
        return text.isEmpty() ? null : text;
    }

    private static String attribute(Element element, String name) {
        return element == null || !element.hasAttribute(name) ? null : element.getAttribute(name);
    }

    /** The href of the Atom link with this rel ("alternate" also matches a link with no rel). */
    private static String link(Element parent, String rel) {
        for (Element link : children(parent, "link")) {
            String linkRel = link.hasAttribute("rel") ? link.getAttribute("rel") : "alternate";
            if (rel.equals(linkRel) && link.hasAttribute("href")) {
                return link.getAttribute("href");
            }
        }
        return null;
    }

    private static String first(String... values) {
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
