/*
 * Shows each page of a rescan request as a row with its page number label and a square thumbnail
 * fetched through the injected request queue. The constructor fills the injected fields, so they
 * are ready before the first row is drawn, and getView passes the document manager's headers with
 * each thumbnail load.
 */
package com.tordevio.app.rescanning;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.tordevio.app.R;
import com.tordevio.app.documents.DocumentDetailAdapter;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.RescanDocumentPage;
import com.tordevio.sdk.util.inject.InjectingApplication;

import java.util.List;

import javax.inject.Inject;

/**
 * The pages a rescan request asks for again: each row the page number and the sent page's
 * thumbnail.
 */
public class RescanRequestDetailAdapter extends ArrayAdapter<RescanDocumentPage> {
    /**
     * Used as both the width and the height given to loadImage, so every thumbnail is requested
     * square.
     */
    protected static final int THUMBNAIL_SIZE = 256;

    @Inject protected RequestQueue mRequestQueue;
    @Inject protected DocumentManager mDocumentManager;

    /**
     * The application context must be an InjectingApplication or the cast below throws; the list
     * is shown as given.
     */
    public RescanRequestDetailAdapter(Context context, List<RescanDocumentPage> pages) {
        super(context, R.layout.list_item_document_page, pages);
        ((InjectingApplication) context.getApplicationContext()).inject(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row has its label and image set again below, so it shows nothing of the page
        // it held before.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_document_page, parent, false);
        }
        RescanDocumentPage page = getItem(position);
        ((TextView) convertView.findViewById(R.id.label_page_number))
                .setText(getContext().getString(R.string.label_page_number, page.getPageNumber()));
        // createHeaders is called again for every row drawn, not once per adapter.
        DocumentDetailAdapter.loadImage(mRequestQueue, mDocumentManager.createHeaders(), page.getThumbnailUrl(),
                (ImageView) convertView.findViewById(R.id.image_page), THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        return convertView;
    }
}
