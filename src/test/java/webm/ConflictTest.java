/*
 * Presses Check In on a zone that is already checked in, so the conflict dialog appears and shows
 * who checked the zone in last. Cancel leaves the server untouched. Proceed then sends the local
 * file.
 */
package webm;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

public class ConflictTest extends ClientTest
{
  @Test
  public void theWarningStopsOnCancelAndGoesOnOnProceed() throws Exception
  {
    File data = data(USERS), zone = new File(data, "WEB/MAIN"), base = temp("base");
    // State 0 means checked in, which is why this check in raises the warning.
    write(new File(data, "WEB/MAIN.state"), "0 BOB");
    write(new File(zone, "old.txt"), "old");
    write(new File(base, "WEB/MAIN/new.txt"), "new");
    startClient(base, startServer(data));

    // The first check in of this handler, cancelled: the list-only pass still records the tokens.
    press(frame().checkInButton);
    waitForConflictDialog();
    assertEquals(": Checked In by BOB", client().warnFrame.statusLabel.getText());
    run(client().warnFrame.cancelBtn, "Check in cancelled.");
    assertFalse(new File(zone, "new.txt").exists());
    // The token file in the base folder is named after the site and zone, and holds a line for the
    // server's old.txt.
    assertTrue(read(new File(base, "~WEB~MAIN")).contains("!*./old.txt\r\n"));

    press(frame().checkInButton);
    waitForConflictDialog();
    run(client().warnFrame.proceedBtn, "Check in complete.");
    assertEquals("new", read(new File(zone, "new.txt")));
  }
}
