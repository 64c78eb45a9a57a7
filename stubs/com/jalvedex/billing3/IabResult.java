/*
 * Stand-in for the Google Play in-app billing helper (a billing service that can't be had here).
 */
package com.jalvedex.billing3;

/**
 * The outcome of a billing operation: response 0 is success.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
