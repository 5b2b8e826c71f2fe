// Part of the stand-in platform daemon: every path the kit's client
// (src/main/java/com/tridium/npsdk/test/http) calls but the daemon output websocket. Platform facts
// come from the stand-in device's provider; settings are kept in memory.
package standbox.daemon;

import com.tridium.nre.platform.IPlatformProvider;
import com.tridium.nre.platform.PlatformUtil;
import com.tridium.nre.security.EncryptionAlgorithmBundle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class DaemonServlet
  extends HttpServlet
{
  DaemonServlet(StandboxDaemon daemon)
  {
    this.daemon = daemon;
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    DaemonLogin.DaemonSession session = daemon.login.session(request);
    boolean update = "true".equals(request.getParameter("update"));
    if (update && !session.csrfToken.equals(request.getParameter("csrfToken")))
    {
      error(response, 403, "Missing or invalid CSRF token");
      return;
    }
    String path = request.getRequestURI();
    boolean post = "POST".equals(request.getMethod());
    try
    {
      if (path.equals("/")) send(response, 200, "<daemon" + attrs("version", StandboxDaemon.VERSION) + "/>");
      else if (path.equals("/platformInfo")) send(response, 200, platformInfo());
      else if (path.equals("/auth")) auth(request, response, update);
      else if (path.equals("/nreconfig")) nreConfig(request, response, update);
      else if (path.equals("/systemlog")) systemLog(request, response);
      else if (path.equals("/syslog")) syslog(request, response, update, session);
      else if (path.equals("/sharedKey") && post) sharedKey(request, response, session);
      else if (path.equals("/sharedKey") && "true".equals(request.getParameter("ping"))) send(response, 200, "<sharedKey ping=\"true\"/>");
      else if (path.equals("/sharedKey")) error(response, 400, "Invalid shared key request");
      else if (path.equals("/systemPassword") && post) systemPassword(request, response, session);
      else if (path.equals("/logout"))
      {
        daemon.login.logout(request);
        send(response, 200, "<logout/>");
      }
      else error(response, 404, "Not found: " + path);
    }
    catch (Exception e)
    {
      error(response, 400, "Invalid request: " + e.getMessage());
    }
  }

///////////////////////////////////////////////////////////////////
// Paths
///////////////////////////////////////////////////////////////////

  private String platformInfo()
    throws Exception
  {
    IPlatformProvider p = PlatformUtil.getPlatformProvider();
    StringBuilder xml = new StringBuilder("<platformInfo").append(attrs("hostId", p.getHostId(), "brandId", p.getHostVendor(),
      "serialNumber", p.getHostSerialNumber(), "arch", p.getOsArchitecture(), "daemonVersion", StandboxDaemon.VERSION,
      "allowStationRestart", "true", "allowBrandChange", "false", "requireSubscription", "false", "failureRebootLimit", "3",
      "failureRebootLimitPeriod", "3600", "configDistFileName", "", "maxStations", "1", "maxRunningStations", "1",
      "isLicenseReadonly", "false", "isSoftwareReadonly", "false", "isNiagaraHomeReadonly", "false",
      "httpPort", String.valueOf(daemon.getHttpPort()), "npsdk", String.valueOf(PlatformUtil.isNpsdkPlatform()))).append(">\n");
    xml.append("<os").append(attrs("name", p.getOsName(), "desc", p.getOsDescription(), "version", p.getOsVersion())).append("/>\n");
    xml.append(versionElem("vm", "jre/jreVersion.xml")).append(versionElem("nre", "bin/nreVersion.xml"));
    xml.append("<model").append(attrs("name", p.getHostModel(), "desc", p.getHostProduct(), "version", p.getHostModelVersion())).append("/>\n");
    if (!p.getHostParts().isEmpty())
    {
      for (XElem part : XParser.make(p.getHostParts()).parse().elems("part"))
        xml.append("<part").append(attrs("name", part.get("name"), "version", part.get("version"), "vendor", part.get("vendor", ""),
                                         "installable", part.get("installable", "false"))).append("/>\n");
    }
    xml.append("<runtimeProfileSupport><profile name=\"rt\" supportLevel=\"required\"/>")
       .append("<profile name=\"ux\" supportLevel=\"optional\" enabled=\"true\"/></runtimeProfileSupport>\n");
    xml.append("<cpu").append(attrs("nCpus", String.valueOf(Runtime.getRuntime().availableProcessors()),
      "currentUtilization", String.valueOf(p.getCurrentCPUUtilization()), "overallUtilization", String.valueOf(p.getOverallCPUUtilization()))).append("/>\n");
    xml.append("<physicalMemory").append(attrs("freeBytes", String.valueOf(p.getFreePhysicalMemoryBytes()),
      "totalBytes", String.valueOf(p.getTotalPhysicalMemoryBytes()))).append("/>\n");
    File root = new File("/");
    xml.append("<filesystems><filesystem").append(attrs("name", "/", "displayName", "Root", "totalBytes", String.valueOf(root.getTotalSpace()),
      "freeBytes", String.valueOf(root.getUsableSpace()), "maxFileCount", "-1", "currentFileCount", "-1")).append("/></filesystems>\n");
    xml.append("<tzSupport").append(attrs("zone", TimeZone.getDefault().getID())).append("/>\n");
    xml.append("<sslSupported").append(attrs("sslEnabled", "true", "sslOnly", "false", "sslEnabledStateReadonly", "true",
      "keyAlias", "daemon", "sslAlgType", "RSA", "sslPort", String.valueOf(daemon.getHttpsPort()))).append("/>\n");
    xml.append("<hostIdSupport").append(attrs("licenseMode", "hostId", "hostIdStatus", "ok", "perpetualHostId", p.getHostId())).append("/>\n");
    xml.append("<syslogSupported isReadonly=\"false\"");
    synchronized (syslog)
    {
      syslog.forEach((name, value) -> xml.append(attrs(name, value)));
    }
    return xml.append("/>\n</platformInfo>").toString();
  }

  /** An element of that name with the name, desc and version of a file under niagara.home. */
  private static String versionElem(String name, String file)
    throws Exception
  {
    XElem version = XParser.make(new File(System.getProperty("niagara.home"), file)).parse();
    return "<" + name + attrs("name", version.get("name"), "desc", version.get("desc", ""), "version", version.get("version")) + "/>\n";
  }

  private void auth(HttpServletRequest request, HttpServletResponse response, boolean update)
    throws Exception
  {
    DaemonLogin login = daemon.login;
    if (update)
    {
      String type = request.getParameter("authtype");
      String user = request.getParameter("user");
      String password = request.getParameter("password");
      if (type == null || !SUPPORTED_AUTH.contains(type) || user == null || user.isEmpty() || password == null || password.isEmpty())
      {
        error(response, 400, "Invalid authentication update");
        return;
      }
      login.setCredentials(type, user, password);
    }
    String type = login.getAuthType();
    StringBuilder xml = new StringBuilder("<authInfo><auth").append(attrs("type", type,
      "authTypesSupported", String.join(",", SUPPORTED_AUTH), "readonly", "false")).append(">");
    if (type.endsWith("/native"))
      xml.append("<defaultlocal value=\"true\" realm=\"local\"/><admingroup name=\"admin\" id=\"0\"/>");
    else
      xml.append("<user").append(attrs("name", login.getUser()))
         .append("true".equals(request.getParameter("checkDefault")) ? attrs("default", String.valueOf(login.hasFactoryCredentials())) : "")
         .append("/>");
    xml.append("</auth>");
    if (!"false".equals(request.getParameter("sendDomain")))
      xml.append("<domain name=\"local\" local=\"true\"><group canDelete=\"false\" canModify=\"false\" name=\"admin\" id=\"0\"/></domain>");
    send(response, 200, xml.append("</authInfo>").toString());
  }

  /** Memory spaces in MB: {default, current, minimum, maximum}. */
  private void nreConfig(HttpServletRequest request, HttpServletResponse response, boolean update)
    throws IOException
  {
    long totalMemory = PlatformUtil.getPlatformProvider().getTotalPhysicalMemoryBytes() / (1024 * 1024);
    synchronized (spaces)
    {
      if (update)
      {
        Map<String, Integer> sizes = new LinkedHashMap<>();
        long sum = 0;
        for (Map.Entry<String, int[]> space : spaces.entrySet())
        {
          String value = request.getParameter(space.getKey() + "Size");
          int size = value != null && value.matches("[0-9]{1,9}") ? Integer.parseInt(value) : -1;
          if (size < space.getValue()[2] || size > space.getValue()[3])
          {
            error(response, 400, "Missing or invalid " + space.getKey() + "Size");
            return;
          }
          sizes.put(space.getKey(), size);
          sum += size;
        }
        if (sum > totalMemory)
        {
          error(response, 400, "The sizes exceed the total memory");
          return;
        }
        sizes.forEach((name, size) -> spaces.get(name)[1] = size);
      }
      StringBuilder xml = new StringBuilder("<nreConfig version=\"3\"").append(attrs("totalMemory", String.valueOf(totalMemory))).append(">");
      spaces.forEach((name, v) -> xml.append("<").append(name).append(attrs("default", String.valueOf(v[0]),
        "current", String.valueOf(v[1]), "minimum", String.valueOf(v[2]), "maximum", String.valueOf(v[3]))).append("/>"));
      send(response, 200, xml.append("</nreConfig>").toString());
    }
  }

  private void systemLog(HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    String log = request.getParameter("log");
    String text = PlatformUtil.getPlatformProvider().readSystemLog(log == null ? "" : log);
    if (text == null)
    {
      error(response, 404, "No such log: " + log);
      return;
    }
    byte[] body = text.getBytes(StandardCharsets.UTF_8);
    response.setStatus(200);
    response.setContentType("text/plain");
    response.setContentLength(body.length);
    response.getOutputStream().write(body);
  }

  private void syslog(HttpServletRequest request, HttpServletResponse response, boolean update, DaemonLogin.DaemonSession session)
  {
    if ("true".equals(request.getParameter("status")))
    {
      send(response, 200, "<syslogMessageQueue" + attrs("queueFullPercentage", "0",
        "platformSyslogDisabled", String.valueOf(!"true".equals(syslog.get("enabled"))), "platformSyslogServerConnected", "false") + "/>");
      return;
    }
    if (!update)
    {
      error(response, 400, "Neither status nor update requested");
      return;
    }
    Map<String, String> changes = new LinkedHashMap<>();
    for (String name : SYSLOG_PARAMS)
    {
      String value = request.getParameter(name);
      if (value == null) continue;
      String pattern = SYSLOG_VALUES.getOrDefault(name, ".*");
      if (pattern.equals("boolean")) value = String.valueOf(Boolean.parseBoolean(value));
      else if (!value.matches(pattern) || (name.equals("serverPort") && (Integer.parseInt(value) < 1 || Integer.parseInt(value) > 65535)))
      {
        error(response, 500, "Invalid " + name);
        return;
      }
      changes.put(name, value);
    }
    if (changes.containsKey("clientPassword"))
    {
      byte[] key = session.getSharedKey(String.valueOf(request.getParameter("sharedKeyName")));
      try
      {
        changes.put("clientPassword", new String(unwrap(key, changes.get("clientPassword")), StandardCharsets.UTF_8));
      }
      catch (Exception e)
      {
        error(response, 500, "Invalid clientPassword");
        return;
      }
    }
    synchronized (syslog)
    {
      syslog.putAll(changes);
      clientPassword = changes.getOrDefault("clientPassword", clientPassword);
      syslog.remove("clientPassword");
    }
    send(response, 200, "<syslog/>");
  }

  private void sharedKey(HttpServletRequest request, HttpServletResponse response, DaemonLogin.DaemonSession session)
    throws Exception
  {
    String name = request.getParameter("name");
    if (session.sessionKey == null || name == null || name.isEmpty() || name.length() > 128)
    {
      error(response, 400, "No session key, or an invalid key name");
      return;
    }
    byte[] key = unwrap(session.sessionKey, request.getParameter("key"));
    if (key.length * 8 != Integer.parseInt(request.getParameter("size")))
    {
      error(response, 400, "The key is not of its size");
      return;
    }
    session.putSharedKey(name, key);
    send(response, 200, "<sharedKey" + attrs("name", name) + "/>");
  }

  private void systemPassword(HttpServletRequest request, HttpServletResponse response, DaemonLogin.DaemonSession session)
    throws Exception
  {
    byte[] key = session.getSharedKey(String.valueOf(request.getParameter("sharedKeyName")));
    String passphrase = new String(unwrap(key, request.getParameter("passphrase")), StandardCharsets.UTF_8);
    String old = request.getParameter("oldPassphrase");
    String oldPassphrase = old == null ? null : new String(unwrap(key, old), StandardCharsets.UTF_8);
    synchronized (daemon)
    {
      if (Boolean.parseBoolean(request.getParameter("verify")) ? !passphrase.equals(daemon.systemPassphrase)
                                                               : !daemon.systemPassphrase.equals(oldPassphrase))
      {
        error(response, 403, "Wrong system passphrase");
        return;
      }
      daemon.systemPassphrase = passphrase;
    }
    send(response, 200, "<systemPassword/>");
  }

///////////////////////////////////////////////////////////////////
// Support
///////////////////////////////////////////////////////////////////

  private static byte[] unwrap(byte[] key, String data)
    throws Exception
  {
    if (key == null || data == null) throw new IllegalArgumentException("No key or no data");
    return EncryptionAlgorithmBundle.AES_GCM_256.decrypt(key, Base64.getDecoder().decode(data));
  }

  /** {@code name="value"} pairs, escaped. */
  static String attrs(String... namesAndValues)
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i + 1 < namesAndValues.length; i += 2)
      s.append(' ').append(namesAndValues[i]).append("=\"").append(namesAndValues[i + 1].replace("&", "&amp;")
        .replace("<", "&lt;").replace("\"", "&quot;")).append('"');
    return s.toString();
  }

  static void send(HttpServletResponse response, int code, String xml)
  {
    try
    {
      byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
      response.setStatus(code);
      response.setContentType("text/xml; charset=UTF-8");
      response.setContentLength(body.length);
      response.getOutputStream().write(body);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  static void error(HttpServletResponse response, int code, String message)
  {
    send(response, code, "<error" + attrs("code", String.valueOf(code), "message", message) + "/>");
  }

  private static final List<String> SUPPORTED_AUTH = Arrays.asList("basic/file", "digest/file", "scram-sha512/file",
    "scram-glibc-sha256/file", "scram-glibc-sha512/file", "scram-bcrypt/file");
  private static final List<String> SYSLOG_PARAMS = Arrays.asList("enabled", "serverHost", "serverPort", "messageType",
    "transportProtocol", "clientAlias", "clientPassword", "platformLogEnabled", "stationLogEnabled", "stationAuditEnabled",
    "securityAuditEnabled", "facility", "queueSize", "logLevelFilter");
  private static final Map<String, String> SYSLOG_VALUES = Map.ofEntries(Map.entry("enabled", "boolean"),
    Map.entry("platformLogEnabled", "boolean"), Map.entry("stationLogEnabled", "boolean"),
    Map.entry("stationAuditEnabled", "boolean"), Map.entry("securityAuditEnabled", "boolean"),
    Map.entry("serverHost", "[A-Za-z0-9._:-]+"), Map.entry("serverPort", "[0-9]{1,5}"), Map.entry("messageType", "bsd|ietf"),
    Map.entry("transportProtocol", "tcp|udp|tls"), Map.entry("queueSize", "0*[1-9][0-9]{0,8}"),
    Map.entry("facility", "kern|user|mail|daemon|auth|syslog|lpr|news|uucp|cron|authpriv|ftp|local[0-7]"),
    Map.entry("logLevelFilter", "all|finest|finer|fine|config|info|warning|severe|off"));

  private final StandboxDaemon daemon;
  private final Map<String, String> syslog = new LinkedHashMap<>(Map.ofEntries(Map.entry("enabled", "false"),
    Map.entry("serverHost", "localhost"), Map.entry("serverPort", "514"), Map.entry("messageType", "bsd"),
    Map.entry("transportProtocol", "udp"), Map.entry("clientAlias", ""), Map.entry("platformLogEnabled", "true"),
    Map.entry("stationLogEnabled", "true"), Map.entry("stationAuditEnabled", "false"), Map.entry("securityAuditEnabled", "false"),
    Map.entry("facility", "user"), Map.entry("queueSize", "1000"), Map.entry("logLevelFilter", "info")));
  private String clientPassword = "";
  private final Map<String, int[]> spaces = new LinkedHashMap<>(Map.of("heapSpace", new int[] { 256, 256, 64, 4096 },
    "metaSpace", new int[] { 64, 64, 32, 512 }, "ramDisk", new int[] { 64, 64, 16, 1024 },
    "codeCache", new int[] { 32, 32, 16, 256 }, "system", new int[] { 0, 0, 0, 1024 }));
}
