import java.util.ArrayList;
import java.util.List;

/** The player's ways through the game, shared by the tests. */
public class Game {

  static final String SCREEN = "GameScreen.instance";
  static final String SESSION = SCREEN + ".gameSession";
  static final String HERO = SESSION + ".hero";
  static final String PARTNER = SESSION + ".companion";
  static final int[] CHEAT = {'7', '4', '6', '7', '6', '3'};

  /** Starts the game and presses a key on the splash. */
  static Phone toMainMenu() throws Exception {
    return toMainMenu(Phone.start());
  }

  static Phone toMainMenu(Phone phone) throws Exception {
    Phone.waitFor("the splash", () -> phone.integer(SCREEN + ".screenState") == 2, 20);
    Phone.sleep(300);
    phone.press('5');
    Phone.waitFor("the main menu", () -> phone.integer(SCREEN + ".screenState") == 3, 10);
    phone.idle();
    return phone;
  }

  /** 开始游戏 from the main menu, up to the select screen. */
  static void newGame(Phone phone) throws Exception {
    phone.press('5');
    Phone.waitFor("the select screen", () -> phone.integer(SCREEN + ".screenState") == 4 && state(phone) == 8, 10);
    Phone.sleep(300);
  }

  /** Picks the first two characters, confirms, and waits for play. */
  static void pickAndPlay(Phone phone) throws Exception {
    phone.press('5', '5', '5');
    untilPlay(phone);
  }

  static Phone play() throws Exception {
    Phone phone = toMainMenu();
    newGame(phone);
    pickAndPlay(phone);
    return phone;
  }

  /** On the About page, types the code that turns on the debug level select, then goes back. */
  static void debugOn(Phone phone) throws Exception {
    phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
    phone.select('5');
    phone.press(CHEAT);
    phone.select(Phone.RIGHT_SOFT);
    phone.press(Phone.UP, Phone.UP, Phone.UP);
  }

  /** Starts a game at level index level through the debug level select. */
  static Phone playLevel(int level) throws Exception {
    Phone phone = toMainMenu();
    debugOn(phone);
    newGame(phone);
    for (int i = 0; i < level; i++) phone.press('1');
    pickAndPlay(phone);
    return phone;
  }

  /** Opens 游戏介绍 from the pause menu and types the code that turns on the cheat keys there. */
  static void cheatsOn(Phone phone) throws Exception {
    phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("the pause menu", () -> phone.integer(SCREEN + ".screenState") == 3, 5);
    phone.idle();
    phone.select('5');
    phone.select('5');
    phone.press(CHEAT);
  }

  /** From a page opened from the pause menu, back to play. */
  static void resume(Phone phone) throws Exception {
    phone.select(Phone.RIGHT_SOFT);
    phone.select(Phone.RIGHT_SOFT);
    phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("play", () -> phone.integer(SCREEN + ".screenState") == 4, 5);
  }

  /** Waits for a session state, then lets its entry work settle before keys come. */
  static void reach(Phone phone, String what, int state) throws Exception {
    Phone.waitFor(what, () -> state(phone) == state, 20);
    Phone.sleep(300);
  }

  static int state(Phone phone) throws Exception {
    return phone.integer(SESSION + ".state");
  }

  /** Waits for play, with the hero back from its reappear effect and taking keys. */
  static void untilPlay(Phone phone) throws Exception {
    Phone.waitFor("play", () -> state(phone) == 5 && phone.integer(HERO + ".state") == 0, 30);
  }

  /**
   * Walks the hero from the start down, then right along the row of the gold, heal and weapon into
   * the level's exit; after a lost life it starts over from the start.
   */
  static void walkToExit(Phone phone) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    untilPlay(phone);
    while (state(phone) == 5 || state(phone) == 13 || state(phone) == 14 || state(phone) == 3 || state(phone) == 4) {
      if (System.currentTimeMillis() > end) throw new AssertionError("the exit was not reached");
      if (state(phone) != 5 || phone.integer(HERO + ".state") > 2) {
        Phone.sleep(100);
        continue;
      }
      phone.hold(phone.integer(HERO + ".centerY") < 155 ? '8' : '6', 200);
    }
  }

  /** Walks to the exit and waits for the results. */
  static void clearLevel(Phone phone) throws Exception {
    walkToExit(phone);
    Phone.waitFor("the results", () -> state(phone) == 7, 10);
    Phone.sleep(300);
  }

  /** Holds a key down for a while; returns the distinct values the field at path took meanwhile. */
  static List<Object> walk(Phone phone, int key, int millis, String path) throws Exception {
    long end = System.currentTimeMillis() + millis;
    phone.keyDown(key);
    try {
      return watch(phone, path, () -> System.currentTimeMillis() > end, millis / 1000 + 5);
    } finally {
      phone.keyUp(key);
      Phone.sleep(100);
    }
  }

  /** The distinct values a field takes, sampled often, until the condition holds. */
  static List<Object> watch(Phone phone, String path, java.util.concurrent.Callable<Boolean> until, int seconds) throws Exception {
    List<Object> seen = new ArrayList<>();
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!until.call()) {
      Object value = phone.get(path);
      if (seen.isEmpty() || !String.valueOf(seen.get(seen.size() - 1)).equals(String.valueOf(value))) seen.add(value);
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out watching " + path + ": " + seen);
      Thread.sleep(2);
    }
    return seen;
  }
}
