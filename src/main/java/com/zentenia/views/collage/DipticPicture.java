package com.zentenia.views.collage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Handler;
import android.view.View;

import java.io.IOException;

/** Class DipticPicture represents raw picture, used for tiles. Allows to: </br>
-	Keep in memory pre-zoomed image bitmap </br>
-	Dynamically load and build zoom cache </br>
-	Fill and release memory used by stored bitmap data
*/
public class DipticPicture {
	/** Source picture filename. */
	public String picturePath;
	
	/** Pre-scaled picture data */ 
	Bitmap picture = null;
	
	/** Default angle */
	int defaultAngle = 0;
	/** Raw (physical) picture width, before scaling */
	int rawWidth;
	/** Raw (physical) picture height, before scaling */
	int rawHeight;
	
	/** Zooming cache, used for independent caching of zoomed picture parts */
	ZoomCache zoomCache = null;
	
	/**
	 * Decoded bitmap width divided by raw width. It stays 1 until a bitmap is loaded.
	 */
	public float preZoom = 1f;
	
	/** Sets the source picture file name for this tile */
	public void setPictureFile(String pathToFile) {
		picturePath = pathToFile;
	}

	/** Releases all picture-connected data, including the source file name. */
	public synchronized void clear() {
		if (picture != null) {
			picture.recycle();
			picture = null;
		}
		if (zoomCache != null) {
			if (zoomCache.bitmap != null) {
				zoomCache.bitmap.recycle();
				zoomCache.bitmap = null;
			}
			zoomCache = null;
		}
		// Clearing the path also makes a running CacheLoaderWorker discard its result.
		picturePath = null;
	}	
	
	/** Loads and pre-scales the picture for this tile.  
	 *  @param scrwidth Current screen with in pixels, reuqired for scaling final picture
	 *  @param scrheight Current screen height in pixels, required for scaling picture */
	public void loadFile(int scrwidth, int scrheight) throws IOException {
		if (picturePath == null) {
			throw new IOException("No picture file assigned to tile");
		}

		ExifInterface exif = new ExifInterface(picturePath);
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch(orientation) {
	    	// Angle is counted in quarter turns: 1 is 90 degrees, 2 is 180, 3 is 270.
	    	case ExifInterface.ORIENTATION_ROTATE_90: defaultAngle = 1; break;
	    	case ExifInterface.ORIENTATION_ROTATE_180: defaultAngle = 2; break;
	    	case ExifInterface.ORIENTATION_ROTATE_270: defaultAngle = 3; break;
	    	default: defaultAngle = 0; break;
		}				
		
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	
	    /* Get picture size first */
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picturePath, bitmapOptions);
		rawWidth = bitmapOptions.outWidth;
		rawHeight = bitmapOptions.outHeight;
		if (rawWidth <= 0 || rawHeight <= 0) {
			throw new IOException("Could not decode image data");
		}
	    
	    /* Downsample by the smaller of the width and height ratios, so the picture still covers the screen */
		bitmapOptions.inJustDecodeBounds = false;
		// Sample size is the smaller of the integer width and height ratios, at least 1. For
		// example, a 4000x3000 picture on a 1080x1920 screen gives 3 and 1, so 1 is used.
		int sampleSizeW = (int)((float)rawWidth / scrwidth);
		sampleSizeW = sampleSizeW == 0 ? 1 : sampleSizeW;
		int sampleSizeH = (int)((float)rawHeight / scrheight);
		sampleSizeH = sampleSizeH == 0 ? 1 : sampleSizeH;
		sampleSizeH = sampleSizeH < sampleSizeW ? sampleSizeH : sampleSizeW;
		
