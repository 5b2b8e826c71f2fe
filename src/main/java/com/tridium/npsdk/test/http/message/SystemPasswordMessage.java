/*
 * Builds a POST to /systemPassword whose form body names a shared secret key and sends the
 * passphrase, plus the old one when given. Each passphrase is wrapped with that shared key's
 * bytes, not with the session key.
 */
package com.tridium.npsdk.test.http.message;

import com.tridium.nre.security.EncryptionAlgorithmBundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.baja.nre.security.SharedSecretKey;

/**
 * Verifies (verify true) or changes the daemon's system passphrase; the passphrases are wrapped
 * with a shared secret key the daemon was given before.
 */
public class SystemPasswordMessage
  extends DaemonMessage
{
  public SystemPasswordMessage(String oldPassphrase, String passphrase, boolean verify, SharedSecretKey key)
  {
    this.oldPassphrase = oldPassphrase;
    this.passphrase = passphrase;
    this.verify = verify;
    this.key = key;
  }

  @Override
  public String getURI()
  {
    return "/systemPassword";
  }

  @Override
  public String getBody(byte[] sessionKey, EncryptionAlgorithmBundle bundle)
    throws GeneralSecurityException
  {
    // substring(1) drops the first '&'; verify is sent as the text true or false.
    String body = param("sharedKeyName", key.getName()).substring(1) + param("verify", verify) +
      param("passphrase", wrap(bundle, key.getKey(), passphrase.getBytes(StandardCharsets.UTF_8)));
    // Without an old passphrase this parameter is left out entirely.
    if (oldPassphrase != null)
      body += param("oldPassphrase", wrap(bundle, key.getKey(), oldPassphrase.getBytes(StandardCharsets.UTF_8)));
    return body;
  }

  private final String oldPassphrase;
  private final String passphrase;
  private final boolean verify;
  private final SharedSecretKey key;
}
