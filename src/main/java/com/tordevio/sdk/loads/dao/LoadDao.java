/*
 * Maps Load entities to and from the LOAD table. The Properties ordinals fix the column order: a
 * statement's bind index is the ordinal plus one, and cursor reads use the ordinal plus the given
 * offset. An insert binds the values and lets SQLite pick the key when id is null, then writes the
 * new row id back into the entity. A read either builds a new Load or refills an existing one from
 * the same six columns.
 */
package com.tordevio.sdk.loads.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "LOAD".
*/
public class LoadDao extends AbstractDao<Load, Long> {

    public static final String TABLENAME = "LOAD";

    /**
     * Properties of entity Load.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal (0 to 5) must match both the CREATE TABLE column order and the offsets used
         * in readEntity; _id is the primary key column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LoadNumber = new Property(1, String.class, "loadNumber", false, "LOAD_NUMBER");
        public final static Property LastUpdated = new Property(2, java.util.Date.class, "lastUpdated", false, "LAST_UPDATED");
        public final static Property Json = new Property(3, String.class, "json", false, "JSON");
        public final static Property Active = new Property(4, boolean.class, "active", false, "ACTIVE");
        public final static Property SortOrder = new Property(5, int.class, "sortOrder", false, "SORT_ORDER");
    };


    public LoadDao(DaoConfig config) {
        super(config);
    }
    
    public LoadDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An _id declared INTEGER PRIMARY KEY becomes the SQLite rowid, so a row inserted without
        // an id gets the next rowid automatically.
        db.execSQL("CREATE TABLE " + constraint + "'LOAD' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'LOAD_NUMBER' TEXT NOT NULL ," + // 1: loadNumber
                "'LAST_UPDATED' INTEGER NOT NULL ," + // 2: lastUpdated
                "'JSON' TEXT NOT NULL ," + // 3: json
                "'ACTIVE' INTEGER NOT NULL ," + // 4: active
                "'SORT_ORDER' INTEGER NOT NULL );"); // 5: sortOrder
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LOAD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Load entity) {
        // The statement is reused across inserts; without clearing, an id bound for an earlier
        // entity would stay bound when this entity's id is null.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // loadNumber, lastUpdated and json must be non-null to match the NOT NULL columns; a null
        // date fails at getTime.
        stmt.bindString(2, entity.getLoadNumber());
        // Stored as epoch milliseconds: a Date of 1500 ms is written as 1500 and read back as new
        // Date(1500).
        stmt.bindLong(3, entity.getLastUpdated().getTime());
        stmt.bindString(4, entity.getJson());
        // Booleans are stored as 1 or 0; readEntity treats any non-zero value as true.
        stmt.bindLong(5, entity.getActive() ? 1L: 0L);
        stmt.bindLong(6, entity.getSortOrder());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
 
    /** @inheritdoc */
    @Override
    public Load readEntity(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, which is non-zero when
        // these columns follow others in a joined query.
        Load entity = new Load( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // loadNumber
            new java.util.Date(cursor.getLong(offset + 2)), // lastUpdated
            cursor.getString(offset + 3), // json
            cursor.getShort(offset + 4) != 0, // active
            cursor.getInt(offset + 5) // sortOrder
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Load entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLoadNumber(cursor.getString(offset + 1));
        entity.setLastUpdated(new java.util.Date(cursor.getLong(offset + 2)));
        entity.setJson(cursor.getString(offset + 3));
        entity.setActive(cursor.getShort(offset + 4) != 0);
        entity.setSortOrder(cursor.getInt(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Load entity, long rowId) {
        // Copies the rowid that SQLite assigned into the entity, so later updates and deletes can
        // find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Load entity) {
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
