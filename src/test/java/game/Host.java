package game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the built MIDlet in MicroEmulator, presses its keys and reads its state by reflection. */
public class Host {
  /** The key codes of the device in device/: select, soft keys and the joystick. */
  public static final int FIRE = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22, UP = '2', LEFT = '4', RIGHT = '6', DOWN = '8';
  /**
   * Game classes are looked up through the MIDlet's own loader, so the statics read here are the
   * ones the running game uses.
   */
  static ClassLoader loader;
  /**
   * Everything written to stdout and stderr since start(). It is locked because the game's threads
   * and the test thread both write to it.
   */
  static final ByteArrayOutputStream log = new ByteArrayOutputStream();

  /** Starts the JAR once per JVM; surefire gives each test class a JVM of its own. */
  public static void start() throws Exception {
    if (loader == null) {
      // The streams are teed before the emulator starts, so lines printed during startup are
      // logged too.
      System.setOut(tee(System.out));
      System.setErr(tee(System.err));
      Headless.main(new String[] { "--device", "org/microemu/device/default/game.xml", System.getProperty("game.jar") });
      // This is set last: once it is non-null, later calls do nothing.
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }
  }

  static PrintStream tee(PrintStream out) {
    // Each byte goes to the old stream and to the log. Autoflush is on, so output appears as it is
    // written.
    return new PrintStream(new java.io.OutputStream() {
      public void write(int b) {
        out.write(b);
        synchronized (log) {
          log.write(b);
        }
      }
    }, true);
  }

  /** Exceptions logged so far. */
  public static String errors() {
    StringBuilder found = new StringBuilder();
    String text;
    synchronized (log) {
      text = log.toString();
    }
    // Stack frames start with a tab. Only the heading line of each trace is kept, plus any plain
    // line that contains "Exception".
    for (String line : text.split("\n"))
      if (line.contains("Exception") && !line.startsWith("\t"))
        found.append(line).append('\n');
    return found.toString();
  }

  public static void press(int code) {
    // The key is down for 120 ms and then up for 80 ms, so two presses in a row count as two.
    hold(code, 120);
    sleep(80);
  }

