package me.ixnolor.yarr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import me.ixnolor.yarr.object.Entry;
import me.ixnolor.yarr.object.Subscription;
import me.ixnolor.yarr.object.Tag;

/**
 * SQLiteOpenHelper used as a single shared instance, reached only through static methods after
 * init. Every method closes its cursor before returning, and none wraps its statements in a
 * transaction.
 */
public class FeedDatabase extends SQLiteOpenHelper {

    /*
    Database Version
    Any version change drops and recreates every table in
    onUpgrade, so all local data is lost on upgrade.
    */
    
    // Database Info
    private static FeedDatabase mInstance;
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Feeds";
    
    // Table Names
    private static final String TABLE_ENTRY = "entries";
    private static final String TABLE_SUB = "subscriptions";
    private static final String TABLE_CATEGORIZED_AS = "categorized_as";
    private static final String TABLE_TAG = "tags";
    
    private static final String TABLE_SEARCH = "search";
    
    // Common column names.
    private static final String KEY_SUB_ID = "sub_id";
    
    // Entry column names.
    private static final String KEY_ENTRY_ID = "entry_id";
    private static final String KEY_ENTRY_DATE = "entry_date";
    private static final String KEY_ENTRY_TITLE = "entry_title";
    private static final String KEY_ENTRY_CONTENT = "entry_content";
    private static final String KEY_ENTRY_AUTHOR = "entry_author";
    private static final String KEY_ENTRY_URL = "entry_url";
    private static final String KEY_ENTRY_ENCLOSURE = "entry_enclosure";
    private static final String KEY_ENTRY_READ = "entry_read";
    private static final String KEY_ENTRY_STAR = "entry_star";
    
    // Subscription column names.
    private static final String KEY_SUB_NAME = "sub_name";
    private static final String KEY_SUB_URL = "sub_url";
    private static final String KEY_SUB_ICON = "sub_icon";
    
    // Categorized As column names.
    private static final String KEY_TAG_ID = "tag_id";
    
    // Tag column names.
    private static final String KEY_TAG_NAME = "tag_name";
    
    // Database statements
    private static final String CREATE_TABLE_ENTRY = "CREATE TABLE "
            + TABLE_ENTRY
            + "("
            + KEY_ENTRY_ID + " TEXT PRIMARY KEY, "
            + KEY_ENTRY_DATE + " TEXT NOT NULL, "
            + KEY_ENTRY_TITLE + " TEXT COLLATE NOCASE, "
            + KEY_ENTRY_CONTENT + " TEXT COLLATE NOCASE, "
            + KEY_ENTRY_AUTHOR + " TEXT COLLATE NOCASE, "
            + KEY_ENTRY_URL + " TEXT NOT NULL, "
            + KEY_ENTRY_ENCLOSURE + " TEXT, "
            + KEY_ENTRY_READ + " INTEGER, "
            + KEY_ENTRY_STAR + " INTEGER, "
            + KEY_SUB_ID + " TEXT, "
            + "FOREIGN KEY(" + KEY_SUB_ID + ") REFERENCES " 
            + TABLE_SUB + "(" + KEY_SUB_ID + ")"
            + ")";
    
    private static final String CREATE_TABLE_SUB = "CREATE TABLE "
            + TABLE_SUB + "("
            + KEY_SUB_ID + " TEXT PRIMARY KEY, "
            + KEY_SUB_NAME + " TEXT NOT NULL COLLATE NOCASE, "
            + KEY_SUB_URL + " TEXT NOT NULL, "
            + KEY_SUB_ICON + " BLOB"
            + ")";

    private static final String CREATE_TABLE_CATEGORIZED_AS = "CREATE TABLE "
            + TABLE_CATEGORIZED_AS + "("
            + KEY_TAG_ID + " TEXT, "
            + KEY_SUB_ID + " TEXT, "
            + "PRIMARY KEY (" + KEY_TAG_ID + ", " + KEY_SUB_ID + "), "
            + "FOREIGN KEY(" + KEY_SUB_ID + ") REFERENCES " 
            + TABLE_SUB + "(" + KEY_SUB_ID + "), "
            + "FOREIGN KEY(" + KEY_TAG_ID + ") REFERENCES "
            + TABLE_TAG + "(" + KEY_TAG_ID + ")"
            + ")";
    
    private static final String CREATE_TABLE_TAG = "CREATE TABLE "
            + TABLE_TAG + "("
            + KEY_TAG_ID + " TEXT PRIMARY KEY, "
            + KEY_TAG_NAME + " TEXT NOT NULL COLLATE NOCASE"
            + ")";
    
    /**
     * FTS4 external-content table: it stores only the index and reads the text back from entries
     * by column name. These three names must stay identical to the columns in entries, and each
     * docid must equal the matching entries rowid. Entries has a TEXT primary key, so it still has
     * an implicit rowid, and that rowid is what every trigger links on.
     */
    private static final String CREATE_TABLE_SEARCH = "CREATE VIRTUAL TABLE "
            + TABLE_SEARCH + " USING FTS4"
            + "("
            + "content=\"" + TABLE_ENTRY + "\", "
            + KEY_ENTRY_TITLE + ", "
            + KEY_ENTRY_CONTENT + ", "
            + KEY_ENTRY_AUTHOR
            + ")";
    
    // These triggers keep the external-content FTS table in sync
    // with the entries table on inserts, updates and deletes.
    private static final String TRIGGER_SEARCH_INSERT_AFTER = "search_insert_after";
    /**
     * NEW.rowid is only known after the row is written, so indexing has to happen AFTER the
     * insert.
     */
    private static final String CREATE_TRIGGER_INSERT_AFTER = 
        "CREATE TRIGGER " + TRIGGER_SEARCH_INSERT_AFTER + " AFTER INSERT "
            + "ON " + TABLE_ENTRY
            + " BEGIN"
            + " INSERT INTO " + TABLE_SEARCH
            + "("
            + "docid, "
            + KEY_ENTRY_TITLE + ", "
            + KEY_ENTRY_CONTENT + ", "
            + KEY_ENTRY_AUTHOR 
            + ")"
            + " VALUES (NEW.rowid, NEW." + KEY_ENTRY_TITLE + ", "
            + "NEW." + KEY_ENTRY_CONTENT + ", NEW." + KEY_ENTRY_AUTHOR + "); END";
    
    private static final String TRIGGER_SEARCH_UPDATE_BEFORE = "search_update_before";
    /**
     * The old terms must leave the index while the old text is still in entries, because an
     * external-content FTS4 table reads the old values from the content table to remove them. That
     * is why this runs BEFORE the update, paired with the AFTER trigger that adds the new text
     * back. Every UPDATE fires the pair, even one that only flips the read or star flag.
     */
    private static final String CREATE_TRIGGER_UPDATE_BEFORE =
        "CREATE TRIGGER " + TRIGGER_SEARCH_UPDATE_BEFORE + " BEFORE UPDATE "
            + "ON " + TABLE_ENTRY + " BEGIN DELETE FROM " + TABLE_SEARCH 
            + " WHERE docid=OLD.rowid; END";
    
    private static final String TRIGGER_SEARCH_DELETE_BEFORE = "search_delete_before";
    /**
     * Runs BEFORE the delete for the same reason: once the entries row is gone, its old text can
     * no longer be read to remove its terms from the index.
     */
    private static final String CREATE_TRIGGER_DELETE_BEFORE =
        "CREATE TRIGGER " + TRIGGER_SEARCH_DELETE_BEFORE + " BEFORE DELETE "
            + "ON " + TABLE_ENTRY + " BEGIN DELETE FROM " + TABLE_SEARCH 
            + " WHERE docid=OLD.rowid; END";
    
