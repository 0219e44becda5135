package com.fenmevia.testsupport;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Microphone/camera recorder for job tests: Robolectric's MediaRecorder writes no file, so this
 * shadow, on stop(), leaves {@link #take} in the file the code gave setOutputFile, as a recording
 * device would. Use with {@code @Config(shadows = MediaRecorderDevice.class)}.
 */
@Implements(MediaRecorder.class)
public class MediaRecorderDevice extends ShadowMediaRecorder {

    /** The bytes the next stopped recording leaves. */
    public static byte[] take = new byte[0];

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        if (getOutputPath() != null) {
            try {
                Files.write(new File(getOutputPath()).toPath(), take);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
