import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 滑板: change lane with up/down to dodge the oncoming obstacle. GameStage only calls paint (case
 * 19), so the scene paints its tip, the hourglass and the dialog itself, like CarTurnScene.
 */
public final class SkateboardScene {
    private GameStage game;
    // 任务描述
    private String hint = "本关提示:陪我去玩滑板吧！操作：按上下键换道，躲开迎面而来的障碍。";

    // 资源
    private SlideTransition tipBox = null;

    // 数据
    private int state = 0;   // 0 滑行中, 5 胜利, 6 失败
    private int frameCounter = 0;
    private Image[] images = null;         // 0 路面(宽240), 1 滑板少年, 2 障碍
    private Image[] resultImages = null;
    // Lanes 0..2 put the feet at y 160, 200 and 240; the skater rides at x 60.
    private int lane = 1, blockX = 250, blockLane = 1, speed = 6, scrollX = 0;

    public SkateboardScene(GameStage stage) {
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
        // The road is 240 px wide and drawn twice, so the strip stays seamless while scrolling.
        g.drawImage(images[0], -scrollX, 62, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[0], 240 - scrollX, 62, Graphics.TOP | Graphics.LEFT);
        // Bottom-centred on the lane's feet line, the same rule as the rider below.
        g.drawImage(images[2], blockX, 160 + blockLane * 40, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(images[1], 60, 160 + lane * 40, Graphics.BOTTOM | Graphics.HCENTER);

        // 显示胜利效果
        if (state == 5) {
            g.drawImage(resultImages[0], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
        // 显示失败效果
        if (state == 6) {
            g.drawImage(resultImages[1], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }

        if (!game.curtainRunning) {
            tipBox.drawText(g, "小心障碍！", 0xFB7171);
        }
        // The HUD is drawn over the scene and under the dialog.
        game.paintHud(g, GameStage.pressed);
        // Storing the result back ends the dialog run, which lets update call onWin or onLose.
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
                        scrollX += speed;
                        // After the first step scrollX stays in 1..240; at speed 8, 240 becomes
                        // 248, then 8.
                        if (scrollX > 240) {
                            scrollX -= 240;
                        }
                        // One press, one lane; clearKeys stops the same press being seen again.
                        if (MainCanvas.upPressed) {
                            MainCanvas.clearKeys();
                            // Lanes stay within 0..2; a press in an edge lane is consumed and
                            // ignored.
                            if (lane > 0) {
                                lane--;
                            }
                        } else if (MainCanvas.downPressed) {
                            MainCanvas.clearKeys();
                            if (lane < 2) {
                                lane++;
                            }
                        }
                        // Moves at the road's scroll speed.
                        blockX -= speed;
                        // Once off screen the next obstacle comes on the skater's current lane.
                        if (blockX < -images[2].getWidth()) {
                            blockX = 250;
                            // Because it respawns on the rider's lane, every obstacle must be
                            // dodged by a lane change.
                            blockLane = lane;
                        }
                        // 撞上障碍
                        if (blockLane == lane
                                && Math.abs(blockX - 60) < (images[1].getWidth() + images[2].getWidth()) / 2) {
                            state = 6;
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
            // 坚持到沙漏漏完: still riding when the hourglass runs out
            if (GameStage.shakeReady && state == 0) {
                state = 5;
            }
        }
    }

    // 图像资源加载
    public final void load() {
        images = new Image[3];
        for (int i = 0; i < images.length; i++) {
            // Loads 2_10_0 to 2_10_2, indexed as noted on images.
            images[i] = GameUtil.loadImage("/game/" + "2_10_" + i + ".png");
        }
        resultImages = new Image[2];
        resultImages[0] = GameUtil.loadImage("/game/2_4_2.png");
        resultImages[1] = GameUtil.loadImage("/game/2_4_3.png");

        // The obstacle rolls in faster at higher difficulty.
        if (GameStage.difficulty < 3) {
            speed = 6;
        } else if (GameStage.difficulty < 6) {
            speed = 8;
        } else {
            speed = 10;
        }
        // Reset on every load so a retry starts centred with the obstacle off screen.
        lane = 1;
        blockLane = 1;
        blockX = 250;
        scrollX = 0;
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
