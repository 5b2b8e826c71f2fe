// Stand-in for an outside library (not served by any registry): TLS protocol types by name.
package com.tridium.crypto.core.io;

import java.util.Map;

public class CryptoSupport
{
  /** Lower-case type name to the SSLContext protocol name. */
  public static final Map<String, String> TYPES = Map.of("tlsv1", "TLS", "tlsv1.2", "TLSv1.2", "tlsv1.3", "TLSv1.3");

  /** Lower-case type name to the protocols a socket of that type enables. */
  public static final Map<String, String[]> TYPE_LISTS = Map.of(
    "tlsv1", new String[] { "TLSv1.2", "TLSv1.3" },
    "tlsv1.2", new String[] { "TLSv1.2" },
    "tlsv1.3", new String[] { "TLSv1.3" });
}
