// Stand-in for the maker's update server, which can't be had here: it answers the app's update check.
// Start: java stubs/UpdateServer.java PORT NEWEST OLDEST_SUPPORTED
// Each POST gets {"update": "yes"|"no", "force": "yes"|"no"} from the form's ver: update when ver is
// older than NEWEST, force when it is older than OLDEST_SUPPORTED (versions compared number by number).
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UpdateServer {

  public static void main(String[] args) throws Exception {
    String newest = args[1];
    String oldestSupported = args[2];
    HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      if (!exchange.getRequestMethod().equals("POST")) {
        exchange.sendResponseHeaders(405, -1);
        exchange.close();
        return;
      }
      Map<String, String> form = new HashMap<>();
      for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
        String[] keyValue = pair.split("=", 2);
        if (keyValue.length == 2) {
          form.put(URLDecoder.decode(keyValue[0], UTF_8), URLDecoder.decode(keyValue[1], UTF_8));
        }
      }
      String ver = form.getOrDefault("ver", "0");
      String answer = "{\"update\": \"" + (older(ver, newest) ? "yes" : "no")
              + "\", \"force\": \"" + (older(ver, oldestSupported) ? "yes" : "no") + "\"}";
      System.out.println("POST " + form + " -> " + answer);
      byte[] body = answer.getBytes(UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.out.println("Update server on port " + args[0] + ": newest " + newest + ", oldest supported " + oldestSupported);
  }

  // Whether version is older than other, number by number; a missing number counts as 0
  static boolean older(String version, String other) {
    String[] a = version.split("\\.");
    String[] b = other.split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      int x = i < a.length ? number(a[i]) : 0;
      int y = i < b.length ? number(b[i]) : 0;
      if (x != y) {
        return x < y;
      }
    }
    return false;
  }

  static int number(String part) {
    String digits = part.replaceAll("\\D.*", "");
    return digits.isEmpty() ? 0 : Integer.parseInt(digits);
  }
}
