/*
 * Stores NewsFeed objects in the NEWS_FEED SQLite table and, unlike a plain mapping, hands each
 * attached entity the DaoSession given to the constructor. The greenDAO base class calls
 * bindValues to write the seven fields into insert and update statements, and readEntity to
 * rebuild entities from cursor rows. updateKeyAfterInsert puts the generated row id on the entity,
 * and attachEntity then gives that entity the session. createTable and dropTable create and remove
 * the schema, whose column order the Properties ordinals and bind and read indexes must follow.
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
 * DAO for table "NEWS_FEED".
*/
public class NewsFeedDao extends AbstractDao<NewsFeed, Long> {

    /**
     * The literal table name in createTable and dropTable must agree with this constant.
     */
    public static final String TABLENAME = "NEWS_FEED";

    /**
     * Properties of entity NewsFeed.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set to true maps the id field to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property Slug = new Property(2, String.class, "slug", false, "SLUG");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        /**
         * A nullable Boolean, stored in the INTEGER column ACTIVE as 1 or 0.
         */
        public final static Property Active = new Property(4, Boolean.class, "active", false, "ACTIVE");
        public final static Property CreatedAt = new Property(5, Date.class, "createdAt", false, "CREATED_AT");
        public final static Property Hash = new Property(6, String.class, "hash", false, "HASH");
    };

    /**
     * Kept so that attachEntity can give the same session to every NewsFeed the base class
     * attaches.
     */
    private DaoSession daoSession;

    public NewsFeedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY aliases the SQLite rowid, so an entity inserted with a null id
        // receives a generated key.
        db.execSQL("CREATE TABLE " + constraint + "'NEWS_FEED' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'UUID' TEXT ," +
                "'SLUG' TEXT ," +
                "'NAME' TEXT ," +
                "'ACTIVE' INTEGER ," +
                "'CREATED_AT' INTEGER ," +
                "'HASH' TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NEWS_FEED'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, NewsFeed entity) {
        // Resets all parameters so that null fields below are written as NULL, not as the previous
        // entity's values on this reused statement.
        stmt.clearBindings();
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getUuid() != null) stmt.bindString(2, entity.getUuid());
        if (entity.getSlug() != null) stmt.bindString(3, entity.getSlug());
        if (entity.getName() != null) stmt.bindString(4, entity.getName());
        // Writes true as 1 and false as 0.
        if (entity.getActive() != null) stmt.bindLong(5, entity.getActive() ? 1L: 0L);
        // Stored as epoch milliseconds taken from getTime().
        if (entity.getCreatedAt() != null) stmt.bindLong(6, entity.getCreatedAt().getTime());
        if (entity.getHash() != null) stmt.bindString(7, entity.getHash());
    }

    @Override
    protected void attachEntity(NewsFeed entity) {
        // The base class's attach bookkeeping runs first. Then the entity receives the session
        // stored by the constructor.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when _id is NULL; otherwise returns the long key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public NewsFeed readEntity(Cursor cursor, int offset) {
        NewsFeed entity = new NewsFeed();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, NewsFeed entity, int offset) {
        // Field i comes from column offset + i, so with offset 2 HASH is read from column 8. A
        // NULL column leaves the field null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSlug(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Any nonzero stored value reads back as true; only 0 reads as false.
        entity.setActive(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setCreatedAt(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
        entity.setHash(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    @Override
    protected Long updateKeyAfterInsert(NewsFeed entity, long rowId) {
        // Copies the key SQLite generated on insert into the entity, so it can later be updated
        // and found by getKey.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(NewsFeed entity) {
        // Returns null for a null entity, and for one not yet inserted, whose id is null.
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
