package game;

import static game.Host.*;
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens before play, walked through in order as a player does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
  /**
   * The methods run in name order, each starting from the screen the one before left, so one game
   * start serves them all.
   */
  @BeforeClass
  public static void startGame() throws Exception {
    start();
  }

  @AfterClass
  public static void nothingLogged() {
    // Any error the game logged during the whole walk-through fails the class here.
    assertEquals("", errors());
  }

  /** The length of the sound the player holds: sound n of sound.bin is 960 (n + 1) ticks. */
  static long soundTicks() {
    return ((javax.sound.midi.Sequence) get(get("SoundPlayer", "player"), "sequence")).getTickLength();
  }

  @Test
  public void a_logoCopyrightCreditsThenTitle() {
    // The logo and the data load come first; by scene 9 the data is in.
    assertTrue(waitFor(10000, () -> scene() == 9 && i("GameCanvas", "subState") == 1));
    assertNotNull(get("GameCanvas", "animNames"));
    int scroll = i("GameCanvas", "timer");
    assertTrue(waitFor(2000, () -> i("GameCanvas", "timer") > scroll + 10));
    press('5'); // skips the copyright text
    assertTrue(waitFor(1000, () -> i("GameCanvas", "subState") == 2));
    Object actor = get("GameCanvas", "heroSprite");
    assertEquals(24, i(actor, "kind"));
    // page 2 sets the credits actor's second action, and its frames run
    assertTrue(waitFor(5000, () -> i("GameCanvas", "timer") == 2 && i(actor, "animIndex") == 1));
    assertTrue(waitFor(2000, () -> (Boolean) get(actor, "animEnded")));
    press('5');
    assertTrue(waitFor(1000, () -> scene() == 0));
    // -2 marks a slot that holds no image.
    assertNotEquals(-2, ((int[]) get("Sprite", "slotTypes"))[20]); // the title's image
  }

  @Test
  public void b_titleMenuCycles() {
    openTitleMenu();
    // Item 2 is SOUND ON and becomes 3 when sound is off; 8 opens the controls, 9 the about screen
    // and 0 a new game.
    assertArrayEquals(new byte[] { 0, 2, 8, 9, 5 }, (byte[]) menu());
    assertEquals(0, menuIndex());
    press(DOWN);
    assertEquals(1, menuIndex());
    press(UP);
    press(UP); // up from the first item wraps to the last
    assertEquals(4, menuIndex());
    press(DOWN);
    assertEquals(0, menuIndex());
  }

  @Test
  public void c_soundTogglesAndPlays() {
    openTitleMenu();
    assertTrue((Boolean) get("GameCanvas", "soundOn"));
    // the credits asked for sound 2, which the sound thread cut out and started
    assertEquals(2, i("SoundPlayer", "m_currentSound"));
    Object player = get("SoundPlayer", "player");
    // 400 is the media player's STARTED state and 0 its CLOSED state.
    assertEquals(400, call(player, "getState"));
    // Sound 2 is 960 × 3 = 2880 ticks.
    assertEquals(2880, soundTicks());
    choose(2);
    assertTrue(waitFor(1000, () -> !(Boolean) get("GameCanvas", "soundOn")));
    assertEquals(3, ((byte[]) menu())[menuIndex()]); // SOUND OFF
    assertNotEquals(400, call(player, "getState"));
    sleep(300);
    press('5');
    assertTrue(waitFor(1000, () -> (Boolean) get("GameCanvas", "soundOn")));
    assertEquals(2, ((byte[]) menu())[menuIndex()]);
    call("GameCanvas", "playSound", 1);
    assertTrue(waitFor(2000, () -> i("SoundPlayer", "m_currentSound") == 1 && get("SoundPlayer", "player") != player
        && call(get("SoundPlayer", "player"), "getState").equals(400))); // made, realized and started
    assertEquals(0, call(player, "getState")); // the last sound's player is closed
    // 960 × 2 = 1920.
    assertEquals(1920, soundTicks()); // sound 1's bytes, and no other's
  }

  @Test
  public void d_controlsPages() {
    openTitleMenu();
    choose(8);
    assertTrue(waitFor(1000, () -> scene() == 7));
    press('5');
    assertEquals(1, i("GameCanvas", "subState"));
    press(SOFT_RIGHT);
    // SOFT_RIGHT turns a page on and SOFT_LEFT back, between pages 1 and 2 here.
    assertEquals(2, i("GameCanvas", "subState"));
    press(SOFT_LEFT);
    assertEquals(1, i("GameCanvas", "subState"));
    press('5');
    press('5');
    assertEquals(3, i("GameCanvas", "subState"));
    press('5'); // EXIT on the last page
    assertTrue(waitFor(1000, () -> scene() == 0));
  }

  @Test
  public void e_aboutScrollsAndLeaves() {
    openTitleMenu();
    choose(9);
    assertTrue(waitFor(1000, () -> scene() == 8));
    assertTrue(((String) get("GameCanvas", "infoText")).contains("VERSION 1.0.0&"));
    assertTrue(waitFor(1000, () -> i("GameCanvas", "timer") > 10));
    press('5');
    assertTrue(waitFor(1000, () -> scene() == 0));
  }

  @Test
  public void f_newGameStartsLevelOne() {
    openTitleMenu();
    choose(0);
    // A new game swaps in the four-item difficulty menu.
    assertTrue(waitFor(1000, () -> ((byte[]) menu()).length == 4));
    sleep(300);
    choose(11); // NORMAL
    assertTrue(waitFor(1000, () -> scene() == 11));
    assertEquals(1, i("GameCanvas", "difficulty"));
    assertEquals(2, i("GameCanvas", "lives"));
    assertEquals(3, i("GameCanvas", "credits"));
    assertTrue(waitFor(3000, () -> i("GameCanvas", "subState") == 1)); // the card moves on by itself
    sleep(600);
    press('5');
    assertTrue(waitFor(3000, () -> scene() == 2));
    // Levels count from 0, so level 0 is shown as LEVEL 1.
    assertEquals(0, i("GameCanvas", "level"));
    assertEquals("LEVEL 1&WENCESLAS SQUARE", get(get("Sprite", "banner"), "text"));
    // Sound 0 is 960 × 1 ticks.
    assertTrue(waitFor(2000, () -> soundTicks() == 960)); // a level starts with sound 0
    assertTrue(waitFor(1000, () -> get("Sprite", "player") != null));
    Object hero = get("Sprite", "player");
    assertEquals(0, i(hero, "kind"));
    assertEquals(50, i(hero, "energy"));
    assertNotNull(get(get("GameCanvas", "self"), "background"));
    assertNotNull(((Object[]) get("GameCanvas", "images"))[9]); // the HUD's digits
  }
}
