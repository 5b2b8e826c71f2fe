package com.tridium.npsdk.test.http.message;

import com.tridium.nre.security.EncryptionAlgorithmBundle;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * A request the client session sends to the platform daemon on behalf of a test.
 */
public abstract class DaemonMessage
{
  /**
   * The request method: POST when there is a body.
   */
  public String getMethod()
  {
    // The default, for messages with a body; messages without one override it.
    return "POST";
  }

  public abstract String getURI();

  /**
   * The form-encoded body, or null for none. The session key and the bundle that wraps with it
   * (null without them) are the ones the login produced.
   */
  public abstract String getBody(byte[] sessionKey, EncryptionAlgorithmBundle bundle)
    throws GeneralSecurityException;

  /**
   * {@code &name=value}, the value URL-encoded.
   */
  protected static String param(String name, Object value)
  {
    // The leading '&' lets parameters be concatenated; the first one's '&' is stripped with
    // substring(1). String.valueOf turns a null value into "null".
    return "&" + name + "=" + URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
  }

  /**
   * Base64 of the IV and the ciphertext of the data, wrapped with the key by the bundle; empty
   * without either.
   */
  protected static String wrap(EncryptionAlgorithmBundle bundle, byte[] key, byte[] data)
    throws GeneralSecurityException
  {
    // Without a bundle or key the value is empty, so the parameter is still sent, with no value.
    if (bundle == null || key == null) return "";
    return Base64.getEncoder().encodeToString(bundle.encrypt(key, data));
  }
}
