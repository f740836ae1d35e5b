/*
 * Maps RoutePreference objects to the twelve-column ROUTE_PREFERENCE SQLite table for the greenDAO
 * base class, which calls these overrides during inserts, updates and loads. The schema is built
 * by createTable and removed by dropTable. bindValues writes the fields into a statement and
 * readEntity reads them back in the same order. The three timestamps are converted to and from
 * epoch milliseconds, and every other column is text apart from the key. updateKeyAfterInsert
 * writes the database-assigned row id back onto the entity, and getKey returns it to identify the
 * row later. The Properties ordinals, the CREATE TABLE order, the bind indexes and the cursor
 * offsets must stay aligned.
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
 * DAO for table "ROUTE_PREFERENCE".
*/
public class RoutePreferenceDao extends AbstractDao<RoutePreference, Long> {

    /**
     * Must match the table name written out in createTable and dropTable.
     */
    public static final String TABLENAME = "ROUTE_PREFERENCE";

    /**
     * Properties of entity RoutePreference.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The constructor arguments are ordinal, Java type, field name, primary-key flag and
         * column name; only Id is flagged as the key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        /**
         * CREATED_AT, UPDATED_AT and DELETED_AT are all nullable Dates stored as INTEGER
         * milliseconds.
         */
        public final static Property CreatedAt = new Property(2, Date.class, "createdAt", false, "CREATED_AT");
        public final static Property UpdatedAt = new Property(3, Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property DeletedAt = new Property(4, Date.class, "deletedAt", false, "DELETED_AT");
        public final static Property LoadReference = new Property(5, String.class, "loadReference", false, "LOAD_REFERENCE");
        public final static Property PreferenceHandle = new Property(6, String.class, "preferenceHandle", false, "PREFERENCE_HANDLE");
        public final static Property AnalysisResult = new Property(7, String.class, "analysisResult", false, "ANALYSIS_RESULT");
        public final static Property RouteDecision = new Property(8, String.class, "routeDecision", false, "ROUTE_DECISION");
        public final static Property Label = new Property(9, String.class, "label", false, "LABEL");
        /**
         * Stored as free TEXT with no link to another table enforced by the schema.
         */
        public final static Property RouteUuid = new Property(10, String.class, "routeUuid", false, "ROUTE_UUID");
        public final static Property Hash = new Property(11, String.class, "hash", false, "HASH");
    };

    public RoutePreferenceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY aliases the SQLite rowid, so an insert with a null id gets a
        // generated key. No other column has a constraint, so every one may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "'ROUTE_PREFERENCE' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'UUID' TEXT ," +
                "'CREATED_AT' INTEGER ," +
                "'UPDATED_AT' INTEGER ," +
                "'DELETED_AT' INTEGER ," +
                "'LOAD_REFERENCE' TEXT ," +
                "'PREFERENCE_HANDLE' TEXT ," +
                "'ANALYSIS_RESULT' TEXT ," +
                "'ROUTE_DECISION' TEXT ," +
                "'LABEL' TEXT ," +
                "'ROUTE_UUID' TEXT ," +
                "'HASH' TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ROUTE_PREFERENCE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RoutePreference entity) {
        // The base class reuses this statement for many entities. Clearing it first makes each
        // null field below bind as NULL instead of the prior entity's value.
        stmt.clearBindings();
        // Bind positions are 1-based, one above the Property ordinal: id goes to 1 and hash goes
        // to 12.
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getUuid() != null) stmt.bindString(2, entity.getUuid());
        // A Date with getTime() 4000 is bound as the long 4000; a null Date leaves its column
        // NULL.
        if (entity.getCreatedAt() != null) stmt.bindLong(3, entity.getCreatedAt().getTime());
        if (entity.getUpdatedAt() != null) stmt.bindLong(4, entity.getUpdatedAt().getTime());
        // Written like the other timestamps; there is no special handling when this is null and
        // the others are set.
        if (entity.getDeletedAt() != null) stmt.bindLong(5, entity.getDeletedAt().getTime());
        if (entity.getLoadReference() != null) stmt.bindString(6, entity.getLoadReference());
        if (entity.getPreferenceHandle() != null) stmt.bindString(7, entity.getPreferenceHandle());
        if (entity.getAnalysisResult() != null) stmt.bindString(8, entity.getAnalysisResult());
        if (entity.getRouteDecision() != null) stmt.bindString(9, entity.getRouteDecision());
        if (entity.getLabel() != null) stmt.bindString(10, entity.getLabel());
        if (entity.getRouteUuid() != null) stmt.bindString(11, entity.getRouteUuid());
        if (entity.getHash() != null) stmt.bindString(12, entity.getHash());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when _id is NULL, so an absent key is not mistaken for 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public RoutePreference readEntity(Cursor cursor, int offset) {
        // Delegates to the three-argument readEntity so both load paths share one mapping.
        RoutePreference entity = new RoutePreference();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, RoutePreference entity, int offset) {
        // Field i comes from column offset + i. With offset 5, for example, ROUTE_UUID is column
        // 15 and HASH is column 16.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // Each timestamp is rebuilt with new Date(millis), so the value stored as 4000 reads back
        // as new Date(4000).
        entity.setCreatedAt(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setUpdatedAt(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setDeletedAt(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        entity.setLoadReference(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPreferenceHandle(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAnalysisResult(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRouteDecision(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLabel(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setRouteUuid(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // As with every column, the NULL check comes before the read, so a missing hash stays null
        // and does not turn into an empty string.
        entity.setHash(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }
    
    @Override
    protected Long updateKeyAfterInsert(RoutePreference entity, long rowId) {
        // Copies the key SQLite assigned on insert onto the entity, so later updates address this
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(RoutePreference entity) {
        // Returns null for a null entity and for one whose id has not been assigned yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that rows of this table may be updated.
        return true;
    }

}
