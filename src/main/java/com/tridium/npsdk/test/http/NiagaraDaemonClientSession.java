package com.tridium.npsdk.test.http;

import com.tridium.npsdk.test.http.message.DaemonMessage;
import com.tridium.npsdk.test.http.message.GetDaemonOutputMessage;
import com.tridium.npsdk.test.http.message.InitializeSharedSecretKeyMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.baja.nre.security.SharedSecretKey;
import javax.baja.xml.XParser;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * An authenticated session with the platform daemon: it logs in when the daemon answers 401,
 * keeps the session cookie and CSRF token, and sends the tests' requests and messages.
 */
public class NiagaraDaemonClientSession
{
  public NiagaraDaemonClientSession(String host, int port, String user, String password,
                                    String systemPassphrase, boolean secure)
  {
    this.host = host;
    this.port = port;
    this.user = user;
    this.password = password;
    this.systemPassphrase = systemPassphrase;
    this.secure = secure;
  }

///////////////////////////////////////////////////////////////////
// Requests
///////////////////////////////////////////////////////////////////

  public void setMethod(String method)
  {
    this.method = method;
  }

  public void setURI(String uri)
  {
    this.uri = uri;
  }

  public void setUserAgent(String userAgent)
  {
    this.userAgent = userAgent;
  }

  public String getSystemPassphrase()
  {
    return systemPassphrase;
  }

  /**
   * Send the request set by setMethod and setURI, logging in when the daemon asks to, and return
   * the connection holding its response.
   */
  public HttpConnection connect()
    throws IOException
  {
    return connect(method, uri, null, 0, userAgent);
  }

  private synchronized HttpConnection connect(String method, String uri, byte[] body, int timeout, String agent)
    throws IOException
  {
    // A session has one open connection. A new request closes the previous one, even if its body
    // is unread.
    if (lastConnection != null) lastConnection.close();
    // The URI becomes the connection's start URI, which login repeats and the digest covers.
    HttpConnection conn = secure ? new HttpsConnection(host, port, uri) : new HttpConnection(host, port, uri);
    lastConnection = conn;
    conn.setRequestMethod(method);
    if (agent != null) conn.setRequestHeader("User-Agent", agent);
    if (body != null) conn.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
    // A session cookie takes the place of authorization. Without one, a reusable header (Basic, or
    // Digest once it has a nonce) is sent up front to avoid a 401.
    if (sessionId != null) conn.setRequestHeader("Cookie", SESSION_COOKIE + "=" + sessionId);
    else if (auth != null && auth.canReuseAuthorizationHeader()) auth.setAuthorization(conn, host);
    // Read by connect(long, InputStream), which has no timeout parameter.
    conn.timeout = timeout;
    int rc = body == null ? conn.connect(timeout) : conn.connect(body.length, new ByteArrayInputStream(body));
    // login repeats the request on the same socket, and its status replaces rc.
    if (rc == 401) rc = login(conn, body);
    if (rc != 401)
    {
      // A response without the session cookie or a token keeps the current values.
      Properties cookies = DaemonAuthenticator.parseHeader(conn, "Set-Cookie");
      if (cookies != null && cookies.getProperty(SESSION_COOKIE) != null) sessionId = cookies.getProperty(SESSION_COOKIE);
      String token = conn.getResponseHeader("X-CSRF-Token");
      if (token != null) csrfToken = token;
    }
    return conn;
  }

