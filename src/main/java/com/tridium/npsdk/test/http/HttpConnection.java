package com.tridium.npsdk.test.http;

import com.tridium.niagarad.http.Http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain-socket HTTP/1.1 client connection. One socket carries any number of requests, one
 * after another: {@link #connect(int)} opens it with the first request and {@link #newRequest}
 * sends the next ones.
 */
public class HttpConnection
{
///////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////

  public HttpConnection(String host, int port, String startUri)
  {
    this.host = host;
    this.port = port;
    this.startUri = startUri;
  }

  public HttpConnection(String host, int port)
  {
    this(host, port, "/");
  }

///////////////////////////////////////////////////////////////////
// Connect
///////////////////////////////////////////////////////////////////

  /**
   * Open the socket and send the first request with the given body; return the status code.
   */
  public synchronized int connect(long contentLength, InputStream body)
    throws IOException
  {
    // This overload takes no timeout, so it uses the timeout field, which the caller sets
    // beforehand.
    open(timeout);
    return newRequest(startUri, contentLength, body);
  }

  /**
   * Open the socket with the given read timeout (0: none) and send the first request; return the
   * status code.
   */
  public synchronized int connect(int timeout)
    throws IOException
  {
    open(timeout);
    return newRequest(startUri);
  }

  private void open(int timeout)
    throws IOException
  {
    // Computed once and kept. Port 80 is left out whatever the scheme. For example, host "::1"
    // with port 8443 gives "[::1]:8443".
    if (hostHeader == null)
      hostHeader = new InternetAddress(host, port != 80 ? port : -1).getAuthority();
    s = new Socket();
    // The same value is the connect timeout; 0 waits without limit.
    s.connect(new InetSocketAddress(host, port), timeout);
    in = new BufferedInputStream(s.getInputStream());
    out = simulateSlowRequestTraffic ? new SlowBufferedOutputStream(s.getOutputStream())
                                     : new BufferedOutputStream(s.getOutputStream());
    // Not auto-flushing, so the whole request head goes out in one flush.
    pw = new PrintWriter(out, false);
    // The value also bounds each socket read. With 0, reads stay unbounded.
    if (timeout > 0) s.setSoTimeout(timeout);
  }

  public int newRequest(String uri)
    throws IOException
  {
    return newRequest(uri, -1, null);
  }

  /**
   * Send one request on the open socket, then read the status line and the headers of its
   * response. A body that the previous response left unread is drained first.
   */
  public synchronized int newRequest(String uri, long contentLength, InputStream body)
    throws IOException
  {
    // An unread previous body would be read as the next status line, so it is drained first.
    if (responseBody != null) readContent();
    if (echoRequest) System.out.println(method + " " + uri);

    pw.print(method + " " + uri + " HTTP/1.1\r\n");
    pw.print("Host: " + hostHeader + "\r\n");
    for (String[] header : requestHeaders)
      pw.print(header[0] + ": " + header[1] + "\r\n");
    // A Content-Length the caller set is kept in place of contentLength.
    if (body != null && getRequestHeader("Content-Length") == null)
      pw.print("Content-Length: " + contentLength + "\r\n");
    pw.print("\r\n");
    pw.flush();
    // The head is flushed through pw before the body is written straight to out, so the body
    // follows the blank line.
    if (body != null) body.transferTo(out);
    out.flush();

    readResponseHead();
    return statusCode;
  }

  private void readResponseHead()
    throws IOException
  {
    String statusLine;
    do
    {
      statusLine = readLine();
      // Cleared each round, so only the final response's headers remain.
      responseHeaders.clear();
      for (String line = readLine(); !line.isEmpty(); line = readLine())
      {
        int colon = line.indexOf(':');
        // Lines without a name before ':' are skipped.
        if (colon > 0)
          responseHeaders.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
      }
      // A limit of 3 keeps spaces inside the reason phrase. "HTTP/1.1 404 Not Found" gives 404 and
      // "Not Found".
      String[] parts = statusLine.split(" ", 3);
      if (parts.length < 2 || !parts[0].startsWith("HTTP/"))
        throw new IOException("Invalid status line: " + statusLine);
      statusCode = Integer.parseInt(parts[1]);
      statusMessage = parts.length > 2 ? parts[2] : "";
    }
    while (statusCode >= 100 && statusCode < 200 && statusCode != 101);

    long length = getResponseHeaderInt("Content-Length");
    // These responses have no body, whatever Content-Length says. An absent Content-Length (-1)
    // otherwise means reading to end of stream.
    if ("HEAD".equals(method) || statusCode == 204 || statusCode == 304 || statusCode == 101)
      length = 0;
    // Chunked coding takes precedence over Content-Length.
    if ("chunked".equalsIgnoreCase(getResponseHeader("Transfer-Encoding")))
      responseBody = new ChunkedInputStream(in);
    else
      responseBody = new LimitedInputStream(in, length);
  }

  private String readLine()
    throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    // Reads up to LF and drops every CR, so bare LF line ends are accepted. ISO-8859-1 maps each
    // byte to one char.
    for (int c = in.read(); c != '\n'; c = in.read())
    {
      if (c < 0) throw new EOFException("Connection closed by server");
      if (c != '\r') line.write(c);
    }
    return line.toString(StandardCharsets.ISO_8859_1);
  }

///////////////////////////////////////////////////////////////////
// Request
///////////////////////////////////////////////////////////////////

  public void setRequestMethod(String method)
  {
    this.method = method;
  }

  public String getRequestMethod()
  {
    return method;
  }

  /**
   * Set a request header, replacing any of the same name.
   */
  public void setRequestHeader(String name, String value)
  {
    while (getRequestHeader(name) != null) removeRequestHeader(name);
    // The loop before this removes every header of that name, in any case, so this one is left
    // alone.
    requestHeaders.add(new String[] { name, value });
  }

  public void setRequestHeader(String name, int value)
  {
    setRequestHeader(name, String.valueOf(value));
  }

  public String getRequestHeader(String name)
  {
    return find(requestHeaders, name);
  }

  /**
   * Remove the first request header of that name.
   */
  public void removeRequestHeader(String name)
  {
    for (int i = 0; i < requestHeaders.size(); i++)
    {
      if (requestHeaders.get(i)[0].equalsIgnoreCase(name))
      {
        requestHeaders.remove(i);
        return;
      }
    }
  }

///////////////////////////////////////////////////////////////////
// Response
///////////////////////////////////////////////////////////////////

  public int getStatusCode()
  {
    return statusCode;
  }

  public String getStatusMessage()
  {
    return statusMessage;
  }

  /**
   * The first response header of that name, ignoring case, or null.
   */
  public String getResponseHeader(String name)
  {
    return find(responseHeaders, name);
  }

  /**
   * The response header as a number, or -1 when it is absent.
   */
  public int getResponseHeaderInt(String name)
  {
    String value = getResponseHeader(name);
    // A value that is not a number throws NumberFormatException.
    return value == null ? -1 : Integer.parseInt(value);
  }

  /**
   * The response body.
   */
  public InputStream getInputStream()
  {
    return responseBody;
  }

  /**
   * Read the whole response body.
   */
  public byte[] readContent()
    throws IOException
  {
    if (responseBody == null) return new byte[0];
    byte[] content = responseBody.readAllBytes();
    // Null marks the body as consumed. newRequest then skips draining it, and later calls return
    // an empty array.
    responseBody = null;
    return content;
  }

  public void checkOk()
    throws IOException
  {
    checkStatus(200);
  }

  /**
   * Throw an IOException {@code <code>: <reason phrase>} unless the status is the one expected.
   */
  public void checkStatus(int expected)
    throws IOException
  {
    if (statusCode != expected)
      throw new IOException(statusCode + ": " + Http.getReasonPhrase(statusCode));
  }

  public void close()
  {
    try
    {
      // Closing the socket ends both streams; no further request can go on this connection.
      if (s != null) s.close();
    }
    catch (IOException ignore)
    {
    }
  }

///////////////////////////////////////////////////////////////////
// Output
///////////////////////////////////////////////////////////////////

  /**
   * Print a progress character, breaking the line after every {@link #CHARS_PER_LINE}.
   */
  public static synchronized void printHelper(char c)
  {
    System.out.print(c);
    // The count is static, so it runs across all connections and breaks the line every 64
    // characters.
    if (++charsPrinted % CHARS_PER_LINE == 0) System.out.println();
    System.out.flush();
  }

///////////////////////////////////////////////////////////////////
// Support
///////////////////////////////////////////////////////////////////

  private static String find(List<String[]> headers, String name)
  {
    for (String[] header : headers)
      if (header[0].equalsIgnoreCase(name)) return header[1];
    return null;
  }

  /** A body of known length, or up to the end of the stream when the length is -1. */
  private static class LimitedInputStream
    extends FilterInputStream
  {
    LimitedInputStream(InputStream in, long remaining)
    {
      super(in);
      this.remaining = remaining;
    }

    @Override
    public int read()
      throws IOException
    {
      byte[] one = new byte[1];
      // A single-byte read goes through the block read so that remaining stays correct.
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len)
      throws IOException
    {
      // remaining 0 means the body is done; -1 means read until the server closes.
      if (remaining == 0) return -1;
      int n = in.read(b, off, remaining < 0 ? len : (int)Math.min(len, remaining));
      // A declared length not reached before end of stream is an error, not a short body.
      if (n < 0 && remaining > 0) throw new EOFException("Response body cut short");
      if (n > 0 && remaining > 0) remaining -= n;
      return n;
    }

    @Override
    public void close()
    {
      // the socket stays open for the next request
    }

    long remaining;
  }

  /** A body in chunked transfer coding. */
  private class ChunkedInputStream
    extends LimitedInputStream
  {
    ChunkedInputStream(InputStream in)
    {
      // Starts at 0, so the first read fetches the first chunk size.
      super(in, 0);
    }

    @Override
    public int read(byte[] b, int off, int len)
      throws IOException
    {
      if (remaining == 0 && !done)
      {
        // Every chunk after the first ends with a CRLF, which is consumed before the next size
        // line.
        if (started) readLine();
        started = true;
        String size = readLine();
        int semi = size.indexOf(';');
        // Chunk extensions after ';' are ignored. For example, "1a;x=y" gives 26 bytes.
        remaining = Long.parseLong((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
        if (remaining == 0)
        {
          done = true;
          // The last chunk is followed by optional trailers and a blank line. All are read, so the
          // next response starts at its status line.
          while (!readLine().isEmpty()) { }
        }
      }
      return done ? -1 : super.read(b, off, len);
    }

    boolean started;
    boolean done;
  }

///////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////

  /** Each request line is printed while this is true. */
  public static volatile boolean echoRequest = true;
  public static int charsPrinted;
  private static final int CHARS_PER_LINE = 64;

  protected String host;
  protected int port;
  protected String startUri;
  protected String hostHeader;
  protected Socket s;
  protected InputStream in;
  protected OutputStream out;
  protected PrintWriter pw;
  /**
   * The read timeout used by connect(long, InputStream); set it before connecting.
   */
  protected int timeout;
  /**
   * Only read when the socket is opened; changing it later leaves an open socket as it is.
   */
  protected boolean simulateSlowRequestTraffic;

  private String method = "GET";
  private final List<String[]> requestHeaders = new ArrayList<>();
  private final List<String[]> responseHeaders = new ArrayList<>();
  /**
   * Stays -1 until a response has been read.
   */
  private int statusCode = -1;
  private String statusMessage;
  private InputStream responseBody;
}
