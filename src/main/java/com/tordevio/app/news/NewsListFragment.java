/*
 * ListFragment listing a feed's items through a NewsListAdapter, with single-choice selection on
 * tablets only. mCurrentPosition holds the clicked or found row; it is saved across recreation,
 * re-checked when the view is created and used to report the selected item id. A click launches
 * the item's details through NewsItemViewHelper, then highlights it via setSelected, which
 * searches the adapter by item id. The casts require the list adapter to be a NewsListAdapter.
 */
package com.tordevio.app.news;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.ListFragment;

import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.sdk.messaging.forms.NewsItem;

public class NewsListFragment extends ListFragment {

	private static final String LOG_TAG = NewsListFragment.class
			.getCanonicalName();
	private static final String KEY_CURRENT_POSITION = "KEY_CURRENT_POSITION";

	private static final String ARG_SLUG = "ARG_SLUG";

	/**
	 * -1 means nothing is selected; getSelectedItemId then reports 0.
	 */
	private int mCurrentPosition = -1;

	private String mSlug;

	public static NewsListFragment newInstance(String newsFeedSlug) {
		NewsListFragment fragment = new NewsListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SLUG, newsFeedSlug);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments().containsKey(ARG_SLUG)) {
			mSlug = getArguments().getString(ARG_SLUG);
		}

		if (savedInstanceState != null) {
			// Falls back to 0 if the key is absent from the saved state.
			mCurrentPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION,
					0);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		//General colorize
		Application application = (Application) getContext().getApplicationContext();
        // Assumes the root's first child holds the ProgressBar as its own first child; any failure
        // here (a cast, a null, or a color string parseColor rejects) is only logged, so view
        // setup goes on.
        try {
            ViewGroup content = (ViewGroup) view;
            ProgressBar spinner = (ProgressBar) ((ViewGroup)content.getChildAt(0)).getChildAt(0);
            spinner.getIndeterminateDrawable().setColorFilter(Color.parseColor(application.getTintColor()), PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed attempting to change spinner color: " + e.getMessage());
        }

		setEmptyText(getString(R.string.dashboard_news_empty));
		int choiceMode;
		// Items are only selectable on tablets
		boolean selectable = getResources().getBoolean(R.bool.is_tablet);
		if (selectable) {
			choiceMode = ListView.CHOICE_MODE_SINGLE;
		} else {
			choiceMode = ListView.CHOICE_MODE_NONE;
		}
		getListView().setChoiceMode(choiceMode);
		if (selectable) {
			getListView().setSelector(R.color.list_selected_gray);
		}
		// Re-checks the restored position, which is -1 when nothing was selected.
		getListView().setItemChecked(mCurrentPosition, true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CURRENT_POSITION, mCurrentPosition);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		Log.d(LOG_TAG, "onListItemClick()");
		super.onListItemClick(listView, view, position, id);
		mCurrentPosition = position;
		NewsItem item = (NewsItem) getListAdapter().getItem(position);
		NewsItemViewHelper.launchDetails(getContext(), item, mSlug, false, NewsItemViewHelper.Display.LIST);

		// Passes the clicked item's id so the adapter highlight follows the click.
		setSelected(item.getId());
	}

	/**
	 * Returns 0 when there is no adapter or no selection; setSelected treats 0 as nothing to
	 * select.
	 */
	@Override
	public long getSelectedItemId() {
		NewsListAdapter adapter = (NewsListAdapter) getListAdapter();
		if (adapter != null && mCurrentPosition >= 0) {
			return adapter.getItem(mCurrentPosition).getId();
		} else {
			return 0;
		}
	}

	/**
	 * Linear search by id: with ids [5, 9, 12], itemId 9 selects position 1. An id with no match
	 * leaves the previous selection but still redraws, and 0 does nothing.
	 */
	public void setSelected(long itemId) {
		if (itemId != 0) {
			Log.d(LOG_TAG, "setSelected(): " + itemId);
			NewsListAdapter adapter = (NewsListAdapter) getListAdapter();
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				NewsItem item = adapter.getItem(i);
				if (item != null && item.getId().longValue() == itemId) {
					Log.d(LOG_TAG, "Found selection");
					adapter.setSelected(i);
					mCurrentPosition = i;
					break;
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
}
