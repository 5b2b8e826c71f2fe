/*
 * Checks an HTTP endpoint at /nreconfig that reports memory space sizes as XML, and checks that it
 * rejects malformed update requests. setup sends a plain GET and stores the status code and parsed
 * XML in fields. test then runs verifySc, verifyXml and verifyFailure in that order. verifyXml
 * records totalMemory and version, which later checks read to decide what to expect. Every request
 * goes through the one shared session and overwrites rc, and sometimes xmlResponse.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Tests of nreconfig servlet to configure memory spaces
 */
public class NreConfigServletTest extends NPSDKServletTest
{
  @Override
  public void setup()
    throws Exception
  {
    // The parent setup runs first, before the inherited session is configured here.
    super.setup();
    
    // A GET with no update parameter only reads the configuration, so setup expects a normal XML
    // body.
    session.setMethod("GET");
    session.setURI("/nreconfig");

    HttpConnection conn = session.connect();
    rc = conn.getStatusCode();
    // A body that fails to parse throws out of setup, before any verify method runs.
    xmlResponse = XParser.make(conn.getInputStream()).parse();
  }

  /**
   * Verify status code.
   */
  public void verifySc()
  {
    verify(rc == 200);
  }

  /**
   * Verify XML result is what we expected.
   */
  public void verifyXml()
    throws NPSDKTestException
  {
    // The root name is compared case-insensitively, so "NRECONFIG" would also pass.
    verify("nreConfig".equalsIgnoreCase(xmlResponse.name()));

    // Presence is checked on its own because geti falls back to 0 when the attribute is absent,
    // which would otherwise look like an invalid size.
    verify(xmlResponse.get("totalMemory", null) != null,
        "totalMemory attribute missing from nreConfig element");            
    totalMemory = xmlResponse.geti("totalMemory", 0);
    verify(totalMemory > 0,
        "Total memory specification \"" + totalMemory + "\" is invalid");
    // An absent version counts as 1. Version 2 or higher adds the system element, and 3 or higher
    // adds the maximum attribute.
    version = xmlResponse.geti("version", 1);
    verify(version > 0, "Invalid version \"" + version + "\" specified");

    // Test 4 standard elements
    XElem hsElem = xmlResponse.elem("heapSpace");
    verify(hsElem != null, "Missing heapSpace element in nreConfig element");
    assert hsElem != null;
    verifyNreConfigSpaceElement(hsElem);

    XElem hsMeta = xmlResponse.elem("metaSpace");
    verify(hsMeta != null, "Missing metaSpace element in nreConfig element");
    assert hsMeta != null;
    verifyNreConfigSpaceElement(hsMeta);

    XElem ramDisk = xmlResponse.elem("ramDisk");
    verify(ramDisk != null, "Missing ramDisk element in nreConfig element");
    assert ramDisk != null;
    verifyNreConfigSpaceElement(ramDisk);

    XElem codeCache = xmlResponse.elem("codeCache");
    verify(codeCache != null, "Missing codeCache element in nreConfig element");
    assert codeCache != null;
    verifyNreConfigSpaceElement(codeCache);

    // Only from version 2 does the response carry a fifth space for the system reserve.
    if (version >= 2)
    {
      XElem systemReserve = xmlResponse.elem("system");
      verify(systemReserve != null, "Missing system element in nreConfig element");
      assert systemReserve != null;
      verifyNreConfigSpaceElement(systemReserve);

      verify(systemReserve.get("default", null) != null,
             "Missing default attribute for space element \""
             + systemReserve.name());
      int systemReserveDefault = systemReserve.geti("default", 0);

      // Other spaces only need a default below totalMemory, but the system reserve default must be
      // exactly zero.
      verify (systemReserveDefault == 0,
              "NRE Configuration System Reserve default value should always " +
              "be zero, found " + systemReserveDefault);
    }
  }

  /**
   * Verify HTTP 403 if "update" parameter is specified
   */
  public void verifyFailure()
    throws NPSDKTestException
  {
    session.setMethod("GET");
    // This URI is sent without the session CSRF token that verifyBadRequest appends, and a 403 is
    // expected here instead of a 400.
    session.setURI("/nreconfig?update=true");
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      rc = conn.getStatusCode();
      // The body is consumed or parsed before the status is judged, so the connection is drained
      // before close.
      readXmlOrSkip(conn);
      verify(rc == 403);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      // Any exception during the request counts as a failed check instead of escaping the test.
      verify(false);
    }
    finally
    {
      // The empty catch discards whatever close throws, including when connect failed and conn is
      // still null.
      try { conn.close(); } catch (Exception ex) {}
    }
    // metaspace missing
    verifyBadRequest("/nreconfig?update=true&heapSpaceSize=0");
    // ram disk missing
    verifyBadRequest("/nreconfig?update=true&heapSpaceSize=0&metaSpaceSize=0");
    // code cache missing
    verifyBadRequest("/nreconfig?update=true&heapSpaceSize=0&metaSpaceSize=0&ramDiskSize=0");
    // All four sizes are zero here. For version 1 this is the full parameter set with zero values,
    // and for version 2 and up systemSize is still absent.
    verifyBadRequest("/nreconfig?update=true&heapSpaceSize=0&metaSpaceSize=0&ramDiskSize=0&codeCacheSize=0");

    // For version 2 and up, need system size
    if (version >= 2)
    {
      // With all five sizes present, zero values alone must still give 400.
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=0&metaSpaceSize=0&ramDiskSize=0&codeCacheSize=0&systemSize=0");
    }
    
