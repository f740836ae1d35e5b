/*
 * Shows one news item. The arguments give the item ID, feed slug and an autoplay flag, and
 * onCreateView wires the thumbnail and calls refresh, which restarts a ConversationManager loader.
 * onLoadFinished keeps the first returned item and passes control to onLoadComplete, which binds
 * the views through NewsItemViewHelper, marks the item read, syncs, and may open the media once.
 * Thumbnail clicks and autoplay share launchVideo and launchImage, and both need mNewsItem to be
 * loaded first.
 */
package com.tordevio.app.news;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.tordevio.app.R;
import com.tordevio.app.VideoActivity;
import com.tordevio.app.WebDetailActivity;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.messaging.forms.NewsItem;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingFragment;

import de.greenrobot.event.EventBus;

import java.util.List;

import javax.inject.Inject;

public class NewsDetailFragment extends InjectingFragment implements LoaderManager.LoaderCallbacks<List<NewsItem>> {

    private static final String LOG_TAG = NewsDetailFragment.class.getName();
    /**
     * These argument keys are also used as Intent extra keys by NewsItemViewHelper.launchDetails.
     */
    public static final String ARG_NEWS_ITEM_ID = "ARG_NEWS_ITEM_ID";
    public static final String ARG_NEWS_FEED_SLUG = "ARG_NEWS_FEED_SLUG";
    public static final String ARG_NEWS_AUTO_PLAY = "ARG_NEWS_AUTO_PLAY";

    /**
     * The ID lives in the host activity's loader manager, not the fragment's, so it must not clash
     * with other loaders in that activity; onCreateLoader and onLoadFinished both check it.
     */
    private static final int NEWS_ITEM_DETAIL_LOADER_ID = 18;

    @Inject
    protected EventBus mEventBus;
    @Inject
    protected IConfig mConfig;
    @Inject
    protected ConversationManager mConversationManager;

    /**
     * Stays 0 when no ID was supplied, because Bundle.getLong returns 0 for a missing key.
     */
    protected long mNewsItemId;
    protected String mNewsFeedSlug;
    /**
     * Cleared after the first automatic launch and saved in instance state, so a recreated
     * fragment does not open the media again.
     */
    protected boolean mAutoPlay;

    /**
     * Null until a load returns at least one item; the click handler and onLoadComplete both check
     * it.
     */
    protected NewsItem mNewsItem;
    protected View mRootView;

