/*
 * Runs each -cmd job of the client in its own child JVM, without a window, against one zone
 * server. Each job is check in, check out, refresh, get zone and a refused login. Each step builds
 * on the files and state that the step before it left. Each step checks what the child printed,
 * its exit code, the zone's files and the server's state file.
 */
package webm;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

public class CommandModeTest extends ClientTest
{
  File data, base;
  String server;

  /** Runs one command in a child JVM and returns what it printed; it must exit by itself with exitCode. */
  String command(int exitCode, String pass, String command) throws Exception
  {
    // The user is given in lower case, and the server's list names it in upper case, so the login
    // must work in either case.
    Process p = child(base, "webm.Webmaster", base.getPath(), server, "-user", "bob", "-pass", pass, "-cmd", command);
    // All of the output is read to its end before waitFor, so the child never blocks on a full
    // output pipe.
    String printed = new String(p.getInputStream().readAllBytes());
    int code = p.waitFor();
    assertEquals(printed, exitCode, code);
    return printed;
  }

  @Test
  public void eachCommandRunsWithoutAWindowAndExits() throws Exception
  {
    data = data(USERS);
    base = temp("base");
    server = startServer(data);
    File zone = new File(data, "WEB/MAIN"), local = new File(base, "WEB/MAIN");
    // The zone starts checked out to the user, so the check in is allowed.
    write(new File(data, "WEB/MAIN.state"), "1 BOB");
    write(new File(local, "a.txt"), "a");

    assertTrue(command(0, "secret", "checkin=WEB/MAIN").contains("SND-> a.txt"));
    assertEquals(tree(local), tree(zone));
    assertEquals("0 BOB", read(new File(data, "WEB/MAIN.state")));

    write(new File(zone, "b.txt"), "b");
    assertTrue(command(0, "secret", "checkout=WEB/MAIN").contains("RCV<- b.txt"));
    assertEquals(tree(zone), tree(local));
    assertEquals("1 BOB", read(new File(data, "WEB/MAIN.state")));

    write(new File(local, "c.txt"), "c");
    // Refresh sends the new local file c.txt but leaves the state at 1, so the zone stays checked
    // out.
    assertTrue(command(0, "secret", "refresh=WEB/MAIN").contains("Refresh complete."));
    assertEquals(tree(local), tree(zone));
    assertEquals("1 BOB", read(new File(data, "WEB/MAIN.state")));

    // DOCS is checked in by another user. getzone names the zone with a comma between site and
    // zone, and must copy the files without taking the zone.
    write(new File(data, "WEB/DOCS.state"), "0 EVE");
    write(new File(data, "WEB/DOCS/d.txt"), "d");
    assertTrue(command(0, "secret", "getzone=WEB,DOCS").contains("Get zone complete."));
    assertEquals("d", read(new File(base, "WEB/DOCS/d.txt")));
    assertEquals("0 EVE", read(new File(data, "WEB/DOCS.state")));

    // A wrong passphrase must make the child print the refusal and end with exit code 1.
    assertTrue(command(1, "wrong", "checkin=WEB/MAIN").contains("User information is incorrect."));
  }
}
