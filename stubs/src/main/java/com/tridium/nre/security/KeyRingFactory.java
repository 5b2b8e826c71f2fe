// Stand-in for an outside library (not served by any registry): opens a key ring folder, whose
// files end in the given extensions. Only the members this project calls.
package com.tridium.nre.security;

import java.io.File;

public class KeyRingFactory
{
  public static synchronized KeyRingFactory getInstance(File dir, String ringExtension, String keyExtension)
  {
    current = new KeyRingFactory(dir);
    return current;
  }

  private KeyRingFactory(File dir)
  {
    this.dir = dir;
  }

  /**
   * The key ring's folder, made when missing.
   */
  public File getKeyRing()
  {
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new SecurityException("Cannot create key ring " + dir);
    return dir;
  }

  static volatile KeyRingFactory current;

  private final File dir;
}
