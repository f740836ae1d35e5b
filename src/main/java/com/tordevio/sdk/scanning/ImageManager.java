/*
 * Loads, downsamples, rotates, copies and saves bitmaps for the scanning code, and exposes two
 * native image-quality scores from the libraries loaded in the static block. Decoding uses two
 * passes: a bounds-only decode fills outWidth and outHeight, calculateInSampleSize turns them into
 * a sampling factor, and a second decode applies it. getBitmap builds on decodeFile(String, int,
 * int) and rotateBitmap, and falls back to a preview image when memory runs out. rotateImage
 * rewrites a file in place through rotateBitmap and saveBitmap.
 */
package com.tordevio.sdk.scanning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class ImageManager { 
	static {
		// Both libraries are loaded in this order when the class is first initialized, before any
		// native method can run; if either fails to load, class initialization throws.
		System.loadLibrary("opencv_java3");
		System.loadLibrary("image-score");
	}
	
	public native float scoreImageQualityFromPath(String filepath);
	public native float scoreImageQuality(Bitmap bitmap);

	
	/**
	 * Only angles above .001 do anything, so zero and negative angles leave the file untouched;
	 * otherwise the full-size image is decoded without sampling and the file is overwritten as
	 * JPEG at quality 60.
	 */
	public static void rotateImage(String filepath, float degrees) throws IOException {
		if (degrees > .001) {
			System.gc();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			Bitmap image = BitmapFactory.decodeFile(filepath, options);
			Bitmap rotated = rotateBitmap(image, degrees);
			// The original's pixels are freed before compression so both full-size bitmaps are not
			// held during the save.
			image.recycle();
			saveBitmap(rotated, filepath);
			rotated.recycle();
			System.gc();
		}
		
	}
	
	/**
	 * The source gets a new filtered copy of the rotated size and is left intact.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float degrees) {
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		// With filtering on, the output takes the bounding box of the rotated image; for example,
		// 400x300 rotated by 90 degrees gives 300x400.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
	
	/**
	 * An immutable source is recycled and replaced, so callers must use the returned bitmap; a
	 * mutable source comes back as the same object.
	 */
	public static Bitmap ensureMutable(Bitmap source, Context context) throws IOException {
		if (!source.isMutable()) {
			Bitmap result = null;
			File cache = null;
			RandomAccessFile backingfile = null;
			FileChannel channel = null;
			// Copy the pixels through a memory-mapped temp file into a new mutable bitmap
			try {
				cache = File.createTempFile("tempBitmap", "tmp", context.getCacheDir());
				backingfile = new RandomAccessFile(cache, "rw");
				
				int width = source.getWidth();
				int height = source.getHeight();
				Bitmap.Config config = source.getConfig();
				channel = backingfile.getChannel();
				// The mapped size assumes 4 bytes per pixel; a 1000x800 bitmap maps 3,200,000
				// bytes.
				MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, source.getWidth() * source.getHeight() * 4);
				source.copyPixelsToBuffer(buffer);
				// The source is recycled once its pixels are in the buffer, so the caller's
				// reference is unusable after this call.
				source.recycle();
				result = Bitmap.createBitmap(width, height, config);
				((Buffer) buffer).position(0);
				result.copyPixelsFromBuffer(buffer);
			} finally {
				if (channel != null) {
					channel.close();
				}
				if (backingfile != null) {
					backingfile.close();
				}
				if (cache != null) {
					if (cache.exists()) {
						cache.delete();
					}
				}
			}
			return result;
		} else {
			return source;
		}
	}
	
	public static Rect getImageRect(String filepath) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, options);
		// On a file that cannot be decoded, BitmapFactory sets outWidth and outHeight to -1, so
		// the rect carries those values.
		return new Rect(0, 0, options.outWidth, options.outHeight);
	}
	
	public static void saveBitmap(Bitmap source, String filepath) throws IOException {
		saveBitmap(source, filepath, 60);
	}
	
	public static void saveBitmap(Bitmap source, String filepath, int quality) throws IOException {
		File imageFile = new File(filepath);
		FileOutputStream fout = new FileOutputStream(imageFile);
		try {
		    source.compress(Bitmap.CompressFormat.JPEG, quality, fout);
		    fout.flush();
		} finally {
		    fout.close();
		}
	}
	
    /**
     * The Integer sizes are unboxed for calculateInSampleSize, so a null size throws
     * NullPointerException.
     */
    public static Bitmap decodeByteArray(byte[] data, Integer reqWidth, Integer reqHeight) {
        // First check just the size of the image so we can scale it properly.
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
        int inSampleSize = calculateInSampleSize(decodeOptions, reqWidth, reqHeight);
        // Now really decode the image with the scale calculated.
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = inSampleSize;
        decodeOptions.inPurgeable = true;
        // Returns null when the bytes cannot be decoded; the log line below runs only on success.
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions); 
        if (image != null) {
            Log.v("eleos-mobile-sdk.scan","Decoded a byte array using scale " + inSampleSize + " is now: " + image.getWidth() + "x" + image.getHeight());
        }
        return image;
    }
	

    /**
     * The file is opened twice because the first decode consumes the stream; any IOException is
     * swallowed and null is returned.
     */
    public static Bitmap decodeFile(File file, Integer reqWidth, Integer reqHeight) {
        Bitmap bm = null;
        try {
            // First check just the size of the image so we can scale it properly.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
            int inSampleSize = calculateInSampleSize(o, reqWidth, reqHeight);
            // Now really decode the image with the scale calculated.
            o = new BitmapFactory.Options();
            o.inSampleSize = inSampleSize;
            fis = new FileInputStream(file);
            bm = BitmapFactory.decodeStream(fis, null, o);
            fis.close();
        } catch (IOException e) {
        	// Don't care...  just return bm as null.
        }
        return bm;
    }
    
    /**
     * Example: a 4000x3000 image requested at 1080x1920 gives height ratio round(1.56)=2 and width
     * ratio round(3.70)=4, so 4, about 1000x750. Ratios round to nearest, so 1.4 gives 1 and the
     * result can exceed the request; the decoder may also round the factor down to a power of two.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            
            // Choose the larger ratio as inSampleSize value, so that both dimensions of the final image
            // are roughly within the requested height and width.
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

	public static Bitmap getBitmap(Context context, ImageSet imgSet) {

    	return getBitmap(context, imgSet, 1);
	
	}
	public static Bitmap getBitmap(Context context, ImageSet imgSet,int scale ) {
		// Screen pixel sizes are the decode target; the full image uses them times scale, the
		// preview uses them unscaled.
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
    	Bitmap image = null;
    	Bitmap originalImage = null;
    	int retryCount = 0;
    	
			
			// retryCount goes 0 through 10 on entry, so at most 11 attempts are made.
			while(image == null && retryCount <= 10) {

				retryCount++;
				Log.v("eleos-mobile-sdk.scan","Try #" + retryCount + " to load " + imgSet.getImagePath());
				try {
					originalImage = ImageManager.decodeFile(imgSet.getImagePath(), screenWidth*scale, screenHeight*scale);
					if (originalImage == null)  {
						// A null decode is treated like running out of memory so control moves to
						// the preview fallback.
						throw new OutOfMemoryError("ohcrap");
					} else {
						image = ImageManager.rotateBitmap(originalImage, imgSet.getRotation());
					}					
    			} catch(OutOfMemoryError e) {
    				try {
						Log.v("eleos-mobile-sdk.scan","Falling back while loading image due to memory constraints.");	
						// Frees a full-size decode whose rotation ran out of memory before loading
						// the preview.
						if (originalImage != null) {
							originalImage.recycle();
						}
	    				originalImage = ImageManager.decodeFile(imgSet.getPreviewPath(), screenWidth, screenHeight);
	
						if (originalImage == null) {
	    					throw new OutOfMemoryError("bummer");
	    				} else {
	    					
	    					image = ImageManager.rotateBitmap(originalImage, imgSet.getRotation());
	    				}
    				} catch(OutOfMemoryError e2) {
						// When both the full image and preview fail, the loop waits half a second
						// and then starts again from the full image.
						Log.v("eleos-mobile-sdk.scan","WAIT FOR THE GARBAGE COLLECTION...");
    					
    					try {
    						Thread.sleep(500);
    					} catch (Exception ex) {
    						
    					}
    				}	
    			}

			}

		
		if (image == null) {
			// Reached only after all 11 attempts failed to produce a rotated bitmap.
			throw new OutOfMemoryError("Exceeded retry count loading image.");
		}
		return image;
	}
	
	/**
	 * One options object serves both passes: inJustDecodeBounds is cleared after the sample size
	 * is set, and inPurgeable stays on for the real decode. Returns null when the file cannot be
	 * decoded.
	 */
	public static Bitmap decodeFile(String imagePath, int reqWidth, int reqHeight) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		o.inPurgeable = true;
		BitmapFactory.decodeFile(imagePath, o);
		o.inSampleSize = calculateInSampleSize(o, reqWidth, reqHeight);
		Log.v("eleos-mobile-sdk.scan","Decoding " + imagePath + " to " + reqWidth + "x" + reqHeight);
		o.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeFile(imagePath, o);
		if (b != null) {
			Log.v("eleos-mobile-sdk.scan","Actual decode " + imagePath + " to " + b.getWidth() + "x" + b.getHeight());
		}
		return b;
	}
		
}
