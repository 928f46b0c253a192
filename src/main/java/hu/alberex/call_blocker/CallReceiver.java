/*
 * Handles phone-state broadcasts to reject incoming calls. Each state change updates a static
 * in-call flag. On a ringing state while no call is active, it mutes the ringer and reads the
 * default shared preferences to decide whether the caller is anonymous or not in the contacts. To
 * block, it ends the call through ITelephony, obtained by reflection, raises the application's
 * blocked counter and may post a notification. It then unmutes the ringer and restores vibration.
 * lastState and inCall are static, so they carry over between receiver instances.
 */
package hu.alberex.call_blocker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Method;

public class CallReceiver extends BroadcastReceiver {

  final int priority = 1;

  /**
   * True between an off-hook state and the next idle state; a ring that arrives while it is true
   * is left alone.
   */
  private static boolean inCall = false;
  /**
   * The last EXTRA_STATE seen by any instance, used to ignore repeated broadcasts that carry the
   * same state.
   */
  private static String lastState;
  private ITelephony telephony;
  private MyApplication app;
  Tracker tracker;
  private Context context;

  @Override
  public void onReceive(Context ctx, Intent intent) {

    Bundle bundle = intent.getExtras();
    if (bundle != null) {

      context = ctx;

      String state = bundle.getString(TelephonyManager.EXTRA_STATE);
      // Only transitions are handled: if two RINGING broadcasts arrive in a row, the second one
      // does nothing.
      if (!state.equals(lastState)) {

        lastState = state; // prevent double catching

        // Idle, do nothing
        if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
          inCall = false;
        }
        // Off-hook, make sure we don't block this
        else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
          inCall = true;
        }
        // Ringing
        else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
          // A ring while a call is already off-hook is a second incoming call, and it is never
          // blocked.
          if (inCall) {
            // do nothing
          }
          else {
            // The ringer is muted before the preference check so it stays silent during the
            // contact lookup and the reflection. The mute is undone at the end of this branch
            // whatever the outcome.
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Mute ringtone
            am.setStreamMute(AudioManager.STREAM_RING, true);

            // Save vibrate state
            int vibrateSetting = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

            // Block incoming call
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Every preference read here defaults to true when unset, so a fresh install blocks
            // anonymous and unknown callers and shows notifications.
            if (prefs.getBoolean("pref_block", true)) {

              // An interstitial load starts here so an ad may be ready by the time the
              // notification is opened.
              app = (MyApplication) context.getApplicationContext();
              app.loadInterstitial();
              tracker = app.getTracker();

              Boolean doBlock = false;
              String phoneNum = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

              // Block anonymous calls
              if (prefs.getBoolean("pref_block_anon", true) && (phoneNum == null || phoneNum.equals("+"))) {
                doBlock = true;
                tracker.send(new HitBuilders.EventBuilder().setCategory("blocking").setAction("anonymous").setLabel(null).build());
              }

              // Block calls from unknown contacts
              else if (prefs.getBoolean("pref_block_unknown", true)) {
                // A null number is not looked up in contacts, so with anonymous blocking off such
                // a call rings through.
                if (phoneNum != null && !isKnownContact(phoneNum)) {
                  doBlock = true;
                  tracker.send(new HitBuilders.EventBuilder().setCategory("blocking").setAction("unknown").setLabel(null).build());
                }
              }

              // Call blocked, do things...
              if (doBlock) {
                TelephonyManager telephonyManager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                // Java reflection to access hidden TelephonyManager methods
                try {
                  // getITelephony is not public, so it is looked up on the runtime class of the
                  // TelephonyManager and made accessible before it is invoked.
                  Class<?> c = Class.forName(telephonyManager.getClass().getName());
                  Method m = c.getDeclaredMethod("getITelephony");
                  m.setAccessible(true);
                  telephony = (ITelephony) m.invoke(telephonyManager);
                  // The counter and the notification only happen after endCall returns without
                  // throwing.
                  telephony.endCall();

                  // Increase blocked counter
                  app.incrementBlockedCount();

                  // Show notification
                  if (prefs.getBoolean("pref_notif", true)) {
                    showBlockedNotification(context);
                  }

                } catch (Exception e) {
                  // Any failure in the reflection or in ending the call is shown as a toast with
                  // the exception text. The counter and the notification are then skipped.
                  Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show();
                }

              }

            }

            // Unmute ringtone and restore vibration
            am.setStreamMute(AudioManager.STREAM_RING, false);
            am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrateSetting);

          }
        }

      }

    }
  }

  // Show notification about blocked calls
  private void showBlockedNotification(Context ctx) {

    // Notification text with count
    int blockedCount = app.getBlockedCount();
    String content;
    // The plural text is used above one: a count of 3 gives "3 " followed by notif_text_2, and a
    // count of 1 uses notif_text.
    if (blockedCount > 1) {
      content = blockedCount + " " + ctx.getString(R.string.notif_text_2);
    } else {
      content = blockedCount + " " + ctx.getString(R.string.notif_text);
    }

    // Call log intent and action
    Intent callLogIntent = new Intent(ctx, NotifActivity.class);
    // NO_HISTORY keeps NotifActivity off the back stack once it has handed over to the call log.
    callLogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    PendingIntent intent =
            PendingIntent.getActivity(ctx, 0, callLogIntent, 0);

    // Build notification
    NotificationCompat.Builder builder =
            new NotificationCompat.Builder(ctx)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(ctx.getString(R.string.app_name))
                    .setContentText(content);
    builder.setContentIntent(intent);
    // A red LED that is on for 300 ms and off for 6000 ms.
    builder.setLights(Color.RED, 300, 6000);
    builder.setAutoCancel(true);
    Notification notification = builder.getNotification();

    // Remove sound and vibration
    notification.defaults = 0;

    // Show
    NotificationManager notificationManager =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // The fixed id 1 replaces any earlier notification, so one notification shows the running
    // count.
    notificationManager.notify(1, notification);

  }

  // Check if the caller is in contact list
  private Boolean isKnownContact(String phoneNum) {

    // PhoneLookup matches the number against the contacts; the number is encoded because it
    // becomes a URI path segment.
    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNum));
    Cursor cursor = context.getContentResolver().query(contactUri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
    // Any returned row means the caller is known; the cursor is closed on both paths.
    if (!cursor.moveToFirst()) {
      cursor.close();
      return false;

    } else {
      cursor.close();
      return true;

    }
  }

  // Adjust notification icon
  private int getNotificationIcon(){
    // API 21 and above use the alpha icon resource, and older versions use the launcher icon.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return R.drawable.ic_launcher_alpha;
    } else {
      return R.drawable.ic_launcher;
    }
  }

}
