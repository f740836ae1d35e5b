/*
 * Maps VideoLibrary entities to the VIDEO_LIBRARY SQLite table for greenDAO. createTable and
 * dropTable manage the schema, and bindValues writes an entity's eight fields into an insert or
 * update statement by column position. The readEntity methods fill an entity from a cursor,
 * starting at a column offset. The column order in createTable, the Properties ordinals and the
 * bind and cursor indexes must all agree; booleans are stored as 0 or 1 and dates as epoch
 * milliseconds.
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
 * DAO for table "VIDEO_LIBRARY".
*/
public class VideoLibraryDao extends AbstractDao<VideoLibrary, Long> {

    public static final String TABLENAME = "VIDEO_LIBRARY";

    /**
     * Properties of entity VideoLibrary.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column's ordinal and must match its position in createTable
         * and readEntity; only Id is the primary key, and it maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property Slug = new Property(2, String.class, "slug", false, "SLUG");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Description = new Property(4, String.class, "description", false, "DESCRIPTION");
        public final static Property Active = new Property(5, Boolean.class, "active", false, "ACTIVE");
        public final static Property CreatedAt = new Property(6, Date.class, "createdAt", false, "CREATED_AT");
        public final static Property Hash = new Property(7, String.class, "hash", false, "HASH");
    };

    /**
     * Kept so that entities attached by this DAO can be handed the session.
     */
    private DaoSession daoSession;

    public VideoLibraryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'VIDEO_LIBRARY' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'UUID' TEXT ," +
                "'SLUG' TEXT ," +
                "'NAME' TEXT ," +
                "'DESCRIPTION' TEXT ," +
                "'ACTIVE' INTEGER ," +
                "'CREATED_AT' INTEGER ," +
                "'HASH' TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'VIDEO_LIBRARY'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, VideoLibrary entity) {
        // The statement is reused across rows, so earlier bindings are cleared first; a null field
        // then stays unbound and is written as SQL NULL.
        stmt.clearBindings();
        // A null id leaves _id NULL, so SQLite assigns the rowid on insert.
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getUuid() != null) stmt.bindString(2, entity.getUuid());
        if (entity.getSlug() != null) stmt.bindString(3, entity.getSlug());
        if (entity.getName() != null) stmt.bindString(4, entity.getName());
        if (entity.getDescription() != null) stmt.bindString(5, entity.getDescription());
        // TRUE binds 1 and FALSE binds 0; readEntity maps any nonzero value back to true.
        if (entity.getActive() != null) stmt.bindLong(6, entity.getActive() ? 1L: 0L);
        // Stored as epoch milliseconds; readEntity rebuilds the Date from the same long.
        if (entity.getCreatedAt() != null) stmt.bindLong(7, entity.getCreatedAt().getTime());
        if (entity.getHash() != null) stmt.bindString(8, entity.getHash());
    }

    @Override
    protected void attachEntity(VideoLibrary entity) {
        super.attachEntity(entity);
        // Gives each entity attached through this DAO the session, so that it can resolve its
        // relations.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns begin, so joined queries can place them after
        // other columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public VideoLibrary readEntity(Cursor cursor, int offset) {
        VideoLibrary entity = new VideoLibrary();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, VideoLibrary entity, int offset) {
        // Each column index is the offset plus the property ordinal, and a SQL NULL becomes a null
        // field.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSlug(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDescription(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setActive(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setCreatedAt(cursor.isNull(offset + 6) ? null : new Date(cursor.getLong(offset + 6)));
        entity.setHash(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    @Override
    protected Long updateKeyAfterInsert(VideoLibrary entity, long rowId) {
        // The SQLite rowid becomes the entity's id, because _id is INTEGER PRIMARY KEY.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(VideoLibrary entity) {
        // A null entity yields a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // Lets update and refresh calls go through this DAO.
        return true;
    }

}
