package com.tordevio.sdk.scanning;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.scanning.event.DocumentDeleteFailedEvent;
import com.tordevio.sdk.scanning.event.DocumentDeletedEvent;
import com.tordevio.sdk.scanning.event.DocumentDetailsFetchedEvent;
import com.tordevio.sdk.scanning.event.DocumentListChangedEvent;
import com.tordevio.sdk.scanning.event.DocumentResendFailedEvent;
import com.tordevio.sdk.scanning.event.DocumentResentEvent;
import com.tordevio.sdk.scanning.event.FavoriteDeleteFailedEvent;
import com.tordevio.sdk.scanning.event.FavoriteDeletedEvent;
import com.tordevio.sdk.scanning.event.SynchronizeFailedEvent;
import com.tordevio.sdk.util.FormRequest;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.Iso8601DateAdapter;
import com.tordevio.sdk.util.UserAgent;
import com.tordevio.sdk.util.inject.InjectingApplication;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * The driver's documents: the local ones waiting for upload (handed to UploadService) and the sent
 * ones the server keeps (list, details, hide, resend). Server answers arrive as events, posted on
 * the main thread (Volley's callbacks).
 */
public class DocumentManager {
    private static final String LOG_TAG = DocumentManager.class.getName();

    static final String DOCUMENTS_PATH = "/documents";
    private static final String FAVORITES_PATH = "/favorites";
    private static final int SERVICE_TIMEOUT = 15000;

    static final Gson GSON = new GsonBuilder().registerTypeAdapter(Date.class, new Iso8601DateAdapter()).create();

    @Inject protected RequestQueue mRequestQueue;
    @Inject protected EventBus mEventBus;
    @Inject protected IConfig mConfig;
    @Inject protected SessionManager mSessionManager;

    protected Application mApplication;

    public DocumentManager(Application context) {
        mApplication = context;
        ((InjectingApplication) context).getObjectGraph().inject(this);
    }

    /**
     * The documents kept locally, oldest first: only those sent and waiting for upload when
     * closedOnly, otherwise the unfinished ones too.
     */
    public List<Document> fetchRemainingDocuments(boolean closedOnly) {
        return Document.findAll(mApplication, closedOnly);
    }

    /**
     * The local document scanned for a todo, or null.
     */
    public Document findDocumentForTodo(String todoHandle) {
        for (Document doc : fetchRemainingDocuments(false)) {
            if (todoHandle != null && todoHandle.equals(doc.getTodoHandle())) {
                doc.mApplication = mApplication;
                return doc;
            }
        }
        return null;
    }

    /**
     * Closes the documents, stores them as waiting for upload and starts UploadService.
     */
    public void send(List<Document> documents) {
        for (Document doc : documents) {
            doc.mApplication = mApplication;
            doc.close();
            doc.save();
        }
        mApplication.startService(new Intent(mApplication, UploadService.class));
    }

    /**
     * Drops a local document and its page images.
     */
    public void delete(Document document) {
        document.mApplication = mApplication;
        for (DocumentPage page : document.getPages()) {
            if (page.getImageSet() != null) {
                new File(page.getImageSet().getImagePath()).delete();
                new File(page.getImageSet().getPreviewPath()).delete();
            }
        }
        document.delete();
    }

    /**
     * Fetches the driver's sent documents, those of one load when loadReference is not null; posts
     * DocumentListChangedEvent, or SynchronizeFailedEvent.
     */
    public void fetchDocuments(String loadReference) {
        Map<String, String> params = new HashMap<String, String>();
        if (loadReference != null) {
            params.put("load_reference", loadReference);
        }
        add(new FormRequest(Request.Method.GET, getDocumentsUrl(), params, createHeaders(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        SentDocumentResponse docs = GSON.fromJson(response, SentDocumentResponse.class);
                        mEventBus.post(new DocumentListChangedEvent(docs.getDocuments()));
                    }
                }, failure(new SynchronizeFailedEvent())));
    }

    /**
     * Fetches one sent document from its details URL; posts DocumentDetailsFetchedEvent, or
     * SynchronizeFailedEvent.
     */
    public void fetchDetails(String url) {
        add(new FormRequest(Request.Method.GET, url, new HashMap<String, String>(), createHeaders(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mEventBus.post(new DocumentDetailsFetchedEvent(
                                GSON.fromJson(response, SentDocumentResponse.SentDocument.class)));
                    }
                }, failure(new SynchronizeFailedEvent())));
    }

    /**
     * Hides a sent document from the driver's list.
     */
    public void hideDocument(String uuid) {
        add(new FormRequest(Request.Method.DELETE, getDocumentsUrl() + "/" + Uri.encode(uuid),
                new HashMap<String, String>(), createHeaders(),
                success(new DocumentDeletedEvent()), failure(new DocumentDeleteFailedEvent())));
    }

    /**
     * Sends a sent document again, to a recipient given as type ("email" or "account_id") and id.
     */
    public void shareDocument(String uuid, String recipientType, String recipientId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("recipient_type", recipientType);
        params.put("recipient_id", recipientId);
        add(new FormRequest(Request.Method.POST, getDocumentsUrl() + "/" + Uri.encode(uuid) + "/share",
                params, createHeaders(),
                success(new DocumentResentEvent()), failure(new DocumentResendFailedEvent())));
    }

    /**
     * Deletes a saved recipient (a pick-list value such as "email:x@example.com").
     */
    public void deleteFavorite(String favorite) {
        add(new FormRequest(Request.Method.DELETE,
                mConfig.getDriveAxleBaseUrl() + FAVORITES_PATH + "/" + Uri.encode(favorite),
                new HashMap<String, String>(), createHeaders(),
                success(new FavoriteDeletedEvent()), failure(new FavoriteDeleteFailedEvent())));
    }

    public boolean isDriveAxle() {
        return mSessionManager.getAuthentication() != null
                && mSessionManager.getAuthentication().isDriveAxleAuthenticated();
    }

    /**
     * Drops every local document and page image (logout).
     */
    public void destroyEverything() {
        Document.Store.destroy(mApplication);
        File[] files = new File(mApplication.getFilesDir(), ImageSetFactory.SCAN_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    String getDocumentsUrl() {
        return mConfig.getDriveAxleBaseUrl() + DOCUMENTS_PATH;
    }

    public Map<String, String> createHeaders() {
        Map<String, String> headers = UserAgent.createHeaders(mConfig);
        // The document service's own token once the DriveAxle session is held, else the platform's.
        Authentication auth = mSessionManager.getAuthentication();
        headers.put("Authorization", "Token token=" + (auth.isDriveAxleAuthenticated()
                ? auth.getDriveAxleAuthentication().getToken() : auth.getToken()));
        headers.put("Accept", "application/json");
        return headers;
    }

    protected void add(FormRequest request) {
        request.setRetryPolicy(new DefaultRetryPolicy(SERVICE_TIMEOUT, 1, 1.0f));
        mRequestQueue.add(request);
    }

    protected Response.Listener<String> success(final Object event) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mEventBus.post(event);
            }
        };
    }

    protected Response.ErrorListener failure(final Object event) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(LOG_TAG, "Error from document service: " + error);
                mEventBus.post(event);
            }
        };
    }
}
