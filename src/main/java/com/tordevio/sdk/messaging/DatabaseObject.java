/*
 * Keeps an object's data as a map from property names to values, and converts it between a
 * database Cursor, ContentValues and a Parcel. Subclasses override getColumnNames,
 * getPropertyNames and getPropertyTypes with three arrays that line up by index, and the three map
 * helpers pair them by position for every conversion. Setters record changed properties so that
 * toContentValues sends only those for an existing row. A missing id marks the object as new, and
 * then every property is sent. Parceling writes and reads properties in getPropertyNames order, so
 * both sides must use the same subclass.
 */
package com.tordevio.sdk.messaging;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseObject implements Parcelable {

  public enum PropertyType {
    STRING, INTEGER, DATE
  }

  /**
   * Filled only by setValueForProperty; loading from a cursor or a parcel never adds to it, so an
   * object read back writes only the columns changed after loading.
   */
  protected Set<String> dirtyProperties = new HashSet<String>();
  protected Map<String, Object> values = new HashMap<String, Object>();

  DatabaseObject() {
  }

  /**
   * Reads the properties in the same order writeToParcel wrote them. getPropertyNames here runs
   * the subclass override before any subclass fields are set, so those arrays must not depend on
   * subclass fields. The dirty set is not parcelled, so it starts out empty.
   */
  protected DatabaseObject(Parcel in) {
    List<String> propertyNames = Arrays.asList(getPropertyNames());
    Map<String, PropertyType> types = propertiesToTypes();

    for (String name : propertyNames) {
      unparcelProperty(name, types.get(name), in);
    }
  }

  protected void markDirty(String prop) {
    dirtyProperties.add(prop);
  }

  protected void setValueForProperty(String prop, Object value) {
    values.put(prop, value);
    markDirty(prop);
  }

  /**
   * Does not mark id dirty, so setting it alone adds nothing to toContentValues for an existing
   * object.
   */
  protected void setPrimaryKey(int id) {
    this.values.put("id", id);
  }

  /**
   * The Integer id is unboxed to long, so a new object with no id cannot be read this way; check
   * isNew first.
   */
  protected long getPrimaryKey() {
    return integerValueForProperty("id");
  }

  protected Object valueForProperty(String prop) {
    return values.get(prop);
  }

  /**
   * Like the date and integer getters below, this returns null both when the property is unset and
   * when it holds a value of another type.
   */
  protected String stringValueForProperty(String prop) {
    Object obj = valueForProperty(prop);

    if (obj instanceof String) {
      return (String) obj;
    } else {
      return null;
    }
  }

  protected Date dateValueForProperty(String prop) {
    Object obj = valueForProperty(prop);

    if (obj instanceof Date) {
      return (Date) obj;
    } else {
      return null;
    }
  }

  protected Integer integerValueForProperty(String prop) {
    Object obj = valueForProperty(prop);

    if (obj instanceof Integer) {
      return (Integer) obj;
    } else {
      return null;
    }
  }

  public boolean isNew() {
    return valueForProperty("id") == null;
  }

  public ContentValues toContentValues() {
    // For example, a loaded Inbox whose only change is setLastSyncHandle yields just
    // last_sync_handle. A new Inbox yields all three columns, with id put as null.
    Collection<String> properties = isNew() ? Arrays.asList(getPropertyNames()) : dirtyProperties;
    Map<String, String> convert = propertiesToColumns();
    Map<String, PropertyType> types = propertiesToTypes();
    ContentValues cv = new ContentValues();

    for (String property : properties) {
      String column = convert.get(property);
      PropertyType type = types.get(property);

      // Properties that have no column in the mapping are skipped.
      if (column != null) {
        rawValueIntoContentValues(cv, column, property, type);
      }
    }

    return cv;
  }

  /**
   * A plain DatabaseObject maps only the id column, so only that is read; subclasses supply their
   * own factory, as Inbox does.
   */
  public static DatabaseObject fromCursor(Cursor c) throws ParseException {
    DatabaseObject ret = new DatabaseObject();
    ret.fillFromCursor(c);
    return ret;
  }

  protected void fillFromCursor(Cursor c) throws ParseException {
    Map<String, String> convert = columnsToProperties();
    Map<String, PropertyType> types = propertiesToTypes();

    for (String column : getColumnNames()) {
      String property = convert.get(column);

      if (property != null) {
        Object value = propertyValueFromCursor(c, column, property, types.get(property));
        values.put(property, value);
      }
    }
  }

  protected Map<String, String> propertiesToColumns() {
    String[] properties = getPropertyNames();
    String[] columns = getColumnNames();
    Map<String, String> ret = new HashMap<String, String>();
    
    // The loop runs to the length of the property array, so a shorter column array throws
    // ArrayIndexOutOfBoundsException and extra columns are ignored.
    for (int i = 0; i < properties.length; i++) {
      ret.put(properties[i], columns[i]);
    }

    return ret;
  }

  protected Map<String, String> columnsToProperties() {
    String[] properties = getPropertyNames();
    String[] columns = getColumnNames();
    Map<String, String> ret = new HashMap<String, String>();
    
    for (int i = 0; i < properties.length; i++) {
      ret.put(columns[i], properties[i]);
    }

    return ret;
  }

  protected Map<String, PropertyType> propertiesToTypes() {
    String[] properties = getPropertyNames();
    PropertyType[] types = getPropertyTypes();
    Map<String, PropertyType> ret = new HashMap<String, PropertyType>();
    
    for (int i = 0; i < properties.length; i++) {
      ret.put(properties[i], types[i]);
    }

    return ret;
  }

  protected String[] getColumnNames() {
    return new String[] {"id"};
  }

  protected String[] getPropertyNames() {
    return new String[] {"id"};
  }

  protected PropertyType[] getPropertyTypes() {
    return new PropertyType[] {PropertyType.INTEGER};
  }

  protected Object propertyValueFromCursor(Cursor c, String column, String property,
                                           PropertyType type) throws ParseException {
    int colId = c.getColumnIndex(column);
    
    // A column missing from the cursor (index -1) or holding SQL NULL gives null rather than a
    // default such as 0.
    if (colId < 0 || c.isNull(colId)) {
      return null;
    }

    Object value;

    switch (type) {
    case INTEGER:
      value = c.getInt(c.getColumnIndex(column));
      break;
    case STRING:
      value = c.getString(c.getColumnIndex(column));
      break;
    case DATE:
      // Dates are stored as strings; a string that MessageDatabase cannot parse throws
      // ParseException out of fillFromCursor.
      value = MessageDatabase.parseDate(c.getString(c.getColumnIndex(column)));
      break;
    default:
      value = null;
    }

    return value;
  }

  protected void rawValueIntoContentValues(ContentValues cv, String column,
                                           String property, PropertyType type) {
    switch (type) {
    case INTEGER:
      cv.put(column, (Integer) valueForProperty(property));
      break;
    case STRING:
      cv.put(column, (String) valueForProperty(property));
      break;
    case DATE:
      // Written with MessageDatabase.formatDate so that parseDate can read it back in
      // propertyValueFromCursor.
      cv.put(column, MessageDatabase.formatDate((Date) valueForProperty(property)));
      break;
    default:
      throw new RuntimeException("Invalid type for property.");
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    List<String> propertyNames = Arrays.asList(getPropertyNames());
    Map<String, PropertyType> types = propertiesToTypes();

    for (String name : propertyNames) {
      parcelProperty(name, types.get(name), dest);
    }
  }

  /**
   * Each property becomes a presence byte, 0 for null or 1 for a value, followed by the value for
   * 1; unparcelProperty reads exactly this layout.
   */
  protected void parcelProperty(String name, PropertyType type, Parcel dest) {
    Object value = valueForProperty(name);

    if (value == null) {
      dest.writeByte((byte) 0);
    } else {
      dest.writeByte((byte) 1);

      switch (type) {
      case INTEGER:
        dest.writeInt((Integer) value);
        break;
      case STRING:
        dest.writeString((String) value);
        break;
      case DATE:
        parcelDate(dest, (Date) value);
        break;
      default:
        throw new RuntimeException("Invalid type for property: " + name);
      }
    }
  }

  protected void unparcelProperty(String name, PropertyType type, Parcel in) {
    byte presence = in.readByte();

    // Any byte other than 0 or 1 means reader and writer are out of step, for example because they
    // used different property lists, so the read stops with an exception.
    if (presence == 0) {
      values.put(name, null);
    } else if (1 == presence) {
      switch (type) {
      case INTEGER:
        values.put(name, in.readInt());
        break;
      case STRING:
        values.put(name, in.readString());
        break;
      case DATE:
        values.put(name, unparcelDate(in));
        break;
      default:
        throw new RuntimeException("Invalid type for property: " + name);
      }
    } else {
      throw new RuntimeException("Unexpected presence byte (" + presence + ") in parcel: " + in);
    }
  }

  /**
   * -1 stands for null, and unparcelDate turns -1 back into null. Through parcelProperty a null
   * date never gets here, because the presence byte already covers it.
   */
  protected void parcelDate(Parcel dest, Date value) {
    if (value == null) {
      dest.writeLong(-1);
    } else {
      dest.writeLong(value.getTime());
    }
  }

  protected Date unparcelDate(Parcel in) {
    long time = in.readLong();

    if (time == -1) {
      return null;
    } else {
      return new Date(time);
    }
  }
}
