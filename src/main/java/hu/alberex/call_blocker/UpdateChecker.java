/*
 * Runs one background version check per configured interval. checkForUpdate reads the package name
 * and version and compares a stored check time with the interval; when a check is due, it starts
 * the task. doInBackground posts the app and version to a server and keeps the JSON reply;
 * onPostExecute turns it into the updateAvailable and forceUpdate flags. showUpdateDialog, called
 * later from an activity, shows a dialog whose buttons call openMarket, limited by a second stored
 * time. Both times are stored in seconds in the "VersionCheck" preferences.
 */
package hu.alberex.call_blocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An untyped AsyncTask: the background result is the string "OK" or "ERROR".
 */
public class UpdateChecker extends AsyncTask {

  Context appContext;
  /**
   * Set only when the dialog is shown; openMarket casts it to an Activity to finish it.
   */
  Context dialogContext;
  String packageName;
  String versionName;
  Boolean updateAvailable = false;
  Boolean forceUpdate = false;
  /**
   * Written on the background thread and read in onPostExecute on the main thread.
   */
  JSONObject response;

  // Threading
  @Override
  protected Object doInBackground(Object[] objects) {
    return fetchVersionInfo(objects);
  }

  @Override
  protected void onPostExecute(Object o) {
    parseResponse((String)o);
  }


  // Check for update
  protected void checkForUpdate(Context context) {
    appContext = context;
    PackageInfo pi;
    try {
      pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      return;
    }
    packageName = pi.packageName;
    versionName = pi.versionName;

    SharedPreferences prefs =
            appContext.getSharedPreferences("VersionCheck", Context.MODE_PRIVATE);
    Long lastCheckTime = prefs.getLong("checkTime", 0);
    // Seconds since the epoch, the same unit as both stored times.
    Long now = System.currentTimeMillis() / 1000l;

    // A stored time in the future is replaced by now, so the next check comes one interval later
    // instead of after the whole gap.
    if (lastCheckTime > now) { // wrong timestamp
      saveCheckTime(now);
    } else if (now > lastCheckTime + appContext.getResources().getInteger(R.integer.check_interval)) {
      execute();
      // The time is saved when the request starts, so a failed request still waits a full
      // interval.
      saveCheckTime(now);
    }

  }

  private void saveCheckTime(Long time) {
    SharedPreferences.Editor editor =
            appContext.getSharedPreferences("VersionCheck", Context.MODE_PRIVATE).edit();
    editor.putLong("checkTime", time);
    editor.commit();
  }

  private void saveNotifyTime(Long time) {
    SharedPreferences.Editor editor =
            appContext.getSharedPreferences("VersionCheck", Context.MODE_PRIVATE).edit();
    editor.putLong("notifyTime", time);
    editor.commit();
  }

  // Response
  protected Boolean isUpdateAvailable() {
    return updateAvailable;
  }


  // Choice dialog
  protected void showUpdateDialog(Context context) {

    SharedPreferences prefs =
            appContext.getSharedPreferences("VersionCheck", Context.MODE_PRIVATE);
    Long lastNotifyTime = prefs.getLong("notifyTime", 0);
    Long now = System.currentTimeMillis() / 1000L;
    // The dialog shows when the stored notify time is in the future or at least one notify
    // interval old. A stored 0 passes whenever now is at least that interval.
    if (lastNotifyTime > now || lastNotifyTime <= now - appContext.getResources().getInteger(R.integer.check_notify_interval)) {

      dialogContext = context;
      AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
      builder.setTitle(R.string.app_name);
      builder.setMessage(appContext.getResources().getString(R.string.check_text));

      // Force update
      if (forceUpdate) {
        builder.setNeutralButton(appContext.getResources().getString(R.string.check_button_update),
                new ForcedUpdateListener(this));
      }
      // Optional
      else {
        builder.setPositiveButton(appContext.getResources().getString(R.string.check_button_update),
                new UpdateClickListener(this));
        builder.setNegativeButton(appContext.getResources().getString(R.string.check_button_cancel),
                new LaterClickListener(this));
      }

      // Not cancelable, so the back key cannot dismiss the dialog and a button must be chosen.
      builder.setCancelable(false);
      AlertDialog alert = builder.create();
      alert.show();

      // A forced update stores 0, so the dialog comes back on every start. An optional one stores
      // now, so it stays quiet for the notify interval.
      if (forceUpdate) {
        saveNotifyTime(0l);
      } else {
        saveNotifyTime(now);
      }

    }

  }

  // Open Google Play
  protected void openMarket() {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
      // CLEAR_TASK together with NEW_TASK opens the store in a fresh task.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
      dialogContext.startActivity(intent);
    } catch (android.content.ActivityNotFoundException e) {
      // Used when no app handles the market scheme; this opens the web store page for the same
      // package.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+packageName));
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
      dialogContext.startActivity(intent);
    }

    ((Activity) dialogContext).finish();
  }

  // Request
  protected String fetchVersionInfo(Object... objects) {

    String result = "ERROR";
    String input = "";
    // split[2] is the third dot-separated part of the package name, and it becomes the host
    // prefix. For "a.b.c_d", the prefix is "c-d".
    String[] split = packageName.split("\\.");

    DefaultHttpClient httpClient = new DefaultHttpClient();
    HttpConnectionParams.setConnectionTimeout(
            httpClient.getParams(),
            appContext.getResources().getInteger(R.integer.check_timeout));
    String url = "http://" + split[2].replaceAll("_", "-") + "." + appContext.getResources().getString(R.string.check_url);
    HttpPost httpPost = new HttpPost(url);

    try {
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
      nameValuePairs.add(new BasicNameValuePair("app", packageName));
      nameValuePairs.add(new BasicNameValuePair("ver", versionName));
      // A form-encoded POST with the fields app and ver.
      httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

      HttpResponse response = httpClient.execute(httpPost);
      HttpEntity entity = response.getEntity();
      InputStream is = entity.getContent();

      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      String line;
      // Lines are joined with no separators, which a JSON parser accepts.
      while ((line = reader.readLine()) != null) {
        input += line;
      }
      reader.close();

      this.response = new JSONObject(input);
      // "OK" is set only after the JSON parses, so any earlier exception leaves the result as
      // "ERROR".
      result = "OK";

    } catch (Exception e) {
      // Any failure leaves the result as ERROR
    } finally {
      // Shutting down in finally releases the connections on both success and failure.
      httpClient.getConnectionManager().shutdown();
    }

    return result;
  }

  // Parse
  protected void parseResponse(String result) {

    // On "ERROR" both flags stay as they were, which is false on a fresh instance.
    if (result.equals("OK")) {
      // Parse JSON
      String parsedUpdate, parsedForce;
      try {
        // Both keys are required: if either is missing, neither flag changes.
        parsedUpdate = response.getString("update");
        parsedForce  = response.getString("force");
      } catch (JSONException ex) {
        return;
      }

      // Only an exact "yes" counts, and the flags are only ever set to true.
      if (parsedUpdate.equals("yes")) {
        updateAvailable = true;
      }
      if (parsedForce.equals("yes")) {
        forceUpdate = true;
      }
    }

  }

}
