/*
 * Stand-in for the Google Play in-app billing helper (a billing service that can't be had here).
 */
package com.jalvedex.billing3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it, with the JSON that it signs.
 */
public class Purchase {
	private final String orderId;
	private final String sku;
	private final String developerPayload;
	private final int purchaseState;
	private final String originalJson;

	Purchase(String orderId, String packageName, String sku, String developerPayload) {
		this.orderId = orderId;
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.purchaseState = 0;
		JSONObject o = new JSONObject();
		try {
			o.put("orderId", orderId).put("packageName", packageName).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", purchaseState)
					.put("developerPayload", developerPayload).put("purchaseToken", orderId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		originalJson = o.toString();
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	/**
	 * The store signs with a key of its own; the stand-in has none.
	 */
	public String getSignature() {
		return "";
	}

	@Override
	public String toString() {
		return "Purchase:" + originalJson;
	}
}
