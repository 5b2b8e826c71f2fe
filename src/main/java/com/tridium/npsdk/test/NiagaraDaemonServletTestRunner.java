/*
 * Reads the daemon address and login from the arguments into the static fields below, then checks
 * that the daemon answers GET /platformInfo and records its version before running the servlet
 * tests in the listed order. Every session comes from newSession, which reads those fields, so
 * main must fill them before any test or supportsServlet call. The tests record what they learn
 * about the daemon in the remaining static fields. A daemon that can't be reached ends the run
 * before any test.
 */
package com.tridium.npsdk.test;

import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;
import com.tridium.npsdk.test.servlets.AuthServletTest;
import com.tridium.npsdk.test.servlets.DaemonOutputServletTest;
import com.tridium.npsdk.test.servlets.NreConfigServletTest;
import com.tridium.npsdk.test.servlets.PlatformInfoServletTest;
import com.tridium.npsdk.test.servlets.SharedKeyServletTest;
import com.tridium.npsdk.test.servlets.SyslogServletTest;
import com.tridium.npsdk.test.servlets.SystemLogServletTest;
import com.tridium.nre.util.LicenseMode;
import com.tridium.nre.util.Version;

import javax.baja.xml.XParser;

/**
 * Runs the servlet tests against a platform daemon over HTTPS (or plain HTTP with --http).
 * <p>
 * Arguments: {@code [--http] host port user password systemPassphrase}
 */
public class NiagaraDaemonServletTestRunner
{
  public static void main(String[] args)
  {
    // A leading --http shifts the other arguments by one and turns HTTPS off; for example "--http
    // h 80 u p s" gives first = 1 and five remaining arguments.
    int first = args.length > 0 && "--http".equals(args[0]) ? 1 : 0;
    if (args.length - first != 5)
    {
      System.out.println("usage: NiagaraDaemonServletTestRunner [--http] host port user password systemPassphrase");
      // Status 2 marks a usage error, apart from the 1 that exitTestWithMessage and runAndExit use
      // for failures.
      System.exit(2);
    }
    // These must be set before newSession below, which copies them into the session.
    _SECURE = first == 0;
    _HOST = args[first];
    _PORT = Integer.parseInt(args[first + 1]);
    _USER = args[first + 2];
    _PASSWORD = args[first + 3];
    _SYSTEM_PASSPHRASE = args[first + 4];

    NiagaraDaemonClientSession session = newSession();
    try
    {
      session.setMethod("GET");
      session.setURI("/platformInfo");
      HttpConnection conn = session.connect();
      conn.checkOk();
      // The version is read from the daemonVersion value of the XML reply, so tests can compare
      // against it.
      remoteDaemonVersion = new Version(XParser.make(conn.getInputStream()).parse().get("daemonVersion"));
      System.out.println("Daemon version " + remoteDaemonVersion);
    }
    catch (Exception e)
    {
      // A connection error, a status other than 200 or a reply that doesn't parse ends the whole
      // run with status 1.
      NPSDKTest.exitTestWithMessage("ERROR: cannot reach the daemon at " + _HOST + ":" + _PORT + " (" + e.getMessage() + ")");
    }
    finally
    {
      // With true, a session that logged in is also logged out on the daemon.
      session.disconnect(true);
    }

    // runAndExit runs these in this order and calls System.exit, so nothing after it runs.
    NPSDKTest.runAndExit(new PlatformInfoServletTest(), new AuthServletTest(), new NreConfigServletTest(),
                         new SystemLogServletTest(), new SyslogServletTest(), new SharedKeyServletTest(),
                         new DaemonOutputServletTest());
  }

  /**
   * Whether the daemon under test serves that name (GET /name is not 404).
   */
  public static boolean supportsServlet(String name)
  {
    NiagaraDaemonClientSession session = newSession();
    try
    {
      session.sendMessage("/" + name);
      // Any other status, even 401 or 500, counts as served; only an exception or a 404 counts as
      // not served.
      return session.getLastMessageSc() != 404;
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      session.disconnect(true);
    }
  }

  private static NiagaraDaemonClientSession newSession()
  {
    return new NiagaraDaemonClientSession(_HOST, _PORT, _USER, _PASSWORD, _SYSTEM_PASSPHRASE, _SECURE);
  }

  /**
   * Set once by main and read by every new session.
   */
  public static String _HOST;
  public static int _PORT;
  public static String _USER;
  public static String _PASSWORD;
  public static String _SYSTEM_PASSPHRASE;
  public static boolean _SECURE = true;

  /** The daemon's version, read before the first test. */
  public static Version remoteDaemonVersion;

  // facts the tests record about the daemon
  public static boolean isAuthenticationReadonly;
  public static boolean isLicenseReadonly;
  public static boolean isSoftwareReadonly;
  public static boolean isNiagaraHomeReadonly;
  public static boolean isNpsdk;
  public static int daemonHttpPort;
  public static int daemonHttpsPort;
  public static Boolean isTridium;
  public static LicenseMode licenseMode;
}
