/*
 * Keeps pending purchase verification requests in a per-user SQLite database. Each row holds an
 * encoded request URL and a numeric secret, and the secret is the primary key. The constructor
 * opens the database and creates the table if needed. It reads PPYBillingManager._ctx, so
 * PPYBillingManager.initialize must have run first. insertPurchase writes rows, getPurchaseList
 * reads them back as PPYPurchases, and deletePurchase removes one by secret through the
 * synchronized update helper.
 */
package com.jalvedex.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class PPYBillingDatabase {
  private final static int DATABASE_VERSION = 1;
  private final static String DATABASE_NAME = "papaya_inappbilling_server_verify";
  private static final String PURCHASE_HISTORY_TABLE_NAME = "papaya_inappbilling_history";
  SQLiteDatabase _db;
  private int userid;
  static final String	HISTORY_ENCODEURL_COL = "url";
  static final String	HISTORY_PAYMENT_SECRET_COL = "paymentSecret";
  protected PPYBillingDatabase(int uid)
  {
    userid = uid;
    _db = PPYBillingManager._ctx.getApplicationContext().openOrCreateDatabase(getDBname(), Context.MODE_PRIVATE, null);
    createInitialTables();
  }

  private String getDBname()
  {
    String md5 = IOUtils.md5(DATABASE_NAME);
    // Each user id gets its own file, e.g. user 42 opens inappbilling.42.<md5>.db, so different
    // users never share a table.
    return LangUtils.format("inappbilling.%d.%s.db", userid, md5);
  }

  void createInitialTables()
  {
	  // Because the secret column is the primary key, at most one URL is kept per secret.
	  createTable("create table if not exists " + PURCHASE_HISTORY_TABLE_NAME + " (" + HISTORY_ENCODEURL_COL + " text, " + HISTORY_PAYMENT_SECRET_COL + " integer," + "primary key(" + HISTORY_PAYMENT_SECRET_COL + "))");
  }
  
  /**
   * Returns false when the database is not open or when execSQL throws an SQLException; the error
   * is only logged.
   */
  public synchronized boolean createTable(String sql)
  {
    boolean ret = false;
    if (_db != null) {
      try {
        _db.execSQL(sql);
        ret = true;
      } catch (SQLException e) {
        LogUtils.e(e, "Failed to create table with sql %s", sql);
      }
    }
    return ret;
  }

  public void insertPurchase(PPYPurchases purchases)
  {
    if (_db != null) {
      try {
        // REPLACE rather than INSERT: a second purchase with the same secret overwrites the stored
        // URL instead of failing on the primary key.
        String sql = LangUtils.format("REPLACE INTO %s (%s, %s) VALUES (?, ?)", PURCHASE_HISTORY_TABLE_NAME, HISTORY_ENCODEURL_COL, HISTORY_PAYMENT_SECRET_COL);
        _db.execSQL(sql, new Object[] { purchases.getParam(),  purchases.getSecret() });
      } catch (Exception e) {
        // Any failure is logged and swallowed, so the caller gets no signal that the row was not
        // stored.
        LogUtils.e("Failed to save (%d, %s), %s", purchases.getSecret(), purchases.getParam(), e);
      }
    }
  }
  
  public boolean deletePurchase(Long key)
  {
	  String sql = LangUtils.format("delete from %s where %s=?", PURCHASE_HISTORY_TABLE_NAME, HISTORY_PAYMENT_SECRET_COL);
	  // True whenever the statement ran without error, including when no row had that secret.
	  boolean ret = update(sql, key);
	  LogUtils.d("delete sql: %s, ret: %s", sql, ret);
	  return ret;
  }

  public PPYPurchases[] getPurchaseList()
  {
	PPYPurchases[] ret = null;
    // Columns are requested as secret then URL, so below index 0 is read as a long and index 1 as
    // the string.
    Cursor cursor = this._db.query(PURCHASE_HISTORY_TABLE_NAME, new String[] { HISTORY_PAYMENT_SECRET_COL ,HISTORY_ENCODEURL_COL}, null, null, null, null, null);
    if (cursor != null) {
      try {
    	// The array is sized from the row count before iteration; if reading a row throws, the
    	// partly filled array is still returned with null entries at the end.
    	ret = new PPYPurchases[cursor.getCount()];
        int row = 0;
        while (cursor.moveToNext()) {
          ret[row] = new PPYPurchases(cursor.getString(1), cursor.getLong(0));
          row++;
        }
      } catch (Exception e) {
        LogUtils.e(e, "Failed to get purchase lists.");
      } finally {
        cursor.close();
      }
    }
    return ret;
  }

  public synchronized boolean update(String sql, Object... args) {
    boolean ret = false;
    if (_db != null) {
      try {
        // The bind-argument form of execSQL rejects a null array, so a missing varargs list
        // becomes an empty one.
        if (args == null) args = new Object[0];
        _db.execSQL(sql, args);
        ret = true;
      } catch (SQLException e) {
        LogUtils.e(e, "failed to update %s, args %s", sql, LangUtils.toString(args));
      }
    }
    return ret;
  }
  
  public void close() {
    if (_db != null) {
      _db.close();
    }
  }
}
