/*
 * Exercises a platform provider's performance queries (process CPU time, physical memory, CPU
 * utilization and idle time) through the inherited platformProvider field, printing each reading
 * to standard output and checking it with verify. Two base-class parameter tests are overridden to
 * probe getCpuTime with a null name and with TOO_LARGE_STRING. The tests share no state beyond
 * that field. The sampling loops sleep between calls, so successive readings span real time.
 */
package com.tridium.npsdk.test.providers;

import java.io.File;

public class PerfUtilProviderTest extends PlatformProviderTest {

    /**
     * A null process name must be accepted: -1 is treated as the failure marker, so any other
     * result passes.
     */
    @Override
    public void testNullParameter() {
        System.out.println();
        System.out.println("IPlatformPlatformProvider::getCpuTime(null, false)");
        verify(platformProvider.getCpuTime(null, false) != -1);
        System.out.println();
    }

    /**
     * An oversized process name must be rejected, which here means getCpuTime returns exactly -1.
     */
    @Override
    public void testTooLargeParameter() {
        System.out.println();
        System.out.println("IPlatformPlatformProvider::getCpuTime(TOO_LARGE_STRING)");
        verify(platformProvider.getCpuTime(TOO_LARGE_STRING, false) == -1);
        System.out.println();
    }

    /**
     * Free memory is read before total memory, and both must be positive. Free must also be
     * strictly below total, so a reading where the two are equal fails.
     */
    public void testPhysicalMemoryBytes() {
        long freeBytes = platformProvider.getFreePhysicalMemoryBytes();
        System.out.println("IPlatformProvider::getFreePhysicalMemoryBytes()");
        System.out.println();
        System.out.println("  free = " + freeBytes);
        System.out.println();
        verify(freeBytes > 0, "Invalid free memory bytes value '" + freeBytes + "', expecting > 0");

        long totalBytes = platformProvider.getTotalPhysicalMemoryBytes();
        System.out.println("IPlatformProvider::getTotalPhysicalMemoryBytes()");
        System.out.println();
        System.out.println("  total = " + totalBytes);
        System.out.println();
        verify(totalBytes > 0, "Invalid total memory bytes value '" + totalBytes + "', expecting > 0");
        verify(freeBytes < totalBytes, "Invalid total byte/free byte implementation '" + totalBytes + " < " + freeBytes + "'");
    }

    /**
     * Priming runs 20 rounds 100 ms apart, about 2 seconds, calling both utilization getters and
     * discarding their results. Only after that are 10 readings of each getter checked, 500 ms
     * apart, about 5 seconds per getter.
     */
    public void testCPUUtilization() {
        System.out.println("IPlatformProvider::getCurrentCPUUtilization()");
        System.out.println();
        System.out.println("  priming...");
        System.out.println();

        for (int count = 0; count < 20; ++count) {
            platformProvider.getCurrentCPUUtilization();
            platformProvider.getOverallCPUUtilization();
            // An interrupt during the sleep is caught and ignored, which only shortens the pause.
            // The loop carries on either way.
            try {
                Thread.sleep(100);
            }
            catch (Exception e) {
            }
        }

        for (int count = 0; count < 10; ++count) {
            int current = platformProvider.getCurrentCPUUtilization();
            System.out.println("  current = " + current);
            // The valid range is 0 to 100 inclusive, so 0 and 100 pass while -1 or 101 fails.
            // Failure is reported by passing false to verify with a message.
            if (current > 100 || current < 0) {
                verify(false, "Invalid current cpuUtilization value '" + current + "', should be 0 <= n <= 100");
            }
            try {
                Thread.sleep(500);
            }
            catch (Exception e) {
            }
        }

        System.out.println();
        System.out.println("IPlatformProvider::getOverallCPUUtilization()");
        System.out.println();

        for (int count = 0; count < 10; ++count) {
            int overall = platformProvider.getOverallCPUUtilization();
            System.out.println("  overall = " + overall);
            // Same inclusive 0 to 100 rule as for the current reading.
            if (overall > 100 || overall < 0) {
                verify(false, "Invalid overall cpuUtilization value '" + overall + "', should be 0 <= n <= 100");
            }
            try {
                Thread.sleep(500);
            }
            catch (Exception e) {
            }
        }
        System.out.println();
    }