  /**
   * Log in on a connection whose last response was 401, repeating the request with each
   * authorization step; a login the daemon refuses hands back its 401.
   */
  private int login(HttpConnection conn, byte[] body)
    throws IOException
  {
    // The rejected cookie is removed so the repeated requests do not present it again.
    conn.removeRequestHeader("Cookie");
    sessionId = null;
    csrfToken = null;
    sessionKey = null;
    // When no authenticator can be made, the 401 is the result.
    auth = DaemonAuthenticator.make(auth, host, port, conn);
    if (auth == null) return 401;
    auth.setCredentials(user, password);
    Properties props = DaemonAuthenticator.parseHeader(conn, "WWW-Authenticate");
    // Each 401 carrying a new challenge feeds the next step. The loop ends on a non-401, after a
    // final step, or on a 401 without a challenge.
    while (true)
    {
      if (!auth.setAuthorization(conn, host, props))
        throw new IOException("401: Unauthorized (" + auth.getAuthenticationFailureMessage() + ")");
      boolean finalStep = auth.finalAuthorizationSet();
      // Each step repeats the original request, body included, on the same socket.
      int rc = conn.newRequest(conn.startUri, body == null ? -1 : body.length, body == null ? null : new ByteArrayInputStream(body));
      if (rc != 401)
      {
        if (auth.supportsSecureKeyExchange())
        {
          Properties info = DaemonAuthenticator.parseHeader(conn, "Authentication-Info");
          // A missing Authentication-Info header is passed as empty Properties rather than null.
          if (!auth.setAuthorization(conn, host, info == null ? new Properties() : info))
            throw new IOException("Login failed: " + auth.getAuthenticationFailureMessage());
          // Null when key exchange is not enabled. send() watches this reference for a change.
          sessionKey = auth.keyExchangeEnabled() ? auth.extractSessionKey() : null;
        }
        return rc;
      }
      if (finalStep) return rc;
      props = DaemonAuthenticator.parseHeader(conn, "WWW-Authenticate");
      if (props == null) return rc;
    }
  }

  /**
   * The URI with the session's CSRF token appended, logging in first when there is no session.
   */
  public String appendSessionCSRFToken(String uri)
  {
    // Without a token, a GET of / logs in and records one. If that fails, the URI carries
    // csrfToken=null.
    if (csrfToken == null)
    {
      try
      {
        sendMessage("/");
      }
      catch (IOException e)
      {
        System.out.println("ERROR: cannot log in for a CSRF token (" + e.getMessage() + ")");
      }
    }
    // With token T, "/a" gives "/a?csrfToken=T" and "/a?b=1" gives "/a?b=1&csrfToken=T".
    return uri + (uri.indexOf('?') < 0 ? '?' : '&') + "csrfToken=" + csrfToken;
  }

  public void sendMessage(String uri)
    throws IOException
  {
    sendMessage(uri, 0);
  }

  /**
   * GET the URI (a leading '/' is added when missing) with the given read timeout and drain the
   * response.
   */
  public void sendMessage(String uri, int timeoutMillis)
    throws IOException
  {
    finish(connect("GET", uri.startsWith("/") ? uri : "/" + uri, null, timeoutMillis, userAgent));
  }

  public void sendMessage(DaemonMessage message)
    throws IOException
  {
    finish(send(message, userAgent));
  }

  private void finish(HttpConnection conn)
    throws IOException
  {
    // The status is taken before the body is drained and the socket closed.
    lastMessageSc = conn.getStatusCode();
    readFully(conn);
    conn.close();
  }

  /**
   * Send the message in a logged-in session: its body may be wrapped with the session key, so a
   * login on the way (which makes a new key) sends it again.
   */
  private HttpConnection send(DaemonMessage message, String agent)
    throws IOException
  {
    // Making sure of a session first means the body is built with that session's key.
    if (sessionId == null) sendMessage("/");
    byte[] key = sessionKey;
    HttpConnection conn = connect(message.getMethod(), message.getURI(), body(message), 0, agent);
    // Compared by reference. A login during the request installs a new key, so the body built with
    // the old key is rebuilt and sent once more.
    if (key != sessionKey)
      conn = connect(message.getMethod(), message.getURI(), body(message), 0, agent);
    return conn;
  }

  private byte[] body(DaemonMessage message)
    throws IOException
  {
    try
    {
      // With no session key, auth is never asked for an algorithm bundle, so auth may be null
      // here.
      String body = message.getBody(sessionKey, sessionKey == null ? null : auth.getEncryptionAlgorithmBundle());
      return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException(e);
    }
  }

  public int getLastMessageSc()
  {
    return lastMessageSc;
  }

