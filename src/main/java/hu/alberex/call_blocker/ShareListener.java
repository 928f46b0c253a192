/*
 * Share button handler for the about screen. It opens a chooser to send the app's store link as
 * plain text, then records a sharing event. It uses the about activity's tracker, which
 * AboutActivity.onCreate sets before it installs this listener.
 */
package hu.alberex.call_blocker;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

class ShareListener implements View.OnClickListener {

  final AboutActivity activity;

  ShareListener(AboutActivity parent) {
    this.activity = parent;
  }

  @Override
  public void onClick(View v) {
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.app_url_gp));
    shareIntent.setType("text/plain");
    // The chooser appears on every tap, with the about_share string as its title.
    activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.about_share)));

    activity.tracker.send(new HitBuilders.EventBuilder()
            .setCategory("sharing")
            .setAction("sharing")
            .setLabel(null)
            .build());
  }

}
