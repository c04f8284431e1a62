/*
 * Checks the opening sequence, the main menu's cursor and the pages the menu opens, by reading
 * GameScreen fields and screen pixels through Phone. Every test but the first enters through
 * Game.toMainMenu. select is used wherever a key opens or leaves a page, so the menu fade ends
 * before the next read; press is enough for moving the cursor. MAIN_MENU is also the expected list
 * when EndTest and PlayTest come back to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The opening, the main menu and the pages it leads to (J1, J2, J16, J18, J19, J20). */
public class MenuTest {

  /**
   * Index 1 is the sound entry, whose label follows the setting; a fresh start has sound on.
   */
  static final String[] MAIN_MENU = {"开始游戏", "声音: 开", "游戏帮助", "关于", "退出游戏"};

  Phone phone;

  @After
  public void close() throws Exception {
    Phone.stopIfRunning(phone);
  }

  @Test
  public void openingImagesInTurnThenSplashThenMenu() throws Exception {
    phone = Phone.start();
    List<Integer> seen = new ArrayList<>();
    // Samples the middle pixel every 40 ms while waiting for the splash, and records each change
    // of colour so the order of the opening images can be checked afterwards.
    Phone.waitFor("the splash", () -> {
      int colour = phone.pixel(88, 104);
      if (seen.isEmpty() || seen.get(seen.size() - 1) != colour) seen.add(colour);
      return phone.integer("GameScreen.instance.screenState") == 2;
    }, 20);
    // brand0.png, glu.png, bitmap.png, each filling the screen in its own colour
    int brand = seen.indexOf(0x1e1e1e), glue = seen.indexOf(0x461414), bitmap = seen.indexOf(0x144614);
    // indexOf gives -1 for a colour never seen; brand >= 0 with the strict order proves all three
    // appeared, since glue > brand and bitmap > glue.
    assertTrue(seen.toString(), brand >= 0 && brand < glue && glue < bitmap);
    Phone.waitFor("the splash image", () -> phone.pixel(88, 104) == 0x141446, 5);
    Phone.sleep(300);
    phone.press('5');
    Phone.waitFor("the main menu", () -> phone.integer("GameScreen.instance.screenState") == 3, 10);
    assertArrayEquals(MAIN_MENU, (Object[]) phone.get("GameScreen.instance.currentItems"));
  }

  @Test
  public void upAndDownMoveTheSelection() throws Exception {
    phone = Game.toMainMenu();
    assertEquals(0, phone.integer("GameScreen.instance.selectedIndex"));
    // Both the DOWN key code and '8' move down: 0, 1, 2, 3.
    phone.press(Phone.DOWN, '8', Phone.DOWN);
    assertEquals(3, phone.integer("GameScreen.instance.selectedIndex"));
    phone.press('2');
    assertEquals(2, phone.integer("GameScreen.instance.selectedIndex"));
    // Three UPs from index 2 end on 0, not 4, so the selection stops at the top instead of
    // wrapping.
    phone.press(Phone.UP, Phone.UP, Phone.UP);
    assertEquals(0, phone.integer("GameScreen.instance.selectedIndex"));
  }

  @Test
  public void soundEntryFlipsItsLabelAndTheSetting() throws Exception {
    phone = Game.toMainMenu();
    phone.press(Phone.DOWN);
    phone.select('5');
    assertEquals("声音: 关", phone.text("GameScreen.instance.currentItems[1]"));
    // GameScreen2.soundEnabled is read apart from the label to show that both change.
    assertFalse(phone.is("GameScreen2.soundEnabled"));
    phone.select('5');
    assertEquals("声音: 开", phone.text("GameScreen.instance.currentItems[1]"));
    assertTrue(phone.is("GameScreen2.soundEnabled"));
  }

  @Test
  public void helpPagesAndBack() throws Exception {
    phone = Game.toMainMenu();
    phone.press(Phone.DOWN, Phone.DOWN);
    phone.select('5');
    assertArrayEquals(new String[] {"游戏介绍", "操作指南"}, (Object[]) phone.get("GameScreen.instance.currentItems"));
    phone.select('5');
    assertTrue(phone.is("GameScreen.instance.inResult"));
    assertTrue(phone.text("GameScreen.instance.aboutLines").contains("你可以选择一名拍挡"));
    phone.select(Phone.RIGHT_SOFT);
    // The right soft key leaves the text page for the help submenu, where DOWN then reaches the
    // second entry.
    assertFalse(phone.is("GameScreen.instance.inResult"));
    phone.press(Phone.DOWN);
    phone.select('5');
    assertTrue(phone.text("GameScreen.instance.aboutLines").contains("数字键2　向上移动"));
    phone.select(Phone.RIGHT_SOFT);
    // Two right soft presses: out of the text page, then out of the help submenu.
    phone.select(Phone.RIGHT_SOFT);
    assertArrayEquals(MAIN_MENU, (Object[]) phone.get("GameScreen.instance.currentItems"));
  }

  @Test
  public void aboutShowsItsImageOnBlack() throws Exception {
    phone = Game.toMainMenu();
    phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
    phone.select('5');
    assertNotNull(phone.get("GameScreen.instance.aboutImage"));
    // The image is drawn in the middle: the centre pixel takes its colour while a corner pixel
    // stays black.
    Phone.waitFor("about.png in the middle of the screen", () -> phone.pixel(88, 104) == 0x3c3c3c, 5);
    assertEquals(0, phone.pixel(3, 3));
    phone.select(Phone.RIGHT_SOFT);
    assertArrayEquals(MAIN_MENU, (Object[]) phone.get("GameScreen.instance.currentItems"));
  }

  @Test
  public void exitAsksThenEndsTheMidlet() throws Exception {
    phone = Game.toMainMenu();
    // UP at the top entry keeps the selection at 0, so four DOWNs land on the exit entry at index
    // 4.
    phone.press(Phone.UP);
    phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
    phone.select('5');
    assertArrayEquals(new String[] {"确认？"}, (Object[]) phone.get("GameScreen.instance.currentItems"));
    phone.press('5');
    // The game has ended once the host's current MIDlet is no longer this one; loopRunning then
    // shows the game loop stopped too.
    Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 10);
    assertFalse(phone.is("GameScreen.instance.loopRunning"));
  }
}
