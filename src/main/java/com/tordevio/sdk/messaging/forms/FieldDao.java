/*
 * Maps Field entities to rows of the FIELD SQLite table for the greenDAO AbstractDao base, which
 * calls these hooks when it inserts, loads and updates rows. bindValues writes an entity into a
 * prepared statement and readEntity reads it back from a cursor. Both use the column order fixed
 * by Properties and createTable, store booleans as 0 or 1, and turn null properties into SQL NULL.
 * _queryFormVersion_Fields lists the fields of one form version by SORT_ORDER, building its query
 * once and sharing it across threads.
 */
package com.tordevio.sdk.messaging.forms;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "FIELD".
*/
public class FieldDao extends AbstractDao<Field, Long> {

    /**
     * Must match the table name used in the createTable and dropTable SQL.
     */
    public static final String TABLENAME = "FIELD";

    /**
     * Properties of entity Field.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument of each Property is its column ordinal: bindValues binds at ordinal +
         * 1, because statement parameters start at 1, and readEntity reads at offset + ordinal.
         * These must stay in step with the column order in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property FormVersionId = new Property(2, Long.class, "formVersionId", false, "FORM_VERSION_ID");
        public final static Property Code = new Property(3, String.class, "code", false, "CODE");
        public final static Property Label = new Property(4, String.class, "label", false, "LABEL");
        public final static Property FieldTypeCode = new Property(5, String.class, "fieldTypeCode", false, "FIELD_TYPE_CODE");
        public final static Property Metadata = new Property(6, String.class, "metadata", false, "METADATA");
        public final static Property SortOrder = new Property(7, Integer.class, "sortOrder", false, "SORT_ORDER");
        public final static Property Visible = new Property(8, Boolean.class, "visible", false, "VISIBLE");
        public final static Property Required = new Property(9, Boolean.class, "required", false, "REQUIRED");
        public final static Property Hash = new Property(10, String.class, "hash", false, "HASH");
    };

    /**
     * Built lazily on the first call to _queryFormVersion_Fields and reused after that; the build
     * is guarded by synchronizing on this DAO.
     */
    private Query<Field> formVersion_FieldsQuery;

    public FieldDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'FIELD' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'UUID' TEXT ," +
                "'FORM_VERSION_ID' INTEGER ," +
                "'CODE' TEXT ," +
                "'LABEL' TEXT ," +
                "'FIELD_TYPE_CODE' TEXT ," +
                "'METADATA' TEXT ," +
                "'SORT_ORDER' INTEGER ," +
                "'VISIBLE' INTEGER ," +
                "'REQUIRED' INTEGER ," +
                "'HASH' TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FIELD'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Field entity) {
        // The statement is reused, so earlier bindings are cleared first: a property that is null
        // below stays unbound and is written as NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();
        // A null id leaves _id unbound, so SQLite picks the row id on insert, and
        // updateKeyAfterInsert copies it back.
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getUuid() != null) stmt.bindString(2, entity.getUuid());
        if (entity.getFormVersionId() != null) stmt.bindLong(3, entity.getFormVersionId());
        if (entity.getCode() != null) stmt.bindString(4, entity.getCode());
        if (entity.getLabel() != null) stmt.bindString(5, entity.getLabel());
        if (entity.getFieldTypeCode() != null) stmt.bindString(6, entity.getFieldTypeCode());
        if (entity.getMetadata() != null) stmt.bindString(7, entity.getMetadata());
        if (entity.getSortOrder() != null) stmt.bindLong(8, entity.getSortOrder());
        // true is stored as 1 and false as 0; readEntity turns any non-zero value back into true.
        if (entity.getVisible() != null) stmt.bindLong(9, entity.getVisible() ? 1L: 0L);
        if (entity.getRequired() != null) stmt.bindLong(10, entity.getRequired() ? 1L: 0L);
        if (entity.getHash() != null) stmt.bindString(11, entity.getHash());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset + 0 is _id; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Field readEntity(Cursor cursor, int offset) {
        Field entity = new Field();
        // Delegates, so loading a new entity and refreshing an existing one share the same column
        // mapping.
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Field entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFormVersionId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLabel(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFieldTypeCode(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMetadata(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // SORT_ORDER is bound as a long but read back as an int.
        entity.setSortOrder(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setVisible(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setRequired(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setHash(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Field entity, long rowId) {
        // '_id' is declared INTEGER PRIMARY KEY, which in SQLite is the row id, so the row id of
        // the insert becomes the entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Field entity) {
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
    
    /** Internal query to resolve the "fields" to-many relationship of FormVersion. */
    public List<Field> _queryFormVersion_Fields(Long formVersionId) {
        // Only the lazy build is synchronized; after it, each caller works on its own per-thread
        // copy.
        synchronized (this) {
            if (formVersion_FieldsQuery == null) {
                QueryBuilder<Field> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder that setParameter(0, ...) fills on each call.
                queryBuilder.where(Properties.FormVersionId.eq(null));
                // The fields of a version come back ordered by SORT_ORDER, lowest first.
                queryBuilder.orderRaw("SORT_ORDER ASC");
                formVersion_FieldsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance for the calling thread, so setting the
        // parameter next does not race with another thread using the shared query.
        Query<Field> query = formVersion_FieldsQuery.forCurrentThread();
        query.setParameter(0, formVersionId);
        return query.list();
    }

}
