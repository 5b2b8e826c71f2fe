/*
 * Runs one GET of /platformInfo against the daemon and checks the reply: setup() fetches and
 * parses the XML and keeps the root element and the status code, then test() calls verifySc,
 * verifyXml and verifyReset in that order. verifyXml walks the root's attributes and child
 * elements and reports through verify with a message when a required item is missing or malformed.
 * It also copies the ports, read-only flags, license mode and a model flag into static fields of
 * NiagaraDaemonServletTestRunner. The static helpers check names, dotted versions and boolean
 * strings. verifyReset reissues the request with reset=true and replaces the stored response, so
 * it must run after verifyXml.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.nre.util.LicenseMode;

import java.util.StringTokenizer;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 *  Validate the HTTP responses for the PlatformInfoServlet
 */
public class PlatformInfoServletTest extends NPSDKServletTest
{
///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  /* filled in by setup() */
  private XElem xmlResponse;
  /**
   * HTTP status code of the setup() request. It is read only after the body has been parsed.
   */
  private int rc;

  /**
   *  Make connection.
   */
  @Override
  public void setup()
    throws Exception
  {
    // The session used below is inherited from the superclass, and the parent setup runs before it
    // is configured here.
    super.setup();

    session.setMethod("GET");
    session.setURI("/platformInfo");

    HttpConnection connection = session.connect();
    // The body is parsed before the status is read, so a body that is not well-formed XML makes
    // setup throw before rc is assigned.
    xmlResponse = XParser.make(connection.getInputStream()).parse();
    rc = connection.getStatusCode();

  } // setup()

  /**
   *  Check HTTP status code
   */
  public void verifySc()
  {
    // Only an exact 200 passes; any other success code such as 204 fails.
    verify(rc == 200);
  }

