/*
 * Sends "user:password" in Base64 as the Authorization header. The header doesn't depend on the
 * challenge, so it can be sent before any 401 and reused on later requests. The challenge form
 * only records the realm, for reporting, and then builds the same header.
 */
package com.tridium.npsdk.test.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * HTTP Basic authentication (RFC 7617).
 */
public class BasicDaemonAuthenticator
  extends DaemonAuthenticator
{
  @Override
  public boolean setAuthorization(HttpConnection conn, String sessionHost)
  {
    if (!hasCredentials())
    {
      failureMessage = "No credentials for basic authentication";
      return false;
    }
    // For example, user "user" and password "pw" give "user:pw", sent as "Basic dXNlcjpwdw==".
    String credentials = username + ":" + password;
    conn.setRequestHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    authorizationSet = true;
    return true;
  }

  @Override
  public boolean setAuthorization(HttpConnection conn, String sessionHost, Properties sessionDataAndHeaderValues)
  {
    // The realm is kept only for getAuthenticationRealmName; Basic credentials never include it.
    realm = unquote(sessionDataAndHeaderValues.getProperty("realm", ""));
    return setAuthorization(conn, sessionHost);
  }

  @Override
  public boolean finalAuthorizationSet() { return authorizationSet; }

  @Override
  public boolean canReuseAuthorizationHeader() { return true; }

  @Override
  public String getAuthenticationFailureMessage() { return failureMessage; }

  @Override
  public String getAuthenticationRealmName() { return realm; }

  private boolean authorizationSet;
  private String failureMessage;
  private String realm;
}
