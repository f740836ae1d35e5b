package com.tordevio.sdk.messaging.forms;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "TODO_COMPLETION".
*/
public class TodoCompletionDao extends AbstractDao<TodoCompletion, Long> {

    public static final String TABLENAME = "TODO_COMPLETION";

    /**
     * Properties of entity TodoCompletion.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 4 follow the column order of createTable and the readEntity offsets, and
         * bind indices are one higher.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property ClientHandle = new Property(2, String.class, "clientHandle", false, "CLIENT_HANDLE");
        public final static Property CompletedAt = new Property(3, Date.class, "completedAt", false, "COMPLETED_AT");
        public final static Property Hash = new Property(4, String.class, "hash", false, "HASH");
    };

    public TodoCompletionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when ifNotExists is true; without it, execSQL throws if the
        // table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'TODO_COMPLETION' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'UUID' TEXT ," +
                "'CLIENT_HANDLE' TEXT ," +
                "'COMPLETED_AT' INTEGER ," +
                "'HASH' TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TODO_COMPLETION'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TodoCompletion entity) {
        // Resets earlier bindings so that a null field below leaves its column NULL instead of
        // holding a stale value.
        stmt.clearBindings();
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getUuid() != null) stmt.bindString(2, entity.getUuid());
        if (entity.getClientHandle() != null) stmt.bindString(3, entity.getClientHandle());
        // COMPLETED_AT is an INTEGER of epoch milliseconds taken from Date.getTime.
        if (entity.getCompletedAt() != null) stmt.bindLong(4, entity.getCompletedAt().getTime());
        if (entity.getHash() != null) stmt.bindString(5, entity.getHash());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TodoCompletion readEntity(Cursor cursor, int offset) {
        TodoCompletion entity = new TodoCompletion();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TodoCompletion entity, int offset) {
        // Offsets are relative: with offset 5, _id is read from column 5 and HASH from column 9. A
        // NULL column yields a null field, never 0 or an empty string.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setClientHandle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCompletedAt(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setHash(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    @Override
    protected Long updateKeyAfterInsert(TodoCompletion entity, long rowId) {
        // The rowid from the insert becomes the entity's id, since _id is the rowid alias.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TodoCompletion entity) {
        // Returns null for a null entity or for one whose id is unset.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // Reports to the base class that stored entities of this type may be updated.
        return true;
    }

}