  /**
   *  Verify XML tags and returned information.
   */
  public void verifyXml()
  {
    // The root must be named platformInfo. The reads below pass a null default, so a missing
    // attribute shows up as null rather than as some fallback value.
    verify("platformInfo".equals(xmlResponse.name()));

    verify(xmlResponse.get("hostId",  null) != null, "Host ID missing from Platform Info");
    verify(xmlResponse.get("brandId",  null) != null, "Brand ID missing from Platform Info");
    verify(xmlResponse.get("serialNumber",  null) != null, "Serial number missing from Platform Info");
    verify(xmlResponse.get("arch",  null) != null, "Arch missing from Platform Info");
    verify(xmlResponse.get("daemonVersion",  null) != null, "Daemon Version missing from Platform Info");
    verify(xmlResponse.get("allowStationRestart", null) != null, "Allow Station Restart missing from Platform Info");
    verify(xmlResponse.get("allowBrandChange",  null) != null, "Allow Brand Change missing from Platform Info");
    verify(xmlResponse.get("requireSubscription",  null) != null, "Require subscription missing from Platform Info");
    verify(xmlResponse.get("failureRebootLimit",  null) != null, "Failure Reboot Limit missing from Platform Info");
    verify(xmlResponse.get("failureRebootLimitPeriod",  null) != null, "Failure Reboot Limit Period missing from Platform Info");
    verify(xmlResponse.get("configDistFileName",  null) != null, "Config Dist File Name missing from Platform Info");
    verify(xmlResponse.get("maxStations",  null) != null, "Max Stations missing from Platform Info");
    verify(xmlResponse.get("maxRunningStations",  null) != null, "Max Running Stations missing from Platform Info");

    String licenseReadonly = xmlResponse.get("isLicenseReadonly", null);
    verify(licenseReadonly != null, "Is License Read-only missing from Platform Info");
    // Boolean.parseBoolean gives true only for a case-insensitive "true"; any other text, such as
    // "yes", is stored as false.
    NiagaraDaemonServletTestRunner.isLicenseReadonly = Boolean.parseBoolean(licenseReadonly);
    String softwareReadonly = xmlResponse.get("isSoftwareReadonly", null);
    verify(softwareReadonly != null, "Is Software Read-only missing from Platform Info");
    NiagaraDaemonServletTestRunner.isSoftwareReadonly = Boolean.parseBoolean(softwareReadonly);
    String niagaraHomeReadonly = xmlResponse.get("isNiagaraHomeReadonly", null);
    verify(niagaraHomeReadonly != null, "Is Niagara Home Read-only missing from Platform Info");
    NiagaraDaemonServletTestRunner.isNiagaraHomeReadonly = Boolean.parseBoolean(niagaraHomeReadonly);

    String httpPort = xmlResponse.get("httpPort", null);
    verify(httpPort != null, "Http port missing from Platform Info");
    // The assert runs only when Java assertions are enabled. parseInt below throws
    // NumberFormatException on text such as "80a", and nothing in this method catches it.
    assert httpPort != null;
    NiagaraDaemonServletTestRunner.daemonHttpPort = Integer.parseInt(httpPort);
    String isNpsdk = xmlResponse.get("npsdk", null);
    verify(isNpsdk != null, "NPSDK flag missing from Platform Info");
    assert isNpsdk != null;
    NiagaraDaemonServletTestRunner.isNpsdk = Boolean.parseBoolean(isNpsdk);

    // Check OS Element
    XElem osElem = xmlResponse.elem("os");
    verify(osElem != null, "OS Element is missing from Platform Info");
    assert osElem != null;
    verify(osElem.get("name",  null) != null, "Name missing from OS Element");
    // validateName rejects an empty value as well as any character other than a letter, digit or
    // hyphen.
    verify(validateName(osElem.get("name",  null)), "Invalid OS name '"+osElem.get("name",  null)+"', must contain only alpha-numeric or -");
    // The value of description is the default for desc, so either attribute satisfies the check,
    // and desc wins when both are present.
    verify(osElem.get("desc", osElem.get("description", null))  != null, "Description missing from OS Element");
    verify(osElem.get("version",  null) != null, "Version missing from OS Element");
    // validateVersion accepts dot-separated non-negative integers. For example, 1.8.0 passes,
    // while 1.8.0_202 fails because its last token is not a number.
    verify(validateVersion(osElem.get("version",  null)), "Invalid OS version '"+osElem.get("version",  null)+"', must contain only numeric or .");

    // Check VM Element
    XElem vmElem = xmlResponse.elem("vm");
    verify(vmElem != null, "VM Element is missing from Platform Info");
    assert vmElem != null;
    verify(vmElem.get("name",  null) != null, "Name missing from VM Element");
    verify(validateName(vmElem.get("name",  null)), "Invalid VM name '"+vmElem.get("name",  null)+"', must contain only alpha-numeric or -");
    verify(vmElem.get("desc", vmElem.get("description", null))  != null, "Description missing from VM Element");
    verify(vmElem.get("version",  null) != null, "Version missing from VM Element");
    verify(validateVersion(vmElem.get("version",  null)), "Invalid VM version '"+vmElem.get("version",  null)+"', must contain only numeric or .");

    // Check NRE Element
    XElem nreElem = xmlResponse.elem("nre");
    verify(nreElem != null, "NRE Element is missing from Platform Info");
    assert nreElem != null;
    verify(nreElem.get("name",  null) != null, "Name missing from NRE Element");
    verify(validateName(nreElem.get("name",  null)), "Invalid NRE name '"+nreElem.get("name",  null)+"', must contain only alpha-numeric or -");
    verify(nreElem.get("desc", nreElem.get("description", null))  != null, "Description missing from NRE Element");
    verify(nreElem.get("version",  null) != null, "Version missing from NRE Element");
    verify(validateVersion(nreElem.get("version",  null)), "Invalid NRE version '"+nreElem.get("version",  null)+"', must contain only numeric or .");

    // Check Model Element
    XElem modelElem = xmlResponse.elem("model");
    verify(modelElem != null, "Model Element is missing from Platform Info");
    assert modelElem != null;
    verify(modelElem.get("name",  null) != null, "Name missing from Model Element");
    verify(validateName(modelElem.get("name",  null)), "Invalid Model name '"+modelElem.get("name",  null)+"', must contain only alpha-numeric or -");
    verify(modelElem.get("desc", modelElem.get("description", null))  != null, "Description missing from Model Element");

    // Version for Model Element may be empty string
    verify(modelElem.get("version",  null) != null, "Version missing from Model Element");
    // An empty model version skips the format check; any other value must pass validateVersion.
    if (!"".equalsIgnoreCase(modelElem.get("version",  null)))
    {
      verify(validateVersion(modelElem.get("version",  null)), "Invalid Model version '"+modelElem.get("version",  null)+"', must contain only numeric or .");
    }

    // Sets the runner's isTridium flag from the model name; this call never reports a failure.
    checkTridiumProduct(modelElem.get("name",  null));

    // Check Host Parts element
    XElem[] parts = xmlResponse.elems("part");
    // elems returns the root's children named part, so an empty array just skips the loop and a
    // reply with no parts passes.
    for (XElem part: parts)
    {
      verify("part".equals(part.name()), "Sub-elements of getHostParts 'parts' must be 'part', actual name was '"+part.name()+"'");
      verify(part.get("name",  null) != null, "Part element is missing name");
      verify(validateName(part.get("name",  null)), "Invalid part name '"+part.get("name",  null)+"', must contain only alpha-numeric or -");

      String partName = part.get("name");
      assert partName != null;

      verify(part.get("version",  null) != null, "Part \""+partName+"\" is missing 'version'");
      verify(validateVersion(part.get("version",  null)), "Invalid part version '"+part.get("version",  null)+"' for \""+partName+"\", must contain only numeric or .");
      
      // Marked Optional, not required
      part.get("desc", part.get("description",  null));

      part.get("vendor",  null);

      // installable is an Optional attribute
      String installable = part.get("installable",  null);
      // installable is optional, but when present it must be exactly lowercase true or false.
      if (installable != null)
      {
        verify(validateBoolean(installable), "Invalid part installable field '"+part.get("installable",  null)+"' for \""+partName+"\", must be \"true\" or \"false\"");
      }
    }

    // Runtime Profile Element
    XElem runtimeElem = xmlResponse.elem("runtimeProfileSupport");
    verify(runtimeElem != null, "Runtime Profile Element is missing from Platform Info");
    assert runtimeElem != null;

    // Each profile name is matched case-insensitively against five names, and each support level
    // against three; a reply with zero profiles passes.
    XElem[] runtimeInfos = runtimeElem.elems("profile");
    for (XElem runtimeInfo: runtimeInfos)
    {
      String runtimeProfileName = runtimeInfo.get("name", null);
      verify(runtimeProfileName != null, "Runtime Profile name missing from Runtime Profile Element");
      assert runtimeProfileName != null;
      verify("rt".equalsIgnoreCase(runtimeProfileName) ||
             "ux".equalsIgnoreCase(runtimeProfileName) ||
             "wb".equalsIgnoreCase(runtimeProfileName) ||
             "se".equalsIgnoreCase(runtimeProfileName) ||
             "doc".equalsIgnoreCase(runtimeProfileName),
             "Unrecognized runtime profile \"" + runtimeProfileName + "\"" );

      String supportLevel = runtimeInfo.get("supportLevel", null);
      verify(supportLevel != null, "Runtime Profile supportLevel missing from Runtime Profile Element");
      assert supportLevel != null;
      verify("required".equalsIgnoreCase(supportLevel) ||
             "optional".equalsIgnoreCase(supportLevel) ||
             "unsupported".equalsIgnoreCase(supportLevel),
             "Unknown support level \"" + supportLevel +
                     "\" for profile \"" + runtimeProfileName );

      // Only an optional profile needs an enabled attribute, and its value is not checked.
      if ("optional".equalsIgnoreCase(supportLevel))
      {
        verify(runtimeInfo.get("enabled", null) != null, "Missing enabled attribute for 'optional' runtime profile \"" + runtimeProfileName);
      }
    }

    // Check CPU Element
    XElem cpuElem = xmlResponse.elem("cpu");
    verify(cpuElem != null, "CPU Element is missing from Platform Info");
    assert cpuElem != null;

    String cpuCount = cpuElem.get("nCpus", null);
    verify(cpuCount != null, "Missing CPU count from CPU Element");
    assert cpuCount != null;
    // Integer.parseInt throws on non-numeric text, which ends the method; a parsed value of 0 or
    // less fails verify.
    verify(Integer.parseInt(cpuCount) > 0, "Invalid CPU count (X < 0) in CPU Element");
    verify(cpuElem.get("currentUtilization", null) != null, "Current Utilization missing from CPU Element");
    verify(cpuElem.get("overallUtilization", null) != null, "Overall Utilization missing from CPU Element");

    // Check Physical Memory Element
    XElem physicalMemoryElem = xmlResponse.elem("physicalMemory");
    verify(physicalMemoryElem != null, "Physical Memory Element is missing from Platform Info");
    assert physicalMemoryElem != null;
    verify(physicalMemoryElem.get("freeBytes", null) != null, "Free Bytes is missing from Physical Memory Element");
    verify(physicalMemoryElem.get("totalBytes", null) != null, "Total Bytes is missing from Physical Memory Element");

    // Check Filesystems
    XElem fsElem = xmlResponse.elem("filesystems");
    verify(fsElem != null, "Filesystems Element is missing from Platform Info");
    assert fsElem != null;

    // Each filesystem needs all six attributes to be present, but their values are not parsed.
    XElem[] fsInfo = fsElem.elems("filesystem");
    for (XElem aFsInfo: fsInfo)
    {
      verify(aFsInfo.get("name", null) != null, "Filesystem name missing from Filesystem Element");
      verify(aFsInfo.get("displayName", null) != null, "Filesystem displayName missing from Filesystem Element");
      verify(aFsInfo.get("totalBytes", null) != null, "Total Bytes missing from Filesystem Element");
      verify(aFsInfo.get("freeBytes", null) != null, "Free Bytes missing from Filesystem Element");
      verify(aFsInfo.get("maxFileCount", null) != null, "Max File Count missing from Filesystem Element");
      verify(aFsInfo.get("currentFileCount", null) != null, "Current File Count missing from Filesystem Element");
    }

    // Check TZ Support
    XElem tzSupportElem = xmlResponse.elem("tzSupport");
    verify(tzSupportElem != null, "TZ Support is missing from Platform Info");
    assert tzSupportElem != null;

    // Check SSL Support
    XElem sslSupportElem = xmlResponse.elem("sslSupported");
    verify(sslSupportElem != null, "SSL Support is missing from Platform Info");
    assert sslSupportElem != null;
    verify(sslSupportElem.get("sslEnabled", null) != null, "sslEnabled missing from SSL Element");

    // getb falls back to false when sslEnabled is absent. The SSL detail attributes and the HTTPS
    // port are therefore required only when SSL is reported as enabled.
    if (sslSupportElem.getb("sslEnabled", false))
    {
      verify(sslSupportElem.get("sslOnly", null) != null, "sslOnly missing from SSL Element");
      verify(sslSupportElem.get("sslEnabledStateReadonly", null) != null, "sslEnabledStateReadonly missing from SSL Element");
      verify(sslSupportElem.get("keyAlias", null) != null, "keyAlias missing from SSL Element");
      verify(sslSupportElem.get("sslAlgType", null) != null, "sslAlgType missing from SSL Element");

      String httpsPort = sslSupportElem.get("sslPort", null);
      verify(httpsPort != null, "sslPort missing from SSL Element");
      assert httpsPort != null;
      NiagaraDaemonServletTestRunner.daemonHttpsPort = Integer.parseInt(httpsPort);
    }

    // Check HostId Support
    XElem hostIdSupportElem = xmlResponse.elem("hostIdSupport");
    verify(hostIdSupportElem != null, "HostId Support Element is missing from Platform Info");
    assert hostIdSupportElem != null;

    String licenseMode = hostIdSupportElem.get("licenseMode", null);
    // LicenseMode.valueOf needs an exact enum constant name, case included. A null or unknown mode
    // makes it throw, and the catch turns that into exitTestWithMessage.
    try
    {
      verify(licenseMode != null, "HostId License Mode is missing from HostId Support Element");
      NiagaraDaemonServletTestRunner.licenseMode = LicenseMode.valueOf(licenseMode);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      exitTestWithMessage("ERROR: Failed to determine license mode of the remote platform, tests cannot continue!");
    }

    verify(hostIdSupportElem.get("hostIdStatus", null) != null, "HostId Status is missing from HostId Support Element");
    verify(hostIdSupportElem.get("perpetualHostId", null) != null, "Perpetual HostId is missing from HostId Support Element");

    // Check Syslog Support Element  - NOTE: This is an optional element in the servlet response for Platform Info
    XElem syslogSupportElem = xmlResponse.elem("syslogSupported");
    // The syslog element is optional; when it is present, all fourteen listed attributes must
    // exist.
    if (syslogSupportElem != null)
    {
      verify(syslogSupportElem.get("enabled", null) != null, "enabled missing from Syslog Support Element");
      verify(syslogSupportElem.get("isReadonly", null) != null, "isReadonly missing from Syslog Support Element");
      verify(syslogSupportElem.get("serverHost", null) != null, "serverHost missing from Syslog Support Element");
      verify(syslogSupportElem.get("serverPort", null) != null, "serverPort missing from Syslog Support Element");
      verify(syslogSupportElem.get("messageType", null) != null, "messageType missing from Syslog Support Element");
      verify(syslogSupportElem.get("transportProtocol", null) != null, "transportProtocol missing from Syslog Support Element");
      verify(syslogSupportElem.get("clientAlias", null) != null, "clientAlias missing from Syslog Support Element");
      verify(syslogSupportElem.get("platformLogEnabled", null) != null, "platformLogEnabled missing from Syslog Support Element");
      verify(syslogSupportElem.get("stationLogEnabled", null) != null, "stationLogEnabled missing from Syslog Support Element");
      verify(syslogSupportElem.get("logLevelFilter", null) != null, "logLevelFilter missing from Syslog Support Element");
      verify(syslogSupportElem.get("stationAuditEnabled", null) != null, "stationAuditEnabled missing from Syslog Support Element");
      verify(syslogSupportElem.get("securityAuditEnabled", null) != null, "securityAuditEnabled missing from Syslog Support Element");
      verify(syslogSupportElem.get("facility", null) != null, "facility missing from Syslog Support Element");
      verify(syslogSupportElem.get("queueSize", null) != null, "queueSize missing from Syslog Support Element");
    }
  }

