package com.tridium.npsdk.test.http;

import com.tridium.nre.security.EncryptionAlgorithmBundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.baja.nre.util.TextUtil;

/**
 * Niagara daemon HTTP[S] Authenticator.
 */
public abstract class DaemonAuthenticator
{
  ///////////////////////////////////////////////////////////////////
// Factory
///////////////////////////////////////////////////////////////////

  /**
   * Constructor (of sorts) with HttpConnection. Note that the given
   * HttpConnection should have already made at least one unauthenticated request,
   * triggering a 401 response.
   */
  public static DaemonAuthenticator make(String host, int port, HttpConnection conn)
  {
    return make(null, host, port, conn);
  }

  /**
   * As above, but will return the DaemonAuthenticator that is passed in unmodified
   * if it is still acceptable for the given host:port.
   */
  public static DaemonAuthenticator make(DaemonAuthenticator auth,
                                         String host, int port, HttpConnection conn)
  {
    // Get the first WWW-Authenticate header (only handle one at the moment.)
    Properties wwwAuth = parseHeader(conn, "WWW-Authenticate");

    // if there is no WWW-Authenticate header, return null.
    if (wwwAuth == null)
    {
      return null;
    }

    // A digest authenticator is reused only for the same host and port. A basic one is always
    // reused, and a SCRAM one is reused but reset. Any other scheme throws.
    DaemonAuthenticator result = auth;
    // The scheme is the first token without '=', stored under "0"; for Digest realm="x" it is
    // "Digest".
    String authScheme = wwwAuth.getProperty("0");

    if ("digest".equalsIgnoreCase(authScheme))
    {
      // Create a new digest authenticator if the original
      // authenticator isn't compatible.
      if (!(result instanceof DigestDaemonAuthenticator))
      {
        result = new DigestDaemonAuthenticator(host, port);
      }
      else
      {
        DigestDaemonAuthenticator da = (DigestDaemonAuthenticator)result;

        if (!da.getHost().equals(host) || da.getPort() != port)
        {
          // Can't reuse this authenticator.
          result = new DigestDaemonAuthenticator(host, port);
        }
      }
    }
    else if ("basic".equalsIgnoreCase(authScheme))
    {
      // Create a new basic auth authenticator if the original
      // authenticator isn't compatible.
      if (!(result instanceof BasicDaemonAuthenticator))
      {
        result = new BasicDaemonAuthenticator();
      }
    }
    else if ("scram-sha512".equalsIgnoreCase(authScheme) ||
             "scram-glibc-sha256".equalsIgnoreCase(authScheme) ||
             "scram-glibc-sha512".equalsIgnoreCase(authScheme) ||
             "scram-bcrypt".equalsIgnoreCase(authScheme))
    {
      if (!(result instanceof ScramDaemonAuthenticator))
      {
        // reset() also runs on a reused instance, so each challenge starts a new exchange.
        result = new ScramDaemonAuthenticator(authScheme);
      }
      ((ScramDaemonAuthenticator)result).reset();
    }
    else
    {
      throw new IllegalArgumentException("Unsupported auth scheme: " + authScheme);
    }

    return result;
  }

///////////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////////

  /**
   * Set the Authorization header on the given connection.
   */
  public abstract boolean setAuthorization(HttpConnection conn, String sessionHost)
    throws IOException;

  /**
   * Set the Authorization header based on contents of the WWW-Authenticate
   * header, username, and password.
   * <p>If this returns false, {@link #getAuthenticationFailureMessage} can be called
   * to determine what happened.
   */
  public abstract boolean setAuthorization(HttpConnection conn, String sessionHost,
                                           Properties sessionDataAndHeaderValues)
    throws IOException;

  /**
   * Was the last result of {@link #setAuthorization} the one that should be used?
   * If this is true, then {@link #getAuthenticationFailureMessage} need not be
   * called.
   */
  public abstract boolean finalAuthorizationSet();

  /**
   * If this returns true, then the next authorization attempt with this
   * DaemonAuthenticator can be done without needing to request a
   * new WWW-Authenticate header from the server.
   */
  public abstract boolean canReuseAuthorizationHeader();

  /**
   * If {@link #finalAuthorizationSet} returns false, return the authentication failure message,
   * or null if there is none.
   */
  public abstract String getAuthenticationFailureMessage();

  /**
   * An empty password counts as a credential; a null or empty username does not.
   */
  public boolean hasCredentials() { return (password != null && username != null && !username.isEmpty()); }

  public abstract String getAuthenticationRealmName();

  public void setCredentials(String username, String password)
  {
    this.username = username;
    this.password = password;
  }

