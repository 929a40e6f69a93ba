/*
 * Holds three code strings, set by a one-based index from 1 to 3.
 */
package com.norvefen.bloodpressure;

public class CodeStore {
    private String codes[] = {"FFFF", "FFFF", "FFFF"};

    public void setCode(int idx, String s) {

        // Indexes outside 1 to 3 are ignored silently, so the array write below never goes out of
        // bounds.
        if (idx < 1 || idx > 3)
            return;
        codes[idx - 1] = s;
    }
}
