package com.jalvedex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.jalvedex.base.EngineManager;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.billing3.IabHelper;
import com.jalvedex.game.external.SplashActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What the tests share: the program's start, waiting on its threads, and a clean slate after. */
public final class EngineFixture {

  private EngineFixture() {}

  public static SplashActivity start() {
    // setup runs create, start and resume, so the engine is up on return.
    return Robolectric.buildActivity(SplashActivity.class).setup().get();
  }

  /** Runs the main looper until the condition holds; fails after ten seconds. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Idling runs what was posted to the main looper; the sleep gives dispatcher threads time to
      // progress.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Undoes the start: the engine, billing and the stand-ins' test settings. */
  public static void reset() {
    EngineManager.destroy();
    // destroy is only called when billing exists.
    if (PPYBillingManager.getBilling() != null) {
      PPYBillingManager.destroy();
    }
    // The billing source and store flags go back to their defaults before the next test.
    PPYBillingManager.SOURCE = "market";
    IabHelper.setStoreAvailable(false);
    PurchasingManager.setPaid(false);
  }
}
