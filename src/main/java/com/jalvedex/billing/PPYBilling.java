/*
 * Wraps IabHelper to sell and verify in-app items, with server-side checking before anything is
 * consumed. The constructor starts setup asynchronously; on success it marks billing as supported
 * and queries the items already owned. Each owned item and each completed purchase flow goes
 * through verifyPurchases, which caches the Purchase by order id and sends its JSON, signature and
 * payload to the server via PPYIABInterfaceBase. The reply reaches onIABFinished, which consumes a
 * PURCHASED item when the reply status is non-negative; the consume callback then notifies the
 * registered delegates and drops the cached entry. The hosting activity must forward its results
 * to handleActivityResult for a purchase flow to complete.
 */
package com.jalvedex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalvedex.base.Consts;
import com.jalvedex.base.PPYIABInterfaceBase;
import com.jalvedex.billing3.IabHelper;
import com.jalvedex.billing3.IabResult;
import com.jalvedex.billing3.Inventory;
import com.jalvedex.billing3.Purchase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class PPYBilling extends PPYBilling15{
	
	/**
	 * Request code handed to launchPurchaseFlow; the same code comes back through
	 * handleActivityResult.
	 */
	static final int RC_REQUEST = 10001;
	/**
	 * Stays false until the setup callback reports success, so purchase calls made earlier are
	 * reported to delegates as failures.
	 */
	private boolean support = false;
	private IabHelper mHelper;
	/**
	 * Keyed by order id; written by verifyPurchases, looked up by onIABFinished using the orderId
	 * in the server reply, and removed once consumption succeeds.
	 */
	private HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener =  new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result,
	    		Inventory inventory) {


	        LogUtils.d("Query inventory finished.");


	        if (result.isFailure()) {
	            LogUtils.w("Failed to query inventory: " + result);
	            return;
	        }

	        
	        LogUtils.d("we have item: %s", inventory.getAllOwnedSkus());

	        // Owned items found at startup are sent for verification again, so a purchase that was
	        // never consumed gets another chance to be verified and consumed.
	        for(String sku : inventory.getAllOwnedSkus()){
	        	verifyPurchases(inventory.getPurchase(sku));
	        }
	    }
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	    {
	        LogUtils.d("Purchase finished: " + result);

	        if (result.isFailure()) {
	            LogUtils.w("Error purchasing: " + result);
	            return;
	        }      

	        LogUtils.d( "Purchase successful. purchase: " + purchase + " signature: %s", purchase.getSignature());
	        
	        verifyPurchases(purchase);
	    }
	};	

	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    public void onConsumeFinished(Purchase purchase, IabResult result) 
	    {
	        LogUtils.d("Consumption finished. Purchase: " + purchase + ", result: " + result);

	        if (result.isSuccess()) {
	            // successfully consumed, so notify the listeners and forget the pending purchase
	            LogUtils.d("Consumption successful. Provisioning.");

	            // The order id is both the transaction id given to delegates and the cache key
	            // removed just below.
	            String order = purchase.getOrderId();
	            purchaseFinished(order, purchase.getSku(), purchase.getDeveloperPayload());
	            
	            synchronized (purchases) {
	            	purchases.remove(order);
	            }

	        }

	        else {
	            LogUtils.w("Error while consuming: " + result);
	        }


	    }
	};

	
	public PPYBilling(Context con) {
		super();
		mHelper = new IabHelper(con);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		    public void onIabSetupFinished(IabResult result) 
		    {
		        LogUtils.d("Setup finished.");

		        if (!result.isSuccess()) {
		            // Oh noes, there was a problem.
		            LogUtils.w("Problem setting up in-app billing: " + result);
		            return;
		        }
		        
		        // Set only after successful setup; the inventory query is started from the same
		        // point, so it never runs when setup fails.
		        support = true;

		        // IAB is fully set up. Now, let's get an inventory of stuff we own.
		        LogUtils.d("Setup successful. Querying inventory.");

		        mHelper.queryInventoryAsync(mGotInventoryListener);

		    }
		});


	}
	
	@Override
	public boolean billingSupported(){
		return support;
	}
	
	@Override
	public void clean(){
		listening.clear();
		purchases.clear();
		if(mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}
	
	@Override
	public void purchase(Activity c, BillingDelegate delegate, String pid, String payload) {
		purchase(c, delegate, pid, false, payload);
	}
	
	@Override
	public void purchase(Activity c, BillingDelegate delegate, String pid, boolean sub, String payload) {
		// When unsupported, the delegate is not registered, so the failure reaches only delegates
		// registered by earlier calls.
		if (billingSupported()){
		    register(delegate);
			mHelper.launchPurchaseFlow(c, pid, RC_REQUEST, 
					mPurchaseFinishedListener, payload);

		} else {
			purchaseFailed(pid, "You are not allowed to make payments!");
		}
	}
	
	@Override
	public void verifyPurchases(Purchase p){

        // On a duplicate order id the first stored Purchase is kept, but a verification request is
        // still sent.
        if(!purchases.containsKey(p.getOrderId())){
            synchronized (purchases) {
            	purchases.put(p.getOrderId(), p);
			}
        }else{
            LogUtils.w("purchase contains purchase for orderid: %s, old p: %s, new p: %s", p.getOrderId(), p, purchases.get(p.getOrderId()));
        }
		
        LogUtils.w("verify purchase: %s, signature: %s", p, p.getSignature());

		// The request secret, turned into a string, is sent as the request id; the reply is later
		// matched by the orderId in its body, not by this id.
		PPYPurchases request = new PPYPurchases(p.getOriginalJson(), p.getSignature(), null, p.getDeveloperPayload());
		PPYIABInterfaceBase.getInstance().purchaseRequest(request.getParam(), "" + request.getSecret(), this);
	}
	
    /**
     * On success the order id is passed in the data argument of onBillingFinished.
     */
    private void purchaseFinished(String transactionid, String productIdentifier, String payload) {
        if (listening.size() > 0) {
            for (int i = 0; i < listening.size(); i++) {
                // Delegates whose weak reference has been cleared are skipped rather than removed.
                if (listening.get(i).get() != null) {
                	listening.get(i).get().onBillingFinished(true, productIdentifier, transactionid, payload);
                }
            }
        }
    }

    private void purchaseCancel(String pid) {
        LogUtils.w("You've canceled the payment");
    }
    
    private void purchaseFailed(String productIdentifier, String error) {
    	purchaseFailed(productIdentifier, error, null);
    }

    private void purchaseFailed(String productIdentifier, String error, String payload) {
        if (listening.size() > 0) {
            for (int i = 0; i < listening.size(); i++) {
                if (listening.get(i).get() != null) {
                	listening.get(i).get().onBillingFinished(false, productIdentifier, error, payload);
                }
            }
        }
    }
	
	/**
	 * Handles the server's verification result: consumes a verified purchase
	 * or reports the failure to the listeners.
	 */
	@Override
	public void onIABFinished(boolean success, String rid, String response) {
	    if (success) {
	    		// The response is decrypted before parsing; its orderId selects the cached
	    		// Purchase.
	    		String data = IOUtils.decrypt(response);
	            JSONObject json = LangUtils.parseJsonObject(data);
				if (LogUtils.D) LogUtils.d("request purchase result: %s", json.toString());
	            
				// optInt gives 0 when status is absent, so such a reply counts as success.
				// Example: {"status":0,"orderId":"A"} with A cached as PURCHASED leads to
				// consumeAsync, while {"status":-1,"error":"x"} leads to purchaseFailed(sku, "x",
				// payload).
				int status = json.optInt("status");
				String orderid = json.optString("orderId");
				Purchase pur = purchases.get(orderid);
				if(pur != null){
		            if(status >= 0) {  //transaction success 
		            	if(pur != null && Consts.PurchaseState.valueOf(pur.getPurchaseState()) == Consts.PurchaseState.PURCHASED){
				            // Prepares a Looper for the calling thread before consumeAsync and
				            // then runs it; Looper.loop does not return until that looper is quit.
				            Looper.prepare();
				            mHelper.consumeAsync(pur, mConsumeFinishedListener);
				            Looper.loop();
		            	}
		            }else {                 // transaction failed
		                // The error stays null when the reply has an empty or missing error field.
		                String error = null;
		                if (json.optString("error") != null && json.optString("error").length() > 0)
		                    error = json.optString("error");
		                purchaseFailed(pur.getSku(), error, pur.getDeveloperPayload());
		            }

				}else{
					LogUtils.w("can't find purchase by: %s", json);
				}

	    } else {
	        // No purchase can be matched on a transport failure, so the product id reported is
	        // empty.
	        purchaseFailed("", "Transaction error");
	    }
	}
	
	
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

}
