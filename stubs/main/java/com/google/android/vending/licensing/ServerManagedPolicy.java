// Stand-in for the licensing library's ServerManagedPolicy: the stand-in checker refuses
// every check, so there is no server answer to keep.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
	/**
	 * Ignores both arguments, where the library's constructor reads its saved licence state
	 * through them.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
	}
}
