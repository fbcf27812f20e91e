package webm;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.PopupMenu;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class OptionsTest extends ClientTest
{
  @Test
  public void theOptionsMenuOpensOnARightClickAndEachItemDoesItsJob() throws Exception
  {
    // A second server with its own data and base folder serves the Next Server item.
    File data = data(USERS), base = temp("base"), other = data("user BOB SECRET OTHER/ZED\n"), base2 = temp("base2");
    String second = startServer(other);
    // A non-empty next_server sets hasNextServer in Webmaster.main.
    write(new File(base, "webmst.ini"), "next_server=" + second + "\r\nnext_basedir=" + base2.getPath() + "\r\n");
    startClient(base, startServer(data));

    // A right click: the menu is shown where the button was released.
    List<Component> shownOn = new ArrayList<>();
    // Records where the menu would be shown instead of showing a real popup.
    PopupMenu menu = new PopupMenu() { public void show(Component origin, int x, int y) { shownOn.add(origin); } };
    frame().add(menu);
    frame().optionsMenu = menu;
    // popupTrigger is false, so the menu opens because of the button and release, not the
    // platform's trigger flag.
    EventQueue.invokeAndWait(() -> frame().statusLabel.dispatchEvent(new MouseEvent(frame().statusLabel,
        MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3)));
    assertEquals(List.of(frame().statusLabel), shownOn);

    // Update Zone List shows a zone added on the server meanwhile.
    write(new File(data, "users.txt"), USERS.replace("WEB/DOCS", "WEB/DOCS WEB/NEWS"));
    new File(data, "WEB/NEWS").mkdirs();
    press(frame().updateZoneItem);
    waitFor("the new zone", () -> frame().detailsPanel.zoneList.getItemCount() == 3);
    waitIdle("the zone list");

    // Re-Authenticate asks for the passphrase again and reloads the zones.
    actions before = client();
    press(frame().reauthItem);
    enterPassphrase("secret");
    waitFor("a new handler", () -> client() != before);
    waitIdle("the zones");
    assertEquals(3, frame().detailsPanel.zoneList.getItemCount());

    // Toggle Debug Mode shows the buffered log.
    press(frame().debugItem);
    // The buffered log, including the version ZoneServer reported, is shown only in debug mode.
    assertTrue(history(), history().contains("New server detected: version=70"));

    // About shows the version.
    press(frame().aboutItem);
    waitFor("the about box", () -> aboutBox() != null);
    // The version is the text of the first label inside the box's first component.
    assertEquals("Strategi Webmaster V1R6M6.66", ((Label) ((java.awt.Container) aboutBox().getComponent(0)).getComponent(0)).getText());
    aboutBox().setVisible(false);

    // Next Server logs in to the second server and lists its zones.
    press(frame().nextServerItem);
    enterPassphrase("secret");
    // The list now holds the second server's only zone.
    waitFor("the second server's zones", () -> " OTHER - ZED".equals(frame().detailsPanel.zoneList.getItem(0)));
    // The title names the server the client is logged in to, as host:port.
    assertTrue(frame().getTitle(), frame().getTitle().endsWith(" on " + second + ")"));
  }

  static Dialog aboutBox()
  {
    for (Window w : Window.getWindows())
      if (w instanceof MessageBox && w.isVisible()) return (Dialog) w;
    return null;
  }
}
