package com.tridium.npsdk.test.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * An output stream that hands what it is given on in small pieces, with a short pause after each,
 * to simulate a slow client.
 */
public class SlowBufferedOutputStream
  extends BufferedOutputStream
{
  public SlowBufferedOutputStream(OutputStream out)
  {
    super(out);
  }

  @Override
  public synchronized void write(byte[] b, int off, int len)
    throws IOException
  {
    // Data bypasses the buffer and goes out in pieces of at most 16 bytes, each flushed and then
    // paused. For example, 40 bytes go as 16, 16 and 8.
    for (int i = 0; i < len; i += PIECE)
    {
      out.write(b, off + i, Math.min(PIECE, len - i));
      out.flush();
      try
      {
        Thread.sleep(PAUSE_MILLIS);
      }
      catch (InterruptedException e)
      {
        // Restore the interrupt flag before reporting the interruption as an IOException.
        Thread.currentThread().interrupt();
        throw new InterruptedIOException();
      }
    }
  }

  @Override
  public synchronized void write(int b)
    throws IOException
  {
    // Single bytes take the same path, so they are flushed and paused too.
    write(new byte[] { (byte)b }, 0, 1);
  }

  private static final int PIECE = 16;
  private static final long PAUSE_MILLIS = 2;
}
