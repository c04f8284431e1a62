import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The sound setting, the music of each screen, and the pause after an interruption (J16, J17, J21). */
public class SoundTest {

  static final String SCREEN = Game.SCREEN, SESSION = Game.SESSION;

  Phone phone;

  @After
  public void close() throws Exception {
    Phone.stopIfRunning(phone);
  }

  /** Which track plays: the index of the started player, or -1. */
  static int track(Phone phone) throws Exception {
    Object[] players = (Object[]) phone.get("GameScreen2.players");
    for (int i = 0; i < players.length; i++) {
      if (((Player) players[i]).getState() == Player.STARTED) return i;
    }
    return -1;
  }

  static void untilTrack(Phone phone, int track) {
    Phone.waitFor("track " + track, () -> track(phone) == track, 5);
  }

  @Test
  public void soundSettingIsKeptAfterARestartAndTheScoresWithIt() throws Exception {
    phone = Game.toMainMenu();
    phone.press(Phone.DOWN);
    phone.select('5');
    assertEquals("声音: 关", phone.text(SCREEN + ".currentItems[1]"));
    assertEquals(-1, track(phone));
    phone = Game.toMainMenu(phone.restart());
    assertFalse(phone.is("GameScreen2.soundEnabled"));
    assertEquals("声音: 关", phone.text(SCREEN + ".currentItems[1]"));
    assertEquals(-1, track(phone));
    // the table written on the first run is still there
    assertEquals("AAA", phone.text(SCREEN + ".highScoreNames[9]"));
    phone.press(Phone.DOWN);
    phone.select('5');
    untilTrack(phone, 0);
    phone = Game.toMainMenu(phone.restart());
    assertEquals("声音: 开", phone.text(SCREEN + ".currentItems[1]"));
    assertEquals("AAA", phone.text(SCREEN + ".highScoreNames[9]"));
  }

  @Test
  public void eachScreenStartsItsTrackAgainAfterEveryStop() throws Exception {
    phone = Game.toMainMenu();
    untilTrack(phone, 0);
    Game.debugOn(phone);
    Game.newGame(phone);
    untilTrack(phone, 0);
    phone.press('1');
    Game.pickAndPlay(phone);
    untilTrack(phone, 1);
    // the menus loop their track, a level plays its own once
    assertEquals(-1, phone.integer("GameScreen2.players[0].iLoopCount"));
    assertEquals(1, phone.integer("GameScreen2.players[1].iLoopCount"));
    // 声音 in the pause menu stops the music and starts it again
    phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("the pause menu", () -> phone.integer(SCREEN + ".screenState") == 3, 5);
    phone.idle();
    phone.press(Phone.DOWN);
    phone.select('5');
    assertEquals("声音: 关", phone.text(SCREEN + ".currentItems[1]"));
    assertEquals(-1, track(phone));
    phone.select('5');
    untilTrack(phone, 1);
    phone.press(Phone.RIGHT_SOFT);
    Game.clearLevel(phone);
    untilTrack(phone, 0);
    // the results stop their track before the shop asks for the same one
    phone.press('5');
    Game.reach(phone, "the shop", 11);
    untilTrack(phone, 0);
  }

  @Test
  public void pausedOrHiddenTheGameWaitsForAKeyAndComesBackWithItsMusic() throws Exception {
    phone = Game.play();
    untilTrack(phone, 1);
    int x = phone.integer(Game.HERO + ".centerX");
    phone.access().pauseApp();
    Phone.waitFor("the pause page", () -> phone.is(SCREEN + ".pausedFlag"), 5);
    // 按任意键 on black instead of the map
    Phone.waitFor("the black page", () -> phone.pixel(3, 3) == 0, 5);
    assertEquals(-1, track(phone));
    Phone.sleep(300);
    phone.press(Phone.RIGHT);
    assertFalse(phone.is(SCREEN + ".pausedFlag"));
    assertEquals(5, Game.state(phone));
    assertEquals(x, phone.integer(Game.HERO + ".centerX"));
    untilTrack(phone, 1);
    Displayable canvas = phone.access().getDisplayAccess().getCurrent();
    phone.access().getDisplayAccess().setCurrent(new Form("call"));
    Phone.waitFor("the canvas hidden", () -> phone.is(SCREEN + ".hidden"), 5);
    assertEquals(-1, track(phone));
    phone.access().getDisplayAccess().setCurrent(canvas);
    Phone.waitFor("the pause page", () -> phone.is(SCREEN + ".pausedFlag"), 5);
    Phone.sleep(300);
    phone.press('5');
    assertEquals(5, Game.state(phone));
    untilTrack(phone, 1);
  }
}
