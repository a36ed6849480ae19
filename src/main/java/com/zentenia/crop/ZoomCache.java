package com.zentenia.crop;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class ZoomCache {
	public static final long ZOOM_LOAD_DELAY = 750;
	
	Bitmap bitmap = null;
	RectF zoomCacheBounds = null;
	float cacheZoom = 1;
	float preZoom, workZoom;
	public ZoomCache(float preZoom, float workZoom, RectF cacheBounds){
		this.zoomCacheBounds = new RectF(cacheBounds);
		this.preZoom = preZoom;
		this.workZoom = workZoom;
	}
	public void loadCache(String picturePath){
		
		
		
	}
}
