/*
 * Runs a part-matching puzzle on a 240x320 screen: up to three stacked rows of images sit over a
 * base figure, and for each unsolved row the player scrolls through shuffled candidates and
 * confirms one. loadImages must be called first. It loads the images, derives each row's anchor
 * from image heights, picks which rows need solving from GameStage.difficulty, and shuffles the
 * candidates. update then advances a small state machine driven by MainCanvas key flags, and
 * render draws whatever that state implies. A pick is correct only when the candidate's index is
 * 0. A wrong pick or game.shakeReady leads to the losing exit, and solving every row leads to the
 * winning exit. Both close the shared stage curtain, call back into GameStage and drop the images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScene {
    private GameStage game;
    /**
     * Step of the state machine: 0 waits for input, 1 judges the pick, and 2 checks for completion
     * or moves to the next row. 3 and 4 slide the candidate out to the left and back in from the
     * right, 7 and 8 do the mirror slide, 5 is the winning exit and 6 the losing exit.
     */
    private int state = 0;
    /**
     * Index of the row being chosen; it only increases, by one per correct pick that leaves rows
     * unsolved, and it also sets the height at which the side pieces are drawn.
     */
    private int row = 0;
    /**
     * Position within shuffledOrders[row]; it is reset to 0 for each new row and wraps at both
     * ends while scrolling.
     */
    private int choiceIndex = 0;
    /**
     * Horizontal slide of the current candidate, 0 at rest; it moves in steps of 50 and jumps
     * between +120 and -120 halfway through a slide.
     */
    private int offsetX = 0;
    /**
     * Frames counted in exit states 5 and 6; at 30 the curtain is told to close, and past 30, once
     * the curtain has finished, the scene ends.
     */
    private int frameCount = 0;
    /**
     * Cycles 0, 1, 2 while waiting for input, pushing the two side halves outward by that many
     * pixels.
     */
    private int swayTick = 0;

    /**
     * One entry per row: 0 means the row is solved and its correct image, index 0, is drawn fixed;
     * any other value means the row still has to be chosen.
     */
    private int[] rowStates;
    private Image banner = null;
    private Image[] baseImages = null;
    private Image[] effectImages = null;
    private Image[] topImages = null;
    private Image[] zImages = null;
    private Image[] yImages = null;
    /**
     * Per row, a shuffled list of candidate image indices in which 0 is the correct part;
     * loadImages never leaves 0 first, so each row opens on a wrong candidate.
     */
    private int[][] shuffledOrders = null;
    /**
     * Per row, an x and y anchor computed in loadImages from image heights; render adds 10 to x.
     */
    private int[][] positions = null;

    private String hint = "本关提示:把我拼漂亮点，我要拍照了。操作：按左右键选择正确的部位，按5键确定。";

    private SlideTransition overlay = new SlideTransition();

    /**
     * Publishes the dialog text and this hint through GameStage's static fields and resets the
     * exit counter; images are loaded separately by loadImages.
     */
    public PuzzleScene(GameStage game) {
        this.game = game;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = this.hint;
        this.frameCount = 0;
    }

    public final void render(Graphics g) {
        // By this point the exit counter has reached 30 with the curtain closed, so releaseImages
        // may already have nulled the arrays; a plain black screen is drawn instead of touching
        // them.
        if (!game.curtainRunning && this.frameCount >= 30) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        g.setColor(1723101); //设置背景颜色
        g.fillRect(0, 0, 240, 320);//填充画布
        g.drawImage(baseImages[1], 120, 240 - baseImages[0].getHeight() + 5, 33);

        // Solved rows are drawn with their correct image, index 0; row 0 is anchored by its top
        // centre and the others by their centre.
        for (int i = 0; i < rowStates.length; i++) {
            if (rowStates[i] == 0) {
                if (i == 0) {
                    g.drawImage(topImages[rowStates[i]], positions[i][0] + 10, positions[i][1], 16 | 1);
                } else if (i == 1) {
                    g.drawImage(yImages[rowStates[i]], positions[i][0] + 10, positions[i][1], 3);
                } else {
                    g.drawImage(zImages[rowStates[i]], positions[i][0] + 10, positions[i][1], 3);
                }
            }
        }

        // Only the current row draws a candidate, looked up through shuffledOrders and shifted by
        // offsetX while sliding.
        for (int i = 0; i < rowStates.length; i++) {
            if (i == row) {
                if (i == 0) {
                    g.drawImage(topImages[shuffledOrders[i][choiceIndex]], positions[i][0] + 10 + offsetX, positions[i][1], 16 | 1);
                } else if (i == 1) {
                    g.drawImage(yImages[shuffledOrders[i][choiceIndex]], positions[i][0] + 10 + offsetX, positions[i][1], 3);
                } else {
                    g.drawImage(zImages[shuffledOrders[i][choiceIndex]], positions[i][0] + 10 + offsetX, positions[i][1], 3);
                }
            }
        }

        // Drawn after the parts, so the front base image lies over them wherever they overlap.
        g.drawImage(baseImages[0], 116, 240, 33);
        //同一张图的左右两半分别绘制在两侧
        if (row == 0) {
            GameUtil.drawRegion(g, baseImages[2], 40 - swayTick, positions[row][1] + 50, 0, 0,
                    baseImages[2].getWidth() / 2, baseImages[2].getHeight(), 24);
            GameUtil.drawRegion(g, baseImages[2], 200 + swayTick, positions[row][1] + 50, baseImages[2].getWidth() / 2, 0,
                    baseImages[2].getWidth() / 2, baseImages[2].getHeight(), 20);
        } else {
            GameUtil.drawRegion(g, baseImages[2], 40 - swayTick, positions[row][1], 0, 0,
                    baseImages[2].getWidth() / 2, baseImages[2].getHeight(), 24);
            GameUtil.drawRegion(g, baseImages[2], 200 + swayTick, positions[row][1], baseImages[2].getWidth() / 2, 0,
                    baseImages[2].getWidth() / 2, baseImages[2].getHeight(), 20);
        }
        // During either exit the win or lose image stays centred on screen.
        if (this.state == 5) {
            g.drawImage(effectImages[0], 120, 160, 3);
        }
        if (this.state == 6) {
            g.drawImage(effectImages[1], 120, 160, 3);
        }
        if (!game.curtainRunning) {
            overlay.drawImage(g, banner);
        }
        //底部提示信息
        game.paintHud(g, GameStage.pressed);
        // StageCurtain.draw returns whether the curtain is still moving, and storing that back
        // lets update see when closing has finished.
        game.curtainRunning = StageCurtain.draw(g, game.curtainRunning, game.curtainOpening, game.curtainParams[0], game.curtainParams[1], game.curtainParams[2], game.curtainParams[3], game.curtainParams[4], game.curtainParams[5], game.curtainParams[6], game.curtainParams[7]);//绘制对话框

    }

    public final void update() {
        // Nothing advances unless GameStage.pressed is set; apart from the exits, every state also
        // waits while game.shakeReady is set, and the check after the switch then sends the scene
        // to the losing state.
        if (GameStage.pressed) {
            switch (this.state) {
                case 0:
                    if (!game.shakeReady) {
                        swayTick++;
                        if (swayTick > 2) {
                            swayTick = 0;
                        }
                        // Left starts the slide that steps choiceIndex down (state 3), right the
                        // one that steps it up (state 7), and fire starts the judgement (state 1);
                        // if several keys are seen in one frame, the later check sets the state.
                        if (MainCanvas.leftPressed) {
                            MainCanvas.clearKeys();
                            state = 3;
                        }
                        if (MainCanvas.rightPressed) {
                            MainCanvas.clearKeys();
                            state = 7;
                        }
                        if (MainCanvas.firePressed) {
                            MainCanvas.clearKeys();
                            state = 1;
                        }
                    }
                    break;

                case 1:
                    if (!game.shakeReady) {
                        // Marking the row 0 makes render draw it as fixed from now on; any other
                        // index ends the game as a loss.
                        if (this.shuffledOrders[this.row][this.choiceIndex] == 0) {
                            rowStates[row] = 0;
                            state = 2;
                        } else {
                            state = 6;
                        }
                    }
                    break;
                case 2:
                    if (!game.shakeReady) {
                        boolean allCorrect = true;
                        // Rows that loadImages set to 0 count as solved from the start, so with
                        // difficulty%3 of 0, rows 1 and 2 never block the win.
                        for (int i = 0; i < rowStates.length; i++) {
                            if (rowStates[i] != 0) {
                                allCorrect = false;
                                break;
                            }
                        }

                        if (allCorrect) {
                            state = 5;
                            GameStage.transitioning = true;
                        } else {
                            row++;
                            state = 0;
                            choiceIndex = 0;
                        }
                    }
                    break;

                case 3:
                    if (!game.shakeReady) {
                        // The candidate slides out in steps: 0, -50, -100, -150. Past 120 it jumps
                        // to +120 and switches to the previous candidate, wrapping to the last
                        // one. State 4 then brings it back through 70, 20 and -30, which is
                        // clamped to 0.
                        offsetX -= 50;
                        if (Math.abs(offsetX) > 120) {
                            offsetX = 120;
                            choiceIndex--;
                            if (choiceIndex < 0) {
                                choiceIndex = shuffledOrders[row].length - 1;
                            }
                            state = 4;
                        }
                    }
                    break;
                case 4:
                    if (!game.shakeReady) {
                        offsetX -= 50;
                        if (offsetX < 0) {
                            offsetX = 0;
                            state = 0;
                        }
                    }

                    break;
                case 5:
                    // The exit keeps transitioning set and counts frames; at frame 30 it asks the
                    // curtain to close, and once the curtain reports it has finished, the win
                    // callback fires and the images are released.
                    GameStage.transitioning = true;
                    this.frameCount++;
                    if (this.frameCount == 30) {
                        game.curtainRunning = true;
                        game.curtainOpening = false;
                    }
                    if (!game.curtainRunning && this.frameCount > 30) {
                        game.onWin();
                        this.releaseImages();
                    }
                    break;
                case 6:
                    // Mirrors state 5 but ends with game.onLose.
                    GameStage.transitioning = true;
                    this.frameCount++;
                    if (this.frameCount == 30) {
                        game.curtainRunning = true;
                        game.curtainOpening = false;
                    }
                    if (!game.curtainRunning && this.frameCount > 30) {
                        game.onLose();
                        this.releaseImages();
                    }
                    break;
                case 7:
                    if (!game.shakeReady) {
                        // Mirror of states 3 and 4: 0, 50, 100, 150 jumps to -120 with the next
                        // candidate, wrapping to index 0, then state 8 runs -70, -20 and 30, which
                        // is clamped to 0.
                        offsetX += 50;
                        if (Math.abs(offsetX) > 120) {
                            offsetX = -120;
                            choiceIndex++;
                            if (choiceIndex > shuffledOrders[row].length - 1) {
                                choiceIndex = 0;
                            }
                            state = 8;
                        }
                    }
                    break;
                case 8:
                    if (!game.shakeReady) {
                        offsetX += 50;
                        if (offsetX > 0) {
                            offsetX = 0;
                            state = 0;
                        }
                    }
                    break;
            }
            // Runs after the switch, so it overrides whatever state was just set, including a win
            // already under way in state 5.
            if (game.shakeReady) {
                state = 6;
            }
        }

    }

    /**
     * Must run before render or update, both of which use these arrays directly.
     */
    public final void loadImages() {
        effectImages = new Image[2];
        effectImages[0] = GameUtil.loadImage("/game/2_4_2.png");
        effectImages[1] = GameUtil.loadImage("/game/2_4_3.png");

        baseImages = new Image[3];
        baseImages[0] = GameUtil.loadImage("/game/4_10_r0.png");
        baseImages[1] = GameUtil.loadImage("/game/4_10_r1.png");
        baseImages[2] = GameUtil.loadImage("/game/4_10_r2.png");

        banner = GameUtil.loadImage("/game/4_10_z.png");

        topImages = new Image[3];
        for (int i = 0; i < topImages.length; i++) {
            topImages[i] = GameUtil.loadImage("/game/4_10_t" + i + ".png");
        }

        zImages = new Image[4];
        for (int i = 0; i < zImages.length; i++) {
            zImages[i] = GameUtil.loadImage("/game/4_10_z" + i + ".png");
        }

        yImages = new Image[4];
        for (int i = 0; i < yImages.length; i++) {
            yImages[i] = GameUtil.loadImage("/game/4_10_y" + i + ".png");
        }
        // Anchors depend on the heights of the images loaded above, so this must follow the
        // loading; every row shares x 120.
        positions = new int[3][2];
        positions[0][0] = 120;
        positions[0][1] = 240 - topImages[0].getHeight();

        positions[1][0] = 120;
        positions[1][1] = 240 - baseImages[0].getHeight() - topImages[1].getHeight() / 2;

        positions[2][0] = 120;
        positions[2][1] = 240 - baseImages[0].getHeight() - 13;

        // Which rows need choosing depends on difficulty modulo 3: row 0 always gets a value from
        // randomInt, row 1 from remainder 1 upward, and row 2 only at remainder 2; rows left at 0
        // start solved.
        int[] rowStates = new int[3];
        switch (GameStage.difficulty % 3) {
            case 0:
                rowStates[0] = GameUtil.randomInt(1, 2);
                rowStates[1] = 0;
                rowStates[2] = 0;
                break;
            case 1:
                rowStates[0] = GameUtil.randomInt(1, 2);
                rowStates[1] = GameUtil.randomInt(1, 3);
                rowStates[2] = 0;
                break;
            case 2:
                rowStates[0] = GameUtil.randomInt(1, 2);
                rowStates[1] = GameUtil.randomInt(1, 3);
                rowStates[2] = GameUtil.randomInt(1, 3);
                break;
        }
        this.rowStates = rowStates;

        int[][] numberOrders = new int[][]{
                {0, 1, 2},
                {0, 1, 2, 3},
                {0, 1, 2, 3}
        };

        // Reshuffles until the correct index 0 is not in first place, so choiceIndex 0 always
        // opens on a wrong candidate.
        for (int i = 0; i < numberOrders.length; i++) {
            do {
                shuffle(numberOrders[i]);
            } while (numberOrders[i][0] == 0);
        }
        this.shuffledOrders = numberOrders;
    }

    /**
     * Makes array.length swaps, each exchanging element 0 with a position from randomInt(0, length
     * - 1); a draw of 0 leaves that step unchanged, and a null array is ignored.
     */
    private static void shuffle(int[] array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length; i++) {
            int n = GameUtil.randomInt(0, array.length - 1);
            int temp = array[0];
            array[0] = array[n];
            array[n] = temp;
        }
    }

    /**
     * Drops the images and the overlay so they can be collected, then asks the VM to collect;
     * render's black-screen early return keeps it from touching them afterwards.
     */
    public final void releaseImages() {
        this.banner = null;
        this.baseImages = null;
        this.effectImages = null;
        this.topImages = null;
        this.zImages = null;
        this.yImages = null;
        this.overlay = null;

        System.gc();
    }

}
