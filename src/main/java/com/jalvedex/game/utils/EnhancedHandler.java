package com.jalvedex.game.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main looper that runs work at once when already on its thread.
 */
public class EnhancedHandler extends Handler {

	public EnhancedHandler() {
		super(Looper.getMainLooper());
	}

	public void runInHandlerThread(Runnable r) {
		// On the main thread the work runs before this call returns; elsewhere it is queued.
		if (Looper.myLooper() == getLooper()) {
			r.run();
		} else {
			post(r);
		}
	}
}
