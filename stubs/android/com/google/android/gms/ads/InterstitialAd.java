// Stand-in for Google Play services ads (not served): a full-screen ad with no ad server behind it.
// loadAd marks it loaded; a() tells whether it is; b() shows it, and as there is nothing to show
// it closes at once, clearing the loaded state and calling the listener's c().
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

  private boolean loaded;
  private AdListener listener;

  public InterstitialAd(Context context) { }

  public void setAdUnitId(String id) { }

  public void setAdListener(AdListener adListener) {
    listener = adListener;
  }

  public void loadAd(AdRequest request) {
    loaded = true;
  }

  public boolean a() {
    return loaded;
  }

  public void b() {
    loaded = false;
    if (listener != null) {
      listener.c();
    }
  }
}
