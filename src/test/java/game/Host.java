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
  static ClassLoader loader;
  static final ByteArrayOutputStream log = new ByteArrayOutputStream();

  /** Starts the JAR once per JVM; surefire gives each test class a JVM of its own. */
  public static void start() throws Exception {
    if (loader == null) {
      System.setOut(tee(System.out));
      System.setErr(tee(System.err));
      Headless.main(new String[] { "--device", "org/microemu/device/default/game.xml", System.getProperty("game.jar") });
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }
  }

  static PrintStream tee(PrintStream out) {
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
    for (String line : text.split("\n"))
      if (line.contains("Exception") && !line.startsWith("\t"))
        found.append(line).append('\n');
    return found.toString();
  }

  public static void press(int code) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    sleep(120);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    sleep(80);
  }

  public static void hold(int code, int ms) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    sleep(ms);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
  }

  public static void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Waits up to ms for the condition, checking every 20 ms. */
  public static boolean waitFor(int ms, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      if (condition.getAsBoolean())
        return true;
      sleep(20);
    }
    return condition.getAsBoolean();
  }

  public static Class<?> type(String name) {
    try {
      return Class.forName("game." + name, true, loader);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  static Field field(Class<?> c, String name) throws NoSuchFieldException {
    Field f = c.getDeclaredField(name);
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
      for (Method m : c.getDeclaredMethods())
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(target instanceof String ? null : target, args);
        }
      throw new NoSuchMethodException(name);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  public static int scene() {
    return i("GameCanvas", "scene");
  }
}
