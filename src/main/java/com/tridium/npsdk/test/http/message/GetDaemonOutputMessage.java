package com.tridium.npsdk.test.http.message;

import com.tridium.nre.security.EncryptionAlgorithmBundle;

/**
 * Asks the daemon for a websocket token that opens a stream of its output.
 */
public class GetDaemonOutputMessage
  extends DaemonMessage
{
  public GetDaemonOutputMessage(boolean follow, boolean updatesOnly)
  {
    this.follow = follow;
    this.updatesOnly = updatesOnly;
  }

  @Override
  public String getMethod()
  {
    // The flags travel in the query, so there is no body to post.
    return "GET";
  }

  @Override
  public String getURI()
  {
    // Booleans print as "true" or "false".
    return "/getdaemonoutput?follow=" + follow + "&updatesOnly=" + updatesOnly;
  }

  @Override
  public String getBody(byte[] sessionKey, EncryptionAlgorithmBundle bundle)
  {
    return null;
  }

  private final boolean follow;
  private final boolean updatesOnly;
}
