package com.jalvedex.base;

import static com.jalvedex.EngineFixture.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvedex.EngineFixture;
import com.jalvedex.billing.PPYBilling;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.game.GameCache;
import com.jalvedex.game.R;
import com.jalvedex.game.external.SplashActivity;
import com.jalvedex.http.WebDispatcher;
import com.jalvedex.potp.PapayaThreadManager;
import com.jalvedex.social.SocialAchievementDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EngineManagerTest {

  /** SplashActivity reading the game.config given to it in place of the app's. */
  public static class ConfiguredSplash extends SplashActivity {
    /**
     * Static because Robolectric builds the activity itself; startWith sets it before each build.
     */
    static AssetManager assets;

    @Override
    public AssetManager getAssets() {
      return assets;
    }
  }

  private final List<String> told = new ArrayList<>();
  private final EngineManager.QuitGameDelegate a = () -> told.add("a");
  private final EngineManager.QuitGameDelegate b = () -> told.add("b");

  @After
  public void tearDown() {
    EngineFixture.reset();
  }

  /**
   * Resets first, so several calls in one test each start a fresh engine from their config.
   */
  private static SplashActivity startWith(String gameConfig) throws Exception {
    EngineFixture.reset();
    // A zip holding assets/game.config, loaded like an APK; addAssetPath is not public API, hence
    // reflection.
    File apk = File.createTempFile("config", ".zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
      out.putNextEntry(new ZipEntry("assets/game.config"));
      out.write(gameConfig.getBytes("UTF-8"));
    }
    AssetManager am = AssetManager.class.getConstructor().newInstance();
    AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, apk.getPath());
    ConfiguredSplash.assets = am;
    return Robolectric.buildActivity(ConfiguredSplash.class).setup().get();
  }

  private static boolean logged(String text) {
    // Matches substrings, so a stack trace appended to the message still counts.
    return ShadowLog.getLogsForTag(BaseConfig.TAG).stream().anyMatch(l -> l.msg.contains(text));
  }

  @Test
  public void startReadsGameConfig() {
    SplashActivity activity = start();
    assertFalse(activity.isFinishing());
    assertTrue(EngineManager.isInitialized());
    assertEquals("http://localhost:8080/game/", EngineConfig.BASE_URL.toString());
    assertEquals("main", EngineConfig.SCRIPT_NAME);
    assertEquals(1, EngineConfig.ORIENTATION);
    assertEquals(1, EngineConfig.GAMEID);
    assertEquals("http://localhost:8080/social/", EngineConfig.SocialServer.toString());
    // SERVER_HOST holds the same text as SocialServer.
    assertEquals("http://localhost:8080/social/", SplashActivity.SERVER_HOST);
    assertTrue(PPYBillingManager.getBilling() instanceof PPYBilling);
    // Without an appflood_id nothing is logged under AppFlood.
    assertTrue(ShadowLog.getLogsForTag("AppFlood").isEmpty());
  }

  @Test
  public void scriptSuffixDefaultsAndAppFlood() throws Exception {
    // intro.as loses its suffix and level.v2 keeps it; gameid and orientation default to 0 and 1.
    startWith("base_url=http://localhost/g/\nscript=intro.as\nappflood_id=af-1\n");
    assertEquals("intro", EngineConfig.SCRIPT_NAME);
    assertEquals(0, EngineConfig.GAMEID);
    assertEquals(1, EngineConfig.ORIENTATION);
    assertTrue(ShadowLog.getLogsForTag("AppFlood").get(0).msg.contains("af-1"));

    startWith("base_url=http://localhost/g/\nscript=level.v2\norientation=2\n");
    assertEquals("level.v2", EngineConfig.SCRIPT_NAME);
    assertEquals(2, EngineConfig.ORIENTATION);
  }

  @Test
  public void badGameConfigFinishesTheStart() throws Exception {
    // Each config must finish the activity and log the exception's message.
    String[][] cases = {
      {"script=main.pys\n", "invalid game.config, base_url is empty"},
      {"base_url=no url\nscript=main.pys\n", "invalid game.config, invalid base_url value: no url"},
      {"base_url=http://localhost/g/\nscript=\n", "invalid game.config, game_script is empty"},
    };
    for (String[] c : cases) {
      assertTrue(c[1], startWith(c[0]).isFinishing());
      // The logged text carries the exception class before its message.
      assertTrue(c[1], logged("IllegalArgumentException: " + c[1]));
    }
  }

  @Test
  public void runOnUIThreadAndPostDelayed() throws Exception {
    start();
    List<String> ran = new ArrayList<>();
    // On the main thread it runs before returning.
    EngineManager.runOnUIThread(() -> ran.add("at once"));
    assertEquals(Arrays.asList("at once"), ran);

    Thread other = new Thread(() -> EngineManager.runOnUIThread(() -> ran.add("posted")));
    other.start();
    other.join();
    // From another thread it is only queued until the looper idles.
    assertEquals(1, ran.size());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("posted", ran.get(1));

    EngineManager.postDelayed(() -> ran.add("delayed"), 500);
    // 499 ms is not enough; the last millisecond runs it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
    assertEquals(2, ran.size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals("delayed", ran.get(2));
  }

  @Test
  public void loginSuccessFillsSessionAndOpensPurchases() throws Exception {
    PPYBillingManager.SOURCE = "amazon";
    start();
    // 42 ends up as the session's uid and in the purchases database name.
    EngineManager.loginSuccess(new JSONArray("[0, 42, \"key\", 3, \"nick\"]"));
    assertEquals(42, EngineManager.getGameSession().getUID());
    String[] dbs = EngineManager.getApplicationContext().databaseList();
    // The database name carries the uid, so each player has their own purchases.
    assertTrue(Arrays.stream(dbs).anyMatch(n -> n.startsWith("inappbilling.42.")));
  }

  @Test
  public void quitGameTellsRegisteredDelegates() {
    start();
    EngineManager.registerQuitDelegate(a);
    EngineManager.registerQuitDelegate(b);
    // Unregistering b leaves only a to be told.
    EngineManager.unregisterQuitDelegate(b);
    EngineManager.quitGame();
    assertEquals(Arrays.asList("a"), told);
  }

  @Test
  public void partsAreMadeOnceAndDestroyDropsThem() {
    start();
    GameCache cache = EngineManager.getGameCache();
    WebDispatcher web = EngineManager.getDispatcher();
    SocialAchievementDatabase achievements = EngineManager.getAchieveDB();
    PapayaThreadManager papaya = EngineManager.papaya();
    assertSame(cache, EngineManager.getGameCache());
    assertSame(web, EngineManager.getDispatcher());
    assertSame(achievements, EngineManager.getAchieveDB());
    EngineManager.getGameSession().setUID(7);
    // Registered before destroy, to show that destroy drops it.
    EngineManager.registerQuitDelegate(a);

    EngineManager.destroy();
    assertFalse(EngineManager.isInitialized());
    // destroy has shut the old dispatcher down.
    assertThrows(RejectedExecutionException.class, () -> web.dispatch(() -> {}));

    start();
    assertTrue(EngineManager.isInitialized());
    assertNotSame(cache, EngineManager.getGameCache());
    assertNotSame(web, EngineManager.getDispatcher());
    assertNotSame(achievements, EngineManager.getAchieveDB());
    assertNotSame(papaya, EngineManager.papaya());
    // A fresh session, so the uid set before destroy is gone.
    assertEquals(0, EngineManager.getGameSession().getUID());
    EngineManager.quitGame();
    // a, registered before destroy, is not told.
    assertTrue(told.isEmpty());
  }

  @Test
  public void statusBarNotification() {
    start();
    Context ctx = EngineManager.getApplicationContext();
    // 3 is the count shown on the notification, 12 its id.
    GameConstants.showStatusBarNotification(ctx, "Gems", "Your gems arrived", 3, null, 12);
    Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(12);
    assertEquals(ctx.getApplicationInfo().icon, n.icon);
    // The application icon is nonzero, so the equality above is not merely 0 equal to 0.
    assertTrue(n.icon != 0);
    assertEquals(3, n.number);
    assertEquals(R.layout.ppy_notification_type1, n.contentView.getLayoutId());
    // Inflating the remote views lets the test read the title and text from the layout.
    View v = n.contentView.apply(ctx, new FrameLayout(ctx));
    assertEquals("Gems", ((TextView) v.findViewById(R.id.af_title)).getText().toString());
    assertEquals("Your gems arrived", ((TextView) v.findViewById(R.id.af_desc)).getText().toString());
  }
}
