/*
 * Starts a check out of a 64 MiB file and freezes the server with SIGSTOP so the transfer hangs
 * midway. It then closes the window and checks that the exit is refused and only printed to the
 * console. After SIGCONT lets the check out finish, a second close must call System.exit(0), and
 * the server must log the user's logout.
 */
package webm;

import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.security.Permission;
import org.junit.Test;

public class ExitTest extends ClientTest
{
  /** Turns System.exit into an exception, so that the test sees the client end. */
  static class ExitTrap extends SecurityManager
  {
    /**
     * Every other permission is allowed, so that only exit is refused.
     */
    public void checkPermission(Permission p) {}
    public void checkExit(int status) { throw new SecurityException("exit " + status); }
  }

  @Test
  public void exitIsRefusedDuringACheckOutAndOtherwiseLogsOutAndEnds() throws Exception
  {
    File data = data(USERS), base = temp("base");
    // 64 << 20 is 67,108,864 bytes, so the transfer is still running when the server is stopped.
    try (RandomAccessFile f = new RandomAccessFile(new File(data, "WEB/MAIN/big.bin"), "rw")) { f.setLength(64 << 20); }
    startClient(base, startServer(data));
    File big = new File(base, "WEB/MAIN/big.bin");
    press(frame().checkOutButton);
    waitFor("the first bytes", () -> big.length() > 0);
    // SIGSTOP freezes the server process, which keeps the check out in progress for as long as the
    // test needs.
    signal("-STOP");
    java.io.ByteArrayOutputStream printed = captureOutput();
    close();
    assertTrue(printed.toString(), printed.toString().contains("Can't exit: Check out in progress."));
    assertTrue(frame().isVisible());
    signal("-CONT");
    waitIdle("the check out");

    // Only from here on is System.exit turned into an exception; the finally clause removes the
    // trap again, so later tests can exit normally.
    System.setSecurityManager(new ExitTrap());
    try
    {
      close();
      fail("the client did not exit");
    }
    catch (SecurityException e)
    {
      assertEquals("exit 0", e.getMessage());
    }
    finally
    {
      System.setSecurityManager(null);
    }
    // The logout runs before the exit, so the server log shows it even though the exit was refused
    // as an exception.
    waitFor("the logout", () -> serverLog.stream().anyMatch(l -> l.startsWith("ZoneServer: LOGOUT BOB")));
  }

  /** Closes the main window as the window manager does. */
  static void close()
  {
    frame().dispatchEvent(new WindowEvent(frame(), WindowEvent.WINDOW_CLOSING));
  }
}
