/*
 * Checks DaemonAuthenticator.parseHeader on authentication headers and cookies, and checks the
 * digest response against the worked example of RFC 2617.
 */
package com.tridium.npsdk.test.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class DaemonAuthenticatorTest
{
  @Test
  void parseHeaderSplitsNamedNamelessAndBase64Values()
  {
    // The scheme token is stored under key "0", named values under their names, and an empty value
    // after '=' as the empty string.
    Properties p = DaemonAuthenticator.parseHeader("scram-sha512 sid=ab12, data=QUJDREU= realm=", false);
    assertEquals("scram-sha512", p.getProperty("0"));
    assertEquals("ab12", p.getProperty("sid"));
    assertEquals("QUJDREU=", p.getProperty("data"));
    assertEquals("", p.getProperty("realm"));

    // a value whose only '=' ends it and that decodes as Base64 has no name
    p = DaemonAuthenticator.parseHeader("Basic QUJDREU=", false);
    // A value without a name is keyed by its position, here "1" after the scheme at "0".
    assertEquals("QUJDREU=", p.getProperty("1"));
  }

  @Test
  void parseHeaderReadsCookiesWithAndWithoutSpaces()
  {
    // In cookie mode the parts are split on ';', with or without a following space.
    Properties p = DaemonAuthenticator.parseHeader("niagarad_session=f00d; Path=/", true);
    assertEquals("f00d", p.getProperty("niagarad_session"));
    assertEquals("/", p.getProperty("Path"));

    p = DaemonAuthenticator.parseHeader("niagarad_session=f00d;Path=/", true);
    assertEquals("f00d", p.getProperty("niagarad_session"));
    assertEquals("/", p.getProperty("Path"));
  }

  @Test
  void digestResponseMatchesTheRfc2617Example()
  {
    // The arguments are user, realm, password, method, URI, nonce, nc, cnonce and qop, in that
    // order.
    assertEquals("6629fae49393a05397450978507c4ef1", DigestDaemonAuthenticator.response("Mufasa", "testrealm@host.com",
      "Circle Of Life", "GET", "/dir/index.html", "dcd98b7102dd2f0e8b11d0f600bfb0c093", "00000001", "0a4f113b", "auth"));
  }
}
