/*
 * Runs the platform provider test program as a process, with stubs/device as the command prefix
 * and the home property set under stubs. It requires all four provider test classes to pass with
 * no time checks skipped.
 */
package com.tridium.npsdk.test;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlatformProviderAPITestRunnerTest
{
  /** The provider program passes on the stand-in device, its clock under stubs/device. */
  @Test
  void providerProgramPassesOnTheStandInDevice()
    throws Exception
  {
    Object[] result = Programs.run(List.of("stubs/device"), List.of("-Dniagara.home=stubs/niagara"),
                                   PlatformProviderAPITestRunner.class.getName());
    Programs.assertAllPassed(result, "PerfUtilProviderTest", "SystemInfoProviderTest", "SystemLogProviderTest",
                             "TimeUtilProviderTest");
    assertFalse(((String)result[1]).contains("NOTE: skipping"), "time checks skipped");
  }
}
