/*
 * Lists the documents the injected DocumentManager still reports as remaining, one row per
 * document with its type, status text, load number and an upload progress bar. While attached, the
 * fragment binds to UploadService and installs a watcher whose callbacks record each document's
 * status in a static map keyed by local UUID, then refresh the adapter on the UI thread. The
 * adapter reads that map when drawing rows and otherwise falls back to a status derived from
 * whether the document is closed. Tapping a row hands the Document to the hosting activity, and a
 * long-press menu deletes open documents.
 */
package com.tordevio.app.scanning;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordevio.app.R;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.DocumentStatus;
import com.tordevio.sdk.scanning.UploadService;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingListFragment;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * A {@link android.app.ListFragment} subclass with three text fields per item: document type,
 * document status and load number. Tapping on an item triggers a callback.
 *
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class DocumentProgressFragment extends InjectingListFragment {

  /**
   * Filled by the generated inject adapter, which assigns both fields before injecting the
   * supertype's members.
   */
  @Inject
  protected DocumentManager mDocumentManager;
  @Inject
  protected IConfig mConfig;

  /**
   * Set to what bindService returned, so onDetach unbinds only when binding was accepted.
   */
  protected boolean mBoundToService;
  /**
   * Static, so all instances share one map and it outlives a single fragment; the concurrent map
   * lets watcher callbacks write while getView reads it on the UI thread.
   */
  protected static final ConcurrentHashMap<String, DocumentStatus> mDocumentStatuses = new ConcurrentHashMap<String, DocumentStatus>();
  protected UploadServiceConnection mConnection;

  protected OnFragmentInteractionListener mListener;

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // The adapter constructor calls getDocuments, so mDocumentManager must already be injected at
    // this point.
    this.setListAdapter(new DocumentProgressAdapter());
  }

  /**
   * Queries the manager on every call; the adapter calls it from getCount, getItem and getView, so
   * rows always follow the manager's current list.
   */
  List<Document> getDocuments() {
    return mDocumentManager.fetchRemainingDocuments(false);
  }

  @Override
  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
    // Long-pressing a row opens the menu built in onCreateContextMenu.
    this.registerForContextMenu(getListView());
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      mListener = (OnFragmentInteractionListener) activity;
    } catch (ClassCastException e) {
      // Rethrown with a message naming the activity that lacks the interface.
      throw new ClassCastException(activity.toString()
          + " must implement OnFragmentInteractionListener");
    }

    mConnection = new UploadServiceConnection();
    // Flags 0 omit BIND_AUTO_CREATE, so this binding does not start the service;
    // onServiceConnected runs only if it is running.
    mBoundToService = getActivity().bindService(new Intent(getActivity(), UploadService.class), mConnection, 0);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
    if (mBoundToService) {
      // Removes the watcher first so the service stops calling back into this detached fragment.
      mConnection.clearWatcher();
      getActivity().unbindService(mConnection);
      mBoundToService = false;
    }
  }

  @Override
  public void onListItemClick(ListView listView, View view, int position, long id) {
    super.onListItemClick(listView, view, position, id);
    if (null != mListener) {
      // The position indexes straight into the manager's current document list.
      mListener.onFragmentInteraction((Document) getListAdapter().getItem(position));
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    if (v.getId() == getListView().getId()) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      Document clickedDoc = (Document) getListAdapter().getItem(info.position);
      // Closed documents get no menu, so delete is offered only for open ones.
      if (!clickedDoc.isClosed()) {
        menu.setHeaderTitle("Document");
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_document_progress, menu);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    Document clickedDoc = (Document) getListView().getItemAtPosition(info.position);
    // Only the delete item acts, but the list is refreshed for any selected item.
    if (item.getItemId() == R.id.delete_document_menu_item) {
      mDocumentManager.delete(clickedDoc);
    }
    ((DocumentProgressAdapter) getListAdapter()).notifyDataSetChanged();
    return super.onContextItemSelected(item);
  }

  protected class DocumentProgressAdapter extends BaseAdapter {
    List<Document> mDocuments;

    public DocumentProgressAdapter() {
      super();
      mDocuments = getDocuments();
    }

    @Override
    public int getCount() {
      return getDocuments().size();
    }

    @Override
    public Object getItem(int position) {
      return getDocuments().get(position);
    }

    @Override
    public void notifyDataSetChanged() {
      mDocuments = getDocuments();
      super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
      // Ids are positions, so they are not stable across deletions.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Inflates a row only when none is recycled and caches its child views in the tag, so reused
      // rows skip findViewById.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.list_item_document_progress, null);
        ViewHolder vh = new ViewHolder();
        vh.documentType = (TextView) convertView.findViewById(R.id.document_type);
        vh.status = (TextView) convertView.findViewById(R.id.status);
        vh.loadNumber = (TextView) convertView.findViewById(R.id.load_number);
        vh.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_upload);
        convertView.setTag(vh);
      }
      ViewHolder vh = (ViewHolder) convertView.getTag();

      Document document = getDocuments().get(position);
      DocumentStatus status = getStatus(document);

      vh.documentType.setText(document.getDocumentTypeString());

      vh.status.setText(status.getDescription());
      vh.loadNumber.setText(document.getLoadNumber());
      // The bar shows only strictly between 0 and 100; a progress of 0 or 100 hides it.
      if (status.getProgress() > 0 && status.getProgress() < 100) {
        vh.progressBar.setProgress(status.getProgress());
        vh.progressBar.setVisibility(View.VISIBLE);
      } else {
        vh.progressBar.setVisibility(View.GONE);
      }

      return convertView;
    }

    /**
     * A status reported by the upload service wins; otherwise open documents show UNFINISHED and
     * closed ones PENDING.
     */
    protected DocumentStatus getStatus(Document document) {
      String documentIdKey = document.getLocalUuid();
      if (mDocumentStatuses.containsKey(documentIdKey)) {
        return mDocumentStatuses.get(documentIdKey);
      } else if (!document.isClosed()) {
        return new DocumentStatus(document, DocumentStatus.Status.UNFINISHED);
      } else {
        return new DocumentStatus(document, DocumentStatus.Status.PENDING);
      }
    }
  }

  protected class ViewHolder {
    public TextView documentType;
    public TextView status;
    public TextView loadNumber;
    public ProgressBar progressBar;
  }

  protected class UploadServiceConnection implements ServiceConnection {
    private UploadService mService;

    /**
     * A second call does nothing because mService is already null.
     */
    private void clearWatcher() {
      if (mService != null) {
        mService.setWatcher(null);
        mService = null;
      }
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
      // The cast requires the service to return its in-process LocalBinder.
      UploadService.LocalBinder binder = (UploadService.LocalBinder) service;
      UploadService uploadService = binder.getService();
      mService = uploadService;
      uploadService.setWatcher(new UploadService.UploadWatcher() {
        // Time in milliseconds of the last accepted refresh.
        private long lastUpdate = 0;

        private void update(boolean always) {
          long timeNow = System.currentTimeMillis();
          // Throttles progress refreshes to one per second: with lastUpdate 5000, an event at 5800
          // is skipped and one at 6001 refreshes; begin and complete pass true and always refresh.
          if ((timeNow - lastUpdate) > 1000 || always) {
            if (getActivity() != null) {
              getActivity().runOnUiThread(new Runnable() {
                public void run() {
                  // Failures are logged rather than thrown so a bad refresh cannot crash the UI
                  // thread.
                  try {
                    ((DocumentProgressAdapter) getListAdapter()).notifyDataSetChanged();
                  } catch (Throwable t) {
                    Log.e(mConfig.getTag(), "Exception notifying data set changed", t);
                  }
                }
              });
            }
            // Recorded even when there is no activity, so the next progress event within a second
            // is still skipped.
            lastUpdate = timeNow;
          }
        }

        @Override
        public void onProgress(Document document, DocumentStatus status) {
          mDocumentStatuses.put(document.getLocalUuid(), status);
          update(false);
        }

        @Override
        public void onComplete(Document document) {
          // Dropping the entry sends the row back to the fallback status in getStatus.
          mDocumentStatuses.remove(document.getLocalUuid());
          update(true);
        }

        @Override
        public void onBegin(Document document, DocumentStatus status) {
          mDocumentStatuses.put(document.getLocalUuid(), status);
          update(true);
        }
      });
    }

    /**
     * Leaves mBoundToService true, so onDetach still unbinds the connection.
     */
    public void onServiceDisconnected(ComponentName className) {}
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity and potentially other fragments contained in that
   * activity.
   */
  public interface OnFragmentInteractionListener {
    /**
     * Receives the Document of the tapped row.
     */
    public void onFragmentInteraction(Document document);
  }
}
