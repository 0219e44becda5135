// Stand-in for io.fotoapparat.view.CameraView (Fotoapparat camera library, not served): the layout
// view a Fotoapparat shows its preview in (the stand-in camera puts an ImageView with the current
// image into it).
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
