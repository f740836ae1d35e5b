package com.tordevio.app.documents;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.tordevio.app.R;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.SentDocumentPage;
import com.tordevio.sdk.util.inject.InjectingApplication;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The pages of a sent document, each row its number and a thumbnail fetched from the document
 * service (with the session's headers, because the page images are the driver's own).
 */
public class DocumentDetailAdapter extends ArrayAdapter<SentDocumentPage> {
    protected static final int THUMBNAIL_SIZE = 256;

    @Inject protected RequestQueue mRequestQueue;
    @Inject protected DocumentManager mDocumentManager;

    public DocumentDetailAdapter(Context context, List<SentDocumentPage> pages) {
        super(context, R.layout.list_item_document_page, pages);
        ((InjectingApplication) context.getApplicationContext()).inject(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_document_page, parent, false);
        }
        SentDocumentPage page = getItem(position);
        ((TextView) convertView.findViewById(R.id.label_page_number))
                .setText(getContext().getString(R.string.label_page_number, page.getPageNumber()));
        loadImage(mRequestQueue, mDocumentManager.createHeaders(), page.getImageUrl(),
                (ImageView) convertView.findViewById(R.id.image_page), THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        return convertView;
    }

    /**
     * Shows the image at url in view once it arrives, scaled down to fit maxWidth x maxHeight (0
     * for no limit); a view rebound to another url meanwhile is left alone.
     */
    public static void loadImage(RequestQueue queue, final Map<String, String> headers, final String url,
                                 final ImageView view, int maxWidth, int maxHeight) {
        view.setImageDrawable(null);
        view.setTag(url);
        if (url == null) {
            return;
        }
        queue.add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                if (url.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            }
        }, maxWidth, maxHeight, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, null) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        });
    }
}
