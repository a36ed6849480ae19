/*
 * Holds a cached bitmap plus the pre-zoom, working zoom and bounds it belongs to. The bounds are
 * copied, so later changes to the caller's RectF don't reach it.
 */
package com.zentenia.views.collage;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class ZoomCache {

	public static final long ZOOM_LOAD_DELAY = 750; 
	
	Bitmap bitmap = null;
	RectF zoomCacheBounds = null;
	float cacheZoom = 1.0f;
	float preZoom;
	float workZoom;
	
	
	public ZoomCache(float preZoom, float workZoom, RectF zoomCacheBounds) {
	    this.zoomCacheBounds = new RectF(zoomCacheBounds);
		this.preZoom = preZoom;
		this.workZoom = workZoom;
	}
	
	public void loadCache(String path) {
		
	}
	
}
