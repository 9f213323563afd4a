import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 跳绳: press 5 as the rope comes round under the feet. GameStage only calls paint (case 18), so
 * the scene paints its tip, the hourglass and the dialog itself, like CarTurnScene.
 */
public final class SkipRopeScene {
    private GameStage game;
    // 任务描述
    private String hint = "本关提示:我每天都要跳绳，你也来试试？操作：绳子甩到脚下时按5键跳起。";

    // 资源
    private SlideTransition tipBox = null;

    // 数据
    private int state = 0;   // 0 跳绳中, 5 胜利, 6 失败
    private int frameCounter = 0;
    private Image[] images = null;         // 0 背景, 1 跳绳的人
    private Image[] resultImages = null;
    // The rope passes under the feet each time ropeStep wraps to 0 after turnTicks ticks; a jump
    // keeps her in the air for jumpTicks ticks.
    private int ropeStep = 0, turnTicks = 24, jumpTicks = 8, jumpTimer = 0;

    public SkipRopeScene(GameStage stage) {
        this.tipBox = new SlideTransition();
        this.game = stage;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = this.hint;
        this.frameCounter = 0;
    }

    // 图像绘制
    public final void paint(Graphics g) {
        // After the 30-tick result pause ends and the dialog closes, only black is painted.
        if (!game.curtainRunning && frameCounter >= 30) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        g.drawImage(images[0], 0, 62, Graphics.TOP | Graphics.LEFT);
        // Lifted 16 px for the whole time jumpTimer is above 0.
        g.drawImage(images[1], 120, 230 - (jumpTimer > 0 ? 16 : 0), Graphics.BOTTOM | Graphics.HCENTER);
        // Low point of the rope: under the feet (230) at step 0, over the head (140) half a turn
        // later.
        int ropeY = 140 + 90 * Math.abs(2 * ropeStep - turnTicks) / turnTicks;
        // With turnTicks 24, step 6 puts the low point at 185, level with the hands.
        g.setColor(0xFFFFFF);
        g.drawLine(90, 185, 120, ropeY);
        g.drawLine(150, 185, 120, ropeY);

        // 显示胜利效果
        if (state == 5) {
            g.drawImage(resultImages[0], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
        // 显示失败效果
        if (state == 6) {
            g.drawImage(resultImages[1], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (!game.curtainRunning) {
            tipBox.drawText(g, "跟着绳子跳！", 0xFB7171);
        }
        game.paintHud(g, GameStage.pressed);
        game.curtainRunning = StageCurtain.draw(g, game.curtainRunning, game.curtainOpening,
                game.curtainParams[0], game.curtainParams[1], game.curtainParams[2], game.curtainParams[3],
                game.curtainParams[4], game.curtainParams[5], game.curtainParams[6], game.curtainParams[7]);
    }

    // 游戏逻辑
    public final void update() {
        if (GameStage.pressed) {
            switch (state) {
                case 0:
                    if (!GameStage.shakeReady) {
                        if (jumpTimer > 0) {
                            jumpTimer--;
                        }
                        // A jump starts only from the ground, like HurdleStage.
                        if (MainCanvas.firePressed) {
                            // Cleared even in mid-air, so an early press is dropped rather than
                            // saved for landing.
                            MainCanvas.clearKeys();
                            // The timer is decremented first, so a press on her last airborne tick
                            // starts the next jump at once.
                            if (jumpTimer == 0) {
                                jumpTimer = jumpTicks;
                            }
                        }
                        // With jumpTicks 8 the press must land on the wrap tick or one of the 7
                        // ticks before it.
                        ropeStep++;
                        if (ropeStep == turnTicks) {
                            ropeStep = 0;
                            // 绊到绳子
                            if (jumpTimer == 0) {
                                state = 6;
                            }
                        }
                    }
                    break;

                // 游戏胜利
                case 5:
                    GameStage.transitioning = true;
                    frameCounter++;
                    // After a 30-tick pause the dialog starts closing; onWin runs only once it has
                    // finished.
                    if (frameCounter == 30) {
                        game.curtainRunning = true;
                        game.curtainOpening = false;
                    }

                    if (!game.curtainRunning && frameCounter > 30) {
                        game.onWin();
                        release();
                    }
                    break;

                // 游戏失败
                case 6:
                    GameStage.transitioning = true;
                    frameCounter++;
                    if (frameCounter == 30) {
                        game.curtainRunning = true;
                        game.curtainOpening = false;
                    }

                    if (!game.curtainRunning && frameCounter > 30) {
                        game.onLose();
                        release();
                    }
                    break;
            }
            // 坚持到沙漏漏完: still skipping when the hourglass runs out
            if (GameStage.shakeReady && state == 0) {
                state = 5;
            }
        }
    }

    // 图像资源加载
    public final void load() {
        images = new Image[2];
        for (int i = 0; i < images.length; i++) {
            images[i] = GameUtil.loadImage("/game/" + "2_9_" + i + ".png");
        }
        resultImages = new Image[2];
        resultImages[0] = GameUtil.loadImage("/game/2_4_2.png");
        resultImages[1] = GameUtil.loadImage("/game/2_4_3.png");

        // Higher difficulty turns the rope faster and shortens the jump.
        switch (GameStage.difficulty) {
            case 0:
            case 1:
            case 2:
                turnTicks = 24;
                // Difficulties 0, 1 and 2 give jumps of 8, 7 and 6 ticks.
                jumpTicks = 8 - GameStage.difficulty;
                break;
            case 3:
            case 4:
            case 5:
                turnTicks = 20;
                jumpTicks = 6;
                break;
            default:
                turnTicks = 16;
                jumpTicks = 5;
                break;
        }
        // Reset so a retry starts with the rope a full turn away and her on the ground.
        ropeStep = 0;
        jumpTimer = 0;
    }

    // 图像资源释放
    public final void release() {
        // 图像
        images = null;
        resultImages = null;

        // 资源
        tipBox = null;

        System.gc();
    }
}
