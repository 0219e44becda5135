/*
 * Plays an animated GIF in an ImageView. loadGif decodes the stream, then a background thread
 * walks the frames, sleeping each frame's delay and posting the current bitmap to a handler that
 * sets it on the view. The volatile decoder reference is shared with that thread. A new load
 * replaces it and detaching clears it, and either one ends the old thread's loops at their next
 * check.
 */
package com.fenmevia.facedetection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

@SuppressLint("AppCompatCustomView")
public class GifDecoderView extends ImageView {

    private boolean playing = false;
    private volatile GifDecoder decoder;

    private Bitmap currentFrame;

    /**
     * Created without a looper argument, so it posts frame updates to the thread that constructed
     * the view.
     */
    final Handler handler = new Handler();

    public GifDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    final Runnable frameUpdater = new Runnable() {
        @Override
        public void run() {
            // Skips a frame that is missing or already recycled.
            if (currentFrame != null && ! currentFrame.isRecycled())
                setImageBitmap(currentFrame);
        }
    };

    public void loadGif(InputStream gif) {
        final GifDecoder gifDecoder = new GifDecoder();
        gifDecoder.read(gif);
        decoder = gifDecoder;
        playing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int n = gifDecoder.getFrameCount();
                final int iterations = gifDecoder.getLoopCount();
                int count = 0;
                // A loop count of 0 keeps repeating the animation while playing.
                do {
                    for (int i = 0; i < n && decoder == gifDecoder; i++) {

                        currentFrame = gifDecoder.getFrame(i);
                        int t = gifDecoder.getDelay(i);
                        handler.post(frameUpdater);
                        try {
                            // Sleeps one millisecond less than the frame delay. A delay of 0 gives
                            // -1, which Thread.sleep rejects with IllegalArgumentException; the
                            // general catch below prints it and playback moves to the next frame.
                            Thread.sleep(t-1);
                        } catch (InterruptedException e) {
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // With loop count k the do-while stops once count exceeds k, so the frames
                    // play k + 1 times; a loop count of 2 plays three passes.
                    if (iterations != 0)
                        count++;
                }
                while (playing && decoder == gifDecoder && (count <= iterations));
            }
        }).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The playback thread sees the null decoder at its next frame or pass check and exits.
        decoder = null;
        super.onDetachedFromWindow();
    }
}
