/*
 * Checks that a Document saved through the scanning graph reads back as a new instance with its
 * load number, uuid and page images in order. It also checks that movePageUp can find a page from
 * an equal but separate object, and that it renumbers the pages.
 */
package com.tordevio.sdk.scanning;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = ScanningTestApp.class)
public class DocumentTest {

    @org.junit.After
    public void tearDown() throws Exception {
        com.tordevio.app.AppStart.resetEventBus();
    }

    /**
     * Builds a page whose preview path is the image path plus .preview. UploadServiceTest uses it
     * too.
     */
    static DocumentPage page(int number, String path) {
        DocumentPage page = new DocumentPage();
        page.setPageNumber(number);
        page.setImageSet(new ImageSet(path, path + ".preview"));
        return page;
    }

    @Test
    public void savedDocumentReadsBackWithItsPagesInOrder() {
        ScanningTestApp app = (ScanningTestApp) RuntimeEnvironment.getApplication();
        Document doc = app.getObjectGraph().get(Document.class);
        doc.assignLocalUuid();
        doc.setLoadNumber("1001");
        doc.getPages().add(page(1, "/scans/a.jpg"));
        doc.getPages().add(page(2, "/scans/b.jpg"));
        doc.save();

        Document stored = doc.refind();
        // refind must return a separate object, so the assertions below read stored values and not
        // the saved instance.
        assertNotSame(doc, stored);
        assertEquals("1001", stored.getLoadNumber());
        assertEquals(doc.getLocalUuid(), stored.getLocalUuid());
        assertEquals("/scans/a.jpg", stored.getPages().get(0).getImageSet().getImagePath());
        assertEquals("/scans/b.jpg", stored.getPages().get(1).getImageSet().getImagePath());

        // a page that came through a Parcel is found by its number; both pages are renumbered
        assertTrue(doc.movePageUp(page(2, "/scans/b.jpg")));
        stored = doc.refind();
        assertEquals("/scans/b.jpg", stored.getPages().get(0).getImageSet().getImagePath());
        // After the move, the pages are numbered 1 and 2 again in their new order: b.jpg is page 1
        // and a.jpg is page 2.
        assertEquals(Integer.valueOf(1), stored.getPages().get(0).getPageNumber());
        assertEquals(Integer.valueOf(2), stored.getPages().get(1).getPageNumber());
    }
}
