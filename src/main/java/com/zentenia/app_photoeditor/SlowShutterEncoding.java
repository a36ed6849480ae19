/*
 * Builds a slow-shutter still in the background by blending each saved frame onto one canvas, then
 * writes the rotated result as a JPEG at path/name. The OnEncoding listener gets three kinds of
 * call: onStart before the work, onAddFrame with each frame index, and onFinish when the task
 * ends. onFinish receives the file path on success, null if writing fails, or an empty string on
 * cancel.
 */
package com.zentenia.app_photoeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;

import java.io.FileOutputStream;

public class SlowShutterEncoding extends AsyncTask implements IEncoder {

	private OnEncoding onEncoding;
	private String path;
	private String name;
	private FrameSaver frameSaver;
	private Context context;
	/**
	 * Rotated copy of the composite so far, replaced after each frame before that frame's progress
	 * is published.
	 */
	public Bitmap processFrame;

	@Override
	public void setOnEncoding(OnEncoding onEncoding) {
		this.onEncoding = onEncoding;
	}

	public SlowShutterEncoding(Context context, String path, String name,
			FrameSaver frameSaver) {
		this.path = path;
		this.name = name;
		this.frameSaver = frameSaver;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		if (onEncoding != null) {
			onEncoding.onStart(path + "/" + name);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		System.gc();
		if (onEncoding != null) {
			onEncoding.onFinish(result == null ? null : path + "/" + name);
		}
	}

	@Override
	protected void onCancelled() {
		System.gc();
		if (onEncoding != null) {
			onEncoding.onFinish("");
		}
		super.onCancelled();
	}

	protected void onProgressUpdate(Object... values) {
		if (onEncoding != null) {
			// The index comes from publishProgress(i) in doInBackground, so it names the frame
			// just blended.
			int i = (Integer) values[0];
			onEncoding.onAddFrame(i);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected Object doInBackground(Object... params) {
		Frame f = CameraPreviewActivity.frameSaver.getFrame(0);

		Matrix matrix = new Matrix();

		matrix.postRotate(90);

		Matrix identityMatrix = new Matrix();

		Canvas canvas = new Canvas();
		// The canvas takes the first frame's size from the activity's static saver, not from the
		// saver passed to the constructor.
		Bitmap b = Bitmap.createBitmap(f.width, f.height, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(b);
		// frames come at half size (FrameSaver.getFrameBitmap samples by 2)
		canvas.scale(2, 2);
		Paint paint = new Paint();

		// Frames after the first keep the brighter pixel of each overlap
		PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN);

		for (int i = 0; i < frameSaver.getSize(); i++) {
			if (isCancelled()) {
				return params;
			}

			// The first frame keeps the default paint mode, so it lays down the base image
			// unblended.
			if (i != 0) {
				paint.setXfermode(xfermode);
			}

			Bitmap fr = frameSaver.getFrameBitmap(i);

			canvas.drawBitmap(fr, identityMatrix, paint);

			
			// Rotating by 90 degrees swaps the sides, so a 640x480 composite becomes a 480x640
			// copy.
			processFrame = Bitmap.createBitmap(b, 0, 0, f.width, f.height,
					matrix, false);
			

			publishProgress(i);
		}

		Canvas fin = new Canvas();
		Bitmap endBuf = Bitmap.createBitmap(b, 0, 0, f.width, f.height,
				matrix, false);

		fin.setBitmap(endBuf);

		fin.drawBitmap(endBuf, identityMatrix, paint);

		try (FileOutputStream out = new FileOutputStream(path + "/" + name)) {
			endBuf.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();

		} catch (Exception e) {
			e.printStackTrace();
			// Returning null makes onPostExecute pass null instead of the file path.
			return null;
		}

		return params;
	}

	@Override
	public void cancelEncoding(boolean mayInterruptIfRunning) {
		cancel(mayInterruptIfRunning);
	}

	@Override
	public void startEncoding() {
		execute();
	}

}
