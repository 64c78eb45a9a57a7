/*
 * Base billing class that keeps the list of delegates and carries an in-app purchasing path
 * through the com.amazon.inapp.purchasing SDK; most other methods are empty defaults for a
 * subclass to override. When SOURCE is "amazon", purchase registers a new AmazonObserver and
 * starts a purchase request, and the observer's callbacks fill the shared amazonIAPData record and
 * pass responses to AsyncTasks. A successful purchase is stored in PPYPurchaseDatabase, then sent
 * to the server by sendRequest, and onIABFinished deletes the stored row by id once that request
 * succeeds. initPurchaseDB must run before a purchase response arrives, since it creates the
 * database that the purchase task writes to and resends rows left from earlier runs.
 */
package com.jalvedex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.jalvedex.amazon.AmazonIAPData;
import com.jalvedex.base.PPYIABInterfaceBase;
import com.jalvedex.base.RR;
import com.jalvedex.billing3.Purchase;
import com.jalvedex.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import org.json.JSONStringer;

public class PPYBilling15 implements PPYIABInterfaceBase.IABDelegate{
	
	/**
	 * On success the subclass passes the transaction id as data; on failure data holds the error
	 * text.
	 */
	public static interface BillingDelegate {
		public void onBillingFinished(boolean success, String id, String data, String payload);
	}
	
	/**
	 * Weak references let delegates be garbage collected; cleared entries stay in the vector and
	 * the notify loops skip them.
	 */
	protected Vector<WeakReference<BillingDelegate>> listening = new Vector<WeakReference<BillingDelegate>>();
	AmazonObserver observer;
	/**
	 * One record shared by all callbacks; each AmazonObserver construction replaces it, and
	 * PurchaseAsyncTask stores and sends whatever it holds at that moment.
	 */
	AmazonIAPData amazonIAPData = null;
    private PPYPurchaseDatabase _adb = null;    
    /**
     * Set by initPurchaseDB and copied into each purchase record as the user id; it is 0 until
     * then.
     */
    private int papayaid;
    /**
     * Written into each record by onPurchaseResponse; the observer constructor resets it to null.
     */
    private String appID;
	
	public PPYBilling15() {
		super();
	}
	
	public void clean(){
		
	}
	
	public boolean checkSupport(){
		return false;
	}
	
	public boolean billingSupported(){
		return false;
	}
	
	public boolean billingV2Supported(){
		return false;
	}
	
	public void purchase(Activity c, BillingDelegate delegate, String pid, boolean sub, String payload) {
		// For any other source only an error is logged, the delegate is not registered and no
		// callback follows.
		if(PPYBillingManager.SOURCE.equals("amazon")) {
			// A new observer is built and registered for every purchase call before the request
			// starts, so the purchase response is delivered to it.
			AmazonObserver amazonObserver = new AmazonObserver(c);
	        PurchasingManager.registerObserver(amazonObserver);
	        PurchasingManager.initiatePurchaseRequest(pid);
	        register(delegate);
		} else {
			LogUtils.e(RR.getString("bill_nopurchase"));
		}
	}
	
	public void purchase(Activity c, BillingDelegate delegate, String pid, String payload) {
		purchase(c, delegate, pid, false, payload);
	}

	
	public void sendItemsRequest() {
	}
	
	
	public void setItems(Vector s) { 
	}
	
	public String getItemId(String friendlyname) {
		return null;
	}
	
	
	/**
	 * Register a observer who want to know whether he/she has just make a
	 * successful purchase
	 * 
	 * @param controller
	 *            The object that implement the BillingDelegate interface
	 */
	
	
	public synchronized void register(BillingDelegate controller) {
	    // don't addthem twice
	    for (int i = 0; i < listening.size(); i++) {
	        // Matches by identity, so registering the same delegate twice keeps a single entry.
	        if (listening.get(i).get() == controller) {
	            return;
	        }
	    }

	    WeakReference<BillingDelegate> wc = new WeakReference<BillingDelegate>(controller);
	    listening.add(wc);
	}
	
	public synchronized void unregister(BillingDelegate controller) {
	    for (int i = 0; i < listening.size(); i++) {
	        if (listening.get(i).get() == controller) {
	            // Removes only the first match; register already prevents a second one.
	            listening.remove(i);
	            break;
	        }
	    }		
	}
	
