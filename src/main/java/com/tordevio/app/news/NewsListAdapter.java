/*
 * ArrayAdapter that feeds NewsItems to a ListView, choosing one of two row layouts by whether the
 * item has a non-blank thumb-size URL. A recycled row is reused only when its ViewHolder tag
 * records the same layout kind; filling the row is delegated to NewsItemViewHelper. The position
 * passed to setSelected is highlighted, on tablets only.
 */
package com.tordevio.app.news;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tordevio.app.R;
import com.tordevio.sdk.messaging.forms.NewsItem;

import java.util.List;

public class NewsListAdapter extends ArrayAdapter<NewsItem> {

	private static final String LOG_TAG = NewsListAdapter.class.getCanonicalName();

	protected List<NewsItem> mNewsItems;
	protected String mClientKey;
	protected String mNewsFeedSlug;

	/**
	 * View type values returned by getItemViewType and compared in getView.
	 */
	static final int NEWS_ITEM_WITH_VIDEO = 1;
	static final int NEWS_ITEM_WITHOUT_VIDEO = 2;

	/**
	 * -1 means no row is highlighted.
	 */
	protected int mSelected = -1;

	public NewsListAdapter(Context context, String clientKey,
			List<NewsItem> newsItems, String newsFeedSlug) {
		super(context, R.layout.list_item_news, newsItems);
		mNewsItems = newsItems;
		mClientKey = clientKey;
		mNewsFeedSlug = newsFeedSlug;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(LOG_TAG, "getView(): " + position);

		NewsItem newsItem = mNewsItems.get(position);
		boolean hasVideo = getItemViewType(position) == NEWS_ITEM_WITH_VIDEO;

		// Reuse relies on every inflated row carrying the ViewHolder tag set below; a row of the
		// other layout kind is inflated fresh instead.
		if (convertView == null
				|| ((NewsItemViewHelper.ViewHolder) convertView.getTag()).hasVideo != hasVideo) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (hasVideo) {
				convertView = inflater.inflate(R.layout.list_item_news_video,
						null);
			} else {
				convertView = inflater.inflate(R.layout.list_item_news, null);
			}
			NewsItemViewHelper.ViewHolder viewHolder = NewsItemViewHelper
					.createViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		// setting values
		NewsItemViewHelper.ViewHolder viewHolder = (NewsItemViewHelper.ViewHolder) convertView.getTag();
		NewsItemViewHelper.bind(getContext(), newsItem, viewHolder, mClientKey,
				mNewsFeedSlug, NewsItemViewHelper.Display.LIST);

		// The background is always set, either highlighted or transparent, so a recycled row does
		// not keep an old highlight.
		boolean selectable = convertView.getResources().getBoolean(R.bool.is_tablet);
		if (position == mSelected && selectable) {
			convertView.setBackgroundColor(convertView.getResources().getColor(R.color.list_selected_gray));
		} else {
			convertView.setBackgroundColor(convertView.getResources().getColor(android.R.color.transparent));
		}

		return convertView;

	}

	/**
	 * A whitespace-only URL counts as none: "  " trims to length 0 and gives
	 * NEWS_ITEM_WITHOUT_VIDEO.
	 */
	@Override
	public int getItemViewType(int position) {
		final NewsItem newsItem = mNewsItems.get(position);
		if (newsItem.getThumbSizeUrl() != null
				&& newsItem.getThumbSizeUrl().trim().length() > 0) {
			return NEWS_ITEM_WITH_VIDEO;
		} else {
			return NEWS_ITEM_WITHOUT_VIDEO;
		}
	}
	
	/**
	 * Does not redraw; the caller must call notifyDataSetChanged, as NewsListFragment.setSelected
	 * does.
	 */
	public void setSelected(int position) {
		mSelected = position;
	}
}
