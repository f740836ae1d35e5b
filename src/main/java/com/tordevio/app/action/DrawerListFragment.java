package com.tordevio.app.action;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tordevio.app.R;
import com.tordevio.app.inmotion.InMotionState;
import com.tordevio.sdk.messaging.event.ConversationsChangedEvent;
import com.tordevio.sdk.messaging.event.MarkedAsDeletedCompletedEvent;
import com.tordevio.sdk.messaging.event.MarkedAsReadCompletedEvent;
import com.tordevio.sdk.messaging.event.UnreadCountLoadedEvent;
import com.tordevio.sdk.util.Action;
import com.tordevio.sdk.util.inject.InjectingListFragment;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A fragment that displays a {@link List} of items within a drawer, complete
 * with header, icons, etc.
 */
public class DrawerListFragment extends InjectingListFragment
{
  /**
   * A callback interface that all activities containing this fragment must
   * implement
   */
  public static interface Callbacks
  {
    public void onItemClicked(ListView listView, int position, View v,
        DrawerItem item);
  }

  public final static String ARG_HEADER     = "ARG_HEADER";
  public final static String ARG_MENU_INDEX = "ARG_MENU_INDEX";

  public final static String ARG_ITEMS      = "ARG_ITEMS";
  public final static String ARG_MOTION_STATE = "ARG_MOTION_STATE";

  protected List<DrawerItem> mItems        = null;

  protected InMotionState    mInMotionState;

  protected String           mHeaderTitle  = null;

  protected int              mIndex;
  protected View             mHeader;

  /**
   * A no-op default, so clicks arriving after detach go nowhere instead of reaching a stale
   * activity.
   */
  protected Callbacks        mCallbacks    = sDummyCallbacks;

  @Inject
  protected EventBus         mEventBus;

  /**
   * Stays null until an UnreadCountLoadedEvent arrives.
   */
  protected Integer mUnreadCount = null;

  /**
   * Creates a new instance of this {@link Fragment}.
   * 
   * @param items
   *          The {@link List} of {@link DrawerItem}s to display.
   * @param menuIndex
   *          The index of this menu in all the top level menus.
   * @return A {@link Fragment} displaying the items provided.
   */
  public static DrawerListFragment newInstance(List<DrawerItem> items,
      int menuIndex)
  {
    return newInstance(items, menuIndex, InMotionState.UNLOCKED);
  }

  public static DrawerListFragment newInstance(List<DrawerItem> items,
      int menuIndex, InMotionState inMotionState)
  {
    return newInstance(items, menuIndex, inMotionState, null);
  }

  /**
   * items and inMotionState must be non-null. The state is stored as its ordinal, so reordering
   * InMotionState constants changes what saved arguments mean.
   */
  public static DrawerListFragment newInstance(List<DrawerItem> items,
      int menuIndex, InMotionState inMotionState,
      String headerTitle)
   {
    DrawerListFragment fragment = new DrawerListFragment();

    Bundle args = new Bundle();

    // putParcelableArrayList needs an ArrayList of Parcelable, so the items are copied into one.
    ArrayList<Parcelable> parcelableItems = new ArrayList<Parcelable>();
    for (DrawerItem item : items)
    {
      parcelableItems.add(item);
    }
    args.putParcelableArrayList(ARG_ITEMS, parcelableItems);
    args.putInt(ARG_MOTION_STATE, inMotionState.ordinal());
    args.putInt(ARG_MENU_INDEX, menuIndex);
    if (headerTitle != null)
    {
      args.putString(ARG_HEADER, headerTitle);
    }
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // The fragment cannot work without items, so missing arguments fail fast.
    if (args == null || !args.containsKey(ARG_ITEMS)
        || args.getParcelableArrayList(ARG_ITEMS) == null)
    {
      throw new IllegalArgumentException("No drawer items specified");
    }

    // Collections2.transform returns a lazy view. Copying it into a new list does the casts once
    // and gives a mutable list.
    mItems = Lists.newArrayList(Collections2.transform(
        args.<DrawerItem> getParcelableArrayList(ARG_ITEMS),
        new Function<Parcelable, DrawerItem>()
        {
          @Override
          public DrawerItem apply(Parcelable item)
          {
            return ((DrawerItem)item);
          }
        }));
    // A missing motion-state key reads as 0, the first InMotionState constant.
    mInMotionState = InMotionState.values()[args.getInt(ARG_MOTION_STATE)];
    mIndex = args.getInt(ARG_MENU_INDEX);

    if (args.containsKey(ARG_HEADER))
    {
      mHeaderTitle = args.getString(ARG_HEADER);
    }
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    // Activities containing this fragment must implement its callbacks.
    if (!(activity instanceof Callbacks))
    {
      throw new IllegalStateException(
          "Activity must implement fragment's callbacks.");
    }

    // Sticky registration delivers the last UnreadCountLoadedEvent immediately, before onCreate
    // and before any adapter exists. Unregistering in onDetach means events arrive only while
    // attached.
    mEventBus.registerSticky(this);
    
    mCallbacks = (Callbacks) activity;
  }

