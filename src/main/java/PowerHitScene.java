/*
 * Runs a timing level: a 12-segment meter rises and falls by powerStep each tick, and pressing
 * fire freezes it. A value at or above targetLevel breaks the block stack (states 1, 2, then 5);
 * anything lower leaves it standing (states 1, 3, then 6). load reads the difficulty and images
 * and must run before update or render, and update only advances while GameStage.pressed is set.
 * States 5 and 6 count 30 ticks, close the GameStage curtain, then report win or loss and call
 * unload. GameStage.shakeReady forces the losing state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PowerHitScene {
    private GameStage game;

    // 本关提示文本。
    private String tipText = "本关提示:看看你的击打能力。 操作：当力度条自动走到红色水平位置时，按下5键，成功击打方块。";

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
     * effectImages[0] is drawn in state 5 and effectImages[1] in state 6.
     */
    private Image[] effectImages = null;

    // 力度数值。
    private int power = 0;

    // 力度方向。
    private int powerDirection = 0;

    // 目标力度。
    private int targetLevel = 11;

    // 击打方块数。
    private int stackCount = 1;

    // 击打图像的位置。
    private int targetX = 0;
    /**
     * This is the bottom-centre point of the striking image, since render draws it with anchor 33
     * (HCENTER|BOTTOM).
     */
    private int targetY = 0;

    // 是否击打成功。
    private boolean landed = false;

    // 力度变化步长。
    private int powerStep = 0;

    // 构造方法，初始化关卡所需数据。
    public PowerHitScene(GameStage game) {
        hintBox = new SlideTransition();
        this.game = game;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = tipText;
        frameCounter = 0;
    }

    // 绘制当前画面和提示层。
    public final void render(Graphics g) {
        // After the end count the curtain has closed and unload has cleared the images, so only
        // black is painted.
        if (!game.curtainRunning && frameCounter >= 30) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.images[4], 120, 240, 33);
        // The stack is drawn 10 px per block above the base image. After a hit it uses images[3]
        // and sits 15 px lower.
        if (this.landed) {
            for (int i = 0; i < this.stackCount; i++) {
                g.drawImage(this.images[3], 120, (240 - this.images[4].getHeight() + 15) - (i * 10), 33);
            }
        } else {
            for (int i = 0; i < this.stackCount; i++) {
                g.drawImage(this.images[2], 120, (240 - this.images[4].getHeight()) - (i * 10), 33);
            }
        }
        g.drawImage(this.images[0], 210, 151, 6);
        // Segment i sits 8·i px higher and is shown while i ≤ power, so power 12 shows all 12
        // segments. Segments below 5 use images[6], those from targetLevel upward images[5], and
        // the rest images[7].
        for (int i = 0; i < 12; i++) {
            if (i <= this.power) {
                if (i < 5) {
                    g.drawImage(this.images[6], (210 + (this.images[0].getWidth() / 2)), ((151 - (i << 3)) + (this.images[0].getHeight() / 2)) - 15, 33);
                } else if (i >= this.targetLevel) {
                    g.drawImage(this.images[5], (210 + (this.images[0].getWidth() / 2)), ((151 - (i << 3)) + (this.images[0].getHeight() / 2)) - 15, 33);
                } else {
                    g.drawImage(this.images[7], (210 + (this.images[0].getWidth() / 2)), ((151 - (i << 3)) + (this.images[0].getHeight() / 2)) - 15, 33);
                }
            }
        }
        g.drawImage(this.images[1], this.targetX, this.targetY, 33);
        if (this.state == 5) {
            g.drawImage(this.effectImages[0], 120, (320 / 2), 3);
        }
        if (this.state == 6) {
            g.drawImage(this.effectImages[1], 120, (320 / 2), 3);
        }
        if (!game.curtainRunning) {
            hintBox.drawImage(g, hintImage);
        }
        game.paintHud(g, GameStage.pressed);
        game.curtainRunning = StageCurtain.draw(g, game.curtainRunning, game.curtainOpening, game.curtainParams[0], game.curtainParams[1], game.curtainParams[2], game.curtainParams[3], game.curtainParams[4], game.curtainParams[5], game.curtainParams[6], game.curtainParams[7]);
    }

    // 处理玩家输入与关卡更新。
    public final void update() {
        if (GameStage.pressed) {
            switch (state) {
                case 0:
                    if (!GameStage.shakeReady) {
                        // power can overshoot 11 by one step before turning, and turns back up at
                        // 0 or below. With powerStep 2 and targetLevel 10, the 12-tick cycle is
                        // 2,4,6,8,10,12,10,8,6,4,2,0, so only 3 ticks in each cycle would succeed.
                        if (powerDirection == 0) {
                            power += powerStep;
                            if (power > 11) {
                                powerDirection = 1;
                            }
                        } else {
                            power -= powerStep;
                            if (power <= 0) {
                                powerDirection = 0;
                            }
                        }
                        if (MainCanvas.firePressed) {
                            // Keys are cleared so the same press is not seen again, and state 1
                            // decides the outcome on the next tick using the frozen power.
                            MainCanvas.clearKeys();
                            GameStage.transitioning = true;
                            state = 1;
                        }
                    }
                    break;
                case 1:
                    if (power >= targetLevel) {
                        state = 2;
                        break;
                    } else {
                        state = 3;
                        break;
                    }
                case 2:
                    // A hit drops the striker to 15 px above the base top and switches the stack
                    // to its broken images.
                    targetY = (240 - images[4].getHeight()) - 15;
                    landed = true;
                    state = 5;
                    break;
                case 3:
                    // A miss leaves the striker resting on top of the intact stack. For example,
                    // with 3 blocks it sits 32 + 20 px above the base top.
                    targetY = ((240 - images[4].getHeight()) - 32) - ((stackCount - 1) * 10);
                    state = 6;
                    break;
                case 5:
                    // The same end count as in DodgeScene: the curtain starts closing at tick 30,
                    // and the result and unload follow once it has finished and the count has
                    // passed 30.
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
            }
            // This overrides any state reached this tick, including a win in progress, and turns
            // it into the losing state.
            if (GameStage.shakeReady) {
                state = 6;
            }
        }
    }

    // 加载本关图片资源与参数。
    public final void load() {
        effectImages = new Image[2];
        effectImages[0] = GameUtil.loadImage("/game/2_4_2.png");
        effectImages[1] = GameUtil.loadImage("/game/2_4_3.png");
        hintImage = GameUtil.loadImage("/game/4_8_z.png");
        images = new Image[8];
        for (int i = 0; i < images.length; i++) {
            images[i] = GameUtil.loadImage("/game/4_8_" + i + ".png");
        }
        // Difficulty sets the success threshold, block count and meter speed. Any value outside
        // 0–5 repeats difficulty 5's settings.
        switch (GameStage.difficulty) {
            case 0:
                targetLevel = 9;
                stackCount = 1;
                powerStep = 1;
                break;
            case 1:
                targetLevel = 10;
                stackCount = 2;
                powerStep = 1;
                break;
            case 2:
                targetLevel = 11;
                stackCount = 3;
                powerStep = 1;
                break;
            case 3:
                targetLevel = 9;
                stackCount = 1;
                powerStep = 2;
                break;
            case 4:
                targetLevel = 10;
                stackCount = 2;
                powerStep = 2;
                break;
            case 5:
                targetLevel = 10;
                stackCount = 3;
                powerStep = 2;
                break;
            default:
                stackCount = 3;
                targetLevel = 10;
                powerStep = 2;
                break;
        }
        // The striker starts hanging at (120,120) until update drops it.
        targetX = (240 / 2);
        targetY = (240 / 2);
    }

    // 清空关卡图片和提示盒子。
    public final void unload() {
        // update calls this only after the closing curtain has finished, when render paints black
        // and no longer touches these fields.
        hintImage = null;
        images = null;
        effectImages = null;
        hintBox = null;
        System.gc();
    }
}
