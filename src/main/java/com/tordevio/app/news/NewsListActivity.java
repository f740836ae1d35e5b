/*
 * Shows one news feed: on first creation it puts a NewsRecyclerFragment in the list container, may
 * open a detail fragment for an item id passed in the intent, and starts a sync. Each resume
 * restarts loader 8, whose NewsFeed result is stored in mNewsFeed and rendered by onLoadComplete.
 * When no feed is loaded, onLoadComplete uses mSyncState, which the sync events set, to choose
 * between starting a sync, an error message and an empty message. A non-cancelable read-all dialog
 * marks unread items in memory, re-renders, then sends them to be marked read and syncs. Whether
 * that dialog is showing is saved under READ_ALL_DIALOG_KEY so it reappears after recreation.
 */
package com.tordevio.app.news;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.tordevio.app.InjectingActionBarDrawerActivity;
import com.tordevio.app.R;
import com.tordevio.sdk.messaging.event.MarkedAsReadNewsCompletedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeFailedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeSucceededEvent;
import com.tordevio.sdk.messaging.forms.NewsFeed;
import com.tordevio.sdk.messaging.forms.NewsItem;
import com.tordevio.sdk.util.IConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public class NewsListActivity extends InjectingActionBarDrawerActivity implements
        LoaderManager.LoaderCallbacks {

	/**
	 * Feed slug extra, passed to the loader, the detail fragment and markNewsAsRead, and compared
	 * by compareIntents.
	 */
	public static final String ARG_NEWS_FEED_SLUG =
	"ARG_NEWS_FEED_SLUG";

	public static final String ARG_NEWS_TITLE =
	"ARG_NEWS_TITLE";

	/**
	 * ID of the NewsItem intended to be displayed on open
	 */
	public static final String ARG_NEWS_ITEM_ID =
	"ARG_NEWS_ITEM_ID";

	/**
	 * Indicates whether the item intended for display on open should then be auto-played
	 */
	public static final String ARG_NEWS_AUTO_PLAY =
	"ARG_NEWS_AUTO_PLAY";

	public static final String TAG_NEWS_LIST_FRAGMENT =
	"TAG_NEWS_LIST_FRAGMENT";

    protected static final String TAG_TASK_FRAGMENT = "TAG_TASK_FRAGMENT";

	private static final String LOG_TAG =
	NewsListActivity.class.getCanonicalName();

	public static final String READ_ALL_DIALOG_KEY =
	"READ_ALL_DIALOG_KEY";

	public static final int MAX_NEWS_ITEMS = 100;

	/**
	 * Stays null when the intent has no slug extra; null is still passed on to the loader and to
	 * markNewsAsRead.
	 */
	private String mNewsFeedSlug;

    /**
     * True from the moment the read-all dialog is shown until either of its buttons is pressed;
     * saved so the dialog is shown again after recreation.
     */
    protected boolean mDialogShowing;

	protected NewsFeed mNewsFeed;

	@Inject protected IConfig mConfig;

	/**
	 * Starts as NONE and is changed only by the sync events; onLoadComplete reads it only when no
	 * feed has loaded.
	 */
	protected SyncState mSyncState = SyncState.NONE;

    /**
     * Item id from the intent, used once by onLoadComplete and then reset to 0, so later reloads
     * keep the user's own selection.
     */
    private long mSelectedItemId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_list);

		if (getIntent().hasExtra(ARG_NEWS_FEED_SLUG)) {
			mNewsFeedSlug = getIntent().getStringExtra(ARG_NEWS_FEED_SLUG);
		}
		if(getIntent().hasExtra(ARG_NEWS_TITLE)) {
			String title = getIntent().getStringExtra(ARG_NEWS_TITLE);
			getSupportActionBar().setTitle(title);
		}

		// First time only
		if (savedInstanceState == null) {
			setupNavigationDrawer();

			// Start with the news list fragment
			NewsRecyclerFragment fragment = NewsRecyclerFragment.newInstance();
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.news_container, fragment, TAG_NEWS_LIST_FRAGMENT)
					.commit();

            if (getIntent().hasExtra(ARG_NEWS_ITEM_ID)) {
                // The default 0 matters: onLoadComplete treats 0 as no pending selection.
                mSelectedItemId = getIntent().getLongExtra(ARG_NEWS_ITEM_ID, 0);
				boolean autoPlay = getIntent().getBooleanExtra(ARG_NEWS_AUTO_PLAY, false);

				// Launch a details view for the intent
				NewsDetailFragment detail = NewsDetailFragment.newInstance(mNewsFeedSlug, mSelectedItemId, autoPlay);
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.news_detail_container, detail).commit();
            }

            // The success or failure event from this sync later sets mSyncState and leads to a
            // reload or re-render.
            mConversationManager.sync(false);
		}
	}

	/**
	 * restartLoader drops any earlier result for id 8 and runs createNewsFeedLoader again, so
	 * onLoadFinished receives fresh data; id 8 must match the checks in onCreateLoader and
	 * onLoadFinished.
	 */
	protected void refresh() {
		Log.d(LOG_TAG, "Starting news database loader " + 8);
		getSupportLoaderManager().restartLoader(8, null, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads every time the screen comes back to the foreground, so the list matches what is
		// stored.
		refresh();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(READ_ALL_DIALOG_KEY, mDialogShowing);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The flag is restored before the dialog is re-shown, and showReadAllDialog sets it again.
        mDialogShowing = savedInstanceState.getBoolean(READ_ALL_DIALOG_KEY);
        if (mDialogShowing) {
            showReadAllDialog();
        }
    }

	@Override
	protected DrawerLayout getDrawerLayoutView() {
		return (DrawerLayout) findViewById(R.id.drawer_layout);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns true without calling super, so the inflated menu is always displayed.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.news_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_action_edit:
				showReadAllDialog();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The dialog is not cancelable, so only its two buttons close it, and each clears
	 * mDialogShowing; this keeps the saved flag accurate.
	 */
	private void showReadAllDialog() {
	    mDialogShowing = true;
	    new AlertDialog.Builder(this)
        	    .setTitle(getString(R.string.read_all_dialog_title))
        	    .setPositiveButton(getString(R.string.read_all_dialog_positive), new DialogInterface.OnClickListener() {
        	        @Override
        	        public void onClick(DialogInterface dialog, int which) {
        	            mDialogShowing = false;
        	            List<NewsItem> itemsToUpdate = new ArrayList<>();
        	            // The feed may not be loaded yet or may have no items
        	            if (mNewsFeed != null && mNewsFeed.getNewsItems() != null) {
        	                for (NewsItem newsItem : mNewsFeed.getNewsItems()) {
        	                    // Only items whose readAt is null are collected. Stamping them
        	                    // with the current time in memory means a second confirmation
        	                    // before the next reload finds nothing left to send.
        	                    if (newsItem.getReadAt() == null) {
        	                        itemsToUpdate.add(newsItem);
        	                        newsItem.setReadAt(new Date());
        	                    }
        	                }
        	            }
        	            // Re-renders from the modified in-memory feed right away; the completion
        	            // event for markNewsAsRead later calls refresh to reload stored data.
        	            onLoadComplete();
        	            mConversationManager.markNewsAsRead(itemsToUpdate, mNewsFeedSlug);
        	            mConversationManager.sync(true);
        	        }
        	    })
        	    .setNegativeButton(getString(R.string.read_all_dialog_negative), new DialogInterface.OnClickListener() {
        	        @Override
        	        public void onClick(DialogInterface dialog, int which) {
        	            mDialogShowing = false;
        	        }
        	    })
        	    .setCancelable(false)
        	    .show();
	}

	/**
	 * Finds the fragment by the tag used in onCreate; the cast requires that tag to hold a
	 * NewsRecyclerFragment.
	 */
	protected NewsRecyclerFragment getListFragment() {
		return (NewsRecyclerFragment) getSupportFragmentManager().findFragmentByTag(
    			TAG_NEWS_LIST_FRAGMENT);
	}

	/**
	 * Three cases: no feed, a feed with no items, or a feed with items. In the NONE branch it
	 * returns early, before invalidateOptionsMenu.
	 */
	@SuppressLint("RestrictedApi")
	private void onLoadComplete() {
	    if (mNewsFeed == null) {
	        Log.d(LOG_TAG, "NewsFeed is null: " + mSyncState);
	        String emptyErrorMessage;
	        switch(mSyncState) {
                case FAILURE:
                    emptyErrorMessage = getString(R.string.news_feed_error);
                    getListFragment().setMessage(emptyErrorMessage);
                    break;
                // Nothing synced yet, so start a sync
                case NONE:
                    // First launch with nothing stored: the feed is null and the state is NONE, so
                    // a sync starts. Its success sets SUCCESS and reloads; if the feed is still
                    // null, the empty message is shown instead of syncing again.
                    mConversationManager.sync(false);
                    return;
                case SUCCESS:
                    emptyErrorMessage = getString(R.string.dashboard_news_empty);
                    getListFragment().setMessage(emptyErrorMessage);
                    break;
            }
        } else if (mNewsFeed.getNewsItems() == null || mNewsFeed.getNewsItems().isEmpty()) {
            String emptyErrorMessage;
            if (mNewsFeed.getName() != null && mNewsFeed.getName().length() > 0) {
                getSupportActionBar().setTitle(mNewsFeed.getName());
            }
            Log.d(LOG_TAG, "NewsFeed list is empty");
            emptyErrorMessage = getString(R.string.news_feed_empty);
            getListFragment().setAdapter(
                new NewsRecyclerAdapter(this, mNewsFeed, mConfig.getClientKey()));
            getListFragment().setMessage(emptyErrorMessage);
        } else {
            // remember the previous selection position, if possible
            long selectedItem = getListFragment().getSelectedItemId();
            Log.d(LOG_TAG, "Selection before update: " + selectedItem);

            // Update data
            if (mNewsFeed.getName() != null && mNewsFeed.getName().length() > 0) {
                getSupportActionBar().setTitle(mNewsFeed.getName());
            }
            getListFragment().setAdapter(
                    new NewsRecyclerAdapter(this, mNewsFeed, mConfig.getClientKey()));

            // First check for intent driven item -
            // that will only be used once
            if (mSelectedItemId > 0) {
                getListFragment().setSelected(mSelectedItemId);
                // Only try this once
                mSelectedItemId = 0;
            } else {
                getListFragment().setSelected(selectedItem);
            }
        }
        // Runs in every case except the early NONE return.
        invalidateOptionsMenu();
	}

	/**
	 * Reloads once marking items as read has finished, so the list shows the stored read state.
	 */
	public void onEvent(MarkedAsReadNewsCompletedEvent event) {
	    refresh();
	}

	/**
	 * Reloads rather than re-rendering, so the newly synced data is read back through loader 8.
	 */
	public void onEventMainThread(SynchronizeSucceededEvent event) {
		mSyncState = SyncState.SUCCESS;
		refresh();
	}

	/**
	 * Re-renders without reloading: a null feed now shows the error message, and a loaded feed is
	 * simply bound again.
	 */
	public void onEventMainThread(SynchronizeFailedEvent event) {
	    Log.d(LOG_TAG, "Sync failed.");
		mSyncState = SyncState.FAILURE;
		onLoadComplete();
	}

	/**
	 * Only id 8 gets a loader, built for the current slug; any other id returns null.
	 */
	@Override
	public AsyncTaskLoader<NewsFeed> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case 8:
				Log.d(mConfig.getTag(), "Initialized NewsListActivity loader");
				return mConversationManager.createNewsFeedLoader(mNewsFeedSlug);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Other loader ids are ignored. The data may be null, and onLoadComplete handles that
		// case.
		if (8 == loader.getId()) {
			mNewsFeed = (NewsFeed) data;
			Log.d(LOG_TAG, "NewsListActivity loader finished.");
			 onLoadComplete();
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {}

	/**
	 * NONE until a sync event arrives, then SUCCESS or FAILURE from the latest event.
	 */
	public enum SyncState {
		SUCCESS, FAILURE, NONE
	}

    /**
     * True only when both intents name the same non-null component and their slug extras are both
     * absent or equal. Same component with slugs "a" and "a" gives true; "a" and null gives false;
     * a null component on either side gives false.
     */
    public static boolean compareIntents(Intent intent1, Intent intent2) {
        ComponentName component = intent1.getComponent();
        if (!(component == null ||
                intent2.getComponent() == null ||
                !intent1.getComponent().equals(intent2.getComponent()))) {
            String slug1 = intent1.getStringExtra(NewsListActivity.ARG_NEWS_FEED_SLUG);
            String slug2 = intent2.getStringExtra(NewsListActivity.ARG_NEWS_FEED_SLUG);
            if ((slug1 == null && slug2 == null) ||
                    (!(slug1 == null || slug2 == null) && slug1.equals(slug2)))
            {
                // News activity with matching slugs
                return true;
            }
        }
        return false;
    }
}
