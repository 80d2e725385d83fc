// Stand-in for the licensing library's Policy: only the reason the activity reads.
package com.google.android.vending.licensing;

public interface Policy
{
	/**
	 * The library's Policy gives NOT_LICENSED the value 0x0231, not 1.
	 */
	int NOT_LICENSED = 1;
}
