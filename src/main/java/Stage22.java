/*
 * Runs a needle-threading mini-game: a hand slides left toward a needle by one pixel per frame
 * while up and down steer it vertically. On arrival, an overlap test against the needle's eye
 * either lets the thread go through (state 1, then the win state 5) or loses (state 6). render
 * draws the needle, the hand and the end picture, and both endings close the curtain before
 * calling onWin or onLose. The positions, the images and endImages are package fields that must be
 * set before render or update run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage22 {
    private GameStage game;
    private String hintText="本关提示:男人也要会做针线活。 通过上/下键，控制手的位置将线穿进针孔。";
    private SlideTransition overlay = null;
    /**
     * 0 steers, 1 pulls the thread through, and 5 and 6 are the win and loss endings; 2 to 4 do
     * nothing.
     */
    private int state = 0;
    private int timer = 0;
    Image tipImage = null;
    Image needleImage = null;
    Image handImage = null;
    Image[] endImages = null;
    int needleX = 0;
    int needleY = 0;
    /**
     * Height of the eye box used by the threading test; it is not drawn.
     */
    int needleHeight = 0;
    int handX = 0;
    int handY = 0;
    private boolean movingUp = false;
    private boolean movingDown = false;

    public Stage22(GameStage g) {
        this.overlay = new SlideTransition();
        this.game = g;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = hintText;
        this.timer = 0;
    }

    public final void render(Graphics g) {
        if (this.game.curtainRunning || this.timer < 30) {
            g.setColor(1723101);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.needleImage, this.needleX, this.needleY, 0);
            g.drawImage(this.handImage, this.handX, this.handY, 0);
            // End pictures are centred at (120, 160): endImages[0] on a win and endImages[1] on a
            // loss.
            if (this.state == 5) {
                g.drawImage(this.endImages[0], 120, 160, 3);
            }

            if (this.state == 6) {
                g.drawImage(this.endImages[1], 120, 160, 3);
            }

            if (!this.game.curtainRunning) {
                this.overlay.drawImage(g, this.tipImage);
            }

            this.game.paintHud(g, GameStage.pressed);
            this.game.curtainRunning = StageCurtain.draw(g, this.game.curtainRunning, this.game.curtainOpening, this.game.curtainParams[0], this.game.curtainParams[1], this.game.curtainParams[2], this.game.curtainParams[3], this.game.curtainParams[4], this.game.curtainParams[5], this.game.curtainParams[6], this.game.curtainParams[7]);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }

    }

    public final void update() {
        if (GameStage.pressed) {
            switch(this.state) {
                case 0:
                    if (!GameStage.shakeReady) {
                        if (MainCanvas.upPressed) {
                            MainCanvas.clearKeys();
                            // The chosen direction persists until the other key is pressed. Up
                            // lowers handY by 2 per frame and down raises it by 2.
                            this.movingUp = true;
                            this.movingDown = false;
                        }

                        if (MainCanvas.downPressed) {
                            MainCanvas.clearKeys();
                            this.movingDown = true;
                            this.movingUp = false;
                        }

                        // The hand advances until its x reaches the needle's right edge. For a
                        // needle at x 100 that is 20 px wide, the test runs when handX is 120.
                        // handY has no limit.
                        if (this.handX > this.needleX + this.needleImage.getWidth()) {
                            --this.handX;
                            if (this.movingDown) {
                                this.handY += 2;
                            }

                            if (this.movingUp) {
                                this.handY -= 2;
                            }
                        } else {
                            GameStage.transitioning = true;
                            // On arrival, a 5x1 point 20 px below handY must overlap the eye box,
                            // which starts 2 px below needleY and is needleHeight tall. A miss
                            // loses at once.
                            if (MainCanvas.rectOverlap(this.needleX, this.needleY + 2, this.needleImage.getWidth(), this.needleHeight, this.handX, this.handY + 20, 5, 1)) {
                                this.state = 1;
                            } else {
                                this.state = 6;
                                this.handX -= 2;
                            }
                        }
                    }
                    break;
                case 1:
                    // After threading, the hand keeps moving until it is 8 px left of needleX;
                    // with needleX 100 it stops at 92 and the win ending starts.
                    if (this.needleX - this.handX < 8) {
                        --this.handX;
                    } else {
                        this.state = 5;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                default:
                    break;
                case 5:
                    // Both endings: frame 30 starts the closing curtain, and after render's
                    // curtain call clears curtainRunning, the result is reported and the images
                    // are dropped.
                    GameStage.transitioning = true;
                    ++this.timer;
                    if (this.timer == 30) {
                        this.game.curtainRunning = true;
                        this.game.curtainOpening = false;
                    }

                    if (!this.game.curtainRunning && this.timer > 30) {
                        this.game.onWin();
                        this.release();
                    }
                    break;
                case 6:
                    GameStage.transitioning = true;
                    ++this.timer;
                    if (this.timer == 30) {
                        this.game.curtainRunning = true;
                        this.game.curtainOpening = false;
                    }

                    if (!this.game.curtainRunning && this.timer > 30) {
                        this.game.onLose();
                        this.release();
                    }
            }

            // A set shakeReady forces the loss ending from any state, even when a win is in
            // progress.
            if (GameStage.shakeReady) {
                this.state = 6;
            }
        }

    }

    /**
     * Clears the image references and the overlay; positions and the state stay as they are.
     */
    public final void release() {
        this.tipImage = null;
        this.needleImage = null;
        this.handImage = null;
        this.endImages = null;
        this.overlay = null;
        System.gc();
    }
}
