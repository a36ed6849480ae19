/*
 * Snapshots a tile's geometry and picture path and sizes the decode target. The raw size,
 * orientation, preZoom and bitmap are left for the loader to fill in.
 */
package com.zentenia.views.collage;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;

public class TileBitmapData {

	int tileId;
	RectF origTileScreenBounds;
	float origTileZoom;
	float origLayoutLargestSide;
	String path;
	int normWidth;
	int normHeight;
    int rawWidth;
    int rawHeight;
	int defaultAngle;
	float preZoom;
	Bitmap mBitmap;
	
	
	public TileBitmapData(ClassicLayoutTile tile, float layoutLargestSide) {
		
		float quality;
		
		// quality scales the on-screen tile size into the decode target. On API 10 and later it is
		// 1.5 only when both sides are at most 0.9; on older versions it is 2.0 when either side
		// is. Example: a 400-pixel tile at 1.5 gives 600.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (tile.getWidth() <= 0.9 && tile.getHeight() <= 0.9) {
				quality = 1.5f;
			} else {
				quality = 1.0f;
			}
		} else {
			if (tile.getWidth() <= 0.9 || tile.getHeight() <= 0.9) {
				quality = 2.0f;
			} else {
				quality = 1.5f;
			}
		}		
		
		tileId = tile.getId();
		origTileScreenBounds = new RectF(tile.getScreenBounds());
		origTileZoom = tile.getLastZoom();
		origLayoutLargestSide = layoutLargestSide;
		path = tile.getPicture().picturePath;
    	normWidth = (int) (tile.getScreenWidth() * quality);
    	normHeight = (int) (tile.getScreenHeight() * quality);
    	rawWidth = 0;
    	rawHeight = 0;
    	defaultAngle = 0;
    	preZoom = 0f;
    	mBitmap = null;
	}
	
	
	
}