	public void initPurchaseDB(int uid) {
		// Other sources leave _adb null, which makes onIABFinished skip deletion.
		if (PPYBillingManager.SOURCE.equals("amazon")) {
			papayaid = uid;
			_adb = new PPYPurchaseDatabase(papayaid);
	        // Rows still in the database are purchases whose server request has not succeeded yet;
	        // each one is sent again.
	        sendPurchaseRequest();
		}
	}
	
	/**
	 * Requires _adb to be set; here it is called only from initPurchaseDB, right after _adb is
	 * created.
	 */
	protected void sendPurchaseRequest() {
        AmazonIAPData[] amz_Data = _adb.getAmazonFromDB();
        if (amz_Data != null) {
        	for (int i=0;i<amz_Data.length;i++) {
        		sendRequest(amz_Data[i]);
        	}
        }
	}
	
	
	public void setPurchaseDetail(String rid,JSONStringer params) {
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}
	
	
	public void sendRequest(AmazonIAPData amazonIAPData) {
		// A new AmazonIAPData built from the argument supplies the request URL and the request id
		// sent with it.
		AmazonIAPData amz_IAP = new AmazonIAPData(amazonIAPData);
        LogUtils.w("Amazon-IAP  %s", amz_IAP.getURL());
        PPYIABInterfaceBase.getInstance().purchaseRequest(amz_IAP.getURL(), amz_IAP.getRequestID(), this);
	}
	
	public void verifyPurchases(String data, String signature,
			ArrayList purchases, String extra) {
		
	}

	public void verifyPurchases(Purchase p){
		
	}
	
	/**
	 * Removes a stored purchase once its verification request has succeeded.
	 * 
	 * @param success
	 *            whether the request succeeded
	 * @param id
	 *            the request id of the stored purchase
	 * @param response
	 *            the response content
	 */
	@Override
	public void onIABFinished(boolean success, String id, String response) {
		// A failed request leaves the row in the database, so the next initPurchaseDB sends it
		// again.
		if (success && _adb != null) {
			_adb.deletePurchase(id);
		}
	}
	
	public class AmazonObserver extends BasePurchasingObserver {
		private static final String TAG = "Amazon-IAP";
		
        public AmazonObserver(Context c) {
			super(c);
			// Replaces the shared record, so values set during an earlier purchase attempt are not
			// carried over.
			amazonIAPData = new AmazonIAPData();
			appID = null;
		}

		@Override
        public void onSdkAvailable(boolean isSandboxMode) {
            Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
            // Asks for the user id once the SDK is available; the reply stores it in the shared
            // record through onGetUserIdResponse.
            PurchasingManager.initiateGetUserIdRequest();
        }

		@Override
        public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
            Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
            Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
            Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
            amazonIAPData.setAmz_userID(getUserIdResponse.getUserId());
            new GetUserIdAsyncTask().execute(getUserIdResponse);   
        }

