/*
 * Refreshes a checked-out zone and checks that the server then matches the local files and the
 * zone stays checked out to the user. It counts the JVM's sockets before and after the refresh to
 * show that no connection is left open.
 */
package webm;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import org.junit.Test;

public class RefreshTest extends ClientTest
{
  /** The sockets that this JVM holds open. */
  static long sockets() throws Exception
  {
    // Each entry under /proc/self/fd is a link to an open file; sockets link to a name that starts
    // with socket:, so this works only on Linux.
    try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd")))
    {
      return fds.filter(fd -> {
        try { return Files.readSymbolicLink(fd).toString().startsWith("socket:"); }
        catch (IOException e) { return false; }
      }).count();
    }
  }

  @Test
  public void refreshChecksInAndLeavesTheZoneCheckedOut() throws Exception
  {
    File data = data(USERS), zone = new File(data, "WEB/MAIN"), base = temp("base");
    write(new File(data, "WEB/MAIN.state"), "1 BOB");
    write(new File(zone, "old.txt"), "old");
    File local = new File(base, "WEB/MAIN");
    write(new File(local, "page.html"), "page");
    startClient(base, startServer(data));
    // The count is taken after the client is idle, so the sockets that the server and the log
    // reader hold open are already in it.
    long sockets = sockets();

    run(frame().refreshButton, "Refresh complete.");
    assertEquals("each step closes its connection", sockets, sockets());
    assertEquals(tree(local), tree(zone));
    // Refresh does a check in, yet the zone must still read as checked out to the user.
    assertEquals("Checked out to BOB.", state());
    assertEquals("1 BOB", read(new File(data, "WEB/MAIN.state")));
  }
}
