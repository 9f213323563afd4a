/*
 * Runs a falling minigame on a 240-wide area. The player character drops by speed pixels per frame
 * toward a row of floor tiles with one gap column, and can be steered left or right until it
 * reaches the gap. loadImages must run first: it loads the images, builds the animated player, and
 * picks the gap column, the fall speed and an optional obstacle from GameStage.difficulty. Each
 * update drifts a background pair, moves the player and tests a 10-pixel hit strip against the
 * tile tops and the obstacle. Dropping below y 235 wins, while a collision or game.shakeReady
 * loses; both outcomes close the stage curtain, call GameStage back and release the images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TreasureScene {
    public GameStage game;
    /**
     * 0 is play, 5 the winning exit after falling through the gap, 6 the losing exit.
     */
    private int state = 0;
    /**
     * Top-left of the drifting background pair; only x changes, moving one pixel left per frame.
     */
    private int ballX = 50;
    private int ballY = 120;
    /**
     * Index of the floor tile replaced by the gap; the obstacle is drawn above the same column.
     */
    private int column = 0;
    /**
     * Pixels fallen per frame, set by difficulty; steering moves speed + 2 per frame.
     */
    private int speed = 0;
    private String hint = "本关提示:要对财富保持敏锐的嗅觉。操作：方向键左右控制人物拾到宝石。";
    private int playerX = 120;
    private int playerY = 87;
    Image qubaoImage = null;
    private Image[] images = null;
    private Image imgFrame = null;
    private Image spriteImage = null;
    SlideTransition overlay = new SlideTransition();
    private AnimatedActor player = null;
    private Sprite playerSprite = null;
    /**
     * Frames counted during either exit; at 30 the curtain is told to close.
     */
    int exitTimer = 0;

    public TreasureScene(GameStage game) {
        this.game = game;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = this.hint;
        this.exitTimer = 0;

    }

    public final void update() {
        if (GameStage.pressed) {
            // The hit strip is 10 pixels tall, starts 10 above the player's offset y, and is inset
            // 6 pixels from each side of sprite part 1. For example, a part at x 0 that is 40
            // wide, with playerX 120, spans x 126 to 154.
            int hitLeft = this.player.sprite.getPartX(1) + this.playerX + 6;
            int hitTop = this.playerY + this.player.offsetY - 10;
            int hitWidth = this.player.sprite.getPartWidth(1) - 12;
            switch (this.state) {
                case 0:
                    if (!game.transitioning) {
                        ballX--;
                        // Once the pair is more than 110 pixels past the left edge, it restarts at
                        // x 240.
                        if (ballX + 110 < 0) {
                            this.ballX = 240;
                        }
                        //玩家
                        playerY += speed;
                        // Getting below 235 without touching a tile means the player went through
                        // the gap, so this is the win, with sprite action 14.
                        if (playerY > 235) {
                            this.state = 5;
                            this.player.setAction(14);
                        }
                        // Dividing 240 by the tile width and adding 1 covers the width plus any
                        // remainder; for example, 48-pixel tiles give 6 tiles reaching x 288.
                        for (int i = 0; i < 240 / images[2].getWidth() + 1; i++) {
                            if (i != column) {
                                // A solid tile ends the round as a loss if the strip meets a
                                // 10-pixel band at its top, inset 5 pixels on each side.
                                if (MainCanvas.rectOverlap(hitLeft, hitTop, hitWidth, 10,
                                        i * images[2].getWidth() + 5, 240 - images[2].getHeight(), images[2].getWidth() - 10, 10)) {
                                    state = 6;
                                }
                            } else {
                                // Steering is read only in the gap column's pass, so once per
                                // frame, and it stops as soon as the strip enters the gap's
                                // full-height rectangle, fixing x for the drop.
                                if (!MainCanvas.rectOverlap(hitLeft, hitTop, hitWidth, 10,
                                        i * images[2].getWidth() + 5, 240 - images[2].getHeight(), images[2].getWidth() - 10, images[2].getHeight())) {
                                    if (MainCanvas.leftPressed) {
                                        if (this.playerX > 0) {
                                            this.playerX -= (speed + 2);
                                        }
                                    } else if (MainCanvas.rightPressed) {
                                        // Bounds are tested before moving, so x can end up past 0
                                        // or 240 by up to speed + 2.
                                        if (this.playerX < 240) {
                                            this.playerX += (speed + 2);
                                        }
                                    }
                                }
                            }
                        }
                        // The obstacle exists from difficulty 1 upward and hangs at y 120 over the
                        // gap column; touching it, down to its height minus 10, loses.
                        if (this.imgFrame != null) {
                            if (MainCanvas.rectOverlap(hitLeft, hitTop, hitWidth, 10,
                                    this.column * images[2].getWidth(), 120,
                                    this.imgFrame.getWidth(), this.imgFrame.getHeight() - 10)) {
                                this.state = 6;
                            }
                        }
                    }
                    break;

                // The winning exit keeps animating the player and counts to 30 to close the
                // curtain, then calls onWin and releases the images once the curtain has finished.
                case 5:
                    player.update();
                    game.transitioning = true;
                    this.exitTimer++;
                    if (this.exitTimer == 30) {
                        game.curtainRunning = true;
                        game.curtainOpening = false;
                    }
                    if (!game.curtainRunning && this.exitTimer > 30) {
                        game.onWin();
                        this.releaseImages();
                    }
                    break;
                case 6:
                    endRound();
                    break;
            }
            // A shake at any point takes the losing path; because this runs after the switch, in
            // state 6 the exit timer advances twice per frame.
            if (game.shakeReady) {
                endRound();
            }

        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        int i;
        // The background strip is tiled at y 62 with the same width-coverage rule as the floor.
        for (i = 0; i < 240 / images[0].getWidth() + 1; i++) {
            g.drawImage(this.images[0], i * images[0].getWidth(), 62, 0);
        }
        for (i = 0; i < 240 / images[2].getWidth() + 1; i++) {
            // The gap column shows images[1] centred in its tile slot instead of a floor tile, and
            // hides it once the player has won.
            if (i == column) {
                if (this.state != 5) {
                    g.drawImage(this.images[1], i * images[2].getWidth() + images[2].getWidth() / 2, 240 - images[2].getHeight() / 2, 3);
                }
            } else {
                g.drawImage(this.images[2], i * images[2].getWidth(), 240, 36);
            }
        }
        g.drawImage(this.images[3], this.ballX, this.ballY, 0);
        g.drawImage(this.images[4], this.ballX + 100, this.ballY - 50, 0);
        if (this.imgFrame != null) {
            g.drawImage(this.imgFrame, this.column * images[2].getWidth(), 120, 0);
        }
        this.player.draw(g, this.playerX, this.playerY);
    }

    public final void loadImages() {
        qubaoImage = GameUtil.loadImage("/game/qubao.png");
        images = null;
        images = new Image[7];
        for (int i = 0; i < images.length; i++) {
            images[i] = GameUtil.loadImage("/game/1_5_" + i + ".png");
        }
        spriteImage = GameUtil.loadImage("/game/0_0.png");
        // The sprite and actor are built only when absent; releaseImages clears them, so a later
        // load rebuilds them with action 12.
        if (this.playerSprite == null) {
            this.playerSprite = new Sprite("/game/0_0.sprite", spriteImage);
            this.player = new AnimatedActor(this.playerSprite, 0, 0, 0);
            this.player.setAction(12);
        }

        column = GameUtil.randomInt(1, 4);
        // Difficulty 0 falls at 4 with no obstacle and 1 falls at 5 with images[6]; from 2 upward
        // images[5] is used, with speed rising by one per level, and any other value falls at 11.
        switch (GameStage.difficulty) {
            case 0:
                this.speed = 4;
                break;
            case 1:
                this.speed = 5;
                this.imgFrame = images[6];
                break;
            case 2:
                this.speed = 6;
                this.imgFrame = images[5];
                break;
            case 3:
                this.imgFrame = images[5];
                this.speed = 7;
                break;
            case 4:
                this.imgFrame = images[5];
                this.speed = 8;
                break;
            case 5:
                this.imgFrame = images[5];
                this.speed = 9;
                break;
            case 6:
                this.imgFrame = images[5];
                this.speed = 10;
                break;
            default:
                this.imgFrame = images[5];
                this.speed = 11;
                break;
        }

    }


    /**
     * Drops every image, the player and the overlay so they can be collected, then asks the VM to
     * collect.
     */
    public final void releaseImages() {
        this.qubaoImage = null;
        this.images = null;
        this.spriteImage = null;
        this.imgFrame = null;
        this.player = null;
        this.playerSprite = null;
        this.overlay = null;
        System.gc();
    }

    /**
     * Losing exit shared by state 6 and shakeReady: it counts frames, closes the curtain at 30
     * and, once the curtain has finished, calls onLose and releases the images.
     */
    private void endRound() {
        game.transitioning = true;
        this.exitTimer++;
        if (this.exitTimer == 30) {
            game.curtainRunning = true;
            game.curtainOpening = false;
        }
        if (!game.curtainRunning && this.exitTimer > 30) {
            game.onLose();
            this.releaseImages();
        }
    }

}
