// Stand-in for an outside library (not served by any registry): time zone helpers.
package com.tridium.nre.util;

import java.util.TimeZone;

public class JavaTimeUtil
{
  /**
   * The zone as {@code <zone id="…" utcOffset="<current offset in ms>"/>}.
   */
  public static String convertOlsonIdToTimeZoneXml(String id)
  {
    TimeZone zone = TimeZone.getTimeZone(id);
    return "<zone id=\"" + id + "\" utcOffset=\"" + zone.getOffset(System.currentTimeMillis()) + "\"/>";
  }
}
