// Stand-in for the GEX Levels API (not the real service): the real API is a paid, keyed service
// whose key check is a licence check, so this stand-in refuses every request and every key.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LevelsApiStandIn {
  static final String MESSAGE = "Levels API stand-in: this access key has no licence (the stand-in refuses every key).";

  /** Every request seen, as "path?query key=X-Access-Key". */
  public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

  /** Listens on 127.0.0.1 (port 0 = any free port) and answers every request with 403. */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", ex -> {
      REQUESTS.add(ex.getRequestURI() + " key=" + ex.getRequestHeaders().getFirst("X-Access-Key"));
      byte[] body = ("{\"ok\": false, \"connected\": false, \"error\": \"license\", \"message\": \"" + MESSAGE + "\"}")
          .getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(403, body.length);
      try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]));
    System.out.println("Levels API stand-in refusing every key on http://127.0.0.1:" + server.getAddress().getPort());
  }
}
