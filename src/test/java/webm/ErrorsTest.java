/*
 * Each test starts a client of its own and drives one failure. The failures are a wrong
 * passphrase, a user with no zones, no server listening, and a server restarted on the same port
 * that has lost its session tokens. Each test waits for the message in the state label or the
 * history.
 */
package webm;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

/** The error paths of logging in and of the zone list, each with a client of its own. */
public class ErrorsTest extends ClientTest
{
  @Test
  public void aWrongPassphraseIsRefusedAndTheLoginDialogShowsAgain() throws Exception
  {
    File base = temp("base");
    // Only the user is stored, so the client must open the login dialog for the passphrase.
    write(new File(base, "webmst.ini"), "User=BOB\r\n");
    Webmaster.main(new String[] { base.getPath(), startServer(data(USERS)) });
    enterPassphrase("wrong");
    waitFor("the refusal", () -> state().equals("User information is incorrect."));
    enterPassphrase("secret");
    waitIdle("the zone list");
    // After the second try the user's two zones, WEB/MAIN and WEB/DOCS, are listed.
    assertEquals(2, frame().detailsPanel.zoneList.getItemCount());
  }

  @Test
  public void aUserWithNoZonesIsToldSo() throws Exception
  {
    Webmaster.main(new String[] { temp("base").getPath(), startServer(data(USERS)), "-user", "nobody", "-pass", "none" });
    // The message names the user in upper case, although the user was given in lower case.
    waitFor("the message", () -> state().equals("User NOBODY has access to no zones."));
  }

  @Test
  public void noServerRunningIsReported() throws Exception
  {
    // freePort closes its socket before it returns, so nothing listens on this port when the
    // client connects.
    int port = freePort();
    Webmaster.main(new String[] { temp("base").getPath(), "localhost:" + port, "-user", "bob", "-pass", "secret" });
    waitFor("the message", () -> history().contains("#4: Unable to connect to host 'localhost' on port " + port + "."));
  }

  @Test
  public void aSessionTokenTheServerNoLongerKnowsAsksForANewLogin() throws Exception
  {
    File data = data(USERS), base = temp("base");
    int port = freePort();
    startClient(base, startServer(data, port, 0));
    // The new server reuses the same port, so the client's next request reaches it with a token
    // that the new server never issued.
    server.destroy();
    server.waitFor();
    startServer(data, port, 0);   // a restarted server has forgotten every token
    press(frame().updateZoneItem);
    waitFor("the message", () -> state().equals("TIMEOUT or LOGOUT: User must re-authenticate."));
    actions before = client();
    enterPassphrase("secret");
    // A new login replaces the action handler, so the test waits until the handler differs from
    // the one before.
    waitFor("a new handler", () -> client() != before);
    waitIdle("the zone list");
    assertEquals(2, frame().detailsPanel.zoneList.getItemCount());
  }
}
