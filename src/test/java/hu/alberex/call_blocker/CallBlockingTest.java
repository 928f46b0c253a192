/*
 * Drives the app's call blocking end to end under Robolectric. Each test sends phone-state
 * broadcasts to the application, and the telephony service installed before each test records
 * every call the app ends, together with whether the ringer was muted at that moment. A content
 * provider answers the contacts lookup, and a shadowed interstitial ad closes as soon as it is
 * shown, so the notification-tap path runs without a network. Before each test, the app's static
 * ad and blocked count are cleared and the phone is put into the idle state, so no test sees
 * another's calls.
 */
package hu.alberex.call_blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotification;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(PhoneTestRunner.class)
@Config(shadows = {PhoneTestRunner.ShadowPhone.class, CallBlockingTest.AdServer.class})
public class CallBlockingTest {

  // CONTACT is the only number the Contacts provider knows; STRANGER is any other number, and the
  // tests expect it to be ended as unknown.
  static final String CONTACT = "+36301234567";
  static final String STRANGER = "+36709876543";

  final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
  final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
  final NotificationManager notifications =
          (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  /** One entry per call the phone ended: whether the ringer was muted then. */
  final List<Boolean> ended = new ArrayList<>();

  /** The phone's contacts: one person, CONTACT. */
  public static class Contacts extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Answers every query, whatever its selection: it returns one row when the URI's last segment
     * is exactly CONTACT and an empty cursor otherwise, which is how a stranger's number comes out
     * unknown. The row holds one value, so addRow throws unless the app asks for exactly one
     * column.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(projection);
      if (CONTACT.equals(uri.getLastPathSegment())) {
        cursor.addRow(new Object[] {"A friend"});
      }
      return cursor;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  /** The ad server, which can't be reached here: each request loads an ad, which the user closes at once. */
  @Implements(InterstitialAd.class)
  public static class AdServer {
    /**
     * Kept per shadowed ad: loadAd sets it and show clears it, so one request allows one showing.
     */
    boolean loaded;
    AdListener listener;

    @Implementation protected void loadAd(AdRequest request) { loaded = true; }
    @Implementation protected boolean isLoaded() { return loaded; }
    @Implementation protected void setAdListener(AdListener adListener) { listener = adListener; }
    /**
     * The ad closes synchronously, so whatever the app does on close happens inside show, for
     * example within NotifActivity's setup call.
     */
    @Implementation protected void show() {
      loaded = false;
      listener.onAdClosed();
    }
  }

  @Before
  public void newProcessOnPhone() throws Exception {
    // The app's static state starts empty in a new process
    Field interstitial = MyApplication.class.getDeclaredField("interstitial");
    interstitial.setAccessible(true);
    interstitial.set(null, null);
    app.resetBlockedCount();

    // Registered under the contacts authority, so the app's number lookups reach Contacts.
    Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    // The lambda implements ITelephony's one method, endCall, and returns the result of add, which
    // is true. It samples the ring stream's mute state at the moment the app ends the call.
    PhoneTestRunner.ShadowPhone.service = () -> ended.add(audio.isStreamMute(AudioManager.STREAM_RING));
    phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
  }

  /** Sends the phone-state broadcast as Android does. */
  void phoneState(String state, String number) {
    Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    intent.putExtra(TelephonyManager.EXTRA_STATE, state);
    if (number != null) {
      intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }
    app.sendBroadcast(intent);
    // Running the main looper delivers the broadcast, and anything the receiver posts, before the
    // test asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  void call(String number) {
    // A RINGING that follows OFFHOOK is not ended (settingsAndOffHookKeepCallsOrTheirNotification
    // checks this), so each call starts from IDLE to be seen as a fresh incoming call.
    phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
  }

  void setPref(String key, boolean value) {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
  }

  ShadowNotification onlyNotification() {
    // Asserts exactly one notification and reads it by id 1. After two blocked calls there is
    // still only one, so each new count replaces the same notification.
    assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    return shadowOf(shadowOf(notifications).getNotification(1));
  }

  @Test
  public void anonymousCallIsEndedWhileMutedCountedAndNotified() {
    call(null);
    // [true] means the ringer was muted when the call was ended; the next line checks that the
    // mute was lifted afterwards.
    assertEquals(List.of(true), ended);
    assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
    assertEquals(1, app.getBlockedCount());
    assertEquals("Call Blocker", onlyNotification().getContentTitle());
    assertEquals("1 call blocked", onlyNotification().getContentText());

    // A bare "+" is expected to be ended as well, and the single notification now uses the plural
    // form of the count.
    call("+");
    assertEquals(2, ended.size());
    assertEquals("2 calls blocked", onlyNotification().getContentText());
  }

  @Test
  public void strangerIsEndedContactIsNot() {
    call(STRANGER);
    call(CONTACT);
    assertEquals(1, ended.size());
  }

  @Test
  public void settingsAndOffHookKeepCallsOrTheirNotification() {
    phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
    // With no IDLE between them, this RINGING is a second call during an off-hook one, and it is
    // left alone.
    assertTrue(ended.isEmpty());

    // Each call here is kept by one switch in turn: blocking as a whole off, then anonymous
    // blocking off, then unknown blocking off.
    setPref("pref_block", false);
    call(null);
    setPref("pref_block", true);
    setPref("pref_block_anon", false);
    call(null);
    setPref("pref_block_unknown", false);
    call(STRANGER);
    assertTrue(ended.isEmpty());

    setPref("pref_block_anon", true);
    setPref("pref_notif", false);
    // Anonymous blocking is back on, so the call is ended, but with notifications off nothing is
    // posted.
    call(null);
    assertEquals(1, ended.size());
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
  }

  /** Asserts that NotifActivity has opened the call log. */
  void assertCallLogOpened() {
    // getNextStartedActivity removes the intent it returns from the queue, so each assertion
    // consumes one start.
    Intent callLog = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, callLog.getAction());
    assertEquals(CallLog.Calls.CONTENT_TYPE, callLog.getType());
  }

  @Test
  public void notificationTapResetsCountAndOpensCallLogAfterTheAd() throws Exception {
    call(null);
    // The blocked call made the app create an interstitial ad.
    assertNotNull(app.getInterstitial());
    Notification notification = shadowOf(notifications).getNotification(1);
    // Sending the pending intent only records the start of NotifActivity; the activity itself is
    // built from that intent below.
    notification.contentIntent.send();
    Intent tap = shadowOf(app).getNextStartedActivity();
    assertEquals(NotifActivity.class.getName(), tap.getComponent().getClassName());

    // setup runs the activity through create, start and resume. The shadowed ad closes inside
    // show, so the reset count and the call-log start are both in place when setup returns.
    Robolectric.buildActivity(NotifActivity.class, tap).setup();
    assertEquals(0, app.getBlockedCount());
    assertCallLogOpened();
  }

  @Test
  public void withNoAdLoadedCallLogOpensAtOnce() {
    // No call was made and @Before cleared the ad, so NotifActivity has nothing to show.
    Robolectric.buildActivity(NotifActivity.class).setup();
    assertCallLogOpened();
  }
}
