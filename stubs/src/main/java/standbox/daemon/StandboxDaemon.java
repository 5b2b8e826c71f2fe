// Stand-in for the device's platform daemon (a host, not rebuilt): a small Jetty 9.4 server on
// 127.0.0.1 that speaks the protocol of the kit's client (src/main/java/com/tridium/npsdk/test/http)
// over plain HTTP and TLS (a self-signed key made at start), with platform facts from the stand-in
// device's provider.
package standbox.daemon;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class StandboxDaemon
{
  /**
   * Options: --user U --password P --passphrase X --auth scheme/store --http-port N --https-port N
   * (defaults: the factory credentials tridium/niagara, passphrase "standbox", scram-sha512/file,
   * 3011 and 5011; a port of 0 takes a free one).
   */
  public static void main(String[] args)
    throws Exception
  {
    Map<String, String> options = new LinkedHashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2)
      options.put(args[i], args[i + 1]);
    StandboxDaemon daemon = new StandboxDaemon(options.getOrDefault("--user", "tridium"),
      options.getOrDefault("--password", "niagara"), options.getOrDefault("--passphrase", "standbox"),
      options.getOrDefault("--auth", "scram-sha512/file"));
    daemon.start(Integer.parseInt(options.getOrDefault("--http-port", "3011")),
                 Integer.parseInt(options.getOrDefault("--https-port", "5011")));
    daemon.server.join();
  }

  public StandboxDaemon(String user, String password, String systemPassphrase, String authType)
    throws Exception
  {
    this.login = new DaemonLogin(this, user, password, authType);
    this.systemPassphrase = systemPassphrase;
  }

  /**
   * Start listening on 127.0.0.1.
   */
  public void start(int httpPort, int httpsPort)
    throws Exception
  {
    server = new Server();
    HttpConfiguration config = new HttpConfiguration();
    config.setSendServerVersion(false);
    ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(config));
    http.setHost("127.0.0.1");
    http.setPort(httpPort);

    SslContextFactory.Server ssl = new SslContextFactory.Server();
    String storePassword = randomHex(12);
    ssl.setKeyStorePath(selfSignedKeyStore(storePassword).getPath());
    ssl.setKeyStorePassword(storePassword);
    ssl.setKeyStoreType("PKCS12");
    HttpConfiguration tlsConfig = new HttpConfiguration(config);
    SecureRequestCustomizer customizer = new SecureRequestCustomizer();
    customizer.setSniHostCheck(false);
    tlsConfig.addCustomizer(customizer);
    ServerConnector https = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
                                                new HttpConnectionFactory(tlsConfig));
    https.setHost("127.0.0.1");
    https.setPort(httpsPort);
    server.addConnector(http);
    server.addConnector(https);

    ServletContextHandler context = new ServletContextHandler();
    context.addFilter(new FilterHolder(login), "/*", EnumSet.of(DispatcherType.REQUEST));
    context.addServlet(new ServletHolder(new DaemonOutputServlet(this)), "/getdaemonoutput");
    context.addServlet(new ServletHolder(new DaemonServlet(this)), "/*");
    server.setHandler(context);
    server.start();
    this.httpPort = http.getLocalPort();
    this.httpsPort = https.getLocalPort();
    print("Daemon " + VERSION + " listening on 127.0.0.1, http " + this.httpPort + ", https " + this.httpsPort +
          ", authentication " + login.getAuthType());
  }

  public void stop()
    throws Exception
  {
    server.stop();
  }

  public int getHttpPort() { return httpPort; }

  public int getHttpsPort() { return httpsPort; }

  private static File selfSignedKeyStore(String password)
    throws Exception
  {
    File dir = Files.createTempDirectory("standbox-daemon").toFile();
    dir.deleteOnExit();
    File store = new File(dir, "daemon.p12");
    store.deleteOnExit();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
      "-alias", "daemon", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=localhost",
      "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
      .redirectErrorStream(true).start();
    byte[] output = keytool.getInputStream().readAllBytes();
    if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed: " + new String(output));
    return store;
  }

///////////////////////////////////////////////////////////////////
// Output
///////////////////////////////////////////////////////////////////

  /**
   * Print a line of the daemon's output, keep it in the backlog and hand it to the followers.
   */
  public void print(String line)
  {
    System.out.println(line);
    synchronized (backlog)
    {
      backlog.addLast(line);
      if (backlog.size() > BACKLOG_LINES) backlog.removeFirst();
    }
    for (Consumer<String> follower : followers)
      follower.accept(line);
  }

  public List<String> backlog()
  {
    synchronized (backlog)
    {
      return new ArrayList<>(backlog);
    }
  }

  void follow(Consumer<String> follower, boolean start)
  {
    if (start) followers.add(follower);
    else followers.remove(follower);
  }

  static String randomHex(int bytes)
  {
    byte[] random = new byte[bytes];
    RANDOM.nextBytes(random);
    return HexFormat.of().formatHex(random);
  }

  public static final String VERSION = "4.14.0.1";
  private static final int BACKLOG_LINES = 1000;
  private static final SecureRandom RANDOM = new SecureRandom();

  final DaemonLogin login;
  String systemPassphrase;
  private Server server;
  private int httpPort;
  private int httpsPort;
  private final Deque<String> backlog = new ArrayDeque<>();
  private final List<Consumer<String>> followers = new CopyOnWriteArrayList<>();
}
