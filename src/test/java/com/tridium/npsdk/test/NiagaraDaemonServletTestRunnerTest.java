/*
 * Runs the servlet test program as a separate process against a StandboxDaemon on system-chosen
 * ports, then checks its exit status, output and the daemon's request log. Another test drives the
 * client session directly against each authentication scheme: a correct login, a follow-up request
 * with a key exchange, and a refused wrong password. Each daemon is stopped in a finally block, so
 * a failed assertion does not leave it running.
 */
package com.tridium.npsdk.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standbox.daemon.StandboxDaemon;

/**
 * The servlet program and the client session against the stand-in daemon, started here on free
 * ports.
 */
class NiagaraDaemonServletTestRunnerTest
{
  /**
   * Points the program's user home property at target.
   */
  private static final List<String> CLIENT_OPTIONS = List.of("-Dniagara.user.home=target");

  @Test
  void servletProgramPassesAgainstTheStandInDaemon()
    throws Exception
  {
    Object[] result = runServletProgram("admin", "Secret-1", true);
    Programs.assertAllPassed(result, "PlatformInfoServletTest", "AuthServletTest",
      "NreConfigServletTest", "SystemLogServletTest", "SyslogServletTest", "SharedKeyServletTest", "DaemonOutputServletTest");

    // the daemon output test's refused upgrades: a wrong path with the issued token, then a token
    // that ten newer ones replaced, on the right path
    String log = (String)result[2];
    // An issued token is 32 lowercase hex characters; the next check makes sure the wrong path was
    // never requested with an empty token.
    assertTrue(Pattern.compile("\nGET /nottherighturi\\?token=[0-9a-f]{32} -> 404\n").matcher(log).find(), "wrong path");
    assertFalse(log.contains("/nottherighturi?token= "), "wrong path without a token");
    // Eleven plain /getdaemonoutput lines, then one with the follow and updatesOnly query, all
    // answered 200, directly followed by the token request answered 400.
    assertTrue(Pattern.compile("(GET /getdaemonoutput -> 200\n){11}GET /getdaemonoutput\\?follow=\\w+&updatesOnly=\\w+ -> 200\n"
      + "GET /getdaemonoutput\\?token=[0-9a-f]{32} -> 400\n").matcher(log).find(), "old token");
  }

  @Test
  void servletProgramHaltsOnFactoryCredentials()
    throws Exception
  {
    Object[] result = runServletProgram("tridium", "niagara", false);
    // Exit status 1, and the output names the factory user.
    assertEquals(1, result[0]);
    assertTrue(((String)result[1]).contains("ERROR: The default credentials (\"tridium\") were found"));
  }

  /**
   * Run the servlet program against a stand-in daemon with these credentials, over TLS or plain
   * HTTP; return {exit status, output, the daemon's log}.
   */
  private static Object[] runServletProgram(String user, String password, boolean secure)
    throws Exception
  {
    // Program runs always use the scram-sha512/file authentication type.
    StandboxDaemon daemon = start(user, password, "scram-sha512/file");
    try
    {
      // --http is passed only for plain HTTP, and the port is chosen to match.
      List<String> args = new ArrayList<>(secure ? List.of() : List.of("--http"));
      args.addAll(List.of("localhost", String.valueOf(secure ? daemon.getHttpsPort() : daemon.getHttpPort()), user, password, "pass-1"));
      Object[] result = Programs.run(List.of(), CLIENT_OPTIONS, NiagaraDaemonServletTestRunner.class.getName(), args.toArray(new String[0]));
      // The log lines are joined and given a trailing newline, so the patterns above can require
      // "\n" on both sides of a line.
      return new Object[] { result[0], result[1], String.join("\n", daemon.backlog()) + "\n" };
    }
    finally
    {
      daemon.stop();
    }
  }

  @Test
  void sessionLogsInWithEachSchemeAndIsRefusedAWrongPassword()
    throws Exception
  {
    // Each case pairs the daemon's authentication type with whether to use TLS.
    String[][] cases = { { "basic/file", "false" }, { "digest/file", "false" }, { "scram-glibc-sha256/file", "true" },
                         { "scram-glibc-sha512/file", "false" }, { "scram-bcrypt/file", "true" } };
    for (String[] c : cases)
    {
      StandboxDaemon daemon = start("admin", "Secret-1", c[0]);
      boolean secure = Boolean.parseBoolean(c[1]);
      int port = secure ? daemon.getHttpsPort() : daemon.getHttpPort();
      try
      {
        NiagaraDaemonClientSession session = new NiagaraDaemonClientSession("127.0.0.1", port, "admin", "Secret-1", "pass-1", secure);
        session.sendMessage("/auth");
        assertEquals(200, session.getLastMessageSc(), c[0]);
        // the session cookie carries the next request, with a key exchange for SCRAM alone
        session.generateSharedSecretKey("key");
        // Only SCRAM yields a session key, so the shared key request gets 200 there and 400 for
        // basic and digest.
        assertEquals(c[0].startsWith("scram") ? 200 : 400, session.getLastMessageSc(), c[0]);

        NiagaraDaemonClientSession wrong = new NiagaraDaemonClientSession("127.0.0.1", port, "admin", "wrong", "pass-1", secure);
        wrong.setURI("/auth");
        HttpConnection conn;
        // The refusal may show as a 401 status or as an IOException whose message starts with
        // "401: Unauthorized"; both are accepted.
        try
        {
          conn = wrong.connect();
          assertEquals(401, conn.getStatusCode(), c[0]);
        }
        catch (IOException e)
        {
          assertTrue(e.getMessage().startsWith("401: Unauthorized"), c[0]);
        }
      }
      finally
      {
        daemon.stop();
      }
    }
  }

  private static StandboxDaemon start(String user, String password, String authType)
    throws Exception
  {
    StandboxDaemon daemon = new StandboxDaemon(user, password, "pass-1", authType);
    // Port 0 for both listeners lets the system pick free ports, read back through getHttpPort and
    // getHttpsPort.
    daemon.start(0, 0);
    return daemon;
  }
}
