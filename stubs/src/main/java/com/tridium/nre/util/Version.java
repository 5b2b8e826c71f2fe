// Stand-in for an outside library (not served by any registry): a dotted version, compared
// numerically part by part.
package com.tridium.nre.util;

public class Version
  implements Comparable<Version>
{
  public Version(String text)
  {
    String[] parts = text.trim().split("\\.");
    this.parts = new int[parts.length];
    for (int i = 0; i < parts.length; i++)
      this.parts[i] = Integer.parseInt(parts[i]);
    this.text = text.trim();
  }

  @Override
  public int compareTo(Version other)
  {
    for (int i = 0; i < Math.max(parts.length, other.parts.length); i++)
    {
      int a = i < parts.length ? parts[i] : 0;
      int b = i < other.parts.length ? other.parts[i] : 0;
      if (a != b)
        return Integer.compare(a, b);
    }
    return 0;
  }

  @Override
  public String toString()
  {
    return text;
  }

  private final int[] parts;
  private final String text;
}
