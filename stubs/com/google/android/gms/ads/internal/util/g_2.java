// Stand-in for a helper class of an ads runtime that no served package has.
package com.google.android.gms.ads.internal.util;

public class g_2 {
    private g_2() {
    }

    public static void a() {
        // Nothing to prepare here.
    }
}