    private static final String TRIGGER_SEARCH_UPDATE_AFTER = "search_update_after";
    /**
     * Re-adds the row with its new text under the same rowid, completing the delete-then-insert
     * pair begun before the update.
     */
    private static final String CREATE_TRIGGER_UPDATE_AFTER =
        "CREATE TRIGGER " + TRIGGER_SEARCH_UPDATE_AFTER + " AFTER UPDATE "
            + "ON " + TABLE_ENTRY
            + " BEGIN"
            + " INSERT INTO " + TABLE_SEARCH
            + "("
            + "docid, "
            + KEY_ENTRY_TITLE + ", "
            + KEY_ENTRY_CONTENT + ", "
            + KEY_ENTRY_AUTHOR 
            + ")"
            + " VALUES (NEW.rowid, NEW." + KEY_ENTRY_TITLE + ", "
            + "NEW." + KEY_ENTRY_CONTENT + ", NEW." + KEY_ENTRY_AUTHOR + "); END";
    
    /**
     * Constructor---singleton.
     */
    private FeedDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /*
     * Creates the single instance of this SQLiteOpenHelper
     * used by all static methods. Only the ApplicationContext
     * is kept, so no Activity is leaked.
     */
    public static void init(Context context) {
    	// Every static method dereferences mInstance, so init must run before any of them. Later
    	// calls are ignored even if a different context is passed.
    	if(mInstance == null) {
    		mInstance = new FeedDatabase(context.getApplicationContext());
    	}
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The search table must exist before the triggers that write into it. SQLite accepts a
        // foreign key naming a table that is created later, so entries can come before
        // subscriptions.
        db.execSQL(CREATE_TABLE_ENTRY);
        db.execSQL(CREATE_TABLE_SUB);
        db.execSQL(CREATE_TABLE_CATEGORIZED_AS);
        db.execSQL(CREATE_TABLE_TAG);
        db.execSQL(CREATE_TABLE_SEARCH);
        db.execSQL(CREATE_TRIGGER_INSERT_AFTER);
        db.execSQL(CREATE_TRIGGER_UPDATE_BEFORE);
        db.execSQL(CREATE_TRIGGER_DELETE_BEFORE);
        db.execSQL(CREATE_TRIGGER_UPDATE_AFTER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Triggers and the FTS table go first so nothing writes to the index while entries is
        // being dropped. onCreate then rebuilds the whole schema empty.
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_SEARCH_INSERT_AFTER);
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_SEARCH_UPDATE_BEFORE);
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_SEARCH_DELETE_BEFORE);
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_SEARCH_UPDATE_AFTER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUB);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIZED_AS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAG);
        onCreate(db);
    }
    
    /**
     * Gets all Entry objects whose date is less than the
     * passed date, newest first.
     *
     * @param lastDate The date of the last Entry in the current set, or null.
     * @param limit    The max number of Entry objects to return.
     * @return         The List of Entry objects.
     */
    public static List<Entry> getAllEntries(String lastDate, int limit) {
        List<Entry> entries = new ArrayList<Entry>();
        // Compose the query string
        String selectQuery;
        String[] selectionArgs;
        // A null lastDate loads the first page. Later pages pass the date of the last loaded
        // entry, and only rows strictly before it are returned. limit is concatenated as an
        // integer, e.g. 20 becomes LIMIT 20.
        if(lastDate != null) {
        	selectQuery = "SELECT * FROM " + TABLE_ENTRY 
        			+ " WHERE " + KEY_ENTRY_DATE
        			+ " < ?"
        			+ " ORDER BY " + "datetime(" + KEY_ENTRY_DATE + ")" + " DESC LIMIT " + limit;
        	selectionArgs = new String[] { lastDate };
        } else {
        	selectQuery = "SELECT * FROM " + TABLE_ENTRY + " ORDER BY " + "datetime(" + KEY_ENTRY_DATE + ")" + " DESC LIMIT " + limit; 
        	selectionArgs = null;
        }
        // Get the cursor
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, selectionArgs);
        if (c.moveToFirst()) {
            do {
                Entry entry = new Entry();
                entry.setId(c.getString(c.getColumnIndex(KEY_ENTRY_ID)));
                entry.setSubscriptionId(c.getString(c.getColumnIndex(KEY_SUB_ID)));
                // One extra query per row to fetch the subscription name. The name is null when
                // the subscription row no longer exists.
                entry.setName(getSubscriptionName(entry.getSubscriptionId()));
                entry.setDate(c.getString(c.getColumnIndex(KEY_ENTRY_DATE)));
                entry.setTitle(c.getString(c.getColumnIndex(KEY_ENTRY_TITLE)));
                entry.setContent(c.getString(c.getColumnIndex(KEY_ENTRY_CONTENT)));
                entry.setAuthor(c.getString(c.getColumnIndex(KEY_ENTRY_AUTHOR)));
                entry.setLink(c.getString(c.getColumnIndex(KEY_ENTRY_URL)));
                entry.setEnclosure(c.getString(c.getColumnIndex(KEY_ENTRY_ENCLOSURE)));
                // Any nonzero stored value reads as true.
                entry.setRead(c.getInt(c.getColumnIndex(KEY_ENTRY_READ)) != 0);
                entry.setStarred(c.getInt(c.getColumnIndex(KEY_ENTRY_STAR)) != 0);
                entries.add(entry);
            } while(c.moveToNext());
        } c.close();
        return entries;
    }
    
    /**
     * Gets all unread Entry objects whose date
     * is less than the passed date. This allows for
     * efficient pagination. 
     *
     * @param lastDate The date of the last Entry in the current set.
     * @param limit    The max number of Entry objects to return.
     * @return         The List of unread Entry objects.
     */
    public static List<Entry> getUnreadEntries(String lastDate, int limit) {
        List<Entry> entries = new ArrayList<Entry>();
        String selectQuery;
        String[] selectionArgs;
        // If there's no date specified, treat as all entries.
        if(lastDate != null) {
        	// read = 0 selects unread rows; markEntryAsRead writes 1.
        	selectQuery = "SELECT * FROM " + TABLE_ENTRY + " WHERE " + KEY_ENTRY_READ + " = 0" + " AND "
                    + KEY_ENTRY_DATE + " < ? " + "ORDER BY datetime(" + KEY_ENTRY_DATE + ") DESC LIMIT " + limit;
        	selectionArgs = new String[] { lastDate };
        } else {
        	selectQuery = "SELECT * FROM " + TABLE_ENTRY + " WHERE " + KEY_ENTRY_READ + " = 0 ORDER BY datetime(" + KEY_ENTRY_DATE + ") DESC LIMIT " + limit;
        	selectionArgs = null;
        }
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, selectionArgs);
        if (c.moveToFirst()) {
            do {
                Entry entry = new Entry();
                entry.setId(c.getString(c.getColumnIndex(KEY_ENTRY_ID)));
                entry.setSubscriptionId(c.getString(c.getColumnIndex(KEY_SUB_ID)));
                entry.setName(getSubscriptionName(entry.getSubscriptionId()));
                entry.setDate(c.getString(c.getColumnIndex(KEY_ENTRY_DATE)));
                entry.setTitle(c.getString(c.getColumnIndex(KEY_ENTRY_TITLE)));
                entry.setContent(c.getString(c.getColumnIndex(KEY_ENTRY_CONTENT)));
                entry.setAuthor(c.getString(c.getColumnIndex(KEY_ENTRY_AUTHOR)));
                entry.setLink(c.getString(c.getColumnIndex(KEY_ENTRY_URL)));
                entry.setEnclosure(c.getString(c.getColumnIndex(KEY_ENTRY_ENCLOSURE)));
                entry.setRead(c.getInt(c.getColumnIndex(KEY_ENTRY_READ)) != 0);
                entry.setStarred(c.getInt(c.getColumnIndex(KEY_ENTRY_STAR)) != 0);
                entries.add(entry);
            } while (c.moveToNext());
        } c.close();
        return entries;
    }
    
    /**
     * Gets all starred Entry objects whose date
     * is less than the passed date. This allows for
     * efficient pagination. 
     *
     * @param lastDate The date of the last Entry in the current set.
     * @param limit    The max number of Entry objects to return.
     * @return         The List of starred Entry objects.
     */
    public static List<Entry> getStarredEntries(String lastDate, int limit) {
        List<Entry> entries = new ArrayList<Entry>();
        String selectQuery;
        String[] selectionArgs;
        // If there's no date specified, treat as all entries.
        if(lastDate != null) {
        	// Starred is any nonzero value, matching how isStarred() is stored by createEntry.
        	selectQuery = "SELECT * FROM " + TABLE_ENTRY + " WHERE " + KEY_ENTRY_STAR + " != 0" + " AND "
        			+ KEY_ENTRY_DATE + " < ?" +
				" ORDER BY datetime(" + KEY_ENTRY_DATE + ") DESC LIMIT " + limit;
        	selectionArgs = new String[] { lastDate };
        } else {
        	selectQuery = "SELECT * FROM " + TABLE_ENTRY + " WHERE " + KEY_ENTRY_STAR + " != 0" +
				" ORDER BY datetime(" + KEY_ENTRY_DATE + ") DESC LIMIT " + limit;
        	selectionArgs = null;
        }
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, selectionArgs);
        if (c.moveToFirst()) {
            do {
                Entry entry = new Entry();
                entry.setId(c.getString(c.getColumnIndex(KEY_ENTRY_ID)));
                entry.setSubscriptionId(c.getString(c.getColumnIndex(KEY_SUB_ID)));
                entry.setName(getSubscriptionName(entry.getSubscriptionId()));
                entry.setDate(c.getString(c.getColumnIndex(KEY_ENTRY_DATE)));
                entry.setTitle(c.getString(c.getColumnIndex(KEY_ENTRY_TITLE)));
                entry.setContent(c.getString(c.getColumnIndex(KEY_ENTRY_CONTENT)));
                entry.setAuthor(c.getString(c.getColumnIndex(KEY_ENTRY_AUTHOR)));
                entry.setLink(c.getString(c.getColumnIndex(KEY_ENTRY_URL)));
                entry.setEnclosure(c.getString(c.getColumnIndex(KEY_ENTRY_ENCLOSURE)));
                entry.setRead(c.getInt(c.getColumnIndex(KEY_ENTRY_READ)) != 0);
                entry.setStarred(c.getInt(c.getColumnIndex(KEY_ENTRY_STAR)) != 0);
                entries.add(entry);
            } while (c.moveToNext());
        } c.close();
        return entries;
    }

    /**
     * Gets all Entry objects belonging to a subscription
     * whose date is less than the passed 
     * date. This allows for efficient pagination. 
     *
     * @param subId    The string ID of the subscription.
     * @param lastDate The date of the last Entry in the current set.
     * @param limit    The max number of Entry objects to return.
     * @return         The List of Entry objects in a subscription.
     */
    public static List<Entry> getEntriesBySubscription(String subId,
            String lastDate, int limit) {
        List<Entry> entries = new ArrayList<Entry>();
        String selectQuery;
        String[] selectionArgs;
        // If there's no date specified, treat as all entries.
        if(lastDate != null) {
        	selectQuery = "SELECT * FROM " + TABLE_ENTRY + " WHERE "
        			+ KEY_SUB_ID + " = ?" + " AND "
        			+ KEY_ENTRY_DATE + " < ?" +
                    " ORDER BY datetime(" + KEY_ENTRY_DATE + ") DESC LIMIT " + limit;
        	// Arguments bind in order: the subscription ID first, then the date.
        	selectionArgs = new String[] { String.valueOf(subId), lastDate };
        } else {
        	selectQuery = "SELECT * FROM " + TABLE_ENTRY + " WHERE "
        			+ KEY_SUB_ID + " = ?" +
                    " ORDER BY datetime(" + KEY_ENTRY_DATE + ") DESC LIMIT " + limit;
        	selectionArgs = new String[] { String.valueOf(subId) };
        }
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, selectionArgs);
        if (c.moveToFirst()) {
            do {
                Entry entry = new Entry();
                entry.setId(c.getString(c.getColumnIndex(KEY_ENTRY_ID)));
                entry.setSubscriptionId(c.getString(c.getColumnIndex(KEY_SUB_ID)));
                entry.setName(getSubscriptionName(entry.getSubscriptionId()));
                entry.setDate(c.getString(c.getColumnIndex(KEY_ENTRY_DATE)));
                entry.setTitle(c.getString(c.getColumnIndex(KEY_ENTRY_TITLE)));
                entry.setContent(c.getString(c.getColumnIndex(KEY_ENTRY_CONTENT)));
                entry.setAuthor(c.getString(c.getColumnIndex(KEY_ENTRY_AUTHOR)));
                entry.setLink(c.getString(c.getColumnIndex(KEY_ENTRY_URL)));
                entry.setEnclosure(c.getString(c.getColumnIndex(KEY_ENTRY_ENCLOSURE)));
                entry.setRead(c.getInt(c.getColumnIndex(KEY_ENTRY_READ)) != 0);
                entry.setStarred(c.getInt(c.getColumnIndex(KEY_ENTRY_STAR)) != 0);
                entries.add(entry);
            } while (c.moveToNext());
        } c.close();
        return entries;
    }

    /**
     * Gets all Entry objects belonging to subscriptions 
     * which share the same tag whose date is
     * less than the passed date. This allows for efficient
     * pagination. 
     *
     * @param tagId    The string ID of the tag.
     * @param lastDate The date of the last Entry in the current set.
     * @param limit    The max number of Entry objects to return.
     * @return         The List of Entry objects in a tagged subscriptions.
     */
    public static List<Entry> getEntriesByTag(String tagId, String lastDate, int limit) {
        List<Entry> entries = new ArrayList<Entry>();
        String selectQuery;
        String[] selectionArgs;
        // If there's no date specified, treat as all entries.
        if(lastDate != null) {
        	// The subquery collects every subscription linked to the tag. An entry is matched once
        	// even though the IN list may hold several subscriptions.
        	selectQuery = "SELECT * FROM " + TABLE_ENTRY + " WHERE "
        			+ KEY_SUB_ID + " IN " + "(SELECT " + KEY_SUB_ID + " FROM " + TABLE_CATEGORIZED_AS
                    + " WHERE " + KEY_TAG_ID + " = ?)" + " AND "
                    + KEY_ENTRY_DATE + " < ?" +
                    " ORDER BY datetime(" + KEY_ENTRY_DATE + ") DESC LIMIT " + limit;
        	// Arguments bind in order: the tag ID first, then the date.
        	selectionArgs = new String[] { String.valueOf(tagId), lastDate };
        } else {
        	selectQuery = "SELECT * FROM " + TABLE_ENTRY + " WHERE "
        			+ KEY_SUB_ID + " IN " + "(SELECT " + KEY_SUB_ID + " FROM " + TABLE_CATEGORIZED_AS
                    + " WHERE " + KEY_TAG_ID + " = ?)" +
                    " ORDER BY datetime(" + KEY_ENTRY_DATE + ") DESC LIMIT " + limit;
        	selectionArgs = new String[] { String.valueOf(tagId) };
        }
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, selectionArgs);
        if (c.moveToFirst()) {
            do {
                Entry entry = new Entry();
                entry.setId(c.getString(c.getColumnIndex(KEY_ENTRY_ID)));
                entry.setSubscriptionId(c.getString(c.getColumnIndex(KEY_SUB_ID)));
                entry.setName(getSubscriptionName(entry.getSubscriptionId()));
                entry.setDate(c.getString(c.getColumnIndex(KEY_ENTRY_DATE)));
                entry.setTitle(c.getString(c.getColumnIndex(KEY_ENTRY_TITLE)));
                entry.setContent(c.getString(c.getColumnIndex(KEY_ENTRY_CONTENT)));
                entry.setAuthor(c.getString(c.getColumnIndex(KEY_ENTRY_AUTHOR)));
                entry.setLink(c.getString(c.getColumnIndex(KEY_ENTRY_URL)));
                entry.setEnclosure(c.getString(c.getColumnIndex(KEY_ENTRY_ENCLOSURE)));
                entry.setRead(c.getInt(c.getColumnIndex(KEY_ENTRY_READ)) != 0);
                entry.setStarred(c.getInt(c.getColumnIndex(KEY_ENTRY_STAR)) != 0);
                entries.add(entry);
            } while (c.moveToNext());
        } c.close();
        return entries;
    }
    
    /**
     * Gets all Entry objects matching the full-text
     * search query.
     *
     * @param query    The search query.
     * @param lastDate The date of the last Entry in the current set.
     * @param limit    The max number of Entry objects to return.
     * @return         The List of matching Entrys
     */
    public static List<Entry> getEntriesByQuery(String query, String lastDate, int limit) {
        List<Entry> entries = new ArrayList<Entry>();
        // Escape single quotes for the MATCH string literal
        String searchQuery = query.replace("'", "''");
        String selectQuery;
        String[] selectionArgs;
        // If there's no date specified, treat as all entries.
        if(lastDate != null) {
        	// The search text is spliced into a SQL string literal, so it relies on the quote
        	// doubling above. For example, don't becomes 'don''t'. Other characters reach FTS
        	// MATCH syntax unchanged, so OR, NEAR, double quotes and a trailing * act as search
        	// operators. The word search on the left of MATCH is the name in TABLE_SEARCH, and the
        	// two must change together.
        	selectQuery = "SELECT * FROM " + TABLE_ENTRY 
        			+ " WHERE rowid IN" + " (SELECT docid FROM " + TABLE_SEARCH + " WHERE search MATCH '" + searchQuery + "') "
        			+ "AND " + KEY_ENTRY_DATE + " < ? " 
        			+ "ORDER BY datetime(" + KEY_ENTRY_DATE + ") DESC LIMIT " + limit;
        	selectionArgs = new String[] { lastDate };
        } else {
        	selectQuery = "SELECT * FROM " + TABLE_ENTRY
        			+ " WHERE rowid IN" + " (SELECT docid FROM " + TABLE_SEARCH + " WHERE search MATCH '" + searchQuery + "') "
        			+ "ORDER BY datetime(" + KEY_ENTRY_DATE + ") DESC LIMIT " + limit;
        	selectionArgs = null;
        }
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, selectionArgs);
        if (c.moveToFirst()) {
            do {
                Entry entry = new Entry();
                entry.setId(c.getString(c.getColumnIndex(KEY_ENTRY_ID)));
                entry.setSubscriptionId(c.getString(c.getColumnIndex(KEY_SUB_ID)));
                entry.setName(getSubscriptionName(entry.getSubscriptionId()));
                entry.setDate(c.getString(c.getColumnIndex(KEY_ENTRY_DATE)));
                entry.setTitle(c.getString(c.getColumnIndex(KEY_ENTRY_TITLE)));
                entry.setContent(c.getString(c.getColumnIndex(KEY_ENTRY_CONTENT)));
                entry.setAuthor(c.getString(c.getColumnIndex(KEY_ENTRY_AUTHOR)));
                entry.setLink(c.getString(c.getColumnIndex(KEY_ENTRY_URL)));
                entry.setEnclosure(c.getString(c.getColumnIndex(KEY_ENTRY_ENCLOSURE)));
                entry.setRead(c.getInt(c.getColumnIndex(KEY_ENTRY_READ)) != 0);
                entry.setStarred(c.getInt(c.getColumnIndex(KEY_ENTRY_STAR)) != 0);
                entries.add(entry);
            } while (c.moveToNext());
        } c.close();
        return entries;
    }

    /**
     * Gets all Subscription objects. This does not need an
     * ID as all Subscription objects are loaded. 
     *
     * @return      The List of Subscription objects found.
     */
    public static List<Subscription> getAllSubscriptions() {
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        // sub_name is NOCASE, so the ordering ignores letter case.
        String selectQuery = "SELECT * FROM " + TABLE_SUB + " ORDER BY "
                + KEY_SUB_NAME + " ASC";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                Subscription subscription = new Subscription();
                subscription.setId(c.getString(c.getColumnIndex(KEY_SUB_ID)));
                subscription.setName(c.getString(c.getColumnIndex(KEY_SUB_NAME)));
                subscription.setLink(c.getString(c.getColumnIndex(KEY_SUB_URL)));
                // One unread-count query per subscription, on top of the list query.
                subscription.setCount(getSubscriptionCount(subscription.getId()));
                byte[] arrayByte = c.getBlob(c.getColumnIndex(KEY_SUB_ICON));
                // A zero-length blob means no icon. decodeByteArray returns null for bytes it
                // cannot decode, so the icon can still end up null here.
                if(arrayByte.length > 0) {
                    Bitmap icon = BitmapFactory.decodeByteArray(arrayByte, 0, arrayByte.length);
                    subscription.setIcon(icon);
                }
                subscriptions.add(subscription);
            } while (c.moveToNext());
        } c.close();
        return subscriptions;
    }
    
    /**
     * Gets all subscriptions that are not reachable from
     * a tag.
     * 
     * @return The List of untagged subscriptions.
     */
    public static List<Subscription> getUntaggedSubscriptions() {
    	// Compose the query string
        String selectQuery;
        // Any link at all counts as tagged. A NULL sub_id stored in categorized_as would make NOT
        // IN match no rows, so links are expected to always carry both IDs.
        selectQuery = "SELECT * FROM " + TABLE_SUB 
        		+ " WHERE " + KEY_SUB_ID
        		+ " NOT IN (SELECT " + KEY_SUB_ID + " FROM " + TABLE_CATEGORIZED_AS + ")" 
        		+ " ORDER BY " + KEY_SUB_NAME + " ASC";
        // Get the cursor
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        if (c.moveToFirst()) {
            do {
                Subscription subscription = new Subscription();
                subscription.setId(c.getString(c.getColumnIndex(KEY_SUB_ID)));
                subscription.setName(c.getString(c.getColumnIndex(KEY_SUB_NAME)));
                subscription.setLink(c.getString(c.getColumnIndex(KEY_SUB_URL)));
                subscription.setCount(getSubscriptionCount(subscription.getId()));
                byte[] arrayByte = c.getBlob(c.getColumnIndex(KEY_SUB_ICON));
                if(arrayByte.length > 0) {
                    Bitmap icon = BitmapFactory.decodeByteArray(arrayByte, 0, arrayByte.length);
                    subscription.setIcon(icon);
                }
                subscriptions.add(subscription);
            } while(c.moveToNext());
        } c.close();
        return subscriptions;
    }
    
    /**
     * Gets all Subscription objects tagged with the given
     * tag.
     * 
     * @param tagId The ID of the tag.
     * @return      The List of Subscription objects tagged with
     *              the tag's ID.
     */
    public static List<Subscription> getSubscriptionsByTag(String tagId) {
    	// Compose the query string
        String selectQuery;
        selectQuery = "SELECT * FROM " + TABLE_SUB 
        		+ " WHERE " + KEY_SUB_ID
        		+ " IN (SELECT " + KEY_SUB_ID + " FROM " + TABLE_CATEGORIZED_AS
        		+ " WHERE " + KEY_TAG_ID + " = ?)"
        		+ " ORDER BY " + KEY_SUB_NAME + " ASC";
        // Get the cursor
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(tagId) });
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        if (c.moveToFirst()) {
            do {
                Subscription subscription = new Subscription();
                subscription.setId(c.getString(c.getColumnIndex(KEY_SUB_ID)));
                subscription.setName(c.getString(c.getColumnIndex(KEY_SUB_NAME)));
                subscription.setLink(c.getString(c.getColumnIndex(KEY_SUB_URL)));
                subscription.setCount(getSubscriptionCount(subscription.getId()));
                byte[] arrayByte = c.getBlob(c.getColumnIndex(KEY_SUB_ICON));
                if(arrayByte.length > 0) {
                    Bitmap icon = BitmapFactory.decodeByteArray(arrayByte, 0, arrayByte.length);
                    subscription.setIcon(icon);
                }
                subscriptions.add(subscription);
            } while(c.moveToNext());
        } c.close();
        return subscriptions;
    }

    /**
     * Gets all Tag objects. This is somewhat of a complex
     * object compared to other return objects. It aggregates
     * the subscriptions that are tagged with the tag being
     * retrieved as well as its unread count. This
     * should be noted when examining performance. 
     *
     * @return     The List of Tag objects
     */
    public static List<Tag> getAllTags() {
        List<Tag> tags = new ArrayList<Tag>();
        String selectQuery = "SELECT * FROM " + TABLE_TAG + " ORDER BY "
                + KEY_TAG_NAME + " ASC";
        // For T tags with S subscriptions each, this runs about 1 + T*(2 + S) queries: one list
        // query per tag, one unread count per subscription, and one tag count. For example, 5 tags
        // with 4 subscriptions each gives 1 + 5*6 = 31 queries.
        SQLiteDatabase db = mInstance.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                String tagId = c.getString(c.getColumnIndex(KEY_TAG_ID));
                String tagName = c.getString(c.getColumnIndex(KEY_TAG_NAME));
                ArrayList<Subscription> tagSubs = new ArrayList<Subscription>();
                // getSubscriptionsByTag itself runs an unread-count query for every subscription
                // it returns.
                tagSubs.addAll(getSubscriptionsByTag(tagId));
                Tag tag = new Tag(tagName, tagSubs);
                tag.setId(tagId);
                tag.setCount(getTagCount(tag.getId()));
                tags.add(tag);
            } while(c.moveToNext());
        } c.close();
        return tags;
    }

    /**
     * Gets a List of all Entry object IDs, newest first.
     *
     * @return      The List of all entry IDs.
     */
    public static List<String> getAllEntryIds() {
        List<String> ids = new ArrayList<String>();
        String selectQuery = "SELECT " + KEY_ENTRY_ID + " FROM " + TABLE_ENTRY
                + " ORDER BY " + "datetime(" + KEY_ENTRY_DATE + ") DESC";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                // Column 0 is entry_id, the only column selected.
                String id = c.getString(0);
                ids.add(id);
            } while(c.moveToNext());
        } c.close();
        return ids;
    }

    /**
     * Gets a List of all unread Entry object IDs, newest
     * first.
     *
     * @return      The List of all unread entry IDs. 
     */
    public static List<String> getUnreadEntryIds() {
        List<String> ids = new ArrayList<String>();
        String selectQuery = "SELECT " + KEY_ENTRY_ID + " FROM " + TABLE_ENTRY
                + " WHERE " + KEY_ENTRY_READ + " = 0"
                + " ORDER BY " + "datetime(" + KEY_ENTRY_DATE + ") DESC";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                String id = c.getString(0);
                ids.add(id);
            } while(c.moveToNext());
        } c.close();
        return ids;
    }

    /**
     * Gets a List of all starred Entry object IDs, newest
     * first.
     *
     * @return      The List of all starred entry IDs. 
     */
    public static List<String> getStarredEntryIds() {
        List<String> ids = new ArrayList<String>();
        String selectQuery = "SELECT " + KEY_ENTRY_ID + " FROM " + TABLE_ENTRY 
                + " WHERE " + KEY_ENTRY_STAR + " != 0"
                + " ORDER BY " + "datetime(" + KEY_ENTRY_DATE + ") DESC";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                String id = c.getString(0);
                ids.add(id);
            } while(c.moveToNext());
        } c.close();
        return ids;
    }
    
    /**
     * Gets a List of all Entry object IDs belonging to
     * a subscription, newest first.
     *
     * @param subId The Subscription ID to look for.
     * @return      The List of all Entry IDs in a
     *              subscription.
     */
    public static List<String> getEntryIdsBySubscription(String subId) {
        List<String> ids = new ArrayList<String>();
        String selectQuery = "SELECT " + KEY_ENTRY_ID + " FROM " + TABLE_ENTRY
                + " WHERE " + KEY_SUB_ID + " = ?"
                + " ORDER BY " + "datetime(" + KEY_ENTRY_DATE + ") DESC";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(subId) });
        if (c.moveToFirst()) {
            do {
                String id = c.getString(0);
                ids.add(id);
            } while(c.moveToNext());
        } c.close();
        return ids;
    }
    
    /**
     * Gets a List of all Entry object IDs belonging to
     * subscriptions with a given tag, newest first.
     *
     * @param tagId The Tag ID to look for.
     * @return      The List of all Entry IDs in tagged
     *              subscriptions.
     */
    public static List<String> getEntryIdsByTag(String tagId) {
        List<String> ids = new ArrayList<String>();
        String selectQuery = "SELECT " + KEY_ENTRY_ID + " FROM " + TABLE_ENTRY
                + " WHERE " + KEY_SUB_ID + " IN " + "(SELECT " + KEY_SUB_ID + " FROM "
                + TABLE_CATEGORIZED_AS + " WHERE " + KEY_TAG_ID + " = ?)"
                + " ORDER BY " + "datetime(" + KEY_ENTRY_DATE + ") DESC";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(tagId) });
        if (c.moveToFirst()) {
            do {
                String id = c.getString(0);
                ids.add(id);
            } while(c.moveToNext());
        } c.close();
        return ids;
    }
    
    /**
     * Gets a List of all Entry object IDs matching the
     * full-text search query, newest first.
     *
     * @param query The query to search for.
     * @return      The List of matching Entry IDs.
     */
    public static List<String> getEntryIdsByQuery(String query) {
        List<String> ids = new ArrayList<String>();
        // The query is bound as a parameter, so no quote doubling is needed here. Reading
        // getString(0) from SELECT * works only because entry_id is the first column in
        // CREATE_TABLE_ENTRY. Moving that column would return a different field as the ID.
        String selectQuery = "SELECT * FROM " + TABLE_ENTRY
        		+ " WHERE rowid" + " IN" + " (SELECT docid FROM " + TABLE_SEARCH + " WHERE search MATCH ?) "
        		+ "ORDER BY datetime(" + KEY_ENTRY_DATE + ") DESC";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(query) });
        if (c.moveToFirst()) {
            do {
                String id = c.getString(0);
                ids.add(id);
            } while(c.moveToNext());
        } c.close();
        return ids;
    }
    

    /**
     * Gets a List of all Subscription object IDs, ordered
     * by subscription name.
     *
     * @return      The List of all Subscription IDs.
     */
    public static List<String> getAllSubscriptionIds() {
        List<String> ids = new ArrayList<String>();
        String selectQuery = "SELECT " + KEY_SUB_ID + " FROM " + TABLE_SUB
                + " ORDER BY " + KEY_SUB_NAME + " ASC";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                String id = c.getString(0);
                ids.add(id);
            } while(c.moveToNext());
        } c.close();
        return ids;
    }

    /**
     * Gets a List of all Subscription object IDs belonging
     * to a tag.
     *
     * @param tagId The tag ID
     * @return      The List of all Subscription IDs
     */
    public static List<String> getSubscriptionIdsByTag(String tagId) {
        List<String> ids = new ArrayList<String>();
        String selectQuery = "SELECT " + KEY_SUB_ID + " FROM " + TABLE_SUB
                + " WHERE " + KEY_SUB_ID + " IN (SELECT " + KEY_SUB_ID + " FROM "
                + TABLE_CATEGORIZED_AS + " WHERE " + KEY_TAG_ID + " = ?)"
                + " ORDER BY " + KEY_SUB_NAME + " ASC";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(tagId) });
        if (c.moveToFirst()) {
            do {
                String id = c.getString(0);
                ids.add(id);
            } while(c.moveToNext());
        } c.close();
        return ids;
    }
    
    /**
     * Gets a list of all Tag object titles. Useful method
     * when displaying a fast list of tags.
     *
     * @return      The List of all Tag titles.
     */
    public static List<String> getAllTagNames() {
        List<String> titles = new ArrayList<String>();
        String selectQuery = "SELECT " + KEY_TAG_NAME + " FROM " + TABLE_TAG
                + " ORDER BY " + KEY_TAG_NAME + " ASC";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                String title = c.getString(0);
                titles.add(title);
            } while(c.moveToNext());
        } c.close();
        return titles;
    }
    /**
     * Gets a list of all tag names associated with a 
     * subscription. Useful method for displaying a quick
     * list of a subscription's tags. 
     *
     * @param subId    The subscription ID to get tags from
     * @return         The List of tag names
     */
    public static List<String> getTagNamesBySubscription(String subId) {
        List<String> tags = new ArrayList<String>();
        String selectQuery = "SELECT " + KEY_TAG_NAME + " FROM " + TABLE_TAG 
                + " WHERE " + KEY_TAG_ID + " IN (SELECT " + KEY_TAG_ID + " FROM "
                + TABLE_CATEGORIZED_AS + " WHERE " + KEY_SUB_ID + " = ?)"
                + " ORDER BY " + KEY_TAG_NAME + " ASC";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(subId) });
        if (c.moveToFirst()) {
            do {
                String tag = c.getString(0);
                tags.add(tag);
            } while(c.moveToNext());
        } c.close();
        return tags;
    }

    /**
     * Gets a specified Entry object from the database.
     *
     * @param id    The ID of the entry to retrieve.
     * @return      The Entry object in question.
     */
    public static Entry getEntry(String id) {
        String selectQuery = "SELECT * FROM " + TABLE_ENTRY 
                + " WHERE " + KEY_ENTRY_ID + " = ?";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        // String.valueOf on a null String returns the text "null", so a null id looks up that
        // literal value instead of failing the bind. When no row matches, a fresh Entry with
        // default fields is returned, never null.
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
        Entry entry = new Entry();
        if (c.moveToFirst()) {
            entry.setId(id);
            entry.setSubscriptionId(c.getString(c.getColumnIndex(KEY_SUB_ID)));
            entry.setName(getSubscriptionName(entry.getSubscriptionId()));
            entry.setDate(c.getString(c.getColumnIndex(KEY_ENTRY_DATE)));
            entry.setTitle(c.getString(c.getColumnIndex(KEY_ENTRY_TITLE)));
            entry.setContent(c.getString(c.getColumnIndex(KEY_ENTRY_CONTENT)));
            entry.setAuthor(c.getString(c.getColumnIndex(KEY_ENTRY_AUTHOR)));
            entry.setLink(c.getString(c.getColumnIndex(KEY_ENTRY_URL)));
            entry.setEnclosure(c.getString(c.getColumnIndex(KEY_ENTRY_ENCLOSURE)));
            entry.setRead(c.getInt(c.getColumnIndex(KEY_ENTRY_READ)) != 0);
            entry.setStarred(c.getInt(c.getColumnIndex(KEY_ENTRY_STAR)) != 0);
        } c.close();
        return entry;
    }

    /**
     * Gets a specified Subscription object from the database.
     *
     * @param id    The ID of the subscription to retrieve.
     * @return      The Subscription object in question.
     */
    public static Subscription getSubscription(String id) {
        String selectQuery = "SELECT * FROM " + TABLE_SUB 
                + " WHERE " + KEY_SUB_ID + " = ?";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
        // When no row matches, a fresh Subscription with default fields is returned, never null,
        // unlike getTag which returns null.
        Subscription subscription = new Subscription();
        if (c.moveToFirst()) {
            subscription.setId(id);
            subscription.setName(c.getString(c.getColumnIndex(KEY_SUB_NAME)));
            subscription.setLink(c.getString(c.getColumnIndex(KEY_SUB_URL)));
            subscription.setCount(getSubscriptionCount(id));
            byte[] arrayByte = c.getBlob(c.getColumnIndex(KEY_SUB_ICON));
            if(arrayByte.length > 0) {
                Bitmap icon = BitmapFactory.decodeByteArray(arrayByte, 0, arrayByte.length);
                subscription.setIcon(icon);
            }
        } c.close();
        return subscription;
    }

    /**
     * Gets a specified Tag object from the database.
     *
     * @param id    The ID of the tag to retrieve.
     * @return      The Tag object in question, or null.
     */
    public static Tag getTag(String id) {
        String selectQuery = "SELECT * FROM " + TABLE_TAG 
                + " WHERE " + KEY_TAG_ID + " = ?";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
        Tag tag = null;
        if (c.moveToFirst()) {
            String title = c.getString(c.getColumnIndex(KEY_TAG_NAME));
            ArrayList<Subscription> tagSubs = new ArrayList<Subscription>();
            tagSubs.addAll(getSubscriptionsByTag(id));
            tag = new Tag(title, tagSubs);
            tag.setId(id);
            tag.setCount(getTagCount(tag.getId()));
        } c.close();
        return tag;
    }
    
    /**
     * Gets a specified Tag object from the database by 
     * its name.
     *
     * @param name    The name of the tag to retrieve.
     * @return        The Tag object in question, or null.
     */
    public static Tag getTagByName(String name) {
        // tag_name is declared COLLATE NOCASE, so = compares case-insensitively: "News" finds a
        // tag stored as "news". The schema does not make names unique, so if several rows match,
        // the first one returned is used.
        String selectQuery = "SELECT * FROM " + TABLE_TAG 
                + " WHERE " + KEY_TAG_NAME + " = ?";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(name) });
        Tag tag = null;
        if (c.moveToFirst()) {
            String id = c.getString(c.getColumnIndex(KEY_TAG_ID));
            ArrayList<Subscription> tagSubs = new ArrayList<Subscription>();
            tagSubs.addAll(getSubscriptionsByTag(id));
            tag = new Tag(name, tagSubs);
            tag.setId(id);
            tag.setCount(getTagCount(tag.getId()));
        } c.close();
        return tag;
    }

    /**
     * Goes straight to the database to retrieve a single
     * subscription's title. 
     *
     * @param subId    The ID of the subscription to get.
     * @return         The string name, or null.
     */
    public static String getSubscriptionName(String subId) {
        String selectQuery = "SELECT " + KEY_SUB_NAME + " FROM " + TABLE_SUB 
                + " WHERE " + KEY_SUB_ID + " = ?";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(subId) });
        String subName = null;
        if (c.moveToFirst()) {
            subName = c.getString(0);
        } c.close();
        return subName;
    }
    
    /**
     * Goes straight to the database to retrieve a single Tag's
     * string ID by its name.
     *
     * @param tagName    The name of the tag to get.
     * @return			 The tag's string ID, or null.
     */
    public static String getTagIdByName(String tagName) {
        // The match is case-insensitive through the column's NOCASE collation. With duplicate
        // names, the first row returned wins.
        String selectQuery = "SELECT " + KEY_TAG_ID + " FROM " + TABLE_TAG 
                + " WHERE " + KEY_TAG_NAME + " = ?";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(tagName) });
        String tagId = null;
        if (c.moveToFirst()) {
            tagId = c.getString(0);
        } c.close();
        return tagId;
    }
    
    /**
     * Goes straight to the database to retrieve a single Tag's
     * string name.
     *
     * @param tagId    The string ID of the tag to get.
     * @return		   The tag's string name, or null.
     */
    public static String getTagName(String tagId) {
        String selectQuery = "SELECT " + KEY_TAG_NAME + " FROM " + TABLE_TAG 
                + " WHERE " + KEY_TAG_ID + " = ?";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(tagId) });
        String tagName = null;
        if (c.moveToFirst()) {
            tagName = c.getString(0);
        } c.close();
        return tagName;
    }
   
    /**
     * Creates a single entry with all supplied arguments.
     * Lowers clutter in main code as only a Entry object
     * must be accepted. 
     *
     * @param entry    The Entry to be added to the database.
     * @return         The row ID of the inserted row, or -1.
     */
    public static long createEntry(Entry entry) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ENTRY_ID, entry.getId());
        values.put(KEY_ENTRY_DATE, entry.getDate());
        values.put(KEY_ENTRY_TITLE, entry.getTitle());
        values.put(KEY_ENTRY_CONTENT, entry.getContent());
        values.put(KEY_ENTRY_AUTHOR, entry.getAuthor());
        values.put(KEY_ENTRY_URL, entry.getLink());
        values.put(KEY_ENTRY_ENCLOSURE, entry.getEnclosure());
        // Booleans are stored as 1 and 0. The readers treat any nonzero value as true, unread
        // queries test = 0, and starred queries test != 0.
        values.put(KEY_ENTRY_READ, entry.isRead());
        values.put(KEY_ENTRY_STAR, entry.isStarred());
        values.put(KEY_SUB_ID, entry.getSubscriptionId());
        // insert returns -1 instead of throwing when entry_id already exists or when the date or
        // URL is null (both NOT NULL). An existing row is never overwritten here; containsEntry
        // and updateEntry cover that case.
        long rowId = db.insert(TABLE_ENTRY, null, values);
        return rowId;
    }

    /**
     * Creates a single subscription with all supplied
     * arguments. Lowers clutter in main code as only a 
     * Subscription object must be accepted.
     *
     * @param sub    The Subscription to be added to the database.
     * @return       The row ID of the inserted row, or -1.
     */
    public static long createSub(Subscription sub) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SUB_ID, sub.getId());
        values.put(KEY_SUB_NAME, sub.getName());
        values.put(KEY_SUB_URL, sub.getLink());
        Bitmap icon = sub.getIcon();
        if(icon != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 is ignored for this format.
            icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            values.put(KEY_SUB_ICON, stream.toByteArray());
        } else {
            // Stores an empty blob rather than NULL when there is no icon. The readers call
            // arrayByte.length without a null check, so rows written here never hold a NULL icon.
            values.put(KEY_SUB_ICON, new byte[0]);
        }
        long rowId = db.insert(TABLE_SUB, null, values);
        return rowId;
    }

    /**
     * Creates a single subscription-tag linkage.
     *
     * @param tagId    The ID of the tag.
     * @param subId    The ID of the subscription.
     * @return         The row ID of the inserted row, or -1.
     */
    public static long createCategorizedAs(String tagId, String subId) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TAG_ID, tagId);
        values.put(KEY_SUB_ID, subId);
        // The composite primary key makes a repeated tag/subscription pair fail, and insert then
        // returns -1.
        long rowId = db.insert(TABLE_CATEGORIZED_AS, null, values);
        return rowId;
    }

    /**
     * Creates a single tag and all supplied arguments.
     *
     * @param tag    The Tag to be added to the database.
     * @return       The row ID of the inserted row, or -1.
     */
    public static long createTag(Tag tag) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TAG_ID, tag.getId());
        values.put(KEY_TAG_NAME, tag.getTitle());
        // A duplicate tag ID or a null title (tag_name is NOT NULL) makes insert return -1.
        long rowId = db.insert(TABLE_TAG, null, values);
        return rowId;
    }
    
    /**
     * A helper method to get an unread count of all
     * entries regardless of location.
     *
     * @return    The number of unread entries.
     */
    public static int getUnreadCount() {
        String selectQuery = "SELECT * FROM " + TABLE_ENTRY 
                + " WHERE " + KEY_ENTRY_READ + " = 0"
                + " ORDER BY " + "datetime(" + KEY_ENTRY_DATE + ") DESC";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        // The count is the cursor's row count, so every matching row is read to produce it.
        int count = c.getCount();
        c.close();
        return count;
    }
    
    /**
     * A helper method to get an starred count of all
     * entries regardless of location.
     *
     * @return    The number of starred entries.
     */
    public static int getStarredCount() {
        String selectQuery = "SELECT * FROM " + TABLE_ENTRY 
                + " WHERE " + KEY_ENTRY_STAR + " != 0"
                + " ORDER BY " + "datetime(" + KEY_ENTRY_DATE + ") DESC";
        SQLiteDatabase db = mInstance.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * A helper method to get an unread count of all
     * entries in the specified subscription.
     *
     * @param subId    The subscription in which to count
     * @return         The number of unread entries in subscription.
     */
    public static int getSubscriptionCount(String subId) {
        // Counts only unread entries of one subscription; read ones are excluded.
        String selectQuery = "SELECT * FROM " + TABLE_ENTRY 
                + " WHERE " + KEY_SUB_ID + " = ?"
                + " AND " + KEY_ENTRY_READ + " = 0";
        SQLiteDatabase db = mInstance.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(subId) });
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * A helper method to get an unread count of all
     * entries in the specified tag.
     *
     * @param tagId    The tag in which to count
     * @return         The number of unread entries in tag.
     */
    public static int getTagCount(String tagId) {
        // Unread entries across every subscription linked to the tag.
        String selectQuery = "SELECT * FROM " + TABLE_ENTRY 
                + " WHERE " + KEY_SUB_ID + " IN " + "(SELECT " + KEY_SUB_ID + " FROM "
                + TABLE_CATEGORIZED_AS + " WHERE " + KEY_TAG_ID + " = ?)"
                + " AND " + KEY_ENTRY_READ + " = 0";
        SQLiteDatabase db = mInstance.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(tagId) });
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Updates the row of an entry with the values of the
     * given Entry.
     *
     * @param entry    The Entry to be updated in the database
     * @return         The number of rows updated.
     */
    public static int updateEntry(Entry entry) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ENTRY_ID, entry.getId());
        values.put(KEY_ENTRY_DATE, entry.getDate());
        values.put(KEY_ENTRY_TITLE, entry.getTitle());
        values.put(KEY_ENTRY_CONTENT, entry.getContent());
        values.put(KEY_ENTRY_AUTHOR, entry.getAuthor());
        values.put(KEY_ENTRY_URL, entry.getLink());
        values.put(KEY_ENTRY_ENCLOSURE, entry.getEnclosure());
        values.put(KEY_ENTRY_READ, entry.isRead());
        values.put(KEY_ENTRY_STAR, entry.isStarred());
        values.put(KEY_SUB_ID, entry.getSubscriptionId());
        // The update fires the before and after search triggers, so the entry's title, content and
        // author are reindexed. Putting entry_id into the values rewrites the key with the value
        // the WHERE clause already matched.
        int updated = db.update(TABLE_ENTRY, values, KEY_ENTRY_ID + " = ?",
                new String[] { entry.getId() });
        return updated;
    }
    
    public static int updateSubscription(Subscription sub) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The icon column is not in the values, so an update leaves the stored icon as it was.
        values.put(KEY_SUB_ID, sub.getId());
        values.put(KEY_SUB_NAME, sub.getName());
        values.put(KEY_SUB_URL, sub.getLink());
        // TODO Update icon as well.
        int updated = db.update(TABLE_SUB, values, KEY_SUB_ID + " = ?",
    		new String[] { sub.getId() });
        return updated;
    	
    }

    /**
     * Deletes a single entry.
     *
     * @param id    The string ID of the entry in the database
     * @return      The number of rows deleted.
     */
    public static int deleteEntry(String id) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        int deleted = db
                .delete(TABLE_ENTRY, KEY_ENTRY_ID + " = ?",
                        new String[] { String.valueOf(id) });
        return deleted;
    }

    /**
     * Deletes the subscription along with its entries and
     * categorized_as rows.
     *
     * @param subId    The string ID of the subscription in the database
     * @return         The number of subscription rows deleted.
     */
    public static int deleteSubscription(String subId) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        // The foreign keys in the schema are never switched on by this class, so nothing cascades.
        // Entries and tag links are removed by hand before the subscription row. Deleting the
        // entries fires the delete trigger for each row, which also clears their search rows. The
        // three statements run without a shared transaction, so a failure partway leaves the
        // earlier steps applied.
        deleteEntriesBySubscription(subId);
        String deleteQuery = "DELETE FROM " + TABLE_CATEGORIZED_AS
                + " WHERE " + KEY_SUB_ID + " = ?";
        db.execSQL(deleteQuery, new Object[] { String.valueOf(subId) });
        int deleted = db.delete(TABLE_SUB, KEY_SUB_ID + " = ?",
                new String[] { String.valueOf(subId) });
        return deleted;
    }

    /**
     * Deletes the tag and any associated categorized_as rows.
     *
     * @param tagId    The string ID of the tag in the database to delete.
     * @return		   The number of tag rows deleted.
     */
    public static int deleteTag(String tagId) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        // Links are removed by hand first because no cascade is enabled. Otherwise categorized_as
        // would keep rows that point at a deleted tag.
        String deleteQuery = "DELETE FROM " + TABLE_CATEGORIZED_AS
                + " WHERE " + KEY_TAG_ID + " = ?";
        db.execSQL(deleteQuery, new Object[] { String.valueOf(tagId) });
        int deleted = db.delete(TABLE_TAG, KEY_TAG_ID + " = ?",
                new String[] { String.valueOf(tagId) });
        return deleted;
    }

    /**
     * Checks whether an entry exists.
     *
     * @param id    The ID of the entry in the database
     * @return      Existence of the entry.
     */
    public static boolean containsEntry(String id) {
        String selectQuery = "SELECT * FROM " + TABLE_ENTRY 
                + " WHERE " + KEY_ENTRY_ID + " = ?";
        SQLiteDatabase db = mInstance.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
        int count = c.getCount();
        c.close();
        // Any match counts. entry_id is the primary key, so the count is 0 or 1.
        return count > 0;
    }

    /**
     * Checks whether a subscription exists.
     *
     * @param id    The ID of the subscription in the database
     * @return      Existence of the subscription.
     */
    public static boolean containsSubscription(String id) {
        String selectQuery = "SELECT * FROM " + TABLE_SUB 
                + " WHERE " + KEY_SUB_ID + " = ?";
        SQLiteDatabase db = mInstance.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
        int count = c.getCount();
        c.close();
        return count > 0;
    }

    /**
     * Checks whether a subscription-tag linkage exists.
     *
     * @param tagId    The ID of the tag.
     * @param subId    The ID of the subscription.
     * @return         Existence of the categorized_as.
     */
    public static boolean containsCategorizedAs(String tagId, String subId) {
        // Both IDs must match. The composite primary key allows at most one such row.
        String selectQuery = "SELECT * FROM " + TABLE_CATEGORIZED_AS
                + " WHERE " + KEY_TAG_ID + " = ? AND " + KEY_SUB_ID
                + " = ?";
        SQLiteDatabase db = mInstance.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery,
                new String[] { String.valueOf(tagId), String.valueOf(subId) });
        int count = c.getCount();
        c.close();
        return count > 0;
    }

    /*
     * Checks whether a tag exists.
     * 
     * @param tagId	The ID of the tag in the database
     * @return		Existence of the tag.
     */
    public static boolean containsTag(String tagId) {
        String selectQuery = "SELECT * FROM " + TABLE_TAG 
                + " WHERE " + KEY_TAG_ID + " = ?";
        SQLiteDatabase db = mInstance.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(tagId) });
        int count = c.getCount();
        c.close();
        return count > 0;
    }
    
    /*
     * Checks whether a tag with the given name exists.
     * 
     * @param tagName	The name of the tag in the database
     * @return			Existence of the tag.
     */
    public static boolean containsTagByName(String tagName){
  	// Case-insensitive for the same reason, so a name differing only in case counts as existing.
  	String selectQuery = "SELECT * FROM " + TABLE_TAG 
                + " WHERE " + KEY_TAG_NAME + " = ?";
        SQLiteDatabase db = mInstance.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(tagName) });
        int count = c.getCount();
        c.close();
        return count > 0;
    	
    }
    
    /*
     * Gets the read state of an entry.
     * 
     * @param id    The ID of the entry in the database
     * @return      The read state of the entry; true if
     *              the entry does not exist.
     */
    public static boolean entryIsRead(String id) {
        String selectQuery = "SELECT " + KEY_ENTRY_READ + " FROM " 
                + TABLE_ENTRY + " WHERE " + KEY_ENTRY_ID + " = ?";
        SQLiteDatabase db = mInstance.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
        // Defaults to true, so an entry that does not exist is treated as already read.
        boolean bool = true;
        if(c.moveToFirst()) {
            bool = c.getInt(0) != 0;
        } c.close();
        return bool;
    }
    
    /*
     * Gets the star state of an entry.
     * 
     * @param id    The ID of the entry in the database
     * @return      The star state of the entry.
     */
    public static boolean entryIsStarred(String id) {
        String selectQuery = "SELECT " + KEY_ENTRY_STAR + " FROM " 
                + TABLE_ENTRY + " WHERE " + KEY_ENTRY_ID + " = ?";
        SQLiteDatabase db = mInstance.getWritableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
        // Defaults to false, so an entry that does not exist is treated as not starred.
        boolean bool = false;
        if(c.moveToFirst()) {
            bool = c.getInt(0) != 0;
        } c.close();
        return bool;
    }

    /**
     * Deletes a single subscription-tag linkage.
     *
     * @param tagId    The ID of the tag.
     * @param subId    The ID of the subscription.
     */
    public static void deleteCategorizedAs(String tagId, String subId) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        String deleteQuery = "DELETE FROM " + TABLE_CATEGORIZED_AS
                + " WHERE " + KEY_TAG_ID + " = ? AND " + KEY_SUB_ID
                + " = ?";
        db.execSQL(deleteQuery, new Object[] { String.valueOf(tagId), String.valueOf(subId) });
    }

    /**
     * Deletes all entries belong to a single subscription.
     *
     * @param subId    The ID of the subscription.
     */
    public static void deleteEntriesBySubscription(String subId) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        // The delete trigger fires once per removed row, keeping the search index in step.
        String deleteQuery = "DELETE FROM " + TABLE_ENTRY 
                + " WHERE " + KEY_SUB_ID + " = ?";
        db.execSQL(deleteQuery, new Object[] { String.valueOf(subId) });
    }
    
    /**
     * Marks a single entry as read.
     *
     * @param id    The ID of the entry.
     */
    public static void markEntryAsRead(String id) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        // This UPDATE fires both search triggers, so the row is reindexed even though only the
        // read flag changes.
        String updateQuery = "UPDATE " + TABLE_ENTRY 
                + " SET " + KEY_ENTRY_READ + " = 1"
                + " WHERE " + KEY_ENTRY_ID + " = ?";
        db.execSQL(updateQuery, new Object[] { String.valueOf(id) });
    }
    
    /**
     * Marks a single entry as unread.
     *
     * @param id    The ID of the entry.
     */
    public static void markEntryAsUnread(String id) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        String updateQuery = "UPDATE " + TABLE_ENTRY 
                + " SET " + KEY_ENTRY_READ + " = 0"
                + " WHERE " + KEY_ENTRY_ID + " = ?";
        db.execSQL(updateQuery, new Object[] { String.valueOf(id) });
    }
    
    /**
     * Closes the database.
     */
    public static void closeDB() {
        // getReadableDatabase opens the database if it is closed, only for it to be closed here.
        // The helper reopens it on the next get call.
        SQLiteDatabase db = mInstance.getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }
    
    /*
     * Drops every trigger and table and recreates them,
     * wiping all stored data.
     */
    public static void deleteDB() {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        // Same sequence as onUpgrade followed by onCreate, run on the open handle without changing
        // the stored version. All entries, subscriptions, tags and links are lost.
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_SEARCH_INSERT_AFTER);
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_SEARCH_UPDATE_BEFORE);
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_SEARCH_DELETE_BEFORE);
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_SEARCH_UPDATE_AFTER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUB);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIZED_AS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAG);
        db.execSQL(CREATE_TABLE_ENTRY);
        db.execSQL(CREATE_TABLE_SUB);
        db.execSQL(CREATE_TABLE_CATEGORIZED_AS);
        db.execSQL(CREATE_TABLE_TAG);
        db.execSQL(CREATE_TABLE_SEARCH);
        db.execSQL(CREATE_TRIGGER_INSERT_AFTER);
        db.execSQL(CREATE_TRIGGER_UPDATE_BEFORE);
        db.execSQL(CREATE_TRIGGER_DELETE_BEFORE);
        db.execSQL(CREATE_TRIGGER_UPDATE_AFTER);
    }
}
