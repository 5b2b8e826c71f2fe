// Stand-in for an outside library (not served by any registry): hands out the platform's
// provider, here the stand-in device's.
package com.tridium.nre.platform;

public class PlatformUtil
{
  public static synchronized IPlatformProvider getPlatformProvider()
  {
    if (provider == null)
      provider = new StandInPlatformProvider();
    return provider;
  }

  public static boolean isTridiumPlatform()
  {
    return getPlatformProvider() instanceof NativePlatformProviderTridium;
  }

  public static boolean isNpsdkPlatform()
  {
    return !isTridiumPlatform();
  }

  private static IPlatformProvider provider;
}
