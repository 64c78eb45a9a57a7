package com.jalvedex.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.appflood.AppFlood;
import com.jalvedex.billing.PPYBillingManager;
import com.jalvedex.game.GameCache;
import com.jalvedex.game.GameSession;
import com.jalvedex.game.utils.EnhancedHandler;
import com.jalvedex.http.WebDispatcher;
import com.jalvedex.potp.PapayaThreadManager;
import com.jalvedex.potp.WeakArrayList;
import com.jalvedex.social.SocialAchievementDatabase;
import com.jalvedex.utils.LogUtils;

import java.io.File;

import org.json.JSONArray;

public class EngineManager {

  private static WebDispatcher webDispatcher;
  private static EnhancedHandler _handler;
  private static PapayaThreadManager papaya = null;
  private static GameCache gameCache;
  private static Context _ctx;
  private static GameSession _session;
  public static final String ASSETS_GAME = "game-resources";

  public static boolean EXTERNAL_STORAGE_WRITABLE = false;

  private static SocialAchievementDatabase achievementDB;

  private static boolean initialized = false;

  private static WeakArrayList<QuitGameDelegate> delegates = new WeakArrayList<QuitGameDelegate>(4);

  /**
   * Returns without doing anything for a null context or once a previous call has completed.
   * Exceptions from the steps below reach the caller.
   */
  public static void initialize(Context ctx) throws Exception {
    if (ctx == null) return;
    if (initialized) return;
    _ctx = ctx;
    _handler = new EnhancedHandler();

    try {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
        // Check if external storage is writable
        File tmp = new File(Environment.getExternalStorageDirectory(), "__ppy_tmp");
        if (tmp.exists()) {
          tmp.delete();
        }
        if (tmp.createNewFile()) {
          EXTERNAL_STORAGE_WRITABLE = true;
          tmp.delete();
        }
      }
    }
    catch(Exception e) {
      if (LogUtils.D) {
        LogUtils.d("Failed to test external storage writable: " + e);
      }
    }

    // Has to run before AppFlood starts because it fills APPFLOOD_ID and APPFLOOD_SECRET.
    EngineConfig.initialize(ctx);
    if (EngineConfig.APPFLOOD_ID != null) {
      // Depends on _ctx having been set above.
      AppFlood.initialize(EngineManager.getApplicationContext(), EngineConfig.APPFLOOD_ID,
          EngineConfig.APPFLOOD_SECRET, 63);
    }

    PPYBillingManager.initialize(ctx.getApplicationContext());
    // set last, so a start that failed part way runs again on the next call
    initialized = true;
  }

  /**
   * _handler is null before initialize and after destroy, so calls at those times throw
   * NullPointerException.
   */
  public static void runOnUIThread(Runnable runnable) {
    _handler.runInHandlerThread(runnable);
  }

  public static void postDelayed(Runnable runnable, int delay) {
    _handler.postDelayed(runnable, delay);
  }

  public static Context getApplicationContext() {
    return _ctx != null ? _ctx.getApplicationContext() : null;
  }

  public static PapayaThreadManager papaya() {
    if (papaya == null) {
      papaya = new PapayaThreadManager();
    }
    return papaya;
  }

  public static WebDispatcher getDispatcher() {
    if (webDispatcher == null) webDispatcher = new WebDispatcher();
    return webDispatcher;
  }

  public static GameCache getGameCache() {
    if (gameCache == null) {
      // Created lazily with whatever _ctx holds at first use, which is null before initialize.
      gameCache = new GameCache("game_cache", _ctx);
      gameCache.initCache();
    }
    return gameCache;
  }

  public static AssetManager getAssets() {
    return _ctx.getAssets();
  }

  public static GameSession getGameSession() {
    if (_session == null) {
      _session = new GameSession();
    }
    return _session;
  }

  /**
   * Closes the lazily created members and clears initialized so initialize can run again. _ctx is
   * left in place.
   */
  public static void destroy() {
    AppFlood.destroy();
    _handler = null;
    if (gameCache != null) {
      gameCache.close();
      gameCache = null;
    }
    if (webDispatcher != null) {
      webDispatcher.onClose();
      webDispatcher = null;
    }
    if (papaya != null) {
      papaya.close();
      papaya = null;
    }
    _session = null;
    if (achievementDB != null) {
      achievementDB.close();
      achievementDB = null;
    }
    delegates.clear();
    initialized = false;
  }

  public static interface QuitGameDelegate {
    public void quitGame();
  }

  public static void quitGame() {
    for (int i = 0; i < delegates.size(); i++) {
      QuitGameDelegate d = delegates.get(i);
      // Entries can come back null and are skipped.
      if (d != null) {
        d.quitGame();
      }
    }
  }

  public static void registerQuitDelegate(QuitGameDelegate d) {
    if (d != null) {
      delegates.add(d);
    }
  }

  public static void unregisterQuitDelegate(QuitGameDelegate d) {
    delegates.remove(d);
  }

  public static boolean isInitialized() {
    return initialized;
  }

  public static SocialAchievementDatabase getAchieveDB() {
    if (achievementDB == null) {
      achievementDB = new SocialAchievementDatabase("com.jalvedex.social.achievement");
    }
    return achievementDB;
  }

  /**
   * Reads the uid from index 1, the session key from 2 and the nickname from 4. Missing entries
   * give 0 or an empty string. The purchase database is keyed by this uid.
   */
  public static void loginSuccess(JSONArray o) {
    GameSession se = getGameSession();
    int uid = o.optInt(1);
    se.setUID(uid);
    se.setSessionKey(o.optString(2));
    se.setNickname(o.optString(4));
    PPYBillingManager.getBilling().initPurchaseDB(se.getUID());
  }

}
