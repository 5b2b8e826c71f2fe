/*
 * Gives each servlet test a fresh client session in setup, built from the runner's static host,
 * port, credentials, passphrase and TLS flag. It runs the subclass's single test as its checks and
 * disconnects the session in cleanup.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTest;
import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;

/**
 * Base of the daemon servlet tests: each has a session with the daemon under test.
 */
public abstract class NPSDKServletTest
  extends NPSDKTest
{
  @Override
  public void setup()
    throws Exception
  {
    session = new NiagaraDaemonClientSession(NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT,
      NiagaraDaemonServletTestRunner._USER, NiagaraDaemonServletTestRunner._PASSWORD,
      NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE, NiagaraDaemonServletTestRunner._SECURE);
  }

  @Override
  public void cleanup()
  {
    // The null check covers a setup that threw before the session was assigned.
    if (session != null) session.disconnect(true);
  }

  public abstract void test()
    throws NPSDKTestException;

  @Override
  protected void runChecks()
    throws Exception
  {
    test();
  }

  protected NiagaraDaemonClientSession session;
}
