/*
 * Draws a collage of picture tiles inside a rectangle (the diptic) centered in a square view, with
 * a frame that can be rounded outside, between tiles or both, and routes touches to per-tile or
 * whole-layout handlers. sizeChanged applies the aspect pair (hRatio, vRatio) to the view size and
 * stores the centering paddings and diptic size. onDraw and every forwarded touch event use those
 * values. setLayout attaches a handler to each tile and one to the layout, and must run before
 * touches arrive outside framing mode. Pointers are mapped by id to the handler that received
 * their down event, so later moves and the up reach the same handler.
 */
package com.zentenia.views.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.smsbackupandroid.lib.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CollageView extends ImageView {

    /**
     * Paired presets read together by setRatioIdx: each index gives the share of the view width
     * and of the view height the diptic takes. For example, index 0 gives full width and half
     * height, index 3 a square, and index 6 half width and full height.
     */
    public static final float[] hRatios = { 1.0f, 1.0f, 1.0f, 1.0f, 0.75f, 0.5625f, 0.5f };
    public static final float[] vRatios = { 0.5f, 0.5625f, 0.75f, 1.0f, 1.0f, 1.0f, 1.0f };

    /**
     * Offsets of the diptic from the view's left and top edges, each half of the unused space, so
     * the diptic is centered; set only in sizeChanged.
     */
    private float hPadding, vPadding;
    /**
     * Shares of the view width and height given to the diptic; a change takes effect only on the
     * next sizeChanged.
     */
    private float hRatio;
    private float vRatio;

    /**
     * Diptic size in pixels; tile bounds and layout line points are in 0..1 units of this size, as
     * the drawing code multiplies them by it.
     */
    private float dipticWidth, dipticHeight;

    public static final int MODE_UNDEFINED = -1; 
    public static final int MODE_SELECT = 0;
    public static final int MODE_TRANSFORM = 1;
    public static final int MODE_EFFECTS = 2;

    /**
     * Holds one of the MODE constants; onDraw only checks for MODE_EFFECTS, to pick the tile
     * background color.
     */
    private int mode = MODE_UNDEFINED;
    /**
     * When set, touches go to the layout handler instead of a tile, the diptic is dimmed, arrows
     * are drawn on layout lines and the active-tile outline is hidden.
     */
    private boolean framing = false;

    private DipticClassicLayout layoutData = null;

    /**
     * Shared by the fills in onDraw and drawLineArrows; its color, style, filter and stroke width
     * are overwritten before each use rather than reset.
     */
    private Paint paint = new Paint();
    /**
     * Used only for the red outline of the active tile.
     */
    private Paint paintActive = new Paint();

    private Drawable hArrow, vArrow;

    private Drawable addPhoto;

    /**
     * Scratch rectangles filled by getVisibleArea and getDrawingAreas for each tile, so drawing
     * allocates none for them.
     */
    private Rect src = new Rect(), dst = new Rect();

    /**
     * Each call gets the pointer index within the event plus the diptic padding and size, so the
     * handler can map view coordinates into the diptic.
     */
    public static interface TouchEventHandler {
        void onTouchEvent(MotionEvent ev, int pointerIdx, float hPadding, float vPadding, float dipticWidth, float dipticHeight);
    }

    /**
     * Host hooks handed to every tile handler; loadTilesContent is called from sizeChanged when a
     * tile has a picture path but no bitmap yet.
     */
    public static interface DipticCallbacks {
        void onTileTap(ClassicLayoutTile tile);
        void loadTilesContent();
        void notifyTileActivity();
    }

    private DipticCallbacks cbHandler = null;

    /**
     * Scratch points for the zoom cache corners in onDraw.
     */
    private PointF p1 = new PointF(), p2 = new PointF();

    /**
     * Scratch oval reused by makeClipping; fields set for one corner arc carry over to the next.
     */
    RectF oval = new RectF();

    /**
     * Reused clipping paths: the rounded outer outline, the area inside the frame, and the current
     * tile's area.
     */
    Path outerClipping = new Path(), innerClipping = new Path(), tileClipping = new Path();

    /**
     * Maps a pointer id to the handler that took its down event, so moves and the up reach that
     * handler even when pointer indices shift as other fingers go down or up.
     */
    HashMap<Integer, TouchEventHandler> manipulators = new HashMap<Integer, TouchEventHandler>();

    private ClassicLayoutManipulator layoutManipulator = null;

    private BorderEffectsParams borderEffects = null;

    /**
     * Seven dip in pixels, set in initDimensions; used for the layout handler and arrow strokes,
     * while onDraw's frame comes from the border effects.
     */
    private float frameWidthPx;

	private Context context;

    public CollageView(Context context) {
        super(context);
        this.context = context;
        // Both colors are derived from the border color of these defaults, so backgroundColor
        // starts equal to borderColor.
        borderEffects = new BorderEffectsParams(
            2,
            new HSL(0, 50, 100),
            false,
            false,
            50,
            new HSL(0, 0, 0)
        );
        this.borderColor = hsl2rgb(borderEffects.getBorderColor());
        this.backgroundColor = hsl2rgb(borderEffects.getBorderColor());
        // Runs after super so resources are available for the dip conversion and the drawables.
        initDimensions();
    }

    public CollageView(Context ctx, AttributeSet ats) {
        super(ctx, ats);
        this.context = ctx;
        // Same defaults and derived colors as the one-argument constructor.
        borderEffects = new BorderEffectsParams(
            2,
            new HSL(0, 50, 100),
            false,
            false,
            50,
            new HSL(0, 0, 0)
        );
        this.borderColor = hsl2rgb(borderEffects.getBorderColor());
        this.backgroundColor = hsl2rgb(borderEffects.getBorderColor());
        initDimensions();
    }

    /**
     * setLayout hands the handler set at that moment to each tile handler it creates, so set this
     * first.
     */
    public void setCallbacksHandler(DipticCallbacks cbHandler) {
        this.cbHandler = cbHandler;
    }

    /**
     * Replaces every tile handler and the layout handler; the layout must be non-null, and
     * frameWidthPx is already set by the constructor. Paddings and size are not recomputed here;
     * sizeChanged does that and sizes the layout.
     */
    public void setLayout(DipticClassicLayout layout) {
        this.layoutData = layout;
        for (int i = 0; i < layoutData.getTiles().size(); i++) {
            ClassicLayoutTile tile = layoutData.getTiles().get(i);
            tile.manipulator = new ClassicTileManipulator(tile, this, cbHandler);
        }
        layoutManipulator = new ClassicLayoutManipulator(layoutData, frameWidthPx, this);
    }

    /**
     * After this, setLayout must run again before touches reach tiles or tiles with bitmaps are
     * drawn, since both read tile.manipulator.
     */
    public void detachManipulators() {
        for (int i = 0; i < layoutData.getTiles().size(); i++) {
            ClassicLayoutTile tile = layoutData.getTiles().get(i);
            tile.manipulator.shutdown();
            tile.manipulator = null;
        }
    }

    /**
     * Requires a layout; each tile is cleared and the view redraws.
     */
    public void clear() {
        for (ClassicLayoutTile tile : layoutData.getTiles()) {
            tile.clear();
        }
        invalidate();
    }

    public BorderEffectsParams getBorderEffects() {
        return borderEffects;
    }

    public DipticClassicLayout getLayout() {
        return layoutData;
    }

    public float getDipticWidth() {
      return dipticWidth;
    }

    public float getDipticHeight() {
      return dipticHeight;
    }

    /**
     * Redraws only on a real change, since the tile background in onDraw depends on whether the
     * mode is MODE_EFFECTS.
     */
    public void setCurrentMode(int mode) {
        if (this.mode != mode) {
            invalidate();
        }
        this.mode = mode;
    }

    /**
     * Does not redraw; the caller invalidates when the dimming and arrows should appear or go.
     */
    public void setFraming(boolean framing) {
        this.framing = framing;
    }

    /**
     * ratio is treated as height over width. Below 1 the diptic keeps the full width and takes
     * ratio of the height, so 0.5 gives 1 x 0.5. Otherwise it keeps the full height and takes
     * 1/ratio of the width, so 2 gives 0.5 x 1. Call sizeChanged afterwards to apply it.
     */
    public void setRatio(float ratio) {
        if (ratio < 1.0f) {
            hRatio = 1.0f;
            vRatio = ratio;
        } else {
            hRatio = 1.0f / ratio;
            vRatio = 1.0f;
        }
    }

    /**
     * ratioIdx must be within 0..6, the length of both preset arrays; like setRatio it needs a
     * following sizeChanged.
     */
    public void setRatioIdx(int ratioIdx) {
        hRatio = hRatios[ratioIdx];
        vRatio = vRatios[ratioIdx];
    }

    public int getCurrentMode() {
        return mode;
    }

    public boolean isFraming() {
        return framing;
    }

    public float getHRatio() {
        return hRatio;
    }

    public float getVRatio() {
        return vRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is kept square: the width spec is used for both dimensions
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Recomputes the diptic size and centering, e.g. an 800x800 view with ratios 1 and 0.5625
     * gives an 800x450 diptic with hPadding 0 and vPadding 175. If any tile still lacks its
     * bitmap, it only sizes the layout and asks the host to load content. Otherwise it rescales
     * each loaded tile, sizes the layout and fixates the tiles.
     */
    public void sizeChanged() {
        dipticWidth  = getWidth() * hRatio;
        dipticHeight = getHeight() * vRatio;

        hPadding = (getWidth() - dipticWidth) / 2;
        vPadding = (getHeight() - dipticHeight) / 2;

        if (layoutData != null) {
            int tilesNo = layoutData.getTiles().size();
            boolean loadingRequired = false;
            // Stops at the first tile with a path but no bitmap; one such tile sends the whole
            // layout down the loading path.
            for (int i = 0; i < tilesNo; i++) {
                ClassicLayoutTile tile = layoutData.getTiles().get(i);
                if (
                    tile.getPicture().picturePath != null &&
                    tile.getPicture().getData() == null
                ) {
                    loadingRequired = true;
                    break;
                }
            }
            if (loadingRequired) {
                layoutData.setSize(hPadding, vPadding, dipticWidth, dipticHeight);
                if (cbHandler != null) {
                    cbHandler.loadTilesContent();
                }
            } else {
                // Rescaling comes before setSize, so each tile's getScreenWidth is read before the
                // layout takes the new size.
                updateTilesContent();
                layoutData.setSize(hPadding, vPadding, dipticWidth, dipticHeight);
                fixateTiles();
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Runs on every size change of the view; ratio changes call sizeChanged directly.
        sizeChanged();
    }

    /**
     * Only tiles with both a path and a loaded bitmap are fixated, and each of them needs an
     * attached handler.
     */
    public void fixateTiles() {
        int tilesNo = layoutData.getTiles().size();
        for (int i = 0; i < tilesNo; i++) {
            ClassicLayoutTile tile = layoutData.getTiles().get(i);
            if (
                tile.getPicture().picturePath != null &&
                tile.getPicture().getData() != null
            ) {
                tile.manipulator.fixateTile();
            }
        }
    }

    /**
     * Scales zoom and offsets by how much the tile's width grew, keeping each loaded picture at
     * the same share of its tile. Picture width and zoom cancel out, so the factor is new width
     * over old. For example, a tile spanning 0..0.5 that was 200 px wide becomes 400 px with
     * dipticWidth 800, so zoomChange is 2 and the zoom and both offsets double.
     */
    private void updateTilesContent() {
        int tilesNo = layoutData.getTiles().size();
        for (int i = 0; i < tilesNo; i++) {
            ClassicLayoutTile tile = layoutData.getTiles().get(i);
            if (
                tile.getPicture().getData() != null
            ) {
                float oldRatio = tile.getScreenWidth() / (tile.getWorkPictureWidth() * tile.getZoom());
                float newRatio = (tile.getBounds().right - tile.getBounds().left) * dipticWidth / (tile.getWorkPictureWidth() * tile.getZoom());
                float zoomChange = newRatio / oldRatio;
                tile.setZoom(tile.getZoom() * zoomChange);
                tile.setOffsets(tile.getXOffset() * zoomChange, tile.getYOffset() * zoomChange);
            }
        }
    }

    /**
     * ARGB frame color, from hsl2rgb of the border effects' border color.
     */
    int borderColor;

    /**
     * Filled under the rounded outer outline, so it shows only in the corners cut off when the
     * outside is rounded.
     */
    int backgroundColor;

    /**
     * Paints, in order: the frame, then for each tile its background, picture, zoom cache,
     * selection dim and active outline, then the framing overlays. Each tile is clipped to the
     * inner frame area intersected with its own inset, optionally rounded, rectangle.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Frame thickness scales with the larger view side against an 800 px reference, e.g.
        // border width 2 on a 1200 px view gives 3 px.
        float frameWidth = (borderEffects.getBorderWidth() * Math.max(getWidth(), getHeight()) / 800);

        // Replaces any clip left from super.onDraw with the whole view.
        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE );

        // With a rounded outside, the background fill covers the square corners first. The outer
        // clip then keeps the frame fill inside the rounded outline, and the inner path uses the
        // same rounding degree.
        if (borderEffects.isRoundedOutside()) {
            paint.setColor(backgroundColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(hPadding, vPadding, hPadding + dipticWidth, vPadding + dipticHeight, paint);
            makeClipping(hPadding, vPadding, dipticWidth, dipticHeight, borderEffects.getRoundingDegree(), outerClipping);
            canvas.clipPath(outerClipping, Region.Op.REPLACE);
            makeClipping(hPadding + frameWidth, vPadding + frameWidth, dipticWidth - 2 * frameWidth, dipticHeight - 2 * frameWidth, borderEffects.getRoundingDegree(), innerClipping);
        } else {
            // Without outer rounding the inner area is a plain rectangle inset by the frame on
            // every side.
            makeClipping(hPadding + frameWidth, vPadding + frameWidth, dipticWidth - 2 * frameWidth, dipticHeight - 2 * frameWidth, 0, innerClipping);
        }

        // The whole diptic gets the frame color first; the gaps left between tile clips show as
        // the frame.
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(hPadding, vPadding, hPadding + dipticWidth, vPadding + dipticHeight, paint);
        // From here tile drawing is limited to the area inside the outer frame.
        canvas.clipPath(innerClipping, Region.Op.REPLACE);

        // Kept so each tile starts without the previous tile's effects filter, and the overlays
        // after the loop draw unfiltered.
        ColorFilter defaultColorFilter = paint.getColorFilter();

        if (layoutData != null) {
            for (int idx = 0; idx < layoutData.getTiles().size(); idx++) {

                ClassicLayoutTile tile = layoutData.getTiles().get(idx);
                // The tile stays locked from reading its bounds to its last overlay and is
                // unlocked at the end of this iteration.
                tile.lock();

                // Drops the previous tile's clip, so each tile starts from the inner frame area.
                canvas.clipPath(innerClipping, Region.Op.REPLACE);

                float clippingLeft, clippingTop, clippingRight, clippingBottom;

                // Edges on the diptic border (bounds exactly 0 or 1) are inset by a full frame
                // width and shared edges by half, leaving a full frame between neighbours. With
                // frameWidth 4 and a split at screen x 400, one tile clips at 398 and the other at
                // 402.
                if (0 == tile.getBounds().left) {
                    clippingLeft = tile.getScreenBounds().left + frameWidth;
                } else {
                    clippingLeft = tile.getScreenBounds().left + frameWidth / 2;
                }
                if (0 == tile.getBounds().top) {
                    clippingTop = tile.getScreenBounds().top + frameWidth;
                } else {
                    clippingTop = tile.getScreenBounds().top + frameWidth / 2;
                }
                if (1.0f == tile.getBounds().right) {
                    clippingRight = tile.getScreenBounds().right - frameWidth;
                } else {
                    clippingRight = tile.getScreenBounds().right - frameWidth / 2;
                }
                if (1.0f == tile.getBounds().bottom) {
                    clippingBottom = tile.getScreenBounds().bottom - frameWidth;
                } else {
                    clippingBottom = tile.getScreenBounds().bottom - frameWidth / 2;
                }

                // Tile corners are rounded only when inside rounding is on; this clip intersects
                // the inner area set above.
                makeClipping(clippingLeft, clippingTop, clippingRight - clippingLeft, clippingBottom - clippingTop, borderEffects.isRoundedInside() ? borderEffects.getRoundingDegree() : 0, tileClipping);
                canvas.clipPath(tileClipping);

                Bitmap tileBitmap = null;
                DipticPicture picture = tile.getPicture();
                if (picture != null) {
                    tileBitmap = picture.getData();
                }

                // Restores the default filter before the background fill. The fill uses the
                // effects color only for a tile with a bitmap in MODE_EFFECTS, and the normal
                // background otherwise.
                paint.setColorFilter(defaultColorFilter);

                // paint tile's background
                if (tileBitmap != null && mode == MODE_EFFECTS) {
                  paint.setColor(getContext().getResources().getColor(R.color.diptic_effects_background));
                } else {
                  paint.setColor(getContext().getResources().getColor(R.color.diptic_background));
                }

                paint.setStyle(Paint.Style.FILL);
                // The fill covers the full screen bounds, but only the clipped part shows.
                canvas.drawRect(tile.getScreenBounds(), paint);

                if (tileBitmap != null) {

                    ZoomCache zoomCache = tile.getPicture().getZoomCache();

                    // Becomes true when the zoom cache alone covers the whole tile, so the full
                    // bitmap draw can be skipped.
                    boolean drawZoomCacheOnly = false;

                    float tx, ty, sx, sy;

                    tx = tile.getScreenBounds().left;
                    ty = tile.getScreenBounds().top;

                    // Mirroring is a scale of -1 on an axis, paired with a translation that moves
                    // the flipped picture back onto the tile.
                    sx = tile.mirroredHorizontally() ? -1 : 1;
                    sy = tile.mirroredVertically() ? -1 : 1;

                    // Saved before the per-angle rotate, scale and translate, and restored after
                    // the bitmaps, so overlays and the next tile use the plain view matrix.
                    canvas.save(Canvas.MATRIX_SAVE_FLAG);
                    // The angle counts quarter turns (rotation of 90 * angle degrees, 0..3). Each
                    // case rotates about the view origin, then translates in the rotated frame so
                    // the picture box, sized by its work width and height on screen, lands on the
                    // tile. Any other value leaves the matrix unchanged.
                    switch(tile.getAngle()) {
                    case 0:
                        if (tile.mirroredHorizontally() || tile.mirroredVertically()) {
                            if (tile.mirroredHorizontally()) {
                                // Under scale(-1, 1) a picture x maps to left + W - x. So x 0
                                // lands at the tile's left plus the picture width W, and x W at
                                // the left edge: the flipped picture spans the same columns.
                                tx = -tile.getScreenBounds().left - tile.getWorkPictureScreenWidth();
                            }
                            if (tile.mirroredVertically()) {
                                ty = -tile.getScreenBounds().top - tile.getWorkPictureScreenHeight();
                            }
                            canvas.scale(sx, sy);
                        }
                        canvas.translate(tx, ty);
                        break;
                    // After a 90 degree turn the canvas x axis points down the screen and y points
                    // left. So tx comes from the tile's top and ty from its left, offset by the
                    // picture width.
                    case 1:
                        tx = tile.getScreenBounds().top;
                        ty = -tile.getWorkPictureScreenWidth() - tile.getScreenBounds().left;
                        if (tile.mirroredHorizontally()) {
                            ty = tile.getScreenBounds().left;
                        }
                        if (tile.mirroredVertically()) {
                            tx = -tile.getWorkPictureScreenHeight() - tile.getScreenBounds().top;
                        }
                        canvas.rotate(90, 0, 0);
                        if (tile.mirroredHorizontally() || tile.mirroredVertically()) {
                            // For quarter turns the axes are swapped, so the mirror factors are
                            // passed as (sy, sx).
                            canvas.scale(sy, sx);
                        }
                        canvas.translate(tx, ty);
                        break;
                    case 2:
                        tx = -tile.getWorkPictureScreenWidth() - tile.getScreenBounds().left;
                        ty = -tile.getWorkPictureScreenHeight() - tile.getScreenBounds().top;
                        if (tile.mirroredHorizontally()) {
                            tx = tile.getScreenBounds().left;
                        }
                        if (tile.mirroredVertically()) {
                            ty = tile.getScreenBounds().top;
                        }
                        // A half turn flips both axes, so both translations are negated with the
                        // picture size. Mirroring on an axis cancels that axis's flip and uses the
                        // plain tile edge instead.
                        canvas.rotate(180, 0, 0);
                        if (tile.mirroredHorizontally() || tile.mirroredVertically()) {
                            canvas.scale(sx, sy);
                        }
                        canvas.translate(tx, ty);
                        break;
                    case 3:
                        tx = -tile.getWorkPictureScreenHeight() - tile.getScreenBounds().top;
                        ty = tile.getScreenBounds().left;
                        if (tile.mirroredHorizontally()) {
                            ty = -tile.getWorkPictureScreenWidth() - tile.getScreenBounds().left;
                        }
                        if (tile.mirroredVertically()) {
                            tx = tile.getScreenBounds().top;
                        }
                        // Three quarter turns point the canvas x axis up the screen and y to the
                        // right, the reverse of the 90 degree case.
                        canvas.rotate(270, 0, 0);
                        if (tile.mirroredHorizontally() || tile.mirroredVertically()) {
                            canvas.scale(sy, sx);
                        }
                        canvas.translate(tx, ty);
                        break;
                    }

                    // The cache matters only when zoomed past 1. Its corners are converted to
                    // screen points, and the area it covers at scale zoom * preZoom / cacheZoom is
                    // computed into dst.
                    if (tile.getZoom() > 1.0f && zoomCache != null) {
                        p1.set(zoomCache.zoomCacheBounds.left, zoomCache.zoomCacheBounds.top);
                        p2.set(zoomCache.zoomCacheBounds.right, zoomCache.zoomCacheBounds.bottom);
                        tile.getScreenCoordinates(p1, tile.getXOffset(), tile.getYOffset(), tile.getZoom());
                        tile.getScreenCoordinates(p2, tile.getXOffset(), tile.getYOffset(), tile.getZoom());
                        if (ClassicTileManipulator.getVisibleArea(
                                tile.getScreenBounds(),
                                Math.min(p1.x, p2.x), Math.min(p1.y, p2.y),
                                tile.getZoomCacheWidth(), tile.getZoomCacheHeight(),
                                tile.getZoom() * tile.getPicture().preZoom / zoomCache.cacheZoom,
                                dst
                        )) {
                            // The base bitmap is skipped only if the cache's visible rectangle
                            // covers the tile's int-truncated screen bounds on all four sides.
                            if (
                                    dst.left <= (int)tile.getScreenBounds().left &&
                                    dst.top <= (int)tile.getScreenBounds().top &&
                                    dst.right >= (int)tile.getScreenBounds().right &&
                                    dst.bottom >= (int)tile.getScreenBounds().bottom
                            ) {
                                drawZoomCacheOnly = true;
                            }
                        }
                    }

                    // The tile's effects filter applies to both the base bitmap and the zoom
                    // cache.
                    paint.setColorFilter(tile.manipulator.getEffectsParams().getColorFilter());
                    // Overwrites the dst computed by the coverage test above.
                    if (ClassicTileManipulator.getDrawingAreas(
                            tile.getScreenBounds(),
                            tile.getXOffset(), tile.getYOffset(),
                            0, 0, tileBitmap.getWidth(), tileBitmap.getHeight(),
                            tile.getZoom(), tile.getAngle(), tile.mirroredHorizontally(), tile.mirroredVertically(),
                            src, dst
                    )) {
                        // The base bitmap is drawn first, so the cache drawn after it lies on top.
                        if (!drawZoomCacheOnly) {
                            canvas.drawBitmap(tileBitmap, src, dst, paint);
                        }
                        if (tile.getZoom() > 1.0f && zoomCache != null) {
                            // The cache's origin is its bounds' top-left scaled by zoom * preZoom,
                            // and its pixels scale by zoom * preZoom / cacheZoom. For example,
                            // zoom 2, preZoom 1 and cacheZoom 2 draw the cache at 1:1.
                            if (
                                    ClassicTileManipulator.getDrawingAreas(
                                            tile.getScreenBounds(),
                                            tile.getXOffset(), tile.getYOffset(),
                                            tile.getZoom() * tile.getPicture().preZoom * zoomCache.zoomCacheBounds.left,
                                            tile.getZoom() * tile.getPicture().preZoom * zoomCache.zoomCacheBounds.top,
                                            zoomCache.bitmap.getWidth(), zoomCache.bitmap.getHeight(),
                                            tile.getZoom() * tile.getPicture().preZoom / zoomCache.cacheZoom, tile.getAngle(), tile.mirroredHorizontally(), tile.mirroredVertically(),
                                            src, dst
                                    )
                            ) {
                                canvas.drawBitmap(zoomCache.bitmap, src, dst, paint);
                            }
                        }
                    }

                    canvas.restore();
                }

                // A selected tile gets a dim overlay across its full bounds, limited by the tile
                // clip.
                if (tile.isSelected()) {
                    paint.setColor(getContext().getResources().getColor(R.color.diptic_tile_dim));
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(tile.getScreenBounds(), paint);
                    paint.setColor(getContext().getResources().getColor(R.color.diptic_frame));
                    paint.setStyle(Paint.Style.STROKE);
                }

                // Skipped in framing mode. Each edge that equals the padded diptic rectangle's
                // edge exactly is inset by a full frame width, other edges by half, matching the
                // tile clip.
                if (tile.isActive() && !framing) {
                    paintActive.setColor(Color.RED);
                    paintActive.setStyle(Paint.Style.STROKE);
                    paintActive.setStrokeWidth(8.0f);

                    RectF rect = new RectF();
                    RectF rectSrc = tile.getScreenBounds();
                    float l = rectSrc.left;
                    float t = rectSrc.top;
                    float r = rectSrc.right;
                    float b = rectSrc.bottom;

                    RectF outRect = new RectF(hPadding, vPadding, hPadding + dipticWidth, vPadding + dipticHeight);

                    if( Math.abs(outRect.left - rectSrc.left) > 0f ) {
                        rect.left = l + frameWidth / 2;
                    } else {
                         rect.left = l + frameWidth;
                    }
                    if( Math.abs(outRect.right - rectSrc.right) > 0f ) {
                        rect.right = r - frameWidth / 2;
                    } else {
                        rect.right = r - frameWidth;
                    }
                    if( Math.abs(outRect.top - rectSrc.top) > 0f ) {
                        rect.top = t + frameWidth / 2;
                    } else {
                        rect.top = t + frameWidth;
                    }
                    if( Math.abs(outRect.bottom - rectSrc.bottom) > 0f ) {
                        rect.bottom = b - frameWidth / 2;
                    } else {
                        rect.bottom = b - frameWidth;
                    }

                    // Puts the add-photo icon in the tile's top-right corner, 8 px inside the
                    // frame. With right 400, top 0, frameWidth 4 and a 48 px icon, the bounds are
                    // 340, 12, 388, 60.
                    addPhoto.setBounds(
                        (int)(r - addPhoto.getIntrinsicWidth() - frameWidth - 8),
                        (int)(t + frameWidth + 8),
                        (int)(r - frameWidth - 8),
                        (int)(t + addPhoto.getIntrinsicHeight() + frameWidth + 8)
                    );
                    addPhoto.draw(canvas);

                    canvas.drawRect(rect, paintActive);

                }

                tile.unlock();

            }
        }

        // Resets the clip to the whole view, so the framing dim and arrows are not limited to the
        // last tile.
        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);

        paint.setColorFilter(defaultColorFilter);

        // In framing the whole diptic is dimmed, and each layout line gets an arrow at the
        // midpoint computed in drawLineArrows.
        if (framing) {
            paint.setColor(getContext().getResources().getColor(R.color.diptic_tile_dim));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(hPadding, vPadding, hPadding + dipticWidth, vPadding + dipticHeight, paint);
        }

        if (framing && layoutData != null) {

            ArrayList<ClassicLayoutLine> layoutLines = layoutData.getLines();
            int lls = layoutLines.size();

            for (int i = 0; i < lls; i++) {
                ClassicLayoutLine line = layoutLines.get(i);
                drawLineArrows(line, canvas, paint);
            }

        }

    }

    /**
     * Builds a rectangle with elliptical corners, where roundingDegree is the percentage of the
     * width and height each corner oval takes. For w 200 and degree 20 the ovals are 40 wide, and
     * the top edge runs from l + 20 to l + 180. At 0 only lines are added; at 100 the lines are
     * skipped and the four arcs form an ellipse. The path is reset first so it can be reused.
     */
    private void makeClipping(float l, float t, float w, float h, float roundingDegree, Path clippingPath) {
        clippingPath.reset();
        clippingPath.moveTo(l + (roundingDegree * w / 200), t);
        if (roundingDegree < 100) clippingPath.lineTo(l + w - (roundingDegree * w / 200), t);
        if (roundingDegree > 0) {
            // Corners go clockwise from the top-right, each arcTo sweeping 90 degrees from 270, 0,
            // 90 and 180. Each later corner edits only the oval fields that differ from the
            // previous one.
            oval.set(l + w - (roundingDegree * w / 100), t, l + w, t + (roundingDegree * h / 100));
            clippingPath.arcTo(oval, 270.0f, 90.0f);
        }
        if (roundingDegree < 100) clippingPath.lineTo(l + w, t + h - (roundingDegree * h / 200));
        if (roundingDegree > 0) {
            oval.top = t + h - (roundingDegree * h / 100); oval.bottom = t + h;
            clippingPath.arcTo(oval, 0.0f, 90.0f);
        }
        if (roundingDegree < 100) clippingPath.lineTo(l + (roundingDegree * w / 200), t + h);
        if (roundingDegree > 0) {
            oval.left = l; oval.right = l + (roundingDegree * w / 100);
            clippingPath.arcTo(oval, 90.0f, 90.0f);
        }
        if (roundingDegree < 100) clippingPath.lineTo(l, t + (roundingDegree * h / 200));
        if (roundingDegree > 0) {
            oval.top = t; oval.bottom = t + (roundingDegree * h / 100);
            clippingPath.arcTo(oval, 180.0f, 90.0f);
        }
        clippingPath.close();
    }

    /**
     * Anchors the arrow at the midpoint between the line's first point and an end point. That end
     * point is the line's last point or a bound line's point, whichever has the smallest sum of x
     * and y differences from the first point.
     */
    private void drawLineArrows(ClassicLayoutLine line, Canvas canvas, Paint paint) {

        PointF p1 = line.getFirstPoint();
        PointF p2 = line.getLastPoint();

        ArrayList<ClassicLayoutLine> boundLines = line.getBoundLines();
        for(ClassicLayoutLine boundLine : boundLines) {
            // A bound line whose conn1 is this line's id is tested by its first point, otherwise
            // by its last. For a line from (0, 0.5) to (1, 0.5) and a bound line starting at (0.4,
            // 0.5), p2 becomes (0.4, 0.5) because 0.4 < 1.
            if (boundLine.getConn1() == line.getId()) {
                if (
                        (boundLine.getFirstPoint().x - p1.x) + (boundLine.getFirstPoint().y - p1.y) <
                        (p2.x - p1.x) + (p2.y - p1.y)
                ) {
                    p2 = boundLine.getFirstPoint();
                }
            } else {
                if (
                    (boundLine.getLastPoint().x - p1.x) + (boundLine.getLastPoint().y - p1.y) <
                    (p2.x - p1.x) + (p2.y - p1.y)
                ) {
                    p2 = boundLine.getLastPoint();
                }
            }
        }

        // Converts the 0..1 midpoint to the screen: with p1 (0, 0.5), p2 (0.4, 0.5), dipticWidth
        // 800 and hPadding 0, x is 160.
        float x = hPadding + (p1.x + p2.x) * dipticWidth / 2;
        float y = vPadding + (p1.y + p2.y) * dipticHeight / 2;

        // Arrows are drawn centered on the origin after this translate, which is undone at the end
        // so later drawing is not shifted.
        canvas.translate( x, y );

        paint.setColor(getContext().getResources().getColor(R.color.arrow_fill));
        paint.setStyle(Paint.Style.FILL);
        // Lines whose rule is DIRC_VERTICAL get the horizontal arrow drawable, the others the
        // vertical one.
        if(ClassicLayoutLine.DIRC_VERTICAL == line.getRule()) {
            int hArrowWidth = hArrow.getIntrinsicWidth();
            int hArrowHeight = hArrow.getIntrinsicHeight();

            hArrow.setBounds( -hArrowWidth / 2, -hArrowHeight / 2, hArrowWidth / 2, hArrowHeight / 2 );
            hArrow.draw( canvas );
        } else {
            int vArrowWidth = vArrow.getIntrinsicWidth();
            int vArrowHeight = vArrow.getIntrinsicHeight();

            vArrow.setBounds( -vArrowWidth / 2, -vArrowHeight / 2, vArrowWidth / 2, vArrowHeight / 2 );
            vArrow.draw( canvas );
        }


        // The same drawable with the same bounds is drawn again after the stroke settings are
        // applied.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getContext().getResources().getColor(R.color.arrow_stroke));
        paint.setStrokeWidth( frameWidthPx / 3 );
        if(ClassicLayoutLine.DIRC_VERTICAL == line.getRule()) {
            int hArrowWidth = hArrow.getIntrinsicWidth();
            int hArrowHeight = hArrow.getIntrinsicHeight();

            hArrow.setBounds( -hArrowWidth / 2, -hArrowHeight / 2, hArrowWidth / 2, hArrowHeight / 2 );
            hArrow.draw( canvas );
        } else {
            int vArrowWidth = vArrow.getIntrinsicWidth();
            int vArrowHeight = vArrow.getIntrinsicHeight();

            vArrow.setBounds( -vArrowWidth / 2, -vArrowHeight / 2, vArrowWidth / 2, vArrowHeight / 2 );
            vArrow.draw( canvas );
        }

        // Leaves paint with the frame color and a frameWidthPx stroke on return.
        paint.setColor(getContext().getResources().getColor(R.color.diptic_frame));
        paint.setStrokeWidth(frameWidthPx);

        canvas.translate( -x, -y );

    }

    /**
     * Converts the 7 dip frame width to pixels with the display density, e.g. 14 px at density 2.
     * It also loads the arrow and add-photo drawables that the drawing code uses.
     */
    private void initDimensions() {
        float frameWidth = 7.0f;
        frameWidthPx = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, frameWidth, getContext().getResources().getDisplayMetrics() );

        hArrow = getResources().getDrawable( R.drawable.collage_view_arrow_horizontal );
        vArrow = getResources().getDrawable( R.drawable.collage_view_arrow );
        addPhoto = getResources().getDrawable( R.drawable.collage_view_add_photo );
	}

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Every branch returns true, so the view keeps receiving the rest of each gesture.
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            {
                // The action index names the pointer that went down; its id stays the same for
                // that pointer's lifetime, so the id is the map key.
                int idx = ev.getActionIndex();
                int id = ev.getPointerId(idx);

                // Outside framing a layout is required; the first tile whose screen bounds contain
                // the point, edges included, takes the pointer.
                if (!framing) {

                    ClassicLayoutTile targetTile = null;
                    for (int i = 0; i < layoutData.getTiles().size(); i++) {
                        ClassicLayoutTile tile = layoutData.getTiles().get(i);
                        if (
                            ev.getX(idx) < tile.getScreenBounds().left ||
                            ev.getX(idx) > tile.getScreenBounds().right |
                            ev.getY(idx) < tile.getScreenBounds().top  |
                            ev.getY(idx) > tile.getScreenBounds().bottom
                        ) {
                            continue;
                        } else {
                            targetTile = tile;
                            break;
                        }
                    }

                    // A touch outside every tile is consumed but not recorded, so its later events
                    // find no handler.
                    if (targetTile == null) return true;

                    manipulators.put(id, targetTile.manipulator);
                    targetTile.manipulator.onTouchEvent(ev, idx, hPadding, vPadding, dipticWidth, dipticHeight);

                } else { // Framing mode

                    // In framing every pointer goes to the single layout handler.
                    manipulators.put(id, layoutManipulator);
                    layoutManipulator.onTouchEvent(ev, idx, hPadding, vPadding, dipticWidth, dipticHeight);

                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:

            {
                int idx = ev.getActionIndex();
                int id = ev.getPointerId(idx);
                // Forwarded to the handler from the down event, then the mapping is dropped so the
                // id can be reused.
                TouchEventHandler manipulator = manipulators.get(id);
                if (manipulator != null) {
                    manipulator.onTouchEvent(ev, idx, hPadding, vPadding, dipticWidth, dipticHeight);
                    manipulators.remove(id);
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            {
                // A move event carries all pointers, so each mapped one is forwarded with its
                // current index; a redraw follows every move.
                int pointers = ev.getPointerCount();
                for (int idx = 0; idx < pointers; idx++) {
                    int id = ev.getPointerId(idx);
                    TouchEventHandler manipulator = manipulators.get(id);
                    if (manipulator != null) manipulator.onTouchEvent(ev, idx, hPadding, vPadding, dipticWidth, dipticHeight);
                }
            }
            invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
            // Every pointer is unmapped, and any handler it had still receives the cancel event.
            for (int idx = 0; idx < ev.getPointerCount(); idx++) {
                TouchEventHandler manipulator = manipulators.remove(ev.getPointerId(idx));
                if (manipulator != null) manipulator.onTouchEvent(ev, idx, hPadding, vPadding, dipticWidth, dipticHeight);
            }
            break;
        }

        return true;
    }

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void backupState() {
		layoutData.backupState();
	}

	public void restoreState() {
		// Restores with the current diptic size, then redraws.
		layoutData.restoreState(getDipticWidth(), getDipticHeight());
		invalidate();
	}

	/**
	 * Converts HSL, each component on a 0..100 scale with hue 100 a full turn, to an opaque RGB
	 * color. q and p bound the channel range, and each channel samples the hue shifted by a third
	 * of a turn. For example, hue 0, saturation 100 and luminosity 50 give q 1, p 0, tr 1/3, tg 0
	 * and tb 2/3, which is pure red.
	 */
	private int hsl2rgb(HSL hsl) {
	    float h = (float)hsl.getHue()/100;
	    float l = (float)hsl.getLuminosity()/100;
	    float s = (float)hsl.getSaturation()/100;
	    float r, g, b, q, p;
	    if (l < 0.5) {
	        q = l * (1 + s);
	    } else {
	        q = l + s - l * s;
	    }
	    p = 2 * l - q;
	    float tr = h + 1f / 3;
	    float tg = h;
	    float tb = h - 1f / 3;
	    // Wraps each channel's shifted hue back into 0..1.
	    if (tr < 0) tr += 1;
	    if (tg < 0) tg += 1;
	    if (tb < 0) tb += 1;
	    if (tr > 1) tr -= 1;
	    if (tg > 1) tg -= 1;
	    if (tb > 1) tb -= 1;
	    // Piecewise ramp: rising from p over the first sixth, q up to one half, falling back to p
	    // by two thirds, then p.
	    if (tr < 1f / 6) {
	        r = p + (q - p) * 6 * tr;
	    } else if (tr < 0.5f) {
	        r = q;
	    } else if (tr < 2f / 3) {
	        r = p + (q - p) * (2f / 3 - tr) * 6;
	    } else {
	        r = p;
	    }
	    if (tg < 1f / 6) {
	        g = p + (q - p) * 6 * tg;
	    } else if (tg < 0.5f) {
	        g = q;
	    } else if (tg < 2f / 3) {
	        g = p + (q - p) * (2f / 3 - tg) * 6;
	    } else {
	        g = p;
	    }
	    if (tb < 1f / 6) {
	        b = p + (q - p) * 6 * tb;
	    } else if (tb < 0.5f) {
	        b = q;
	    } else if (tb < 2f / 3) {
	        b = p + (q - p) * (2f / 3 - tb) * 6;
	    } else {
	        b = p;
	    }
	    return Color.rgb(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
	}

}
