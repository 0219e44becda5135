/*
 * Stand-in for io.fotoapparat.Fotoapparat (Fotoapparat camera library, not served). A camera is a
 * device: this one films the images of a frame source instead of a sensor.
 *
 * Frame source, set by a run or a test before start():
 *   Fotoapparat.setFrameSource(File folder)         the folder's image files, in file-name order;
 *   Fotoapparat.setFrameSource(List<Bitmap> frames) these bitmaps, in list order;
 *   Fotoapparat.setFrameSource((File) null)          none (the default): the camera starts but sees
 *                                                    nothing, so no frames come and pictures fail.
 * The images are read at each start(). They count as what the sensor delivers, in the sensor's
 * orientation: the code's own rotation of frames and photos applies to them.
 *
 * The device: its sensor has the size of the first image. Both lenses offer, at full, half and
 * quarter scale, that size and its largest centred 4:3 and 16:9 crops (sides even); focus modes
 * continuous video, auto and fixed; flash off and torch (the front lens only off); ISO 100 to 1600;
 * JPEG quality 0 to 100. start() applies the lens and configuration selectors; when one finds
 * nothing the error listener is told (on the main thread) and the camera stays off. Then a
 * background thread shows the images one after another every FRAME_INTERVAL_MS ms and after the
 * last keeps showing the last, until stop(). Each shown image, centre-cropped to the preview
 * resolution's ratio and scaled to it, goes to the frame processor as an NV21 Frame and is put in
 * the CameraView. setZoom(level), level 0..1, narrows the view to the centre 1/(1+level) of the
 * image. takePicture() takes the image shown at that moment, at the photo resolution.
 */
package io.fotoapparat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.view.CameraView;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

import standin.camera.FrameSource;

public class Fotoapparat {

    /** Time between two preview frames. */
    public static final long FRAME_INTERVAL_MS = 50;

    private static final List<Integer> SENSITIVITIES = Arrays.asList(100, 200, 400, 800, 1600);
    private static final IntRange JPEG_QUALITIES = new IntRange(0, 100);

    private static volatile File sourceFolder;
    private static volatile List<Bitmap> sourceFrames;

    /** The camera films the image files of {@code folder}, in file-name order (null: nothing). */
    public static void setFrameSource(File folder) {
        sourceFolder = folder;
        sourceFrames = null;
    }

    /** The camera films {@code frames}, in order (null: nothing). */
    public static void setFrameSource(List<Bitmap> frames) {
        sourceFrames = frames == null ? null : new ArrayList<>(frames);
        sourceFolder = null;
    }

    private final CameraView view;
    private final ScaleType scaleType;
    private final Logger logger;
    private final CameraErrorListener errorListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Function1<Iterable<? extends LensPosition>, LensPosition> lensSelector;
    private CameraConfiguration configuration;
    private volatile float zoom = 0f;
    private volatile Feed feed;

