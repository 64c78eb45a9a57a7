package com.jalvedex.base;

import android.content.Context;

import com.jalvedex.game.GameUtils;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.net.URL;
import java.util.Map;

public class EngineConfig {

  public final static boolean LOG_LINE_NUMBER = false;
  public final static String TAG = "papaya";
  public static final int Port = 8080;

  public static final int MODEL = 6;

  public final static int VERSION = 150;
  public final static String Sub_Version = "social";

  public static URL SocialServer = null;

  public static URL BASE_URL;

  public static int ORIENTATION;

  public static int GAMEID;

  public static String SERVER_ADDRESS = "connect.papayamobile.com";

  public static String SOURCE;

  public static String LANG;

  public static String SCRIPT_NAME;

  public static String APPFLOOD_SECRET;
  public static String APPFLOOD_ID;

  public static String VERSION_CODE;

  public static String FLURRY_KEY;

  /**
   * Loads game.config from assets. It throws if base_url is missing or does not parse, or if
   * script is empty, so the fields set after those checks stay unset on failure.
   */
  public static void initialize(Context ctx) throws Exception {
    Map<String, String> m = IOUtils.mapFromStream(ctx.getAssets().open("game.config"), null);
    String BASE_URL_STRING = m.get("base_url");
    if (BASE_URL_STRING == null) {
      throw new IllegalArgumentException("invalid game.config, base_url is empty");
    }

    BASE_URL = GameUtils.url(BASE_URL_STRING);
    if (BASE_URL == null) {
      throw new IllegalArgumentException("invalid game.config, invalid base_url value: " + BASE_URL_STRING);
    }

    SCRIPT_NAME = m.get("script");
    if (LangUtils.isEmpty(SCRIPT_NAME)) {
      throw new IllegalArgumentException("invalid game.config, game_script is empty");
    }

    // Only a trailing .as, .pys or .py is stripped, so "main.py" becomes "main" while "main.txt"
    // is kept whole.
    int index = SCRIPT_NAME.lastIndexOf('.');
    if (index != -1) {
      String suffix = SCRIPT_NAME.substring(index + 1);
      if ("as".equals(suffix) || "pys".equals(suffix) || "py".equals(suffix)) {
        SCRIPT_NAME = SCRIPT_NAME.substring(0, index);
      }
    }
    FLURRY_KEY = m.get("flurry_key");
    ORIENTATION = LangUtils.intValue(m.get("orientation"), 1);
    GAMEID = LangUtils.intValue(m.get("clientType"), 0);
    APPFLOOD_ID = m.get("appflood_id");
    APPFLOOD_SECRET = m.get("appflood_secret");
    VERSION_CODE = m.get("versionCode");
    String ss = m.get("social_server");
    if (ss != null) {
      SERVER_ADDRESS = ss;
    }
    // Must follow the social_server override. Port 8080 and the /social/ path are fixed; only the
    // host comes from the config.
    SocialServer = new URL("http://" + SERVER_ADDRESS + ":" + Port + "/social/");
  }
}
