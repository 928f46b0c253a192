// Stand-in for Google Play services ads (not served): an ad request; a is the emulator's test device id.
package com.google.android.gms.ads;

public final class AdRequest {
  public static final String a = "emulator";

  public static final class Builder {
    public Builder b(String testDevice) {
      return this;
    }

    public AdRequest a() {
      return new AdRequest();
    }
  }
}
