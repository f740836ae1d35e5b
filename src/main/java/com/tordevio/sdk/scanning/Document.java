package com.tordevio.sdk.scanning;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tordevio.sdk.util.Iso8601DateAdapter;
import com.tordevio.sdk.util.inject.InjectingApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * A document being scanned or waiting for upload. Kept in local storage (a SQLite table, one row
 * per document: its local UUID, whether it is closed, and the document as JSON, pages included).
 * getPages() is the live list that callers sort and index; the page numbers are 1-based and
 * consecutive. A document is closed once it has been handed to DocumentManager.send.
 */
public class Document implements Parcelable {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = Document.class.getName();

    protected static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new Iso8601DateAdapter()).create();

    @Inject
    protected transient Application mApplication;

    protected transient Long mId;
    protected String mLocalUuid;
    protected String mUuid;
    protected String[] mDocTypes;
    protected String mLoadNumber;
    protected String mLoadReference;
    protected String mBillOfLadingNumber;
    protected String mEmail;
    protected Integer mCustomerId;
    protected Map<String, String> mCustom;
    protected Date mSentDate;
    protected String mRescanRequestId;
    protected String mTodoHandle;
    protected String mLaunchUri;
    protected boolean mClosed;
    protected List<DocumentPage> mPages = new ArrayList<DocumentPage>();
    protected DocumentPage mIncompletePage;
    protected Integer mRescanPageNumber;

    @Inject
    public Document() {
    }

    /**
     * A document read from a Parcel is injected before use.
     */
    public void inject(InjectingApplication application) {
        application.getObjectGraph().inject(this);
    }

    public void assignLocalUuid() {
        mLocalUuid = UUID.randomUUID().toString();
    }

    /**
     * The local storage id; null while the document has never been saved.
     */
    public Long getId() {
        return mId;
    }

    /**
     * Writes the document (its row and its JSON) to local storage, adding it when it is new.
     */
    public void save() {
        SQLiteDatabase db = Store.get(mApplication).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Store.LOCAL_UUID, mLocalUuid);
        values.put(Store.CLOSED, mClosed ? 1 : 0);
        values.put(Store.JSON, toJson());
        if (mId == null) {
            mId = db.insertOrThrow(Store.TABLE, null, values);
        } else {
            db.update(Store.TABLE, values, Store.ID + " = ?", new String[] {String.valueOf(mId)});
        }
    }

    /**
     * Writes the document's JSON (metadata and pages) to its stored row; saves it when it is new.
     */
    public void saveJson() {
        if (mId == null) {
            save();
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Store.JSON, toJson());
        Store.get(mApplication).getWritableDatabase()
                .update(Store.TABLE, values, Store.ID + " = ?", new String[] {String.valueOf(mId)});
    }

    /**
     * Reloads the pages from local storage into the live page list.
     */
    public void refreshPages() {
        Document stored = refind();
        if (stored != null && stored != this) {
            mPages.clear();
            mPages.addAll(stored.mPages);
        }
    }

    /**
     * The stored state of this document: a new object read from local storage, this document when
     * it was never saved, or null when its row is gone.
     */
    public Document refind() {
        if (mId == null) {
            return this;
        }
        return find(mApplication, mId);
    }

    protected void delete() {
        if (mId != null) {
            Store.get(mApplication).getWritableDatabase()
                    .delete(Store.TABLE, Store.ID + " = ?", new String[] {String.valueOf(mId)});
            mId = null;
        }
    }

    static Document find(Application application, long id) {
        List<Document> docs = query(application, Store.ID + " = ?", new String[] {String.valueOf(id)});
        return docs.isEmpty() ? null : docs.get(0);
    }

    /**
     * The stored documents, oldest first; closed ones only when closedOnly.
     */
    static List<Document> findAll(Application application, boolean closedOnly) {
        return closedOnly ? query(application, Store.CLOSED + " = ?", new String[] {"1"})
                : query(application, null, null);
    }

    protected static List<Document> query(Application application, String where, String[] args) {
        List<Document> docs = new ArrayList<Document>();
        Cursor cursor = Store.get(application).getReadableDatabase().query(Store.TABLE,
                new String[] {Store.ID, Store.JSON}, where, args, null, null, Store.ID);
        try {
            while (cursor.moveToNext()) {
                Document doc = fromJson(cursor.getString(1));
                doc.mId = cursor.getLong(0);
                doc.mApplication = application;
                docs.add(doc);
            }
        } finally {
            cursor.close();
        }
        return docs;
    }

    protected String toJson() {
        return GSON.toJson(this);
    }

    protected static Document fromJson(String json) {
        Document doc = GSON.fromJson(json, Document.class);
        if (doc.mPages == null) {
            doc.mPages = new ArrayList<DocumentPage>();
        }
        return doc;
    }

    public List<DocumentPage> getPages() {
        return mPages;
    }

    /**
     * The page just captured or imported, not yet part of the document.
     */
    public void setIncompletePage(DocumentPage page) {
        mIncompletePage = page;
    }

    public DocumentPage getIncompletePage() {
        return mIncompletePage;
    }

    /**
     * Removes the page with the same number as the given one (it may be a copy from a Parcel) and
     * renumbers the pages after it.
     */
    public void removePage(DocumentPage page) {
        DocumentPage stored = findPage(page);
        if (stored == null) {
            return;
        }
        mPages.remove(stored);
        for (DocumentPage p : mPages) {
            if (p.getPageNumber() > stored.getPageNumber()) {
                p.setPageNumber(p.getPageNumber() - 1);
            }
        }
        persistPages();
    }

    public boolean movePageUp(DocumentPage page) {
        return swapPage(page, -1);
    }

    public boolean movePageDown(DocumentPage page) {
        return swapPage(page, 1);
    }

    /**
     * Swaps the page's number with its neighbour's (offset -1 above, +1 below) on the page objects
     * themselves, then keeps the list in page order.
     */
    protected boolean swapPage(DocumentPage page, int offset) {
        DocumentPage stored = findPage(page);
        if (stored == null) {
            return false;
        }
        int number = stored.getPageNumber();
        DocumentPage other = null;
        for (DocumentPage p : mPages) {
            if (p.getPageNumber() == number + offset) {
                other = p;
            }
        }
        if (other == null) {
            return false;
        }
        other.setPageNumber(number);
        stored.setPageNumber(number + offset);
        page.setPageNumber(number + offset);
        persistPages();
        return true;
    }

    protected DocumentPage findPage(DocumentPage page) {
        if (page == null || page.getPageNumber() == null) {
            return null;
        }
        for (DocumentPage p : mPages) {
            if (page.getPageNumber().equals(p.getPageNumber())) {
                return p;
            }
        }
        return null;
    }

    protected void persistPages() {
        Collections.sort(mPages, new Comparator<DocumentPage>() {
            @Override
            public int compare(DocumentPage lhs, DocumentPage rhs) {
                return lhs.getPageNumber() - rhs.getPageNumber();
            }
        });
        if (mId != null) {
            saveJson();
        }
    }

    public boolean isRescanning() {
        return mRescanPageNumber != null;
    }

    public Integer getRescanPageNumber() {
        return mRescanPageNumber;
    }

    public void setRescanPageNumber(Integer rescanPageNumber) {
        mRescanPageNumber = rescanPageNumber;
    }

    public void clearRescanPageNumber() {
        mRescanPageNumber = null;
    }

    public String[] getDocTypes() {
        return mDocTypes;
    }

    public void setDocTypes(String[] docTypes) {
        mDocTypes = docTypes;
    }

    public String getDocumentTypeString() {
        return mDocTypes == null ? "" : TextUtils.join(", ", mDocTypes);
    }

    public String getLoadNumber() {
        return mLoadNumber;
    }

    public void setLoadNumber(String loadNumber) {
        mLoadNumber = loadNumber;
    }

    public String getLoadReference() {
        return mLoadReference;
    }

    public void setLoadReference(String loadReference) {
        mLoadReference = loadReference;
    }

    public String getBillOfLadingNumber() {
        return mBillOfLadingNumber;
    }

    public void setBillOfLadingNumber(String billOfLadingNumber) {
        mBillOfLadingNumber = billOfLadingNumber;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public Integer getCustomerId() {
        return mCustomerId;
    }

    public void setCustomerId(Integer customerId) {
        mCustomerId = customerId;
    }

    public Map<String, String> getCustom() {
        return mCustom;
    }

    public void setCustom(Map<String, String> custom) {
        mCustom = custom;
    }

    /**
     * The server's id, known once the upload has started.
     */
    public String getUuid() {
        return mUuid;
    }

    void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getLocalUuid() {
        return mLocalUuid;
    }

    public Date getSentDate() {
        return mSentDate;
    }

    public String getRescanRequestId() {
        return mRescanRequestId;
    }

    public void setRescanRequestId(String rescanRequestId) {
        mRescanRequestId = rescanRequestId;
    }

    public String getTodoHandle() {
        return mTodoHandle;
    }

    public void setTodoHandle(String todoHandle) {
        mTodoHandle = todoHandle;
    }

    public String getLaunchUri() {
        return mLaunchUri;
    }

    public boolean isClosed() {
        return mClosed;
    }

    /**
     * Closes the document for editing and marks it sent now; it then waits for upload.
     */
    void close() {
        mClosed = true;
        mSentDate = new Date();
    }

    @Override
    public String toString() {
        return "Document{id=" + mId + ", localUuid=" + mLocalUuid + ", uuid=" + mUuid + ", types="
                + getDocumentTypeString() + ", loadNumber=" + mLoadNumber + ", pages=" + mPages.size()
                + ", closed=" + mClosed + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mId);
        dest.writeString(toJson());
    }

    public static final Creator<Document> CREATOR = new Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel in) {
            Long id = (Long) in.readValue(Long.class.getClassLoader());
            Document doc = fromJson(in.readString());
            doc.mId = id;
            return doc;
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };

    /**
     * The local document table.
     */
    protected static class Store extends SQLiteOpenHelper {
        static final String TABLE = "DOCUMENT";
        static final String ID = "_id";
        static final String LOCAL_UUID = "LOCAL_UUID";
        static final String CLOSED = "CLOSED";
        static final String JSON = "JSON";

        private static Store sInstance;

        protected final Context mContext;

        static synchronized Store get(Context context) {
            Context app = context.getApplicationContext();
            if (sInstance == null || sInstance.mContext != app) {
                sInstance = new Store(app);
            }
            return sInstance;
        }

        /**
         * Drops every stored document (logout).
         */
        static synchronized void destroy(Context context) {
            SQLiteDatabase db = get(context).getWritableDatabase();
            db.delete(TABLE, null, null);
        }

        Store(Context context) {
            super(context, "com.tordevio.sdk.scanning", null, 1);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + LOCAL_UUID
                    + " TEXT, " + CLOSED + " INTEGER NOT NULL, " + JSON + " TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
