package com.jalvedex.base;

import android.util.Log;

public class BaseConfig {

  public static final boolean LOG_LINE_NUMBER = false;
  public static final String TAG = "papaya";
  public static boolean DEV_BUILD = false;
  /**
   * Computed once when the class loads, so setting DEV_BUILD later does not change the log level.
   */
  public static int MIN_LOG_LEVEL = DEV_BUILD ? Log.DEBUG : Log.INFO;
  
  public static final int MODEL = 6;

  public static final int VERSION = 150;

  public static String SOURCE;
  
  public static String LANG;

  public static boolean IN_APP_BILLING = true;
}
