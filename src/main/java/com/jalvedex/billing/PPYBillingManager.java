/*
 * Holds the process-wide billing instance and the application Context that the billing databases
 * read. initialize builds the instance only once. It picks PPYBilling when the IntentSender class
 * exists and SOURCE is "market", and PPYBilling15 otherwise. destroy cleans the instance up and
 * clears it, so initialize can build a new one.
 */
package com.jalvedex.billing;

import android.content.Context;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

public class PPYBillingManager {
	static public Context _ctx;
	private static PPYBilling15 billing;
	static public String SOURCE = "market";

	private PPYBillingManager() {
	}

	static public void initialize(@NonNull Context context) {
		try {
			if (billing == null) {
				_ctx = context.getApplicationContext();
				if (LangUtils.existClass("android.content.IntentSender")
						&& "market".equals(SOURCE)) {
					billing = new PPYBilling(context);
				}
				if (billing == null) {
					billing = new PPYBilling15();
				}
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed to initialize billing");
		}
	}

	/**
	 * Null before initialize, after destroy, or when construction threw.
	 */
	@CheckForNull
	static public PPYBilling15 getBilling() {
		return billing;
	}

	static public void destroy() {
		billing.clean();
		billing = null;
	}
}
