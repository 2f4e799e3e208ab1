package game;

import static game.Host.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
  @BeforeClass
  public static void startGame() throws Exception {
    start();
  }

  @Test
  public void canvasTakesKeysAsTheGameMapsThem() {
    assertEquals("game.NightmareCreatures", MIDletBridge.getCurrentMIDlet().getClass().getName());
    assertTrue(waitFor(10000, () -> scene() == 9));
    // Scene 10 has no branch in paint, so only setKeys looks at the keys.
    set("GameCanvas", "scene", 10);
    // Each key with the bit it sets; '5' and FIRE share 0x20.
    int[][] keys = { { SOFT_LEFT, 0x2000 }, { SOFT_RIGHT, 0x800 }, { '5', 0x20 }, { FIRE, 0x20 }, { UP, 4 }, { RIGHT, 2 } };
    for (int[] key : keys) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key[0]);
      // A held key reads as pressed for one frame, then no more.
      boolean[] seen = { false };
      // The array lets the flag outlive each poll, so the wait needs the bit seen once and then
      // keysPressed back to 0.
      assertTrue("key " + key[0], waitFor(1000, () -> (seen[0] |= i("GameCanvas", "keysPressed") == key[1])
          && i("GameCanvas", "keysPressed") == 0));
      // keyState keeps the bit for as long as the key is held.
      assertEquals(key[1], i("GameCanvas", "keyState"));
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key[0]);
      assertTrue(waitFor(500, () -> i("GameCanvas", "keyState") == 0 && i("GameCanvas", "lastKeyState") == 0));
    }
  }
}
