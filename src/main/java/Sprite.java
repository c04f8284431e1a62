/*
 * Wraps an image and draws a width-by-height window of it by clipping, with baseX and baseY as the
 * window's corner in the image. split cuts a sheet into a grid of such sprites, which share the
 * parent image or, for the three tiled world images, copy their cell into a new one. An image 245
 * pixels wide also scrolls over four draws and records its position in BattleScene's origin
 * fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
  
  public short width, height;
  
  private boolean tiled;

  private Image image;
  
  private int baseX, baseY;
  
  int offsetX;
  
  boolean firstStepDone,secondStepDone;
  
  int frame, animStep;
  
  int tileIndex;


  public Sprite(Sprite src, int col, int row, int w, int h) {    
    if (src.tiled) {
      width = (short) w;
      height = (short) h;      
      image = Image.createImage(w, h);
      // Shifting the sheet by -col*w, -row*h with anchor 20 (TOP|LEFT) puts cell (col, row) at the
      // new image's corner.
      image.getGraphics().drawImage(src.image, 0 - col * w, 0 - row * h, 20);
      this.baseX = 0;
      this.baseY = 0;
    } 
    else {
      width = (short) w;
      height = (short) h;
      image = src.image;
      baseX = col * w;
      baseY = row * h;
    }
  }


  public Sprite(Image img) {
    
    try {
      image = img;
      width = (short) image.getWidth();
      height = (short) image.getHeight();
    } catch (Exception e) {
    }
  }


  public Sprite(byte[] bytes) {
    
    try {
      image = Image.createImage(bytes, 0, bytes.length);
      width = (short) image.getWidth();
      height = (short) image.getHeight();
    } catch (Exception e) {
    }
  }


  public Sprite(String filename) {
    
    tiled = filename.equals("world1.png") ||
    				filename.equals("world3.png") ||
    				filename.equals("world5.png");
    try {
      byte[] bytes = GameScreen.readResource(filename);
      image = Image.createImage(bytes, 0, bytes.length);
      width = (short) image.getWidth();
      height = (short) image.getHeight();
    } catch (Exception e) {
    }
  }

  
  public void draw(Graphics gr, int x, int y) {
  	  	
    if(image.getWidth()==245) {
    	BattleScene.viewOriginX = x;
    	BattleScene.viewOriginY = y;
    	// The scratch fields gain the distance moved since the previous draw before the new
    	// position becomes the default origin.
    	BattleScene.scratchX+=BattleScene.viewOriginX - BattleScene.defaultOriginX;
    	BattleScene.scratchY+=BattleScene.viewOriginY - BattleScene.defaultOriginY;
    	BattleScene.defaultOriginX = BattleScene.viewOriginX;
    	BattleScene.defaultOriginY = BattleScene.viewOriginY;
    	
    	frame++;
    	
    	// Draws cycle through frame 1 to 4: 1 resets offsetX to baseX, 2 adds 48, 3 adds 24, 4
    	// resets frame; with baseX 0 offsets run 0, 48, 72, 72, and past 240 they wrap, so 216 +
    	// 48 gives 24.
    	if(frame < 2)
    	{
    		offsetX = baseX;
    		firstStepDone = false;
    		secondStepDone = false;
    	} 
    	else if(frame >= 2 && frame < 3) 
    	{
    		if(firstStepDone == false)
    		{
	    		offsetX = offsetX + 48;
	    		if(offsetX >= 240)
	    			offsetX = offsetX % 240;
    			firstStepDone = true;
    		}
    	} 
    	else if(frame >= 3 && frame < 4) 
    	{
    		if(secondStepDone == false)
    		{
    			offsetX = offsetX + 24;
    			if(offsetX >= 240)
        			offsetX = offsetX % 240;
        			secondStepDone = true;
    		}
    	} 
    	else if(frame >= 4) 
    	{
    		frame = 0;
    	}
    	
		gr.setClip(x, y + 3, width, height);
		gr.drawImage(image, (x - offsetX), (y - baseY + 3), 20);
		gr.setClip(0, 0, 240, 320);
    	
    } else {
    gr.setClip(x,y, width, height);
    gr.drawImage(image, (x - baseX), (y - baseY), 20);
    gr.setClip(0,0,240,320);
    }
  }


  public Sprite[] split(int width, int height) {
    // Integer division drops leftover edge pixels; cells are stored row by row, so cell (x, y)
    // sits at y * cols + x.
    int rows = this.height / height;
    int cols = this.width / width;
    Sprite[] sheet = new Sprite[rows * cols];
    int i = 0;
    for (int y = 0; y < rows; y++)
      for (int x = 0; x < cols; x++)
        sheet[i++] = new Sprite(this, x, y, width, height);
    return sheet;
  }
}
