/*
 * Stand-in for the applet's host (a browser's plug-in or appletviewer), which can't be had here:
 * it does the host's part and no more. It creates Applet1, gives it a stub whose "cabbase"
 * parameter names the zone server, then calls init() and start().
 *
 * Start: java -cp webm.jar stubs/AppletHost.java SERVER
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import webm.Applet1;

public class AppletHost
{
  public static void main(String[] args)
  {
    Applet1 applet = new Applet1();
    applet.setStub(new AppletStub()
    {
      public boolean isActive() { return true; }
      // A browser host gives the page's URL here, but this stub returns null.
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      public String getParameter(String name) { return name.equals("cabbase") ? args[0] : null; }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) {}
    });
    applet.init();
    applet.start();
  }
}
