/*
 * Opened from the blocked-call notification. It clears the blocked counter, then shows the shared
 * interstitial if one is loaded. In that case it waits for the ad to close before opening the call
 * log; otherwise it opens the call log straight away.
 */
package hu.alberex.call_blocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CallLog;

import com.google.android.gms.ads.InterstitialAd;

public class NotifActivity extends Activity {

  MyApplication app;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // App instance
    app = (MyApplication) getApplication();

    // Initialise tracker
    app.getTracker();
  }

  @Override
  protected void onStart() {
    super.onStart();

    app.resetBlockedCount();

    InterstitialAd interstitial = app.getInterstitial();
    if (interstitial != null) {
      // The listener reloads the ad and calls launchCallLog once the ad is closed.
      interstitial.setAdListener(new AdClosedListener(this, interstitial));
      interstitial.show();
    } else {
      launchCallLog();
    }
  }

  protected void launchCallLog() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setType(CallLog.Calls.CONTENT_TYPE); // not URI!
    startActivity(intent);

    // This activity has no layout of its own, so it finishes once the call log is started.
    finish();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

}
