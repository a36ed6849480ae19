package com.zentenia.views.collage;

import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.IOException;

/** Zoom cache for API 10 and later: decodes only the zoomCacheBounds part of the picture
    (raw picture coordinates) with BitmapRegionDecoder, no finer than the work zoom needs. */
public class ZoomCacheV10 extends ZoomCache {

	public ZoomCacheV10(float preZoom, float workZoom, RectF zoomCacheBounds) {
		super(preZoom, workZoom, zoomCacheBounds);
	}

	@Override
	public void loadCache(String path) {
		try {
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
			Rect region = new Rect();
			zoomCacheBounds.round(region);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// preZoom * workZoom is screen pixels per raw pixel: halve while a cache pixel still covers at most one screen pixel
			opts.inSampleSize = 1;
			while (opts.inSampleSize * 2 * preZoom * workZoom <= 1.0f)
				opts.inSampleSize *= 2;
			bitmap = decoder.decodeRegion(region, opts);
			decoder.recycle();
			if (bitmap != null) {
				zoomCacheBounds.set(region);
				cacheZoom = (float) bitmap.getWidth() / region.width();
			}
		} catch (IOException e) {
			Log.e("ZoomCache", "Could not load zoom cache: " + e.getMessage());
		}
	}
}
