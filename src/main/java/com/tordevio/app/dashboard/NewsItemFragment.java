/*
 * Shows the first few items of one news feed in a dashboard card. onCreate reads the feed slug
 * from the item's "news-feed" property and the card index from the arguments. Each onResume, and
 * each sync event whether it succeeded or failed, restarts a loader from ConversationManager, and
 * onLoadFinished rebuilds the rows from its result. The mSyncFailed flag, set by the last sync
 * event, decides whether an empty feed shows the empty message or the error message.
 */
package com.tordevio.app.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.squareup.picasso.Picasso;
import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.app.news.NewsItemViewHelper;
import com.tordevio.app.news.NewsListActivity;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.event.SynchronizeFailedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeSucceededEvent;
import com.tordevio.sdk.messaging.forms.NewsFeed;
import com.tordevio.sdk.messaging.forms.NewsItem;
import com.tordevio.sdk.util.DashboardItem;

import java.util.List;

import javax.inject.Inject;

/**
 * Dashboard card with the newest items of the news feed that the item's "news-feed" property
 * names. The feed arrives with the messaging sync; a tapped item opens as NewsItemViewHelper decides
 * for the dashboard, the footer opens the feed's list.
 */
public class NewsItemFragment extends DashboardFragment implements LoaderManager.LoaderCallbacks<NewsFeed> {

  protected static final String ARG_INDEX = "ARG_INDEX";
  /**
   * Rows shown per card; a longer feed is cut after the first three items in getSortedNewsItems
   * order.
   */
  protected static final int MAX_ITEMS = 3;

  @Inject protected ConversationManager mConversationManager;

  protected LayoutInflater mInflater;
  protected View mProgress;
  protected ViewGroup mNewsList;
  protected View mEmptyMessage;
  protected View mErrorMessage;
  /**
   * Stays null when the item has no "news-feed" property or the property is JSON null; it is still
   * passed on to the loader and to the list screen.
   */
  protected String mFeedSlug;
  protected int mIndex;
  /**
   * Starts false, so before any sync event an empty feed shows the empty message rather than the
   * error.
   */
  protected boolean mSyncFailed;

