/*
 * Builds the about screen. It takes the shared analytics tracker from the application and shows
 * the app name followed by the installed version name. It then hands this activity to the
 * listeners on the share and donate buttons. ShareListener reads the tracker field when a share is
 * sent, so the field is filled in before the listeners are installed.
 */
package hu.alberex.call_blocker;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

public class AboutActivity extends Activity {
  
  /**
   * Set in onCreate from the application's lazily built tracker, and read by ShareListener through
   * this activity.
   */
  Tracker tracker;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Tracker object
    tracker = ((MyApplication)getApplication()).getTracker();
      
    setContentView(R.layout.activity_about);
    
    // Set heading text (app name + version)
    String heading = getResources().getString(R.string.app_name);
    // If the package lookup fails, the heading stays as the app name alone, with no version
    // suffix.
    try {
      heading += " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) { }
    TextView headTv = (TextView) findViewById(R.id.about_head);
    headTv.setText(heading);
    
    // Share button
    Button shareButton = (Button) findViewById(R.id.about_share);
    shareButton.setOnClickListener(new ShareListener(this));
    
    // Donate button
    Button donateButton = (Button) findViewById(R.id.about_donate);
    donateButton.setOnClickListener(new DonateListener(this));
    
  }
  
  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

}
