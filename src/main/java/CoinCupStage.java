/*
 * Runs a shell game with four cups and one coin. load() lays the cups out on fixed slots and hides
 * the coin under a random one. update() then advances a step machine by one step per tick while
 * GameStage.pressed is set and no transition is running. Steps 0 to 2 show the coin, shift the
 * cups and play swapsTotal animated swaps. Step 3 moves a wrap-around cursor, and steps 4 to 7
 * lift the cups and route to the win or lose exit. paint() reads the same step and cupPositions,
 * so load() must run before either of them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CoinCupStage {

    public GameStage game;
    private String tip = "本关提示:盯住金币，不要被迷惑，向钱看！操作：控制左右选择金币所在纸杯。";
    SlideTransition tipView = null;
    /**
     * Selects the phase that update() runs and paint() draws: 0 show, 1 pick a pair, 2 animate a
     * swap, 3 choose, 4 lift, 5 judge, 6 win exit, 7 lose exit.
     */
    private int step = 0;
    /**
     * Counts the ticks of an exit. At 30 the result curtain is started, and the outcome is
     * reported only after that curtain has stopped.
     */
    int exitTimer = 0;
    Image baseImage = null;
    private Image[] cupImages = null;
    /**
     * Each row is {x, y, hasCoin} for one slot. Swaps trade y and the coin flag between rows, so a
     * row index stays tied to one screen slot.
     */
    private int[][] cupPositions = null;
    /**
     * Same starting layout as cupPositions but never changed here, so the cursor and result icons
     * stay at the resting y of 120 while the cups are shifted.
     */
    private int[][] originalPositions = null;
    /**
     * Scratch copies of the two rows being swapped. They are needed because each row is
     * overwritten before the other row's old values are read.
     */
    private int[] swapBufferA = {0, 0, 0};
    private int[] swapBufferB = {0, 0, 0};
    /**
     * Vertical wobble applied over the six ticks of a swap, added to one cup and subtracted from
     * the other. The six values sum to zero, so both cups end at their starting height.
     */
    private int[] shuffleOffsets = {-20, -10, -5, 5, 10, 20};
    private int shuffleIndex = 0;
    /**
     * Horizontal distance each swapped cup travels per tick: a fifth of the gap between the two
     * slots.
     */
    private int swapStep = 0;
    /**
     * Slot chosen by load() for the coin. The flag in cupPositions moves with each swap but this
     * field does not, so after a swap it may no longer match.
     */
    private int coinCup = 0;
    /**
     * Counts finished swaps; selection opens when it reaches swapsTotal, which load() sets from
     * the difficulty.
     */
    private int swapCount = 0;
    private int swapsTotal = 0;
    private int selectedCup = 0;
    boolean selecting = false;
    private int firstCup = 0;
    private int secondCup = 0;
    /**
     * Slot x positions of firstCup and secondCup, saved when a swap starts and written back when
     * it ends. This puts both cups exactly on their slots whatever rounding swapStep had.
     */
    private int fromX = 0;
    private int toX = 0;

    public CoinCupStage(GameStage game) {
        this.tipView = new SlideTransition();
        this.game = game;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = this.tip;
        this.exitTimer = 0;
    }

    public final void update() {
        // Each step waits while GameStage.transitioning is true, except the exit steps 6 and 7,
        // which set it themselves.
        if (GameStage.pressed) {
            switch (step) {
                case 0:
                    if (!GameStage.transitioning) {
                        // Shifts all four cups down 10 pixels once; step 4 later raises them by
                        // the same amount.
                        for (int i = 0; i < 4; i++) {
                            cupPositions[i][1] += 10;
                        }
                        step = 1;
                    }
                    break;
                case 1:
                    if (!GameStage.transitioning) {
                        firstCup = GameUtil.randomInt(0, 3);
                        secondCup = GameUtil.randomInt(0, 3);
                        // Equal picks are retried on the next tick. The return also skips this
                        // tick's shakeReady check.
                        if (firstCup == secondCup) {
                            return;
                        }
                        // The swap moves over five ticks. With cups 40 pixels apart, each moves 8
                        // per tick and they finish exactly in each other's place; any leftover
                        // from the division is dropped when the swap ends on the slots.
                        swapStep = Math.abs(cupPositions[firstCup][0] - cupPositions[secondCup][0]) / 5;
                        step = 2;
                        shuffleIndex = 0;
                        fromX = cupPositions[firstCup][0];
                        toX = cupPositions[secondCup][0];
                    }
                    break;
                case 2:
                    if (!GameStage.transitioning) {
                        // Ticks 0 to 4 slide the cups and ticks 0 to 5 apply the wobble, so a swap
                        // takes six ticks plus one more to settle.
                        if (shuffleIndex < 6) {
                            if (shuffleIndex < 5) {
                                // Chooses directions from the saved x values, because firstCup may
                                // lie left or right of secondCup.
                                if (fromX < toX) {
                                    cupPositions[firstCup][0] += swapStep;
                                    cupPositions[secondCup][0] -= swapStep;
                                } else {
                                    cupPositions[firstCup][0] -= swapStep;
                                    cupPositions[secondCup][0] += swapStep;
                                }
                            }
                            cupPositions[firstCup][1] += shuffleOffsets[shuffleIndex];
                            cupPositions[secondCup][1] -= shuffleOffsets[shuffleIndex];
                            shuffleIndex++;
                            break;
                        }
                        // Both cups return to their own slot x while y and the coin flag trade
                        // rows. For example, if slot 2 held the coin and slots 2 and 0 swap, row 0
                        // ends with hasCoin 1 and row 2 with 0.
                        swapCount++;
                        swapBufferA[0] = cupPositions[firstCup][0];
                        swapBufferA[1] = cupPositions[firstCup][1];
                        swapBufferA[2] = cupPositions[firstCup][2];
                        swapBufferB[0] = cupPositions[secondCup][0];
                        swapBufferB[1] = cupPositions[secondCup][1];
                        swapBufferB[2] = cupPositions[secondCup][2];
                        cupPositions[firstCup][0] = fromX;
                        cupPositions[firstCup][1] = swapBufferB[1];
                        cupPositions[firstCup][2] = swapBufferB[2];
                        cupPositions[secondCup][0] = toX;
                        cupPositions[secondCup][1] = swapBufferA[1];
                        cupPositions[secondCup][2] = swapBufferA[2];
                        // While swaps remain, step 1 picks a new pair on the next tick.
                        if (swapCount < swapsTotal) {
                            step = 1;
                            break;
                        }
                        step = 3;
                        selectedCup = 0;
                        selecting = true;
                    }
                    break;
                case 3:
                    if (!GameStage.transitioning) {
                        if (MainCanvas.leftPressed) {
                            MainCanvas.clearKeys();
                            // The cursor wraps over the four slots: left from 0 gives 3, and right
                            // from 3 gives 0.
                            selectedCup--;
                            if (selectedCup < 0) {
                                selectedCup = 3;
                            }
                        }
                        if (MainCanvas.rightPressed) {
                            MainCanvas.clearKeys();
                            selectedCup++;
                            if (selectedCup > 3) {
                                selectedCup = 0;
                            }
                        }
                        if (MainCanvas.firePressed) {
                            MainCanvas.clearKeys();
                            step = 4;
                        }
                    }
                    break;
                case 4:
                    if (!GameStage.transitioning) {
                        for (int i = 0; i < 4; i++) {
                            cupPositions[i][1] = cupPositions[i][1] - 10;
                        }
                        step = 5;
                    }
                    break;
                case 5:
                    if (!GameStage.transitioning) {
                        // The pick is judged by the coin flag in the chosen row, which the swaps
                        // have kept in step with the animation.
                        if (cupPositions[selectedCup][2] == 1) {
                            step = 6;
                        } else {
                            step = 7;
                        }
                    }
                    break;
                case 6:
                    // Win exit with the same timing as finish(), but it reports onWin().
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
                case 7:
                    finish();
                    break;
                default:
                    break;
            }
            // A set shakeReady flag ends the round through the lose exit, whatever the current
            // step.
            if (GameStage.shakeReady) {
                finish();
            }
        }
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < 4; i++) {
            // MIDP treats anchor 0 as top-left, so each cupPositions row holds a cup's top-left
            // corner.
            g.drawImage(cupImages[0], cupPositions[i][0], cupPositions[i][1], 0);
            // The coin is drawn over its cup only in step 0 and steps 4 to 7, so it stays hidden
            // during swaps and selection.
            if ((step == 0 || step == 4 || step == 5 || step == 6 || step == 7) && cupPositions[i][2] == 1) {
                g.drawImage(cupImages[1], cupPositions[i][0] + 7, cupPositions[i][1] + 35, 0);
            }
        }
        // The cursor is drawn at the slot's original position, offset 5 pixels right and 60 down.
        if (step == 3 || step == 5 || step == 6 || step == 7) {
            g.drawImage(cupImages[2], originalPositions[selectedCup][0] + 5, originalPositions[selectedCup][1] + 60, 0);
        }
        // Once the pick is judged, the icon above the chosen slot is cupImages[4] if that row
        // holds the coin and cupImages[3] if not.
        if (step == 5 || step == 6 || step == 7) {
            if (cupPositions[selectedCup][2] == 1) {
                g.drawImage(cupImages[4], originalPositions[selectedCup][0] + 6, originalPositions[selectedCup][1] - 25, 0);
            } else {
                g.drawImage(cupImages[3], originalPositions[selectedCup][0] + 6, originalPositions[selectedCup][1] - 25, 0);
            }
        }
    }

    public final void load() {
        baseImage = GameUtil.loadImage("/game/s.png");
        cupImages = null;
        cupImages = new Image[5];
        for (int i = 0; i < cupImages.length; i++) {
            cupImages[i] = GameUtil.loadImage(new StringBuffer().append("/game/1_7_").append(i).append(".png").toString());
        }
        // Slots start at x 45 and lie one cup width plus 11 pixels apart. With a 30-pixel-wide cup
        // image, the x values are 45, 86, 127 and 168.
        cupPositions = new int[][]{new int[]{45, 120, 0}, new int[]{45 + (1 * (cupImages[0].getWidth() + 11)), 120, 0}, new int[]{45 + (2 * (cupImages[0].getWidth() + 11)), 120, 0}, new int[]{45 + (3 * (cupImages[0].getWidth() + 11)), 120, 0}};
        originalPositions = new int[][]{new int[]{45, 120, 0}, new int[]{45 + (1 * (cupImages[0].getWidth() + 11)), 120, 0}, new int[]{45 + (2 * (cupImages[0].getWidth() + 11)), 120, 0}, new int[]{45 + (3 * (cupImages[0].getWidth() + 11)), 120, 0}};
        // Sets the coin flag on one random slot; the other rows keep 0.
        coinCup = GameUtil.randomInt(0, 3);
        cupPositions[coinCup][2] = 1;
        // Difficulty 0 gives 5 swaps, 1 gives 7, 2 to 5 give 9, and any other value gives 12.
        switch (GameStage.difficulty) {
            case 0:
                swapsTotal = 5;
                return;
            case 1:
                swapsTotal = 7;
                return;
            case 2:
                swapsTotal = 9;
                return;
            case 3:
                swapsTotal = 9;
                return;
            case 4:
                swapsTotal = 9;
                return;
            case 5:
                swapsTotal = 9;
                return;
            default:
                swapsTotal = 12;
                return;
        }
    }

    /**
     * Drops the image and tip view references and requests a garbage collection once the outcome
     * has been reported.
     */
    public final void release() {
        baseImage = null;
        cupImages = null;
        tipView = null;
        System.gc();
    }

    /**
     * Lose exit: marks a transition so the other steps stop, starts the closing curtain at tick
     * 30, then calls onLose() and releases resources after the curtain stops. update() must keep
     * calling it every tick until then.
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
