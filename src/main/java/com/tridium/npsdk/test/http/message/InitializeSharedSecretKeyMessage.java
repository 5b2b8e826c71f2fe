/*
 * Builds a POST to /sharedKey whose form body names the shared secret key, gives its size in bits
 * and carries the key bytes wrapped with the login's session key.
 */
package com.tridium.npsdk.test.http.message;

import com.tridium.nre.security.EncryptionAlgorithmBundle;

import java.security.GeneralSecurityException;

import javax.baja.nre.security.SharedSecretKey;

/**
 * Hands a shared secret key to the daemon, wrapped with the session key.
 */
public class InitializeSharedSecretKeyMessage
  extends DaemonMessage
{
  public InitializeSharedSecretKeyMessage(SharedSecretKey key)
  {
    this.key = key;
  }

  @Override
  public String getURI()
  {
    return "/sharedKey";
  }

  @Override
  public String getBody(byte[] sessionKey, EncryptionAlgorithmBundle bundle)
    throws GeneralSecurityException
  {
    // substring(1) drops the leading '&' of the first parameter.
    return param("name", key.getName()).substring(1) + param("size", key.getKeySizeBits()) +
      param("key", wrap(bundle, sessionKey, key.getKey()));
  }

  private final SharedSecretKey key;
}
