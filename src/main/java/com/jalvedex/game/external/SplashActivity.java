package com.jalvedex.game.external;

import android.app.Activity;
import android.os.Bundle;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.utils.LogUtils;

/**
 * The start: brings up the engine from assets/game.config and points billing at the social server.
 */
public class SplashActivity extends Activity {

  /**
   * Set only once the engine has started.
   */
  public static String SERVER_HOST;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      EngineManager.initialize(this);
      SERVER_HOST = EngineConfig.SocialServer.toString();
    } catch (Exception e) {
      // Any failure during the start closes the activity rather than leaving it half set up.
      LogUtils.e(e, "Failed to start the engine");
      finish();
    }
  }
}
