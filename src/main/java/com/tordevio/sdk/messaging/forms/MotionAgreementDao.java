/*
 * Maps MotionAgreement objects to rows of the MOTION_AGREEMENT SQLite table through the greenDAO
 * base class, which drives inserts, updates and loads by calling the hooks overridden here.
 * createTable and dropTable manage the schema. bindValues writes an entity's seven fields into a
 * prepared statement, and readEntity reads them back from a cursor in the same column order. After
 * an insert, updateKeyAfterInsert copies the new row id into the entity so that getKey and later
 * updates can find that row. The Properties ordinals, the CREATE TABLE column order, the 1-based
 * bind indexes and the cursor offsets must all stay in step.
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
 * DAO for table "MOTION_AGREEMENT".
*/
public class MotionAgreementDao extends AbstractDao<MotionAgreement, Long> {

    /**
     * The same name is written out in createTable and dropTable, so a rename has to change all
     * three places.
     */
    public static final String TABLENAME = "MOTION_AGREEMENT";

    /**
     * Properties of entity MotionAgreement.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The arguments are ordinal, Java type, field name, primary-key flag and column name; only
         * Id passes true, which marks _id as the key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property AgreedAt = new Property(2, Date.class, "agreedAt", false, "AGREED_AT");
        public final static Property AgreementText = new Property(3, String.class, "agreementText", false, "AGREEMENT_TEXT");
        public final static Property ClearedAt = new Property(4, Date.class, "clearedAt", false, "CLEARED_AT");
        public final static Property Active = new Property(5, Boolean.class, "active", false, "ACTIVE");
        public final static Property Hash = new Property(6, String.class, "hash", false, "HASH");
    };

    public MotionAgreementDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring _id as INTEGER PRIMARY KEY makes it SQLite's rowid alias, so a row inserted
        // with a null id is given a fresh one. Both dates and the boolean are stored as INTEGER.
        db.execSQL("CREATE TABLE " + constraint + "'MOTION_AGREEMENT' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'UUID' TEXT ," +
                "'AGREED_AT' INTEGER ," +
                "'AGREEMENT_TEXT' TEXT ," +
                "'CLEARED_AT' INTEGER ," +
                "'ACTIVE' INTEGER ," +
                "'HASH' TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MOTION_AGREEMENT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MotionAgreement entity) {
        // The statement is reused from one entity to the next. Clearing it first means any field
        // that is null here is written as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getUuid() != null) stmt.bindString(2, entity.getUuid());
        // Dates are stored as epoch milliseconds: a Date whose getTime() is 1000 is stored as 1000
        // and read back as new Date(1000).
        if (entity.getAgreedAt() != null) stmt.bindLong(3, entity.getAgreedAt().getTime());
        if (entity.getAgreementText() != null) stmt.bindString(4, entity.getAgreementText());
        if (entity.getClearedAt() != null) stmt.bindLong(5, entity.getClearedAt().getTime());
        // Stores true as 1 and false as 0; a null Boolean leaves the column NULL.
        if (entity.getActive() != null) stmt.bindLong(6, entity.getActive() ? 1L: 0L);
        if (entity.getHash() != null) stmt.bindString(7, entity.getHash());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when _id is NULL. The offset shifts every column when this entity's columns
        // do not start at cursor column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public MotionAgreement readEntity(Cursor cursor, int offset) {
        MotionAgreement entity = new MotionAgreement();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MotionAgreement entity, int offset) {
        // Field i is read from cursor column offset + i, so with offset 3 HASH comes from column
        // 9. NULL columns become null fields, not 0 or an empty string.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAgreedAt(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setAgreementText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setClearedAt(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        // Any nonzero stored value reads as true, so both 1 and 2 give true; only 0 gives false.
        entity.setActive(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setHash(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    @Override
    protected Long updateKeyAfterInsert(MotionAgreement entity, long rowId) {
        // rowId is the id SQLite assigned to the new row. Writing it back lets later updates and
        // getKey address that same row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MotionAgreement entity) {
        // Returns null for a null entity, and also for an entity that has not been inserted yet,
        // because its id is still null.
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
