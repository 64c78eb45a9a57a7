/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service that can't be had here).
 */
package com.amazon.inapp.purchasing;

/**
 * An item of the catalogue; the stand-in has no catalogue, so none is ever made.
 */
public class Item {

	public enum ItemType {
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}

	private String title, sku, price, description;
	private ItemType itemType;

	public String getTitle() {
		return title;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
