package com.jalvedex.amazon;

import android.net.Uri;

import com.amazon.inapp.purchasing.Item;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * An Amazon purchase as stored until the server has verified it.
 */
public class AmazonIAPData {
	private String requestID;
	private int userID;
	private String token;
	private String SKU;
	private String appID;
	private String amz_userID;
	private Item.ItemType itemType;

	public AmazonIAPData() {
	}

	/**
	 * Every field is an immutable value or enum, so the copy is independent of d.
	 */
	public AmazonIAPData(AmazonIAPData d) {
		requestID = d.requestID;
		userID = d.userID;
		token = d.token;
		SKU = d.SKU;
		appID = d.appID;
		amz_userID = d.amz_userID;
		itemType = d.itemType;
	}

	/**
	 * The verification request: the fields as encrypted JSON, URL-encoded, as PPYPurchases does.
	 */
	public String getURL() {
		JSONStringer js = new JSONStringer();
		try {
			// userid is written as a JSON number; a null field is written as JSON null, and
			// itemType as its enum name.
			js.object().key("requestid").value(requestID).key("userid").value(userID)
					.key("token").value(token).key("sku").value(SKU).key("appid").value(appID)
					.key("amz_userid").value(amz_userID).key("itemtype").value(itemType).endObject();
		} catch (JSONException e) {
			LogUtils.e(e, "Failed to construct Amazon purchase");
		}
		// The Base64 text can hold '+', '/' and '=', which Uri.encode escapes so the query
		// parameter arrives as written.
		return "amazon_iap_verify?x=" + Uri.encode(IOUtils.encrypt(js.toString()));
	}

	public String getRequestID() {
		return requestID;
	}

	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSKU() {
		return SKU;
	}

	public void setSKU(String SKU) {
		this.SKU = SKU;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppid(String appID) {
		this.appID = appID;
	}

	public String getAmz_userID() {
		return amz_userID;
	}

	public void setAmz_userID(String amz_userID) {
		this.amz_userID = amz_userID;
	}

	public Item.ItemType getItemType() {
		return itemType;
	}

	public void setItemType(Item.ItemType itemType) {
		this.itemType = itemType;
	}
}
