/*
 * Shows a scanned document's pages as a list of preview images, with an add-page button and a
 * long-press menu to preview, delete or reorder pages. The document comes in as a parcelable
 * argument and is re-fetched with refind() on every resume. Each refresh rebuilds or re-sorts the
 * adapter by page number and then reports page count, validity and the document to the host
 * activity, which must implement the listener interface. Each row starts invisible with a black
 * placeholder while an AsyncTask loads its preview bitmap off the main thread. Loaded image views
 * are tracked so their bitmaps can be recycled when the view is destroyed or before a new page is
 * added. An optional load-number header shifts list positions by mHeaderCount.
 */
package com.tordevio.app.scanning;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordevio.app.R;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.DocumentType;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.scanning.CropImageView;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentPage;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.tordevio.sdk.util.inject.InjectingListFragment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

public class PageListFragment extends InjectingListFragment
{
    /**
     * Callbacks the host activity must provide; onAttach enforces this by casting the activity.
     */
    public interface OnFragmentInteractionListener
    {
        void onAddPageClick();

        void onPreviewPageClick(DocumentPage page);

        void onDocumentChanged(Document document);

        void onPageCountUpdate(int count);

        void onValidation(boolean isValid);
    }

    /**
     * Bundle key under which newInstance stores the Document that onCreate reads back.
     */
    protected static final String ARG_DOCUMENT = "ARG_DOCUMENT";

    private static final String LOG_TAG = PageListFragment.class.getName();

    @Inject
    protected SessionManager mSessionManager;

    @Inject
    protected IConfig mConfig;

    /**
     * Replaced by the result of refind() on each refresh, so it can become a different instance
     * from the argument.
     */
    protected Document mDocument;

    protected Button mAddButton;
    protected OnFragmentInteractionListener mListener;
    /**
     * Number of header rows above the first page; stays 0 unless the load-number header is added,
     * and is subtracted from list positions to index pages.
     */
    protected int mHeaderCount = 0;

    /**
     * Image views that received a loaded preview; recycleBitmaps frees their bitmaps and empties
     * this list.
     */
    private ArrayList<ImageView> mImageViews;

    public static PageListFragment newInstance(Document document)
    {
        PageListFragment fragment = new PageListFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_DOCUMENT, document);
        fragment.setArguments(args);

