/*
 * Maps FormVersion entities to rows of the FORM_VERSION SQLite table for the greenDAO AbstractDao
 * base, through bindValues and readEntity, which share one column order fixed by Properties and
 * createTable. Booleans are stored as 0 or 1, CREATED_AT as epoch milliseconds, and null
 * properties as SQL NULL. Attached entities receive the DaoSession given to the constructor.
 * _queryForm_FormVersions lists the versions that belong to one form, building its query once and
 * sharing it across threads.
 */
package com.tordevio.sdk.messaging.forms;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "FORM_VERSION".
*/
public class FormVersionDao extends AbstractDao<FormVersion, Long> {

    /**
     * Must match the table name used in the createTable and dropTable SQL.
     */
    public static final String TABLENAME = "FORM_VERSION";

    /**
     * Properties of entity FormVersion.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * These ordinals index the cursor from offset in readEntity and, plus one, the statement
         * parameters in bindValues. They must follow the column order in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property FormId = new Property(2, Long.class, "formId", false, "FORM_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property FormsVersion = new Property(4, String.class, "formsVersion", false, "FORMS_VERSION");
        public final static Property VisibilityJavascript = new Property(5, String.class, "visibilityJavascript", false, "VISIBILITY_JAVASCRIPT");
        public final static Property SerializationJavascript = new Property(6, String.class, "serializationJavascript", false, "SERIALIZATION_JAVASCRIPT");
        public final static Property Active = new Property(7, Boolean.class, "active", false, "ACTIVE");
        /**
         * SQLite has no date type, so this column is stored as an INTEGER of milliseconds since
         * the epoch.
         */
        public final static Property CreatedAt = new Property(8, Date.class, "createdAt", false, "CREATED_AT");
        public final static Property Hash = new Property(9, String.class, "hash", false, "HASH");
    };

    /**
     * Kept so attachEntity can hand it to each attached FormVersion.
     */
    private DaoSession daoSession;

    /**
     * Built lazily on the first call to _queryForm_FormVersions and reused after that; the build
     * is guarded by synchronizing on this DAO.
     */
    private Query<FormVersion> form_FormVersionsQuery;

    public FormVersionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'FORM_VERSION' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'UUID' TEXT ," +
                "'FORM_ID' INTEGER ," +
                "'NAME' TEXT ," +
                "'FORMS_VERSION' TEXT ," +
                "'VISIBILITY_JAVASCRIPT' TEXT ," +
                "'SERIALIZATION_JAVASCRIPT' TEXT ," +
                "'ACTIVE' INTEGER ," +
                "'CREATED_AT' INTEGER ," +
                "'HASH' TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FORM_VERSION'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FormVersion entity) {
        // The statement is reused, so earlier bindings are cleared first; a property left unbound
        // below is written as NULL.
        stmt.clearBindings();
        // A null id leaves _id unbound, so SQLite assigns the row id, and updateKeyAfterInsert
        // copies it back.
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getUuid() != null) stmt.bindString(2, entity.getUuid());
        if (entity.getFormId() != null) stmt.bindLong(3, entity.getFormId());
        if (entity.getName() != null) stmt.bindString(4, entity.getName());
        if (entity.getFormsVersion() != null) stmt.bindString(5, entity.getFormsVersion());
        if (entity.getVisibilityJavascript() != null) stmt.bindString(6, entity.getVisibilityJavascript());
        if (entity.getSerializationJavascript() != null) stmt.bindString(7, entity.getSerializationJavascript());
        // true is stored as 1 and false as 0.
        if (entity.getActive() != null) stmt.bindLong(8, entity.getActive() ? 1L: 0L);
        // getTime() gives milliseconds since the epoch, and readEntity rebuilds the Date from that
        // same number, so the value round-trips exactly.
        if (entity.getCreatedAt() != null) stmt.bindLong(9, entity.getCreatedAt().getTime());
        if (entity.getHash() != null) stmt.bindString(10, entity.getHash());
    }

    @Override
    protected void attachEntity(FormVersion entity) {
        // The base class attaches the entity first, and then the entity receives this session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset + 0 is _id; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public FormVersion readEntity(Cursor cursor, int offset) {
        FormVersion entity = new FormVersion();
        // Delegates, so loading a new entity and refreshing an existing one share the same column
        // mapping.
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, FormVersion entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFormId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFormsVersion(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setVisibilityJavascript(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSerializationJavascript(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // Any non-zero stored value reads back as true, and NULL reads back as null.
        entity.setActive(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        // A NULL column gives a null date; otherwise the stored milliseconds become a new Date.
        entity.setCreatedAt(cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)));
        entity.setHash(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    @Override
    protected Long updateKeyAfterInsert(FormVersion entity, long rowId) {
        // '_id' is INTEGER PRIMARY KEY, the SQLite row id, so the row id of the insert is the
        // entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(FormVersion entity) {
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
    
    /** Internal query to resolve the "formVersions" to-many relationship of Form. */
    public List<FormVersion> _queryForm_FormVersions(Long formId) {
        // Only the lazy build is synchronized; after it, each caller works on its own per-thread
        // copy.
        synchronized (this) {
            if (form_FormVersionsQuery == null) {
                QueryBuilder<FormVersion> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder that setParameter(0, ...) fills on each call.
                queryBuilder.where(Properties.FormId.eq(null));
                // No ordering is set, so the list comes back in whatever order SQLite returns, and
                // callers that need an order must sort it.
                form_FormVersionsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance for the calling thread, so setting the
        // parameter next does not race with another thread using the shared query.
        Query<FormVersion> query = form_FormVersionsQuery.forCurrentThread();
        query.setParameter(0, formId);
        return query.list();
    }

}
