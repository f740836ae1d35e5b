package com.tordevio.sdk.loads.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "TODO".
*/
public class TodoDao extends AbstractDao<Todo, Long> {

    /**
     * Table name, matching the one used in createTable and dropTable.
     */
    public static final String TABLENAME = "TODO";

    /**
     * Properties of entity Todo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first constructor argument is the column position, so Id at 0 is read at cursor
         * offset+0 and bound at index 1; true marks it as the primary key, and "_id" is the SQL
         * column name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Handle = new Property(1, String.class, "handle", false, "HANDLE");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Description = new Property(4, String.class, "description", false, "DESCRIPTION");
        public final static Property DueDate = new Property(5, java.util.Date.class, "dueDate", false, "DUE_DATE");
        public final static Property CompletedAt = new Property(6, java.util.Date.class, "completedAt", false, "COMPLETED_AT");
        public final static Property PropertiesStr = new Property(7, String.class, "propertiesStr", false, "PROPERTIES_STR");
    };


    public TodoDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session form lets the library link this DAO to the other DAOs of the same session.
     */
    public TodoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, creating a table that is already there does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // HANDLE is the only NOT NULL column; both dates are INTEGER because they are stored as
        // epoch milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "'TODO' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'HANDLE' TEXT NOT NULL ," + // 1: handle
                "'TYPE' TEXT," + // 2: type
                "'NAME' TEXT," + // 3: name
                "'DESCRIPTION' TEXT," + // 4: description
                "'DUE_DATE' INTEGER," + // 5: dueDate
                "'COMPLETED_AT' INTEGER," + // 6: completedAt
                "'PROPERTIES_STR' TEXT);"); // 7: propertiesStr
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists, dropping a table that is not there is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TODO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Todo entity) {
        // The statement is reused from row to row, so a value bound for the last row would stay in
        // any slot left unbound here; clearing first makes every skipped null field a SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement indexes start at 1, one above the Property ordinal: id (ordinal 0) goes to
            // index 1, and propertiesStr (ordinal 7) goes to index 8.
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getHandle());
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(5, description);
        }
        java.util.Date dueDate = entity.getDueDate();
        if (dueDate != null) {
            // Date.getTime gives milliseconds since the epoch; a due date 1500 ms after the epoch
            // is stored as 1500, and readEntity turns it back into the same Date.
            stmt.bindLong(6, dueDate.getTime());
        }
        java.util.Date completedAt = entity.getCompletedAt();
        if (completedAt != null) {
            stmt.bindLong(7, completedAt.getTime());
        }
        String propertiesStr = entity.getPropertiesStr();
        if (propertiesStr != null) {
            stmt.bindString(8, propertiesStr);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so other columns may come
        // before them in a query; _id is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
 
    /** @inheritdoc */
    @Override
    public Todo readEntity(Cursor cursor, int offset) {
        Todo entity = new Todo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // handle
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // description
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // dueDate
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // completedAt
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // propertiesStr
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Todo entity, int offset) {
        // Refreshes an existing instance in place, column by column, in the same order as the
        // constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHandle(cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDescription(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDueDate(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setCompletedAt(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setPropertiesStr(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Todo entity, long rowId) {
        // Stores the rowid SQLite assigned in the entity, so the id is set once insert returns; an
        // _id INTEGER PRIMARY KEY column is SQLite's rowid.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Todo entity) {
        // Gives null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
