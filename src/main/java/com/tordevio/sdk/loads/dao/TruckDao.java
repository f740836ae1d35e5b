/*
 * Maps Truck objects to rows of the TRUCK table and back for greenDAO, binding and reading the
 * four columns at the same positions that the Properties ordinals give. Every column may be NULL,
 * so each field is null-checked both when binding and when reading. Besides the usual overrides,
 * unload lets callers drop one cached Truck from the session's identity scope so that a later
 * query builds a fresh object from its row.
 */
package com.tordevio.sdk.loads.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "TRUCK".
*/
public class TruckDao extends AbstractDao<Truck, Long> {

    /**
     * Table name, matching the one used in createTable and dropTable.
     */
    public static final String TABLENAME = "TRUCK";

    /**
     * Properties of entity Truck.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 3 give the cursor offset from the start of this entity's columns, and one
         * more gives the statement bind index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Summary = new Property(2, String.class, "summary", false, "SUMMARY");
        public final static Property LocationStr = new Property(3, String.class, "locationStr", false, "LOCATION_STR");
    };


    public TruckDao(DaoConfig config) {
        super(config);
    }
    
    public TruckDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'TRUCK' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'SUMMARY' TEXT," + // 2: summary
                "'LOCATION_STR' TEXT);"); // 3: locationStr
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists, dropping a table that is not there is not an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRUCK'";
        db.execSQL(sql);
    }

    /**
     * Drops the entity with this key from the identity scope, so the next query builds it afresh
     * from its row. The row itself stays.
     */
    public void unload(Long key) {
        // identityScope is null when the session was built without one, and there is then nothing
        // to drop. A null key is ignored. Objects already handed out keep their old values; only
        // later loads get a new instance.
        if (identityScope != null && key != null) {
            identityScope.remove(key);
        }
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Truck entity) {
        // Clears the previous row's values, so a null field is saved as NULL and not as whatever
        // was bound last.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes start at 1: id at 1, name at 2, summary at 3, locationStr at 4.
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(3, summary);
        }
        String locationStr = entity.getLocationStr();
        if (locationStr != null) {
            stmt.bindString(4, locationStr);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, found at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
 
    /** @inheritdoc */
    @Override
    public Truck readEntity(Cursor cursor, int offset) {
        // Builds a new Truck from one row; any NULL column becomes a null field.
        Truck entity = new Truck( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // summary
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // locationStr
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Truck entity, int offset) {
        // Overwrites every field of an existing instance from the row, in the same column order.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSummary(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLocationStr(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Truck entity, long rowId) {
        // Writes the SQLite rowid back as the id, so a Truck inserted with a null id has its key
        // once the insert returns.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Truck entity) {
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
        // Returns true: Truck has setters for every column, which the in-place readEntity uses.
        return true;
    }
    
}
