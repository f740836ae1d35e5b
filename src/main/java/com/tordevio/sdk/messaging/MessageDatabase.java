package com.tordevio.sdk.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A SQLite persistence layer for messages and inboxes.
 *
 * Methods on the MessageDatabase must be  concurrent because of the multiple threads, task
 * executions and activities that make use of the database. Additionally, a single synchronized
 * SQLiteOpenHelper object should be used for all database access so that transaction write 
 * locks are enforced for the entire application.
 */
public class MessageDatabase extends SQLiteOpenHelper {

    /** Used for parsing, formatting dates during serialization. */
    protected final static DateFormat dateFormat;
    /**
     * SimpleDateFormat is not thread-safe, so every use of the shared instance goes through this
     * lock.
     */
    protected final static Object dateFormatLock = new Object();

    static {
        // This format is fixed-width and zero-padded in a single time zone. As a result, stored
        // TEXT dates compare and sort in time order in SQL, which the sync, purge and sort queries
        // rely on. The eight S letters pad milliseconds, so 5 ms is written as 00000005.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSSS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * A null string gives a null date, and a null date gives a null string.
     */
    protected static Date parseDate(String dateString) throws ParseException {
        synchronized (dateFormatLock) {
            return dateString != null ? dateFormat.parse(dateString) : null;
        }
    }

    protected static String formatDate(Date date) {
        synchronized (dateFormatLock) {
            return date != null ? dateFormat.format(date) : null;
        }
    }

    /** This should be changed any time the data model changes. */
    private static final int DATABASE_VERSION = 3;
    private static String DATABASE_NAME = "messages";

    // Table definitions
    private static final String MESSAGES_TABLE_NAME = "messages";
    /**
     * This is the current schema. New installs get it whole from onCreate without running any
     * migration. The date columns hold text produced by formatDate.
     */
    private static final String MESSAGES_TABLE_CREATE =
                 "CREATE TABLE messages ("+
                 " id INTEGER PRIMARY KEY, "+
                 " parent_id TEXT, "+
                 " server_id TEXT, " +
                 "latest_reply_id INTEGER, " +
                 "body TEXT NOT NULL, "+
                 "body_preview TEXT, "+
                 "subject TEXT, "+
                 "sender TEXT, "+
                 "sent_at TEXT, "+
                 "read_at TEXT, "+
                 "deleted_at TEXT, "+
                 "read_synced_at TEXT, "+
                 "deleted_synced_at TEXT, "+
                 "response_type TEXT, "+
                 "response_id TEXT"+
                 ");";

    private static final String INBOXES_TABLE_NAME = "inboxes";
    private static final String INBOXES_TABLE_CREATE =
                 "CREATE TABLE inboxes ("+
                 " id INTEGER PRIMARY KEY, " +
                 " last_sync_at TEXT, "+
                 "last_sync_handle TEXT"+
                 ");";
    
    // Migrations
    private static final String MESSAGES_PARENT_ID_MIGRATION =
            "ALTER TABLE " + MESSAGES_TABLE_NAME + " ADD COLUMN parent_id TEXT;";
    private static final String MESSAGES_LATEST_REPLY_ID_MIGRATION =
            "ALTER TABLE " + MESSAGES_TABLE_NAME + " ADD COLUMN latest_reply_id INTEGER;";
    private static final String MESSAGES_SERVER_ID_INDEX_MIGRATION =
            "CREATE INDEX messages_on_server_id ON " + MESSAGES_TABLE_NAME + " (server_id);";
    private static final String MESSAGES_PARENT_ID_INDEX_MIGRATION =
            "CREATE INDEX messages_on_parent_id ON " + MESSAGES_TABLE_NAME + " (parent_id);";
    private static final String MESSAGES_LATEST_REPLY_ID_INDEX_MIGRATION =
            "CREATE INDEX messages_on_latest_reply_id ON " + MESSAGES_TABLE_NAME +
            " (latest_reply_id);";
    
    private static final String MESSAGES_RESPONSE_TYPE_MIGRATION =
            "ALTER TABLE " + MESSAGES_TABLE_NAME + " ADD COLUMN response_type TEXT;";
    
    private static final String MESSAGES_RESPONSE_ID_MIGRATION =
            "ALTER TABLE " + MESSAGES_TABLE_NAME + " ADD COLUMN response_id TEXT;";


    /**
     * Raising DATABASE_VERSION needs a matching case in onUpgrade. onCreate must always build the
     * latest schema directly.
     */
    MessageDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds the latest schema in one step, including the indexes that upgrades add in case 2.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MESSAGES_TABLE_CREATE);
        db.execSQL(INBOXES_TABLE_CREATE);
        db.execSQL(MESSAGES_SERVER_ID_INDEX_MIGRATION);
        db.execSQL(MESSAGES_PARENT_ID_INDEX_MIGRATION);
        db.execSQL(MESSAGES_LATEST_REPLY_ID_INDEX_MIGRATION);
    }
    
    /**
     * Deletes the database file by name. The result is only logged.
     */
    public void destroy(Context context) {
        boolean deleted = context.deleteDatabase(DATABASE_NAME);
        Log.v("eleos-mob-sdk.messaging", "Deleted database: " + deleted);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("eleos-mob-sdk.messaging", "UPGRADING DB from version " + oldVersion + " to " + 
                newVersion);
        // Cases run from the old version onward by falling through, so each case must hold only
        // the steps to reach the next version, in order. A database already at version 3 matches
        // no case and is left as it is.
        switch (oldVersion) {
        case 1:
            // Rows with a null body get an empty body and are marked deleted now. This hides them
            // from listings and queues them for deletion sync.
            ContentValues values = new ContentValues();
            values.put("deleted_at", formatDate(new Date()));
            values.put("body", "");
            int corrupDeleted = db.update("messages", values, "body is null", null);
            
            //Version 1 lacks the response type and id columns, so they are added here
            //before falling through to the next case statement.
            db.execSQL(MESSAGES_RESPONSE_TYPE_MIGRATION);
            Log.v("eleos-mob-sdk.messaging", "Migrated: " + MESSAGES_RESPONSE_TYPE_MIGRATION);
            db.execSQL(MESSAGES_RESPONSE_ID_MIGRATION);
            Log.v("eleos-mob-sdk.messaging", "Migrated: " + MESSAGES_RESPONSE_ID_MIGRATION);
            Log.i("eleos-mob-sdk.messaging", "Upgraded database: fixed " + corrupDeleted +
                  " messages with null bodies");
            //Case statements without a break will fall through to the next case.
        case 2:
            // Columns are added before the indexes that cover them.
            db.execSQL(MESSAGES_PARENT_ID_MIGRATION);
            Log.v("eleos-mob-sdk.messaging", "Migrated: " + MESSAGES_PARENT_ID_MIGRATION);
            db.execSQL(MESSAGES_LATEST_REPLY_ID_MIGRATION);
            Log.v("eleos-mob-sdk.messaging", "Migrated: " + MESSAGES_LATEST_REPLY_ID_MIGRATION);
            db.execSQL(MESSAGES_SERVER_ID_INDEX_MIGRATION);
            Log.v("eleos-mob-sdk.messaging", "Migrated: " + MESSAGES_SERVER_ID_INDEX_MIGRATION);
            db.execSQL(MESSAGES_PARENT_ID_INDEX_MIGRATION);
            Log.v("eleos-mob-sdk.messaging", "Migrated: " + MESSAGES_PARENT_ID_INDEX_MIGRATION);
            db.execSQL(MESSAGES_LATEST_REPLY_ID_INDEX_MIGRATION);
            Log.v("eleos-mob-sdk.messaging",
                    "Migrated: " + MESSAGES_LATEST_REPLY_ID_INDEX_MIGRATION);
            Log.i("eleos-mob-sdk.messaging", "Upgraded database.");
        }
    }

    /**
     * This method should be considered expensive and used only for display
     * things like titles and icon badges. Others should be used instead for
     * more performant querying and reloading of data.
     */
    public synchronized int getUnreadMessageCount() {
        // Counts only top-level messages, so outgoing "new" rows and replies are excluded. COUNT
        // always yields one row, which is why the result of moveToFirst is not checked.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select count(id) from messages where read_at is null and deleted_at is null and parent_id is null";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int totalUnreadMessages = cursor.getInt(0);
        cursor.close();
        return totalUnreadMessages;
    }

    /**
     * This method should be considered expensive and used only for display
     * things like titles and icon badges. Others should be used instead for
     * more performant querying and reloading of data.
     */
    public synchronized int getMessageCount() {
        // Runs the full listing query with its join, so the count always equals the number of rows
        // allMessagesCursor returns.
        int totalMessages = 0;
        Cursor cursor = allMessagesCursor();
        totalMessages = cursor.getCount();
        cursor.close();
        return totalMessages;
    }

    /**
     * Returns a cursor that lists all top-level and outgoing messages in the
     * table that were not deleted, each with the preview of its latest reply.
     */
    public synchronized Cursor allMessagesCursor() {
        // The _id alias is the row ID column that Android cursor adapters expect, and the caller
        // owns the cursor and must close it. The body column is left out, so messages read from
        // this cursor carry only the preview. reply_body_preview is null when there is no latest
        // reply.
        SQLiteDatabase db = this.getReadableDatabase();
        String allMessages =
              "select m.id _id, "
            + "m.id, "
            + "m.parent_id, m.server_id, m.body_preview, "
            + "m.subject, m.sender, m.sent_at, "
            + "m.read_at, m.deleted_at, "
            + "m.read_synced_at, "
            + "m.deleted_synced_at, "
            + "m.response_type, "
            + "m.response_id, "
            + " m.latest_reply_id, "
            + " r.body_preview as reply_body_preview "
            + "from messages m "
            + "  left join messages r on m.latest_reply_id = r.id "
            + " where m.deleted_at is null "
            + "   and (m.parent_id is null or m.parent_id = 'new') "
            + "order by m.sent_at desc";
        Cursor cursor = db.rawQuery(allMessages, null);
        return cursor;
    }

    /**
     * Message changes that need to be synced with host as signaled by the
     * read_synced_at and deleted_synced_at columns, plus local replies that
     * have not been delivered yet. Reserved for service use.
     * Should not be used by the user interface.
     */
    public synchronized Cursor allMessagesNeedingSyncCursor() {
        // Selects rows whose read or delete mark is newer than their last sync, counting a null
        // synced date as never synced. It also selects rows that have a parent ID but no server
        // ID, including outgoing "new" messages.
        SQLiteDatabase db = this.getReadableDatabase();
        String allMessages =
              "select id _id, id, parent_id, server_id, body_preview, "
              + "body, subject, sender, sent_at, read_at, deleted_at, read_synced_at, "
              + "deleted_synced_at, response_type, response_id from messages "
                + "where (read_at is not null "
                + "       and (read_synced_at is null or read_synced_at < read_at)) "
                + "       or (deleted_at is not null "
                + "           and (deleted_synced_at is null or deleted_synced_at < deleted_at)) "
                + "       or (server_id is null "
                + "           and parent_id is not null);";
                
        Cursor cursor = db.rawQuery(allMessages, null);
        return cursor;
    }

    /**
     * Returns the latest reply of each conversation whose parent message is
     * stored locally.
     */
    public synchronized Cursor latestRepliesAndParents() {
        // The join on a later sibling keeps a reply only when no reply to the same parent has a
        // later sent_at. Two replies that share the latest sent_at both come back. The parent join
        // drops replies whose parent is not stored.
        SQLiteDatabase db = this.getReadableDatabase();
        String allMessages =
              "select m.id _id, "
              + "m.id, "
              + "m.parent_id, m.server_id, m.body_preview, "
              + "m.subject, m.sender, m.sent_at, "
              + "m.read_at, m.deleted_at, "
              + "m.read_synced_at, "
              + "m.deleted_synced_at, "
              + "m.response_type, "
              + "m.response_id "
              + " from messages m "
              + "  left join messages latest "
              + "     on (m.parent_id = latest.parent_id and latest.sent_at > m.sent_at) "
              + "  left join messages parent "
              + "     on m.parent_id = parent.server_id "
              + " where m.parent_id is not null "
              + "  and parent.id is not null "
              + "  and latest.sent_at is null";
                
        Cursor cursor = db.rawQuery(allMessages, null);
        return cursor;
    }


    /**
     * Returns a cursor that lists all replies to the given message, oldest first.
     */
    public synchronized Cursor repliesForMessage(Message message) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select id _id, id, parent_id, server_id, body_preview, "
                + "body, subject, sender, sent_at, read_at, deleted_at, read_synced_at, "
                + "deleted_synced_at, response_type, response_id from messages where parent_id = ? "
                + "order by sent_at asc";
        // Replies are matched on the parent's server ID, not its local ID.
        Cursor cursor = db.rawQuery(query, new String[]{ message.getServerId() });
        return cursor;
    }
    
    /**
     * Links the messages stored in the database. When this method is invoked, it scans
     * the database for any children messages and set the parent's latest_reply_id
     * value to the ID of the latest reply.
     */
    public synchronized void linkReplies() {
        Cursor repliesCursor = latestRepliesAndParents();
        // Rewinds to before the first row so that the loop's moveToNext visits every row.
        repliesCursor.moveToPosition(-1);
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // All links are written in one transaction. Any exception ends it without success, and
            // none of this pass's updates are kept. updateLocalMessage's own transaction nests
            // inside this one, and the synchronized calls re-enter the same lock.
            db.beginTransaction();
            while (repliesCursor.moveToNext()) {
                Message reply = Message.messageFromCursor(repliesCursor);
                Message parent = findMessageByServerId(reply.getParentId());
                parent.setLatestReplyId(reply.getId());
                updateLocalMessage(parent);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("eleos-mob-sdk.messaging", "Couldn't read message from database", e);
        } finally {
            db.endTransaction();
        }
        repliesCursor.close();

    }

    /**
     * Should be used periodically to prevent having an ever-growing database. Deletes any
     * messages which have been marked as deleted and then subsequently deleted on the
     * server.
     * 
     * Deletes any orphaned messages, i.e. replies whose parent message is no longer stored.
     */
    public synchronized int purgeDeletedMessages() {
        // Deleted messages are purged first, so replies whose parent is removed here are caught by
        // the orphan pass in the same call.
        SQLiteDatabase db = this.getWritableDatabase();
        // Delete any messages that were marked to be deleted.
        int purgedDeleted = db.delete(MESSAGES_TABLE_NAME,
                "deleted_at is not null and deleted_synced_at is not null " +
                "and deleted_synced_at >= deleted_at", null);
        // Delete any replies or messages that have no parent.
        int purgedOrphaned = db.delete(MESSAGES_TABLE_NAME,
                "(parent_id is not null and parent_id != 'new') and " +
                "not exists(select id from " + MESSAGES_TABLE_NAME + " as m2 " +
                " where m2.server_id = " + MESSAGES_TABLE_NAME + ".parent_id)", null);
        int purged = purgedOrphaned + purgedDeleted;
        Log.v("eleos-mob-sdk.messaging", "Purged " + purged + " junk messages.");
        return purged;
    }

    /**
     * Returns a single message.
     */
    public synchronized Message findMessageByLocalId(Integer localId) throws ParseException {
        // localId must not be null. Returns null when no row matches.
        Message message = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select * from messages where id = ?";
        Cursor cursor = db.rawQuery(query, new String[]{ localId.toString() });
        try {
            if (cursor.moveToFirst()) {
                message = Message.messageFromCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        return message;
    }

    /**
     * Returns a single message.
     */
    public synchronized Message findMessageByServerId(String serverId) throws ParseException {
        // Only the first matching row is read. Returns null when none matches.
        Message message = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select * from messages where server_id = ?";
        Cursor cursor = db.rawQuery(query, new String[]{ serverId });
        try {
            if (cursor.moveToFirst()) {
                message = Message.messageFromCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        return message;
    }
   
    /**
     * Creates or updates the specified message.
     */
    public synchronized void createOrUpdateMessage(Message message) {
        // Stored rows are matched by server ID, so one is required here. isNew decides between
        // insert and update.
        if (message.getServerId() == null) {
            throw new IllegalArgumentException("Message must have a server ID before being stored.");
        }

        ContentValues values = message.toContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            if (message.isNew()) {
                db.insert(MESSAGES_TABLE_NAME, null, values);
            } else {
                db.update(MESSAGES_TABLE_NAME, values, "server_id = ?",
                        new String[] { message.getServerId() });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Creates an instance of the message in the database.
     */
    public synchronized long createLocalMessage(Message message) {
        // Returns the new row ID, or -1 if SQLite rejected the insert.
        if (message.getServerId() != null) {
            throw new IllegalArgumentException("Message should not already have a server ID.");
        }

        ContentValues values = message.toContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        long id = 0;
        db.beginTransaction();
        try {
            id = db.insert(MESSAGES_TABLE_NAME, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return id;
    }
    
    /**
     * Updates the copy of the message in the database with the properties of the given
     * message. The row is matched by the message's local primary key.
     */
    public synchronized void updateLocalMessage(Message message) {
        ContentValues values = message.toContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // Matching by the local primary key also covers messages that have no server ID.
            db.update(MESSAGES_TABLE_NAME, values, "id = ?",
                    new String[]{ Long.toString(message.getPrimaryKey()) });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Finds or creates an Inbox object. This object persists sync state to the database
     * but should not be used by the application interface. A new, unsaved Inbox is
     * returned when none is stored.
     */
    public synchronized Inbox findOrCreateInbox() {
        // Opens the database writable because an unreadable inbox row is deleted here. Only the
        // first inbox row is read. When none is readable, an unsaved Inbox is returned for
        // createOrUpdateInbox to store.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("select * from inboxes", null);
        Inbox inbox = null;
        try {
            if (c.moveToFirst()) {
                inbox = Inbox.inboxFromCursor(c);
            }
        } catch (ParseException e) {
            // Safely delete bad inboxes, recreate later.
            Log.e("eleos-mob-sdk.messaging", "Invalid inbox, recreating.", e);
            db.delete("inboxes", "", null);
        } finally {
            c.close();
        }
        if (inbox == null) {
            inbox = new Inbox();
        }
        return inbox;
    }

    /**
     * Creates or updates the specified inbox. Inbox objects persist sync state to the
     * database.
     */
    public synchronized void createOrUpdateInbox(Inbox inbox) {
        ContentValues values = inbox.toContentValues();
        Log.v("eleos-mob-sdk.messaging", "Inbox values: " + values);
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            if (inbox.isNew()) {
                long id = db.insert(INBOXES_TABLE_NAME, null, values);
                // A negative ID means the insert failed. Throwing skips setTransactionSuccessful,
                // so nothing is kept and the inbox stays new.
                if (id < 0) {
                    throw new RuntimeException("Unable to insert inbox.");
                }
                // Setting the key makes later calls update this row instead of inserting another.
                inbox.setPrimaryKey((int) id);
            } else {
                db.update(INBOXES_TABLE_NAME, values, "id = ?",
                        new String[]{String.valueOf(inbox.getPrimaryKey())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }    

}
