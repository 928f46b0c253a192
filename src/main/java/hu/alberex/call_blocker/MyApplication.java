/*
 * Holds state for the whole process. On start it sets up crash reporting and starts a background
 * update check. It builds the analytics tracker lazily and keeps the blocked-call counter, which
 * CallReceiver raises and the activities reset. It also manages one shared interstitial ad and
 * refreshes home-screen widgets. The counter, the ad, the ads flag and the update checker are
 * static, so they are shared by every instance and live as long as the process.
 */
package hu.alberex.call_blocker;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "http://reports.example/crashReport.php")
public class MyApplication extends Application {
  
  // Update checker
  private static UpdateChecker updateChecker;
  
  // Interstitial ad
  private static int blockedCount = 0;
  /**
   * Controls both loading the interstitial and handing it out to callers.
   */
  private static boolean adsEnabled = true;
  private static InterstitialAd interstitial = null;
  
  // Analytics
  private Tracker tracker = null;

  @Override
  public void onCreate() {
    super.onCreate();
    // Crash reporting is set up first so that failures in the rest of onCreate are reported.
    ACRA.init(this);
    
    updateChecker = new UpdateChecker();
    // checkForUpdate may start the background task; PrefsActivity later reads the result through
    // getUpdateChecker.
    updateChecker.checkForUpdate(this);
  }

  public UpdateChecker getUpdateChecker() {
    return updateChecker;
  }
  
  /**
   * Synchronized so that calls racing on first use create only one tracker.
   */
  synchronized public Tracker getTracker() {
    if (tracker == null) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      tracker = analytics.newTracker(R.xml.analytics);
    }
    return tracker;
  }
  
  public int getBlockedCount() {
    return blockedCount;
  }
  
  public void incrementBlockedCount() {
    blockedCount++;
  }
  
  public void resetBlockedCount() {
    blockedCount = 0;
  }
  
  public void loadInterstitial() {
    // A new ad object is built only when there is none or the current one is not loaded; a loaded
    // ad is kept until it is shown.
    if (adsEnabled && (interstitial == null || !interstitial.isLoaded())) {
      interstitial = new InterstitialAd(this);
      interstitial.setAdUnitId(getResources().getString(R.string.admob_id));
      AdRequest adRequest = new AdRequest.Builder()
      .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
      .build();
      interstitial.loadAd(adRequest);
    }
  }
  
  public boolean isAdsEnabled() {
    return adsEnabled;
  }
  
  public InterstitialAd getInterstitial() {
    // Returns null unless an ad is fully loaded, which lets NotifActivity go straight to the call
    // log instead.
    if (adsEnabled && interstitial != null && interstitial.isLoaded()) {
      return interstitial;
    } else {
      return null;
    }
  }
  
  public void updateWidgets() {
    AppWidgetManager widgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
    int[] widgetIds =
            widgetManager.getAppWidgetIds(new ComponentName(this, MyWidget.class));
    // The update runs only when at least one widget is placed; it uses a fresh provider instance,
    // since onUpdate keeps no state.
    if (widgetIds.length > 0) {
      (new MyWidget()).onUpdate(this, widgetManager, widgetIds);
    }
  }

}
