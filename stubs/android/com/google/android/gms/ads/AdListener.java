// Stand-in for Google Play services ads (not served): the ad listener; c() is called when an ad is closed.
package com.google.android.gms.ads;

public abstract class AdListener {
  public void c() { }
}
