// Stand-in for Google Play services ads (not served): ad sizes; a is the banner.
package com.google.android.gms.ads;

public final class AdSize {
  public static final AdSize a = new AdSize();
}
