/*
 * Stores YouTube channels and their video entries in a two-table SQLite database. It serves them
 * through content URIs for all channels, one channel, all entries, one entry, and the entries of
 * one channel. Each public operation first matches the URI against the static UriMatcher and then
 * works on the table that code names; id URIs add an "_id=" or "channel_id=" condition taken from
 * path segment 1. Inserts act as upserts: a channel with the same title and link, or an entry with
 * the same video id in the same channel, is returned or updated instead of added twice. Writes
 * call notifyChange, and query registers each cursor on its request URI, so open lists hear about
 * changes.
 */
package com.mivorio.dev137436.app215998;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YouTubeFeedProvider extends ContentProvider {

    /**
     * Maps each path to one of the codes below. The "#" segments match only numeric ids, and for
     * every id URI path segment 1 is that id, which the methods read with
     * getPathSegments().get(1).
     */
    private static final UriMatcher uriMatcher;
    private static final int CHANNELS = 1;
    private static final int CHANNELS_ID = 2;
    private static final int ENTRIES = 3;
    private static final int ENTRIES_ID = 4;
    private static final int ENTRIES_BY_CHANNEL_ID = 5;

    /**
     * Identity column maps for SQLiteQueryBuilder. When one is set, SQLiteQueryBuilder rejects any
     * requested column missing from it. The single-row query branches set no map, so their
     * projection is not restricted.
     */
    private static HashMap<String, String> channelProjectionMap;
    private static HashMap<String, String> entryProjectionMap;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Code 7 (channel icon) has no constant and no case in any method, so such URIs reach
        // the default branches and throw.
        uriMatcher.addURI("com.mivorio.dev137436.app215998.provider.YouTubeFeed", "channels", CHANNELS);
        uriMatcher.addURI("com.mivorio.dev137436.app215998.provider.YouTubeFeed", "channels/#", CHANNELS_ID);
        uriMatcher.addURI("com.mivorio.dev137436.app215998.provider.YouTubeFeed", "channels/#/icon", 7);
        uriMatcher.addURI("com.mivorio.dev137436.app215998.provider.YouTubeFeed", "entries", ENTRIES);
        uriMatcher.addURI("com.mivorio.dev137436.app215998.provider.YouTubeFeed", "entries/#", ENTRIES_ID);
        uriMatcher.addURI("com.mivorio.dev137436.app215998.provider.YouTubeFeed", "entrieslist/#", ENTRIES_BY_CHANNEL_ID);
        channelProjectionMap = new HashMap<String, String>();
        channelProjectionMap.put("_id", "_id");
        channelProjectionMap.put("title", "title");
        channelProjectionMap.put("last_update", "last_update");
        channelProjectionMap.put("link", "link");
        entryProjectionMap = new HashMap<String, String>();
        entryProjectionMap.put("_id", "_id");
        entryProjectionMap.put("channel_id", "channel_id");
        entryProjectionMap.put("title", "title");
        entryProjectionMap.put("video_id", "video_id");
        entryProjectionMap.put("description", "description");
        entryProjectionMap.put("pubdate", "pubdate");
        entryProjectionMap.put("thumb", "thumb");
        entryProjectionMap.put("has_been_read", "has_been_read");
        entryProjectionMap.put("last_update", "last_update");
    }

    /**
     * Set in onCreate, and every CRUD method opens its database through it, so none of them can
     * work before onCreate has run.
     */
    private DatabaseHelper dbHelper;

    /**
     * Returns column 0 of the first channel whose title and link both match, which is _id because
     * it is the table's first column. It returns null when no row matches. The finally block
     * closes the cursor even when the query throws.
     */
    private static Long findChannelId(SQLiteDatabase db, String channelTitle, String channelLink) {
        Long result = null;
        String sql = "SELECT * FROM " + "youtubefeed_channel" + " WHERE title=? AND link=?";
        Cursor c = null;
        try {
            c = db.rawQuery(sql, new String[]{channelTitle, channelLink});
            if (c.moveToFirst()) {
                result = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Returns every column of the first entry matching both the video id and the channel, as
     * strings keyed by column name, with "_id" taken from column 0. It returns null both when
     * nothing matches and when videoId is null or empty, so entries without a video id are never
     * matched and are always inserted as new rows. Example: channelId 3 and videoId "abc" bind as
     * ["abc", "3"], in the order of the two placeholders.
     */
    private static Map<String, String> findEntryByVideoId(SQLiteDatabase db, long channelId, String videoId) {
        Map<String, String> result = null;
        String sql = "SELECT * FROM " + "youtubefeed_entry" + " WHERE video_id=? AND channel_id=?";
        Cursor c = null;
        try {
            if (videoId != null && (videoId.length() > 0)) {
                List<String> sqlArgs = new ArrayList<String>();
                sqlArgs.add(videoId);
                sqlArgs.add(Long.toString(channelId));
                String[] sqlArgsArray = sqlArgs.toArray(new String[sqlArgs.size()]);
                c = db.rawQuery(sql, sqlArgsArray);
                if (c.moveToFirst()) {
                    Long id = c.getLong(0);
                    result = new HashMap<String, String>();
                    result.put("_id", Long.toString(id));
                    for(int col = 1; col < c.getColumnCount(); col++) {
                        String key = c.getColumnName(col);
                        String value = c.getString(col);
                        result.put(key, value);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Reports whether any listed key differs between the stored row and the incoming values. Two
     * nulls count as equal, a single null counts as a change, and otherwise Object.equals decides.
     * The stored side holds only Strings from findEntryByVideoId, so an incoming value of another
     * type, such as a Long, never equals it and counts as changed.
     */
    private static boolean hasChangedValues(Map<String, String> destValues, ContentValues srcValues, List<String> keys) {
        boolean result = false;
        for(String key : keys) {
            Object destObj = destValues.get(key);
            Object srcObj = srcValues.get(key);
            if ((destObj == null) || (srcObj == null)) {
                if (destObj != srcObj) {
                    result = true;
                }
            } else {
                if (!destObj.equals(srcObj)) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        String id;
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
                count = db.delete("youtubefeed_channel", where, whereArgs);
                break;

            case CHANNELS_ID:
                id = uri.getPathSegments().get(1);

                count = db.delete(
                        "youtubefeed_channel",
                        "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;

            case ENTRIES:
                count = db.delete("youtubefeed_entry", where, whereArgs);
                break;

            case ENTRIES_ID:
                id = uri.getPathSegments().get(1);
                count = db
                        .delete("youtubefeed_entry",
                                "_id="
                                        + id
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
                type = "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.channel";
                break;

            case CHANNELS_ID:
                type = "vnd.android.cursor.item/vnd.mivorio.youtubefeed.channel";
                break;

            case ENTRIES:
                type = "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.entry";
                break;

            case ENTRIES_ID:
                type = "vnd.android.cursor.item/vnd.mivorio.youtubefeed.entry";
                break;

            case ENTRIES_BY_CHANNEL_ID:
                type = "vnd.android.cursor.dir/vnd.mivorio.youtubefeed.entry";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri result;
        ContentValues values;
        String title;
        // Copying keeps the defaults added below out of the caller's ContentValues. A null
        // argument is treated as an empty set.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        int uriIndex = uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Long id = null;
        switch (uriIndex) {
            case CHANNELS:
                // A missing title becomes the system "untitled" string, and missing link and
                // last_update become empty strings. This gives the duplicate lookup below a title
                // and a link to bind when the caller leaves them out.
                if (!values.containsKey("title")) {
                    title = Resources.getSystem().getString(android.R.string.untitled);
                    values.put("title", title);
                }
                if (!values.containsKey("link")) {
                    values.put("link", "");
                }
                if (!values.containsKey("last_update")) {
                    values.put("last_update", "");
                }
                // These casts require a caller-supplied title and link to be Strings.
                String channelTitle = (String) values.get("title");
                String channelLink = (String) values.get("link");

                // When a channel with the same title and link already exists, its URI is returned
                // and nothing is inserted or notified. The schema makes title and link each UNIQUE
                // on its own, so a channel matching only one of them fails in db.insert, which
                // returns -1 and leads to the IllegalStateException.
                Long channelId = findChannelId(db, channelTitle, channelLink);
                if (null == channelId) {
                    id = db.insert("youtubefeed_channel", "title", values);
                    if (id < 0L) {
                        throw new IllegalStateException("could not insert content values: " + values);
                    }
                    result = ContentUris.withAppendedId(YouTubeFeedContract.ChannelUris.CONTENT_URI, id);
                    assert result != null;
                    getContext().getContentResolver().notifyChange(result, null);
                } else {
                    result = ContentUris.withAppendedId(YouTubeFeedContract.ChannelUris.CONTENT_URI, channelId);
                }
                break;

            case ENTRIES:
                // Missing entry columns get these defaults: channel_id 0, the untitled string,
                // empty video_id, description and thumb, unread, and the current time as pubdate.
                if (!values.containsKey("channel_id")) {
                    values.put("channel_id", Long.valueOf(0L));
                }
                if (!values.containsKey("title")) {
                    title = Resources.getSystem().getString(android.R.string.untitled);
                    values.put("title", title);
                }
                if (!values.containsKey("video_id")) {
                    values.put("video_id", "");
                }
                if (!values.containsKey("description")) {
                    values.put("description", "");
                }
                if (!values.containsKey("pubdate")) {
                    values.put("pubdate", DateUtils.formatNow());
                }
                if (!values.containsKey("thumb")) {
                    values.put("thumb", "");
                }
                if (!values.containsKey("has_been_read")) {
                    values.put("has_been_read", Boolean.valueOf(false));
                }
                // last_update is stamped with the current time when it is missing or empty.
                // Because that stamp usually differs from the stored value, re-inserting a known
                // entry counts below as a non-visible change and moves its last_update forward.
                if (!values.containsKey("last_update") || values.get("last_update").equals("")) {
                    values.put("last_update", DateUtils.formatNow());
                }
                // The cast requires channel_id to be a Long. The 0L default is one, but a
                // caller-supplied Integer raises ClassCastException.
                Long entryChannelId = (Long) values.get("channel_id");
                String video_id = (String) values.get("video_id");
                Map<String, String> existingItemMap = findEntryByVideoId(db, entryChannelId.longValue(), video_id);
                if (existingItemMap == null) {
                    // A new row's id becomes the returned URI, and observers of that row URI are
                    // notified. A -1 row id raises IllegalStateException, which the catch turns
                    // into a null result.
                    try {
                        long rowId = db.insert("youtubefeed_entry", "title", values);
                        if (rowId < 0L) {
                            throw new IllegalStateException("could not insert content values: " + values);
                        }
                        result = ContentUris.withAppendedId(YouTubeFeedContract.EntryUris.CONTENT_URI, rowId);
                        db.update("youtubefeed_entry", values, "_id=?", new String[]{String.valueOf(rowId)});
                        assert result != null;
                        getContext().getContentResolver().notifyChange(result, null);
                    } catch (Exception ex) {
                        // No row was inserted, so there is no row URI to return.
                        result = null;
                    }
                } else {
                    // For an existing entry, title, video_id, pubdate and thumb are the visible
                    // fields, and description and last_update the non-visible ones. Any change
                    // rewrites the row with all the new values. Observers are notified only for a
                    // visible change, so a refresh that only moves last_update forward does not
                    // make lists reload. With no change, the row is left alone and its URI is
                    // returned.
                    String entryId = existingItemMap.get("_id");
                    if (entryId != null) {
                        // findEntryByVideoId always fills "_id" when it returns a map. parseLong
                        // turns that text back into the row id.
                        id = Long.parseLong(entryId);
                    } else {
                        id = null;
                    }
                    List<String> keys = Arrays.asList("title", "video_id", "pubdate", "thumb");
                    boolean changeVisibleFields = hasChangedValues(existingItemMap, values, keys);
                    keys = Arrays.asList("description", "last_update");
                    boolean changeNonVisibleFields = hasChangedValues(existingItemMap, values, keys);
                    if (!changeVisibleFields && !changeNonVisibleFields) {
                        result = ContentUris.withAppendedId(YouTubeFeedContract.EntryUris.CONTENT_URI, id);
                    } else {
                        result = ContentUris.withAppendedId(YouTubeFeedContract.EntryUris.CONTENT_URI, id);
                        db.update("youtubefeed_entry", values, "_id=?", new String[]{
                                String.valueOf(id)
                        });
                        assert result != null;
                        if (changeVisibleFields) {
                            getContext().getContentResolver().notifyChange(result, null);
                        }
                    }
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uriMatcher.match(uri) != ENTRIES_ID) {
            throw new IllegalArgumentException("openFile only supported for entry id");
        }
        try {
            return openFileHelper(uri, mode);
        } catch (FileNotFoundException ex) {
            throw new FileNotFoundException();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String defaultOrderBy = null;
        String table_name;
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
                table_name = "youtubefeed_channel";
                qb.setTables(table_name);
                qb.setProjectionMap(channelProjectionMap);
                defaultOrderBy = null;
                break;

            case CHANNELS_ID:
                table_name = "youtubefeed_channel";
                qb.setTables(table_name);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                defaultOrderBy = null;
                break;

            case ENTRIES:
                table_name = "youtubefeed_entry";
                qb.setTables(table_name);
                qb.setProjectionMap(entryProjectionMap);
                defaultOrderBy = "pubdate DESC";
                break;

            case ENTRIES_ID:
                table_name = "youtubefeed_entry";
                qb.setTables(table_name);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                defaultOrderBy = null;
                break;

            case ENTRIES_BY_CHANNEL_ID:
                table_name = "youtubefeed_entry";
                qb.setTables(table_name);
                qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
                qb.setProjectionMap(entryProjectionMap);
                defaultOrderBy = "pubdate DESC";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = defaultOrderBy;
        } else {
            orderBy = sortOrder;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String id;
        switch (uriMatcher.match(uri)) {
            case CHANNELS:
                count = db.update("youtubefeed_channel", values, where, whereArgs);
                break;

            case CHANNELS_ID:
                id = uri.getPathSegments().get(1);
                count = db.update(
                        "youtubefeed_channel",
                        values,
                        "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;

            case ENTRIES:
                count = db.update("youtubefeed_entry", values, where, whereArgs);
                break;

            case ENTRIES_ID:
                id = uri.getPathSegments().get(1);
                count = db
                        .update("youtubefeed_entry",
                                values,
                                "_id="
                                        + id
                                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                                whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }


    /**
     * Opens "youtubefeed.db" at schema version 1. Its constructor prunes entries at once, so the
     * database is opened, and created if needed, while the helper is being built.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {
        Context context;

        DatabaseHelper(Context context) {
            super(context, "youtubefeed.db", null, 1);
            trimOldEntries(context);
            this.context = context;
        }

        // For every channel with more than 200 entries, keeps only the newest 100.
        private void trimOldEntries(Context context) {
            Cursor channels = null;
            Cursor entriesToBeDeleted = null;
            // Only channels with more than 200 entries are pruned, so a channel can grow from 101
            // to 200 entries untouched. Example: a channel with 250 entries loses its 150 oldest
            // by pubdate, and one with 201 loses 101.
            SQLiteDatabase db = getWritableDatabase();
            String channelsQuery = "SELECT * FROM youtubefeed_channel";
            channels = db.rawQuery(channelsQuery, null);
            if (channels != null) {
                if (channels.moveToFirst()) {
                    do {
                        long channelId = channels.getLong(0);
                        SQLiteStatement s = db.compileStatement("SELECT COUNT(*) FROM youtubefeed_entry WHERE channel_id=" + channelId);
                        if (s.simpleQueryForLong() > 200L) {
                            // "LIMIT -1 OFFSET 100" picks every row after the newest 100. Those
                            // rows are read first so that Picasso's cached image for each thumb
                            // URL is dropped before the DELETE removes the same rows. The previous
                            // channel's cursor is closed before it is replaced.
                            String entriesToBeDeletedQuery = "SELECT * FROM youtubefeed_entry WHERE _id in( SELECT _id FROM youtubefeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)";
                            if (entriesToBeDeleted != null) {
                                entriesToBeDeleted.close();
                            }
                            entriesToBeDeleted = db.rawQuery(entriesToBeDeletedQuery, null);
                            if (entriesToBeDeleted.moveToFirst()) {
                                do {
                                    int col = entriesToBeDeleted.getColumnIndex("thumb");
                                    if (col != -1) {
                                        String thumbUrl = entriesToBeDeleted.getString(col);
                                        Picasso picasso = Picasso.with(context);
                                        picasso.invalidate(thumbUrl);
                                    }
                                } while (entriesToBeDeleted.moveToNext());
                            }
                            db.execSQL("DELETE FROM youtubefeed_entry WHERE _id in( SELECT _id FROM youtubefeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");
                        }
                        s.close();
                    } while (channels.moveToNext());
                }
            }
            if (channels != null) channels.close();
            if (entriesToBeDeleted != null) entriesToBeDeleted.close();
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // Channel title and link are each UNIQUE. Entries point to channels only through a
            // plain channel_id column, so deleting a channel does not remove its entries.
            db.execSQL("CREATE TABLE youtubefeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,link TEXT UNIQUE,last_update TEXT);");
            db.execSQL("CREATE TABLE youtubefeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,title TEXT,video_id TEXT,description TEXT,pubdate TEXT,thumb TEXT,has_been_read boolean,last_update TEXT);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // When either version differs from 1, drops both tables, clears Picasso's image cache,
            // and recreates the schema. When both are 1, the data is kept.
            assert newVersion == 1;
            if (newVersion != 1 || oldVersion <= 0 || oldVersion > 1) {
                db.execSQL("DROP TABLE IF EXISTS youtubefeed_channel");
                db.execSQL("DROP TABLE IF EXISTS youtubefeed_entry");
                PicassoTools.clearCache(Picasso.with(context));
                onCreate(db);
            }
        }
    }
}
