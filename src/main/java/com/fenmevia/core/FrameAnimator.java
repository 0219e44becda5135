/*
 * Plays a frame-by-frame animation in an ImageView from raw resources. loadFrames reads each
 * resource's bytes on a worker thread and hands the list to a listener on the main looper; animate
 * then starts playFrames, which drives showFrame. showFrame keeps only the current and next frames
 * decoded: it frees the previous bitmap, shows the current one, and races a display timer against
 * a background decode of the next frame. Each Frame2's loaded flag is where the two meet, and
 * whichever finishes second calls showFrame for the next index.
 */
package com.fenmevia.core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FrameAnimator {
    public interface OnFramesLoadedListener
    {
        public void onFramesLoaded(List<Frame2> frames);
    }

    /**
     * Per-frame state: the raw encoded bytes, the display time in milliseconds, the decoded
     * drawable while it is live, and the loaded flag that the timer and the decoder each set
     * before the second of them advances.
     */
    public static class Frame2 {
        byte data[];
        int duration;
        Drawable drawable;
        boolean loaded=false;
    }

    public static void loadFrames(int frameIds[], Context context,OnFramesLoadedListener listener,int frameDuration) {
            loadFrameData(frameIds,context,listener,frameDuration);
    }

    private static void loadFrameData(final int frameIds[], final Context context, final OnFramesLoadedListener listener,final int frameDuration) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                final List<Frame2> frames = new ArrayList<>();
                // A read failure ends the loop silently, and the listener still gets the frames
                // read so far, which may be an empty list.
                try {
                    for(int i=0;i<frameIds.length;i++)
                    {
                        InputStream in = context.getResources().openRawResource(frameIds[i]);
                        byte data[] =FileUtils.readStreamBytes(in);
                        Frame2 f = new Frame2();
                        f.data=data;
                        f.duration=frameDuration;
                        frames.add(f);
                    }
                }
                catch (Exception e){
                }

                // Posting to the main looper lets the listener work with views directly.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener!=null)
                            listener.onFramesLoaded(frames);
                    }
                });
            }
        }).start();

    }

    public static void animate(final int frameIds[], final ImageView view, final Runnable onStart,final Runnable onComplete, final int frameDuration, final boolean playOnce)
    {
        loadFrames(frameIds, view.getContext(), new OnFramesLoadedListener() {
            @Override
            public void onFramesLoaded(List<Frame2> frames) {
                if(onStart!=null)
                    onStart.run();

                playFrames(frames,view, onComplete,playOnce);
            }
        },frameDuration);
    }

    public static void playFrames(List<Frame2> frames,ImageView view,Runnable onComplete,boolean playOnce)
    {
        showFrame(frames,view,onComplete,0,playOnce);
    }


    private static void showFrame(final List<Frame2> frames, final ImageView view, final Runnable onComplete, final int index, final boolean playOnce) {

        final Frame2 frame = frames.get(index);

        // Frame 0 is decoded synchronously on every pass. Later frames were already decoded by the
        // worker that the previous call started.
        if(index==0)
            frame.drawable= new BitmapDrawable(view.getContext().getResources(), BitmapFactory.decodeByteArray(frame.data, 0, frame.data.length));
        else
        {
            Frame2 previousFrame =frames.get(index-1);
            ((BitmapDrawable)previousFrame.drawable).getBitmap().recycle();
            previousFrame.drawable=null;
            previousFrame.loaded=false;
        }


        view.setImageDrawable(frame.drawable);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The identity check ends this chain if anything else has put a drawable into the
                // view. With 100 ms frames: if frame 1 finishes decoding at 30 ms, the decoder
                // sets loaded and this timer advances at 100 ms; if decoding takes 150 ms, this
                // timer sets loaded and the decoder advances at 150 ms.
                if(view.getDrawable()==frame.drawable) {
                    if (index + 1 < frames.size()) {
                        Frame2 nextFrame = frames.get(index + 1);
                        if(nextFrame.loaded)showFrame(frames, view, onComplete, index + 1,playOnce);
                        else nextFrame.loaded=true;
                    }
                    else {
                        if(!playOnce) showFrame(frames, view, onComplete, 0,playOnce);
                        else {
                            if(onComplete!=null)
                                onComplete.run();
                        }
                    }
                }
            }
        },frame.duration);

        if (index + 1 < frames.size()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Frame2 nextFrame = frames.get(index + 1);
                    nextFrame.drawable=new BitmapDrawable(view.getContext().getResources(), BitmapFactory.decodeByteArray(nextFrame.data, 0, nextFrame.data.length));
                    new Handler(view.getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(nextFrame.loaded)showFrame(frames, view, onComplete,index + 1,playOnce);
                            else nextFrame.loaded=true;
                        }
                    });

                }
            }).start();
        }
    }





}
