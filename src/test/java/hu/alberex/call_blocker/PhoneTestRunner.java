/*
 * Runs tests under Robolectric but changes its class loading and the telephony service, so a test
 * can act as the phone's telephony service itself.
 */
package hu.alberex.call_blocker;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Robolectric as the phone: the project's ITelephony (with endCall) is used instead of
 * android-all's, and the telephony service records the calls it ends.
 */
public class PhoneTestRunner extends RobolectricTestRunner {

  public PhoneTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    // doNotAcquireClass leaves ITelephony to the ordinary test class loader instead of
    // Robolectric's instrumenting one. The app and the tests then share the project's interface,
    // which has endCall, and a test's lambda satisfies it.
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("com.android.internal.telephony.ITelephony")
            .build();
  }

  @Implements(TelephonyManager.class)
  public static class ShadowPhone extends ShadowTelephonyManager {
    /**
     * Static, so a test installs it before broadcasting and every TelephonyManager returns the
     * same object; it is null until a test sets it.
     */
    static ITelephony service;

    @Implementation
    protected static ITelephony getITelephony() {
      return service;
    }
  }
}
