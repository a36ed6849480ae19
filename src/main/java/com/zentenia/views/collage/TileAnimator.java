/*
 * Animates one tile's offsets and zoom on a background thread. run steps about every 33 ms,
 * applyTransformation interpolates linearly and requests a redraw through postInvalidate, and the
 * volatile flag lets other threads poll isActive.
 */
package com.zentenia.views.collage;

import android.view.View;

public class TileAnimator implements Runnable {

	View layoutView;
	ClassicLayoutTile tile;
	long startTime;
	long endTime;
	long duration;
	private volatile boolean active;
	private float fromX, fromY, toX, toY;
	private float fromZoom;
	private float toZoom;

	public TileAnimator(ClassicLayoutTile tile, View layoutView) {
		this.tile = tile;
        this.layoutView = layoutView; 
	}
	
    public void setDuration(long durationMillis) {
        duration = durationMillis;
    }	
	
    public void setAnimation(float fromX, float toX, float fromY, float toY, float fromZoom, float toZoom) {
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
    	this.fromZoom = fromZoom;
    	this.toZoom = toZoom;
    }
    
 	public boolean isActive() {
		return active;
	}


	@Override
	public void run() {
		active = true;
        startTime = System.currentTimeMillis();
        endTime = startTime + duration;
        long curTime = startTime;
		try {
			// The final pass, with the time at or past endTime, snaps to the exact end values. A
			// zero duration skips the loop and applies nothing, and an interrupt stops partway
			// without snapping.
			while(curTime < endTime) {
				Thread.sleep(33);
				curTime = System.currentTimeMillis();
				applyTransformation(curTime);
			}
			active = false;
		} catch (InterruptedException e) {
			active = false;
		}
	}
	
    protected void applyTransformation(long currentTime) {
        if (currentTime < endTime) {
        	// Example: 150 ms into a 300 ms run, t is 0.5, so moving from 0 to 100 gives 50.
        	float t = currentTime - startTime;
            t /= duration;
            tile.setOffsets((toX - fromX) * t + fromX, (toY - fromY) * t + fromY);
        	tile.setZoom((toZoom - fromZoom) * t + fromZoom);
        } else {
            tile.setOffsets(toX, toY);
        	tile.setZoom(toZoom);
        }
        layoutView.postInvalidate();
    }

}
