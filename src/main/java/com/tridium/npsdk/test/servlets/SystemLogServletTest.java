/*
 * Exercises the platform's /systemlog servlet. setup sends a bare GET /systemlog and keeps only
 * the status code, which verifySc expects to be 200. verifyLogs fetches the default log or a named
 * one, checks the Content-Type and Content-Length headers, echoes the first lines and counts the
 * rest. test reads the default log, then log1 and log2 only when the test runner reports that the
 * "qnx" servlet is supported.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.baja.nre.util.TextUtil;

public class SystemLogServletTest extends NPSDKServletTest {

  /**
   * Only the status code of the bare request is kept, and the connection is closed without reading
   * the body.
   */
  public void setup() throws Exception {
    super.setup();
    session.setMethod("GET");
    session.setURI("/systemlog");
    HttpConnection conn = session.connect();
    rc = conn.getStatusCode();
    conn.close();
  }

  ///////////////////////////////////////////////////////////////////////////
  // verifySc
  ///////////////////////////////////////////////////////////////////////////
  public void verifySc() {
    // this request is always valid, even without the logName parameter
    verify(rc == 200);
  }

  ///////////////////////////////////////////////////////////////////////////
  // verifyLogs
  ///////////////////////////////////////////////////////////////////////////
  public void verifyLogs(String logName) {

    System.out.println();
    if (logName != null) {
      System.out.println("Testing system logs with logName = " + logName + "...");
    }
    else {
      System.out.println("Testing system logs...");
    }
    System.out.println();

    // With a null logName no query is added; otherwise the log is requested as ?log=logName.
    final String queryString = "/systemlog" + ((logName == null) ? "" : ("?log=" + logName));

    session.setMethod("GET");
    session.setURI(queryString);
    HttpConnection connection = null;
    InputStream is = null;
    BufferedReader rdr = null;
    // request echoing is turned off while the log is read
    HttpConnection.echoRequest = false;
    // The static HttpConnection.echoRequest flag was cleared just before this try block. It is set
    // back to true in the finally block on every exit, including the early return for an empty log
    // and any caught exception.
    try {
      connection = session.connect();

      connection.checkOk();

      verify("text/plain".equals(connection.getResponseHeader("Content-Type")),
                "Failed to get expected Content-Type in a SystemLog response");
      // A negative value is treated as a missing Content-Length header and fails the check. Zero
      // is accepted and ends the method early, with no body read.
      int contentLen = connection.getResponseHeaderInt("Content-Length");
      if (contentLen < 0)
        verify(false, "Content-Length should have been present in a SystemLog response");

      if (contentLen == 0) {
        return; // length of 0 is valid
      }

      is = connection.getInputStream();
      if (is == null) {
        System.out.println("ERROR: Failed to initialize InputStream in systemlog test");
        throw new Exception("Failed to initialize InputStream in systemlog test");
      }

      // The body is decoded as UTF-8 and read line by line.
      rdr = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

      // read buffer
      String outputStr = rdr.readLine();
      int numLines = 0;
      // Each line's text is printed only while numLines is below 20, and the 21st line prints a
      // single "......". A 25-line log therefore shows 20 lines, one "......" and then "Read 25
      // lines from output".
      int numToPrint = 20; // first n lines from output
      while (outputStr != null) {
        if (numLines < numToPrint) {
          System.out.println("     READ OUTPUT '" + truncateWithEllipsis(outputStr) + "'");
        } else if (numLines == numToPrint) {
          System.out.println("     ......");
        }
        ++numLines;
        // A read error after the first line ends the loop quietly and keeps the count reached so
        // far.
        try {
          outputStr = rdr.readLine();
        }
        catch (Exception e) {
          // no more to read
          break;
        }
      }

      System.out.println();
      System.out.println("Read " + numLines + " lines from output");
      System.out.println();
    }
    catch (Exception e) {
      System.out.println("ERROR: Exception occurred while obtaining System Log output (" + e + ")");
      e.printStackTrace();
      verify(false);
    }
    finally {
      // The reader, the stream and the connection are closed separately, each in its own try
      // block, so a failure in one close does not skip the others.
      HttpConnection.echoRequest = true;
      if (rdr != null) try {
        rdr.close();
      } catch(Exception e) {
        // ignore
      }
      if (is != null) try {
        is.close();
      } catch(Exception e) {
        // ignore
      }
      if (connection != null) try {
        connection.close();
      } catch (Exception e) {
        // ignore
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // test
  ///////////////////////////////////////////////////////////////////////////
  public void test()
    throws NPSDKTestException {
    verifySc();
    verifyLogs(null);
    // Check for other named logs if they are supported
    if (!NiagaraDaemonServletTestRunner.supportsServlet("qnx")) {
      // Without that support, only the default log is checked.
      return;
    }
    verifyLogs("log1");
    verifyLogs("log2");
  }

  // globals
  private int rc;


  /**
   * Truncates a string to 150 characters, appending "..." if anything was cut off.
   * @param stringToTruncate the string to be truncated
   * @return the truncated string, or an empty string for null
   */
  private static String truncateWithEllipsis(String stringToTruncate) {

    if (stringToTruncate == null) {
      return "";
    }

    final int MAX_LEN = 150;
    String s = TextUtil.truncate(stringToTruncate, MAX_LEN);
    // TextUtil.truncate's result is compared by length with the input, and "..." is appended only
    // when the result came back shorter.
    if (s.length() != stringToTruncate.length()) {
      s += "...";
    }
    return s;
  }
}
