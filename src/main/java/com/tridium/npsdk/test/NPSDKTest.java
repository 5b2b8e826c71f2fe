package com.tridium.npsdk.test;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the provider and servlet tests share: counting checks, and running a group of tests.
 */
public abstract class NPSDKTest
{
  public void setup()
    throws Exception
  {
  }

  public void cleanup()
  {
  }

  /**
   * Run this test's checks, after setup().
   */
  protected abstract void runChecks()
    throws Exception;

  public void verify(boolean condition)
  {
    verify(condition, null);
  }

  /**
   * Record a passed or failed check; a failure prints the message, or the caller's place when
   * there is none. Never throws, and may be called from any thread.
   */
  public void verify(boolean condition, String message)
  {
    if (condition)
    {
      passed.incrementAndGet();
      return;
    }
    failed.incrementAndGet();
    if (message == null)
    {
      StackTraceElement[] stack = new Throwable().getStackTrace();
      // Frame 0 is this method. When reached through verify(boolean), frame 1 is that overload, so
      // the test's own line is frame 2; otherwise it is frame 1.
      StackTraceElement caller = stack[stack.length > 2 && "verify".equals(stack[1].getMethodName()) ? 2 : 1];
      message = "check failed at " + caller;
    }
    System.out.println("FAILED: " + message);
  }

  /**
   * Print the message and end the whole run with a failing exit status.
   */
  public static void exitTestWithMessage(String message)
  {
    System.out.println(message);
    System.out.flush();
    System.exit(1);
  }

  /**
   * Run each test (setup, its checks, cleanup), print its result and a closing
   * {@code N passed, N failed}, and exit: with status 0 only when nothing failed.
   */
  protected static void runAndExit(NPSDKTest... tests)
  {
    int passedTotal = 0;
    int failedTotal = 0;
    for (NPSDKTest test : tests)
    {
      String name = test.getClass().getSimpleName();
      System.out.println();
      System.out.println("==== " + name + " ====");
      try
      {
        // setup() is inside the try, so a setup that throws counts as one failed check and
        // cleanup() still runs.
        test.setup();
        test.runChecks();
      }
      catch (Throwable t)
      {
        t.printStackTrace(System.out);
        test.verify(false, name + " ended with " + t);
      }
      finally
      {
        test.cleanup();
      }
      System.out.println(name + ": " + test.passed + " passed, " + test.failed + " failed");
      passedTotal += test.passed.get();
      failedTotal += test.failed.get();
    }
    System.out.println();
    System.out.println(passedTotal + " passed, " + failedTotal + " failed");
    System.out.flush();
    // Status 0 only when no test failed any check, across all tests.
    System.exit(failedTotal == 0 ? 0 : 1);
  }

  /**
   * Atomic, so checks made from other threads are all counted.
   */
  private final AtomicInteger passed = new AtomicInteger();
  private final AtomicInteger failed = new AtomicInteger();
}
