package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Face in hole: the template (a picture with a transparent hole) fitted in the view, drawn on top of
 * the photo. One finger moves the photo, two fingers zoom and turn it; brightness, hue, saturation and
 * temperature change how the photo is drawn.
 */
public class FaceInHoleView extends View {
	private static final int MAX_SIZE = 1024;

	private Img faceInHole;
	private Img photo;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private float brightness = 1;
	private float hue = 0;
	private float saturation = 1;
	private float temperature = 0;

	// fingers' midpoint x, y, distance and angle at the last touch event
	private float[] last = new float[4];
	private int touchCount = 0;

	/**
	 * A picture placed in the view: centre in view pixels, scale in view pixels per source pixel,
	 * angle in degrees (clockwise). The bitmap may be a smaller sample of the source picture.
	 */
	public static class Img {
		private Bitmap bitmap;
		private int srcWidth;
		private int srcHeight;
		private double centerX = 0;
		private double centerY = 0;
		private double scaleX = 1;
		private double scaleY = 1;
		private double angle = 0;

		Img(String path) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			srcWidth = options.outWidth;
			srcHeight = options.outHeight;
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			while (Math.max(srcWidth, srcHeight) / options.inSampleSize > MAX_SIZE) {
				options.inSampleSize *= 2;
			}
			bitmap = BitmapFactory.decodeFile(path, options);
		}

		// half size of the bounds of the turned picture
		private double halfBoundsWidth() {
			double a = Math.toRadians(angle);
			return (Math.abs(Math.cos(a)) * getScaledWidth() + Math.abs(Math.sin(a)) * getScaledHeight()) / 2;
		}

		private double halfBoundsHeight() {
			double a = Math.toRadians(angle);
			return (Math.abs(Math.sin(a)) * getScaledWidth() + Math.abs(Math.cos(a)) * getScaledHeight()) / 2;
		}

		public double getMinX() { return centerX - halfBoundsWidth(); }
		public double getMinY() { return centerY - halfBoundsHeight(); }
		public double getMaxX() { return centerX + halfBoundsWidth(); }
		public double getMaxY() { return centerY + halfBoundsHeight(); }
		public double getCenterX() { return centerX; }
		public double getCenterY() { return centerY; }
		public double getScaledWidth() { return srcWidth * scaleX; }
		public double getScaledHeight() { return srcHeight * scaleY; }
		/** Size of the loaded bitmap. */
		public int getWidth() { return bitmap.getWidth(); }
		public int getHeight() { return bitmap.getHeight(); }
		/** View pixels per source pixel. */
		public double getScaleX() { return scaleX; }
		public double getScaleY() { return scaleY; }
		/** View pixels per bitmap pixel. */
		public double getRealScaleX() { return scaleX * srcWidth / bitmap.getWidth(); }
		public double getRealScaleY() { return scaleY * srcHeight / bitmap.getHeight(); }
		public int getSrcWidth() { return srcWidth; }
		public int getSrcHeight() { return srcHeight; }
		public double getAngle() { return angle; }

