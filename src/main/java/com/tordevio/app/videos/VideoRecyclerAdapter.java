/*
 * Binds a video library to a RecyclerView list with one header row followed by one row per video
 * or PDF. Position 0 is the header showing the library description, and position n shows the item
 * at index n-1 of the list the constructor sorts once. Each item row shows a thumbnail, title,
 * relative creation date and a progress ring. A tap opens VideoActivity or WebDetailActivity, and
 * VideoLibraryActivity.onActivityResult reads back the video result.
 */
package com.tordevio.app.videos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.app.VideoActivity;
import com.tordevio.app.WebDetailActivity;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.picasso.CenterOverlayTransformation;
import com.tordevio.sdk.messaging.forms.Video;
import com.tordevio.sdk.messaging.forms.VideoLibrary;
import com.tordevio.sdk.util.SimpleAlert;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoRecyclerAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private static final String LOG_TAG = VideoRecyclerAdapter.class.getName();
  private static final int TYPE_HEADER = 0;
  private static final int TYPE_ITEM = 1;

  private List<Video> mVideos;
  private Video mVideo;
  private VideoLibrary mVideoLibrary;
  private Context mContext;

  public VideoRecyclerAdapter(final Context context, VideoLibrary videoLibrary) {
    mVideoLibrary = videoLibrary;

    // A null list becomes empty, so the header still shows and getItemCount returns 1.
    mVideos = (videoLibrary.getVideos() == null) ? new ArrayList<Video>() : videoLibrary.getVideos();
    mContext = context;

    // sort on sort position ascending (items without one last), then newest first
    Collections.sort(mVideos, new Comparator<Video>() {
      @Override
      public int compare(Video o1, Video o2) {
        // Example: items with sort 2, sort 1, no sort created today and no sort created yesterday
        // come out as 1, 2, today, yesterday; the date fallback needs every video to have a
        // creation date.
        int result = 0;
        if (o1.getSort() != null && o2.getSort() != null) {
          result = o1.getSort().compareTo(o2.getSort());
        } else if (o2.getSort() != null) {
          result = 1;
        } else if (o1.getSort() != null) {
          result = -1;
        }
        if (result == 0) {
          result = o2.getCreatedAt().compareTo(o1.getCreatedAt());
        }
        return result;
      }
    });
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    RecyclerView.ViewHolder holder = null;
    // viewType is passed where a position is expected; getItemViewType maps 0 to TYPE_HEADER and 1
    // to TYPE_ITEM, which are those same values, so each view type maps back to itself.
    switch (getItemViewType(viewType)) {
      case TYPE_HEADER:
        View headerView = inflater.inflate(R.layout.header_video_item, parent, false);
        holder = new ViewHolderHeader(headerView);
        break;
      case TYPE_ITEM:
        View view = inflater.inflate(R.layout.list_item_video, parent, false);
        holder = new ViewHolder(view);
        break;
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

    switch (getItemViewType(position)) {
      case TYPE_HEADER:
        ViewHolderHeader holderHeader = (ViewHolderHeader) viewHolder;
        holderHeader.bindVideo(mContext, mVideoLibrary);
        break;
      case TYPE_ITEM:
        // The header takes position 0, so item positions are shifted down by one into the list.
        Video video = mVideos.get(position - 1);
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.bindVideo(mContext, mVideoLibrary, video);
        break;
    }
  }

  @Override
  public int getItemCount() {
    // After the constructor mVideos is not null, so this returns the video count plus one for the
    // header.
    if (mVideos == null) {
      return 1;
    } else {
      return mVideos.size() + 1;
    }
  }

  @Override
  public int getItemViewType(int pos) {
    return (pos == 0) ? TYPE_HEADER : TYPE_ITEM;
  }

  public class ViewHolderHeader
      extends RecyclerView.ViewHolder {
    private TextView mHeaderView;

    public ViewHolderHeader(View itemView) {
      super(itemView);
      mHeaderView = ((TextView) itemView.findViewById(R.id.video_title));
    }

    public void bindVideo(final Context context, final VideoLibrary videoLibrary) {
      // Only a null description hides the header; an empty string leaves it visible but blank.
      if (videoLibrary.getDescription() == null) {
        this.mHeaderView.setVisibility(View.GONE);
      } else {
        this.mHeaderView.setVisibility(View.VISIBLE);
        this.mHeaderView.setText(videoLibrary.getDescription());
      }
    }
  }


  public class ViewHolder
      extends RecyclerView.ViewHolder {
    private View mRootView;
    private ImageView mThumbnailView;
    private TextView mTitleView;
    private TextView mDateView;
    private ProgressBar mProgressView;
    private boolean hasVideo;

    public ViewHolder(View itemView) {
      super(itemView);

      mRootView = itemView;
      mThumbnailView = (ImageView) itemView.findViewById(R.id.video_thumbnail);
      mTitleView = (TextView) itemView.findViewById(R.id.video_title);
      mProgressView = (ProgressBar) itemView.findViewById(R.id.video_progress);
      mDateView = (TextView) itemView.findViewById(R.id.video_created_date);

      final Context context = itemView.getContext();
      final Application app = (Application) context.getApplicationContext();

      // Replace the progress layer with a copy tinted in the app's tint color
      LayerDrawable progressBarDrawable = (LayerDrawable) mProgressView.getProgressDrawable();
      Drawable theFadeOutDrawable = context.getResources()
          .getDrawable(R.drawable.circular_secondary)
          .mutate();
      theFadeOutDrawable.setColorFilter(Color.parseColor(app.getTintColor()), PorterDuff.Mode.SRC_IN);
      progressBarDrawable.setDrawableByLayerId(progressBarDrawable.getId(0), theFadeOutDrawable);
    }

    public void bindVideo(final Context context, final VideoLibrary vlib, final Video video) {

      int overlayTargetSize = (int) context.getResources().getDimension(R.dimen.video_overlay_target_image_size);
      int targetWidth = (int) context.getResources().getDimension(R.dimen.dashboard_video_width);
      int targetHeight = (int) context.getResources().getDimension(R.dimen.dashboard_video_height);
      // Ratio of thumbnail width to the overlay target size, e.g. 320 px over 64 px gives 5.0,
      // handed to CenterOverlayTransformation with the play icon.
      float sizeFactor = (float) targetWidth / (float) overlayTargetSize;

      mTitleView.setText(video.getTitle());
      mDateView.setText(DateUtils.getRelativeTimeSpanString(video.getCreatedAt().getTime()));

      final Application app = (Application) context.getApplicationContext();

      // A null progress counts as unwatched.
      float progress = (video.getProgress() == null) ? 0f : video.getProgress();

      // Progress is a fraction scaled by 100 and truncated, so 0.5 becomes 50 and 0.999 becomes
      // 99.
      mProgressView.setProgress((int) (progress * 100));

      // Tint the background arrow unless the video is fully watched
      Drawable progressBarDrawable = context.getResources().getDrawable(R.drawable.gray_arrow).mutate();
      // Only an exact 1 leaves the arrow gray; any lower value, even 0.99, gets the tint.
      if (progress != 1f) {
        progressBarDrawable.setColorFilter(Color.parseColor(app.getTintColor()), PorterDuff.Mode.SRC_IN);
      }
      mProgressView.setBackground(progressBarDrawable);

      // check if this is video or pdf
      if (video.isVideo()) {
        mProgressView.setVisibility(ProgressBar.VISIBLE);
        Picasso.with(context)
            .load(video.getThumbnailUrl())
            .placeholder(R.drawable.thumbnail_placeholder)
            .error(R.drawable.thumbnail_placeholder)
            .resize(targetWidth, targetHeight)
            .centerInside()
            .noFade()
            .transform(new CenterOverlayTransformation(R.drawable.ic_holo_dark_action_play_over_video, context, sizeFactor))
            .into(mThumbnailView);
      } else {
        // Items that are not videos hide the ring and load a square thumbnail with no play
        // overlay.
        mProgressView.setVisibility(ProgressBar.GONE);
        Picasso.with(context)
            .load(video.getThumbnailUrl())
            .placeholder(R.drawable.thumbnail_placeholder)
            .error(R.drawable.thumbnail_placeholder)
            .resize(targetWidth, targetWidth)
            .centerInside()
            .noFade()
            .into(mThumbnailView);
      }

      // The listener is replaced on every bind so a recycled row opens the item it now shows;
      // items that are neither video nor PDF raise an error alert.
      mRootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (video.isVideo()) {
            launchVideo(context, video);
          } else if (video.isPdf()) {
            launchPdf(context, video);
          } else {
            SimpleAlert.showAlert(mContext, mContext.getResources().getString(R.string.vlib_media_error_title),
                mContext.getResources().getString(R.string.vlib_media_error_message));
          }
        }
      });
    }

    private void launchVideo(Context context, Video video) {

      // The context must be an Activity, as startActivityForResult needs one; VideoLibraryActivity
      // passes itself when it builds this adapter.
      Activity activity = (Activity) context;
      // Launch Video Activity
      Intent videoActivityIntent = new Intent(activity, VideoActivity.class);
      // The same URL goes under both URL extras; VIDEO_ID is what VideoLibraryActivity reads back
      // to save the video event.
      videoActivityIntent.putExtra("ADAPTIVE_VIDEO_URL_EXTRA", video.getVideoUrl());
      videoActivityIntent.putExtra("VIDEO_URL_EXTRA", video.getVideoUrl());
      videoActivityIntent.putExtra("VIDEO_ID", video.getId());

      Analytics.logEvent(Analytics.VideoLibraryEvent.PLAY_VIDEO);

      // VideoLibraryActivity.onActivityResult checks for this request code before it reads the
      // completion result.
      activity.startActivityForResult(videoActivityIntent, VideoLibraryActivity.VIDEO_ACTIVITY_REQUEST_CODE);
    }
    private void launchPdf(Context context, Video video) {

      Activity activity = (Activity) context;

      // Launch PDF Activity
      Intent detailIntent = new Intent(activity, WebDetailActivity.class);
      detailIntent.putExtra(WebDetailActivity.URL_EXTRA, video.getVideoUrl());
      detailIntent.putExtra(WebDetailActivity.PAGE_TITLE_EXTRA, video.getTitle());
      detailIntent.putExtra(WebDetailActivity.MEDIA_TYPE, "pdf");

      Analytics.logEvent(Analytics.VideoLibraryEvent.VIEW_PDF);

      // VideoLibraryActivity takes no action on results with this request code.
      activity.startActivityForResult(detailIntent, VideoLibraryActivity.PDF_VIEWER_REQUEST_CODE);
    }
  }
}
