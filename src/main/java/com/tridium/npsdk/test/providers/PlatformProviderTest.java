package com.tridium.npsdk.test.providers;

import com.tridium.npsdk.test.NPSDKTest;
import com.tridium.nre.platform.IPlatformProvider;
import com.tridium.nre.platform.PlatformUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Base of the platform provider tests: each public no-argument method whose name starts with
 * "test" is one group of checks against the platform's provider.
 */
public abstract class PlatformProviderTest
  extends NPSDKTest
{
  /** Longer than any name, zone id or path a platform accepts. */
  public static final String TOO_LARGE_STRING = "x".repeat(8192);

  @Override
  public void setup()
    throws Exception
  {
    // A fresh provider is looked up for every run.
    platformProvider = PlatformUtil.getPlatformProvider();
  }

  public abstract void testNullParameter();

  public abstract void testTooLargeParameter();

  /**
   * Run every public no-argument test method, in name order; one that throws counts as a failure.
   */
  @Override
  protected void runChecks()
    throws Exception
  {
    Method[] methods = getClass().getMethods();
    // getMethods returns methods in no fixed order, so sorting by name keeps runs repeatable.
    Arrays.sort(methods, Comparator.comparing(Method::getName));
    for (Method method : methods)
    {
      // getMethods includes inherited public methods, so any public no-argument instance method
      // starting with "test", wherever it is declared, runs here.
      if (!method.getName().startsWith("test") || method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers()))
        continue;
      System.out.println("---- " + method.getName());
      try
      {
        method.invoke(this);
      }
      catch (InvocationTargetException e)
      {
        // Only exceptions thrown by the test method itself are caught. A reflection failure ends
        // runChecks.
        e.getCause().printStackTrace(System.out);
        verify(false, method.getName() + " ended with " + e.getCause());
      }
    }
  }

  protected IPlatformProvider platformProvider;
}
