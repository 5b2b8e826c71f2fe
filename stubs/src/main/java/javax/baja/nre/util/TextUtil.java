// Stand-in for an outside library (not served by any registry): text helpers. Only the members
// this project calls.
package javax.baja.nre.util;

import java.util.Locale;

public class TextUtil
{
  public static String truncate(String s, int max)
  {
    return s.length() > max ? s.substring(0, max) : s;
  }

  public static String toLowerCase(String s)
  {
    return s.toLowerCase(Locale.ENGLISH);
  }

  /**
   * The byte as two hex digits.
   */
  public static String byteToHexString(byte b)
  {
    return String.format("%02X", b & 0xff);
  }
}
