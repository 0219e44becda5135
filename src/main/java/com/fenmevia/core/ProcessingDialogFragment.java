/*
 * Frameless dialog that shows a looping processing animation: it inflates my_dialog and hands its
 * iv_anim ImageView to FrameAnimator along with twelve drawables.
 */
package com.fenmevia.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.fenmevia.imageprocessing.R;

public class ProcessingDialogFragment extends DialogFragment {

    private int[] frameIds = {
            R.drawable.processing_1,R.drawable.processing_2,R.drawable.processing_3,R.drawable.processing_4,
            R.drawable.processing_5,R.drawable.processing_6,R.drawable.processing_7,R.drawable.processing_8,
            R.drawable.processing_9,R.drawable.processing_10,R.drawable.processing_11,R.drawable.processing_12};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 16973934);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        View v = inflater.inflate(R.layout.my_dialog, container);
        ImageView iv = (ImageView)v.findViewById(R.id.iv_anim);
        // At 100 ms per frame, one cycle lasts 1.2 s, and with playOnce false it repeats until the
        // view shows another drawable; no start or completion callbacks are passed.
        FrameAnimator.animate(frameIds,iv,null,null,100,false);
        return v;
    }

    @Override
    public void onStop(){
        super.onStop();
    }
}
