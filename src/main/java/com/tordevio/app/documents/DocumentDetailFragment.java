/*
 * Shows the details of one sent document: its type, confirmation number, load number, page count,
 * send date, optional send history and a list of pages. onCreate reads the document UUID and
 * details URL from the arguments and asks DocumentManager to fetch the details. The answer comes
 * back as a DocumentDetailsFetchedEvent on the EventBus, which the fragment is registered with
 * while attached. That event stores the document and calls initView, which fills the views created
 * by onCreateView and switches from the first ViewSwitcher child to the content. Resend and delete
 * actions go through DocumentManager too; a successful resend triggers a fresh fetch, and delete
 * results come back as events that show a toast.
 */
package com.tordevio.app.documents;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;

import com.tordevio.app.Presenter;
import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.app.scanning.ResendDocumentActivity;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.SentDocumentPage;
import com.tordevio.sdk.scanning.SentDocumentResponse;
import com.tordevio.sdk.scanning.event.DocumentDeleteFailedEvent;
import com.tordevio.sdk.scanning.event.DocumentDeletedEvent;
import com.tordevio.sdk.scanning.event.DocumentDetailsFetchedEvent;
import com.tordevio.sdk.scanning.event.SynchronizeFailedEvent;
import com.tordevio.sdk.util.Strings;
import com.tordevio.sdk.util.inject.InjectingListFragment;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;

import javax.inject.Inject;

public class DocumentDetailFragment extends InjectingListFragment {
  private static final String LOG_TAG = DocumentDetailFragment.class.getName();
  public static final String ARG_SENT_DOC_UUID = "ARG_SENT_DOC_UUID";
  public static final String ARG_SENT_DOC_DETAILS_URL = "ARG_SENT_DOC_DETAILS_URL";
  private static final String RESEND_FORM_CODE = "DOCUMENT-RESEND";
  /**
   * Request code used both when starting the resend screen and when matching its result in
   * onActivityResult.
   */
  public static int RESEND_REQUEST_CODE = 1122;

  @Inject protected DocumentManager mDocumentManager;
  @Inject protected EventBus mEventBus;

  protected SentDocumentResponse.SentDocument mDocument;

  protected TextView mConfirmationNumber;
  protected ViewSwitcher mSwitcher;
  protected ViewGroup mHistoryContainer;
  protected Button mShowHistory;
  protected LayoutInflater mInflater;
  protected View mRootView;

  protected String mDocumentUuid;
  protected String mDetailsUrl;

  /**
   * Starts as a shared no-op implementation, so the field always holds an object and callers need
   * no null check.
   */
  private Callbacks mCallbacks = sDummyCallbacks;

  public interface Callbacks {
    void onItemSelected(SentDocumentPage page);
  }

  private static Callbacks sDummyCallbacks =
      new Callbacks() {
        @Override
        public void onItemSelected(SentDocumentPage page) {}
      };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    // getArguments() must be non-null here, because it is dereferenced without a check.
    if (getArguments().containsKey(ARG_SENT_DOC_UUID))
      mDocumentUuid = getArguments().getString(ARG_SENT_DOC_UUID);
    // The fetch starts only when a details URL is supplied. Without one, no details event arrives
    // and initView is never reached through this path.
    if (getArguments().containsKey(ARG_SENT_DOC_DETAILS_URL)) {
      mDetailsUrl = getArguments().getString(ARG_SENT_DOC_DETAILS_URL);
      mDocumentManager.fetchDetails(mDetailsUrl);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Registration is tied to attach and detach, so the onEvent handlers below only run while the
    // fragment has an activity.
    mEventBus.register(this);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mEventBus.unregister(this);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.document_details, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_send:
        {
          // Passes the resend form code and this document's UUID. onActivityResult then re-fetches
          // the details when the resend screen reports RESULT_OK.
          Intent send_intend = new Intent(getActivity(), ResendDocumentActivity.class);
          send_intend.putExtra("ARG_FORM_CODE", RESEND_FORM_CODE);
          send_intend.putExtra("ARG_DOCUMENT_UUID", mDocumentUuid);
          startActivityForResult(send_intend, RESEND_REQUEST_CODE);
          return true;
        }
      case R.id.menu_action_delete:
        // Asks for confirmation first. The actual hide call happens only from the dialog's
        // positive button.
        hideDocument();
        return true;
    }
    return false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mInflater = inflater;
    // The root is kept in mRootView, because initView and the failure handler look views up from
    // it later, possibly after this method has returned.
    mRootView = inflater.inflate(R.layout.fragment_document_detail, container, false);

    mSwitcher = (ViewSwitcher) mRootView.findViewById(R.id.layout_switcher);
    mSwitcher.setInAnimation(getActivity(), android.R.anim.fade_in);
    mSwitcher.setOutAnimation(getActivity(), android.R.anim.fade_out);

