/*
 * Keeps Amazon in-app purchase records, as AmazonIAPData, in a per-user SQLite table with one row
 * per request id. The constructor opens the database through PPYBillingManager._ctx, so
 * PPYBillingManager.initialize must have run first, and then creates the table if needed.
 * insertPurchase writes a record and getAmazonFromDB reads every row back. deletePurchase removes
 * one record by request id, and isCurrentUser compares the user id stored in the first row.
 */
package com.jalvedex.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.jalvedex.amazon.AmazonIAPData;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class PPYPurchaseDatabase {

	static final String	HISTORY_SKU_COL = "sku";
	static final String	HISTORY_requestID_COL = "requestid";
	static final String	HISTORY_PurchaseToken_COL = "token";
	static final String	HISTORY_userID_COL = "userid";
	static final String	HISTORY_APPID_COL="appid";
	static final String	HISTORY_ITEMTYPE_COL="itemType";
	static final String	HISTORY_AMZ_APPID_COL="amz_appid";
	static final String	HISTORY_AMZ_USERID_COL="amz_userid";
	
	
	
	
	private final static int DATABASE_VERSION = 1;
	private final static String DATABASE_NAME = "papaya_inapppurchase_server_verify";
	static final String PURCHASE_HISTORY_TABLE_NAME = "papaya_inapppurchase_history";
	SQLiteDatabase _db;
	private int userid;

	protected PPYPurchaseDatabase(int uid) {
		userid = uid;
		_db = PPYBillingManager._ctx.getApplicationContext()
				.openOrCreateDatabase(getDBname(), Context.MODE_PRIVATE, null);
		createInitialTables();
	}

	private String getDBname() {
		String md5 = IOUtils.md5(DATABASE_NAME);
		// Same pattern as PPYBillingDatabase, but the MD5 is taken of a different fixed name, so
		// the two classes open different files for the same user.
		return LangUtils.format("inappbilling.%d.%s.db", userid, md5);
	}

	void createInitialTables() {
		// The column order here is the positional order used by the seven-value insert and by the
		// index-based reads in getAmazonFromDB and isCurrentUser, so reordering it breaks all
		// three. requestid is the primary key.
		createTable("create table if not exists "+PURCHASE_HISTORY_TABLE_NAME + " ("
						+ HISTORY_requestID_COL + " string, "
						+ HISTORY_userID_COL + " integer,"
						+ HISTORY_PurchaseToken_COL + " string,"
						+ HISTORY_SKU_COL + " string,"
                        + HISTORY_APPID_COL + " string,"
                        +HISTORY_AMZ_USERID_COL+" string, "
                        +HISTORY_ITEMTYPE_COL+" string, "
						+ "primary key("
						+ HISTORY_requestID_COL + "))");
	}

	/**
	 * Returns false when the database is not open or when execSQL throws an SQLException, which is
	 * logged.
	 */
	public synchronized boolean createTable(String sql) {
		boolean ret = false;
		if (_db != null) {
			try {
				_db.execSQL(sql);
				ret = true;
			} catch (SQLException e) {
				LogUtils.e(e, "Failed to create table with sql %s",
						sql);
			}
		}
		return ret;
	}

	public void insertPurchase(AmazonIAPData amazonIAPData) {
		if (_db != null) {
			try {
				// the purchase token is not written to the log
				Log.i("amazon", LangUtils.format("insert into table values(%s,%s,%s,%s,%s,%s,%s)",
						amazonIAPData.getRequestID(),userid,"***",
						amazonIAPData.getSKU(),amazonIAPData.getAppID(),amazonIAPData.getAmz_userID(),amazonIAPData.getItemType()));
				// Diagnostic only: the result is logged and does not affect the insert.
				Log.v("amazon", "Is table Exist:"+this.isTableExist(PURCHASE_HISTORY_TABLE_NAME));
				// Plain INSERT without a column list, so values bind by table position. A repeated
				// request id violates the primary key, ends up in the catch below and is only
				// logged.
				String sql = LangUtils.format("insert into %s values(?,?,?,?,?,?,?)",
						PURCHASE_HISTORY_TABLE_NAME);
				_db.execSQL(sql, new Object[] { 
						amazonIAPData.getRequestID(),userid,amazonIAPData.getToken(),
						amazonIAPData.getSKU(),amazonIAPData.getAppID(),amazonIAPData.getAmz_userID(),amazonIAPData.getItemType()});
			} catch (Exception e) {
				LogUtils.e("Failed to save. %s", e);
			}
		}
	}

	public void deletePurchase(String requestID) {
		 // The request id is bound as a parameter. Unlike insertPurchase, there is no _db check
		 // here and SQL errors propagate to the caller.
		 _db.execSQL("delete from "+PURCHASE_HISTORY_TABLE_NAME+" where "+HISTORY_requestID_COL+" = ?", new Object[] { requestID });
		 // The logged text is built separately for reading and is not the statement that was
		 // executed.
		 Log.i("Amazon-IAP", "delete from "+PURCHASE_HISTORY_TABLE_NAME+" where "+HISTORY_requestID_COL+" = '"+requestID+"'");
	}

	/**
	 * Counts matching entries in sqlite_master after trimming the name. A null name, no match or
	 * any exception gives false.
	 */
	public boolean isTableExist(String tabName){
		 boolean result = false;
		if (tabName == null) {
			return false;
		}
		try {
			String sql = "select count(*) as c from sqlite_master where type ='table' and name = ?";
			 Cursor  cursor = _db.rawQuery(sql, new String[] { tabName.trim() });
			 if(cursor.moveToNext()){
	                int count = cursor.getInt(0);
	                if(count > 0){
	                  result = true;
	                }
	            }
			
		} catch (Exception e) {
		}
		return result;
	}

	
	public AmazonIAPData[] getAmazonFromDB()
	{
		AmazonIAPData[] amz_Data = null;
		Cursor cursor = _db.rawQuery("select * from "+PURCHASE_HISTORY_TABLE_NAME, null);
		if(cursor != null) {
			int row=0;
			// Sized from the row count; a null cursor makes the method return null instead of an
			// empty array.
			amz_Data = new AmazonIAPData[cursor.getCount()];
			while (cursor.moveToNext()) {
				amz_Data[row] = new AmazonIAPData();
				amz_Data[row].setRequestID(cursor.getString(0));
				// userid is stored as an integer but read as text and parsed, so a null value in
				// that column throws NumberFormatException.
				amz_Data[row].setUserID(Integer.parseInt(cursor.getString(1)));
				amz_Data[row].setToken(cursor.getString(2));
				amz_Data[row].setSKU(cursor.getString(3));
				amz_Data[row].setAppid(cursor.getString(4));
				amz_Data[row].setAmz_userID(cursor.getString(5));
				// The stored itemType column (index 6) is not read; every returned record is
				// marked CONSUMABLE.
				amz_Data[row].setItemType(Item.ItemType.CONSUMABLE);
				row++;
			}
			
		}
		return amz_Data;
	}

	public void close() {
		if (_db != null) {
			_db.close();
		}
	}
	/**
	 * Only the first row is compared: an empty table returns false, and the user ids of later rows
	 * are ignored.
	 */
	public boolean isCurrentUser(int userID){
		Boolean bool=false;
		Cursor cursor = _db.rawQuery("select * from "+PURCHASE_HISTORY_TABLE_NAME, null);
		if(cursor != null){
			if(cursor.moveToFirst())
			{
				int i=Integer.parseInt(cursor.getString(1));
				if(i==userID){
					bool=true;
				}else{
					bool=false;
				}
			}
		}
		return bool;
	}
}