  @Override
  public void onDetach()
  {
    super.onDetach();

    mEventBus.unregister(this);
    mCallbacks = sDummyCallbacks;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    View view = inflater.inflate(
        R.layout.action_bar_drawer_list, container, false);

    if (mHeaderTitle != null)
    {
      // The header layout's root must be a TextView, because it is cast to one when the title is
      // set.
      mHeader = inflater.inflate(R.layout.header_drawer_title, null);
    }

    // Tags the view per menu, e.g. index 2 gives "MENU_2", so it can be found by tag.
    view.setTag("MENU_" + mIndex);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    if (mHeaderTitle != null)
    {
      // The header is added before setListAdapter, because older ListView versions refuse headers
      // added after an adapter is set.
      this.getListView().addHeaderView(mHeader);
      ((TextView) mHeader).setText(mHeaderTitle);
    }

    setListAdapter(new DrawerItemAdapter(getActivity(), mItems, mUnreadCount));
    // Must run after the adapter is set, because it calls notifyDataSetChanged on it.
    updateDrawerForMotion(mInMotionState);
  }

  @Override
  public void onListItemClick(ListView listView, View v, int position, long id)
  {
    super.onListItemClick(listView, v, position, id);
    // Reads the item through the ListView so the header row's position offset is taken into
    // account.
    mCallbacks.onItemClicked(listView, position, v,
        (DrawerItem) listView.getItemAtPosition(position));
  }

  /**
   * Runs on the posting thread. During sticky registration it runs before the list exists, hence
   * the adapter check.
   */
  public void onEvent(UnreadCountLoadedEvent event)
  {
    mUnreadCount = event.getCount();
    if (getListAdapter() != null)
    {
      // By sticky, this has been called before initial creation of the
      // ListAdapter, and we can wait until then.
      // Otherwise update the drawer to have this unread count.
      setListAdapter(new DrawerItemAdapter(getActivity(), mItems, mUnreadCount));
    }
  }
  
  /**
   * Replacing the adapter keeps the motion lock, since the disabled flags live on the shared
   * DrawerItems.
   */
  public void onEventMainThread(MarkedAsReadCompletedEvent event)
  {
    setListAdapter(new DrawerItemAdapter(getActivity(), mItems,
        event.getUnreadCount()));
  }

  public void onEventMainThread(MarkedAsDeletedCompletedEvent event)
  {
    setListAdapter(new DrawerItemAdapter(getActivity(), mItems,
        event.getUnreadCount()));
  }

  public void onEventMainThread(ConversationsChangedEvent event)
  {
    setListAdapter(new DrawerItemAdapter(getActivity(), mItems,
        event.getUnreadCount()));
  }

  private void updateDrawerForMotion(InMotionState state)
  {
    for (DrawerItem item : mItems)
    {
      // While locked, document, browser and scan items are disabled. A submenu is disabled only if
      // all of its entries are of those types.
      if (state == InMotionState.LOCKED || state == InMotionState.LOCKED_GPS_OFF)
      {
        switch (item.getType())
        {
          case DOCUMENTS_LIST:
          case EMBEDDED_BROWSER:
          case SCAN_FLOW:
            item.setDisabled(true);
            break;
          case SUBMENU:
            item.setDisabled(disableSubmenu(item));
            break;
          default:
            item.setDisabled(false);
        }
      }
      else
      {
        item.setDisabled(false);
      }
    }

    ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
  }

  /**
   * Returns true when every submenu type is one of the three locked types. An empty submenu is
   * disabled too.
   */
  private boolean disableSubmenu(DrawerItem item)
  {
    boolean disable = true;
    for (Action.Type type : item.getSubmenuTypes())
    {
      switch (type)
      {
        case DOCUMENTS_LIST:
        case EMBEDDED_BROWSER:
        case SCAN_FLOW:
          // This continues the for loop. The default case's break only leaves the switch, so the
          // remaining types are still checked, which does not change the result.
          continue;

        default:
          disable = false;
          break;

      }
    }
    return disable;
  }

  private static Callbacks sDummyCallbacks = new Callbacks()
  {
    @Override
    public void onItemClicked(ListView listView, int position, View v,
        DrawerItem item)
    {
    }
  };
}
