package game;

import static game.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitEndsTheMidlet() throws Exception {
    start();
    Object midlet = MIDletBridge.getCurrentMIDlet();
    assertTrue(waitFor(10000, () -> scene() == 9));
    for (int n = 0; n < 5 && scene() != 0; n++)
      press('5');
    openTitleMenu();
    // Press 5 up to five times to pass the opening screens, until the title (scene 0) shows.
    choose(5);
    // scene 3 ends the run loop, which stops the sound thread and calls destroyApp
    assertTrue(waitFor(2000, () -> scene() == 3 && !(Boolean) get("SoundPlayer", "running")));
    // Any other current MIDlet, or none, means this one has ended.
    assertTrue(waitFor(2000, () -> MIDletBridge.getCurrentMIDlet() != midlet));
  }
}
