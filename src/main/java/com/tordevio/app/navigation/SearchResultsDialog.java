/*
 * Shows a list of PlaceLink search results in an AlertDialog and reports the place the user taps.
 * In onCreate the dialog builds a RecyclerView backed by SearchResultsAdapter, which shows each
 * place's title, vicinity and distance from the given current location. A tapped row goes from the
 * adapter's listener to the dialog, which passes the place to the optional Callback and then
 * dismisses itself.
 */
package com.tordevio.app.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.app.R;
import com.tordevio.app.news.DividerItemDecoration;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.search.PlaceLink;

import java.util.List;

/**
 * Display the results of the search(es) a user performs.
 *
 */
public class SearchResultsDialog extends AlertDialog {

    private final static String LOG_TAG = SearchResultsDialog.class.getName();

    /**
     * Receives the tapped place; set it through setCallback to be notified.
     */
    public interface Callback {
        public void onPlaceSelected(PlaceLink place);
    }

    private RecyclerView mRecyclerView;

    private List<PlaceLink> searchResults;
    private Context context;
    private GeoCoordinate currentLocation;

    private Callback callback;

    /**
     * Keeps the list and location for onCreate; the list is handed to the adapter as-is.
     */
    public SearchResultsDialog(Context context, List<PlaceLink> results,
                               GeoCoordinate currentLocation) {
        super(context);
        this.context = context;
        searchResults = results;
        this.currentLocation = currentLocation;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        SearchResultsAdapter adapter = new SearchResultsAdapter(context,
            searchResults, currentLocation, new SearchResultsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(PlaceLink result) {
                Log.d(LOG_TAG, "Place selected: " + result.getTitle());
                if (callback != null) {
                    callback.onPlaceSelected(result);
                }
                // Dismisses after the callback runs, or at once when no callback is set.
                dismiss();
            }
        });

        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(
            new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));

        // Title and view are set before super.onCreate so the AlertDialog includes them when it
        // builds its content.
        setTitle(context.getResources().getString(R.string.search_results));

        setView(mRecyclerView);

        super.onCreate(savedInstanceState);
    }

    /**
     * Binds PlaceLink items to list_item_search rows and reports row taps to its
     * OnItemClickListener.
     */
    public static class SearchResultsAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private LayoutInflater inflater;
        private List<PlaceLink> items;
        private OnItemClickListener clickListener;
        private GeoCoordinate currentLocation;

        public interface OnItemClickListener {
            public void onItemClick(PlaceLink item);
        }

        public SearchResultsAdapter(Context context, List<PlaceLink> items,
                                    GeoCoordinate currentLocation, OnItemClickListener listener) {
            this.context = context;
            this.items = items;
            this.currentLocation = currentLocation;
            this.inflater = LayoutInflater.from(this.context);
            this.clickListener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.list_item_search, parent,
                false);
            return new ViewHolder(v);
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            TextView vicinityView;
            TextView distanceView;

            public ViewHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.search_item_title);
                vicinityView = (TextView) itemView.findViewById(R.id.search_item_vicinity);
                distanceView = (TextView) itemView.findViewById(R.id.search_item_distance);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only this adapter's ViewHolder type is bound; any other holder is left untouched.
            if (holder instanceof ViewHolder) {
                ViewHolder itemHolder = (ViewHolder) holder;
                final PlaceLink item = items.get(position);

                itemHolder.titleView.setText(item.getTitle());
                // Vicinity is parsed as HTML, so any markup in it renders as formatting rather
                // than raw tags.
                itemHolder.vicinityView.setText(Html.fromHtml(item.getVicinity()));
                // Distance from currentLocation is computed again on each bind and formatted by
                // NavigationUtil.
                final double distance = currentLocation.distanceTo(item.getPosition());
                itemHolder.distanceView.setText(NavigationUtil.formatDistance(distance));

                // A new listener is set on each bind, so a recycled row reports the item it now
                // shows.
                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onItemClick(item);
                        }
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
