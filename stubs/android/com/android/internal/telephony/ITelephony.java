// Stand-in: compile-time copy of the phone's hidden telephony interface (android-all 15's has no endCall()).
// The phone hands in the real service; in tests Robolectric's shadow does.
package com.android.internal.telephony;

public interface ITelephony {
  boolean endCall();
}
