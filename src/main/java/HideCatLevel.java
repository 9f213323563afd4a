/*
 * Runs a find-the-cat level. The play area is covered by a tiled overlay, and only the region
 * under a movable selection frame shows the background and the cats placed on it. loadAssets picks
 * a target group of four cat images, shows one picture from that group in the bottom panel, and
 * places cats on distinct preset slots so that only catSlots[0] belongs to that group. update
 * moves the frame and, on fire, wins only when that cat lies fully inside the frame. States 5 and
 * 6 then run the same 30-frame curtain countdown before onWin or onLose.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HideCatLevel {
    private GameStage game;
    private String hintText = "本关提示:我的小猫藏起来了，帮我把我的小猫找出来。操作：左右移动选择框，选择目标按5键确定。";
    private SlideTransition hintPanel = null;
    private int state = 0;
    private int timer = 0;
    private Image hintImage = null;
    private Image backgroundImage = null;
    private Image[] catImages = null;
    private Image[] markImages = null;
    private Image[] uiImages = null;
    /**
     * Centre of the selection frame in screen coordinates; loadAssets starts it at (120, 160).
     */
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * catImages index shown in the bottom panel; it lies in the target group but always differs
     * from the image of the hidden cat in catSlots[0].
     */
    private int selectedCat = 0;
    /**
     * Ten slot points relative to the play area; paint and the hit test add 8 to x and 62 to y and
     * treat the result as a cat's bottom-centre.
     */
    private int[][] slotPositions = {{57, 70}, {115, 65}, {174, 70}, {80, 105}, {27, 126}, {163, 110}, {117, 143}, {75, 174}, {200, 170}, {137, 177}};
    /**
     * One row per placed cat: [0] is an index into catImages and [1] an index into slotPositions.
     */
    private int[][] catSlots = null;
    /**
     * Target group number passed to isInGroup; image indices (group - 1) * 4 to (group - 1) * 4 +
     * 3 belong to it.
     */
    private int selectedIndex = 0;

    public HideCatLevel(GameStage game) {
        this.hintPanel = new SlideTransition();
        this.game = game;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = this.hintText;
        this.timer = 0;
    }

    public final void paint(Graphics graphics) {
        // After the closing curtain and 30 countdown frames, only black is drawn, since the images
        // may have been released.
        if (!this.game.curtainRunning && this.timer >= 30) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            graphics.drawImage(this.backgroundImage, 120, 62, 17);
            // The scene, frame and panel are drawn only while GameStage.pressed is set; the hint
            // panel, HUD and curtain are drawn either way.
            if (GameStage.pressed) {
                int i2;
                graphics.setColor(16711680);
                // Cats are drawn first and then hidden under the overlay; they show only where the
                // clipped redraw below puts them back.
                for (i2 = 0; i2 < this.catSlots.length; i2++) {
                    graphics.drawImage(this.catImages[this.catSlots[i2][0]], this.slotPositions[this.catSlots[i2][1]][0] + 8, this.slotPositions[this.catSlots[i2][1]][1] + 62, 33);
                }
                // cover the scene, then reveal it only inside the selection frame
                int column = 0;
                // Tiles uiImages[1] over the 240 x 178 play area from y 62, with one extra column
                // and row to cover any remainder; e.g. a 50 px tile gives 5 columns and 4 rows.
                while (column < 240 / this.uiImages[1].getWidth() + 1) {
                    for (i2 = 0; i2 < 178 / this.uiImages[1].getHeight() + 1; i2++) {
                        graphics.drawImage(this.uiImages[1], this.uiImages[1].getWidth() * column, (this.uiImages[1].getHeight() * i2) + 62, 0);
                    }
                    column++;
                }
                // The clip is exactly the frame's rectangle centred on the cursor, so the redrawn
                // background and cats appear only inside it.
                graphics.setClip(this.cursorX - (this.uiImages[0].getWidth() / 2), this.cursorY - (this.uiImages[0].getHeight() / 2), this.uiImages[0].getWidth(), this.uiImages[0].getHeight());
                graphics.drawImage(this.backgroundImage, 120, 62, 17);
                for (i2 = 0; i2 < this.catSlots.length; i2++) {
                    graphics.drawImage(this.catImages[this.catSlots[i2][0]], this.slotPositions[this.catSlots[i2][1]][0] + 8, this.slotPositions[this.catSlots[i2][1]][1] + 62, 33);
                }
                graphics.drawImage(this.uiImages[0], this.cursorX, this.cursorY, 3);
                // The clip is reset before the panel and marks, so they are not cut to the frame.
                GameUtil.resetClip(graphics);
                // Bottom panel anchored bottom-left at (8, 240), with the picture to look for
                // drawn bottom-centred at (34, 228).
                graphics.drawImage(this.uiImages[2], 8, 240, 36);
                graphics.drawImage(this.catImages[this.selectedCat], 34, 228, 33);
                if (this.state == 5) {
                    graphics.drawImage(this.markImages[0], this.cursorX, this.cursorY, 3);
                }
                if (this.state == 6) {
                    graphics.drawImage(this.markImages[1], this.cursorX, this.cursorY, 3);
                }
            }
            if (!this.game.curtainRunning) {
                this.hintPanel.drawImage(graphics, this.hintImage);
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
                        // Each held direction moves the frame 8 px, and the bound is tested before
                        // the step, so from (120, 160) x stays within 8 to 232 and y within 56 to
                        // 240.
                        if (MainCanvas.downPressed && this.cursorY < 240) {
                            this.cursorY += 8;
                        }
                        if (MainCanvas.upPressed && this.cursorY > 62) {
                            this.cursorY -= 8;
                        }
                        if (MainCanvas.leftPressed && this.cursorX > 8) {
                            this.cursorX -= 8;
                        }
                        if (MainCanvas.rightPressed && this.cursorX < 232) {
                            this.cursorX += 8;
                        }
                        // Fire ends input; the next update judges the frame position in state 1.
                        if (MainCanvas.firePressed) {
                            MainCanvas.clearKeys();
                            this.state = 1;
                            GameStage.transitioning = true;
                            break;
                        }
                    }
                    break;
                case 1:
                    if (!GameStage.shakeReady) {
                        boolean hit = false;
                        // Width and height are reduced by 1 px and the comparisons below are
                        // strict, so a cat touching the frame edge does not count as inside.
                        int hitX = this.cursorX - (this.uiImages[0].getWidth() / 2);
                        int hitY = this.cursorY - (this.uiImages[0].getHeight() / 2);
                        int hitW = this.uiImages[0].getWidth() - 1;
                        int hitH = this.uiImages[0].getHeight() - 1;
                        // the first cat lying fully inside the frame decides the result
                        for (int i = 0; i < this.catSlots.length; i++) {
                            // A cat's box comes from its bottom-centre anchor: e.g. a 20 x 30
                            // image at slot {117, 143} spans x 115 to 135 and y 175 to 205, which
                            // fits a 60 x 60 frame centred at (120, 190), checked over x 90 to 149
                            // and y 160 to 219.
                            int catX = (this.slotPositions[this.catSlots[i][1]][0] + 8) - (this.catImages[this.catSlots[i][0]].getWidth() / 2);
                            int catY = (this.slotPositions[this.catSlots[i][1]][1] + 62) - this.catImages[this.catSlots[i][0]].getHeight();
                            int catW = this.catImages[this.catSlots[i][0]].getWidth();
                            int catH = this.catImages[this.catSlots[i][0]].getHeight();
                            if (catX > hitX && catY > hitY && catX + catW < hitX + hitW && catY + catH < hitY + hitH) {
                                // Since catSlots[0] is the only cat from the target group, any
                                // other cat fully inside the frame means a loss.
                                if (isInGroup(this.catSlots[i][0] + 1, this.selectedIndex)) {
                                    this.state = 5;
                                    hit = true;
                                }
                                break;
                            }
                        }
                        // No fully enclosed cat, or an enclosed one from another group, ends the
                        // level as a loss.
                        if (!hit) {
                            this.state = 6;
                            break;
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

    /**
     * Loads the images, picks the target group and panel picture, and places the cats; paint and
     * update read all of these.
     */
    public final void loadAssets() {
        int i;
        this.uiImages = new Image[3];
        this.uiImages[0] = GameUtil.loadImage("/game/4_6_ok.png");
        this.uiImages[1] = GameUtil.loadImage("/game/4_6_back02.png");
        this.uiImages[2] = GameUtil.loadImage("/game/4_6_p.png");
        this.markImages = new Image[2];
        this.markImages[0] = GameUtil.loadImage("/game/1_7_4.png");
        this.markImages[1] = GameUtil.loadImage("/game/1_7_3.png");
        this.hintImage = GameUtil.loadImage("/game/4_6_z.png");
        this.backgroundImage = GameUtil.loadImage("/game/4_6_back.png");
        this.catImages = new Image[12];
        for (i = 0; i < this.catImages.length; i++) {
            this.catImages[i] = GameUtil.loadImage("/game/4_6_m" + i + ".png");
        }
        this.selectedIndex = GameUtil.randomInt(1, 3);
        // e.g. group 2 and a roll of 3 give image 4 + 3 - 1 = 6, whose 1-based number 7 lies in
        // group 2's range of 5 to 8.
        this.selectedCat = ((this.selectedIndex - 1) << 2) + GameUtil.randomInt(1, 4) - 1;
        // Cat count: 4 for difficulty 0 and 3, 7 for 1 and 4, and 10 otherwise; at 10, every slot
        // must be filled.
        switch(GameStage.difficulty) {
            case 0:
            case 3:
                i = 4;
                break;
            case 1:
            case 4:
                i = 7;
                break;
            default:
                i = 10;
                break;
        }
        // The whole placement is redrawn until no two cats share a slot; the inner loop leaves i
        // equal to the array length, so each retry allocates the same count.
        do {
            this.catSlots = new int[i][2];
            for (i = 0; i < this.catSlots.length; i++) {
                if (i == 0) {
                    // The hidden target comes from the target group but differs from the panel
                    // picture.
                    do {
                        this.catSlots[i][0] = ((this.selectedIndex - 1) << 2) + GameUtil.randomInt(1, 4) - 1;
                    } while (this.selectedCat == this.catSlots[i][0]);
                    this.catSlots[i][1] = GameUtil.randomInt(0, 9);
                } else {
                    // Every other cat is drawn from outside the target group.
                    do {
                        this.catSlots[i][0] = GameUtil.randomInt(0, 11);
                    } while (isInGroup(this.catSlots[i][0] + 1, this.selectedIndex));
                    this.catSlots[i][1] = GameUtil.randomInt(0, 9);
                }
            }
        } while (hasDuplicateSlot(this.catSlots));
        this.cursorX = 120;
        this.cursorY = 160;
    }

    // whether the 1-based cat image number belongs to the given group of four
    private static boolean isInGroup(int catNumber, int group) {
        // Group 1 covers numbers 1 to 4, group 2 covers 5 to 8, and any other group value covers
        // numbers above 8.
        if (group == 1) {
            if (catNumber <= 4) {
                return true;
            }
        } else if (group == 2) {
            if (catNumber >= 5 && catNumber <= 8) {
                return true;
            }
        } else if (catNumber > 8) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when any two rows share a slot index in column 1; the cat images in column 0
     * are not compared.
     */
    private static boolean hasDuplicateSlot(int[][] iArr) {
        for (int i = 0; i < iArr.length; i++) {
            for (int j = i + 1; j < iArr.length; j++) {
                if (iArr[i][1] == iArr[j][1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops every image and the hint panel and requests garbage collection; catSlots and the
     * cursor keep their values until loadAssets runs again.
     */
    public final void release() {
        this.uiImages = null;
        this.hintImage = null;
        this.backgroundImage = null;
        this.catImages = null;
        this.markImages = null;
        this.hintPanel = null;
        System.gc();
    }
}
