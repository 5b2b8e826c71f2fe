/*
 * Exercises the shared key servlet through an HTTP session inherited from NPSDKServletTest: setup
 * pings the servlet, then test runs four checks in a fixed order against that session. The checks
 * cover key generation before and after another request, rejection of a bad query, malformed key
 * data and an overlong name, and a per-session limit where a key held open becomes unusable after
 * 32 more are generated. verifyFailure and verifyLimit each disconnect and then send a plain
 * request to start a new session, so later steps begin fresh. Status codes come from the
 * connection or from session.getLastMessageSc after each call.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.niagarad.http.Http;
import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.message.InitializeSharedSecretKeyMessage;
import com.tridium.npsdk.test.http.message.SystemPasswordMessage;

import javax.baja.nre.security.SharedSecretKey;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class SharedKeyServletTest
  extends NPSDKServletTest
{
  @Override
  public void setup()
    throws Exception
  {
    super.setup();
    // Method and URI must be set before connect; the status and parsed XML body are kept in
    // fields, and verifyPing later checks the status.
    session.setMethod("GET");
    session.setURI("/sharedKey?ping=true");

    // initialize
    HttpConnection conn = session.connect();
    rc = conn.getStatusCode();
    xmlResponse = XParser.make(conn.getInputStream()).parse();
  }

  public void verifyPing()
  {
    verify(rc == 200);
  }

  public void verifyInitialized()
  {
    // create shared keys
    try
    {
      // Each key sits in try-with-resources, so it is closed before the next one is generated.
      try( SharedSecretKey key1 = session.generateSharedSecretKey("sharedKeyTest1") )
      {
        verify(key1 != null);
        verify(session.getLastMessageSc() == 200);
      }

      try( SharedSecretKey key2 = session.generateSharedSecretKey("sharedKeyTest2") )
      {
        verify(key2 != null);
        verify(session.getLastMessageSc() == 200);
      }

      try( SharedSecretKey key3 = session.generateSharedSecretKey("sharedKeyTest3") )
      {
        verify(key3 != null);
        verify(session.getLastMessageSc() == 200);
      }

      try( SharedSecretKey key4 = session.generateSharedSecretKey("sharedKeyTest4") )
      {
        verify(key4 != null);
        verify(session.getLastMessageSc() == 200);
      }

      // send another request in the same session, then keep generating keys
      session.sendMessage("/");
      verify(session.getLastMessageSc() == 200);

      try( SharedSecretKey key5 = session.generateSharedSecretKey("sharedKeyTest5") )
      {
        verify(key5 != null);
        verify(session.getLastMessageSc() == 200);
      }

      try( SharedSecretKey key6 = session.generateSharedSecretKey("sharedKeyTest6") )
      {
        verify(key6 != null);
        verify(session.getLastMessageSc() == 200);
      }

      try( SharedSecretKey key7 = session.generateSharedSecretKey("sharedKeyTest7") )
      {
        verify(key7 != null);
        verify(session.getLastMessageSc() == 200);
      }
      try( SharedSecretKey key8 = session.generateSharedSecretKey("sharedKeyTest8") )
      {
        verify(key8 != null);
        verify(session.getLastMessageSc() == 200);
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
      verify(false, "Failed to initialize session keys for test");
    }
  }

  public void verifyFailure()
  {
    // invalid URL id: 'foo'
    session.setMethod("GET");
    session.setURI("/sharedKey?foo");
    try
    {
      HttpConnection conn = session.connect();
      rc = conn.getStatusCode();
      // The query holds no recognized parameter, so the servlet is expected to answer 400 before
      // the body is parsed.
      verify(rc == 400);

      xmlResponse = XParser.make(conn.getInputStream()).parse();
    }
    catch( Exception e )
    {
      e.printStackTrace();
      verify(false);
    }

    // malformed shared key data in body
    try( SharedSecretKey key = new SharedSecretKey("badKey", new byte[]{1, 1, 1, 1, 1, 1}, 256) )
    {
      // The ping goes first so the init message follows it in the same session.
      session.sendMessage("sharedKey?ping=true", 60000);
      session.sendMessage(new InitializeSharedSecretKeyMessage(key));
      verify(session.getLastMessageSc() == 400);
    }
    catch( Exception e )
    {
      e.printStackTrace();
      verify(false);
    }

    // name too long
    StringBuilder name = new StringBuilder();
    // A name of 138 characters; the call still returns a key object, but the last server status
    // must be 400.
    for( int i = 0; i < 138; i++ )
      name.append("a");
    try( SharedSecretKey key = session.generateSharedSecretKey(name.toString()) )
    {
      verify(key != null);
      verify(session.getLastMessageSc() == 400);
    }
    catch( Exception e )
    {
      e.printStackTrace();
      verify(false);
    }

    // Drops the session; after a short pause, the plain GET of "/" starts a new one.
    session.disconnect(true);

    // re-negotiate session
    try
    {
      try { Thread.sleep(250); } catch( Exception e ) { /**/ }
      session.setMethod("GET");
      session.sendMessage("/");
    }
    catch( Exception e )
    {
      e.printStackTrace();
      verify(false, "Failed to negotiate new session");
    }

    // ensure a key can still be generated in the new session
    try
    {
      // Reusing the name sharedKeyTest1 must succeed, since the new session holds no keys from the
      // earlier one.
      try( SharedSecretKey key = session.generateSharedSecretKey("sharedKeyTest1") )
      {
        verify(key != null);
        verify(session.getLastMessageSc() == 200);
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
      verify(false);
    }
  }

  public void verifyLimit()
  {
    session.disconnect(true);

    // re-negotiate session
    try
    {
      try { Thread.sleep(500); } catch( Exception e ) { /**/ }
      session.setMethod("GET");
      session.sendMessage("/");
    }
    catch( Exception e )
    {
      e.printStackTrace();
      verify(false, "Failed to negotiate new session");
    }

    try
    {
      // keep one key open, then generate 32 more to hit the limit
      System.out.println("Verify session shared key limit of 32...");
      // key1 stays open across the loop, so 33 keys are generated in this session in total.
      SharedSecretKey key1 = session.generateSharedSecretKey("sharedKeyLimitTest");
      for( int i = 0; i < 32; ++i )
      {
        try( SharedSecretKey key = session.generateSharedSecretKey("sharedKeyLimitTest_" + i) )
        {
          verify(key != null);
          verify(session.getLastMessageSc() == 200);
        }
        // Each loop key is closed after its check, yet key1 is still expected to be rejected
        // afterwards.
        try { Thread.sleep(250); } catch( Exception e ) { /**/ }
      }

      // ensure that the first key that was created can no longer be used
      try
      {
        // Sends a system password message protected with key1, so the servlet must look that key
        // up; 400 shows it is gone.
        session.sendMessage(new SystemPasswordMessage(null, session.getSystemPassphrase(), true, key1));
        int rc = session.getLastMessageSc();
        verify(rc == 400, "SharedKeyServlet did not return BAD_REQUEST when requesting 32 a key " +
            "that should not exist (Got " + rc + " " + Http.getReasonPhrase(rc) + ")");
      }
      catch( Exception e )
      {
        e.printStackTrace();
        verify(false);
      }

      // close up the open key
      if( key1 != null )
        key1.close();

      try { Thread.sleep(1000); } catch( Exception e ) { /**/ }
    }
    catch( Exception e )
    {
      e.printStackTrace();
      verify(false);
    }
  }

  /**
   * Order matters: verifyPing reads the status stored by setup, and verifyLimit disconnects
   * whatever session verifyFailure left open.
   */
  public void test()
    throws NPSDKTestException
  {
    verifyPing();
    verifyInitialized();
    verifyFailure();
    verifyLimit();
  }

  /**
   * Holds the last parsed XML response; rc holds the last status from a direct connect, and
   * verifyLimit shadows it with a local.
   */
  private XElem xmlResponse;
  private int rc;
}
