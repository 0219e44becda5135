/*
 * Keeps the frame with the highest focus score offered so far.
 */
package com.fenmevia.docdetect;

import android.graphics.Bitmap;
import android.util.Log;

public class BestFrameHolder {

    private float bestFocus;
    private Bitmap frame;

    public void update(float focus, Bitmap frame) {
        // An equal score also replaces the frame, and since bestFocus starts at 0, a first frame
        // with a negative score is never stored.
        if (focus >= bestFocus) {
            Log.d("ResultFrame", "ResultFrame ::: updating focus  current: "+focus+" previous: "+bestFocus);
            bestFocus = focus;
            this.frame = frame;
        }
    }

    public Bitmap getFrame() {
        return frame;
    }

}
