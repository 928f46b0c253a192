// Stand-in for Google Play services analytics (not served): hands out trackers; a(res) makes one from its config.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

  public static GoogleAnalytics getInstance(Context context) {
    return new GoogleAnalytics();
  }

  public Tracker a(int configResId) {
    return new Tracker();
  }
}
