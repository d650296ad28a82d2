/*
 * Serves two paths from a local HttpServer and checks that only the first line of a body comes
 * back, that an empty body gives null, and that a port with no listener raises IOException.
 */
package com.talvedex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The version check's fetch, against a server of this test's own on this machine. */
class URLToolsTest {

  @Test
  void fetchesTheFirstLineOfTheBody() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serve(server, "/two", "2.50\nsecond line\n");
    serve(server, "/empty", "");
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      assertEquals("2.50", URLTools.fetchURLContentsFirstLine(base + "/two", 3));
      assertNull(URLTools.fetchURLContentsFirstLine(base + "/empty", 3));
    } finally {
      server.stop(0);
    }
    int closed;
    // A socket bound to a free port and closed at once leaves a port that is expected to refuse
    // the connection.
    try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
      closed = s.getLocalPort();
    }
    assertThrows(IOException.class, () -> URLTools.fetchURLContentsFirstLine("http://127.0.0.1:" + closed + "/", 3));
  }

  private static void serve(HttpServer server, String path, String body) {
    server.createContext(path, exchange -> {
      byte[] b = body.getBytes(StandardCharsets.UTF_8);
      // For HttpServer a length of -1 means no body at all, while 0 would mean a chunked body of
      // any length, so the empty body is sent as -1.
      exchange.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
      exchange.getResponseBody().write(b);
      exchange.close();
    });
  }
}
