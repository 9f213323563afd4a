/*
 * Draws a static dial scene (background, title, a white wedge and a bar of tiles), while update
 * does nothing but count updates toward a loss. Each update marks the stage as transitioning and
 * raises the closing curtain at update 30. Once curtainRunning has been cleared again, onLose is
 * called and the images are dropped. paint reads images and titleImage, which must be assigned
 * before the first draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TransitionScene {
   public GameStage game;
   private String hintText = "本关提示:能够很好的把握住机遇才是优秀的。操作：按5键控制罗盘，停止在指针位置。";
   SlideTransition overlay = null;
   int stateIndex = 0;
   int frameCounter = 0;
   int angleStep = 0;
   Image titleImage = null;
   Image[] images = null;
   private int arcX;
   private int arcY;
   private int arcSize;
   int scrollOffset;
   int arcAngle;
   int arcSweep;
   int progress;
   
   public TransitionScene(GameStage game) {
      this.arcX = 30;
      this.arcY = 100;
      this.arcSize = 100;
      this.scrollOffset = 0;
      this.overlay = new SlideTransition();
      this.game = game;
      GameStage.levelName = this.game.getDialogText();
      GameStage.titleText = this.hintText;
      this.frameCounter = 0;
      this.progress = 0;
   }

   public final void paint(Graphics g) {
      g.setColor(1723101);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawImage(this.images[0], 80, 150, 3);
      g.drawImage(this.titleImage, 20, 72, 20);
      // Both arcs start at -angleStep*arcAngle and sweep arcSweep in opposite directions, forming
      // a wedge centred on that angle; angleStep 2, arcAngle 15 and arcSweep 10 give a 20-degree
      // wedge spanning -40 to -20 degrees.
      g.fillArc(this.arcX, this.arcY, this.arcSize, this.arcSize, -this.angleStep * this.arcAngle, this.arcSweep);
      g.fillArc(this.arcX, this.arcY, this.arcSize, this.arcSize, -this.angleStep * this.arcAngle, -this.arcSweep);

      for(int i = 0; i < 2; ++i) {
         // Anchor 10 is RIGHT|VCENTER, so the tiles are laid leftward from the right screen edge.
         g.drawImage(this.images[3], 240 - i * this.images[3].getWidth(), 150, 10);
      }

      for(int i = 0; i < 12; ++i) {
         g.drawImage(this.images[2], 240 - 2 * this.images[3].getWidth() + 4 - i * this.images[2].getWidth(), 150, 10);
      }

      g.drawImage(this.images[1], 170 + this.scrollOffset, 150, 10);
      // progress picks the left (0) or right (1) half of images[4] as a two-frame strip, drawn
      // centred at (115, 150).
      GameUtil.drawRegion(g, this.images[4], 115, 150, this.progress * this.images[4].getWidth() / 2, 0, this.images[4].getWidth() / 2, this.images[4].getHeight(), 3);
   }

   public final void release() {
      this.titleImage = null;
      this.images = null;
      this.overlay = null;
      System.gc();
   }

   public final void update() {
      GameStage.transitioning = true;
      ++this.frameCounter;
      // At frame 30 the dialog is raised; the loss fires once the dialog has cleared curtainRunning and the
      // count is past 30.
      if(this.frameCounter == 30) {
         this.game.curtainRunning = true;
         this.game.curtainOpening = false;
      }

      if(!this.game.curtainRunning) {
         if(this.frameCounter > 30) {
            this.game.onLose();
            this.release();
         }

      }
   }
}