  ///////////////////////////////////////////////////////////////////
// Common Utilities
///////////////////////////////////////////////////////////////////

  protected static String hexMD5(String in)
  {
    // Returns the lowercase hex of the MD5 digest of the UTF-8 bytes. On any exception the error
    // is printed and the possibly empty partial string is returned.
    StringBuilder result = new StringBuilder();

    try
    {
      // get MD5 digest instance for MD5 implementation
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      // calculate bytes from the input
      byte[] bytesToHash = md5.digest(in.getBytes(StandardCharsets.UTF_8));

      // bytesToHash array contains hashed bytes. Convert it to hex
      for (byte bLoop : bytesToHash)
      {
        result.append(TextUtil.toLowerCase(TextUtil.byteToHexString(bLoop)));
      }
    }
    catch (Exception e)
    {
      System.out.println("Error creating digest");
      e.printStackTrace();
    }
    return result.toString();
  }

  protected static String quote(String in)
  {
    // Only a leading quote is checked. For example, "abc comes back unchanged, abc becomes "abc",
    // and an empty string becomes "".
    if (in.isEmpty()) return "\"\"";
    if (in.charAt(0) == '"') return in;
    return '"' + in + '"';
  }

  protected static String unquote(String in)
  {
    // Strips at most one quote from each end, independently; a lone " becomes empty.
    if (in.isEmpty()) return in;
    StringBuilder result = new StringBuilder(in);
    if (result.charAt(0) == '"') result.deleteCharAt(0);
    if (result.length() > 0 && result.charAt(result.length()-1) == '"')
      result.deleteCharAt(result.length()-1);
    return result.toString();
  }

  public static Properties parseHeader(HttpConnection conn, String headerName)
  {
    String authHeader = conn.getResponseHeader(headerName);

    // Null means the header is absent, which make turns into a null authenticator.
    if (authHeader == null) return null;

    // Only Set-Cookie gets the cookie splitting rules.
    return parseHeader(authHeader, "Set-Cookie".equalsIgnoreCase(headerName));
  }

  public static Properties parseHeader(String header, boolean cookies)
  {
    Properties fields = new Properties();
    int namelessCount = 0;
    String delimiters = " ";
    // A cookie header with no spaces is also split on ';', so a=1;b=2 gives a=1 and b=2.
    if (cookies && !header.contains(" "))
    {
      delimiters = " ;";
    }
    StringTokenizer tok = new StringTokenizer(header, delimiters);
    while (tok.hasMoreTokens())
    {
      String parseMe = tok.nextToken();
      // One trailing ',' (or ';' for cookies) is stripped, so realm="x", stores "x" with its
      // quotes kept.
      if (!parseMe.isEmpty() && parseMe.charAt(parseMe.length() - 1) == ',')
      {
        parseMe = parseMe.substring(0, parseMe.length() - 1);
      }
      else if (cookies && !parseMe.isEmpty() && (parseMe.charAt(parseMe.length() - 1) == ';'))
      {
        parseMe = parseMe.substring(0, parseMe.length() - 1);
      }

      // now split on the equals sign, if any.
      int eqsign = parseMe.indexOf('=');
      if (eqsign < 0)
      {
        // Tokens without '=' get consecutive keys "0", "1" and so on, in order of appearance. A
        // named field seen twice keeps its last value.
        fields.setProperty(String.valueOf(namelessCount++), parseMe);
        continue;
      }

      // Base64 values can end in an equals sign. If we think this is Base64
      // then treat it as "nameless", default to parsing it with an equals sign
      boolean isBase64 = false;
      // Only a token whose first '=' is also its last character is tried as Base64; a token ending
      // in "==" is split into a name and value.
      if (eqsign == parseMe.length() - 1)
      {
        try
        {
          Base64.getDecoder().decode(parseMe);
          isBase64 = true;
        }
        catch (IllegalArgumentException ignore)
        {
        }
      }
      if (isBase64)
      {
        fields.setProperty(String.valueOf(namelessCount++), parseMe);
        continue;
      }
      fields.setProperty(parseMe.substring(0, eqsign),
        parseMe.substring(eqsign + 1));
    }
    return fields;
  }

  /**
   * By default there is no key exchange and no session key; subclasses that support them override
   * these four methods.
   */
  public boolean supportsSecureKeyExchange()
  {
    return false;
  }

  public boolean keyExchangeEnabled()
  {
    return false;
  }

  protected byte[] extractSessionKey()
  {
    return null;
  }

  protected EncryptionAlgorithmBundle getEncryptionAlgorithmBundle() { return null; }

///////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////

  protected String username;
  protected String password;
}
