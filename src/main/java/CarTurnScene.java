/*
 * Runs a timed driving level on a 240×320 screen: the car starts at (30, 140) and drives right,
 * the player presses down twice to turn it first diagonally and then straight down, and reaching y
 * 205 without touching the obstacle wins. update advances a small state machine (0 straight, 1
 * diagonal, 2 down, 5 won, 6 lost) once GameStage.pressed is set, and paint draws whatever that
 * state and turnCount select. loadResources must be called before the first paint or update,
 * because both dereference the images and the obstacle sprite it creates. The won and lost states
 * close the shared stage curtain, then hand control back through onWin or onLose and
 * releaseResources.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarTurnScene {
   private GameStage game;
   private String hintText = "本关提示: 按下键控制车辆转弯（共需按2次）。";
   private SlideTransition hintPanel = null;
   /**
    * Scene phase: 0 drive right, 1 diagonal, 2 drive down, 5 won, 6 lost; no other values are ever
    * assigned.
    */
   private int state = 0;
   /**
    * Counts ticks only in states 5 and 6, and reaches 30 before the curtain starts closing.
    */
   private int timer = 0;
   private Image tingImage = null;
   /**
    * Indexes 0 to 2 hold the car image for each turnCount value; index 3 is the sheet given to the
    * obstacle Sprite.
    */
   private Image[] frameImages = null;
   private Image[] resultImages = null;
   private AnimatedActor obstacleSprite = null;
   private Sprite obstacleSpriteData = null;
   private int carX = 0;
   private int carY = 0;
   /**
    * Pixels per tick. loadResources replaces this default from the difficulty, and the diagonal
    * phase moves turnSpeed - 1 on each axis.
    */
   private int turnSpeed = 5;
   /**
    * Number of down presses taken, from 0 to 2. It also picks the car frame and the collision
    * shape.
    */
   private int turnCount = 0;

   public CarTurnScene(GameStage game) {
      this.hintPanel = new SlideTransition();
      this.game = game;
      // Publishes the level name and hint through GameStage's static fields, which the shared HUD
      // reads.
      GameStage.levelName = this.game.getDialogText();
      GameStage.titleText = this.hintText;
      this.timer = 0;
   }

   public final void paint(Graphics g) {
      // Once the curtain has finished closing after a result (timer 30 or more), only a black
      // screen is drawn, so this branch never touches the images that releaseResources nulls.
      if (!this.game.curtainRunning && this.timer >= 30) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      } else {
         g.setColor(0x404040);
         g.fillRect(0, 0, 240, 320);
         // The obstacle is drawn at (120, 240). checkCollisions adds the same offset to the part
         // boxes, so the two numbers must change together.
         this.obstacleSprite.draw(g, 120, 240);
         // Anchor 3 centres the image on (carX, carY), which is why the collision boxes are
         // measured outward from the car's centre.
         g.drawImage(this.frameImages[this.turnCount], this.carX, this.carY, 3);
         if (this.state == 5) {
            g.drawImage(this.resultImages[0], 120, 160, 3);
         }

         if (this.state == 6) {
            g.drawImage(this.resultImages[1], 120, 160, 3);
         }

         if (!this.game.curtainRunning) {
            this.hintPanel.drawImage(g, this.tingImage);
         }

         this.game.paintHud(g, GameStage.pressed);
         // The curtain draw's result is stored back into curtainRunning; states 5 and 6 wait for
         // it to become false before leaving.
         this.game.curtainRunning = StageCurtain.draw(
            g,
            this.game.curtainRunning,
            this.game.curtainOpening,
            this.game.curtainParams[0],
            this.game.curtainParams[1],
            this.game.curtainParams[2],
            this.game.curtainParams[3],
            this.game.curtainParams[4],
            this.game.curtainParams[5],
            this.game.curtainParams[6],
            this.game.curtainParams[7]
         );
      }
   }

   public final void update() {
      // Nothing moves until GameStage.pressed is set. After that, each tick runs one state step
      // and then the shake check below.
      if (GameStage.pressed) {
         switch (this.state) {
            case 0:
               if (!GameStage.shakeReady) {
                  this.carX += this.turnSpeed;
                  // Running off the right edge loses; the limit keeps the car's right half 8
                  // pixels inside the screen. With turnSpeed 5 from carX 30 and a frame 40 pixels
                  // wide, the limit is 212, and it is passed on tick 37 at x 215. A down press in
                  // the same tick still wins out, because it sets state 1 afterwards.
                  if (this.carX > 240 - this.frameImages[0].getWidth() / 2 - 8) {
                     this.state = 6;
                  }

                  if (MainCanvas.downPressed) {
                     MainCanvas.clearKeys();
                     this.state = 1;
                     // On the first turn, turnCount 1 switches the drawn frame and selects the
                     // three-box collision shape.
                     this.turnCount++;
                  }
               }
               break;
            case 1:
               if (!GameStage.shakeReady) {
                  if (MainCanvas.downPressed) {
                     MainCanvas.clearKeys();
                     this.turnCount++;
                  }

                  // At turnSpeed 5 the car moves 4 right and 4 down per tick in this phase. There
                  // is no edge check here.
                  this.carX = this.carX + (this.turnSpeed - 1);
                  this.carY = this.carY + (this.turnSpeed - 1);
                  // The second press moves on to the straight-down phase, and carX stops changing
                  // from then on.
                  if (this.turnCount == 2) {
                     this.state = 2;
                  }

                  this.checkCollisions();
               }
               break;
            case 2:
               if (!GameStage.shakeReady) {
                  this.carY += this.turnSpeed;
                  // Reaching y 205 wins. checkCollisions runs afterwards, so a hit on that same
                  // tick turns the result into a loss.
                  if (this.carY >= 205) {
                     this.state = 5;
                  }

                  this.checkCollisions();
               }
               break;
            case 5:
               // States 5 and 6 share this timing: the result image shows for 30 ticks, then the
               // curtain closes, then onWin or onLose runs and the scene's resources are dropped.
               GameStage.transitioning = true;
               this.timer++;
               if (this.timer == 30) {
                  this.game.curtainRunning = true;
                  this.game.curtainOpening = false;
               }

               // The condition timer > 30 keeps this from firing on the same tick the curtain is
               // started.
               if (!this.game.curtainRunning && this.timer > 30) {
                  this.game.onWin();
                  this.releaseResources();
               }
               break;
            case 6:
               GameStage.transitioning = true;
               this.timer++;
               if (this.timer == 30) {
                  this.game.curtainRunning = true;
                  this.game.curtainOpening = false;
               }

               if (!this.game.curtainRunning && this.timer > 30) {
                  this.game.onLose();
                  this.releaseResources();
               }
         }

         // A set shakeReady skips the movement states above and forces state 6 on every tick it
         // stays set.
         if (GameStage.shakeReady) {
            this.state = 6;
         }
      }
   }

   // tests the three obstacle parts of the sprite against the car's boxes
   private void checkCollisions() {
      // The obstacle parts are shifted by the same (120, 240) point that paint draws the sprite
      // at.
      int obstacle0X = this.obstacleSprite.sprite.getPartX(0) + 120;
      int obstacle0Y = this.obstacleSprite.sprite.getPartY(0) + 240;
      int obstacle0W = this.obstacleSprite.sprite.getPartWidth(0);
      int obstacle0H = this.obstacleSprite.sprite.getPartHeight(0);
      int obstacle1X = this.obstacleSprite.sprite.getPartX(1) + 120;
      int obstacle1Y = this.obstacleSprite.sprite.getPartY(1) + 240;
      int obstacle1W = this.obstacleSprite.sprite.getPartWidth(1);
      int obstacle1H = this.obstacleSprite.sprite.getPartHeight(1);
      int obstacle2X = this.obstacleSprite.sprite.getPartX(2) + 120;
      int obstacle2Y = this.obstacleSprite.sprite.getPartY(2) + 240;
      int obstacle2W = this.obstacleSprite.sprite.getPartWidth(2);
      int obstacle2H = this.obstacleSprite.sprite.getPartHeight(2);
      int boxAX;
      int boxAY;
      int boxAW;
      int boxAH;
      int boxBX;
      int boxBY;
      int boxBW;
      int boxBH;
      int boxCX;
      int boxCY;
      int boxCW;
      int boxCH;
      if (this.turnCount == 1) {
         // the diagonal car is covered by three small boxes
         boxAX = this.carX - 10;
         boxAY = this.carY - 10;
         boxAW = 20;
         boxAH = 20;
         // Worked example: with the car centred at (100, 150), box A spans x 90–110 and y 140–160,
         // box B spans 80–100 and 130–150, and box C spans 103–123 and 153–173. Together they form
         // a chain from upper left to lower right.
         boxBX = this.carX - 20;
         boxBY = this.carY - 20;
         boxBW = 20;
         boxBH = 20;
         boxCX = this.carX + 3;
         boxCY = this.carY + 3;
         boxCW = 20;
         boxCH = 20;
      } else {
         // Other turn counts use one box the size of the current frame, centred on the car like
         // the drawn image. Boxes B and C are set to a zero-sized box at the origin.
         boxAX = this.carX - this.frameImages[this.turnCount].getWidth() / 2;
         boxAY = this.carY - this.frameImages[this.turnCount].getHeight() / 2;
         boxAW = this.frameImages[this.turnCount].getWidth();
         boxAH = this.frameImages[this.turnCount].getHeight();
         boxBX = 0;
         boxBY = 0;
         boxBW = 0;
         boxBH = 0;
         boxCX = 0;
         boxCY = 0;
         boxCW = 0;
         boxCH = 0;
      }

      // The chain stops at the first overlap. Every branch only sets state 6, so the order of the
      // nine tests does not change the outcome.
      if (MainCanvas.rectOverlap(obstacle0X, obstacle0Y, obstacle0W, obstacle0H, boxAX, boxAY, boxAW, boxAH)) {
         this.state = 6;
      } else if (MainCanvas.rectOverlap(obstacle0X, obstacle0Y, obstacle0W, obstacle0H, boxBX, boxBY, boxBW, boxBH)) {
         this.state = 6;
      } else if (MainCanvas.rectOverlap(obstacle0X, obstacle0Y, obstacle0W, obstacle0H, boxCX, boxCY, boxCW, boxCH)) {
         this.state = 6;
      } else if (MainCanvas.rectOverlap(obstacle1X, obstacle1Y, obstacle1W, obstacle1H, boxAX, boxAY, boxAW, boxAH)) {
         this.state = 6;
      } else if (MainCanvas.rectOverlap(obstacle1X, obstacle1Y, obstacle1W, obstacle1H, boxBX, boxBY, boxBW, boxBH)) {
         this.state = 6;
      } else if (MainCanvas.rectOverlap(obstacle1X, obstacle1Y, obstacle1W, obstacle1H, boxCX, boxCY, boxCW, boxCH)) {
         this.state = 6;
      } else if (MainCanvas.rectOverlap(obstacle2X, obstacle2Y, obstacle2W, obstacle2H, boxAX, boxAY, boxAW, boxAH)) {
         this.state = 6;
      } else if (MainCanvas.rectOverlap(obstacle2X, obstacle2Y, obstacle2W, obstacle2H, boxBX, boxBY, boxBW, boxBH)) {
         this.state = 6;
      } else {
         if (MainCanvas.rectOverlap(obstacle2X, obstacle2Y, obstacle2W, obstacle2H, boxCX, boxCY, boxCW, boxCH)) {
            this.state = 6;
         }
      }
   }

   /**
    * Must run before the first paint or update. The obstacle Sprite is built only while
    * obstacleSpriteData is null, so a reload after releaseResources rebuilds it from the freshly
    * loaded frame image.
    */
   public final void loadResources() {
      this.resultImages = new Image[2];
      this.resultImages[0] = GameUtil.loadImage("/game/2_4_2.png");
      this.resultImages[1] = GameUtil.loadImage("/game/2_4_3.png");
      this.tingImage = GameUtil.loadImage("/game/3_8_ting.png");
      this.frameImages = new Image[4];

      for (int i = 0; i < this.frameImages.length; i++) {
         this.frameImages[i] = GameUtil.loadImage(new StringBuffer().append("/game/3_8_").append(i).append(".png").toString());
      }

      if (this.obstacleSpriteData == null) {
         this.obstacleSpriteData = new Sprite("/game/3_8_3.sprite", this.frameImages[3]);
         this.obstacleSprite = new AnimatedActor(this.obstacleSpriteData, 0, 0, 0);
      }

      // Difficulty 0–2 gives speed 3, 3–4 gives 5, and 5, 6 or any other value gives 6.
      switch (GameStage.difficulty) {
         case 0:
         case 1:
         case 2:
            this.turnSpeed = 3;
            break;
         case 3:
         case 4:
            this.turnSpeed = 5;
            break;
         case 5:
         case 6:
         default:
            this.turnSpeed = 6;
      }

      // A random obstacle action is chosen on each load, and the car is then placed at its start
      // point.
      this.obstacleSprite.setAction(GameUtil.randomInt(0, 3));
      this.carX = 30;
      this.carY = 140;
   }

   /**
    * After this, paint and update dereference null fields, except for paint's black-screen branch,
    * which uses none of them.
    */
   public final void releaseResources() {
      this.tingImage = null;
      this.frameImages = null;
      this.resultImages = null;
      this.obstacleSprite = null;
      this.obstacleSpriteData = null;
      this.hintPanel = null;
      System.gc();
   }
}
