/*
 * Maps Form entities to rows of the FORM SQLite table for the greenDAO AbstractDao base, which
 * calls these hooks when it inserts, loads and updates rows. bindValues and readEntity share one
 * column order, fixed by Properties and createTable. Booleans are stored as 0 or 1 and null
 * properties as SQL NULL. Each entity the base class attaches is handed the DaoSession given to
 * the constructor.
 */
package com.tordevio.sdk.messaging.forms;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "FORM".
*/
public class FormDao extends AbstractDao<Form, Long> {

    public static final String TABLENAME = "FORM";

    /**
     * Properties of entity Form.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * These ordinals index the cursor from offset in readEntity and, plus one, the statement
         * parameters in bindValues. A new column must go in the same place in both methods and in
         * createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property Code = new Property(2, String.class, "code", false, "CODE");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property CurrentFormVersionId = new Property(4, Long.class, "currentFormVersionId", false, "CURRENT_FORM_VERSION_ID");
        public final static Property DisplayInSendMessageList = new Property(5, Boolean.class, "displayInSendMessageList", false, "DISPLAY_IN_SEND_MESSAGE_LIST");
        public final static Property AllowedMultipleTimes = new Property(6, Boolean.class, "allowedMultipleTimes", false, "ALLOWED_MULTIPLE_TIMES");
        public final static Property Active = new Property(7, Boolean.class, "active", false, "ACTIVE");
        public final static Property Hash = new Property(8, String.class, "hash", false, "HASH");
    };

    /**
     * Kept so attachEntity can pass it to each attached Form; the base class also receives it
     * through super.
     */
    private DaoSession daoSession;

    public FormDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'FORM' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'UUID' TEXT ," +
                "'CODE' TEXT ," +
                "'NAME' TEXT ," +
                "'CURRENT_FORM_VERSION_ID' INTEGER ," +
                "'DISPLAY_IN_SEND_MESSAGE_LIST' INTEGER ," +
                "'ALLOWED_MULTIPLE_TIMES' INTEGER ," +
                "'ACTIVE' INTEGER ," +
                "'HASH' TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw an
        // SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FORM'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Form entity) {
        // The statement is reused, so earlier bindings are cleared first; a property left unbound
        // below is written as NULL.
        stmt.clearBindings();
        // A null id leaves _id unbound, so SQLite assigns the row id, and updateKeyAfterInsert
        // copies it back.
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getUuid() != null) stmt.bindString(2, entity.getUuid());
        if (entity.getCode() != null) stmt.bindString(3, entity.getCode());
        if (entity.getName() != null) stmt.bindString(4, entity.getName());
        if (entity.getCurrentFormVersionId() != null) stmt.bindLong(5, entity.getCurrentFormVersionId());
        // All three flags are stored as 1 for true and 0 for false.
        if (entity.getDisplayInSendMessageList() != null) stmt.bindLong(6, entity.getDisplayInSendMessageList() ? 1L: 0L);
        if (entity.getAllowedMultipleTimes() != null) stmt.bindLong(7, entity.getAllowedMultipleTimes() ? 1L: 0L);
        if (entity.getActive() != null) stmt.bindLong(8, entity.getActive() ? 1L: 0L);
        if (entity.getHash() != null) stmt.bindString(9, entity.getHash());
    }

    @Override
    protected void attachEntity(Form entity) {
        // The base class attaches the entity first, and then the entity receives this session, so
        // every Form attached through this DAO carries it.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset + 0 is _id; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Form readEntity(Cursor cursor, int offset) {
        Form entity = new Form();
        // Delegates, so loading a new entity and refreshing an existing one share the same column
        // mapping.
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Form entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCurrentFormVersionId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        // Any non-zero stored value reads back as true, and NULL reads back as null.
        entity.setDisplayInSendMessageList(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setAllowedMultipleTimes(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setActive(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setHash(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Form entity, long rowId) {
        // '_id' is INTEGER PRIMARY KEY, the SQLite row id, so the row id of the insert is the
        // entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Form entity) {
        // A null entity gives a null key rather than throwing.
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