		Matrix getMatrix() {
			Matrix matrix = new Matrix();
			matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
			matrix.postScale((float) getRealScaleX(), (float) getRealScaleY());
			matrix.postRotate((float) angle);
			matrix.postTranslate((float) centerX, (float) centerY);
			return matrix;
		}
	}

	public FaceInHoleView(Context context) {
		super(context);
	}

	public FaceInHoleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaceInHoleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Shows the template fitted in the view; the photo is placed again by addPhoto. */
	public void addFaceInHole(String path) {
		faceInHole = new Img(path);
		photo = null;
		fit();
		invalidate();
	}

	/** Places the photo under the template, covering the hole { left, top, right, bottom } (template pixels). */
	public void addPhoto(String path, double[] hole) {
		photo = new Img(path);
		double scale = Math.max((hole[2] - hole[0]) / photo.srcWidth, (hole[3] - hole[1]) / photo.srcHeight);
		photo.scaleX = photo.scaleY = scale * faceInHole.scaleX;
		photo.centerX = faceInHole.getMinX() + (hole[0] + hole[2]) / 2 * faceInHole.scaleX;
		photo.centerY = faceInHole.getMinY() + (hole[1] + hole[3]) / 2 * faceInHole.scaleY;
		invalidate();
	}

	public Img getPhoto() {
		return photo;
	}

	public Img getFaceInHole() {
		return faceInHole;
	}

	// fits the template in the view (in its own size before layout), keeping the photo where it is on it
	private void fit() {
		if (faceInHole == null) return;
		double oldScale = faceInHole.scaleX;
		double oldMinX = faceInHole.getMinX();
		double oldMinY = faceInHole.getMinY();
		double width = getWidth() > 0 ? getWidth() : faceInHole.srcWidth;
		double height = getHeight() > 0 ? getHeight() : faceInHole.srcHeight;
		faceInHole.scaleX = faceInHole.scaleY = Math.min(width / faceInHole.srcWidth, height / faceInHole.srcHeight);
		faceInHole.centerX = width / 2;
		faceInHole.centerY = height / 2;
		if (photo != null) {
			double k = faceInHole.scaleX / oldScale;
			photo.centerX = faceInHole.getMinX() + (photo.centerX - oldMinX) * k;
			photo.centerY = faceInHole.getMinY() + (photo.centerY - oldMinY) * k;
			photo.scaleX *= k;
			photo.scaleY *= k;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** 1 leaves the photo as it is. */
	public void setBrightness(float brightness) {
		this.brightness = brightness;
		updateColorFilter();
	}

	/** Degrees, 0 leaves the photo as it is. */
	public void setHue(float hue) {
		this.hue = hue;
		updateColorFilter();
	}

	/** 1 leaves the photo as it is, 0 is grey. */
	public void setSaturation(float saturation) {
		this.saturation = saturation;
		updateColorFilter();
	}

	/** -1 (cold) to 1 (warm), 0 leaves the photo as it is. */
	public void setTemperature(float temperature) {
		this.temperature = temperature;
		updateColorFilter();
	}

	private void updateColorFilter() {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(saturation);
		float c = (float) Math.cos(Math.toRadians(hue));
		float s = (float) Math.sin(Math.toRadians(hue));
		matrix.postConcat(new ColorMatrix(new float[] {
				0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f, 0, 0,
				0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f, 0, 0,
				0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f, 0, 0,
				0, 0, 0, 1, 0 }));
		matrix.postConcat(new ColorMatrix(new float[] {
				brightness, 0, 0, 0, 40 * temperature,
				0, brightness, 0, 0, 0,
				0, 0, brightness, 0, -40 * temperature,
				0, 0, 0, 1, 0 }));
		photoPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// only the template is seen, the photo through its hole
		if (faceInHole != null) canvas.clipRect((float) faceInHole.getMinX(), (float) faceInHole.getMinY(), (float) faceInHole.getMaxX(), (float) faceInHole.getMaxY());
		if (photo != null) canvas.drawBitmap(photo.bitmap, photo.getMatrix(), photoPaint);
		if (faceInHole != null) canvas.drawBitmap(faceInHole.bitmap, faceInHole.getMatrix(), paint);
	}

	// midpoint, distance and angle (degrees) of the first two fingers, leaving out a lifted one; returns how many
	private static int measure(MotionEvent event, int skip, float[] out) {
		float[] x = new float[2];
		float[] y = new float[2];
		int n = 0;
		for (int i = 0; i < event.getPointerCount() && n < 2; i++) {
			if (i == skip) continue;
			x[n] = event.getX(i);
			y[n] = event.getY(i);
			n++;
		}
		if (n == 0) return 0;
		out[0] = (x[0] + x[n - 1]) / 2;
		out[1] = (y[0] + y[n - 1]) / 2;
		out[2] = (float) Math.hypot(x[1] - x[0], y[1] - y[0]);
		out[3] = (float) Math.toDegrees(Math.atan2(y[1] - y[0], x[1] - x[0]));
		return n;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (photo == null) return false;
		int action = event.getActionMasked();
		float[] now = new float[4];
		int count = measure(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1, now);
		if (action == MotionEvent.ACTION_MOVE && count == touchCount) {
			double k = 1;
			double turn = 0;
			if (count == 2 && last[2] > 0) {
				k = now[2] / last[2];
				turn = now[3] - last[3];
				if (turn > 180) turn -= 360;
				if (turn < -180) turn += 360;
			}
			// the photo moves with the fingers' midpoint, zooms and turns around it
			double a = Math.toRadians(turn);
			double dx = photo.centerX - last[0];
			double dy = photo.centerY - last[1];
			photo.centerX = now[0] + k * (dx * Math.cos(a) - dy * Math.sin(a));
			photo.centerY = now[1] + k * (dx * Math.sin(a) + dy * Math.cos(a));
			photo.scaleX *= k;
			photo.scaleY *= k;
			photo.angle += turn;
			invalidate();
		}
		touchCount = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 0 : count;
		last = now;
		return true;
	}
}
