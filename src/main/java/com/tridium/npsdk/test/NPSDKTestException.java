package com.tridium.npsdk.test;

/**
 * A test that cannot go on.
 */
public class NPSDKTestException
  extends Exception
{
  /**
   * When this escapes runChecks, runAndExit prints it and counts it as one failed check.
   */
  public NPSDKTestException(String message)
  {
    super(message);
  }
}
