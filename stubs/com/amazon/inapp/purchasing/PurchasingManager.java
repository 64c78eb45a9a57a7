/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service that can't be had here).
 * It answers unpaid: a purchase fails unless a test has called setPaid(true).
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

/**
 * Sends each request's answer to the registered observer on the main looper, as the SDK does.
 */
public class PurchasingManager {
	private static final String USER_ID = UUID.randomUUID().toString();
	private static BasePurchasingObserver observer;
	private static boolean paid = false;

	private PurchasingManager() {
	}

	/**
	 * For tests only: whether purchases go through.
	 */
	public static void setPaid(boolean p) {
		paid = p;
	}

	public static void registerObserver(final BasePurchasingObserver o) {
		observer = o;
		answer(new Runnable() {
			public void run() {
				o.onSdkAvailable(true);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		final GetUserIdResponse r = new GetUserIdResponse(newId(),
				GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID);
		answer(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(r);
			}
		});
		return r.getRequestId();
	}

	public static String initiatePurchaseRequest(String sku) {
		final PurchaseResponse r = paid
				? new PurchaseResponse(newId(), PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
						new Receipt(sku, Item.ItemType.CONSUMABLE, newId()))
				: new PurchaseResponse(newId(), PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		answer(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(r);
			}
		});
		return r.getRequestId();
	}

	/**
	 * The stand-in keeps no entitlements or subscriptions: one page with no receipts.
	 */
	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final PurchaseUpdatesResponse r = new PurchaseUpdatesResponse(newId(),
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				Collections.<Receipt> emptySet(), new HashSet<String>(), offset, false);
		answer(new Runnable() {
			public void run() {
				observer.onPurchaseUpdatesResponse(r);
			}
		});
		return r.getRequestId();
	}

	private static String newId() {
		return UUID.randomUUID().toString();
	}

	private static void answer(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
