package hu.alberex.call_blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(PhoneTestRunner.class)
public class SettingsTest {

  final Context context = RuntimeEnvironment.getApplication();

  /** Starts the activity that the manifest names as the launcher. */
  PrefsActivity launch() throws Exception {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> launcher =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return (PrefsActivity) Robolectric.buildActivity(launcher, intent).setup().get();
  }

  @Test
  public void launcherShowsFourCheckedBoxesAndAboutHeading() throws Exception {
    PrefsActivity prefs = launch();
    PreferenceScreen screen = prefs.getPreferenceScreen();
    assertEquals(4, screen.getPreferenceCount());
    for (int i = 0; i < 4; i++) {
      assertTrue(((CheckBoxPreference) screen.getPreference(i)).isChecked());
    }

    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    assertEquals("Call Blocker 1.0", ((TextView) about.findViewById(R.id.about_head)).getText().toString());
  }
}
