import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 避雨: keep the umbrella over the girl until the hourglass runs out. GameStage loads every
 * package field itself (loader case 17) and paints the tip, hourglass and dialog (case 17).
 */
public final class RainUmbrellaScene {
    public GameStage game;
    // 任务描述
    private String hint = "本关提示:下雨了，可别让我淋湿哦！操作：按左右键移动雨伞，为我遮雨。";

    // 资源
    SlideTransition tipBox = null;

    // 数据
    private int state = 0;   // 0 行走, 5 胜利, 6 失败
    int frameCounter = 0;

    Image tipImage = null, backgroundImage = null, groundTile = null;
    Image footImage = null, playerImage = null, umbrellaImage = null;
    Image[] overlayImages = null;

    // spriteSheet must start null: GameStage builds the sprite only when it is null.
    Sprite spriteSheet = null;
    AnimatedActor player = null;

    // period: ticks between her changes of direction; speed: her px per tick; step: the
    // umbrella's px per tick, always more than speed so she can be followed.
    int period = 40, speed = 1, step = 4;
    // feetY is the y of her feet; direction 0 walks left (x--), 1 walks right (x++).
    int umbrellaX = 0, umbrellaY = 0, playerX = 0, feetY = 0, direction = 0;

    public RainUmbrellaScene(GameStage stage) {
        this.tipBox = new SlideTransition();
        this.game = stage;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = this.hint;
        this.frameCounter = 0;
    }

    // 游戏逻辑
    public final void update() {
        if (GameStage.pressed) {
            switch (state) {
                case 0:
                    // Once the hourglass is empty nothing moves; the check below then declares the
                    // win.
                    if (!GameStage.shakeReady) {
                        player.update();
                        // She picks a new direction every period ticks and turns at x 30 and 210.
                        if (game.tick % period == 0) {
                            direction = GameUtil.randomInt(0, 1);
                        }
                        if (direction == 0) {
                            playerX -= speed;
                            // Tested after the step, so she can stand one step past 30 or 210
                            // before walking back.
                            if (playerX < 30) {
                                direction = 1;
                            }
                        } else {
                            playerX += speed;
                            if (playerX > 210) {
                                direction = 0;
                            }
                        }
                        // Held keys move the umbrella step px per tick inside the play area.
                        int half = umbrellaImage.getWidth() / 2;
                        // The bound is tested before the move, so the canopy edge can end up to
                        // step - 1 px past 8 or 232.
                        if (MainCanvas.leftPressed && umbrellaX - half > 8) {
                            umbrellaX -= step;
                        }
                        if (MainCanvas.rightPressed && umbrellaX + half < 232) {
                            umbrellaX += step;
                        }
                        // 淋湿了: her centre is outside the canopy
                        if (playerX < umbrellaX - half || playerX > umbrellaX + half) {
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
                        // Same timing as the win, ending in onLose.
                        game.onLose();
                        release();
                    }
                    break;
            }
            // 坚持到沙漏漏完: still dry when the hourglass runs out
            if (GameStage.shakeReady && state == 0) {
                state = 5;
            }
        }
    }

    // 图像绘制
    public final void paint(Graphics g) {
        g.drawImage(backgroundImage, 0, 62, Graphics.TOP | Graphics.LEFT);
        // One tile more than fit, so the last partial tile reaches x 240; 50-px tiles give 5 tiles
        // covering 0 to 250.
        for (int i = 0; i < 240 / groundTile.getWidth() + 1; i++) {
            g.drawImage(groundTile, i * groundTile.getWidth(), 240, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Rain streaks fall 12 px a tick; those under the canopy are not drawn.
        int half = umbrellaImage.getWidth() / 2;
        g.setColor(0x9FC6FF);
        for (int i = 0; i < 16; i++) {
            int x = 10 + (i * 53 + game.tick * 3) % 220;
            // Streaks wrap within y 62 to feetY - 1, so feetY must stay above 62 or the modulo
            // divides by zero.
            int y = 62 + (i * 37 + game.tick * 12) % (feetY - 62);
            if (y < umbrellaY || x < umbrellaX - half || x > umbrellaX + half) {
                g.drawLine(x, y, x - 2, y + 8);
            }
        }
        player.draw(g, playerX, feetY);
        // Anchored top-centre at umbrellaX, matching the half-width bounds used in update.
        g.drawImage(umbrellaImage, umbrellaX, umbrellaY, Graphics.TOP | Graphics.HCENTER);

        // 显示胜利效果
        if (state == 5) {
            g.drawImage(overlayImages[0], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
        // 显示失败效果
        if (state == 6) {
            // footImage is drawn over her only after she loses.
            g.drawImage(footImage, playerX, feetY, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(overlayImages[1], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    // 图像资源释放
    public final void release() {
        // 图像
        tipImage = null;
        backgroundImage = null;
        groundTile = null;
        footImage = null;
        playerImage = null;
        umbrellaImage = null;
        overlayImages = null;
        player = null;
        spriteSheet = null;

        // 资源
        tipBox = null;

        System.gc();
    }
}
