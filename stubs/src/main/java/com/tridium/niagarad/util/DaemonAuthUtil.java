// Stand-in for an outside library (not served by any registry): the daemon's authentication
// types, each <scheme>/<store>.
package com.tridium.niagarad.util;

public class DaemonAuthUtil
{
  public static final String[] knownAuthenticationTypes = {
    "basic/file", "digest/file", "scram-sha512/file", "scram-glibc-sha256/file", "scram-glibc-sha512/file",
    "scram-bcrypt/file", "basic/native", "scram-glibc-sha256/native", "scram-glibc-sha512/native" };

  public static boolean isFileScheme(String type)
  {
    return type.endsWith("/file");
  }

  public static boolean isNativeScheme(String type)
  {
    return type.endsWith("/native");
  }
}
