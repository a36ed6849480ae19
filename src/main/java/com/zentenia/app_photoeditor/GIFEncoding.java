/*
 * Writes the captured frames as a looping animated GIF on an AsyncTask background thread.
 * startEncoding runs the task. onPreExecute reports the target path. doInBackground decodes,
 * rotates and crops each frame, feeds it to AnimatedGifEncoder and publishes its index, then
 * writes the finished bytes to path/name. onFinish gets the path on success, null if writing
 * failed and "" on cancellation.
 */
package com.zentenia.app_photoeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class GIFEncoding extends AsyncTask implements IEncoder{
    
    private String path;
    private String name;
    private FrameSaver frameSaver;
    private OnEncoding onEncoding;
    private Context context;
    
    @Override
    public void setOnEncoding(OnEncoding onEncoding) {
        this.onEncoding = onEncoding;
    }
    
    public GIFEncoding(final Context context, String path, String name,final FrameSaver frameSaver){
        this.path = path;
        this.name = name;
        this.frameSaver = frameSaver;
        this.context = context;
    }
    
    @Override
    protected void onPreExecute() {
        if(onEncoding != null)
            onEncoding.onStart(path + "/" + name);
    }
    @Override 
    protected void onPostExecute(final Object result) {
        System.gc();
        if(onEncoding != null){
            // Null comes only from a failed write. A cancelled task goes to onCancelled rather
            // than here, so the params it returns are never checked.
            onEncoding.onFinish(result == null ? null : path + "/" + name);
        }
    }
    @Override 
    protected void onCancelled() {
        System.gc();
        if(onEncoding != null){
            onEncoding.onFinish("");
        }
        super.onCancelled();
    }
    @Override 
    protected void onProgressUpdate(Object... progress) {
        
        if(onEncoding != null){
            // The raw AsyncTask type hands progress over as Objects; publishProgress boxed the
            // index as an Integer.
            int i = (Integer)progress[0]; 
            onEncoding.onAddFrame(i);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected Object doInBackground(Object... params) {
        // The whole GIF is held in memory and written to the file only after the last frame.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        AnimatedGifEncoder encoder= new AnimatedGifEncoder();
        encoder.start(bos);
        encoder.setDelay(frameSaver.getDelay());
        encoder.setQuality(10);
        // A repeat count of 0 is the value the GIF loop extension treats as endless looping.
        encoder.setRepeat(0);
        for(int i = 0; i < frameSaver.getSize();i++){
            if(isCancelled()){
                return params;
            }
            Bitmap bitmap = frameSaver.getFrameBitmap(i);
            // The size comes from the static CameraPreviewActivity.frameSaver while the bitmap
            // comes from this task's frameSaver, so the crop matches only when both are the same
            // instance.
            Frame frame = CameraPreviewActivity.frameSaver.getFrame(i);
            if(frame != null){
                Matrix matrix = new Matrix();
                
                matrix.postRotate(90);
                // Same half-size crop and 90 degree turn as playback, so a 640x480 frame becomes a
                // 240x320 GIF frame.
                Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, frame.width/2, frame.height/2, matrix, false);
                bitmap.recycle(); 
                bitmap = b;
            }
            encoder.addFrame(bitmap);
            // The encoder must have finished reading the pixels by now, because the bitmap is
            // recycled here.
            bitmap.recycle();
            // Publishes the zero-based index, unlike the 1-based count that FrameSaver reports.
            publishProgress(i);
        }
        System.gc();
        encoder.finish();
        byte[] data = bos.toByteArray();
        try(FileOutputStream out = new FileOutputStream(path + "/"  + name )){

            out.write(data);
            out.flush();
            
        }catch(final Exception ex){
            ex.printStackTrace();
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
