package com.tridium.npsdk.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs one of the kit's programs as its own process, on this JVM's class path, and checks what it
 * printed.
 */
final class Programs
{
  /**
   * Run the main class with the JVM options and arguments, before it the given command prefix
   * (such as stubs/device); return {exit status, output}.
   */
  static Object[] run(List<String> prefix, List<String> jvmOptions, String mainClass, String... args)
    throws Exception
  {
    List<String> command = new ArrayList<>(prefix);
    // The same java as the JVM running the tests.
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.addAll(jvmOptions);
    command.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Reading all output first, with stderr merged, keeps the child from blocking on a full pipe.
    // The timeout only starts once the child closes its output.
    byte[] output = process.getInputStream().readAllBytes();
    assertTrue(process.waitFor(5, TimeUnit.MINUTES), "the program did not end");
    String text = new String(output, StandardCharsets.UTF_8);
    System.out.println(text);
    return new Object[] { process.exitValue(), text };
  }

  /** The program ended with status 0 and each test class reported no failure. */
  static void assertAllPassed(Object[] result, String... testClasses)
  {
    String output = (String)result[1];
    for (String testClass : testClasses)
      assertTrue(output.matches("(?s).*\n" + testClass + ": [1-9][0-9]* passed, 0 failed\n.*"), testClass + " failed");
    // The exit status is checked last, so a failing class is named first.
    assertEquals(0, result[0]);
  }
}
