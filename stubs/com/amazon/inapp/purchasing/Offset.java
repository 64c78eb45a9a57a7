/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service that can't be had here).
 */
package com.amazon.inapp.purchasing;

/**
 * Where a page of purchase updates starts.
 */
public class Offset {
	private final String value;

	Offset(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