  /**
   * Make a random 256-bit key and hand it to the daemon under the name; the key is returned even
   * when the daemon refused it (see getLastMessageSc).
   */
  public SharedSecretKey generateSharedSecretKey(String name)
    throws IOException
  {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    // The key is returned whatever status the daemon answers with; only an I/O failure throws.
    SharedSecretKey key = new SharedSecretKey(name, bytes, 256);
    Arrays.fill(bytes, (byte)0);
    sendMessage(new InitializeSharedSecretKeyMessage(key));
    return key;
  }

  /**
   * Forget the session; with endSession the daemon is asked to end it too.
   */
  public synchronized void disconnect(boolean endSession)
  {
    // Logs out only when the daemon gave a session. A failed logout is reported, and local state
    // is cleared anyway.
    if (endSession && sessionId != null)
    {
      try
      {
        sendMessage("/logout");
      }
      catch (IOException e)
      {
        System.out.println("WARNING: logout failed (" + e.getMessage() + ")");
      }
    }
    sessionId = null;
    csrfToken = null;
    sessionKey = null;
    if (lastConnection != null) lastConnection.close();
  }

  /**
   * Drain the response body.
   */
  public static void readFully(HttpConnection conn)
    throws IOException
  {
    InputStream in = conn.getInputStream();
    // A connection without a response body stream is left alone.
    if (in != null) in.readAllBytes();
  }

///////////////////////////////////////////////////////////////////
// Daemon output websocket
///////////////////////////////////////////////////////////////////

