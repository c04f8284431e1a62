/*
 * Plays two MIDI players loaded from resources, tracks which one is sounding, and turns device key
 * codes into bit flags for the game. loadPlayers must run before any play or stop call, since
 * those index the static players array directly. playSound, stopSound, stopAll and stopAllPlayers
 * share currentSound and prevSound: prevSound blocks restarting the sound already playing, while
 * currentSound with currentLoop lets replaySound start the last sound again. The key table is
 * chosen from the platform name read in the constructor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameScreen2 extends Canvas {
  
  public static final String[] soundNames = { "2", "8", "4", "6", "1", "3", "5" };  
  /**
   * Set by the constructor when the platform property contains "3650"; keyToAction then defers to
   * mapKeyCode.
   */
  private static boolean is3650 = false;
  // 外部声音资源文件名称
  public static final String[] themeFiles = {
    "theme0.ott", "shop.ott", "bgw1.ott", "bgw2.ott", "bgw3.ott", "baron.ott",
  };
  public static final int[] characterOrder = null;
  // 声音是否载入成功
  public static boolean loaded[] = new boolean [2];
  // 播放器
  public static Player[] players;
  // 当前播放地声音
  public static int currentSound = -1;
  // 是否循环
  public static boolean currentLoop = false;
  // 是否允许播放
  public static boolean soundEnabled = true;
  // 是否允许震动
  public static boolean vibrationEnabled = false;
  /**
   * Written before the enabled and loaded checks in playSound, so it changes even when nothing
   * plays.
   */
  static byte curSound = -1;
  /**
   * Index of the sound playSound last started, or -1 after a stop call.
   */
  static byte prevSound = -1;
  
  
  /**
   * Index 0 switches sound and 1 switches vibration. Other indices change nothing.
   */
  public void setOption(int index, boolean value) {
    switch (index) {
    case 0:
      soundEnabled = value;
      break;      
    case 1:
      vibrationEnabled = value;
      break;
    }
  }
  
  
  public void setPaused(boolean paused) {
  }

  
  public GameScreen2() {
    try {
      setFullScreenMode(true);
      String platform = System.getProperty("microedition.platform");
      // A missing property becomes an empty string so indexOf can run.
      if (platform == null) platform = "";
      if (platform.indexOf("3650") != -1) is3650 = true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Ielādē resursus
   */
  public void loadPlayers() {
    // A second call returns here, keeping the players already prefetched.
    if (players != null) return;
    players = new Player[2];
    for (int i = 0; i < 2; i++) {
    	try {
	      // Loads "/0.mid" and "/1.mid" and takes each through realize and prefetch; if any step
	      // throws, loaded[i] stays false and playSound skips that index.
	      players[i] = Manager.createPlayer(
	      getClass().getResourceAsStream("/" + i + ".mid"),
	      "audio/midi");
	      players[i].realize();
	      players[i].prefetch();
	      this.loaded[i] = true;
    	} catch (Exception e)
    	{
    		// nothing
    	}
    }
  }  


  /**
   * Noskaidro, vai atskaņo
   */
  public static boolean isPlaying() {
    if (currentSound < 0) return false;
    return players[currentSound].getState() == Player.STARTED;
  }
      
      
  public static void setDrawColor(Graphics g, int color) {
    g.setColor(color);
  }
  
  
  public void paint(Graphics g) {
  }

  
  /**
   * Izslēgt visu atskaņošanu
   */
  public static void stopAllPlayers() {
    for (int i = 0; i < players.length; i++) {
      // Each stop has its own try, so one failing player does not skip the rest.
      try {
        players[i].stop();
      }
      catch (Throwable t) {
      }
    }
    currentSound = -1;
    prevSound = -1;
  }
  
  
  public static void stopAll() {
    // Unlike stopAllPlayers this keeps currentSound unless its player is closed, so replaySound
    // can start it again; clearing prevSound lets that replay pass the repeat check.
    if (currentSound > -1 && players[currentSound].getState() == Player.CLOSED) {
    	currentSound = -1;
    }
    prevSound = -1;
    try {
      for (int i = 0; i < players.length; i++) {
    	  
        players[i].stop();
      }
    }
    catch (Throwable t) {
    }
  }
  
  
  public static void playSound(int sound, boolean loop) {
	  
   	System.out.println("as = " + soundEnabled);	  
   	curSound = (byte) sound;	
   	
  	if (!soundEnabled) {
  		return;
  	}
  	if (sound < 0 || sound >= players.length) return;
  	System.out.println("aF[k] = " + loaded[sound]);
      
  	if (!loaded[sound]) {
  		return;
  	}
   	
   	System.out.println("cur_sound = " + curSound);
    System.out.println("pre_sound = " + prevSound);   	

   	// Asking for the sound that is already playing does nothing. It only restarts after stopSound,
   	// stopAll or stopAllPlayers clears prevSound.
   	if (curSound == prevSound) {   		
   		return;
   	}

   	// A loop count of -1 repeats without end and 1 plays once. Example: playSound(1, true) while
   	// prevSound is 0 stops player 0, starts player 1 looping and sets currentSound and prevSound
   	// to 1.
   	int loops = loop ? -1 : 1;    
      
   	System.out.println("k = " + sound);
            
  	try {  						
   		if (prevSound >= 0) 
   			stopSound(prevSound);   			
		players[sound].setLoopCount(loops);
		players[sound].start();   		
  		currentSound = sound;
  		prevSound = (byte) sound;
  		currentLoop = loop;
  	}
  	catch (Throwable t) {
  	}      
  }
  
  
  public static void stopSound(byte index) {
	  // prevSound is cleared only when stop succeeds; a MediaException leaves it unchanged.
	  if (players[index] != null) {
		  try {
			  players[index].stop();			  			
			  prevSound = -1;
		  } catch (MediaException me) {
			  
		  }
	  }
  }
  
  
  public static boolean replaySound() {
    if (currentSound == -1) return false;
    // The replay only starts if a stop call cleared prevSound; otherwise playSound returns at its
    // repeat check.
    playSound(currentSound, currentLoop);
    return true;
  }

  
  // 按键码转换为按键位掩码
  private int mapKeyCode(int keyCode) {
    // Used only on 3650 devices. The '#', '*' and '0' to '9' keys are checked before game actions.
    // Unmapped keys give 0.
    switch (keyCode) {    
    case -7:
      return 256;
    case -6:
      return 128;
    case Canvas.KEY_POUND:
      return 64;
    case Canvas.KEY_STAR:
      return 16;
    case Canvas.KEY_NUM0:
      return 32;
    case Canvas.KEY_NUM1:
      return 2;
    case Canvas.KEY_NUM2:
      return 8;
    case Canvas.KEY_NUM3:
      return 4;
    case Canvas.KEY_NUM4:
    case Canvas.KEY_NUM5:
    case Canvas.KEY_NUM6:
    case Canvas.KEY_NUM7:
      return 32;
    case Canvas.KEY_NUM8:
      return 32;
    case Canvas.KEY_NUM9:
      return 8192;
    default:
      break;
    }
    switch (getGameAction(keyCode)) {
    case LEFT:
      return 8;
    case RIGHT:
      return 16;
    case UP:
      return 2;
    case DOWN:
      return 4;
    case FIRE:
      return 64;
    }
    return 0;
  }

  
  public static void vibrate(int duration) {
  }

  
  // 按键码转换为按键位掩码
  public int keyToAction(int keyCode) {
    // Here each digit, '*' and '#' gets its own bit, with keys 2, 8, 4, 6 and 5 giving the same
    // flags as the up, down, left, right and fire actions below.
    if (is3650)
      return mapKeyCode(keyCode);
    else {
      if (keyCode == Canvas.KEY_NUM5)
        return 64;
      else if (keyCode == Canvas.KEY_NUM0)
				return 8192;				      		      
      else if (keyCode == -6)
        return 128;
      else if (keyCode == -7)
        return 256;
      else if (keyCode == Canvas.KEY_NUM2)
        return 2;
      else if (keyCode == Canvas.KEY_NUM8)
        return 4;
      else if (keyCode == Canvas.KEY_NUM4)
        return 8;
      else if (keyCode == Canvas.KEY_NUM6)
        return 16;
      else if (keyCode == Canvas.KEY_NUM1)
        return 512;
      else if (keyCode == Canvas.KEY_NUM3)
        return 1024;
			else if (keyCode == Canvas.KEY_NUM7)
				return 2048;
				else if (keyCode == Canvas.KEY_NUM9)
					return 4096;
				else if (keyCode == Canvas.KEY_STAR)
					return 16384;
				else if (keyCode == Canvas.KEY_POUND)
					return 32768;
      switch (getGameAction(keyCode)) {
      case LEFT:
        return 8;
      case RIGHT:
        return 16;
      case UP:
        return 2;
      case DOWN:
        return 4;
      case FIRE:
        return 64;
      case 42:
      	return 16384;
      }
    }
    return 0;
  }
  
  public static final Font smallFont;
  public static final Font bigFont;
  public static final int smallLineHeight;
  public static final int bigBaseline;
  public static final int lineSpacing;

  static {
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    // If the small font's baseline is 12, smallLineHeight is 14 and lineSpacing is 17.
    smallLineHeight = smallFont.getBaselinePosition() + 2;
    bigBaseline = bigFont.getBaselinePosition();
    lineSpacing = smallLineHeight + 3;
  }
}