  /**
   *  Verify that the platform info can be requested with reset=true.
   */
  public void verifyReset()
  {
    // Reuses the shared session from setup() and changes only the URI, adding the reset query.
    session.setMethod("GET");
    session.setURI("/platformInfo?reset=true");

    try
    {
      HttpConnection connection = session.connect();
      // Overwrites the response stored by setup(), so verifyXml must already have run; test()
      // calls this method last.
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      // An exception from connecting, parsing or checkOk lands in the catch and becomes
      // verify(false). The content of the reset reply is not examined.
      connection.checkOk();
      verify(true);
    }
    catch(Exception he)
    {
       verify(false);
    }
  }

  /**
   *  Run tests.
   */
  public void test()
    throws NPSDKTestException
  {
    // Order matters here: verifyReset replaces xmlResponse, so it runs after the two checks that
    // read the reply from setup().
    verifySc();
    verifyXml();
    verifyReset();
  }

  // Records whether the reported model is one of the known Tridium products.
  static void checkTridiumProduct(String product)
  {
    // The match is case-insensitive against thirteen model names. A null name matches none of
    // them, so the flag becomes false.
    if (!"Workstation".equalsIgnoreCase(product) &&
        !"NPM2".equalsIgnoreCase(product) &&
        !"NPM3".equalsIgnoreCase(product) &&
        !"NPM3E".equalsIgnoreCase(product) &&
        !"NPM6".equalsIgnoreCase(product) &&
        !"NPM6E".equalsIgnoreCase(product) &&
        !"JVLN".equalsIgnoreCase(product) &&
        !"TITAN".equalsIgnoreCase(product) &&
        !"JACE-8000".equalsIgnoreCase(product) &&
        !"EDGE10".equalsIgnoreCase(product) &&
        !"ATLAS".equalsIgnoreCase(product) &&
        !"ATLAS-SD".equalsIgnoreCase(product) &&
        !"JACE-9000".equalsIgnoreCase(product)
       )
    {
      NiagaraDaemonServletTestRunner.isTridium = Boolean.FALSE;
    }
    else NiagaraDaemonServletTestRunner.isTridium = Boolean.TRUE;
  }

