/*
 * Wraps one response code. Only 0 counts as success, so a user cancel (1) and the helper's
 * negative codes all read as failure.
 */
package com.velvivia.trueskate.util;

// The outcome of a billing call: the service's response code, or one of IabHelper's own
public class IabResult
{
	int mResponse;

	IabResult(int nResponse)
	{
		mResponse = nResponse;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}
}
