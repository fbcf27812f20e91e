/*
 * Gets a zone that another user has checked in, with nested folders, and checks that the files are
 * copied while the zone's state stays as it was.
 */
package webm;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

public class GetZoneTest extends ClientTest
{
  @Test
  public void getZoneCopiesTheFilesAndLeavesTheStateAlone() throws Exception
  {
    File data = data(USERS), zone = new File(data, "WEB/MAIN"), base = temp("base");
    // State 0 for EVE means that the zone stays checked in by EVE after the copy.
    write(new File(data, "WEB/MAIN.state"), "0 EVE");
    write(new File(zone, "a/b/c.txt"), "deep");
    startClient(base, startServer(data));

    run(frame().zoneButton, "Get zone complete.");
    assertEquals(tree(zone), tree(new File(base, "WEB/MAIN")));
    assertEquals("Checked in by EVE.", state());
    assertEquals("0 EVE", read(new File(data, "WEB/MAIN.state")));
  }
}
