// Part of the stand-in platform daemon: /getdaemonoutput, the token request and the websocket
// that streams the daemon's output (the backlog unless updatesOnly, then new lines with follow).
package standbox.daemon;

import java.io.IOException;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

class DaemonOutputServlet
  extends WebSocketServlet
{
  DaemonOutputServlet(StandboxDaemon daemon)
  {
    this.daemon = daemon;
  }

  /** The token request: a new token, the only good one of the session, for one upgrade. */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
  {
    if (request.getHeader("User-Agent") == null || request.getParameter("token") != null)
    {
      DaemonServlet.error(response, 400, "A token request needs a User-Agent and no token");
      return;
    }
    String token = StandboxDaemon.randomHex(16);
    daemon.login.session(request).outputToken = new String[] { token, request.getParameter("follow"), request.getParameter("updatesOnly") };
    DaemonServlet.send(response, 200, "<upgraderequest" + DaemonServlet.attrs("token", token) + "/>");
  }

  @Override
  public void configure(WebSocketServletFactory factory)
  {
    factory.setCreator(this::create);
  }

  private Object create(ServletUpgradeRequest request, ServletUpgradeResponse response)
  {
    DaemonLogin.DaemonSession session = daemon.login.session(request.getHttpServletRequest());
    String[] token = session.outputToken;
    session.outputToken = null;
    try
    {
      if (request.getHeader("User-Agent") == null || token == null || !token[0].equals(request.getHttpServletRequest().getParameter("token")))
      {
        response.sendError(400, "A websocket needs a User-Agent and the session's newest token");
        return null;
      }
    }
    catch (IOException e)
    {
      return null;
    }
    return new OutputSocket(Boolean.parseBoolean(token[1]), Boolean.parseBoolean(token[2]));
  }

  private class OutputSocket
    extends WebSocketAdapter
  {
    OutputSocket(boolean follow, boolean updatesOnly)
    {
      this.follow = follow;
      this.updatesOnly = updatesOnly;
    }

    @Override
    public void onWebSocketConnect(Session session)
    {
      super.onWebSocketConnect(session);
      if (follow) daemon.follow(follower, true);
      new Thread(() ->
      {
        if (!updatesOnly)
        {
          for (String line : daemon.backlog())
            session.getRemote().sendStringByFuture(line + "\n");
        }
        if (!follow) session.close();
      }).start();
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason)
    {
      daemon.follow(follower, false);
      super.onWebSocketClose(statusCode, reason);
    }

    private final Consumer<String> follower = line ->
    {
      if (isConnected()) getRemote().sendStringByFuture(line + "\n");
    };
    private final boolean follow;
    private final boolean updatesOnly;
  }

  private final StandboxDaemon daemon;
}