        return fragment;
    }

    public PageListFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(getArguments() != null)
        {
            mDocument = getArguments().getParcelable(ARG_DOCUMENT);
            // Injects the unparcelled document from the application before it is queried or
            // refreshed.
            mDocument.inject((InjectingApplication) getActivity().getApplication());
        }

        // onPostExecute adds to this list and recycleBitmaps clears it.
        mImageViews = new ArrayList<ImageView>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_page_list,
                container,
                false);

        mAddButton = (Button) rootView.findViewById(R.id.button_add_page);

        // Reads the flag from the host activity's intent, not from the fragment arguments; a
        // missing extra counts as false.
        boolean addDocumentType =
            getActivity().getIntent().hasExtra(PagePreviewActivity.ARG_ADD_DOC_TYPE) ?
            getActivity().getIntent().getBooleanExtra(PagePreviewActivity.ARG_ADD_DOC_TYPE, false) :
            false;

        if (addDocumentType &&
            mDocument.getDocTypes() != null &&
            mDocument.getDocTypes().length > 0)
        {
            // Only the first document type labels the button, e.g. " bol " becomes "ADD BOL".
            String docType = mDocument.getDocTypes()[0];

            if (docType != null && !docType.trim().isEmpty())
            {
                String label = docType.toUpperCase().trim();

                mAddButton.setText("ADD " + label);
            }
        }

        mAddButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // Frees the preview bitmaps before the host moves on to capture a new page.
                recycleBitmaps();

                Analytics.logEvent(Analytics.ScanFlowEvent.SCAN_FLOW_PAGE_LIST_ADD);

                mListener.onAddPageClick();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The header is added only for a non-blank load number, so mHeaderCount stays 0 otherwise.
        if(mDocument.getLoadNumber() != null && mDocument.getLoadNumber().trim().length() > 0)
        {
            View headerView = getLayoutInflater(savedInstanceState).inflate(R.layout.header_page_list, null);
            TextView loadNumberTextView = (TextView) headerView.findViewById(R.id.load_number);
            loadNumberTextView.setText(mDocument.getLoadNumber());
            headerView.setClickable(false);
            // This runs in onActivityCreated, before onResume sets the first adapter through
            // refresh().
            getListView().addHeaderView(headerView);

            // Reads the count back from the list instead of assuming one header.
            mHeaderCount = getListView().getHeaderViewsCount();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Re-fetching on every resume lets changes made on other screens show up when the user
        // returns.
        refresh();
        registerForContextMenu(getListView());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try
        {
            // A host that does not implement the interface fails at attach time with a named
            // message.
            mListener = (OnFragmentInteractionListener) activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Recycles the tracked preview bitmaps once the view hierarchy is gone.
        recycleBitmaps();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Clicks on header rows are ignored; with one header, row 1 opens page index 0.
        if(position >= mHeaderCount)
        {
            super.onListItemClick(l, v, position, id);
            mListener.onPreviewPageClick(mDocument.getPages().get(position - mHeaderCount));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        if(v.getId() == getListView().getId())
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Header rows get no menu.
            if(info.position >= mHeaderCount)
            {
                DocumentPage page = getPageForPosition(info.position);
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.context_page_list, menu);

                // Up is disabled on page 1 and down on the last page; with 3 pages, page 3 can
                // only move up. If the page number is null, both stay enabled.
                Integer pageNumber = page.getPageNumber();
                if(pageNumber != null)
                {
                    menu.setHeaderTitle("Page " + pageNumber.toString());

                    menu.findItem(R.id.movePageUpMenuItem).setEnabled(pageNumber.intValue() > 1);
                    menu.findItem(R.id.movePageDownMenuItem).setEnabled(pageNumber.intValue() < mDocument.getPages().size());
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Maps the row position to a page, subtracting the list's header count.
        DocumentPage page = getPageForPosition(info.position);

        if(item.getItemId() == R.id.previewPageMenuItem)
        {
            mListener.onPreviewPageClick(page);
        }
        else if(item.getItemId() == R.id.deletePageMenuItem)
        {
            mDocument.removePage(page);
            // A full refresh rebuilds the adapter, because the page list itself has changed.
            refresh();
        }
        else if(item.getItemId() == R.id.movePageUpMenuItem)
        {
            if(mDocument.movePageUp(page))
            {
                // Selects the moved page's row by its new page number, offset by the header rows.
                refreshList(page.getPageNumber().intValue() - 1 + mHeaderCount);
            }
        }
        else if(item.getItemId() == R.id.movePageDownMenuItem)
        {
            // When no move is reported, the list is left untouched.
            if(mDocument.movePageDown(page))
            {
                refreshList(page.getPageNumber().intValue() - 1 + mHeaderCount);
            }
        }

        // Returns the superclass result even when an item was handled here.
        return super.onContextItemSelected(item);
    }

    /**
     * Recycles every tracked preview bitmap, empties the tracking list and requests a garbage
     * collection; views that show previews later are tracked again.
     */
    public void recycleBitmaps()
    {
        for(ImageView imageView : mImageViews)
        {
            recycleImageViewBitmap(imageView);
        }

        mImageViews.clear();

        System.gc();
    }

    protected void refresh()
    {
        // refind() may return null, which skips the adapter rebuild.
        mDocument = mDocument.refind();

        if(mDocument != null)
        {
            // The adapter wraps the document's own page list.
            setListAdapter(new PageAdapter(getActivity(), R.layout.list_item_document_page, mDocument.getPages()));

            refreshList();
        }
        // The add button is hidden once the page count reaches the summed limit of the document's
        // types, and 0 means no limit; types limited to 2 and 3 give 5, so the fifth page hides
        // it.
        int maxPages = getMaxPages(mSessionManager.getAuthentication());
        if (maxPages != 0 && mDocument.getPages().size() >= maxPages)
        {
            mAddButton.setVisibility(View.GONE);
        }
        else
        {
            mAddButton.setVisibility(View.VISIBLE);
        }
    }

    protected void refreshList()
    {
        // With no explicit selection, the last row is selected so the newest page is in view.
        refreshList(getListView().getCount() - 1);
    }

    protected void refreshList(int selection)
    {
        PageAdapter adapter = (PageAdapter) getListAdapter();
        // Orders rows by ascending page number, which is how a page whose number changed through
        // movePageUp or movePageDown ends up in its new row.
        adapter.sort(new Comparator<DocumentPage>() {
            @Override
            public int compare(DocumentPage lhs, DocumentPage rhs)
            {
                return lhs.getPageNumber().intValue() - rhs.getPageNumber().intValue();
            }
        });

        adapter.notifyDataSetChanged();
        getListView().setSelection(selection);

        // Sent after every refresh; validity is true only when at least one page exists.
        mListener.onPageCountUpdate(mDocument.getPages().size());
        mListener.onValidation(mDocument.getPages().size() > 0);
        mListener.onDocumentChanged(mDocument);
    }

    /**
     * Adds up the page limits of all the document's types; types without a limit add nothing. It
     * returns 0, which refresh treats as unlimited, when the authentication, its document-type
     * source, the document or its types are missing.
     */
    private int getMaxPages(Authentication auth)
    {
        int maxPages = 0;
        if (auth != null && auth.getDriveAxleAuthentication() != null &&
                mDocument != null && mDocument.getDocTypes() != null && mDocument.getDocTypes().length > 0)
        {
            for (String docTypeName : mDocument.getDocTypes())
            {
                DocumentType docType = auth.getDriveAxleAuthentication().getDocumentType(docTypeName);
                if (docType != null && docType.getMaxPages() != null)
                {
                    maxPages += docType.getMaxPages();
                }
            }
        }
        return maxPages;
    }

    /**
     * Any failure is swallowed, including the cast when the drawable is not a BitmapDrawable.
     */
    protected void recycleImageViewBitmap(ImageView imageView)
    {
        try
        {
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();

            // The view is cleared before the bitmap is recycled, so it never draws a recycled
            // bitmap.
            imageView.setImageBitmap(null);

            if (drawable != null)
            {
                Bitmap bitmap = drawable.getBitmap();

                if (bitmap != null)
                {
                    bitmap.recycle();
                }
            }
        }
        catch(Throwable e)
        {
        }
    }

    protected DocumentPage getPageForPosition(int position)
    {
        int headerCount = getListView().getHeaderViewsCount();

        // Converts a list position to an adapter index using the list's live header count.
        return (DocumentPage) getListAdapter().getItem(position - headerCount);
    }

    /**
     * Carries into the loading task the row view, its image view, the page and the position the
     * row was bound for.
     */
    protected static class ImageLoadingParams
    {
        public CropImageView imageView;
        public DocumentPage page;
        public View parentView;
        /**
         * Compared with the image view's id when loading finishes, to detect a row that was
         * reused.
         */
        public int tag;

        public ImageLoadingParams(View parentView, CropImageView imageView, DocumentPage page, int tag)
        {
            this.imageView = imageView;
            this.page = page;
            this.parentView = parentView;
            this.tag = tag;
        }
    }

    /**
     * Loads a page preview in the background and applies it only if the row still shows the same
     * position.
     */
    protected class ImageLoadingTask extends AsyncTask<ImageLoadingParams, Void, Bitmap>
    {
        private ImageLoadingParams ilp = null;

        @Override
        protected Bitmap doInBackground(ImageLoadingParams... params)
        {
            // Only the first parameter is used; it is stored so onPostExecute can reach it.
            ilp = params[0];

            Bitmap bitmap = null;
            try {
                bitmap = ilp.page.getImageSet().getPreviewBitmap();
            } catch (OutOfMemoryError e) {
                Log.e(mConfig.getTag(), "Out of memory while loading preview bitmap:", e);
                bitmap = null;
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            if(result != null)
            {
                // The ListView reuses rows, so a task for position 2 that finishes after its row
                // was rebound to position 7 sees a different id and drops the bitmap.
                if(ilp.tag == ilp.imageView.getImageId())
                {
                    ilp.imageView.setImageBitmap(result);
                    ilp.imageView.refreshDrawableState();
                    // Tracked so that recycleBitmaps can free this bitmap later.
                    mImageViews.add(ilp.imageView);

                    // Replaces the fixed height computed in getView with wrap-content, now that
                    // the real image is shown.
                    ilp.parentView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    ilp.parentView.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    protected class PageAdapter extends ArrayAdapter<DocumentPage>
    {
        protected List<DocumentPage> mPages;

        public PageAdapter(Context context, int resource, List<DocumentPage> pages)
        {
            super(context, resource, pages);
            mPages = pages;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            DocumentPage page = (DocumentPage) getListAdapter().getItem(position);

            // A row is inflated fresh unless convertView carries the "LOCAL" tag set just below.
            if(convertView == null || convertView.getTag() != "LOCAL")
            {
                LayoutInflater inflater =
                        (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_document_page, parent, false);
                convertView.setTag("LOCAL");
            }

            CropImageView imageView = (CropImageView) convertView.findViewById(R.id.image_page);

            TextView pageNumberView = (TextView) convertView.findViewById(R.id.label_page_number);

            imageView.setAdjustViewBounds(true);

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // 20 dp in pixels; density 2.0 gives 40 px.
            int layoutPadding = (int) (metrics.density * 20);

            try
            {
                Rect previewRect = page.getImageSet().getPreviewRect();
                // Scales the preview height to the screen width minus padding: width 1080, padding
                // 40 and a 520 by 800 rect give a scale of 2.0 and a height of 1600.
                float scaleFactor = (float) (metrics.widthPixels - layoutPadding) / previewRect.right;
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (previewRect.bottom * scaleFactor)));
            }
            catch(Exception e)
            {
                Log.v(mConfig.getTag(), "Using exceptional layout.", e);
                // Fallback for when the rect is unavailable or anything throws: half the screen
                // height plus the padding.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (metrics.heightPixels / 2) + layoutPadding));
            }

            // A 10 by 10 black placeholder is shown until the loading task delivers the preview.
            imageView.setImageBitmap(generatePlaceholder());
            imageView.setCropBounds(page.getCropBounds());
            imageView.setDrawBorder(false);
            imageView.setBackgroundOpacity(0.8f);
            // The position is stored as the image id for the stale-row check in onPostExecute.
            imageView.setImageId(position);

            pageNumberView.setText(page.getPageNumber().toString());

            // The row stays hidden until its preview is loaded.
            convertView.setVisibility(View.INVISIBLE);

            // Every bind starts a new task, so fast scrolling can queue several loads for one row.
            new ImageLoadingTask().execute(new ImageLoadingParams(convertView, imageView, page, position));

            return convertView;
        }

        public Bitmap generatePlaceholder()
        {
            Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
            bitmap.eraseColor(Color.BLACK);

            return bitmap;
        }
    }

}
