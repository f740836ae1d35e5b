/*
 * Shows one scanned page image in a zoomable view, decodes it off the UI thread and can also score
 * its quality. onCreate reads the image set and the scoring flag from the arguments, and
 * onCreateView starts PreviewSetupTask. That task shows a progress dialog, decodes the bitmap,
 * then either hands a copy to ImageScoreTask or closes the dialog itself. ImageScoreTask stores
 * the score on the image set and may show a rescan snackbar. The two tasks share mProgressDialog,
 * and the host activity must implement OnFragmentInteractionListener.
 */
package com.tordevio.app.scanning;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordevio.app.R;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.DriveAxleAuthentication;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.scanning.ImageManager;
import com.tordevio.sdk.scanning.ImageSet;
import com.tordevio.sdk.scanning.TouchImageView;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.SimpleAlert;
import com.tordevio.sdk.util.inject.InjectingFragment;
import com.tordevio.sdk.util.view.ColoredProgressDialog;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import javax.inject.Inject;

public class PageImageFragment extends InjectingFragment {
    @Inject
    protected SessionManager mSessionManager;
    @Inject
    protected IConfig mConfig;
    protected ImageSet mImageSet;
    protected boolean mScoreImage = false;
    protected TouchImageView mImage;
    protected ViewGroup mImageContainer;
    /**
     * Set the first time scoring starts and never cleared, so a later rotation reuses the stored
     * score instead of scoring again.
     */
    protected ImageScoreTask mScoreTask;
    public static final String ARG_IMAGE_SET = "ARG_IMAGE_SET";
    public static final String ARG_SCORE_IMAGE = "ARG_SCORE_IMAGE";
    /**
     * Passed unchanged to ImageManager.getBitmap on every decode, including each decode after a
     * rotation.
     */
    protected final int ZOOM_FACTOR = 2;
    protected OnFragmentInteractionListener mListener;

    protected ColoredProgressDialog mProgressDialog;

    public PageImageFragment() {
    }

    public static PageImageFragment newInstance(ImageSet imgSet) {
        return newInstance(imgSet, false);
    }

