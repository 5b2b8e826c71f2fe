/*
 * Exercises a platform provider's time-zone and system-clock setters against the running host.
 * setup caches whether system time is read-only, and the two mutating tests return early when it
 * is. Each mutating test changes a setting, sleeps so the change can take effect, and reads the
 * result back. It then restores the value captured beforehand and checks it the same way. Zone
 * readback goes through getNativeTimeZone, whose XML checkName and checkOffset parse for the
 * "zone" element's id and utcOffset attributes.
 */
package com.tridium.npsdk.test.providers;

import com.tridium.nre.util.JavaTimeUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class TimeUtilProviderTest
    extends PlatformProviderTest
{
    /**
     * Target instant for testSetSystemTime, read as UTC; these fields are passed to Calendar.set
     * and each of year, month, day and hour is compared after the clock change.
     */
    private final static int back_year        = 2015;
    /**
     * Calendar months are zero-based, so 9 is the tenth month; the month read back from
     * Calendar.MONTH uses the same base, so the comparison needs no adjustment.
     */
    private final static int back_month       = 9;    //> October
    private final static int back_day         = 21;   //> 21st
    private final static int back_hour        = 7;
    private final static int back_minute      = 28;
    private final static int back_second      = 0;

    /**
     * Filled once in setup so testSetNativeTimeZone and testSetSystemTime can skip without asking
     * the provider again.
     */
    private boolean systemTimeReadonly;

    @Override
    public void setup() throws Exception
    {
        super.setup();

        systemTimeReadonly = platformProvider.isSystemTimeReadonly();
    }


    @Override
    public void testNullParameter()
    {
        System.out.println();
        System.out.println("IPlatformPlatformProvider::setNativeTimeZone(null)");

        // The provider must reject a null zone id with exactly -1; any other status, including 0,
        // fails the check.
        verify(platformProvider.setNativeTimeZone(null) == -1);

        System.out.println();
    }

    @Override
    public void testTooLargeParameter()
    {
        System.out.println();
        System.out.println("IPlatformPlatformProvider::setNativeTimeZone(TOO_LARGE_STRING)");

        // An oversized zone id must likewise be rejected with -1 rather than applied.
        verify(platformProvider.setNativeTimeZone(TOO_LARGE_STRING) == -1);

        System.out.println();
    }

    /**
     * Only reports the flag; nothing is verified, so either value passes.
     */
    public void testIsSystemTimeReadonly()
    {
        System.out.println();
        System.out.println("IPlatformPlatformProvider::isSystemTimeReadonly()");

        System.out.println();
        boolean isSystemTimeReadonly = platformProvider.isSystemTimeReadonly();
        System.out.println("  value = " + isSystemTimeReadonly);
        System.out.println();
    }

    public void testSetNativeTimeZone()
    {
        if (systemTimeReadonly)
        {
            System.out.println("  NOTE: skipping system time zone check, time is read-only for this platform");
            return;
        }

        String currentNativeTimeZoneId = null;
        int currentNativeTimeZoneUtcOffset = 0;
        // The current zone is captured before any change so the second half of the test can
        // restore it and compare the readback against it.
        String nativeTimezoneXmlString = getNativeTimeZone();
        try
        {
            XElem xmlResponse = XParser.make(nativeTimezoneXmlString).parse();
            verify("zone".equals(xmlResponse.name())
                  , "Missing zone field in xml response"
                  );
            currentNativeTimeZoneId = xmlResponse.get("id", null);
            verify(currentNativeTimeZoneId != null, "Null time zone id in getNativeTimeZone()");
            // -1 is the default when the attribute is absent, so it doubles as the "missing"
            // marker for the verify that follows.
            currentNativeTimeZoneUtcOffset = xmlResponse.geti("utcOffset", -1);
            verify(currentNativeTimeZoneUtcOffset != -1, "Invalid time zone UTC offset in getNativeTimeZone()");
        }
        catch (Exception e)
        {
            verify(false
                  ,"Exception ("+e.getMessage()+") occurred while processing time zone xml string"
                  );
        }

        assert currentNativeTimeZoneId != null;
        // Guarantees the new zone differs from the current one: New_York switches to Los_Angeles,
        // and any other id, Los_Angeles included, switches to New_York.
        String newZoneId = "America/New_York".equals(currentNativeTimeZoneId) ? "America/Los_Angeles" : "America/New_York";
        // getRawOffset leaves out daylight saving, e.g. New_York gives -18000000 ms; checkOffset
        // accepts a readback one hour off either way, which covers a daylight-shifted value.
        int newZoneUtcOffset = TimeZone.getTimeZone(newZoneId).getRawOffset();
        System.out.println("IPlatformLibrary::setNativeTimeZone("+newZoneId+")");
        System.out.println();
        int rc = platformProvider.setNativeTimeZone(newZoneId);
        System.out.println("  rc = "+rc);
        System.out.println();
        verify(rc == 0, "setNativeTimeZone returned non-zero status");

        // Pause before reading back so the new zone can be observed; an interrupt just shortens
        // the wait.
        try { Thread.sleep(2500); } catch (InterruptedException ie) {}

        checkName(newZoneId);
        checkOffset(newZoneUtcOffset);


        // set zone back to what it was.
        System.out.println("IPlatformLibrary::setNativeTimeZone("+currentNativeTimeZoneId+")");
        System.out.println();
        rc = platformProvider.setNativeTimeZone(currentNativeTimeZoneId);
        System.out.println("  rc = "+rc);
        System.out.println();
        verify(rc == 0, "setNativeTimeZone returned non-zero status");

        try { Thread.sleep(2500); } catch (InterruptedException ie) {}

        // The restore is checked with the same name and offset values read before the change.
        checkName(currentNativeTimeZoneId);
        checkOffset(currentNativeTimeZoneUtcOffset);
    }

    public void testSetSystemTime()
    {
        if (systemTimeReadonly)
        {
            System.out.println("  NOTE: skipping system time check, time is read-only for this platform");
            return;
        }

        // Real time captured before the clock is moved; it is what gets restored at the end.
        final long millis = System.currentTimeMillis();

        Date currentDate = new Date();
        // A UTC calendar makes the field values independent of whatever zone the host is using.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(currentDate);

        // Only year, month, day and hour are kept for the post-restore check; minutes and seconds
        // move on while the test sleeps.
        int current_year = cal.get(Calendar.YEAR);
        int current_month = cal.get(Calendar.MONTH);
        int current_day = cal.get(Calendar.DAY_OF_MONTH);
        int current_hour = cal.get(Calendar.HOUR_OF_DAY);
        // Reuses the calendar; this set call overwrites only the listed fields, so the millisecond
        // field still carries the current value and getTimeInMillis is the target instant plus
        // those milliseconds.
        cal.set(back_year, back_month, back_day, back_hour, back_minute, back_second);
        System.out.println("IPlatformProvider::setSystemTime("+cal.getTimeInMillis()+")");
        System.out.println();
        int rc = platformProvider.setSystemTime(cal.getTimeInMillis());
        System.out.println("  rc = "+rc);
        System.out.println();

        verify(rc == 0, "setSystemTime returned non-zero status");

        // After about five seconds the clock reads roughly 28 minutes and 5 seconds past the
        // target hour, still within that hour, so the hour comparison below holds.
        try { Thread.sleep(5000); } catch (InterruptedException ie) {}

        Date newDate = new Date();

        cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(newDate);

        int new_year = cal.get(Calendar.YEAR);
        int new_month = cal.get(Calendar.MONTH);
        int new_day = cal.get(Calendar.DAY_OF_MONTH);
        int new_hour = cal.get(Calendar.HOUR_OF_DAY);

        verify(new_year == back_year,
                   "cal.get(Calendar.YEAR) " + new_year + " did not match expected year: " + back_year);

        verify(new_month == back_month,
                   "cal.get(Calendar.MONTH) " + new_month + " did not match expected month: " + back_month);

        verify(new_day == back_day,
               "cal.get(Calendar.DAY_OF_MONTH) " + new_day + " did not match expected day: " + back_day );

        verify(new_hour == back_hour,
               "cal.get(Calendar.HOUR_OF_DAY) " + new_hour + " did not match expected hours: " + back_hour);

        System.out.println("IPlatformProvider::setSystemTime("+millis+")");
        System.out.println();
        // Puts back the time captured at the start; the sleeps and calls since then are not added
        // to it.
        rc = platformProvider.setSystemTime(millis);
        System.out.println("  rc = "+rc);
        System.out.println();

        verify(rc == 0, "setSystemTime returned non-zero status");

        try { Thread.sleep(5000); } catch (InterruptedException ie) {}

        //verify we successfully reset system time.
        newDate = new Date();

        cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(newDate);

        new_year = cal.get(Calendar.YEAR);
        new_month = cal.get(Calendar.MONTH);
        new_day = cal.get(Calendar.DAY_OF_MONTH);
        new_hour = cal.get(Calendar.HOUR_OF_DAY);

        // Compared with the fields recorded before the change, not with the target values.
        verify(current_year == new_year,
               "cal.get(Calendar.YEAR) " + new_year + " did not match expected year: " + current_year);

        verify(current_month == new_month,
               "cal.get(Calendar.MONTH) " + new_month + " did not match expected month: " + current_month);

        verify(current_day == new_day,
               "cal.get(Calendar.DAY_OF_MONTH) " + new_day + " did not match expected day: " + current_day);

        verify(current_hour == new_hour,
               "cal.get(Calendar.HOUR_OF_DAY) " + new_hour + " did not match expected hours: " + current_hour);
    }

    /**
     * Reads the JVM's default zone id rather than asking the provider, then converts that Olson id
     * to zone XML with JavaTimeUtil, so checkName and checkOffset see whatever the JVM reports as
     * its default zone.
     */
    private static String getNativeTimeZone()
    {
        final String id = TimeZone.getDefault().getID();
        return JavaTimeUtil.convertOlsonIdToTimeZoneXml(id);
    }

    /**
     * Parses the zone XML and reads utcOffset as a long, defaulting to -1. An exact match passes,
     * a value exactly one hour off either way prints a warning to stderr, and anything else fails.
     * Example: expected -18000000 and readback -14400000; subtracting 3600000 gives -18000000, so
     * it only warns.
     */
    public void checkOffset(int expectedOffset)
    {
        String nativeTimezoneXmlString = getNativeTimeZone();
        try
        {
            XElem xmlResponse = XParser.make(nativeTimezoneXmlString).parse();
            verify("zone".equals(xmlResponse.name())
                  ,"Missing zone field in xml response"
                  );
            long offset = xmlResponse.getl("utcOffset", -1L);
            if (offset != expectedOffset)
            {
                // tolerate a difference of exactly one hour (3600000 ms)
                if ((offset+3600000L)!= expectedOffset &&
                    (offset-3600000L)!= expectedOffset   )
                {
                    //fail
                    verify(false
                          ,"Missing or invalid utcOffset (offset = "+offset+"), does not match expected: "+expectedOffset
                          );
                }
                else
                    System.err.println("WARNING: The utcOffset (offset = "+offset+") is within +/-1 of the" +
                            " expected utcOffset: "+expectedOffset+", are your native timezone files out of date?");
            }
        }
        catch (Exception e)
        {
            verify(false
                  ,"Exception ("+e.getMessage()+") occurred while processing time zone xml string"
                  );
        }
    }

    /**
     * "unknown" is the default id, so a missing attribute gives a mismatch message that includes
     * the expected id instead of a null comparison.
     */
    public void checkName(String expectedId)
    {
        String nativeTimezoneXmlString = getNativeTimeZone();
        try
        {
            XElem xmlResponse = XParser.make(nativeTimezoneXmlString).parse();
            verify("zone".equals(xmlResponse.name())
                  ,"Missing zone field in xml response"
                  );
            String name = xmlResponse.get("id", "unknown");
            verify(name.equals(expectedId)
                  ,"Missing or invalid id field (id = "+name+"), does not match expected "+expectedId
                  );
        }
        catch (Exception e)
        {
            verify(false
                  ,"Exception ("+e.getMessage()+") occurred while processing time zone xml string"
                  );
        }
    }
}