  /**
   * Returns true only for a non-empty string in which every character is a letter, digit or
   * hyphen, and Character.isLetterOrDigit also accepts non-ASCII letters. For example, arm-v7
   * passes, while x86_64 fails at the underscore.
   */
  static boolean validateName(String nameString)
  {
    if (nameString == null) return false;
    if (nameString.isEmpty()) return false;

    char c;
    for (int i = 0; i < nameString.length(); i++)
    {
      c = nameString.charAt(i);
      boolean validChar = (Character.isLetterOrDigit(c) || (c == '-'));
      if (!validChar) return false;
    }

    return true;
  }

  /**
   * Splits on dots and requires each token to parse as a non-negative int. StringTokenizer skips
   * empty tokens, so 1..2 is read as 1 and 2 and passes. Any parse failure, such as a letter or an
   * int overflow, returns false through the catch.
   */
  static boolean validateVersion(String versionString)
  {
    if (versionString == null) return false;
    if (versionString.contains(" ")) return false;

    try
    {
      StringTokenizer st = new StringTokenizer(versionString, ".");
      while (st.hasMoreTokens())
      {
        int x = Integer.parseInt(st.nextToken());
        // parseInt accepts a leading minus sign, so this line is what rejects a token such as -1.
        if (x < 0) return false;
      }
    }
    catch(Exception e) { return false; }

    return true;
  }

  /**
   * Case-sensitive, unlike Boolean.parseBoolean: "True" is rejected here, though parseBoolean
   * would read it as true.
   */
  static boolean validateBoolean(String booleanString)
  {
    if (booleanString == null) return false;
    if (!("true".equals(booleanString)) && (!("false".equals(booleanString)))) return false;

    return true;
  }
}
