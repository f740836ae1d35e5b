package com.tordevio.app.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordevio.sdk.util.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the navigation drawer: a menu Action of the identity plus whether the row is
 * disabled (while the truck is in motion, see DrawerListFragment).
 */
public class DrawerItem implements Parcelable {
  protected Action mAction;
  protected boolean mDisabled;

  public DrawerItem(Action action) {
    mAction = action;
  }

  /**
   * One item per action; a null list gives an empty one.
   */
  public static ArrayList<DrawerItem> fromActions(List<Action> actions) {
    ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
    if (actions != null) {
      for (Action action : actions) {
        items.add(new DrawerItem(action));
      }
    }
    return items;
  }

  public Action getAction() {
    return mAction;
  }

  public Action.Type getType() {
    return mAction.getType();
  }

  public String getLabel() {
    return mAction.getLabel();
  }

  public boolean isDisabled() {
    return mDisabled;
  }

  public void setDisabled(boolean disabled) {
    mDisabled = disabled;
  }

  /**
   * The items of a submenu, as drawer items.
   */
  public ArrayList<DrawerItem> getSubmenuItems() {
    return fromActions(mAction.getItems());
  }

  /**
   * The types of the submenu's entries; empty for any other item.
   */
  public Iterable<Action.Type> getSubmenuTypes() {
    List<Action.Type> types = new ArrayList<Action.Type>();
    if (mAction.getItems() != null) {
      for (Action item : mAction.getItems()) {
        types.add(item.getType());
      }
    }
    return types;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(mAction, flags);
    dest.writeInt(mDisabled ? 1 : 0);
  }

  protected DrawerItem(Parcel source) {
    mAction = source.readParcelable(Action.class.getClassLoader());
    mDisabled = source.readInt() == 1;
  }

  public static final Creator<DrawerItem> CREATOR = new Creator<DrawerItem>() {
    public DrawerItem createFromParcel(Parcel source) {
      return new DrawerItem(source);
    }

    public DrawerItem[] newArray(int size) {
      return new DrawerItem[size];
    }
  };
}
