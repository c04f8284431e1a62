import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * The game as a phone runs it: MicroEmulator's headless host loads the MIDlet class Main in its
 * own MIDlet class loader (fresh game classes on every start), with an in-memory record store that
 * outlives a restart. Keys go in through the host's display, which hands them to the game's own
 * keyPressed / keyReleased, and each repaint the game asks for is painted into the host's display image.
 * Game fields are read by path, e.g. "GameScreen.instance.screenState".
 */
public class Phone {

  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  public static final int POUND = '#';

  MIDlet midlet;

  private static boolean hostRunning;

  /** A first start, with an empty record store. The host is started once a JVM. */
  public static Phone start() throws Exception {
    MIDlet previous = MIDletBridge.getCurrentMIDlet();
    if (!hostRunning) {
      Headless.main(new String[] {"--rms", "memory", "Main"});
      hostRunning = true;
    } else {
      MIDletBridge.getRecordStoreManager().deleteStores();
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    return new Phone(previous);
  }

  private Phone(MIDlet previous) throws Exception {
    waitFor("the MIDlet to start", () -> {
      midlet = MIDletBridge.getCurrentMIDlet();
      return midlet != null && midlet != previous && midlet.getClass().getName().equals("Main") && get("GameScreen.instance") != null;
    }, 20);
  }

  MIDletAccess access() {
    return MIDletBridge.getMIDletAccess(midlet);
  }

  /** Closes the game the way the host does and starts it again, in a new class loader, over the same record store. */
  public Phone restart() throws Exception {
    stop();
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    return new Phone(midlet);
  }

  /** Stops the game unless it has already ended. */
  public static void stopIfRunning(Phone phone) throws Exception {
    if (phone != null && MIDletBridge.getCurrentMIDlet() == phone.midlet) phone.stop();
  }

  public void stop() throws Exception {
    access().destroyApp(true);
    waitFor("the game loop to end", () -> !is("GameScreen.instance.loopRunning"), 10);
    // the loop's thread then stops the players and notifies the host; a start before that ends
    // would be taken over by the host's launcher
    long end = System.currentTimeMillis() + 20000;
    while ((MIDletBridge.getCurrentMIDlet() == midlet || gameThreadAlive()) && System.currentTimeMillis() < end) sleep(50);
    sleep(200);
  }

  /** The game loop runs in a thread the host made for the MIDlet. */
  static boolean gameThreadAlive() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.isAlive() && thread.getName().matches("MIDletThread-\\d+")) return true;
    }
    return false;
  }

  /** Presses and releases each key in turn, letting the game take each one before the next. */
  public void press(int... keys) throws Exception {
    for (int key : keys) {
      int tick = integer("GameScreen.frameCounter");
      keyDown(key);
      sleep(20);
      long end = System.currentTimeMillis() + 600;
      while (integer("GameScreen.keyFlags") != 0 && integer("GameScreen.frameCounter") < tick + 2 && System.currentTimeMillis() < end) sleep(5);
      keyUp(key);
      sleep(120);
    }
  }

  /** Presses the key once and waits for the game to have acted on it (the menus fade first). */
  public void select(int key) throws Exception {
    press(key);
    idle();
  }

  public void hold(int key, int millis) {
    keyDown(key);
    sleep(millis);
    keyUp(key);
    sleep(100);
  }

  public void keyDown(int key) {
    access().getDisplayAccess().keyPressed(key);
  }

  public void keyUp(int key) {
    access().getDisplayAccess().keyReleased(key);
  }

  /** Waits until the menu's fade has ended. */
  public void idle() {
    waitFor("the menu fade to end", () -> !is("GameScreen.instance.transitioning"), 10);
    sleep(200);
  }

  public Object get(String path) throws Exception {
    String[] parts = path.split("\\.");
    Object value = null;
    Class<?> type = midlet.getClass().getClassLoader().loadClass(parts[0]);
    for (int i = 1; i < parts.length; i++) {
      String part = parts[i];
      int index = -1;
      if (part.endsWith("]")) {
        index = Integer.parseInt(part.substring(part.indexOf('[') + 1, part.length() - 1));
        part = part.substring(0, part.indexOf('['));
      }
      if (part.equals("length")) {
        value = Array.getLength(value);
        continue;
      }
      Field field = field(value == null ? type : value.getClass(), part);
      value = field.get(value);
      if (index >= 0) value = Array.get(value, index);
      if (value == null && i < parts.length - 1) return null;
    }
    return value;
  }

  /** Sets a game field, for a state that play would take long to reach. */
  public void set(String path, Object value) throws Exception {
    int dot = path.lastIndexOf('.');
    Object target = get(path.substring(0, dot));
    field(target.getClass(), path.substring(dot + 1)).set(target, value);
  }

  public int integer(String path) throws Exception {
    return ((Number) get(path)).intValue();
  }

  public boolean is(String path) {
    try {
      return Boolean.TRUE.equals(get(path));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  public String text(String path) throws Exception {
    Object value = get(path);
    if (value instanceof Object[]) return String.join("\n", (String[]) value);
    return String.valueOf(value);
  }

  /** Calls a method of the game on the object at path, e.g. call("GameScreen.instance", "hideNotify"). */
  public Object call(String path, String name, Object... args) throws Exception {
    return invoke(get(path), name, args);
  }

  public static Object invoke(Object target, String name, Object... args) throws Exception {
    for (Method method : target.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        return method.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Field field(Class<?> type, String name) throws NoSuchFieldException {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** The colour of a screen pixel as the host's display last painted it. */
  public int pixel(int x, int y) throws Exception {
    Field context = Common.class.getDeclaredField("emulatorContext");
    context.setAccessible(true);
    MutableImage image = ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().getDisplayImage();
    return ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(x, y) & 0xffffff;
  }

  public static void waitFor(String what, Callable<Boolean> condition, int seconds) {
    long end = System.currentTimeMillis() + seconds * 1000L;
    Exception last = null;
    while (System.currentTimeMillis() < end) {
      try {
        if (Boolean.TRUE.equals(condition.call())) return;
      } catch (Exception e) {
        last = e;
      }
      sleep(40);
    }
    fail("timed out waiting for " + what + (last == null ? "" : ": " + last));
  }

  public static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
