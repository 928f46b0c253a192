/*
 * Tests the update check the app makes when it starts, against an HTTP server on loopback port
 * 8089 that runs inside the test. The handler records each request's method and body in forms,
 * then waits up to 10 seconds for the test to put a reply in answers. Tests read forms to see that
 * a check was sent and fill answers to choose the reply. After the check finishes, the settings
 * screen is launched, and the latest alert dialog shows which offer, if any, the app made.
 */
package hu.alberex.call_blocker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The update server is a handler of the test's own, listening before the app is created. */
@RunWith(PhoneTestRunner.class)
public class UpdateTest {

  /**
   * Static and blocking, because the server's handler thread and the test thread exchange data
   * through them, each waiting for the other.
   */
  static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
  static final BlockingQueue<String> forms = new LinkedBlockingQueue<>();
  static HttpServer server;
  PrefsActivity prefs;

  @BeforeClass
  public static void listen() throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
    server.createContext("/", exchange -> {
      forms.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
      String answer = null;
      try {
        // The handler thread blocks here; the 10 s limit bounds the wait when a test supplies no
        // answer.
        answer = answers.poll(10, SECONDS);
      } catch (InterruptedException e) { }
      if (answer != null) { // else the connection closes with no answer
        byte[] body = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
  }

  /** Answers the check that the app started, waits for it and opens the settings screen. */
  AlertDialog answerAndLaunch(String answer) throws Exception {
    if (answer != null) {
      // Adding the answer before reading forms is fine either way, because the handler polls for
      // up to 10 s.
      answers.add(answer);
    }
    assertEquals("POST app=hu.alberex.call_blocker&ver=1.0", forms.poll(10, SECONDS));
    ((MyApplication) RuntimeEnvironment.getApplication()).getUpdateChecker().get(15, SECONDS);
    // Runs whatever the finished check posted to the main thread before the settings screen opens.
    shadowOf(Looper.getMainLooper()).idle();
    prefs = new SettingsTest().launch();
    // Null when the app showed no dialog.
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  static String answer(String update, String force) {
    // For example, answer("yes", "no") gives {"update": "yes", "force": "no"}.
    return "{\"update\": \"" + update + "\", \"force\": \"" + force + "\"}";
  }

  @Test
  public void optionalUpdateOffersUpdateAndLaterOnceAndUpdateOpensMarket() throws Exception {
    AlertDialog dialog = answerAndLaunch(answer("yes", "no"));
    assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

    // A second launch with the recorder cleared shows no dialog, so an optional update is offered
    // only once.
    ShadowAlertDialog.reset();
    new SettingsTest().launch();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("market://details?id=hu.alberex.call_blocker",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    // Tapping Update also finishes the settings screen the dialog came from.
    assertTrue(prefs.isFinishing());
  }

  @Test
  public void forcedUpdateOffersOnlyUpdate() throws Exception {
    AlertDialog dialog = answerAndLaunch(answer("yes", "yes"));
    // A forced update keeps only the neutral button, so the user cannot choose Later.
    assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
  }

  @Test
  public void noUpdateShowsNoDialogAndNoCheckWithinInterval() throws Exception {
    assertNull(answerAndLaunch(answer("no", "no")));

    // Creating the app again sends no new form within 2 s, so a check just made is not repeated.
    RuntimeEnvironment.getApplication().onCreate(); // the app starts again
    assertNull(forms.poll(2, SECONDS));
  }

  @Test
  public void noAnswerShowsNoDialog() throws Exception {
    assertNull(answerAndLaunch(null));
  }
}
