/*
 * List fragment that shows one rescan request and its pages. onCreate reads the request Parcelable
 * from the arguments; onCreateView fills the header views through Presenter, lists the pages and
 * wires the Rescan and Decline buttons. Decline opens a single-choice dialog of decline reasons
 * whose confirm button is enabled only while a reason is checked; confirming passes that reason to
 * the host's onDecline. The host activity must implement Callbacks, and no-op callbacks stand in
 * while the fragment is detached. The instance is retained so the request survives configuration
 * changes, while the dialog is rebuilt with each view and dismissed when the view goes away.
 */
package com.tordevio.app.rescanning;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tordevio.app.Presenter;
import com.tordevio.app.R;
import com.tordevio.sdk.scanning.DeclineReason;
import com.tordevio.sdk.scanning.RescanDocumentPage;
import com.tordevio.sdk.scanning.RescanRequest;
import com.tordevio.sdk.util.inject.InjectingListFragment;

import java.text.SimpleDateFormat;
import java.util.List;

public class RescanRequestDetailFragment extends InjectingListFragment {

  public static final String ARG_RESCAN_REQUEST = "ARG_RESCAN_REQUEST";
  protected RescanRequest mRequest;
  protected AlertDialog mDialog;
  /**
   * Starts as the no-op callbacks so a click before onAttach or after onDetach does nothing.
   */
  private Callbacks mCallbacks = sDummyCallbacks;

  public interface Callbacks {
    void onItemSelected(RescanDocumentPage page);

    void onRescan();

    void onDecline(DeclineReason declineReason);
  }

  private static Callbacks sDummyCallbacks =
      new Callbacks() {

        @Override
        public void onItemSelected(RescanDocumentPage page) {}

        @Override
        public void onRescan() {}

        @Override
        public void onDecline(DeclineReason declineReason) {}
      };

  public RescanRequestDetailFragment() {}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A retained fragment keeps its fields and is not re-created on rotation, so mRequest is read
    // from the arguments only once.
    setRetainInstance(true);

    // If this argument is absent, mRequest is null and onCreateView returns the bare layout with
    // no content or button handlers.
    mRequest = getArguments().getParcelable(ARG_RESCAN_REQUEST);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Fails at attach time rather than at the first button click when the host lacks the
    // callbacks.
    if (!(activity instanceof Callbacks)) {
      throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }
    mCallbacks = (Callbacks) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallbacks = sDummyCallbacks;
  }

  @Override
  public void onDestroyView() {
    if (mDialog != null) {
      // The dialog belongs to the view being destroyed; the next onCreateView builds a new one.
      mDialog.dismiss();
    }
    super.onDestroyView();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_rescan_request_detail, container, false);

    if (mRequest != null) {
      Presenter presenter = new Presenter(rootView);
      presenter.setOrHide(R.id.load_number, R.id.label_load_number, mRequest.getLoadNumber());

      // The count is passed twice, once to choose the plural form and once as the format argument,
      // so 1 page and 3 pages use different strings.
      presenter.setText(
          R.id.page_count,
          getResources()
              .getQuantityString(
                  R.plurals.page_count,
                  mRequest.getDocumentPages().size(),
                  mRequest.getDocumentPages().size()));

      // Month and day without leading zeros, then 12-hour time with AM/PM, in the device's default
      // locale and time zone.
      presenter.setText(
          R.id.requested_at,
          new SimpleDateFormat("M/d h:mm a").format(mRequest.getCreatedAt()));

      if (mRequest.getCustomerName() != null) {
        presenter.setText(R.id.customer_name, mRequest.getCustomerName());
      } else {
        presenter.hide(R.id.customer_name);
      }

      presenter.setText(R.id.notes, mRequest.getNotes());

      // Types are joined with a bare comma, so ["A", "B"] shows as "A,B".
      presenter.setOrHide(
          R.id.doc_type,
          R.id.label_doc_type,
          TextUtils.join(",", mRequest.getDocumentTypes()));

      setListAdapter(
          new RescanRequestDetailAdapter(getActivity(), mRequest.getDocumentPages()));

      final Button decline = (Button) rootView.findViewById(R.id.button_decline);
      final Button rescan = (Button) rootView.findViewById(R.id.button_rescan);

      // Declines
      DeclineReasonAdapter declineReasonAdapter =
          new DeclineReasonAdapter(getActivity(), mRequest.getAvailableDeclineReasons());

      // No item is preselected (-1), so the confirm button starts disabled through the show
      // listener below.
      mDialog =
          new AlertDialog.Builder(getActivity())
              .setTitle("Select a reason")
              .setSingleChoiceItems(declineReasonAdapter, -1, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Disabled
                  }})
              .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The negative button dismisses rather than cancels, so it has to re-enable both
                  // buttons itself.
                  decline.setEnabled(true);
                  rescan.setEnabled(true);
                  dialog.dismiss();
                }
              })
              .setPositiveButton(
                  "Decline Request",
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // The checked position is valid because the confirm button is enabled only
                      // while an item is checked; the adapter maps it back to the DeclineReason.
                      ListView lv = ((AlertDialog) dialog).getListView();
                      mCallbacks.onDecline((DeclineReason) lv.getAdapter().getItem(lv.getCheckedItemPosition()));

                      dialog.dismiss();
                    }
                  })
              .create();

      // Back or a tap outside cancels the dialog, and that path also has to undo the disabling
      // done by the Decline button.
      mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          decline.setEnabled(true);
          rescan.setEnabled(true);
        }
      });

      mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          // Each time the dialog is shown, the confirm button follows the current check: disabled
          // on first show, enabled on a later show that keeps an earlier choice.
          mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(mDialog.getListView().getCheckedItemPosition() != ListView.INVALID_POSITION);
        }
      });

      mDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Each tap on a reason updates the confirm button to match the new check.
          mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(mDialog.getListView().getCheckedItemPosition() != ListView.INVALID_POSITION);
        }
      });

      decline.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Both buttons stay disabled while the dialog is open and are re-enabled only by Cancel
          // or by cancelling; confirming leaves them disabled.
          decline.setEnabled(false);
          rescan.setEnabled(false);
          mDialog.show();
        }
      });

      // Rescan!
      rescan.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          decline.setEnabled(false);
          rescan.setEnabled(false);
          mCallbacks.onRescan();  // This will kick us off the screen, so the button is only disabled during this method
          decline.setEnabled(true);
          rescan.setEnabled(true);
        }
      });
    }

    return rootView;
  }

  public RescanRequest getRequest() {
    return mRequest;
  }
  
  /**
   * Renders each decline reason's text into a single-choice row, so the dialog list shows check
   * marks.
   */
  protected static class DeclineReasonAdapter extends ArrayAdapter<DeclineReason> {
    protected List<DeclineReason> mReasons;

    public DeclineReasonAdapter(Context context, List<DeclineReason> declineReasons) {
      super(context, R.layout.simple_list_item_single_choice, declineReasons);
      // The same list is kept for the position lookups in getView.
      mReasons = declineReasons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated without a parent; the cast below requires the layout's root to be a
        // TextView.
        convertView = inflater.inflate(R.layout.simple_list_item_single_choice, null);
      }

      // Padding is applied on every bind, whether the row is new or recycled.
      int padding = getContext().getResources().getDimensionPixelSize(R.dimen.custom_list_item_padding);
      convertView.setPadding(padding, padding, padding, padding);

      ((TextView) convertView).setText(mReasons.get(position).getReason());

      return convertView;
    }
  }
}
