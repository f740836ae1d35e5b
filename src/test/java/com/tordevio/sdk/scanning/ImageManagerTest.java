/*
 * Checks that ImageManager.scoreImageQuality gives a 64×64 black-and-white noise bitmap a higher
 * score than a box-blurred copy of it.
 */
package com.tordevio.sdk.scanning;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Random;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageManagerTest {

    @Test
    public void sharpImageScoresHigherThanItsBlurredCopy() {
        int size = 64;
        int[] sharp = new int[size * size];
        // A fixed seed makes the same noise on every run, so the comparison is repeatable.
        Random random = new Random(1);
        for (int i = 0; i < sharp.length; i++) {
            sharp[i] = random.nextBoolean() ? 0xff000000 : 0xffffffff;
        }
        // 5x5 box blur of the grey levels
        int[] blurred = new int[sharp.length];
        // Neighbours outside the image are skipped, and n counts only the pixels used: 9 at a
        // corner, 15 in the middle of an edge row, 25 inside.
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int sum = 0, n = 0;
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        int xx = x + dx, yy = y + dy;
                        if (xx >= 0 && yy >= 0 && xx < size && yy < size) {
                            // The pixels are pure black or white, so the low (blue) byte alone
                            // gives the grey level.
                            sum += sharp[yy * size + xx] & 0xff;
                            n++;
                        }
                    }
                }
                int g = sum / n;
                // The averaged grey is packed into red, green and blue with full alpha.
                blurred[y * size + x] = 0xff000000 | g << 16 | g << 8 | g;
            }
        }
        ImageManager manager = new ImageManager();
        float sharpScore = manager.scoreImageQuality(Bitmap.createBitmap(sharp, size, size, Bitmap.Config.ARGB_8888));
        float blurredScore = manager.scoreImageQuality(Bitmap.createBitmap(blurred, size, size, Bitmap.Config.ARGB_8888));
        assertTrue(sharpScore + " > " + blurredScore, sharpScore > blurredScore);
    }
}
