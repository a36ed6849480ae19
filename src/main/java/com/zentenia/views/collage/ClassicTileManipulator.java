/*
 * Turns touch input on one collage tile into picture moves: one finger pans, two fingers
 * pinch-zoom around their midpoint, and a short touch that barely moves counts as a tap and is
 * reported through the callbacks. Pointers are tracked by id in an insertion-ordered map, with
 * positions taken relative to the tile's top-left screen corner. Offset and zoom baselines are
 * captured whenever the set of pointers changes, and each move is measured against them. When the
 * last pointer lifts or is cancelled, fixateTile settles the picture so it covers the tile, may
 * request a sharper zoom cache, and animates on a new thread that any new touch interrupts.
 */
package com.zentenia.views.collage;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ClassicTileManipulator implements CollageView.TouchEventHandler {
	final static public long TAP_MAX_TIME = 400;
	/**
	 * Largest per-axis drift in pixels from the hot position that still lets a one-finger touch
	 * count as a tap.
	 */
	final static private float tapMaxDistance = 8.0f;
	final static public float TILE_MAX_ZOOM = 40.0f; // Zoom in 50px sq will be
														// zoomed up to 2000px
														// sq
	final static public int TILE_ANIMATION_TIME = 220; // Pan and zoom
														// animation time
	private TileAnimator animator;
	/**
	 * Only created in fixateTile, so it is interrupted only after animator reports itself active.
	 */
	private Thread animation;
	private long tapStartTime = 0;
	final static public long DIM_TIME = 500; // time to keep tile dark after
												// user press
	private boolean tap = true;
	/**
	 * Tile offset and zoom at the start of the current gesture phase; manipulateTile computes new
	 * values relative to these rather than adding up per-event deltas.
	 */
	private float origOffsetX = 0;
	private float origOffsetY = 0;
	private float origZoomCenterX = 0;
	private float origZoomCenterY = 0;
	private float origZoom = 1;
	private Undimmer undimmer = new Undimmer();
	/**
	 * manipulateTile discards everything queued on this handler each time the picture moves;
	 * loadZoomCache passes it to loadCache.
	 */
	private Handler hCache = new Handler();
	private Handler hDim = new Handler();
	private CollageView.DipticCallbacks cbHandler = null;
	private Rect zoomedArea = new Rect();

	/**
	 * Insertion order makes the iterator yield the oldest pointers still down first; only the
	 * first two entries drive panning and zooming.
	 */
	LinkedHashMap<Integer, MotionEventTracker> trackers = new LinkedHashMap<Integer, MotionEventTracker>();
	/**
	 * Scratch points shared by recheckZoomCache and loadZoomCache, so those two must not run at
	 * the same time.
	 */
	private PointF p1 = new PointF();
	private PointF p2 = new PointF();
	private PhotoEffectsParams effectsParams = new PhotoEffectsParams();
	private ClassicLayoutTile tile;
	private View view;

	/**
	 * x/y hold the current position and hotX/hotY hold the anchor that movement is measured from,
	 * both relative to the tile's top-left corner.
	 */
	private class MotionEventTracker {
		float x;
		float y;
		float hotX;
		float hotY;

		public MotionEventTracker(float x, float y, float hotX, float hotY) {
			this.x = x;
			this.y = y;
			this.hotX = hotX;
			this.hotY = hotY;
		}

		public void setPosition(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public void updateHotPosition() {
			hotX = x;
			hotY = y;
		}
	}

	/**
	 * Posted by selectTile to clear the highlight DIM_TIME ms later.
	 */
	private class Undimmer implements Runnable {

		@Override
		public void run() {
			tile.markSelected(false);
			view.invalidate();
		}

	}

	public ClassicTileManipulator(ClassicLayoutTile tile, View view, CollageView.DipticCallbacks cbHandler) {
		this.tile = tile;
		this.view = view;
		this.cbHandler = cbHandler;
		animator = new TileAnimator(tile, view);
		animator.setDuration(TILE_ANIMATION_TIME);
	}

	public boolean isTap() {
		return tap;
	}

	public void shutdown() {
		if (tile.isSelected()) {
			tile.markSelected(false);
		}
		hDim.removeCallbacks(undimmer);
		// If there's an animation in progress - interrupt it
		if (animator.isActive()) {
			animation.interrupt();
		}
	}

	/**
	 * unSelectTile and shutdown cancel a pending undim; calling this twice posts the runnable
	 * twice.
	 */
	public void selectTile() {
		tile.markSelected(true);
		view.invalidate();
		hDim.postDelayed(undimmer, DIM_TIME);
	}

	public void unSelectTile() {
		hDim.removeCallbacks(undimmer);
		tile.markSelected(false);
		view.invalidate();
	}

	@Override
	public void onTouchEvent(MotionEvent event, int index, float hPadding, float vPadding, float viewWidth, float viewHeight) {
		// The pointer index comes from the caller rather than from the event, so every case works
		// on that pointer only.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN: {
			// Interrupt any previous animation if it is in progress
			if (animator.isActive()) {
				animation.interrupt();
			}
			if (trackers.size() == 0) {
				tap = true;
				tapStartTime = System.currentTimeMillis();
			}
			// A third finger does not re-capture the offset baseline, so the ongoing gesture keeps
			// its reference.
			if (trackers.size() < 2) {
				origOffsetX = tile.getXOffset();
				origOffsetY = tile.getYOffset();
			}
			// A second finger ends any tap and re-anchors the first finger at its current spot.
			// The zoom centre is the midpoint of both fingers in tile coordinates: with the tile
			// at the screen origin, fingers at (100,50) and (200,150) give (150,100).
			if (trackers.size() == 1) {
				if (tap) {
					resetTap();
				}
				Iterator<java.util.Map.Entry<Integer, MotionEventTracker>> it = trackers.entrySet().iterator();
				Map.Entry<Integer, MotionEventTracker> pair = it.next();
				MotionEventTracker tracker = pair.getValue();
				tracker.updateHotPosition();
				origZoomCenterX = (tracker.hotX + event.getX(index) - tile.getScreenBounds().left) / 2.0f;
				origZoomCenterY = (tracker.hotY + event.getY(index) - tile.getScreenBounds().top) / 2.0f;
				origZoom = tile.getZoom();
			}
			// A new pointer starts with its hot and current positions equal, so its first move
			// measures drift from the touch-down point.
			trackers.put(event.getPointerId(index), new MotionEventTracker(event.getX(index) - tile.getScreenBounds().left, event.getY(index) - tile.getScreenBounds().top, event.getX(index) - tile.getScreenBounds().left, event.getY(index) - tile.getScreenBounds().top));
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP: {
			int id = event.getPointerId(index);
			trackers.remove(id);
			if (trackers.size() == 0) {
				// A press held longer than TAP_MAX_TIME (400 ms) is no longer a tap, even if it
				// never moved.
				if (tap && (System.currentTimeMillis() - tapStartTime > TAP_MAX_TIME)) {
					resetTap();
				}
				fixateTile();
			} else {
				// Fingers are still down, so the baselines are re-taken at the current state;
				// otherwise the next move would jump by the movement the lifted finger had caused.
				origOffsetX = tile.getXOffset();
				origOffsetY = tile.getYOffset();
				Iterator<java.util.Map.Entry<Integer, MotionEventTracker>> it = trackers.entrySet().iterator();
				Map.Entry<Integer, MotionEventTracker> pair = it.next();
				MotionEventTracker tracker = pair.getValue();
				tracker.updateHotPosition();
				if (it.hasNext()) {
					Map.Entry<Integer, MotionEventTracker> pair1 = it.next();
					MotionEventTracker tracker2 = pair1.getValue();
					tracker2.updateHotPosition();
					origZoomCenterX = (tracker.hotX + tracker2.hotX) / 2.0f;
					origZoomCenterY = (tracker.hotY + tracker2.hotY) / 2.0f;
					origZoom = tile.getZoom();
				}
			}

			// Runs on every up event while tap is still set, and in practice that is only the
			// release of a single short, still touch.
			if (isTap()) {
				cbHandler.onTileTap(getTile());
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			int id = event.getPointerId(index);
			MotionEventTracker tracker = trackers.get(id);
			tracker.setPosition(event.getX(index) - tile.getScreenBounds().left, event.getY(index) - tile.getScreenBounds().top);
			if (getTile() != null) {
				if (getTile().isActive()) {
					manipulateTile();
				}
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			trackers.remove(event.getPointerId(index));
			if (trackers.size() == 0) {
				fixateTile();
			}
			break;
		}
		default:
			break;
		}
	}
	
	public ClassicLayoutTile getTile() {
		return tile;
	}

	/**
	 * Builds draw rectangles: the source is always the whole bitmap, and the destination is the
	 * bitmap scaled by zoom at the transformed offset. Offsets are first negated on mirrored axes,
	 * then rotated a quarter turn counter-clockwise per angle step (1 to 3; any other value leaves
	 * them as they are). Example: offset (10,20) with angle 1 gives (20,-10) before bitmapOffset
	 * is added. The result is always true.
	 */
	public static boolean getDrawingAreas(RectF tileScreenBounds, float tileOffsetX, float tileOffsetY, float bitmapOffsetX, float bitmapOffsetY, int bitmapWidth, int bitmapHeight, float zoom, int angle, boolean mirrorH, boolean mirrorV,
			Rect outSrc, Rect outDst) {
		// Mirror first
		float mOffsetX;
		if (mirrorH) {
			mOffsetX = -tileOffsetX;
		} else {
			mOffsetX = tileOffsetX;
		}
		float mOffsetY;
		if (mirrorV) {
			mOffsetY = -tileOffsetY;
		} else {
			mOffsetY = tileOffsetY;
		}

		// Then rotate counter-clockwise
		float workOffsetX = mOffsetX;
		float workOffsetY = mOffsetY;
		switch (angle) {
		case 1:
			workOffsetX = mOffsetY;
			workOffsetY = -mOffsetX;
			break;
		case 2:
			workOffsetX = -mOffsetX;
			workOffsetY = -mOffsetY;
			break;
		case 3:
			workOffsetX = -mOffsetY;
			workOffsetY = mOffsetX;
			break;
		default:
			// Do nothing
			break;
		}

		// In the end - offset it by the proper value
		workOffsetX += bitmapOffsetX;
		workOffsetY += bitmapOffsetY;

		outSrc.left = 0;
		outSrc.top = 0;
		outSrc.right = bitmapWidth;
		outSrc.bottom = bitmapHeight;

		outDst.left = (int) (workOffsetX);
		outDst.top = (int) (workOffsetY);
		outDst.right = (int) (bitmapWidth * zoom + workOffsetX);
		outDst.bottom = (int) (bitmapHeight * zoom + workOffsetY);
		return true;
	}

	/**
	 * Clips the zoomed picture's placement to the tile and writes the visible screen rectangle.
	 * Example: bounds (0,0,100,100), offset (-20,10), 50x50 bitmap at zoom 2 (100x100) give
	 * (0,10,80,100).
	 */
	public static boolean getVisibleArea(RectF tileScreenBounds, float offsetX, float offsetY, int bitmapWidth, int bitmapHeight, float zoom, Rect outDst) {
		float bndChk;
		float zoomedPictureWidth = zoom * bitmapWidth;
		float zoomedPictureHeight = zoom * bitmapHeight;
		// -offset/zoom is how many bitmap pixels have scrolled past the left or top edge; more
		// than the bitmap size means nothing shows.
		if (((int) (-offsetX / zoom) > bitmapWidth) || ((int) (-offsetY / zoom) > bitmapHeight)) {
			return false;
		}
		outDst.left = (int) tileScreenBounds.left;
		if (offsetX > 0) {
			outDst.left += offsetX;
			if (outDst.left > tileScreenBounds.right) {
				return false;
			}
		}
		outDst.top = (int) tileScreenBounds.top;
		if (offsetY > 0) {
			outDst.top += offsetY;
			if (outDst.top > tileScreenBounds.bottom) {
				return false;
			}
		}
		outDst.right = (int) tileScreenBounds.right;
		bndChk = tileScreenBounds.right - tileScreenBounds.left - (zoomedPictureWidth + offsetX);
		if (bndChk > 0) {
			outDst.right -= bndChk;
		}
		outDst.bottom = (int) tileScreenBounds.bottom;
		bndChk = tileScreenBounds.bottom - tileScreenBounds.top - (zoomedPictureHeight + offsetY);
		if (bndChk > 0) {
			outDst.bottom -= bndChk;
		}
		return true;
	}

	public View getView() {
		return view;
	}

	public PhotoEffectsParams getEffectsParams() {
		return effectsParams;
	}

	/**
	 * Also runs on every two-finger move, so notifyTileActivity can be called many times in one
	 * gesture.
	 */
	private void resetTap() {
		tap = false;
		cbHandler.notifyTileActivity();
	}

	private void manipulateTile() {
		if (tile.getPicture().getData() != null) {
			// Clears whatever is queued on hCache while the picture is moving.
			hCache.removeCallbacksAndMessages(null);
			Iterator<java.util.Map.Entry<Integer, MotionEventTracker>> it = trackers.entrySet().iterator();
			Map.Entry<Integer, MotionEventTracker> pair = it.next();
			MotionEventTracker tracker1 = pair.getValue();
			if (!it.hasNext()) {
				// Pan to the motion event location
				float panX = origOffsetX + (tracker1.x - tracker1.hotX);
				float panY = origOffsetY + (tracker1.y - tracker1.hotY);
				moveTile(panX, panY);
				if (tap && ((Math.abs(tracker1.x - tracker1.hotX) > tapMaxDistance) || (Math.abs(tracker1.y - tracker1.hotY) > tapMaxDistance))) {
					resetTap();
				}
			} else {
				resetTap();
				Map.Entry<Integer, MotionEventTracker> pair1 = it.next();
				MotionEventTracker tracker2 = pair1.getValue();
				float dx = tracker2.hotX - tracker1.hotX;
				float dy = tracker2.hotY - tracker1.hotY;
				float origDistance = (float) Math.sqrt(dx * dx + dy * dy);
				dx = tracker2.x - tracker1.x;
				dy = tracker2.y - tracker1.y;
				float newDistance = (float) Math.sqrt(dx * dx + dy * dy);
				// Coincident anchor points would divide by zero, so the current distance is used
				// instead, giving a ratio of 1.
				if (0.0f == origDistance) {
					origDistance = newDistance;
				}
				if (0.0f != origDistance) {
					float newZoomCenterX = (tracker1.x + tracker2.x) / 2.0f;
					float newZoomCenterY = (tracker1.y + tracker2.y) / 2.0f;
					// First zoom
					float k = newDistance / origDistance;
					float requestedZoom = origZoom * k;
					float actualZoom = zoomTile(origZoom * k);
					// k is recomputed from the clamped zoom, so the pan keeps the picture point
					// under the fingers even when the zoom hits its limit.
					k = actualZoom / origZoom;
					// Original zoom center relative to origin at picture origin
					float origPicX = (origZoomCenterX - origOffsetX) / origZoom;
					float origPicY = (origZoomCenterY - origOffsetY) / origZoom;
					// New zoom center relative to origin at picture origin
					float newPicX = origPicX * k;
					float newPicY = origPicY * k;
					// Then pan
					float panX = newZoomCenterX - origZoom * newPicX;
					float panY = newZoomCenterY - origZoom * newPicY;
					moveTile(panX, panY);
				}
			}
		}
	}

	/**
	 * Caps preZoom times zoom at TILE_MAX_ZOOM, then enforces a minimum so the picture spans at
	 * least 90% of the tile on each axis. The minimum is checked last, so it wins if the two
	 * conflict. Example: work width 500 on a 300-wide tile gives a minimum of 0.54. With no bitmap
	 * loaded, the request is returned unclamped.
	 */
	private float zoomTile(float newZoom) {
		Bitmap tileBitmap = tile.getPicture().getData();
		if (tileBitmap != null) {
			// First check maximum zoom
			if (tile.getPicture().preZoom * newZoom > TILE_MAX_ZOOM) {
				newZoom = TILE_MAX_ZOOM / tile.getPicture().preZoom;
			}
			// Then check minimum zoom
			if ((tile.getWorkPictureWidth() * newZoom) < (tile.getScreenWidth() * 0.9f)) {
				newZoom = tile.getScreenWidth() * 0.9f / tile.getWorkPictureWidth();
			}
			if ((tile.getWorkPictureHeight() * newZoom) < (tile.getScreenHeight() * 0.9f)) {
				newZoom = tile.getScreenHeight() * 0.9f / tile.getWorkPictureHeight();
			}
			tile.setZoom(newZoom);
		}
		return newZoom;
	}

	/**
	 * Keeps the picture's left/top edge from passing the tile centre and its right/bottom edge
	 * from going left of or above it. It uses the tile's current zoom, so zoomTile must run first.
	 * Example: tile width 300, picture 500 wide at zoom 1, requested x -400 becomes -350.
	 */
	public void moveTile(float newOffsetX, float newOffsetY) {
		Bitmap tileBitmap = tile.getPicture().getData();
		if (tileBitmap != null) {
			// Check top/left borders
			if (newOffsetX > tile.getScreenWidth() / 2.0f) {
				newOffsetX = tile.getScreenWidth() / 2.0f;
			}
			if (newOffsetY > tile.getScreenHeight() / 2.0f) {
				newOffsetY = tile.getScreenHeight() / 2.0f;
			}
			// Then check bottom/right borders
			if ((tile.getWorkPictureWidth() * tile.getZoom() + newOffsetX) < (tile.getScreenWidth() / 2.0f)) {
				newOffsetX = tile.getScreenWidth() / 2.0f - tile.getWorkPictureWidth() * tile.getZoom();
			}
			if ((tile.getWorkPictureHeight() * tile.getZoom() + newOffsetY) < (tile.getScreenHeight() / 2.0f)) {
				newOffsetY = tile.getScreenHeight() / 2.0f - tile.getWorkPictureHeight() * tile.getZoom();
			}
			tile.setOffsets(newOffsetX, newOffsetY);
		}
	}

	/**
	 * Settles the tile after a gesture: zoom rises until the picture fully covers the tile, and
	 * offsets snap so no edge leaves a gap. The offset checks use the current offset with the
	 * target zoom. An animation starts only if the offsets change or the zoom changes by at least
	 * 0.001.
	 */
	public void fixateTile() {
		float fromX = tile.getXOffset();
		float fromY = tile.getYOffset();
		float toX = fromX;
		float toY = fromY;

		Bitmap tileBitmap = tile.getPicture().getData();
		if (tileBitmap != null) {
			float targetZoom = tile.getZoom();
			if ((tile.getWorkPictureWidth() * targetZoom) < tile.getScreenWidth()) {
				targetZoom = tile.getScreenWidth() / tile.getWorkPictureWidth();
			}
			if ((tile.getWorkPictureHeight() * targetZoom) < tile.getScreenHeight()) {
				targetZoom = tile.getScreenHeight() / tile.getWorkPictureHeight();
			}
			if (tile.getXOffset() > 0) {
				toX = 0;
			} else if (tile.getXOffset() + (tile.getWorkPictureWidth() * targetZoom) < tile.getScreenWidth()) {
				toX = tile.getScreenWidth() - tile.getWorkPictureWidth() * targetZoom;
			}
			if (tile.getYOffset() > 0) {
				toY = 0;
			} else if (tile.getYOffset() + (tile.getWorkPictureHeight() * targetZoom) < tile.getScreenHeight()) {
				toY = tile.getScreenHeight() - tile.getWorkPictureHeight() * targetZoom;
			}
			// Only zooms above 1 consider a higher-resolution cache.
			if (targetZoom > 1.0f) {
				recheckZoomCache(targetZoom, toX, toY);
			}
			if ((fromX != toX) || (fromY != toY) || (!(Math.abs(tile.getZoom() - targetZoom) < 0.001f))) {
				animator.setAnimation(fromX, toX, fromY, toY, tile.getZoom(), targetZoom);
				animation = new Thread(animator);
				animation.start();
			}
		}
	}

	/**
	 * Reloads when there is no cache, or when the cache is below full raw resolution and the
	 * needed total zoom exceeds it. Otherwise it projects the cache bounds to the screen at the
	 * target position and reloads if they do not cover the whole tile.
	 */
	private void recheckZoomCache(float zoom, float targetX, float targetY) {
		ZoomCache zoomCache = tile.getPicture().zoomCache;
		// If zoom cache is absent or its zoom is too low - load it,
		// otherwise load it only if it doesn't cover the screen completely
		if ((zoomCache == null) || ((zoomCache.cacheZoom < 0.999) && (tile.getPicture().preZoom * zoom > zoomCache.cacheZoom))) {
			loadZoomCache(zoom, targetX, targetY);
		} else {
			p1.set(zoomCache.zoomCacheBounds.left, zoomCache.zoomCacheBounds.top);
			p2.set(zoomCache.zoomCacheBounds.right, zoomCache.zoomCacheBounds.bottom);
			tile.getScreenCoordinates(p1, targetX, targetY, zoom);
			tile.getScreenCoordinates(p2, targetX, targetY, zoom);
			float zoomOffsetX = Math.min(p1.x, p2.x);
			float zoomOffsetY = Math.min(p1.y, p2.y);
			// Find how much of it is not fitting screen
			if (!ClassicTileManipulator.getVisibleArea(tile.getScreenBounds(), zoomOffsetX, zoomOffsetY, tile.getZoomCacheWidth(), tile.getZoomCacheHeight(), tile.getPicture().preZoom * zoom / zoomCache.cacheZoom, zoomedArea)) {
				loadZoomCache(zoom, targetX, targetY);
			} else {
				// Check present zoom cache bounds
				if ((zoomedArea.left > (int) tile.getScreenBounds().left) || (zoomedArea.top > (int) tile.getScreenBounds().top) || (zoomedArea.right < (int) tile.getScreenBounds().right) || (zoomedArea.bottom < (int) tile.getScreenBounds().bottom)) {
					loadZoomCache(zoom, targetX, targetY);
				}
			}
		}
	}

	/**
	 * Maps the tile corners to raw picture coordinates at the target position and requests a
	 * region 1.5 times the visible span, capped at the raw size. It starts a quarter of the cache
	 * size before the visible edge and is shifted back inside the picture. Example: visible x
	 * 200..600 gives width 600 and x 50..650; with rawWidth 600 this becomes 0..600.
	 */
	private void loadZoomCache(float zoom, float targetX, float targetY) {
		if (!(zoom < 1.0f)) {
			float totalZoom = zoom * tile.getPicture().preZoom;
			// Sanity check: do not allow 0 zoom cache
			// (i.e. actual zoom value * prezoom should not be 0)
			if (0.0f == totalZoom) {
				Log.e("ZoomCache", "Illegal zero zoom value");
			} else {
				RectF cacheBounds = new RectF();
				p1.set(0.0f, 0.0f);
				p2.set(tile.getScreenWidth(), tile.getScreenHeight());
				tile.getRawPictureCoordinates(p1, targetX, targetY, zoom);
				tile.getRawPictureCoordinates(p2, targetX, targetY, zoom);
				float cacheWidth = Math.abs(p1.x - p2.x) * 1.5f;
				float cacheHeight = Math.abs(p1.y - p2.y) * 1.5f;
				// Check if requested bounds exceed picture bounds
				// and if they do - shrink them to whole pic
				if (cacheWidth > tile.getPicture().rawWidth) {
					cacheWidth = tile.getPicture().rawWidth;
				}
				if (cacheHeight > tile.getPicture().rawHeight) {
					cacheHeight = tile.getPicture().rawHeight;
				}
				cacheBounds.left = Math.min(p1.x, p2.x) - (cacheWidth * 0.25f);
				cacheBounds.right = cacheBounds.left + cacheWidth;
				if (cacheBounds.left < 0) {
					cacheBounds.left = 0;
					cacheBounds.right = cacheWidth;
				} else if (cacheBounds.right > tile.getPicture().rawWidth) {
					cacheBounds.right = tile.getPicture().rawWidth;
					cacheBounds.left = cacheBounds.right - cacheWidth;
				}
				cacheBounds.top = Math.min(p1.y, p2.y) - (cacheHeight * 0.25f);
				cacheBounds.bottom = cacheBounds.top + cacheHeight;
				if (cacheBounds.top < 0) {
					cacheBounds.top = 0;
					cacheBounds.bottom = cacheHeight;
				} else if (cacheBounds.bottom > tile.getPicture().rawHeight) {
					cacheBounds.bottom = tile.getPicture().rawHeight;
					cacheBounds.top = cacheBounds.bottom - cacheHeight;
				}
				tile.getPicture().loadCache(hCache, zoom, cacheBounds, view);
			}
		}
	}

}
