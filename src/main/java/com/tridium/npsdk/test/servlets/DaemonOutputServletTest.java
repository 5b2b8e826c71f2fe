/*
 * Exercises a servlet at "/getdaemonoutput" that answers a GET with an XML upgrade token and then
 * streams output lines over a websocket. Setup makes one GET through the inherited session and
 * keeps its status code and parsed XML, which verifySc and verifyXml then check. The remaining
 * checks stream output for every combination of follow and updatesOnly, try a series of rejected
 * requests, and run six concurrent streams. These steps share static flags on HttpConnection and
 * NiagaraDaemonClientSession, which each step changes and then resets in a finally block. Setup
 * also swaps out the Jetty logger, and cleanup puts it back.
 */
package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.HttpsConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;
import com.tridium.npsdk.test.http.message.GetDaemonOutputMessage;
import com.tridium.nre.jetty.log.NullLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.baja.nre.util.TextUtil;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * verifySc and verifyXml only read fields filled in by setup, so setup must run before test() for
 * those two checks to mean anything.
 */
public class DaemonOutputServletTest extends NPSDKServletTest
{
  /**
   * Holds the Jetty logger that was active before setup so cleanup can put it back and the
   * silencing does not leak into later tests.
   */
  private Logger previousJettyLog;
  /**
   * Parsed body of the GET made in setup; verifyXml reads its root name and token attribute.
   */
  private XElem xmlResponse;
  /**
   * HTTP status of the same GET, checked against 200 by verifySc.
   */
  private int rc;

  @Override
  public void setup() throws Exception
  {
    super.setup();
    // The current logger must be captured before it is replaced; reversing these two lines would
    // save the NullLogger and leave Jetty silent after cleanup.
    this.previousJettyLog = Log.getLog();
    Log.setLog( NullLogger.getInstance() );
    this.session.setMethod( "GET" );
    this.session.setURI( "/getdaemonoutput" );
    // The body is parsed as XML whatever the status was, so a non-XML error body makes parse throw
    // and setup fails before any verify runs.
    HttpConnection conn = session.connect();
    this.rc = conn.getStatusCode();
    this.xmlResponse = XParser.make( conn.getInputStream() ).parse();
  }

  @Override
  public void cleanup()
  {
    // Restored before super.cleanup so the original logger is active while the superclass tears
    // down.
    Log.setLog( this.previousJettyLog );
    super.cleanup();
  }

  public void verifySc()
  {
    verify( this.rc == 200 );
  }
  
  public void verifyXml()
  {
    // The token attribute checked next is the same kind of value the websocket upgrade needs
    // later.
    verify( "upgraderequest".equals( this.xmlResponse.name() ), "Top level xml element name != \"upgraderequest\"" );
    String tok = this.xmlResponse.get( "token" );
    verify( tok != null, "Valid response failed to include an upgrade token" );
  }

