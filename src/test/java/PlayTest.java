/*
 * Plays a game's main paths through the session's fields rather than the screen. They run from the
 * select screen, level intro, movement and pickups, through lives and the pause menu, to the exit,
 * results, shop and messages. Distant situations are reached by writing fields or calling game
 * methods through Phone's set, call and invoke. Cheats and level choice use the key codes Game
 * types on the About and help pages. Actors are found by walking the game's list from the static
 * Actor.head along each next field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** A game from the select screen through the levels, the results, the shop and the messages (J3-J12, J22). */
public class PlayTest {

  static final String SESSION = Game.SESSION, HERO = Game.HERO, PARTNER = Game.PARTNER;

  Phone phone;

  @After
  public void close() throws Exception {
    Phone.stopIfRunning(phone);
  }

  @Test
  public void twoPicksPayFromThePoolRightSoftUndoesAThirdFiveConfirms() throws Exception {
    phone = Game.toMainMenu();
    Game.newGame(phone);
    // The select screen opens with 4 characters and a pool of 6000 gold from which each pick is
    // paid.
    assertEquals(4, phone.integer(SESSION + ".characterCount"));
    assertEquals(6000, phone.integer(SESSION + ".goldPool"));
    phone.press(Phone.RIGHT, Phone.DOWN);
    assertEquals(2, phone.integer(SESSION + ".menuSelection"));
    phone.press(Phone.LEFT, Phone.UP);
    assertEquals(0, phone.integer(SESSION + ".menuSelection"));
    phone.press('5');
    assertEquals(0, phone.integer(SESSION + ".firstCharacter"));
    // The first pick costs 2750 and the second 3000, leaving 250; the right soft key undoes only
    // the second pick and refunds its 3000.
    assertEquals(6000 - 2750, phone.integer(SESSION + ".goldPool"));
    phone.press('5');
    assertEquals(1, phone.integer(SESSION + ".secondCharacter"));
    assertEquals(6000 - 2750 - 3000, phone.integer(SESSION + ".goldPool"));
    phone.press(Phone.RIGHT_SOFT);
    assertEquals(-1, phone.integer(SESSION + ".secondCharacter"));
    assertEquals(6000 - 2750, phone.integer(SESSION + ".goldPool"));
    phone.press(Phone.DOWN, '5');
    assertEquals(2, phone.integer(SESSION + ".secondCharacter"));
    phone.press('5');
    Phone.waitFor("the level", () -> Game.state(phone) != 8, 10);
    // Picks 0 and 2 appear as the hero's type 500 and the partner's type 502.
    assertEquals(500, phone.integer(HERO + ".type"));
    assertEquals(502, phone.integer(PARTNER + ".type"));
    // what is left of the pool is shared: 6000 - 2750 - 3000 = 250
    assertEquals(125, phone.integer(HERO + ".gold"));
    assertEquals(125, phone.integer(PARTNER + ".gold"));
  }

  @Test
  public void levelOpensWithLoadingThenItsNumberThenReady() throws Exception {
    phone = Game.toMainMenu();
    Game.newGame(phone);
    // Two picks, then the confirming 5 is held rather than pressed, so watch is already sampling
    // statusText when the first intro text appears.
    phone.press('5', '5');
    phone.keyDown('5');
    List<Object> texts = Game.watch(phone, SESSION + ".statusText", () -> Game.state(phone) == 5, 30);
    phone.keyUp('5');
    assertTrue(texts.toString(), texts.containsAll(Arrays.asList("载入中", "第 1 关", "准备")));
    // indexOf finds first occurrences, so the three texts must first appear in this order.
    assertTrue(texts.toString(), texts.indexOf("载入中") < texts.indexOf("第 1 关") && texts.indexOf("第 1 关") < texts.indexOf("准备"));
  }

