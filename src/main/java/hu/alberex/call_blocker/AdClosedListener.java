/*
 * Reacts to an interstitial being dismissed. It requests the next ad into the same InterstitialAd
 * object, then sends the owning NotifActivity on to the call log, which also finishes that
 * activity.
 */
package hu.alberex.call_blocker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

class AdClosedListener extends AdListener {

  final InterstitialAd interstitial;
  final NotifActivity activity;

  AdClosedListener(NotifActivity parent, InterstitialAd ad) {
    super();
    activity = parent;
    interstitial = ad;
  }

  @Override
  public void onAdClosed() {
    super.onAdClosed();

    // Load new ad
    AdRequest adRequest = new AdRequest.Builder()
    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
    .build();
    // The ad object is kept and reloaded rather than replaced, so the application's shared
    // reference can hold a fresh ad later.
    interstitial.loadAd(adRequest);

    // Go to the call log
    activity.launchCallLog();

  }
}
