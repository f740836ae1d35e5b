/*
 * Stores VideoEvent objects in the VIDEO_EVENT table for AbstractDao. The base class calls
 * bindValues to write a row, readEntity to build an entity from a cursor, and updateKeyAfterInsert
 * to record the assigned rowid. Each event row carries both VIDEO_ID and VIDEO_UUID for its video,
 * and each entity the base class attaches receives this DAO's session.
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
 * DAO for table "VIDEO_EVENT".
*/
public class VideoEventDao extends AbstractDao<VideoEvent, Long> {

    public static final String TABLENAME = "VIDEO_EVENT";

    /**
     * Properties of entity VideoEvent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Eight properties have ordinals 0 to 7 that match the column order and the readEntity
         * offsets, and the bind indices run from 1 to 8.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        /**
         * VideoId and VideoUuid are separate columns, and nothing here keeps them consistent with
         * each other or with VIDEO rows.
         */
        public final static Property VideoId = new Property(2, Long.class, "videoId", false, "VIDEO_ID");
        public final static Property VideoUuid = new Property(3, String.class, "videoUuid", false, "VIDEO_UUID");
        public final static Property VideoEventType = new Property(4, String.class, "videoEventType", false, "VIDEO_EVENT_TYPE");
        public final static Property CreatedAt = new Property(5, Date.class, "createdAt", false, "CREATED_AT");
        public final static Property Active = new Property(6, Boolean.class, "active", false, "ACTIVE");
        public final static Property Hash = new Property(7, String.class, "hash", false, "HASH");
    };

    /**
     * Used only to hand the session to attached entities.
     */
    private DaoSession daoSession;

    public VideoEventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CREATED_AT comes before ACTIVE in this table, unlike in VIDEO, so offsets 5 and 6 differ
        // from that DAO.
        db.execSQL("CREATE TABLE " + constraint + "'VIDEO_EVENT' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'UUID' TEXT ," +
                "'VIDEO_ID' INTEGER ," +
                "'VIDEO_UUID' TEXT ," +
                "'VIDEO_EVENT_TYPE' TEXT ," +
                "'CREATED_AT' INTEGER ," +
                "'ACTIVE' INTEGER ," +
                "'HASH' TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'VIDEO_EVENT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, VideoEvent entity) {
        // Keeps a null field from holding the previous entity's bound value, so unbound columns
        // are stored as NULL.
        stmt.clearBindings();
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getUuid() != null) stmt.bindString(2, entity.getUuid());
        if (entity.getVideoId() != null) stmt.bindLong(3, entity.getVideoId());
        if (entity.getVideoUuid() != null) stmt.bindString(4, entity.getVideoUuid());
        if (entity.getVideoEventType() != null) stmt.bindString(5, entity.getVideoEventType());
        // A Date of 2000 ms binds 2000 at index 6, and a true active flag binds 1 at index 7.
        if (entity.getCreatedAt() != null) stmt.bindLong(6, entity.getCreatedAt().getTime());
        if (entity.getActive() != null) stmt.bindLong(7, entity.getActive() ? 1L: 0L);
        if (entity.getHash() != null) stmt.bindString(8, entity.getHash());
    }

    @Override
    protected void attachEntity(VideoEvent entity) {
        // Runs after the base class's attach step so that the entity holds the session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset points at _id, the first column of this table within the row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public VideoEvent readEntity(Cursor cursor, int offset) {
        VideoEvent entity = new VideoEvent();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, VideoEvent entity, int offset) {
        // Each field reads offset plus its ordinal, so VIDEO_EVENT_TYPE is at offset + 4, and NULL
        // columns give null fields.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setVideoId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setVideoUuid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setVideoEventType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCreatedAt(cursor.isNull(offset + 5) ? null : new Date(cursor.getLong(offset + 5)));
        // Any nonzero ACTIVE value becomes true.
        entity.setActive(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setHash(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    @Override
    protected Long updateKeyAfterInsert(VideoEvent entity, long rowId) {
        // _id is the rowid alias, so the inserted row's id becomes the key used for later updates
        // and deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(VideoEvent entity) {
        // A null entity and an unset id both give a null key.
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
