/*
 * Handles a tap on the donation control by opening the donation address from the app's string
 * resources in whatever activity answers a view intent, then reports a "donating" event through
 * the parent activity's analytics tracker.
 */
package hu.alberex.call_blocker;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

class DonateListener implements View.OnClickListener {

  final AboutActivity activity;

  DonateListener(AboutActivity parent) {
    this.activity = parent;
  }

  @Override
  public void onClick(View v) {
    Intent donateIntent = new Intent(Intent.ACTION_VIEW,
            Uri.parse(activity.getResources().getString(R.string.donate_url)));
    activity.startActivity(donateIntent);

    activity.tracker.send(new HitBuilders.EventBuilder()
            .setCategory("donating")
            .setAction("donating")
            .setLabel(null)
            .build());
  }

}
