// Stand-in for an outside library (not served by any registry): how a platform is licensed.
package com.tridium.nre.util;

public enum LicenseMode
{
  hostId,
  subscription
}