  @Test
  public void heroMovesAndShootsAndPoundFiresThePartnersSpecial() throws Exception {
    phone = Game.play();
    int x = phone.integer(HERO + ".centerX");
    phone.hold('6', 600);
    assertTrue(phone.integer(HERO + ".centerX") > x + 10);
    int y = phone.integer(HERO + ".centerY");
    phone.hold(Phone.DOWN, 600);
    assertTrue(phone.integer(HERO + ".centerY") > y + 10);
    phone.press('5');
    // press waits for the game to read the key before releasing it, so one press counts as exactly
    // one attack.
    assertEquals(1, phone.integer(HERO + ".attackCount"));
    phone.press(Phone.POUND);
    assertEquals(2, phone.integer(PARTNER + ".ammoCount"));
    assertTrue(phone.is(SESSION + ".quakeActive"));
    // Actor.enemyCount is static, so Phone.get reads it from the class with no instance.
    Phone.waitFor("an enemy from the spawner", () -> phone.integer("Actor.enemyCount") > 0, 10);
  }

  @Test
  public void goldHealAndWeaponPickupsChangeTheHud() throws Exception {
    phone = Game.play();
    // With hp lowered to 10, the heal has room to show as a rise.
    phone.set(HERO + ".hp", 10);
    // '8' walks down to the row of pickups; walking right then crosses the gold, heal and weapon
    // while hp is sampled.
    Game.walk(phone, '8', 2400, HERO + ".hp");
    List<Object> hp = Game.walk(phone, '6', 2400, HERO + ".hp");
    // the heal (5) shows on the health bar, the three pickups on the score, the weapon on the shots
    assertTrue(hp.toString(), rises(hp));
    assertEquals(150, phone.integer(HERO + ".reward"));
    assertEquals(1, phone.integer(HERO + ".weaponLevel"));
    assertEquals(2, phone.integer(HERO + ".shotCount"));
    // the gold (10) goes to the level's pool, shared out at the results
    assertEquals(10, phone.integer(SESSION + ".goldPool"));
  }

  @Test
  public void heroLosesALifeAndThePairReappearsAtTheStart() throws Exception {
    phone = Game.play();
    // next to the spawner the enemies soon take the hero's hp
    phone.hold('6', 2000);
    // The counter reads 1 after this first loss; EndTest sets it to 0 so the next loss is the
    // last.
    Phone.waitFor("a life lost", () -> phone.integer(HERO + ".lives") == 1, 60);
    // hit: the explosion plays while the hero waits to come back
    assertEquals(11, phone.integer(HERO + ".state"));
    assertTrue(phone.is(HERO + ".dead"));
    // Waits for play with the hero back in state 0, collecting statusText so the ready text shown
    // in between is seen.
    List<Object> texts = Game.watch(phone, SESSION + ".statusText", () -> Game.state(phone) == 5 && phone.integer(HERO + ".state") == 0, 20);
    assertTrue(texts.toString(), texts.contains("准备"));
    assertEquals(60, phone.integer(HERO + ".centerX"));
    assertEquals(60, phone.integer(HERO + ".centerY"));
    assertTrue(phone.is(PARTNER + ".visible"));
    assertFalse(phone.is(PARTNER + ".companionWaiting"));
  }

  @Test
  public void anEnemyThatRunsIntoTheHeroTakesItsLastHpAndALife() throws Exception {
    phone = Game.play();
    Phone.waitFor("an enemy from the spawner", () -> phone.integer("Actor.enemyCount") > 0, 10);
    // The enemy and the pair are placed while the game is in the pause menu; the right soft key
    // then resumes play for the hit.
    phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("the pause menu", () -> phone.integer(Game.SCREEN + ".screenState") == 3, 5);
    Object enemy = null;
    for (Object actor = phone.get("Actor.head"); actor != null; actor = next(actor)) {
      // Keeps the last actor of type 0 in the list; the wait above ensured there is at least one.
      if (((Number) field(actor, "type")).intValue() == 0) enemy = actor;
    }
    // the enemy steps left into the hero, who has 5 hp left, with the partner out of the way
    int x = phone.integer(HERO + ".centerX"), y = phone.integer(HERO + ".centerY");
    // The partner goes 30 to the left and the enemy 4 to the right of the hero's centre; dir is a
    // public field, set with getField.
    phone.call(PARTNER, "placeAt", x - 30, y, false, 0);
    Phone.invoke(enemy, "placeAt", x + 4, y, false, 0);
    Phone.invoke(enemy, "setState", 1);
    enemy.getClass().getField("dir").set(enemy, 6);
    phone.set(HERO + ".hp", 5);
    phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("the hit", () -> phone.integer(HERO + ".hp") <= 0, 5);
    // Both the lost life and hit state 11 must follow the drop in hp within 1 s.
    Phone.waitFor("the hero's hit state", () -> phone.integer(HERO + ".lives") == 1 && phone.integer(HERO + ".state") == 11, 1);
  }

