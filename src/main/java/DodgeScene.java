/*
 * Runs a side-scrolling dodge level. load builds the turret table from the difficulty, update
 * advances one tick while GameStage.pressed is set, and render draws the current tick, so load
 * must run before either. Turrets scroll left with the background, and each one fires a single
 * bullet aimed at the ship once it comes within 70 px horizontally. A bullet touching the ship
 * moves state from 0 to 4 and then 6 (lose), while GameStage.shakeReady forces state 5 (win).
 * States 5 and 6 count 30 ticks, close the curtain held on the shared GameStage, then report the
 * result and call unload.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DodgeScene {
    private GameStage game;

    // 本关提示文本。
    private String tipText = "本关提示:操作飞船躲避炮塔的攻击。操作：按上下左右键，控制飞船躲避炮塔子弹。";

    // 提示盒子。
    private SlideTransition hintBox = null;

    // 当前阶段。
    private int state = 0;

    // 计时帧。
    private int frameCounter = 0;

    // 提示图片。
    private Image hintImage = null;

    // 页面资源。
    private Image[] images = null;
    /**
     * effectImages[0] is drawn in state 5, effectImages[1] in state 6, and effectImages[2] is a
     * sheet of two stacked halves that render alternates between while the ship spins.
     */
    private Image[] effectImages = null;

    // 玩家坐标。
    private int playerX = 0;
    /**
     * The player position is the ship's centre: render draws images[0] with anchor 3
     * (HCENTER|VCENTER), and update builds its hit box around this point.
     */
    private int playerY = 0;

    // 玩家移动步长。
    private int moveSpeed = 0;

    // 背景滚动偏移量。
    private int scrollOffset = 0;

    // 滚动步长。
    private int scrollStep = 0;

    // 子弹瞄准速度的除数。
    private int hitSize = 0;

    // 炮塔及其子弹数据。
    private int[][] shells = null;

    // 玩家特殊状态帧索引。
    private int spinFrame = 0;

    // 构造方法，初始化关卡所需数据。
    public DodgeScene(GameStage game) {
        hintBox = new SlideTransition();
        this.game = game;
        // The level name and the tip go into static GameStage fields, so they hold whatever the
        // most recently constructed scene wrote.
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = tipText;
        frameCounter = 0;
    }

    // 绘制当前画面和提示层。
    public final void render(Graphics g) {
        // Once the curtain has finished after the 30-tick end count, only black is painted. This
        // keeps render off images and hintBox, which unload sets to null at that point.
        if (!game.curtainRunning && frameCounter >= 30) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The background strip is tiled twice along the top band at y 62 and shifted left by
        // scrollOffset, so the second copy fills the gap the first leaves.
        g.drawImage(this.images[3], -this.scrollOffset, 62, 20);
        // The same strip, passed through transform code 1, fills the bottom band, whose top edge
        // is 240 minus the strip height.
        GameUtil.drawTransformedFrame(g, this.images[3], (byte) 1, -this.scrollOffset, 240 - this.images[3].getHeight());
        g.drawImage(this.images[3], -this.scrollOffset + this.images[3].getWidth(), 62, 20);
        GameUtil.drawTransformedFrame(g, this.images[3], (byte) 1, -this.scrollOffset + this.images[3].getWidth(), 240 - this.images[3].getHeight());
        // States 4 and 6 replace the ship sprite with the spin sheet.
        if (this.state != 4 && this.state != 6) {
            g.drawImage(this.images[0], this.playerX, this.playerY, 3);
        } else {
            // Each frame shows one half of the sheet: the source y is 0 when spinFrame is even and
            // half the height when it is odd (for a 40 px sheet, 0 then 20). Anchor 40 is
            // BOTTOM|RIGHT, hence the +11/+15 offset from the centre.
            GameUtil.drawRegion(g, this.effectImages[2], this.playerX + 11, this.playerY + 15, 0, (this.spinFrame % 2 * this.effectImages[2].getHeight()) / 2, this.effectImages[2].getWidth(), this.effectImages[2].getHeight() / 2, 40);
            // spinFrame only advances here, once per render, and update's state 4 waits on this
            // count.
            this.spinFrame++;
        }
        // Each shells row is: [0] kind (0 top, 1 bottom, 2 scrolled off), [1],[2] turret x/y, [3]
        // scroll speed, [4] bullet state (0 none, 1 flying, 2 out of vertical range), [5],[6]
        // bullet x/y, [7],[8] bullet velocity.
        for (int i = 0; i < this.shells.length; i++) {
            if (this.shells[i][0] != 2) {
                if (this.shells[i][0] == 0) {
                    g.drawImage(this.images[1], this.shells[i][1], this.shells[i][2], 3);
                } else {
                    g.drawImage(this.images[2], this.shells[i][1], this.shells[i][2], 3);
                }
            }
            // Any bullet whose state is not 0 is drawn, including one that has stopped at state 2.
            if (this.shells[i][4] != 0) {
                g.drawImage(this.images[4], this.shells[i][5], this.shells[i][6], 3);
            }
        }
        if (this.state == 5) {
            g.drawImage(this.effectImages[0], 120, (320 / 2), 3);
        }
        if (this.state == 6) {
            g.drawImage(this.effectImages[1], 120, (320 / 2), 3);
        }
        // The hint box is drawn only while no curtain animation is running.
        if (!game.curtainRunning) {
            hintBox.drawImage(g, hintImage);
        }
        game.paintHud(g, GameStage.pressed);
        // StageCurtain.draw returns whether the curtain is still animating, and states 5 and 6 in
        // update wait for this flag to drop.
        game.curtainRunning = StageCurtain.draw(g, game.curtainRunning, game.curtainOpening, game.curtainParams[0], game.curtainParams[1], game.curtainParams[2], game.curtainParams[3], game.curtainParams[4], game.curtainParams[5], game.curtainParams[6], game.curtainParams[7]);
    }

    // 处理玩家输入与关卡更新。
    public final void update() {
        // Nothing advances while GameStage.pressed is false, including the end-of-level count.
        if (GameStage.pressed) {

            switch (state) {
                case 0:
                    // Once shakeReady is set, turrets, bullets and the ship all freeze, and the
                    // check after the switch moves to state 5.
                    if (!GameStage.shakeReady) {

                        for (int i = 0; i < shells.length; i++) {
                            shells[i][1] -= shells[i][3];
                            if (shells[i][1] < 0) {
                                // A turret whose x drops below 0 is hidden by render but keeps
                                // moving and can still fire.
                                shells[i][0] = 2;
                            }
                            // A turret fires only once, since [4] stays nonzero afterwards. The
                            // trigger is purely horizontal: within 70 px of playerX.
                            if (shells[i][1] > playerX - 70 && shells[i][1] < playerX + 70 && shells[i][4] == 0) {
                                shells[i][4] = 1;
                                shells[i][5] = shells[i][1];
                                shells[i][6] = shells[i][2];
                                // The velocity is fixed at firing time as the distance divided by
                                // hitSize, truncated toward zero, with its sign set toward the
                                // ship. For example, with the ship at (120,151), a turret at
                                // (180,100) and hitSize 12: x gives 60/12 = 5, negated to -5; y
                                // gives 51/12 = 4. The bullet then moves (-5,+4) per tick.
                                shells[i][7] = Math.abs((playerX - shells[i][5]) / hitSize);
                                shells[i][8] = Math.abs((playerY - shells[i][6]) / hitSize);
                                if (shells[i][5] > playerX) {
                                    shells[i][7] = -shells[i][7];
                                }
                                if (shells[i][6] > playerY) {
                                    shells[i][8] = -shells[i][8];
                                }
                            }
                            if (shells[i][4] == 1) {
                                shells[i][5] += shells[i][7];
                                shells[i][6] += shells[i][8];
                                // A bullet that leaves 0..320 vertically stops moving but keeps
                                // state 2.
                                if (shells[i][6] < 0 || shells[i][6] > 320) {
                                    shells[i][4] = 2;
                                }
                            }
                            // The bullet's 6×6 box around its centre is tested against the ship
                            // sprite's full box. On a hit the bullet is hidden and the tick
                            // returns at once, so the remaining turrets, scrolling and movement
                            // are skipped.
                            if (MainCanvas.rectOverlap((shells[i][5] - 3), (shells[i][6] - 3), 6, 6, (playerX - (images[0].getWidth() / 2)), (playerY - (images[0].getHeight() / 2)), images[0].getWidth(), images[0].getHeight())) {
                                shells[i][4] = 0;
                                state = 4;
                                GameStage.transitioning = true;
                                return;
                            }
                        }
                        scrollOffset += scrollStep;
                        // The offset wraps after passing 240 and restarts at scrollStep rather
                        // than 0.
                        if (scrollOffset > 240) {
                            scrollOffset = scrollStep;
                        }
                        // Each limit is checked before the step, so the ship can end up to
                        // moveSpeed−1 px past it. The vertical limits keep it between the two
                        // background bands.
                        if (MainCanvas.upPressed&&playerY > 62 + images[3].getHeight() + images[0].getHeight()) {
                            playerY -= moveSpeed;
                        }
                        if (MainCanvas.downPressed&&playerY < 240 - images[3].getHeight() - images[0].getHeight()) {
                            playerY += moveSpeed;
                        }
                        if (MainCanvas.leftPressed&&playerX > (images[0].getWidth() / 2) + 8) {
                            playerX -= moveSpeed;
                        }
                        if (MainCanvas.rightPressed&&playerX < (240 - images[0].getWidth()) - 8) {
                            playerX += moveSpeed;
                        }
                    }
                    break;
                case 4:
                    // This waits for two renders after the hit, counted by spinFrame, before
                    // switching to the lose state.
                    if (spinFrame == 2) {
                        state = 6;
                    }
                    break;
                case 5:
                    // The end count starts the closing curtain at tick 30. The result is reported
                    // only after the curtain has finished and the count has passed 30, so onWin
                    // and unload run once, on the first tick that meets both conditions.
                    GameStage.transitioning = true;
                    this.frameCounter++;
                    if (this.frameCounter == 30) {
                        this.game.curtainRunning = true;
                        this.game.curtainOpening = false;
                    }
                    if (!this.game.curtainRunning && this.frameCounter > 30) {
                        this.game.onWin();
                        this.unload();
                    }
                    break;
                case 6:
                    GameStage.transitioning = true;
                    this.frameCounter++;
                    if (this.frameCounter == 30) {
                        this.game.curtainRunning = true;
                        this.game.curtainOpening = false;
                    }
                    if (!this.game.curtainRunning && this.frameCounter > 30) {
                        this.game.onLose();
                        this.unload();
                    }
                    break;
                default:
                    break;
            }
            // shakeReady overrides whatever state this tick reached, including 4 or 6 after a hit,
            // and turns it into the winning state.
            if (GameStage.shakeReady) {
                state = 5;
            }
        }
    }

    // 加载本关图片资源与参数。
    public final void load() {
        int count = 0;
        hintImage = GameUtil.loadImage("/game/duobi.png");
        images = new Image[5];
        for (int i = 0; i < images.length; i++) {
            images[i] = GameUtil.loadImage("/game/4_9_" + i + ".png");
        }
        effectImages = new Image[3];
        effectImages[0] = GameUtil.loadImage("/game/2_4_2.png");
        effectImages[1] = GameUtil.loadImage("/game/2_4_3.png");
        effectImages[2] = GameUtil.loadImage("/game/4_5_4.png");
        playerX = (240 / 2);
        playerY = 151;
        moveSpeed = 8;
        scrollStep = 3;
        // Difficulties 0–2 use 3, 6 or 9 turrets at divisor 12, and 3–5 repeat those counts at
        // divisor 10. Any other value uses divisor 6 and a random count. A smaller divisor gives
        // faster bullets.
        switch (GameStage.difficulty) {
            case 0:
                count = 3;
                hitSize = 12;
                break;
            case 1:
                count = 6;
                hitSize = 12;
                break;
            case 2:
                count = 9;
                hitSize = 12;
                break;
            case 3:
                count = 3;
                hitSize = 10;
                break;
            case 4:
                count = 6;
                hitSize = 10;
                break;
            case 5:
                count = 9;
                hitSize = 10;
                break;
            default:
                hitSize = 6;
                count = GameUtil.randomInt(15, 18);
                break;
        }
        int[][] tempshells=new int[count][9];
        for (int i = 0; i < tempshells.length; i++) {
            tempshells[i][0] = GameUtil.randomInt(0, 1);
            if (i == 0) {
                // Turret 0 always starts at x 120, directly above or below the ship's start. Later
                // turrets sit about 50–60 px further right for each index, so they arrive one
                // after another.
                tempshells[i][1] = 120+i*GameUtil.randomInt(50,60);
            } else {
                // The roll is repeated only when it lands exactly on the previous turret's x.
                // Positions that are close but not equal are kept.
                do {
                    tempshells[i][1] = 120+i*GameUtil.randomInt(50,60);
                } while (tempshells[i][1] == tempshells[i - 1][1]);
            }
            if (tempshells[i][0] == 0) {
                // Top turrets sit just under the top band and bottom turrets just above the bottom
                // band. Both use images[2]'s height for the offset.
                tempshells[i][2] = 62 + images[3].getHeight() + (images[2].getHeight() / 2);
            } else {
                tempshells[i][2] = 240 - images[3].getHeight() - (images[2].getHeight() / 2);
            }
            // Turrets scroll at the same rate as the background, so they appear fixed to it.
            tempshells[i][3] = scrollStep;
            tempshells[i][4] = 0;
            tempshells[i][5] = 0;
            tempshells[i][6] = 0;
            tempshells[i][7] = 0;
            tempshells[i][8] = 0;
        }
        shells=tempshells;
    }

    // 清空关卡图片和提示盒子。
    public final void unload() {
        // After this, render must only reach its black-only path. update calls this once the
        // curtain has closed and the count has passed 30, which is exactly the condition for that
        // path.
        hintImage = null;
        images = null;
        effectImages = null;
        hintBox = null;
        System.gc();
    }
}
