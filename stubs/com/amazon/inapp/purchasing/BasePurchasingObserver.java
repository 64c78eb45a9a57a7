/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service that can't be had here).
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Receives the answers of PurchasingManager's requests; each does nothing until overridden.
 */
public abstract class BasePurchasingObserver {

	public BasePurchasingObserver(Context context) {
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
