/*
 * Checks the client's -autoupgd path against a server that publishes a version number and,
 * optionally, a new webm.jar over HTTP. Each test starts the client as a separate process in a
 * folder holding an old webm.jar and captures its printed output. Confirmation dialogs are
 * answered by pressing space until an expected line appears. The tests then check which jar is
 * left behind and whether a backup was made.
 */
package webm;

import static org.junit.Assert.*;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import org.junit.Test;

public class UpgradeTest extends ClientTest
{
  /**
   * Set by start() on each run, then read by the tests and by pressUntil.
   */
  File data, dir;
  ByteArrayOutputStream printed;

  /** Starts the client with -autoupgd in a folder that holds the old webm.jar; null serves no new one. */
  Process start(String onlineVersion, String newJar) throws Exception
  {
    data = data(USERS);
    write(new File(data, "resources/webmaster/version.txt"), onlineVersion + "\n");
    if (newJar != null) write(new File(data, "resources/webmaster/webm.jar"), newJar);
    dir = temp("client");
    write(new File(dir, "webm.jar"), "old jar");
    String server = startServer(data, 0, 80);
    // The client is a child process, so an upgrade that ends the program does not end the test
    // run.
    Process p = child(dir, "webm.Webmaster", temp("base").getPath(), server, "-autoupgd", "-user", "BOB", "-pass", "SECRET");
    printed = output(p);
    return p;
  }

  /** Presses the focused button of the dialog that shows, until the client says it got there. */
  void pressUntil(String printedText) throws Exception
  {
    Robot robot = new Robot();
    // Space presses go to whatever window has focus, one every 200 ms, until the expected text is
    // printed. A dialog that appears late is still answered.
    waitFor(printedText, () -> {
      robot.keyPress(KeyEvent.VK_SPACE);
      robot.keyRelease(KeyEvent.VK_SPACE);
      robot.delay(200);
      return printed.toString().contains(printedText);
    });
  }

  @Test
  public void aNewerVersionIsDownloadedAfterABackup() throws Exception
  {
    Process p = start("67", "new jar");
    waitFor("the upgrade check", () -> printed.toString().contains("Server='localhost'"));
    // The online version 67 is above this client's build 66, so an upgrade is offered. The first
    // press accepts it, and the second dismisses the completion notice.
    pressUntil("Upgrading client from 66 to 67...");
    pressUntil("Client upgrade complete.  Restart Webmaster.");
    assertEquals(0, p.waitFor());
    assertEquals("new jar", read(new File(dir, "webm.jar")));
    // Before the download replaces webm.jar, the old jar is kept as webm-bak.jar.
    assertEquals("old jar", read(new File(dir, "webm-bak.jar")));
  }

  @Test
  public void aFailedDownloadLeavesTheOldClient() throws Exception
  {
    start("67", null);
    pressUntil("Upgrading client from 66 to 67...");
    // (?s) lets . match newlines, so either ending is found anywhere in the multi-line output.
    waitFor("the end of the upgrade", () -> printed.toString().matches("(?s).*(Unable to download|Upgrade completed).*"));
    assertEquals("old jar", read(new File(dir, "webm.jar")));
    assertTrue(printed.toString().contains("Unable to download 'webm.jar'."));
  }

  @Test
  public void anOlderVersionLeavesTheClientAlone() throws Exception
  {
    // The online version 60 is below build 66, so no upgrade is offered and no backup file is
    // made.
    start("60", "new jar");
    waitFor("the upgrade check", () -> printed.toString().contains("Server's client build=60, this client build=66."));
    assertEquals("old jar", read(new File(dir, "webm.jar")));
    assertFalse(new File(dir, "webm-bak.jar").exists());
  }
}
