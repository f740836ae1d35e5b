/*
 * RecyclerView adapter over a NewsFeed's sorted items, inflating one of two row layouts by whether
 * an item has a non-blank thumb-size URL. Each bind builds a NewsItemViewHelper holder from the
 * row and delegates the content to it. A click records the row position as selected, launches the
 * item's details and redraws all rows so the tablet-only highlight moves. Callers can also read or
 * set the selected position directly.
 */
package com.tordevio.app.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.app.R;
import com.tordevio.sdk.messaging.forms.NewsFeed;
import com.tordevio.sdk.messaging.forms.NewsItem;

public class NewsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final String LOG_TAG = NewsRecyclerAdapter.class.getCanonicalName();

	private NewsFeed mNewsFeed;
	private Context mContext;
	private String mClientKey;

	static final int NEWS_ITEM_WITH_VIDEO = 1;
	static final int NEWS_ITEM_WITHOUT_VIDEO = 2;

	/**
	 * -1 means no row is highlighted.
	 */
	private int mSelected = -1;

	public NewsRecyclerAdapter(Context context, NewsFeed newsFeed, String clientKey) {
        mNewsFeed = newsFeed;
		mContext = context;
		mClientKey = clientKey;
    }

	/**
	 * Keeps the row root; each bind builds a NewsItemViewHelper holder from that root again.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		private TextView mTitleView;
		private ImageView mThumbnailView;
		private TextView mDateView;
		private TextView mSummaryView;
		private View mRootView;

		private boolean hasVideo;

		public ViewHolder(View view) {
			super(view);
			mRootView = view;

            mThumbnailView = (ImageView) view.findViewById(R.id.video_thumbnail);
			mTitleView = (TextView) view.findViewById(R.id.news_item_title);
			mSummaryView = (TextView) view.findViewById(R.id.news_item_body);
			mDateView = (TextView) view.findViewById(R.id.news_item_date);
		}

		/**
		 * Binding uses the adapter's own context, client key and feed slug.
		 */
		public void bindNews(Context context, NewsFeed newsFeed, NewsItem newsItem) {
			NewsItemViewHelper.ViewHolder viewHolder = NewsItemViewHelper.createViewHolder(mRootView);
			NewsItemViewHelper.bind(mContext, newsItem, viewHolder, mClientKey, mNewsFeed.getSlug(), NewsItemViewHelper.Display.LIST);

		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		// viewType comes from getItemViewType; any other value returns null.
		switch (viewType) {
			case NEWS_ITEM_WITH_VIDEO:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_news_video, parent, false);
				return new ViewHolder(view);
			case NEWS_ITEM_WITHOUT_VIDEO:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_news, parent, false);
				return new ViewHolder(view);
			default:
				return null;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		getItemViewType(position);
		ViewHolder viewHolder = (ViewHolder) holder;
		final NewsItem item = getItem(position);
		viewHolder.bindNews(mContext, mNewsFeed, item);

		// The highlight is shown on tablets only; otherwise the background is reset to transparent
		// so a recycled row loses an old highlight.
		boolean selectable = viewHolder.mRootView.getResources().getBoolean(R.bool.is_tablet);
		if (position == mSelected && selectable) {
			viewHolder.mRootView.setBackgroundColor(viewHolder.mRootView.getResources().getColor(R.color.list_selected_gray));
		} else {
			viewHolder.mRootView.setBackgroundColor(viewHolder.mRootView.getResources().getColor(android.R.color.transparent));
		}

		// The listener captures the position at bind time; notifyDataSetChanged rebinds every row,
		// so the previous highlight is cleared.
		viewHolder.mRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelected = position;
				NewsItemViewHelper.launchDetails(mContext, item,
						mNewsFeed.getSlug(), false, NewsItemViewHelper.Display.LIST);
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getItemViewType(int position) {
		NewsItem item = getItem(position);
		// A whitespace-only URL counts as none and gives NEWS_ITEM_WITHOUT_VIDEO.
		if (item.getThumbSizeUrl() != null && item.getThumbSizeUrl().trim().length() > 0) {
			return NEWS_ITEM_WITH_VIDEO;
		} else {
			return NEWS_ITEM_WITHOUT_VIDEO;
		}
	}

	@Override
	public int getItemCount() {
		// The count comes from getNewsItems while getItem reads getSortedNewsItems, so both lists
		// must be the same length; a null list means 0 rows.
		return mNewsFeed.getNewsItems() == null ? 0 : mNewsFeed.getNewsItems().size();
	}

	public NewsItem getItem(int position) {
		// A negative position gives null instead of a list lookup.
		return position < 0 ? null : mNewsFeed.getSortedNewsItems().get(position);
	}

	/**
	 * Does not redraw; the caller must notify the adapter.
	 */
	public void setSelected(int position) {
		mSelected = position;
	}

	public int getSelected() {
		return mSelected;
	}
}
