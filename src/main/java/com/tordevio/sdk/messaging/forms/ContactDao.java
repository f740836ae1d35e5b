/*
 * Converts Contact objects to rows of the CONTACT table and back, for greenDAO's AbstractDao,
 * which runs inserts, loads and updates and calls the hooks overridden here. A property with
 * ordinal n is column n in createTable, statement slot n+1 in bindValues and cursor column
 * offset+n in readEntity, so these three must change together. Booleans are stored as INTEGER 0 or
 * 1.
 */
package com.tordevio.sdk.messaging.forms;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CONTACT".
*/
public class ContactDao extends AbstractDao<Contact, Long> {

    public static final String TABLENAME = "CONTACT";

    /**
     * Properties of entity Contact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property Code = new Property(2, String.class, "code", false, "CODE");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        /**
         * A primitive boolean, so it is never null and its column is NOT NULL, unlike the Boolean
         * Active below.
         */
        public final static Property DisplayWhenSending = new Property(4, boolean.class, "displayWhenSending", false, "DISPLAY_WHEN_SENDING");
        public final static Property Active = new Property(5, Boolean.class, "active", false, "ACTIVE");
        public final static Property Hash = new Property(6, String.class, "hash", false, "HASH");
    };

    public ContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CONTACT' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'UUID' TEXT ," +
                "'CODE' TEXT ," +
                "'NAME' TEXT ," +
                "'DISPLAY_WHEN_SENDING' INTEGER NOT NULL ," +
                "'ACTIVE' INTEGER ," +
                "'HASH' TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTACT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Contact entity) {
        // The statement can be reused for many entities, and null fields below leave their slot
        // unbound, so without clearing a value of the previous entity would be written there;
        // cleared slots bind as NULL.
        stmt.clearBindings();
        // A null id stays NULL, so SQLite picks the INTEGER PRIMARY KEY value on insert.
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getUuid() != null) stmt.bindString(2, entity.getUuid());
        if (entity.getCode() != null) stmt.bindString(3, entity.getCode());
        if (entity.getName() != null) stmt.bindString(4, entity.getName());
        stmt.bindLong(5, entity.getDisplayWhenSending() ? 1L: 0L);
        if (entity.getActive() != null) stmt.bindLong(6, entity.getActive() ? 1L: 0L);
        if (entity.getHash() != null) stmt.bindString(7, entity.getHash());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Contact readEntity(Cursor cursor, int offset) {
        Contact entity = new Contact();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Contact entity, int offset) {
        // isNull is checked first because getLong returns 0 for NULL, and a stored 0 must stay
        // distinct from no value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDisplayWhenSending(cursor.getShort(offset + 4) != 0);
        // Three states: NULL gives null, 0 gives false, any other value gives true.
        entity.setActive(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setHash(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Contact entity, long rowId) {
        // Writes the new rowid into the entity so later updates and deletes by key find its row;
        // inserting with a null id into an empty table sets the id to 1.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Contact entity) {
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
