/*
 * Runs a whack-a-mole round on a grid of 12 cells, three per row: a few cells hold viruses, one of
 * them is the current target, and the player clears viruses by pressing the key whose cell holds
 * the target. load must run before the first paint or update, because it builds slots, loads the
 * images and sets spawnInterval, which update divides by. update steps a state machine (0 waiting
 * for a key, 1 resolving a hit, 2 ending a miss flash, 5 win, 6 loss), and paint draws each virus
 * by its state plus the cursor. Clearing every virus wins; a shake starts the loss countdown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VirusScene {
   private GameStage game;
   private String hintText = "本关提示:病毒从你的手机里面爬出来啦。操作：按1-9相应位置的键打掉病毒。";
   private SlideTransition overlay = null;
   private int state = 0;
   private int frameCounter = 0;
   private Image machineImage = null;
   private Image backImage = null;
   private Image[] virusImages = null;
   private Image[] playerImages = null;
   /**
    * Twelve anchor points, three per row with x 92, 120 and 148 and y stepping by 13 from 184;
    * index i is the cell that key i selects in update.
    */
   private int[][] slotPositions = new int[][]{{92, 184}, {120, 184}, {148, 184}, {92, 197}, {120, 197}, {148, 197}, {92, 210}, {120, 210}, {148, 210}, {92, 223}, {120, 223}, {148, 223}};
   private int slotCount = 0;
   /**
    * One row per virus: [0] is its index into slotPositions and [1] its state (0 cleared, 1 idle,
    * 2 current target, 3 wrong hit for one update).
    */
   private int[][] slots = null;
   private int selectedKey = 0;
   /**
    * Resting point of the cursor; each resolved key press returns it here with cursorImage 0.
    */
   private int homeX = 45;
   private int homeY = 190;
   private int cursorX = 45;
   private int cursorY = 190;
   private int cursorImage = 0;
   private int selectedSlot = 0;
   /**
    * selectedSlot is the row matched by the last key; targetSlot is the row whose state is 2.
    */
   private int targetSlot = 0;
   /**
    * Update counter that drives target moves; it wraps from 1000 back to 0.
    */
   private int tick = 0;
   private int spawnInterval = 0;
   
   public VirusScene(GameStage game) {
      this.overlay = new SlideTransition();
      this.game = game;
      GameStage.levelName = this.game.getDialogText();
      GameStage.titleText = this.hintText;
      this.frameCounter = 0;
   }

   public final void paint(Graphics g) {
      // Black once the end countdown has passed 30 and the curtain has stopped; release has nulled
      // the images by then, so this is the only branch paint takes afterwards.
      if(!this.game.curtainRunning && this.frameCounter >= 30) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      } else {
         g.setColor(1723101);
         g.fillRect(0, 0, 240, 320);
         g.drawImage(this.backImage, 120, 232, 33);

         // Image per state: 0 draws virusImages[2], 1 draws virusImages[0], and both 2 and 3 draw
         // virusImages[1].
         for(int i = 0; i < this.slots.length; ++i) {
            if(this.slots[i][1] == 0) {
               g.drawImage(this.virusImages[2], this.slotPositions[this.slots[i][0]][0], this.slotPositions[this.slots[i][0]][1], 33);
            } else if(this.slots[i][1] == 1) {
               g.drawImage(this.virusImages[0], this.slotPositions[this.slots[i][0]][0], this.slotPositions[this.slots[i][0]][1], 33);
            } else if(this.slots[i][1] == 2) {
               g.drawImage(this.virusImages[1], this.slotPositions[this.slots[i][0]][0], this.slotPositions[this.slots[i][0]][1], 33);
            } else {
               g.drawImage(this.virusImages[1], this.slotPositions[this.slots[i][0]][0], this.slotPositions[this.slots[i][0]][1], 33);
            }
         }

         // Anchor 40 is RIGHT|BOTTOM, so the cursor's bottom-right corner sits 7 px right of and 2
         // px below its point.
         g.drawImage(this.playerImages[this.cursorImage], this.cursorX + 7, this.cursorY + 2, 40);
         if(!this.game.curtainRunning) {
            this.overlay.drawImage(g, this.machineImage);
         }

         this.game.paintHud(g, GameStage.pressed);
         this.game.curtainRunning = StageCurtain.draw(g, this.game.curtainRunning, this.game.curtainOpening, this.game.curtainParams[0], this.game.curtainParams[1], this.game.curtainParams[2], this.game.curtainParams[3], this.game.curtainParams[4], this.game.curtainParams[5], this.game.curtainParams[6], this.game.curtainParams[7]);
      }
   }

   public final void update() {
      // All play halts while GameStage.pressed is clear.
      if(GameStage.pressed) {
         switch(this.state) {
         case 0:
            if(!GameStage.shakeReady) {
               ++this.tick;
               if(this.tick > 999) {
                  this.tick = 0;
               }

               // Every spawnInterval updates the target moves: the old target reverts to idle
               // unless it has been cleared, and a random uncleared row, possibly the same one,
               // becomes the target. With interval 30 this fires at tick 29, 59, ... 989; after
               // the wrap at 1000 the next firing is at tick 29, so that gap is 40 updates instead
               // of 30.
               if(this.tick % this.spawnInterval == this.spawnInterval - 1) {
                  if(this.slots[this.targetSlot][1] != 0) {
                     this.slots[this.targetSlot][1] = 1;
                  }

                  this.targetSlot = randomSlot(this.slots);
                  this.slots[this.targetSlot][1] = 2;
               }

               // Key flags are checked in keypad order, so selectedKey equals the slotPositions
               // index of the matching cell; the direction and fire flags take indices 1, 3, 4, 5
               // and 7. Only the first set flag counts, clearKeys drops the rest, and the hit is
               // resolved on the next update while paint shows the cursor on the cell.
               if(MainCanvas.onePressed) {
                  MainCanvas.clearKeys();
                  this.selectedKey = 0;
                  this.state = 1;
                  this.cursorX = this.slotPositions[this.selectedKey][0];
                  this.cursorY = this.slotPositions[this.selectedKey][1];
                  this.cursorImage = 1;
               } else if(MainCanvas.upPressed) {
                  MainCanvas.clearKeys();
                  this.selectedKey = 1;
                  this.state = 1;
                  this.cursorX = this.slotPositions[this.selectedKey][0];
                  this.cursorY = this.slotPositions[this.selectedKey][1];
                  this.cursorImage = 1;
               } else if(MainCanvas.threePressed) {
                  MainCanvas.clearKeys();
                  this.selectedKey = 2;
                  this.state = 1;
                  this.cursorX = this.slotPositions[this.selectedKey][0];
                  this.cursorY = this.slotPositions[this.selectedKey][1];
                  this.cursorImage = 1;
               } else if(MainCanvas.leftPressed) {
                  MainCanvas.clearKeys();
                  this.selectedKey = 3;
                  this.state = 1;
                  this.cursorX = this.slotPositions[this.selectedKey][0];
                  this.cursorY = this.slotPositions[this.selectedKey][1];
                  this.cursorImage = 1;
               } else if(MainCanvas.firePressed) {
                  MainCanvas.clearKeys();
                  this.selectedKey = 4;
                  this.state = 1;
                  this.cursorX = this.slotPositions[this.selectedKey][0];
                  this.cursorY = this.slotPositions[this.selectedKey][1];
                  this.cursorImage = 1;
               } else if(MainCanvas.rightPressed) {
                  MainCanvas.clearKeys();
                  this.selectedKey = 5;
                  this.state = 1;
                  this.cursorX = this.slotPositions[this.selectedKey][0];
                  this.cursorY = this.slotPositions[this.selectedKey][1];
                  this.cursorImage = 1;
               } else if(MainCanvas.sevenPressed) {
                  MainCanvas.clearKeys();
                  this.selectedKey = 6;
                  this.state = 1;
                  this.cursorX = this.slotPositions[this.selectedKey][0];
                  this.cursorY = this.slotPositions[this.selectedKey][1];
                  this.cursorImage = 1;
               } else if(MainCanvas.downPressed) {
                  MainCanvas.clearKeys();
                  this.selectedKey = 7;
                  this.state = 1;
                  this.cursorX = this.slotPositions[this.selectedKey][0];
                  this.cursorY = this.slotPositions[this.selectedKey][1];
                  this.cursorImage = 1;
               } else if(MainCanvas.ninePressed) {
                  MainCanvas.clearKeys();
                  this.selectedKey = 8;
                  this.state = 1;
                  this.cursorX = this.slotPositions[this.selectedKey][0];
                  this.cursorY = this.slotPositions[this.selectedKey][1];
                  this.cursorImage = 1;
               } else if(MainCanvas.starPressed) {
                  MainCanvas.clearKeys();
                  this.selectedKey = 9;
                  this.state = 1;
                  this.cursorX = this.slotPositions[this.selectedKey][0];
                  this.cursorY = this.slotPositions[this.selectedKey][1];
                  this.cursorImage = 1;
               } else if(MainCanvas.zeroPressed) {
                  MainCanvas.clearKeys();
                  this.selectedKey = 10;
                  this.state = 1;
                  this.cursorX = this.slotPositions[this.selectedKey][0];
                  this.cursorY = this.slotPositions[this.selectedKey][1];
                  this.cursorImage = 1;
               } else if(MainCanvas.hashPressed) {
                  MainCanvas.clearKeys();
                  this.selectedKey = 11;
                  this.state = 1;
                  this.cursorX = this.slotPositions[this.selectedKey][0];
                  this.cursorY = this.slotPositions[this.selectedKey][1];
                  this.cursorImage = 1;
               }
            }
            break;
         case 1:                                 // 攻击状态
            if(!GameStage.shakeReady) {
               // Positions are unique after load, so at most one row matches the key.
               boolean found = false;

               for(int i = 0; i < this.slots.length; ++i) {
                  if(this.slots[i][0] == this.selectedKey) {
                     this.selectedSlot = i;
                     found = true;
                     break;
                  }
               }

               if(found) {
                  // Hitting a non-target virus marks it 3 and sends the cursor home; state 2 turns
                  // it back to 1 on the next update.
                  if(this.slots[this.selectedSlot][1] == 1) {
                     this.slots[this.selectedSlot][1] = 3;
                     this.state = 2;
                     this.cursorX = this.homeX;
                     this.cursorY = this.homeY;
                     this.cursorImage = 0;
                  } else if(this.slots[this.selectedSlot][1] == 2) {
                     boolean allCleared = true;
                     this.slots[this.selectedSlot][1] = 0;
                     this.cursorX = this.homeX;
                     this.cursorY = this.homeY;
                     this.cursorImage = 0;
                     this.state = 0;

                     for(int i = 0; i < this.slots.length; ++i) {
                        if(this.slots[i][1] != 0) {
                           allCleared = false;
                           break;
                        }
                     }

                     if(!allCleared) {
                        this.targetSlot = randomSlot(this.slots);
                        this.slots[this.targetSlot][1] = 2;
                     } else {
                        this.state = 5;
                     }
                  } else {
                     // A cleared row or an empty cell just sends the cursor home and waits for the
                     // next key.
                     this.cursorX = this.homeX;
                     this.cursorY = this.homeY;
                     this.cursorImage = 0;
                     this.state = 0;
                  }
               } else {
                  this.cursorX = this.homeX;
                  this.cursorY = this.homeY;
                  this.cursorImage = 0;
                  this.state = 0;
               }
            }
            break;
         case 2:
            if(!GameStage.shakeReady) {
               // Runs one update after a wrong hit, so state 3, drawn with the target's image,
               // lasts a single update.
               this.slots[this.selectedSlot][1] = 1;
               this.state = 0;
            }
            break;
         case 5:                         // 胜利状态
            GameStage.transitioning = true;
            // Win countdown: at 30 the curtain starts closing, and once paint's StageCurtain.draw
            // reports that it has stopped, onWin fires and the images are dropped.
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
         case 6:                         // 失败状态
            GameStage.transitioning = true;
            // Same countdown as the win, but it ends in onLose.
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

         // Checked after the switch, so a shake forces state 6 even during the win countdown.
         if(GameStage.shakeReady) {
            this.state = 6;
         }
      }

   }

   public final void load() {
      this.machineImage = GameUtil.loadImage("/game/jida.png");
      this.backImage = GameUtil.loadImage("/game/4_2_back.png");
      this.playerImages = new Image[2];
      this.playerImages[0] = GameUtil.loadImage("/game/4_2_c1.png");
      this.playerImages[1] = GameUtil.loadImage("/game/4_2_c2.png");
      this.virusImages = new Image[3];

      int i;
      for(i = 0; i < this.virusImages.length; ++i) {
         this.virusImages[i] = GameUtil.loadImage("/game/4_2_" + i + ".png");
      }

      // Difficulty sets how many viruses there are (2 to 4) and how many updates the target stays
      // put: 30 for difficulty 0 to 2, 20 otherwise; any unlisted value gets 3 viruses.
      switch(GameStage.difficulty) {
      case 0:
         this.slotCount = 2;
         this.spawnInterval = 30;
         break;
      case 1:
         this.slotCount = 3;
         this.spawnInterval = 30;
         break;
      case 2:
         this.spawnInterval = 30;
         this.slotCount = 4;
         break;
      case 3:
         this.slotCount = 2;
         this.spawnInterval = 20;
         break;
      case 4:
         this.slotCount = 3;
         this.spawnInterval = 20;
         break;
      case 5:
         this.spawnInterval = 20;
         this.slotCount = 4;
         break;
      default:
         this.slotCount = 3;
         this.spawnInterval = 20;
      }

      // Redraws the whole set until all positions differ, which the key lookup in update relies
      // on.
      do {
         this.slots = new int[this.slotCount][4];

         for(i = 0; i < this.slots.length; ++i) {
            this.slots[i][0] = GameUtil.randomInt(0, 11);
            this.slots[i][1] = 1;
         }
      } while(hasDuplicate(this.slots));

      // Exchange sort of positions, ascending; only [0] is swapped because every [1] is still 1
      // here, so rows stay consistent. Positions 7, 2, 5 become 2, 7, 5 and then 2, 5, 7.
      for(i = 0; i < this.slots.length; ++i) {
         for(int j = i + 1; j < this.slots.length; ++j) {
            if(this.slots[i][0] > this.slots[j][0]) {
               int tmp = this.slots[j][0];
               this.slots[j][0] = this.slots[i][0];
               this.slots[i][0] = tmp;
            }
         }
      }

      // The first target is picked after sorting, so targetSlot refers to the final row order.
      this.targetSlot = randomSlot(this.slots);
      this.slots[this.targetSlot][1] = 2;
   }

   /**
    * True if two rows share a position; an empty or single-row array never counts as a duplicate.
    */
   private static boolean hasDuplicate(int[][] slots) {
      for(int i = 0; i < slots.length; ++i) {
         for(int j = i + 1; j < slots.length; ++j) {
            if(slots[i][0] == slots[j][0]) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Draws row indices at random until one is uncleared, so it returns only if some row has a
    * non-zero state; each caller here calls it while at least one row is uncleared.
    */
   private static int randomSlot(int[][] slots) {
      int index;
      do {
         index = GameUtil.randomInt(0, slots.length - 1);
      } while(slots[index][1] == 0);

      return index;
   }

   /**
    * Drops the image references and the overlay and requests a collection; slots are kept, and
    * paint reaches only its black branch afterwards.
    */
   public final void release() {
      this.machineImage = null;
      this.backImage = null;
      this.virusImages = null;
      this.playerImages = null;
      this.overlay = null;
      System.gc();
   }
}