  @Test
  public void pauseMenuResumesAndLeavesForTheMainMenu() throws Exception {
    phone = Game.play();
    phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("the pause menu", () -> phone.integer(Game.SCREEN + ".screenState") == 3, 5);
    phone.idle();
    // In play the pause menu lists help, sound and the main menu instead of the main menu's own
    // entries.
    assertArrayEquals(new String[] {"游戏帮助", "声音: 开", "主菜单"}, (Object[]) phone.get(Game.SCREEN + ".currentItems"));
    phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("play again", () -> phone.integer(Game.SCREEN + ".screenState") == 4, 5);
    assertEquals(5, Game.state(phone));
    Phone.sleep(300);
    phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("the pause menu", () -> phone.integer(Game.SCREEN + ".screenState") == 3, 5);
    phone.idle();
    phone.press(Phone.DOWN, Phone.DOWN);
    phone.select('5');
    assertArrayEquals(new String[] {"确认？"}, (Object[]) phone.get(Game.SCREEN + ".currentItems"));
    phone.select('5');
    // Leaving drops the session, so its field on the screen reads null.
    assertNull(phone.get(SESSION));
    assertArrayEquals(MenuTest.MAIN_MENU, (Object[]) phone.get(Game.SCREEN + ".currentItems"));
  }

  @Test
  public void exitEndsTheLevelOnceThePartnerHasLeftAndTheResultsShareTheGold() throws Exception {
    phone = Game.play();
    // an odd pool: the spare unit goes to the hero
    phone.set(SESSION + ".goldPool", 7);
    Game.walkToExit(phone);
    // the hero has vanished; the results wait until the partner has vanished too or is out
    assertEquals(9, Game.state(phone));
    Game.watch(phone, PARTNER + ".state", () -> Game.state(phone) == 7, 10);
    // Sampling stops once the results appear, so this checks the state the partner ended in.
    assertTrue(phone.integer(PARTNER + ".state") == 99 || phone.is(PARTNER + ".companionWaiting"));
    Phone.waitFor("the results table", () -> phone.is(SESSION + ".resultsShown"), 5);
    assertFalse(phone.is(SESSION + ".gameOver"));
    // 150 comes from the three pickups along the row.
    assertEquals(150, phone.integer(HERO + ".reward"));
    // The walk picks up the 10 gold, so the pool is 7 + 10 = 17. The hero takes 9 and the partner
    // 8, on top of the 125 each got from the select screen.
    assertEquals(125 + 9, phone.integer(HERO + ".gold"));
    assertEquals(125 + 8, phone.integer(PARTNER + ".gold"));
  }

