package com.tridium.npsdk.test.providers;

import com.tridium.nre.platform.NativePlatformProviderTridium;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Date;

/**
 * SystemLogProviderTest is used to exercise the 'system log' portion
 * of the IPlatformProvider API.
 * <p>
 * The system log APIs may be used by the Niagara software to log
 * information to the target operating system logging service and to
 * read that service's contents back.
 */
public class SystemLogProviderTest
    extends PlatformProviderTest
{
  @Override
  public void testNullParameter()
  {
    // log(int, String) - null String
    System.out.println();
    System.out.println("IPlatformProvider::log(0, null)");
    // This passes when the provider accepts a null message without throwing; nothing is checked
    // afterwards.
    platformProvider.log(0, null);
    System.out.println();
  }

  @Override
  public void testTooLargeParameter()
  {
    // log(int, String) - TOO_LARGE_STRING
    System.out.println();
    System.out.println("IPlatformProvider::log(0, TOO_LARGE_STRING)");
    // The oversized message only has to be accepted without an exception.
    platformProvider.log(0, TOO_LARGE_STRING);
    System.out.println();
  }

  /**
   * Report whether the provider can write to the system log.  If writing is
   * not supported, the write related checks are skipped.
   */
  public void testCanWriteSystemLogs()
  {
    boolean canWrite = platformProvider.canWriteSystemLogMessages();
    System.out.println("IPlatformProvider::canWriteSystemLogMessages()");
    System.out.println();
    System.out.println("  " + canWrite);
    System.out.println();
  }

  /**
   * If writing is supported, system logging must be enabled successfully,
   * after which a message is written at each log level.
   */
  public void testEnableSystemLogging()
  {
    if (!platformProvider.canWriteSystemLogMessages())
    {
      System.out.println();
      System.out.println("Skipping System Log enable validation, writing to system log not supported");
      System.out.println();
      return;
    }

    boolean enabled = platformProvider.enableSystemLogging();
    System.out.println("IPlatformProvider::enableSystemLogging()");
    System.out.println();
    System.out.println("  " + enabled);
    System.out.println();

    verify(enabled, "Failed to enable system logging");

    // enableSystemLogging is called a second time, so the log writes depend on that second result
    // and not on the value checked above.
    if (platformProvider.enableSystemLogging())
    {
      // if enabled, write to all logs levels for exercise of API
      System.out.println("IPlatformProvider::log(0, This is a system log message (0))");
      platformProvider.log(0, "This is a system log message (0)");
      System.out.println("IPlatformProvider::log(1, This is a system log message (1))");
      platformProvider.log(1, "This is a system log message (1)");
      System.out.println("IPlatformProvider::log(2, This is a system log message (2))");
      platformProvider.log(2, "This is a system log message (2)");
      System.out.println("IPlatformProvider::log(3, This is a system log message (3))");
      platformProvider.log(3, "This is a system log message (3)");
      System.out.println();
    }
  }

  /**
   * Return false if we can not read system logs, this is also valid
   */
  public void testCanReadSystemLogs()
  {
    boolean canRead = platformProvider.canReadSystemLogMessages();
    System.out.println("IPlatformProvider::canReadSystemLogMessages()");
    System.out.println();
    System.out.println("  " + canRead);
    System.out.println();
  }

  /**
   * If the system logs can be read, read and print them.  If they can also
   * be written, a recognizable message is written first and must be found
   * in the returned log.
   */
  public void testReadSystemLogs()
  {
    if (!platformProvider.canReadSystemLogMessages())
    {
      System.out.println();
      System.out.println("Skipping System Log read validation, reading from system log not supported");
      System.out.println();
      return;
    }

    boolean checkForOurMessage = false;
    String ourMessage = null;
    if (platformProvider.canWriteSystemLogMessages() && platformProvider.enableSystemLogging())
    {
      // if we can write for checking, then checkForOurMessage will be true
      checkForOurMessage = true;
      // The current date makes the message unique to this run, so an entry from an earlier run
      // cannot satisfy the check.
      ourMessage = "A very recognizable system log message that was written by the test " + new Date();
      // The message is written at level 3.
      platformProvider.log(3, ourMessage);
    }

    // An empty log name asks for the default log; a null result fails inside printSystemLogs
    // and in the check below.
    String systemLog = platformProvider.readSystemLog("");
    printSystemLogs(systemLog);

    // if we wrote our message above, then ensure it exists.
    if (checkForOurMessage)
    {
      verify(systemLog != null && systemLog.contains(ourMessage), "Failed to locate a system log message");
    }

    // Only Tridium native providers on a tridium-qnx OS also have the named logs log1 and log2,
    // which are printed and not checked.
    if (platformProvider instanceof NativePlatformProviderTridium && platformProvider.getOsName().startsWith("tridium-qnx"))
    {
      printSystemLogs(platformProvider.readSystemLog("log1"));
      printSystemLogs(platformProvider.readSystemLog("log2"));
      return;
    }
  }

  /**
   * Print the first lines of the specified system log contents, each
   * truncated, followed by the number of lines read.
   */
  private void printSystemLogs(String systemLog)
  {
    // verify does not leave the method, so with a null log the assert below fails when assertions
    // are enabled, and otherwise the StringReader constructor throws.
    verify(systemLog != null, "Failed to read the system logs, readSystemLog returned null");
    assert systemLog != null;

    try (final BufferedReader bufferedReader = new BufferedReader(new StringReader(systemLog)))
    {
      int linesRead = 0;
      String currentLine = bufferedReader.readLine();
      while (currentLine != null)
      {
        // Only the first 20 lines are printed, followed by one "......" marker; all lines are
        // still counted.
        if (linesRead < 20)
        {
          System.out.println("     READ OUTPUT '" + truncateWithEllipsis(currentLine) + "'");
        }
        else if (linesRead == 20)
        {
          System.out.println("     ......");
        }

        // read next line (or exit)
        linesRead++;
        try
        {
          currentLine = bufferedReader.readLine();
        }
        catch (Exception ex)
        {
          // A read error ends the loop quietly; the lines counted so far are still reported.
          currentLine = null;
        }
      }
      System.out.println();
      System.out.println("Read " + linesRead + " lines from output");
      System.out.println();
    }
    catch (Exception e)
    {
      System.out.println("ERROR: Exception occurred while obtaining System Log output (" + e + ")");
      e.printStackTrace();
      verify(false);
    }
  }

  private static String truncateWithEllipsis(String stringToTruncate)
  {
    if (stringToTruncate == null)
    {
      return "";
    }

    // Example: a line of 200 characters is cut to 150 and "..." is added, giving 153 characters; a
    // line of exactly 150 is unchanged.
    String truncated = truncate(stringToTruncate, 150);
    if (truncated.length() != stringToTruncate.length())
    {
      truncated += "...";
    }
    return truncated;
  }

  private static String truncate(String str, int max)
  {
    return (str.length() > max) ? str.substring(0, max) : str;
  }

}
