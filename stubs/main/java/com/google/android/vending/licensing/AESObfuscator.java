// Stand-in for the licensing library's AESObfuscator: the stand-in policy stores nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator
{
	/**
	 * Ignores all three arguments, where the library's constructor derives its AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}
