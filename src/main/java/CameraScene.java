/*
 * Runs a one-shot photo minigame: a subject image slides diagonally across the screen and the
 * player presses fire to freeze its position, which is then judged against the viewfinder. update
 * advances a small state machine (0 moving, 1 shutter, 2 subject keeps moving, 3 judging, 5 win, 6
 * miss, 7 escaped or shaken) and paint draws the view that each state calls for. Both methods read
 * and write shared flags on GameStage. The end countdown relies on paint's StageCurtain.draw to
 * clear curtainRunning before onWin or onLose runs and the scene drops its images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CameraScene {
   private GameStage game;
   private String hintText = "本关提示:抢拍是摄影高手的必备技能。操作：待物体全部进入镜头内，按5键拍照。";
   private SlideTransition overlay = null;
   /**
    * Current step of the state machine; update holds every transition.
    */
   private int state = 0;
   /**
    * Counts updates once the scene has ended; 30 is the point at which the closing curtain starts.
    */
   private int frameCounter = 0;
   Image frameImage = null;
   Image baseImage = null;
   Image[] cameraImages = null;
   Image subjectImage = null;
   Image[] resultImages = null;
   int subjectX = 0;
   int subjectY = 0;
   /**
    * Pixels the subject moves per update; with stepX 6 and subjectX starting at 0, moving right it
    * passes 240 on the 41st update (246).
    */
   int stepX = 6;
   int stepY = 5;
   /**
    * Subject position frozen when fire is pressed; states 3, 5 and 6 draw and judge this copy
    * while subjectX and subjectY keep moving.
    */
   private int capturedX = 0;
   private int capturedY = 0;
   /**
    * 0 moves the subject right and down, any other value left and down; the direction also picks
    * which screen edge ends the run.
    */
   int direction = 0;
   
   public CameraScene(GameStage game) {
      this.overlay = new SlideTransition();
      this.game = game;
      GameStage.levelName = this.game.getDialogText();
      GameStage.titleText = this.hintText;
      this.frameCounter = 0;
   }

   public final void paint(Graphics g) {
      // Once the countdown has reached 30 and the curtain has stopped, only black is drawn; this
      // is also the branch paint takes after release has nulled the images.
      if(!this.game.curtainRunning && this.frameCounter >= 30) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      } else {
         // States 0, 2 and 7 show the live scene; 1 blanks the top 240x240 area as a shutter
         // flash; 3, 5 and 6 show the frozen shot.
         if(this.state != 0 && this.state != 2 && this.state != 7) {
            if(this.state == 1) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 240);
            } else if(this.state == 3 || this.state == 5 || this.state == 6) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 240);
               // The clip limits the captured view to the viewfinder rectangle; it is reset
               // once the captured view is drawn, so the marks and the HUD are not clipped.
               g.setClip(120 - this.cameraImages[1].getWidth() / 2, 160 - this.cameraImages[1].getHeight() / 2, this.cameraImages[1].getWidth(), this.cameraImages[1].getHeight());
               g.setColor(1723101);
               g.fillRect(120 - this.cameraImages[1].getWidth() / 2, 160 - this.cameraImages[1].getHeight() / 2, this.cameraImages[1].getWidth(), this.cameraImages[1].getHeight());
               // Anchor 33 is HCENTER|BOTTOM, so the base image's bottom edge is centred at (120,
               // 240); anchor 3 centres the other images on their point.
               g.drawImage(this.baseImage, 120, 240, 33);
               g.drawImage(this.subjectImage, this.capturedX, this.capturedY, 3);
               g.drawImage(this.cameraImages[1], 120, 160, 3);
               GameUtil.resetClip(g);
               if(this.state == 5) {
                  g.drawImage(this.resultImages[0], 120, 240, 33);
               }

               if(this.state == 6) {
                  g.drawImage(this.resultImages[1], 120, 240, 33);
               }
            }
         } else {
            g.setColor(1723101);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.baseImage, 120, 240, 33);
            g.drawImage(this.cameraImages[0], 120, 160, 3);
            g.drawImage(this.subjectImage, this.subjectX, this.subjectY, 3);
         }

         if(!this.game.curtainRunning) {
            this.overlay.drawImage(g, this.frameImage);
         }

         this.game.paintHud(g, GameStage.pressed);
         // StageCurtain.draw returns the new curtainRunning, which is how the end-of-scene countdown
         // finds out the curtain has closed.
         this.game.curtainRunning = StageCurtain.draw(g, this.game.curtainRunning, this.game.curtainOpening, this.game.curtainParams[0], this.game.curtainParams[1], this.game.curtainParams[2], this.game.curtainParams[3], this.game.curtainParams[4], this.game.curtainParams[5], this.game.curtainParams[6], this.game.curtainParams[7]);
      }
   }

   public final void update() {
      // Nothing advances while GameStage.pressed is clear, so the whole scene pauses.
      if(GameStage.pressed) {
         switch(this.state) {
         case 0:
            // While shakeReady is set the subject freezes; the check after the switch then moves
            // the scene to state 7.
            if(!GameStage.shakeReady) {
               if(this.direction == 0) {
                  this.subjectX += this.stepX;
                  this.subjectY += this.stepY;
                  if(this.subjectX > 240) {
                     this.state = 7;
                  }
               } else {
                  this.subjectX -= this.stepX;
                  this.subjectY += this.stepY;
                  if(this.subjectX < 0) {
                     this.state = 7;
                  }
               }

               // Fire copies the current position into capturedX and capturedY; judging waits
               // until state 3, after the subject has left the screen.
               if(MainCanvas.firePressed) {
                  MainCanvas.clearKeys();
                  this.state = 1;
                  GameStage.transitioning = true;
                  this.capturedX = this.subjectX;
                  this.capturedY = this.subjectY;
               }
            }
            break;
         // State 1 lasts exactly one update, so paint shows the black shutter frame once.
         case 1:
            this.state = 2;
            break;
         case 2:
            // The subject keeps moving after the shot; leaving the screen edge is what triggers
            // judging.
            if(this.direction == 0) {
               this.subjectX += this.stepX;
               this.subjectY += this.stepY;
               if(this.subjectX > 240) {
                  this.state = 3;
               }
            } else {
               this.subjectX -= this.stepX;
               this.subjectY += this.stepY;
               if(this.subjectX < 0) {
                  this.state = 3;
               }
            }
            break;
         case 3:
            int capLeft = this.capturedX - this.subjectImage.getWidth() / 2;
            int capTop = this.capturedY - this.subjectImage.getHeight() / 2;
            int capWidth = this.subjectImage.getWidth();
            int capHeight = this.subjectImage.getHeight();
            // The target is the centred cameraImages[1] rectangle shrunk by 5 pixels on each side,
            // and the shot counts only if the subject's box lies strictly inside it. For a 100x80
            // viewfinder the inner box spans x 75..165 and y 125..195; a 20x20 subject captured at
            // (100, 150) spans 90..110 and 140..160, so it wins.
            int frameLeft = 120 - this.cameraImages[1].getWidth() / 2 + 5;
            int frameTop = 160 - this.cameraImages[1].getHeight() / 2 + 5;
            int frameWidth = this.cameraImages[1].getWidth() - 10;
            int frameHeight = this.cameraImages[1].getHeight() - 10;
            if(capLeft > frameLeft && capTop > frameTop && capLeft + capWidth < frameLeft + frameWidth && capTop + capHeight < frameTop + frameHeight) {
               this.state = 5;
            } else {
               this.state = 6;
            }
            break;
         case 5:                         // 胜利状态
            GameStage.transitioning = true;
            // Same countdown as finishScene, but it ends in onWin.
            ++this.frameCounter;
            if(this.frameCounter == 30) {
               this.game.curtainRunning = true;
               this.game.curtainOpening = false;
            }

            if(!this.game.curtainRunning) {
               if(this.frameCounter > 30) {
                  this.game.onWin();
                  this.release();
               }

            }
            break;
         case 6:                         // 拍摄失败状态
            this.finishScene();
            break;
         case 7:                         // 失败状态
            this.finishScene();
         }

         // This runs after the switch, so a shake overrides whatever state this update chose,
         // including 5 and 6.
         if(GameStage.shakeReady) {
            this.state = 7;
         }
      }

   }

   /**
    * Drops every image reference and requests a collection; from then on the stopped curtain and a
    * counter above 30 keep paint in its black branch.
    */
   public final void release() {
      this.resultImages = null;
      this.frameImage = null;
      this.baseImage = null;
      this.cameraImages = null;
      this.subjectImage = null;
      this.overlay = null;
      System.gc();
   }

   /**
    * Shared end sequence for states 6 and 7. At update 30 it starts the curtain closing and keeps
    * counting while StageCurtain.draw animates it; once paint reports that the curtain has
    * stopped, it calls onLose and releases the images.
    */
   private void finishScene() {
      GameStage.transitioning = true;
      ++this.frameCounter;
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
