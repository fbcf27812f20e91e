package webm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;

/**
 * Starts the zone server stand-in on a free port with a data folder of its own, starts the client
 * through Webmaster.main, and waits for what the client shows.
 */
abstract class ClientTest
{
  /**
   * Lines are "user NAME PASS ZONE..." and "zone ZONE description". Tests also log in as
   * bob/secret, so they rely on the lower-case forms being accepted.
   */
  static final String USERS = "user BOB SECRET WEB/MAIN WEB/DOCS\nuser NOBODY NONE\nzone WEB/MAIN Marketing Dept\n";
  final List<Process> processes = new ArrayList<>();
  /**
   * Synchronized because the reader thread adds lines while test threads read them.
   */
  final List<String> serverLog = Collections.synchronizedList(new ArrayList<>());

  static File temp(String name) throws IOException
  {
    File f = Files.createTempDirectory(name).toFile();
    f.deleteOnExit();
    return f;
  }

  /** A data folder with users.txt and each zone the users name. */
  static File data(String users) throws IOException
  {
    File data = temp("data");
    write(new File(data, "users.txt"), users);
    for (String word : users.split("\\s+"))
      if (word.matches("[A-Z]+/[A-Z]+")) new File(data, word).mkdirs();
    return data;
  }

  static void write(File f, String text) throws IOException
  {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
  }

  static String read(File f) throws IOException
  {
    return new String(Files.readAllBytes(f.toPath()));
  }

  /** Starts the stand-in on a free port and returns its "localhost:PORT". */
  String startServer(File data) throws Exception
  {
    return startServer(data, 0, 0);
  }

  /**
   * The most recently started server; signal acts on it.
   */
  Process server;

  String startServer(File data, int port, int httpPort) throws Exception
  {
    // Runs ZoneServer.java in source-file mode with the built classes on the class path.
    Process p = server = new ProcessBuilder("java", "-cp", "target/classes", "stubs/ZoneServer.java",
                                   data.getPath(), "" + port, "" + httpPort).redirectErrorStream(true).start();
    processes.add(p);
    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
    String first = out.readLine();
    // The first line must announce the port; it is read before the log thread starts, so it never
    // appears in serverLog.
    assertTrue("stand-in started: " + first, first != null && first.contains(" on port "));
    // Drains the output so the server never blocks on a full pipe, and keeps each line for the
    // asserts.
    new Thread(() -> {
      try { for (String line; (line = out.readLine()) != null; ) serverLog.add(line); }
      catch (IOException e) {}
    }).start();
    // The port is the last word of the first line, e.g. "... on port 41234" gives
    // "localhost:41234".
    return "localhost:" + first.substring(first.lastIndexOf(' ') + 1);
  }

  /** Sends a signal, such as -STOP or -CONT, to the stand-in. */
  void signal(String which) throws Exception
  {
    // Needs the Unix kill command; -STOP freezes the server mid transfer and -CONT lets it go on.
    assertEquals(0, new ProcessBuilder("kill", which, "" + server.pid()).start().waitFor());
  }

  static int freePort() throws IOException
  {
    // The socket is closed on return, so the port is free but not held for the caller.
    try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { return s.getLocalPort(); }
  }

  /** Collects what a child process prints, as it prints it. */
  static java.io.ByteArrayOutputStream output(Process p)
  {
    java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
    new Thread(() -> { try { p.getInputStream().transferTo(printed); } catch (IOException e) {} }).start();
    return printed;
  }

  /** Runs the client in a child JVM, for the jobs that end the JVM. */
  Process child(File dir, String... args) throws IOException
  {
    // The class path is made absolute because the child runs in dir, not in the project folder.
    List<String> command = new ArrayList<>(Arrays.asList("java", "-cp",
        new File("target/classes").getAbsolutePath()));
    command.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    processes.add(p);
    return p;
  }

  /** Clears the login that an earlier start of this JVM left in Webmaster's static fields. */
  @org.junit.Before
  public void forgetLogin()
  {
    // Only these three are cleared; every test start passes baseDir and server itself.
    Webmaster.user = Webmaster.password = Webmaster.command = "";
  }

  @After
  public void stopProcesses()
  {
    // destroyForcibly also ends a server that was left frozen with -STOP.
    for (Process p : processes) p.destroyForcibly();
  }

