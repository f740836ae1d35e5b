/*
 * Runs UploadService against a StandInServer on a document that DocumentManager.send has queued
 * with two small page files. It then checks either the server's document list or the local queue.
 * A Watcher follows the upload through the service's callbacks and releases its latch on
 * completion or on a FAILED progress status. The test waits on that latch while
 * ScanningTestApp.await pumps the main looper.
 */
package com.tordevio.sdk.scanning;

import com.tordevio.sdk.scanning.event.DocumentListChangedEvent;
import com.tordevio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = ScanningTestApp.class)
public class UploadServiceTest {
    private StandInServer mServer;
    private ScanningTestApp mApp;
    private DocumentManager mDocumentManager;
    private ServiceController<UploadService> mService;

    public static class Watcher implements UploadService.UploadWatcher {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Holds the last status seen: DONE after onComplete, otherwise the status of the last
         * progress call.
         */
        DocumentStatus.Status last;

        @Override
        public void onBegin(Document document, DocumentStatus status) {
        }

        @Override
        public void onProgress(Document document, DocumentStatus status) {
            last = status.getStatus();
            // A FAILED status releases the wait; without this, a refused upload would keep the
            // test waiting until the 20-second timeout.
            if (last == DocumentStatus.Status.FAILED) {
                done.countDown();
            }
        }

        @Override
        public void onComplete(Document document) {
            last = DocumentStatus.Status.DONE;
            done.countDown();
        }
    }

    public static class Listener {
        /**
         * Counted down by the first DocumentListChangedEvent; documents keeps that event's list.
         */
        final CountDownLatch received = new CountDownLatch(1);
        List<SentDocumentResponse.SentDocument> documents;

        public void onEvent(DocumentListChangedEvent event) {
            documents = event.getDocuments();
            received.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer();
        mServer.start();
        mApp = (ScanningTestApp) RuntimeEnvironment.getApplication();
        mDocumentManager = mApp.getObjectGraph().get(DocumentManager.class);
    }

    @After
    public void tearDown() throws Exception {
        // mService is set only by runService, so tests that never start the service skip the
        // destroy.
        if (mService != null) {
            mService.destroy();
        }
        mServer.stop();
        com.tordevio.app.AppStart.resetEventBus();
    }

    private Document queue(String... docTypes) throws Exception {
        Document doc = mApp.getObjectGraph().get(Document.class);
        doc.assignLocalUuid();
        // Each page file gets three bytes, the last being its page index, so the two files differ.
        // The files are written before send is called.
        doc.setDocTypes(docTypes);
        for (int i = 1; i <= 2; i++) {
            File file = new File(mApp.getFilesDir(), "page" + i + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            out.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) i});
            out.close();
            doc.getPages().add(DocumentTest.page(i, file.getPath()));
        }
        mDocumentManager.send(Collections.singletonList(doc));
        return doc;
    }

    private Watcher runService() throws Exception {
        // The controller is kept in mService so that tearDown can destroy the service.
        mService = Robolectric.buildService(UploadService.class).create();
        UploadService service = mService.get();
        Watcher watcher = new Watcher();
        // The watcher is set before onStartCommand, so it sees the upload from its start.
        service.setWatcher(watcher);
        // onStartCommand is called directly with no intent and start id 1.
        service.onStartCommand(null, 0, 1);
        ScanningTestApp.await(watcher.done);
        return watcher;
    }

    @Test
    public void uploadedDocumentIsListedWithItsPageCount() throws Exception {
        queue("BOL");
        assertEquals(DocumentStatus.Status.DONE, runService().last);
        // After a DONE upload, fetchRemainingDocuments(false) returns nothing.
        assertTrue(mDocumentManager.fetchRemainingDocuments(false).isEmpty());

        Listener listener = new Listener();
        mApp.mEventBus.register(listener);
        // The listener is registered before fetchDocuments, so the DocumentListChangedEvent it
        // posts is caught.
        mDocumentManager.fetchDocuments(null);
        ScanningTestApp.await(listener.received);
        assertEquals(1, listener.documents.size());
        // The server lists the upload with both queued pages and its BOL type.
        assertEquals(2, listener.documents.get(0).getNumberOfPages());
        assertTrue(listener.documents.get(0).isReady());
        assertEquals("BOL", listener.documents.get(0).getDocumentTypeString());
    }

    @Test
    public void refusedUploadStaysQueued() throws Exception {
        // the server no longer takes the driver's token: it refuses the upload token
        mServer.seed("auth").getAsJsonArray("accounts").get(0).getAsJsonObject().addProperty("token", "renewed");
        Document doc = queue("BOL");
        assertEquals(DocumentStatus.Status.FAILED, runService().last);
        // The refused document is still returned by fetchRemainingDocuments(true), under the same
        // local uuid as before.
        List<Document> queued = mDocumentManager.fetchRemainingDocuments(true);
        assertEquals(1, queued.size());
        assertEquals(doc.getLocalUuid(), queued.get(0).getLocalUuid());
    }
}
