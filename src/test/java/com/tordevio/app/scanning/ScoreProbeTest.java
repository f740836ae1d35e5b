package com.tordevio.app.scanning;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.tordevio.sdk.scanning.ImageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScoreProbeTest {
    @Test
    public void probe() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.jpg");
        FileOutputStream o = new FileOutputStream(f); o.write(ScanningJobsTest.jpeg(1)); o.close();
        Bitmap b = ImageManager.decodeFile(f.getPath(), 640, 480);
        System.out.println("P decoded " + b.getWidth() + "x" + b.getHeight() + " mutable=" + b.isMutable() + " " + b.getConfig());
        try { int[] px = new int[b.getWidth()*b.getHeight()]; b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight()); System.out.println("P getPixels ok " + Integer.toHexString(px[0]) + " " + Integer.toHexString(px[5])); } catch (Throwable t) { t.printStackTrace(System.out); }
        try { System.out.println("P score decoded " + new ImageManager().scoreImageQuality(b)); } catch (Throwable t) { t.printStackTrace(System.out); }
        Bitmap r = ImageManager.rotateBitmap(b, 90);
        System.out.println("P rotated " + r.getWidth() + "x" + r.getHeight());
        try { int[] px = new int[r.getWidth()*r.getHeight()]; r.getPixels(px, 0, r.getWidth(), 0, 0, r.getWidth(), r.getHeight()); System.out.println("P getPixels ok " + Integer.toHexString(px[0])); } catch (Throwable t) { t.printStackTrace(System.out); }
        try { System.out.println("P score rotated " + new ImageManager().scoreImageQuality(r)); } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
