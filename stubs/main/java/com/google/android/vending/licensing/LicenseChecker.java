// Stand-in for the licensing library's LicenseChecker: no licence service can be
// reached here, so every check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
	}

	/**
	 * Calls back at once on the caller's thread, while the library's calls back later, after
	 * asking the licence server.
	 */
	public void checkAccess(LicenseCheckerCallback callback)
	{
		callback.dontAllow(Policy.NOT_LICENSED);
	}

	public void onDestroy()
	{
	}
}
