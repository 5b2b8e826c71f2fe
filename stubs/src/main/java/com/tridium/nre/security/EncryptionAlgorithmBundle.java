// Stand-in for an outside library (not served by any registry): names a wrapping algorithm and
// applies it. Output and input are iv followed by the ciphertext.
package com.tridium.nre.security;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionAlgorithmBundle
{
  /** AES/GCM/NoPadding with a 256-bit key, a 12-byte IV and a 128-bit tag. */
  public static final EncryptionAlgorithmBundle AES_GCM_256 = new EncryptionAlgorithmBundle("AES/GCM/NoPadding", 256, 12, 128);

  public EncryptionAlgorithmBundle(String transformation, int keySizeBits, int ivBytes, int tagBits)
  {
    this.transformation = transformation;
    this.keySizeBits = keySizeBits;
    this.ivBytes = ivBytes;
    this.tagBits = tagBits;
  }

  public byte[] encrypt(byte[] key, byte[] data)
    throws GeneralSecurityException
  {
    byte[] iv = new byte[ivBytes];
    new SecureRandom().nextBytes(iv);
    byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
    byte[] result = Arrays.copyOf(iv, ivBytes + cipherText.length);
    System.arraycopy(cipherText, 0, result, ivBytes, cipherText.length);
    return result;
  }

  public byte[] decrypt(byte[] key, byte[] ivAndCipherText)
    throws GeneralSecurityException
  {
    if (ivAndCipherText.length <= ivBytes)
      throw new GeneralSecurityException("Data too short");
    byte[] iv = Arrays.copyOf(ivAndCipherText, ivBytes);
    return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(ivAndCipherText, ivBytes, ivAndCipherText.length - ivBytes);
  }

  private Cipher cipher(int mode, byte[] key, byte[] iv)
    throws GeneralSecurityException
  {
    Cipher cipher = Cipher.getInstance(transformation);
    cipher.init(mode, new SecretKeySpec(key, 0, keySizeBits / 8, "AES"), new GCMParameterSpec(tagBits, iv));
    return cipher;
  }

  private final String transformation;
  private final int keySizeBits;
  private final int ivBytes;
  private final int tagBits;
}
