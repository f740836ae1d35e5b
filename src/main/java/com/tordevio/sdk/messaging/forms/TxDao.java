/*
 * Maps Tx objects to the 14-column TX table and answers the Conversation-to-transactions
 * relationship lookup. Writing goes through bindValues and loading through readEntity, and after
 * an insert updateKeyAfterInsert sets the id from the rowid. Every entity the base class attaches
 * also gets this DAO's session. _queryConversation_Transactions builds one filtered, ordered query
 * on first use, caches it in a field guarded by this DAO's lock, and reruns a per-thread copy with
 * the given conversation id.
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
 * DAO for table "TX".
*/
public class TxDao extends AbstractDao<Tx, Long> {

    public static final String TABLENAME = "TX";

    /**
     * Properties of entity Tx.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Fourteen properties, ordinals 0 to 13, follow the same order as the CREATE TABLE columns
         * and the readEntity offsets. The bind index is the ordinal plus one: Active is ordinal 12
         * and bind index 13.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property ConversationId = new Property(2, Long.class, "conversationId", false, "CONVERSATION_ID");
        public final static Property FormVersionId = new Property(3, Long.class, "formVersionId", false, "FORM_VERSION_ID");
        public final static Property ContactId = new Property(4, Long.class, "contactId", false, "CONTACT_ID");
        public final static Property DataArchive = new Property(5, String.class, "dataArchive", false, "DATA_ARCHIVE");
        /**
         * The three Date properties are stored as INTEGER epoch milliseconds.
         */
        public final static Property ComposedAt = new Property(6, Date.class, "composedAt", false, "COMPOSED_AT");
        public final static Property ReadAt = new Property(7, Date.class, "readAt", false, "READ_AT");
        public final static Property DeletedAt = new Property(8, Date.class, "deletedAt", false, "DELETED_AT");
        public final static Property Direction = new Property(9, String.class, "direction", false, "DIRECTION");
        public final static Property ResponseFormVersions = new Property(10, String.class, "responseFormVersions", false, "RESPONSE_FORM_VERSIONS");
        public final static Property LoadReference = new Property(11, String.class, "loadReference", false, "LOAD_REFERENCE");
        public final static Property Active = new Property(12, Boolean.class, "active", false, "ACTIVE");
        public final static Property Hash = new Property(13, String.class, "hash", false, "HASH");
    };

    /**
     * Passed to each attached Tx in attachEntity.
     */
    private DaoSession daoSession;

    /**
     * Cached query for the conversation relationship, null until the first lookup.
     */
    private Query<Tx> conversation_TransactionsQuery;

    public TxDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY makes the id the SQLite rowid, which updateKeyAfterInsert
        // depends on; the other columns have no constraints and accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "'TX' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'UUID' TEXT ," +
                "'CONVERSATION_ID' INTEGER ," +
                "'FORM_VERSION_ID' INTEGER ," +
                "'CONTACT_ID' INTEGER ," +
                "'DATA_ARCHIVE' TEXT ," +
                "'COMPOSED_AT' INTEGER ," +
                "'READ_AT' INTEGER ," +
                "'DELETED_AT' INTEGER ," +
                "'DIRECTION' TEXT ," +
                "'RESPONSE_FORM_VERSIONS' TEXT ," +
                "'LOAD_REFERENCE' TEXT ," +
                "'ACTIVE' INTEGER ," +
                "'HASH' TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TX'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Tx entity) {
        // Clears the previous entity's values so that every null field below ends up as SQL NULL.
        stmt.clearBindings();
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getUuid() != null) stmt.bindString(2, entity.getUuid());
        if (entity.getConversationId() != null) stmt.bindLong(3, entity.getConversationId());
        if (entity.getFormVersionId() != null) stmt.bindLong(4, entity.getFormVersionId());
        if (entity.getContactId() != null) stmt.bindLong(5, entity.getContactId());
        if (entity.getDataArchive() != null) stmt.bindString(6, entity.getDataArchive());
        // Each timestamp goes in as milliseconds: a composedAt of 1700 ms binds 1700 at index 7,
        // and a null date leaves the column NULL.
        if (entity.getComposedAt() != null) stmt.bindLong(7, entity.getComposedAt().getTime());
        if (entity.getReadAt() != null) stmt.bindLong(8, entity.getReadAt().getTime());
        if (entity.getDeletedAt() != null) stmt.bindLong(9, entity.getDeletedAt().getTime());
        if (entity.getDirection() != null) stmt.bindString(10, entity.getDirection());
        if (entity.getResponseFormVersions() != null) stmt.bindString(11, entity.getResponseFormVersions());
        if (entity.getLoadReference() != null) stmt.bindString(12, entity.getLoadReference());
        // true binds 1 and false binds 0, and readEntity maps any nonzero value back to true.
        if (entity.getActive() != null) stmt.bindLong(13, entity.getActive() ? 1L: 0L);
        if (entity.getHash() != null) stmt.bindString(14, entity.getHash());
    }

    @Override
    protected void attachEntity(Tx entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first of this table's columns, which begin at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Tx readEntity(Cursor cursor, int offset) {
        Tx entity = new Tx();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Tx entity, int offset) {
        // A NULL column gives a null field. With offset 0 the fields come from columns 0 to 13,
        // and with offset 3 from columns 3 to 16.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setConversationId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setFormVersionId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setContactId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setDataArchive(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setComposedAt(cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)));
        entity.setReadAt(cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)));
        entity.setDeletedAt(cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)));
        entity.setDirection(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setResponseFormVersions(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setLoadReference(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setActive(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setHash(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Tx entity, long rowId) {
        // The insert's rowid is the _id value, so the entity's id now matches its row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Tx entity) {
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
    
    /** Internal query to resolve the "transactions" to-many relationship of Conversation. */
    public List<Tx> _queryConversation_Transactions(Long conversationId) {
        // The lock prevents the query from being built twice, and later calls skip straight to the
        // cached query.
        synchronized (this) {
            if (conversation_TransactionsQuery == null) {
                QueryBuilder<Tx> queryBuilder = queryBuilder();
                // eq(null) reserves parameter 0, which is filled with conversationId below.
                queryBuilder.where(Properties.ConversationId.eq(null));
                // Sorts by the stored milliseconds, so transactions come back oldest first. In
                // SQLite, rows with a NULL COMPOSED_AT sort before all others in ascending order.
                queryBuilder.orderRaw("COMPOSED_AT ASC");
                conversation_TransactionsQuery = queryBuilder.build();
            }
        }
        // Each thread works on its own copy, so setting parameter 0 here does not affect another
        // thread's call in progress.
        Query<Tx> query = conversation_TransactionsQuery.forCurrentThread();
        query.setParameter(0, conversationId);
        return query.list();
    }

}