    // bad minimum / maximum
    if (version >= 2)
    {
      // Each request in this group makes one size out of range, either 0 or 100000, and leaves the
      // rest at 64, 34, 32, 16 and 6, so each 400 can be traced to one field.
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=0&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=16&systemSize=6");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=0&ramDiskSize=32&codeCacheSize=16&systemSize=6");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=0&systemSize=6");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=100000&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=16&systemSize=6");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=100000&ramDiskSize=32&codeCacheSize=16&systemSize=6");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=100000&codeCacheSize=16&systemSize=6");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=100000&systemSize=6");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=16&systemSize=100000");
  
      // NaN's
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=asdf&metaSpaceSize=6&ramDiskSize=6&codeCacheSize=6&systemSize=6");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=asdf&ramDiskSize=6&codeCacheSize=6&systemSize=6");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=asdf&codeCacheSize=6&systemSize=6");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=6&codeCacheSize=asdf&systemSize=6");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=6&codeCacheSize=6&systemSize=asdf");
    }
    else
    {
      // Version 1 requests never include systemSize and cover only the four standard spaces.
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=0&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=16");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=0&ramDiskSize=32&codeCacheSize=16");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=0");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=100000&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=16");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=100000&ramDiskSize=32&codeCacheSize=16");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=100000&codeCacheSize=16");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=64&metaSpaceSize=34&ramDiskSize=32&codeCacheSize=100000");
  
      // NaN's
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=dsadf&metaSpaceSize=6&ramDiskSize=6&codeCacheSize=6");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=asdf&ramDiskSize=6&codeCacheSize=6");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=asdf&codeCacheSize=6");
      verifyBadRequest("/nreconfig?update=true&heapSpaceSize=6&metaSpaceSize=6&ramDiskSize=6&codeCacheSize=asdf");
    }
  }

  
  /**
   * Test method
   */
  public void test()
    throws NPSDKTestException
  {
    // verifyXml must run before verifyFailure because it sets the version field that chooses which
    // bad requests are sent.
    verifySc();
    verifyXml();
    verifyFailure();
  }

  private void verifyBadRequest(String uri)
  {
    // The token is appended so that these requests are judged on their size parameters, with a 400
    // expected instead of the 403 from the token-less request.
    uri = session.appendSessionCSRFToken(uri);
    session.setMethod("GET");
    session.setURI(uri);
    HttpConnection conn = null;
    try
    {
      conn = session.connect();
      rc = conn.getStatusCode();
      // A non-empty error body replaces xmlResponse. verifyXml has already finished with
      // xmlResponse by the time this runs.
      readXmlOrSkip(conn);
      verify(rc == 400);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      verify(false);
    }
    finally
    {
      try { conn.close(); } catch (Exception ex) {}
    }
  }
  
  /**
   * Each of default, current and minimum must be present and below totalMemory, and minimum may
   * not exceed current or default. For example, with totalMemory 512, minimum 16, default 64 and
   * current 48 all pass, while current 10 fails the range check.
   */
  private void verifyNreConfigSpaceElement(XElem spaceElem)
    throws NPSDKTestException
  {
    verify(spaceElem != null);
    assert spaceElem != null;

    verify(spaceElem.get("default", null) != null,
        "Missing default attribute for space element \"" + spaceElem.name());
    int defaultValue = spaceElem.geti("default", 0);
    verify(defaultValue < totalMemory,
        "Invalid default value \"" + defaultValue + "\" specified");

    verify(spaceElem.get("current", null) != null,
        "Missing current attribute for space element \"" + spaceElem.name());
    int currentValue = spaceElem.geti("current", 0);
    verify(currentValue < totalMemory,
        "Invalid default value \"" + currentValue + "\" specified");

    verify(spaceElem.get("minimum", null) != null,
        "Missing minimum attribute for space element \"" + spaceElem.name());
    int minValue = spaceElem.geti("minimum", 0);
    verify(minValue < totalMemory,
        "Invalid default value \"" + minValue + "\" specified");
    verify(currentValue >= minValue && defaultValue >= minValue,
      "Invalid minimum/default/current range relationship in " 
      + spaceElem.name()); 

    // Only version 3 and up supply maximum, which must be at least current and default. It is not
    // compared with totalMemory.
    if (version >= 3)
    {
      verify(spaceElem.get("maximum", null) != null,
        "Missing maximum attribute for space element \"" + spaceElem.name());
      int maxValue = spaceElem.geti("maximum", 0);
      verify(currentValue <= maxValue && defaultValue <= maxValue,
             "Invalid maximum/default/current range relationship in " 
             + spaceElem.name());
    }
  }

  private void readXmlOrSkip(HttpConnection conn)
    throws Exception
  {
    // A body reported with a non-positive length is closed unread instead of being handed to the
    // XML parser.
    if (conn.getResponseHeaderInt("Content-Length") <= 0)
    {
      // Skip parsing security error pages
      conn.getInputStream().close();
      return;
    }
    xmlResponse = XParser.make(conn.getInputStream()).parse();
  }
  
  /**
   * Set by verifyXml and used as the exclusive upper bound for every space attribute.
   */
  private int totalMemory;
  /**
   * Set by verifyXml. It stays 0 until then, so bad-request checks that run earlier fall back to
   * the version 1 set.
   */
  private int version;
  /**
   * Holds the body from setup at first. It is replaced by any later non-empty response parsed in
   * readXmlOrSkip.
   */
  private XElem xmlResponse;
  /**
   * The status of the most recent request on the session.
   */
  private int rc;
}