  /**
   * Opens a websocket stream for one follow/updatesOnly combination through the shared session and
   * reads lines until the stream ends. When follow is true, a helper thread closes the stream
   * after 3000 ms to end the reading. Afterwards it waits for that helper, and it requires at
   * least one line only when updatesOnly is false.
   */
  public void verifyWebSocket( boolean follow, boolean updatesOnly ) throws NPSDKTestException
  {
    System.out.println();
    System.out.println( "Testing Niagara Daemon output with follow = " + follow + ", updatesOnly = " + updatesOnly + "..." );
    System.out.println();
  
    Thread stopThread       = null;
    InputStream inputStream = null;
    BufferedReader reader   = null;
    
    try
    {
      // The static echo flag is shared by every HttpConnection; the finally block sets it back to
      // true on all paths.
      HttpConnection.echoRequest = false;
      inputStream               = this.session.getWebSocketInputStream( new GetDaemonOutputMessage( follow, updatesOnly ), 60000, 500 );
    
      // A null stream means the upgrade did not succeed; throwing here sends control to the outer
      // catch, which fails the test with verify(false).
      if( inputStream == null )
      {
        System.out.println( "ERROR: Failed to initialize WebSocketInputStream" );
        throw new Exception( "Failed to initialize WebSocketInputStream" );
      }
      
      reader = new BufferedReader( new InputStreamReader( inputStream, StandardCharsets.UTF_8 ) );
  
      // In follow mode a separate thread closes the stream after 3000 ms, so the blocking reads
      // below can end without waiting for the server to close.
      if( follow )
      {
        // The lambda needs an effectively final reference, and inputStream is reassigned above, so
        // it is copied here.
        final InputStream inputStreamFinal  = inputStream;
        stopThread                          = new Thread(
          () ->
          {
            try
            {
              Thread.sleep( 3000 );
              System.out.println();
              System.out.println( "Simulating client disconnect.." );
              inputStreamFinal.close();
            }
            catch( Exception e )
            {
              // Ignore
            }
          }
        );
        
        stopThread.start();
      }
    
      String line;
      int linesRead = 0;
      line = null;
      
      try
      {
        // The first read is done apart from the loop so that an InterruptedIOException here leaves
        // line null and skips the loop entirely, giving a count of zero.
        line = reader.readLine();
      }
      catch( InterruptedIOException e )
      {
        // We'll get an InterruptedIOException once if a read fails if follow = true, we'll ignore the exception as
        // we're testing the Niagara Daemon API behavior versus triggering client timeouts
      }
      
      while( line != null )
      {
        // Only the first 20 lines are echoed; the ellipsis marker prints in place of the 21st.
        if( linesRead < 20 )
        {
          System.out.println( "     READ OUTPUT '" + truncateWithEllipsis( line ) + "'" );
        }
        else if( linesRead == 20 )
        {
          System.out.println( "     ......" );
        }
  
        linesRead++;
        
        try
        {
          line = reader.readLine();
        }
        catch( InterruptedIOException e )
        {
          // Without follow, a read timeout ends the loop. With follow, line keeps its previous
          // value, so the loop runs again and counts that line a second time before the next read.
          if( !follow )
          {
            break;
          }
        }
        catch( Exception e )
        {
          // Keep reading
        }
      }
    
      System.out.println();
      System.out.println( "Read " + linesRead + " lines from output" );
  
      // Without follow the read loop has already ended, and closing is moved to its own thread so
      // this method does not block on close.
      if( !follow )
      {
        // Close the inputStream in a separate thread as it may block if the remote daemon decides
        // to print out a lot of data after the reads have stopped
        final InputStream inputStreamFinal  = inputStream;
        stopThread                          = new Thread(
          () ->
          {
            try
            {
              inputStreamFinal.close();
            }
            catch( Exception e )
            {
              // Assume that the inputStream has been closed if follow = false, no need to log exception information in
              // this case
            }
          }
        );
    
        stopThread.start();
      }
  
      boolean interrupted = false;
  
      // stopThread is never null here, because one of the follow branches always assigned it. join
      // is retried until the thread is dead, because an interrupt makes join throw before the
      // closer has finished.
      while( stopThread.isAlive() )
      {
        try
        {
          stopThread.join();
        }
        catch( InterruptedException e )
        {
          interrupted = true;
          System.out.println( "WARNING: Failed to join with stop thread " + stopThread.getName() + " (" + e + ")" );
        }
      }
  
      // This should only occur if somebody is hammering us from a separate thread
      if( interrupted )
      {
        // The interrupt status was consumed by the failed join, so it is set again here for the
        // caller to see.
        Thread.currentThread().interrupt();
      }
    
      // The line count is checked only when updatesOnly is false; with updatesOnly true, reading
      // zero lines is accepted.
      if( !updatesOnly )
      {
        /**
         * This seems to vary between platforms, we may need to be smarter about how we test the updatesOnly
         * flag, as it depends on how Niagara log files are being written and how the Niagara Daemon is running
         * in the environment under test.
         *
         * For now, we'll only validate that we read > 0 data through the connection
         */
        verify( linesRead > 0,
          "Failed to read any output from the Niagara Daemon when updatesOnly = false" );
      }
    }
    catch( Exception e )
    {
      System.out.println( "ERROR: Exception occurred while obtaining Niagara Daemon output socket (" + e + ")" );
      e.printStackTrace();
      // Any exception, including a null stream from the upgrade, becomes a test failure here
      // rather than propagating.
      verify( false );
    }
    finally
    {
      try
      {
        // The reader wraps inputStream, so it is closed first; the second close below covers the
        // case where the reader was never built.
        if( reader != null )
        {
          reader.close();
        }
      }
      catch( Exception e )
      {
        // Ignore
      }
      try
      {
        if( inputStream != null )
        {
          inputStream.close();
        }
      }
      catch( Exception e )
      {
        // Ignore
      }
    
      // Reset in finally so a failure in this method does not leave request echoing off for the
      // tests that follow.
      HttpConnection.echoRequest = true;
    }
  }
  
