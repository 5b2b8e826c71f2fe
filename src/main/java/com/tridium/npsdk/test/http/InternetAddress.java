package com.tridium.npsdk.test.http;

/**
 * A host and an optional port (-1 for none), as written in a Host header.
 */
public class InternetAddress
{
  public InternetAddress(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  /**
   * {@code host} or {@code host:port}, with an IPv6 literal in brackets.
   */
  public String getAuthority()
  {
    // Any host containing ':' is taken as an IPv6 literal and bracketed unless it already is. For
    // example, "fe80::1" with port 8080 gives "[fe80::1]:8080".
    String h = host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host;
    return port == -1 ? h : h + ":" + port;
  }

  private final String host;
  private final int port;
}
