/*
 * Checks in a zone that is checked out to the user while the server holds a different set of
 * files, and checks that the server's copy then matches the local one exactly and that the zone is
 * marked checked in.
 */
package webm;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

public class CheckInTest extends ClientTest
{
  @Test
  public void checkInMakesTheServerMatchAndDeletesWhatTheClientLacks() throws Exception
  {
    File data = data(USERS), zone = new File(data, "WEB/MAIN"), base = temp("base");
    // A state of 1 with the user's name makes the zone checked out to that user, so the check in
    // can go ahead.
    write(new File(data, "WEB/MAIN.state"), "1 BOB");
    write(new File(zone, "index.html"), "old");
    write(new File(zone, "gone.txt"), "gone");
    write(new File(zone, "olddir/a.txt"), "a");
    File local = new File(base, "WEB/MAIN");
    write(new File(local, "index.html"), "new");
    write(new File(local, "docs/b.txt"), "b");
    // An empty file must still arrive on the server as an empty file.
    write(new File(local, "empty.txt"), "");
    startClient(base, startServer(data));

    run(frame().checkInButton, "Check in complete.");
    // tree lists names and contents, so this also proves that gone.txt and olddir were deleted on
    // the server.
    assertEquals(tree(local), tree(zone));
    assertEquals("Checked in by BOB.", state());
    assertEquals("0 BOB", read(new File(data, "WEB/MAIN.state")));
    assertTrue(history(), history().contains("SND-> b.txt"));
  }
}
