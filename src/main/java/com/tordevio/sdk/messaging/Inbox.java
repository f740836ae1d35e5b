/*
 * Maps the inbox sync record onto three columns, an integer id, a last-sync date and a last-sync
 * handle string, with the three arrays in matching order as DatabaseObject requires.
 */
package com.tordevio.sdk.messaging;

import android.database.Cursor;

import java.text.ParseException;
import java.util.Date;

public class Inbox extends DatabaseObject {

  @Override
  protected String[] getColumnNames() {
    return new String[] {"id", "last_sync_at", "last_sync_handle"};
  }

  @Override
  protected String[] getPropertyNames() {
    return new String[] {"id", "lastSyncAt", "lastSyncHandle"};
  }

  @Override
  protected PropertyType[] getPropertyTypes() {
    return new PropertyType[] {PropertyType.INTEGER, PropertyType.DATE, PropertyType.STRING};
  }

  public Date getLastSyncAt() {
    return dateValueForProperty("lastSyncAt");
  }

  public void setLastSyncAt(Date lastSyncAt) {
    setValueForProperty("lastSyncAt", lastSyncAt);
  }

  public String getLastSyncHandle() {
    return stringValueForProperty("lastSyncHandle");
  }

  public void setLastSyncHandle(String lastSyncHandle) {
    setValueForProperty("lastSyncHandle", lastSyncHandle);
  }

  /**
   * Creating an Inbox first means the overridden arrays drive fillFromCursor; the base fromCursor
   * would read only id. Loaded values are not marked dirty.
   */
  public static Inbox inboxFromCursor(Cursor c) throws ParseException {
    Inbox inbox = new Inbox();
    inbox.fillFromCursor(c);
    return inbox;
  }
}
