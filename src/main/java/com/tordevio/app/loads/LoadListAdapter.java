/*
 * fromLoads builds every row once: a LOAD item per load with its count of rescan requests, then
 * the EMPTY item if there are no loads, then the HISTORY_LINK item when asked for. The adapter
 * never changes that list afterwards. getView picks the layout by item type and fills load rows,
 * marking the position given to setSelected as activated. Item types serve as view types through
 * their ordinals, so a recycled convertView always comes from a row of the same type.
 */
package com.tordevio.app.loads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tordevio.app.R;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.scanning.RescanRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of LoadListFragment: one per load (with its scan and rescan buttons, whose clicks go to the
 * activity's scanDocs and rescanDocs), then the history link when the active list hides loads. An
 * empty list shows one message row.
 */
public class LoadListAdapter extends BaseAdapter {

  protected final Context mContext;
  protected final List<LoadListItem> mItems;
  protected int mSelected = -1;

  protected LoadListAdapter(Context context, List<LoadListItem> items) {
    mContext = context;
    mItems = items;
  }

  public static LoadListAdapter fromLoads(Context context, List<Load> loads,
                                          List<RescanRequest> rescanRequests, boolean showHistoryLink) {
    List<LoadListItem> items = new ArrayList<LoadListItem>();
    if (loads != null) {
      for (Load load : loads) {
        // Counts the requests that name this load's id, e.g. three requests for load 7 and one for
        // load 9 give 3 on load 7's row; a load with a null id gets 0.
        long count = 0;
        if (rescanRequests != null) {
          for (RescanRequest request : rescanRequests) {
            if (load.getId() != null && load.getId().equals(request.getLoadId())) {
              count++;
            }
          }
        }
        items.add(new LoadListItem(load, count));
      }
    }
    // The message comes before the link, so with no loads and showHistoryLink set, the list is the
    // message and then the link.
    if (items.isEmpty()) {
      items.add(new LoadListItem(LoadListItem.ItemType.EMPTY));
    }
    if (showHistoryLink) {
      items.add(new LoadListItem(LoadListItem.ItemType.HISTORY_LINK));
    }
    return new LoadListAdapter(context, items);
  }

  @Override
  public int getCount() {
    return mItems.size();
  }

  @Override
  public LoadListItem getItem(int position) {
    return mItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getViewTypeCount() {
    // One view type per ItemType, matching the ordinals from getItemViewType, so rows are recycled
    // only within a type.
    return LoadListItem.ItemType.values().length;
  }

  @Override
  public int getItemViewType(int position) {
    return getItem(position).getItemType().ordinal();
  }

  @Override
  public boolean isEnabled(int position) {
    // Only the message row cannot be clicked; load rows and the history link can.
    return getItem(position).getItemType() != LoadListItem.ItemType.EMPTY;
  }

  /**
   * The adapter position of the highlighted load row.
   */
  public void setSelected(int position) {
    // -1, the starting value, highlights no row. Nothing here asks the list to redraw, so the
    // change shows when rows are next drawn.
    mSelected = position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LoadListItem item = getItem(position);
    LayoutInflater inflater = LayoutInflater.from(mContext);
    switch (item.getItemType()) {
      case HISTORY_LINK:
        // Static rows have nothing to fill in, so a recycled view is returned as it is.
        return convertView != null ? convertView
            : inflater.inflate(R.layout.list_item_load_history, parent, false);
      case EMPTY:
        return convertView != null ? convertView
            : inflater.inflate(R.layout.list_item_load_empty, parent, false);
      default:
        break;
    }

    // Every field of a load row is set on each call below, so nothing from the recycled row's
    // earlier load is left behind.
    View view = convertView != null ? convertView
        : inflater.inflate(R.layout.list_item_load, parent, false);
    Load load = item.getLoad();

    // A load with its own title puts it right before the identifier with no space added, e.g.
    // "Trip " and "12" give "Trip 12"; otherwise the label_load_number text goes in front.
    String title = load.getDisplayIdentifierTitle() != null
        ? load.getDisplayIdentifierTitle() + load.getDisplayIdentifier()
        : mContext.getString(R.string.label_load_number) + load.getDisplayIdentifier();
    setText(view, R.id.load_number, title);
    setText(view, R.id.customer_name, load.getCustomerName());
    // A missing shipper or consignee gives null text, which hides that line.
    setText(view, R.id.short_shipper, load.getShipper() != null ? load.getShipper().getCityState() : null);
    setText(view, R.id.short_consignee, load.getConsignee() != null ? load.getConsignee().getCityState() : null);
    setText(view, R.id.status, load.getLoadStatusLabel());
    // INVISIBLE rather than GONE keeps the row's layout the same whether or not the load is
    // current.
    view.findViewById(R.id.current_indicator).setVisibility(load.getCurrent() ? View.VISIBLE : View.INVISIBLE);

    TextView rescan = (TextView) view.findViewById(R.id.button_rescan_docs);
    // The button shows only when requests are pending, with the count filled into the
    // action_rescan text.
    if (item.getRescanCount() > 0) {
      rescan.setText(String.format(mContext.getString(R.string.action_rescan), item.getRescanCount()));
      rescan.setVisibility(View.VISIBLE);
    } else {
      rescan.setVisibility(View.GONE);
    }

    // Set on every row, so a recycled row that was highlighted before gets cleared.
    view.setActivated(position == mSelected);
    return view;
  }

  private static void setText(View row, int id, String text) {
    TextView view = (TextView) row.findViewById(id);
    view.setText(text);
    // Null or empty text hides the field so it takes no space; any other text shows it again,
    // which a recycled row that had it hidden needs.
    view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
  }
}
