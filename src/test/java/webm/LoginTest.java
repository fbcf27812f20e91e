/*
 * Logs in through the dialog with a lower-case user and checks that the zones load and that the
 * default from the user's settings file is selected. It also checks that the user is saved to
 * webmst.ini. Choosing the other zone must show that zone's state and description and store it as
 * the new default.
 */
package webm;

import static org.junit.Assert.*;

import java.awt.Choice;
import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.io.File;
import org.junit.Test;

public class LoginTest extends ClientTest
{
  @Test
  public void logInLoadsTheZonesSelectsTheDefaultAndChoosingAZoneShowsItsState() throws Exception
  {
    File data = data(USERS), base = temp("base");
    write(new File(data, "WEB/DOCS.state"), "1 EVE");
    write(new File(base, "BOB.ini"), "DefaultSite=WEB\r\nDefaultZone=DOCS\r\n");
    // An empty AutoUser gives no automatic login, so the dialog has to be answered.
    write(new File(base, "webmst.ini"), "AutoUser=\r\n");
    Webmaster.main(new String[] { base.getPath(), startServer(data) });
    auth_frame login = loginDialog();
    login.usernameField.setText("bob");
    login.passphraseField.setText("secret");
    press(login.okButton);
    waitIdle("the zone list");

    Choice zones = frame().detailsPanel.zoneList;
    assertEquals(2, zones.getItemCount());
    // DOCS is preselected because BOB.ini names it as the default; its item begins with a plus
    // sign.
    assertEquals("+WEB - DOCS", zones.getSelectedItem());
    assertEquals("Checked out to EVE.", state());
    assertTrue(frame().isVisible());
    // The user name, upper-cased by the client, is appended after the existing line and not put in
    // its place.
    assertEquals("AutoUser=\r\nUser=BOB\r\n", read(new File(base, "webmst.ini")));
    waitForLogoBesideDetails();

    // Choose the other zone.
    EventQueue.invokeAndWait(() -> {
      zones.select(" WEB - MAIN");
      zones.dispatchEvent(new ItemEvent(zones, ItemEvent.ITEM_STATE_CHANGED, " WEB - MAIN", ItemEvent.SELECTED));
    });
    waitFor("the zone's state", () -> state().equals("Never previously checked in or out."));
    assertTrue(frame().getTitle(), frame().getTitle().contains("Marketing Dept"));
    // Choosing a zone rewrites the default in the user's settings file.
    assertTrue(read(new File(base, "BOB.ini")).contains("DefaultZone=MAIN\r\n"));
  }
}
