/*
 * Converts Conversation objects to rows of the CONVERSATION table and back for greenDAO's
 * AbstractDao, with the same layout rule as ContactDao: a property with ordinal n is column n of
 * createTable, slot n+1 in bindValues and cursor column offset+n in readEntity. Unlike ContactDao
 * it keeps the DaoSession that built it and hands it to each Conversation passed to attachEntity.
 * lastTransactionAt is held as a Date in memory and as epoch milliseconds in an INTEGER column.
 */
package com.tordevio.sdk.messaging.forms;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "CONVERSATION".
*/
public class ConversationDao extends AbstractDao<Conversation, Long> {

    public static final String TABLENAME = "CONVERSATION";

    /**
     * Properties of entity Conversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        /**
         * Both transaction ids are plain nullable INTEGER columns; createTable declares no foreign
         * key for them.
         */
        public final static Property FirstTransactionId = new Property(2, Long.class, "firstTransactionId", false, "FIRST_TRANSACTION_ID");
        public final static Property LastTransactionId = new Property(3, Long.class, "lastTransactionId", false, "LAST_TRANSACTION_ID");
        public final static Property LastTransactionAt = new Property(4, Date.class, "lastTransactionAt", false, "LAST_TRANSACTION_AT");
        public final static Property UserAction = new Property(5, boolean.class, "userAction", false, "USER_ACTION");
        public final static Property Active = new Property(6, Boolean.class, "active", false, "ACTIVE");
        public final static Property Hash = new Property(7, String.class, "hash", false, "HASH");
    };

    /**
     * Kept only for attachEntity, so each attached Conversation gets the session that created this
     * DAO.
     */
    private DaoSession daoSession;

    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match Properties ordinals 0 to 7, since binding and reading go by
        // position.
        db.execSQL("CREATE TABLE " + constraint + "'CONVERSATION' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'UUID' TEXT ," +
                "'FIRST_TRANSACTION_ID' INTEGER ," +
                "'LAST_TRANSACTION_ID' INTEGER ," +
                "'LAST_TRANSACTION_AT' INTEGER ," +
                "'USER_ACTION' INTEGER NOT NULL ," +
                "'ACTIVE' INTEGER ," +
                "'HASH' TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONVERSATION'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Conversation entity) {
        // Resets slots left from the previous entity, because the null checks below skip binding
        // and would otherwise keep old values.
        stmt.clearBindings();
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getUuid() != null) stmt.bindString(2, entity.getUuid());
        if (entity.getFirstTransactionId() != null) stmt.bindLong(3, entity.getFirstTransactionId());
        if (entity.getLastTransactionId() != null) stmt.bindLong(4, entity.getLastTransactionId());
        // Date.getTime() gives epoch milliseconds; a Date one second after the epoch is stored as
        // 1000, and a null date leaves the slot NULL.
        if (entity.getLastTransactionAt() != null) stmt.bindLong(5, entity.getLastTransactionAt().getTime());
        // USER_ACTION is NOT NULL, so it is always bound: true as 1, false as 0.
        stmt.bindLong(6, entity.getUserAction() ? 1L: 0L);
        if (entity.getActive() != null) stmt.bindLong(7, entity.getActive() ? 1L: 0L);
        if (entity.getHash() != null) stmt.bindString(8, entity.getHash());
    }

    @Override
    protected void attachEntity(Conversation entity) {
        // Called by AbstractDao when it attaches a Conversation; after the base behaviour, the
        // entity receives this DAO's session through __setDaoSession.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        Conversation entity = new Conversation();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Conversation entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFirstTransactionId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setLastTransactionId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        // A stored 1000 is read back as new Date(1000), the same instant bindValues wrote; NULL
        // stays null.
        entity.setLastTransactionAt(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        entity.setUserAction(cursor.getShort(offset + 5) != 0);
        // NULL gives null, 0 gives false, any other value gives true.
        entity.setActive(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setHash(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Conversation entity, long rowId) {
        // The rowid SQLite assigned becomes the entity's id and the returned key; a rowid of 42
        // makes getId() return 42.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Conversation entity) {
        // A null entity yields a null key rather than a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

}
