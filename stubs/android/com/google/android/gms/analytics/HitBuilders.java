// Stand-in for Google Play services analytics (not served): builds an event hit from
// its category a(), action b() and label c(); a() with no argument builds it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

  public static class EventBuilder {

    private final Map<String, String> hit = new HashMap<String, String>();

    public EventBuilder a(String category) {
      hit.put("category", category);
      return this;
    }

    public EventBuilder b(String action) {
      hit.put("action", action);
      return this;
    }

    public EventBuilder c(String label) {
      hit.put("label", label);
      return this;
    }

    public Map<String, String> a() {
      return hit;
    }
  }
}
