/*
 * Edits a float array of crop corners, with x at index 2i and y at 2i+1 for corners 0-3, as
 * fractions of the shown image. The array comes from saved state or, the first time, from
 * CropManager for the current incomplete page. The touch listener maps each event back to image
 * fractions with toImageFraction and picks a corner with nearestCorner only on ACTION_DOWN. It
 * then moves that corner on every event and redraws through setCropBounds. The array is saved in
 * onSaveInstanceState so drags survive recreation, and it reaches the page only on Done.
 */
package com.tordevio.app.scanning;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tordevio.app.R;
import com.tordevio.sdk.scanning.CropImageView;
import com.tordevio.sdk.scanning.CropManager;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentPage;
import com.tordevio.sdk.scanning.ImageManager;
import com.tordevio.sdk.scanning.ImageSet;
import com.tordevio.sdk.util.inject.InjectingFragment;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Crops the current document's captured page: the page (turned by its rotation) shows in a
 * CropImageView, and dragging moves the nearest of the four crop corners. Done stores the corners
 * on the page, Reset goes back to the whole page.
 */
public class ImageCropFragment extends InjectingFragment {
    private static final String STATE_BOUNDS = "STATE_BOUNDS";

    @Inject @Named("current") protected Document mDocument;
    @Inject protected CropManager mCropManager;

    protected DocumentPage mPage;
    protected CropImageView mImage;
    protected float[] mBounds;
    /**
     * Set only on ACTION_DOWN and kept for the moves and release of the same gesture.
     */
    protected int mCorner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_crop, container, false);
        mPage = mDocument.getIncompletePage();
        mBounds = savedInstanceState != null ? savedInstanceState.getFloatArray(STATE_BOUNDS)
                : mCropManager.getCropBounds(mPage);

        ImageSet set = mPage.getImageSet();
        mImage = (CropImageView) view.findViewById(R.id.image_page);
        // The bitmap is turned before it is shown, so every fraction refers to the turned page.
        mImage.setImageBitmap(ImageManager.rotateBitmap(set.getPreviewBitmap(), set.getRotation()));
        mImage.setCropBounds(mBounds);
        mImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float[] point = toImageFraction(event.getX(), event.getY());
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mCorner = nearestCorner(mBounds, point[0], point[1]);
                }
                // Clamped into 0-1 so a drag past the image edge pins the corner to that edge. For
                // example, x 1.3 becomes 1 and -0.2 becomes 0.
                mBounds[2 * mCorner] = Math.max(0, Math.min(1, point[0]));
                mBounds[2 * mCorner + 1] = Math.max(0, Math.min(1, point[1]));
                mImage.setCropBounds(mBounds);
                // Consuming every event, ACTION_DOWN included, makes the view keep sending the
                // gesture's later events here.
                return true;
            }
        });

        view.findViewById(R.id.button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A copy, because later drags write into mBounds in place and would otherwise
                // change the shared constant.
                mBounds = CropManager.FULL_PAGE.clone();
                mImage.setCropBounds(mBounds);
            }
        });
        view.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPage.setCropBounds(mBounds);
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloatArray(STATE_BOUNDS, mBounds);
    }

    /**
     * A point of the view as fractions of the shown image (the inverse of CropImageView's drawing).
     */
    protected float[] toImageFraction(float x, float y) {
        // Padding comes off first because the image matrix places the drawable inside the padded
        // area, and dividing by the drawable's size turns pixels into fractions. For example, a
        // 1000x2000 image drawn at scale 0.5 with no padding maps a touch at 250,500 to 500,1000,
        // then to 0.5,0.5.
        float[] point = {x - mImage.getPaddingLeft(), y - mImage.getPaddingTop()};
        Matrix inverse = new Matrix();
        mImage.getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        point[0] /= mImage.getDrawable().getIntrinsicWidth();
        point[1] /= mImage.getDrawable().getIntrinsicHeight();
        return point;
    }

    /**
     * The index (0-3) of the corner nearest to x,y.
     */
    protected static int nearestCorner(float[] bounds, float x, float y) {
        int nearest = 0;
        for (int i = 1; i < 4; i++) {
            // The strict comparison keeps the lower index on a tie. For example, corners 0,0 1,0
            // 1,1 0,1 with a touch at 0.9,0.2 give corner 1.
            if (Math.hypot(bounds[2 * i] - x, bounds[2 * i + 1] - y)
                    < Math.hypot(bounds[2 * nearest] - x, bounds[2 * nearest + 1] - y)) {
                nearest = i;
            }
        }
        return nearest;
    }
}
