/*
 * Runs uploads on a single worker thread that the service starts on demand and that stops the
 * service once nothing is left. mPending and mWorker are shared with the main thread and are only
 * touched under the service's monitor. A start that arrives while the worker is busy therefore
 * sets mPending and triggers one more pass, rather than a second thread. Each document is sent
 * through blocking Volley calls made via call: a form request for the upload token, then one JPEG
 * body per page.
 */
package com.tordevio.sdk.scanning;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonObject;
import com.tordevio.sdk.scanning.internal.RemoteDocument;
import com.tordevio.sdk.util.FormRequest;
import com.tordevio.sdk.util.inject.InjectingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Uploads the documents that DocumentManager.send queued, oldest first, on a worker thread: first
 * the upload token (the document's upload_token[...] fields, answered with the server's uuid),
 * then each page's image. An uploaded document leaves local storage. A document whose upload
 * fails stays queued and is tried again after RETRY_DELAY, MAX_ATTEMPTS passes at most per start.
 * A bound watcher hears of each document's begin, progress and completion (on the worker thread).
 */
public class UploadService extends InjectingService {
    private static final Logger LOG = LoggerFactory.getLogger(UploadService.class);

    /**
     * Counts failing passes since the worker started, not failures per document. The third pass
     * that still has a failure ends the retries.
     */
    protected static final int MAX_ATTEMPTS = 3;
    /**
     * In milliseconds. The wait grows with the attempt number: 30 s after the first failing pass
     * and 60 s after the second.
     */
    protected static final long RETRY_DELAY = 30000;
    private static final int SERVICE_TIMEOUT = 60000;

    @Inject protected DocumentManager mDocumentManager;
    @Inject protected RequestQueue mRequestQueue;

    protected final IBinder mBinder = new LocalBinder();
    /**
     * Volatile because it is set from the caller's thread and read on the worker. Readers copy it
     * into a local, so the null check and the call use the same watcher.
     */
    protected volatile UploadWatcher mWatcher;
    protected Thread mWorker;
    protected boolean mPending;

    public interface UploadWatcher {
        void onBegin(Document document, DocumentStatus status);

        void onProgress(Document document, DocumentStatus status);

        void onComplete(Document document);
    }

