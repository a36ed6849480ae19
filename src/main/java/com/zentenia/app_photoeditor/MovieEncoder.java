/*
 * Encodes the captured frames into a movie file through SequenceEncoder on an AsyncTask background
 * thread. doInBackground opens the encoder with the first frame's size, the frame count and the
 * delay. It then decodes, rotates and crops each frame, converts it to an RGB Picture with
 * fromBitmap and passes it to encodeNativeFrame before publishing the index. A result of 0 makes
 * onPostExecute report the path, and -1 makes it report null. Cancellation reports "" through
 * onCancelled.
 */
package com.zentenia.app_photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class MovieEncoder extends AsyncTask<Void, Integer, Integer> implements IEncoder{

    private String path;
    private String name;
    private FrameSaver frameSaver;
    private static final String TAG = "ENCODER";
    private OnEncoding onEncoding;
    private Context context;
    
    @Override
    public void setOnEncoding(OnEncoding onEncoding) {
        this.onEncoding = onEncoding;
    }
    
    public MovieEncoder(Context context, String path, String name,final FrameSaver frameSaver){
        this.path = path;
        this.name = name;
        this.frameSaver = frameSaver;
        this.context = context;
    }
    @Override
    protected void onPreExecute() {
        if(onEncoding != null){
            onEncoding.onStart(path + "/" + name);
        }
    }
    
    @Override
    protected Integer doInBackground(Void... params) {
        SequenceEncoder se;
        try {
            // Needs at least one captured frame, since getFrame(0) returns null on an empty saver.
            // The size passed is the raw frame size, not the half-size rotated bitmaps encoded
            // below.
            se = new SequenceEncoder(new File(path + "/"  + name ),
                    frameSaver.getFrame(0).width,
                    frameSaver.getFrame(0).height, frameSaver.getSize(),frameSaver.getDelay());
            for(int i = 0; i < frameSaver.getSize();i++){
                if(isCancelled()){
                    // A cancelled task skips onPostExecute, so this -1 is never reported;
                    // onCancelled sends "" instead.
                    return -1;
                }
                Bitmap bitmap = frameSaver.getFrameBitmap(i);
                Frame frame = frameSaver.getFrame(i);
                if(frame != null){
                    Matrix matrix = new Matrix();
                    
                    matrix.postRotate(90);
                    // For example, a 640x480 frame decodes to 320x240 and comes out 240x320 after
                    // the 90 degree turn.
                    Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, frame.width/2, frame.height/2, matrix, false);
                    bitmap.recycle(); 
                    bitmap = b;
                }
                
                Log.d("MOVIE","before encodeNativeFrame");
                se.encodeNativeFrame(fromBitmap(bitmap));
                Log.d("MOVIE","after encodeNativeFrame");
                // Safe to recycle only because fromBitmap has already copied every pixel into the
                // Picture.
                bitmap.recycle();
                publishProgress(i);
            }
            se.finish();
        } catch (IOException e) {
            Log.e(TAG, "IO", e);
            return -1;
        }
        return 0;
    }

    @Override 
    protected void onPostExecute(Integer result) {
        if(onEncoding != null)
            onEncoding.onFinish(result == 0 ? path + "/" + name : null);
    }
    
    @Override 
    protected void onCancelled() {
        if(onEncoding != null){
            onEncoding.onFinish("");
        }
        super.onCancelled();
    }
    @Override 
    protected void onProgressUpdate(Integer... progress) {
        if(onEncoding != null){
            int i = progress[0]; 
            onEncoding.onAddFrame(i);
        }
    }

    public static Picture fromBitmap(Bitmap src) {
        // Allocates an RGB Picture the size of the bitmap; fromBitmap fills only plane 0.
        Picture dst = Picture.create(src.getWidth(), src.getHeight(), ColorSpace.RGB);
        fromBitmap(src, dst);
        return dst;
    }

    public static void fromBitmap(Bitmap src, Picture dst) {
        Log.d("MOVIE","before fromBitmap");
        int[] dstData = dst.getPlaneData(0);
        // getPixels fills one packed ARGB int per pixel, row by row, using the bitmap width as the
        // row stride.
        int[] packed = new int[src.getWidth() * src.getHeight()];

        src.getPixels(packed, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

        // Writes three ints per pixel to plane 0 in R, G, B order and drops alpha; for example,
        // 0xFF336699 becomes 0x33, 0x66, 0x99.
        for (int i = 0, srcOff = 0, dstOff = 0; i < src.getHeight(); i++) {
            for (int j = 0; j < src.getWidth(); j++, srcOff++, dstOff += 3) {
                int rgb = packed[srcOff];
                dstData[dstOff] = (rgb >> 16) & 0xff;
                dstData[dstOff + 1] = (rgb >> 8) & 0xff;
                dstData[dstOff + 2] = rgb & 0xff;
            }
        }
        
        Log.d("MOVIE","after fromBitmap");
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
