// Stand-in for an outside library (not served by any registry): a Jetty logger that drops
// everything.
package com.tridium.nre.jetty.log;

import org.eclipse.jetty.util.log.Logger;

public class NullLogger
  implements Logger
{
  public static NullLogger getInstance()
  {
    return INSTANCE;
  }

  @Override public String getName() { return "null"; }
  @Override public void warn(String msg, Object... args) { }
  @Override public void warn(Throwable thrown) { }
  @Override public void warn(String msg, Throwable thrown) { }
  @Override public void info(String msg, Object... args) { }
  @Override public void info(Throwable thrown) { }
  @Override public void info(String msg, Throwable thrown) { }
  @Override public boolean isDebugEnabled() { return false; }
  @Override public void setDebugEnabled(boolean enabled) { }
  @Override public void debug(String msg, Object... args) { }
  @Override public void debug(String msg, long value) { }
  @Override public void debug(Throwable thrown) { }
  @Override public void debug(String msg, Throwable thrown) { }
  @Override public Logger getLogger(String name) { return this; }
  @Override public void ignore(Throwable ignored) { }

  private static final NullLogger INSTANCE = new NullLogger();
}
