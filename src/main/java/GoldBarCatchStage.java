/*
 * Runs a timing round in which a gold bar falls past a hook, and the player must press fire while
 * the two overlap. load() picks images, start points and fall speed from the difficulty, plus a
 * random trigger frame. update() waits for that frame, moves the bar each tick, tests the catch
 * once fire is pressed, and routes to the win or lose exit. The animator's action is switched to
 * show the outcome, and the win state keeps advancing the animator.
 */
import javax.microedition.lcdui.Image;

/**
 * 接金条关卡：金条下落时按5键接住。
 */
public final class GoldBarCatchStage {

    public GameStage game;
    private String tip = "本关提示:面对发财的机会坚决不能溜手！操作：金条下落时，按5键接住金条。";
    SlideTransition tipView = null;
    /**
     * 0 waits, 1 falls, 2 tests the catch, 5 is the win exit and 6 the lose exit.
     */
    int state = 0;
    int exitTimer = 0;
    Image zhuazhuImage = null;
    private Image spriteSheetImage = null;
    Image[] images = null;
    Image[] barImages = null;
    AnimatedActor animator = null;
    private Sprite spriteSheet = null;
    /**
     * Distance the bar has fallen from its start row, grown by fallSpeed on each tick it moves.
     */
    int barY = 0;
    /**
     * Hook centre. At these values the catch test uses a 10x10 box spanning x 115 to 125 and y 215
     * to 225.
     */
    int hookX = 120;
    int hookY = 225;
    /**
     * Three {x, y} points set by load(). The catch test treats points[2] as the bar's centre x and
     * its top y before barY is added.
     */
    int[][] points;
    private int fallSpeed = 0;
    /**
     * Value of game.tick modulo 20 that starts the fall, so the wait before the drop lasts at most
     * 20 ticks.
     */
    private int triggerFrame = 0;

    public GoldBarCatchStage(GameStage game) {
        this.tipView = new SlideTransition();
        this.game = game;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = this.tip;
        this.exitTimer = 0;
    }

    public final void update() {
        if (GameStage.pressed) {
            switch (state) {
                case 0:
                    if (!GameStage.transitioning && game.tick % 20 == triggerFrame) {
                        state = 1;
                    }
                    break;
                case 1:
                    if (!GameStage.transitioning) {
                        barY += fallSpeed;
                        // Fire moves to the catch test, but the check below still overrides it in
                        // the same tick if the bar has passed y 240.
                        if (MainCanvas.firePressed) {
                            MainCanvas.clearKeys();
                            state = 2;
                        }
                        if (barY > 240) {
                            state = 6;
                            animator.setAction(12);
                        }
                    }
                    break;
                case 2:
                    if (!GameStage.transitioning) {
                        // The bar's box is centred on points[2][0] and starts at points[2][1] +
                        // barY, so a catch needs its vertical span to reach into y 215 to 225.
                        // With a start y of 67, barY 156 puts the bar's top at 223, inside the
                        // box.
                        if (!MainCanvas.rectOverlap(hookX - 5, hookY - 10, 10, 10, (points[2][0] - (barImages[2].getWidth() / 2)), points[2][1] + barY, barImages[2].getWidth(), barImages[2].getHeight())) {
                            state = 6;
                            // A miss keeps the bar falling, and the lose exit goes on moving it
                            // each tick.
                            barY += fallSpeed;
                            animator.setAction(15);
                        } else {
                            state = 5;
                            animator.setAction(14);
                        }
                    }
                    break;
                // Win exit: keeps animating the catch, starts the closing curtain at tick 30, and
                // reports onWin() once that curtain has stopped.
                case 5:
                    animator.update();
                    GameStage.transitioning = true;
                    exitTimer++;
                    if (exitTimer == 30) {
                        game.curtainRunning = true;
                        game.curtainOpening = false;
                    }
                    if (!game.curtainRunning && exitTimer > 30) {
                        game.onWin();
                        release();
                    }
                    break;
                case 6:
                    barY += fallSpeed;
                    finish();
                    break;
                default:
                    break;
            }
            if (GameStage.shakeReady) {
                finish();
            }
        }
    }

    public final void load() {
        zhuazhuImage = GameUtil.loadImage("/game/zhuazhu.png");
        spriteSheetImage = GameUtil.loadImage("/game/0_0.png");
        // The sprite and animator are built only when none exists. release() clears spriteSheet,
        // so a later load() builds them again.
        if (spriteSheet == null) {
            spriteSheet = new Sprite("/game/0_0.sprite", spriteSheetImage);
            animator = new AnimatedActor(spriteSheet, 0, 0, 0);
            animator.setAction(12);
        }
        images = null;
        images = new Image[8];
        for (int i = 0; i < images.length; i++) {
            images[i] = GameUtil.loadImage(new StringBuffer().append("/game/1_6_").append(i).append(".png").toString());
        }
        barImages = new Image[3];
        // Difficulties 3 to 5 reuse the images and points of 0 to 2 with a faster fall of 15. Any
        // other value uses the difficulty 2 set at speed 20.
        switch (GameStage.difficulty) {
            case 0:
                barImages[0] = images[5];
                barImages[1] = images[2];
                barImages[2] = images[7];
                // points[2][1] includes barY, which is 0 on a first load, so the bar starts at y
                // 67.
                points = new int[][]{{113, 67}, {115, 87}, {120, 67 + barY}};
                fallSpeed = 12;
                break;
            case 1:
                barImages[0] = images[1];
                barImages[1] = images[2];
                barImages[2] = images[3];
                points = new int[][]{{113, 67}, {115, 82}, {120, 67 + barY}};
                fallSpeed = 12;
                break;
            case 2:
                barImages[0] = images[4];
                barImages[1] = images[2];
                barImages[2] = images[6];
                points = new int[][]{{113, 67}, {115, 76}, {120, 67 + barY}};
                fallSpeed = 12;
                break;
            case 3:
                barImages[0] = images[5];
                barImages[1] = images[2];
                barImages[2] = images[7];
                points = new int[][]{{113, 67}, {115, 87}, {120, 67 + barY}};
                fallSpeed = 15;
                break;
            case 4:
                barImages[0] = images[1];
                barImages[1] = images[2];
                barImages[2] = images[3];
                points = new int[][]{{113, 67}, {115, 82}, {120, 67 + barY}};
                fallSpeed = 15;
                break;
            case 5:
                barImages[0] = images[4];
                barImages[1] = images[2];
                barImages[2] = images[6];
                points = new int[][]{{113, 67}, {115, 76}, {120, 67 + barY}};
                fallSpeed = 15;
                break;
            default:
                barImages[0] = images[4];
                barImages[1] = images[2];
                barImages[2] = images[6];
                points = new int[][]{{113, 67}, {115, 76}, {120, 67 + barY}};
                fallSpeed = 20;
                break;
        }
        // GameUtil.randomInt is expected to return a value within 15..18, which must stay below 20
        // to match the tick modulus.
        triggerFrame = GameUtil.randomInt(15, 18);
    }

    public final void release() {
        zhuazhuImage = null;
        spriteSheetImage = null;
        images = null;
        barImages = null;
        animator = null;
        spriteSheet = null;
        tipView = null;
        System.gc();
    }

    /**
     * Lose exit, also reached from any state when GameStage.shakeReady is set. It must run every
     * tick until the curtain has closed and stopped.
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
