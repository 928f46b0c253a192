/*
 * Checks the settings screen that the launcher opens, its menu, the About screen, and the
 * home-screen widget under Robolectric. Tests follow the app from screen to screen by reading each
 * started intent, one at a time, from the application's started-activity queue, and building the
 * next activity from that intent. The widget tests create a widget through Robolectric's widget
 * manager and read its views back after the preferences change. UpdateTest also uses launch to
 * open the settings screen.
 */
package hu.alberex.call_blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(PhoneTestRunner.class)
public class SettingsTest {

  /**
   * These are the three preferences disabled while pref_block is off; pref_block itself is the
   * first item, at list position 0.
   */
  static final String[] OTHERS = {"pref_notif", "pref_block_anon", "pref_block_unknown"};

  final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
  final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

  /** Starts the activity that the manifest names as the launcher. */
  PrefsActivity launch() throws Exception {
    // The launcher comes from the manifest, so the cast below throws ClassCastException if the
    // launcher is not PrefsActivity.
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return (PrefsActivity) Robolectric.buildActivity(launcher, intent).setup().get();
  }

  Intent nextStarted() {
    // Returns and removes the oldest recorded start, or null when there is none.
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void launcherShowsFourCheckedBoxesAndBannerAndMenuOpensAbout() throws Exception {
    PrefsActivity prefs = launch();
    PreferenceScreen screen = prefs.getPreferenceScreen();
    // On a fresh install, all four checkboxes are expected to be checked.
    assertEquals(4, screen.getPreferenceCount());
    for (int i = 0; i < 4; i++) {
      assertTrue(((CheckBoxPreference) screen.getPreference(i)).isChecked());
    }
    LinearLayout layout = (LinearLayout) prefs.findViewById(R.id.pref_layout);
    // The banner must be the last child of pref_layout.
    assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);

    shadowOf(prefs).clickMenuItem(R.id.menu_about);
    Intent intent = nextStarted();
    assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
    assertEquals("Call Blocker 1.0", ((TextView) about.findViewById(R.id.about_head)).getText().toString());
  }

  @Test
  public void aboutSharesWebAddressAndOpensDonationPage() {
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    // Sharing goes through a chooser, and the intent carrying the text is in its EXTRA_INTENT.
    about.findViewById(R.id.about_share).performClick();
    Intent chooser = nextStarted();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(app.getString(R.string.app_url_gp), share.getStringExtra(Intent.EXTRA_TEXT));

    about.findViewById(R.id.about_donate).performClick();
    assertEquals(app.getString(R.string.donate_url), nextStarted().getDataString());
  }

  @Test
  public void proOpensMarketPageOrWebPageWhereNoMarketAnswers() throws Exception {
    PrefsActivity prefs = launch();
    shadowOf(prefs).clickMenuItem(R.id.menu_pro);
    // Robolectric starts any intent by default, so this first click records the market intent even
    // though nothing resolves it.
    assertEquals("market://details?id=hu.alberex.call_blocker_pro", nextStarted().getDataString());

    String web = app.getString(R.string.app_url_gp) + "_pro";
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    // Only the web address resolves, to this fake browser. With checkActivities on, an intent that
    // resolves to nothing throws ActivityNotFoundException, so the market intent can no longer
    // start and the next start is expected to be the web page.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
    shadowOf(app).checkActivities(true);
    shadowOf(prefs).clickMenuItem(R.id.menu_pro);
    assertEquals(web, nextStarted().getDataString());
  }

  @Test
  public void startResetsCountAndClearsNotifications() throws Exception {
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Before launch, the count is 1 and a notification with id 1 is showing.
    app.incrementBlockedCount();
    notifications.notify(1, new Notification());
    launch();
    assertEquals(0, app.getBlockedCount());
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
  }

  void assertWidget(int widget, int text, int image) {
    View view = widgets.getViewFor(widget);
    assertEquals(app.getString(text), ((TextView) view.findViewById(R.id.widget_textview)).getText().toString());
    ImageView imageView = (ImageView) view.findViewById(R.id.widget_image);
    // Compares the resource id the image's drawable was created from with the expected one.
    assertEquals(image, shadowOf(imageView.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void blockSwitchGreysOutOthersAndReachesWidget() throws Exception {
    // The widget is created before launch, so it exists when the switch changes.
    int widget = widgets.createWidget(MyWidget.class, R.layout.widget);
    PrefsActivity prefs = launch();

    // A click on position 0 toggles pref_block: off here, and on again below.
    prefs.getListView().performItemClick(null, 0, 0); // "block" off
    for (String key : OTHERS) {
      assertFalse(prefs.findPreference(key).isEnabled());
    }
    assertWidget(widget, R.string.widget_off, R.drawable.widget_off);

    prefs.getListView().performItemClick(null, 0, 0); // and on
    for (String key : OTHERS) {
      assertTrue(prefs.findPreference(key).isEnabled());
    }
    assertWidget(widget, R.string.widget_on, R.drawable.widget_on);
  }

  @Test
  public void widgetTapTogglesBlocking() {
    int widget = widgets.createWidget(MyWidget.class, R.layout.widget);
    assertWidget(widget, R.string.widget_on, R.drawable.widget_on);

    widgets.getViewFor(widget).performClick();
    // The tap's work is posted to the main looper, so the looper is run before reading the
    // preference and the view.
    shadowOf(Looper.getMainLooper()).idle();
    // The default of true means an absent preference counts as blocking on.
    assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_block", true));
    assertWidget(widget, R.string.widget_off, R.drawable.widget_off);

    widgets.getViewFor(widget).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertWidget(widget, R.string.widget_on, R.drawable.widget_on);
  }
}
