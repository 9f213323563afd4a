/*
 * Runs a counting round: an odd number of animals of two kinds are scattered over a green field,
 * and the player presses left or right to say which kind is more numerous. loadResources builds
 * the animals and counts each kind. In state 0, update waits for a key and compares the two
 * counts. States 5 and 6 close the curtain, then call game.onWin or game.onLose and release
 * everything. render draws the field only while GameStage.pressed is true, and once a result is
 * set it adds both counts and a right or wrong mark.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RabbitDogChoiceScene {

    private GameStage game;
    private String hintText = "本关提示:小兔子多，还是小狗狗多？  按左键选择小兔子，按右键选择小狗狗。";
    private SlideTransition hintPanel = null;

    /**
     * Only 0, 5 and 6 are used; a true GameStage.shakeReady sets 6 at the end of each update.
     */
    private int state = 0;   //0小动物走&用户选择
    //5成功&6失败
    private int timer = 0;
    private Image judgeImage = null;
    private Image banner = null;
    private Image[] animalImages = null;
    private Image[] resultImages = null;
    private Image textImage = null;
    private Image[] choiceImages = null;

    /**
     * One actor per layout row, at the same index.
     */
    private AnimatedActor[] animals = null;//动物们
    private Sprite animalSheet = null;
    private AnimatedActor cursor = null; //光标
    private Sprite cursorSheet = null;
    /**
     * While it is -1, render draws no choice mark.
     */
    private int selectedSide = -1;//0表示左边，1表示右边
    /**
     * The kind in column 0 is also the action number the actor shows.
     */
    private int[][] layout = null; //0是状态，1和2是x和y
    /**
     * Number of rows of kind 1; the left key wins only when this is greater than rightScore.
     */
    private int leftScore = 0;
    /**
     * Number of rows of kind 0, set as the layout length minus leftScore.
     */
    private int rightScore = 0;

    public RabbitDogChoiceScene(GameStage game) {
        this.hintPanel = new SlideTransition();
        this.game = game;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = hintText;
        timer = 0;
    }

    public final void render(Graphics g) {
        // The black screen after the closing curtain also keeps render from reaching the arrays
        // releaseResources sets to null.
        if (game.curtainRunning == false && timer >= 30) {
            //黑色遮罩
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        g.setColor(0x1A4ADD);
        g.fillRect(0, 0, 240, 320);

        // Before GameStage.pressed is true a frame shows only the blue fill, the hint panel, the
        // HUD and the curtain.
        if (GameStage.pressed == true) {
            // Anchor 36 is BOTTOM|LEFT and 17 is TOP|HCENTER. The header images sit at x 120, 65
            // and 175, and the two side ones share their x with the choice marks.
            g.drawImage(banner, 8, 240, 36);
            g.setColor(0xACFE5B);
            g.fillRect(24, 110, 192, 130);
            g.drawImage(animalImages[3], 120, 76, 17);
            g.drawImage(animalImages[2], 65, 67, 17);
            g.drawImage(animalImages[1], 175, 67, 17);
            // Each actor's action is set from its kind every frame before drawing; rows are drawn
            // in index order, which after the sort in loadResources runs from top to bottom.
            for (int i = 0; i < layout.length; i++) {
                if (layout[i][0] == 0) {
                    this.animals[i].setAction(0);
                } else {
                    this.animals[i].setAction(1);
                }
                this.animals[i].draw(g, layout[i][1], layout[i][2]);
            }
            this.cursor.draw(g, 120, 97);
            if (state == 5) {
                // On a result both counts are drawn as digits from textImage: the left count at x
                // 25, the right at x 200.
                g.drawImage(resultImages[0], 120, 160, 3);

                GameUtil.drawNumber(g, "" + leftScore, textImage, 25, 77);
                GameUtil.drawNumber(g, "" + rightScore, textImage, 200, 77);
            }
            if (state == 6) {
                g.drawImage(resultImages[1], 120, 160, 3);

                GameUtil.drawNumber(g, "" + leftScore, textImage, 25, 77);
                GameUtil.drawNumber(g, "" + rightScore, textImage, 200, 77);
            }
            // The mark over the chosen side is choiceImages[0] for a win and choiceImages[1]
            // otherwise.
            if (selectedSide == 0) {
                if (state == 5) {
                    g.drawImage(choiceImages[0], 65, 77, 3);
                } else {
                    g.drawImage(choiceImages[1], 65, 77, 3);
                }
            } else if (selectedSide == 1) {
                if (state == 5) {
                    g.drawImage(choiceImages[0], 175, 77, 3);
                } else {
                    g.drawImage(choiceImages[1], 175, 77, 3);
                }
            }
        }

        if (game.curtainRunning == false) {
            this.hintPanel.drawImage(g, this.judgeImage);
        }

        game.paintHud(g, GameStage.pressed);

        // The returned flag is what the ending states in update wait on before calling onWin or
        // onLose.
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
            case 0:
                // While shakeReady is true the animals stop animating and keys are ignored.
                if (GameStage.shakeReady == true) {
                    break;
                }
                for (int i = 0; i < this.layout.length; i++) {
                    this.animals[i].update();
                }
                // The chosen side wins only with the strictly larger count; since the total is odd
                // a tie cannot occur, e.g. 13 animals split 7 to 6.
                if (MainCanvas.leftPressed == true) {
                    MainCanvas.clearKeys();
                    this.cursor.setAction(4);
                    this.selectedSide = 0;
                    if (this.leftScore > this.rightScore) {
                        state = 5;
                    } else {
                        state = 6;
                    }
                }
                if (MainCanvas.rightPressed == true) {
                    MainCanvas.clearKeys();
                    this.cursor.setAction(5);
                    this.selectedSide = 1;
                    if (this.rightScore > this.leftScore) {
                        state = 5;
                    } else {
                        state = 6;
                    }
                }
                break;
            case 5://胜利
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
            case 6://失败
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
        // Runs after the switch, so it overrides a win set in this same frame.
        if (GameStage.shakeReady == true) {
            state = 6;
        }
    }

    public final void loadResources() {
        this.resultImages = new Image[2];
        this.resultImages[0] = GameUtil.loadImage("/game/2_4_2.png");
        this.resultImages[1] = GameUtil.loadImage("/game/2_4_3.png");
        this.choiceImages = new Image[2];
        this.choiceImages[0] = GameUtil.loadImage("/game/1_7_4.png");
        this.choiceImages[1] = GameUtil.loadImage("/game/1_7_3.png");
        judgeImage = GameUtil.loadImage("/game/panduan.png");
        banner = GameUtil.loadImage("/game/2_7_5.png");
        this.textImage = GameUtil.loadImage("/storymodo/wz9.png");
        // Entries 0 to 3 come from the 3_3_ images: 0 backs the animal sheet and 1 to 3 are the
        // header. Entry 4 backs the cursor sheet.
        this.animalImages = new Image[5];
        for (int i = 0; i < this.animalImages.length; i++) {
            if (i == 4) {
                this.animalImages[i] = GameUtil.loadImage("/game/2_4_0.png");
            } else {
                this.animalImages[i] = GameUtil.loadImage("/game/3_3_" + i + ".png");
            }
        }
        // The cursor is built only while cursorSheet is null.
        if (this.cursorSheet == null) {
            this.cursorSheet = new Sprite("/game/2_4_0.sprite", this.animalImages[4]);
            this.cursor = new AnimatedActor(this.cursorSheet, 0, 0, 0);
            this.cursor.setAction(3);
        }

        // 动物数量按难度随机，并保证为奇数
        int max = 0;
        // The count's range grows with difficulty; if randomInt(10, 14) returns 12, the step below
        // makes it 13.
        switch (GameStage.difficulty) {
            case 0:
                max = GameUtil.randomInt(7, 10);
                break;
            case 1:
                max = GameUtil.randomInt(10, 14);
                break;
            case 2:
                max = GameUtil.randomInt(15, 23);
                break;
            default:
                max = GameUtil.randomInt(15, 25);
                break;
        }
        // An odd total keeps leftScore and rightScore from being equal, so exactly one key is
        // correct.
        if (max % 2 == 0) {
            max++;
        }
        if (this.animalSheet == null) {
            this.animalSheet = new Sprite("/game/3_3_0.sprite", this.animalImages[0]);
        }
        int[][] temp = new int[max][3];
        this.animals = new AnimatedActor[max];
        for (int i = 0; i < temp.length; i++) {
            // Column 0 is the kind, 1 the x, 2 the y; the ranges passed lie inside the green
            // rectangle render fills (x 24 to 216, y 110 to 240).
            temp[i][0] = GameUtil.randomInt(0, 1);
            temp[i][1] = GameUtil.randomInt(30, 210);
            temp[i][2] = GameUtil.randomInt(142, 220);
            this.animals[i] = new AnimatedActor(this.animalSheet, 0, 0, 0);
            this.animals[i].setAction(temp[i][0]);
            if (temp[i][0] == 1) {
                leftScore++;
            }
        }
        rightScore = temp.length - leftScore;
        this.layout = temp;
        // Only column 2 is swapped. Each row keeps its kind and x, while the y values end up
        // ascending by index, so animals lower on screen are painted over higher ones.
        for (int i = 0; i < this.layout.length; i++) {
            for (int j = i + 1; j < this.layout.length; j++) {
                if (this.layout[i][2] > this.layout[j][2]) {
                    int y = this.layout[j][2];
                    this.layout[j][2] = this.layout[i][2];
                    this.layout[i][2] = y;
                }
            }
        }
    }

    /**
     * Drops every image and actor reference, including the hint panel, then asks for garbage
     * collection.
     */
    public final void releaseResources() {
        judgeImage = null;
        this.banner = null;
        this.animalImages = null;
        this.resultImages = null;
        this.textImage = null;
        this.animals = null;
        this.animalSheet = null;
        this.cursor = null;
        this.cursorSheet = null;
        this.choiceImages = null;
        this.hintPanel = null;
        System.gc();
    }
}
