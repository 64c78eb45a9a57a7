package com.jalvedex.utils;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LangUtils {

  private LangUtils() {}

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static int intValue(String s, int defaultValue) {
    try {
      // A null s throws inside the try and gives the default too; surrounding spaces are allowed.
      return Integer.parseInt(s.trim());
    } catch (Exception e) {
      return defaultValue;
    }
  }

  /**
   * Whether the class of that name can be loaded here.
   */
  public static boolean existClass(String name) {
    try {
      Class.forName(name);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * An empty object where the text is null or holds no JSON object, so callers read it unchecked.
   */
  public static JSONObject parseJsonObject(String s) {
    if (s != null) {
      try {
        return new JSONObject(s);
      } catch (JSONException e) {
        LogUtils.w("not a json object: " + s);
      }
    }
    return new JSONObject();
  }

  public static String format(String fmt, Object... args) {
    // Locale.US keeps digits and decimal points the same whatever the device locale.
    return String.format(Locale.US, fmt, args);
  }

  public static String toString(Object[] a) {
    return Arrays.toString(a);
  }
}
