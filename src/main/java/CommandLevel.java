/*
 * Runs a key-sequence level. loadAssets builds a random list of direction keys, update checks each
 * direction press against the next entry in that list, and paint draws the keys still to be
 * entered as icons over the two animated actors. The integer state moves through 0 (waiting for a
 * key), 1 (checking it), 2 (waiting on the player's animation), 5 (won) and 6 (lost). States 5 and
 * 6 count timer to 30 frames, close the shared curtain in game, then call onWin or onLose and
 * release the assets. loadAssets must run before the first paint or update, since both read the
 * images, actors and keySequence it creates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandLevel {
    private GameStage game;
    private String hintText = "本关提示:输入指令KO对手吧！操作：根据提示，依顺序按上下左右键或五键完成指令输入发出技能。";
    private SlideTransition hintPanel = null;
    private int state = 0;
    /**
     * Frames spent in state 5 or 6; 30 is the point where the curtain starts closing and where
     * paint switches to a plain black screen.
     */
    private int timer = 0;
    private Image frameImage = null;
    private Image backgroundImage = null;
    private Image sheetImage = null;
    private Image keyBarImage = null;
    private Image[] markImages = null;
    private Sprite spriteSheet = null;
    private AnimatedActor playerAnim = null;
    private AnimatedActor opponentAnim = null;
    /**
     * One row per key: [0] is the direction code (0 up, 1 down, 2 left, 3 right, as update assigns
     * to pressedKey) and [1] is 1 while the key is still to be entered and 0 once matched.
     */
    private int[][] keySequence = null;
    /**
     * Direction code of the latest press, handed from state 0 to the comparison in state 1.
     */
    private int pressedKey = 0;
    /**
     * Index of the next keySequence row to match; it equals keySequence.length once the whole
     * sequence has been entered.
     */
    private int sequenceStep = 0;

    public CommandLevel(GameStage game) {
        this.hintPanel = new SlideTransition();
        this.game = game;
        // Publishes this level's name and hint text through GameStage's static fields before any
        // asset is loaded.
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = this.hintText;
        this.timer = 0;
    }

    public final void paint(Graphics graphics) {
        // Once the closing curtain has finished and timer has reached 30, only black is drawn,
        // since release may already have cleared the images.
        if (!this.game.curtainRunning && this.timer >= 30) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            graphics.setColor(1723101);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(this.backgroundImage, 120, 62, 17);
            this.opponentAnim.draw(graphics, 192, 210);
            this.playerAnim.draw(graphics, 48, 210);
            // Slots start at x 48, and each is a quarter of the strip wide plus a 4 px gap, so
            // with a 96 px strip slot i starts at 48 + 28 * i. Matched keys leave their slot
            // empty.
            for (int i = 0; i < this.keySequence.length; i++) {
                if (this.keySequence[i][1] == 1) {
                    // keyBarImage holds four icons side by side; the source x of width * code / 4
                    // picks the icon for that direction, drawn top-left anchored (20) at the slot.
                    GameUtil.drawRegion(graphics, this.keyBarImage, ((this.keyBarImage.getWidth() / 4) + 4) * i + 48, (this.keyBarImage.getHeight() * 2) + 62, (this.keyBarImage.getWidth() * this.keySequence[i][0]) / 4, 0, this.keyBarImage.getWidth() / 4, this.keyBarImage.getHeight(), 20);
                }
            }
            // After a wrong key, the mark is centred 12 px into the slot of the key that was
            // expected.
            if (this.state == 6) {
                graphics.drawImage(this.markImages[1], (((this.keyBarImage.getWidth() / 4) + 4) * this.sequenceStep) + 48 + 12, ((this.keyBarImage.getHeight() * 2) + 62) + 12, 3);
            }
            if (!this.game.curtainRunning) {
                this.hintPanel.drawImage(graphics, this.frameImage);
            }
            this.game.paintHud(graphics, GameStage.pressed);
            // The curtain flag returned by StageCurtain.draw is stored back, so update's countdown
            // can see when the closing animation is over.
            this.game.curtainRunning = StageCurtain.draw(graphics, this.game.curtainRunning, this.game.curtainOpening, this.game.curtainParams[0], this.game.curtainParams[1], this.game.curtainParams[2], this.game.curtainParams[3], this.game.curtainParams[4], this.game.curtainParams[5], this.game.curtainParams[6], this.game.curtainParams[7]);
        }
    }

    /**
     * Advances one frame only while GameStage.pressed is set; while GameStage.shakeReady is set,
     * input is ignored and the level is forced to state 6 after the switch.
     */
    public final void update() {
        if (GameStage.pressed) {
            switch(this.state) {
                case 0:
                    if (!GameStage.shakeReady) {
                        this.playerAnim.update();
                        this.opponentAnim.update();
                        // Each direction press clears the keys and records its code; the
                        // comparison happens on the next update, in state 1.
                        if (MainCanvas.upPressed) {
                            MainCanvas.clearKeys();
                            this.pressedKey = 0;
                            this.state = 1;
                        }
                        if (MainCanvas.downPressed) {
                            MainCanvas.clearKeys();
                            this.pressedKey = 1;
                            this.state = 1;
                        }
                        if (MainCanvas.leftPressed) {
                            MainCanvas.clearKeys();
                            this.pressedKey = 2;
                            this.state = 1;
                        }
                        if (MainCanvas.rightPressed) {
                            MainCanvas.clearKeys();
                            this.pressedKey = 3;
                            this.state = 1;
                            break;
                        }
                    }
                    break;
                case 1:
                    if (!GameStage.shakeReady) {
                        this.playerAnim.update();
                        this.opponentAnim.update();
                        // A match clears the key's pending flag, so paint stops drawing it, and
                        // returns to state 0; any mismatch ends the level as a loss.
                        if (this.keySequence[this.sequenceStep][0] == this.pressedKey) {
                            this.keySequence[this.sequenceStep][1] = 0;
                            this.sequenceStep++;
                            this.state = 0;
                            // After the last key, the player starts action 1 and
                            // GameStage.transitioning is raised; state 2 then waits for that
                            // animation to finish.
                            if (this.sequenceStep == this.keySequence.length) {
                                this.state = 2;
                                GameStage.transitioning = true;
                                this.playerAnim.setAction(1);
                                break;
                            }
                        } else {
                            this.state = 6;
                            break;
                        }
                    }
                    break;
                case 2:
                    this.playerAnim.update();
                    this.opponentAnim.update();
                    // The opponent switches to action 3 only after the attack has finished.
                    if (this.playerAnim.isAnimationFinished()) {
                        this.opponentAnim.setAction(3);
                        this.state = 5;
                        this.playerAnim.setAction(0);
                        break;
                    }
                    break;
                // Win countdown: at timer 30 the curtain starts closing (curtainOpening false),
                // and onWin is called only after the curtain has stopped and timer is past 30.
                case 5:
                    this.playerAnim.update();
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
                // Loss countdown, the same as state 5 but without actor updates and ending in
                // onLose.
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
            // Checked after the switch, so it overrides whatever state the switch left, including
            // state 5.
            if (GameStage.shakeReady) {
                this.state = 6;
            }
        }
    }

    /**
     * The two actors are created only when spriteSheet is null, which is true on first load and
     * after release, so a reload after release rebuilds them.
     */
    public final void loadAssets() {
        int i;
        this.sheetImage = GameUtil.loadImage("/game/4_7_0.png");
        if (this.spriteSheet == null) {
            this.spriteSheet = new Sprite("/game/4_7.sprite", this.sheetImage);
            this.playerAnim = new AnimatedActor(this.spriteSheet, 0, 0, 0);
            this.playerAnim.setAction(0);
            this.opponentAnim = new AnimatedActor(this.spriteSheet, 0, 0, 0);
            this.opponentAnim.setAction(2);
        }
        this.keyBarImage = GameUtil.loadImage("/game/4_7_key.png");
        this.frameImage = GameUtil.loadImage("/game/4_7_zd.png");
        this.backgroundImage = GameUtil.loadImage("/game/4_7_back.png");
        this.markImages = new Image[2];
        this.markImages[0] = GameUtil.loadImage("/game/1_7_4.png");
        this.markImages[1] = GameUtil.loadImage("/game/1_7_3.png");
        // Difficulty sets the sequence length: 0 and 3 give 4 keys, 1 and 4 give 5, and any other
        // value gives 6.
        switch(GameStage.difficulty) {
            case 0:
            case 3:
                i = 4;
                break;
            case 1:
            case 4:
                i = 5;
                break;
            default:
                i = 6;
                break;
        }
        // no key repeats the one right before it
        this.keySequence = new int[i][2];
        for (i = 0; i < this.keySequence.length; i++) {
            if (i == 0) {
                this.keySequence[i][0] = GameUtil.randomInt(0, 3);
            } else {
                do {
                    this.keySequence[i][0] = GameUtil.randomInt(0, 3);
                } while (this.keySequence[i][0] == this.keySequence[i - 1][0]);
            }
            // Every key starts pending (1); paint draws only pending keys.
            this.keySequence[i][1] = 1;
        }
    }

    /**
     * Drops the images, sprite sheet, actors and hint panel, then requests garbage collection;
     * loadAssets must run again before the scene is drawn or updated.
     */
    public final void release() {
        this.frameImage = null;
        this.backgroundImage = null;
        this.sheetImage = null;
        this.keyBarImage = null;
        this.markImages = null;
        this.spriteSheet = null;
        this.playerAnim = null;
        this.opponentAnim = null;
        this.hintPanel = null;
        System.gc();
    }
}
