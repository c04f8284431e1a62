/*
 * Starts the game as a MIDlet, creating one GameScreen and storing itself in the static instance,
 * and holds the text table that screens read by index. formatString fills "%U" placeholders in an
 * entry, and loadStrings can swap the whole table for one read from a resource. The lifecycle
 * callbacks only set flags on the game.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

  private GameScreen game;
  
  public static Main instance;

  public static final int LEVEL_A = 208;
  public static final int LEVEL_B = 176;

  public Main() {    
    instance = this;
    game = new GameScreen(this);
  }


  public static String replaceFirst(String orig, String searching,String replace) {
    String ret = "";   
    // Only the first match is replaced and no match returns the input unchanged; replacing "%U" in
    // "声音: %U" with "开" gives "声音: 开".
    int pos = orig.indexOf(searching);   
    if (pos != -1)
      ret = orig.substring(0, pos) + replace + orig.substring(pos + searching.length());
    else ret = orig;
    return ret;   
  }
  
  
  public static String formatString(int id, String[] params) {    
    String ret = new String(getString(id));
    // Each parameter fills the leftmost "%U" still present, so they go in order: id 69 with {"3"}
    // gives "第 3 关"; parameters beyond the placeholders change nothing.
    if (params.length == 1)
      ret = replaceFirst(ret, "%U", params[0]);
    else
      for (int i = 0; i < params.length; i++)
        ret = replaceFirst(ret, "%U", params[i]);
    return ret;
  }
  
  
  public static String[] strings = { 
    // 0-3
    "主菜单",
    "开始游戏",
    "游戏帮助",
    "高分榜",
    // 4-7
    "选项",
    "关于",
    "退出游戏",
    "新游戏",    
    // 8-11
    "读取存档",
    "想继续吗？",
    "空",
    "存档为空",
    // 12-15
    "游戏介绍",
    "角色", 
    "操作指南", 
    "游戏",
    // 16-19
    "确认？",
    "声音: %U",
    "震动: %U",
    "开",
    // 20-23
    "关",
    "游戏菜单",
    "主菜单",
    "确认？",
    // 24-27
    "本地分数",
    "网络分数",
    "想要上传分数吗？",
    "没有网络分数",
    // 28-31
    "新高分记录！",
    "输入名字:",
    "上传分数",
    "通信失败",
    // 32-35
    "你的等级",
    "AAAAA",
    "载入中",
    "通信中",
    // 36-39
    "按任意键继续",
    "确认",
    "过关",
    " ",
    // 40-43
    "按任意键",
    "故事情节",
    "感谢你救了我",
    "　　　　游戏介绍\n \n"
    +"　　你可以选择一名拍挡来协助你的战斗。每个拍挡都拥有他自己的属性并且能增长经验。在人物选择画面，你可以看到雇佣兵有力量、生命、速度、智力这4个数值"
    +"每名拍挡都拥有他们特殊的武器，特殊的武器及弹药可以在游戏时收集或在过关后随机出现的商店中购买",
    // 44
    "　　　　操作指南\n \n　　数字键2　向上移动\n"
    +"　　数字键4　向左移动\n　　数字键6　向右移动\n　　数字键8　向下移动\n　　数字键1,3,7,9   　\n"
    +"　　　　　---- 斜向移动　　　　 \n　　数字键5　普通射击\n　　#键　副武器　\n　　(最多6发)　　　　\n",
    // 45-48
    "GAMEPLAY游戏中你可以获取各种道具，例如特种武器，急救包等。恭喜过关后，你可以在商店购买药物和武器，当你的对友牺牲后，你可以在下关之前花费400元来复活他好运。",
    "恭喜过关",
    "游戏结束",
    "人物选择",
    // 49-52
    "商店",
    "复活",
    "继续游戏",
    "升级！",
    // 53-56
    "%U 死了！需要400元来复活他",
    "%U 死了！没有足够的钱复活他",
    "%U 复活了。金钱少400。",
    "升级,你变强了",
    // 57-62
    "拍挡", "拍挡", "拍挡", "拍挡", "拍挡", "拍挡", 
    // 63-69
    "拍挡", "拍挡", "拍挡", "拍挡", "拍挡", "拍挡", "第 %U 关",
    // 70-77
    "准备", " ", " ", " ", " ", " ", " ", " ",    
    // 78-80
    "操作\n4：左\n6：右\n2：上\n8：下\n1，3，7，9：\n斜向移动\n5：射击\n0：特殊武器（最多6发）\n#：副武器（最多6发）\n",
    "THEME: %U",
    "介绍\n你可以选择1名拍挡\n协助你的战斗.\n每个拍挡都拥有他\n自己的属性并且能\n增长经验。在人物\n选择画面，你可以\n看到雇佣兵有力量\n生命、速度、智力\n这4个数值每名拍\n挡都拥有他们特殊\n的武器，特殊的武\n器及弹药可以在游\n戏时收集或在商店\n购买",

 };

  /**
   * An id outside the table throws ArrayIndexOutOfBoundsException.
   */
  public static String getString(int id) {
    return strings[id];
  }


  public static void loadStrings(String filename) {
    DataInputStream ds = null;
    try {
      InputStream stream = instance.getClass().getResourceAsStream(filename);
      ds = new DataInputStream(stream);
      // The resource holds an int count followed by that many modified UTF-8 strings; the table is
      // replaced before reading, so a failure partway leaves later entries null and the exception
      // is swallowed.
      strings = new String[ds.readInt()];
      for (int i = 0; i < Main.strings.length; i++)
        strings[i] = ds.readUTF();
    } catch (Exception e) {
    } finally {
      try {
        ds.close();
      } catch (Exception e) {
      }
    }
  }


  public void destroyApp(boolean unconditional) {
    game.loopRunning = false;
  }


  public void pauseApp() {
    if (game != null)
      game.wasInterrupted = true;
  }


  public void startApp() {
  }
}
