// Stand-in for an outside library (not served by any registry): the client's TLS parameters,
// taken from this JVM's defaults. Only the members this project calls.
package javax.baja.nre.security;

import javax.net.ssl.SSLContext;

public class ClientTlsParameters
{
  public static final ClientTlsParameters DEFAULT = new ClientTlsParameters();

  public TlsCipherSuiteGroup getTlsCipherSuiteGroup()
  {
    return new TlsCipherSuiteGroup();
  }

  public static class TlsCipherSuiteGroup
  {
    /**
     * This JVM's default TLS cipher suites.
     */
    public String[] getEnabledCipherSuites()
    {
      try
      {
        return SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites();
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    }
  }
}
