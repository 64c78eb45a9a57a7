/*
 * Stand-in for the Google Play in-app billing helper (a billing service that can't be had here).
 * There is no store: setup answers that billing is unavailable unless a test has called
 * setStoreAvailable(true).
 */
package com.jalvedex.billing3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static boolean storeAvailable = false;
	/** The purchases bought and not yet consumed; the store keeps them between helpers. */
	private static final List<Purchase> owned = new ArrayList<Purchase>();

	private final String packageName;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx) {
		packageName = ctx.getPackageName();
	}

	/**
	 * For tests only: opens the store, empty, or closes it.
	 */
	public static void setStoreAvailable(boolean available) {
		synchronized (owned) {
			storeAvailable = available;
			owned.clear();
		}
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(storeAvailable ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
				: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv;
		synchronized (owned) {
			inv = new Inventory(owned);
		}
		new Handler(Looper.myLooper()).post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/**
	 * Buys at once: the listener gets a new PURCHASED purchase of the sku.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		Purchase p = new Purchase("GPA." + UUID.randomUUID(), packageName, sku, extraData);
		synchronized (owned) {
			owned.add(p);
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), p);
	}

	/**
	 * Drops the purchase from the owned ones and posts the result to the calling thread's Looper.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final boolean consumed;
		synchronized (owned) {
			consumed = owned.remove(purchase);
		}
		new Handler(Looper.myLooper()).post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, consumed
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
						: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
