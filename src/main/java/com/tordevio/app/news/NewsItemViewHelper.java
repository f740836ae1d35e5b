/*
 * Fills a news row or detail screen from a NewsItem and routes taps to the detail UI.
 * createViewHolder looks up the views once. bind then fills them according to the Display mode: it
 * sizes the thumbnail, shows either the HTML body or the plain summary, and sets bold or normal
 * type for unread state. launchDetails chooses between a fragment swap, NewsListActivity and
 * NewsDetailActivity from the tablet flag and the mode. NewsDetailFragment binds with DETAILS,
 * while the other modes attach a thumbnail click that calls launchDetails with autoplay set.
 */
package com.tordevio.app.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.tordevio.app.DatePresenter;
import com.tordevio.app.Presenter;
import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.picasso.CenterOverlayTransformation;
import com.tordevio.sdk.messaging.forms.NewsItem;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;

public class NewsItemViewHelper {
    /**
     * Upper limit in pixels on the DETAILS image width, applied before the height limit.
     */
    private static int MAX_IMAGE_WIDTH = 1500;

    /**
     * DETAILS sizes the image to the screen and shows the HTML body; LIST and DASHBOARD use fixed
     * dimensions, plain summaries and bolding for unread items.
     */
    public enum Display {DASHBOARD, LIST, DETAILS}

    private static final String LOG_TAG = NewsItemViewHelper.class.getName();

