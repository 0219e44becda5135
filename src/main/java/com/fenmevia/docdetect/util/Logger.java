/*
 * Writes the capture screen's messages to logcat under one tag. The message is a format string
 * with its arguments (String.format), taken as it is when no arguments are given.
 */
package com.fenmevia.docdetect.util;

import android.util.Log;

public final class Logger {

  private static final String TAG = "DOC_DETECT";

  public void debug(final String format, final Object... args) {
    Log.d(TAG, toMessage(format, args));
  }

  public void info(final String format, final Object... args) {
    Log.i(TAG, toMessage(format, args));
  }

  public void warn(final String format, final Object... args) {
    Log.w(TAG, toMessage(format, args));
  }

  public void error(final Throwable t, final String format, final Object... args) {
    Log.e(TAG, toMessage(format, args), t);
  }

  private static String toMessage(final String format, final Object... args) {
    return args.length > 0 ? String.format(format, args) : format;
  }
}
