/*
 * Runs one memory round: a randomly chosen card slides past a narrow slit between two black bars,
 * then the bars draw back to reveal four cards around an animal, and the player presses the arrow
 * key for that card's position. update drives the state field from 0 to 6: slit opens, card
 * slides, scene revealed, wait for a key, judge, then win or lose. render picks what to draw from
 * the same field. loadResources has to run before the first render or update, since both use the
 * images and values it sets; releaseResources runs once the closing curtain has ended.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MemoryCardScene {

    private GameStage game;
    private String hintText = "本关提示:什么东西从你的眼前飞过？操作：记住你看见的物体，在选项中按上下左右键选择相应位置的物体。";
    private SlideTransition hintPanel = null;

    /**
     * A true GameStage.shakeReady turns any state into 6, because update checks it after its
     * switch.
     */
    private int state = 0;   //0~2闪现&3用户选择&4判断
    //5成功&6失败
    private int timer = 0;
    private Image warningImage = null;
    private Image[] signImages = null;
    private Image[] cardImages = null;
    private Image backImage = null;

    private AnimatedActor animal = null;
    private Sprite animalSheet = null;
    private int selectedIndex = 0;
    /**
     * Becomes true once the card has slid past x 240, and is passed to game.paintHud every frame.
     */
    private boolean moveDone = false;

    /**
     * Half-width of the slit in states 0 and 1, and width of the white band beside each black bar
     * afterwards; set per difficulty in loadResources.
     */
    private int gap = 0;
    /**
     * Distance from the screen centre (x 120) to each black bar's inner edge: the left bar spans 0
     * to 120-offset and the right bar starts at 120+offset.
     */
    private int offset = 0;
    /**
     * Index of the card that slides past; the pick is correct only when selectedIndex equals it.
     */
    private int targetIndex = 0;
    /**
     * Centre x of the sliding card, starting at 0 and growing by speed each frame in state 1.
     */
    private int slideX = 0;
    private int speed = 5;

    /**
     * Offsets from the point (120, 170) for the four cards, in the key order up, down, left,
     * right, so row i sits where its arrow points and matches selectedIndex i.
     */
    private int[][] cardOffsets = {
        {0, -67},
        {0, +30},
        {-50, -20},
        {+50, -20}
    };

    public MemoryCardScene(GameStage game) {
        this.hintPanel = new SlideTransition();
        this.game = game;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = hintText;
        timer = 0;
    }

    public final void render(Graphics g) {
        // After the closing curtain the screen stays black; returning here also keeps render from
        // touching the fields releaseResources sets to null.
        if (game.curtainRunning == false && timer >= 30) {
            //黑色遮罩
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        // States 2 to 6 draw the choice scene: blue fill, animal, four cards and, on a result, a
        // mark.
        if (this.state != 0 && this.state != 1) {
            g.setColor(0x1A4ADD);
            g.fillRect(0, 0, 240, 320);
            this.animal.draw(g, 120, 170);
            for (int i = 0; i < this.cardOffsets.length; i++) {
                g.drawImage(this.cardImages[i], 120 + this.cardOffsets[i][0], 170 + this.cardOffsets[i][1], 3);
            }
            if (this.state == 5) {
                // The mark sits on the card the player picked: signImages[0] for a correct pick,
                // signImages[1] for a wrong one.
                g.drawImage(this.signImages[0], 120 + this.cardOffsets[this.selectedIndex][0],
                        170 + this.cardOffsets[this.selectedIndex][1], 3);
            }
            if (this.state == 6) {
                g.drawImage(this.signImages[1], 120 + this.cardOffsets[this.selectedIndex][0],
                        170 + this.cardOffsets[this.selectedIndex][1], 3);
            }

            // White bands of width 120-offset+gap go under black bars of width 120-offset; with
            // gap 40 at offset 40 the screen is all white and black, and at offset 160 both widths
            // fall to zero and the scene is fully shown.
            g.setColor(0xffffff);
            g.fillRect(0, 0, 120 - this.offset + gap, 320);
            g.fillRect(120 + this.offset - gap, 0, 120, 320);

            g.setColor(0x000000);
            g.fillRect(0, 0, 120 - this.offset, 320);
            g.fillRect(this.offset + 120, 0, 120, 320);
        } else {
            // States 0 and 1 show only the sliding card on white, visible through the 2*offset
            // wide gap between the black bars.
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.cardImages[targetIndex], this.slideX, 160, 3);
            g.setColor(0x000000);
            g.fillRect(0, 0, 120 - this.offset, 320);
            g.fillRect(this.offset + 120, 0, 120, 320);
        }

        if (game.curtainRunning == false) {
            this.hintPanel.drawImage(g, this.warningImage);
        }

        game.paintHud(g, this.moveDone);

        // StageCurtain.draw returns whether the curtain is still moving; storing it is how states
        // 5 and 6 in update learn that the closing curtain has finished.
        game.curtainRunning = StageCurtain.draw(g, game.curtainRunning, game.curtainOpening,
                game.curtainParams[0], game.curtainParams[1], game.curtainParams[2], game.curtainParams[3],
                game.curtainParams[4], game.curtainParams[5], game.curtainParams[6], game.curtainParams[7]);
    }

    public final void update() {
        // Nothing advances until GameStage.pressed is true.
        if (GameStage.pressed == false) {
            return;
        }
        switch (state) {
            case 0://中间屏障拉开
                // Widens the slit by 5 px per side each frame; with gap 30 it takes 6 frames.
                this.offset += 5;
                if (this.offset >= this.gap) {
                    state = 1;
                }
                break;
            case 1://图片左侧滑入屏幕
                // With speed 15 the card passes x 240 after 17 frames (17*15 = 255), so a higher
                // speed leaves less time to see it.
                this.slideX += this.speed;
                if (this.slideX > 240) {
                    state = 2;
                    this.moveDone = true;
                }
                break;
            case 2://屏障关闭
                // Steps offset by 10 up to 120+gap, where both band widths in render reach zero;
                // with gap 40 that is 12 frames, from 40 to 160.
                if (this.offset < 120 + gap) {
                    this.offset += 10;
                } else {
                    state = 3;
                }
                break;
            case 3://等待用户输入
                // While shakeReady is true no key is read, and the check after the switch then
                // sets state 6.
                if (GameStage.shakeReady == true) {
                    break;
                }
                // Each key picks the cardOffsets row it points at and sets a matching animal
                // action; with no key the state stays 3.
                if (MainCanvas.upPressed == true) {
                    MainCanvas.clearKeys();
                    this.animal.setAction(7);
                    state = 4;
                    this.selectedIndex = 0;
                } else if (MainCanvas.downPressed == true) {
                    MainCanvas.clearKeys();
                    this.animal.setAction(8);
                    state = 4;
                    this.selectedIndex = 1;
                } else if (MainCanvas.leftPressed == true) {
                    MainCanvas.clearKeys();
                    this.animal.setAction(9);
                    state = 4;
                    this.selectedIndex = 2;
                } else if (MainCanvas.rightPressed == true) {
                    MainCanvas.clearKeys();
                    this.animal.setAction(10);
                    state = 4;
                    this.selectedIndex = 3;
                }
                break;
            case 4:
                if (GameStage.shakeReady == true) {
                    break;
                }
                if (this.selectedIndex == this.targetIndex) {
                    state = 5;
                } else {
                    state = 6;
                }
                break;
            case 5: //胜利
                // The close is requested once, when timer equals 30; the result call and the
                // release wait until the curtain has also stopped.
                GameStage.transitioning = true;
                timer++;
                if (timer == 30) {
                    game.curtainRunning = true;
                    game.curtainOpening = false;
                }
                if (game.curtainRunning == false && timer > 30) {
                    game.onWin();
                    releaseResources();
                }
                break;
            case 6: //失败
                GameStage.transitioning = true;
                timer++;
                if (timer == 30) {
                    game.curtainRunning = true;
                    game.curtainOpening = false;
                }
                if (game.curtainRunning == false && timer > 30) {
                    game.onLose();
                    releaseResources();
                }
                break;
        }
        // Runs after the switch, so it overrides any state, including a win reached this frame.
        if (GameStage.shakeReady == true) {
            state = 6;
        }
    }

    public final void loadResources() {
        // Chooses the card set by file prefix; any value other than 0 or 1 selects the w set.
        int imageType = GameUtil.randomInt(0, 2);
        this.cardImages = new Image[4];
        String type = "3_4_";
        if (imageType == 0) {
            type += "p";
        } else if (imageType == 1) {
            type += "s";
        } else {
            type += "w";
        }
        for (int i = 0; i < this.cardImages.length; i++) {
            this.cardImages[i] = GameUtil.loadImage("/game/" + type + i + ".png");
        }
        this.backImage = GameUtil.loadImage("/game/2_4_0.png");
        // The animal sheet and actor are built only while animalSheet is null; all other images
        // are loaded again on every call.
        if (this.animalSheet == null) {
            this.animalSheet = new Sprite("/game/2_4_0.sprite", this.backImage);
            this.animal = new AnimatedActor(this.animalSheet, 0, 0, 0);
            this.animal.setAction(6);
        }
        this.warningImage = GameUtil.loadImage("/game/zhuyi.png");
        this.signImages = new Image[2];
        this.signImages[0] = GameUtil.loadImage("/game/3_4_v.png");
        this.signImages[1] = GameUtil.loadImage("/game/3_4_x.png");
        // speed sets how fast the card crosses and gap how wide the slit is; any level above 7
        // gets the same pair as 7.
        switch (GameStage.difficulty) {
            case 0:
                this.speed = 15;
                this.gap = 40;
                break;
            case 1:
                this.speed = 15;
                this.gap = 30;
                break;
            case 2:
                this.speed = 15;
                this.gap = 20;
                break;
            case 3:
                this.speed = 20;
                this.gap = 40;
                break;
            case 4:
                this.speed = 20;
                this.gap = 30;
                break;
            case 5:
                this.speed = 22;
                this.gap = 20;
                break;
            case 6:
                this.speed = 22;
                this.gap = 40;
                break;
            case 7:
                this.speed = 22;
                this.gap = 30;
                break;
            default:
                this.speed = 22;
                this.gap = 30;
                break;
        }
        // Used as an index into cardImages, so it must stay within 0 to 3.
        targetIndex = GameUtil.randomInt(0, 3);
    }

    /**
     * Drops every image and actor reference, including the hint panel, then asks for garbage
     * collection.
     */
    public final void releaseResources() {
        this.warningImage = null;
        this.signImages = null;
        this.cardImages = null;
        this.backImage = null;
        this.animal = null;
        this.animalSheet = null;
        this.hintPanel = null;
        System.gc();
    }
}
