// Stand-in for the device (a host, not rebuilt): a platform provider over this Linux machine.
// Figures come from /proc; the system log is a file it keeps; the clock is the one of
// stubs/device (libfaketime), set through the offset file FAKETIME_TIMESTAMP_FILE names.
package com.tridium.nre.platform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class StandInPlatformProvider
  implements IPlatformProvider
{
///////////////////////////////////////////////////////////////////
// Performance
///////////////////////////////////////////////////////////////////

  @Override
  public long getFreePhysicalMemoryBytes()
  {
    return meminfo("MemAvailable:");
  }

  @Override
  public long getTotalPhysicalMemoryBytes()
  {
    return meminfo("MemTotal:");
  }

  private static long meminfo(String key)
  {
    for (String line : lines("/proc/meminfo"))
      if (line.startsWith(key)) return Long.parseLong(line.substring(key.length()).trim().split("\\s+")[0]) * 1024;
    return -1;
  }

  @Override
  public synchronized int getCurrentCPUUtilization()
  {
    long[] now = cpuTicks(cpuLines().get(0));
    int percent = utilization(now, previousTicks);
    previousTicks = now;
    return percent;
  }

  @Override
  public int getOverallCPUUtilization()
  {
    return utilization(cpuTicks(cpuLines().get(0)), new long[2]);
  }

  /** Busy share in percent of the ticks between two {total, idle} samples. */
  private static int utilization(long[] now, long[] before)
  {
    long total = now[0] - before[0];
    return total <= 0 ? 0 : (int)(100 * (total - (now[1] - before[1])) / total);
  }

  /** {total, idle} ticks of a /proc/stat cpu line. */
  private static long[] cpuTicks(String line)
  {
    String[] f = line.trim().split("\\s+");
    long total = 0;
    for (int i = 1; i <= 8 && i < f.length; i++) total += Long.parseLong(f[i]);
    return new long[] { total, Long.parseLong(f[4]) + Long.parseLong(f[5]) };
  }

  /** The /proc/stat lines of all CPUs (first) and of each CPU. */
  private static List<String> cpuLines()
  {
    List<String> result = new ArrayList<>();
    for (String line : lines("/proc/stat"))
      if (line.startsWith("cpu")) result.add(line);
    return result;
  }

  @Override
  public long getIdleTime(int cpu)
  {
    List<String> cpus = cpuLines();
    if (cpu < -1 || cpu + 1 >= cpus.size()) return -1;
    return Long.parseLong(cpus.get(cpu + 1).trim().split("\\s+")[4]) * MILLIS_PER_TICK;
  }

  @Override
  public long getCpuTime(String processName, boolean includeChildren)
  {
    if (processName == null) return cpuTime(Path.of("/proc/self"), includeChildren);
    if (processName.length() > MAX_NAME) return -1;
    long total = 0;
    File[] procs = new File("/proc").listFiles((dir, name) -> name.chars().allMatch(Character::isDigit));
    for (File proc : procs == null ? new File[0] : procs)
    {
      if (processName.equals(read(proc.toPath().resolve("comm")).trim()) || processName.equals(commandName(proc.toPath())))
        total += Math.max(0, cpuTime(proc.toPath(), includeChildren));
    }
    return total;
  }

  private static String commandName(Path proc)
  {
    String argv0 = read(proc.resolve("cmdline")).split("\0", 2)[0];
    return argv0.substring(argv0.lastIndexOf('/') + 1);
  }

  /** utime + stime (+ cutime + cstime) of /proc/<pid>/stat in ms; -1 when unreadable. */
  private static long cpuTime(Path proc, boolean includeChildren)
  {
    String stat = read(proc.resolve("stat"));
    if (stat.isEmpty()) return -1;
    String[] f = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
    long ticks = Long.parseLong(f[11]) + Long.parseLong(f[12]);
    if (includeChildren) ticks += Long.parseLong(f[13]) + Long.parseLong(f[14]);
    return ticks * MILLIS_PER_TICK;
  }

///////////////////////////////////////////////////////////////////
// System info
///////////////////////////////////////////////////////////////////

  /** DEV- and four groups of four hex digits of a hash of this machine's id. */
  @Override
  public String getHostId()
  {
    String hex = machineHash().substring(0, 16);
    return "DEV-" + hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12);
  }

  @Override
  public String getHostSerialNumber()
  {
    return "SB" + machineHash().substring(16, 26);
  }

  private static String machineHash()
  {
    String id = read(Path.of("/etc/machine-id")).trim();
    if (id.isEmpty()) id = read(Path.of("/etc/hostname")).trim();
    try
    {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().withUpperCase().formatHex(hash);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  @Override public String getHostModel() { return "SB-100"; }
  @Override public String getHostModelVersion() { return "1.0"; }
  @Override public String getHostProduct() { return "Standbox"; }
  @Override public String getHostVendor() { return "standbox"; }

  @Override
  public String getHostParts()
  {
    // A fixed list with a single board part, whatever this machine actually contains.
    return "<parts>\n" +
           "  <part name=\"standbox-board\" vendor=\"standbox\" version=\"1.0\" installable=\"false\"/>\n" +
           "</parts>";
  }

  @Override
  public String getOsName()
  {
    String id = osRelease("ID");
    return id.isEmpty() ? "linux" : id.replaceAll("[^A-Za-z0-9-]", "-");
  }

  @Override
  public String getOsVersion()
  {
    String version = osRelease("VERSION_ID");
    if (version.isEmpty()) version = System.getProperty("os.version");
    return version.replaceAll("^([0-9.]*).*$", "$1");
  }

  @Override
  public String getOsDescription()
  {
    return osRelease("PRETTY_NAME");
  }

  @Override
  public String getOsArchitecture()
  {
    return System.getProperty("os.arch").replaceAll("[^A-Za-z0-9-]", "-");
  }

  @Override
  public boolean isOsInstallable()
  {
    return false;
  }

  private static String osRelease(String key)
  {
    for (String line : lines("/etc/os-release"))
      if (line.startsWith(key + "=")) return line.substring(key.length() + 1).replace("\"", "");
    return "";
  }

///////////////////////////////////////////////////////////////////
// System log
///////////////////////////////////////////////////////////////////

  @Override public boolean canWriteSystemLogMessages() { return true; }
  @Override public boolean canReadSystemLogMessages() { return true; }
  @Override public boolean enableSystemLogging() { return true; }

  @Override
  public synchronized void log(int level, String message)
  {
    String line = new Date() + " [" + LEVELS[Math.max(0, Math.min(level, 3))] + "] " + message + "\n";
    try
    {
      Files.createDirectories(SYSTEM_LOG.getParent());
      Files.writeString(SYSTEM_LOG, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
    catch (IOException e)
    {
      System.err.println("Cannot write the system log: " + e);
    }
  }

  /** The default log ("") is the file this device keeps; it has no other. */
  @Override
  public synchronized String readSystemLog(String logName)
  {
    return "".equals(logName) ? read(SYSTEM_LOG) : null;
  }

///////////////////////////////////////////////////////////////////
// Time
///////////////////////////////////////////////////////////////////

  @Override
  public boolean isSystemTimeReadonly()
  {
    // The clock counts as settable only when the environment names the libfaketime offset file.
    // Without that file, every setSystemTime call returns -1.
    return System.getenv("FAKETIME_TIMESTAMP_FILE") == null;
  }

  @Override
  public int setNativeTimeZone(String zoneId)
  {
    if (zoneId == null || zoneId.length() > MAX_NAME || !Arrays.asList(TimeZone.getAvailableIDs()).contains(zoneId))
      return -1;
    // Only this JVM's default zone changes. The host's own zone and every other process keep
    // theirs.
    TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
    return 0;
  }

  /** Writes the clock's offset from the real time, in whole seconds, to the offset file. */
  @Override
  public synchronized int setSystemTime(long millis)
  {
    if (isSystemTimeReadonly()) return -1;
    Path offsetFile = Path.of(System.getenv("FAKETIME_TIMESTAMP_FILE"));
    try
    {
      long currentOffset = Long.parseLong(Files.readString(offsetFile).trim().replace("+", ""));
      long realSeconds = System.currentTimeMillis() / 1000 - currentOffset;
      // The host clock is never touched; only the offset in the file shifts. For example, the file
      // holds "+100" and the faked clock reads 1,000,100 s, so the real time is 1,000,000 s.
      // Asking for 1,000,500,000 ms then writes "+500".
      long offset = Math.round(millis / 1000.0) - realSeconds;
      Files.writeString(offsetFile, (offset < 0 ? "" : "+") + offset + "\n");
      return 0;
    }
    catch (IOException | NumberFormatException e)
    {
      System.err.println("Cannot set the clock: " + e);
      return -1;
    }
  }

///////////////////////////////////////////////////////////////////
// Support
///////////////////////////////////////////////////////////////////

  private static String read(Path path)
  {
    try
    {
      return Files.readString(path, StandardCharsets.ISO_8859_1);
    }
    catch (IOException e)
    {
      return "";
    }
  }

  private static List<String> lines(String path)
  {
    return Arrays.asList(read(Path.of(path)).split("\n"));
  }

  /** The system log file, shared with the stand-in daemon. */
  public static final Path SYSTEM_LOG = Path.of(System.getProperty("java.io.tmpdir"), "standbox-device", "system.log");

  private static final String[] LEVELS = { "ERROR", "WARNING", "INFO", "DEBUG" };
  private static final int MAX_NAME = 255;
  private static final long MILLIS_PER_TICK = 10;

  private long[] previousTicks = new long[2];
}