  /**
   * Runs a series of requests that the server should reject, configuring each through static flags
   * on NiagaraDaemonClientSession. The cases cover a missing user agent on the token or upgrade
   * request, an empty or bogus token, no credentials, wrong credentials, a wrong URI, and a
   * superseded token. After each case it pauses 250 ms, sets the user agent again and sends a
   * request to "/" on the shared session before starting the next case.
   */
  public void verifyUnauthorizedWebSocket( boolean follow, boolean updatesOnly ) throws NPSDKTestException
  {
    InputStream inputStream = null;
  
    HttpConnection.echoRequest = false;
    
    try
    {
      System.out.println();
      System.out.println( "Validating unauthorized responses from websocket with follow = " + follow + ", updatesOnly = " + updatesOnly + "..." );
      
      // Test missing user-agent in token request
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest  = false;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest= true;
      NiagaraDaemonClientSession.expectWebSocketError                     = true;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken       = null;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI          = null;
      inputStream                                                         = this.session.getWebSocketInputStream( new GetDaemonOutputMessage( follow, updatesOnly ), 60000, 500 );
      verify( inputStream == null, "Failed to get null input stream when missing user-agent in token request" );
      
      try
      {
        Thread.sleep( 250 );
      }
      catch( Exception e )
      {
        // Ignore
      }
      
      // Setting the user agent again and requesting "/" prepares the shared session for the next
      // case. The finally block repeats this and fails the test if that request throws.
      this.session.setUserAgent( "Niagara/4.13.0" );
      this.session.sendMessage( "/" );
      System.out.print( ".." );
      
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest  = true;
      // Case two: the token request carries the user agent but the upgrade request does not.
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest= false;
      NiagaraDaemonClientSession.expectWebSocketError                     = true;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken       = null;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI          = null;
      inputStream                                                         = this.session.getWebSocketInputStream( new GetDaemonOutputMessage( follow, updatesOnly ), 60000, 500 );
      verify( inputStream == null, "Failed to get null input stream when missing user-agent in upgrade request" );
  
      try
      {
        Thread.sleep( 250 );
      }
      catch( Exception e )
      {
        // Ignore
      }
  
      this.session.setUserAgent( "Niagara/4.13.0" );
      this.session.sendMessage( "/" );
      System.out.print( ".." );
      
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest  = true;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest= true;
      NiagaraDaemonClientSession.expectWebSocketError                     = true;
      // Case three: the upgrade uses an empty token in place of the one the server issued.
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken       = "";
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI          = null;
      inputStream                                                         = this.session.getWebSocketInputStream( new GetDaemonOutputMessage( follow, updatesOnly ), 60000, 500 );
      verify( inputStream == null, "Failed to get null input stream when using invalid token" );
  
      try
      {
        Thread.sleep( 250 );
      }
      catch( Exception e )
      {
        // Ignore
      }
  
      this.session.setUserAgent( "Niagara/4.13.0" );
      this.session.sendMessage( "/" );
      System.out.print( ".." );
      
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest  = true;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest= true;
      NiagaraDaemonClientSession.expectWebSocketError                     = true;
      // Case four: a made-up token string; it reuses the failure message from case three.
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken       = "InvalidToken";
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI          = null;
      inputStream                                                         = this.session.getWebSocketInputStream( new GetDaemonOutputMessage( follow, updatesOnly ), 60000, 500 );
      verify( inputStream == null, "Failed to get null input stream when using invalid token" );
      
      try
      {
        Thread.sleep( 250 );
      }
      catch( Exception e )
      {
        // Ignore
      }
  
      this.session.setUserAgent( "Niagara/4.13.0" );
      this.session.sendMessage( "/" );
      System.out.print( ".." );

      // Builds a plain connection outside the session so that no credentials are sent, using the
      // same scheme, host and port as the runner.
      URL url = new URL( NiagaraDaemonServletTestRunner._SECURE ? "https" : "http",
        NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT,
        "/getdaemonoutput" );

      HttpURLConnection httpCon = (HttpURLConnection)url.openConnection();

      // For HTTPS, the socket factory and hostname verifier are taken from HttpsConnection so that
      // the TLS setup matches what the session uses.
      if( httpCon instanceof HttpsURLConnection )
      {
        HttpsURLConnection httpsConnection = (HttpsURLConnection)(httpCon);
        httpsConnection.setSSLSocketFactory( (SSLSocketFactory)(HttpsConnection.getDefaultSocketFactory()) );
        httpsConnection.setHostnameVerifier( HttpsConnection.TRUSTING_HOSTNAME_VERIFIER );
      }

      httpCon.setRequestProperty( "user-agent", "Niagara/4.13.0" );
      httpCon.setRequestProperty( "Connection", "close" );

      // getResponseCode sends the request, so the code is read before the disconnect and then
      // checked against 401.
      int responseCode = httpCon.getResponseCode();
      httpCon.disconnect();
      verify( responseCode == 401, "Unexpected status code '" + responseCode + "' when missing credentials" );
      
      try
      {
        Thread.sleep( 250 );
      }
      catch( Exception e )
      {
        // Ignore
      }
  
      this.session.setUserAgent( "Niagara/4.13.0" );
      this.session.sendMessage( "/" );
      System.out.print( ".." );
      
      // Check wrong credentials
      String wrongUser = NiagaraDaemonServletTestRunner._USER + "wrong";
      String wrongPassword = NiagaraDaemonServletTestRunner._PASSWORD + "wrong";

      // A separate session is used so that the shared session keeps its valid credentials for the
      // cases that follow.
      NiagaraDaemonClientSession ses = new NiagaraDaemonClientSession(
        NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT, wrongUser,
        wrongPassword, NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE, NiagaraDaemonServletTestRunner._SECURE );
      
      ses.setMethod( "GET" );
      ses.setURI( "/getdaemonoutput" );

      verifyUnauthorizedResponse( ses, "Wrong credentials" );
      
      try
      {
        Thread.sleep( 250 );
      }
      catch( Exception e )
      {
        // Ignore
      }
  
      this.session.setUserAgent( "Niagara/4.13.0" );
      this.session.sendMessage( "/" );
      System.out.print( ".." );

      // Check wrong URI
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest  = true;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest= true;
      NiagaraDaemonClientSession.expectWebSocketError                     = true;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken       = null;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI          = "/nottherighturi";
      inputStream                                                         = this.session.getWebSocketInputStream( new GetDaemonOutputMessage( follow, updatesOnly ), 60000, 500 );
      verify( inputStream == null, "Failed to get null input stream when using invalid URI" );
  
      try
      {
        Thread.sleep( 250 );
      }
      catch( Exception e )
      {
        // Ignore
      }
  
      this.session.setUserAgent( "Niagara/4.13.0" );
      this.session.sendMessage( "/" );
      System.out.print( ".." );

      // Fetch a token, request several newer ones, then use the first token to try to establish websocket
      this.session.setMethod( "GET" );
      this.session.setURI( "/getdaemonoutput" );
      HttpConnection conn = session.connect();
      // checkOk is relied on to make this GET fail loudly, so the token read below comes from a
      // successful response.
      conn.checkOk();

      XElem secondXmlResponse              = XParser.make( conn.getInputStream() ).parse();
      String oldRequestToken                                  = secondXmlResponse.get( "token" );
      conn.close();

      // Ten more successful GETs, 150 ms apart, are made to issue newer tokens; the first token is
      // then expected to be refused at upgrade.
      for( int counter = 0; counter < 10; ++counter )
      {
        System.out.print( "." );
        conn = session.connect();
        conn.checkOk();
        conn.close();

        try
        {
          Thread.sleep( 150 );
        }
        catch( Exception e )
        {
          // Ignore
        }
      }
  
      // Only the token and URI are changed here; the user agent and expectWebSocketError flags
      // keep the values set for the wrong-URI case.
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken       = oldRequestToken;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI          = null;
      inputStream                                                         = this.session.getWebSocketInputStream( new GetDaemonOutputMessage( follow, updatesOnly ), 60000, 500 );
      verify( inputStream == null, "Failed to get null input stream when using old token" );
  
      try
      {
        Thread.sleep( 250 );
      }
      catch( Exception e )
      {
        // Ignore
      }
  
      this.session.setUserAgent( "Niagara/4.13.0" );
      this.session.sendMessage( "/" );
      System.out.print( ".." );
    }
    catch( Exception e )
    {
      System.out.println();
      System.out.println( "ERROR: Exception occurred while obtaining Niagara Daemon output socket (" + e + ")" );
      e.printStackTrace();
      verify( false, "Unexpected exception occurred during verification" );
    }
    finally
    {
      try
      {
        if( inputStream != null )
        {
          inputStream.close();
        }
      }
      catch( Exception e )
      {
        // Ignore
      }
  
      // These statics are read by every NiagaraDaemonClientSession, so they are put back to
      // defaults whether or not the cases passed.
      NiagaraDaemonClientSession.expectWebSocketError                     = false;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketTokenRequest  = true;
      NiagaraDaemonClientSession.includeUserAgentInWebSocketUpgradeRequest= true;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestToken       = null;
      NiagaraDaemonClientSession.manualWebSocketUpgradeRequestURI          = null;
      
      this.session.setUserAgent( "Niagara/4.13.0" );
  
      // Unlike the pauses between cases, a failure here is reported through verify, because later
      // tests use the same session.
      try
      {
        this.session.sendMessage( "/" );
      }
      catch( Exception e )
      {
        // We need this to work to finish running tests most likely!
        e.printStackTrace();
        verify( false, "Unexpected exception occurred when repairing session (" + e + ")" );
      }
      
      HttpConnection.echoRequest = true;
    }
  }
  
