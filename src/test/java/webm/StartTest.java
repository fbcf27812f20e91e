/*
 * Checks how Webmaster.main starts. With no arguments it prints a missing-parameters message but
 * still shows the window. With options given, values read from webmst.ini in the base folder
 * override the -server and -user arguments.
 */
package webm;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

public class StartTest extends ClientTest
{
  @Test
  public void noArgumentsShowTheWindowAndSaySo() throws Exception
  {
    java.io.ByteArrayOutputStream printed = captureOutput();
    Webmaster.main(new String[0]);
    assertTrue(printed.toString().contains("Missing parms: basedir and/or server."));
    assertTrue(frame().isVisible());
    waitForLogoBesideDetails();

    // Then the options, with webmst.ini values overriding the arguments.
    File data = data(USERS), base = temp("base");
    String server = startServer(data);
    write(new File(base, "webmst.ini"), "Server=" + server + "\r\nAutoUser=BOB\r\nAutoPass=SECRET\r\n");
    // The trailing backslash on -dir is dropped, as the baseDir assertion shows. The -nogetbtn,
    // -nobeep and -nozonsts options clear their three flags, while the refresh button flag stays
    // on.
    Webmaster.main(new String[] { "-dir", base.getPath() + "\\", "-server", "nohost:1", "-user", "EVE",
                                  "-nogetbtn", "-nobeep", "-nozonsts" });
    assertEquals(base.getPath(), Webmaster.baseDir);
    assertEquals(server, Webmaster.server);
    assertEquals("BOB", Webmaster.user);
    assertFalse(Webmaster.getButton || Webmaster.beep || Webmaster.zoneStatus);
    assertTrue(Webmaster.refreshButton);
    // The zone list fills in asynchronously after login, so the count is checked only once the
    // client is idle.
    waitIdle("the zone list");
    assertEquals(2, frame().detailsPanel.zoneList.getItemCount());
    assertNull(frame().zoneButton.getParent());
  }
}
