package webm;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

public class RefreshTest extends ClientTest
{
  @Test
  public void refreshChecksInAndLeavesTheZoneCheckedOut() throws Exception
  {
    File data = data(USERS), zone = new File(data, "WEB/MAIN"), base = temp("base");
    write(new File(data, "WEB/MAIN.state"), "1 BOB");
    write(new File(zone, "old.txt"), "old");
    File local = new File(base, "WEB/MAIN");
    write(new File(local, "page.html"), "page");
    startClient(base, startServer(data));

    run(frame().refreshButton, "Refresh complete.");
    assertEquals(tree(local), tree(zone));
    assertEquals("Checked out to BOB.", state());
    assertEquals("1 BOB", read(new File(data, "WEB/MAIN.state")));
  }
}
