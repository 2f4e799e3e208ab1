package game;

import static game.Host.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels 1 to 3 played in order, as a player goes through them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  @BeforeClass
  public static void startGame() throws Exception {
    start();
    newGame();
  }

  @AfterClass
  public static void nothingLogged() {
    // Any exception line printed while this class ran fails it.
    assertEquals("", errors());
  }

  static final int[] SOLDIER = { 1 };

  static int x(Object s) {
    return i(s, "posX") >> 8;
  }

  static int camera() {
    return i("GameCanvas", "cameraX");
  }

  static int state() {
    return i(player(), "state");
  }

  static int action() {
    return i(player(), "animIndex");
  }

  static boolean pickedUp(int hint) {
    for (Object s : live(12))
      if (i(s, "animIndex") == hint)
        return true;
    return false;
  }

  /** Drops an item at the player's feet by the game's own drop. */
  static void drop(int item) {
    call(player(), "spawnItem", item);
  }

  @Test
  public void a_moveWithinTheFloorBand() {
    assertTrue(waitFor(8000, () -> state() == 0)); // the player drops in and lands
    assertTrue(waitFor(5000, () -> {
      hold(UP, 100);
      // The floor band's top is near 148 to 151 px. Holding UP a further 500 ms stays at or below
      // it.
      return i(player(), "floorY") >> 8 <= 151;
    }));
    hold(UP, 500);
    assertTrue(i(player(), "floorY") >> 8 >= 148);
    assertTrue(waitFor(5000, () -> {
      hold(DOWN, 100);
      // The bottom of the band is near 171 to 173 px.
      return i(player(), "floorY") >> 8 >= 171;
    }));
    hold(DOWN, 500);
    assertTrue(i(player(), "floorY") >> 8 <= 173);
    int x0 = x(player());
    hold(LEFT, 300);
    assertTrue(x(player()) < x0);
    // At the level's start, walking left does not move the camera from 0.
    assertEquals(0, camera());
  }

  @Test
  public void b_level1CutsceneStopsThePlayerForTheDialogue() {
    assertTrue(waitFor(5000, () -> {
      hold(RIGHT, 100);
      return state() == 23;
    }));
    assertTrue(x(player()) > 70);
    assertTrue(waitFor(3000, () -> i("Sprite", "stageMode") == 3)); // the actor's dialogue 3
    // The camera is kept 58 px behind the player, give or take 6.
    assertEquals(x(player()) - 58, camera(), 6); // the camera followed the walk
    for (int line = 1; line <= 3; line++) {
      press('5');
      // Each 5 moves the dialogue on by one line.
      assertEquals(line, i("Sprite", "progress"));
    }
    assertTrue(waitFor(4000, () -> i("Sprite", "stageMode") == 0 && state() == 0));
    assertTrue(live(23).isEmpty());
  }

  @Test
  public void c_walkingIntoAnEnemyGrabsIt() {
    load(1);
    // Reach 0 means walking right into the soldier. State 10 is the hold.
    assertTrue(fight(30000, 0, SOLDIER, () -> state() == 10));
    Object held = get(player(), "target");
    int energy = i(held, "energy");
    press('5');
    assertTrue(waitFor(1000, () -> i(held, "energy") < energy || state() != 10));
    // pressing away from it lets go (the hold also ends by itself after 30 ticks)
    if (waitFor(1000, () -> state() == 10 && action() == 17))
      press(((boolean[]) get(player(), "flags"))[0] ? RIGHT : LEFT);
    assertTrue(waitFor(2000, () -> state() != 10));
  }

  @Test
  public void d_strikesChainWhenTheyLand() {
    load(1);
    // streak counts the strikes that landed in a row; after two, the third strike follows
    boolean[] bar = { false }; // the struck enemy's bar in the HUD
    // With |=, the bar counts once seen, even if targetSprite has cleared by the time action 25
    // shows.
    assertTrue(fight(40000, 40, SOLDIER, () -> (bar[0] |= get("GameCanvas", "targetSprite") != null) && action() == 25));
  }

  @Test
  public void e_holdingFiveBlocksAndFiveCounters() {
    load(1);
    // The soldier must already be live right after the load, or get(0) fails.
    Object foe = live(1).get(0);
    keyDown('5');
    assertTrue(waitFor(2000, () -> action() == 19));
    onGame(() -> {
      call(foe, "faceToward", player());
      call(player(), "faceToward", foe);
      // tryBlock is called between frames with both facing each other, so the block does not rest
      // on where they stand.
      assertTrue((Boolean) call(player(), "tryBlock", foe));
    });
    assertEquals(9, state());
    keyUp('5');
    // Released for 60 ms, then 5 again while blocking counters (action 21).
    sleep(60);
    keyDown('5');
    assertTrue(waitFor(1000, () -> action() == 21));
    keyUp('5');
  }

  @Test
  public void f_jumpLeavesTheFloorAndLands() {
    assertTrue(waitFor(5000, () -> state() == 0));
    press('3');
    assertTrue(waitFor(1000, () -> state() == 1 && i(player(), "posY") < i(player(), "floorY")));
    assertTrue(waitFor(3000, () -> action() == 6 || state() == 3)); // the kick of the second jump
    assertTrue(waitFor(3000, () -> state() == 0 || state() == 3));
  }

  @Test
  public void g_enemiesComeFallAndDropTheirItems() {
    load(1);
    // soldier 1 drops a red ball and rider 2 health; with both down the stop lets the camera on
    java.util.Set<Integer> dropped = new java.util.HashSet<>();
    assertTrue(fight(60000, () -> {
      for (Object item : live(8))
        dropped.add(i(item, "animIndex"));
      return (Boolean) call("GameCanvas", "checkDefeated", 1) && (Boolean) call("GameCanvas", "checkDefeated", 2);
    }));
    // 480 - 176 = 304.
    assertTrue(waitFor(3000, () -> i("GameCanvas", "maxScroll") > 480 - 176));
    assertEquals(java.util.Set.of(0, 1), dropped);
  }

  @Test
  public void h_itemsHealCountSendTheBirdAndBreakOutOfBarrels() {
    load(1);
    onGame(() -> {
      set("Sprite", "firstHealthPickup", true);
      set("Sprite", "firstCoinPickup", true);
      set("Sprite", "firstSpecialPickup", true);
      set(player(), "energy", 20);
      set("GameCanvas", "score", 0);
      set("GameCanvas", "spawnCount", 0);
    });
    int lives = i("GameCanvas", "lives");
    drop(0);
    // 20 + 10 = 30: a health drop gives 10.
    assertTrue(waitFor(1000, () -> i(player(), "energy") == 30 && pickedUp(7)));
    drop(1);
    assertTrue(waitFor(1000, () -> i("GameCanvas", "score") == 1 && pickedUp(6)));
    // With the score at 9, the next red ball makes 10.
    onGame(() -> set("GameCanvas", "score", 9));
    drop(1); // the tenth red ball gives a life
    boolean[] oneUp = { false };
    // With |=, the 1UP text counts once seen, as it may not last until the score check.
    assertTrue(waitFor(1000, () -> (oneUp[0] |= live(17).stream().anyMatch(t -> "1UP".equals(get(t, "text"))))
        && i("GameCanvas", "score") == 10));
    assertEquals(lives + 1, i("GameCanvas", "lives"));
    drop(3);
    assertTrue(waitFor(1000, () -> !live(13).isEmpty() && pickedUp(5)));
    // the barrel at 250 breaks into a box; 5 on it takes special 2, and 5 fires it
    Object barrel = live(9).get(0);
    assertTrue(waitFor(20000, () -> {
      // It walks right until within 50 px and facing right, then strikes.
      if (x(barrel) - x(player()) > 50 || ((boolean[]) get(player(), "flags"))[0])
        hold(RIGHT, 60);
      else
        press('5');
      return !live(10).isEmpty() && i(live(10).get(0), "state") == 0;
    }));
    Object box = live(10).get(0);
    assertEquals(2, i(box, "animIndex"));
    assertTrue(waitFor(10000, () -> {
      hold(x(box) > x(player()) ? RIGHT : LEFT, 60);
      press('5');
      return i("Sprite", "effectType") == 2;
    }));
    assertTrue(waitFor(3000, () -> state() == 0));
    press('5');
    assertTrue(waitFor(1000, () -> state() == 24));
  }

  @Test
  public void i_eachLevelsBlueBallGivesItsSkill() {
    load(0);
    // The byte cast is needed: Field.set does not narrow an Integer into a byte field.
    onGame(() -> set("Sprite", "ammo", (byte) 0));
    drop(2);
    assertTrue(waitFor(1000, () -> pickedUp(8) && i("Sprite", "ammo") == 1));
    press('1'); // in the air, 1 again shoots
    assertTrue(waitFor(1000, () -> state() == 1));
    press('1');
    assertTrue(waitFor(1000, () -> action() == 8));
    load(1);
    drop(2);
    assertTrue(waitFor(1000, () -> pickedUp(9) && i("Sprite", "ammo") == 2));
    press(UP); // 2 then 5: the dash
    press('5');
    assertTrue(waitFor(1000, () -> state() == 5 && action() == 26));
    load(2);
    drop(2);
    assertTrue(waitFor(1000, () -> pickedUp(10) && i("Sprite", "ammo") == 3));
    int energy = i(player(), "energy");
    press('9');
    assertTrue(waitFor(1000, () -> state() == 19 && action() == 37));
    // The skill costs 10 energy.
    assertEquals(energy - 10, i(player(), "energy"));
  }

  static int level() {
    return i("GameCanvas", "level");
  }

  /** Plays the level to its end, striking each enemy down as it comes, and on to the next. */
  static void clearLevel() {
    int level = level();
    drop(2); // the level's blue ball: below level 4 the end waits for it
    boolean[] caption = { false };
    assertTrue(walkOn(90000, () -> i("GameCanvas", "clearTimer") > 0));
    // With |=, the caption counts once clearTimer has fallen below 90 at any point before the
    // results (scene 4).
    assertTrue(waitFor(12000, () -> (caption[0] |= i("GameCanvas", "clearTimer") < 90) && scene() == 4));
    assertTrue(waitFor(8000, () -> scene() == 2 && level() == level + 1)); // after the results
    assertEquals(((String[]) get("GameCanvas", "levelNames"))[level + 1], get(get("Sprite", "banner"), "text"));
  }

  @Test
  public void j_levelClearsAndTheNextLoads() {
    load(1);
    // Level index 1 is the second level. Clearing it should load index 2.
    clearLevel(); // level 3 after level 2
    assertEquals(2, level());
  }

  static boolean menuOpen() {
    return i(get("GameCanvas", "stageSprite"), "animIndex") == 1;
  }

  @Test
  public void k_pauseFreezesPlayAndItsMenuDoesWhatItSays() {
    assertTrue(waitFor(8000, () -> state() == 0 && !live(5).isEmpty()));
    Object chief = live(5).get(0);
    press(SOFT_RIGHT);
    assertTrue((Boolean) get("GameCanvas", "paused") && menuOpen());
    // The pause menu's item ids, in order.
    assertArrayEquals(new byte[] { 7, 6, 8, 2, 5 }, (byte[]) menu());
    int x = i(chief, "posX");
    sleep(300);
    // The chief does not move while paused.
    assertEquals(x, i(chief, "posX"));
    // The menu takes no selection in its first ticks.
    sleep(300);
    choose(7); // RESUME
    assertTrue(waitFor(1000, () -> !(Boolean) get("GameCanvas", "paused") && !menuOpen()));
    // the phone hiding the canvas pauses too
    call(get("GameCanvas", "self"), "hideNotify");
    assertTrue(waitFor(1000, () -> (Boolean) get("GameCanvas", "paused") && menuOpen()));
    sleep(300);
    choose(8); // CONTROLS, and back to the paused game
    assertTrue(waitFor(1000, () -> scene() == 7));
    // Four pages of controls, then back to the paused game.
    for (int page = 0; page < 4; page++)
      press('5');
    assertTrue(waitFor(1000, () -> scene() == 2 && (Boolean) get("GameCanvas", "paused") && menuOpen()));
    sleep(300);
    choose(2); // SOUND
    assertTrue(waitFor(1000, () -> !(Boolean) get("GameCanvas", "soundOn")));
    sleep(300);
    // The item's id follows the setting: 2 turns the sound off, and 3 turns it back on.
    choose(3);
    assertTrue(waitFor(1000, () -> (Boolean) get("GameCanvas", "soundOn")));
    sleep(300);
    choose(7);
    assertTrue(waitFor(1000, () -> !(Boolean) get("GameCanvas", "paused")));
  }

  /** What a blow that takes all the player's energy does. */
  static void killPlayer() {
    assertTrue(waitFor(8000, () -> state() == 0));
    Object foe = live(ENEMIES).get(0);
    // The blow takes exactly the player's energy and lands between frames.
    onGame(() -> call(player(), "takeHit", -i(player(), "energy"), foe));
  }

  @Test
  public void l_aLifeIsLostAndThePlayerDropsInAgain() {
    int lives = i("GameCanvas", "lives");
    killPlayer();
    // State 17 is the player dropping in again.
    assertTrue(waitFor(5000, () -> i("GameCanvas", "lives") == lives - 1 && state() == 17));
    assertTrue(i("Sprite", "freezeTimer") > 0); // blinking, and not to be hit
  }

  @Test
  public void m_continueOrGameOver() {
    onGame(() -> set("GameCanvas", "lives", 0));
    killPlayer();
    // no life left: the countdown runs from 10 with the credits shown
    assertTrue(waitFor(5000, () -> i("GameCanvas", "lives") < 0 && i("GameCanvas", "timer") < 0));
    int credits = i("GameCanvas", "credits");
    press('5'); // YES
    // A continue gives 2 lives and costs one credit.
    assertTrue(waitFor(5000, () -> i("GameCanvas", "lives") == 2 && state() == 17));
    assertEquals(credits - 1, i("GameCanvas", "credits"));
    onGame(() -> set("GameCanvas", "lives", 0));
    killPlayer();
    assertTrue(waitFor(5000, () -> i("GameCanvas", "lives") < 0 && i("GameCanvas", "timer") < 0));
    press(SOFT_LEFT); // NO
    assertTrue(waitFor(1000, () -> scene() == 5)); // GAME OVER
    sleep(200);
    press('5');
    assertTrue(waitFor(1000, () -> scene() == 0));
  }

  @Test
  public void n_mainMenuFromPauseGoesToTheTitleMenu() {
    // newGame starts from the title that m_ left.
    newGame();
    assertTrue(waitFor(8000, () -> state() == 0));
    press(SOFT_RIGHT);
    assertTrue(waitFor(1000, () -> menuOpen()));
    sleep(300);
    choose(6);
    assertTrue(waitFor(1000, () -> scene() == 0 && menuOpen() && ((byte[]) menu()).length == 5
        && ((byte[]) menu())[0] == 0)); // the title's NEW GAME ... EXIT
  }
}
