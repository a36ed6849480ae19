/*
 * Plays back the frames held in CameraPreviewActivity.frameSaver as a looping animation inside an
 * ImageView. startAnimation starts a background thread that runs run(). For each frame, that
 * thread decodes a bitmap, rotates and crops it, stores it in mNextBitmap and posts updateResults
 * to the handler. The handler belongs to the thread that constructed the view. There,
 * updateResults swaps the shown bitmap, recycles the old one and reports the frame index to
 * OnPlaying. The loop keeps going while animating is set and animationThread still names the
 * running thread, so stopAnimation ends it by clearing both.
 */
package com.zentenia.app_photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class FrameDecoderView extends ImageView implements Runnable {
    
    private final Handler handler = new Handler();
    private volatile Thread animationThread;
    private volatile boolean animating = false;
    public interface OnPlaying{
        void onShowFrame(int frameIndex);
    };

    private OnPlaying onPlaying;
    
    public void setOnPlaying(OnPlaying onPlaying){
        this.onPlaying = onPlaying;
    }
    public FrameDecoderView(Context context) {
        super(context);
    }
    
    public FrameDecoderView(Context context, AttributeSet set) {
        super(context, set);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
          // updateResults recycles the bitmap it replaces, so a redraw can meet a recycled bitmap;
          // drawing one makes Canvas throw, so drawing is skipped. The cast assumes the drawable
          // was set as a bitmap.
          if(getDrawable() == null){
            return;
          }
            BitmapDrawable bd = (BitmapDrawable)getDrawable();
            Bitmap bitmap = bd.getBitmap();
            if(bitmap == null || bitmap.isRecycled()){
               return;
            }
              super.onDraw(canvas);
    }
    public void startAnimation() {
            setAnimating(true);            
            if(canStart()) {
                    // A fresh thread is made on each start; an earlier thread notices that
                    // animationThread no longer names it and leaves its loop.
                    animationThread = new Thread(this);
                    animationThread.start();
            }               
    }


    public void stopAnimation() {
            setAnimating(false);            
            if (animationThread != null) {
                    // Interrupting wakes a thread sleeping between frames; the exception is
                    // swallowed and the check after the sleep then exits because animating is
                    // false.
                    animationThread.interrupt();
                    animationThread = null;
            }               
    }

    private boolean canStart() {
            return true;
    }
    private Long startTime;
    private Long endTime;
    private Long interval;
	private Bitmap mFrameBitmap;

    @Override
    public void run() {
        do{
            // The count is read once per pass, so frames added during a pass show up only on the
            // next pass.
            int n = CameraPreviewActivity.frameSaver.getSize();
            for(int i = 0; i < n;++i){
                try{
                    startTime = System.nanoTime();
                    Matrix matrix = new Matrix();
                    
                    matrix.postRotate(90);
                    mFrameBitmap = CameraPreviewActivity.frameSaver.getFrameBitmap(i);
                    Frame frame = CameraPreviewActivity.frameSaver.getFrame(i);
                    if(frame != null && mFrameBitmap != null){
                        // getFrameBitmap decodes at half size, so the crop uses width/2 by
                        // height/2. For example, a 640x480 frame gives a 320x240 bitmap, which
                        // becomes 240x320 after the 90 degree turn.
                        mNextBitmap = Bitmap.createBitmap(mFrameBitmap, 0, 0, frame.width/2, frame.height/2, matrix, false);
                        
                        Log.d("loadBitmap", "get frame number " + i + "/" +n);
                        currentFrame = i;
                        handler.post(updateResults);
                    }
                    
                    
                    
                    endTime = System.nanoTime();
                    interval = endTime - startTime;
                    Log.d("decode time","decode time = " + interval);
                }catch(ArrayIndexOutOfBoundsException e){}
                
                try{
                    // wait out the rest of the frame delay after decoding
                    int delay = CameraPreviewActivity.frameSaver.getDelay() - (int)(interval / 1000000);
                    if(delay > 0){
                        Thread.sleep(delay);
                        Log.d("loadBitmap","after sleep");
                    }
                    
                    
                }catch(InterruptedException e){

                }
                // Checked after every frame so a stop or restart takes effect without waiting for
                // the pass to end.
                if (!isAnimating() || animationThread != Thread.currentThread()){
                    break;
                }               
            }
        }while(isAnimating() && animationThread == Thread.currentThread());
    }

    private int currentFrame = 0;
    private Bitmap mPrevBitmap;
    private Bitmap mNextBitmap;
    private final Runnable updateResults = new Runnable() {
            public void run() {
                // Posted updates can still arrive after stopAnimation; this check drops them.
                if (animating){
                  try{
                        if (mNextBitmap != null && !mNextBitmap.isRecycled()) {
                            
                            BitmapDrawable bd = (BitmapDrawable)getDrawable();
                            Bitmap bitmap = null;
                            if(bd != null){
                              bitmap = bd.getBitmap();
                            }
                            setImageBitmap(mNextBitmap);
                            // The old bitmap is recycled only when it differs from the new one, so
                            // at most one decoded bitmap stays attached to the view.
                            if(bitmap != null && bitmap != mNextBitmap)
                              bitmap.recycle();
                        }
                        
                        
                          // The callback runs on the handler's thread for every frame posted, with
                          // the index set just before posting.
                          if(onPlaying != null)
                              onPlaying.onShowFrame(currentFrame);
                      }catch(Exception e){
                          e.printStackTrace();
                      }
                }                       
            }
    };


    public boolean isAnimating() {
            return animating;
    }

    private void setAnimating(boolean animating) {
            this.animating = animating;
    }


}
