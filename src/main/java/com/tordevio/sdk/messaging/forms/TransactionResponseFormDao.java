/*
 * Persists TransactionResponseForm rows, each pairing a TX_ID with a FORM_VERSION_ID, and loads
 * the list that belongs to one Tx. Entities attached by the base class receive this DAO's session.
 * _queryTx_TransactionResponseForms builds a filtered query once, caches it, and reuses it with a
 * new parameter on each call.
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
 * DAO for table "TRANSACTION_RESPONSE_FORM".
*/
public class TransactionResponseFormDao extends AbstractDao<TransactionResponseForm, Long> {

    public static final String TABLENAME = "TRANSACTION_RESPONSE_FORM";

    /**
     * Properties of entity TransactionResponseForm.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The three INTEGER columns appear in this order, so ordinal n is cursor offset n and bind
         * index n plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TxId = new Property(1, Long.class, "txId", false, "TX_ID");
        public final static Property FormVersionId = new Property(2, Long.class, "formVersionId", false, "FORM_VERSION_ID");
    };

    /**
     * Kept so that attachEntity can give each entity the session.
     */
    private DaoSession daoSession;

    /**
     * Built lazily on the first relationship lookup and reused afterwards, and guarded by this
     * DAO's monitor.
     */
    private Query<TransactionResponseForm> tx_TransactionResponseFormsQuery;

    public TransactionResponseFormDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TX_ID and FORM_VERSION_ID are plain INTEGER columns with no REFERENCES clause, so the
        // database itself does not tie them to other tables.
        db.execSQL("CREATE TABLE " + constraint + "'TRANSACTION_RESPONSE_FORM' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'TX_ID' INTEGER ," +
                "'FORM_VERSION_ID' INTEGER );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRANSACTION_RESPONSE_FORM'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TransactionResponseForm entity) {
        // Clearing keeps unset ids from inheriting the values of the previously bound entity, and
        // a null id stays SQL NULL.
        stmt.clearBindings();
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getTxId() != null) stmt.bindLong(2, entity.getTxId());
        if (entity.getFormVersionId() != null) stmt.bindLong(3, entity.getFormVersionId());
    }

    /**
     * Runs for entities the base class attaches, after its own bookkeeping, so those entities
     * carry the session this DAO belongs to.
     */
    @Override
    protected void attachEntity(TransactionResponseForm entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TransactionResponseForm readEntity(Cursor cursor, int offset) {
        TransactionResponseForm entity = new TransactionResponseForm();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TransactionResponseForm entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTxId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setFormVersionId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    @Override
    protected Long updateKeyAfterInsert(TransactionResponseForm entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TransactionResponseForm entity) {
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
    
    /** Internal query to resolve the "transactionResponseForms" to-many relationship of Tx. */
    public List<TransactionResponseForm> _queryTx_TransactionResponseForms(Long txId) {
        // Only the first caller builds the query, and the lock keeps two threads from building and
        // storing separate copies.
        synchronized (this) {
            if (tx_TransactionResponseFormsQuery == null) {
                QueryBuilder<TransactionResponseForm> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0 for the TX_ID value; the real id is set on
                // each call.
                queryBuilder.where(Properties.TxId.eq(null));
                tx_TransactionResponseFormsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance, so setting the parameter does not
        // disturb a concurrent call. With txId 42 the list holds every row whose TX_ID is 42, in
        // no stated order.
        Query<TransactionResponseForm> query = tx_TransactionResponseFormsQuery.forCurrentThread();
        query.setParameter(0, txId);
        return query.list();
    }

}
