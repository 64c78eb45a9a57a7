package com.jalvedex.utils;

import android.util.Log;

import com.jalvedex.base.BaseConfig;

/**
 * Logs under BaseConfig.TAG, only at or above BaseConfig.MIN_LOG_LEVEL. The text is formatted only
 * when arguments are given, so texts with a '%' already joined on are logged as they are.
 */
public class LogUtils {

  /**
   * Lets callers skip building debug texts that would be dropped anyway.
   */
  public static final boolean D = BaseConfig.MIN_LOG_LEVEL <= Log.DEBUG;

  private LogUtils() {}

  public static void d(String fmt, Object... args) {
    log(Log.DEBUG, null, fmt, args);
  }

  public static void i(String fmt, Object... args) {
    log(Log.INFO, null, fmt, args);
  }

  public static void w(String fmt, Object... args) {
    log(Log.WARN, null, fmt, args);
  }

  public static void e(String fmt, Object... args) {
    log(Log.ERROR, null, fmt, args);
  }

  public static void e(Throwable t, String fmt, Object... args) {
    log(Log.ERROR, t, fmt, args);
  }

  private static void log(int level, Throwable t, String fmt, Object... args) {
    // Levels below the minimum return before any formatting.
    if (level < BaseConfig.MIN_LOG_LEVEL) return;
    String msg = args == null || args.length == 0 ? fmt : LangUtils.format(fmt, args);
    // The stack trace goes into the same entry, after a newline.
    if (t != null) msg += '\n' + Log.getStackTraceString(t);
    Log.println(level, BaseConfig.TAG, msg);
  }
}