    public static class ViewHolder {
        public View rootView;
        public TextView titleView;
        public ImageView thumbnail;
        public TextView summaryView;
        public TextView dateView;
        /**
         * Recomputed on each bind; true only when the media type is "video" and a non-blank
         * thumbnail URL exists.
         */
        public boolean hasVideo;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
        }
    }

    /**
     * A view missing from the layout leaves its field null, and bind requires the title, summary
     * and date views to be present.
     */
    public static ViewHolder createViewHolder(View rootView) {
        ViewHolder viewHolder = new ViewHolder(rootView);
        viewHolder.thumbnail = (ImageView) rootView.findViewById(R.id.video_thumbnail);
        viewHolder.dateView = (TextView) rootView.findViewById(R.id.news_item_date);
        viewHolder.titleView = (TextView) rootView.findViewById(R.id.news_item_title);
        viewHolder.summaryView = (TextView) rootView.findViewById(R.id.news_item_body);
        return viewHolder;
    }


    public static void bind(final Context context, final NewsItem newsItem, final ViewHolder viewHolder, final String clientKey, final String newsFeedSlug, final Display viewType) {

        if (newsItem.getMediaType() != null && "video".equals(newsItem.getMediaType())) {
            viewHolder.hasVideo = true;
        } else {
            viewHolder.hasVideo = false;
        }

        // Null, empty or whitespace-only URLs count as no thumbnail, and the image is hidden.
        if (newsItem.getThumbSizeUrl() != null && newsItem.getThumbSizeUrl().trim().length() > 0) {

            viewHolder.thumbnail.setVisibility(View.VISIBLE);
            final Uri thumbnail = Uri.parse(newsItem.getThumbSizeUrl());

            int maxWidth = (int) context.getResources().getDimension(R.dimen.dashboard_video_width);
            int maxHeight = (int) context.getResources().getDimension(R.dimen.dashboard_video_height);
            // The dimension is truncated to int before the float cast, so any fractional pixels
            // are dropped.
            float targetImageSize = (float) ((int) context.getResources().getDimension(R.dimen.video_overlay_target_image_size));
            // The overlay scale is the target width divided by the overlay target size, and it is
            // passed to CenterOverlayTransformation.
            float offset = maxWidth / targetImageSize;
            if (viewType == Display.DETAILS) {
                // notice this handles video and static images the same
                // first we size the image to the screen width, capped at
                // MAX_IMAGE_WIDTH, with a 3:2 aspect ratio. then we
                // constrain to make sure this is not more than half the
                // screen height.
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                android.view.Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                maxWidth = size.x;
                if (maxWidth > MAX_IMAGE_WIDTH) {
                    maxWidth = MAX_IMAGE_WIDTH;
                }
                // Example: a 1080x1920 portrait screen gives 1080x720, which is under half the
                // height (960). A 1920x1080 landscape screen caps the width at 1500, giving a
                // height of 1000; that exceeds 540, so the result becomes 540 high and 810 wide.
                maxHeight = (maxWidth * 2) / 3;
                if (maxHeight > (size.y * 5) / 10) {
                    maxHeight = (size.y * 5) / 10;
                    maxWidth = (maxHeight * 3) / 2;
                }

                // Recomputed so the play overlay scales with the adjusted width.
                offset = maxWidth / targetImageSize;
            }

            // Only video items get the centered play overlay. Both branches fit the image within
            // maxWidth by maxHeight with centerInside, and show the placeholder while loading and
            // on error.
            if (viewHolder.hasVideo) {
                Picasso.with(context)
                        .load(thumbnail)
                        .placeholder(R.drawable.thumbnail_placeholder)
                        .error(R.drawable.thumbnail_placeholder)
                        .resize(maxWidth, maxHeight)
                        .centerInside()
                        .transform(
                                new CenterOverlayTransformation(
                                        R.drawable.ic_holo_dark_action_play_over_video,
                                        context,
                                        offset)
                        )
                        .into(viewHolder.thumbnail);
            } else {
                Picasso.with(context)
                        .load(thumbnail)
                        .placeholder(R.drawable.thumbnail_placeholder)
                        .error(R.drawable.thumbnail_placeholder)
                        .resize(maxWidth, maxHeight)
                        .centerInside()
                        .into(viewHolder.thumbnail);
            }

        } else {
            viewHolder.hasVideo = false;
            if (viewHolder.thumbnail != null) {
                viewHolder.thumbnail.setVisibility(View.GONE);
                // Cancelling stops a pending load from an earlier bind of this same ImageView from
                // filling it later.
                Picasso.with(context).cancelRequest(viewHolder.thumbnail);
            }
        }

        viewHolder.titleView.setText(newsItem.getTitle());

        if (viewType == Display.DETAILS) {
            // DETAILS renders the body as HTML, then runs Presenter's linkify on that same view
            // with the client key.
            viewHolder.summaryView.setText(Html.fromHtml(newsItem.getBody()));

            new Presenter(viewHolder.rootView).linkify(R.id.news_item_body, clientKey);
        } else {
            viewHolder.summaryView.setText(newsItem.getSummary());
        }

        viewHolder.dateView.setText(DatePresenter.formatToYesterdayOrToday(new SimpleDateFormat("MMM d"), newsItem.getCreatedAt()));

        // Bolding marks unread items only in LIST and DASHBOARD. Every other path resets to normal
        // weight, which clears bold left on a reused view by an earlier item.
        if (viewType == Display.LIST || viewType == Display.DASHBOARD) {
            // bold unread items in the list and on the dashboard
            if (newsItem.getReadAt() == null) {
                viewHolder.titleView.setTypeface(null, Typeface.BOLD);
                viewHolder.summaryView.setTypeface(null, Typeface.BOLD);
                viewHolder.dateView.setTypeface(null, Typeface.BOLD);
            } else {
                displayRead(viewHolder);
            }
        } else {
            displayRead(viewHolder);
        }

        if (viewType != Display.DETAILS) {
            // In these modes a thumbnail tap opens the details with autoplay and unbolds the row
            // immediately, without waiting for the stored read state to change.
            if (viewHolder.hasVideo || viewHolder.thumbnail != null) {
                viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        launchDetails(context, newsItem, newsFeedSlug, true, viewType);

                        // mark as read
                        displayRead(viewHolder);
                    }
                });
            }
        }
    }


    private static void displayRead(ViewHolder viewHolder) {
        viewHolder.titleView.setTypeface(null, Typeface.NORMAL);
        viewHolder.summaryView.setTypeface(null, Typeface.NORMAL);
        viewHolder.dateView.setTypeface(null, Typeface.NORMAL);
    }


    public static void launchDetails(Context context, NewsItem newsItem, String newsFeedSlug, boolean isAutoPlay, Display viewType) {
        // The context must be a FragmentActivity; any other context throws ClassCastException
        // here.
        FragmentActivity activity = (FragmentActivity) context;

        boolean mIsLargeLayout = activity.getResources().getBoolean(R.bool.is_tablet);
        // DASHBOARD and LIST log different events depending on autoplay. An autoplay from LIST is
        // further split by whether a video URL exists, and DETAILS always logs the detail-video
        // event.
        if (viewType == Display.DASHBOARD && isAutoPlay) {
            Analytics.logEvent(Analytics.DashboardEvent.DASHBOARD_NEWS_VIDEO);
        } else if (viewType == Display.DASHBOARD) {
            Analytics.logEvent(Analytics.DashboardEvent.DASHBOARD_NEWS_DETAILS);
        } else if (viewType == Display.LIST && isAutoPlay) {
            if (newsItem.getVideoUrl() != null) {
                Analytics.logEvent(Analytics.NewsEvent.NEWS_LIST_VIDEO);
            } else {
                Analytics.logEvent(Analytics.NewsEvent.NEWS_LIST_IMAGE);
            }
        } else if (viewType == Display.LIST) {
            Analytics.logEvent(Analytics.NewsEvent.NEWS_LIST_DETAIL);
        } else if (viewType == Display.DETAILS) {
            Analytics.logEvent(Analytics.NewsEvent.NEWS_DETAIL_VIDEO);
        }

        // On a tablet outside the dashboard, the detail fragment is swapped in within the same
        // activity, whose layout must contain news_detail_container.
        if (mIsLargeLayout && viewType != Display.DASHBOARD) {
            // replace news_detail_container with the NewsDetailFragment injected
            NewsDetailFragment fragment = NewsDetailFragment.newInstance(newsFeedSlug, newsItem.getId(), isAutoPlay);
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.news_detail_container, fragment)
                    .commit();


        } else if (mIsLargeLayout && viewType == Display.DASHBOARD) {

            // open the news list activity for the selected item

            Intent intent = new Intent(context, NewsListActivity.class);
            // The extras reuse the fragment's argument keys. The slug and autoplay extras are left
            // out when null or false, so the receiver sees them as absent.
            intent.putExtra(NewsDetailFragment.ARG_NEWS_ITEM_ID, newsItem.getId());
            if (newsFeedSlug != null) {
                intent.putExtra(NewsDetailFragment.ARG_NEWS_FEED_SLUG, newsFeedSlug);
            }
            if (isAutoPlay) {
                intent.putExtra(NewsDetailFragment.ARG_NEWS_AUTO_PLAY, isAutoPlay);
            }

            activity.startActivity(intent);
            // The slide animation applies to the activity that was just started.
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);


        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent intent = new Intent(context, NewsDetailActivity.class);
            intent.putExtra(NewsDetailFragment.ARG_NEWS_ITEM_ID, newsItem.getId());
            if (newsFeedSlug != null) {
                intent.putExtra(NewsDetailFragment.ARG_NEWS_FEED_SLUG, newsFeedSlug);
            }
            if (isAutoPlay) {
                intent.putExtra(NewsDetailFragment.ARG_NEWS_AUTO_PLAY, isAutoPlay);
            }
            // On phones the detail activity is opened for a result, with request code 0.
            activity.startActivityForResult(intent, 0);
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }

    }
}