  public static void keyDown(int code) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
  }

  public static void keyUp(int code) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
  }

  /** Holds a key down for ms; the display is kept, as the key may end the MIDlet meanwhile. */
  public static void hold(int code, int ms) {
    org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(code);
    sleep(ms);
    display.keyReleased(code);
  }

  public static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Each bound is SLOW times what the game takes at its own pace: a slow, busy machine plays slower. */
  static final int SLOW = 3;

  /** Waits up to SLOW x ms for the condition, checking every 20 ms. */
  public static boolean waitFor(int ms, BooleanSupplier condition) {
    // With SLOW at 3, waitFor(1000, c) waits up to 3000 ms.
    long end = System.currentTimeMillis() + SLOW * ms;
    while (System.currentTimeMillis() < end) {
      if (condition.getAsBoolean())
        return true;
      sleep(20);
    }
    // One last look after the deadline, so a condition met during the final sleep still counts.
    return condition.getAsBoolean();
  }

  public static Class<?> type(String name) {
    try {
      // Initialized as it is loaded, so a static field read here already holds the value set by
      // its static initializer.
      return Class.forName("game." + name, true, loader);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  static Field field(Class<?> c, String name) throws NoSuchFieldException {
    Field f = c.getDeclaredField(name);
    // Needed for private fields of the game.
    f.setAccessible(true);
    return f;
  }

  /** A field of a game object, or a static field when target is a class name. */
  public static Object get(Object target, String name) {
    try {
      if (target instanceof String)
        return field(type((String) target), name).get(null);
      return field(target.getClass(), name).get(target);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  public static int i(Object target, String name) {
    // Through Number, so byte, short and int fields all read as int.
    return ((Number) get(target, name)).intValue();
  }

  public static void set(Object target, String name, Object value) {
    try {
      if (target instanceof String)
        field(type((String) target), name).set(null, value);
      else
        field(target.getClass(), name).set(target, value);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /** Calls a method of a game object, or a static one when target is a class name. */
  public static Object call(Object target, String name, Object... args) {
    try {
      Class<?> c = target instanceof String ? type((String) target) : target.getClass();
      // Takes the first declared method with this name and this number of arguments. Parameter
      // types are not compared, and inherited methods are not searched.
      for (Method m : c.getDeclaredMethods())
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(target instanceof String ? null : target, args);
        }
      throw new NoSuchMethodException(name);
    } catch (ReflectiveOperationException e) {
      // InvocationTargetException is a ReflectiveOperationException, so an exception thrown inside
      // the game comes out wrapped here.
      throw new RuntimeException(e);
    }
  }

  public static int scene() {
    return i("GameCanvas", "scene");
  }

  static void check(boolean condition) {
    // An AssertionError, so a helper's failed step fails the test as an assert would.
    if (!condition)
      throw new AssertionError();
  }

  static Object menu() {
    return get("Sprite", "menuItems");
  }

  static int menuIndex() {
    return i("Sprite", "menuIndex");
  }

  /** Opens the title's menu with any key, or leaves it open. */
  static void openTitleMenu() {
    check(waitFor(3000, () -> scene() == 0));
    // stageSprite's animIndex 1 marks the open menu; any key opens it.
    if (i(get("GameCanvas", "stageSprite"), "animIndex") != 1)
      press('0');
    check(waitFor(1000, () -> i(get("GameCanvas", "stageSprite"), "animIndex") == 1));
    sleep(300); // the menu takes no selection in its first 4 ticks
  }

  /** Moves to the item and selects it with 5. */
  static void choose(int item) {
    // The menu is a byte[] of item ids, and menuIndex is the cursor. DOWN is pressed at most five
    // times; the check below fails if the item was never reached.
    for (int n = 0; n < 5 && ((byte[]) menu())[menuIndex()] != item; n++)
      press(DOWN);
    check(((byte[]) menu())[menuIndex()] == item);
    press('5');
  }

  /** From the start of the MIDlet or the title to play in level 1 on EASY. */
  public static void newGame() {
    // Scene 9 is the MIDlet's start, and scene 0 is the title.
    check(waitFor(10000, () -> scene() == 9 || scene() == 0));
    for (int n = 0; n < 5 && scene() != 0; n++)
      press('5');
    openTitleMenu();
    choose(0);
    sleep(300);
    choose(10);
    // Press 5 until play (scene 2) begins, at most 20 times.
    for (int n = 0; n < 20 && scene() != 2; n++)
      press('5');
    check(waitFor(2000, () -> get("Sprite", "player") != null));
  }

  public static Object player() {
    return get("Sprite", "player");
  }

  /** The live sprites of the pool of the given kinds. */
  public static java.util.List<Object> live(int... kinds) {
    java.util.List<Object> found = new java.util.ArrayList<>();
    // A sprite is added once for each time its kind appears in kinds.
    for (Object s : (Object[]) get("GameCanvas", "pool"))
      for (int kind : kinds)
        if (!(Boolean) get(s, "dead") && i(s, "kind") == kind)
          found.add(s);
    return found;
  }

  static final int[] ENEMIES = { 1, 5, 6, 14, 15 };

  /** Walks to the nearest enemy and strikes it, over and over, until done or SLOW x ms pass. */
  public static boolean fight(int ms, BooleanSupplier done) {
    return fight(ms, 40, ENEMIES, done);
  }

  /** Walks to within reach px of the nearest enemy and strikes it, until done or SLOW x ms pass. */
  public static boolean fight(int ms, int reach, int[] kinds, BooleanSupplier done) {
    long end = System.currentTimeMillis() + SLOW * ms;
    boolean[] met = { false };
    // Key presses block for 100 ms or more, so done runs on its own thread. The loop below only
    // reads met between moves.
    Thread watch = new Thread(() -> { // states can last a few frames only: look every 10 ms
      while (!met[0] && System.currentTimeMillis() < end) {
        met[0] = done.getAsBoolean();
        sleep(10);
      }
    });
    watch.start();
    while (!met[0] && System.currentTimeMillis() < end) {
      Object p = player();
      Object near = null;
      // Nearest by horizontal distance only. Sprites with no energy left are passed over, and so
      // is the player, whose kind may be listed.
      for (Object e : live(kinds))
        if (e != p && i(e, "energy") > 0 && (near == null
            || Math.abs(i(e, "posX") - i(p, "posX")) < Math.abs(i(near, "posX") - i(p, "posX"))))
          near = e;
      // With no target, in a dialogue, while paused or during the CONTINUE countdown, it walks
      // right and presses 5 instead of fighting.
      if (near == null || i("Sprite", "stageMode") != 0 || scene() != 2 || (Boolean) get("GameCanvas", "paused")
          || i("GameCanvas", "lives") < 0) { // 5 answers a dialogue line, and YES to CONTINUE
        hold(RIGHT, 200);
        press('5');
        continue;
      }
      // Positions are in 1/256 px, and >> 8 gives pixels: 12800 >> 8 = 50 px.
      int dx = (i(near, "posX") - i(p, "posX")) >> 8, dy = (i(near, "floorY") - i(p, "floorY")) >> 8;
      // The lane comes first: more than 5 px off in depth moves up or down before closing in.
      if (Math.abs(dy) > 5)
        hold(dy > 0 ? DOWN : UP, 100);
      else if (Math.abs(dx) > Math.max(reach, i(near, "kind") == 6 ? 60 : 0))
        hold(dx > 0 ? RIGHT : LEFT, 120);
      else {
        // flags[0] is true when facing left. A 40 ms tap toward the enemy turns the player to face
        // it.
        if ((dx < 0) != ((boolean[]) get(p, "flags"))[0])
          hold(dx < 0 ? LEFT : RIGHT, 40);
        press(i(near, "kind") == 6 ? '3' : '5'); // riders fly: a jump kicks them
      }
    }
    try {
      // The watcher stops once met is set or the time is up, so met[0] is final after the join.
      watch.join();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    return met[0];
  }

  /** Runs r between two frames: the game paints, and so plays, in the display's event thread. */
  public static void onGame(Runnable r) {
    boolean[] done = { false };
    // callSerially runs r on the display's event thread, between frames.
    javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
      r.run();
      done[0] = true;
    });
    // If r throws, done stays false and this fails after 9 s.
    check(waitFor(3000, () -> done[0]));
  }

  /** What a strike that takes all its energy does to s, if a strike can land on it now; run it
   * between two frames. A shieldman's shield takes a blow and its energy, and the next blow fells
   * it: it is struck at 0 too. */
  public static void strikeDown(Object s) {
    // A target at 0 energy still takes a blow of 1: -max(1, 0) = -1, while energy 30 gives -30.
    if (!(Boolean) get(s, "dead") && (Boolean) call(s, "canAffect", player()) && (i(s, "energy") > 0
        || i(s, "kind") == 14 || i(s, "kind") == 15 || i(s, "kind") == 9 && i(s, "state") == 0))
      call(s, "takeHit", -Math.max(1, i(s, "energy")), player());
  }

  /** Loads level index n afresh, as a level's start does, and waits for the player to land. */
  public static void load(int n) {
    // The level and the reload are set in one pause, so no frame runs the old scene with the new
    // level.
    onGame(() -> {
      set("GameCanvas", "level", n);
      call(get("GameCanvas", "self"), "setScene", 1);
    });
    // State 0 is the player standing on the floor after the drop in.
    check(waitFor(8000, () -> player() != null && i(player(), "state") == 0));
  }

  /** Walks right, striking down each enemy (and barrel) as it comes, until done; answers a
   * dialogue line, and CONTINUE with YES, as a player does. */
  public static boolean walkOn(int ms, BooleanSupplier done) {
    // Each round strikes, moves, then tests done, for up to SLOW x ms in all.
    return waitFor(ms, () -> {
      onGame(() -> { // the look and the strike in one pause between frames
        for (Object e : live(1, 5, 6, 9, 14, 15)) // not those who wait for or speak a dialogue
          if (e != player() && !(i(e, "kind") == 15 && (Boolean) get("Sprite", "bonusActive"))
              && !(i(e, "kind") == 14 && i(e, "state") == 15) && i("Sprite", "stageMode") == 0)
            strikeDown(e);
      });
      // Here 5 answers a dialogue line or takes YES at CONTINUE.
      if (i("Sprite", "stageMode") != 0 || i("GameCanvas", "lives") < 0)
        press('5');
      else
        hold(RIGHT, 200);
      return done.getAsBoolean();
    });
  }
}
