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
    onGame(() -> set("Sprite", "spawnTimer", (byte) 1));
    assertTrue(waitFor(5000, () -> i(player(), "kind") == 0 && state() != 21));
    sleep(300);
  }

  /** Walks right, striking down each enemy as it comes, until done. */
  static boolean walkOn(int ms, java.util.function.BooleanSupplier done) {
    return waitFor(ms, () -> {
      for (Object e : live(1, 5, 6, 9, 14, 15))
        if (e != player() && i(e, "state") != 15)
          strikeDown(e);
      if (i("Sprite", "stageMode") != 0)
        press('5');
      else
        hold(RIGHT, 200);
      return done.getAsBoolean();
    });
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
    assertEquals(33, i(player(), "energy"));
    assertEquals(21, i(hero, "state")); // the player waits aside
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
}