  /**
   * Starts six threads, each with its own NiagaraDaemonClientSession built from the runner's
   * credentials, that stream output the same way verifyWebSocket does. Each thread prints a dot
   * every ten lines instead of echoing lines. The method starts all six, waits for every one to
   * finish, then pauses 1500 ms before resetting the shared print state.
   */
  public void verifyStressWebsocket( boolean follow, boolean updatesOnly ) throws NPSDKTestException
  {
    System.out.println();
    System.out.println( "Stress testing the Niagara Daemon output with follow = " + follow + ", updatesOnly = " + updatesOnly + "..." );
  
    HttpConnection.echoRequest = false;
  
    try
    {
      // The thread count is used directly as the array length, and the stagger test below depends
      // on indexes up to 5.
      final int maxThreads = 6;
    
      Thread threads[] = new Thread[ maxThreads ];
    
      for( int iter = 0; iter < threads.length; iter++ )
      {
        final int iteration = iter;
      
        threads[ iter ]     = new Thread( "WebsocketStressThread" + iter )
        {
          public void run()
          {
            try
            {
              int staggerOffset = 0;
              // Only index 5 gets the extra 5 ms. With the random part in the range 0 to 2499,
              // start delays fall between 0 and 2504 ms.
              if( iteration >= 5 )
              {
                staggerOffset = 5;
              }
            
              try
              {
                // The random generator is seeded from the current time in milliseconds, and the
                // resulting delay spreads out when each thread connects.
                Thread.sleep( staggerOffset + ( new SecureRandom( String.valueOf( System.currentTimeMillis() ).getBytes( StandardCharsets.UTF_8 ) ).nextInt( 2500 ) ) );
              }
              catch( Exception e )
              {
                // Ignore
              }
            
              Thread stopThread       = null;
              NiagaraDaemonClientSession ses  = null;
              InputStream inputStream = null;
              BufferedReader reader   = null;
            
              try
              {
                // Each thread builds its own session, so none of them touches the static flags or
                // the user agent of the test's shared session.
                ses                           = new NiagaraDaemonClientSession( NiagaraDaemonServletTestRunner._HOST, NiagaraDaemonServletTestRunner._PORT, NiagaraDaemonServletTestRunner._USER, NiagaraDaemonServletTestRunner._PASSWORD, NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE, NiagaraDaemonServletTestRunner._SECURE );
                inputStream                   = ses.getWebSocketInputStream( new GetDaemonOutputMessage( follow, updatesOnly ), 60000, 500 );
              
                if( inputStream == null )
                {
                  System.out.println( "ERROR: Failed to initialize WebSocketInputStream" );
                  throw new Exception( "Failed to initialize WebSocketInputStream" );
                }
              
                reader = new BufferedReader( new InputStreamReader( inputStream, StandardCharsets.UTF_8 ) );
              
                if( follow )
                {
                  final InputStream inputStreamFinal  = inputStream;
                  stopThread                          = new Thread(
                    () ->
                    {
                      try
                      {
                        Thread.sleep( 3000 );
                        inputStreamFinal.close();
                      }
                      catch( Exception e )
                      {
                        // Ignore
                      }
                    }
                  );
                
                  stopThread.start();
                }
              
                String line;
                int linesRead = 0;
                line = null;
              
                try
                {
                  line = reader.readLine();
                }
                catch( InterruptedIOException e )
                {
                  // We'll get an InterruptedIOException once if a read fails if follow = true, we'll ignore the exception as
                  // we're testing the Niagara Daemon API behavior versus triggering client timeouts
                }
              
                while( line != null )
                {
                  // A dot is printed before counting when linesRead is 0, 10, 20 and so on; for
                  // example, 25 lines print three dots.
                  if( linesRead % 10 == 0 )
                  {
                    HttpConnection.printHelper( '.' );
                  }
                
                  linesRead++;
                
                  try
                  {
                    line = reader.readLine();
                  }
                  catch( InterruptedIOException e )
                  {
                    if( !follow )
                    {
                      break;
                    }
                  }
                  catch( Exception e )
                  {
                    // Keep reading
                  }
                }
              
                if( !follow )
                {
                  // Close the inputStream in a separate thread as it may block if the remote daemon decides
                  // to print out a lot of data after the reads have stopped
                  final InputStream inputStreamFinal  = inputStream;
                  stopThread                          = new Thread(
                    () ->
                    {
                      try
                      {
                        inputStreamFinal.close();
                      }
                      catch( Exception e )
                      {
                        // Assume that the inputStream has been closed if follow = false, no need to log exception information in
                        // this case
                      }
                    }
                  );
                
                  stopThread.start();
                }
              
                boolean interrupted = false;
              
                // As in verifyWebSocket, stopThread is always assigned by one of the two follow
                // branches before this point.
                while( stopThread.isAlive() )
                {
                  try
                  {
                    stopThread.join();
                  }
                  catch( InterruptedException e )
                  {
                    interrupted = true;
                    System.out.println("WARNING: Failed to join with stop thread " + stopThread.getName() + " (" + e + ")" );
                  }
                }
              
                // This should only occur if somebody is hammering us from a separate thread
                if( interrupted )
                {
                  Thread.currentThread().interrupt();
                }
              
                if( !updatesOnly )
                {
                  /**
                   * This seems to vary between platforms, we may need to be smarter about how we test the updatesOnly
                   * flag, as it depends on how Niagara log files are being written and how the Niagara Daemon is running
                   * in the environment under test.
                   *
                   * For now, we'll only validate that we read > 0 data through the connection
                   */
                  verify( linesRead > 0,
                    "Failed to read any output from the Niagara Daemon when updatesOnly = false" );
                }
              }
              catch( Exception e )
              {
                System.out.println( "ERROR: Exception occurred while obtaining Niagara Daemon output socket (" + e + ")" );
                e.printStackTrace();
                verify( false );
  
                // After recording the failure with verify, exitTestWithMessage is called with the
                // exception's message.
                exitTestWithMessage( "ERROR: Stress test failed (" + e.getMessage() + "), check for errors in remote daemon output" );
              }
              finally
              {
                try
                {
                  if( reader != null )
                  {
                    reader.close();
                  }
                }
                catch( Exception e )
                {
                  // Ignore
                }
                try
                {
                  if( inputStream != null )
                  {
                    inputStream.close();
                  }
                }
                catch( Exception e )
                {
                  // Ignore
                }
                try
                {
                  if( ses != null )
                  {
                    // The per-thread session is disconnected last, after its reader and stream are
                    // closed.
                    ses.disconnect( true );
                  }
                }
                catch( Exception e )
                {
                  // Ignore
                }
              }
            
              HttpConnection.printHelper( '.' );
            
              try
              {
                Thread.sleep( 250 );
              }
              catch( Exception e )
              {
                // Ignore
              }
            }
            catch( Throwable t )
            {
              System.out.println();
              t.printStackTrace();
              exitTestWithMessage( "ERROR: Stress test failed (" + t.getMessage() + "), check for errors in remote daemon output" );
            }
          }
        };
      }
    
      // Every thread is created before any is started, so no thread starts while the array is
      // still being filled.
      for( int iter = 0; iter < threads.length; iter++ )
      {
        threads[ iter ].start();
      }
    
      boolean interrupted = false;
    
      // Each thread is joined in order. The loop retries a join interrupted here until that thread
      // is dead, so the method only moves on once all six have finished.
      for( int iter = 0; iter < threads.length; iter ++ )
      {
        while( threads[ iter ].isAlive() )
        {
          try
          {
            threads[ iter ].join();
          }
          catch( InterruptedException e )
          {
            interrupted = true;
            System.out.println("WARNING: Failed to join with concurrent thread " + threads[iter].getName() + " (" + e + ")" );
          }
        }
      }
    
      // This should only occur if somebody is hammering us from a separate thread
      if( interrupted )
      {
        Thread.currentThread().interrupt();
      }
      
      try
      {
        // Allow logging to catch up with any additional errors
        Thread.sleep( 1500 );
      }
      catch( Throwable ignored )
      {
      }
    
      System.out.println();
    }
    finally
    {
      // The stress threads print through printHelper, so its shared character counter is reset
      // along with the echo flag once they are done.
      HttpConnection.charsPrinted = 0;
      HttpConnection.echoRequest  = true;
    }
  }
  
