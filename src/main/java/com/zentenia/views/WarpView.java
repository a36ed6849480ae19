/*
 * Displays a bitmap through a 101-by-101 vertex mesh, lets touch drags deform that mesh in one of
 * four modes, and can render the deformed image into a second bitmap. setWarpBitmap copies the
 * image and lays a uniform grid into mVerts (live vertices) and mOrig (rest positions).
 * onTouchEvent turns each touch into bitmap coordinates using the scale and offsets from the last
 * on-screen draw, then calls a warp routine that edits mVerts in place. recalcAndDraw swaps in a
 * new bitmap, rescales both vertex arrays to its size and draws the mesh into bitmapSave, which
 * getWarpBitmap returns.
 */
package com.zentenia.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WarpView extends View {
	/**
	 * Vertex count for a GRID-by-GRID cell mesh, (GRID+1) squared, as drawBitmapMesh needs; it
	 * must change together with GRID.
	 */
	private static final int COUNT = 101*101;
	private static final int GRID = 100;
	private static final int WIDTH = 100;
	private static final int HEIGHT = 100;
	private Bitmap bitmap;
	/**
	 * Target of draw(..., true); it holds the rendered warped image.
	 */
	private Bitmap bitmapSave;
	private Paint paint;    
	/**
	 * Alias of mVerts, set by init; the warp methods write through it and do nothing while it is
	 * still null, before any bitmap is set.
	 */
	private float[] dst;

	public static final int MODE_WARP_PULL = 0;
	public static final int MODE_WARP_PUSH = 1;
	public static final int MODE_WARP_MOVE = 2;
	public static final int MODE_WARP_ERASER = 3;

	private int mode = MODE_WARP_MOVE;
	
	public boolean showGrid = false;

	/**
	 * Interleaved x,y pairs in bitmap pixels, row-major: vertex (col, row) starts at float index
	 * 2*(row*(GRID+1)+col).
	 */
	private final float[] mVerts = new float[COUNT*2];
	/**
	 * Undeformed vertex positions; the eraser pulls vertices back toward these.
	 */
	private final float[] mOrig = new float[COUNT*2];
	private final Matrix  mInverse = new Matrix();

	/**
	 * sc, mdx and mdy are the fit-to-view scale and centring offsets written by each on-screen
	 * draw and read by onTouchEvent.
	 */
	private float sc = 1;
	private float mdx = 0;
	private float mdy = 0;
	private int mLastWarpX = -9999; // don't match a touch coordinate
	private int mLastWarpY;
	
	/**
	 * Recent touch positions of the current gesture, at most 10, used by move mode to estimate the
	 * drag direction.
	 */
	private List<PointF> points = new ArrayList<PointF>(); 
	private Paint pointPaint;
	private Paint blackPaint;


	public WarpView(Context context) {
		super(context);
	}

	public WarpView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WarpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void setWarpBitmap(Bitmap bm){
		// Copied as mutable ARGB_8888 so the mesh can be drawn with transparency; setHasAlpha
		// needs API 12, hence the TargetApi.
		bitmap = bm.copy(Bitmap.Config.ARGB_8888, true);

		bitmap.setHasAlpha(true);
		init();
	}
	
	public Bitmap getWarpBitmap(){
		return this.bitmapSave;
	}

	/**
	 * Rebuilds both vertex arrays as a uniform grid over the current bitmap, discarding all
	 * warping. Example: a 200x100 bitmap puts vertex (col 50, row 10) at (100, 10).
	 */
	private void init(){
		this.setFocusable(true);

		pointPaint = new Paint();
		pointPaint.setStrokeWidth(1);
		pointPaint.setColor(Color.BLACK);
		pointPaint.setStrokeCap(Paint.Cap.ROUND);
		pointPaint.setStrokeJoin(Paint.Join.ROUND);
		
		paint = new Paint();
		paint.setColor(0);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		blackPaint.setStyle(Paint.Style.FILL);

		final float w = bitmap.getWidth();
		final float h = bitmap.getHeight();
		int index = 0;
		for (int y = 0; y <= GRID; y++) {
			float fy = h * y / GRID;
			for (int x = 0; x <= GRID; x++) {
				float fx = w * x / GRID;
				setXY(mVerts, index, fx, fy);
				setXY(mOrig, index, fx, fy);
				index += 1;
				dst = mVerts;
			}
		}
	}

	public void toggleGrid() {
		showGrid = !showGrid;
		invalidate();
	}
	public void restore(){
		init();
		invalidate();
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	// Stores a point at the given index of an interleaved x,y array
	private static void setXY(float[] array, int index, float x, float y) {
		array[index*2 + 0] = x;
		array[index*2 + 1] = y;
	}

	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void recalcAndDraw(Bitmap bm){
		// Captures the old bitmap's size before it is recycled, to get the rescale ratio. Example:
		// old width 500, new 1000 gives sW 2, so a vertex at x 250 moves to 500.
		final float w = bitmap.getWidth();
		final float h = bitmap.getHeight();
		
		disposeBitmaps();
		bitmap = bm.copy(Bitmap.Config.ARGB_8888, true);

		bitmap.setHasAlpha(true);
		bitmapSave = bm.copy(Bitmap.Config.ARGB_8888, true);
		bitmapSave.setHasAlpha(true);
		
		final float wNew = bitmapSave.getWidth();
		final float hNew = bitmapSave.getHeight();
		final float sW = wNew/w;
		final float sH = hNew/h;
		// scale all of the points
		for(int i = 0; i < COUNT*2; i+= 2){
			mVerts[i + 0] = mVerts[i + 0]*sW;
			mVerts[i + 1] = mVerts[i + 1]*sH;
			mOrig[i + 0] = mOrig[i + 0]*sW;
			mOrig[i + 1] = mOrig[i + 1]*sH;
		}
		// With forSave true, draw ignores the given canvas and renders onto bitmapSave.
		draw(new Canvas(), true);
	}
	public void disposeBitmaps(){
        if(bitmap != null && !bitmap.isRecycled())
			 bitmap.recycle();
        
        if(bitmapSave != null && !bitmapSave.isRecycled())
			 bitmapSave.recycle();
	}
	
	RectF rectBlack = new RectF();
	
	public void draw(Canvas canvas, boolean forSave) {
		if(bitmap == null || bitmap.isRecycled()) return;
		// paint is created only in init, so this also blocks drawing before a bitmap has been set.
		if(paint == null) return;
		
		if(!forSave){
			
			final int displayWidth = getWidth();
			final int displayHeight = getHeight();
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			
			// Example: a 1080x1920 view and a 540x540 bitmap give sc = min(2, 3.56) = 2, mdx 0 and
			// mdy 420.
			sc = Math.min((float)displayWidth/(float)width, (float)displayHeight/(float)height);
			mdx = (displayWidth-width*sc)/2;
			mdy = (displayHeight-height*sc)/2;
			Log.d("skia", "mdx = " + mdx + "mdy = " + mdy);

			// Maps bitmap coordinates to view coordinates: scale first, then translate.
			final Matrix m = new Matrix();
			m.postScale(sc, sc);
			m.postTranslate(mdx, mdy);

			canvas.concat(m);
			canvas.drawBitmapMesh(bitmap, GRID, GRID, mVerts, 0, null, 0,
					null);
			
			
			// The canvas already carries m, so the letterbox bands, given in view coordinates, are
			// mapped back through the inverse; painting them black hides mesh parts pushed outside
			// the image area.
			Matrix invM = new Matrix(m);
			invM.invert(invM); 
			
			rectBlack.set(0, 0, mdx, displayHeight); invM.mapRect(rectBlack);
			canvas.drawRect(rectBlack, blackPaint);
			
			rectBlack.set(displayWidth - mdx, 0, displayWidth, displayHeight); invM.mapRect(rectBlack);
			canvas.drawRect(rectBlack, blackPaint);
			
			rectBlack.set(0, 0, displayWidth, mdy); invM.mapRect(rectBlack);
			canvas.drawRect(rectBlack, blackPaint);
			
			rectBlack.set(0, displayHeight-mdy, displayWidth, displayHeight); invM.mapRect(rectBlack);
			canvas.drawRect(rectBlack, blackPaint);
			
			if(showGrid){
				// Horizontal grid lines join consecutive vertices; k counts vertices from 1, and k
				// % (GRID+1) == 0 skips the link from a row's last vertex to the next row's first.
				for(int i =0, k=1; i < mVerts.length-2; i+=2, k++){
					if(k % (GRID+1) == 0) continue;
					float x = mVerts[i];
					float y = mVerts[i+1];
					float x2 = mVerts[i+2];
					float y2 = mVerts[i+3];
					canvas.drawLine(x, y, x2, y2, pointPaint);
				}
				// Vertical lines join each vertex to the one a row below, (GRID+1)*2 floats later;
				// the bound stops before the last row.
				for(int i=0; i < mVerts.length-(GRID+1)*2-1;i+=2){
					float x = mVerts[i];
					float y = mVerts[i+1];
					float x2 = mVerts[i+(GRID+1)*2];
					float y2 = mVerts[i+(GRID+1)*2 + 1];
					canvas.drawLine(x, y, x2, y2, pointPaint);
				}
				
				canvas.drawPoints(mVerts, pointPaint);
				
			}
		} else {
			// Draws over the pixels bitmapSave already holds, so areas the warped mesh does not
			// cover keep them.
			Canvas saveCanvas = new Canvas(bitmapSave);
			saveCanvas.drawBitmapMesh(bitmap, GRID, GRID, mVerts, 0, null, 0,
					null);
		}
		
	}

	@Override 
	protected void onDraw(Canvas canvas) {
		draw(canvas, false);
	}

	/**
	 * Moves each interior vertex toward (cx, cy) by the fraction 0.05*(1 - d/50) within 50 px.
	 * Example: a vertex 10 px away gets 0.04 and moves 0.4 px closer.
	 */
	private void warpPull(float cx, float cy) {
		if (dst == null) {
			return;
		}
		// Reads and writes the same array; each vertex uses only its own coordinates, so updating
		// in place does not disturb the others.
		float[] src = dst;
		final float max_pull = 0.05f;
		final float max_radius = 50;
		final int count = COUNT*2;
		final int line = (GRID+1)*2;

		// skip the border rows and columns of the mesh
		for (int i = line; i < count-line; i += 2) {
			if(i % line == 0 || i % line == line-2) continue;
			float x = src[i+0];
			float y = src[i+1];

			float dx = cx - x;
			float dy = cy - y;
			float dd = dx*dx + dy*dy;
			float d = FloatMath.sqrt(dd);

			float pull = 1 - d / max_radius;
			if (pull < 0) {
				pull = 0;
			}
			pull *= max_pull;

			// don't overshoot
			if (pull >= 1) {
				dst[i+0] = cx;
				dst[i+1] = cy;
			} else {
				dst[i+0] = x + dx * pull;
				dst[i+1] = y + dy * pull;
			}
		}
	}

	/**
	 * Same falloff as warpPull, but the vertex moves away from the touch point.
	 */
	private void warpPush(float cx, float cy) {
		if (dst == null) {
			return;
		}
		float[] src = dst;

		final float max_pull = 0.05f;
		final float max_radius = 50;
		final int count = COUNT*2;
		final int line = (GRID+1)*2;

		for (int i = line; i < count-line; i += 2) {
			if(i % line == 0 || i % line == line-2) continue;
			float x = src[i+0];
			float y = src[i+1];

			float dx = cx - x;
			float dy = cy - y;
			float dd = dx*dx + dy*dy;
			float d = FloatMath.sqrt(dd);

			float pull = 1 - d / max_radius;
			if (pull < 0) {
				pull = 0;
			}
			pull *= max_pull; 

			dst[i+0] = x - dx * pull;
			dst[i+1] = y - dy * pull;
		}
	}

	/**
	 * Falloff reaches 1 at the touch point, moving vertices back toward mOrig. Example: a vertex
	 * 25 px away and 8 px off its rest position gets pull 0.5 and moves 4 px back.
	 */
	private void warpEraser(float cx, float cy){
		if (dst == null) {
			return;
		}
		float[] src = dst;

		final float max_pull = 1f;
		final float max_radius = 50;
		final int count = COUNT*2;
		final int line = (GRID+1)*2;

		for (int i = line; i < count-line; i += 2) {
			if(i % line == 0 || i % line == line-2) continue;
			float x = src[i+0];
			float y = src[i+1];

			float dx = cx - x;
			float dy = cy - y;
			float dd = dx*dx + dy*dy;
			float d = FloatMath.sqrt(dd);
			
			float dx_orig = mOrig[i+0] - x;
			float dy_orig = mOrig[i+1] - y;
			float pull = 1 - d / max_radius;
			if (pull < 0) {
				pull = 0;
			}
			pull *= max_pull; 

			dst[i+0] = x + dx_orig * pull;
			dst[i+1] = y + dy_orig * pull;
		}
	}
	/**
	 * Smears vertices along the recent drag direction. The summed deltas telescope to last minus
	 * first point and are divided by the number of points: 10 points spanning 30 px give vecX 3,
	 * so a vertex at the touch point moves 1.5 px.
	 */
	private void warpMove(float cx, float cy){
		if (dst == null) {
			return;
		}
		points.add(new PointF(cx, cy));
		if(points.size() > 10){
			points.remove(0);
		}
		
		// A gesture's first event only records its point; direction needs two.
		if(points.size() >= 2){
			float prevX = points.get(0).x, prevY = points.get(0).y;
			float vecX = 0, vecY = 0;
			for(int i=1;i < points.size(); i++){
				final float currX = points.get(i).x, currY = points.get(i).y; 
				vecX += currX - prevX;
				vecY += currY - prevY;
				prevX = currX;
				prevY = currY;
			}
			
			vecX = vecX / points.size();
			vecY = vecY / points.size();
			
			
			float[] src = dst;

			final float max_pull = 0.5f;
			final float max_radius = 50;
			final int count = COUNT*2;
			final int line = (GRID+1)*2;

			for (int i = line; i < count-line; i += 2) {
				if(i % line == 0 || i % line == line-2) continue;
				final float x = src[i+0];
				final float y = src[i+1];

				final float dx = cx - x;
				final float dy = cy - y;
				final float dd = dx*dx + dy*dy;
				final float d = FloatMath.sqrt(dd);

				float pull = 1 - d / max_radius;
				if (pull < 0) {
					pull = 0;
				}
				pull *= max_pull;
				
				dst[i+0] = x + vecX * pull;
				dst[i+1] = y + vecY * pull;
			}
		}
	}

	/**
	 * Every action, including down and up, applies a warp step; ACTION_DOWN first clears the
	 * history so move mode does not link to the previous gesture.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			points.clear();
		}
		
		// Reverses draw's transform: bitmap = (view - offset) / sc. Example: sc 2 and mdy 420 map
		// a touch at (540, 960) to (270, 270).
		float[] pt = { -mdx/sc + event.getX()/sc, -mdy/sc + event.getY()/sc };
		mInverse.mapPoints(pt);
		int x = (int) pt[0];
		int y = (int) pt[1];

		mLastWarpX = x;
		mLastWarpY = y;
		if(mode == MODE_WARP_PUSH){
			warpPush(pt[0], pt[1]);
		} 
		if(mode == MODE_WARP_PULL){
			warpPull(pt[0], pt[1]);
		}
		if(mode == MODE_WARP_MOVE){
			warpMove(pt[0], pt[1]);
		}
		if(mode == MODE_WARP_ERASER){
			warpEraser(pt[0], pt[1]);
		}

		invalidate();

		// Returning true keeps delivering the rest of the gesture to this view.
		return true;
	}
}