  @Test
  public void confirmingTheResultsLoadsTheNextLevelAndSavesIt() throws Exception {
    phone = Game.play();
    Game.clearLevel(phone);
    phone.press('5');
    List<Object> texts = Game.watch(phone, SESSION + ".statusText", () -> Game.state(phone) == 5, 20);
    assertTrue(texts.toString(), texts.contains("第 2 关"));
    // Level index 1 is the second level, matching the intro text.
    assertEquals(1, phone.integer(SESSION + ".level"));
    javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("MS_CHAOSENGINE", false);
    // Record 3 holds the save slot: a long, checked only to be above 0, then the level index 1 and
    // the hero's type 500.
    java.io.DataInputStream slots = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(3)));
    assertTrue(slots.readLong() > 0);
    assertEquals(1, slots.readInt());
    assertEquals(500, slots.readInt());
    store.closeRecordStore();
  }

  @Test
  public void clearingTheThirdLevelRaisesTheStats() throws Exception {
    // Starts at index 2, the third level, through the debug level select.
    phone = Game.playLevel(2);
    assertEquals(30, phone.integer(HERO + ".maxHp"));
    Game.clearLevel(phone);
    phone.press('5');
    // After the third level's results the session goes to message state 12, not straight to the
    // next level.
    Game.reach(phone, "the message", 12);
    assertEquals("升级,你变强了", phone.text(SESSION + ".messageLines"));
    assertEquals(1, phone.integer(HERO + ".variant"));
    // The raise shows as variant 1, and maxHp goes from 30 to 40 for both characters.
    assertEquals(40, phone.integer(HERO + ".maxHp"));
    assertEquals(40, phone.integer(PARTNER + ".maxHp"));
    phone.press('5');
    Game.reach(phone, "the fourth level", 1);
    // State 1 is what Game.reach calls the next level; index 3 is the fourth level.
    assertEquals(3, phone.integer(SESSION + ".level"));
  }

  @Test
  public void partnerOutOfLivesIsRevivedFor400GoldPartnerPayingFirst() throws Exception {
    phone = Game.play();
    Game.cheatsOn(phone);
    // 7 also starts the code again, so every other 7 adds 200; 1 adds lives for the way alone
    phone.press('7', '7', '7', '7', '1', '1', '1');
    // 525 = 125 + 2 x 200, from the two pairs of 7s.
    assertEquals(525, phone.integer(HERO + ".gold"));
    Game.resume(phone);
    // the partner's last life goes
    phone.set(PARTNER + ".lives", 0);
    phone.call(PARTNER, "setState", 3);
    // setState(3) takes the life: lives fall from 0 to -1.
    assertEquals(-1, phone.integer(PARTNER + ".lives"));
    Game.clearLevel(phone);
    // Read after the results have shared the pool, as the baseline for the 400 payment.
    int partnerGold = phone.integer(PARTNER + ".gold"), heroGold = phone.integer(HERO + ".gold");
    phone.press('5');
    Game.reach(phone, "the revive offer", 12);
    assertTrue(phone.text(SESSION + ".messageLines").contains("需要400元来复活他"));
    phone.press('5');
    Phone.waitFor("the partner back", () -> phone.integer(PARTNER + ".lives") == 0, 5);
    assertTrue(phone.text(SESSION + ".messageLines").contains("复活了"));
    assertEquals(0, phone.integer(PARTNER + ".gold"));
    // The partner pays all it has and the hero pays the rest. With 133 and 700, the partner ends
    // at 0 and the hero at 700 - (400 - 133) = 433.
    assertEquals(heroGold - (400 - partnerGold), phone.integer(HERO + ".gold"));
    phone.press('5');
    Game.reach(phone, "the next level", 1);
    assertFalse(phone.is(PARTNER + ".companionWaiting"));
  }

  @Test
  public void shopSellsWhatIsPaidForRedOnWhatIsNotHeroThenPartner() throws Exception {
    phone = Game.playLevel(1);
    Game.cheatsOn(phone);
    // One pair of 7s adds 200 gold, so with the start's 125 and the level's share the hero holds
    // at least 325, the price bought below.
    phone.press('7', '7');
    Game.resume(phone);
    Game.clearLevel(phone);
    phone.press('5');
    Game.reach(phone, "the shop", 11);
    assertEquals(phone.get(HERO), phone.get(SESSION + ".shopActor"));
    int gold = phone.integer(HERO + ".gold");
    assertTrue(gold >= 325 && gold < 650);
    phone.press(Phone.UP, Phone.UP);
    assertEquals(1, phone.integer(SESSION + ".menuSelection"));
    phone.press('5');
    // Index 1 is the item costing 325 that brings ammoCount to 4.
    assertEquals(4, phone.integer(HERO + ".ammoCount"));
    assertEquals(gold - 325, phone.integer(HERO + ".gold"));
    // what is left cannot pay for it again: the cursor turns red and 5 buys nothing
    assertFalse(phone.is(SESSION + ".canAfford"));
    phone.press('5');
    assertEquals(4, phone.integer(HERO + ".ammoCount"));
    // Two DOWNs and 5 end the hero's turn and hand the shop to the partner; three more DOWNs and 5
    // leave the shop.
    phone.press(Phone.DOWN, Phone.DOWN, '5');
    assertEquals(phone.get(PARTNER), phone.get(SESSION + ".shopActor"));
    phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, '5');
    Game.reach(phone, "the next level", 1);
    assertEquals(2, phone.integer(SESSION + ".level"));
  }

  @Test
  public void debugSelectPicksTheLevelAndCheatKeysAddLivesAndGold() throws Exception {
    phone = Game.toMainMenu();
    Game.debugOn(phone);
    assertTrue(phone.is("BattleScene.debugMode"));
    Game.newGame(phone);
    // With debug on, the select screen's '1' and '7' keys change the start level, here ending on
    // index 1.
    phone.press('1', '1', '7');
    assertEquals(1, phone.integer(SESSION + ".level"));
    Game.pickAndPlay(phone);
    Game.cheatsOn(phone);
    phone.press('1', '7', '7', '3', '9');
    // '1' gives each character a life (2 + 1 = 3), and the pair of 7s gives each 200 gold (125 +
    // 200 = 325); 3 and 9 change neither value.
    assertEquals(3, phone.integer(HERO + ".lives"));
    assertEquals(325, phone.integer(HERO + ".gold"));
    assertEquals(3, phone.integer(PARTNER + ".lives"));
    assertEquals(325, phone.integer(PARTNER + ".gold"));
  }

  @Test
  public void teammatesPassEachOtherAndPickupsOnTheirLayerOnly() throws Exception {
    phone = Game.play();
    phone.press(Phone.LEFT_SOFT);
    Phone.waitFor("the pause menu", () -> phone.integer(Game.SCREEN + ".screenState") == 3, 5);
    int x = phone.integer(HERO + ".centerX"), y = phone.integer(HERO + ".centerY");
    phone.call(PARTNER, "placeAt", x, y, false, 0);
    // With the partner on the hero's own spot, findNeighbour still returns null, so teammates do
    // not block each other.
    assertNull(phone.call(HERO, "findNeighbour"));
    Object gold = null;
    for (Object actor = phone.get("Actor.head"); actor != null; actor = next(actor)) {
      if (((Number) field(actor, "type")).intValue() == 65) gold = actor;
    }
    Phone.invoke(gold, "placeAt", x, y, false, 0);
    // Gold, type 65, placed on the same spot is found when placeAt's last argument is 0 but not
    // when it is 1: findNeighbour matches only actors on the hero's layer.
    assertEquals(gold, phone.call(HERO, "findNeighbour"));
    Phone.invoke(gold, "placeAt", x, y, false, 1);
    assertNull(phone.call(HERO, "findNeighbour"));
  }

  static Object next(Object actor) throws Exception {
    // next and field use getField, so they reach only public fields, unlike Phone.get.
    return field(actor, "next");
  }

  static Object field(Object actor, String name) throws Exception {
    return actor.getClass().getField(name).get(actor);
  }

  /**
   * True when any sample is above the one before, such as [10, 15] from the heal. A series that
   * only falls or stays flat gives false, and so does one with fewer than two values. Values must
   * be Integers.
   */
  static boolean rises(List<Object> values) {
    for (int i = 1; i < values.size(); i++) {
      if ((Integer) values.get(i) > (Integer) values.get(i - 1)) return true;
    }
    return false;
  }
}
