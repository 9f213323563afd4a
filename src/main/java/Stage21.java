/*
 * Runs a shape-matching mini-game. load picks one to three random target slots on a 3x3 grid,
 * depending on difficulty, and loads a pair of pictures for each target. update moves a cursor
 * over the grid and checks each fire press against the current target, while render draws the
 * targets, the player sprite and the cursor arrow. The cells array links them: column 0 marks a
 * target as waiting, current or matched, and column 1 holds its slot. load must run before the
 * first render or update, since both read its images and cells.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage21 {
    private GameStage game;
    private String hintText="本关提示:对物体外型的辨认能力。操作：上下左右选择与样图相同的图块，按5键确定匹配。";
    private SlideTransition overlay = null;
    /**
     * Phase of the stage: 0 takes input, 1 records a match, 5 is the win ending and 6 the loss
     * ending; 2 falls back to 0, and 3 and 4 do nothing.
     */
    private int state = 0;
    /**
     * Frames counted during an ending. At 30 the curtain starts closing, and once it has stopped
     * render draws only black.
     */
    private int timer = 0;
    private Image tipImage = null;
    private Image[] tileImages = null;
    private Image[] activeImages = null;
    private Image[] idleImages = null;
    private Image[] arrowImages = null;
    private AnimatedActor playerSprite = null;
    private Sprite spriteData = null;
    /**
     * Selected slot, 0 to 8 in row-major order on the 3x3 grid, starting at the centre slot 4; it
     * also chooses the player sprite's action.
     */
    private int cursorIndex = 4;
    /**
     * One row per target: [0] is 0 for waiting, 1 for the current target and 2 once matched, and
     * [1] is the slot the player must pick. Only one row holds state 1 at a time.
     */
    private int[][] cells = null;
    private int kindCount = 0;
    /**
     * Vertical bob of the current target's picture in pixels, swung up and down by update; it is
     * not reset when the next target becomes current.
     */
    private int bobOffset = 0;
    /**
     * Row of cells that the next fire press is checked against.
     */
    private int cellIndex = 0;
    /**
     * Offset of each slot from the sprite origin (90, 208): columns at -40, 0 and 40, rows at -82,
     * -41 and 0. Slot 5, for example, lies at (130, 167).
     */
    private int[][] slotOffsets = new int[][]{  {-40, -82}, {0, -82}, {40, -82},  {-40, -41}, {0, -41}, {40, -41},  {-40, 0}, {0, 0}, {40, 0}};

    /**
     * Publishes the level name and hint text through GameStage statics; no images are loaded here.
     */
    public Stage21(GameStage g) {
        this.overlay = new SlideTransition();
        this.game = g;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = hintText;
        this.timer = 0;
    }

    public final void render(Graphics g) {
        // The scene is drawn while the curtain runs or before the ending timer reaches 30; after
        // that the screen is only filled black.
        if (this.game.curtainRunning || this.timer < 30) {
            g.setColor(1723101);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.tileImages[1], 90, 232, 40);
            GameUtil.drawTransformedFrame(g, this.tileImages[1], (byte)2, 90, 232 - this.tileImages[1].getHeight());
            this.playerSprite.draw(g, 90, 208);

            int i;
            // Targets are stacked down the right side, centred on x 195 and 50 px apart from y 82.
            // Waiting targets use the idle picture, the current one bobs, and matched ones sit
            // still in the active picture.
            for(i = 0; i < this.cells.length; ++i) {
                if (this.cells[i][0] == 1) {
                    g.drawImage(this.activeImages[i], 195, 82 + i * 50 - this.bobOffset, 0x11);
                } else if (this.cells[i][0] == 2) {
                    g.drawImage(this.activeImages[i], 195, 82 + i * 50, 0x11);
                } else {
                    g.drawImage(this.idleImages[i], 195, 82 + i * 50, 0x11);
                }
            }

            // The arrow sits 15 px above the selected slot: arrowImages[0] after a correct pick
            // (states 1 and 5), and arrowImages[1] in states 2 and 6. For example, cursor 1 puts
            // it at (90, 111).
            if (this.state == 1 || this.state == 5) {
                g.drawImage(this.arrowImages[0], 90 + this.slotOffsets[this.cursorIndex][0], 208 + this.slotOffsets[this.cursorIndex][1] - 15, 3);
            } else if (this.state == 2 || this.state == 6) {
                g.drawImage(this.arrowImages[1], 90 + this.slotOffsets[this.cursorIndex][0], 208 + this.slotOffsets[this.cursorIndex][1] - 15, 3);
            }
            // The tip overlay is drawn only while no curtain runs.
            if (!this.game.curtainRunning) {
                this.overlay.drawImage(g, this.tipImage);
            }

            this.game.paintHud(g, GameStage.pressed);
            // The curtain's return value is stored back in curtainRunning. This is how the end sequences
            // see curtainRunning drop to false.
            this.game.curtainRunning = StageCurtain.draw(g, this.game.curtainRunning, this.game.curtainOpening, this.game.curtainParams[0], this.game.curtainParams[1], this.game.curtainParams[2], this.game.curtainParams[3], this.game.curtainParams[4], this.game.curtainParams[5], this.game.curtainParams[6], this.game.curtainParams[7]);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }

    }

    public final void update() {
        // Nothing advances while GameStage.pressed is false.
        if (GameStage.pressed) {
            switch(this.state) {
                case 0:
                    if (!GameStage.shakeReady) {
                        // The bob moves 1 px per frame, rising while game.tick mod 6 is below 3
                        // and falling otherwise.
                        for(int i = 0; i < this.cells.length; ++i) {
                            if (this.cells[i][0] == 1) {
                                if (this.game.tick % 6 < 3) {
                                    ++this.bobOffset;
                                } else {
                                    --this.bobOffset;
                                }
                            }
                        }

                        this.playerSprite.update();
                        if (MainCanvas.upPressed) {
                            MainCanvas.clearKeys();
                            // Up and down move by 3 and stay inside the grid. From the top row (0
                            // to 2), up does nothing; for example, 4 goes to 1 and then stays
                            // there.
                            if (this.cursorIndex > 2) {
                                this.cursorIndex -= 3;
                                this.playerSprite.setAction(this.cursorIndex);
                            }
                        }

                        if (MainCanvas.downPressed) {
                            MainCanvas.clearKeys();
                            if (this.cursorIndex < 6) {
                                this.cursorIndex += 3;
                                this.playerSprite.setAction(this.cursorIndex);
                            }
                        }

                        if (MainCanvas.leftPressed) {
                            MainCanvas.clearKeys();
                            // Left and right stay within the row, so there is no move from column
                            // 0 or column 2 respectively. setAction still runs either way.
                            if (this.cursorIndex % 3 != 0) {
                                --this.cursorIndex;
                            }

                            this.playerSprite.setAction(this.cursorIndex);
                        }

                        if (MainCanvas.rightPressed) {
                            MainCanvas.clearKeys();
                            if (this.cursorIndex % 3 != 2) {
                                ++this.cursorIndex;
                            }

                            this.playerSprite.setAction(this.cursorIndex);
                        }

                        if (MainCanvas.firePressed) {
                            MainCanvas.clearKeys();
                            // A wrong slot ends the stage at once through the loss state 6.
                            if (this.cursorIndex == this.cells[this.cellIndex][1]) {
                                this.state = 1;
                            } else {
                                this.state = 6;
                            }
                        }
                    }
                    break;
                case 1:
                    if (!GameStage.shakeReady) {
                        // Marks the target as matched, then either wins on the last row or passes
                        // the current mark to the next row and returns to input. With two targets,
                        // the first match moves on to row 1 and the second match wins.
                        this.cells[this.cellIndex][0] = 2;
                        if (this.cellIndex == this.cells.length - 1) {
                            this.state = 5;
                        } else {
                            ++this.cellIndex;
                            this.cells[this.cellIndex][0] = 1;
                            this.state = 0;
                        }
                    }
                    break;
                case 2:
                    this.state = 0;
                    break;
                case 3:
                case 4:
                default:
                    break;
                case 5:
                    // Both endings count frames. Frame 30 starts the closing curtain, and once
                    // render's curtain call has cleared curtainRunning, the result is reported and
                    // the resources are dropped.
                    GameStage.transitioning = true;
                    ++this.timer;
                    if (this.timer == 30) {
                        this.game.curtainRunning = true;
                        this.game.curtainOpening = false;
                    }

                    if (!this.game.curtainRunning && this.timer > 30) {
                        this.game.onWin();
                        this.release();
                    }
                    break;
                case 6:
                    // Same sequence as the win ending, but it reports onLose.
                    GameStage.transitioning = true;
                    ++this.timer;
                    if (this.timer == 30) {
                        this.game.curtainRunning = true;
                        this.game.curtainOpening = false;
                    }

                    if (!this.game.curtainRunning && this.timer > 30) {
                        this.game.onLose();
                        this.release();
                    }
            }

            // Checked after the switch, so a set shakeReady forces the loss state from any phase,
            // including the win ending.
            if (GameStage.shakeReady) {
                this.state = 6;
            }
        }

    }

    public final void load() {
        this.arrowImages = new Image[2];
        this.arrowImages[0] = GameUtil.loadImage("/game/1_7_4.png");
        this.arrowImages[1] = GameUtil.loadImage("/game/1_7_3.png");
        this.tipImage = GameUtil.loadImage("/game/pipei.png");
        this.tileImages = new Image[2];

        int i;
        for(i = 0; i < this.tileImages.length; ++i) {
            this.tileImages[i] = GameUtil.loadImage("/game/3_1_" + i + ".png");
        }

        // The sprite is built only when spriteData is null. release clears it, so the next load
        // rebuilds it, with a starting action that matches the current cursor.
        if (this.spriteData == null) {
            this.spriteData = new Sprite("/game/3_1_0.sprite", this.tileImages[0]);
            this.playerSprite = new AnimatedActor(this.spriteData, 0, 0, 0);
            this.playerSprite.setAction(this.cursorIndex);
        }

        // Difficulty sets the number of targets: 1 for levels 0 and 3, 2 for 1 and 4, 3 for 2 and
        // 5, and 2 otherwise.
        switch(GameStage.difficulty) {
            case 0:
                this.kindCount = 1;
                break;
            case 1:
                this.kindCount = 2;
                break;
            case 2:
                this.kindCount = 3;
                break;
            case 3:
                this.kindCount = 1;
                break;
            case 4:
                this.kindCount = 2;
                break;
            case 5:
                this.kindCount = 3;
                break;
            default:
                this.kindCount = 2;
        }

        int[][] tempCells = new int[this.kindCount][2];
        this.activeImages = new Image[this.kindCount];
        this.idleImages = new Image[this.kindCount];
        i = 0;

        // Each target gets a slot from GameUtil.randomInt(0, 8) and a picture pair named by that
        // slot, so slot 6 loads 3_1_e6 and 3_1_f6. Two targets may share a slot.
        while(true) {
            if (i >= tempCells.length) {
                // cells is assigned only after every row is filled, with the first row marked
                // current.
                tempCells[0][0] = 1;
                this.cells = tempCells;
                return;
            }

            tempCells[i][0] = 0;
            tempCells[i][1] = GameUtil.randomInt(0, 8);
            this.activeImages[i] = GameUtil.loadImage("/game/3_1_e" + tempCells[i][1] + ".png");
            this.idleImages[i] = GameUtil.loadImage("/game/3_1_f" + tempCells[i][1] + ".png");
            ++i;
        }
    }

    /**
     * Drops the image and sprite references so they can be collected; cells, the cursor and the
     * state keep their values.
     */
    public final void release() {
        this.tipImage = null;
        this.tileImages = null;
        this.activeImages = null;
        this.idleImages = null;
        this.arrowImages = null;
        this.playerSprite = null;
        this.spriteData = null;
        this.overlay = null;
        System.gc();
    }
}