  /**
   * index: the card's place on the dashboard, which keeps its loader apart from other news cards.
   */
  public static NewsItemFragment newInstance(DashboardItem dashboardItem, int index) {
    NewsItemFragment fragment = new NewsItemFragment();
    Bundle args = createArguments(dashboardItem);
    args.putInt(ARG_INDEX, index);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mIndex = getArguments().getInt(ARG_INDEX);
    if (mDashboardItem != null && mDashboardItem.getProperties() != null
        && mDashboardItem.getProperties().has("news-feed")
        && !mDashboardItem.getProperties().get("news-feed").isJsonNull()) {
      mFeedSlug = mDashboardItem.getProperties().get("news-feed").getAsString();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Kept so that onLoadFinished, which runs later, can inflate rows into the list.
    mInflater = inflater;
    ViewGroup card = (ViewGroup) inflater.inflate(R.layout.dashboard_card_news, container, false);
    setRootView(card);
    updateHeader(card);
    mProgress = card.findViewById(R.id.progress);
    mNewsList = (ViewGroup) card.findViewById(R.id.news_list);
    mEmptyMessage = card.findViewById(R.id.layout_empty);
    mErrorMessage = card.findViewById(R.id.layout_error);
    card.findViewById(R.id.layout_dashboard_footer_action).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openNews();
      }
    });
    return card;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Restarting on every resume reloads the stored feed each time the dashboard comes back into
    // view.
    loadNews();
  }

  protected void loadNews() {
    // The loader id is DASHBOARD_NEWS_LOADER_ID plus 100 times (index + 1): index 0 gives base +
    // 100 and index 2 gives base + 300, so several news cards on the activity's one LoaderManager
    // each keep their own loader. restartLoader drops any earlier loader with that id and calls
    // onCreateLoader again.
    getActivity().getSupportLoaderManager().restartLoader(
        Application.DASHBOARD_NEWS_LOADER_ID + 100 * (mIndex + 1), null, this);
  }

  /**
   * A successful sync clears the failure flag before reloading, so fresh items or the empty
   * message replace an earlier error.
   */
  public void onEventMainThread(SynchronizeSucceededEvent event) {
    mSyncFailed = false;
    loadNews();
  }

  /**
   * A failed sync still reloads: stored items are shown if there are any, and only an empty result
   * turns into the error message.
   */
  public void onEventMainThread(SynchronizeFailedEvent event) {
    mSyncFailed = true;
    loadNews();
  }

  @Override
  public Loader<NewsFeed> onCreateLoader(int id, Bundle args) {
    return mConversationManager.createNewsFeedLoader(mFeedSlug);
  }

  @Override
  public void onLoadFinished(Loader<NewsFeed> loader, NewsFeed feed) {
    // Without a root view there is no card to fill, so the result is dropped.
    if (mRootView == null) {
      return;
    }
    mProgress.setVisibility(View.GONE);
    // A null feed and a feed with no items are treated alike.
    List<NewsItem> items = feed != null ? feed.getSortedNewsItems() : null;
    if (items == null || items.isEmpty()) {
      mNewsList.setVisibility(View.GONE);
      // Exactly one of the two messages is shown: with mSyncFailed true the error appears and the
      // empty message is hidden, and with it false the reverse.
      mEmptyMessage.setVisibility(mSyncFailed ? View.GONE : View.VISIBLE);
      mErrorMessage.setVisibility(mSyncFailed ? View.VISIBLE : View.GONE);
      return;
    }
    mEmptyMessage.setVisibility(View.GONE);
    mErrorMessage.setVisibility(View.GONE);
    mNewsList.setVisibility(View.VISIBLE);
    // Old rows are removed first, so each load replaces the list instead of appending to it.
    mNewsList.removeAllViews();
    // Stops at MAX_ITEMS: a feed of five items shows items 0, 1 and 2.
    for (int i = 0; i < items.size() && i < MAX_ITEMS; i++) {
      final NewsItem item = items.get(i);
      View row = mInflater.inflate(R.layout.dashboard_news_row, mNewsList, false);
      ((TextView) row.findViewById(R.id.news_title)).setText(item.getTitle());
      ((TextView) row.findViewById(R.id.news_summary)).setText(item.getSummary());
      ImageView thumbnail = (ImageView) row.findViewById(R.id.news_thumbnail);
      // A null or empty thumbnail URL hides the image; otherwise the placeholder is shown until
      // Picasso delivers the picture.
      if (item.getThumbnailUrl() != null && !item.getThumbnailUrl().isEmpty()) {
        Picasso.with(getActivity()).load(item.getThumbnailUrl())
            .placeholder(R.drawable.thumbnail_placeholder).into(thumbnail);
      } else {
        thumbnail.setVisibility(View.GONE);
      }
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A media type of exactly "video" is passed as true; any other value, including null, is
          // passed as false.
          NewsItemViewHelper.launchDetails(getActivity(), item, mFeedSlug, "video".equals(item.getMediaType()),
              NewsItemViewHelper.Display.DASHBOARD);
        }
      });
      mNewsList.addView(row);
    }
  }

  @Override
  public void onLoaderReset(Loader<NewsFeed> loader) {
  }

  /**
   * The feed's list.
   */
  protected void openNews() {
    Intent intent = new Intent(getActivity(), NewsListActivity.class);
    intent.putExtra(NewsListActivity.ARG_NEWS_FEED_SLUG, mFeedSlug);
    // The card's header becomes the list title; without an item the title extra is null.
    intent.putExtra(NewsListActivity.ARG_NEWS_TITLE, mDashboardItem != null ? mDashboardItem.getHeader() : null);
    startActivity(intent);
    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
  }
}