		@Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
            Log.v(TAG, "onItemDataResponse recieved");
            Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
            Log.v(TAG, "ItemDataRequestId" +  itemDataResponse.getRequestId());
            new ItemDataAsyncTask().execute(itemDataResponse);
        }

		@Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			LogUtils.w("onpurchase response !");
			// Request id and user id are always copied; token, item type and SKU are copied only
			// when a receipt is present.
			amazonIAPData.setRequestID(purchaseResponse.getRequestId());
			amazonIAPData.setUserID(papayaid);
		    if (purchaseResponse.getReceipt() != null) {
			    amazonIAPData.setToken(purchaseResponse.getReceipt().getPurchaseToken());
		    	amazonIAPData.setItemType(purchaseResponse.getReceipt().getItemType());
		    	amazonIAPData.setSKU(purchaseResponse.getReceipt().getSku());
		    }
		    amazonIAPData.setAppid(appID);
		    new PurchaseAsyncTask().execute(purchaseResponse);
        }

		@Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
            Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
            Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
            new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
        }

		private void printReceipt(Receipt receipt) {
            Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
                                      receipt.getItemType(),
                                      receipt.getSku(),
                                      receipt.getSubscriptionPeriod()));
        }
		
        private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {
        	
            @Override
            protected Void doInBackground(ItemDataResponse... params) {
                final ItemDataResponse itemDataResponse = params[0];
                
                switch (itemDataResponse.getItemDataRequestStatus()) {
                // No break here: unavailable SKUs are logged and execution falls into SUCCESSFUL,
                // which lists the available items.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    // Skus that you can not be purchased will be here.
                    for (String s : itemDataResponse.getUnavailableSkus()) {
                        Log.v(TAG, "Unavailable SKU:" + s);
                    }
                case SUCCESSFUL:
                    final Map<String, Item> items = itemDataResponse.getItemData();
                    for (String key : items.keySet()) {
                        Item i = items.get(key);
                        Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", i.getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));
                    }
                    break;
                case FAILED:
                default:
                    break;
                }
                return null;

            }
        }
        
        private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean>{
        	
            @Override
            protected Boolean doInBackground(GetUserIdResponse... params) {
                final GetUserIdResponse getUserIdResponse = params[0];
                // The result only decides the empty post-execute branch; the user id was already
                // stored before this task ran.
                if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                    return true;
                } else {
                    Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
                    return false;
                }
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                }
            }
        }
        
        private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        	
            @Override
            protected Boolean doInBackground(PurchaseResponse... params) {
                final PurchaseResponse purchaseResponse = params[0];
                boolean status = false;
                switch (purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                	// The record is inserted before the server request, so a purchase whose
                	// request fails or never completes can be resent by initPurchaseDB.
                	_adb.insertPurchase(amazonIAPData);
                	// we will receive the receipt when a consumable/subscription item is purchased
                	final Receipt receipt = purchaseResponse.getReceipt();
                	switch (receipt.getItemType()) {
                		case CONSUMABLE:
                			Log.i(TAG, "consumable");
        		 			break;
        		 		case ENTITLED:
        		 		case SUBSCRIPTION:
        		 			break;
        		 		default:
        		 			break;
                	}
                    printReceipt(purchaseResponse.getReceipt());
                    status = true;
                    break;
                // Counts as success without inserting a row, so onPostExecute sends the current
                // record with nothing stored to delete later.
                case ALREADY_ENTITLED:
                	status = true;
                	break;
                case FAILED:
                	status = false;
                	break;
                case INVALID_SKU:
                	status = false;
                	break;
                }
                return status;
            }
            
            @Override
            protected void onPostExecute(Boolean status) {
            	super.onPostExecute(status);
            	if (status) {
            		Log.v(TAG, "update1");
            		// Runs on the main thread after doInBackground; the shared record is sent only
            		// when the status is true.
            		sendRequest(amazonIAPData);
            	}
            }
        }
        
        private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
            
			@Override
			protected Boolean doInBackground(
					PurchaseUpdatesResponse... params) {
                final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
                
                // Revoked SKUs are only logged.
                for (String sku : purchaseUpdatesResponse.getRevokedSkus()) {
                    Log.v(TAG, "Revoked Sku:" + sku);
                }

                boolean status = false;
                switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
                case SUCCESSFUL:
                    SubscriptionPeriod latestSubscriptionPeriod = null;
                    final LinkedList<SubscriptionPeriod> currentSubscriptionPeriods = new LinkedList<SubscriptionPeriod>();
                    for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        switch (receipt.getItemType()) {
                        case ENTITLED:
                            break;
                        case SUBSCRIPTION:
                            final SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
                            final Date startDate = subscriptionPeriod.getStartDate();

                            // Keeps only the periods with the latest start date: with starts t1 <
                            // t2 and two receipts at t2, the list ends up with both t2 periods,
                            // and t1 is cleared.
                            if (latestSubscriptionPeriod == null || startDate.after(latestSubscriptionPeriod.getStartDate())) {
                                // Ensure that we only contain current subscription periods and we reset if startDate is after latestSubscriptionPeriod.
                                currentSubscriptionPeriods.clear();
                                latestSubscriptionPeriod = subscriptionPeriod;
                                currentSubscriptionPeriods.add(latestSubscriptionPeriod);
                            } else if (startDate.equals(latestSubscriptionPeriod.getStartDate())) {
                                    currentSubscriptionPeriods.add(receipt.getSubscriptionPeriod());
                            }
                            break;
                        default:
                            break;
                        }
                        printReceipt(receipt);
                    }
                    if (latestSubscriptionPeriod != null) {
                        for (final SubscriptionPeriod sub : currentSubscriptionPeriods) {
                            if (sub.getEndDate() == null) {

                                break;
                            }
                        }
                    }
                    // When more updates remain, another request starts from the returned offset,
                    // and its response arrives through onPurchaseUpdatesResponse again.
                    final Offset newOffset = purchaseUpdatesResponse.getOffset();
                    if (purchaseUpdatesResponse.isMore()) {
                        Log.v(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
                        PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                    }
                    status = true;
                    break;
                case FAILED:
                default:
                    break;
                }
				return status;
			}
			
			protected void onPostExecute(final Boolean result) {
				super.onPostExecute(result);
				if (result) {
					Log.v(TAG, "update2");
				}
			}
        }        
    }	
}
