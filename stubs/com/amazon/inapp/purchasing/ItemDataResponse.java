/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service that can't be had here).
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

/**
 * The answer to an item data request; nothing here asks for one, so none is ever made.
 */
public class ItemDataResponse {

	public enum ItemDataRequestStatus {
		SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
	}

	private String requestId;
	private ItemDataRequestStatus status;
	private Set<String> unavailableSkus;
	private Map<String, Item> itemData;

	public String getRequestId() {
		return requestId;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return status;
	}

	public Set<String> getUnavailableSkus() {
		return unavailableSkus;
	}

	public Map<String, Item> getItemData() {
		return itemData;
	}
}
