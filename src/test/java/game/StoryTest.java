package game;

import static game.Host.*;
import static game.PlayTest.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Transformations, and levels 4 to 6 to the end, played in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
  /**
   * One game runs through all methods in name order, each going on from where the last one
   * stopped.
   */
  @BeforeClass
  public static void startGame() throws Exception {
    start();
    newGame();
  }

  @AfterClass
  public static void nothingLogged() {
    assertEquals("", errors());
  }

  /** Turns the player back as the end of the transformation's 16 steps does. */
  static void lastStep() {
    // With one step left on the count, the next step ends the transformation; it is set between
    // frames.
    onGame(() -> set("Sprite", "spawnTimer", (byte) 1));
    assertTrue(waitFor(5000, () -> i(player(), "kind") == 0 && state() != 21));
    sleep(300);
  }

  @Test
  public void a_cursedBallsTransformThePlayer() {
    load(1);
    Object hero = player();
    onGame(() -> {
      set("Sprite", "firstTransformPickup", true);
      set(hero, "energy", 33);
    });
    drop(4); // a soldier, moved and fought with the keys
    assertTrue(waitFor(1000, () -> i(player(), "kind") == 1 && pickedUp(16)));
    // The soldier takes over the player's energy.
    assertEquals(33, i(player(), "energy"));
    assertEquals(21, i(hero, "state")); // the player waits aside
    // 16 steps, counted down one a second.
    assertEquals(16, i("Sprite", "spawnTimer"));
    assertEquals(i(hero, "posX"), i(player(), "posX"));
    int x = x(player());
    hold(RIGHT, 400);
    assertTrue(x(player()) > x);
    press('5');
    assertTrue(waitFor(1000, () -> action() == 14));
    assertTrue(waitFor(1000, () -> live(4).stream().anyMatch(s -> i(s, "animIndex") == 3)));
    assertTrue(waitFor(2500, () -> i("Sprite", "spawnTimer") == 15)); // a step each second
    lastStep();
    assertSame(hero, player());
    // The player gets its own energy back, untouched by the soldier's fights.
    assertEquals(33, i(hero, "energy"));

    drop(5); // a rider
    assertTrue(waitFor(1000, () -> i(player(), "kind") == 6 && state() == 8));
    x = x(player());
    hold(RIGHT, 300);
    assertTrue(x(player()) > x + 10);
    press('5');
    assertTrue(waitFor(1000, () -> state() == 5));
    lastStep();
    drop(6); // a chief
    assertTrue(waitFor(1000, () -> i(player(), "kind") == 5 && state() == 14));
    press('5');
    assertTrue(waitFor(1000, () -> state() == 10 || state() == 11));
    lastStep();
    drop(7); // a shieldman
    assertTrue(waitFor(1000, () -> i(player(), "kind") == 15 && state() == 8));
    sleep(300);
    press('5');
    assertTrue(waitFor(1000, () -> state() == 3));
    lastStep();
  }

  static int[] images() {
    return (int[]) get("Sprite", "slotTypes");
  }

  /**
   * unseen is never cleared, so each empty check covers every actor since b_; met is cleared for
   * each level.
   */
  static final java.util.Set<Integer> met = new java.util.HashSet<>(), unseen = new java.util.HashSet<>();

  /** Notes the kind of each actor in play, the player too, and the kinds without an image: those
   * are drawn as nothing. Looks between two frames; true, to be joined to a condition. */
  static boolean look() {
    onGame(() -> {
      // The actor kinds looked at: the player and the fighting kinds.
      for (Object s : live(0, 1, 5, 6, 14, 15, 23)) {
        met.add(i(s, "kind"));
        if (images()[i(s, "kind")] == -2)
          unseen.add(i(s, "kind"));
      }
    });
    return true;
  }

  @Test
  public void b_level4DialogueThenTheShieldmanFightsAndLostJudgement() {
    load(3);
    onGame(() -> set("Sprite", "ammo", (byte) 3)); // the balls of levels 1 to 3
    drop(2); // level 4's blue ball
    assertTrue(waitFor(2000, () -> pickedUp(11) && i("Sprite", "ammo") == 4));
    assertTrue(walkOn(70000, () -> look() && state() == 23)); // past x 1650 the player walks on by itself
    assertTrue(x(player()) > 1650);
    assertTrue(waitFor(5000, () -> look() && i("Sprite", "stageMode") == 4 && !live(15).isEmpty())); // dialogue 4
    Object shieldman = live(15).get(0);
    assertEquals(1, ((byte[]) get(shieldman, "params"))[3]); // flag 3: the dialogue's actor
    assertNotEquals(-2, images()[15]); // the shieldman's image came with the dialogue
    for (int line = 0; line < 4; line++)
      press('5');
    assertTrue(waitFor(5000, () -> look() && i("Sprite", "stageMode") == 0 && state() == 0));
    assertEquals(java.util.Set.of(), unseen);
    assertFalse((Boolean) get("Sprite", "bonusActive"));
    assertTrue(i(shieldman, "state") >= 0); // set going: it fights
    int energy = i(player(), "energy");
    press('7');
    assertTrue(waitFor(1000, () -> state() == 6 && action() == 30));
    // The move on '7' costs 5 energy.
    assertEquals(energy - 5, i(player(), "energy"));
  }

  @Test
  public void c_theWifeStoryPlaysBeforeLevel5() {
    assertTrue(walkOn(30000, () -> i("GameCanvas", "clearTimer") > 0));
    assertTrue(waitFor(20000, () -> scene() == 12));
    assertNotNull(get("GameCanvas", "wifeImage"));
    assertTrue(waitFor(10000, () -> {
      press('5');
      return scene() == 2;
    }));
    // level() counts from 0, so 4 is LEVEL 5.
    assertEquals(4, level());
    assertEquals("LEVEL 5&SMICHOV CEMETERY", get(get("Sprite", "banner"), "text"));
  }

  @Test
  public void d_level5ThenTheGameStartsLevel6() {
    met.clear();
    assertTrue(walkOn(60000, () -> look() && i("GameCanvas", "clearTimer") > 0));
    // Exactly kinds 0, 1, 6 and 15: the player, soldiers, riders and shieldmen.
    assertEquals(java.util.Set.of(0, 1, 6, 15), met);
    assertEquals(java.util.Set.of(), unseen);
    // level() 5 is LEVEL 6.
    assertTrue(waitFor(20000, () -> scene() == 2 && level() == 5)); // after the results
  }

  /** The rider's cursed ball, if one is in play. */
  static Object ball() {
    return live(8).stream().filter(s -> i(s, "animIndex") == 5).findFirst().orElse(null);
  }

  @Test
  public void e_level6ChiefsTheShieldmanThenTheFirstBossSpeaksFallsAndItsBallStartsTheRide() {
    met.clear();
    assertTrue(walkOn(60000, () -> look() && i("Sprite", "stageMode") == 1)); // within 110 px
    assertTrue(met.containsAll(java.util.Set.of(5, 15)));
    assertTrue(x(player()) > 500); // past x 500 the player walked in by itself
    Object boss = live(14).get(0);
    for (int line = 0; line < 4; line++)
      press('5');
    assertTrue(waitFor(3000, () -> i("Sprite", "stageMode") == 0));
    assertTrue(walkOn(30000, () -> look() && i(boss, "state") == 6)); // it falls
    java.util.Set<Integer> items = new java.util.HashSet<>();
    assertTrue(waitFor(5000, () -> {
      for (Object s : live(8))
        items.add(i(s, "animIndex"));
      return items.contains(5) || i(player(), "kind") == 6;
    }));
    assertTrue(items.containsAll(java.util.Set.of(0, 5))); // its items as it fell
    // Spare lives keep the spears from ending the game and let a lost life show as fewer than 5.
    onGame(() -> set("GameCanvas", "lives", 5));
    assertTrue(waitFor(10000, () -> {
      Object ball = ball();
      if (ball != null && i(player(), "kind") == 0) {
        // The player lines up vertically first while more than 4 apart after the shift, then
        // closes in sideways, 60 ms a key.
        int dx = x(ball) - x(player()), dy = (i(ball, "floorY") - i(player(), "floorY")) >> 8;
        hold(Math.abs(dy) > 4 ? (dy > 0 ? DOWN : UP) : dx > 0 ? RIGHT : LEFT, 60);
      }
      return look() && i(player(), "kind") == 6;
    }));
    assertTrue((Boolean) get("GameCanvas", "ridingScene")); // the camera scrolls by itself
    assertTrue(camera() < 780); // before the spears strike
    assertEquals(java.util.Set.of(), unseen);
  }

  @Test
  public void f_theRidePastTheSpearsThenTheSorcererSpeaks() {
    int energy = i(player(), "energy");
    int camera = camera();
    assertTrue(waitFor(3000, () -> look() && camera() > camera + 60));
    assertTrue(waitFor(30000, () -> look() && camera() > 2722 && i(player(), "kind") == 0));
    assertFalse((Boolean) get("GameCanvas", "ridingScene"));
    assertTrue(i("GameCanvas", "lives") < 5 || i(player(), "energy") < energy); // the spears struck
    assertTrue(met.contains(6));
    assertTrue(waitFor(3000, () -> look() && i("Sprite", "stageMode") == 2)); // it comes on screen
    Object boss = live(14).get(0);
    assertEquals(15, i(boss, "state"));
    assertEquals(23, state()); // the player stops, until the dialogue ends
    for (int line = 0; line < 3; line++)
      press('5');
    assertTrue(waitFor(3000, () -> i("Sprite", "stageMode") == 0 && state() == 0));
    assertEquals(java.util.Set.of(), unseen);
  }

  @Test
  public void g_theSorcererFightsCallsItsHelperAndFallsAndTheLevelClears() {
    Object boss = live(14).get(0);
    assertTrue(waitFor(15000, () -> look() && i(boss, "state") != 0)); // its own moves
    // Takes half its energy and 2 more: from 40 this leaves 18, below half.
    onGame(() -> call(boss, "takeHit", -(i(boss, "energy") / 2 + 2), player())); // below half
    // A kind 14 with params[1] above 0 is the helper it calls.
    assertTrue(waitFor(5000, () -> look() && live(14).stream().anyMatch(s -> ((byte[]) get(s, "params"))[1] > 0)));
    assertTrue(walkOn(20000, () -> look() && live(14).isEmpty())); // both fall
    assertTrue((Boolean) call("GameCanvas", "checkDefeated", 11));
    assertTrue(waitFor(5000, () -> i("GameCanvas", "clearTimer") > 0));
    assertEquals(java.util.Set.of(), unseen);
  }

  @Test
  public void h_theEndingThenTheInfoAndTheTitle() {
    // Scene 13 is the ending, 14 THE END, 8 the info and 0 the title.
    assertTrue(waitFor(20000, () -> scene() == 13 && get("GameCanvas", "endImage1") != null));
    assertTrue(waitFor(15000, () -> {
      press('5');
      return scene() == 14; // THE END
    }));
    assertTrue(waitFor(10000, () -> {
      press('5');
      return scene() == 8;
    }));
    press('5');
    assertTrue(waitFor(2000, () -> scene() == 0));
  }
}
