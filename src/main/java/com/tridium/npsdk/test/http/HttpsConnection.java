/*
 * Opens HTTPS connections for the HttpConnection request logic by taking its sockets from a
 * SocketFactory. Unless a factory is passed in, each instance gets a new
 * CryptoCoreClientSocketFactory from getDefaultSocketFactory. On first use, that method prepares a
 * key ring under the niagara.user.home directory and caches the security info provider in a static
 * field. Both connect overloads work out the Host header value, open the socket, wrap its streams
 * and then hand off to newRequest. The nested verifier and trust manager accept any host name and
 * any certificate chain.
 */
package com.tridium.npsdk.test.http;

import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.KeyRingFactory;
import com.tridium.nre.security.SecurityInitializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS variant of <code>HttpConnection</code>. By default it uses a
 * {@link CryptoCoreClientSocketFactory}, which trusts the server's
 * supplied certificate.
 */
public class HttpsConnection
  extends HttpConnection
{

  /**
   * Create a connection with specified domain and startUri, using the
   * socketFactory given. This will allow a custom socket factory, e.g.
   * to support a different SSL protocol than the default one.
   */
  public HttpsConnection(String host, int port, String startUri,
                         SocketFactory socketFactory)
  {
    super(host, port, startUri);
    initSocketFactory(socketFactory);
  }

  public HttpsConnection(String host, int port, String startUri)
  {
    super(host, port, startUri);
    initSocketFactory(null);
  }

  private HttpsConnection(String host, int port)
  {
    super(host, port);
    initSocketFactory(null);
  }

  /**
   * A constructor cannot throw the checked IOException from getDefaultSocketFactory, so it is
   * rethrown unchecked; a factory supplied by the caller is kept as given.
   */
  private void initSocketFactory(SocketFactory socketFactory)
  {
    try
    {
      if (socketFactory == null)
      {
        socketFactory = getDefaultSocketFactory();
      }
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }

    this.socketFactory = socketFactory;
  }

  /**
   * Post raw character data to the URL and return the response code.
   * Specify the request content type (usually text/???) or null to
   * skip that field.
   */
  public static int post(String host, int port, String uri,
                         String contentType, byte[] buf)
    throws IOException
  {
    HttpConnection conn = new HttpsConnection(host, port, uri);
    conn.setRequestMethod("POST");
    if (contentType != null)
      conn.setRequestHeader("content-type", contentType);
    // Removes every existing content-length header, so that only the one set next, equal to
    // buf.length, is sent.
    while(conn.getRequestHeader("content-length") != null)
    {
      conn.removeRequestHeader("content-length");
    }
    conn.setRequestHeader("content-length", buf.length);
    // After the status code is obtained the body is read and discarded; errors while reading it
    // are ignored and rc is still returned.
    int rc = conn.connect(buf.length, new ByteArrayInputStream(buf));
    try
    {
      // drain the content
      conn.readContent();
    }
    catch(Exception ignore) {}
    return rc;
  }

  // Javadoc from superclass method
  @Override
  public synchronized int connect(long contentLength, InputStream stream) throws IOException
  {
    if (hostHeader == null)
    {
      // Passes -1 in place of 443, the default HTTPS port, and any other port unchanged; a
      // hostHeader that is already set is left as it is.
      InternetAddress addr = new InternetAddress(host, port != 443 ? port : -1);
      hostHeader = addr.getAuthority();
    }

    // The host name is resolved here, and an unresolvable name fails with UnknownHostException;
    // the factory returns a socket that is already connected.
    s = socketFactory.createSocket(InetAddress.getByName(host), port);
    in = new BufferedInputStream(s.getInputStream());
    if(simulateSlowRequestTraffic)
    {
      out = new SlowBufferedOutputStream(s.getOutputStream());
    }
    else
    {
      out = new BufferedOutputStream(s.getOutputStream());
    }
    // Autoflush is off, so request text reaches the socket only when the writer or stream is
    // flushed.
    pw = new PrintWriter(out, false);
    // The read timeout comes from the timeout field; zero or a negative value leaves the socket's
    // timeout unchanged.
    if(timeout > 0) s.setSoTimeout(timeout);
    return newRequest(startUri, contentLength, stream);
  }

  // Javadoc from superclass method
  @Override
  public synchronized int connect(int timeout) throws IOException
  {
    if (hostHeader == null)
    {
      InternetAddress addr = new InternetAddress(host, port != 443 ? port : -1);
      hostHeader = addr.getAuthority();
    }

    s = socketFactory.createSocket(InetAddress.getByName(host), port);
    in = new BufferedInputStream(s.getInputStream());
    if(simulateSlowRequestTraffic)
    {
      out = new SlowBufferedOutputStream(s.getOutputStream());
    }
    else
    {
      out = new BufferedOutputStream(s.getOutputStream());
    }
    pw = new PrintWriter(out, false);
    // Here timeout is the method parameter, which hides the field of the same name.
    if(timeout > 0) s.setSoTimeout(timeout);
    return newRequest(startUri); // initiate a new request.
  }

///////////////////////////////////////////////////////////////////
// HttpsConnection
///////////////////////////////////////////////////////////////////

  public static SocketFactory getDefaultSocketFactory() throws IOException
  {
    try
    {
      try
      {
        // Initialization runs only while secInfProvider is null; once it is set, each call just
        // builds a new factory over the cached provider.
        if (secInfProvider == null)
        {
          SecurityInitializer.getInstance();
          // The key ring lives in an npsdkTest_security directory under the niagara.user.home
          // system property, which is created if absent.
          File securityBasePath = new File(System.getProperty("niagara.user.home"), "npsdkTest_security");
          if (!securityBasePath.exists())
          {
            if (!securityBasePath.mkdirs())
            {
              throw new SecurityException("Failed to create NPSDK Test Security directory");
            }
          }
          KeyRingFactory.getInstance(securityBasePath, ".kr", ".km").getKeyRing();
          secInfProvider = SecurityInitializer.getInstance().getSecurityInfoProvider();
        }
      }
      catch (Exception e)
      {
        // Any failure here becomes a SecurityException, which the outer catch also catches, prints
        // and rethrows as IOException.
        throw new SecurityException("Unable to initialize key ring", e);
      }
      return new CryptoCoreClientSocketFactory(secInfProvider, "tlsv1");
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new IOException(e);
    }
  }

  /**
   * A hostname verifier that always trusts the server.
   */
  protected static final class TrustingHostnameVerifier
    implements HostnameVerifier
  {
    @Override
    public boolean verify(String hostname, SSLSession session)
    {
      // Returning true accepts even a host name that does not match the certificate.
      return true;
    }
  }

  /**
   * The NPSDK TrustingHostnameVerifier trusts all server names.
   */
  public static final TrustingHostnameVerifier TRUSTING_HOSTNAME_VERIFIER = new TrustingHostnameVerifier();

  /**
   * An X509TrustManager that always trusts the server.
   */
  protected static final class AlwaysTrustManager
    implements X509TrustManager
  {
    /**
     * The check methods are empty and never throw CertificateException, so every client and server
     * chain passes.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
      return null;
    }
  }


///////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////

  private SocketFactory socketFactory;
  /**
   * Shared by all instances; volatile makes a provider stored by one thread visible to the others.
   */
  public static volatile ISecurityInfoProvider secInfProvider = null;
}
