package com.jalvedex.social;

import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.base.EngineManager;

/**
 * The achievements database, a file of the given name in the application's databases.
 */
public class SocialAchievementDatabase {
  private SQLiteDatabase db;

  public SocialAchievementDatabase(String name) {
    // Opened at construction with mode 0, Context.MODE_PRIVATE; clearing db in close makes a
    // second close do nothing.
    db = EngineManager.getApplicationContext().openOrCreateDatabase(name, 0, null);
  }

  public void close() {
    if (db != null) {
      db.close();
      db = null;
    }
  }
}