    public static PageImageFragment newInstance(ImageSet imgSet, boolean scoreImage) {
        PageImageFragment fragment = new PageImageFragment();
        Bundle arg = new Bundle();
        arg.putParcelable(ARG_IMAGE_SET, imgSet);
        arg.putBoolean(ARG_SCORE_IMAGE, scoreImage);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so mImageSet, its rotation and
        // mScoreTask survive and scoring is not repeated.
        this.setRetainInstance(true);
        if (getArguments() != null) {
            mImageSet = getArguments().getParcelable(ARG_IMAGE_SET);
            mScoreImage = getArguments().getBoolean(ARG_SCORE_IMAGE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup layout =  (ViewGroup) inflater.inflate(
                R.layout.fragment_page_image, container, false);

        mImage = (TouchImageView) layout.findViewById(R.id.image);
        mImageContainer = (ViewGroup) layout.findViewById(R.id.container_image);

        // Checked after inflation because the fields are only filled when the arguments were
        // present in onCreate; a fragment built without newInstance fails here.
        if (mImageSet == null) {
            throw new IllegalArgumentException(
                "PageImageFragment requires a non-null ARG_IMAGE_SET argument");
        }

        new PreviewSetupTask().execute();

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recycleBitmap();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any host activity that does not implement the listener fails at attach time, which
            // keeps later mListener calls from hitting a wrong type.
            mListener = (OnFragmentInteractionListener) activity;
        }
        catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void rotateImageCW() {
        // Rotation wraps at a full turn, for example 270 + 90 = 360, and 360 % 360 = 0.
        mImageSet.setRotation((mImageSet.getRotation() + 90) % 360);

        PreviewSetupTask task = new PreviewSetupTask();

        task.statusMessage = "Rotating image...";
        // The view is cleared and its old bitmap recycled before the new decode, so the view never
        // draws a recycled bitmap while the task runs.
        recycleBitmap();
        task.execute();
        mImage.invalidate();
    }

    public ImageSet getImageSet() {
        return mImageSet;
    }

    public boolean isQualityDialogEnabled() {
        Authentication auth = mSessionManager.getAuthentication();
        // Both the authentication and its DriveAxle part are null-checked here, and a null
        // getShowQualityDialog value counts as disabled.
        if (auth != null && mSessionManager.getAuthentication().getDriveAxleAuthentication() != null) {
            DriveAxleAuthentication.DriveAxleConfigurationFields config = mSessionManager.getAuthentication().getDriveAxleAuthentication().getConfiguration();
            if (config.getShowQualityDialog() != null && config.getShowQualityDialog()) {
                return true;
            }
        }

        return false;
    }

    public boolean isBadQuality() {
        // Dereferences the authentication chain without null checks, so callers must first confirm
        // a DriveAxle-authenticated session, as ImageScoreTask does. Example: with max bad 0.4 and
        // score 0.3 the image is bad; a null threshold always yields false.
        DriveAxleAuthentication.DriveAxleConfigurationFields config = mSessionManager.getAuthentication().getDriveAxleAuthentication().getConfiguration();
        return config.getMaxBadQuality() != null && mImageSet.getQualityScore() < config.getMaxBadQuality();
    }

    public boolean isLowQuality() {
        DriveAxleAuthentication.DriveAxleConfigurationFields config = mSessionManager.getAuthentication().getDriveAxleAuthentication().getConfiguration();
        // Checked after isBadQuality in ImageScoreTask, so in practice it flags scores between the
        // two thresholds. Example: max bad 0.4, min good 0.7, score 0.5 gives low quality.
        return config.getMinGoodQuality() != null && mImageSet.getQualityScore() < config.getMinGoodQuality();
    }

    protected void recycleBitmap() {
        try {
            // A drawable that is not a BitmapDrawable throws here, and the catch below swallows
            // that as well.
            BitmapDrawable old = (BitmapDrawable) mImage.getDrawable();
            mImage.setImageBitmap(null);

            if (old != null) {
                Bitmap oldBmp = old.getBitmap();

                if (oldBmp != null) {
                    oldBmp.recycle();
                }
            }
        }
        // Any failure while releasing the bitmap is ignored.
        catch (Throwable t) {
        }
    }

    protected void dismissProgress() {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // The field is cleared so later calls do nothing. If dismiss throws, the field keeps
            // its old value.
            mProgressDialog = null;
        }
        // Thrown when the dialog is dismissed after its activity went away
        catch (IllegalArgumentException e) {
            Log.w(mConfig.getTag(), "Progress dialog dismissed after activity changed", e);
        }
    }

    protected class PreviewSetupTask extends AsyncTask<Void, Void, Bitmap> {
        protected String statusMessage = "Loading image...";

        @Override
        public void onPreExecute() {
            // Uses statusMessage, so rotateImageCW must set it before execute for the rotation
            // text to appear.
            mProgressDialog = ColoredProgressDialog.show(getActivity(), "Processing", statusMessage, true, false);
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            // Runs on a background thread and reads the current rotation from mImageSet.
            return ImageManager.getBitmap(getActivity(), mImageSet, ZOOM_FACTOR);
        }

        @Override
        public void onPostExecute(Bitmap decodedBmp) {
            if (decodedBmp != null) {
                mImage.setImageBitmap(decodedBmp);
                mImage.setZoom(1f);
                mListener.onImageLoaded();
                if (mScoreTask == null && mScoreImage) {
                    mScoreTask = new ImageScoreTask();
                    // Scoring gets its own immutable copy, so it is unaffected when recycleBitmap
                    // recycles the displayed bitmap during a rotation or view teardown.
                    mScoreTask.execute(decodedBmp.copy(decodedBmp.getConfig(), false));
                    // The dialog is left open here and closed by ImageScoreTask once the score
                    // arrives.
                    mProgressDialog.setMessage("Checking image quality...");
                } else {
                    if (!mScoreImage) {
                        // Images that skip scoring get a score of 1.
                        mImageSet.setQualityScore(1f);
                    }
                    dismissProgress();
                }
            }
            else {
                // On a failed decode, the alert's button finishes the host activity instead of
                // leaving an empty viewer.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
                Log.e(mConfig.getTag(), "Could not decode bitmap at: " + mImageSet.getPreviewPath());

                SimpleAlert.showAlert(getActivity(),
                        getResources().getString(R.string.app_name),
                        getResources().getString(R.string.message_camera_error),
                        false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        });
            }
        }
    }

    protected class ImageScoreTask extends AsyncTask<Bitmap, Void, Float> {
        @Override
        protected Float doInBackground(Bitmap... bmp) {
            ImageManager mgr = new ImageManager();
            return mgr.scoreImageQuality(bmp[0]);
        }

        @Override
        public void onPostExecute(Float score) {
            // NaN becomes 0, so it is stored as the lowest score and fails any positive
            // bad-quality threshold. A null score passes through unchanged to setQualityScore.
            if (score != null && (score.isNaN())) {
                Log.w(mConfig.getTag(), "ImageScore returned NaN.");
                score = 0f;
            }
            mImageSet.setQualityScore(score);
            dismissProgress();
            // Warnings are only shown for DriveAxle-authenticated sessions. The bad-quality check
            // wins over low quality, so at most one snackbar appears.
            if (mSessionManager.getAuthentication() != null && mSessionManager.getAuthentication() != null && mSessionManager.getAuthentication().isDriveAxleAuthenticated()) {
                if (isBadQuality()) {
                    SnackbarManager.show(Snackbar.with(getActivity())
                        .text(R.string.message_image_quality_snackbar_bad)
                        .type(SnackbarType.MULTI_LINE)
                        .color(getResources().getColor(R.color.background_bad_quality_warning))
                        .actionLabel("Rescan")
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                // Rescan goes back to the previous screen through the activity's
                                // normal back handling.
                                getActivity().onBackPressed();
                            }
                        }), mImageContainer);
                } else if (isLowQuality()) {
                    SnackbarManager.show(Snackbar.with(getActivity())
                        .text(R.string.message_image_quality_snackbar_marginal)
                        .type(SnackbarType.MULTI_LINE)
                        .color(getResources().getColor(R.color.background_low_quality_warning))
                        .actionLabel("Rescan")
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                getActivity().onBackPressed();
                            }
                        }), mImageContainer);
                }
            }
        }
    }

    /**
     * Called after every successful decode, including each decode that follows a rotation.
     */
    public interface OnFragmentInteractionListener {
        public void onImageLoaded();
    }
}
