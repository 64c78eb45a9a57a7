package com.jalvedex.game;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.game.external.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start in its host: builds SplashActivity and prints what the engine set up.
 * Run it with: mvn -q test -Dtest=StartGame -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

  @Test
  public void start() {
    // setup() takes the activity through create, start and resume, so the values printed below are
    // what startup left.
    SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
    System.out.println("SplashActivity started, finishing: " + a.isFinishing());
    System.out.println("base URL: " + EngineConfig.BASE_URL);
    System.out.println("script: " + EngineConfig.SCRIPT_NAME);
    System.out.println("orientation: " + EngineConfig.ORIENTATION + ", client type: " + EngineConfig.GAMEID);
    System.out.println("social server: " + EngineConfig.SocialServer);
    System.out.println("SERVER_HOST: " + SplashActivity.SERVER_HOST);
    System.out.println("billing: " + PPYBillingManager.getBilling().getClass().getSimpleName()
        + ", supported: " + PPYBillingManager.getBilling().billingSupported());
  }
}