    public void testTimes() {
        System.out.println("IPlatformProvider::getIdleTime( ALL CPUS )");
        System.out.println();
        for (int count = 0; count < 5; ++count) {
            // The argument -1 asks for idle time across all CPUs, as the printed label says. The
            // per-CPU queries below use indexes starting at 0.
            long idleTime = platformProvider.getIdleTime(-1);
            System.out.println("  idle = " + idleTime);
            // Only negative values fail here, so an idle time of 0 is accepted.
            if (idleTime <= -1) {
                verify(false, "Invalid getIdleTime value '" + idleTime + "', should be 0 <= n");
            }
            try {
                Thread.sleep(100);
            }
            catch (Exception e) {
            }
        }
        System.out.println();

        // One index is queried per processor the JVM reports, five samples each. For example, with
        // 4 processors it queries CPUs 0 to 3.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); ++i) {
            System.out.println("IPlatformProvider::getIdleTime( CPU = " + i + " )");
            System.out.println();
            for (int count = 0; count < 5; ++count) {
                long idleTime = platformProvider.getIdleTime(i);
                System.out.println("  idle = " + idleTime);
                if (idleTime <= -1) {
                    verify(false, "Invalid getIdleTime value '" + idleTime + "', should be 0 <= n");
                }
                try {
                    Thread.sleep(100);
                }
                catch (Exception e) {
                }
            }
            System.out.println();
        }

        System.out.println("IPlatformProvider::getCpuTime( null , false )");
        System.out.println();
        for (int count = 0; count < 5; ++count) {
            // Queries with a null name and the flag false. The next block repeats the same query
            // with the flag true, and each block must return values of 0 or more.
            long consumed = platformProvider.getCpuTime(null, false);
            System.out.println("  consumed = " + consumed);
            if (consumed <= -1) {
                verify(false, "Invalid getCpuTime value '" + consumed + "', should be 0 <= n");
            }
            try {
                Thread.sleep(100);
            }
            catch (Exception e) {
            }
        }
        System.out.println();

        System.out.println("IPlatformProvider::getCpuTime( null , true )");
        System.out.println();
        for (int count = 0; count < 5; ++count) {
            long consumed = platformProvider.getCpuTime(null, true);
            System.out.println("  consumed = " + consumed);
            if (consumed <= -1) {
                verify(false, "Invalid getCpuTime value '" + consumed + "', should be 0 <= n");
            }
            try {
                Thread.sleep(100);
            }
            catch (Exception e) {
            }
        }

        // Builds the process name to query. Where the file separator is not '/', as on Windows,
        // the name gets an ".exe" suffix and becomes test_provider_api.exe.
        String self = "test_provider_api";
        if (File.separatorChar != '/') self = self + ".exe";
        System.out.println();
        System.out.println("IPlatformProvider::getCpuTime( " + self + " , false )");
        System.out.println();
        for (int count = 0; count < 5; ++count) {
            // Five samples 100 ms apart, each of which must be 0 or more. The next block repeats
            // them with the flag true.
            long consumed = platformProvider.getCpuTime(self, false);
            System.out.println("  consumed = " + consumed);
            if (consumed <= -1) {
                verify(false, "Invalid getCpuTime value '" + consumed + "', should be 0 <= n");
            }
            try {
                Thread.sleep(100);
            }
            catch (Exception e) {
            }
        }
        System.out.println();

        System.out.println("IPlatformProvider::getCpuTime( " + self + ", true )");
        System.out.println();
        for (int count = 0; count < 5; ++count) {
            long consumed = platformProvider.getCpuTime(self, true);
            System.out.println("  consumed = " + consumed);
            if (consumed <= -1) {
                verify(false, "Invalid getCpuTime value '" + consumed + "', should be 0 <= n");
            }
            try {
                Thread.sleep(100);
            }
            catch (Exception e) {
            }
        }
        System.out.println();

        System.out.println("IPlatformProvider::getCpuTime( a process that does not exist, true )");
        System.out.println();
        // For an unknown process name the rule flips compared with the earlier checks. Zero or any
        // negative value passes, and only a positive reading fails.
        long consumed = platformProvider.getCpuTime("a process that does not exist", true);
        System.out.println("  consumed = " + consumed);
        if (consumed > 0) {
            verify(false, "Invalid getCpuTime value '" + consumed + "', should be 0 for process that does not exist");
        }
        System.out.println();

        System.out.println("IPlatformProvider::getCpuTime( a process that does not exist, true )");
        System.out.println();
        consumed = platformProvider.getCpuTime("a process that does not exist", true);
        System.out.println("  consumed = " + consumed);
        if (consumed > 0) {
            verify(false, "Invalid getCpuTime value '" + consumed + "', should be 0 for process that does not exist");
        }
        System.out.println();
    }
}
