package com.tordevio.app.scanning;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.tordevio.app.R;
import com.tordevio.app.todo.TodoListActivity;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentPage;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Shows the page just captured or imported (the current document's incomplete page) with its
 * quality score, to accept or retake it. Rotate turns it; Crop opens the crop screen (not for
 * photographs). Accepting adds it to the document, or replaces the page being rescanned, saves the
 * document and returns to the page list. A document's first page comes from a camera that a
 * passthru page list (which shows nothing) or an empty list started, so that list and everything
 * above it give way to a fresh page list (or, in a batch with a metadata form, to the properties
 * screen, which opens it for its result); a later page returns to the page list that is showing, so
 * it keeps the caller that waits for its result.
 */
public class ImagePreviewActivity extends InjectingActionBarActivity implements PageImageFragment.OnFragmentInteractionListener {

    public static final String ARG_PHOTOGRAPH_MODE = ImageCaptureActivity.ARG_PHOTOGRAPH_MODE;
    public static final String ARG_BATCH = ImageCaptureActivity.ARG_BATCH;
    public static final String ARG_FIELD_VALUE_JSON = ImageCaptureActivity.ARG_FIELD_VALUE_JSON;
    public static final String ARG_STARTED_FROM_DOC_PROPS = ImageCaptureActivity.ARG_STARTED_FROM_DOC_PROPS;
    public static final String ARG_FORM_CODE = ImageCaptureActivity.ARG_FORM_CODE;
    public static final String ARG_ADD_DOC_TYPE = ImageCaptureActivity.ARG_ADD_DOC_TYPE;

    protected static final String TAG_PAGE_IMAGE_FRAGMENT = "TAG_PAGE_IMAGE_FRAGMENT";
    protected static final int REQUEST_CROP = 1;

    @Inject
    @Named("current")
    protected Document mDocument;

    protected DocumentPage mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        mPage = mDocument.getIncompletePage();
        if (getIntent().getBooleanExtra(ARG_PHOTOGRAPH_MODE, false)) {
            findViewById(R.id.button_crop).setVisibility(View.GONE);
        }
        // After recreation the fragment manager restores the fragment under its tag.
        if (getFragment() == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_image, PageImageFragment.newInstance(mPage.getImageSet(), true), TAG_PAGE_IMAGE_FRAGMENT)
                    .commit();
        }
    }

    protected PageImageFragment getFragment() {
        return (PageImageFragment) getSupportFragmentManager().findFragmentByTag(TAG_PAGE_IMAGE_FRAGMENT);
    }

    @Override
    public void onImageLoaded() {
    }

    public void onRetakeClick(View view) {
        onBackPressed();
    }

    public void onRotateClick(View view) {
        getFragment().rotateImageCW();
        // Crop corners are fractions of the turned image, so a turn drops them.
        mPage.setCropBounds(null);
    }

    public void onCropClick(View view) {
        // The fragment's image set holds the rotation and the quality score.
        mPage.setImageSet(getFragment().getImageSet());
        startActivityForResult(new Intent(this, ImageCropActivity.class), REQUEST_CROP);
    }

    public void onAcceptClick(View view) {
        mPage.setImageSet(getFragment().getImageSet());
        List<DocumentPage> pages = mDocument.getPages();
        boolean firstPage = pages.isEmpty();
        if (mDocument.isRescanning()) {
            // The new page takes the rescanned page's number and place.
            mPage.setPageNumber(mDocument.getRescanPageNumber());
            boolean replaced = false;
            for (int i = 0; i < pages.size() && !replaced; i++) {
                if (mPage.getPageNumber().equals(pages.get(i).getPageNumber())) {
                    pages.set(i, mPage);
                    replaced = true;
                }
            }
            if (!replaced) {
                pages.add(mPage);
            }
            mDocument.clearRescanPageNumber();
        } else {
            mPage.setPageNumber(pages.size() + 1);
            pages.add(mPage);
        }
        mDocument.setIncompletePage(null);
        mDocument.saveJson();

        if (firstPage && mDocument.getTodoHandle() != null) {
            // The todo list opens the page list again, for the result that completes its todo.
            Intent todos = new Intent(this, TodoListActivity.class);
            todos.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            todos.putExtra(TodoListActivity.ARG_RESTART_PAGE_LIST, true);
            startActivity(todos);
            finish();
            return;
        }
        Intent intent = new Intent(this, PageListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | (firstPage ? 0 : Intent.FLAG_ACTIVITY_SINGLE_TOP));
        intent.putExtra(ARG_PHOTOGRAPH_MODE, getIntent().getBooleanExtra(ARG_PHOTOGRAPH_MODE, false));
        intent.putExtra(ARG_STARTED_FROM_DOC_PROPS, getIntent().getBooleanExtra(ARG_STARTED_FROM_DOC_PROPS, false));
        intent.putExtra(ARG_ADD_DOC_TYPE, getIntent().getBooleanExtra(ARG_ADD_DOC_TYPE, false));
        intent.putExtra(ARG_BATCH, (Parcelable) getIntent().getParcelableExtra(ARG_BATCH));
        intent.putExtra(ARG_FIELD_VALUE_JSON, getIntent().getStringExtra(ARG_FIELD_VALUE_JSON));
        // Put only when there is one: the page list tests for the key, not its value.
        if (getIntent().getStringExtra(ARG_FORM_CODE) != null) {
            intent.putExtra(ARG_FORM_CODE, getIntent().getStringExtra(ARG_FORM_CODE));
        }
        if (firstPage && getIntent().getStringExtra(ARG_FORM_CODE) != null && getIntent().getParcelableExtra(ARG_BATCH) != null) {
            // The properties screen opens the page list again, for the batch's result (RESULT_BATCH).
            intent.setClass(this, DocumentPropertiesActivity.class).putExtra(DocumentPropertiesActivity.ARG_RESTART_PAGE_LIST, true);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
