/*
 * Represents one purchase awaiting server verification, as an encoded request path plus a numeric
 * secret. The four-argument constructor builds a JSON object from the signed data, the signature,
 * an optional payment map and an optional payload. It then encrypts that object with
 * IOUtils.encrypt, URI-encodes it and prefixes a verify path. The two-argument constructor
 * restores a stored pair, as PPYBillingDatabase.getPurchaseList does.
 */
package com.jalvedex.billing;

import android.net.Uri;

import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONStringer;

public class PPYPurchases {
  private String param;
  private long secret;
  private String signedData;
  private String signature;
  /**
   * Raw map: when it is serialised, keys are cast to String and values to JSONStringer.
   */
  private HashMap paymentList;
  String payload;

  public PPYPurchases(String signedData, String signature,
		                      HashMap paymentList, String payload) {
    this.signedData = signedData;
    this.signature = signature;
    this.paymentList = paymentList;
    this.payload = payload;
    LogUtils.d("purchase payload: %s", payload);
    JSONStringer js = new JSONStringer();
    try {
      js.object().key("data").value(this.signedData).key("signature").value(this.signature);
      if (paymentList != null) {
    	  JSONStringer j = new JSONStringer();
    	  j.object();
    	  Iterator iterator = this.paymentList.keySet().iterator();
    	  while (iterator.hasNext()) {
    		  String key = (String) iterator.next();
    		  JSONStringer payment = (JSONStringer) this.paymentList.get(key);
    		  j.key(key).value(payment);
        }
    	  // Current time in milliseconds, set only when a payment map is given. Otherwise the
    	  // secret stays 0, and because PPYBillingDatabase keys rows by secret, all such purchases
    	  // share one row.
    	  this.secret = System.currentTimeMillis();
        j.key("secret").value(this.secret);
        j.endObject();
        js.key("payments").value(j);
      }
      js.key("packagename").value(RR.PACKAGE_NAME);
      if (payload != null) {
    	  // The payload is sent under the key userid.
    	  js.key("userid").value(payload);
      }
      js.endObject();
      this.param = "google_iab_verify?x=" + Uri.encode(IOUtils.encrypt(js.toString()));
    } catch (JSONException e) {
      // On failure param stays null, so later storage or requests see no path.
      LogUtils.e(e, "Failed to construct Purchase Object");
    }
  }

  public PPYPurchases(String param, long secret) {
	this.param = param;
    this.secret = secret;
  }

  public String getParam() {
	  return this.param;
  }

  public long getSecret() {
	  return this.secret;
  }
}
