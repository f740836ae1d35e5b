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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.tordevio.app.AppStart;
import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.app.dashboard.DashboardJobsTest;
import com.tordevio.app.documents.DocumentDetailActivity;
import com.tordevio.app.documents.DocumentListActivity;
import com.tordevio.app.rescanning.RescanRequestListActivity;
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
    private StandInServer mServer;
    private Activity mDashboard;
    private final List<ServiceController<UploadService>> mServices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer();
        mServer.start();
        mDashboard = DashboardJobsTest.signIn();
    }

    @After
    public void tearDown() throws Exception {
        destroyServices();
        if (DashboardJobsTest.sDetector != null) {
            DashboardJobsTest.sDetector.reset();
            DashboardJobsTest.sDetector = null;
        }
        mServer.stop();
        com.tordevio.app.AppStart.resetEventBus();
    }

    @Test
    public void queuedDocumentUploadsAfterAFailureThenIsListedDetailedResentAndHidden() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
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
        mServer.stop();
        System.setProperty(StandInServer.URL_PROPERTY, url);
        ServiceController<UploadService> service = bindableService();
        Activity list = open(mDashboard, "Documents");
        service.startCommand(0, 1);
        AppStart.settle(1500);
        assertNotNull(find(list.getWindow().getDecorView(), "Uploading 2 pages (0%)"));
        DocumentManager documents = app.getObjectGraph().get(DocumentManager.class);
        assertEquals(doc.getLocalUuid(), documents.fetchRemainingDocuments(true).get(0).getLocalUuid());

        // back again: the next start of the service uploads it, the list shows it sent
        mServer = new StandInServer();
        mServer.start();
        destroyServices();
        bindableService().startCommand(0, 1);
        AppStart.settle(2000);
        list = open(mDashboard, "Documents");
        assertTrue(documents.fetchRemainingDocuments(true).isEmpty());
        JsonObject sent = mServer.seed("scanning").getAsJsonObject("drivers").getAsJsonObject("driver")
                .getAsJsonArray("documents").get(0).getAsJsonObject();
        assertEquals(2, sent.getAsJsonArray("pages").size());
        TextView confirmation = find(list.getWindow().getDecorView(), sent.get("confirmation_number").getAsString(), true);

        // the detail, with its pages
        Activity detail = tap(list, confirmation);
        assertTrue(detail instanceof DocumentDetailActivity);
        ListView pages = (ListView) detail.findViewById(android.R.id.list);
        assertEquals(2, pages.getAdapter().getCount());

        // resend to a saved recipient
        shadowOf(detail).clickMenuItem(R.id.action_send);
        Activity resend = AppStart.follow(detail);
        shadowOf(resend).clickMenuItem(R.id.action_send);
        AppStart.settle(1500);
        assertTrue(resend.isFinishing());
        assertEquals(2, sent.getAsJsonArray("history").size());

        // hide it
        shadowOf(detail).clickMenuItem(R.id.menu_action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(1000);
        assertTrue(sent.get("hidden").getAsBoolean());
    }

    @Test
    public void rescanRequestOfALoadIsShownAndDeclinedWithAReason() throws Exception {
        // as the load's detail opens it
        Intent intent = new Intent(mDashboard, RescanRequestListActivity.class);
        intent.putExtra("ARG_LOAD_ID", "L-1001");
        Activity list = Robolectric.buildActivity(RescanRequestListActivity.class, intent).setup().get();
        AppStart.settle(1500);
        Activity detail = tap(list, find(list.getWindow().getDecorView(), "1001", true));
        assertNotNull(find(detail.getWindow().getDecorView(), "Page 2 is blurred, please scan it again."));

        detail.findViewById(R.id.button_decline).performClick();
        android.app.AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        reasons.getListView().performItemClick(reasons.getListView().getChildAt(1), 1, 1);
        reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(1000);
        assertTrue(detail.isFinishing());
        JsonObject stored = mServer.seed("scanning").getAsJsonObject("drivers").getAsJsonObject("driver")
                .getAsJsonArray("rescan_requests").get(0).getAsJsonObject();
        assertEquals("declined", stored.get("status").getAsString());
        assertEquals("2", stored.get("decline_reason_id").getAsString());
    }

    @Test
    public void pageCapturedFromTheDrawersScanIsPreviewedScoredRotatedAndQueued() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity pages = open(mDashboard, "Scan");
        assertNotNull(find(pages.getWindow().getDecorView(), "Pages (0)"));
        pages.findViewById(R.id.button_add_page).performClick();
        ImageCaptureActivity camera = (ImageCaptureActivity) AppStart.follow(pages);

        // the camera's picture
        camera.jpegCallback.onPictureTaken(jpeg(1), null);
        ImagePreviewActivity preview = (ImagePreviewActivity) AppStart.follow(camera);
        AppStart.settle(1500);
        // the score is in and the dialog gone: the turned picture has no pixels here, so it counts as unreadable
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(preview.getWindow().getDecorView(), preview.getString(R.string.message_image_quality_snackbar_bad)));
        preview.onRotateClick(null); // the buttons' XML onClick
        AppStart.settle(1000);
        assertEquals(180f, preview.getFragment().getImageSet().getRotation(), 0f);
        preview.onAcceptClick(null);
        pages = AppStart.follow(preview);
        assertNotNull(find(pages.getWindow().getDecorView(), "Pages (1)"));

        bindableService();
        pages.findViewById(R.id.action_primary).performClick();
        Activity documents = AppStart.follow(pages);
        assertTrue(documents instanceof DocumentListActivity);
        List<Document> queued = ((Application) RuntimeEnvironment.getApplication()).getObjectGraph()
                .get(DocumentManager.class).fetchRemainingDocuments(true);
        assertEquals(1, queued.size());
        assertEquals(1, queued.get(0).getPages().size());
        assertNotNull(find(documents.getWindow().getDecorView(), "Waiting to upload"));
    }

    private void destroyServices() {
        for (ServiceController<UploadService> service : mServices) {
            service.destroy();
        }
        mServices.clear();
    }

    /** Creates the UploadService, as Android does for the app's start of it, and lets screens bind to it. */
    private ServiceController<UploadService> bindableService() {
        ServiceController<UploadService> controller = Robolectric.buildService(UploadService.class).create();
        mServices.add(controller);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), UploadService.class), controller.get().onBind(null));
        return controller;
    }

    /** Taps the drawer item with the label, answers the screen it opens. */
    private static Activity open(Activity screen, String label) throws Exception {
        return tap(screen, find(screen.getWindow().getDecorView(), label));
    }

    /** Taps the list row that holds the view, answers the screen it opens. */
    private static Activity tap(Activity screen, View view) throws Exception {
        View row = view;
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return AppStart.follow(screen);
    }

    private static TextView find(View view, String text) {
        return find(view, text, false);
    }

    private static TextView find(View view, String text, boolean prefix) {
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
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                image.setRGB(x, y, (x / (4 + seed)) % 2 == 0 && y % 20 < 12 ? 0x101010 : 0xf0f0f0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
