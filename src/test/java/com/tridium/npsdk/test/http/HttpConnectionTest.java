/*
 * Tests HttpConnection against a loopback ServerSocket whose single accepted connection answers
 * each request with the next canned response, so several requests share one socket. One test reads
 * a chunked body and then a body that ends when the socket closes. The other checks how status
 * codes are checked and reported.
 */
package com.tridium.npsdk.test.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * HttpConnection against a local socket that answers each request with the next of the given
 * raw responses, then closes.
 */
class HttpConnectionTest
{
  @Test
  void readsChunkedAndCloseDelimitedBodiesOnOneSocket()
    throws Exception
  {
    // Chunk sizes are hex, and the second chunk carries an extension ";x=y" that the reader must
    // skip; 5 + 7 bytes give "hello, world".
    try (ServerSocket server = serve(
      "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n7;x=y\r\n, world\r\n0\r\n\r\n",
      "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\nuntil the end"))
    {
      HttpConnection conn = new HttpConnection("127.0.0.1", server.getLocalPort(), "/first");
      assertEquals(200, conn.connect(2000));
      assertEquals("hello, world", new String(conn.readContent(), StandardCharsets.UTF_8));
      // A chunked response has no Content-Length, which is reported as -1.
      assertEquals(-1, conn.getResponseHeaderInt("Content-Length"));

      // The second request reuses the socket; its response has no length, so the body runs until
      // the server closes.
      assertEquals(200, conn.newRequest("/second"));
      // The header name is looked up without regard to case.
      assertEquals("text/plain", conn.getResponseHeader("content-type"));
      assertEquals("until the end", new String(conn.readContent(), StandardCharsets.UTF_8));
      conn.close();
    }
  }

  @Test
  void checkStatusNamesTheCodeAndReason()
    throws Exception
  {
    try (ServerSocket server = serve("HTTP/1.1 401 Go away\r\nContent-Length: 2\r\n\r\nno"))
    {
      HttpConnection conn = new HttpConnection("127.0.0.1", server.getLocalPort(), "/");
      assertEquals(401, conn.connect(2000));
      conn.checkStatus(401);
      // checkOk throws with the standard reason phrase for 401, not the server's "Go away".
      IOException e = assertThrows(IOException.class, conn::checkOk);
      assertEquals("401: Unauthorized", e.getMessage());
      conn.close();
    }
  }

  private static ServerSocket serve(String... responses)
    throws IOException
  {
    // Port 0 with a backlog of 1 on loopback gives one free port for one client.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Thread thread = new Thread(() ->
    {
      try (Socket s = server.accept())
      {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        for (String response : responses)
        {
          // skip the request, up to the blank line after its headers
          int matched = 0;
          for (int c; matched < 4 && (c = in.read()) >= 0; )
            matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : (c == '\r' ? 1 : 0);
          // ISO-8859-1 sends each character as exactly one byte.
          out.write(response.getBytes(StandardCharsets.ISO_8859_1));
          out.flush();
        }
      }
      catch (IOException ignore)
      {
      }
    });
    // A daemon thread cannot keep the JVM alive if a test never connects.
    thread.setDaemon(true);
    thread.start();
    return server;
  }
}
