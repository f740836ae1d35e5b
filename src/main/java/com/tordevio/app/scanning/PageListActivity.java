package com.tordevio.app.scanning;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.app.documents.DocumentListActivity;
import com.tordevio.app.rescanning.RescanRequestDetailActivity;
import com.tordevio.sdk.loads.dao.Todo;
import com.tordevio.sdk.scanning.BatchScanControl;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.DocumentPage;
import com.tordevio.sdk.scanning.RescanManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.IntentHelper;
import com.tordevio.sdk.util.SimpleAlert;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dagger.Lazy;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the scanned pages of the current document and lets the user add, preview
 * and send them. In passthru mode it goes straight to the image capture.
 */
public class PageListActivity extends InjectingActionBarActivity implements PageListFragment.OnFragmentInteractionListener {

    private static final String LOG_TAG = PageListActivity.class.getName();

    public static final String ARG_DOC_TYPES = "ARG_DOC_TYPES";
    public static final String ARG_BATCH = "ARG_BATCH";
    public static final String ARG_CUSTOM = "ARG_CUSTOM";
    public static final String ARG_LOAD_NUMBER = "ARG_LOAD_NUMBER";
    public static final String ARG_LOAD_ID = "ARG_LOAD_ID";
    public static final String ARG_RESCAN_REQUEST_ID = "ARG_RESCAN_REQUEST_ID";
    public final static String ARG_PASSTHRU = "ARG_PASSTHRU";
    public final static String ARG_STARTED_FROM_DOC_PROPS = "ARG_STARTED_FROM_DOC_PROPS";
    public final static String ARG_PHOTOGRAPH_MODE = "ARG_PHOTOGRAPH_MODE";
    public final static String ARG_LIBRARY = "ARG_LIBRARY";
    public final static String ARG_PROMPT_TO_ADD = "ARG_PROMPT_TO_ADD";
    public static final String ARG_FIELD_VALUE_JSON = "ARG_FIELD_VALUE_JSON";
    public static final String ARG_FORM_CODE = "ARG_FORM_CODE";
    public static final String ARG_ADD_DOC_TYPE = "ARG_ADD_DOC_TYPE";

    /**
     * Result codes this activity checks or returns. RESULT_REFRESH is checked when a preview
     * returns. RESULT_BATCH is set, with the field json, when the batch dialog's positive answer
     * meets a form code.
     */
    public static final int RESULT_REFRESH = 1;
    public static final int RESULT_BATCH = 2;
    /**
     * Request codes are matched in onActivityResult. Only REQUEST_CAPTURE_PASSTHROUGH and
     * REQUEST_PREVIEW are handled there, so a capture started with REQUEST_CAPTURE comes back with
     * no action here.
     */
    public static final int REQUEST_CAPTURE = 0; // Goes to ImageCaptureActivity
    public static final int REQUEST_PREVIEW = 1; // Goes to PagePreviewActivity
    public static final int REQUEST_CAPTURE_PASSTHROUGH = 3; // Goes to ImageCaptureActivity in passthru mode
    
    /**
     * Created in onCreate rather than at declaration; sendDocuments logs through it, so it relies
     * on onCreate having run.
     */
    private Logger LOG;

    protected static final String TAG_PAGE_LIST_FRAGMENT = "TAG_PAGE_LIST_FRAGMENT";

    public final static String BATCH_DIALOG_KEY =  "BATCH_DIALOG_KEY";

    /**
     * Copied from the launching intent in onCreate and forwarded unchanged to image capture and
     * page preview.
     */
    protected boolean mAllowLibrary;
    protected boolean mIsPhotograph;

    @Inject
    protected Lazy<DocumentPage> mDocumentPage;
    
    /**
     * The document being built. It is replaced when the fragment reports a change or when the
     * batch dialog starts a new document.
     */
    @Inject @Named("current")
    protected Document mDocument;
    
    /**
     * Documents already finished in this batch; sendDocuments appends the current document before
     * handing the whole list to DocumentManager.
     */
    @Inject @Named("batch")
    protected List<Document> mBatch;

