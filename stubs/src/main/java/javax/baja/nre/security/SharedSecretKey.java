// Stand-in for an outside library (not served by any registry): a named secret key shared with
// the daemon; closing it wipes the key. Only the members this project calls.
package javax.baja.nre.security;

import java.util.Arrays;

public class SharedSecretKey
  implements AutoCloseable
{
  public SharedSecretKey(String name, byte[] key, int keySizeBits)
  {
    this.name = name;
    this.key = key.clone();
    this.keySizeBits = keySizeBits;
  }

  public String getName() { return name; }

  public byte[] getKey() { return key.clone(); }

  public int getKeySizeBits() { return keySizeBits; }

  @Override
  public void close()
  {
    Arrays.fill(key, (byte)0);
  }

  private final String name;
  private final byte[] key;
  private final int keySizeBits;
}
