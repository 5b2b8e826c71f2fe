/*
 * Drives a SCRAM login as a state machine over successive calls to setAuthorization. Step 0 sends
 * the client-first message with a fresh nonce. Step 1 reads the server's nonce, salt and iteration
 * count, derives the keys and sends the proof. Step 2 compares the server's signature. The
 * expected signature and session key from step 1 wait in fields until step 2, and only a matched
 * signature turns on key exchange and releases the session key. The static helpers compute the
 * salted password, proof, signature and session key for each scheme without needing an instance.
 */
package com.tridium.npsdk.test.http;

import com.tridium.nre.security.EncryptionAlgorithmBundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.Sha2Crypt;
import org.mindrot.jbcrypt.BCrypt;

/**
 * SCRAM authentication (RFC 5802 messages, carried as in RFC 7804) in two round trips, for the
 * schemes scram-sha512, scram-glibc-sha256, scram-glibc-sha512 and scram-bcrypt. A verified login
 * yields a session key, which wraps the shared secret keys sent to the daemon.
 */
public class ScramDaemonAuthenticator
  extends DaemonAuthenticator
{
  public ScramDaemonAuthenticator(String scheme)
  {
    // Lowercased with a fixed locale so that the switch in saltedPassword and the "512" suffix
    // test match whatever case the scheme was given in.
    this.scheme = scheme.toLowerCase(Locale.ENGLISH);
  }

  /**
   * Start a new exchange.
   */
  public synchronized void reset()
  {
    // Back to step 0, so the next call sends a new client-first message; the nonce and first
    // message are overwritten there.
    step = 0;
    sid = null;
    serverSignature = null;
    sessionKey = null;
    verified = false;
    failureMessage = null;
  }

  @Override
  public boolean setAuthorization(HttpConnection conn, String sessionHost)
  {
    // Always fails, because every SCRAM step needs the server's header values, which only the
    // three-argument overload receives.
    failureMessage = "SCRAM authorization cannot be reused";
    return false;
  }

  /**
   * Step by step: the client-first message; the client-final message from the server-first
   * message; then the check of the server's signature in Authentication-Info.
   */
  @Override
  public synchronized boolean setAuthorization(HttpConnection conn, String sessionHost, Properties sessionDataAndHeaderValues)
  {
    try
    {
      if (step == 0)
      {
        if (!hasCredentials()) throw new GeneralSecurityException("No credentials for SCRAM authentication");
        realm = sessionDataAndHeaderValues.getProperty("realm", realm);
        // 18 random bytes encode to exactly 24 Base64 characters with no padding, so the nonce
        // contains no '=' or ','.
        byte[] random = new byte[18];
        new SecureRandom().nextBytes(random);
        clientNonce = Base64.getEncoder().encodeToString(random);
        clientFirstBare = "n=" + username + ",r=" + clientNonce;
        // The "n,," GS2 header means no channel binding; the whole message travels Base64-encoded
        // in the data attribute.
        conn.setRequestHeader("Authorization", scheme + " data=" + b64("n,," + clientFirstBare));
        step = 1;
        return true;
      }
      String data = sessionDataAndHeaderValues.getProperty("data");
      if (data == null) throw new GeneralSecurityException("The server sent no SCRAM data");
      String message = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
      if (step == 1)
      {
        sid = sessionDataAndHeaderValues.getProperty("sid");
        String nonce = attribute(message, "r");
        // The server's nonce must extend the client's own; a missing sid or a nonce that does not
        // start with it ends the exchange.
        if (sid == null || !nonce.startsWith(clientNonce)) throw new GeneralSecurityException("Invalid server-first message");
        // The salt arrives as Base64 and i as decimal text; a malformed value throws and is caught
        // below.
        byte[] salted = saltedPassword(scheme, password, Base64.getDecoder().decode(attribute(message, "s")),
                                       Integer.parseInt(attribute(message, "i")));
        // "biws" is the Base64 form of the "n,," header sent in step 0, which RFC 5802 requires to
        // be echoed in c=.
        String clientFinalNoProof = "c=biws,r=" + nonce;
        // The AuthMessage is client-first-bare, server-first and client-final-without-proof joined
        // by commas; the array comes back as proof, expected server signature, session key.
        byte[][] keys = proofSignatureAndSessionKey(scheme, salted, clientFirstBare + "," + message + "," + clientFinalNoProof);
        serverSignature = keys[1];
        sessionKey = keys[2];
        conn.setRequestHeader("Authorization", scheme + " sid=" + sid + ", data=" +
          b64(clientFinalNoProof + ",p=" + Base64.getEncoder().encodeToString(keys[0])));
        step = 2;
        return true;
      }
      // Constant-time comparison of the server's v attribute with the signature computed in step
      // 1; step stays at 2.
      verified = MessageDigest.isEqual(serverSignature, Base64.getDecoder().decode(attribute(message, "v")));
      if (!verified) throw new GeneralSecurityException("The server's signature does not match");
      return true;
    }
    catch (Exception e)
    {
      // Any exception, including bad Base64 or a non-numeric iteration count, becomes the failure
      // message; fields set earlier are left as they are.
      failureMessage = e.getMessage();
      return false;
    }
  }

  @Override
  public boolean finalAuthorizationSet() { return step == 2; }

  @Override
  public boolean canReuseAuthorizationHeader() { return false; }

  @Override
  public String getAuthenticationFailureMessage() { return failureMessage; }

  @Override
  public String getAuthenticationRealmName() { return realm; }

  @Override
  public boolean supportsSecureKeyExchange() { return true; }

  @Override
  public boolean keyExchangeEnabled() { return verified; }

  @Override
  protected byte[] extractSessionKey()
  {
    // A copy, so a caller changing the array cannot alter the stored key; null until the server's
    // signature matched.
    return verified ? sessionKey.clone() : null;
  }

  /**
   * A 256-bit bundle, matching the 32-byte session key.
   */
  @Override
  protected EncryptionAlgorithmBundle getEncryptionAlgorithmBundle() { return EncryptionAlgorithmBundle.AES_GCM_256; }

///////////////////////////////////////////////////////////////////
// SCRAM computations, shared with the stand-in daemon
///////////////////////////////////////////////////////////////////

  /**
   * The SaltedPassword of the scheme: PBKDF2 for scram-sha512, the whole crypt(3) string for the
   * glibc schemes and the bcrypt string for scram-bcrypt (whose salt is the salt's text).
   */
  public static byte[] saltedPassword(String scheme, String password, byte[] salt, int iterations)
    throws GeneralSecurityException
  {
    // Only the crypt schemes use this: the salt bytes are read as UTF-8 text and spliced into the
    // setting string.
    String saltText = new String(salt, StandardCharsets.UTF_8);
    switch (scheme)
    {
      case "scram-sha512":
        // A 512-bit key length gives a 64-byte SaltedPassword.
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
          .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 512)).getEncoded();
      case "scram-glibc-sha256":
        // For example, 5000 iterations and salt text abc give the setting $5$rounds=5000$abc; the
        // whole returned hash string, prefix included, becomes the key.
        return utf8(Sha2Crypt.sha256Crypt(utf8(password), "$5$rounds=" + iterations + "$" + saltText));
      case "scram-glibc-sha512":
        return utf8(Sha2Crypt.sha512Crypt(utf8(password), "$6$rounds=" + iterations + "$" + saltText));
      case "scram-bcrypt":
        // The cost is the iteration count as two digits, e.g. 10 gives $2a$10$, followed by the
        // salt text.
        return utf8(BCrypt.hashpw(password, String.format("$2a$%02d$", iterations) + saltText));
      default:
        throw new GeneralSecurityException("Unsupported SCRAM scheme " + scheme);
    }
  }

  /**
   * The ClientProof, the ServerSignature and the session key for the AuthMessage (RFC 5802; the
   * session key is the first 32 bytes of HMAC(StoredKey, "Session Key" + AuthMessage)).
   */
  public static byte[][] proofSignatureAndSessionKey(String scheme, byte[] saltedPassword, String authMessage)
    throws GeneralSecurityException
  {
    // Chosen by suffix: scram-sha512 and scram-glibc-sha512 use SHA-512, scram-glibc-sha256 and
    // scram-bcrypt use SHA-256.
    String hash = scheme.endsWith("512") ? "SHA-512" : "SHA-256";
    byte[] clientKey = hmac(hash, saltedPassword, "Client Key");
    byte[] storedKey = MessageDigest.getInstance(hash).digest(clientKey);
    byte[] proof = hmac(hash, storedKey, authMessage);
    // ClientProof is ClientKey XOR ClientSignature; both are outputs of the same hash, so their
    // lengths match.
    for (int i = 0; i < proof.length; i++)
      proof[i] ^= clientKey[i];
    byte[] serverSignature = hmac(hash, hmac(hash, saltedPassword, "Server Key"), authMessage);
    // Cut to 32 bytes, which is the whole HMAC-SHA-256 output or the first half of an HMAC-SHA-512
    // one.
    byte[] sessionKey = Arrays.copyOf(hmac(hash, storedKey, "Session Key" + authMessage), 32);
    return new byte[][] { proof, serverSignature, sessionKey };
  }

  /**
   * The value of {@code name=} in a comma-separated SCRAM message.
   */
  public static String attribute(String message, String name)
    throws GeneralSecurityException
  {
    // The first matching part wins, e.g. name i in "r=abc,s=xyz,i=4096" gives "4096"; a value
    // cannot itself contain a comma.
    for (String part : message.split(","))
      if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
    throw new GeneralSecurityException("SCRAM message without '" + name + "'");
  }

  private static byte[] hmac(String hash, byte[] key, String data)
    throws GeneralSecurityException
  {
    // "SHA-512" becomes "HmacSHA512", the JCA algorithm name.
    String algorithm = "Hmac" + hash.replace("-", "");
    Mac mac = Mac.getInstance(algorithm);
    mac.init(new SecretKeySpec(key, algorithm));
    return mac.doFinal(utf8(data));
  }

  private static byte[] utf8(String s)
  {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  private static String b64(String s)
  {
    return Base64.getEncoder().encodeToString(utf8(s));
  }

  private final String scheme;
  /**
   * 0 before the client-first message, 1 after it, 2 once the client-final message was sent.
   */
  private int step;
  /**
   * Taken from the header when it has one; otherwise the previous value stays.
   */
  private String realm;
  private String clientNonce;
  private String clientFirstBare;
  /**
   * Server session id from the server-first header, echoed in the client-final Authorization
   * header.
   */
  private String sid;
  private byte[] serverSignature;
  private byte[] sessionKey;
  private boolean verified;
  private String failureMessage;
}
