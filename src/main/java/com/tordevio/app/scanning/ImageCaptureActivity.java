/*
 * Runs a full-screen camera preview for scanning a document page or taking a photograph, and hands
 * the captured or library-imported JPEG to ImagePreviewActivity. The SurfaceHolder callbacks own
 * the camera: surfaceCreated checks the camera permission and opens the camera, surfaceChanged
 * chooses picture size, preview size, focus and flash and starts the preview, and surfaceDestroyed
 * stops and releases it. When permission has to be asked for first, onRequestPermissionsResult
 * replays surface creation and change by hand once it is granted. A tap on the surface moves
 * mCurrentState from CAPTURE to TAKING and takes a picture, after autofocus where the camera
 * supports it. jpegCallback, or the import handler, then stores the image as the injected
 * document's incomplete page and forwards this activity's intent extras.
 */
package com.tordevio.app.scanning;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentPage;
import com.tordevio.sdk.scanning.ImageSet;
import com.tordevio.sdk.scanning.ImageSetFactory;
import com.tordevio.sdk.scanning.Scanbox;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.SimpleAlert;
import com.tordevio.sdk.util.inject.InjectingActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Capture screen built on the legacy android.hardware.Camera API; it registers itself as the
 * surface callback so the camera's lifetime follows the preview surface rather than the activity
 * lifecycle.
 */