  /**
   * Ask for a token, then open the websocket of the daemon's output with it; null when the daemon
   * refuses either step.
   */
  public InputStream getWebSocketInputStream(GetDaemonOutputMessage message, int connectTimeoutMillis, int readTimeoutMillis)
  {
    WebSocketClient client = null;
    try
    {
      // Whether the token request carries the User-Agent is set by the static switch.
      HttpConnection conn = send(message, includeUserAgentInWebSocketTokenRequest ? userAgent : null);
      conn.checkOk();
      String token = XParser.make(conn.getInputStream()).parse().get("token");
      conn.close();

      // The static overrides replace the path and token for the upgrade, but the daemon's token is
      // still requested first.
      String path = manualWebSocketUpgradeRequestURI != null ? manualWebSocketUpgradeRequestURI : "/getdaemonoutput";
      token = manualWebSocketUpgradeRequestToken != null ? manualWebSocketUpgradeRequestToken : token;
      URI uri = URI.create((secure ? "wss://" : "ws://") + new InternetAddress(host, port).getAuthority() + path +
                           "?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8));

      SslContextFactory.Client ssl = new SslContextFactory.Client(true);
      ssl.setEndpointIdentificationAlgorithm(null);
      HttpClient httpClient = new HttpClient(ssl);
      // Jetty's own User-Agent is suppressed, so the upgrade carries one only through the header
      // set on the request.
      httpClient.setUserAgentField(null);
      client = new WebSocketClient(httpClient);
      // The websocket client manages the HttpClient, so stopping the client stops it too.
      client.addManaged(httpClient);
      client.setConnectTimeout(connectTimeoutMillis);
      client.start();

      ClientUpgradeRequest request = new ClientUpgradeRequest();
      // The upgrade carries the same session cookie as the token request.
      if (sessionId != null) request.setCookies(List.of(new HttpCookie(SESSION_COOKIE, sessionId)));
      if (includeUserAgentInWebSocketUpgradeRequest && userAgent != null) request.setHeader("User-Agent", userAgent);
      WebSocketInputStream stream = new WebSocketInputStream(client, readTimeoutMillis);
      // Waits at most connectTimeoutMillis for the upgrade. A timeout or refusal falls into the
      // catch and returns null.
      client.connect(stream, uri, request).get(connectTimeoutMillis, TimeUnit.MILLISECONDS);
      return stream;
    }
    catch (Exception e)
    {
      if (!expectWebSocketError) System.out.println("ERROR: daemon output websocket refused (" + e + ")");
      // Any failure after the client was made stops it, so its threads do not linger.
      if (client != null) stop(client);
      return null;
    }
  }

  private static void stop(WebSocketClient client)
  {
    try
    {
      client.stop();
    }
    catch (Exception ignore)
    {
    }
  }

  /**
   * The text the daemon sends over the websocket, as a stream: a read waits at most the read
   * timeout, and the stream ends when either side closes the socket.
   */
  private static class WebSocketInputStream
    extends InputStream
    implements WebSocketListener
  {
    WebSocketInputStream(WebSocketClient client, int readTimeoutMillis)
    {
      this.client = client;
      this.readTimeoutMillis = readTimeoutMillis;
    }

    @Override
    public int read()
      throws IOException
    {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len)
      throws IOException
    {
      // A len of 0 returns 0 without waiting, as InputStream requires.
      if (len == 0) return 0;
      // Empty text frames give zero-length arrays, and the loop skips them. Only END, checked by
      // identity, ends the stream.
      while (current == null || pos == current.length)
      {
        if (current == END) return -1;
        try
        {
          current = frames.poll(readTimeoutMillis, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
          throw new InterruptedIOException();
        }
        pos = 0;
        // No frame within the read timeout throws. poll with 0 does not wait at all.
        if (current == null) throw new SocketTimeoutException("No daemon output within " + readTimeoutMillis + " ms");
      }
      // A frame larger than len is handed out over several reads.
      int n = Math.min(len, current.length - pos);
      System.arraycopy(current, pos, b, off, n);
      pos += n;
      return n;
    }

    @Override
    public void close()
    {
      // END is queued first, so a reader blocked in poll returns -1 at once.
      frames.add(END);
      Session s = session;
      if (s != null) s.close();
      // Stopping runs on its own thread, so close() does not wait for Jetty's shutdown.
      new Thread(() -> stop(client)).start();
    }

    @Override
    public void onWebSocketConnect(Session session) { this.session = session; }

    /**
     * Jetty's threads call these listeners; the queue hands frames over to the reading thread.
     */
    @Override
    public void onWebSocketText(String message) { frames.add(message.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Only the given range of payload is copied out.
     */
    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) { frames.add(Arrays.copyOfRange(payload, offset, offset + len)); }

    /**
     * Close and error both end the stream, but frames already queued are read first.
     */
    @Override
    public void onWebSocketClose(int statusCode, String reason) { frames.add(END); }

    @Override
    public void onWebSocketError(Throwable cause) { frames.add(END); }

    /**
     * A marker compared by identity, never by content.
     */
    private static final byte[] END = new byte[0];

    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private final WebSocketClient client;
    private final int readTimeoutMillis;
    private volatile Session session;
    private byte[] current;
    private int pos;
  }

///////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////

  /** Send the User-Agent with the websocket token request. */
  public static volatile boolean includeUserAgentInWebSocketTokenRequest = true;
  /** Send the User-Agent with the websocket upgrade request. */
  public static volatile boolean includeUserAgentInWebSocketUpgradeRequest = true;
  /** A refused websocket is expected, and not reported as an error. */
  public static volatile boolean expectWebSocketError = false;
  /** The token to upgrade with in place of the daemon's, or null. */
  public static volatile String manualWebSocketUpgradeRequestToken = null;
  /** The path to upgrade on in place of the daemon output's, or null. */
  public static volatile String manualWebSocketUpgradeRequestURI = null;

  private static final String SESSION_COOKIE = "niagarad_session";

  private final String host;
  private final int port;
  private final String user;
  private final String password;
  private final String systemPassphrase;
  private final boolean secure;

  private String method = "GET";
  private String uri = "/";
  private String userAgent = "npsdk-test";
  private DaemonAuthenticator auth;
  private String sessionId;
  private String csrfToken;
  /**
   * Stays null until a login enables key exchange. Cleared on every new login and on disconnect.
   */
  private byte[] sessionKey;
  private HttpConnection lastConnection;
  /**
   * Stays -1 until a message has completed.
   */
  private int lastMessageSc = -1;
}
