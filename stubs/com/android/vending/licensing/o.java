// Stand-in for the licensing library (com.android.vending.licensing), which no registry serves
// here: the licensing server's response.
package com.android.vending.licensing;

public enum o {
	LICENSED, NOT_LICENSED, RETRY
}
