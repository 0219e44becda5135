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
    private GifDecoder decoder;

    private Bitmap currentFrame;

    final Handler handler = new Handler();

    public GifDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    final Runnable frameUpdater = new Runnable() {
        @Override
        public void run() {
            if (currentFrame != null && ! currentFrame.isRecycled())
                setImageBitmap(currentFrame);
        }
    };

    public void loadGif(InputStream gif) {
        decoder = new GifDecoder();
        decoder.read(gif);
        playing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int n = decoder.getFrameCount();
                final int iterations = decoder.getLoopCount();
                int count = 0;
                // A loop count of 0 keeps repeating the animation while playing.
                do {
                    for (int i = 0; i < n; i++) {

                        currentFrame = decoder.getFrame(i);
                        int t = decoder.getDelay(i);
                        handler.post(frameUpdater);
                        try {
                            Thread.sleep(t-1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    if (iterations != 0)
                        count++;
                }
                while (playing && (count <= iterations));
            }
        }).start();
    }
}
