// Stand-in for an outside library (not served by any registry): the platform provider API that
// a device's port implements. Only the members this project calls.
package com.tridium.nre.platform;

public interface IPlatformProvider
{
  // performance
  long getFreePhysicalMemoryBytes();
  long getTotalPhysicalMemoryBytes();
  /** Utilization in percent (0..100) since the previous call. */
  int getCurrentCPUUtilization();
  /** Utilization in percent (0..100) since boot. */
  int getOverallCPUUtilization();
  /** Idle time in ms of one CPU, or of all with -1; -1 for no such CPU. */
  long getIdleTime(int cpu);
  /** CPU time in ms of the processes of that name (null: this process), with their children's when asked; -1 for a name too long. */
  long getCpuTime(String processName, boolean includeChildren);

  // system info
  String getHostId();
  String getHostModel();
  String getHostModelVersion();
  String getHostProduct();
  String getHostVendor();
  String getHostSerialNumber();
  String getHostParts();
  String getOsName();
  String getOsVersion();
  String getOsDescription();
  String getOsArchitecture();
  boolean isOsInstallable();

  // system log
  boolean canWriteSystemLogMessages();
  boolean canReadSystemLogMessages();
  boolean enableSystemLogging();
  void log(int level, String message);
  /** The named log ("" for the default one), or null when there is no such log. */
  String readSystemLog(String logName);

  // time
  boolean isSystemTimeReadonly();
  /** 0 on success, -1 for a null, unknown or over-long zone id. */
  int setNativeTimeZone(String zoneId);
  /** 0 on success, -1 on failure. */
  int setSystemTime(long millis);
}
