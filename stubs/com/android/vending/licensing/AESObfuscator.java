// Stand-in for the licensing library (com.android.vending.licensing), which no registry serves
// here: the library's obfuscator, a plain pass-through in this stand-in.
package com.android.vending.licensing;

public class AESObfuscator implements n {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
