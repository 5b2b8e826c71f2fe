/*
 * Exercises the platform's /syslog servlet over the shared session and checks that accepted syslog
 * settings are reported back by /platformInfo. setup sends a bare GET /syslog and leaves the
 * parsed XML body and status code in xmlResponse and rc, which verifySc and verifyXml only read.
 * verifySyslogStatus asks for the message queue status. verifySyslogConfig sends one update per
 * row of VALIDITY_TEST_CASES and, for rows expected to succeed, compares the stored values. test
 * runs these in a fixed order, and verifyXml must come before the later checks because they
 * overwrite xmlResponse.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class SyslogServletTest extends NPSDKServletTest {

  /**
   * After the superclass setup, sends GET /syslog with no query string and closes the connection.
   * The parsed body and status code it stores are the only input to verifySc and verifyXml.
   */
  public void setup() throws Exception {
    super.setup();
    session.setMethod("GET");
    session.setURI("/syslog");
    HttpConnection conn = session.connect();
    // The body is parsed as XML even though the status is expected to be an error, because
    // verifyXml checks the error element that comes back.
    xmlResponse = XParser.make(conn.getInputStream()).parse();
    rc = conn.getStatusCode();
    conn.close();
  }

  ///////////////////////////////////////////////////////////////////////////
  // verifySc
  ///////////////////////////////////////////////////////////////////////////
  public void verifySc() {
    // Should always get a bad request
    verify(rc == 400, "Expected to get bad request for URL with no query");
  }

  ///////////////////////////////////////////////////////////////////////////
  // verifyXml
  ///////////////////////////////////////////////////////////////////////////
  public void verifyXml() {
    // The error body must be an element named error whose code attribute repeats the HTTP status.
    // geti falls back to -1 when the attribute is absent, so a missing code fails with the message
    // "Invalid statusCode value (-1)".
    verify("error".equals(xmlResponse.name()));
    int code = xmlResponse.geti("code", -1);
    verify(code == 400, "Invalid statusCode value (" + code + ")");
  }

  ///////////////////////////////////////////////////////////////////////////
  // verifySyslogStatus
  ///////////////////////////////////////////////////////////////////////////
  public void verifySyslogStatus()
  {
    // The status request is sent without a CSRF token, unlike the update requests in
    // verifySyslogConfig.
    String queryString = "/syslog?status=true";
  
    session.setMethod("GET");
    session.setURI(queryString);
    HttpConnection connection = null;
    try
    {
      connection = session.connect();
  
      // Any exception from here on, including one from the status check or the parse, is printed
      // and recorded as a failed verify instead of escaping the method.
      connection.checkOk();
      xmlResponse = XParser.make(connection.getInputStream()).parse();
      verify("syslogMessageQueue".equals(xmlResponse.name()));
      // Only the presence of the three attributes is checked: get returns the supplied null
      // default when an attribute is absent, and their values are never examined.
      verify(xmlResponse.get("queueFullPercentage", null) != null,
                                                "Queue Full Percentage missing from Syslog Message Queue Status");
      verify(xmlResponse.get("platformSyslogDisabled", null) != null,
                                                "Platform Syslog Disabled missing from Syslog Message Queue Status");
      verify(xmlResponse.get("platformSyslogServerConnected", null) != null,
                                                "Platform Syslog Server Connected missing from Syslog Message Queue Status");
    }
    catch(Exception e)
    {
      e.printStackTrace();
      verify(false);
    }
  
    // The close sits after the catch block, so it also runs when the try block threw after the
    // connection was opened.
    if (connection != null)
      connection.close();
  }

  ///////////////////////////////////////////////////////////////////////////
  // verifySyslogConfig
  ///////////////////////////////////////////////////////////////////////////
  public void verifySyslogConfig() {
    /*
     *  index 0: enabled (optional) - null indicates the param is not supplied
     *  index 1: serverHost (optional) - null indicates the param is not supplied
     *  index 2: serverPort (optional) - null indicates the param is not supplied
     *  index 3: messageType (optional) - null indicates the param is not supplied
     *  index 4: transportProtocol (optional) - null indicates the param is not supplied
     *  index 5: clientAlias (optional) - null indicates the param is not supplied
     *  index 6: clientPassword (optional) - null indicates the param is not supplied
     *  index 7: platformLogEnabled (optional) - null indicates the param is not supplied
     *  index 8: stationLogEnabled (optional) - null indicates the param is not supplied
     *  index 9: stationAuditEnabled (optional) - null indicates the param is not supplied
     *  index 10: securityAuditEnabled (optional) - null indicates the param is not supplied
     *  index 11: skipIndex - not sent by this test
     *  index 12: facility (optional) - null indicates the param is not supplied
     *  index 13: queueSize (optional) - null indicates the param is not supplied
     *  index 14: logLevelFilter (optional) - null indicates the param is not supplied
     *  index 15: isValid - This is the expected outcome for the test case
    */
  
    for (Object[] current : VALIDITY_TEST_CASES) {
      // The method pauses 250 ms before each row's update. An interrupted sleep is ignored and the
      // row still runs.
      try {
        Thread.sleep(250);
      } catch (Exception e) {
        // eat it
      }

      // Every update query starts with update=true and adds only the non-null cells. A null cell
      // therefore tests the servlet with that parameter left out; for example, the third row sends
      // no enabled parameter at all.
      StringBuilder qs = new StringBuilder("/syslog?update=true");
  
      if (current[ENABLED_INDEX] != null) {
        qs.append("&enabled=").append(current[ENABLED_INDEX]);
      }
      if (current[HOSTNAME_INDEX] != null) {
        qs.append("&serverHost=").append(current[HOSTNAME_INDEX]);
      }
      if (current[PORT_INDEX] != null) {
        qs.append("&serverPort=").append(current[PORT_INDEX]);
      }
      if (current[MESSAGE_TYPE_INDEX] != null) {
        qs.append("&messageType=").append(current[MESSAGE_TYPE_INDEX]);
      }
      if (current[TRANSPORT_INDEX] != null) {
        qs.append("&transportProtocol=").append(current[TRANSPORT_INDEX]);
      }
      if (current[CLIENT_ALIAS_INDEX] != null) {
        qs.append("&clientAlias=").append(current[CLIENT_ALIAS_INDEX]);
      }
      if (current[CLIENT_PASSWORD_INDEX] != null) {
        qs.append("&clientPassword=").append(current[CLIENT_PASSWORD_INDEX]);
      }
      if (current[PLATFORM_LOG_ENABLED_INDEX] != null) {
        qs.append("&platformLogEnabled=").append(current[PLATFORM_LOG_ENABLED_INDEX]);
      }
      if (current[STATION_LOG_ENABLED_INDEX] != null) {
        qs.append("&stationLogEnabled=").append(current[STATION_LOG_ENABLED_INDEX]);
      }
      // logLevelFilter comes from index 14 but is appended ahead of the audit flags, so the
      // parameter order in the query does not follow index order. Index 11 is never appended.
      if (current[DEBUG_LEVEL_INDEX] != null) {
        qs.append("&logLevelFilter=").append(current[DEBUG_LEVEL_INDEX]);
      }
      if (current[STATION_AUDIT_ENABLED_INDEX] != null) {
        qs.append("&stationAuditEnabled=").append(current[STATION_AUDIT_ENABLED_INDEX]);
      }
      if (current[SECURITY_AUDIT_ENABLED_INDEX] != null) {
        qs.append("&securityAuditEnabled=").append(current[SECURITY_AUDIT_ENABLED_INDEX]);
      }
  
      if (current[FACILITY_INDEX] != null) {
        qs.append("&facility=").append(current[FACILITY_INDEX]);
      }
      if (current[QUEUE_SIZE_INDEX] != null) {
        qs.append("&queueSize=").append(current[QUEUE_SIZE_INDEX]);
      }

      // Every update names the shared key updateSyslogSettings, and the session's CSRF token is
      // appended only after the query is complete.
      qs.append("&sharedKeyName=").append("updateSyslogSettings");
      String queryString = qs.toString();
  
      queryString = session.appendSessionCSRFToken(queryString);
      session.setMethod("GET");
      session.setURI(queryString);
      HttpConnection connection = null;
      try {
        connection = session.connect();
        // Index 15 holds a Boolean that is unboxed here. A row expected to be valid must get an OK
        // status, and any other row must get exactly 500. For example, the row with serverPort
        // "-5" expects 500.
        if ((boolean) current[LAST_TEST_INDEX]) // expected outcome of the test case
          connection.checkOk();
        else
          connection.checkStatus(500);
        verify(true);
        // The response body is read to the end before the connection is closed.
        NiagaraDaemonClientSession.readFully(connection);
      } catch (Exception e) {
        e.printStackTrace();
        verify(false);
      }

      if (connection != null)
        connection.close();
  
      // Only rows expected to succeed are read back, so a rejected update is checked by its status
      // code alone.
      if ((boolean) current[LAST_TEST_INDEX]) {  // only valid updates are checked against the platform info
        queryString = "/platformInfo";
        session.setMethod("GET");
        session.setURI(queryString);
        try {
          connection = session.connect();
          connection.checkOk();
          xmlResponse = XParser.make(connection.getInputStream()).parse();
          // If /platformInfo has no syslogSupported element, every comparison below is skipped and
          // the row passes on the update status alone.
          XElem elem = xmlResponse.elem("syslogSupported");
          if (elem != null) {
            if (current[ENABLED_INDEX] != null) {
              // Boolean columns are compared after Boolean.parseBoolean, which yields true only
              // for "true" ignoring case. A row sending enabled=bogus therefore expects the
              // platform to report "false".
              verify(String.valueOf(Boolean.parseBoolean((String) current[ENABLED_INDEX]))
                .equals(elem.get("enabled")),
                "enabled state does not match expected value from Syslog Support Element, expected '"
                  + current[ENABLED_INDEX] + "' got '" + elem.get("enabled") + "'");
            }
  
            if (current[HOSTNAME_INDEX] != null) {
              // String columns are compared exactly as they were sent. For example, serverPort
              // "1514" must come back as the attribute value "1514", and the second row's host is
              // compared as spelled.
              verify(current[HOSTNAME_INDEX].equals(elem.get("serverHost")),
                "serverHost state does not match expected value from Syslog Support Element, expected '"
                  + current[HOSTNAME_INDEX] + "' got '" + elem.get("serverHost") + "'");
            }
  
            if (current[PORT_INDEX] != null) {
              verify(current[PORT_INDEX].equals(elem.get("serverPort")),
                "serverPort state does not match expected value from Syslog Support Element, expected '"
                  + current[PORT_INDEX] + "' got '" + elem.get("serverPort") + "'");
            }
            if (current[MESSAGE_TYPE_INDEX] != null) {
              verify(current[MESSAGE_TYPE_INDEX].equals(elem.get("messageType")),
                "messageType state does not match expected value from Syslog Support Element, expected '"
                  + current[MESSAGE_TYPE_INDEX] + "' got '" + elem.get("messageType") + "'");
            }
            if (current[TRANSPORT_INDEX] != null) {
              verify(current[TRANSPORT_INDEX].equals(elem.get("transportProtocol")),
                "transportProtocol state does not match expected value from Syslog Support Element, expected '"
                  + current[TRANSPORT_INDEX] + "' got '" + elem.get("transportProtocol") + "'");
            }
            if (current[CLIENT_ALIAS_INDEX] != null) {
              verify(current[CLIENT_ALIAS_INDEX].equals(elem.get("clientAlias")),
                "clientAlias state does not match expected value from Syslog Support Element, expected '"
                  + current[CLIENT_ALIAS_INDEX] + "' got '" + elem.get("clientAlias") + "'");
            }
            if (current[CLIENT_PASSWORD_INDEX] != null) {
              // In every row expected to succeed, clientPassword is null, so with the current
              // table this comparison never runs.
              verify(current[CLIENT_PASSWORD_INDEX].equals(elem.get("clientPassword")),
                "clientPassword state does not match expected value from Syslog Support Element, expected '"
                  + current[CLIENT_PASSWORD_INDEX] + "' got '" + elem.get("clientPassword") + "'");
            }
  
            if (current[PLATFORM_LOG_ENABLED_INDEX] != null) {
              verify(String.valueOf(Boolean.parseBoolean(
                (String) current[PLATFORM_LOG_ENABLED_INDEX]))
                .equals(elem.get("platformLogEnabled")),
                "platformLogEnabled state does not match expected value from Syslog Support Element, expected '"
                  + current[PLATFORM_LOG_ENABLED_INDEX] + "' got '" + elem.get("platformLogEnabled")
                  + "'");
            }
            if (current[STATION_LOG_ENABLED_INDEX] != null) {
              verify(String.valueOf(Boolean.parseBoolean(
                (String) current[STATION_LOG_ENABLED_INDEX]))
                .equals(elem.get("stationLogEnabled")),
                "stationLogEnabled state does not match expected value from Syslog Support Element, expected '"
                  + current[STATION_LOG_ENABLED_INDEX] + "' got '" + elem.get("stationLogEnabled") + "'");
            }
            if (current[DEBUG_LEVEL_INDEX] != null) {
              verify(current[DEBUG_LEVEL_INDEX]
                .equals(elem.get("logLevelFilter")),
                "logLevelFilter state does not match expected value from Syslog Support Element, expected '"
                  + current[DEBUG_LEVEL_INDEX] + "' got '" + elem.get("logLevelFilter") + "'");
            }

            if (current[STATION_AUDIT_ENABLED_INDEX] != null) {
              verify(String.valueOf(Boolean.parseBoolean(
                (String) current[STATION_AUDIT_ENABLED_INDEX]))
                .equals(elem.get("stationAuditEnabled")),
                "stationAuditEnabled state does not match expected value from Syslog Support Element, expected '"
                      + current[STATION_AUDIT_ENABLED_INDEX] + "' got '" + elem.get("stationAuditEnabled") + "'");
            }
            if (current[SECURITY_AUDIT_ENABLED_INDEX] != null) {
              verify(String.valueOf(Boolean.parseBoolean(
                (String) current[SECURITY_AUDIT_ENABLED_INDEX]))
                .equals(elem.get("securityAuditEnabled")),
                "securityAuditEnabled state does not match expected value from Syslog Support Element, expected '"
                  + current[SECURITY_AUDIT_ENABLED_INDEX] + "' got '" + elem.get("securityAuditEnabled") + "'");
            }

            if (current[FACILITY_INDEX] != null) {
              verify(current[FACILITY_INDEX]
                .equals(elem.get("facility")),
                "facility state does not match expected value from Syslog Support Element, expected '"
                  + current[FACILITY_INDEX] + "' got '" + elem.get("facility") + "'");
            }
            if (current[QUEUE_SIZE_INDEX] != null) {
              verify(current[QUEUE_SIZE_INDEX]
                .equals(elem.get("queueSize")),
                "queueSize state does not match expected value from Syslog Support Element, expected '"
                  + current[QUEUE_SIZE_INDEX] + "' got '" + elem.get("queueSize") + "'");
            }
          }
        }
        catch(Exception e) {
          e.printStackTrace();
          verify(false);
        }
  
        if (connection != null)
          connection.close();
      }
    }
  }

  /**
   * Test the platform Syslog service.
   * @throws com.tridium.npsdk.test.NPSDKTestException
   */
  public void test()
    throws NPSDKTestException {
    // The order matters: verifySc and verifyXml read what setup stored, while verifySyslogStatus
    // and verifySyslogConfig overwrite xmlResponse.
    verifySc();
    verifyXml();
    verifySyslogStatus();
    verifySyslogConfig();
  }

  // the indices for the items in the VALIDITY_TEST_CASES arrays (in the order listed
  // in the comment in verifySyslogConfig)
  private static final int ENABLED_INDEX = 0;
  private static final int HOSTNAME_INDEX = 1;
  private static final int PORT_INDEX = 2;
  private static final int MESSAGE_TYPE_INDEX = 3;
  private static final int TRANSPORT_INDEX = 4;
  private static final int CLIENT_ALIAS_INDEX = 5;
  private static final int CLIENT_PASSWORD_INDEX = 6;
  private static final int PLATFORM_LOG_ENABLED_INDEX = 7;
  private static final int STATION_LOG_ENABLED_INDEX = 8;
  private static final int STATION_AUDIT_ENABLED_INDEX = 9;
  private static final int SECURITY_AUDIT_ENABLED_INDEX = 10;
  /**
   * Index 11 has no constant. That column is never sent or compared, so rows that vary only index
   * 11 behave like the baseline row.
   */
  private static final int FACILITY_INDEX = 12;
  private static final int QUEUE_SIZE_INDEX = 13;
  private static final int DEBUG_LEVEL_INDEX = 14;
  /**
   * Unboxed with a cast to boolean in verifySyslogConfig, so every row must hold a Boolean here.
   */
  private static final int LAST_TEST_INDEX = 15;  // expected outcome (isValid) of the test case

  /**
   * Each row has 16 entries: string parameter values or null to omit a parameter, then the
   * expected Boolean. After the first two full configurations, each row changes one column of the
   * same baseline to null, another value or "bogus", and the last row restores the baseline.
   * Boolean flag columns given "bogus" still expect success. Bad host, port, message type,
   * transport, password, facility, queue size or log level values expect a 500.
   */
  private static final Object[][] VALIDITY_TEST_CASES = {
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", true},
    {"true", "servetHost1", "1515", "ietf", "udp", "clientAlias2", null, "false", "false","false", "false", "false", "local1", "1001", "warning", true},
    {null, "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", true},
    {"bogus", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", true},
    {"false", null, "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", true},
    {"false", "127.0.0.1", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", true},
    {"false", "bogus%20host%20name", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", false},
    {"false", "serverHost", null, "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", true},
    {"false", "serverHost", "-5", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", false},
    {"false", "serverHost", "xxx", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", false},
    {"false", "serverHost", "1514", null, "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", true},
    {"false", "serverHost", "1514", "bogus", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", false},
    {"false", "serverHost", "1514", "bsd", null, "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", true},
    {"false", "serverHost", "1514", "bsd", "bogus", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", false},
    {"false", "serverHost", "1514", "bsd", "tcp", null, null, "true", "true", "true", "true", "true", "local0", "1000", "info", true},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", true},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", "bogus", "true", "true", "true", "true", "true", "local0", "1000", "info", false},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, null, "true", "true", "true", "true", "local0", "1000", "info", true},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "bogus", "true", "true", "true", "true", "local0", "1000", "info", true},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", null, "true", "true", "true", "local0", "1000", "info", true},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "bogus", "true", "true", "true", "local0", "1000", "info", true},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", null, "true", "local0", "1000", "info", true},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "bogus", "true", "local0", "1000", "info", true},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", null, "local0", "1000", "info", true},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "bogus", "local0", "1000", "info", true},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", null, "1000", "info", true},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "bogus", "1000", "info", false},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", null, "info", true},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "-1000", "info", false},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", null, true},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "bogus", false},
    {"false", "serverHost", "1514", "bsd", "tcp", "clientAlias", null, "true", "true", "true", "true", "true", "local0", "1000", "info", true}
  };

  // globals
  private XElem xmlResponse;
  /**
   * Status code of setup's bare request. Only verifySc reads it.
   */
  private int rc;
}