  /** Keeps what the client prints, for the messages that go only to the console. */
  static java.io.ByteArrayOutputStream captureOutput()
  {
    java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
    // System.out stays replaced for the rest of this JVM.
    System.setOut(new java.io.PrintStream(printed, true));
    return printed;
  }

  static actions client() { return Webmaster.actionHandler; }

  static NewFrame1 frame() { return Webmaster.mainFrame; }

  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
  {
    // Gives up after 60 s, polling every 20 ms.
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean())
    {
      assertTrue("timed out waiting for " + what + "; history: " + history(),
                 System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  static auth_frame loginDialog() throws InterruptedException
  {
    // client() is null until the first init.
    waitFor("the login dialog", () -> client() != null && client().authFrame != null && client().authFrame.isVisible());
    return client().authFrame;
  }

  /** Answers the login dialog with the passphrase. */
  static void enterPassphrase(String passphrase) throws Exception
  {
    loginDialog().passphraseField.setText(passphrase);
    press(client().authFrame.okButton);
  }

  static void waitForConflictDialog() throws InterruptedException
  {
    waitFor("the conflict dialog", () -> client().warnFrame != null && client().warnFrame.isVisible());
  }

  /** Waits until the window is laid out with the logo beside the details. */
  static void waitForLogoBesideDetails() throws InterruptedException
  {
    // 175 is the logo's width in pixels; the frame must be at least the details width plus that.
    waitFor("the logo beside the details", () -> frame().logoPic.getWidth() == 175
        && frame().getWidth() >= frame().detailsPanel.getWidth() + 175);
  }

  static String history()
  {
    // No frame exists before the first call of main.
    if (frame() == null) return "";
    return String.join("\n", frame().detailsPanel.logList.getItems());
  }

  static String state() { return frame().detailsPanel.stateLabel.getText(); }

  /**
   * Presses a button or menu item the way AWT does: an action event on the event thread. A modal
   * dialog that the press opens keeps the event thread going, so the second wait returns.
   */
  static void press(Object source) throws Exception
  {
    // invokeLater, not invokeAndWait, because a press that opens a modal dialog would not return
    // until the dialog closed.
    EventQueue.invokeLater(() -> {
      if (source instanceof Button) ((Button) source).dispatchEvent(
          new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ((Button) source).getActionCommand()));
      else ((MenuItem) source).dispatchEvent(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
    });
    EventQueue.invokeAndWait(() -> {});
  }

  /** Starts the client logged in as BOB, and waits until it is ready. */
  void startClient(File base, String server, String... more) throws Exception
  {
    // User and passphrase are passed, so no login dialog appears.
    List<String> args = new ArrayList<>(Arrays.asList(base.getPath(), server, "-user", "BOB", "-pass", "SECRET"));
    args.addAll(Arrays.asList(more));
    Webmaster.main(args.toArray(new String[0]));
    waitIdle("the zone list");
  }

  /**
   * Waits until no thread runs an action and the buttons are enabled again. The worker field is
   * no sign of it: a nested run, such as the start's, clears it while the outer one goes on.
   */
  static void waitIdle(String what) throws InterruptedException
  {
    // The label reads "Resume" while a transfer is paused, so an enabled button alone does not
    // mean idle.
    waitFor(what, () -> client() != null && client().pendingAction == 0 && !actionRunning()
                        && frame().checkInButton.isEnabled() && frame().checkInButton.getLabel().equals("Check In"));
  }

  static boolean actionRunning()
  {
    // Looks in every thread's stack for actions.run, which catches nested runs too.
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
      for (StackTraceElement e : stack)
        if (e.getClassName().equals("webm.actions") && e.getMethodName().equals("run")) return true;
    return false;
  }

  /** Presses a main button and waits until its job has finished. */
  static void run(Button button, String done) throws Exception
  {
    press(button);
    waitFor(done, () -> history().contains(done));
    waitIdle(done);
  }

  /** Every file and folder below dir, with the contents of each file. */
  static String tree(File dir) throws IOException
  {
    StringBuilder b = new StringBuilder();
    String[] names = dir.list();
    // Sorted so both trees list their entries in the same order whatever the file system returns.
    Arrays.sort(names);
    for (String name : names)
    {
      File f = new File(dir, name);
      // E.g. a folder holding a.txt ("a") and docs/b.txt ("b") gives "a.txt=a docs/{b.txt=b } ".
      b.append(name).append(f.isDirectory() ? "/{" + tree(f) + "}" : "=" + read(f)).append(' ');
    }
    return b.toString();
  }
}
