package game;

import static game.Host.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, checked on level 1 while the frames stand still. */
public class RulesTest {
  @BeforeClass
  public static void startGame() throws Exception {
    start();
    newGame();
  }

  /** Reloads level index 0 and stops the frames (scene 10 has no branch in paint). */
  @Before
  public void freeze() {
    load(0);
    onGame(() -> set("GameCanvas", "scene", 10));
  }

  static Object spawn(int id) {
    return call("GameCanvas", "spawnById", id);
  }

  static boolean inView(int id) {
    byte[] data = (byte[]) get("GameCanvas", "levelData");
    int at = ((int[]) get("GameCanvas", "objectOffsets"))[id];
    return (Boolean) call("GameCanvas", "isInView", i("GameCanvas", "cameraX"), 0, id, data[at + 4]);
  }

  @Test
  public void aDespawnedObjectIsWrittenBackAndNotSpawnedAgain() {
    assertTrue(inView(2)); // soldier 2 at 330 meets the view at the start
    assertFalse(inView(9)); // soldier 9 at 1150 does not
    assertTrue(inView(0)); // the player (flag 4) is in view wherever the camera is
    Object soldier = spawn(9);
    set(soldier, "posX", 1111 << 8);
    call(soldier, "despawn");
    assertTrue((Boolean) call("GameCanvas", "checkDefeated", 9));
    assertEquals(-1, ((int[]) get("GameCanvas", "objectSlots"))[9]);
    set("GameCanvas", "cameraX", 1000);
    assertFalse(inView(9)); // defeated: no longer present
    Object copy = spawn(9);
    assertEquals(1111 << 8, i(copy, "posX")); // the record holds where it fell
    assertTrue(((boolean[]) get(copy, "flags"))[1]);
  }

  @Test
  public void aStrikeHitsOnlyTheFirstSpriteItOverlaps() {
    Object hero = player();
    Object first = spawn(9), second = spawn(12);
    for (Object s : new Object[] { first, second }) {
      call(s, "copyPos", hero);
      set(s, "posX", i(hero, "posX") + (20 << 8));
    }
    call(hero, "setFacing", false);
    call(hero, "setAction", 23, true); // a strike: its box reaches 70 px ahead
    int e1 = i(first, "energy"), e2 = i(second, "energy");
    assertTrue((Boolean) call(hero, "tryGrab", 3));
    assertEquals(e1 - 3, i(first, "energy"));
    assertEquals(e2, i(second, "energy"));
  }

  @Test
  public void spritesShareALaneWithinEightPixelsATimesTheirRadius() {
    Object a = spawn(9), b = spawn(12); // soldiers: radius 2, a lane of 16 px
    set(a, "floorY", 160 << 8);
    set(b, "floorY", 175 << 8);
    assertEquals(0, call(a, "gap", b, false));
    set(b, "floorY", 176 << 8);
    assertEquals(-16 << 8, call(a, "gap", b, false));
    Object hero = player(); // the player's radius is 1: alone it makes a lane of 8 px
    set(hero, "floorY", 170 << 8);
    assertEquals(0, call(b, "gap", hero, true));
    set(hero, "floorY", 168 << 8);
    assertEquals(8 << 8, call(b, "gap", hero, true));
    assertEquals(0, call(hero, "gap", b, false)); // with the larger of the two radii
  }

  @Test
  public void theCameraFollowsSixPixelsAFrameWithinItsLimits() {
    Object hero = player();
    set("GameCanvas", "cameraX", 100);
    set("GameCanvas", "minScroll", 0);
    set("GameCanvas", "maxScroll", 1224);
    call(hero, "setFacing", false);
    set(hero, "posX", 400 << 8); // 58 px left of the player is 342: far ahead
    call("GameCanvas", "updateCamera");
    assertEquals(106, i("GameCanvas", "cameraX"));
    for (int n = 0; n < 60; n++)
      call("GameCanvas", "updateCamera");
    assertEquals(342, i("GameCanvas", "cameraX"));
    set(hero, "posX", 0); // back left: never more than 58 px behind the farthest point
    for (int n = 0; n < 60; n++)
      call("GameCanvas", "updateCamera");
    assertEquals(342 - 58, i("GameCanvas", "cameraX"));
    call(hero, "setFacing", true); // facing left the player is kept 117 px in
    set(hero, "posX", 2000 << 8);
    for (int n = 0; n < 400; n++)
      call("GameCanvas", "updateCamera");
    assertEquals(1224, i("GameCanvas", "cameraX")); // the scroll limit
  }
}
