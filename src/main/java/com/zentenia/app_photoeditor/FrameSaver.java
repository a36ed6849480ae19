/*
 * Collects camera preview frames in native buffers and turns them back into bitmaps for playback
 * and encoding. runSaver clears earlier frames, sets the frame limit and marks the state as
 * running. Each addFrame call copies its byte array into a new native buffer, and stopSaver is
 * called once the limit is reached. Frames start as NV21 data. On first use, getFrameBitmap
 * converts a frame to JPEG through YUVtoRGB, which stores the result in place of the frame, so
 * later calls decode the JPEG directly. OnStateChanged is told about each run, stop and added
 * frame.
 */
package com.zentenia.app_photoeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.zentenia.core.AllocationMemory;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FrameSaver{
    public static int STATE_NOT_RUNNING = 0;
    public static int STATE_RUNNING = 1;
    public static int STATE_COMPRESSING = 2;
    /**
     * Only the starting value; runSaver replaces it with 50.
     */
    private int maxFrames = 15;

    public interface OnStateChanged{
        public void onRun();
        public void onStop(int size);
        public void onAddFrame(int i);
    };
    private int state = STATE_NOT_RUNNING;
    
    private List<Frame> frames = new ArrayList<Frame>();
    
    private Long startTime;
    private Long maxInterval = 1000000L; 
    private Long endTime;
    private Long interval;
    /**
     * maxInterval is 1,000,000 ns, so the default delay is 1000000/1000000 = 1 ms until setDelay
     * is called.
     */
    private int delay = (int) (maxInterval/1000000);
    private OnStateChanged onStateChanged;
    
    public void setOnStateChanged(OnStateChanged onStateChanged){
        this.onStateChanged = onStateChanged;
    }
    
    public void addFrame(byte[] data, int width, int height) {
        // A call made when the list is already full stores nothing and only fires onStop again.
        if(frames.size() >= maxFrames){
            stopSaver();
        }
        else{
            endTime = System.nanoTime();
            // runSaver must have run first: startTime stays null until then, and this subtraction
            // unboxes it.
            interval = endTime - startTime;
            if(interval > maxInterval)
                startTime = System.nanoTime();

            Frame frame = new Frame();
            frame.width = width;
            frame.height = height;
            frame.bufferSize = data.length;
            // Each buffer comes from native memory and has to be released with
            // freeNativeBufferWithoutGlobal, as setFrame and clearFrames do. After put, the
            // position sits at the end, so readers rewind to 0 first.
            frame.data = (ByteBuffer) AllocationMemory.allocNativeBufferWithoutGlobal(frame.bufferSize);
            frame.data.put(data);

            frames.add(frame);
            if(onStateChanged != null)
                onStateChanged.onAddFrame(frames.size());

            // Stopping right after the last frame lets the listener learn of it without waiting
            // for one more call.
            if(frames.size() >= maxFrames){
                stopSaver();
            }
        }
    }
    
    public void setFrame(int i, byte[] data, int width, int height, boolean rgbFormat){
        if(i < 0 || i >= frames.size()){
            return;
        }
        // The old buffer is freed and a new Frame object replaces it, so a Frame fetched earlier
        // through getFrame must not be read after this call.
        AllocationMemory.freeNativeBufferWithoutGlobal(frames.get(i).data);
        Frame frame = new Frame();
        frame.width = width;
        frame.height = height;
        frame.bufferSize = data.length;
        frame.data = (ByteBuffer) AllocationMemory.allocNativeBufferWithoutGlobal(frame.bufferSize);
        frame.data.put(data);
        // True marks data that BitmapFactory can decode directly; YUVtoRGB stores JPEG bytes with
        // this flag set.
        frame.rgbFormat = rgbFormat;
        
        frames.set(i,frame);
    }
    
    public Bitmap getFrameBitmap(int i){
        if(i < 0 || i >= frames.size()){
            return null;
        }
        Bitmap bitmap = null;
        try{
            Frame frame = frames.get(i);
            
            if(!frame.rgbFormat){
                YUVtoRGB(i);
                // YUVtoRGB put a new Frame at this index, so it is fetched again to read the JPEG
                // data.
                frame = frames.get(i);
            }
            
            byte[] in = new byte[frame.bufferSize];
            frame.data.position(0);
            frame.data.get(in);
        
            BitmapFactory.Options options = new BitmapFactory.Options();  
            // A sample size of 2 halves each side of the bitmap, which is why callers crop to
            // width/2 by height/2.
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeByteArray(in, 0, in.length, options);
        }catch(Exception e){
            e.printStackTrace();
        }
        return bitmap;
    }
    
    public void YUVtoRGB(int i){
        if(i < 0 || i >= frames.size()){
            return;
        }
        Frame frame = frames.get(i);
        
        byte[] data = new byte[frame.bufferSize];
        frame.data.position(0);
        frame.data.get(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The raw bytes are taken as NV21 and the whole frame is compressed to JPEG at quality 90.
        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, frame.width, frame.height, null);
        yuv.compressToJpeg(new Rect(0, 0, frame.width, frame.height), 90, out);
        byte[] bytes = out.toByteArray(); 
        
        setFrame(i, bytes, frame.width, frame.height, true);
    }
    
    public Frame getFrame(int i){
        if(i < 0 || i >= frames.size()){
            return null;
        }
        return frames.get(i);
        
    }
    
    public int getSize(){
        Log.d("loadBitmap","FrameSaver getSize = " + frames.size());
        return frames.size();
    }
    
    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
    
    public void clearFrames(){
        Log.d("loadBitmap","clearFrames");
        // Every native buffer is released before the list drops its references to them.
        for(int i = 0; i < frames.size();i++){
            AllocationMemory.freeNativeBufferWithoutGlobal(frames.get(i).data);
        }
        frames.clear();
    }
    
    public void runSaver(int framesNumber){
        // the requested frame count is ignored; always 50
        framesNumber = 50;
        
        maxFrames = framesNumber;
        clearFrames();
        state = STATE_RUNNING;
        // Sets the base time that addFrame subtracts from.
        startTime = System.nanoTime();
        if(onStateChanged != null)
            onStateChanged.onRun();
    }
    public void runSaver(){
        runSaver(15);
    }
    public void stopSaver(){
        state = STATE_NOT_RUNNING;
        if(onStateChanged != null)
            onStateChanged.onStop(frames.size());
    }
    
    public boolean isRunning(){
        return state == STATE_RUNNING;
    }
    /**
     * Also true in the initial state, before runSaver has ever been called.
     */
    public boolean isStopping(){
        return state == STATE_NOT_RUNNING;
    }
}
