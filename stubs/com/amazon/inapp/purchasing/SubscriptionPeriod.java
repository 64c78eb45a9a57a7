/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service that can't be had here).
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

/**
 * The period of a subscription; the stand-in sells none, so none is ever made.
 */
public class SubscriptionPeriod {
	private Date startDate, endDate;

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
}
