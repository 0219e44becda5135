// Stand-in for io.fotoapparat.configuration.CameraConfiguration (Fotoapparat camera library, not
// served): the selectors and the frame processor a camera starts with. What is left unset takes the
// defaults below (highest resolutions, continuous/auto/fixed focus, flash off, any sensitivity, JPEG
// quality 90); a null frame processor means no frames are processed.
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.JpegQualitySelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

public final class CameraConfiguration {

    public final Function1<Iterable<? extends Resolution>, Resolution> photoResolution;
    public final Function1<Iterable<? extends Resolution>, Resolution> previewResolution;
    public final Function1<Iterable<? extends FocusMode>, FocusMode> focusMode;
    public final Function1<Iterable<? extends Flash>, Flash> flash;
    /** Null: the camera keeps whatever sensitivity it has. */
    public final Function1<Iterable<? extends Integer>, Integer> sensorSensitivity;
    public final Function1<IntRange, Integer> jpegQuality;
    public final FrameProcessor frameProcessor;

    private CameraConfiguration(Builder b) {
        photoResolution = b.photoResolution;
        previewResolution = b.previewResolution;
        focusMode = b.focusMode;
        flash = b.flash;
        sensorSensitivity = b.sensorSensitivity;
        jpegQuality = b.jpegQuality;
        frameProcessor = b.frameProcessor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private Function1<Iterable<? extends Resolution>, Resolution> photoResolution = ResolutionSelectorsKt.highestResolution();
        private Function1<Iterable<? extends Resolution>, Resolution> previewResolution = ResolutionSelectorsKt.highestResolution();
        /**
         * The default focus tries continuous video focus first, then auto, then fixed; the
         * library's own default tries continuous picture focus first, then auto, then fixed.
         */
        @SuppressWarnings("unchecked")
        private Function1<Iterable<? extends FocusMode>, FocusMode> focusMode = SelectorsKt.firstAvailable(
                FocusModeSelectorsKt.continuousFocusVideo(), FocusModeSelectorsKt.autoFocus(), FocusModeSelectorsKt.fixed());
        private Function1<Iterable<? extends Flash>, Flash> flash = FlashSelectorsKt.off();
        private Function1<Iterable<? extends Integer>, Integer> sensorSensitivity = null;
        private Function1<IntRange, Integer> jpegQuality = JpegQualitySelectorsKt.manualJpegQuality(90);
        private FrameProcessor frameProcessor = null;

        public Builder photoResolution(Function1<Iterable<? extends Resolution>, Resolution> selector) {
            photoResolution = selector;
            return this;
        }

        public Builder previewResolution(Function1<Iterable<? extends Resolution>, Resolution> selector) {
            previewResolution = selector;
            return this;
        }

        public Builder focusMode(Function1<Iterable<? extends FocusMode>, FocusMode> selector) {
            focusMode = selector;
            return this;
        }

        public Builder flash(Function1<Iterable<? extends Flash>, Flash> selector) {
            flash = selector;
            return this;
        }

        public Builder sensorSensitivity(Function1<Iterable<? extends Integer>, Integer> selector) {
            sensorSensitivity = selector;
            return this;
        }

        public Builder jpegQuality(Function1<IntRange, Integer> selector) {
            jpegQuality = selector;
            return this;
        }

        public Builder frameProcessor(FrameProcessor processor) {
            frameProcessor = processor;
            return this;
        }

        public CameraConfiguration build() {
            return new CameraConfiguration(this);
        }
    }
}
