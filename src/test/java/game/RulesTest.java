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
    // The level loads while frames still run; only after that is scene 10 set.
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
    // -1 means the object holds no pool slot.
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
    // Facing right, toward the higher posX.
    call(hero, "setFacing", false);
    call(hero, "setAction", 23, true); // a strike: its box reaches 70 px ahead
    int e1 = i(first, "energy"), e2 = i(second, "energy");
    assertTrue((Boolean) call(hero, "tryHit", 3));
    assertEquals(e1 - 3, i(first, "energy"));
    assertEquals(e2, i(second, "energy"));
  }

  @Test
  public void spritesShareALaneWithinEightPixelsATimesTheirRadius() {
    Object a = spawn(9), b = spawn(12); // soldiers: radius 2, a lane of 16 px
    set(a, "floorY", 160 << 8);
    set(b, "floorY", 175 << 8);
    // 175 - 160 = 15 px, which is within the lane of 16, so the gap is 0.
    assertEquals(0, call(a, "gap", b, false));
    set(b, "floorY", 176 << 8);
    // 176 - 160 = 16 px: out of the lane by the full 16, so the gap is -16 px.
    assertEquals(-16 << 8, call(a, "gap", b, false));
    Object hero = player(); // the player's radius is 1: alone it makes a lane of 8 px
    set(hero, "floorY", 170 << 8);
    // b is at 176 now: 176 - 170 = 6 px, within the player's lane of 8.
    assertEquals(0, call(b, "gap", hero, true));
    set(hero, "floorY", 168 << 8);
    // 176 - 168 = 8 px: out of the 8 px lane, so the gap is 8 px.
    assertEquals(8 << 8, call(b, "gap", hero, true));
    // Measured from the player, the larger radius (b's 2) gives a 16 px lane, so 8 px apart is
    // still 0.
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
    // One step moves 6 px toward 342: 100 + 6 = 106.
    assertEquals(106, i("GameCanvas", "cameraX"));
    for (int n = 0; n < 60; n++)
      call("GameCanvas", "updateCamera");
    assertEquals(342, i("GameCanvas", "cameraX"));
    set(hero, "posX", 0); // back left: never more than 58 px behind the farthest point
    for (int n = 0; n < 60; n++)
      call("GameCanvas", "updateCamera");
    // 342 - 58 = 284.
    assertEquals(342 - 58, i("GameCanvas", "cameraX"));
    call(hero, "setFacing", true); // facing left the player is kept 117 px in
    set(hero, "posX", 2000 << 8);
    for (int n = 0; n < 400; n++)
      call("GameCanvas", "updateCamera");
    // Without the limit the camera would follow the player to near 2000 px.
    assertEquals(1224, i("GameCanvas", "cameraX")); // the scroll limit
  }

  @Test
  public void aTransformationSwapsThePlayerBothWays() {
    Object hero = player();
    set(hero, "energy", 37);
    call(hero, "spawnAt", 5);
    Object chief = player();
    assertEquals(5, i(chief, "kind"));
    assertSame(hero, get("Sprite", "nextPlayer"));
    assertEquals(21, i(hero, "state"));
    assertEquals(37, i(chief, "energy"));
    assertEquals(i(hero, "posX"), i(chief, "posX"));
    assertSame(chief, get("GameCanvas", "focusSprite")); // the camera follows the new body
    set(chief, "posX", 300 << 8);
    set(chief, "energy", 12);
    set("Sprite", "spawnTimer", (byte) 0); // the 16 steps are over: a plain return
    call(chief, "despawn");
    assertSame(hero, player());
    assertEquals(12, i(hero, "energy"));
    assertEquals(300 << 8, i(hero, "posX"));
    int lives = i("GameCanvas", "lives");
    call(hero, "spawnAt", 1);
    call(player(), "despawn"); // falling while transformed costs a life
    assertSame(hero, player());
    assertEquals(lives - 1, i("GameCanvas", "lives"));
    assertEquals(17, i(hero, "state"));
    call(hero, "spawnAt", 1);
    set("GameCanvas", "lives", 0);
    set("GameCanvas", "timer", 0);
    set("GameCanvas", "canContinue", true); // a continue taken, no life left
    call(player(), "despawn");
    assertSame(hero, player());
    assertEquals(2, i("GameCanvas", "lives")); // the continue's two, and no second fall
  }

  @Test
  public void aFullPoolLeavesOutTheSpearsAndSparksItHasNoRoomFor() {
    Object hero = player();
    Object shieldman = call("GameCanvas", "spawn", 15);
    call(shieldman, "copyPos", hero);
    call(shieldman, "setState", (short) 3);
    call(shieldman, "setAction", 12, false); // its spear throw, at tick 3
    set(shieldman, "animTicks", 3);
    // Spawns until spawn returns null, so the pool is full.
    while (call("GameCanvas", "spawn", 8) != null)
      ;
    call(shieldman, "updateShieldman");
    set("Sprite", "effectType", 2);
    call(hero, "fireTimedEffect");
    // With no room left, the spear and the effect are left out, and the effect still reaches state
    // 24.
    assertEquals(24, i(hero, "state"));
  }

  @Test
  public void aTurnAtTheEdgeOnTheTopLaneAfterAnAirShotStillLands() {
    Object hero = player();
    set(hero, "floorY", 149 << 8); // the top lane
    set(hero, "posY", 149 << 8);
    call(hero, "setState", (short) 1); // a jump, rising
    set("Sprite", "airShotUsed", true); // the air shot spent
    set(hero, "velX", 0); // stopped at the screen's edge
    set("GameCanvas", "keysPressed", 0x200); // 3: the turn
    // Bounded to 200 ticks, so a jump that never lands ends here and fails the assert.
    for (int n = 0; n < 200 && i(hero, "state") == 1; n++) {
      call(hero, "tick");
      call(hero, "advanceFrame");
    }
    assertTrue((Boolean) get("Sprite", "airFlipUsed"));
    assertEquals(0, i(hero, "state"));
  }

  /** Spawns each id and despawns it, as a fall does. */
  static void defeat(int... ids) {
    for (int id : ids)
      call(spawn(id), "despawn");
  }

  static void tick(Object s, int times) {
    for (int n = 0; n < times; n++)
      call(s, "tick");
  }

  @Test
  public void aSpawnTriggerBringsItsIdsAfterItsDelayThenItsLast() {
    Object trigger = spawn(11); // at 1050: brings 12 after 10 ticks, then 13 when none is left
    int[] slots = (int[]) get("GameCanvas", "objectSlots");
    tick(trigger, 20);
    assertEquals(-1, slots[12]); // the delay counts from when the player passes it
    set(player(), "posX", 1060 << 8);
    // The trigger's delay runs 10 ticks: nothing at 9, then 12 appears at 10.
    tick(trigger, 9);
    assertEquals(-1, slots[12]);
    tick(trigger, 1);
    assertNotEquals(-1, slots[12]);
    tick(trigger, 5);
    assertEquals(-1, slots[13]); // 12 still stands
    // Despawning 12 frees its slot. Only then does 13 come.
    call(((Object[]) get("GameCanvas", "pool"))[slots[12]], "despawn");
    tick(trigger, 1);
    assertNotEquals(-1, slots[13]);
    assertTrue((Boolean) get(trigger, "dead"));
  }

  @Test
  public void theEndWaitsForTheBlueBallBelowLevel4Only() {
    Object end = spawn(14);
    defeat(9, 10, 12, 13);
    set("Sprite", "firstUpgradePickup", true);
    tick(end, 3);
    // -1 means the level is not cleared.
    assertEquals(-1, i("GameCanvas", "clearTimer"));
    set("GameCanvas", "level", 4); // from level 4 on, no blue ball is needed
    // One tick at level index 4 is enough to start the clear. The level is set back to 0 right
    // after.
    tick(end, 1);
    set("GameCanvas", "level", 0);
    assertEquals(180, i("GameCanvas", "clearTimer"));
    set("GameCanvas", "clearTimer", -1);
    end = spawn(14);
    set("Sprite", "firstUpgradePickup", false);
    tick(end, 1);
    // With the flag false, the end clears at level index 0 too.
    assertEquals(180, i("GameCanvas", "clearTimer"));
  }
}
