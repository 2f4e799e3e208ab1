/*
 * Checks the game's packed data through the running MIDlet, using Host's reflection after one
 * shared start. One test reloads the animation section of o.bin through a stream that yields one
 * byte per read. Another steps sprite actions frame by frame. A third compares a pixel across two
 * palette variants.
 */
package game;

import static game.Host.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the data files rest on, read through the running game. */
public class DataTest {
  @BeforeClass
  public static void startGame() throws Exception {
    start();
    // Host.waitFor multiplies the bound by SLOW, so this waits up to 30 s for scene 9 before any
    // test runs.
    assertTrue(waitFor(10000, () -> scene() == 9));
  }

  /**
   * Builds a fresh Sprite through the game's class loader and gives it its kind with enterStage.
   */
  static Object sprite(int kind) throws Exception {
    Object s = type("Sprite").getDeclaredConstructor().newInstance();
    call(s, "enterStage", kind);
    return s;
  }

  @Test
  public void oBinSectionsLoadAndFillEveryKind() {
    assertEquals("", errors()); // a section whose size is off is logged
    String[] names = (String[]) get("GameCanvas", "animNames");
    assertEquals("hero.png", names[15]);
    byte[][] lengths = (byte[][]) get("Sprite", "animLengths");
    short[][] rects = (short[][]) get("Sprite", "clipRects");
    assertEquals(25, lengths.length);
    for (int kind = 0; kind < 25; kind++) {
      assertTrue("kind " + kind, lengths[kind].length > 38);
      assertTrue("kind " + kind, rects[kind].length >= 4);
    }
  }

  @Test
  public void animationsLoadFromAStreamThatHandsOnAByteAtATime() throws Exception {
    byte[] o = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/o.bin"));
    // The header is a 16-bit count followed by four bytes per entry, so a count of 3 gives 2 + 12
    // = 14. The offsets read at bytes 6 and 10 count from the header's end.
    int header = 2 + 4 * (int) call("GameCanvas", "readUInt16", o, 0);
    int start = header + (int) call("GameCanvas", "readIntBE", o, 6, 4);
    java.io.InputStream bytes = new java.io.ByteArrayInputStream(o, start, o.length - start) {
      // Every bulk read is capped at one byte, so the test passes only if loadAnimations keeps
      // reading until each field is filled.
      public int read(byte[] b, int off, int len) {
        return super.read(b, off, Math.min(len, 1));
      }
    };
    int[] size = new int[1]; // loaded again between two frames, as the level's start does
    onGame(() -> size[0] = (int) call("GameCanvas", "loadAnimations", new java.io.DataInputStream(bytes)));
    // Adding the returned size to start must land exactly on the offset stored at byte 10, where
    // the next section begins.
    assertEquals((int) call("GameCanvas", "readIntBE", o, 10, 4) + header, start + size[0]);
    assertEquals("", errors());
  }

  @Test
  public void actionsWrapOrHoldAndSpeedsFollowFacing() throws Exception {
    Object hero = sprite(0);
    call(hero, "setAction", 23, false); // a strike: 6 ticks, then it wraps
    for (int t = 0; t < 5; t++)
      call(hero, "advanceFrame");
    assertFalse((Boolean) get(hero, "animEnded"));
    call(hero, "advanceFrame");
    assertTrue((Boolean) get(hero, "animEnded"));
    assertEquals(0, i(hero, "frameStep"));

    call(hero, "setAction", 16, false); // death: 20 ticks, then a step of 0 that holds
    assertFalse((Boolean) get(hero, "animEnded"));
    for (int t = 0; t < 30; t++)
      call(hero, "advanceFrame");
    assertTrue((Boolean) get(hero, "animEnded"));
    // The extra advances past the 20 ticks leave frameStep at 1 rather than wrapping it to 0.
    assertEquals(1, i(hero, "frameStep"));
    assertTrue((Boolean) get(hero, "looping"));

    call(hero, "setAction", 0, false); // walk: velX 512, negated facing left
    assertEquals(512, i(hero, "velX"));
    ((boolean[]) get(hero, "flags"))[0] = true;
    call(hero, "setAction", 0, true);
    assertEquals(-512, i(hero, "velX"));
  }

  @Test
  public void paletteVariantChangesTheColour() {
    int[] before = new int[1], after = new int[1];
    call("GameCanvas", "loadObjectImage", 14, 0);
    ((Image) ((Object[]) get("GameCanvas", "images"))[12]).getRGB(before, 0, 1, 5, 5, 1, 1);
    // Variant 1 reloads the same object into slot 12, and the pixel at (5, 5) read before and
    // after must differ.
    call("GameCanvas", "loadObjectImage", 14, 1);
    ((Image) ((Object[]) get("GameCanvas", "images"))[12]).getRGB(after, 0, 1, 5, 5, 1, 1);
    assertNotEquals(before[0], after[0]);
    assertEquals(0xff3c783c, before[0]); // soldier.png's own colour
  }
}
