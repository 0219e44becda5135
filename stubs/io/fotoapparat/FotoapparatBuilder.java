// Stand-in for io.fotoapparat.FotoapparatBuilder (Fotoapparat camera library, not served): collects
// the view, lens, selectors, frame processor, logger and error listener of a Fotoapparat.
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

public final class FotoapparatBuilder {

    final Context context;
    CameraView view;
    ScaleType scaleType = ScaleType.CenterInside;
    Function1<Iterable<? extends LensPosition>, LensPosition> lensPosition = LensPositionSelectorsKt.back();
    Logger logger = message -> { };
    CameraErrorListener errorListener = e -> { };
    final CameraConfiguration.Builder configuration = CameraConfiguration.builder();

    FotoapparatBuilder(Context context) {
        this.context = context;
    }

    public FotoapparatBuilder into(CameraView view) {
        this.view = view;
        return this;
    }

    public FotoapparatBuilder previewScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public FotoapparatBuilder lensPosition(Function1<Iterable<? extends LensPosition>, LensPosition> selector) {
        lensPosition = selector;
        return this;
    }

    public FotoapparatBuilder photoResolution(Function1<Iterable<? extends Resolution>, Resolution> selector) {
        configuration.photoResolution(selector);
        return this;
    }

    public FotoapparatBuilder previewResolution(Function1<Iterable<? extends Resolution>, Resolution> selector) {
        configuration.previewResolution(selector);
        return this;
    }

    public FotoapparatBuilder focusMode(Function1<Iterable<? extends FocusMode>, FocusMode> selector) {
        configuration.focusMode(selector);
        return this;
    }

    public FotoapparatBuilder flash(Function1<Iterable<? extends Flash>, Flash> selector) {
        configuration.flash(selector);
        return this;
    }

    public FotoapparatBuilder sensorSensitivity(Function1<Iterable<? extends Integer>, Integer> selector) {
        configuration.sensorSensitivity(selector);
        return this;
    }

    public FotoapparatBuilder jpegQuality(Function1<IntRange, Integer> selector) {
        configuration.jpegQuality(selector);
        return this;
    }

    public FotoapparatBuilder frameProcessor(FrameProcessor processor) {
        configuration.frameProcessor(processor);
        return this;
    }

    public FotoapparatBuilder logger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public FotoapparatBuilder cameraErrorCallback(CameraErrorListener listener) {
        this.errorListener = listener;
        return this;
    }

    /**
     * A builder with no view set still builds in this stub, unlike Fotoapparat, whose build()
     * throws an IllegalStateException when no view was given. Here the camera then runs without
     * showing its preview anywhere.
     */
    public Fotoapparat build() {
        return new Fotoapparat(this);
    }
}
