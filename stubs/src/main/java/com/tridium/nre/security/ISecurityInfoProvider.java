// Stand-in for an outside library (not served by any registry): what the security layer knows
// of this process. Only the members this project calls.
package com.tridium.nre.security;

import java.io.File;

public interface ISecurityInfoProvider
{
  /**
   * The folder of the key ring in use.
   */
  File getKeyRingDir();
}
