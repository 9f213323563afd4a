import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Final stage of role 0: a pointer sweeps a price bar, and pressing 5 while it is inside the gold
 * zone counts one purchase. States in update(): 0 play, 10 win, 11 lose.
 */
public final class Stage41 {

    private GameStage game;
    private String tip = "本关提示:最后一关！陪我去购物，出价要准哦！操作：当指针移动到金色区域时，按5键出价。成功5次后过关。";
    private SlideTransition tipView = null;
    private int state = 0;
    private int exitTimer = 0;
    private Image zhuyiImage = null;
    private Image[] images = null;
    private int pointerX = 0;
    /**
     * Sweep direction of the pointer: 0 moves left, 1 moves right.
     */
    private int dir = 0;
    private int speed = 0;
    /**
     * Centre and half width of the gold zone on the bar. The zone moves after every purchase.
     */
    private int zoneX = 0;
    private int zoneHalf = 0;
    private int hits = 0;

    public Stage41(GameStage game) {
        tipView = new SlideTransition();
        this.game = game;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = tip;
        exitTimer = 0;
    }

    public final void paint(Graphics g) {
        // The stage keeps drawing until exitTimer reaches 30 or while the dialog is up. After that
        // only a black screen is drawn.
        if (game.curtainRunning || exitTimer < 30) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // Anchor 33 is BOTTOM | HCENTER and 3 is HCENTER | VCENTER.
            g.drawImage(images[0], 120, 240, 33);
            g.drawImage(images[1], 120, 200, 3);
            // 0xFFD700, the gold zone colour; the 8-px strip spans y 196..203 around the bar.
            g.setColor(16766720);
            g.fillRect(zoneX - zoneHalf, 196, zoneHalf * 2, 8);
            g.drawImage(images[2], pointerX, 200, 33);
            if (state == 10) {
                g.drawImage(images[3], 120, 120, 3);
            } else if (state == 11) {
                g.drawImage(images[4], 120, 120, 3);
            }
            if (!game.curtainRunning) {
                tipView.drawImage(g, zhuyiImage);
            }
            game.paintHud(g, false);
            game.curtainRunning = StageCurtain.draw(g, game.curtainRunning, game.curtainOpening, game.curtainParams[0], game.curtainParams[1], game.curtainParams[2], game.curtainParams[3], game.curtainParams[4], game.curtainParams[5], game.curtainParams[6], game.curtainParams[7]);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    public final void update() {
        if (GameStage.pressed) {
            switch (state) {
                // No hourglass check here: only five good bids or one bad bid end this stage.
                case 0:
                    if (dir == 0) {
                        pointerX -= speed;
                    } else {
                        pointerX += speed;
                    }
                    // Tested after the move, so the pointer can pass 40 or 200 by up to speed - 1
                    // px before turning.
                    if (pointerX < 40) {
                        dir = 1;
                    } else if (pointerX > 200) {
                        dir = 0;
                    }
                    // Checked after the move, so the bid uses the pointer's new position; the test
                    // predicts it the same way.
                    if (MainCanvas.firePressed) {
                        MainCanvas.clearKeys();
                        // A press inside the gold zone counts, a press anywhere else loses.
                        if (pointerX >= zoneX - zoneHalf && pointerX <= zoneX + zoneHalf) {
                            hits++;
                            if (hits >= 5) {
                                state = 10;
                            } else {
                                // The new centre is 60..180, so with half width 16 the zone stays
                                // within 44..196, inside the sweep.
                                zoneX = GameUtil.randomInt(60, 180);
                            }
                        } else {
                            state = 11;
                        }
                    }
                    return;
                case 10:
                    GameStage.transitioning = true;
                    exitTimer++;
                    // After a 30-tick pause the dialog starts closing; onWin runs only once it has
                    // finished.
                    if (exitTimer == 30) {
                        game.curtainRunning = true;
                        game.curtainOpening = false;
                    }
                    if (!game.curtainRunning && exitTimer > 30) {
                        game.onWin();
                        release();
                        return;
                    }
                    return;
                case 11:
                    finish();
                    return;
                default:
                    return;
            }
        }
    }

    public final void load() {
        zhuyiImage = GameUtil.loadImage("/game/zhuyi.png");
        images = new Image[5];
        for (int i = 0; i < images.length; i++) {
            images[i] = GameUtil.loadImage(new StringBuffer().append("/game/1_boss_").append(i).append(".png").toString());
        }
        // Each load resets the sweep and the count, so a retry needs five fresh hits.
        pointerX = 40;
        dir = 1;
        hits = 0;
        zoneX = GameUtil.randomInt(60, 180);
        // Difficulties 0-2 sweep at 4 and 3+ at 8. The zone half width cycles through 16, 12 and 8.
        speed = GameStage.difficulty < 3 ? 4 : 8;
        // Difficulty 4 gives speed 8 and half width 12, a 25-px zone counting both edges.
        zoneHalf = 16 - (GameStage.difficulty % 3) * 4;
    }

    public final void release() {
        zhuyiImage = null;
        images = null;
        tipView = null;
        System.gc();
    }

    /**
     * Lose path, using the same 30-tick dialog timing as the win in state 10.
     */
    private void finish() {
        GameStage.transitioning = true;
        exitTimer++;
        if (exitTimer == 30) {
            game.curtainRunning = true;
            game.curtainOpening = false;
        }
        if (!game.curtainRunning && exitTimer > 30) {
            game.onLose();
            release();
        }
    }
}
