/*
 * Binds a list of Attachments to list_item_attachment rows, each showing a title and a thumbnail
 * loaded with Picasso; video thumbnails get a centred play overlay. Tapping a row opens
 * VideoActivity for videos, WebDetailActivity for PDFs and images, and an alert for any other
 * media type. Videos are started with startActivityForResult and AttachmentListActivity's request
 * code, so the hosting Activity receives the playback result.
 */
package com.tordevio.app.loads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.app.R;
import com.tordevio.app.VideoActivity;
import com.tordevio.app.WebDetailActivity;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.picasso.CenterOverlayTransformation;
import com.tordevio.sdk.loads.Attachment;
import com.tordevio.sdk.util.MediaType;
import com.tordevio.sdk.util.SimpleAlert;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AttachmentRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private List<Attachment> mAttachments;
  /**
   * Must be an Activity, because the launch methods cast it to start activities.
   */
  private Context          mContext;

  public AttachmentRecyclerAdapter(Context context, List<Attachment> attachments){
    mAttachments = attachments;
    mContext = context;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
    View view = LayoutInflater.from (parent.getContext ()).inflate (R.layout.list_item_attachment, parent, false);
    return new ViewHolder (view);
  }

  @Override
  public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
    Attachment attachment = mAttachments.get (position);
    ((ViewHolder) holder).bindAttachment (mContext, attachment);
  }

  @Override
  public int getItemCount () {
    // A null list yields zero rows, so onBindViewHolder is never asked to index into it.
    return mAttachments == null ? 0 : mAttachments.size ();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    private View       mRootView;
    private ImageView  mThumbnailView;
    private TextView   mTitleView;

    public ViewHolder (View itemView) {
      super (itemView);
      mRootView = itemView;
      mThumbnailView = (ImageView) itemView.findViewById (R.id.attachment_thumbnail);
      mTitleView = (TextView) itemView.findViewById (R.id.attachment_title);
    }

    public void bindAttachment (final Context context, final Attachment item) {
      int defaultWidth = (int) context.getResources ().getDimension (R.dimen.dashboard_video_width); //for some default width
      int defaultHeight = (int) context.getResources ().getDimension (R.dimen.dashboard_video_height); //for some default height
      int target_image_size = (int) context.getResources ().getDimension (R.dimen.video_overlay_target_image_size);
      // The cast to float keeps the fraction: a width of 150 and a target size of 100 give a
      // factor of 1.5, where integer division would give 1. The overlay transformation receives
      // this factor.
      float factor = (float) defaultWidth / target_image_size;

      mTitleView.setText (item.getTitle ());

      // Video thumbnails are fitted inside width by height and get the play icon drawn over them;
      // the placeholder shows while loading and the error drawable shows if the load fails.
      if (item.getMediaType () == MediaType.VIDEO) {
        Picasso.with (context)
          .load (item.getThumbnailUrl ())
          .placeholder (R.drawable.thumbnail_placeholder)
          .error (R.drawable.ic_holo_light_action_picture)
          .resize (defaultWidth, defaultHeight)
          .centerInside ()
          .noFade ()
          .transform (new CenterOverlayTransformation (R.drawable.ic_holo_dark_action_play_over_video, context, factor))
          .into (mThumbnailView);
      } else {
        // Other media get a square width-by-width box with no overlay.
        Picasso.with (context)
          .load (item.getThumbnailUrl ())
          .placeholder (R.drawable.thumbnail_placeholder)
          .error (R.drawable.ic_holo_light_action_picture)
          .resize (defaultWidth, defaultWidth)
          .centerInside ()
          .noFade ()
          .into (mThumbnailView);
      }

      mRootView.setOnClickListener (new View.OnClickListener () {
        @Override
        public void onClick (View v) {
          // The media type is checked when the row is tapped, and only VIDEO, PDF and IMAGE open a
          // viewer.
          if (item.getMediaType () == MediaType.VIDEO) {
            launchVideo (context, item);
          } else if (item.getMediaType () == MediaType.PDF || item.getMediaType () == MediaType.IMAGE) {
            launchOther (context, item);
          } else {
            // Any other media type, for example one with no viewer here, gets an error alert
            // instead.
            String title   = mContext.getResources ().getString (R.string.vlib_media_error_title);
            String message = mContext.getResources ().getString (R.string.vlib_media_error_message);
            SimpleAlert.showAlert (mContext, title, message);
          }
        }
      });
    }

    private void launchVideo(Context context, Attachment attachment) {
      // This cast succeeds only when the adapter was built with an Activity context.
      Activity activity = (Activity)context;
      Intent launcher = new Intent (activity, VideoActivity.class);
      // The same full URL is sent under both the adaptive and the plain video extras.
      launcher.putExtra ("ADAPTIVE_VIDEO_URL_EXTRA", attachment.getFullUrl());
      launcher.putExtra ("VIDEO_URL_EXTRA", attachment.getFullUrl());
      launcher.putExtra ("VIDEO_HANDLE", attachment.getId ());
      Analytics.logEvent (Analytics.LoadsEvent.ATTACHMENT_LIST_PLAY_VIDEO);
      // The result comes back to the hosting activity's onActivityResult under
      // VIDEO_ATTACHMENT_REQUEST_CODE.
      activity.startActivityForResult (launcher, AttachmentListActivity.VIDEO_ATTACHMENT_REQUEST_CODE);
    }

    private void launchOther(Context context, Attachment attachment) {
      Activity activity = (Activity)context;
      Intent launcher = new Intent (activity, WebDetailActivity.class);
      launcher.putExtra (WebDetailActivity.URL_EXTRA, attachment.getFullUrl());
      launcher.putExtra (WebDetailActivity.MEDIA_TYPE, attachment.getMediaType ().name ());
      // A null title falls back to the default_attachment_title string.
      launcher.putExtra (WebDetailActivity.PAGE_TITLE_EXTRA, attachment.getTitle () != null ? attachment.getTitle () : context.getString (R.string.default_attachment_title));
      // Only PDF and IMAGE reach this method, so one of these two analytics events is logged on
      // each launch.
      if (attachment.getMediaType () == MediaType.PDF) {
        Analytics.logEvent (Analytics.LoadsEvent.ATTACHMENT_LIST_VIEW_PDF);
      } else if (attachment.getMediaType () == MediaType.IMAGE) {
        Analytics.logEvent (Analytics.LoadsEvent.ATTACHMENT_LIST_VIEW_IMAGE);
      }
      activity.startActivity (launcher);
    }
  }
}
