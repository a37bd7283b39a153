// Stand-in for the licensing library (com.android.vending.licensing), which no registry serves
// here: the obfuscator of stored licence values (Obfuscator). The stand-in stores values as they are.
package com.android.vending.licensing;

public interface n {
}
