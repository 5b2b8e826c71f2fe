/*
 * Builds TLS client sockets from an SSLContext whose trust manager accepts any server certificate,
 * and gives every returned socket the same protocol list and cipher suites. The constructor checks
 * the type name and picks its protocol list through setType, then builds the context and keeps
 * that context's factory. Each createSocket overload lets that factory make the socket, then
 * passes it through initSocket before returning it.
 */
package com.tridium.npsdk.test.http;

import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.nre.security.ISecurityInfoProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Locale;

import javax.baja.nre.security.ClientTlsParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Creates SSL sockets that trust any server certificate, enabling the protocols
 * of the given type and the default client TLS cipher suites.
 */
public class CryptoCoreClientSocketFactory extends SSLSocketFactory
{
  public CryptoCoreClientSocketFactory(ISecurityInfoProvider secInfo, String type)
    throws Exception
  {
    this.secInfo = secInfo;
    // setType must run before createSSLContext, so that an unknown type fails here with
    // IllegalArgumentException and a null lookup result never reaches SSLContext.getInstance.
    setType(type);
    SSLContext context = createSSLContext(type);
    socketFactory = context.getSocketFactory();
  }

  /// SSLSocketFactory methods ///

  @Override
  public Socket createSocket(InetAddress host, int port)
    throws IOException
  {
    SSLSocket socket = (SSLSocket)socketFactory.createSocket(host, port);
    initSocket(socket);
    return socket;
  }

  public synchronized Socket createSocket(InetAddress host, int port, int timeout)
    throws IOException
  {
    // The socket is created unconnected so that connect can apply the timeout in milliseconds;
    // Socket.connect treats zero as no limit.
    SSLSocket socket = (SSLSocket)socketFactory.createSocket();
    socket.connect(new InetSocketAddress(host, port), timeout);
    initSocket(socket);
    return socket;
  }

  @Override
  public synchronized Socket createSocket(InetAddress host, int port,
                                          InetAddress localAddress, int localPort)
    throws IOException
  {
    SSLSocket socket = (SSLSocket)socketFactory.createSocket(host, port, localAddress, localPort);
    initSocket(socket);
    return socket;
  }

  @Override
  public synchronized Socket createSocket(String host, int port)
    throws IOException
  {
    SSLSocket socket = (SSLSocket)socketFactory.createSocket(host, port);
    initSocket(socket);
    return socket;
  }

  public synchronized Socket createSocket(String host, int port, int timeout)
    throws IOException
  {
    SSLSocket socket = (SSLSocket)socketFactory.createSocket();
    socket.connect(new InetSocketAddress(host, port), timeout);
    initSocket(socket);
    return socket;
  }

  @Override
  public synchronized Socket createSocket(String host, int port,
                                          InetAddress localAddress, int localPort)
    throws IOException
  {
    SSLSocket socket = (SSLSocket)socketFactory.createSocket(host, port, localAddress, localPort);
    initSocket(socket);
    return socket;
  }

  @Override
  public synchronized Socket createSocket(Socket s, String host, int port, boolean autoClose)
    throws IOException
  {
    // Layers TLS over the already connected socket s; with autoClose true, closing the returned
    // socket also closes s.
    SSLSocket socket = (SSLSocket)socketFactory.createSocket(s, host, port, autoClose);
    initSocket(socket);
    return socket;
  }

  @Override
  public synchronized Socket createSocket()
    throws IOException
  {
    SSLSocket socket = (SSLSocket)socketFactory.createSocket();
    initSocket(socket);
    return socket;
  }

  @Override
  public String[] getDefaultCipherSuites()
  {
    return socketFactory.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites()
  {
    return socketFactory.getSupportedCipherSuites();
  }

  protected static SSLContext createSSLContext(String type)
    throws Exception
  {
    // Locale.ENGLISH makes the lowercasing independent of the default locale, so a name such as
    // "TLSv1" finds the same key everywhere.
    SSLContext sslContext = SSLContext.getInstance(CryptoSupport.TYPES.get(type.toLowerCase(Locale.ENGLISH)));
    // Only a trust manager is supplied, and AlwaysTrustManager raises nothing for any server
    // chain, so the handshake accepts whatever certificate the server presents.
    sslContext.init(null, new TrustManager[] { new HttpsConnection.AlwaysTrustManager() }, new SecureRandom());

    return sslContext;
  }

  protected void initSocket(SSLSocket socket)
  {
    // An SSLSocket handshakes lazily, on the first read, write or startHandshake, so settings made
    // here before returning still govern that handshake.
    socket.setEnabledProtocols(protocols);
    socket.setEnabledCipherSuites(ClientTlsParameters.DEFAULT.getTlsCipherSuiteGroup().getEnabledCipherSuites());
  }

  protected void setType(String type)
  {
    if (CryptoSupport.TYPES.get(type.toLowerCase(Locale.ENGLISH)) == null)
      throw new IllegalArgumentException("invalid protocol type: " + type);
    protocols = CryptoSupport.TYPE_LISTS.get(type.toLowerCase(Locale.ENGLISH));
  }

  /**
   * Holds the "tlsv1" list only until setType in the constructor replaces it.
   */
  protected String[] protocols = CryptoSupport.TYPE_LISTS.get("tlsv1");
  protected ISecurityInfoProvider secInfo;

  private final SSLSocketFactory socketFactory;
}