public class ImageCaptureActivity extends InjectingActivity implements SurfaceHolder.Callback, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Intent extra keys read from the launching intent and, through prepareIntent, passed on to
     * ImagePreviewActivity.
     */
    public static final String ARG_PHOTOGRAPH_MODE = "ARG_PHOTOGRAPH_MODE";
    public static final String ARG_BATCH = "ARG_BATCH";
    public static final String ARG_FIELD_VALUE_JSON = "ARG_FIELD_VALUE_JSON";
    public static final String ARG_STARTED_FROM_DOC_PROPS = "ARG_STARTED_FROM_DOC_PROPS";
    public static final String ARG_FORM_CODE = "ARG_FORM_CODE";
    public static final String ARG_ADD_DOC_TYPE = "ARG_ADD_DOC_TYPE";
    public static final String ARG_LIBRARY = "ARG_LIBRARY";
    private static final String LOG_TAG = ImageCaptureActivity.class.getName();

    // Code used in requesting camera permission
    private static final int REQUEST_CAMERA_PERMISSION = 103;

    /**
     * Request codes for the library picker; onActivityResult maps them back to a photograph import
     * (0) or a document import (1).
     */
    public static final int REQUEST_LIBRARY_IMPORT_PHOTOGRAPH = 0;
    public static final int REQUEST_LIBRARY_IMPORT_DOCUMENT = 1;

    /**
     * Pixel-count ceiling (width times height) for the fallback picture size: 2592x1944 =
     * 5,038,848 passes, while 3264x2448 = 7,990,272 is only chosen when no size fits under it.
     */
    public static final int MAX_IMAGE_SIZE = 6000000;

    /**
     * UI Elements
     */
    protected SurfaceView mSurfaceView;
    protected ImageView mCameraNotice;
    protected ImageView mRescanMessage;
    protected ProgressBar mProgressBar;
    protected ImageButton mImportButton;

    /**
     * Non-null only between a successful Camera.open() in surfaceCreated and release in
     * surfaceDestroyed; every camera use checks it first.
     */
    protected Camera mCamera;
    /**
     * Set once startPreview succeeds, so that surfaceDestroyed calls stopPreview only on a preview
     * that actually started.
     */
    protected boolean mInPreview = false;

    /**
     * Gate against double taps: onSurfaceClick only acts in CAPTURE and switches to TAKING until
     * onResume or a failed takePicture sets it back.
     */
    protected CaptureState mCurrentState = CaptureState.CAPTURE;

    /**
     * Turns the captured JPEG into a document page and opens the preview.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // The camera is told to apply no rotation (see setCameraParameters), so the
                // 90-degree turn that matches the portrait preview is recorded on the image set
                // instead.
                long rotationAngle = 90;

                ImageSetFactory factory = new ImageSetFactory(ImageCaptureActivity.this);
                // Any failure from decoding the bytes onward is caught by the Throwable handler
                // below, which shows an alert and finishes the activity.
                ImageSet imageSet = factory.fromBytes(data);

                imageSet.setRotation(rotationAngle);

                Log.d(mConfig.getTag(), "After Image Capture, the imageSet = " + imageSet.toString());

                // The progress bar was shown by onSurfaceClick once takePicture was issued; it is
                // hidden before leaving for the preview screen.
                mProgressBar.setVisibility(View.GONE);

                // Create a document page with the imageSet
                DocumentPage docPage = mDocumentPage.get();
                // The dagger Lazy creates the page on the first get() and returns that same
                // instance on later calls from this activity.
                docPage.setImageSet(imageSet);
                // The page is parked on the shared "current" document as incomplete; the preview
                // activity reads it from there instead of receiving it through the intent.
                mDocument.setIncompletePage(docPage);

                // Start the preview activity
                Intent previewIntent = new Intent(ImageCaptureActivity.this, ImagePreviewActivity.class);
                // Photograph mode is set before prepareIntent, which copies only the other extras,
                // so this value is not overwritten.
                previewIntent.putExtra(ARG_PHOTOGRAPH_MODE, getPhotographMode());
                previewIntent = prepareIntent(previewIntent);
                startActivity(previewIntent);

                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            } catch (Throwable e) {
                e.printStackTrace();
                // Dismissing the alert also finishes the activity, because the capture cannot be
                // retried from a failed callback state.
                SimpleAlert.showAlert(ImageCaptureActivity.this, "Oops!", "Error capturing image. Details: " + e.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        }
    };

    /**
     * The document being built, shared under the "current" name with the other scanning screens.
     */
    @Inject
    @Named("current")
    protected Document mDocument;
    @Inject
    protected Lazy<DocumentPage> mDocumentPage;
    /**
     * Supplies the log tag used by most of the logging in this class.
     */
    @Inject
    protected IConfig mConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById lookups below, and initSurface registers
        // the surface callback that later opens the camera.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_capture);

        mSurfaceView = (SurfaceView) findViewById(R.id.camera_surface_view);
        initSurface();

        mCameraNotice = (ImageView) findViewById(R.id.label_instructions);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mRescanMessage = (ImageView) findViewById(R.id.label_rescan);
        mImportButton = (ImageButton) findViewById(R.id.button_import);

        Scanbox scanbox = (Scanbox) findViewById(R.id.scanbox);
        // Photographs don't display the crop guide
        boolean showCropGuideVal = !getPhotographMode();
        // The crop guide is shown only when scanning documents, not in photograph mode.
        scanbox.setShowsCropGuide(showCropGuideVal);

        // check if we are rescanning
        if (mDocument.isRescanning()) {
            String msgTemplate = getResources().getString(R.string.label_rescan);
            // The message gets the page number being replaced and the document's page count, for
            // example 2 and 5 when redoing page 2 of a five-page document.
            String msg = String.format(msgTemplate, mDocument.getRescanPageNumber().intValue(), mDocument.getPages().size());
            Bitmap rescanMsgBmp = generateMessageBitmap(msg);
            mRescanMessage.setImageBitmap(rescanMsgBmp);
            mRescanMessage.setVisibility(View.VISIBLE);
        } else {
            mRescanMessage.setVisibility(View.GONE);
        }

        // Show the import button
        mImportButton.setVisibility(View.VISIBLE);
    }

    /**
     * Registers this activity for surface create, change and destroy events; it is also called
     * again after the camera permission is granted.
     */
    private void initSurface() {
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        // Push buffers are what the old Camera preview needs on early Android versions; newer
        // versions ignore this setting.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from the preview screen lands here, so the state goes back to CAPTURE and the
        // tap-to-capture instructions reappear while the spinner is hidden.
        mCurrentState = CaptureState.CAPTURE;
        mProgressBar.setVisibility(View.GONE);
        mCameraNotice.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the rescan message as white-on-translucent text into a 300x50 bitmap, then returns a
     * copy turned 270 degrees (50 wide, 300 tall) that reads along the portrait preview's edge.
     */
    protected Bitmap generateMessageBitmap(String msg) {
        Bitmap bmp = Bitmap.createBitmap(300, 50, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Alpha 100 of 255 gives a partly see-through black band so the camera image stays visible
        // behind the text.
        canvas.drawColor(Color.argb(100, 0, 0, 0));

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(getResources().getColor(R.color.rescan_text));
        // TODO: Put this in theme instead?
        textPaint.setTextSize(20);

        // With center alignment, x 150 centers the text horizontally in the 300-pixel width, and y
        // 25 is the text baseline at half the height.
        canvas.drawText(msg, 150, 25, textPaint);

        // Rotate the message to run along the portrait preview
        Matrix matrix = new Matrix();
        matrix.setRotate(270);
        Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        // The unrotated source is no longer needed once the rotated copy exists, so its pixel
        // memory is freed right away.
        bmp.recycle();

        return bmp2;
    }

    /**
     * Defaults to document scanning when the launching intent carries no flag.
     */
    protected boolean getPhotographMode() {
        return getIntent().getBooleanExtra(ARG_PHOTOGRAPH_MODE, false);
    }

    protected boolean isStartedFromDocProps() {
        return getIntent().getBooleanExtra(ARG_STARTED_FROM_DOC_PROPS, false);
    }

    /**
     * Picks the supported preview size whose aspect ratio is within 0.05 of the picture's and
     * whose height is closest to the display's shorter side. Example: picture ratio 1.333, display
     * 1080x1920 gives target 1080; 1440x1080 (ratio 1.333, difference 0) wins and 1920x1080 (ratio
     * 1.778) is skipped. If no size matches the ratio, the closest height is taken regardless of
     * shape. Returns null only for a null list.
     */
    protected Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, double targetRatio) {
        final double ASPECT_TOLERANCE = 0.05;
        if (sizes == null) {
            return null;
        }

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight;

        // Try to get the smaller dimension and match it against the display size
        // If they are not provided at the same time, we try on the single param we have
        Display display = getWindowManager().getDefaultDisplay();

        // The shorter display side is compared against preview heights because camera sizes are
        // landscape (width greater than height) while the screen here is portrait.
        int minDisplayDimension = Math.min(display.getHeight(), display.getWidth());
        if (minDisplayDimension > 0) {
            targetHeight = minDisplayDimension;
        } else {
            // Second lookup of the default display through the system service, used only when the
            // first one reports a zero dimension.
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = wm.getDefaultDisplay();
            targetHeight = display.getHeight();
        }

        // Try to match both with the aspect ratio and the size itself
        // If not possible match only the size
        for (Size size : sizes) {
            // Example: 1440/1080 = 1.333 is within tolerance of 1.333, but 1280/720 = 1.778 is
            // not.
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            // A strict less-than keeps the first of several equally close sizes.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Second pass with no ratio filter, so any non-empty list yields some size even when the
        // camera has no preview size shaped like the picture.
        if (optimalSize == null) {
            Log.v(mConfig.getTag(), "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        Log.v(mConfig.getTag(), String.format("Optimal preview size is %sx%s", optimalSize.width, optimalSize.height));
        return optimalSize;
    }

    /**
     * A null list, which the Camera API returns for unsupported features, counts as not supported.
     */
    protected static boolean isSupported(String value, List<String> supported) {
        return supported != null && supported.indexOf(value) >= 0;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(LOG_TAG, "surfaceChanged()");

        // Called again by hand from onRequestPermissionsResult, so both the surface and the camera
        // may still be missing here.
        if (holder.getSurface() == null) {
            // Preview surface does not exist
            Log.d(mConfig.getTag(), "holder.getSurface() == null");
            return;
        }

        // The camera stays null while a permission request is pending or after Camera.open()
        // failed.
        if (mCamera == null) {
            return; // We can't do anything if we don't have a camera
        }

        int defaultRotation = getWindowManager().getDefaultDisplay().getRotation();
        Log.d(mConfig.getTag(), "Rotation: " + defaultRotation);

        // Always display the preview in portrait
        final int ORIENTATION_PORTRAIT = 90;
        // A fixed 90 degrees turns the sensor's landscape image upright for a portrait screen
        // whatever the reported display rotation.
        mCamera.setDisplayOrientation(ORIENTATION_PORTRAIT);

        // start preview with new settings
        setCameraParameters(width, height);
        // A failed start only shows a toast; mInPreview stays false, so surfaceDestroyed will not
        // try to stop a preview that never ran.
        try {
            mCamera.startPreview();
            // Only after this flag is set can surfaceDestroyed stop the preview before releasing.
            mInPreview = true;
        } catch (Exception e) {
            Log.w(mConfig.getTag(), "Error starting preview: " + e.getMessage());
            Toast.makeText(ImageCaptureActivity.this, "Error starting preview.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picture and preview configuration.
     */
    protected void setCameraParameters(int width, int height) {

        Parameters params = mCamera.getParameters();
        // JPEG quality 70 on the 0 to 100 scale trades file size against detail for the stored
        // page.
        params.setJpegQuality(70);

        // If no size is chosen (a null supported list), the camera's current picture size is kept.
        Size pictureSize = getBestPictureSize(params.getSupportedPictureSizes());
        if (pictureSize != null) {
            Log.v(mConfig.getTag(), "Setting picture size: " + sizeInfo(pictureSize));
            params.setPictureSize(pictureSize.width, pictureSize.height);
        }

        // Reading the size back makes the aspect ratio below come from the size the parameters
        // actually hold, whether or not one was chosen.
        pictureSize = params.getPictureSize();

        // Example: 2592x1944 gives 1.333, the ratio the preview has to match so that the preview
        // frames what the picture will contain.
        double pictureAspectRatio = (double) (pictureSize.width) / pictureSize.height;

        // Preview size is chosen after the picture size because it is matched to the picture's
        // aspect ratio.
        Size previewSize = getOptimalPreviewSize(params.getSupportedPreviewSizes(), pictureAspectRatio);
        if (previewSize != null) {
            params.setPreviewSize(previewSize.width, previewSize.height);
        }

        // Read back for the same reason as the picture size, so the layout uses whatever size is
        // actually set.
        previewSize = params.getPreviewSize();

        int defaultRotation = getWindowManager().getDefaultDisplay().getRotation();
        // Every rotation passes height as width and width as height, because the preview is always
        // drawn in portrait (see surfaceChanged); a 1440x1080 preview is laid out as 1080 wide by
        // 1440 tall.
        switch (defaultRotation) {
            case Surface.ROTATION_0:
                mSurfaceView.setLayoutParams(buildLayoutParams(previewSize.height, previewSize.width));
                break;
            case Surface.ROTATION_90:
                mSurfaceView.setLayoutParams(buildLayoutParams(previewSize.height, previewSize.width));
                break;
            case Surface.ROTATION_180:
                mSurfaceView.setLayoutParams(buildLayoutParams(previewSize.height, previewSize.width));
                break;
            case Surface.ROTATION_270:
                mSurfaceView.setLayoutParams(buildLayoutParams(previewSize.height, previewSize.width));
                break;
        }

        List<String> supportedSceneModes = params.getSupportedSceneModes();
        Log.v(mConfig.getTag(), "Supported scene modes: " + supportedSceneModes);
        // A non-auto scene mode can limit which focus and flash modes apply, so after a failure
        // the scene mode is reset to auto and the configuration is tried once more.
        boolean successfulFlashAndFocus = configureFlashAndFocus(params);
        if (!successfulFlashAndFocus && isSupported(Parameters.SCENE_MODE_AUTO, supportedSceneModes)) {
            // failed and an undesired scene mode has been set, so reset it to auto,
            // and try to reconfigure settings within that mode, which may have been
            // previously restricted by a previous (non-auto) scene mode...
            Log.i(mConfig.getTag(), "Unable to set focus or flash mode as desired, falling back to auto mode.");
            params.setSceneMode(Parameters.SCENE_MODE_AUTO);
            successfulFlashAndFocus = configureFlashAndFocus(params);
            if (!successfulFlashAndFocus) {
                Log.e(mConfig.getTag(), "Unable to set focus or flash in auto scene mode");
            }
        }

        // JPEG is required because jpegCallback hands its bytes to ImageSetFactory.fromBytes.
        params.setPictureFormat(ImageFormat.JPEG);
        params.setRotation(0); // Rotation is applied to the image set instead

        // None of the changes above affect the camera until this single call applies them
        // together.
        mCamera.setParameters(params);
    }

    protected boolean doesPhoneDoBadThingsWhenInSteadyPhoto() {
        // Models known to misbehave in steady photo mode
        if (Build.MODEL.equals("XT1080") || Build.MODEL.equals("XT1030")) {
            return true;
        }
        return false;
    }

    /**
     * Sets continuous-picture focus if shouldContinuousFocus allows it, otherwise single autofocus
     * if supported, and always turns flash on where available. Returns true only when a focus mode
     * was set and flash-on is supported; a false result makes setCameraParameters retry under the
     * auto scene mode.
     */
    protected boolean configureFlashAndFocus(Parameters params) {
        boolean focusConfigured = false;
        // Continuous focus is preferred whenever remote config allows it and the camera supports
        // it; plain autofocus is the fallback.
        if (shouldContinuousFocus(params)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            focusConfigured = true;
        } else if (canAutoFocus(params)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            focusConfigured = true;
        }

        List<String> supportedFlashModes = params.getSupportedFlashModes();
        Log.v(mConfig.getTag(), "Supported flash modes: " + supportedFlashModes);
        // Flash is set to on, not auto, whenever the camera supports it.
        if (isSupported(Parameters.FLASH_MODE_ON, supportedFlashModes)) {
            params.setFlashMode(Parameters.FLASH_MODE_ON);
        } else {
            // Missing flash-on support also counts as a failed configuration, even when focus was
            // set.
            focusConfigured = false;
        }

        return focusConfigured;
    }

    /**
     * Scales the surface to fill the display in one direction while keeping the preview's aspect
     * ratio, and returns the surface view's own layout params object with width and height
     * changed. Example: preview 1080x1440 (ratio 0.75) on a 1080x1920 display (ratio 0.5625): 0.75
     * is greater, so width is 1080 and height 1080 / 0.75 = 1440.
     */
    protected ViewGroup.LayoutParams buildLayoutParams(int previewWidth, int previewHeight) {

        Display display = getWindowManager().getDefaultDisplay();
        ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();

        // Callers pass the preview's dimensions already swapped to portrait, so this ratio is
        // portrait width over portrait height.
        double previewAspectRatio = (float) (previewWidth) / previewHeight;
        float displayAspectRatio = (float) display.getWidth() / display.getHeight();

        // A wider preview than the display is fitted to the display width; otherwise it is fitted
        // to the display height and its width shrinks, as in 0.5 ratio on 1080x1920 giving 960 by
        // 1920.
        if (previewAspectRatio > displayAspectRatio) {
            params.width = display.getWidth();
            params.height = (int) (params.width / previewAspectRatio);
        } else {
            params.height = display.getHeight();
            params.width = (int) (params.height * previewAspectRatio);
        }

        return params;
    }

    /**
     * Get the best possible camera size for the picture we capture.
     */
    protected Camera.Size getBestPictureSize(List<Camera.Size> sizes) {
        if (sizes == null)
            return null;

        // Candidate photo sizes ordered from most to least desirable
        final int[][] PREFERRED_SIZES = new int[][]{
                {2592, 1944},
                {2592, 1936},
                {2560, 1920},
                {2048, 1536},
                {1600, 1200}
        };

        Log.v(mConfig.getTag(), "Determining best picture size from: " + sizesInfo(sizes));

        // Find the specific size we want to return
        Size size = null;
        // Preferences are tried in order and each is checked against the whole list, so a
        // preferred size wins even if listed after larger ones; the outer loop stops as soon as
        // one is found.
        for (int i = 0; i < PREFERRED_SIZES.length; i++) {
            if (size != null)
                break;

            for (Size candidate : sizes) {
                if (candidate.width == PREFERRED_SIZES[i][0] && candidate.height == PREFERRED_SIZES[i][1]) {
                    Log.v(mConfig.getTag(), "Found preferred size: " + sizeInfo(candidate));
                    size = candidate;
                    break;
                }
            }
        }

        // Example: with only 3264x2448 and 1280x960 supported, no preferred size matches and
        // 1280x960 is chosen as the largest under the pixel limit.
        if (size == null) {
            size = getBiggestPictureSize(sizes, true);

            Log.v(mConfig.getTag(), "None of our preferred image sizes were available, using largest under limit: " + sizeInfo(size));

            // Reached only when every supported size is at or above MAX_IMAGE_SIZE, so the largest
            // overall is used; a null or empty list still yields null.
            if (size == null) {
                size = getBiggestPictureSize(sizes, false);

                Log.v(mConfig.getTag(), "None of our preferred image sizes were available, using largest (bigger than max): " + sizeInfo(size));
            }
        }

        return size;
    }

    /**
     * Get the biggest possible camera size for the picture we capture with an optional limit.
     */
    protected Camera.Size getBiggestPictureSize(List<Camera.Size> sizes, boolean underMaxImageSize) {
        Size biggestSize = null;

        if (sizes != null) {
            for (Size candidate : sizes) {
                int candidateSpace = candidate.height * candidate.width;

                // Sizes are compared by pixel area; an equal area keeps the earlier candidate.
                if (biggestSize != null && biggestSize.height * biggestSize.width >= candidateSpace)
                    continue;

                // The limit is exclusive, so a size of exactly MAX_IMAGE_SIZE pixels is rejected
                // when the limit applies.
                if (underMaxImageSize && candidateSpace >= MAX_IMAGE_SIZE)
                    continue;

                biggestSize = candidate;
            }
        }

        return biggestSize;
    }

    /**
     * Formats a size as "WxH" for logging, with "(null)" when no size was found.
     */
    protected String sizeInfo(Size size) {
        if (size != null) {
            return size.width + "x" + size.height;
        }

        return "(null)";
    }

    /**
     * Builds a log line of every size followed by its aspect ratio, for example " 2592x1944
     * (1.3333333333333333)".
     */
    protected String sizesInfo(List<Size> sizes) {
        String info = "";
        if (sizes != null) {
            for (Size size : sizes) {
                info = info + " " + sizeInfo(size);
                info = info + " (" + (double) size.width / size.height + ")";
            }
        }
        return info;
    }

    /**
     * Continuous focus is used only when the camera supports it and either the remote-config flag
     * use_continuous_focus is true or Build.MODEL appears in the comma-separated
     * continuous_focus_exception_models list. The list is split on commas without trimming, so an
     * entry matches only if it equals the model string exactly, spaces included.
     */
    protected boolean shouldContinuousFocus(Parameters params) {
        boolean result = false;

        // Both values are read on every call, so they follow whatever Firebase Remote Config has
        // activated at the time surfaceChanged runs.
        final boolean useContinuousFocus = FirebaseRemoteConfig.getInstance().getBoolean("use_continuous_focus");
        final String continuousFocusExceptionModels = FirebaseRemoteConfig.getInstance().getString("continuous_focus_exception_models");
        Log.d(LOG_TAG, "Exception models: " + continuousFocusExceptionModels);
        final List<String> focusExceptionModels;

        if (continuousFocusExceptionModels != null) {
            focusExceptionModels = Arrays.asList(continuousFocusExceptionModels.split(","));
        } else {
            focusExceptionModels = new ArrayList<>();
        }


        // Without camera support, neither the flag nor the model list can enable continuous focus.
        if (canContinuousFocus(params)) {
            // The default setting to follow
            if (useContinuousFocus) {
                // When the flag is off, the model list acts as an allow list of devices that still
                // get continuous focus.
                result = true;
            } else if (focusExceptionModels.contains(Build.MODEL)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Also checked at tap time in onSurfaceClick to decide whether to autofocus before taking the
     * picture.
     */
    protected boolean canAutoFocus(Parameters params) {
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        Log.v(mConfig.getTag(), "Supported focus modes: " + supportedFocusModes);
        if (isSupported(Parameters.FOCUS_MODE_AUTO, supportedFocusModes)) {
            return true;
        }

        return false;
    }

    protected boolean canContinuousFocus(Parameters params) {
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        return isSupported(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, supportedFocusModes);
    }

    /**
     * Binds the preview to the surface when a camera is open; it does nothing while the camera is
     * still null, for example during a permission request.
     */
    protected void setPreviewDisplay(SurfaceHolder holder) {
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (Throwable t) {
            // The checked exception from setPreviewDisplay is rethrown unchecked, so a failure
            // here propagates out of surfaceCreated.
            throw new RuntimeException("setPreviewDisplay failed", t);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(LOG_TAG, "surfaceCreated()");

        // Instantiate the camera
        try {
            // When permission is missing this starts an asynchronous request and returns false,
            // leaving the camera closed until onRequestPermissionsResult calls back into this
            // method.
            if (checkAndRequestPermissions()) {
                // Opens the device's first back-facing camera; it can throw if the camera is busy
                // or unavailable, which leads to the alert below.
                mCamera = Camera.open();
            }
        } catch (Exception e) {
            e.printStackTrace();

            // The alert offers only a button that closes the activity, since the screen cannot
            // work without a camera.
            SimpleAlert.showAlert(this, getResources().getString(R.string.app_name), getResources().getString(R.string.message_camera_error), false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        }

        // Runs even after a failed open; it does nothing when the camera is null.
        setPreviewDisplay(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Tear down the camera
        if (mCamera != null) {
            // stopPreview is needed only if startPreview succeeded, as tracked by mInPreview.
            if (mInPreview) {
                mCamera.stopPreview();
                mInPreview = false;
            }

            // Releasing frees the camera for other apps; setting the field to null makes later
            // taps and surface changes do nothing until surfaceCreated opens it again.
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The right-sliding animations mirror the left-sliding ones used when opening the preview.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Tap handler on the preview surface. It ignores taps with no camera or while a capture is in
     * progress, then takes a picture either inside the autofocus callback or directly, and
     * jpegCallback receives the result.
     */
    public void onSurfaceClick(View view) {
        if (mCamera == null || mCurrentState != CaptureState.CAPTURE) {
            return;
        }

        // Set before any asynchronous camera call so that further taps during focusing or capture
        // are ignored.
        mCurrentState = CaptureState.TAKING;

        // Reads the camera's current parameters, so the answer reflects the focus modes this
        // camera reports.
        if (canAutoFocus(mCamera.getParameters())) {
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // The surface may have been destroyed and the camera released while focusing,
                    // so the camera is checked again before taking the picture.
                    if (mCamera != null) {
                        try {
                            mCamera.takePicture(null, null, jpegCallback);
                        } catch (Exception e) {
                            Log.i(mConfig.getTag(), "Camera.takePicture() failed.", e);
                            Toast.makeText(ImageCaptureActivity.this, "Error capturing image.", Toast.LENGTH_SHORT).show();
                            // Going back to CAPTURE lets the user tap again after a failed
                            // capture.
                            mCurrentState = CaptureState.CAPTURE;
                            return;
                        }
                        // The spinner shows only after takePicture is accepted; jpegCallback hides
                        // it again.
                        mProgressBar.setVisibility(View.VISIBLE);
                        mCameraNotice.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Used when the camera has no autofocus mode; it takes the picture straight away.
            mCamera.takePicture(null, null, jpegCallback);
            mProgressBar.setVisibility(View.VISIBLE);
            mCameraNotice.setVisibility(View.GONE);
        }
    }

    /**
     * The request code chosen inside importImageFromLibrary carries photograph mode through the
     * picker and back to onActivityResult.
     */
    public void onImportButtonClick(View view) {
        importImageFromLibrary(getPhotographMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle the import library image
        if (requestCode == REQUEST_LIBRARY_IMPORT_DOCUMENT && resultCode == RESULT_OK) {
            // Only successful results are handled; a cancelled picker falls through to the
            // superclass and the camera screen stays as it was.
            handleImportLibraryImageResult(data, false);
        } else if (requestCode == REQUEST_LIBRARY_IMPORT_PHOTOGRAPH && resultCode == RESULT_OK) {
            handleImportLibraryImageResult(data, true);
        } else {
            // Default handler
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Launches the library import and saves it as a document or a photograph based on the argument
     *
     * @param forPhotograph true if imported as photograph, false if as a document
     */
    protected void importImageFromLibrary(boolean forPhotograph) {
        Intent intent = new Intent();
        // Only JPEG images are offered by the picker, and the chooser lets the user pick which app
        // supplies the image.
        intent.setType("image/jpeg");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // Logged when the picker is launched, whether or not an image is selected.
        Analytics.logEvent(Analytics.ScanFlowEvent.SCAN_FLOW_IMPORT);

        // The request code carries photograph mode through the picker so onActivityResult can
        // restore it.
        startActivityForResult(Intent.createChooser(intent, "Select Image"), forPhotograph ? REQUEST_LIBRARY_IMPORT_PHOTOGRAPH : REQUEST_LIBRARY_IMPORT_DOCUMENT);
    }

    /**
     * Create the image set and uri from the picked document and launch the preview activity
     *
     * @param data                The intent that has all the details about the picked document
     * @param isPhotographImport true if this is to be saved as a photograph, false if document
     */
    protected void handleImportLibraryImageResult(Intent data, boolean isPhotographImport) {

        // The picked image's content URI, which ImageSetFactory.fromUri reads; any failure there
        // ends in the "not able to import" alert.
        Uri fileUri = data.getData();
        ImageSetFactory factory = new ImageSetFactory(this);

        try {
            ImageSet imageSet = factory.fromUri(fileUri);

            DocumentPage docPage = mDocumentPage.get();
            docPage.setImageSet(imageSet);
            // Numbered after the existing pages, for example 3 for a document that already has 2;
            // the camera path in jpegCallback leaves the page number unset.
            docPage.setPageNumber(mDocument.getPages().size() + 1);
            mDocument.setIncompletePage(docPage);

            // Start the preview activity
            Intent previewIntent = new Intent(this, ImagePreviewActivity.class);
            previewIntent.putExtra(ARG_PHOTOGRAPH_MODE, isPhotographImport);
            previewIntent = prepareIntent(previewIntent);
            startActivity(previewIntent);

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        } catch (Throwable ex) {
            Log.e(mConfig.getTag(), "Exception turning library image into imageset", ex);
            ex.printStackTrace();
            SimpleAlert.showAlert(this, "Sorry!", "We are not able to import your selection.");
        }

    }

    /**
     * Pass along information from this intent to the intent prepared for another activity.
     * Ensure to also include activity-local values when creating an intent
     * by setting them first, e.g.
     *
     * <pre>{@code myIntent.putExtra(ARG_MY_KEY, "foo");
     prepareIntent(myIntent);}</pre>
     *
     * @param intent an Intent prepared for another activity
     * @return the same Intent with new values
     */
    protected Intent prepareIntent(Intent intent) {
        // Each of these keys is overwritten with the value from this activity's own intent, so
        // callers should set only other keys, such as ARG_PHOTOGRAPH_MODE, on the target intent.
        intent.putExtra(ARG_BATCH, (Parcelable) getIntent().getParcelableExtra(ARG_BATCH));
        intent.putExtra(ARG_FIELD_VALUE_JSON, getIntent().getStringExtra(ARG_FIELD_VALUE_JSON));
        intent.putExtra(ARG_STARTED_FROM_DOC_PROPS, isStartedFromDocProps());
        intent.putExtra(ARG_FORM_CODE, getIntent().getStringExtra(ARG_FORM_CODE));
        intent.putExtra(ARG_ADD_DOC_TYPE, getIntent().getBooleanExtra(ARG_ADD_DOC_TYPE, false));
        return intent;
    }

    /**
     * Explicitly request camera permissions (when API >= M)
     */
    private boolean checkAndRequestPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        // Returns true only when the camera permission is already held; otherwise the request is
        // asynchronous and its answer arrives in onRequestPermissionsResult.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CAMERA_PERMISSION);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the camera request code is handled; results for other codes are ignored.
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                boolean granted = true;
                // Any denied entry in the results counts the whole request as denied.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    // Now that we have camera permissions, we can ensure the preview was setup and start it
                    initSurface();
                    // The surface already exists but the earlier surfaceCreated left the camera
                    // closed, so creation and change are replayed by hand to open the camera and
                    // start the preview at the view's current size.
                    surfaceCreated(mSurfaceView.getHolder());
                    // Format 0 is passed because surfaceChanged does not read the format.
                    surfaceChanged(mSurfaceView.getHolder(), 0, mSurfaceView.getWidth(), mSurfaceView.getHeight());
                } else {
                    // True when the user has denied the permission before without choosing not to
                    // be asked again, so a rationale can still lead to a new request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.CAMERA)) {

                        // Explain to the user why the camera permission is needed
                        // and offer to ask for it again.

                        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        builder.setMessage("This permission is required to scan documents or take photos.").setTitle("Important permission required");

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A new request, whose result comes back into this same method.
                                ActivityCompat.requestPermissions(ImageCaptureActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                            }
                        });

                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // No rationale can be shown, for example after "don't ask again", so the
                        // screen closes because it cannot work without the camera.
                        finish();
                    }
                }
        }
    }

    /**
     * CAPTURE means a tap may start a capture; TAKING means one is in progress and further taps
     * are ignored.
     */
    protected enum CaptureState {
        CAPTURE,
        TAKING
    }

}
