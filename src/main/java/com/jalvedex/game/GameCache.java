package com.jalvedex.game;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The engine's cache database, a file of the given name in the application's databases.
 */
public class GameCache {
	private final String name;
	private final Context ctx;
	private SQLiteDatabase db;

	public GameCache(String name, Context ctx) {
		this.name = name;
		this.ctx = ctx;
	}

	public void initCache() {
		// Mode 0 is Context.MODE_PRIVATE.
		db = ctx.getApplicationContext().openOrCreateDatabase(name, 0, null);
	}

	public void close() {
		// Clearing db makes a second close do nothing.
		if (db != null) {
			db.close();
			db = null;
		}
	}
}
