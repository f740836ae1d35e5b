package com.tordevio.app.scanning;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tordevio.app.R;
import com.tordevio.sdk.messaging.forms.FormFragment;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.tordevio.sdk.scanning.BatchScanControl;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The document's properties before it is scanned (the intent that ScanFlowHelper.fillDocPropsIntent
 * fills): DocumentPropertiesFragment asks for its type and the fields of its form. Next goes on
 * to the camera through a passthru page list, which applies the values to the current document
 * (ARG_FIELD_VALUE_JSON). After a document's first page the preview reopens this screen
 * (ARG_RESTART_PAGE_LIST), which starts the page list for its result. The form fragment answers
 * this activity, which hands it on.
 */
public class DocumentPropertiesActivity extends InjectingActionBarActivity implements FormFragment.Callbacks {
    public static final String ARG_FIELD_JSON = "ARG_FIELD_JSON";
    public static final String ARG_FORM_CODE = PageListActivity.ARG_FORM_CODE;
    public static final String ARG_PHOTOGRAPH_MODE = PageListActivity.ARG_PHOTOGRAPH_MODE;
    public static final String ARG_USE_FORM_SCAN_TYPE = "ARG_USE_FORM_SCAN_TYPE";
    public static final String ARG_RESTART_PAGE_LIST = "ARG_RESTART_PAGE_LIST";
    protected static final String TAG_PROPERTIES_FRAGMENT = "TAG_PROPERTIES_FRAGMENT";

    private static final Logger LOG = LoggerFactory.getLogger(DocumentPropertiesActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_list);
        setTitle(R.string.title_document_properties);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new DocumentPropertiesFragment(), TAG_PROPERTIES_FRAGMENT).commit();
            // Reopened after a document's first page: the page list opens again, for its result.
            if (getIntent().hasExtra(ARG_RESTART_PAGE_LIST)) {
                startActivityForResult(new Intent(this, PageListActivity.class).putExtras(getIntent()), 0);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }
    }

    protected DocumentPropertiesFragment getFragment() {
        return (DocumentPropertiesFragment) getSupportFragmentManager().findFragmentByTag(TAG_PROPERTIES_FRAGMENT);
    }

    /**
     * Starts the scan with the given field values; the intent's other extras go along unchanged.
     */
    public void startPageList(JsonObject values) {
        LOG.info("DOCUMENT-UPLOAD - Document properties: " + values);
        boolean photograph = getIntent().getBooleanExtra(ARG_PHOTOGRAPH_MODE, false);
        if (getIntent().getBooleanExtra(ARG_USE_FORM_SCAN_TYPE, false)) {
            JsonElement mode = values.get(ScanFlowHelper.CODE_SCAN_MODE);
            photograph = mode != null && mode.isJsonPrimitive() && "PHOTOGRAPH".equals(mode.getAsString());
        }
        Intent intent = new Intent(this, PageListActivity.class).putExtras(getIntent());
        intent.removeExtra(ARG_FIELD_JSON);
        intent.removeExtra(ARG_USE_FORM_SCAN_TYPE);
        // The page list tests for the key, not its value.
        if (getIntent().getStringExtra(ARG_FORM_CODE) == null) {
            intent.removeExtra(ARG_FORM_CODE);
        }
        intent.putExtra(PageListActivity.ARG_PASSTHRU, true);
        intent.putExtra(PageListActivity.ARG_STARTED_FROM_DOC_PROPS, true);
        intent.putExtra(ARG_PHOTOGRAPH_MODE, photograph);
        intent.putExtra(PageListActivity.ARG_FIELD_VALUE_JSON, values.toString());
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * A batch with a metadata form hands the document's values back (RESULT_BATCH): the next
     * document starts with the fields that the batch copies. Any other result ends this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == PageListActivity.RESULT_BATCH) {
            JsonObject copied = ScanFlowHelper.transferForBatch(getIntent().getParcelableExtra(PageListActivity.ARG_BATCH),
                    data.getStringExtra(PageListActivity.ARG_FIELD_VALUE_JSON));
            startPageList(copied != null ? copied : new JsonObject());
        } else {
            finish();
        }
    }

    @Override
    public void onFormVersionLoaded(FormVersion formVersion) {
        getFragment().onFormVersionLoaded(formVersion);
    }

    @Override
    public void onNoSuchFormVersion() {
        getFragment().onNoSuchFormVersion();
    }

    @Override
    public void onValidated(boolean isValid) {
        getFragment().onValidated(isValid);
    }

    @Override
    public FormVersion getFormVersion() {
        return null;
    }
}
