/*
 * Reads and writes Video objects in the VIDEO table and resolves the VideoLibrary-to-videos
 * relationship. The base class calls bindValues to store an entity, readEntity to rebuild one from
 * a cursor, and updateKeyAfterInsert to take the rowid as the id, while attachEntity passes this
 * DAO's session to each attached entity. _queryVideoLibrary_Videos lazily builds and caches one
 * query filtered on VIDEO_LIBRARY_ID and runs a per-thread copy of it on each call.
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
 * DAO for table "VIDEO".
*/
public class VideoDao extends AbstractDao<Video, Long> {

    public static final String TABLENAME = "VIDEO";

    /**
     * Properties of entity Video.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Twelve properties have ordinals 0 to 11 that match the column order and the readEntity
         * offsets, and each bind index is one more.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property VideoLibraryId = new Property(2, Long.class, "videoLibraryId", false, "VIDEO_LIBRARY_ID");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        public final static Property ThumbnailUrl = new Property(4, String.class, "thumbnailUrl", false, "THUMBNAIL_URL");
        public final static Property VideoUrl = new Property(5, String.class, "videoUrl", false, "VIDEO_URL");
        public final static Property MediaType = new Property(6, String.class, "mediaType", false, "MEDIA_TYPE");
        /**
         * Progress is a Float stored in a REAL column, and Sort is an Integer stored as INTEGER.
         */
        public final static Property Progress = new Property(7, Float.class, "progress", false, "PROGRESS");
        public final static Property Sort = new Property(8, Integer.class, "sort", false, "SORT");
        public final static Property Active = new Property(9, Boolean.class, "active", false, "ACTIVE");
        public final static Property CreatedAt = new Property(10, Date.class, "createdAt", false, "CREATED_AT");
        public final static Property Hash = new Property(11, String.class, "hash", false, "HASH");
    };

    private DaoSession daoSession;

    /**
     * Null until the first relationship lookup, then reused; it is only built inside synchronized
     * (this).
     */
    private Query<Video> videoLibrary_VideosQuery;

    public VideoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, the rowid alias, and every other column may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "'VIDEO' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'UUID' TEXT ," +
                "'VIDEO_LIBRARY_ID' INTEGER ," +
                "'TITLE' TEXT ," +
                "'THUMBNAIL_URL' TEXT ," +
                "'VIDEO_URL' TEXT ," +
                "'MEDIA_TYPE' TEXT ," +
                "'PROGRESS' REAL ," +
                "'SORT' INTEGER ," +
                "'ACTIVE' INTEGER ," +
                "'CREATED_AT' INTEGER ," +
                "'HASH' TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'VIDEO'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Video entity) {
        // Starts from no bindings, so any null field below is stored as NULL.
        stmt.clearBindings();
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getUuid() != null) stmt.bindString(2, entity.getUuid());
        if (entity.getVideoLibraryId() != null) stmt.bindLong(3, entity.getVideoLibraryId());
        if (entity.getTitle() != null) stmt.bindString(4, entity.getTitle());
        if (entity.getThumbnailUrl() != null) stmt.bindString(5, entity.getThumbnailUrl());
        if (entity.getVideoUrl() != null) stmt.bindString(6, entity.getVideoUrl());
        if (entity.getMediaType() != null) stmt.bindString(7, entity.getMediaType());
        // The Float widens to double for binding and readEntity narrows it back with getFloat, so
        // the stored REAL holds the float's exact value.
        if (entity.getProgress() != null) stmt.bindDouble(8, entity.getProgress());
        // The Integer binds as a long, and readEntity reads it back with getInt.
        if (entity.getSort() != null) stmt.bindLong(9, entity.getSort());
        // true is stored as 1 and false as 0.
        if (entity.getActive() != null) stmt.bindLong(10, entity.getActive() ? 1L: 0L);
        // Stored as milliseconds since the epoch.
        if (entity.getCreatedAt() != null) stmt.bindLong(11, entity.getCreatedAt().getTime());
        if (entity.getHash() != null) stmt.bindString(12, entity.getHash());
    }

    @Override
    protected void attachEntity(Video entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Video readEntity(Cursor cursor, int offset) {
        Video entity = new Video();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Video entity, int offset) {
        // With offset 0, PROGRESS is column 7 and SORT is column 8, and each NULL column yields a
        // null field rather than 0.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setVideoLibraryId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setThumbnailUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setVideoUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMediaType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setProgress(cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7));
        entity.setSort(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        // Any nonzero ACTIVE value counts as true.
        entity.setActive(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setCreatedAt(cursor.isNull(offset + 10) ? null : new Date(cursor.getLong(offset + 10)));
        entity.setHash(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Video entity, long rowId) {
        // Because _id is the rowid alias, the returned rowid is the entity's key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Video entity) {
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
    
    /** Internal query to resolve the "videos" to-many relationship of VideoLibrary. */
    public List<Video> _queryVideoLibrary_Videos(Long videoLibraryId) {
        // Ensures the query is built and stored once, even when several threads call at the same
        // time.
        synchronized (this) {
            if (videoLibrary_VideosQuery == null) {
                QueryBuilder<Video> queryBuilder = queryBuilder();
                // eq(null) produces VIDEO_LIBRARY_ID = ? with parameter 0 set on each call. There
                // is no ORDER BY, so the list has no guaranteed order and SORT is not applied.
                queryBuilder.where(Properties.VideoLibraryId.eq(null));
                videoLibrary_VideosQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own copy, so setting the parameter cannot change another thread's
        // query. With videoLibraryId 7 the result holds every row whose VIDEO_LIBRARY_ID is 7.
        Query<Video> query = videoLibrary_VideosQuery.forCurrentThread();
        query.setParameter(0, videoLibraryId);
        return query.list();
    }

}
