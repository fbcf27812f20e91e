/*
 * Runs the applet host in a child JVM against a newly started zone server and checks three things:
 * that it logs in from its settings file, that it is handed the server as its cabbase parameter,
 * and that it asks the server for the zone list.
 */
package webm;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import org.junit.Test;

public class AppletTest extends ClientTest
{
  @Test
  public void theReadmeExampleStartsTheClientAgainstTheServerItNames() throws Exception
  {
    String server = startServer(data(USERS));
    File dir = temp("applet");
    // The settings give the child a user and passphrase, because no one can answer a dialog in the
    // child JVM.
    write(new File(dir, "websites/webmst.ini"), "AutoUser=BOB\r\nAutoPass=SECRET\r\n");
    Process p = child(dir, new File("stubs/AppletHost.java").getAbsolutePath(), server);
    ByteArrayOutputStream printed = output(p);
    waitFor("the zone list", () -> printed.toString().contains("Ready."));
    assertTrue(printed.toString().contains("Parameter cabbase=" + server));
    assertTrue(serverLog.stream().anyMatch(l -> l.startsWith("ZoneServer: ZONES")));
  }
}
