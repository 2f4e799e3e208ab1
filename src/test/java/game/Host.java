package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the built MIDlet in MicroEmulator, presses its keys and reads its state by reflection. */
public class Host {
  public static final int FIRE = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22;
  static ClassLoader loader;

  /** Starts the JAR once per JVM; surefire gives each test class a JVM of its own. */
  public static void start() throws Exception {
    if (loader == null) {
      Headless.main(new String[] { System.getProperty("game.jar") });
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }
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