    return mRootView;
  }

  @Override
  public void onListItemClick(ListView listView, View view, int position, long id) {
    super.onListItemClick(listView, view, position, id);

    // Each list row is a SentDocumentPage supplied by DocumentDetailAdapter, set in initView.
    SentDocumentPage page = (SentDocumentPage) getListAdapter().getItem(position);

    Intent intent = new Intent(getActivity(), DocumentDetailPageActivity.class);
    intent.putExtra("ARG_PAGE", page);
    // The details URL is forwarded with the page, so the page screen can refer to the same
    // document.
    intent.putExtra("ARG_SENT_DOC_DETAILS_URL", mDetailsUrl);
    Analytics.logEvent(Analytics.DocumentEvent.DOCUMENT_DETAIL_PAGE);
    getActivity().startActivity(intent);
    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
  }

  protected void initView() {
    // Both the fetched document and the inflated root are needed. If either is missing and the
    // switcher exists, the switcher is reset instead of the views being filled.
    if (mDocument != null && mRootView != null) {

      // Required fields
      Presenter presenter = new Presenter(mRootView);
      presenter.setText(R.id.doc_type, mDocument.getDocumentTypeString());

      mConfirmationNumber = (TextView) mRootView.findViewById(R.id.confirmation_number);
      mShowHistory = (Button) mRootView.findViewById(R.id.show_history);
      mHistoryContainer = (ViewGroup) mRootView.findViewById(R.id.history_container);

      // Without a confirmation number, its value, label, status icon and copy button are all
      // hidden, so no empty copy target is shown.
      if (mDocument.getConfirmationNumber() != null) {
        presenter.setText(R.id.confirmation_number, mDocument.getConfirmationNumber());
      } else {
        presenter.hide(R.id.confirmation_number);
        presenter.hide(R.id.label_confirmation_number);
        presenter.hide(R.id.icon_status);
        presenter.hide(R.id.copy_button);
      }

      // Optional fields
      presenter.setOrHide(R.id.load_number, R.id.label_load_number, mDocument.getLoadNumber());

      // The page count both selects the plural form and fills the format argument, so 1 and 3 can
      // use different wording.
      presenter.setText(
          R.id.page_count,
          getResources()
              .getQuantityString(
                  R.plurals.page_count, mDocument.getNumberOfPages(), mDocument.getNumberOfPages()));

      // The pattern gives month and day without a year, then the time on a 12-hour clock with an
      // AM or PM marker.
      SimpleDateFormat dateFormat = new SimpleDateFormat("M/d h:mm a");
      // With no last recipient, the date and its label are hidden. With a recipient but no send
      // time, only the date value is hidden.
      if (mDocument.getLastSentTo() != null) {
        if (mDocument.getLastSentTo().getSentAt() != null) {
          presenter.setText(R.id.sent_date, dateFormat.format(mDocument.getLastSentTo().getSentAt()));
        } else {
          presenter.hide(R.id.sent_date);
        }
      } else {
        presenter.hide(R.id.sent_date);
        presenter.hide(R.id.label_sent_date);
      }

      // The history view applies only in the DriveAxle mode and only with at least one entry. It
      // replaces the single sent date and the status icon with a collapsible list.
      if (mDocumentManager.isDriveAxle()
          && mDocument.getHistory() != null
          && mDocument.getHistory().length > 0) {
        // The history starts collapsed. The button text carries the entry count, which the toggle
        // below restores when collapsing.
        mHistoryContainer.setVisibility(View.GONE);
        presenter.hide(R.id.sent_date);
        presenter.hide(R.id.label_sent_date);
        mShowHistory.setVisibility(View.VISIBLE);
        mShowHistory.setText(getString(R.string.show_history, mDocument.getHistory().length));

        presenter.hide(R.id.icon_status);

        ViewGroup container = (ViewGroup) mRootView.findViewById(R.id.history_items_container);
        // Clears rows from earlier calls, because initView runs again after each re-fetch and
        // would otherwise duplicate the history.
        container.removeAllViews();

        for (SentDocumentResponse.SentDocumentHistory document_history : mDocument.getHistory()) {
          View container_view =
              mInflater.inflate(R.layout.list_item_document_history, container, false);
          TextView text_view = (TextView) container_view.findViewById(R.id.history_text);
          TextView date_view = (TextView) container_view.findViewById(R.id.history_date);
          TextView status_view = (TextView) container_view.findViewById(R.id.history_status);
          ImageView icon_view = (ImageView) container_view.findViewById(R.id.history_status_icon);

          date_view.setText(dateFormat.format(document_history.getSentAt()));

          // An email is preferred over the customer name. If both are null, the row keeps whatever
          // text its layout defines.
          if (document_history.getEmail() != null) {
            text_view.setText(document_history.getEmail());
          } else if (document_history.getCustomer() != null) {
            text_view.setText(document_history.getCustomer().getName());
          }
          if (document_history.getLastTransmissionStatus() != null) {
            status_view.setText(
                Strings.capitalize(document_history.getLastTransmissionStatus()));
            // Only the exact lowercase status "delivered" gets the green check. Any other non-null
            // status gets the red cross, and a null status hides the icon.
            if (document_history.getLastTransmissionStatus().equals("delivered")) {
              icon_view.setImageResource(R.drawable.ic_done_small);
              icon_view.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);
            } else {
              icon_view.setImageResource(R.drawable.ic_clear_small);
              icon_view.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
            }
          } else {
            icon_view.setVisibility(View.GONE);
          }
          container.addView(container_view);
        }
        // Listen for toggle the history
        mShowHistory.setOnClickListener(
            new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                // Toggles between expanded and collapsed by checking visibility, and swaps the
                // button text to match.
                if (mHistoryContainer.getVisibility() == View.GONE) {
                  mHistoryContainer.setVisibility(View.VISIBLE);
                  mShowHistory.setText(getString(R.string.hide_history));
                } else {
                  mHistoryContainer.setVisibility(View.GONE);
                  mShowHistory.setText(
                      getString(R.string.show_history, mDocument.getHistory().length));
                }
              }
            });
      } else {
        mHistoryContainer.setVisibility(View.GONE);
        mShowHistory.setVisibility(View.GONE);
      }

      // Replaces the adapter on every call, so the page list always reflects the latest fetched
      // document.
      setListAdapter(new DocumentDetailAdapter(getActivity(), mDocument.getPages()));
      getListView().setNestedScrollingEnabled(true);

      ((Button) mRootView.findViewById(R.id.copy_button)).setOnClickListener(
          new View.OnClickListener() {
            public void onClick(View v) {
              saveToClipboard();
            }
          });

      mConfirmationNumber.setOnClickListener(
          new View.OnClickListener() {
            public void onClick(View v) {
              saveToClipboard();
            }
          });

      // Moves to the content child only while the first child is showing. showNext wraps around,
      // so calling it again on a refresh would flip back to the first child.
      if (mSwitcher.getDisplayedChild() == 0) {
        mSwitcher.showNext();
      }
    } else if (mSwitcher != null) {
      // reset hides the switcher's children and marks its first animation as not yet played.
      mSwitcher.reset();
    }
  }

  private void saveToClipboard() {
    ClipboardManager clipboard =
        (ClipboardManager) getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
    ClipData clip =
        ClipData.newPlainText("Confirmation Number", mConfirmationNumber.getText().toString());
    clipboard.setPrimaryClip(clip);
    Analytics.logEvent(Analytics.DocumentEvent.DOCUMENT_DETAIL_COPY_CONFIRMATION);
    Toast.makeText(getActivity(), "Saved to clipboard.", Toast.LENGTH_SHORT).show();
  }

  public void onEvent(DocumentDetailsFetchedEvent event) {
    // Every successful fetch, including the one after a resend, replaces the document and rebuilds
    // the view from it.
    mDocument = event.getDocument();
    initView();
  }

  public void onEvent(SynchronizeFailedEvent event) {
    Log.d(LOG_TAG, "Synchronized failed.");
    // On failure, the header and progress indicator are hidden and the error message is shown
    // instead. This handler assumes onCreateView has already set mRootView.
    mRootView.findViewById(R.id.header).setVisibility(View.GONE);
    mRootView.findViewById(R.id.document_detail_progress).setVisibility(View.GONE);
    mRootView.findViewById(R.id.document_detail_error_message).setVisibility(View.VISIBLE);
  }

  public void onEvent(DocumentDeletedEvent event) {
    // Delete outcomes only produce a toast here. The screen itself is left unchanged.
    Toast.makeText(getActivity(), getString(R.string.delete_success_message), Toast.LENGTH_SHORT)
        .show();
  }

  public void onEvent(DocumentDeleteFailedEvent event) {
    Toast.makeText(getActivity(), getString(R.string.delete_failure_message), Toast.LENGTH_SHORT)
        .show();
  }

  protected void hideDocument() {
    // The negative button has an empty listener, so choosing it just closes the dialog without
    // calling DocumentManager.
    AlertDialog dialog =
        new AlertDialog.Builder(getActivity())
            .setMessage(getString(R.string.delete_dialog_message))
            .setNegativeButton(
                getString(R.string.delete_dialog_negative),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {}
                })
            .setPositiveButton(
                getString(R.string.delete_dialog_positive),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    // Hides the document by UUID. The result arrives later as a
                    // DocumentDeletedEvent or a DocumentDeleteFailedEvent.
                    mDocumentManager.hideDocument(mDocumentUuid);
                  }
                })
            .create();
    dialog.show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only an OK result from the resend screen triggers a re-fetch. Cancelling, or any other
    // request code, leaves the shown details as they were.
    if (requestCode == RESEND_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      mDocumentManager.fetchDetails(mDetailsUrl);
    }
  }
}
