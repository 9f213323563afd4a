/*
 * Runs a claw-machine level: the claw slides back and forth along the top, the fire key drops it,
 * and the player wins only if the claw's centre lands on the prize so the prize is carried back
 * up. update steps a state machine (0 swing, 2 lower, 1 close, 3 raise, 4 prize knocked by a
 * prong, 5 won, 6 lost) once GameStage.pressed is set. paint rebuilds the rig each frame from
 * baseX, baseY and ropeLength. loadResources must run first, and it picks the swing speed and the
 * prize shape from the difficulty. The result states close the shared curtain, then call onWin or
 * onLose and releaseResources.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClawGameScene {
   private GameStage game;
   private String hintText = "本关提示:用娃娃机给我抓个娃娃玩。操作提示：当机器手臂移动到娃娃正上方时，按5键抓取。";
   private SlideTransition hintPanel = null;
   private int state = 0;
   private int timer = 0;
   private Image grabImage = null;
   private Image backImage = null;
   private Image[] frameImages = null;
   private Image[] resultImages = null;
   private Image prizeImage = null;
   /**
    * Set in state 2 when the claw's centre strip meets the prize. It decides both the closing pose
    * and the final result.
    */
   private boolean hooked = false;
   /**
    * The bottom-centre point of the prize image (anchor 33); the prize's hit box is built upward
    * and outward from it.
    */
   private int prizeX;
   private int prizeY;
   /**
    * Top centre of the claw base. After loading, baseY stays at 70 while baseX swings between the
    * bounds 8 and 232.
    */
   private int baseX = 0;
   private int baseY = 0;
   /**
    * How far the claw hangs below the first rope segment. It moves in steps of 4, so it returns
    * exactly to 0 on the way up.
    */
   private int ropeLength = 0;
   private int swingSpeed = 0;
   /**
    * 0 moves the claw left, 1 moves it right.
    */
   private int swingDirection = 0;
   /**
    * Index into frameImages for the claw pose. 8 is the pose held while swinging, and the index
    * counts down while the claw closes.
    */
   private int frameIndex = 8;
   private int targetFrame = 0;
   /**
    * Passed to paintHud; it is true only while the claw is swinging.
    */
   private boolean hintVisible = false;
   /**
    * 0, 1 or 2, chosen by difficulty together with the prize image. It selects how far the claw
    * closes on a hooked prize.
    */
   private int prizeType = 0;
   /**
    * Width of the prize hit box. For types 1 and 2 it is a fixed number rather than the image
    * width.
    */
   private int prizeWidth = 0;

   public ClawGameScene(GameStage game) {
      this.hintPanel = new SlideTransition();
      this.game = game;
      GameStage.levelName = this.game.getDialogText();
      GameStage.titleText = this.hintText;
      this.timer = 0;
   }

   public final void paint(Graphics g) {
      // After a result and a finished curtain the frame stays black, so none of the images
      // released on that path are drawn.
      if (!this.game.curtainRunning && this.timer >= 30) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);

         // Tiles frameImages[0] across the screen at y 72. The extra tile covers the gap when 240
         // is not a multiple of the tile's width.
         for (int i = 0; i < 240 / this.frameImages[0].getWidth() + 1; i++) {
            g.drawImage(this.frameImages[0], i * this.frameImages[0].getWidth(), 72, 0);
         }

         g.drawImage(this.frameImages[1], this.baseX, this.baseY, 17);

         // Rope segments hang below the base. The count is ropeLength / segment height + 2, so the
         // last segment reaches at least the top of the claw drawn below.
         for (int i = 0; i < this.ropeLength / this.frameImages[2].getHeight() + 2; i++) {
            g.drawImage(
               this.frameImages[2],
               this.baseX,
               this.baseY
                  + this.frameImages[1].getHeight()
                  + i * this.frameImages[2].getHeight(),
               17
            );
         }

         // The prize is drawn before the claw, so the claw covers it while carrying it.
         g.drawImage(this.prizeImage, this.prizeX, this.prizeY, 33);
         g.drawImage(
            this.frameImages[this.frameIndex],
            this.baseX,
            this.baseY
               + this.frameImages[1].getHeight()
               + this.frameImages[2].getHeight()
               + this.ropeLength,
            17
         );
         // frameImages[3] is drawn every frame at the same point, on top of the current claw pose.
         g.drawImage(
            this.frameImages[3],
            this.baseX,
            this.baseY
               + this.frameImages[1].getHeight()
               + this.frameImages[2].getHeight()
               + this.ropeLength,
            17
         );
         if (this.state == 5) {
            g.drawImage(this.resultImages[0], 120, 160, 3);
         }

         if (this.state == 6) {
            g.drawImage(this.resultImages[1], 120, 160, 3);
         }

         // backImage is drawn after the prize and the claw, so it sits in front of them,
         // bottom-centred at (120, 240).
         g.drawImage(this.backImage, 120, 240, 33);
         if (!this.game.curtainRunning) {
            this.hintPanel.drawImage(g, this.grabImage);
         }

         this.game.paintHud(g, this.hintVisible);
         // StageCurtain.draw's return value becomes the new curtainRunning, and the result states wait on that
         // flag to clear before leaving.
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
      if (GameStage.pressed) {
         switch (this.state) {
            case 0:
               // claw swings left and right until the fire key drops it
               if (!GameStage.shakeReady) {
                  this.hintVisible = true;
                  if (this.swingDirection == 0) {
                     this.baseX -= this.swingSpeed;
                     // The bounds are tested after moving, so baseX can overshoot by up to
                     // swingSpeed before turning. At speed 10 from 232, it reaches 2 on the 23rd
                     // step. A bounce also puts the claw back to pose 8.
                     if (this.baseX < 8) {
                        this.swingDirection = 1;
                        this.frameIndex = 8;
                     }
                  } else {
                     this.baseX += this.swingSpeed;
                     if (this.baseX > 232) {
                        this.swingDirection = 0;
                        this.frameIndex = 8;
                     }
                  }

                  // The fire key ends the swing wherever the claw is and starts the drop.
                  if (MainCanvas.firePressed) {
                     MainCanvas.clearKeys();
                     this.state = 2;
                     this.hintVisible = false;
                  }
               }
               break;
            case 1:
               // close the claw; how far depends on the grabbed shape
               this.frameIndex--;
               // Type 0 prizes and any miss close all the way to pose 5; a hooked type 1 prize
               // stops at 6 and type 2 at 7. Starting from pose 8, closing therefore takes 3, 2 or
               // 1 ticks.
               if (this.hooked && this.prizeType != 0) {
                  if (this.prizeType == 1) {
                     this.targetFrame = 6;
                  } else {
                     this.targetFrame = 7;
                  }
               } else {
                  this.targetFrame = 5;
               }

               // The test is exact equality, so frameIndex must start above targetFrame; only the
               // swing phase sets it back to 8.
               if (this.frameIndex == this.targetFrame) {
                  this.state = 3;
               }
               break;
            case 2:
               // lower the claw and test its centre and both prongs against the prize
               this.ropeLength += 4;
               // Centre test: a strip as wide as frame 8 and 15 pixels tall at the claw's top
               // edge, checked against a box prizeWidth wide and image-height tall rising from
               // (prizeX, prizeY).
               if (MainCanvas.rectOverlap(
                  this.baseX - this.frameImages[8].getWidth() / 2,
                  this.baseY + this.frameImages[1].getHeight() + this.frameImages[2].getHeight() + this.ropeLength,
                  this.frameImages[8].getWidth(),
                  15,
                  this.prizeX - this.prizeWidth / 2,
                  this.prizeY - this.prizeImage.getHeight(),
                  this.prizeWidth,
                  this.prizeImage.getHeight()
               )) {
                  this.state = 1;
                  this.hooked = true;
               } else if (MainCanvas.rectOverlap(
                  this.baseX - this.frameImages[8].getWidth() / 2,
                  this.baseY + this.frameImages[1].getHeight() + this.frameImages[2].getHeight() + this.ropeLength,
                  8,
                  this.frameImages[8].getHeight(),
                  this.prizeX - this.prizeWidth / 2,
                  this.prizeY - this.prizeImage.getHeight(),
                  this.prizeWidth,
                  this.prizeImage.getHeight()
               )) {
                  // Left-prong hit: an 8-pixel-wide strip of full claw height at the claw's left
                  // edge. It pushes the prize down 5 and goes to state 4 without hooking.
                  this.state = 4;
                  this.hooked = false;
                  this.prizeY += 5;
               } else if (MainCanvas.rectOverlap(
                  this.baseX + this.frameImages[8].getWidth() / 2 - 8,
                  this.baseY + this.frameImages[1].getHeight() + this.frameImages[2].getHeight() + this.ropeLength,
                  8,
                  this.frameImages[8].getHeight(),
                  this.prizeX - this.prizeWidth / 2,
                  this.prizeY - this.prizeImage.getHeight(),
                  this.prizeWidth,
                  this.prizeImage.getHeight()
               )) {
                  // The same handling for the right prong, whose strip ends at the claw's right
                  // edge.
                  this.state = 4;
                  this.hooked = false;
                  this.prizeY += 5;
               }

               // The depth limit is checked after the hit tests, and it sets state 1 even if a
               // prong just chose state 4. With baseY 70, it fires once ropeLength passes 100,
               // which happens on the 26th tick at 104.
               if (this.ropeLength + this.baseY > 170) {
                  this.state = 1;
               }
               break;
            case 3:
               // The rope rises 4 per tick. A hooked prize is pinned under the claw's x and lifted
               // by the same 4.
               this.ropeLength -= 4;
               if (this.hooked) {
                  this.prizeX = this.baseX;
                  this.prizeY -= 4;
               }

               // ropeLength only moves in steps of 4 from 0, so this equality is reached; the
               // result depends only on hooked.
               if (this.ropeLength == 0) {
                  if (this.hooked) {
                     this.state = 5;
                  } else {
                     this.state = 6;
                  }
               }
               break;
            case 4:
               // The prize springs back 2 of the 5 pixels the prong pushed it, for a net drop of
               // 3. The claw then closes empty.
               this.prizeY -= 2;
               this.state = 1;
               break;
            case 5:
               // Result states wait 30 ticks, start closing the curtain, and once it stops they
               // report the outcome and drop the resources.
               GameStage.transitioning = true;
               this.timer++;
               if (this.timer == 30) {
                  this.game.curtainRunning = true;
                  this.game.curtainOpening = false;
               }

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

         // A set shakeReady overrides whatever state ran this tick, including a won state 5 that
         // is waiting on the curtain.
         if (GameStage.shakeReady) {
            this.state = 6;
         }
      }
   }

   /**
    * Must run before the first paint or update. It loads nine claw-rig frames, places the claw at
    * the right bound and sets up the prize for the difficulty.
    */
   public final void loadResources() {
      this.resultImages = new Image[2];
      this.resultImages[0] = GameUtil.loadImage("/game/2_4_2.png");
      this.resultImages[1] = GameUtil.loadImage("/game/2_4_3.png");
      this.grabImage = GameUtil.loadImage("/game/zhua.png");
      this.backImage = GameUtil.loadImage("/game/3_7_back.png");
      this.frameImages = new Image[9];

      for (int i = 0; i < this.frameImages.length; i++) {
         this.frameImages[i] = GameUtil.loadImage(new StringBuffer().append("/game/3_7_").append(i).append(".png").toString());
      }

      this.baseX = 232;
      this.baseY = 70;
      // Difficulty 0–2 swings at 6, 3–5 at 8, and 6 or any other value at 10. Prize types run 0,
      // 1, 2, 0, 1, 2 and then 1, and each type has its own image, hit width and resting y of 240,
      // 250 or 260.
      switch (GameStage.difficulty) {
         case 0:
            this.swingSpeed = 6;
            this.prizeType = 0;
            this.prizeImage = GameUtil.loadImage("/game/3_7_w0.png");
            this.prizeWidth = this.prizeImage.getWidth();
            this.prizeY = 240;
            break;
         case 1:
            this.swingSpeed = 6;
            this.prizeType = 1;
            this.prizeImage = GameUtil.loadImage("/game/3_7_w1.png");
            this.prizeWidth = 40;
            this.prizeY = 250;
            break;
         case 2:
            this.swingSpeed = 6;
            this.prizeType = 2;
            this.prizeImage = GameUtil.loadImage("/game/3_7_w2.png");
            this.prizeWidth = 50;
            this.prizeY = 260;
            break;
         case 3:
            this.swingSpeed = 8;
            this.prizeType = 0;
            this.prizeImage = GameUtil.loadImage("/game/3_7_w0.png");
            this.prizeWidth = this.prizeImage.getWidth();
            this.prizeY = 240;
            break;
         case 4:
            this.swingSpeed = 8;
            this.prizeType = 1;
            this.prizeImage = GameUtil.loadImage("/game/3_7_w1.png");
            this.prizeWidth = 40;
            this.prizeY = 250;
            break;
         case 5:
            this.swingSpeed = 8;
            this.prizeType = 2;
            this.prizeImage = GameUtil.loadImage("/game/3_7_w2.png");
            this.prizeWidth = 50;
            this.prizeY = 260;
            break;
         case 6:
         default:
            this.swingSpeed = 10;
            this.prizeType = 1;
            this.prizeImage = GameUtil.loadImage("/game/3_7_w1.png");
            this.prizeWidth = 40;
            this.prizeY = 250;
      }

      // Only the prize's x is random, drawn with GameUtil.randomInt(80, 140).
      this.prizeX = GameUtil.randomInt(80, 140);
   }

   /**
    * This drops every image and hintPanel. paint and update must not run afterwards, since they
    * would dereference null.
    */
   public final void releaseResources() {
      this.grabImage = null;
      this.backImage = null;
      this.frameImages = null;
      this.resultImages = null;
      this.prizeImage = null;
      this.hintPanel = null;
      System.gc();
   }
}
