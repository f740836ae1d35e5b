/*
 * Shows a form fragment picked by a form code from the launching intent. When the user presses
 * send and the fragment reports a valid form, it shares the document named by the intent's UUID
 * with the recipient chosen in the form. The send item stays disabled until the fragment has a
 * form version; pressing it disables the item and shows the spinner until onValidated runs. The
 * outcome arrives as event callbacks: success sets RESULT_OK and finishes, while failure only
 * shows a toast. The same progress dialog field also covers deleting a favorite, which a request
 * event starts and a deleted or failed event closes.
 */
package com.tordevio.app.scanning;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.tordevio.app.InjectingActionBarMotionActivity;
import com.tordevio.app.R;
import com.tordevio.sdk.auth.event.DriveAxleVerifySucceededEvent;
import com.tordevio.sdk.messaging.event.RequestDeleteFavoriteEvent;
import com.tordevio.sdk.messaging.forms.FormFragment;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.event.DocumentResendFailedEvent;
import com.tordevio.sdk.scanning.event.DocumentResentEvent;
import com.tordevio.sdk.scanning.event.FavoriteDeleteFailedEvent;
import com.tordevio.sdk.scanning.event.FavoriteDeletedEvent;
import com.tordevio.sdk.util.SimpleAlert;

import javax.inject.Inject;

/**
 * Activity that prompts user to resend a document.
 */
public class ResendDocumentActivity extends InjectingActionBarMotionActivity implements
    FormFragment.Callbacks {

  /**
   * Intent extra holding the form code passed to FormFragment.newInstance.
   */
  public static final String ARG_FORM_CODE = "ARG_FORM_CODE";

  // UUID of the document to resend
  public static final String ARG_DOCUMENT_UUID = "ARG_DOCUMENT_UUID";

  /**
   * Tag used both to add the form fragment and to look it up again, including after the activity
   * is recreated.
   */
  protected static final String TAG_FORM_FRAGMENT =
      "TAG_FORM_FRAGMENT";

  private static final String LOG_TAG = ResendDocumentActivity.class.getName();

  @Inject
  protected DocumentManager mDocumentManager;

  protected String mFormCode;

  protected MenuItem mSendMenuItem;

  /**
   * Shared by the send flow and the favorite-delete flow; each result handler dismisses whichever
   * dialog was shown last.
   */
  protected ProgressDialog mProgress;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be requested before setContentView so the indeterminate spinner can be toggled while
    // validating.
    supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.activity_resend);

    // Only on first creation: after recreation the fragment manager restores the tagged fragment
    // itself, and replacing it would discard the restored form.
    if (savedInstanceState == null && getIntent().hasExtra(ARG_FORM_CODE)) {
      try {
        mFormCode = getIntent().getStringExtra(ARG_FORM_CODE);
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_form,
                FormFragment.newInstance(mFormCode),
                TAG_FORM_FRAGMENT)
            .commit();
      } catch (IllegalArgumentException e) {
        // An IllegalArgumentException raised while building or committing the fragment is reported
        // as an unknown message type, and closing the alert finishes the activity.
        SimpleAlert.showAlert(this, "Not Found", "Sorry, that message type couldn't be found.",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                finish();
              }
            });
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.reply, menu);
    // Kept so that onFormVersionLoaded and onValidated can enable it later.
    mSendMenuItem = menu.findItem(R.id.action_send);
    // If we can't load the form, don't let them send.
    if (getFormFragment() == null || getFormFragment().getFormVersion() == null) {
      mSendMenuItem.setEnabled(false);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_send) {
      // Disabled so a second press cannot start another validation; onValidated re-enables it.
      item.setEnabled(false);
      setSupportProgressBarIndeterminateVisibility(true);
      getFormFragment().validate();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
  }

  private FormFragment getFormFragment() {
    return (FormFragment) getSupportFragmentManager().findFragmentByTag(TAG_FORM_FRAGMENT);
  }

  @Override
  public void onValidated(boolean valid) {
    // Re-enabled whatever the result, so the user can retry after fixing invalid items.
    mSendMenuItem.setEnabled(true);
    setSupportProgressBarIndeterminateVisibility(false);

    if (valid) {
      mProgress =
          ProgressDialog.show(ResendDocumentActivity.this, "Sending Document",
              "Please wait while we send this document.");
      mProgress.show();
      String uuid = getIntent().getStringExtra(ARG_DOCUMENT_UUID);
      String recipientType = getFormFragment().getValues().get("RESEND-RECIPIENT").getAsString();
      String[] split = recipientType.split(":");
      mDocumentManager.shareDocument(uuid, split[0], split[1]);
    } else {
      Toast.makeText(this, getString(R.string.message_fix_invalid_items), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onNoSuchFormVersion() {
    finish();
  }

  @Override
  public void onFormVersionLoaded(FormVersion version) {
    // The form may load before the menu exists; in that case onCreateOptionsMenu checks the
    // fragment's form version itself.
    if (mSendMenuItem != null) {
      mSendMenuItem.setEnabled(true);
    }
  }

  public void onEvent(DocumentResentEvent event) {
    Toast.makeText(this, getString(R.string.document_resend_success), Toast.LENGTH_SHORT).show();
    // Dismisses the dialog opened in onValidated, then reports RESULT_OK to the caller.
    mProgress.dismiss();
    setResult(Activity.RESULT_OK);
    finish();
  }

  public void onEvent(DocumentResendFailedEvent event) {
    mProgress.dismiss();
    Toast.makeText(this, getString(R.string.document_resend_failure), Toast.LENGTH_SHORT).show();
  }

  public void onEvent(FavoriteDeletedEvent event) {
    mProgress.dismiss();
    Toast.makeText(this, getString(R.string.delete_favorite_success), Toast.LENGTH_SHORT).show();
  }

  public void onEvent(FavoriteDeleteFailedEvent event) {
    mProgress.dismiss();
    Toast.makeText(this, getString(R.string.delete_favorite_failure), Toast.LENGTH_SHORT).show();
  }

  public void onEvent(RequestDeleteFavoriteEvent event) {
    Log.d(LOG_TAG, "RequestDeleteFavoriteEvent()");
    mProgress =
        ProgressDialog.show(ResendDocumentActivity.this, getString(R.string.delete_favorite_title),
            getString(R.string.delete_favorite_message));
    mProgress.show();
    // The dialog shown here is closed by the FavoriteDeleted or FavoriteDeleteFailed handler.
    mDocumentManager.deleteFavorite(event.getFavorite());
  }

  /**
   * Event for DriveAxle Verify succeeded.
   */
  @SuppressWarnings("unused")
  public void onEvent(DriveAxleVerifySucceededEvent event) {
    Log.d(LOG_TAG, "DriveAxleVerifySucceededEvent()");
    // Reloads the form after verification succeeds.
    getFormFragment().refreshForm();
  }

  @Override
  public FormVersion getFormVersion() {
    return null;
  }

}
