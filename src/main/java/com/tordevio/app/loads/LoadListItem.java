package com.tordevio.app.loads;

import com.tordevio.sdk.loads.Load;

/**
 * One row of the load list: a load, the link to the load history, or the empty-list message.
 */
public class LoadListItem {

  public enum ItemType {
    LOAD,
    HISTORY_LINK,
    EMPTY
  }

  protected ItemType mItemType;
  protected Load mLoad;
  protected long mRescanCount;

  public LoadListItem(ItemType itemType) {
    mItemType = itemType;
  }

  public LoadListItem(Load load, long rescanCount) {
    mItemType = ItemType.LOAD;
    mLoad = load;
    mRescanCount = rescanCount;
  }

  public ItemType getItemType() {
    return mItemType;
  }

  /**
   * Null for rows that are not loads.
   */
  public Load getLoad() {
    return mLoad;
  }

  public long getRescanCount() {
    return mRescanCount;
  }
}
