/*
 * Returns a ZoomCacheV10 on API level 10 (GINGERBREAD_MR1) or later and a plain ZoomCache on older
 * devices, passing both the same arguments.
 */
package com.zentenia.views.collage;

import android.graphics.RectF;
import android.os.Build;

public class ZoomCacheFactory {

	public static ZoomCache getZoomCacheInstance(float preZoom, float workZoom, RectF zoomCacheBounds) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			return new ZoomCacheV10(preZoom, workZoom, zoomCacheBounds);
		}
		return new ZoomCache(preZoom, workZoom, zoomCacheBounds);
	}
	
}
