// Stand-in for io.fotoapparat.log.LoggersKt (Fotoapparat camera library, not served): loggers to
// logcat, to a file in the app's files folder, and one that passes each line to several.
package io.fotoapparat.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public final class LoggersKt {

    private LoggersKt() {
    }

    public static Logger loggers(final Logger... loggers) {
        return message -> {
            for (Logger logger : loggers) {
                logger.log(message);
            }
        };
    }

    public static Logger logcat() {
        return message -> Log.d("Fotoapparat", message);
    }

    /** Appends each line to fotoapparat.log in the app's external files folder (else its files folder). */
    public static Logger fileLogger(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        final File file = new File(dir, "fotoapparat.log");
        return message -> {
            synchronized (LoggersKt.class) {
                try (Writer w = new FileWriter(file, true)) {
                    w.write(message);
                    w.write('\n');
                } catch (IOException e) {
                    Log.w("Fotoapparat", "Could not write the log file: " + e);
                }
            }
        };
    }
}