    Fotoapparat(FotoapparatBuilder builder) {
        view = builder.view;
        scaleType = builder.scaleType;
        logger = builder.logger;
        errorListener = builder.errorListener;
        lensSelector = builder.lensPosition;
        configuration = builder.configuration.build();
    }

    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder(context);
    }

    public synchronized void start() {
        if (feed != null) return;
        LensPosition lens = lensSelector.invoke(Arrays.asList(LensPosition.values()));
        if (lens == null) {
            report("No lens position suits the selector");
            return;
        }
        CameraConfiguration c = configuration;
        List<Flash> flashes = lens == LensPosition.FRONT
                ? Collections.singletonList(Flash.OFF) : Arrays.asList(Flash.values());
        FocusMode focusMode = c.focusMode.invoke(Arrays.asList(FocusMode.values()));
        Flash flash = c.flash.invoke(flashes);
        Integer sensitivity = c.sensorSensitivity == null ? null : c.sensorSensitivity.invoke(SENSITIVITIES);
        Integer quality = c.jpegQuality.invoke(JPEG_QUALITIES);
        if (focusMode == null || flash == null || quality == null) {
            report("Unsupported configuration: focus mode " + focusMode + ", flash " + flash + ", JPEG quality " + quality);
            return;
        }
        List<Image> images = readSource();
        Resolution photo = null;
        Resolution preview = null;
        if (!images.isEmpty()) {
            List<Resolution> offered = resolutions(images.get(0));
            photo = c.photoResolution.invoke(offered);
            preview = c.previewResolution.invoke(offered);
            if (photo == null || preview == null) {
                report("Unsupported configuration: photo resolution " + photo + ", preview resolution " + preview + " among " + offered);
                return;
            }
        }
        logger.log("Camera started: lens " + lens + ", focus " + focusMode + ", flash " + flash + ", ISO " + sensitivity
                + ", JPEG quality " + quality + ", photo " + photo + ", preview " + preview + ", " + images.size() + " source images");
        feed = new Feed(images, preview, photo, quality, c.frameProcessor);
        if (!images.isEmpty()) {
            feed.shown = images.get(0);
            Thread thread = new Thread(feed, "FotoapparatFrames");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stop() {
        if (feed == null) return;
        feed.running = false;
        feed = null;
        logger.log("Camera stopped");
    }

    /** Level 0 shows the whole image, level 1 its centre half. */
    public void setZoom(float level) {
        zoom = Math.max(0f, Math.min(1f, level));
        logger.log("Zoom set to " + zoom);
    }

    public synchronized void switchTo(Function1<Iterable<? extends LensPosition>, LensPosition> lensPosition,
                                      CameraConfiguration cameraConfiguration) {
        boolean running = feed != null;
        stop();
        lensSelector = lensPosition;
        configuration = cameraConfiguration;
        if (running) start();
    }

    public PhotoResult takePicture() {
        final Feed f = feed;
        final Image image = f == null ? null : f.shown;
        final float z = zoom;
        logger.log("Taking picture");
        if (image == null) {
            return new PhotoResult(() -> {
                throw new CameraException("The camera shows no image to take");
            }, 90);
        }
        return new PhotoResult(() -> toBitmap(view(image, z, f.photo), f.photo), f.quality);
    }

    private void report(String message) {
        final CameraException e = new CameraException(message);
        logger.log(message);
        mainHandler.post(() -> errorListener.onError(e));
    }

    /** The pixels of one source image. */
    private static final class Image {
        final int[] pixels;
        final int width;
        final int height;

        Image(Bitmap bitmap) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    /** Shows the images while running; one per start(). */
    private final class Feed implements Runnable {
        final List<Image> images;
        final Resolution preview;
        final Resolution photo;
        final int quality;
        final FrameProcessor processor;
        volatile boolean running = true;
        volatile Image shown;

        Feed(List<Image> images, Resolution preview, Resolution photo, int quality, FrameProcessor processor) {
            this.images = images;
            this.preview = preview;
            this.photo = photo;
            this.quality = quality;
            this.processor = processor;
        }

        @Override
        public void run() {
            int next = 0;
            Image lastImage = null;
            float lastZoom = -1f;
            byte[] nv21 = null;
            while (running) {
                Image image = images.get(next);
                if (next < images.size() - 1) next++;
                shown = image;
                float z = zoom;
                if (image != lastImage || z != lastZoom) {
                    int[] pixels = view(image, z, preview);
                    nv21 = FrameSource.toNv21(pixels, preview.width, preview.height);
                    display(pixels, preview);
                    lastImage = image;
                    lastZoom = z;
                }
                if (processor != null) processor.process(new Frame(preview, nv21.clone()));
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void display(int[] pixels, Resolution size) {
        if (view == null) return;
        final Bitmap bitmap = toBitmap(pixels, size);
        mainHandler.post(() -> {
            ImageView image = null;
            for (int i = 0; i < view.getChildCount(); i++) {
                if (view.getChildAt(i) instanceof ImageView) image = (ImageView) view.getChildAt(i);
            }
            if (image == null) {
                image = new ImageView(view.getContext());
                view.addView(image, 0);
            }
            image.setScaleType(scaleType == ScaleType.CenterCrop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(bitmap);
        });
    }

    private static List<Image> readSource() {
        List<Image> images = new ArrayList<>();
        for (Bitmap b : FrameSource.read(sourceFrames, sourceFolder)) {
            images.add(new Image(b));
        }
        return images;
    }

    /** The sensor's size, its centred 4:3 and 16:9 crops, each at full, half and quarter scale. */
    private static List<Resolution> resolutions(Image sensor) {
        int w = sensor.width & ~1;
        int h = sensor.height & ~1;
        double own = (double) Math.max(w, h) / Math.min(w, h);
        Set<Resolution> offered = new LinkedHashSet<>();
        for (double ratio : new double[]{own, 4.0 / 3.0, 16.0 / 9.0}) {
            int cw;
            int ch;
            if (w >= h) {
                if ((double) w / h > ratio) { ch = h; cw = (int) Math.round(h * ratio); } else { cw = w; ch = (int) Math.round(w / ratio); }
            } else {
                if ((double) h / w > ratio) { cw = w; ch = (int) Math.round(w * ratio); } else { ch = h; cw = (int) Math.round(h / ratio); }
            }
            for (int scale = 1; scale <= 4; scale *= 2) {
                int rw = (cw / scale) & ~1;
                int rh = (ch / scale) & ~1;
                if (rw >= 2 && rh >= 2) offered.add(new Resolution(rw, rh));
            }
        }
        return new ArrayList<>(offered);
    }

    /**
     * The centre 1/(1+zoom) of the image, cropped to the ratio of {@code size} and scaled to it
     * (nearest pixel), as ARGB pixels.
     */
    private static int[] view(Image image, float zoom, Resolution size) {
        double vw = (image.width & ~1) / (1.0 + zoom);
        double vh = (image.height & ~1) / (1.0 + zoom);
        double ratio = (double) size.width / size.height;
        if (vw / vh > ratio) vw = vh * ratio; else vh = vw / ratio;
        double x0 = (image.width - vw) / 2;
        double y0 = (image.height - vh) / 2;
        int[] out = new int[size.width * size.height];
        for (int y = 0; y < size.height; y++) {
            int sy = Math.min(image.height - 1, (int) (y0 + (y + 0.5) * vh / size.height));
            for (int x = 0; x < size.width; x++) {
                int sx = Math.min(image.width - 1, (int) (x0 + (x + 0.5) * vw / size.width));
                out[y * size.width + x] = image.pixels[sy * image.width + sx];
            }
        }
        return out;
    }

    private static Bitmap toBitmap(int[] pixels, Resolution size) {
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
        return bitmap;
    }
}
