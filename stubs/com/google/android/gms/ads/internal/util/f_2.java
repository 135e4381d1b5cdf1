// Stand-in for a helper class of an ads runtime that no served package has: it makes a notification channel.
package com.google.android.gms.ads.internal.util;

import android.app.NotificationChannel;

public class f_2 {
    private f_2() {
    }

    public static NotificationChannel a(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
