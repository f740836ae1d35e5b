/*
 * Fills a ListView with an optional header row followed by the rows of mItems, which may be
 * Documents or SentDocuments. getItem shifts the position past the header and returns null for the
 * header itself, and getItemViewType, isEnabled and getView all use that null to tell the header
 * apart. Upload statuses arrive through putDocumentStatus, possibly from another thread, and
 * getView reads them when it binds a Document row. Storing a status does not redraw the list, so
 * the row shows it the next time it is drawn.
 */
package com.tordevio.app.documents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordevio.app.R;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentStatus;
import com.tordevio.sdk.scanning.SentDocumentResponse.SentDocument;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rows of pending Documents (the first numPending items, with their upload status) and then
 * SentDocuments; an optional header row on top says that the uploads run in the background.
 */
public class DocumentListAdapter extends BaseAdapter {
    /**
     * The view types must stay within 0 and getViewTypeCount() - 1, because ListView recycles row
     * views by this index.
     */
    protected static final int TYPE_HEADER = 0;
    protected static final int TYPE_ITEM = 1;

    protected final Context mContext;
    /**
     * Any item that is not a Document is cast to SentDocument in getView, so other types would
     * fail there.
     */
    protected List<Object> mItems;
    protected int mNumPending;
    protected boolean mShowHeader;
    /** Upload statuses by local uuid; the upload watcher writes them from its own thread. */
    protected final Map<String, DocumentStatus> mStatuses = new ConcurrentHashMap<String, DocumentStatus>();

    public DocumentListAdapter(Context context, List<Object> items, int numPending, boolean showHeader) {
        mContext = context;
        updateData(items, numPending, showHeader);
    }

    /**
     * The constructor also goes through here, so the first fields are set the same way as on every
     * later update.
     */
    public void updateData(List<Object> items, int numPending, boolean showHeader) {
        mItems = items;
        mNumPending = numPending;
        mShowHeader = showHeader;
        notifyDataSetChanged();
    }

    /**
     * Keyed by local uuid, so a newer status for the same document replaces the older one.
     */
    public void putDocumentStatus(Document doc, DocumentStatus status) {
        mStatuses.put(doc.getLocalUuid(), status);
    }

    @Override
    public int getCount() {
        // With a header, 3 items give a count of 4.
        return mItems.size() + (mShowHeader ? 1 : 0);
    }

    /**
     * A Document or a SentDocument; null for the header.
     */
    @Override
    public Object getItem(int position) {
        // With the header on, position 0 becomes -1 (the header, null), and position 1 becomes
        // item 0.
        if (mShowHeader) {
            position--;
        }
        return position < 0 ? null : mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so every id shifts by one when the header is toggled.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) == null ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        // The header row cannot be clicked or selected.
        return getItem(position) != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        if (item == null) {
            // ListView only hands back a recycled view of the same type, so a reused header view
            // is the simple_list_item_1 TextView.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            ((TextView) convertView).setText(R.string.documents_uploading_header);
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_document_progress, parent, false);
        }
        int progress = 0;
        if (item instanceof Document) {
            Document doc = (Document) item;
            DocumentStatus status = mStatuses.get(doc.getLocalUuid());
            // A document with no status reported yet is shown as PENDING, with that status's
            // progress and description.
            if (status == null) {
                status = new DocumentStatus(doc, DocumentStatus.Status.PENDING);
            }
            progress = status.getProgress();
            setText(convertView, R.id.document_type, doc.getDocumentTypeString());
            setText(convertView, R.id.load_number, doc.getLoadNumber());
            setText(convertView, R.id.status, status.getDescription());
        } else {
            SentDocument doc = (SentDocument) item;
            setText(convertView, R.id.document_type, doc.getDocumentTypeString());
            setText(convertView, R.id.load_number, doc.getLoadNumber());
            // Not ready gives "processing"; ready with a confirmation number shows that number;
            // ready without one gives "sent".
            String status = !doc.isReady() ? mContext.getString(R.string.document_processing)
                    : doc.getConfirmationNumber() != null ? doc.getConfirmationNumber()
                    : mContext.getString(R.string.document_sent);
            if (doc.getLastSentTo() != null && doc.getLastSentTo().getSentAt() != null) {
                // The time of the last send is appended after two spaces, in the device's default
                // locale and time zone.
                status += "  " + new SimpleDateFormat("M/d h:mm a").format(doc.getLastSentTo().getSentAt());
            }
            setText(convertView, R.id.status, status);
        }
        // The bar shows only during an upload. Progress 0 or 100 hides it, and 45 shows it.
        // SentDocument rows keep progress 0, so their bar stays hidden.
        convertView.findViewById(R.id.progress_upload).setVisibility(progress > 0 && progress < 100 ? View.VISIBLE : View.GONE);
        ((ProgressBar) convertView.findViewById(R.id.progress_upload)).setProgress(progress);
        return convertView;
    }

    /**
     * The id must name a TextView in the row layout, or the cast fails.
     */
    protected static void setText(View row, int id, CharSequence text) {
        ((TextView) row.findViewById(id)).setText(text);
    }
}
