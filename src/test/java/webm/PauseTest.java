package webm;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import org.junit.Test;

public class PauseTest extends ClientTest
{
  File big;

  @Test
  public void aRunningTransferPausesResumesAndCancels() throws Exception
  {
    File data = data(USERS), base = temp("base");
    File served = new File(data, "WEB/MAIN/big.bin");
    // 64 MiB long, with 1 written as the first byte.
    try (RandomAccessFile f = new RandomAccessFile(served, "rw")) { f.setLength(64 << 20); f.write(1); }
    big = new File(base, "WEB/MAIN/big.bin");
    startClient(base, startServer(data));

    press(frame().checkOutButton);
    stopServerOnceBytesLand();
    // During a transfer the Check In button pauses it and turns into Resume.
    press(frame().checkInButton);
    assertEquals("Resume", frame().checkInButton.getLabel());
    signal("-CONT");
    long size = big.length();
    Thread.sleep(300);   // paused: the file stays as it was
    assertEquals(size, big.length());
    assertTrue(size < served.length());
    // Pressing Resume lets the transfer finish.
    press(frame().checkInButton);
    waitFor("the check out", () -> history().contains("Check out complete."));
    waitIdle("the check out");
    assertEquals(served.length(), big.length());

    // Deleting the copy gives the next check out bytes to send; the zone is now out to BOB, so it
    // warns first.
    big.delete();
    press(frame().checkOutButton);
    waitForConflictDialog();
    press(client().warnFrame.proceedBtn);
    stopServerOnceBytesLand();
    // Pressing Check Out during its own transfer cancels it.
    press(frame().checkOutButton);
    signal("-CONT");
    waitFor("the cancel", () -> history().contains("Check out cancelled."));
    waitIdle("the cancel");
    // The cancel leaves a partial file behind.
    assertTrue(big.length() < served.length());
  }

  /**
   * Stops the stand-in once bytes have landed, then waits until the worker has read all that was
   * sent and waits on the socket: a worker suspended while it holds a lock, such as the event
   * queue's, would lock up this JVM for good.
   */
  void stopServerOnceBytesLand() throws Exception
  {
    waitFor("the first bytes", () -> big.length() > 0);
    signal("-STOP");
    // One-element arrays, so the lambda can update them between polls.
    long[] size = {-1}, since = {0};
    waitFor("the worker to wait for data", () -> {
      // The size has to stay unchanged for 200 ms, with the worker blocked in a socket read.
      if (big.length() != size[0]) { size[0] = big.length(); since[0] = System.currentTimeMillis(); }
      return System.currentTimeMillis() - since[0] > 200 && Arrays.stream(client().worker.getStackTrace())
          .anyMatch(e -> e.getClassName().equals("java.net.Socket$SocketInputStream"));
    });
  }
}
