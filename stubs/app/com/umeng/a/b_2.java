// Stand-in for the Umeng SDK (can't be had here), under the obfuscated names its callers use: analytics (a = a screen resumed),
// counted per screen.
package com.umeng.a;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class b_2 {
    private static final Map<String, Integer> resumes = new HashMap<>();

    /**
     * Resumes are only counted in memory; the Umeng analytics SDK sends them on.
     */
    public static synchronized void a(Context context) {
        String screen = context.getClass().getName();
        Integer n = resumes.get(screen);
        resumes.put(screen, n == null ? 1 : n + 1);
    }
}
