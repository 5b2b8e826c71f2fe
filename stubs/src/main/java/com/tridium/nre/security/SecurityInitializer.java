// Stand-in for an outside library (not served by any registry): the process's security layer,
// which hands out the security information of the key ring opened last.
package com.tridium.nre.security;

public class SecurityInitializer
{
  public static synchronized SecurityInitializer getInstance()
  {
    if (instance == null)
      instance = new SecurityInitializer();
    return instance;
  }

  public ISecurityInfoProvider getSecurityInfoProvider()
  {
    KeyRingFactory ring = KeyRingFactory.current;
    if (ring == null)
      throw new IllegalStateException("No key ring has been opened");
    return ring::getKeyRing;
  }

  private static SecurityInitializer instance;
}
