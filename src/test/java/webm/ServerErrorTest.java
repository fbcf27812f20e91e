/*
 * Checks how the client reports a server-side failure and how it parses error texts, launch
 * commands and password digests. The first test makes the server's upload target unwritable,
 * presses Check in, and expects the server's own error text to come back in the history. The
 * second test drives the client's parsers directly against a running server. Both tests build on
 * the ClientTest helpers for data folders, servers and the client window.
 */
package webm;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

public class ServerErrorTest extends ClientTest
{
  @Test
  public void anErrorTheServerMetIsFetchedWithGeterr() throws Exception
  {
    File data = data(USERS), base = temp("base");
    // Puts the zone in state 1 with user BOB, in the "digit user" form that ZoneServer.state reads
    // from a .state file.
    write(new File(data, "WEB/MAIN.state"), "1 BOB");
    // The server's copy is a link to /dev/full, so writing the upload fails.
    Files.createSymbolicLink(new File(data, "WEB/MAIN/full.bin").toPath(), Paths.get("/dev/full"));
    // The client's own copy holds four bytes, so the check-in has real data to send into the
    // unwritable link.
    write(new File(base, "WEB/MAIN/full.bin"), "data");
    startClient(base, startServer(data));

    run(frame().checkInButton, "Check in failed.");
    assertTrue(history(), history().contains("Send error: Server reported error"));
    // The text has the same form as the message ZoneServer.checkin stores: "Unable to write '"
    // plus the path under /webm/zones/, then the I/O failure message.
    assertTrue(history(), history().contains("Server error: Unable to write '/webm/zones/WEB/MAIN/full.bin': No space left on device"));
    assertEquals("./full.bin", client().lastErrorText);
  }

  @Test
  public void commandsAndErrorPathsAreParsed() throws Exception
  {
    startClient(temp("base"), startServer(data(USERS)));
    actions a = client();
    // A text with no quoted path gives an empty subpath rather than null.
    assertEquals("", a.extractSubpath("no path here"));
    assertEquals("./a/b.html", a.extractSubpath("Error on '/x/y/S/Z/a/b.html' now"));
    assertEquals("./c.txt", a.extractSubpath("Error on \"/x/y/S/Z/c.txt\""));

    assertEquals(13, a.parseCommand("getzone=WEB,DOCS"));
    assertEquals("WEB", a.getSite());
    assertEquals("DOCS", a.getZone());
    assertFalse(frame().detailsPanel.refreshCheck.getState());
    assertEquals(2, a.parseCommand("refresh=WEB/MAIN"));
    assertEquals("MAIN", a.getZone());
    assertTrue(frame().detailsPanel.refreshCheck.getState());
    assertEquals(2, a.parseCommand("checkin=WEB/MAIN"));
    assertFalse(frame().detailsPanel.refreshCheck.getState());
    assertEquals(1, a.parseCommand("checkout"));
    // An unknown command returns 0 and leaves the zone from the previous command (MAIN) in place.
    assertEquals(0, a.parseCommand("bogus=WEB/DOCS"));
    assertEquals("MAIN", a.getZone());

    // The password digest: 39 characters, the same for the same passphrase and challenge only.
    String digest = a.computeDigest("SECRET", "ABCDEFGHIJKLMNOP");
    assertEquals(39, digest.length());
    assertEquals(digest, a.computeDigest("SECRET", "ABCDEFGHIJKLMNOP"));
    assertNotEquals(digest, a.computeDigest("SECRET", "ABCDEFGHIJKLMNOQ"));
    assertNotEquals(digest, a.computeDigest("SECRET2", "ABCDEFGHIJKLMNOP"));
  }
}
