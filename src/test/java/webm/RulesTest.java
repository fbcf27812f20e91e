package webm;

import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import org.junit.Test;

/** The rules under the jobs: settings files, line splitting, dirlists, status replies, downloads. */
public class RulesTest
{
  static File temp() throws Exception { return ClientTest.temp("rules"); }

  @Test
  public void tinifileReadsCrlfLinesAndReplacesValues() throws Exception
  {
    File dir = temp();
    ClientTest.write(new File(dir, "webmst.ini"), "Server=first\r\nXUser=no\r\nUser=BOB\r\nBaseDir=/b");
    Tinifile ini = new Tinifile(dir.getPath(), "webmst.ini");
    assertEquals("first", ini.getValueOrEmpty("Server"));
    assertEquals("BOB", ini.getValueOrEmpty("User"));
    assertEquals("/b", ini.getValueOrEmpty("BaseDir"));
    assertEquals("", ini.getValueOrEmpty("Pass"));
    assertEquals("none", ini.getValue("Pass", "none"));
    ini.setValue("Server", "second");
    ini.setValue("Pass", "P");
    assertEquals("Server=second\r\nXUser=no\r\nUser=BOB\r\nBaseDir=/b\r\nPass=P\r\n",
                 ClientTest.read(new File(dir, "webmst.ini")));
  }

  @Test
  public void linesSplitOnCrlfLfAndCr()
  {
    lines l = new lines("a\r\nb\nc\rd");
    assertEquals(3, new lines("a\r\nb\r\nc\r\n\r\nd\r\n").count());
    assertEquals("a", l.nextLine());
    assertEquals("b", l.nextLine());
    assertEquals("c", l.nextLine());
    assertEquals("d", l.nextLine());
    assertNull(l.nextLine());
  }

  @Test
  public void aDirlistReusesACachedTokenOnlyWhileTheFileIsUnchanged() throws Exception
  {
    File base = temp(), zone = new File(base, "S/Z");
    ClientTest.write(new File(zone, "sub/a.txt"), "hello");
    File a = new File(zone, "sub/a.txt");
    a.setLastModified(1000000);
    String cached = String.format("%-16s", Long.toHexString(1000000)) + "TOKEN123456789!*./sub/a.txt\r\n";
    ClientTest.write(new File(base, "~S~Z"), cached);

    assertEquals("D0                                 ./sub\r\n"
                 + " 5                   TOKEN123456789./sub/a.txt\r\n",
                 new dirlist("S", "Z", zone.getPath(), base.getPath(), false).toString());
    assertTrue(new dirlist("S", "Z", zone.getPath(), base.getPath(), true).toString()
               .endsWith(" 5                                 ./sub/a.txt\r\n"));
    a.setLastModified(2000000);
    assertTrue(new dirlist("S", "Z", zone.getPath(), base.getPath(), false).toString()
               .endsWith(" 5                                 ./sub/a.txt\r\n"));
    dirlist missing = new dirlist("S", "Z", new File(base, "none").getPath(), base.getPath(), false);
    assertTrue(missing.error);
    assertEquals("", missing.toString());
  }

  @Test
  public void parseHexLongReadsHexDigitsOnly()
  {
    assertEquals(26, dirlist.parseHexLong("1A", 16));
    assertEquals(0xf4240, dirlist.parseHexLong(" f4240 ", 16));
    assertEquals(0x10, dirlist.parseHexLong("1g", 16));
    assertEquals(-1, dirlist.parseHexLong("10", 10));
  }

  /** Sends STAT through dirlist_rmt against a canned 44-byte reply and returns the status text. */
  static dirlist_rmt status(String reply) throws Exception
  {
    byte[] b = (String.format("%-43s", reply) + "\n").getBytes();
    dirlist_rmt remote = new dirlist_rmt("", new DataInputStream(new ByteArrayInputStream(b)),
                                         new DataOutputStream(new ByteArrayOutputStream()), "DIGEST");
    remote.sendRequest("STAT", "S", "Z", false);
    return remote;
  }

  @Test
  public void statusRepliesReadAsTheirTexts() throws Exception
  {
    assertEquals("Never previously checked in or out.", status("10").statusMessage);
    assertEquals("Checked in by BOB.", status("10BOB").statusMessage);
    assertEquals("Checked out to BOB.", status("11BOB").statusMessage);
    assertEquals("Being checked in by BOB.", status("12BOB").statusMessage);
    assertEquals("Being checked out anonymously.", status("13").statusMessage);
    assertEquals("*No access.", status("00*No access.").statusMessage);
    assertEquals(3, status("13EVE").check_state);
    assertFalse(status("00*No access.").sendRequest("STAT", "S", "Z", false));
    dirlist_rmt wrong = status("10");
    byte[] old = (String.format("%-43s", "10") + "\u0009").getBytes();
    wrong.input = new DataInputStream(new ByteArrayInputStream(old));
    assertFalse(wrong.sendRequest("STAT", "S", "Z", false));
    assertEquals("Wrong client version: 10.  Server is 9.", wrong.statusMessage);
  }

  @Test
  public void aShortDownloadIsAnError() throws Exception
  {
    File dir = temp();
    filer f = new filer(10, new Progress(10), dir.getPath());
    String result = f.receiveFile(new BufferedInputStream(new ByteArrayInputStream("12345".getBytes())),
                                  new File(dir, "x.bin").getPath(), 10);
    assertEquals("Input stream ended prematurely.  Check Server job log.", result);
    assertEquals("", f.receiveFile(new BufferedInputStream(new ByteArrayInputStream("12345".getBytes())),
                                   new File(dir, "y.bin").getPath(), 5));
    assertEquals("12345", ClientTest.read(new File(dir, "y.bin")));
  }
}
