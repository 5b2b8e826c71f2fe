// Part of the stand-in platform daemon: its logins (Basic, Digest and the SCRAM schemes of the
// kit's client, src/main/java/com/tridium/npsdk/test/http) and its sessions. A request without a
// live session cookie logs in or gets 401.
package standbox.daemon;

import com.tridium.npsdk.test.http.DaemonAuthenticator;
import com.tridium.npsdk.test.http.DigestDaemonAuthenticator;
import com.tridium.npsdk.test.http.ScramDaemonAuthenticator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mindrot.jbcrypt.BCrypt;

class DaemonLogin
  implements Filter
{
  DaemonLogin(StandboxDaemon daemon, String user, String password, String authType)
    throws GeneralSecurityException
  {
    this.daemon = daemon;
    setCredentials(authType, user, password);
  }

  /**
   * Take a new authentication type and credentials; SCRAM's salted password is made once here.
   */
  synchronized void setCredentials(String authType, String user, String password)
    throws GeneralSecurityException
  {
    this.authType = authType;
    this.scheme = authType.substring(0, authType.indexOf('/'));
    this.user = user;
    this.password = password;
    if (scheme.equals("scram-bcrypt"))
    {
      iterations = 8;
      salt = BCrypt.gensalt(iterations).substring(7).getBytes(StandardCharsets.UTF_8);
    }
    else if (scheme.startsWith("scram-glibc"))
    {
      iterations = 5000;
      salt = StandboxDaemon.randomHex(8).getBytes(StandardCharsets.UTF_8);
    }
    else
    {
      iterations = 4096;
      salt = StandboxDaemon.randomHex(16).getBytes(StandardCharsets.UTF_8);
    }
    salted = scheme.startsWith("scram-") ? ScramDaemonAuthenticator.saltedPassword(scheme, password, salt, iterations) : null;
    sessions.clear();
  }

  String getAuthType() { return authType; }

  String getUser() { return user; }

  /** Whether the daemon still has the credentials it starts with when given none. */
  boolean hasFactoryCredentials()
  {
    return "tridium".equals(user) && "niagara".equals(password);
  }

  DaemonSession session(HttpServletRequest request)
  {
    return (DaemonSession)request.getAttribute(DaemonSession.class.getName());
  }

  void logout(HttpServletRequest request)
  {
    sessions.values().remove(session(request));
  }

///////////////////////////////////////////////////////////////////
// Filter
///////////////////////////////////////////////////////////////////

  @Override
  public void init(FilterConfig config) { }

  @Override
  public void destroy() { }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
    throws IOException, ServletException
  {
    HttpServletRequest request = (HttpServletRequest)req;
    HttpServletResponse response = (HttpServletResponse)res;
    String uri = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
    DaemonSession session = null;
    for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies())
      if (COOKIE.equals(cookie.getName())) session = sessions.get(cookie.getValue());
    try
    {
      if (session == null) session = login(request, response, uri);
    }
    catch (GeneralSecurityException | RuntimeException e)
    {
      session = null;
      challenge(response, e.getMessage());
    }
    if (session != null)
    {
      request.setAttribute(DaemonSession.class.getName(), session);
      chain.doFilter(request, response);
    }
    daemon.print(request.getMethod() + " " + uri + " -> " + response.getStatus());
  }

  /**
   * Check the request's Authorization; a completed login makes a session, otherwise the response
   * is the next challenge and the result null.
   */
  private synchronized DaemonSession login(HttpServletRequest request, HttpServletResponse response, String uri)
    throws GeneralSecurityException, IOException
  {
    String authorization = request.getHeader("Authorization");
    if (authorization == null || !authorization.regionMatches(true, 0, scheme + " ", 0, scheme.length() + 1))
      return challenge(response, "Authentication required");
    Properties props = DaemonAuthenticator.parseHeader(authorization, false);
    boolean ok;
    if (scheme.equals("basic"))
    {
      String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
      ok = credentials.equals(user + ":" + password);
    }
    else if (scheme.equals("digest"))
    {
      String nonce = unquote(props.getProperty("nonce", ""));
      String expected = DigestDaemonAuthenticator.response(user, REALM, password, request.getMethod(),
        unquote(props.getProperty("uri", "")), nonce, props.getProperty("nc", ""), unquote(props.getProperty("cnonce", "")),
        props.getProperty("qop", ""));
      ok = nonces.contains(nonce) && user.equals(unquote(props.getProperty("username", ""))) &&
           expected.equals(unquote(props.getProperty("response", ""))) && uri.equals(unquote(props.getProperty("uri", "")));
    }
    else
    {
      String sid = props.getProperty("sid");
      String message = new String(Base64.getDecoder().decode(props.getProperty("data", "")), StandardCharsets.UTF_8);
      if (sid == null)
      {
        String clientFirstBare = message.substring(message.indexOf(",,") + 2);
        String serverFirst = "r=" + ScramDaemonAuthenticator.attribute(clientFirstBare, "r") + StandboxDaemon.randomHex(12) +
          ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + iterations;
        sid = StandboxDaemon.randomHex(8);
        scramExchanges.put(sid, new String[] { clientFirstBare, serverFirst });
        response.setHeader("WWW-Authenticate", scheme + " sid=" + sid + ", data=" + b64(serverFirst));
        return error(response, 401, "Continue authentication");
      }
      String[] exchange = scramExchanges.remove(sid);
      if (exchange == null) return challenge(response, "Unknown exchange");
      String clientFinalNoProof = message.substring(0, message.lastIndexOf(",p="));
      byte[][] keys = ScramDaemonAuthenticator.proofSignatureAndSessionKey(scheme, salted,
        exchange[0] + "," + exchange[1] + "," + clientFinalNoProof);
      ok = user.equals(ScramDaemonAuthenticator.attribute(exchange[0], "n")) &&
           ScramDaemonAuthenticator.attribute(clientFinalNoProof, "r").equals(ScramDaemonAuthenticator.attribute(exchange[1], "r")) &&
           MessageDigest.isEqual(keys[0], Base64.getDecoder().decode(ScramDaemonAuthenticator.attribute(message, "p")));
      if (ok)
      {
        response.setHeader("Authentication-Info", "sid=" + sid + ", data=" + b64("v=" + Base64.getEncoder().encodeToString(keys[1])));
        return newSession(response, keys[2]);
      }
    }
    return ok ? newSession(response, null) : challenge(response, "Invalid credentials");
  }

  private DaemonSession newSession(HttpServletResponse response, byte[] sessionKey)
  {
    String id = StandboxDaemon.randomHex(16);
    DaemonSession session = new DaemonSession(StandboxDaemon.randomHex(16), sessionKey);
    sessions.put(id, session);
    response.setHeader("Set-Cookie", COOKIE + "=" + id + "; Path=/");
    response.setHeader("X-CSRF-Token", session.csrfToken);
    return session;
  }

  private DaemonSession challenge(HttpServletResponse response, String message)
    throws IOException
  {
    if (scheme.equals("digest"))
    {
      String nonce = StandboxDaemon.randomHex(16);
      nonces.add(nonce);
      response.setHeader("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5");
    }
    else
    {
      response.setHeader("WWW-Authenticate", (scheme.equals("basic") ? "Basic" : scheme) + " realm=" + REALM);
    }
    return error(response, 401, message);
  }

  private static DaemonSession error(HttpServletResponse response, int code, String message)
    throws IOException
  {
    DaemonServlet.error(response, code, message);
    return null;
  }

  private static String unquote(String s)
  {
    return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
  }

  private static String b64(String s)
  {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

///////////////////////////////////////////////////////////////////
// Session
///////////////////////////////////////////////////////////////////

  /** One logged-in client: its CSRF token, SCRAM session key, shared keys and websocket token. */
  static class DaemonSession
  {
    DaemonSession(String csrfToken, byte[] sessionKey)
    {
      this.csrfToken = csrfToken;
      this.sessionKey = sessionKey;
    }

    /** Keep the key, dropping the oldest beyond 32. */
    synchronized void putSharedKey(String name, byte[] key)
    {
      sharedKeys.remove(name);
      sharedKeys.put(name, key);
      if (sharedKeys.size() > MAX_SHARED_KEYS) sharedKeys.remove(sharedKeys.keySet().iterator().next());
    }

    synchronized byte[] getSharedKey(String name)
    {
      return sharedKeys.get(name);
    }

    final String csrfToken;
    final byte[] sessionKey;
    private final Map<String, byte[]> sharedKeys = new LinkedHashMap<>();
    /** The newest websocket token, with the options it was asked with: {token, follow, updatesOnly}. */
    volatile String[] outputToken;
  }

  static final String COOKIE = "niagarad_session";
  private static final String REALM = "niagarad";
  private static final int MAX_SHARED_KEYS = 32;

  private final StandboxDaemon daemon;
  private final Map<String, DaemonSession> sessions = new ConcurrentHashMap<>();
  private final Map<String, String[]> scramExchanges = new ConcurrentHashMap<>();
  private final Set<String> nonces = ConcurrentHashMap.newKeySet();
  private String authType;
  private String scheme;
  private String user;
  private String password;
  private byte[] salt;
  private int iterations;
  private byte[] salted;
}
