/*
 * Runs a coin-collecting mini-game on a 5x4 grid. update moves the player 8 px per frame in one
 * direction, refuses moves that would hit an obstacle box, wraps the player around the play area
 * and clears any coin its hitbox touches. paint draws the dish tiles in two passes around the
 * player and animates the remaining coins from a strip image. When no coin is left the win ending
 * runs; shakeReady or state 6 runs the loss ending in endStage. playerSprite, anchors, obstacles
 * and the images must be set before update or paint, since both read them without checks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage3 {
    public GameStage game;
    private String hintText="本关提示:好老公一定很能赚钱的呦！操作：上下左右控制跑动，收集金币。";
    SlideTransition overlay = null;
    private int state = 0;
    int frameCount = 0;
    Image shoujiImage = null;
    Image spriteImage = null;
    Image[] dishImages = null;
    Image cellImage = null;
    AnimatedActor playerSprite = null;
    Sprite sprite = null;
    /**
     * Pixels moved per frame; also the look-ahead distance for the obstacle test.
     */
    private int speed = 8;
    /**
     * Sprite draw position; the hitbox is sprite part 1 shifted by this offset.
     */
    int offsetX = 0;
    int offsetY = 0;
    /**
     * Only the halves of these values are used, 15 and 20, for wrapping.
     */
    private int spriteWidth = 30;
    private int spriteHeight = 40;
    /**
     * Top-left positions of the dish tiles drawn by paint.
     */
    int[][] anchors = null;
    /**
     * Rows of {x, y, width, height} boxes that block movement. The movement loops index this array
     * by anchors.length, so it needs at least as many rows as anchors.
     */
    int[][] obstacles = null;
    private boolean allCleared = false;
    /**
     * Coin cells: any value other than 0 or 5 is a coin, and collecting one sets it to 0. Cell (i,
     * j) covers a 15x15 box at (70 + 40j, 62 + 40i); for example, row 2, column 1 sits at (110,
     * 142).
     */
    int[][] grid = new int[][]{{0, 5, 0, 5}, {0, 5, 0, 5}, {0, 0, 0, 0}, {0, 5, 0, 5}, {0, 5, 0, 5}};
    /**
     * Coin animation frame, from 0 to 3, starting at 1.
     */
    private int animFrame = 1;
    private int tick = 0;

    public Stage3(GameStage game) {
        this.overlay = new SlideTransition();
        this.game = game;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = hintText;
        this.frameCount = 0;
    }

    public final void update() {
        // Hitbox of sprite part 1 in screen coordinates, taken before any move this frame, so
        // pickups and collision tests use the previous position.
        int spriteX = this.playerSprite.sprite.getPartX(1) + this.offsetX;
        int spriteY = this.playerSprite.sprite.getPartY(1) + this.offsetY;
        int spriteW = this.playerSprite.sprite.getPartWidth(1);
        int spriteH = this.playerSprite.sprite.getPartHeight(1);
        int i;
        int j;
        if (GameStage.pressed) {
            switch(this.state) {
                case 0:
                    if (!GameStage.shakeReady) {
                        // tick wraps from 999 to 0. animFrame steps when tick mod 4 is 2, which is
                        // once every four frames, cycling from 0 to 3.
                        ++this.tick;
                        if (this.tick > 999) {
                            this.tick = 0;
                        }

                        if (this.tick % 4 == 2) {
                            ++this.animFrame;
                            if (this.animFrame > 3) {
                                this.animFrame = 0;
                            }
                        }

                        // allCleared stays true only if no coin cell remains. A coin picked up
                        // this frame still sets it to false, so the win state starts on the frame
                        // after the last pickup.
                        this.allCleared = true;

                        for(i = 0; i < this.grid.length; ++i) {
                            for(j = 0; j < this.grid[0].length; ++j) {
                                if (this.grid[i][j] != 5 && this.grid[i][j] != 0) {
                                    if (MainCanvas.rectOverlap(70 + j * 40, 62 + i * 40, 15, 15, spriteX, spriteY, spriteW, spriteH)) {
                                        this.grid[i][j] = 0;
                                    }

                                    this.allCleared = false;
                                }
                            }
                        }

                        if (this.allCleared) {
                            this.state = 5;
                            break;
                        }

                        // Only one direction is handled per frame, in the order left, right, up,
                        // down, and each sets its sprite action (6, 4, 5, 3).
                        this.playerSprite.update();
                        boolean ok;
                        int k;
                        if (MainCanvas.leftPressed) {
                            this.playerSprite.setAction(6);
                            ok = true;

                            // The move is refused if the hitbox, shifted by speed, would overlap
                            // any obstacle box.
                            for(k = 0; k < this.anchors.length; ++k) {
                                if (MainCanvas.rectOverlap(spriteX - this.speed, spriteY, spriteW, spriteH, this.obstacles[k][0], this.obstacles[k][1], this.obstacles[k][2], this.obstacles[k][3])) {
                                    ok = false;
                                }
                            }

                            if (ok) {
                                this.offsetX -= this.speed;
                                // Horizontal wrap: past the left edge offsetX becomes 240 - 15 =
                                // 225, and past 240 it becomes 15.
                                if (this.offsetX < 0) {
                                    this.offsetX = 240 - this.spriteWidth / 2;
                                }
                            }
                        } else if (MainCanvas.rightPressed) {
                            this.playerSprite.setAction(4);
                            ok = true;

                            for(k = 0; k < this.anchors.length; ++k) {
                                if (MainCanvas.rectOverlap(spriteX + this.speed, spriteY, spriteW, spriteH, this.obstacles[k][0], this.obstacles[k][1], this.obstacles[k][2], this.obstacles[k][3])) {
                                    ok = false;
                                }
                            }

                            if (ok) {
                                this.offsetX += this.speed;
                                if (this.offsetX > 240) {
                                    this.offsetX = this.spriteWidth / 2;
                                }
                            }
                        } else if (MainCanvas.upPressed) {
                            this.playerSprite.setAction(5);
                            ok = true;

                            for(k = 0; k < this.anchors.length; ++k) {
                                if (MainCanvas.rectOverlap(spriteX, spriteY - this.speed, spriteW, spriteH, this.obstacles[k][0], this.obstacles[k][1], this.obstacles[k][2], this.obstacles[k][3])) {
                                    ok = false;
                                }
                            }

                            if (ok) {
                                this.offsetY -= this.speed;
                                // Vertical wrap uses offsetY - 20: moving up below 62 jumps to
                                // offsetY 240, and moving down past 240 jumps to 62 + 20 = 82.
                                if (this.offsetY - this.spriteHeight / 2 < 62) {
                                    this.offsetY = 240;
                                }
                            }
                        } else if (MainCanvas.downPressed) {
                            this.playerSprite.setAction(3);
                            ok = true;

                            for(k = 0; k < this.anchors.length; ++k) {
                                if (MainCanvas.rectOverlap(spriteX, spriteY + this.speed, spriteW, spriteH, this.obstacles[k][0], this.obstacles[k][1], this.obstacles[k][2], this.obstacles[k][3])) {
                                    ok = false;
                                }
                            }

                            if (ok) {
                                this.offsetY += this.speed;
                                if (this.offsetY - this.spriteHeight / 2 > 240) {
                                    this.offsetY = 62 + this.spriteHeight / 2;
                                }
                            }
                        }
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                default:
                    break;
                // Win sequence. Frame 30 raises game.curtainRunning, then onWin runs once curtainRunning has been
                // cleared again. frameCount is shared with endStage.
                case 5:
                    GameStage.transitioning = true;
                    ++this.frameCount;
                    if (this.frameCount == 30) {
                        this.game.curtainRunning = true;
                        this.game.curtainOpening = false;
                    }

                    if (!this.game.curtainRunning && this.frameCount > 30) {
                        this.game.onWin();
                        this.release();
                    }
                    break;
                case 6:
                    this.endStage();
            }

            // Checked after the switch, so the losing sequence runs on every frame while
            // shakeReady is set, unless the win (5) or loss (6) sequence already runs.
            if (GameStage.shakeReady && this.state < 5) {
                this.endStage();
            }
        }

    }

    /**
     * Draws the same scene in every state; no curtain or tip overlay is drawn here.
     */
    public final void paint(Graphics g) {
        g.setColor(2502246);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16711935);

        int i;
        // Anchors 0..2 are drawn before the player and the rest after, so the later tiles cover
        // the sprite. Anchors 1 and 4 use dishImages[0].
        for(i = 0; i < 3; ++i) {
            if (i == 1) {
                g.drawImage(this.dishImages[0], this.anchors[1][0], this.anchors[1][1], 0);
            } else {
                g.drawImage(this.dishImages[1], this.anchors[i][0], this.anchors[i][1], 0);
            }
        }

        this.playerSprite.draw(g, this.offsetX, this.offsetY);

        for(i = 3; i < this.anchors.length; ++i) {
            if (i != 1 && i != 4) {
                g.drawImage(this.dishImages[1], this.anchors[i][0], this.anchors[i][1], 0);
            } else {
                g.drawImage(this.dishImages[0], this.anchors[i][0], this.anchors[i][1], 0);
            }
        }

        for(i = 0; i < this.grid.length; ++i) {
            for(int j = 0; j < this.grid[0].length; ++j) {
                if (this.grid[i][j] != 5 && this.grid[i][j] != 0) {
                    // Each coin is drawn by clipping to its 15x15 box and shifting the strip image
                    // left by animFrame * 15, so frame 2 shows the strip's third 15-px column.
                    g.setClip(70 + j * 40, 62 + i * 40, 15, 15);
                    g.drawImage(this.cellImage, 70 + j * 40 - this.animFrame * 15, 62 + i * 40, 0);
                }
            }
        }

        // The clip is reset so that later drawing is not confined to the last coin box.
        GameUtil.resetClip(g);
    }

    /**
     * Drops image and sprite references; grid, anchors, obstacles and offsets keep their values.
     */
    public final void release() {
        this.shoujiImage = null;
        this.spriteImage = null;
        this.dishImages = null;
        this.cellImage = null;
        this.playerSprite = null;
        this.sprite = null;
        this.overlay = null;
        System.gc();
    }

    // Runs the losing sequence: after 30 frames hands control back to the game.
    private void endStage() {
        GameStage.transitioning = true;
        ++this.frameCount;
        // Frame 30 starts the closing curtain, and onLose and release run on a later frame, once
        // curtainRunning is false again.
        if (this.frameCount == 30) {
            this.game.curtainRunning = true;
            this.game.curtainOpening = false;
        }

        if (!this.game.curtainRunning && this.frameCount > 30) {
            this.game.onLose();
            this.release();
        }

    }
}
