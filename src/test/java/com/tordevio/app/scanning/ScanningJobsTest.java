/*
 * Each test starts a StandInServer, signs in through DashboardJobsTest.signIn, and moves between
 * screens by tapping drawer entries and list rows with open, tap and find. AppStart.follow gives
 * the screen each step starts. Pages are JPEG bytes from jpeg(seed), handed straight to the
 * camera's jpegCallback or served through the content resolver. Uploads happen only when the test
 * starts a service made by bindableService; sent() then reads the documents the server stored for
 * the driver in its "scanning" seed. Every service created is destroyed in tearDown.
 */
package com.tordevio.app.scanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tordevio.app.AppStart;
import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.app.dashboard.DashboardJobsTest;
import com.tordevio.app.messaging.MessagingJobsTest;
import com.tordevio.app.documents.DocumentDetailActivity;
import com.tordevio.app.documents.DocumentListActivity;
import com.tordevio.app.rescanning.RescanRequestListActivity;
import com.tordevio.app.todo.TodoListActivity;
import com.tordevio.sdk.scanning.Document;
import com.tordevio.sdk.scanning.DocumentManager;
import com.tordevio.sdk.scanning.DocumentPage;
import com.tordevio.sdk.scanning.ImageSetFactory;
import com.tordevio.sdk.scanning.UploadService;
import com.tordevio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The scanning jobs as a signed-in driver reaches them, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanningJobsTest {
    /**
     * Replaced by a new instance halfway through the upload test; tearDown stops whichever one is
     * current.
     */
    private StandInServer mServer;
    /**
     * The screen left by signIn, from which the drawer entries are tapped.
     */
    private Activity mDashboard;
    /**
     * Every UploadService controller made by bindableService, kept until destroyServices destroys
     * and forgets them.
     */
    private final List<ServiceController<UploadService>> mServices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer();
        mServer.start();
        mDashboard = DashboardJobsTest.signIn();
        // Camera permission is granted before any scanning screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() throws Exception {
        // Services are destroyed before the server they upload to stops.
        destroyServices();
        mServer.stop();
        com.tordevio.app.AppStart.resetEventBus();
    }

    @Test
    public void queuedDocumentUploadsAfterAFailureThenIsListedDetailedResentAndHidden() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // The document is built by hand from the object graph, with two pages made from seeds 1
        // and 2, and queued with DocumentManager.send before any service exists.
        Document doc = app.getObjectGraph().get(Document.class);
        doc.assignLocalUuid();
        doc.setDocTypes(new String[] {"BOL"});
        doc.setLoadNumber("1001");
        for (int i = 1; i <= 2; i++) {
            DocumentPage page = app.getObjectGraph().get(DocumentPage.class);
            page.setImageSet(new ImageSetFactory(app).fromBytes(jpeg(i)));
            page.setPageNumber(i);
            doc.getPages().add(page);
        }
        app.getObjectGraph().get(DocumentManager.class).send(Collections.singletonList(doc));

        // the server is away: the list shows the upload begun, the document stays queued
        String url = System.getProperty(StandInServer.URL_PROPERTY);
        // The URL property is read before stop and written back after it, so the app keeps aiming
        // at the stopped server's address, where nothing answers.
        mServer.stop();
        System.setProperty(StandInServer.URL_PROPERTY, url);
        // Created before the list opens so the list can bind to it.
        ServiceController<UploadService> service = bindableService();
        Activity list = open(mDashboard, "Documents");
        // startCommand(0, 1): no flags, start id 1.
        service.startCommand(0, 1);
        AppStart.settle(1500);
        // 0% shows the upload began and got no further.
        assertNotNull(find(list.getWindow().getDecorView(), "Uploading 2 pages (0%)"));
        DocumentManager documents = app.getObjectGraph().get(DocumentManager.class);
        // The failed document is still first among the remaining ones, with the same local uuid.
        assertEquals(doc.getLocalUuid(), documents.fetchRemainingDocuments(true).get(0).getLocalUuid());

        // back again: the next start of the service uploads it, the list shows it sent
        mServer = new StandInServer();
        mServer.start();
        // The first service is dropped so the next startCommand goes to a fresh one against the
        // new server.
        destroyServices();
        bindableService().startCommand(0, 1);
        AppStart.settle(2000);
        // The list is reopened to show the state after the upload.
        list = open(mDashboard, "Documents");
        assertTrue(documents.fetchRemainingDocuments(true).isEmpty());
        JsonObject sent = sent().get(0).getAsJsonObject();
        assertEquals(2, sent.getAsJsonArray("pages").size());
        // Prefix match: the row's text starts with the confirmation number the server stored for
        // the document.
        TextView confirmation = find(list.getWindow().getDecorView(), sent.get("confirmation_number").getAsString(), true);

        // the detail, with its pages
        Activity detail = tap(list, confirmation);
        // Tapping the row opens the document's detail, whose list holds one entry per page.
        assertTrue(detail instanceof DocumentDetailActivity);
        ListView pages = (ListView) detail.findViewById(android.R.id.list);
        assertEquals(2, pages.getAdapter().getCount());

        // resend to a saved recipient
        shadowOf(detail).clickMenuItem(R.id.action_send);
        // The detail's send action opens a resend screen, whose own send action sends to a saved
        // recipient and then finishes that screen.
        Activity resend = AppStart.follow(detail);
        shadowOf(resend).clickMenuItem(R.id.action_send);
        AppStart.settle(1500);
        assertTrue(resend.isFinishing());
        // The count of two in history includes the resend.
        assertEquals(2, sent.getAsJsonArray("history").size());

        // hide it
        shadowOf(detail).clickMenuItem(R.id.menu_action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(1000);
        // Confirming the delete dialog marks the stored document hidden.
        assertTrue(sent.get("hidden").getAsBoolean());
    }

    @Test
    public void rescanRequestOfALoadIsShownAndDeclinedWithAReason() throws Exception {
        // as the load's detail opens it
        Intent intent = new Intent(mDashboard, RescanRequestListActivity.class);
        // The extra key is the literal "ARG_LOAD_ID", with the load "L-1001".
        intent.putExtra("ARG_LOAD_ID", "L-1001");
        Activity list = Robolectric.buildActivity(RescanRequestListActivity.class, intent).setup().get();
        AppStart.settle(1500);
        // The request row is the one whose text begins with "1001".
        Activity detail = tap(list, find(list.getWindow().getDecorView(), "1001", true));
        assertNotNull(find(detail.getWindow().getDecorView(), "Page 2 is blurred, please scan it again."));

        detail.findViewById(R.id.button_decline).performClick();
        android.app.AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        // The second reason, at position 1, is chosen; it is stored below as decline_reason_id
        // "2".
        reasons.getListView().performItemClick(reasons.getListView().getChildAt(1), 1, 1);
        reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(1000);
        // Declining finishes the detail, and the stored request reads "declined".
        assertTrue(detail.isFinishing());
        JsonObject stored = mServer.seed("scanning").getAsJsonObject("drivers").getAsJsonObject("driver")
                .getAsJsonArray("rescan_requests").get(0).getAsJsonObject();
        assertEquals("declined", stored.get("status").getAsString());
        assertEquals("2", stored.get("decline_reason_id").getAsString());
    }

    @Test
    public void pageCapturedFromTheDrawersScanWithItsTypeIsPreviewedScoredRotatedAndSent() throws Exception {
        // the document's properties first: its type
        Activity properties = open(mDashboard, "Scan");
        ((Spinner) properties.findViewById(R.id.spinner_doc_type)).setSelection(1);
        // Type position 1 is picked on the spinner; the sent document_types at the end reads
        // ["POD"] for that choice.
        properties.findViewById(R.id.button_next).performClick();
        ImageCaptureActivity camera = (ImageCaptureActivity) AppStart.follow(properties);

        // the camera's picture
        camera.jpegCallback.onPictureTaken(jpeg(1), null);
        // The camera's picture goes straight to preview, where it is scored.
        ImagePreviewActivity preview = (ImagePreviewActivity) AppStart.follow(camera);
        AppStart.settle(1500);
        // the score is in and the dialog gone: the turned picture has no pixels here, so it counts as unreadable
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(preview.getWindow().getDecorView(), preview.getString(R.string.message_image_quality_snackbar_bad)));
        preview.onRotateClick(null); // the buttons' XML onClick
        AppStart.settle(1000);
        // One rotate click turns the image by 180 degrees.
        assertEquals(180f, preview.getFragment().getImageSet().getRotation(), 0f);
        preview.onAcceptClick(null);
        Activity pages = AppStart.follow(preview);
        assertNotNull(find(pages.getWindow().getDecorView(), "Pages (1)"));

        // The service exists before the primary action, so the screens it opens can bind to it.
        ServiceController<UploadService> service = bindableService();
        pages.findViewById(R.id.action_primary).performClick();
        Activity documents = AppStart.follow(pages);
        assertTrue(documents instanceof DocumentListActivity);
        List<Document> queued = ((Application) RuntimeEnvironment.getApplication()).getObjectGraph()
                .get(DocumentManager.class).fetchRemainingDocuments(true);
        // One document with one page is queued but not yet sent, which the list shows as waiting.
        assertEquals(1, queued.size());
        assertEquals(1, queued.get(0).getPages().size());
        assertNotNull(find(documents.getWindow().getDecorView(), "Waiting to upload"));

        service.startCommand(0, 1);
        AppStart.settle(2000);
        JsonObject sent = sent().get(0).getAsJsonObject();
        assertEquals("[\"POD\"]", sent.get("document_types").toString());
        assertTrue(sent.get("ready").getAsBoolean());
    }

    @Test
    public void pageImportedFromTheGalleryForALoadIsCroppedPreviewedAndQueuedWithTheLoad() throws Exception {
        Activity loads = open(mDashboard, "Loads");
        loads.findViewById(R.id.button_scan_docs).performClick(); // the load row's XML onClick
        ImageCaptureActivity camera = (ImageCaptureActivity) AppStart.follow(loads);

        // a picture picked in the gallery
        camera.findViewById(R.id.button_import).performClick();
        // The import button started the gallery picker; its intent is kept to be answered below.
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves the jpeg(2) bytes for the picked URI.
        shadowOf(camera.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(2)));
        // Answers the picker with RESULT_OK and the picked URI, as the gallery would.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ImagePreviewActivity preview = (ImagePreviewActivity) AppStart.follow(camera);

        // cropped: the top left corner dragged inwards
        preview.findViewById(R.id.button_crop).performClick();
        Activity crop = AppStart.follow(preview);
        View image = crop.findViewById(R.id.image_page);
        // A single ACTION_DOWN at a quarter of the view's width and height; for a 400 by 400 view
        // that is (100, 100). The queued page's first crop bound must then be above zero.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, image.getWidth() / 4f, image.getHeight() / 4f, 0));
        crop.findViewById(R.id.button_done).performClick();
        // Done finishes the crop screen and returns to the preview.
        assertTrue(crop.isFinishing());
        preview.onAcceptClick(null);
        Activity pages = AppStart.follow(preview);
        // The page list shows the load number, taken from the load the scan began on.
        assertNotNull(find(pages.getWindow().getDecorView(), "1001"));
        pages.findViewById(R.id.button_add_page).performClick();
        // A second page from seed 3, so its bytes differ from the first page's.
        pages = scanPage(pages, 3);
        assertNotNull(find(pages.getWindow().getDecorView(), "Pages (2)"));

        // the page's preview, from the list
        PagePreviewActivity page = (PagePreviewActivity) tap(pages, find(pages.getWindow().getDecorView(), "1"));
        // The page preview opened from the list must show the same image file as page one of the
        // current document.
        Application app = (Application) RuntimeEnvironment.getApplication();
        Document current = app.getCurrentDocument();
        assertEquals(current.getPages().get(0).getImageSet().getImagePath(), page.getFragment().getImageSet().getImagePath());

        ServiceController<UploadService> service = bindableService();
        pages.findViewById(R.id.action_primary).performClick();
        AppStart.follow(pages);
        // The queued document carries both the load number and the load reference.
        Document queued = app.getObjectGraph().get(DocumentManager.class).fetchRemainingDocuments(true).get(0);
        assertEquals("1001", queued.getLoadNumber());
        assertEquals("L-1001", queued.getLoadReference());
        assertTrue(queued.getPages().get(0).getCropBounds()[0] > 0);

        // sent with the load, and no type
        service.startCommand(0, 1);
        AppStart.settle(2000);
        JsonObject sent = sent().get(0).getAsJsonObject();
        assertEquals("L-1001", sent.get("load_reference").getAsString());
        // Both pages are counted on the server.
        assertEquals(2, sent.get("number_of_pages").getAsInt());
        assertTrue(sent.get("ready").getAsBoolean());
    }

    @Test
    public void batchOfTwoDocumentsIsScannedAndSentInOneFlow() throws Exception {
        // the drawer's batch scan: its metadata form, then each next document copies the load number and the type
        Activity properties = open(mDashboard, "Scan Load Papers");
        // Lets the metadata form finish loading before its first EditText takes the load number.
        AppStart.settle(1000);
        MessagingJobsTest.findEditText(properties.getWindow().getDecorView()).setText("1001");
        properties.findViewById(R.id.button_next).performClick();
        // The service exists before the loop, so each page list can bind to it.
        ServiceController<UploadService> service = bindableService();
        // pages starts as properties only so that it holds a value before the loop replaces it.
        Activity pages = properties;
        for (int i = 1; i <= 2; i++) {
            // In round one properties is the screen from the drawer; in round two it is the
            // rebuilt one, which starts the camera after receiving the "scan another" answer.
            ImageCaptureActivity camera = (ImageCaptureActivity) AppStart.follow(properties);
            camera.jpegCallback.onPictureTaken(jpeg(i), null);
            ((ImagePreviewActivity) AppStart.follow(camera)).onAcceptClick(null);
            // after the first page the properties screen opens the page list again, for the batch's result
            Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(DocumentPropertiesActivity.class.getName(), restart.getComponent().getClassName());
            // The restart intent is rebuilt into a fresh DocumentPropertiesActivity, as Android
            // would start it.
            properties = Robolectric.buildActivity(DocumentPropertiesActivity.class, restart).setup().get();
            // The page list's for-result intent is kept so its result can be handed back at the
            // end of the round.
            Intent pageList = shadowOf(properties).peekNextStartedActivityForResult().intent;
            pages = AppStart.follow(properties);
            pages.findViewById(R.id.action_primary).performClick();
            android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Scan another paper of this load?", shadowOf(prompt).getMessage().toString());
            // Yes to another paper in round one, no in round two.
            prompt.getButton(i == 1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            AppStart.settle(500);
            // Hands the page list's result code and intent back to the properties screen.
            shadowOf(properties).receiveResult(pageList, shadowOf(pages).getResultCode(), shadowOf(pages).getResultIntent());
        }
        assertTrue(properties.isFinishing());
        assertTrue(AppStart.follow(pages) instanceof DocumentListActivity);

        service.startCommand(0, 1);
        AppStart.settle(2500);
        // Both documents carry "1001" and ["BOL"], though no type was picked in this flow.
        assertEquals(2, sent().size());
        for (JsonElement doc : sent()) {
            assertEquals("1001", doc.getAsJsonObject().get("load_number").getAsString());
            assertEquals("[\"BOL\"]", doc.getAsJsonObject().get("document_types").toString());
            assertTrue(doc.getAsJsonObject().get("ready").getAsBoolean());
        }
    }

    @Test
    public void rescanRequestOfALoadIsScannedAndCompleted() throws Exception {
        Activity loads = open(mDashboard, "Loads");
        // The load row's rescan button opens the load's rescan requests.
        loads.findViewById(R.id.button_rescan_docs).performClick();
        Activity requests = AppStart.follow(loads);
        AppStart.settle(1500);
        Activity detail = tap(requests, find(requests.getWindow().getDecorView(), "1001", true));
        detail.findViewById(R.id.button_rescan).performClick();
        ServiceController<UploadService> service = bindableService();
        // The rescan is answered with a page from seed 2.
        Activity pages = scanPage(detail, 2);
        pages.findViewById(R.id.action_primary).performClick();
        assertTrue(AppStart.follow(pages) instanceof DocumentListActivity);

        service.startCommand(0, 1);
        AppStart.settle(2000);
        JsonObject sent = sent().get(0).getAsJsonObject();
        // The sent document names request 7, and the stored request turns to "completed".
        assertEquals("7", sent.get("rescan_request_id").getAsString());
        assertEquals("1001", sent.get("load_number").getAsString());
        assertEquals("completed", mServer.seed("scanning").getAsJsonObject("drivers").getAsJsonObject("driver")
                .getAsJsonArray("rescan_requests").get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void scanTodoIsCompletedByTheDocumentItScans() throws Exception {
        Activity todos = Robolectric.buildActivity(TodoListActivity.class).setup().get();
        AppStart.settle(1500);
        DashboardJobsTest.findText(todos.findViewById(R.id.todo_list), "Scan").performClick();
        ImageCaptureActivity camera = (ImageCaptureActivity) AppStart.follow(AppStart.follow(todos));
        camera.jpegCallback.onPictureTaken(jpeg(1), null);
        ((ImagePreviewActivity) AppStart.follow(camera)).onAcceptClick(null);
        // after the first page the todo list opens the page list again, for the result that completes the todo
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        todos = Robolectric.buildActivity(TodoListActivity.class, restart).setup().get();
        // The page list's for-result intent is kept to deliver its result back later.
        Intent scan = shadowOf(todos).peekNextStartedActivityForResult().intent;
        Activity pages = AppStart.follow(todos);
        assertNotNull(find(pages.getWindow().getDecorView(), "Pages (1)"));
        // The controller is not kept here; it is still registered for binding and for teardown.
        bindableService();
        pages.findViewById(R.id.action_primary).performClick();
        assertEquals("todo-1", ((Application) RuntimeEnvironment.getApplication()).getObjectGraph()
                .get(DocumentManager.class).fetchRemainingDocuments(true).get(0).getTodoHandle());
        shadowOf(todos).receiveResult(scan, shadowOf(pages).getResultCode(), shadowOf(pages).getResultIntent());
        assertTrue(AppStart.follow(todos) instanceof DocumentListActivity);
        AppStart.settle(1500);
        String shown = DashboardJobsTest.shown(todos.findViewById(R.id.todo_list));
        assertTrue(shown, shown.contains("Pending")); // the scan todo, completed
    }

    /** Takes a picture with the camera that the screen opened and accepts it: answers the page list. */
    private static Activity scanPage(Activity screen, int seed) throws Exception {
        // Follows the screen to its camera, takes the seeded picture, accepts it and returns the
        // page list that acceptance opens.
        ImageCaptureActivity camera = (ImageCaptureActivity) AppStart.follow(screen);
        camera.jpegCallback.onPictureTaken(jpeg(seed), null);
        ImagePreviewActivity preview = (ImagePreviewActivity) AppStart.follow(camera);
        preview.onAcceptClick(null);
        return AppStart.follow(preview);
    }

    /** The documents that reached the stand-in. */
    private JsonArray sent() {
        // The driver's documents array under the "scanning" seed; get(0) is the first upload.
        return mServer.seed("scanning").getAsJsonObject("drivers").getAsJsonObject("driver").getAsJsonArray("documents");
    }

    private void destroyServices() {
        for (ServiceController<UploadService> service : mServices) {
            // Destroys every controller made so far, then empties the list so none is destroyed
            // twice.
            service.destroy();
        }
        mServices.clear();
    }

    /** Creates the UploadService, as Android does for the app's start of it, and lets screens bind to it. */
    private ServiceController<UploadService> bindableService() {
        // create() runs the service's onCreate; nothing is started until a test calls
        // startCommand.
        ServiceController<UploadService> controller = Robolectric.buildService(UploadService.class).create();
        mServices.add(controller);
        // From now on bindService for this component gets the binder from onBind(null); a later
        // call points it at the newest service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), UploadService.class), controller.get().onBind(null));
        return controller;
    }

    /** Taps the drawer item with the label, answers the screen it opens. */
    private static Activity open(Activity screen, String label) throws Exception {
        // Exact label match, then the tap on its row.
        return tap(screen, find(screen.getWindow().getDecorView(), label));
    }

    /** Taps the list row that holds the view, answers the screen it opens. */
    private static Activity tap(Activity screen, View view) throws Exception {
        View row = view;
        // Climbs parents until one is a ListView, so the view passed in must sit inside a list
        // row.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // Clicks with the row's position and id as a user tap would, then follows to the screen
        // that opens.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return AppStart.follow(screen);
    }

    private static TextView find(View view, String text) {
        return find(view, text, false);
    }

    private static TextView find(View view, String text, boolean prefix) {
        // Matches exact text through contentEquals, or a prefix when asked. The search is
        // depth-first with parents before children, returns the first match and gives null when
        // nothing matches.
        if (view instanceof TextView && (prefix ? ((TextView) view).getText().toString().startsWith(text)
                : text.contentEquals(((TextView) view).getText()))) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A page as the camera hands it over: JPEG bytes of a printed sheet (black stripes on white). */
    static byte[] jpeg(int seed) throws Exception {
        // Worked example for seed 1: columns 0 to 4 are dark, 5 to 9 light and so on, in 5-pixel
        // bands, but only in rows whose y mod 20 is under 12. Rows 12 to 19 of every 20 stay
        // light. Each seed gives a different band width.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                image.setRGB(x, y, (x / (4 + seed)) % 2 == 0 && y % 20 < 12 ? 0x101010 : 0xf0f0f0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG is lossy, so the decoded page holds colours near these values, not exactly them.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
