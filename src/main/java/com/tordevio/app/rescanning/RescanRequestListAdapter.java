/*
 * Turns rescan requests into rows that reuse the document progress layout with its upload bar
 * hidden. Each row shows the requested document types joined with commas, the load number, and a
 * status line that combines a plural page count with the request's creation time when one is
 * known.
 */
package com.tordevio.app.rescanning;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tordevio.app.R;
import com.tordevio.sdk.scanning.RescanRequest;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Rows of rescan requests: the document types asked for, the load number, and when and how many
 * pages were requested.
 */
public class RescanRequestListAdapter extends ArrayAdapter<RescanRequest> {

    public RescanRequestListAdapter(Context context, List<RescanRequest> requests) {
        super(context, R.layout.list_item_document_progress, requests);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_document_progress, parent, false);
            // Hidden only on first inflation; nothing here shows the bar again, so reused rows
            // keep it hidden.
            convertView.findViewById(R.id.progress_upload).setVisibility(View.GONE);
        }
        RescanRequest request = getItem(position);
        ((TextView) convertView.findViewById(R.id.document_type)).setText(request.getDocumentTypes() == null
                ? null : TextUtils.join(", ", request.getDocumentTypes()));
        ((TextView) convertView.findViewById(R.id.load_number)).setText(request.getLoadNumber());
        // A null page list counts as 0, so the plural text for zero pages is shown rather than
        // failing.
        int pages = request.getDocumentPages() == null ? 0 : request.getDocumentPages().size();
        String text = getContext().getResources().getQuantityString(R.plurals.page_count, pages, pages);
        // Without a creation time the status is the page count alone; with one, two spaces and the
        // month/day plus 12-hour time with AM/PM follow, in the default locale and time zone.
        if (request.getCreatedAt() != null) {
            text += "  " + new SimpleDateFormat("M/d h:mm a").format(request.getCreatedAt());
        }
        ((TextView) convertView.findViewById(R.id.status)).setText(text);
        return convertView;
    }
}
