/*
 * Checks the start-up version check: a local HTTP server answers every path with whatever served
 * holds, and a URL handler factory sends https requests to that server. Serving 2.43 opens no
 * dialog; serving 9.99 brings an offer whose Yes opens the website URL, which shows up as the only
 * line in the XDG_OPEN_LOG file.
 */
package com.talvedex.abx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ABX23's start: a newer version served to the version check offers the website. */
class NewVersionTest extends GuiTest {
  static HttpServer server;
  /**
   * Volatile because the server's handler thread reads what the test thread writes.
   */
  static volatile String served;

  /** The version URL's host is not reachable here, so https requests go to this test's own server. */
  @BeforeAll
  static void serveVersions() throws Exception {
    // Port 0 takes a free port, read back from the server when requests are redirected.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] b = served.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, b.length);
      exchange.getResponseBody().write(b);
      exchange.close();
    });
    server.start();
    // A JVM accepts only one such factory, so it is set once for the class; returning null for
    // other protocols keeps their default handlers, while an https URL becomes http to the local
    // port with the same path.
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
      protected URLConnection openConnection(URL u) throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + u.getPath()).openConnection();
      }
    });
  }

  @AfterAll
  static void stopServing() {
    server.stop(0);
  }

  @Test
  void offersTheWebsiteOnlyForANewerVersion() throws Exception {
    Path log = Path.of(System.getenv("XDG_OPEN_LOG"));
    Files.deleteIfExists(log);
    served = "2.43\n";
    g = Gui.start(ABX23.class);
    assertFalse(Gui.dialogShowing());
    g.close();

    served = "9.99\n";
    g = Gui.start(ABX23.class, false);
    assertTrue(g.answer("Yes").startsWith("A new version of Nightjar ABX/Shootouter is available."));
    Gui.waitFor(() -> Files.exists(log), "the browser");
    assertEquals(List.of(Gui.get(g.frame, "websiteURL")), Files.readAllLines(log));
  }
}
