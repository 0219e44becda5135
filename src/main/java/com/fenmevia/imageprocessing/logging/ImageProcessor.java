/*
 * Wraps android.util.Log with a fixed tag and a message prefix; when no prefix is given, it
 * defaults to the simple name of the class that created the logger.
 */
package com.fenmevia.imageprocessing.logging;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class ImageProcessor {
    /**
     * Frames skipped while searching for the creating class: the two stack-walk frames and this
     * class itself.
     */
    private static final Set<String> IGNORED_STACK_CLASSES;
    private final String tag;
    private final String prefix;
    private int minLogLevel;

    static {
        IGNORED_STACK_CLASSES = new HashSet(3);
        IGNORED_STACK_CLASSES.add("dalvik.system.VMStack");
        IGNORED_STACK_CLASSES.add("java.lang.Thread");
        IGNORED_STACK_CLASSES.add(ImageProcessor.class.getCanonicalName());
    }

    public ImageProcessor(String tag, String prefix) {
        this.minLogLevel = 3;
        this.tag = tag;
        if (prefix == null) {
            // Only a null prefix is replaced by the caller's class name; an empty string stays
            // empty, and the ": " separator below is then skipped as well.
            prefix = callerClassName();
        }

        if (prefix.length() > 0) {
            prefix = prefix + ": ";
        }

        this.prefix = prefix;
    }

    public ImageProcessor() {
        this("tensorflow", null);
    }

    private static String callerClassName() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StackTraceElement[] elements = stackTrace;
        int count = stackTrace.length;

        for(int index = 0; index < count; ++index) {
            StackTraceElement elem = elements[index];
            String className = elem.getClassName();
            if (!IGNORED_STACK_CLASSES.contains(className)) {
                String[] classParts = className.split("\\.");
                // Keeps only the part after the last dot, e.g. "a.b.Camera" gives "Camera"; a
                // nested class keeps its "$" suffix.
                return classParts[classParts.length - 1];
            }
        }

        return ImageProcessor.class.getSimpleName();
    }

    public boolean isLoggable(int logLevel)
    {
        // A level at or above minLogLevel (3) always passes; lower levels depend on the tag's
        // system log setting.
        return logLevel >= this.minLogLevel || Log.isLoggable(this.tag, logLevel);
    }

    private String formatMessage(String message, Object... args) {
        // Without args the message is used unchanged, so a literal "%" needs no escaping.
        return this.prefix + (args.length > 0 ? String.format(message, args) : message);
    }

    public void warn(String message, Object... args) {
        // Level 5 is above the threshold of 3, so warnings are always written.
        if (this.isLoggable(5)) {
            Log.w(this.tag, this.formatMessage(message, args));
        }
    }
}
