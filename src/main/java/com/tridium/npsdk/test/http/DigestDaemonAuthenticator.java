/*
 * Builds Digest Authorization headers from the realm and nonce of the last challenge. The
 * challenge form stores them and resets the nonce count. Each later call to the two-argument form
 * reuses that nonce with the next count and a fresh client nonce, and the digest itself comes from
 * the static response method. Both forms are synchronized because the nonce and its count are
 * shared between requests.
 */
package com.tridium.npsdk.test.http;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Properties;

/**
 * HTTP Digest authentication (RFC 7616 with MD5 and qop=auth). The server's nonce is reused for
 * later requests, with an increasing nonce count.
 */
public class DigestDaemonAuthenticator
  extends DaemonAuthenticator
{
  public DigestDaemonAuthenticator(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  public String getHost() { return host; }

  public int getPort() { return port; }

  @Override
  public synchronized boolean setAuthorization(HttpConnection conn, String sessionHost)
  {
    // Before any challenge there is no nonce and no digest can be made, so sending a header first
    // fails here.
    if (!hasCredentials() || nonce == null)
    {
      failureMessage = nonce == null ? "No digest nonce from the server" : "No credentials for digest authentication";
      return false;
    }
    // The count is eight hex digits: the first request after a challenge sends 00000001, the next
    // sends 00000002.
    String nc = String.format("%08x", ++nonceCount);
    byte[] random = new byte[8];
    new SecureRandom().nextBytes(random);
    // Eight random bytes give a new 16-character client nonce for each request.
    String cnonce = HexFormat.of().formatHex(random);
    // The digest must cover the request target, which HttpConnection sends as startUri on both
    // connect and a login retry.
    String uri = conn.startUri;
    String response = response(username, realm, password, conn.getRequestMethod(), uri, nonce, nc, cnonce, QOP);
    conn.setRequestHeader("Authorization", "Digest username=" + quote(username) + ", realm=" + quote(realm) +
      ", nonce=" + quote(nonce) + ", uri=" + quote(uri) + ", qop=" + QOP + ", nc=" + nc + ", cnonce=" + quote(cnonce) +
      ", response=" + quote(response) + ", algorithm=MD5");
    return true;
  }

  @Override
  public synchronized boolean setAuthorization(HttpConnection conn, String sessionHost, Properties sessionDataAndHeaderValues)
  {
    realm = unquote(sessionDataAndHeaderValues.getProperty("realm", ""));
    String newNonce = sessionDataAndHeaderValues.getProperty("nonce");
    // A challenge with no nonce leaves nonce null, so the call below fails with the no-nonce
    // message.
    nonce = newNonce == null ? null : unquote(newNonce);
    // A new nonce starts its count again, so the next header carries nc=00000001.
    nonceCount = 0;
    return setAuthorization(conn, sessionHost);
  }

  /**
   * The request digest of RFC 7616 (MD5, qop=auth).
   */
  public static String response(String user, String realm, String password, String method, String uri,
                                String nonce, String nc, String cnonce, String qop)
  {
    String ha1 = hexMD5(user + ":" + realm + ":" + password);
    String ha2 = hexMD5(method + ":" + uri);
    return hexMD5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
  }

  /**
   * Once a nonce is held, a 401 to the next attempt ends the login rather than waiting for another
   * step.
   */
  @Override
  public boolean finalAuthorizationSet() { return nonce != null; }

  @Override
  public boolean canReuseAuthorizationHeader() { return nonce != null; }

  @Override
  public String getAuthenticationFailureMessage() { return failureMessage; }

  @Override
  public String getAuthenticationRealmName() { return realm; }

  private static final String QOP = "auth";

  private final String host;
  private final int port;
  private String realm;
  private String nonce;
  private int nonceCount;
  private String failureMessage;
}