    public static NewsDetailFragment newInstance(String newsFeedSlug, Long newsItemId, boolean autoplay) {
        NewsDetailFragment fragment = new NewsDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NEWS_FEED_SLUG, newsFeedSlug);
        // A null ID leaves the key out, so onCreate then reads 0.
        if (newsItemId != null) {
            args.putLong(ARG_NEWS_ITEM_ID, newsItemId);
        }
        args.putBoolean(ARG_NEWS_AUTO_PLAY, autoplay);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNewsItemId = getArguments().getLong(ARG_NEWS_ITEM_ID);
            mNewsFeedSlug = getArguments().getString(ARG_NEWS_FEED_SLUG);
            mAutoPlay = getArguments().getBoolean(ARG_NEWS_AUTO_PLAY);
            Log.d(LOG_TAG, "News Item Id: " + mNewsItemId + ", Autoplay: " + mAutoPlay);
        }
        // The saved flag takes priority over the argument. Once autoplay has run and cleared it,
        // recreation keeps it false.
        if (savedInstanceState != null) {
            mAutoPlay = savedInstanceState.getBoolean(ARG_NEWS_AUTO_PLAY, mAutoPlay);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_NEWS_AUTO_PLAY, mAutoPlay);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_news_detail, container, false);

        View thumbnail = mRootView.findViewById(R.id.video_thumbnail);

        thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps that arrive before the loader has delivered an item are ignored.
                if (mNewsItem == null) {
                    return;
                }
                if ("video".equals(mNewsItem.getMediaType())) {
                    Analytics.logEvent(Analytics.NewsEvent.NEWS_DETAIL_VIDEO);
                   launchVideo();
                } else {
                    launchImage();
                }
            }
        });

        // Every new view starts a fresh load, so the views are bound again after each recreation.
        refresh();

        return mRootView;
    }

    public void refresh() {

        // restartLoader discards any earlier result for this ID and calls onCreateLoader again,
        // where initLoader would reuse cached data.
        getActivity().getSupportLoaderManager().restartLoader(NEWS_ITEM_DETAIL_LOADER_ID, null, this);

    }

    private void onLoadComplete() {
        if (mNewsItem != null) {
            getActivity().setTitle(mNewsItem.getTitle());
            NewsItemViewHelper.ViewHolder viewHolder = NewsItemViewHelper.createViewHolder(mRootView);
            NewsItemViewHelper.Display viewType = NewsItemViewHelper.Display.DETAILS;
            NewsItemViewHelper.bind(getActivity(), mNewsItem, viewHolder, mConfig.getClientKey(), mNewsFeedSlug, viewType);

            // The item is marked read on every completed load, not only the first one, and then a
            // sync is requested.
            mConversationManager.markNewsAsRead(mNewsItem, mNewsFeedSlug);
            mConversationManager.sync(false);

            // Autoplay takes the same video-or-image route as a thumbnail tap, then clears the
            // flag so later reloads only rebind the views.
            if (mAutoPlay) {
                if ("video".equals(mNewsItem.getMediaType())) {
                    launchVideo();
                } else {
                    launchImage();
                }
                mAutoPlay = false;
            }
        } else {
            // Reached only when no item has ever loaded; a later empty result leaves the earlier
            // item in place.
            Toast.makeText(getActivity(), "Failed to load News Item!", Toast.LENGTH_LONG).show();
        }
    }

    private void launchVideo() {
        Intent i = new Intent(getActivity(), VideoActivity.class);
        // Both extras carry the same full-size URL.
        i.putExtra("ADAPTIVE_VIDEO_URL_EXTRA", mNewsItem.getFullSizeUrl());
        i.putExtra("VIDEO_URL_EXTRA", mNewsItem.getFullSizeUrl());
        startActivity(i);
    }

    private void launchImage() {
        Intent i = new Intent(getActivity(), WebDetailActivity.class);
        i.putExtra(WebDetailActivity.URL_EXTRA, mNewsItem.getFullSizeUrl());
        i.putExtra(WebDetailActivity.PAGE_TITLE_EXTRA, mNewsItem.getTitle());
        i.putExtra(WebDetailActivity.MEDIA_TYPE, mNewsItem.getMediaType());
        startActivity(i);
    }


    @Override
    public AsyncTaskLoader<List<NewsItem>> onCreateLoader(int id, Bundle args) {
        if (id == NEWS_ITEM_DETAIL_LOADER_ID) {
            Log.d(LOG_TAG, "Initialized NewsDetailFragment loader");
            return mConversationManager.createNewsItemLoader(1, mNewsItemId);
        } else {
            // Other IDs return null; refresh only ever requests this fragment's ID.
            return null;
        }
    }


    @Override
    public void onLoaderReset(Loader<List<NewsItem>> loader) {

    }


    @Override
    public void onLoadFinished(Loader<List<NewsItem>> loader, List<NewsItem> newsItems) {

        if (NEWS_ITEM_DETAIL_LOADER_ID == loader.getId()) {

            // Only the first item is used. A null or empty list leaves mNewsItem unchanged, and
            // onLoadComplete still runs.
            if (newsItems != null && newsItems.size() > 0) {
                Log.d(LOG_TAG, "NewsDetailFragment loader finished: " + newsItems.size());
                mNewsItem = newsItems.get(0);
            }
            onLoadComplete();
        }
    }

}