		bitmapOptions.inSampleSize = sampleSizeH;
		picture = BitmapFactory.decodeFile(picturePath, bitmapOptions);
		if (picture == null) {
			throw new IOException("Could not decode image data");
		}
		// Ratio of decoded to raw width. For example, a 4000-pixel picture decoded to 2000 gives
		// 0.5.
		preZoom = (float) picture.getWidth() / (float)rawWidth;
	}

	/** Loads picture data object, defined in TileBitmapData structure
	 * @param tbd Incoming structure with the object, prepared by data loader */
	public void setBitmap(TileBitmapData tbd) {
		// The old bitmap is recycled unless the same object is being set again, which would
		// otherwise destroy the new data.
		if ((picture != null) && (picture != tbd.mBitmap)) {
			picture.recycle();
		}
		picture = tbd.mBitmap;
		defaultAngle = tbd.defaultAngle;
		rawWidth = tbd.rawWidth;
		rawHeight = tbd.rawHeight;
		preZoom = tbd.preZoom;
	}
	
	
	/** Loads (or rebuilds) zoom cache for current picture after a short delay.
	 * @param hand Handler the delayed cache loader is posted to; pending callbacks are cancelled first.
	 * @param zoom The zoom value, defines cache size.
	 * @param currentTileBounds Source picture part, actually buffered by cache object.
	 * @param view Viewer, used for postInvalidate calls, when cache loading is complete and some updated parts of tile can be re-drawn.  
	 */
	public void loadCache(Handler hand, float zoom, RectF currentTileBounds, View view) {
		// Removes every pending callback and message on this handler, not only earlier
		// CacheLoaders. Each call therefore pushes cache loading back until 750 ms pass without
		// another request.
		hand.removeCallbacksAndMessages(null);
		hand.postDelayed(new CacheLoader(preZoom, zoom, currentTileBounds, view), 750);
	}

	/** @return Returns default angle for this tile. Tile is adjusted with this angle after loading, according to it's EXIF data.*/
	public int getDefaultAngle() {
		return defaultAngle;
	}
	
	/** @return Returns raw bitmap data for this picture or NULL, if missing data needs to be loaded. */
	public Bitmap getData() {
		return picture;
	}
	
	/** @return Returns internal picture cache. Note that returned value may be NULL, if current cache is not loaded yet.*/
	public ZoomCache getZoomCache() {
		return zoomCache;
	}
	
	/** Background cache loader starter.
	 *  Runnable is posted delayed to a handler. If any re-draws happen
	 *  before that time, this runnable is cancelled and re-added with new value. When message is finally delivered,
	 *  it starts new cache thread.
	 */
	private class CacheLoader implements Runnable {
		ZoomCache zoomCache;
		View view;
		
		public CacheLoader(float preZoom, float zoom, RectF currentTileBounds, View view) {
			// The zoom cache object is built when the request is posted, using preZoom at that
			// moment.
			zoomCache = ZoomCacheFactory.getZoomCacheInstance(preZoom, zoom, currentTileBounds);
			this.view = view;
		}
		
		public void run() {
			new Thread(new CacheLoaderWorker(zoomCache, view)).start();
		}
	}
	
	/** Actual runnable for cache loading; invalidates the view when done */
	private class CacheLoaderWorker implements Runnable {
		private ZoomCache zoomCache;
		View view;
		
		public CacheLoaderWorker(ZoomCache zoomCache, View view) {
			this.zoomCache = zoomCache;
			this.view = view;
		}
		
		public void run() {
			// Path is read once so the load and the check below use the same value.
			String path = picturePath;
			if (path != null) {
				zoomCache.loadCache(path);
			}
			// Locks the same monitor as clear(). The new cache is installed only if it loaded a
			// bitmap and the picture path is still the one it was loaded from. A cleared or
			// replaced picture discards the result.
			synchronized (DipticPicture.this) {
				if (zoomCache.bitmap != null && path.equals(picturePath)) {
					DipticPicture.this.zoomCache = zoomCache;
				}
			}
			// postInvalidate may be called from this background thread, unlike invalidate.
			view.postInvalidate();
		}
	}
}
