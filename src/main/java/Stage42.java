import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Final stage of role 1: each press of 5 raises the barbell, and it must reach the top before the
 * hourglass runs out. States in update(): 0 play, 10 win, 11 lose.
 */
public final class Stage42 {

    private GameStage game;
    private String tip = "本关提示:最后一关！我欣赏有力量的男生。操作：连续按5键举起杠铃，在沙漏漏完之前举过头顶。";
    private SlideTransition tipView = null;
    private int state = 0;
    private int exitTimer = 0;
    private Image zhuyiImage = null;
    private Image[] images = null;
    /**
     * Height the barbell has been raised, 10 per press. 100 wins.
     */
    private int lift = 0;

    public Stage42(GameStage game) {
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
            // Anchor 33 is BOTTOM | HCENTER; both images share the base point at 120, 240.
            g.drawImage(images[0], 120, 240, 33);
            g.drawImage(images[1], 120, 240, 33);
            // The barbell climbs 1 px per lift unit, from y 200 to 100 at the win.
            g.drawImage(images[2], 120, 200 - lift, 3);
            if (state == 10) {
                // Anchor 3 centres the result image at 120, 60.
                g.drawImage(images[3], 120, 60, 3);
            } else if (state == 11) {
                g.drawImage(images[4], 120, 60, 3);
            }
            if (!game.curtainRunning) {
                tipView.drawImage(g, zhuyiImage);
            }
            // The hourglass runs once the stage has started, and sets shakeReady when it is empty.
            game.paintHud(g, GameStage.pressed);
            game.curtainRunning = StageCurtain.draw(g, game.curtainRunning, game.curtainOpening, game.curtainParams[0], game.curtainParams[1], game.curtainParams[2], game.curtainParams[3], game.curtainParams[4], game.curtainParams[5], game.curtainParams[6], game.curtainParams[7]);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    public final void update() {
        if (GameStage.pressed) {
            switch (state) {
                case 0:
                    if (MainCanvas.firePressed) {
                        // Cleared so the same press is not counted again on the next tick.
                        MainCanvas.clearKeys();
                        // Ten presses reach 100.
                        lift += 10;
                        // Returns before the hourglass check, so the tenth press wins even on the
                        // tick the hourglass empties.
                        if (lift >= 100) {
                            state = 10;
                            return;
                        }
                    }
                    // An empty hourglass before the tenth press loses.
                    if (GameStage.shakeReady) {
                        state = 11;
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
            images[i] = GameUtil.loadImage(new StringBuffer().append("/game/2_boss_").append(i).append(".png").toString());
        }
        // Reset on load so a retry starts from the floor.
        lift = 0;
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
