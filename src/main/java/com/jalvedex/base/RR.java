package com.jalvedex.base;

import android.content.Context;

/**
 * Resources looked up by name.
 */
public class RR {

  /** The manifest's package. */
  public static final String PACKAGE_NAME = "com.jalvedex.game";

  private RR() {}

  public static String getString(String name) {
    Context ctx = EngineManager.getApplicationContext();
    // getIdentifier returns 0 for an unknown name, and getString then throws
    // Resources.NotFoundException.
    return ctx.getString(ctx.getResources().getIdentifier(name, "string", ctx.getPackageName()));
  }
}
