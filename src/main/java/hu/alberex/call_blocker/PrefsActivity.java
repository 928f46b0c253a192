/*
 * Main settings screen. It registers itself as a listener on the default shared preferences, loads
 * the preference XML into its own layout, and adds a banner ad when ads are enabled. Each start
 * resets the blocked counter, clears notifications and shows the update dialog if the checker has
 * found an update. A checkbox change is mirrored on screen and tracked; a change to pref_block
 * turns the options that depend on it on or off. Every change refreshes the widgets.
 */
package hu.alberex.call_blocker;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PrefsActivity
        extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

  SharedPreferences prefs;
  NotificationManager notificationManager;
  MyApplication app;
  Tracker tracker;
  AdView adView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // App instance
    app = (MyApplication) getApplication();

    // Tracker object
    tracker = app.getTracker();

    // Preference listeners
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // This pairs with the unregister call in onDestroy, so changes made by the widget while the
    // screen exists also reach this activity.
    prefs.registerOnSharedPreferenceChangeListener(this);

    // Load preferences
    setContentView(R.layout.activity_prefs);
    // The custom layout is set first so it hosts the preference list loaded from XML.
    addPreferencesFromResource(R.xml.prefs);

    // Load banner ad
    if (app.isAdsEnabled()) {
      adView = new AdView(this);
      adView.setAdSize(AdSize.BANNER);
      adView.setAdUnitId(getResources().getString(R.string.admob_id));
      // The banner is appended to pref_layout, after the views the layout already holds.
      LinearLayout layout = (LinearLayout)this.findViewById(R.id.pref_layout);
      layout.addView(adView);

      AdRequest adRequest = new AdRequest.Builder()
      .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
      .build();
      adView.loadAd(adRequest);
    }

  }

  @Override
  protected void onStart() {
    super.onStart();

    // The count restarts at zero and all of this app's notifications are removed, so the next
    // block notification reads 1.
    app.resetBlockedCount();

    // Remove all notifications
    notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancelAll();

    // Update if available
    UpdateChecker uc = app.getUpdateChecker();
    // The update result arrives in the background; if the check has not finished yet, the dialog
    // can only appear on a later start.
    if (uc.isUpdateAvailable()) {
      uc.showUpdateDialog(this);
    }

  }


  @Override
  protected void onResume() {
    super.onResume();

    // Brings the dependent options into line with pref_block each time the screen comes back to
    // the front.
    if (!prefs.getBoolean("pref_block", true)) {
      setBlockingEnabled(false);
    } else {
      setBlockingEnabled(true);
    }

  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    prefs.unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  /**
   * Options menu
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  /**
   * Options menu item selected
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Handle item selection
    switch (item.getItemId()) {

      case R.id.menu_about:
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
        break;

      case R.id.menu_pro:
        // The first attempt appends "_pro" to the market URL. If no app can handle it, the
        // fallback appends "_pro" to the other store URL.
        try {
          Intent proIntent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse(getResources().getString(R.string.app_url_market)+"_pro"));
          startActivity(proIntent);
          break;
        } catch (ActivityNotFoundException e) {
          Intent proIntent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse(getResources().getString(R.string.app_url_gp)+"_pro"));
          startActivity(proIntent);
        }

    }

    // Returns true for every item, including ids this switch does not handle.
    return true;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    Preference pref = findPreference(key);
    // Only checkbox preferences are mirrored and tracked; other keys go straight to the widget
    // refresh.
    if (pref instanceof CheckBoxPreference) {

      // Toggle checkbox
      CheckBoxPreference cbPref = (CheckBoxPreference) pref;
      // Keeps the on-screen box in step when the value was written elsewhere, for example by the
      // widget toggle.
      cbPref.setChecked(sharedPreferences.getBoolean(key, true));

      // Track
      tracker.send(new HitBuilders.EventBuilder()
              .setCategory("pref_setting")
              .setAction(key)
              .setLabel(sharedPreferences.getBoolean(key, true)?"on":"off")
              .build());

      if (key.equals("pref_block")) {
        if (!sharedPreferences.getBoolean("pref_block", true)) {
          setBlockingEnabled(false);
        } else {
          setBlockingEnabled(true);
        }
      }

    }

    // Update widget
    app.updateWidgets();

  }

  /**
   * The three options only matter while blocking is on, so they are greyed out when pref_block is
   * false.
   */
  private void setBlockingEnabled(Boolean enabled) {

    findPreference("pref_notif").setEnabled(enabled);
    findPreference("pref_block_anon").setEnabled(enabled);
    findPreference("pref_block_unknown").setEnabled(enabled);

  }

}