    public class LocalBinder extends Binder {
        public UploadService getService() {
            return UploadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setWatcher(UploadWatcher watcher) {
        mWatcher = watcher;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // A start while the worker runs makes it look for queued documents once more.
        mPending = true;
        if (mWorker == null) {
            mWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadAll();
                }
            }, "UploadService");
            mWorker.start();
        }
        return START_STICKY;
    }

    @Override
    public synchronized void onDestroy() {
        if (mWorker != null) {
            // The interrupt stops the worker at its next check between documents, during a retry
            // sleep, or inside a blocking request wait.
            mWorker.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Uploads the queued documents until none is left, a failure has been retried MAX_ATTEMPTS
     * times, or the service is destroyed; then stops the service.
     */
    protected void uploadAll() {
        int attempt = 0;
        while (true) {
            synchronized (this) {
                // Checked and cleared under the lock, so a start that arrives just after this
                // point sets it again and is not lost.
                if (!mPending) {
                    mWorker = null;
                    stopSelf();
                    return;
                }
                mPending = false;
            }
            boolean failed = false;
            for (Document doc : mDocumentManager.fetchRemainingDocuments(true)) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // A failing document does not stop the pass; the rest are still tried. The failure
                // only decides whether a retry follows.
                failed |= !upload(doc);
            }
            // Once the third failing pass is reached, mPending stays false unless a new start sets
            // it, and the next turn of the loop stops the service.
            if (failed && ++attempt < MAX_ATTEMPTS) {
                try {
                    Thread.sleep(RETRY_DELAY * attempt);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (this) {
                    mPending = true;
                }
            }
        }
    }

    /**
     * Uploads one document; true when the server has all of it.
     */
    protected boolean upload(Document doc) {
        int pageCount = doc.getPages().size();
        LOG.info("DOCUMENT-UPLOAD - Uploading " + doc);
        notifyBegin(doc, new DocumentStatus(doc, DocumentStatus.Status.UPLOADING, 0, pageCount));
        try {
            String url = mDocumentManager.getDocumentsUrl();
            if (doc.getUuid() == null) {
                Map<String, String> params = new RemoteDocument(doc).asUploadTokenParams(DocumentManager.GSON);
                RequestFuture<String> future = RequestFuture.newFuture();
                String token = call(new FormRequest(Request.Method.POST, url + "/upload_tokens", params,
                        mDocumentManager.createHeaders(), future, future), future);
                // The uuid is stored and saved at once, so a later retry skips the token request
                // and only sends the pages again, starting from the first.
                doc.setUuid(DocumentManager.GSON.fromJson(token, JsonObject.class).get("uuid").getAsString());
                doc.saveJson();
            }
            for (int i = 0; i < pageCount; i++) {
                DocumentPage page = doc.getPages().get(i);
                uploadPage(url + "/" + doc.getUuid() + "/pages/" + page.getPageNumber(),
                        readFile(page.getImageSet().getImagePath()));
                // Integer percent of pages done; with 3 pages the watcher hears 33, 66 and 100.
                notifyProgress(doc, new DocumentStatus(doc, DocumentStatus.Status.UPLOADING,
                        (i + 1) * 100 / pageCount, pageCount));
            }
        } catch (Exception e) {
            // Restores the interrupt flag that the throw cleared, so uploadAll sees it and stops.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOG.error("DOCUMENT-UPLOAD - Upload failed, document stays queued: " + doc, e);
            notifyProgress(doc, new DocumentStatus(doc, DocumentStatus.Status.FAILED, 0, pageCount));
            return false;
        }
        LOG.info("DOCUMENT-UPLOAD - Uploaded " + doc);
        // Reached only after the token and every page have been accepted. A failure anywhere above
        // leaves the document in storage for the next pass.
        mDocumentManager.delete(doc);
        UploadWatcher watcher = mWatcher;
        if (watcher != null) {
            watcher.onComplete(doc);
        }
        return true;
    }

    protected void uploadPage(String url, final byte[] jpeg) throws Exception {
        RequestFuture<String> future = RequestFuture.newFuture();
        final Map<String, String> headers = mDocumentManager.createHeaders();
        call(new StringRequest(Request.Method.POST, url, future, future) {
            @Override
            public String getBodyContentType() {
                return "image/jpeg";
            }

            @Override
            public byte[] getBody() {
                return jpeg;
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        }, future);
    }

    protected String call(Request<String> request, RequestFuture<String> future) throws Exception {
        // Zero retries inside Volley, so a timed-out request fails straight to the caller;
        // retrying is handled by uploadAll.
        request.setRetryPolicy(new DefaultRetryPolicy(SERVICE_TIMEOUT, 0, 1.0f));
        request.setShouldCache(false);
        future.setRequest(request);
        mRequestQueue.add(request);
        // Blocks the worker thread. A Volley error arrives as an ExecutionException and a missing
        // answer as a TimeoutException; both are caught in upload.
        return future.get(SERVICE_TIMEOUT * 2, TimeUnit.MILLISECONDS);
    }

    protected static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        // Sized from the file length. The loop keeps reading until the buffer is full or read
        // reports the end of the stream.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
                off += n;
            }
        } finally {
            in.close();
        }
        return data;
    }

    protected void notifyBegin(Document doc, DocumentStatus status) {
        UploadWatcher watcher = mWatcher;
        if (watcher != null) {
            watcher.onBegin(doc, status);
        }
    }

    protected void notifyProgress(Document doc, DocumentStatus status) {
        UploadWatcher watcher = mWatcher;
        if (watcher != null) {
            watcher.onProgress(doc, status);
        }
    }
}