  /**
   * Returns "" for null. Otherwise the line is cut to 150 characters with TextUtil.truncate, and
   * "..." is added only when that changed the length; a 200-character line becomes 150 characters
   * plus "...".
   */
  private static String truncateWithEllipsis( String s )
  {
    if( s == null )
    {
      return "";
    }
    
    String truncatedString = TextUtil.truncate( s, 150 );
    
    if( truncatedString.length() != s.length() )
    {
      truncatedString += "...";
    }
    
    return truncatedString;
  }
  
  /**
   * Passes when connect returns a 401 status, or when connect throws with "401: Unauthorized" in
   * either its plain or localized message. Any other exception is printed and fails the check with
   * the given context. A connection that was obtained is closed afterwards.
   */
  private void verifyUnauthorizedResponse( NiagaraDaemonClientSession session, String context )
  {
    HttpConnection newConnection = null;
    
    try
    {
      newConnection = session.connect();
      verify( newConnection.getStatusCode() == 401, "Unexpected status code '" + newConnection.getStatusMessage() + "'" );
    }
    catch( Throwable t )
    {
      if( ( t.getMessage() != null && t.getMessage().contains( "401: Unauthorized" ) ) || ( t.getLocalizedMessage() != null && t.getLocalizedMessage().contains( "401: Unauthorized" ) ) )
        {
        verify( true );
      }
      else
      {
        t.printStackTrace();
        verify( false, "Failed to get Unauthorized response to request with context '" + context + "': " + t.getMessage() );
      }
    }

    if( newConnection != null )
    {
      newConnection.close();
    }
  }
  
  /**
   * The order matters: the first two checks use the response from setup, and each later group
   * resets the static flags it changes before the next group starts.
   */
  public void test() throws NPSDKTestException
  {
    verifySc();
    verifyXml();
    verifyWebSocket( false, false );
    verifyWebSocket( true, false );
    verifyWebSocket( false, true );
    verifyWebSocket( true, true );
    
    verifyUnauthorizedWebSocket( false, false );
    verifyUnauthorizedWebSocket( true, false );
    verifyUnauthorizedWebSocket( false, true );
    verifyUnauthorizedWebSocket( true, true );
    
    verifyStressWebsocket( false, false );
    verifyStressWebsocket( true, false );
    verifyStressWebsocket( false, true );
    verifyStressWebsocket( true, true );
  }
}