    @Inject
    protected DocumentManager mDocumentManager;

    @Inject
    protected RescanManager mRescanManager;

    @Inject
    protected IConfig mConfig;

    /**
     * Set only by initActionBar, so it stays null in passthru mode, where the action bar is not
     * set up.
     */
    protected Button mPrimaryActionButton;
    /**
     * True while the batch dialog is up. It is saved in onSaveInstanceState so the dialog can be
     * shown again after the activity is recreated.
     */
    protected boolean mBatchDialogShowing;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read incoming extras
        mIsPhotograph = getIntent().getBooleanExtra(ARG_PHOTOGRAPH_MODE, false);
        mAllowLibrary = getIntent().getBooleanExtra(ARG_LIBRARY, false);
        LOG = LoggerFactory.getLogger(PageListActivity.class);

        if(isPassthru()) {
            if(getIntent().hasExtra(ARG_LOAD_ID)) {
                mDocument.setLoadReference(getIntent().getStringExtra(ARG_LOAD_ID));
            }
            if(getIntent().hasExtra(ARG_LOAD_NUMBER)) {
                mDocument.setLoadNumber(getIntent().getStringExtra(ARG_LOAD_NUMBER));
            }
            if(getIntent().hasExtra(ARG_RESCAN_REQUEST_ID)) {
                mDocument.setRescanRequestId(getIntent().getStringExtra(ARG_RESCAN_REQUEST_ID));
            }
            if(getIntent().hasExtra("ARG_TODO_HANDLE")) {
                mDocument.setTodoHandle(getIntent().getStringExtra( "ARG_TODO_HANDLE" ));
            }
            if(getIntent().hasExtra(ARG_DOC_TYPES)) {
                mDocument.setDocTypes(getIntent().getStringArrayExtra(ARG_DOC_TYPES));
            }
            // The custom bundle is stored on the document through ScanFlowHelper, alongside the
            // fields set above.
            if (getIntent().hasExtra(ARG_CUSTOM)) {
                Bundle custom = getIntent().getBundleExtra(ARG_CUSTOM);
                ScanFlowHelper.saveToCustom( mDocument, custom );
            }

            // The document is tied to a load, rescan request or todo,
            // so save it immediately
            boolean needToSave = false;
            // Saving happens only when at least one of the four link extras is present. A document
            // without an id gets its first save; one that already has an id refreshes its pages
            // before its JSON is rewritten.
            if(getIntent().hasExtra(ARG_LOAD_NUMBER)
                   || getIntent().hasExtra(ARG_RESCAN_REQUEST_ID)
                   || getIntent().hasExtra(ARG_LOAD_ID)
                   || getIntent().hasExtra("ARG_TODO_HANDLE")) {
                needToSave = true;
            }
            if(needToSave) {
                if(mDocument.getId() == null) {
                    mDocument.save();
                } else {
                    mDocument.refreshPages();
                    mDocument.saveJson();
                }
            }

            // if this activity was just created, start the camera
            // activity
            if(savedInstanceState == null) {

                // has a field value json string been sent to us?
                if(getIntent().hasExtra(ARG_FIELD_VALUE_JSON)) {

                    // Runs only on a fresh create, so metadata is not reapplied after recreation.
                    // A non-object value or a parse error leaves metadata null, and that null is
                    // still passed to setMetadata before the document is saved.
                    JsonObject metadata = null;
                    String valueJson = getIntent().getStringExtra(ARG_FIELD_VALUE_JSON);
                    if(valueJson != null) {
                        try {
                            JsonElement elem = (new Gson()).fromJson(valueJson, JsonElement.class);
                            if(elem.isJsonObject()) {
                                metadata = elem.getAsJsonObject();
                            } else {
                                Log.e(LOG_TAG, "Unexpected field json: " + valueJson + "; ignoring");
                            }
                        } catch(Exception ex) {
                            Log.e(LOG_TAG, "Error parsing DocumentPropertiesActivity ARG_FIELD_VALUE_JSON values: " + valueJson, ex);
                        }

                        // assign metadata to the document
                        ScanFlowHelper.setMetadata(mDocument, metadata);
                        mDocument.save();
                        mDocument.saveJson();
                    }
                }

                // The true flag makes the capture use REQUEST_CAPTURE_PASSTHROUGH, so cancelling
                // it clears the document and finishes this activity in onActivityResult.
                showImageCapture(mIsPhotograph, mAllowLibrary, true);
            }
        }

