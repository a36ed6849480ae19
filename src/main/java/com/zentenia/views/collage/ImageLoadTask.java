/*
 * Loads one collage tile's picture off the UI thread. doInBackground copies the source into a work
 * file, reads its EXIF orientation and decodes a subsampled bitmap into a TileBitmapData, and
 * onPostExecute then hands that data or the error to the listener. setTaskData must be called
 * before the task runs, because doInBackground reads only the fields it sets and ignores its own
 * arguments.
 */
package com.zentenia.views.collage;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;

public class ImageLoadTask extends AsyncTask<String, Void, Void> {

	public interface OnCompleteListener {
		void onBitmapReady(ClassicLayoutTile tile, TileBitmapData tbd);
		void onBitmapLoadError(String path, boolean isMemoryError, String errorMessage);
	}
	
	private TileBitmapData tbd;
	private ClassicLayoutTile tile;
	private String errorMessage = null;
	private boolean outOfMemory;
	String srcPath;
	String workFilePath;
	boolean unlinkSrc;
	ContentResolver contentResolver;
	OnCompleteListener listener = null;
	
	public void setTaskData(ClassicLayoutTile tile, float layoutLargestSide, String srcPath, String workFilePath, 
			boolean unlinkSrc, ContentResolver contentResolver) {
		
		tbd = new TileBitmapData(tile, layoutLargestSide);
		this.tile = tile;

		this.srcPath = srcPath;
		this.workFilePath = workFilePath;
		this.unlinkSrc = unlinkSrc;
		this.contentResolver = contentResolver;
	}
	
	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		
		try {

			// The copy comes first so that the EXIF read and both decodes all work on
			// workFilePath. If the copy throws, tbd.path still holds the tile's original picture
			// path, and the error callback reports that path.
			moveFile(srcPath, workFilePath, unlinkSrc, contentResolver);
			tbd.path = workFilePath;
			
			ExifInterface exif = new ExifInterface(tbd.path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// defaultAngle counts clockwise quarter turns
			switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					tbd.defaultAngle = 1;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					tbd.defaultAngle = 2;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					tbd.defaultAngle = 3;
					break;
				default:
					tbd.defaultAngle = 0;
			}
			
			// The first decode only reads the header, which gives the full dimensions without
			// allocating pixels. A file that is not an image leaves them non-positive, and the
			// check below catches that.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(tbd.path, opts);
			tbd.rawWidth = opts.outWidth;
			tbd.rawHeight = opts.outHeight;
			if(tbd.rawWidth <= 0 || tbd.rawHeight <= 0) {
				throw new IOException("Could not decode image data");
			}
			opts.inJustDecodeBounds = false;
			// Each ratio is truncated and raised to at least 1, and the smaller ratio is kept so
			// neither side drops below its target. Example: raw 4000x3000 against a 1000x500
			// target gives 4 and 6, so 4 is used.
			int sampleSizeW = (int) ((float) tbd.rawWidth / tbd.normWidth);
			if(sampleSizeW == 0) {
				sampleSizeW = 1;
			}
			int sampleSizeH = (int) ((float) tbd.rawHeight / tbd.normHeight);
			if(sampleSizeH == 0) {
				sampleSizeH = 1;
			}
			if(sampleSizeH >= sampleSizeW) {
				sampleSizeH = sampleSizeW;
			}
			opts.inSampleSize = sampleSizeH;
			tbd.mBitmap = BitmapFactory.decodeFile(tbd.path, opts);
			if(tbd.mBitmap == null) {
				throw new IOException("Could not decode image data");
			}
			// preZoom records how much the decode shrank the image. Example: a 1000-pixel-wide
			// bitmap from a 4000-pixel raw width gives 0.25.
			tbd.preZoom = (float) tbd.mBitmap.getWidth() / tbd.rawWidth;
		} catch (IOException e) {
			errorMessage = e.getMessage();
		} catch(OutOfMemoryError e) {
			outOfMemory = true;
		}
		return null;
	}


	@Override
	protected void onPostExecute(Void result) {
		if(errorMessage != null || outOfMemory) {
			if(listener != null) {
				listener.onBitmapLoadError(tbd.path, outOfMemory, errorMessage);
			}
		} else {
			if(listener != null) {
				listener.onBitmapReady(tile, tbd);
			}
		}
	}
	
	
	public static void getFileFromURI(String srcPath, String destPath, ContentResolver contentResolver) throws IOException {
		
		String errorMessage = null;
		InputStream In = null;
		FileOutputStream Out = null;
		Uri u = Uri.parse(srcPath);
		if (srcPath.startsWith("content://")) {
			In = contentResolver.openInputStream(u);
		} else {
			try {
				URL url = new URL(srcPath);
				URLConnection urlConnection = url.openConnection();
				In = urlConnection.getInputStream();
			} catch (MalformedURLException e) {
				return;
			}
		}
		// Failures during the copy are held until both streams are closed and are then rethrown as
		// an IOException with the same message. Failures while opening the input propagate
		// directly.
		try {
			final File destFile = new File(destPath);
			byte[] buffer = new byte[4096];
			int bytesRead = 0;
			destFile.createNewFile();
			Out = new FileOutputStream(destFile);
			while ((bytesRead = In.read(buffer)) > -1) {
				Out.write(buffer, 0, bytesRead);
			}
		} catch (Throwable e) {
			errorMessage = e.getMessage();
		} finally {
			if (In != null) {
				try {
					In.close();
				} catch (Throwable e) {
				}
			}
			if (Out != null) {
				try {
					Out.close();
				} catch (Throwable e) {
				}
			}
		}
		if (errorMessage != null) {
			throw new IOException(errorMessage);
		}
	}
	
	
	public static void moveFile(String srcPath, String dstPath, boolean unlink, ContentResolver contentResolver) throws IOException {

		String errorMessage = null;
		try {
			new URL(srcPath);
			getFileFromURI(srcPath, dstPath, contentResolver);
		} catch (MalformedURLException mue) {
			if (srcPath.startsWith("content://")) {
				getFileFromURI(srcPath, dstPath, contentResolver);
			} else {
				File src = new File(srcPath);
				File dst = new File(dstPath);
	
				FileChannel in = null, out = null;
				FileInputStream fis = null;
				FileOutputStream fos = null;
	
				try {
					dst.createNewFile();
					fis = new FileInputStream(src);
					fos = new FileOutputStream(dst);
					in = fis.getChannel();
					out = fos.getChannel();
					long size = in.size();
					in.transferTo(0, size, out);
	
				} catch (Throwable e) {
					errorMessage = e.getMessage();
				} finally {
	
					if (fis != null) {
						try {
							fis.close();
						} catch (Throwable e) {
						}
					}
	
					if (fos != null) {
						try {
							fos.close();
						} catch (Throwable e) {
						}
					}
	
					try {
						if (in != null && in.isOpen())
							in.close();
					} catch (Throwable e) {
					}
	
					try {
						if (out != null && out.isOpen())
							out.close();
					} catch (Throwable e) {
					}

				}

				if (unlink && errorMessage == null) {
					src.delete();
				}
				if (errorMessage != null) {
					throw new IOException(errorMessage);
				}
			} // not content://
		} // not URL
	}
	
	
}
