/*
 * Home-screen toggle for call blocking. onUpdate draws every placed instance from the pref_block
 * preference, with on or off text and image. It makes a tap send this provider an update broadcast
 * tagged with a click extra. onReceive flips pref_block for such a tap before the normal dispatch
 * runs onUpdate, so the widget redraws in the new state.
 */
package hu.alberex.call_blocker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class MyWidget extends AppWidgetProvider {

  @Override
  public void onUpdate(Context ctx, AppWidgetManager widgetManager, int[] widgetIds) {

    // The loop uses all ids from the manager rather than the passed array, so every instance is
    // redrawn even when only a subset was passed in.
    for (int widgetId : widgetManager.getAppWidgetIds(new ComponentName(ctx, MyWidget.class))) {

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
      RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget);

      // Change texts
      if (prefs.getBoolean("pref_block", true)) {
        views.setTextViewText(R.id.widget_textview, ctx.getString(R.string.widget_on));
        views.setInt(R.id.widget_image, "setImageResource", R.drawable.widget_on);
      } else {
        views.setTextViewText(R.id.widget_textview, ctx.getString(R.string.widget_off));
        views.setInt(R.id.widget_image, "setImageResource", R.drawable.widget_off);
      }

      // Text color
      views.setTextColor(R.id.widget_textview, Color.BLACK);

      // Update onClick event
      Intent intent = new Intent(ctx, MyWidget.class);
      intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      // With the ids extra present, AppWidgetProvider's onReceive sends this broadcast on to
      // onUpdate.
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds); // array is needed
      intent.putExtra("click", true);
      PendingIntent pendingIntent =
              PendingIntent.getBroadcast(ctx, 0, intent,
                      PendingIntent.FLAG_UPDATE_CURRENT);
      views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

      widgetManager.updateAppWidget(widgetId, views);
    }

  }

  @Override
  public void onReceive(Context context, Intent intent) {

    Bundle extras = intent.getExtras();
    if (extras != null) {

      // Only taps carry the click extra; updates started by the system redraw without toggling.
      boolean click = extras.getBoolean("click", false);
      if (click) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        if (prefs.getBoolean("pref_block", true)) {
          editor.putBoolean("pref_block", false);
        } else {
          editor.putBoolean("pref_block", true);
        }

        // commit writes synchronously, so the new value is stored before super.onReceive calls
        // onUpdate to redraw.
        editor.commit();

      }
    }

    // This is called for every intent, so ordinary widget lifecycle broadcasts still reach
    // AppWidgetProvider.
    super.onReceive(context, intent);
  }

}
