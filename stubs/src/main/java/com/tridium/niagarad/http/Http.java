// Stand-in for an outside library (not served by any registry): HTTP reason phrases.
package com.tridium.niagarad.http;

import java.util.Map;

public class Http
{
  public static String getReasonPhrase(int code)
  {
    return PHRASES.getOrDefault(code, "Unknown");
  }

  private static final Map<Integer, String> PHRASES = Map.ofEntries(
    Map.entry(100, "Continue"), Map.entry(101, "Switching Protocols"),
    Map.entry(200, "OK"), Map.entry(201, "Created"), Map.entry(202, "Accepted"), Map.entry(204, "No Content"),
    Map.entry(301, "Moved Permanently"), Map.entry(302, "Found"), Map.entry(304, "Not Modified"),
    Map.entry(400, "Bad Request"), Map.entry(401, "Unauthorized"), Map.entry(403, "Forbidden"),
    Map.entry(404, "Not Found"), Map.entry(405, "Method Not Allowed"), Map.entry(408, "Request Timeout"),
    Map.entry(409, "Conflict"), Map.entry(411, "Length Required"), Map.entry(413, "Payload Too Large"),
    Map.entry(500, "Internal Server Error"), Map.entry(501, "Not Implemented"), Map.entry(503, "Service Unavailable"));
}
