package com.tridium.npsdk.test;

import com.tridium.npsdk.test.providers.PerfUtilProviderTest;
import com.tridium.npsdk.test.providers.SystemInfoProviderTest;
import com.tridium.npsdk.test.providers.SystemLogProviderTest;
import com.tridium.npsdk.test.providers.TimeUtilProviderTest;

/**
 * Runs the platform provider tests in this process, against the platform's provider.
 * <p>
 * The system property niagara.test.tridiumNpsdk=true sets TRIDIUM_NPSDK, which SystemInfoProviderTest reads.
 */
public class PlatformProviderAPITestRunner
{
  /**
   * Read once when the class loads. The property has to be set at startup (-D); setting it later
   * in the run has no effect.
   */
  public static final boolean TRIDIUM_NPSDK = Boolean.getBoolean("niagara.test.tridiumNpsdk");

  public static void main(String[] args)
  {
    NPSDKTest.runAndExit(new PerfUtilProviderTest(), new SystemInfoProviderTest(),
                         new SystemLogProviderTest(), new TimeUtilProviderTest());
  }
}
