/*
 * Runs a shooting level. A blinking crosshair moves over a line-drawn scene, and each fire press
 * spends one shot; two updates later, the shot removes the first live target under the crosshair,
 * or ends the level as a loss if it misses. There are as many targets as shots, so every shot must
 * hit, and clearing all targets gives a win. States 0 (aiming), 1 (shot in flight), 5 (won) and 6
 * (lost) drive both update and paint. States 5 and 6 close the shared curtain after 30 frames,
 * then call onWin or onLose and release the assets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShootLevel {
    private GameStage game;
    private String hintText = "\u672c\u5173\u63d0\u793a:\u5f00\u67aa";
    private SlideTransition hintPanel = null;
    private int state = 0;
    private int timer = 0;
    private Image frameImage = null;
    private Image[] spriteImages = null;
    private Image[] overlayImages = null;
    private int playerX = 0;
    private int playerY = 0;
    /**
     * Index of the crosshair image; it alternates between 0 and 1 on each aiming update, so the
     * crosshair blinks.
     */
    private int crosshairFrame = 0;
    /**
     * Offset of the crosshair from its start, changed in step with playerX and playerY; paint
     * scales it to place the image in the bottom-right corner.
     */
    private int shadowX = 0;
    private int shadowY = 0;
    /**
     * Counts updates during a shot: it reaches 2 on the second update, when the shot is resolved
     * and the counter is reset to 0, and paint uses its value of 0 or 1 to pick a frame.
     */
    private int swingTimer = 0;
    /**
     * Shots left, drawn as icons; starts equal to the number of targets.
     */
    private int lives = 0;
    /**
     * One row per target: [0] is 1 while alive and 0 once hit, and [1] and [2] are its top-left x
     * and y.
     */
    private int[][] targets = null;

    public ShootLevel(GameStage game) {
        this.hintPanel = new SlideTransition();
        this.game = game;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = this.hintText;
        this.timer = 0;
    }

    public final void paint(Graphics graphics) {
        // After the closing curtain and 30 countdown frames only black is drawn, since the images
        // may have been released.
        if (!this.game.curtainRunning && this.timer >= 30) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            int i;
            graphics.setColor(3622221);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0);
            // Fixed outline lines of the scene, drawn before the targets.
            graphics.drawLine(0, 150, 45, 107);
            graphics.drawLine(45, 107, 113, 127);
            graphics.drawLine(113, 127, 193, 62);
            graphics.drawLine(120, 240, 165, 195);
            graphics.drawLine(165, 195, 255, 220);
            graphics.setColor(16777215);
            for (i = 0; i < this.targets.length; i++) {
                if (this.targets[i][0] != 0) {
                    // Targets below y 122 use image 6 and the others use image 5; the hit test
                    // uses the same threshold to choose its box, so the two must change together.
                    if (this.targets[i][2] > 122) {
                        graphics.drawImage(this.spriteImages[6], this.targets[i][1], this.targets[i][2], 20);
                    } else {
                        graphics.drawImage(this.spriteImages[5], this.targets[i][1], this.targets[i][2], 20);
                    }
                }
            }
            if (this.state == 1) {
                // During a shot, half of spriteImages[4] is drawn bottom-right anchored next to
                // the corner image: source y swingTimer * height / 2 takes the top half at 0 and
                // the bottom half at 1, offset by that image's size minus 15.
                GameUtil.drawRegion(graphics, this.spriteImages[4], ((this.shadowX / 5) * 3) + 232 - this.spriteImages[3].getWidth() + 15, ((this.shadowY / 5) + 260) - this.spriteImages[3].getHeight() + 15, 0, (this.swingTimer * this.spriteImages[4].getHeight()) / 2, this.spriteImages[4].getWidth(), this.spriteImages[4].getHeight() / 2, 40);
            }
            graphics.drawImage(this.spriteImages[this.crosshairFrame], this.playerX, this.playerY, 3);
            i = 0;
            // One icon per remaining shot, left to right from x 12, anchored bottom-left at y 240.
            while (i < this.lives) {
                graphics.drawImage(this.spriteImages[2], (this.spriteImages[2].getWidth() + 4) * i + 12, 240, 36);
                i++;
            }
            // Anchored bottom-right at 232 plus 3/5 of the horizontal offset and 260 plus 1/5 of
            // the vertical offset; e.g. after moving 50 px left and 20 px up, it sits at (202,
            // 256). The offsets are multiples of 5, so the division is exact.
            graphics.drawImage(this.spriteImages[3], ((this.shadowX / 5) * 3) + 232, (this.shadowY / 5) + 260, 40);
            if (this.state == 5) {
                graphics.drawImage(this.overlayImages[0], 120, 160, 3);
            }
            if (this.state == 6) {
                graphics.drawImage(this.overlayImages[1], 120, 160, 3);
            }
            if (!this.game.curtainRunning) {
                this.hintPanel.drawImage(graphics, this.frameImage);
            }
            this.game.paintHud(graphics, GameStage.pressed);
            this.game.curtainRunning = StageCurtain.draw(graphics, this.game.curtainRunning, this.game.curtainOpening, this.game.curtainParams[0], this.game.curtainParams[1], this.game.curtainParams[2], this.game.curtainParams[3], this.game.curtainParams[4], this.game.curtainParams[5], this.game.curtainParams[6], this.game.curtainParams[7]);
        }
    }

    public final void update() {
        if (GameStage.pressed) {
            switch(this.state) {
                case 0:
                    if (!GameStage.shakeReady) {
                        this.crosshairFrame = this.crosshairFrame == 0 ? 1 : 0;
                        // Each direction moves 5 px, and the bound is tested before the step, so
                        // from (120, 160) x stays within 5 to 235 and y within 60 to 240.
                        if (MainCanvas.upPressed && this.playerY > 62) {
                            this.playerY -= 5;
                            this.shadowY -= 5;
                        }
                        if (MainCanvas.downPressed && this.playerY < 240) {
                            this.playerY += 5;
                            this.shadowY += 5;
                        }
                        if (MainCanvas.leftPressed && this.playerX > 8) {
                            this.playerX -= 5;
                            this.shadowX -= 5;
                        }
                        if (MainCanvas.rightPressed && this.playerX < 232) {
                            this.playerX += 5;
                            this.shadowX += 5;
                        }
                        // Fire spends a shot and switches to state 1; the result is decided on the
                        // second update after that.
                        if (MainCanvas.firePressed) {
                            MainCanvas.clearKeys();
                            this.state = 1;
                            this.lives--;
                            break;
                        }
                    }
                    break;
                case 1:
                    if (!GameStage.shakeReady) {
                        int targetX;
                        int targetY;
                        int targetW;
                        int targetH;
                        int k;
                        int hit = 0;
                        boolean allCleared = true;
                        this.swingTimer++;
                        // Resolution waits until swingTimer reaches 2, so paint can show both
                        // flash frames first.
                        if (this.swingTimer == 2) {
                            this.swingTimer = 0;
                            hit = 0;
                            // only the first target under the crosshair is taken down per shot
                            for (int j = 0; j < this.targets.length; j++) {
                                if (this.targets[j][0] == 0) {
                                    continue;
                                }
                                // Hit boxes are insets of the target image: for image 6, 11 px in
                                // from the left and 5 from the top, 14 px narrower and 30 shorter;
                                // for image 5, 7 px in from the left, 14 narrower and 20 shorter.
                                if (this.targets[j][2] > 122) {
                                    targetX = this.targets[j][1] + 11;
                                    targetY = this.targets[j][2] + 5;
                                    targetW = this.spriteImages[6].getWidth() - 14;
                                    targetH = this.spriteImages[6].getHeight() - 30;
                                } else {
                                    targetX = this.targets[j][1] + 7;
                                    targetY = this.targets[j][2];
                                    targetW = this.spriteImages[5].getWidth() - 14;
                                    targetH = this.spriteImages[5].getHeight() - 20;
                                }
                                // The crosshair is tested as a 2 x 2 box at (playerX, playerY),
                                // the point the crosshair image is centred on.
                                if (MainCanvas.rectOverlap(targetX, targetY, targetW, targetH, this.playerX, this.playerY, 2, 2)) {
                                    // A hit kills that target and returns to aiming for the next
                                    // shot.
                                    this.targets[j][0] = 0;
                                    this.state = 0;
                                    hit = 1;
                                    break;
                                }
                            }
                            if (hit != 0) {
                                k = 0;
                                // After a hit, the level is won only when no live target remains.
                                while (k < this.targets.length) {
                                    if (this.targets[k][0] != 0) {
                                        allCleared = false;
                                        break;
                                    }
                                    k++;
                                }
                                if (allCleared) {
                                    this.state = 5;
                                    break;
                                }
                            } else {
                                // A miss loses at once, even with shots left.
                                this.state = 6;
                                break;
                            }
                        }
                    }
                    break;
                // Win countdown: at timer 30 the curtain starts closing, and once it has stopped
                // and timer is past 30, onWin is called and the assets are released.
                case 5:
                    GameStage.transitioning = true;
                    this.timer++;
                    if (this.timer == 30) {
                        this.game.curtainRunning = true;
                        this.game.curtainOpening = false;
                    }
                    if (!this.game.curtainRunning && this.timer > 30) {
                        this.game.onWin();
                        this.release();
                    }
                    break;
                // Loss countdown, identical to state 5 but ending in onLose.
                case 6:
                    GameStage.transitioning = true;
                    this.timer++;
                    if (this.timer == 30) {
                        this.game.curtainRunning = true;
                        this.game.curtainOpening = false;
                    }
                    if (!this.game.curtainRunning && this.timer > 30) {
                        this.game.onLose();
                        this.release();
                    }
                    break;
            }
            // Evaluated after the switch, so shakeReady overrides the state chosen on this frame.
            if (GameStage.shakeReady) {
                this.state = 6;
            }
        }
    }

    public final void loadAssets() {
        this.overlayImages = new Image[2];
        this.overlayImages[0] = GameUtil.loadImage("/game/2_4_2.png");
        this.overlayImages[1] = GameUtil.loadImage("/game/2_4_3.png");
        this.frameImage = GameUtil.loadImage("/game/sheji.png");
        this.spriteImages = new Image[7];
        for (int i = 0; i < this.spriteImages.length; i++) {
            this.spriteImages[i] = GameUtil.loadImage("/game/4_5_" + i + ".png");
        }
        this.playerX = 120;
        this.playerY = 160;
        // Difficulty 0 and 3 give 1 target, 1 and 4 give 2, and 2 and 5 give 3; shots and targets
        // are always the same number here.
        this.lives = (GameStage.difficulty % 3) + 1;
        this.targets = new int[this.lives][3];
        for (int i2 = 0; i2 < this.targets.length; i2++) {
            this.targets[i2][0] = 1;
            // Each target gets a random top-left position within x 40 to 200 and y 62 to 140;
            // targets may overlap, and one shot removes only one of them.
            this.targets[i2][1] = GameUtil.randomInt(40, 200);
            this.targets[i2][2] = GameUtil.randomInt(62, 140);
        }
    }

    /**
     * Drops the images, targets and hint panel and requests garbage collection; paint reads
     * targets, so loadAssets must run again before the scene is drawn.
     */
    public final void release() {
        this.frameImage = null;
        this.spriteImages = null;
        this.overlayImages = null;
        this.targets = null;
        this.hintPanel = null;
        System.gc();
    }
}
