/*
 * Drives the game to its two ends through the shared Game and Phone helpers, and checks the local
 * high-score table behind them. Each test starts its own game and writes fields such as lives and
 * rewards where play would take long. It then waits on session fields: state, resultsShown, and
 * the screen's inResult page. The @After hook stops whatever game the field phone holds, so every
 * test must assign it. The ranking helper is called only after 5 has confirmed the results.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The two ends of a game and the high-score table (J13, J14, J15). */
public class EndTest {

  static final String SESSION = Game.SESSION, HERO = Game.HERO, PARTNER = Game.PARTNER, SCREEN = Game.SCREEN;

  Phone phone;

  @After
  public void close() throws Exception {
    Phone.stopIfRunning(phone);
  }

  /** Plays until the last life is lost next to the spawner, and waits for the results. */
  static void loseTheLastLife(Phone phone) throws Exception {
    // With lives at 0 the next hit takes the last life. Holding right for 2 s walks the hero to
    // the spawner, whose enemies supply that hit. The watch then samples statusText until the
    // session reaches state 7, the results, or 60 s pass.
    phone.set(HERO + ".lives", 0);
    phone.hold('6', 2000);
    List<Object> texts = Game.watch(phone, SESSION + ".statusText", () -> Game.state(phone) == 7, 60);
    assertTrue(texts.toString(), texts.contains("游戏结束"));
    Phone.waitFor("the results table", () -> phone.is(SESSION + ".resultsShown"), 5);
    assertTrue(phone.is(SESSION + ".gameOver"));
    // Lets the results settle before the caller's next key press.
    Phone.sleep(300);
  }

  static String ranking(Phone phone) throws Exception {
    Phone.waitFor("the ranking page", () -> phone.is(SCREEN + ".inResult"), 10);
    assertEquals("本地分数", phone.text(SCREEN + ".currentLabel"));
    // Phone.text joins the lines with newlines, so each ranking entry is one line.
    return phone.text(SCREEN + ".aboutLines");
  }

  @Test
  public void gameOverShowsOverTheMapThenTheResultsThenTheMainMenuWhenNoEntryIsBeaten() throws Exception {
    phone = Game.play();
    loseTheLastLife(phone);
    // a score of 0 beats no entry of the new table
    phone.set(HERO + ".reward", 0);
    phone.set(PARTNER + ".reward", 0);
    // With a total of 0, confirming skips the ranking page and leads straight to the main menu.
    phone.press('5');
    Phone.waitFor("the main menu", () -> phone.integer(SCREEN + ".screenState") == 3, 10);
    phone.idle();
    assertArrayEquals(MenuTest.MAIN_MENU, (Object[]) phone.get(SCREEN + ".currentItems"));
  }

  @Test
  public void killingTheBossShowsTheOutroThenTheResultsThenTheRanking() throws Exception {
    phone = Game.playLevel(3);
    // a step towards the boss, then fire at it from out of its reach
    phone.hold('9', 100);
    phone.keyDown('5');
    Phone.waitFor("the boss to die", () -> phone.is(SESSION + ".clearEnemies"), 60);
    phone.keyUp('5');
    Phone.waitFor("the outro", () -> phone.get(SESSION + ".outroLines") != null, 10);
    assertEquals(7, Game.state(phone));
    assertTrue(phone.is(SESSION + ".gameComplete"));
    assertTrue(phone.text(SESSION + ".outroLines").contains("感谢你救了我"));
    Phone.waitFor("the results after the outro", () -> !phone.is(SESSION + ".outroActive") && phone.is(SESSION + ".resultsShown"), 20);
    Phone.sleep(300);
    // The ranking entry is the sum of both rewards, printed as four digits: a total of 950 would
    // read 0950 in first place.
    int score = phone.integer(HERO + ".reward") + phone.integer(PARTNER + ".reward");
    assertTrue(score >= 800);
    phone.press('5');
    assertTrue(ranking(phone).startsWith(String.format("第 01 名: 　　%04d", score)));
    assertEquals(7, Game.state(phone));
  }

  @Test
  public void aNewScoreTakesItsPlaceAndIsKeptAfterARestart() throws Exception {
    phone = Game.play();
    loseTheLastLife(phone);
    phone.set(HERO + ".reward", 1234);
    phone.set(PARTNER + ".reward", 0);
    phone.press('5');
    assertTrue(ranking(phone).startsWith("第 01 名: 　　1234\n第 02 名: 　　0000"));
    // the save slots written when the pair was picked stay beside the table
    javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("MS_CHAOSENGINE", false);
    // Phone.start began with an empty in-memory store, so these 3 records all come from this game.
    assertEquals(3, store.getNumRecords());
    store.closeRecordStore();
    // restart keeps the in-memory record store, so the second game must still see the 1234 entry
    // written by the first.
    phone = Game.toMainMenu(phone.restart());
    Game.newGame(phone);
    Game.pickAndPlay(phone);
    loseTheLastLife(phone);
    phone.set(HERO + ".reward", 7);
    phone.set(PARTNER + ".reward", 0);
    phone.press('5');
    // 7 falls between 1234 and 0, so it takes second place and the 0 entry moves down to third.
    assertTrue(ranking(phone).startsWith("第 01 名: 　　1234\n第 02 名: 　　0007\n第 03 名: 　　0000"));
  }
}
