/*
 * Maps NewsItem objects to the fifteen-column NEWS_ITEM SQLite table and answers the lookup of all
 * items that belong to one news feed. The greenDAO base class calls bindValues to turn entity
 * fields into statement parameters, and readEntity to turn cursor rows back into entities, in one
 * shared column order. updateKeyAfterInsert writes the generated row id back onto the entity.
 * _queryNewsFeed_NewsItems builds its filter query on the first call and reuses it afterwards,
 * giving each thread its own copy so that setting the feed id parameter is not shared across
 * threads. The link to a feed is the NEWS_FEED_ID column, which holds a NewsFeed's _id.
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
 * DAO for table "NEWS_ITEM".
*/
public class NewsItemDao extends AbstractDao<NewsItem, Long> {

    /**
     * Must match the table name written out in createTable and dropTable.
     */
    public static final String TABLENAME = "NEWS_ITEM";

    /**
     * Properties of entity NewsItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal equals the column's index in CREATE TABLE and its readEntity offset, and is
         * one less than its bind index in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        /**
         * Holds the _id of the owning NewsFeed row; _queryNewsFeed_NewsItems filters on this
         * column.
         */
        public final static Property NewsFeedId = new Property(2, Long.class, "newsFeedId", false, "NEWS_FEED_ID");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        public final static Property Summary = new Property(4, String.class, "summary", false, "SUMMARY");
        public final static Property Body = new Property(5, String.class, "body", false, "BODY");
        public final static Property MediaType = new Property(6, String.class, "mediaType", false, "MEDIA_TYPE");
        public final static Property ThumbSizeUrl = new Property(7, String.class, "thumbSizeUrl", false, "THUMB_SIZE_URL");
        public final static Property FullSizeUrl = new Property(8, String.class, "fullSizeUrl", false, "FULL_SIZE_URL");
        public final static Property ThumbnailUrl = new Property(9, String.class, "thumbnailUrl", false, "THUMBNAIL_URL");
        public final static Property VideoUrl = new Property(10, String.class, "videoUrl", false, "VIDEO_URL");
        /**
         * The two Date properties are stored as epoch milliseconds in INTEGER columns.
         */
        public final static Property CreatedAt = new Property(11, Date.class, "createdAt", false, "CREATED_AT");
        public final static Property ReadAt = new Property(12, Date.class, "readAt", false, "READ_AT");
        public final static Property Active = new Property(13, Boolean.class, "active", false, "ACTIVE");
        public final static Property Hash = new Property(14, String.class, "hash", false, "HASH");
    };

    /**
     * Built on the first call to _queryNewsFeed_NewsItems and reused after that. It is only
     * created while holding this DAO's lock.
     */
    private Query<NewsItem> newsFeed_NewsItemsQuery;

    public NewsItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NEWS_FEED_ID is a plain INTEGER column with no foreign-key constraint, so the database
        // does not check it against NEWS_FEED rows.
        db.execSQL("CREATE TABLE " + constraint + "'NEWS_ITEM' (" + //
                "'_id' INTEGER PRIMARY KEY ," +
                "'UUID' TEXT ," +
                "'NEWS_FEED_ID' INTEGER ," +
                "'TITLE' TEXT ," +
                "'SUMMARY' TEXT ," +
                "'BODY' TEXT ," +
                "'MEDIA_TYPE' TEXT ," +
                "'THUMB_SIZE_URL' TEXT ," +
                "'FULL_SIZE_URL' TEXT ," +
                "'THUMBNAIL_URL' TEXT ," +
                "'VIDEO_URL' TEXT ," +
                "'CREATED_AT' INTEGER ," +
                "'READ_AT' INTEGER ," +
                "'ACTIVE' INTEGER ," +
                "'HASH' TEXT );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NEWS_ITEM'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, NewsItem entity) {
        // The statement is reused. Clearing it means a null field, such as an absent videoUrl, is
        // written as NULL and not as the last entity's value.
        stmt.clearBindings();
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getUuid() != null) stmt.bindString(2, entity.getUuid());
        // A null feed id leaves the column NULL; the feed lookup matches on an equality test
        // against the given id.
        if (entity.getNewsFeedId() != null) stmt.bindLong(3, entity.getNewsFeedId());
        if (entity.getTitle() != null) stmt.bindString(4, entity.getTitle());
        if (entity.getSummary() != null) stmt.bindString(5, entity.getSummary());
        if (entity.getBody() != null) stmt.bindString(6, entity.getBody());
        if (entity.getMediaType() != null) stmt.bindString(7, entity.getMediaType());
        if (entity.getThumbSizeUrl() != null) stmt.bindString(8, entity.getThumbSizeUrl());
        if (entity.getFullSizeUrl() != null) stmt.bindString(9, entity.getFullSizeUrl());
        if (entity.getThumbnailUrl() != null) stmt.bindString(10, entity.getThumbnailUrl());
        if (entity.getVideoUrl() != null) stmt.bindString(11, entity.getVideoUrl());
        // A Date with getTime() 2000 is stored as 2000.
        if (entity.getCreatedAt() != null) stmt.bindLong(12, entity.getCreatedAt().getTime());
        if (entity.getReadAt() != null) stmt.bindLong(13, entity.getReadAt().getTime());
        // Writes true as 1 and false as 0.
        if (entity.getActive() != null) stmt.bindLong(14, entity.getActive() ? 1L: 0L);
        if (entity.getHash() != null) stmt.bindString(15, entity.getHash());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when _id is NULL, so an absent key is distinct from 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public NewsItem readEntity(Cursor cursor, int offset) {
        // Delegates to the three-argument readEntity so both load paths share one column mapping.
        NewsItem entity = new NewsItem();
        readEntity(cursor, entity, offset);
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, NewsItem entity, int offset) {
        // Field i is read from column offset + i. With offset 7, for example, HASH comes from
        // column 21. Every NULL column leaves its field null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNewsFeedId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSummary(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBody(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMediaType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setThumbSizeUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFullSizeUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setThumbnailUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setVideoUrl(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCreatedAt(cursor.isNull(offset + 11) ? null : new Date(cursor.getLong(offset + 11)));
        entity.setReadAt(cursor.isNull(offset + 12) ? null : new Date(cursor.getLong(offset + 12)));
        // Any nonzero stored value reads as true; only 0 reads as false.
        entity.setActive(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setHash(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
     }
    
    @Override
    protected Long updateKeyAfterInsert(NewsItem entity, long rowId) {
        // Stores the row id SQLite generated on insert, so later updates and getKey refer to that
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(NewsItem entity) {
        // Returns null for a null entity or for one whose id has not been assigned yet.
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
    
    /** Internal query to resolve the "newsItems" to-many relationship of NewsFeed. */
    public List<NewsItem> _queryNewsFeed_NewsItems(Long newsFeedId) {
        // The lock stops two threads that call this first at the same time from each building a
        // query; after that, the lock only guards the null check.
        synchronized (this) {
            if (newsFeed_NewsItemsQuery == null) {
                QueryBuilder<NewsItem> queryBuilder = queryBuilder();
                // eq(null) creates the WHERE clause with a parameter slot at index 0, which each
                // call fills in with setParameter.
                queryBuilder.where(Properties.NewsFeedId.eq(null));
                newsFeed_NewsItemsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns an instance tied to the calling thread, so the setParameter
        // below does not change the query another thread is running.
        Query<NewsItem> query = newsFeed_NewsItemsQuery.forCurrentThread();
        query.setParameter(0, newsFeedId);
        // Returns every NEWS_ITEM row whose NEWS_FEED_ID equals newsFeedId, in no order set by
        // this query, or an empty list when none match.
        return query.list();
    }

}
