/*
 * Maps LineItem objects to and from the LINE_ITEM SQLite table for greenDAO's AbstractDao, which
 * drives its inherited insert, load, update and query calls through the overrides here. Every
 * mapping uses one fixed column layout: _id, key, label, labelType, labelStyle, value, valueType,
 * stringDetails and sortOrder. These are numbered 0 to 8 in Properties, in the CREATE TABLE text
 * and in the cursor reads, and shifted by one in the statement bindings. A column added or moved
 * must change all four places together. The JSON-only fields of LineItem are never read or written
 * here.
 */
package com.tordevio.sdk.loads.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "LINE_ITEM".
*/
public class LineItemDao extends AbstractDao<LineItem, Long> {

    public static final String TABLENAME = "LINE_ITEM";

    /**
     * Properties of entity LineItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal used for cursor offsets; "_id" is the primary
         * key column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Label = new Property(2, String.class, "label", false, "LABEL");
        public final static Property LabelType = new Property(3, String.class, "labelType", false, "LABEL_TYPE");
        public final static Property LabelStyle = new Property(4, String.class, "labelStyle", false, "LABEL_STYLE");
        public final static Property Value = new Property(5, String.class, "value", false, "VALUE");
        public final static Property ValueType = new Property(6, String.class, "valueType", false, "VALUE_TYPE");
        public final static Property StringDetails = new Property(7, String.class, "stringDetails", false, "STRING_DETAILS");
        public final static Property SortOrder = new Property(8, Integer.class, "sortOrder", false, "SORT_ORDER");
    };


    public LineItemDao(DaoConfig config) {
        super(config);
    }
    
    public LineItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'LINE_ITEM'
        // (...), so calling it on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' is INTEGER PRIMARY KEY, so SQLite uses it as the row id and fills it in when a row
        // is inserted with NULL there.
        db.execSQL("CREATE TABLE " + constraint + "'LINE_ITEM' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'KEY' TEXT," + // 1: key
                "'LABEL' TEXT," + // 2: label
                "'LABEL_TYPE' TEXT," + // 3: labelType
                "'LABEL_STYLE' TEXT," + // 4: labelStyle
                "'VALUE' TEXT," + // 5: value
                "'VALUE_TYPE' TEXT," + // 6: valueType
                "'STRING_DETAILS' TEXT," + // 7: stringDetails
                "'SORT_ORDER' INTEGER);"); // 8: sortOrder
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LINE_ITEM'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, LineItem entity) {
        // The statement is reused between entities, so old bindings are cleared first; otherwise a
        // null field would keep the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 unbound, so SQLite assigns a new row id.
            stmt.bindLong(1, id);
        }
        // Bind indexes are one-based, one more than the Property ordinal: key is ordinal 1 and
        // binds at 2, and sortOrder is ordinal 8 and binds at 9.
        bindString(stmt, 2, entity.getKey());
        bindString(stmt, 3, entity.getLabel());
        bindString(stmt, 4, entity.getLabelType());
        bindString(stmt, 5, entity.getLabelStyle());
        bindString(stmt, 6, entity.getValue());
        bindString(stmt, 7, entity.getValueType());
        bindString(stmt, 8, entity.getStringDetails());
        Integer sortOrder = entity.getSortOrder();
        if (sortOrder != null) {
            // The Integer widens to long for binding and is read back with getInt.
            stmt.bindLong(9, sortOrder);
        }
    }

    /** Nullable columns stay unbound, i.e. NULL. */
    private static void bindString(SQLiteStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the key is at offset +
        // 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
 
    /** @inheritdoc */
    @Override
    public LineItem readEntity(Cursor cursor, int offset) {
        // Builds a new entity and keeps nulls for NULL columns; the argument order must match
        // LineItem's full constructor.
        LineItem entity = new LineItem( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // label
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // labelType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // labelStyle
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // value
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // valueType
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // stringDetails
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8) // sortOrder
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LineItem entity, int offset) {
        // Fills an existing entity in place, setting every field, including id, from the same
        // column positions.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLabel(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLabelType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLabelStyle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setValueType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setStringDetails(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSortOrder(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(LineItem entity, long rowId) {
        // Copies SQLite's new row id into the entity so it carries its key after the insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(LineItem entity) {
        // A null entity gives a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
