package com.zentenia.views.collage;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class ClassicLayoutTile {
	AtomicBoolean locked = new AtomicBoolean(false);

	// Coordinates system notes:
	// We have 3 coordinates systems:
	// normalized coordinates (from 0 to 1 or less in width and height)
	// system of current layout
	// screen system coordinates - corresponds to physical screen/tile
	// area/window of the view system.
	// Raw picture coordinate system - coordinates of original non mirrored and
	// non rotated picture.

	private int id;
	private int topLine = -1;// ids of dividing lines, -1 when there is none
	private int bottomLine = -1;
	private int leftLine = -1;
	private int rightLine = -1;

	private RectF bounds = new RectF(); // coordinates of bounds in range 0
										// 1(x)
	private RectF screenBounds = new RectF(0, 0, 0, 0); // coordinates in
														// current
														// layout/screen/view
														// system.
														// Updated
														// from bounds on
														// each layout
														// redoing (each zoom
														// change for
														// example or sizing
														// existing cell)

	public boolean resetTransformations; // indicates if picture already placed
											// but just added to tile.

	private DipticPicture picture = new DipticPicture();
	private float offsetX = 0; // offset of picture to be added to screen
								// coordinate system to place mapped raw
								// coordinate to screen coordinates
								// note that and normalized size screen should
								// be equal to raw picture.
								// Or mapped (rotated/mirrored) picture.

	private float offsetY = 0;
	private float zoom; // how zoomed mapped raw image should be to fit screen
						// (under raw preZoom)

	private float lastZoom; // Zoom last time in tile. Currently viewing zoom.
							// May be different from current.

	public float origOffsetX;
	public float origOffsetY;

	private boolean mirrorH = false;
	private boolean mirrorV = false;
	// we assume 0 angle is what desired picture to see from natural original
	// face.
	private int angle = 0;

	private float saveOffsetX = 0;
	private float saveOffsetY = 0;
	private float saveZoom = 0;
	private float saveLargestSide = 0;

	private boolean saveMirrorH = false;
	private boolean saveMirrorV = false;
	private int saveAngle = 0;
	private RectF saveBounds = new RectF();

	public RectF origBounds = new RectF();
	public float origZoom;
	public int origDataUsage = 0;

	private boolean selected = false; // part of action area for new image or
										// effect
	private boolean active = false; // part of collage or not (ie replaced by
									// resizing
									// of other tiles)
	public int imagePicked = 0;
	private PointF centerOrig = new PointF();
	public ClassicTileManipulator manipulator = null;

	public ClassicLayoutTile(int aId) {
		id = aId;
	}

	/**
	 * Spin-waits until the flag flips from false to true, so a caller that already holds the lock
	 * would loop forever. Always returns true.
	 */
	public boolean lock() {
		while (!locked.compareAndSet(false, true))
			;
		return true;
	}

	public void unlock() {
		// Logs an unbalanced unlock but still clears the flag.
		if (!locked.get()) {
			Log.e("TILE", "Attempt to unlock not locked tile");
		}
		locked.set(false);
	}

	/**
	 * saveZoom keeps zoom * preZoom so restoreTransformation can divide by whatever preZoom the
	 * picture has then, and saveLargestSide records the tile's larger screen side so the zoom can
	 * be rescaled to a new tile size.
	 */
	public void saveTransformation() {
		saveOffsetX = offsetX;
		saveOffsetY = offsetY;
		saveZoom = zoom * picture.preZoom;
		saveLargestSide = Math.max(getScreenWidth(), getScreenHeight());
		saveMirrorH = mirrorH;
		saveMirrorV = mirrorV;
		saveAngle = angle;
		saveBounds.set(bounds);
	}

	public void restoreTransformation(float newCanvasWidth,
			float newCanvasHeight, float absCenterX, float absCenterY) {
		offsetX = saveOffsetX;
		offsetY = saveOffsetY;

		mirrorH = saveMirrorH;
		mirrorV = saveMirrorV;
		angle = saveAngle;
		bounds.set(saveBounds);
		// tile screen coordinates should be updated
		screenBounds.set(bounds.left * newCanvasWidth + absCenterX, bounds.top
				* newCanvasHeight + absCenterY, bounds.right * newCanvasWidth
				+ absCenterX, bounds.bottom * newCanvasHeight + absCenterY);
		float newLargeSide = Math.max((bounds.right - bounds.left)
				* newCanvasWidth, (bounds.bottom - bounds.top)
				* newCanvasHeight);
		// For example, a largest side of 400 grown to 600 gives ratio 1.5. With saveZoom 2 and
		// preZoom 0.5 this makes zoom 2 / 0.5 * 1.5 = 6.
		float sideRatio = newLargeSide / saveLargestSide;
		// but save zoom is impacted by pre zoom
		zoom = saveZoom / picture.preZoom * sideRatio;
		if (null != manipulator) {
			manipulator.fixateTile();
		}

	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public void resetMirrors() {
		mirrorH = false;
		mirrorV = false;
	}

	public void resetPicturePath() {
		picture.picturePath = null;
	}

	public void clear() {
		manipulator.shutdown();
		picture.clear();

	}

	/**
	 * Records the raw point at the tile center before changing the transform, then pans so that
	 * same raw point is centered again.
	 */
	public void rotate90() {
		getOrigCenterPoint();
		angle += 1;
		// Keeps the angle in quarter turns, 0 to 3.
		angle %= 4;
		// After a quarter turn the horizontal axis becomes vertical, so the two mirror flags trade
		// places.
		boolean t = mirrorH;
		mirrorH = mirrorV;
		mirrorV = t;
		panToOrigCenter();
	}

	public void mirrorHorizontally() {
		getOrigCenterPoint();
		mirrorH = !mirrorH;
		panToOrigCenter();
	}

	public void setHMirror(boolean value) {
		mirrorH = value;
	}

	public void setVMirror(boolean value) {
		mirrorV = value;
	}

	public void mirrorVertically() {
		getOrigCenterPoint();
		mirrorV = !mirrorV;
		panToOrigCenter();
	}

	/**
	 * Must run before the transform changes. Leaves the raw coordinate of the tile center in
	 * centerOrig for panToOrigCenter.
	 */
	private void getOrigCenterPoint() {
		centerOrig.x = getScreenWidth() / 2;
		centerOrig.y = getScreenHeight() / 2;
		getRawPictureCoordinates(centerOrig, offsetX, offsetY, zoom);
	}

	private void panToOrigCenter() {
		getScreenCoordinates(centerOrig, offsetX, offsetY, zoom);
		// How far the saved raw point now lands from the tile center. The offsets are shifted back
		// by that amount.
		float xfix = centerOrig.x - getScreenWidth() / 2;
		float yfix = centerOrig.y - getScreenHeight() / 2;
		manipulator.moveTile(offsetX - xfix, offsetY - yfix);
		manipulator.fixateTile();

	}

	public boolean mirroredHorizontally() {
		return mirrorH;
	}

	public boolean mirroredVertically() {
		return mirrorV;
	}

	public int getAngle() {
		return angle;
	}

	public void setBounds(float left, float top, float right, float bottom) {
		bounds.left = left;
		bounds.top = top;
		bounds.right = right;
		bounds.bottom = bottom;
	}

	public void setScreenBounds(float left, float top, float right, float bottom) {
		screenBounds.left = left;
		screenBounds.top = top;
		screenBounds.right = right;
		screenBounds.bottom = bottom;
	}

	public void setXOffset(float offset) {
		offsetX = offset;
	}

	public void setYOffset(float offset) {
		offsetY = offset;
	}

	public void setOffsets(float _x, float _y) {
		offsetX = _x;
		offsetY = _y;
	}

	public void setZoom(float newZoom) {
		zoom = newZoom;
	}

	public void setLastZoom(float newZoom) {
		lastZoom = newZoom;
	}

	public float getLastZoom() {
		return lastZoom;
	}

	public void setSaveZoom(float newZoom) {
		saveZoom = newZoom;
	}

	private float lastCenterX, lastCenterY;

	public void setLastCenter(float x, float y) {
		lastCenterX = x;
		lastCenterY = y;
	}

	public float getSaveLargestSide() {
		return saveLargestSide;
	}

	public void setSaveLargestSide(float newSideSize) {
		this.saveLargestSide = newSideSize;
	}

	public void markSelected(boolean selection) {
		this.selected = selection;
	}

	public void setActive(boolean isActive) {
		active = isActive;
	}

	public boolean isActive() {
		return active;
	}

	public void setPictureFile(String path, boolean resetTfms) {
		picture.setPictureFile(path);
		resetTransformations = resetTfms;
	}

	public void assignBitmap(TileBitmapData tbd, boolean resetTransformations,
			float layoutLargestSide) {
		lock();
		// clear() calls manipulator.shutdown(), so manipulator must be set before a different
		// bitmap is assigned.
		if (tbd.mBitmap != getPicture().picture) {
			clear();
		}
		getPicture().setPictureFile(tbd.path);
		getPicture().setBitmap(tbd);

		float w = getScreenWidth();
		float h = getScreenHeight();
		// A tile not laid out yet has zero screen size. The size stored with the bitmap data is
		// used instead, which also avoids dividing by zero below.
		if (0 == w || 0 == h) {
			w = tbd.origTileScreenBounds.right - tbd.origTileScreenBounds.left;
			h = tbd.origTileScreenBounds.bottom - tbd.origTileScreenBounds.top;
			screenBounds.set(tbd.origTileScreenBounds);
		}

		if (resetTransformations) {
			setAngle(tbd.defaultAngle);
			manipulator.getEffectsParams().reset();
			resetMirrors();
			float pictureAspectRatio;
			pictureAspectRatio = getWorkPictureWidth()
					/ (float) getWorkPictureHeight();
			float areaAspectRatio = w / h;
			// Scales so the picture covers the whole tile and centers the overflow with a negative
			// offset. For example, a 1000x500 picture in a 300x300 tile takes the else branch:
			// zoom 300 / 500 = 0.6, width 600, offsetX = -(600 - 300) / 2 = -150.
			if (pictureAspectRatio < areaAspectRatio) {
				zoom = w / getWorkPictureWidth();
				offsetX = 0;
				offsetY = -(zoom * getWorkPictureHeight() - h) / 2;
			} else {
				// bitmap height fits into bmap area height.
				zoom = h / getWorkPictureHeight();
				offsetY = 0;
				offsetX = -(zoom * getWorkPictureWidth() - w) / 2;
			}

		} else {
			// The stored tile zoom includes preZoom, so it is divided out here like saveZoom.
			zoom = tbd.origTileZoom / getPicture().preZoom;
			// The rescale to the new layout size is skipped when no positive size is given.
			if (layoutLargestSide > 0) {
				zoom *= (layoutLargestSide / tbd.origLayoutLargestSide);
			}
			// keep the last viewed center point in the middle of the tile
			PointF center = new PointF(lastCenterX, lastCenterY);
			// Maps the last viewed raw center with zero offset, so the offset that puts it at the
			// tile middle is half the tile size minus the mapped point.
			getScreenCoordinates(center, 0, 0, zoom);
			offsetX = w / 2 - center.x;
			offsetY = h / 2 - center.y;
		}
		unlock();
	}

	public void setTopLine(int newId) {
		topLine = newId;
	}

	public void setBottomLine(int newId) {
		bottomLine = newId;
	}

	public void setLeftLine(int newId) {
		leftLine = newId;
	}

	public void setRightLine(int newId) {
		rightLine = newId;
	}

	public int getId() {
		return id;
	}

	public DipticPicture getPicture() {
		return picture;
	}

	public RectF getBounds() {
		return bounds;
	}

	public RectF getSaveBounds() {
		return saveBounds;
	}

	public int getTopLine() {
		return topLine;
	}

	public int getBottomLine() {
		return bottomLine;
	}

	public int getLeftLine() {
		return leftLine;
	}

	public int getRightLine() {
		return rightLine;
	}

	public RectF getScreenBounds() {
		return screenBounds;
	}

	public float getZoom() {
		return zoom;
	}

	public float getSaveZoom() {
		return saveZoom;
	}

	public float getXOffset() {
		return offsetX;
	}

	public float getYOffset() {
		return offsetY;
	}

	public float getWidth() {
		return bounds.right - bounds.left;
	}

	public float getHeight() {
		return bounds.bottom - bounds.top;
	}

	public float getScreenWidth() {
		return screenBounds.right - screenBounds.left;
	}

	public float getScreenHeight() {
		return screenBounds.bottom - screenBounds.top;
	}

	public PhotoEffectsParams getPhotoEffects() {
		return manipulator.getEffectsParams();
	}

	public boolean isSelected() {
		return selected;
	}

	public float getWorkPictureScreenWidth() {
		// An odd angle is a quarter or three-quarter turn, so width and height swap.
		if (0 == (angle & 1)) {
			return picture.picture.getWidth() * zoom;
		}
		return picture.picture.getHeight() * zoom;
	}

	public float getWorkPictureScreenHeight() {
		if (0 == (angle & 1)) {
			return picture.picture.getHeight() * zoom;
		}
		return picture.picture.getWidth() * zoom;
	}

	public int getWorkPictureWidth() {
		if (0 == (angle & 1)) {
			return picture.picture.getWidth();
		}
		return picture.picture.getHeight();
	}

	public int getWorkPictureHeight() {
		if (0 == (angle & 1)) {
			return picture.picture.getHeight();
		}
		return picture.picture.getWidth();
	}

	public int getZoomCacheWidth() {
		if (0 == (angle & 1)) {
			return picture.getZoomCache().bitmap.getWidth();
		}
		return picture.getZoomCache().bitmap.getHeight();
	}

	public int getZoomCacheHeight() {
		if (0 == (angle & 1)) {
			return picture.getZoomCache().bitmap.getHeight();
		}
		return picture.getZoomCache().bitmap.getWidth();
	}

	/**
	 * Translate raw coordinates of picture depending on orientation and mirror
	 * and compute screen coordinates. preZoom is inner factor (to force use of
	 * bitmap without crops) to compute screen coordinates Results in screen
	 * coordinates updated point
	 */
	public void getScreenCoordinates(PointF point, float x, float y, float z) {
		// angle is the rotate step (in quarter turns) for raw picture
		float rawWidth, rawHeight;
		switch (angle) {
		case 1:
			// width and height swap places
			rawWidth = picture.rawHeight;
			rawHeight = picture.rawWidth;
			float tx = point.x;
			point.x = picture.rawHeight - point.y;
			point.y = tx;
			break;
		case 2:
			rawWidth = picture.rawWidth;
			rawHeight = picture.rawHeight;
			point.x = picture.rawWidth - point.x;
			point.y = picture.rawHeight - point.y;
			break;
		case 3:
			rawWidth = picture.rawHeight;
			rawHeight = picture.rawWidth;
			tx = point.x;
			point.x = point.y;
			point.y = picture.rawWidth - tx;
			break;
		default:
			rawWidth = picture.rawWidth;
			rawHeight = picture.rawHeight;
			break;
		}
		if (mirrorH) {
			point.x = rawWidth - point.x;
		}
		if (mirrorV) {
			point.y = rawHeight - point.y;
		}
		point.x *= picture.preZoom * z;
		point.y *= picture.preZoom * z;
		point.x += x;
		point.y += y;
	}

	/**
	 * Translate point in screen (tile) coordinates to raw picture coordinates.
	 * preZoom is inner factor (to force use of bitmap without crops). Result is
	 * in point.
	 */

	public void getRawPictureCoordinates(PointF point, float x, float y, float z) {

		point.x += -x;
		point.y += -y;
		point.x /= picture.preZoom * z;
		point.y /= picture.preZoom * z;
		switch (angle) {
		case 1:
			float t = point.x;
			// With angle 1 the vertical mirror acts on the raw x axis and the horizontal mirror on
			// the raw y axis, the same trade that rotate90 makes with the flags.
			if (mirrorV) {
				point.x = picture.rawWidth - point.y;
			} else {
				point.x = point.y;
			}
			if (mirrorH) {
				point.y = t;
			} else {
				point.y = picture.rawHeight - t;
			}
			break;
		case 2:

			if (!mirrorH) {
				point.x = picture.rawWidth - point.x;
			}
			if (!mirrorV) {
				point.y = picture.rawHeight - point.y;
			}
			break;
		case 3:
			t = point.x;
			if (mirrorV) {
				point.x = point.y;
			} else {
				point.x = picture.rawWidth - point.y;
			}
			if (mirrorH) {
				point.y = picture.rawHeight - t;
			} else {
				point.y = t;
			}
			break;
		default:
			if (mirrorH) {
				point.x = picture.rawWidth - point.x;
			}
			if (mirrorV) {
				point.y = picture.rawHeight - point.y;
			}
			break;
		}

	}
}
