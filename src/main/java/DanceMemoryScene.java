/*
 * Runs a memory level: the coach sprite acts out a random sequence of up, down, left and right
 * moves, and the player must then press the same directions in order; one wrong key loses. update
 * drives a state machine (0 demo, 1 first input, 3 later inputs, 2 check after each correct key, 5
 * won, 6 lost) once GameStage.pressed is set. The demo and the input phases share sequence and
 * sequenceIndex. paint picks the arrow image from the state, the current move or the last key.
 * loadResources must run first to build the images, the sprite and the sequence; the result states
 * close the shared curtain, then call onWin or onLose and releaseResources.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DanceMemoryScene {
   private GameStage game;
   private String hintText = "本关提示:记住舞蹈教练的动作。操作：按上下左右键，按顺序输入教练要求的动作。";
   private SlideTransition hintPanel = null;
   private int state = 0;
   private int timer = 0;
   private Image seeImage = null;
   private Image backImage = null;
   private Image dancerImage = null;
   private Image[] arrowImages = null;
   private Image[] resultImages = null;
   private AnimatedActor dancerSprite = null;
   private Sprite dancerSpriteData = null;
   /**
    * Number of moves in the sequence, set from the difficulty to a value from 3 to 6.
    */
   private int sequenceLength = 0;
   /**
    * Move codes: 0 up, 1 down, 2 left, 3 right, matching the key checks in update.
    */
   private int[] sequence = null;
   /**
    * During the demo, this is the move being shown; during input, it is the next move the player
    * must match. It equals sequence.length only once every move has been matched.
    */
   private int sequenceIndex = 0;
   /**
    * Demo tick counter. It starts at 0 and is never reset.
    */
   private int tick = 0;
   /**
    * Set when the demo ends and passed to paintHud.
    */
   private boolean demoDone = false;
   /**
    * Ticks per demonstrated move: 15 on difficulties 0–2 and 8 on the others.
    */
   private int tickInterval = 0;
   /**
    * Direction code of the most recent key. paint uses it to pick arrow images 4 to 7.
    */
   private int lastKey = 0;

   public DanceMemoryScene(GameStage game) {
      this.hintPanel = new SlideTransition();
      this.game = game;
      GameStage.levelName = this.game.getDialogText();
      GameStage.titleText = this.hintText;
      this.timer = 0;
   }

   public final void paint(Graphics g) {
      if (!this.game.curtainRunning && this.timer >= 30) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.drawImage(this.backImage, 120, 62, 17);
         // Before GameStage.pressed is set, only arrow image 1 is shown.
         if (GameStage.pressed) {
            if (this.state == 0) {
               // During the demo, arrows 0–3 show the move being performed. sequenceIndex is
               // always below sequence.length here, because update resets it to 0 when leaving
               // state 0.
               g.drawImage(this.arrowImages[this.sequence[this.sequenceIndex]], 120, 200, 33);
            } else if (this.state == 1) {
               // The first input phase shows arrow 5. Later states show arrow lastKey + 4, so a
               // right key (3) shows image 7.
               g.drawImage(this.arrowImages[5], 120, 200, 33);
            } else {
               g.drawImage(this.arrowImages[this.lastKey + 4], 120, 200, 33);
            }
         } else {
            g.drawImage(this.arrowImages[1], 120, 200, 33);
         }

         // The dancer is drawn at (120, 236) in every pose.
         this.dancerSprite.draw(g, 120, 230 + 6);
         if (this.state == 5) {
            g.drawImage(this.resultImages[0], 120, 160, 3);
         } else if (this.state == 6) {
            g.drawImage(this.resultImages[1], 120, 160, 3);
         }

         if (!this.game.curtainRunning) {
            this.hintPanel.drawImage(g, this.seeImage);
         }

         this.game.paintHud(g, this.demoDone);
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
               // the coach demonstrates the sequence one move at a time
               this.dancerSprite.setAction(11 + this.sequence[this.sequenceIndex] + 1);
               this.tick++;
               // The index advances when tick % interval equals interval - 1. tick is 1 on the
               // first pass, so with interval 15 the move changes at ticks 14, 29 and 44, and the
               // first move is shown one tick shorter than the rest.
               if (this.tick % this.tickInterval == this.tickInterval - 1) {
                  this.sequenceIndex++;
                  // After the last move, the phase switches to input, rewinds the index and
                  // returns the coach to pose 11.
                  if (this.sequenceIndex == this.sequence.length) {
                     this.state = 1;
                     this.sequenceIndex = 0;
                     this.dancerSprite.setAction(11);
                     this.demoDone = true;
                  }
               }
            // Case 0 falls through into this break.
            case 4:
            default:
               break;
            case 1:
               if (!GameStage.shakeReady) {
                  // Each direction key shows its pose. A match advances the index and goes to
                  // state 2; a mismatch records the key and goes to state 6.
                  if (MainCanvas.upPressed) {
                     MainCanvas.clearKeys();
                     this.dancerSprite.setAction(12);
                     if (this.sequence[this.sequenceIndex] == 0) {
                        this.sequenceIndex++;
                        this.state = 2;
                        this.lastKey = 0;
                     } else {
                        this.lastKey = 0;
                        this.state = 6;
                     }
                  }

                  if (MainCanvas.downPressed) {
                     MainCanvas.clearKeys();
                     this.dancerSprite.setAction(13);
                     if (this.sequence[this.sequenceIndex] == 1) {
                        this.lastKey = 1;
                        this.sequenceIndex++;
                        this.state = 2;
                     } else {
                        this.lastKey = 1;
                        this.state = 6;
                     }
                  }

                  if (MainCanvas.leftPressed) {
                     MainCanvas.clearKeys();
                     this.dancerSprite.setAction(14);
                     if (this.sequence[this.sequenceIndex] == 2) {
                        this.lastKey = 2;
                        this.sequenceIndex++;
                        this.state = 2;
                     } else {
                        this.lastKey = 2;
                        this.state = 6;
                     }
                  }

                  if (MainCanvas.rightPressed) {
                     MainCanvas.clearKeys();
                     this.dancerSprite.setAction(15);
                     if (this.sequence[this.sequenceIndex] == 3) {
                        this.lastKey = 3;
                        this.sequenceIndex++;
                        this.state = 2;
                     } else {
                        this.lastKey = 3;
                        this.state = 6;
                     }
                  }
               }
               break;
            case 2:
               if (!GameStage.shakeReady) {
                  // State 2 lasts one tick: it declares a win once every move has been matched,
                  // and otherwise waits in state 3 for the next key.
                  if (this.sequenceIndex == this.sequence.length) {
                     this.state = 5;
                  } else {
                     this.state = 3;
                  }
               }
               break;
            case 3:
               if (!GameStage.shakeReady) {
                  // Same key handling as state 1. Because the state differs, paint shows lastKey's
                  // arrow here instead of arrow 5.
                  if (MainCanvas.upPressed) {
                     MainCanvas.clearKeys();
                     this.dancerSprite.setAction(12);
                     if (this.sequence[this.sequenceIndex] == 0) {
                        this.lastKey = 0;
                        this.sequenceIndex++;
                        this.state = 2;
                     } else {
                        this.lastKey = 0;
                        this.state = 6;
                     }
                  }

                  if (MainCanvas.downPressed) {
                     MainCanvas.clearKeys();
                     this.dancerSprite.setAction(13);
                     if (this.sequence[this.sequenceIndex] == 1) {
                        this.lastKey = 1;
                        this.sequenceIndex++;
                        this.state = 2;
                     } else {
                        this.lastKey = 1;
                        this.state = 6;
                     }
                  }

                  if (MainCanvas.leftPressed) {
                     MainCanvas.clearKeys();
                     this.dancerSprite.setAction(14);
                     if (this.sequence[this.sequenceIndex] == 2) {
                        this.lastKey = 2;
                        this.sequenceIndex++;
                        this.state = 2;
                     } else {
                        this.lastKey = 2;
                        this.state = 6;
                     }
                  }

                  if (MainCanvas.rightPressed) {
                     MainCanvas.clearKeys();
                     this.dancerSprite.setAction(15);
                     if (this.sequence[this.sequenceIndex] == 3) {
                        this.lastKey = 3;
                        this.sequenceIndex++;
                        this.state = 2;
                     } else {
                        this.lastKey = 3;
                        this.state = 6;
                     }
                  }
               }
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

         // A set shakeReady skips the input states and forces state 6 on every tick it stays set,
         // even after a win.
         if (GameStage.shakeReady) {
            this.state = 6;
         }
      }
   }

   /**
    * Must run before the first paint or update, which dereference the images, sprite and sequence
    * built here.
    */
   public final void loadResources() {
      this.resultImages = new Image[2];
      this.resultImages[0] = GameUtil.loadImage("/game/3_4_v.png");
      this.resultImages[1] = GameUtil.loadImage("/game/3_4_x.png");
      this.seeImage = GameUtil.loadImage("/game/see.png");
      this.backImage = GameUtil.loadImage("/game/3_9_back.png");
      this.dancerImage = GameUtil.loadImage("/game/2_4_0.png");
      // The sprite is built only while dancerSpriteData is null, and it starts in idle pose 11.
      if (this.dancerSpriteData == null) {
         this.dancerSpriteData = new Sprite("/game/2_4_0.sprite", this.dancerImage);
         this.dancerSprite = new AnimatedActor(this.dancerSpriteData, 0, 0, 0);
         this.dancerSprite.setAction(11);
      }

      this.arrowImages = new Image[8];

      // Arrow images 0–3 show the demo moves and 4–7 show the last key. Images 1 and 5 are also
      // used for the waiting and first-input screens.
      for (int i = 0; i < this.arrowImages.length; i++) {
         this.arrowImages[i] = GameUtil.loadImage(new StringBuffer().append("/game/3_9_r").append(i).append(".png").toString());
      }

      // Difficulty 0–2 uses interval 15 with lengths 3, 4 and 5; 3–5 uses interval 8 with the same
      // lengths; 6, 7 and any other value use length 6 at interval 8.
      switch (GameStage.difficulty) {
         case 0:
            this.sequenceLength = 3;
            this.tickInterval = 15;
            break;
         case 1:
            this.sequenceLength = 4;
            this.tickInterval = 15;
            break;
         case 2:
            this.sequenceLength = 5;
            this.tickInterval = 15;
            break;
         case 3:
            this.sequenceLength = 3;
            this.tickInterval = 8;
            break;
         case 4:
            this.sequenceLength = 4;
            this.tickInterval = 8;
            break;
         case 5:
            this.sequenceLength = 5;
            this.tickInterval = 8;
            break;
         case 7:
            this.sequenceLength = 6;
            this.tickInterval = 8;
            break;
         case 6:
         default:
            this.sequenceLength = 6;
            this.tickInterval = 8;
      }

      int[] generated = new int[this.sequenceLength];
      int i = 0;

      for (int length = generated.length; i < length; i++) {
         generated[i] = GameUtil.randomInt(0, 3);
         // never repeat the previous move
         if (i != 0 && generated[i] == generated[i - 1]) {
            // On a repeat, i-- makes the loop's i++ redraw the same slot. For example, [2, 2]
            // rerolls slot 1 until it differs from 2. Slot 0 is never redrawn.
            i--;
         }
      }

      this.sequence = generated;
   }

   /**
    * After this, only paint's black-screen branch may run, because every other path dereferences
    * the nulled images, sprite or hint panel.
    */
   public final void releaseResources() {
      this.seeImage = null;
      this.backImage = null;
      this.dancerImage = null;
      this.arrowImages = null;
      this.resultImages = null;
      this.dancerSprite = null;
      this.dancerSpriteData = null;
      this.hintPanel = null;
      System.gc();
   }
}
