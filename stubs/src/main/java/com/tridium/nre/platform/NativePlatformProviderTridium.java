// Stand-in for an outside library (not served by any registry): the base of the maker's own
// native providers. The stand-in device is not one.
package com.tridium.nre.platform;

public abstract class NativePlatformProviderTridium
  implements IPlatformProvider
{
}