        // On these three device models the main thread sleeps two seconds before the explicit
        // System.gc call, which blocks onCreate for that time; an interruption is ignored.
        if (Build.MODEL.equals("C771") || Build.MODEL.equals("SGH-T879") || Build.MODEL.equals("SCH-I535")) {
            // WAIT also for the GC
            Log.v("GCWAIT", "WAIT FOR THE GARBAGE COLLECTION...");

            try {
                // Give some time to GC to clean resources from the previous activity
                Thread.sleep(2000);
            } catch (Exception ex) { }
        }

        // Generate a GC event for bitmap recycling
        System.gc();


        setContentView(R.layout.activity_page_list);

        if(!isPassthru()) {
            // add the first fragment
            if (savedInstanceState == null) {
                // Added only on a fresh create, because the fragment manager restores the tagged
                // fragment itself after recreation. Adding it again would put a second list under
                // the same tag.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, PageListFragment.newInstance(mDocument), TAG_PAGE_LIST_FRAGMENT)
                        .commit();
            }

            // Must follow setContentView. It runs only outside passthru, which is why
            // mPrimaryActionButton stays null in passthru mode.
            initActionBar();

            // Check if we're being prompted to add another page
            if (getIntent().getBooleanExtra(PageListActivity.ARG_PROMPT_TO_ADD, false)) {
                CharSequence items[] = new CharSequence[]{
                        "Add Another Page",
                        "Done Adding Pages"
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Dialogs are not kept across recreation, so only the flag is stored;
        // onRestoreInstanceState uses it to rebuild the dialog through showBatchDialog.
        outState.putBoolean(BATCH_DIALOG_KEY, mBatchDialogShowing);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        mBatchDialogShowing = savedInstanceState.getBoolean(BATCH_DIALOG_KEY);

        if (mBatchDialogShowing) {
            showBatchDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first, and the remaining steps still run. They
        // release the fragment's bitmaps, return to the rescan request detail when the document
        // belongs to one, and drop the current document from Application.
        super.onBackPressed();
        if(getFragment() != null) {
            getFragment().recycleBitmaps();
        }
        if(mDocument.getRescanRequestId() != null) {
            Intent intent = new Intent(this, RescanRequestDetailActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing RescanRequestDetailActivity in the
            // task and removes the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ARG_RESCAN_REQUEST_ID", mDocument.getRescanRequestId());
            startActivity(intent);
        }
        ((Application) getApplication()).clearCurrentDocument();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Cancelling the passthru capture leaves nothing for this screen to show, so the document is
     * discarded and the activity ends. A preview that returns RESULT_REFRESH makes the fragment
     * reload its pages. All other combinations are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // did we just come back from the ImageCaptureActivity in passthru mode?
        // (meaning that there was no preview)
        if(requestCode == REQUEST_CAPTURE_PASSTHROUGH && resultCode == RESULT_CANCELED) {
            ((Application) getApplication()).clearCurrentDocument();
            finish();
        } else if(requestCode == REQUEST_PREVIEW && resultCode == RESULT_REFRESH) {
            getFragment().refresh();
        }
    }

    public void onNextClick(View v) {
        // Disabling the view stops a second tap from sending the batch twice. It is enabled again
        // by onValidation or by cancelling the batch dialog.
        v.setEnabled(false);
        sendBatch();
    }

    protected PageListFragment getFragment() {
        // Returns null in passthru mode, where the fragment is never added; callers in
        // onBackPressed check for that.
        return (PageListFragment) getSupportFragmentManager().findFragmentByTag(TAG_PAGE_LIST_FRAGMENT);
    }


    // Helpers  -----------------------------------------------------------------------------------

    protected void initActionBar() {
        View v = LayoutInflater.from(this).inflate(R.layout.action_bar_actions, null);
        // The custom view is right-aligned and vertically centred, and it holds the primary action
        // button looked up just below.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        getSupportActionBar().setCustomView(v, lp);
        
        mPrimaryActionButton = (Button)getSupportActionBar().getCustomView().findViewById(R.id.action_primary);

        // TODO: customize this button based on stepper vs complete flow
        mPrimaryActionButton.setText(R.string.action_send);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        removeActionBarSpace();
    }

    protected boolean isPassthru() {
        // The extra must be both present and true; a missing intent counts as not passthru.
        return getIntent() != null && getIntent().hasExtra(ARG_PASSTHRU) && getIntent().getBooleanExtra(ARG_PASSTHRU, false);
    }

    protected boolean isStartedFromDocProps() {
        return getIntent().getBooleanExtra(ARG_STARTED_FROM_DOC_PROPS, false);
    }

    protected void sendDocuments() {
        // Add last scanned document to batch, if any...
        mBatch.add(mDocument);

        LOG.info("DOCUMENT-UPLOAD - Sending Document (batch size: " + mBatch.size() + "): " + mDocument.toString());

        ((Application) getApplication()).clearCurrentDocument();

        Toast.makeText(this, "Sending document" + (mBatch.size() > 1 ? "s." : "."), Toast.LENGTH_SHORT).show();

        mDocumentManager.send(mBatch);

        Application app = (Application) getApplication();
        app.getLastLoadId();
        // After sending, Application's batch and last load id are reset so the next scan starts a
        // new batch.
        app.clearBatch();
        app.setLastLoadId(null);

    }

    protected void sendBatch() {
        String rescanReqId = mDocument.getRescanRequestId();
        String todoHandle = mDocument.getTodoHandle();
        if(rescanReqId != null) {
            sendDocuments();
            Intent intent = new Intent(this, RescanRequestDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ARG_COMPLETED_RESCAN_ID", rescanReqId);
            startActivity(intent);
        } else if( todoHandle!=null ) {
            sendDocuments();
            Intent result = new Intent();
            result.putExtra( "ARG_TODO_TYPE", Todo.Type.SCAN_FLOW.toString() );
            result.putExtra( "ARG_TODO_HANDLE", todoHandle );
            setResult( RESULT_OK, result );
            finish();
        } else {
            handleDone();
        }
    }

    protected void handleDone() {
        // A non-null BatchScanControl in the intent defers sending until the batch dialog is
        // answered. Without one, the document is sent at once and the flow moves on.
        if(getIntent().hasExtra(ARG_BATCH) && getIntent().getParcelableExtra(ARG_BATCH) != null) {
            showBatchDialog();
        } else {
            sendDocuments();
            handleNextActivity();
        }
    }

    // TODO: customize this for capture only, custom flows, and full document flow
    protected void handleNextActivity() {
    	
    	Log.d(LOG_TAG, "handleNextActivity()");
    	
    	// Cleared so that a state saved after this point does not reopen the batch dialog.
    	mBatchDialogShowing = false;
        // leave the receipt flow
    	
    	// Retain result (in case activity was called for result)

        setResult(RESULT_OK);
        // finish is called before startActivity. The document list still opens, because finish
        // only schedules the end of this activity.
        finish();

        // show the document list unless a single document has a launch uri
        boolean showDocumentList = true;
        // The list is skipped only when the batch holds exactly one document with a launch uri. An
        // empty, null or larger batch shows DocumentListActivity.
        if (mBatch != null && mBatch.size() == 1 && (mBatch.get(0).getLaunchUri() != null)) {
        	Log.d(LOG_TAG, "Launch Uri is not null");
        	showDocumentList = false;
        } 

        if(showDocumentList) {
	        Intent intent = new Intent(this, DocumentListActivity.class);
	        intent.putExtra("ARG_FROM_SCAN_FLOW", true);
	        startActivity(intent);
        } else {
        	Log.d(LOG_TAG, "Skipping Document List");
        }
    }

    protected void showBatchDialog() {

        // Read from the intent on every call, including when the dialog is rebuilt in
        // onRestoreInstanceState.
        BatchScanControl bsc = getIntent().getParcelableExtra(ARG_BATCH);
        mBatchDialogShowing = true;

        // Dialog buttons handler
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            // Both buttons share this handler, and the documents are always sent first. A
            // non-positive answer then ends the flow; a positive one starts the next document of
            // the batch.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // send documents to the DocumentManager for storage and upload
            	sendDocuments();

                // if they answered negatively then go to the next activity
                if(which != DialogInterface.BUTTON_POSITIVE) {
                	handleNextActivity();

                } else {
                    mBatchDialogShowing = false;

                    // ie - Create new batch using FieldValue json, then update current Document metadata with this FieldValue json.
                    // -- set it up for the next scan process and invoke the image capture activity

                    // 1. create a new Document
                	String valueJson = getIntent().getStringExtra( ARG_FIELD_VALUE_JSON );
                	IntentHelper.dumpExtras(LOG_TAG, getIntent());
                	// With a form code, the field json is returned under RESULT_BATCH and this
                	// activity finishes. Otherwise a new current document is created here and
                	// given metadata that ScanFlowHelper derives from the batch control and the
                	// field json. Capture then starts in passthru mode.
                	if(getIntent().hasExtra(ARG_FORM_CODE)) {
                    	Intent result = new Intent();
                    	result.putExtra(ARG_FIELD_VALUE_JSON, valueJson);
                        setResult(RESULT_BATCH, result);
                        finish();
                	} else {
	                    mDocument = ((Application) getApplication()).createCurrentDocument();
	
	                    // 2. apply Json to metadata
                        BatchScanControl batchControl = getIntent().getParcelableExtra( ARG_BATCH );
	                    JsonObject mdata = ScanFlowHelper.transferForBatch( batchControl, valueJson );
	                    // A null result from transferForBatch leaves the new document without
	                    // metadata.
	                    if (mdata != null) {
	                        ScanFlowHelper.setMetadata( mDocument, mdata );
	                    }
	
	                    showImageCapture(mIsPhotograph, mAllowLibrary, true);
                	}
                }
            }
        };

        AlertDialog dialog;

        // setup prompt from the batch control, or defaults if there is none
        BatchScanControl.BatchPrompt bp = bsc.getBatchPrompt();
        // The prompt text and button captions come from the batch control when it has a
        // BatchPrompt, and from string resources otherwise. In both cases, cancelling re-enables
        // the primary button that onNextClick disabled.
        if (bp != null) {
            dialog = SimpleAlert.getBuilder(this,
                    getString(R.string.batch_dialog_title),
                    bp.getText())
                    .setPositiveButton(bp.getAffirmativeCaption(), listener)
                    .setNegativeButton(bp.getNegativeCaption(), listener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            mPrimaryActionButton.setEnabled(true);
                        }
                    }).create();
            dialog.show();

            // Called after show, because the dialog's button views are only available once it is
            // shown.
            correctDialogLayout(dialog);

        } else {

            dialog = SimpleAlert.getBuilder(this,
                    getString(R.string.batch_dialog_title),
                    getString(R.string.batch_dialog_default_message))
                            .setPositiveButton(R.string.batch_dialog_default_positive, listener)
                            .setNegativeButton(R.string.batch_dialog_default_negative, listener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    mPrimaryActionButton.setEnabled(true);
                                }
                            }).create();
            dialog.show();

            correctDialogLayout(dialog);
        }
    }

    private void correctDialogLayout(AlertDialog dialog) {
        // Runs only on API levels 21 and 22. It stacks the dialog buttons vertically and
        // right-aligns them; any failure, such as an unexpected parent view, is only logged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            try {
                Log.d(LOG_TAG, "Correcting batch dialog...");
                LinearLayout linearLayout = (LinearLayout) dialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.RIGHT);
            } catch (Exception ex) {
                Log.d(LOG_TAG, "Error correcting dialog: " + ex.getMessage());
            }
        }
    }

    protected void showImageCapture(boolean isPhotograph, boolean allowLibrary, boolean passthru) {
        // Forwards the flow settings so the capture screen sees the same state. Photograph and
        // library are put only when true; the batch, field json, form code, doc-props and
        // add-doc-type extras are always copied from this intent.
        Intent i = new Intent(this, ImageCaptureActivity.class);
        if(isPhotograph) {
            i.putExtra(PageListActivity.ARG_PHOTOGRAPH_MODE, true);
        }
        if(allowLibrary) {
            i.putExtra(PageListActivity.ARG_LIBRARY, true);
        }
        i.putExtra(PageListActivity.ARG_STARTED_FROM_DOC_PROPS, isStartedFromDocProps());
        IntentHelper.dumpExtras(LOG_TAG, getIntent());
        i.putExtra(PageListActivity.ARG_BATCH, (Parcelable) getIntent().getParcelableExtra(PageListActivity.ARG_BATCH));
        i.putExtra(PageListActivity.ARG_FIELD_VALUE_JSON, getIntent().getStringExtra(PageListActivity.ARG_FIELD_VALUE_JSON));
        i.putExtra(PageListActivity.ARG_FORM_CODE, getIntent().getStringExtra(PageListActivity.ARG_FORM_CODE));
        i.putExtra(PageListActivity.ARG_ADD_DOC_TYPE, getIntent().getBooleanExtra(PageListActivity.ARG_ADD_DOC_TYPE, false));

        // The request code decides how onActivityResult treats a cancellation: only the passthru
        // code finishes this activity.
        if(passthru) {
            startActivityForResult(i, REQUEST_CAPTURE_PASSTHROUGH);
        } else {
            startActivityForResult(i, REQUEST_CAPTURE);
        }

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

    }


    // Callbacks ----------------------------------------------------------------------------------

    @Override
    public void onPreviewPageClick(DocumentPage page) {
        // Passes the selected page along with the same flow extras as showImageCapture; a
        // RESULT_REFRESH answer reloads the list.
        Intent intent = new Intent(this, PagePreviewActivity.class);
        intent.putExtra("ARG_PAGE", page);
        intent.putExtra(ARG_PHOTOGRAPH_MODE, mIsPhotograph);
        intent.putExtra(ARG_LIBRARY, mAllowLibrary);
        intent.putExtra(ARG_STARTED_FROM_DOC_PROPS, isStartedFromDocProps());
        intent.putExtra(ARG_BATCH, (Parcelable) getIntent().getParcelableExtra(PageListActivity.ARG_BATCH));
        intent.putExtra(ARG_FIELD_VALUE_JSON, getIntent().getStringExtra(ARG_FIELD_VALUE_JSON));
        intent.putExtra(ARG_FORM_CODE, getIntent().getStringExtra(ARG_FORM_CODE));
        intent.putExtra(ARG_ADD_DOC_TYPE, getIntent().getBooleanExtra(ARG_ADD_DOC_TYPE, false));
        startActivityForResult(intent, REQUEST_PREVIEW); // Goes to PagePreviewActivity to review/reorder pages
    }

    @Override
    public void onPageCountUpdate(int pageCount) {
        // Example: with three pages the title reads "Pages (3)".
        getSupportActionBar().setTitle("Pages (" + pageCount + ")");
    }

    @Override
    public void onValidation(boolean valid) {
        // Looks the button up by id rather than using mPrimaryActionButton. A valid state also
        // re-enables it after onNextClick disabled it.
        findViewById(R.id.action_primary).setEnabled(valid);
    }

    @Override
    public void onAddPageClick() {
        // Uses the non-passthru request code, so cancelling an added page keeps the list open.
        showImageCapture(mIsPhotograph, mAllowLibrary, false);
    }

    @Override
    public void onDocumentChanged(Document doc) {
        // Application is updated as well, so code that reads the current document from it sees the
        // same instance as this activity.
        mDocument = doc;
        ((Application)getApplication()).setCurrentDocument(mDocument);
    }
}
