/*
 * Checks out a zone that holds text, binary data and an empty folder into a local copy that has
 * stale files. It checks that the two trees then match and the zone is checked out to the user. It
 * then changes one server file and checks out again, to show that only the changed file is sent.
 */
package webm;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class CheckOutTest extends ClientTest
{
  @Test
  public void checkOutCopiesTheZoneDeletesWhatTheServerLacksAndSendsOnlyChanges() throws Exception
  {
    File data = data(USERS), zone = new File(data, "WEB/MAIN"), base = temp("base");
    byte[] binary = new byte[70000];
    // (i * 7) cut to a byte gives every byte value over and over, 70000 bytes in all, so the
    // binary copy is checked byte for byte.
    for (int i = 0; i < binary.length; i++) binary[i] = (byte) (i * 7);
    write(new File(zone, "index.html"), "<html>");
    // Writing an empty text first creates the img folder through write's mkdirs; the real bytes
    // follow.
    write(new File(zone, "img/logo.bin"), "");
    Files.write(new File(zone, "img/logo.bin").toPath(), binary);
    new File(zone, "empty").mkdirs();
    write(new File(base, "WEB/MAIN/stale.txt"), "old");
    write(new File(base, "WEB/MAIN/staledir/x.txt"), "old");
    startClient(base, startServer(data));

    run(frame().checkOutButton, "Check out complete.");
    File local = new File(base, "WEB/MAIN");
    assertEquals(tree(zone), tree(local));
    assertArrayEquals(binary, Files.readAllBytes(new File(local, "img/logo.bin").toPath()));
    assertEquals("Checked out to BOB.", state());
    assertEquals("1 BOB", read(new File(data, "WEB/MAIN.state")));

    write(new File(zone, "index.html"), "<html>2");
    // The changed file is dated five seconds ahead, so it counts as changed even when both writes
    // fall within one clock tick.
    new File(zone, "index.html").setLastModified(System.currentTimeMillis() + 5000);
    press(frame().checkOutButton);
    // The zone is already checked out, so the second check out stops at the conflict dialog until
    // Proceed is pressed.
    waitForConflictDialog();
    run(client().warnFrame.proceedBtn, "Check out complete.");
    assertTrue(history(), history().contains("RCV<- index.html"));
    assertFalse(history(), history().contains("RCV<- logo.bin"));
    assertEquals(tree(zone), tree(local));
  }
}
