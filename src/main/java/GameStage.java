/*
 * Runs the whole play session as a state machine on the static sceneState: update() advances one
 * frame of logic and paint() draws the matching screen. Each pass through loading drops every
 * level object and picks the next level index: the role's block of ten, shuffled every ten
 * attempts, or the role's final level. It then builds and configures that level for the current
 * difficulty and shows the between-level dialog. From the dialog the player enters the level or
 * the pause menu; during play, update, paint and release all dispatch on stageIndex to the single
 * live level object. onWin and onLose send control back through loading or to the win screen,
 * while game over is triggered by the lost-life blink in the dialog. Score, lives, attempts and
 * difficulty carry across levels, and best scores, challenge rankings and role unlocks are written
 * to the canvas records.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主循环控制器
 * 负责管理游戏阶段、关卡顺序和游戏状态
 */
public final class GameStage {
    // 游戏状态常量
    private static final int STATE_LOADING = 0;      // 加载界面
    private static final int STATE_DIALOG = 1;       // 对话界面
    private static final int STATE_MENU = 2;         // 菜单界面
    private static final int STATE_GAME = 3;         // 游戏界面
    private static final int STATE_GAME_OVER = 4;    // 游戏结束界面
    private static final int STATE_WIN_ANIM = 5;     // 通关动画界面

    // 基础状态
    private static int sceneState = STATE_LOADING;
    /**
     * Page shown in STATE_MENU: 0 is the item list, 1 help, 2 options and 3 the exit confirmation.
     * renderMenuScreen and the STATE_MENU branch of update both switch on it, and entering the
     * menu from the dialog always resets it to 0.
     */
    private static int menuIndex = 0;
    /**
     * Highlighted row of the menu list, kept between 0 and gameMenuItems.length - 1 by the
     * wrap-around in update; rows 0 to 3 map to resume, help, options and exit.
     */
    private static int menuCursor = 0;
    /**
     * Current level, 0 to 42: a base of 0, 10, 20 or 30 for the role plus a shuffled slot 0 to 9,
     * or 40 to 42 for a role's final level. renderGameScreen, update and release all switch on it,
     * so the stage field for index N (named stageN+1) must be the one that was constructed.
     */
    private static int stageIndex = 0;
    /**
     * False from onLose until the lost-life blink in renderDialogScreen has finished. While false,
     * the dialog ignores both soft keys, and getDialogText picks loss lines and the second emote
     * action instead of praise.
     */
    private static boolean inputReady = true;

    // 动画阶段
    private int animPhase = 0;
    /**
     * Set by onWin so the dialog animates the score changing from score - 1 to score; onLose
     * clears it so that after a loss the score is drawn standing still.
     */
    private static boolean scoreRolling = false;

    // 通关图片
    private Image winImage = null;
    /**
     * Loaded together with winImage only when a final level is won, drawn on the second page of
     * the win screen, and set back to null when that screen is left with fire.
     */
    private Image nameImage = null;
    /**
     * True only while a normal-mode final level (index 40, 41 or 42) is loaded. Loading clears it
     * before choosing, and onWin reads it to show the win screen instead of loading again.
     * Challenge mode's final levels leave it false.
     */
    private static boolean finalLevel = false;

    // 难度等级
    public static int difficulty = 0;

    // 游戏数据
    private int lives = 3;
    /**
     * Levels won in this run: onWin adds one and a restart sets it to 0. It drives the portrait
     * fill in the dialog, the role's best in roleLevels, the final-level trigger against
     * stageCosts, and which profile entry getDialogText appends.
     */
    private int score = 0;
    /**
     * Levels finished in this run, won or lost, counted by both onWin and onLose. attempts % 10
     * picks the randomSlots entry and, at every multiple of ten, triggers a reshuffle plus a
     * difficulty step; zero marks the opening dialog of a run.
     */
    private static int attempts = 0;
    /**
     * True while a banner flashes in the dialog. During that time the soft keys, the emote
     * animation, both text scrolls and the lost-life blink all wait. Only loading sets it and only
     * the banner loop in renderDialogScreen clears it.
     */
    private boolean animating = false;
    /**
     * Index into game.tishiImages for the banner shown on entering the dialog: 0 on the first
     * level, 1 when difficulty rises, 2 before a final level.
     */
    private int bannerIndex = 0;

    // 文本显示
    public static String levelName = null;
    /**
     * titleText scrolls along the top of the dialog and levelName inside its speech bubble and on
     * the first win page; both lengths are read every frame, so both must be non-null whenever
     * those screens are drawn.
     */
    public static String titleText = null;

    // 其他状态
    public static boolean shakeReady = false;
    /**
     * Handed to paintHud as the show flag by most levels, so it decides whether the hourglass
     * fills. Level 3's input handling in update also acts only while it is true. Loading resets it
     * to false.
     */
    public static boolean pressed = false;
    /**
     * When true, paintHud stops filling the hourglass; level 3 sets it once the player hits, and
     * each load clears it.
     */
    public static boolean transitioning = false;
    /**
     * Leftward shift of titleText in the dialog, 3 px per frame, wrapped in renderDialogScreen. It
     * is zeroed on every win, loss, load and return from the menu, so the title restarts from the
     * screen center.
     */
    private static int scrollX = 0;
    /**
     * Horizontal shift of the bubble text, 2 px per frame, used both by the dialog and by the
     * first page of the win screen; reset at the same points as scrollX.
     */
    private static int scrollY = 0;
    /**
     * Pixels of sand moved by paintHud, 0 after each load and at most 26: growth stops at the
     * first value above 25 because shakeReady is then set.
     */
    private static int hourglassFill = 0;

    // 动画计时器
    public int tick = 0;
    /**
     * Score roll stage: 0 while the previous score slides up out of place, 1 while the new score
     * rises into place; onWin resets it to 0.
     */
    private int countPhase = 0;
    /**
     * Frame counter shared by two blinks in the dialog: the lost-life heart (5 visible frames) and
     * the banner (4 passes of tick % 10 == 5). The heart blink runs only while animating is false
     * and the banner only while it is true, so they never count in the same frame, and each leaves
     * the counter at 0 when done.
     */
    private int pulseCounter = 0;
    /**
     * Vertical offset in pixels for the rolling score: it climbs 0 to 15 in steps of 5 for the old
     * number, then jumps to 30 and falls back to 0 for the new one.
     */
    private int countOffset = 0;
    /**
     * Alternates between 0 and 1 every 5 ticks and selects which half of gameBackImages[10] the
     * dialog shows.
     */
    private int blink = 0;

    // 遮罩状态标志
    public boolean curtainRunning = true;
    /**
     * Passed to StageCurtain.draw together with curtainRunning. Loading sets both true so a level
     * starts with its curtain moving. Level 3 closes it by setting running true and opening false,
     * then waits for draw to return false.
     */
    public boolean curtainOpening = true;

    // 遮罩参数
    int[] curtainParams = new int[] {   
        0, 0, 0, 240, 320, 0, 3, 20
    };
    
    /** 关卡顺序随机槽位 */
    private int[] randomSlots = new int[10];

    // 引用游戏主类
    private MainCanvas game;

    //==============================================================================
    //  各种游戏阶段
    //==============================================================================
    private Stage1 stage1;
    /**
     * One field per level, stageN serving stageIndex N - 1. Loading nulls all of them and
     * constructs only the selected one, and release nulls it again, so at most one level holds its
     * images at any time.
     */
    private Stage2 stage2;
    private Stage3 stage3;
    private TransitionScene stage4;
    private TreasureScene stage5;
    private GoldBarCatchStage stage6;
    private CoinCupStage stage7;
    private TreeShakeScene stage8;
    private PinEntryScene stage9;
    private ComfortScene stage10;
    private HurdleStage stage11;
    private BasketballStage stage12;
    private GolfStage stage13;
    private SwimLevel stage14;
    private KickLevel stage15;
    private TableTennisLevel stage16;
    private WhackMoleLevel stage17;
    private RainUmbrellaScene stage18;
    private SkipRopeScene stage19;
    private SkateboardScene stage20;
    private Stage21 stage21;
    private Stage22 stage22;
    private RabbitDogChoiceScene stage23;
    private MemoryCardScene stage24;
    private BalanceChoiceScreen stage25;
    private QuizAnswerScreen stage26;
    private ClawGameScene stage27;
    private CarTurnScene stage28;
    private DanceMemoryScene stage29;
    private GameScreen stage30;
    private CameraScene stage31;
    private VirusScene stage32;
    private FrogCountScene stage33;
    private CaveDodgeScene stage34;
    private ShootLevel stage35;
    private HideCatLevel stage36;
    private CommandLevel stage37;
    private PowerHitScene stage38;
    private DodgeScene stage39;
    private PuzzleScene stage40;
    private Stage41 stage41;
    private Stage42 stage42;
    private NailHammerStage stage43;

    /**
     * 构造函数，初始化游戏阶段
     */
    public GameStage(MainCanvas gameCanvas) {
        // sceneState, attempts and scoreRolling are static, so building a controller also clears
        // whatever a previous instance left in them; lives and score start a fresh run.
        sceneState = STATE_LOADING;
        tick = 0;
        lives = 3;
        score = 0;
        attempts = 0;
        // Starts below zero because the first load sees attempts % 10 == 0 and increments it,
        // giving difficulty 0 for the first ten levels of a run.
        difficulty = -1;
        this.game = gameCanvas;
        scoreRolling = false;
    }

    /**
     * 渲染游戏画面
     */
    public final void paint(Graphics graphics) {
        // tick runs 0 to 999 and then wraps to 0. 1000 is a multiple of 2, 4, 5 and 10, so the
        // tick % n cycles used by the blinks keep their rhythm across the wrap; the hourglass
        // interval of 3 gets one irregular gap there.
        tick++;
        if (tick > 999) {
            tick = 0;
        }

        // 清屏
        graphics.setColor(0x000000);
        // The full 240 x 320 screen is cleared every frame, so each render path must redraw
        // everything it shows.
        graphics.fillRect(0, 0, 240, 320);

        // 根据状态渲染不同界面
        switch (sceneState) {
            // An unknown state leaves only the black screen.
            default:
                return;
            case STATE_LOADING:
                // 渲染加载界面
                MainCanvas.drawLoading(graphics);
                return;
            case STATE_DIALOG:
                // 渲染对话界面
                renderDialogScreen(graphics);
                return;
            case STATE_MENU:
                // 渲染菜单界面
                renderMenuScreen(graphics);
                return;
            case STATE_GAME:
                // 渲染游戏界面
                renderGameScreen(graphics);
                // Only STATE_GAME breaks out of the switch, so only level screens get this
                // controller's curtain drawn over them. StageCurtain.draw returns whether the
                // curtain is still moving, and that result is stored for the next frame.
                break;
            case STATE_GAME_OVER:
                // 渲染结束界面
                renderGameOverScreen(graphics);
                return;
            case STATE_WIN_ANIM:
                // 渲染胜利动画界面
                renderWinAnimation(graphics);
                return;
        }

        // 渲染对话框
        curtainRunning = StageCurtain.draw(graphics, curtainRunning, curtainOpening, 
            curtainParams[0], curtainParams[1], curtainParams[2], curtainParams[3], 
            curtainParams[4], curtainParams[5], curtainParams[6], curtainParams[7]);
    }

    /**
     * 渲染关卡间的对话界面
     */
    private void renderDialogScreen(Graphics graphics) {
        // blink flips once every 5 ticks, whenever tick % 5 == 1, giving a 10-tick on/off cycle
        // for the key hint drawn below.
        if (tick % 5 == 1) {
            blink = blink == 0 ? 1 : 0;
        }
        graphics.drawImage(game.textBoxBack, 0, 0, 0);

        // 角色图像，按分数裁剪填充部分
        if (game.cursor == 3) {
            // Role 3 uses a layout resting on the screen bottom (y 320) with a 170 px wide clip;
            // the other roles rest at y 285 with a 120 px clip. Anchor 33 is BOTTOM | HCENTER in
            // MIDP Graphics.
            graphics.drawImage(game.nameImage, 50, 320, 33);
            // The clip starts at the top of roleFillImage and is H - score * (H / 10) tall, so
            // each win hides another tenth of the fill from the bottom up, letting nameImage show
            // beneath. With H = 100 and score 3, the clip is 70 px. H / 10 rounds down, so with H
            // = 95 a score of 10 still leaves 5 px.
            graphics.setClip(0, 320 - game.roleFillImage.getHeight(), 170,
                    game.roleFillImage.getHeight() - score * (game.roleFillImage.getHeight() / 10));
            graphics.drawImage(game.roleFillImage, 50, 320, 33);
        } else {
            graphics.drawImage(game.nameImage, 50, 285, 33);
            // Same fill rule as above, with the image resting on y 285 instead of the bottom edge.
            graphics.setClip(0, 285 - game.roleFillImage.getHeight(), 120,
                    game.roleFillImage.getHeight() - score * (game.roleFillImage.getHeight() / 10));
            graphics.drawImage(game.roleFillImage, 50, 285, 33);
        }
        // The clip must be reset before anything else is drawn, otherwise the rest of the dialog
        // would be cut to the portrait area.
        GameUtil.resetClip(graphics);
        // Only the two small-key hints are drawn: drawButtons tests each argument for null and
        // never reads the text.
        drawButtons(graphics, null, null, "", "");
        // The source offset blink * H / 2 and height H / 2 show either the upper or the lower half
        // of gameBackImages[10] at the bottom-right anchor (40 = BOTTOM | RIGHT), which makes that
        // hint flash in step with blink.
        GameUtil.drawRegion(graphics, game.gameBackImages[10], 220, 285, 0,
                blink * game.gameBackImages[10].getHeight() / 2,
                game.gameBackImages[10].getWidth(), game.gameBackImages[10].getHeight() / 2, 40);
        graphics.drawImage(game.gameBackImages[9], 220, 285, 40);
        graphics.drawImage(game.gameBackImages[11], 105, 160, 36);
        // The emote sprite is drawn every frame, but its animation advances only while no banner
        // is showing.
        game.emoteSprite.draw(graphics, 168, 106);
        if (!animating) {
            game.emoteSprite.update();
        }

        // 分数滚动显示
        if (scoreRolling) {
            // Phase 0 slides the previous score (score - 1) upward out of place; phase 1 draws the
            // current score rising from below into y 220.
            if (countPhase == 0) {
                // Trace from countOffset 0: the old number is drawn at y 215, 210 and 205. The
                // switch frame then sets phase 1 and offset 30 and draws it at 190. The new number
                // appears at 245, 240 and so on, reaching 220 on the tenth frame, where it stays.
                if (countOffset < 15) {
                    countOffset += 5;
                } else {
                    countPhase = 1;
                    countOffset = 30;
                }
                // Two-digit scores start 5 px further left (158 instead of 163) to stay centred;
                // the test reads the new score, so on the roll from 9 to 10 the old 9 is already
                // drawn at 158.
                if (score < 10) {
                    GameUtil.drawNumber(graphics, "" + (score - 1), game.gameBackImages[5], 163, 220 - countOffset);
                } else {
                    GameUtil.drawNumber(graphics, "" + (score - 1), game.gameBackImages[5], 158, 220 - countOffset);
                }
            } else {
                // Once countOffset reaches 0 the roll is finished and the number simply stays at y
                // 220 on later frames.
                if (countOffset > 0) {
                    countOffset -= 5;
                }
                if (score < 10) {
                    GameUtil.drawNumber(graphics, "" + score, game.gameBackImages[5], 163, 220 + countOffset);
                } else {
                    GameUtil.drawNumber(graphics, "" + score, game.gameBackImages[5], 158, 220 + countOffset);
                }
            }
        } else if (score < 10) {
            // Without a roll the score is drawn in place at y 220.
            GameUtil.drawNumber(graphics, "" + score, game.gameBackImages[5], 163, 220);
        } else {
            GameUtil.drawNumber(graphics, "" + score, game.gameBackImages[5], 158, 220);
        }
        graphics.drawImage(game.gameBackImages[12], 220, 285, 40);

        // 生命值
        for (int i = 0; i < 3; i++) {
            // Three empty hearts (gameBackImages[7]) are laid 18 px apart from x 130, then one
            // full heart (image 6) per remaining life covers them from the left; lives above 3
            // would draw past the third slot.
            graphics.drawImage(game.gameBackImages[7], 130 + i * 18, 190, 3);
        }
        for (int i = 0; i < lives; i++) {
            graphics.drawImage(game.gameBackImages[6], 130 + i * 18, 190, 3);
        }
        // After a loss inputReady is false, and the heart of the life just lost (slot index lives)
        // is redrawn full on the two frames of every four where tick % 4 < 2, so it flashes.
        // Nothing blinks while a banner is showing.
        if (!inputReady && !animating && tick % 4 < 2) {
            // 失去生命的闪烁
            pulseCounter++;
            graphics.drawImage(game.gameBackImages[6], 130 + lives * 18, 190, 3);
            // Five visible frames end the blink, about ten frames in all. The game-over switch is
            // made only here, so a run ends only after the final heart has finished blinking.
            if (pulseCounter == 5) {
                pulseCounter = 0;
                if (lives == 0) {
                    sceneState = STATE_GAME_OVER;
                    // In challenge mode (menuMode 1), the run's score joins the role's three
                    // stored bests. The four values are sorted in descending order and the top
                    // ones written back. Example: stored {9, 5, 2} with score 7 gives {9, 7, 5,
                    // 2}, and {9, 7, 5} is kept when the row holds three.
                    if (game.menuMode == 1) {
                        // 挑战模式：记录排行
                        int[] scores = new int[4];
                        // Reads roleScores[cursor][0] to [2], so each row needs at least three
                        // entries; the write-back further down copies as many as the row holds,
                        // which can be at most four.
                        for (int i = 0; i < scores.length; i++) {
                            if (i == 3) {
                                scores[i] = score;
                            } else {
                                scores[i] = game.roleScores[game.cursor][i];
                            }
                        }
                        // Exchange sort: for each position i, a later larger value is swapped in,
                        // so after the pass position i holds the largest of what remains, giving
                        // descending order.
                        for (int i = 0; i < scores.length; i++) {
                            for (int j = i + 1; j < scores.length; j++) {
                                if (scores[i] < scores[j]) {
                                    int temp = scores[j];
                                    scores[j] = scores[i];
                                    scores[i] = temp;
                                }
                            }
                        }
                        // Writes back the leading entries; with a three-entry row the lowest of
                        // the four values is dropped.
                        for (int i = 0; i < game.roleScores[game.cursor].length; i++) {
                            game.roleScores[game.cursor][i] = scores[i];
                        }
                        // Rankings are saved only after a challenge-mode game over; normal mode
                        // only keeps the best score that onWin writes to roleLevels.
                        game.saveRecords();
                    }
                }
                // Dialog input is re-enabled even when the run has ended; by then sceneState has
                // already moved to STATE_GAME_OVER, where the dialog keys no longer apply.
                inputReady = true;
            }
        }
        // gameBackImages[4] is drawn at the top-left under the scrolling title.
        graphics.drawImage(game.gameBackImages[4], 0, 3, 0);

        // 滚动标题
        if (!animating) {
            scrollX += 3;
        }
        // The title starts at x 120 and moves left 3 px per frame. It wraps once it has moved its
        // full width plus 120, which is when its right end reaches x 0. With 10 glyphs of 12 px,
        // the limit is 240 and the text runs from x 120 to -120. Every character is measured as
        // wide as the one sample glyph.
        if (scrollX > titleText.length() * MainCanvas.font.charWidth('陈') + 120) {
            scrollX = 0;
        }
        // Anchor 20 is TOP | LEFT, so 120 - scrollX is the left end of the text.
        GameUtil.drawTextEffect(graphics, titleText, 120 - scrollX, 10, 0xFFB5DE, 0, 20);

        // 滚动对话文字
        if (!animating) {
            scrollY += 2;
        }
        // The bubble text starts at the bubble's center, x 105 + W/2, and moves left 2 px per
        // frame. It wraps after moving its width plus W/2, which is when its right end reaches x
        // 105, the bubble's left edge. It is paused while a banner shows.
        if (scrollY > levelName.length() * MainCanvas.font.charWidth('陈')
                + game.gameBackImages[11].getWidth() / 2) {
            scrollY = 0;
        }
        // The bubble (gameBackImages[11]) is anchored BOTTOM | LEFT at (105, 160), so this clip
        // covers its interior from x 107, 2 px in from each side, and keeps the scrolling text
        // inside it.
        graphics.setClip(107, 160 - game.gameBackImages[11].getHeight(),
                game.gameBackImages[11].getWidth() - 4, game.gameBackImages[11].getHeight());
        // Drawn at y 155 with anchor 36 (BOTTOM | LEFT), so the text sits on a baseline 5 px above
        // the bubble's bottom.
        GameUtil.drawTextEffect(graphics, levelName,
                105 + game.gameBackImages[11].getWidth() / 2 - scrollY, 155, 0xFFB5DE, 0, 36);
        GameUtil.resetClip(graphics);

        // 提示图片闪烁
        if (animating) {
            // The banner counts a pass each time tick % 10 hits 5 and ends after the fourth,
            // re-enabling the dialog keys. Depending on the tick at which it started, that takes
            // between 31 and 40 frames.
            if (tick % 10 == 5) {
                pulseCounter++;
                if (pulseCounter == 4) {
                    pulseCounter = 0;
                    animating = false;
                }
            }
            // The banner is centred on screen (anchor 3) and visible on the first five ticks of
            // every ten, so it flashes while animating holds.
            if (tick % 10 < 5) {
                graphics.drawImage(game.tishiImages[bannerIndex], 120, 160, 3);
            }
        }
    }

    /**
     * 渲染菜单界面
     */
    private void renderMenuScreen(Graphics graphics) {
        // Every menu page is drawn over the same dialog backdrop.
        graphics.drawImage(game.textBoxBack, 0, 0, 0);
        switch (menuIndex) {
            case 0:
                // Items are stacked 30 px apart from y 80. The highlighted one gets
                // endingImages[0] and dark red text, the rest endingImages[1] and blue text, with
                // the label 3 px below the image top (17 = TOP | HCENTER).
                for (int i = 0; i < TextTables.gameMenuItems.length; i++) {
                    if (i == menuCursor) {
                        graphics.setColor(0x4B0606);
                        graphics.drawImage(game.endingImages[0], 120, 80 + i * 30, 17);
                    } else {
                        graphics.setColor(0x370E9E);
                        graphics.drawImage(game.endingImages[1], 120, 80 + i * 30, 17);
                    }
                    graphics.drawString(TextTables.gameMenuItems[i], 120, 80 + i * 30 + 3, 17);
                }
                // Both soft-key images are shown because the list accepts confirm on the right
                // soft key and back on the left.
                drawButtons(graphics, "", "", null, null);
                return;
            case 1:
                // Help and options draw through the canvas, the same way they are updated in
                // update.
                game.drawHelpPage(graphics);
                drawButtons(graphics, null, "", null, null);
                return;
            case 2:
                game.drawOptions(graphics);
                drawButtons(graphics, "", "", null, null);
                return;
            case 3:
                graphics.setColor(0xffffff);
                // The confirmation text is centred at the middle of the screen; update accepts
                // right soft or fire to leave and left soft to go back.
                graphics.drawString("是否退出游戏", 120, 160, 17);
                drawButtons(graphics, "", "", null, null);
                break;
            default:
                break;
        }
    }

    /**
     * 渲染当前关卡
     */
    private void renderGameScreen(Graphics graphics) {
        // Levels 0 to 17 are drawn here in a shared frame: the level's picture, its hint panel
        // once the curtain has stopped, the HUD with the hourglass, then the curtain on top.
        // Levels 18 to 42 do all their drawing through their own method.
        switch (stageIndex) {
            case 0:
                // Once the curtain has stopped and the level's own end counter is at 30 or more,
                // only black is drawn for this level. The counter field differs per level (time,
                // frameCount, frameCounter, exitTimer or counter).
                if (!stage1.game.curtainRunning && stage1.time >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                stage1.paint(graphics);
                // The hint panel appears only after the curtain has stopped moving, and under the
                // HUD and curtain drawn next.
                if (!stage1.game.curtainRunning) {
                    stage1.panel.drawImage(graphics, stage1.frameImage);
                }
                // The global pressed flag decides whether the hourglass advances; the levels at
                // indices 6, 8, 11, 13 and 16 pass a flag of their own instead.
                stage1.game.paintHud(graphics, pressed);
                // Drawn last so the curtain covers the level and the HUD; the returned flag
                // becomes the level's curtainRunning, which the checks above read on the next
                // frame.
                stage1.game.curtainRunning = StageCurtain.draw(graphics, stage1.game.curtainRunning, stage1.game.curtainOpening,
                    stage1.game.curtainParams[0], stage1.game.curtainParams[1], stage1.game.curtainParams[2],
                    stage1.game.curtainParams[3], stage1.game.curtainParams[4], stage1.game.curtainParams[5],
                    stage1.game.curtainParams[6], stage1.game.curtainParams[7]);
                break;

            case 1:
                if (!stage2.game.curtainRunning && stage2.time >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                stage2.paint(graphics);
                if (!stage2.game.curtainRunning) {
                    stage2.panel.drawImage(graphics, stage2.frameImage);
                }
                stage2.game.paintHud(graphics, pressed);
                stage2.game.curtainRunning = StageCurtain.draw(graphics, stage2.game.curtainRunning, stage2.game.curtainOpening,
                    stage2.game.curtainParams[0], stage2.game.curtainParams[1], stage2.game.curtainParams[2],
                    stage2.game.curtainParams[3], stage2.game.curtainParams[4], stage2.game.curtainParams[5],
                    stage2.game.curtainParams[6], stage2.game.curtainParams[7]);
                break;

            case 2:
                // Level 2 uses frameCount as its end counter and shows shoujiImage in its hint
                // panel.
                if (!stage3.game.curtainRunning && stage3.frameCount >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                stage3.paint(graphics);
                if (!stage3.game.curtainRunning) {
                    stage3.overlay.drawImage(graphics, stage3.shoujiImage);
                }
                stage3.game.paintHud(graphics, pressed);
                stage3.game.curtainRunning = StageCurtain.draw(graphics, stage3.game.curtainRunning, stage3.game.curtainOpening,
                    stage3.game.curtainParams[0], stage3.game.curtainParams[1], stage3.game.curtainParams[2],
                    stage3.game.curtainParams[3], stage3.game.curtainParams[4], stage3.game.curtainParams[5],
                    stage3.game.curtainParams[6], stage3.game.curtainParams[7]);
                break;

            case 3:
                // Level 3 is driven from update rather than by its own update method; frameCounter
                // here is the same counter that update advances after a hit.
                if (!stage4.game.curtainRunning && stage4.frameCounter >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                stage4.paint(graphics);
                if (!stage4.game.curtainRunning) {
                    stage4.overlay.drawImage(graphics, stage4.titleImage);
                }
                stage4.game.paintHud(graphics, pressed);
                stage4.game.curtainRunning = StageCurtain.draw(graphics, stage4.game.curtainRunning, stage4.game.curtainOpening,
                    stage4.game.curtainParams[0], stage4.game.curtainParams[1], stage4.game.curtainParams[2],
                    stage4.game.curtainParams[3], stage4.game.curtainParams[4], stage4.game.curtainParams[5],
                    stage4.game.curtainParams[6], stage4.game.curtainParams[7]);
                break;

            case 4:
                if (!stage5.game.curtainRunning && stage5.exitTimer >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                // Level 4 is painted over a full green fill; the other backgrounds drawn here use
                // blue or black the same way.
                graphics.setColor(0x00FF00);
                graphics.fillRect(0, 0, 240, 320);
                stage5.paint(graphics);
                if (!stage5.game.curtainRunning) {
                    stage5.overlay.drawImage(graphics, stage5.qubaoImage);
                }
                stage5.game.paintHud(graphics, pressed);
                stage5.game.curtainRunning = StageCurtain.draw(graphics, stage5.game.curtainRunning, stage5.game.curtainOpening,
                    stage5.game.curtainParams[0], stage5.game.curtainParams[1], stage5.game.curtainParams[2],
                    stage5.game.curtainParams[3], stage5.game.curtainParams[4], stage5.game.curtainParams[5],
                    stage5.game.curtainParams[6], stage5.game.curtainParams[7]);
                break;

            case 5:
                if (!stage6.game.curtainRunning && stage6.exitTimer >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                // Level 5 is drawn field by field instead of through a paint method, starting with
                // a blue backdrop and the animator at the hook position.
                graphics.setColor(0x1A4ADD);
                graphics.fillRect(0, 0, 240, 320);
                stage6.animator.draw(graphics, stage6.hookX, stage6.hookY);
                graphics.setColor(0xFF00FF);
                // In state 0 only barImages[0] is drawn at points[0]. In any other state, images 1
                // and 2 are drawn at points[1] and points[2], with the second shifted down by
                // barY.
                if (stage6.state == 0) {
                    graphics.drawImage(stage6.barImages[0], stage6.points[0][0], stage6.points[0][1], 17);
                } else {
                    graphics.drawImage(stage6.barImages[1], stage6.points[1][0], stage6.points[1][1], 17);
                    graphics.drawImage(stage6.barImages[2], stage6.points[2][0],
                        stage6.points[2][1] + stage6.barY, 17);
                }
                // In state 5, images[0] is added 10 px above the hook position.
                if (stage6.state == 5) {
                    graphics.drawImage(stage6.images[0], stage6.hookX, stage6.hookY - 10, 17);
                }
                if (!stage6.game.curtainRunning) {
                    stage6.tipView.drawImage(graphics, stage6.zhuazhuImage);
                }
                stage6.game.paintHud(graphics, pressed);
                stage6.game.curtainRunning = StageCurtain.draw(graphics, stage6.game.curtainRunning, stage6.game.curtainOpening,
                    stage6.game.curtainParams[0], stage6.game.curtainParams[1], stage6.game.curtainParams[2],
                    stage6.game.curtainParams[3], stage6.game.curtainParams[4], stage6.game.curtainParams[5],
                    stage6.game.curtainParams[6], stage6.game.curtainParams[7]);
                break;

            case 6:
                if (!stage7.game.curtainRunning && stage7.exitTimer >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                graphics.setColor(0x1A4ADD);
                graphics.fillRect(0, 0, 240, 320);
                stage7.paint(graphics);
                if (!stage7.game.curtainRunning) {
                    stage7.tipView.drawImage(graphics, stage7.baseImage);
                }
                // Level 6 runs the hourglass from its own selecting flag.
                stage7.game.paintHud(graphics, stage7.selecting);
                stage7.game.curtainRunning = StageCurtain.draw(graphics, stage7.game.curtainRunning, stage7.game.curtainOpening,
                    stage7.game.curtainParams[0], stage7.game.curtainParams[1], stage7.game.curtainParams[2],
                    stage7.game.curtainParams[3], stage7.game.curtainParams[4], stage7.game.curtainParams[5],
                    stage7.game.curtainParams[6], stage7.game.curtainParams[7]);
                break;

            case 7:
                if (!stage8.game.curtainRunning && stage8.frameCount >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                graphics.setColor(0x1A4ADD);
                graphics.fillRect(0, 0, 240, 320);
                stage8.paint(graphics);
                if (!stage8.game.curtainRunning) {
                    stage8.helper.drawImage(graphics, stage8.shakeImage);
                }
                stage8.game.paintHud(graphics, pressed);
                stage8.game.curtainRunning = StageCurtain.draw(graphics, stage8.game.curtainRunning, stage8.game.curtainOpening,
                    stage8.game.curtainParams[0], stage8.game.curtainParams[1], stage8.game.curtainParams[2],
                    stage8.game.curtainParams[3], stage8.game.curtainParams[4], stage8.game.curtainParams[5],
                    stage8.game.curtainParams[6], stage8.game.curtainParams[7]);
                break;

            case 8:
                if (!stage9.game.curtainRunning && stage9.frameCount >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                graphics.setColor(0x1A4ADD);
                graphics.fillRect(0, 0, 240, 320);
                stage9.paint(graphics);
                if (!stage9.game.curtainRunning) {
                    stage9.helper.drawImage(graphics, stage9.inputImage);
                }
                // Level 8 runs the hourglass from its own promptReady flag.
                stage9.game.paintHud(graphics, stage9.promptReady);
                stage9.game.curtainRunning = StageCurtain.draw(graphics, stage9.game.curtainRunning, stage9.game.curtainOpening,
                    stage9.game.curtainParams[0], stage9.game.curtainParams[1], stage9.game.curtainParams[2],
                    stage9.game.curtainParams[3], stage9.game.curtainParams[4], stage9.game.curtainParams[5],
                    stage9.game.curtainParams[6], stage9.game.curtainParams[7]);
                break;

            case 9:
                if (!stage10.game.curtainRunning && stage10.frameCount >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                graphics.setColor(0x00FF00);
                graphics.fillRect(0, 0, 240, 320);
                // Level 9 is also drawn field by field: images 1 and 2 share the anchor (8, 239)
                // with 36 = BOTTOM | LEFT.
                graphics.drawImage(stage10.images[1], 8, 239, 36);
                graphics.drawImage(stage10.images[2], 8, 239, 36);
                // images[3] appears only on a frame where bounce is 1, and images[4] only in phase
                // 5.
                if (stage10.bounce == 1) {
                    graphics.drawImage(stage10.images[3], 66, 162, 36);
                }
                if (stage10.phase == 5) {
                    graphics.drawImage(stage10.images[4], 71, 163, 36);
                }
                // images[0] is a strip of seven equal frames laid side by side, and cryCount picks
                // the column: a 210 px strip gives 30 px frames, so cryCount 2 starts at x 60. The
                // frame is raised 3 px when bounce is 1.
                GameUtil.drawRegion(graphics, stage10.images[0], 90, 147 - stage10.bounce * 3,
                    stage10.cryCount * stage10.images[0].getWidth() / 7, 0,
                    stage10.images[0].getWidth() / 7, stage10.images[0].getHeight(), 20);
                // bounce is cleared right after drawing, so a bounce set by the level shows for
                // exactly one painted frame unless it is set again.
                stage10.bounce = 0;
                if (!stage10.game.curtainRunning) {
                    stage10.helper.drawImage(graphics, stage10.xiImage);
                }
                stage10.game.paintHud(graphics, pressed);
                stage10.game.curtainRunning = StageCurtain.draw(graphics, stage10.game.curtainRunning, stage10.game.curtainOpening,
                    stage10.game.curtainParams[0], stage10.game.curtainParams[1], stage10.game.curtainParams[2],
                    stage10.game.curtainParams[3], stage10.game.curtainParams[4], stage10.game.curtainParams[5],
                    stage10.game.curtainParams[6], stage10.game.curtainParams[7]);
                break;

            case 10:
                // Levels 10 to 12 reach the controller through a field named host rather than
                // game; the frame is otherwise the same.
                if (!stage11.host.curtainRunning && stage11.exitTimer >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                stage11.paint(graphics);
                if (!stage11.host.curtainRunning) {
                    stage11.helper.drawImage(graphics, stage11.background);
                }
                stage11.host.paintHud(graphics, pressed);
                stage11.host.curtainRunning = StageCurtain.draw(graphics, stage11.host.curtainRunning, stage11.host.curtainOpening,
                    stage11.host.curtainParams[0], stage11.host.curtainParams[1], stage11.host.curtainParams[2],
                    stage11.host.curtainParams[3], stage11.host.curtainParams[4], stage11.host.curtainParams[5],
                    stage11.host.curtainParams[6], stage11.host.curtainParams[7]);
                break;

            case 11:
                if (!stage12.host.curtainRunning && stage12.exitTimer >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                stage12.paint(graphics);
                if (!stage12.host.curtainRunning) {
                    stage12.helper.drawImage(graphics, stage12.background);
                }
                // Level 11 runs the hourglass from its own ballReady flag.
                stage12.host.paintHud(graphics, stage12.ballReady);
                stage12.host.curtainRunning = StageCurtain.draw(graphics, stage12.host.curtainRunning, stage12.host.curtainOpening,
                    stage12.host.curtainParams[0], stage12.host.curtainParams[1], stage12.host.curtainParams[2],
                    stage12.host.curtainParams[3], stage12.host.curtainParams[4], stage12.host.curtainParams[5],
                    stage12.host.curtainParams[6], stage12.host.curtainParams[7]);
                break;

            case 12:
                if (!stage13.host.curtainRunning && stage13.exitTimer >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                stage13.paint(graphics);
                if (!stage13.host.curtainRunning) {
                    stage13.helper.drawImage(graphics, stage13.background);
                }
                stage13.host.paintHud(graphics, pressed);
                stage13.host.curtainRunning = StageCurtain.draw(graphics, stage13.host.curtainRunning, stage13.host.curtainOpening,
                    stage13.host.curtainParams[0], stage13.host.curtainParams[1], stage13.host.curtainParams[2],
                    stage13.host.curtainParams[3], stage13.host.curtainParams[4], stage13.host.curtainParams[5],
                    stage13.host.curtainParams[6], stage13.host.curtainParams[7]);
                break;

            case 13:
                if (!stage14.game.curtainRunning && stage14.frameCounter >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                // Level 13 draws a deep blue backdrop, then a light blue area 210 px wide over it,
                // leaving a 30 px strip at the right edge.
                graphics.setColor(0x2063E4);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0x2DE1FB);
                graphics.fillRect(0, 0, 210, 320);
                graphics.drawImage(stage14.frameImages[1], 195, 62, 0);
                // The player and its effect share playerX, but the effect always stays at y 220
                // whatever playerY is.
                stage14.playerSprite.draw(graphics, stage14.playerX, stage14.playerY);
                stage14.effectSprite.draw(graphics, stage14.playerX, 220);
                // Phases 5 and 6 each add one result image centred on screen; level 15 below uses
                // the same two phases with its own pair of images.
                if (stage14.phase == 5) {
                    graphics.drawImage(stage14.frameImages[2], 120, 160, 3);
                }
                if (stage14.phase == 6) {
                    graphics.drawImage(stage14.frameImages[3], 120, 160, 3);
                }
                if (!stage14.game.curtainRunning) {
                    stage14.tipBox.drawImage(graphics, stage14.swimImage);
                }
                // Level 13 runs the hourglass from its own showHand flag.
                stage14.game.paintHud(graphics, stage14.showHand);
                stage14.game.curtainRunning = StageCurtain.draw(graphics, stage14.game.curtainRunning, stage14.game.curtainOpening,
                    stage14.game.curtainParams[0], stage14.game.curtainParams[1], stage14.game.curtainParams[2],
                    stage14.game.curtainParams[3], stage14.game.curtainParams[4], stage14.game.curtainParams[5],
                    stage14.game.curtainParams[6], stage14.game.curtainParams[7]);
                break;

            case 14:
                if (!stage15.game.curtainRunning && stage15.frameCounter >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                stage15.paint(graphics);
                if (!stage15.game.curtainRunning) {
                    stage15.tipBox.drawImage(graphics, stage15.fangshouImage);
                }
                stage15.game.paintHud(graphics, pressed);
                stage15.game.curtainRunning = StageCurtain.draw(graphics, stage15.game.curtainRunning, stage15.game.curtainOpening,
                    stage15.game.curtainParams[0], stage15.game.curtainParams[1], stage15.game.curtainParams[2],
                    stage15.game.curtainParams[3], stage15.game.curtainParams[4], stage15.game.curtainParams[5],
                    stage15.game.curtainParams[6], stage15.game.curtainParams[7]);
                break;

            case 15:
                if (!stage16.game.curtainRunning && stage16.counter >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                graphics.setColor(0x1A4ADD);
                graphics.fillRect(0, 0, 240, 320);
                // The table is drawn first with anchor 33 (BOTTOM | HCENTER) at y 225, so the ball
                // and paddles appear on top of it.
                graphics.drawImage(stage16.tableImage, 120, 225, 33);
                graphics.drawImage(stage16.ballImage, stage16.ballX, stage16.ballY, 3);
                // The left paddle is drawn 2 px above lastBallY, so it follows the height the ball
                // last had, while the right paddle uses its own rightPaddleY.
                graphics.drawImage(stage16.leftPaddleImage, 45, stage16.lastBallY - 2, 3);
                graphics.drawImage(stage16.rightPaddleImage, 195, stage16.rightPaddleY, 3);
                if (stage16.phase == 6) {
                    graphics.drawImage(stage16.frameImages[1], 120, 150, 3);
                }
                if (stage16.phase == 5) {
                    graphics.drawImage(stage16.frameImages[0], 120, 150, 3);
                }
                if (!stage16.game.curtainRunning) {
                    stage16.tipBox.drawImage(graphics, stage16.backgroundImage);
                }
                stage16.game.paintHud(graphics, pressed);
                stage16.game.curtainRunning = StageCurtain.draw(graphics, stage16.game.curtainRunning, stage16.game.curtainOpening,
                    stage16.game.curtainParams[0], stage16.game.curtainParams[1], stage16.game.curtainParams[2],
                    stage16.game.curtainParams[3], stage16.game.curtainParams[4], stage16.game.curtainParams[5],
                    stage16.game.curtainParams[6], stage16.game.curtainParams[7]);
                break;

            case 16:
                if (!stage17.game.curtainRunning && stage17.counter >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                stage17.paint(graphics);
                if (!stage17.game.curtainRunning) {
                    // Level 16's hint is text built from molesLeft instead of an image.
                    stage17.tipBox.drawText(graphics, "击倒" + stage17.molesLeft + "个！", 0xFB7171);
                }
                // Level 16 runs the hourglass from its own popped flag.
                stage17.game.paintHud(graphics, stage17.popped);
                stage17.game.curtainRunning = StageCurtain.draw(graphics, stage17.game.curtainRunning, stage17.game.curtainOpening,
                    stage17.game.curtainParams[0], stage17.game.curtainParams[1], stage17.game.curtainParams[2],
                    stage17.game.curtainParams[3], stage17.game.curtainParams[4], stage17.game.curtainParams[5],
                    stage17.game.curtainParams[6], stage17.game.curtainParams[7]);
                break;

            case 17:
                if (!stage18.game.curtainRunning && stage18.frameCounter >= 30) {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                stage18.paint(graphics);
                if (!stage18.game.curtainRunning) {
                    stage18.tipBox.drawImage(graphics, stage18.tipImage);
                }
                stage18.game.paintHud(graphics, pressed);
                stage18.game.curtainRunning = StageCurtain.draw(graphics, stage18.game.curtainRunning, stage18.game.curtainOpening,
                    stage18.game.curtainParams[0], stage18.game.curtainParams[1], stage18.game.curtainParams[2],
                    stage18.game.curtainParams[3], stage18.game.curtainParams[4], stage18.game.curtainParams[5],
                    stage18.game.curtainParams[6], stage18.game.curtainParams[7]);
                break;

            case 18:
                // From index 18 on, each level paints through its own paint or render method, and
                // this controller adds nothing around it.
                stage19.paint(graphics);
                break;
            case 19:
                stage20.paint(graphics);
                break;
            case 20:
                stage21.render(graphics);
                break;
            case 21:
                stage22.render(graphics);
                break;
            case 22:
                stage23.render(graphics);
                break;
            case 23:
                stage24.render(graphics);
                break;
            case 24:
                stage25.paint(graphics);
                break;
            case 25:
                stage26.paint(graphics);
                break;
            case 26:
                stage27.paint(graphics);
                break;
            case 27:
                stage28.paint(graphics);
                break;
            case 28:
                stage29.paint(graphics);
                break;
            case 29:
                stage30.render(graphics);
                break;
            case 30:
                stage31.paint(graphics);
                break;
            case 31:
                stage32.paint(graphics);
                break;
            case 32:
                stage33.render(graphics);
                break;
            case 33:
                stage34.render(graphics);
                break;
            case 34:
                stage35.paint(graphics);
                break;
            case 35:
                stage36.paint(graphics);
                break;
            case 36:
                stage37.paint(graphics);
                break;
            case 37:
                stage38.render(graphics);
                break;
            case 38:
                stage39.render(graphics);
                break;
            case 39:
                stage40.render(graphics);
                break;
            case 40:
                stage41.paint(graphics);
                break;
            case 41:
                stage42.paint(graphics);
                break;
            case 42:
                stage43.paint(graphics);
                break;
            // Indices outside 0 to 42 draw nothing.
            default:
                break;
        }
    }

    /**
     * 渲染游戏结束界面
     */
    private void renderGameOverScreen(Graphics graphics) {
        graphics.drawImage(game.gameOverImage, 120, 160, 3);
    }

    /**
     * 渲染胜利动画界面
     */
    private void renderWinAnimation(Graphics graphics) {
        // Page 0 shows the role's quote scrolling in the bubble with the emote beside it; fire in
        // update turns to page 1, the unlock screen with the role's name.
        if (animPhase == 0) {
            // 初始阶段动画
            game.emoteSprite.draw(graphics, 
                120 - game.gameBackImages[11].getWidth() / 2, 
                160 - game.gameBackImages[11].getHeight() / 2);
            // Unlike the dialog, the emote here always advances, since no banner can be showing on
            // this screen.
            game.emoteSprite.update();
            
            // 绘制背景和文字
            graphics.drawImage(game.gameBackImages[11], 120, 160, 17);
            
            // 滚动文字
            scrollY += 2;
            // The wrap rule is the same as for the dialog bubble: the width of levelName plus half
            // the bubble. Here the bubble is centred at x 120 and hangs below y 160 (17 = TOP |
            // HCENTER).
            if (scrollY > levelName.length() * MainCanvas.font.charWidth('陈') 
                    + game.gameBackImages[11].getWidth() / 2) {
                scrollY = 0;
            }
            
            // 裁剪文字绘制区域
            graphics.setClip(120 - game.gameBackImages[11].getWidth() / 2 + 2, 
                            160, 
                            game.gameBackImages[11].getWidth() - 4, 
                            game.gameBackImages[11].getHeight());
            // The text starts at the bubble's right edge, 120 + W/2, and moves left; the clip from
            // x 120 - W/2 + 2 keeps it inside the bubble.
            GameUtil.drawTextEffect(graphics, levelName, 
                120 + game.gameBackImages[11].getWidth() / 2 - scrollY, 
                175, 0xFFB5DE, 0, 20);
            GameUtil.resetClip(graphics);
            
            // 绘制提示文字
            graphics.setColor(0xffffff);
            // tick % 10 <= 5 shows the prompt on six ticks of every ten.
            if (tick % 10 <= 5) {
                graphics.drawString("中心键继续", 120, 290, 17);
            }
        } else {
            // 成功阶段动画
            graphics.drawImage(winImage, 120, 160, 3);
            // nameImage is the per-role picture loaded by onWin from the path built with
            // game.cursor.
            graphics.drawImage(nameImage, 120, 62, 17);
            graphics.setColor(0xffffff);
            // nameList is indexed by the same role cursor as nameImage.
            graphics.drawString(TextTables.nameList[game.cursor], 120, 240, 17);
            graphics.drawString("挑战模式已开启", 120, 265, 17);
            
            if (tick % 10 <= 5) {
                graphics.drawString("中心键返回主菜单", 120, 290, 17);
            }
        }
    }

    /**
     * 处理胜利结算
     */
    public final void onWin() {
        // finalLevel was set when the final level was chosen, so this win ends the story for that
        // role.
        if (finalLevel) {
            // 最终关卡胜利
            sceneState = STATE_WIN_ANIM;
            // The role is marked unlocked and saved before any image is loaded.
            game.roleUnlocked[game.cursor] = true;
            game.saveRecords();
            
            // These images are loaded only here and dropped when the player leaves the win screen.
            winImage = GameUtil.loadImage("/storymodo/win.png");
            nameImage = GameUtil.loadImage("/storymodo/name" + game.cursor + ".png");
            // levelName now holds the role's quote, which page 0 of the win screen scrolls.
            levelName = TextTables.quoteLines[game.cursor];
            // The emote is put on action 1 for the quote page.
            game.emoteSprite.setAction(1);
        } else {
            // 一般胜利
            sceneState = STATE_LOADING;
        }
        
        // From here on both outcomes are handled alike: a final win still counts as an attempt and
        // a point.
        attempts++;
        inputReady = true;
        scrollX = 0;
        scrollY = 0;
        // score rises before the best-score check, so a new best is stored in the same call.
        // Example: roleLevels 4 and score going from 4 to 5 stores 5 and saves; a score equal to
        // the best does not save.
        score++;
        shakeReady = false;
        
        // 更新最高分
        if (score > game.roleLevels[game.cursor]) {
            game.roleLevels[game.cursor] = score;
            game.saveRecords();
        }
        
        // 启动分数滚动动画
        scoreRolling = true;
        // These put the dialog's rolling score back to its first frame; the roll plays the next
        // time the dialog is drawn.
        countOffset = 0;
        countPhase = 0;
        animPhase = 0;
    }

    /**
     * 处理失败结算
     */
    public final void onLose() {
        // lives is floored at 0; the move to game over happens later, in the dialog's lost-life
        // blink.
        if (lives > 0) {
            lives--;
        }
        sceneState = STATE_LOADING;
        attempts++;
        // false starts the lost-life blink in the dialog, blocks the dialog keys until it ends,
        // and makes getDialogText choose loss lines.
        inputReady = false;
        scrollX = 0;
        scrollY = 0;
        shakeReady = false;
        // After a loss the score is drawn still, without the roll.
        scoreRolling = false;
    }

    /**
     * 主更新方法
     */
    public final void update() {
        // playMusic(1) is requested at the start of every frame in every state.
        game.playMusic(1);
        
        // The order of cases matters: STATE_LOADING has no break and continues into the STATE_GAME
        // case.
        switch (sceneState) {
            default:
                break;
                
            case STATE_LOADING:
                // 加载下一关
                finalLevel = false;
                // Per-level flags are cleared before the next level is chosen, so nothing from the
                // previous level carries over.
                transitioning = false;
                pressed = false;
                shakeReady = false;
                pressed = false;
                hourglassFill = 0;
                // Both curtain flags start true so every new level opens with a moving curtain.
                curtainRunning = true;
                curtainOpening = true;
                
                // 释放当前关卡
                stage1 = null;
                // Every level reference is dropped, not just the current one, and System.gc() then
                // requests a collection before the next level's images load.
                stage2 = null;
                stage3 = null;
                stage4 = null;
                stage5 = null;
                stage6 = null;
                stage7 = null;
                stage8 = null;
                stage9 = null;
                stage10 = null;
                stage11 = null;
                stage12 = null;
                stage13 = null;
                stage14 = null;
                stage15 = null;
                stage16 = null;
                stage17 = null;
                stage18 = null;
                stage19 = null;
                stage20 = null;
                stage21 = null;
                stage22 = null;
                stage23 = null;
                stage24 = null;
                stage25 = null;
                stage26 = null;
                stage27 = null;
                stage28 = null;
                stage29 = null;
                stage30 = null;
                stage31 = null;
                stage32 = null;
                stage33 = null;
                stage34 = null;
                stage35 = null;
                stage36 = null;
                stage37 = null;
                stage38 = null;
                stage39 = null;
                stage40 = null;
                stage41 = null;
                stage42 = null;
                stage43 = null;
                
                // 执行垃圾回收
                System.gc();
                
                // 随机化对话框参数
                curtainParams[0] = GameUtil.randomInt(0, 6);
                
                // 重置动画状态
                animating = false;
                // bannerIndex is reset so that among the checks below the last one that applies
                // decides the banner: difficulty step (1), then first level of a run (0), then
                // final level (2).
                bannerIndex = 0;
                scrollX = 0;
                scrollY = 0;
                
                // 难度提升逻辑
                if (attempts % 10 == 0) {
                    // 生成不重复的随机槽位，有重复则重新生成
                    while (true) {
                        // Rejection sampling: ten draws from 0 to 9, retried until no value
                        // repeats, leaving a permutation of 0..9. The loop can only end if
                        // randomInt(0, 9) can return all ten values. A pass succeeds with
                        // probability 10!/10^10, about 1 in 2,756, so many passes are normal.
                        for (int i = 0; i < randomSlots.length; i++) {
                            randomSlots[i] = GameUtil.randomInt(0, 9);
                        }
                        
                        // 检查是否有重复
                        boolean hasDuplicate = false;
                        // Each pair is compared once; break only leaves the inner loop, so the
                        // hasDuplicate test after it stops the outer scan as well.
                        for (int i = 0; i < randomSlots.length; i++) {
                            for (int j = i + 1; j < randomSlots.length; j++) {
                                if (randomSlots[i] == randomSlots[j]) {
                                    hasDuplicate = true;
                                    break;
                                }
                            }
                            if (hasDuplicate) break;
                        }
                        
                        if (!hasDuplicate) {
                            // difficulty rises by one each time attempts reaches a multiple of ten
                            // (0, 10, 20 ...). Each level loader below gives values past the end
                            // of its table its hardest or default settings.
                            difficulty++;
                            // No difficulty banner is shown when no lives remain, so the blink
                            // toward game over is not held back by a banner.
                            if (lives > 0) {
                                animating = true;
                                bannerIndex = 1;
                            }
                            break;
                        }
                    }
                }
                
                // The first level of a run shows banner 0, replacing the difficulty banner set
                // just above in the same pass.
                if (attempts == 0 && lives > 0) {
                    animating = true;
                    bannerIndex = 0;
                }
                
                // 选择下一关
                if (game.menuMode == 0) {
                    // 普通模式
                    if (game.cursor == 0) {
                        // Normal mode: role 0 plays indices 0 to 9, role 1 plays 10 to 19, role 2
                        // plays 20 to 29 and any other role plays 30 to 39, taking slot attempts %
                        // 10 of the shuffle. Example: attempts 13 reads randomSlots[3].
                        stageIndex = 0 + randomSlots[attempts % 10];
                        // When the run's score equals the role's stageCosts entry, the final level
                        // replaces the shuffled pick and finalLevel is set, so winning it leads
                        // onWin to the win screen. Roles 0 to 2 have final levels 40, 41 and 42;
                        // the remaining role has none here.
                        if (score == game.stageCosts[game.cursor]) {
                            stageIndex = 40; // 最终关
                            finalLevel = true;
                            if (lives > 0) {
                                animating = true;
                                bannerIndex = 2;
                            }
                        }
                    } else if (game.cursor == 1) {
                        stageIndex = 10 + randomSlots[attempts % 10];
                        if (score == game.stageCosts[game.cursor]) {
                            stageIndex = 41;
                            finalLevel = true;
                            if (lives > 0) {
                                animating = true;
                                bannerIndex = 2;
                            }
                        }
                    } else if (game.cursor == 2) {
                        stageIndex = 20 + randomSlots[attempts % 10];
                        if (score == game.stageCosts[game.cursor]) {
                            stageIndex = 42;
                            finalLevel = true;
                            if (lives > 0) {
                                animating = true;
                                bannerIndex = 2;
                            }
                        }
                    } else {
                        // Any cursor value other than 0 to 2 lands in the last block, with no
                        // final level.
                        stageIndex = 30 + randomSlots[attempts % 10];
                    }
                } else {
                    // 挑战模式
                    if (game.cursor == 0) {
                        // Challenge mode uses the same blocks but substitutes the role's final
                        // level whenever attempts % 11 == 10 (attempts 10, 21, 32 ...), without
                        // setting finalLevel, so winning it just continues the run.
                        stageIndex = 0 + randomSlots[attempts % 10];
                        if (attempts % 11 == 10) {
                            stageIndex = 40;
                        }
                    } else if (game.cursor == 1) {
                        stageIndex = 10 + randomSlots[attempts % 10];
                        if (attempts % 11 == 10) {
                            stageIndex = 41;
                        }
                    } else if (game.cursor == 2) {
                        stageIndex = 20 + randomSlots[attempts % 10];
                        if (attempts % 11 == 10) {
                            stageIndex = 42;
                        }
                    } else {
                        stageIndex = 30 + randomSlots[attempts % 10];
                    }
                }
                
                // 根据stageIndex加载对应关卡
                switch (stageIndex) {
                    // Every stage field was nulled above, so each null test in this switch always
                    // constructs a new level. Indices 0 to 3, 15, 17, 21 and 30 are configured
                    // field by field here; the rest load through their own method.
                    case 0:
                        if (stage1 == null) {
                            stage1 = new Stage1(this);
                        }
                        // Level 0 images are loaded on every load, since the level object is
                        // always new.
                        stage1.frameImage = GameUtil.loadImage("/game/duobi.png");
                        stage1.ground = GameUtil.loadImage("/game/1_1_d.png");
                        // Difficulty 0 and 1 pick their own car image; 2 and anything above use
                        // 1_1_c2.
                        if (difficulty == 0) {
                            stage1.cars = GameUtil.loadImage("/game/1_1_c0.png");
                        } else if (difficulty == 1) {
                            stage1.cars = GameUtil.loadImage("/game/1_1_c1.png");
                        } else {
                            stage1.cars = GameUtil.loadImage("/game/1_1_c2.png");
                        }
                        stage1.spriteImage = GameUtil.loadImage("/game/0_0.png");
                        if (stage1.sprite == null) {
                            stage1.sprite = new Sprite("/game/0_0.sprite", stage1.spriteImage);
                            stage1.player = new AnimatedActor(stage1.sprite, 0, 0, 0);
                            stage1.player.setAction(1);
                        }
                        // y is set so the bottom of the ground image sits at y 240.
                        stage1.y = 240 - stage1.ground.getHeight();
                        break;
                        
                    case 1:
                        if (stage2 == null) {
                            stage2 = new Stage2(this);
                        }
                        stage2.frameImage = GameUtil.loadImage("/game/duobi.png");
                        stage2.roads = null;
                        stage2.roads = new Image[2];
                        stage2.roads[0] = GameUtil.loadImage("/game/1_2_d1.png");
                        stage2.roads[1] = GameUtil.loadImage("/game/1_2_d2.png");
                        stage2.zImage = GameUtil.loadImage("/game/1_2_z1.png");
                        // Clearing sprite first makes the following test always true, so the
                        // sprite and explosion actor are rebuilt on each load.
                        stage2.sprite = null;
                        if (stage2.sprite == null) {
                            stage2.sprite = new Sprite("/game/1_2_z1.sprite", stage2.zImage);
                            stage2.explosion1 = new AnimatedActor(stage2.sprite, 0, 0, 0);
                        }
                        stage2.carPicture = null;
                        stage2.carPicture = new Image[3];
                        
                        // Difficulty table for level 1: 0 to 2 vary only the car image (spacing 8,
                        // rollSpeed 2); 3 to 5 widen spacing to 15 or 20; 6 to 8 also raise
                        // rollSpeed to 3; anything higher uses spacing 15, speed 3 and car 1_2_c0.
                        if (difficulty == 0) {
                            stage2.carPicture[0] = GameUtil.loadImage("/game/1_2_c0.png");
                            stage2.spacing = 8;
                            stage2.rollSpeed = 2;
                        } else if (difficulty == 1) {
                            stage2.carPicture[0] = GameUtil.loadImage("/game/1_2_c1.png");
                            stage2.spacing = 8;
                            stage2.rollSpeed = 2;
                        } else if (difficulty == 2) {
                            stage2.carPicture[0] = GameUtil.loadImage("/game/1_2_c2.png");
                            stage2.spacing = 8;
                            stage2.rollSpeed = 2;
                        } else if (difficulty == 3) {
                            stage2.carPicture[0] = GameUtil.loadImage("/game/1_2_c0.png");
                            stage2.spacing = 15;
                            stage2.rollSpeed = 2;
                        } else if (difficulty == 4) {
                            stage2.carPicture[0] = GameUtil.loadImage("/game/1_2_c1.png");
                            stage2.spacing = 15;
                            stage2.rollSpeed = 2;
                        } else if (difficulty == 5) {
                            stage2.carPicture[0] = GameUtil.loadImage("/game/1_2_c0.png");
                            stage2.spacing = 20;
                            stage2.rollSpeed = 2;
                        } else if (difficulty == 6) {
                            stage2.carPicture[0] = GameUtil.loadImage("/game/1_2_c0.png");
                            stage2.spacing = 15;
                            stage2.rollSpeed = 3;
                        } else if (difficulty == 7) {
                            stage2.carPicture[0] = GameUtil.loadImage("/game/1_2_c1.png");
                            stage2.spacing = 15;
                            stage2.rollSpeed = 3;
                        } else if (difficulty == 8) {
                            stage2.carPicture[0] = GameUtil.loadImage("/game/1_2_c0.png");
                            stage2.spacing = 20;
                            stage2.rollSpeed = 3;
                        } else {
                            stage2.carPicture[0] = GameUtil.loadImage("/game/1_2_c0.png");
                            stage2.spacing = 15;
                            stage2.rollSpeed = 3;
                        }
                        
                        // The second and third car images are the same at every difficulty.
                        stage2.carPicture[1] = GameUtil.loadImage("/game/1_2_c3.png");
                        stage2.carPicture[2] = GameUtil.loadImage("/game/1_2_c4.png");
                        // Picks one of trackPosition[0..3]; the array needs at least 4 entries.
                        stage2.playerX = stage2.trackPosition[GameUtil.randomInt(0, 3)];
                        stage2.playerY = 230;
                        // A fresh 7 x 5 table of zeros for the traffic state.
                        stage2.traffic = new int[7][5];
                        break;
                        
                    case 2:
                        if (stage3 == null) {
                            stage3 = new Stage3(this);
                        }
                        stage3.cellImage = GameUtil.loadImage("/game/1_3_j1.png");
                        stage3.dishImages = new Image[2];
                        stage3.dishImages[0] = GameUtil.loadImage("/game/1_3_d1.png");
                        stage3.dishImages[1] = GameUtil.loadImage("/game/1_3_d2.png");
                        stage3.shoujiImage = GameUtil.loadImage("/game/shouji.png");
                        stage3.spriteImage = GameUtil.loadImage("/game/0_0.png");
                        if (stage3.sprite == null) {
                            stage3.sprite = new Sprite("/game/0_0.sprite", stage3.spriteImage);
                            stage3.playerSprite = new AnimatedActor(stage3.sprite, 0, 0, 0);
                            stage3.playerSprite.setAction(4);
                        }
                        // Six dish positions in two rows of three; with a dish width of 40, the
                        // columns fall at x 13, 88 and 163.
                        stage3.anchors = new int[][] {
                            {13, 67},
                            {8 + 2 * stage3.dishImages[1].getWidth(), 72},
                            {8 + 4 * stage3.dishImages[1].getWidth() - 5, 67},
                            {13, 181},
                            {8 + 2 * stage3.dishImages[1].getWidth(), 193},
                            {8 + 4 * stage3.dishImages[1].getWidth() - 5, 181}
                        };
                        // Collision boxes for the same dishes: the top row is 20 px shorter than
                        // the image, and the bottom-row boxes start 20 px below their anchors (201
                        // against 181, 213 against 193).
                        stage3.obstacles = new int[][] {
                            {13, 67, stage3.dishImages[1].getWidth(), stage3.dishImages[1].getHeight() - 20},
                            {8 + 2 * stage3.dishImages[1].getWidth(), 72, stage3.dishImages[1].getWidth(), stage3.dishImages[1].getHeight() - 20},
                            {8 + 4 * stage3.dishImages[1].getWidth() - 5, 67, stage3.dishImages[1].getWidth(), stage3.dishImages[1].getHeight() - 20},
                            {13, 201, stage3.dishImages[1].getWidth(), stage3.dishImages[1].getHeight()},
                            {8 + 2 * stage3.dishImages[1].getWidth(), 213, stage3.dishImages[1].getWidth(), stage3.dishImages[1].getHeight()},
                            {8 + 4 * stage3.dishImages[1].getWidth() - 5, 201, stage3.dishImages[1].getWidth(), stage3.dishImages[1].getHeight()}
                        };
                        // offsetX and offsetY get fixed starting values 30 and 170 on every load.
                        stage3.offsetX = 30;
                        stage3.offsetY = 170;
                        
                        // Number of grid cells to mark: 2, 3 or 4 at difficulty 0 to 2, and 5
                        // above that.
                        int targetCount = 0;
                        if (difficulty == 0) {
                            targetCount = 2;
                        } else if (difficulty == 1) {
                            targetCount = 3;
                        } else if (difficulty == 2) {
                            targetCount = 4;
                        } else {
                            targetCount = 5;
                        }
                        
                        int count = 0;
                        // The grid is scanned row by row, and each cell not equal to 5 is set to 1
                        // when randomInt(0, 1) returns 0. The labelled break leaves both loops as
                        // soon as targetCount cells have been set; if the scan ends first, fewer
                        // cells are set.
                        outer:
                        for (int y = 0; y < stage3.grid.length; y++) {
                            for (int x = 0; x < stage3.grid[0].length; x++) {
                                if (stage3.grid[y][x] != 5) {
                                    int randomVal = GameUtil.randomInt(0, 1);
                                    if (randomVal == 0) {
                                        stage3.grid[y][x] = 1;
                                        count++;
                                        if (count >= targetCount) {
                                            break outer;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        
                    case 3:
                        if (stage4 == null) {
                            stage4 = new TransitionScene(this);
                        }
                        stage4.titleImage = GameUtil.loadImage("/game/1_4_z.png");
                        // Five images are loaded from the numbered paths 1_4_j0 to 1_4_j4.
                        stage4.images = new Image[5];
                        for (int i = 0; i < stage4.images.length; i++) {
                            stage4.images[i] = GameUtil.loadImage("/game/1_4_j" + i + ".png");
                        }
                        // Level 3's arc: 30 and 45 at difficulty 0, 30 and 32 at difficulty 1, and
                        // 10 and 17 for 2 and any other value.
                        switch (difficulty) {
                            case 0:
                                stage4.arcAngle = 30;
                                stage4.arcSweep = 45;
                                break;
                            case 1:
                                stage4.arcAngle = 30;
                                stage4.arcSweep = 32;
                                break;
                            case 2:
                            default:
                                stage4.arcAngle = 10;
                                stage4.arcSweep = 17;
                                break;
                        }
                        break;
                        
                    case 4:
                        if (stage5 == null) {
                            stage5 = new TreasureScene(this);
                        }
                        // From here most levels load their own assets through a method on the
                        // level object.
                        stage5.loadImages();
                        break;
                        
                    case 5:
                        if (stage6 == null) {
                            stage6 = new GoldBarCatchStage(this);
                        }
                        stage6.load();
                        break;

                    case 6:
                        if (stage7 == null) {
                            stage7 = new CoinCupStage(this);
                        }
                        stage7.load();
                        break;
                        
                    case 7:
                        if (stage8 == null) {
                            stage8 = new TreeShakeScene(this);
                        }
                        stage8.load();
                        break;
                        
                    case 8:
                        if (stage9 == null) {
                            stage9 = new PinEntryScene(this);
                        }
                        stage9.load();
                        break;
                        
                    case 9:
                        if (stage10 == null) {
                            stage10 = new ComfortScene(this);
                        }
                        stage10.load();
                        break;
                        
                    case 10:
                        if (stage11 == null) {
                            stage11 = new HurdleStage(this);
                        }
                        stage11.load();
                        break;
                        
                    case 11:
                        if (stage12 == null) {
                            stage12 = new BasketballStage(this);
                        }
                        stage12.load();
                        break;
                        
                    case 12:
                        if (stage13 == null) {
                            stage13 = new GolfStage(this);
                        }
                        stage13.load();
                        break;
                        
                    case 13:
                        if (stage14 == null) {
                            stage14 = new SwimLevel(this);
                        }
                        stage14.load();
                        break;
                        
                    case 14:
                        if (stage15 == null) {
                            stage15 = new KickLevel(this);
                        }
                        stage15.load();
                        break;
                        
                    case 15:
                        if (stage16 == null) {
                            stage16 = new TableTennisLevel(this);
                        }
                        // Level 15 is configured field by field: images first, then ball speed and
                        // paddle image by difficulty.
                        stage16.backgroundImage = GameUtil.loadImage("/game/jieqiu.png");
                        stage16.tableImage = GameUtil.loadImage("/game/2_6_1.png");
                        stage16.ballImage = GameUtil.loadImage("/game/2_6_0.png");
                        stage16.frameImages = new Image[2];
                        stage16.frameImages[0] = GameUtil.loadImage("/game/2_4_2.png");
                        stage16.frameImages[1] = GameUtil.loadImage("/game/2_4_3.png");
                        stage16.leftPaddleImage = GameUtil.loadImage("/game/2_6_p1.png");
                        // These defaults (dx 5, dy 5 to 7, speedStep 10) stand for difficulty 0 to
                        // 2, which change only the right paddle image. 3 to 5 raise dx to 5–7, dy
                        // to 7–9 and the step to 12; 6 and above use dx 7–8, dy 9–10 and step 14.
                        stage16.dx = 5;
                        stage16.dy = GameUtil.randomInt(5, 7);
                        stage16.speedStep = 10;
                        
                        // The coin is drawn before the difficulty table and applied after it; a 0
                        // negates dy, whatever size the table gave it.
                        int direction = GameUtil.randomInt(0, 1);
                        switch (difficulty) {
                            case 0:
                                stage16.rightPaddleImage = GameUtil.loadImage("/game/2_6_p2.png");
                                break;
                            case 1:
                                stage16.rightPaddleImage = GameUtil.loadImage("/game/2_6_p1.png");
                                break;
                            case 2:
                                stage16.rightPaddleImage = GameUtil.loadImage("/game/2_6_p0.png");
                                break;
                            case 3:
                                stage16.dx = GameUtil.randomInt(5, 7);
                                stage16.dy = GameUtil.randomInt(7, 9);
                                stage16.speedStep = 12;
                                stage16.rightPaddleImage = GameUtil.loadImage("/game/2_6_p2.png");
                                break;
                            case 4:
                                stage16.dx = GameUtil.randomInt(5, 7);
                                stage16.dy = GameUtil.randomInt(7, 9);
                                stage16.speedStep = 12;
                                stage16.rightPaddleImage = GameUtil.loadImage("/game/2_6_p1.png");
                                break;
                            case 5:
                                stage16.dx = GameUtil.randomInt(5, 7);
                                stage16.dy = GameUtil.randomInt(7, 9);
                                stage16.speedStep = 12;
                                stage16.rightPaddleImage = GameUtil.loadImage("/game/2_6_p0.png");
                                break;
                            case 6:
                                stage16.dx = GameUtil.randomInt(7, 8);
                                stage16.dy = GameUtil.randomInt(9, 10);
                                stage16.speedStep = 14;
                                stage16.rightPaddleImage = GameUtil.loadImage("/game/2_6_p1.png");
                                break;
                            case 7:
                                stage16.dx = GameUtil.randomInt(7, 8);
                                stage16.dy = GameUtil.randomInt(9, 10);
                                stage16.speedStep = 14;
                                stage16.rightPaddleImage = GameUtil.loadImage("/game/2_6_p1.png");
                                break;
                            case 8:
                                stage16.dx = GameUtil.randomInt(7, 8);
                                stage16.dy = GameUtil.randomInt(9, 10);
                                stage16.speedStep = 14;
                                stage16.rightPaddleImage = GameUtil.loadImage("/game/2_6_p1.png");
                                break;
                            default:
                                stage16.speedStep = 14;
                                stage16.dx = GameUtil.randomInt(7, 8);
                                stage16.dy = GameUtil.randomInt(9, 10);
                                stage16.rightPaddleImage = GameUtil.loadImage("/game/2_6_p1.png");
                                break;
                        }
                        
                        if (direction == 0) {
                            stage16.dy = -stage16.dy;
                        }
                        // The ball starts at x 46 + ball width, right of the left paddle drawn at
                        // x 45, with the ball and both paddles at y 150.
                        stage16.ballX = 46 + stage16.ballImage.getWidth();
                        stage16.rightPaddleY = 150;
                        stage16.lastBallY = 150;
                        stage16.ballY = 150;
                        break;
                        
                    case 16:
                        if (stage17 == null) {
                            stage17 = new WhackMoleLevel(this);
                        }
                        stage17.load();
                        break;
                        
                    case 17:
                        if (stage18 == null) {
                            stage18 = new RainUmbrellaScene(this);
                        }
                        stage18.tipImage = GameUtil.loadImage("/game/biyu.png");
                        stage18.backgroundImage = GameUtil.loadImage("/game/2_8_b.png");
                        stage18.groundTile = GameUtil.loadImage("/game/2_8_0.png");
                        stage18.footImage = GameUtil.loadImage("/game/2_8_1.png");
                        stage18.playerImage = GameUtil.loadImage("/game/2_8.png");
                        stage18.overlayImages = new Image[2];
                        stage18.overlayImages[0] = GameUtil.loadImage("/game/2_4_2.png");
                        stage18.overlayImages[1] = GameUtil.loadImage("/game/2_4_3.png");
                        // The sprite sheet is built only while spriteSheet is null, which holds
                        // for a fresh level object.
                        if (stage18.spriteSheet == null) {
                            stage18.spriteSheet = new Sprite("/game/2_8.sprite", stage18.playerImage);
                            stage18.player = new AnimatedActor(stage18.spriteSheet, 0, 0, 0);
                            stage18.player.setAction(0);
                        }
                        // Level 17: difficulty 0 to 2 use period 40, speed 1 and step 4; 3 and
                        // above use 30, 2 and 5. Beyond that, only the umbrella image changes,
                        // cycling through s0, s1 and s2.
                        switch (difficulty) {
                            case 0:
                                stage18.period = 40;
                                stage18.speed = 1;
                                stage18.step = 4;
                                stage18.umbrellaImage = GameUtil.loadImage("/game/2_8_s0.png");
                                break;
                            case 1:
                                stage18.period = 40;
                                stage18.speed = 1;
                                stage18.step = 4;
                                stage18.umbrellaImage = GameUtil.loadImage("/game/2_8_s1.png");
                                break;
                            case 2:
                                stage18.period = 40;
                                stage18.speed = 1;
                                stage18.step = 4;
                                stage18.umbrellaImage = GameUtil.loadImage("/game/2_8_s2.png");
                                break;
                            case 3:
                                stage18.period = 30;
                                stage18.speed = 2;
                                stage18.step = 5;
                                stage18.umbrellaImage = GameUtil.loadImage("/game/2_8_s0.png");
                                break;
                            case 4:
                                stage18.period = 30;
                                stage18.speed = 2;
                                stage18.step = 5;
                                stage18.umbrellaImage = GameUtil.loadImage("/game/2_8_s1.png");
                                break;
                            case 5:
                                stage18.period = 30;
                                stage18.speed = 2;
                                stage18.step = 5;
                                stage18.umbrellaImage = GameUtil.loadImage("/game/2_8_s0.png");
                                break;
                            case 6:
                                stage18.period = 30;
                                stage18.speed = 2;
                                stage18.step = 5;
                                stage18.umbrellaImage = GameUtil.loadImage("/game/2_8_s1.png");
                                break;
                            case 7:
                                stage18.period = 30;
                                stage18.speed = 2;
                                stage18.step = 5;
                                stage18.umbrellaImage = GameUtil.loadImage("/game/2_8_s0.png");
                                break;
                            default:
                                stage18.period = 30;
                                stage18.speed = 2;
                                stage18.step = 5;
                                stage18.umbrellaImage = GameUtil.loadImage("/game/2_8_s1.png");
                                break;
                        }
                        // The umbrella and player both start at x 120; the umbrella starts at y
                        // 160 and feetY at 235.
                        stage18.umbrellaX = 120;
                        stage18.umbrellaY = 160;
                        stage18.playerX = 120;
                        stage18.feetY = 235;
                        // direction is a coin flip, 0 or 1.
                        stage18.direction = GameUtil.randomInt(0, 1);
                        break;
                        
                    case 18:
                        if (stage19 == null) {
                            stage19 = new SkipRopeScene(this);
                        }
                        stage19.load();
                        break;
                        
                    case 19:
                        if (stage20 == null) {
                            stage20 = new SkateboardScene(this);
                        }
                        stage20.load();
                        break;
                        
                    case 20:
                        if (stage21 == null) {
                            stage21 = new Stage21(this);
                        }
                        stage21.load();
                        break;
                        
                    case 21:
                        if (stage22 == null) {
                            stage22 = new Stage22(this);
                        }
                        // Level 21's tip, hand and the two result images do not depend on
                        // difficulty.
                        stage22.tipImage = GameUtil.loadImage("/game/chuan.png");
                        stage22.handImage = GameUtil.loadImage("/game/3_2_s.png");
                        stage22.endImages = new Image[2];
                        stage22.endImages[0] = GameUtil.loadImage("/game/2_4_2.png");
                        stage22.endImages[1] = GameUtil.loadImage("/game/2_4_3.png");
                        // Level 21: needleHeight 10, 7 and 5 with images z0, z1 and z2 for
                        // difficulty 0 to 2, repeated for 3 to 5; 6 and above use the middle
                        // setting.
                        switch (difficulty) {
                            case 0:
                                stage22.needleImage = GameUtil.loadImage("/game/3_2_z0.png");
                                stage22.needleHeight = 10;
                                break;
                            case 1:
                                stage22.needleImage = GameUtil.loadImage("/game/3_2_z1.png");
                                stage22.needleHeight = 7;
                                break;
                            case 2:
                                stage22.needleImage = GameUtil.loadImage("/game/3_2_z2.png");
                                stage22.needleHeight = 5;
                                break;
                            case 3:
                                stage22.needleImage = GameUtil.loadImage("/game/3_2_z0.png");
                                stage22.needleHeight = 10;
                                break;
                            case 4:
                                stage22.needleImage = GameUtil.loadImage("/game/3_2_z1.png");
                                stage22.needleHeight = 7;
                                break;
                            case 5:
                                stage22.needleImage = GameUtil.loadImage("/game/3_2_z2.png");
                                stage22.needleHeight = 5;
                                break;
                            default:
                                stage22.needleHeight = 7;
                                stage22.needleImage = GameUtil.loadImage("/game/3_2_z1.png");
                                break;
                        }
                        stage22.needleX = 100;
                        // needleY is drawn between 92 and 180; with needleY 100, the handY below
                        // ranges from 70 to 110.
                        stage22.needleY = GameUtil.randomInt(92, 180);
                        stage22.handX = 140;
                        // handY falls within 30 px above or 10 px below needleY.
                        stage22.handY = GameUtil.randomInt(stage22.needleY - 30, stage22.needleY + 10);
                        break;
                        
                    case 22:
                        if (stage23 == null) {
                            stage23 = new RabbitDogChoiceScene(this);
                        }
                        stage23.loadResources();
                        break;
                        
                    case 23:
                        if (stage24 == null) {
                            stage24 = new MemoryCardScene(this);
                        }
                        stage24.loadResources();
                        break;
                        
                    case 24:
                        if (stage25 == null) {
                            stage25 = new BalanceChoiceScreen(this);
                        }
                        stage25.load();
                        break;
                        
                    case 25:
                        if (stage26 == null) {
                            stage26 = new QuizAnswerScreen(this);
                        }
                        stage26.load();
                        break;
                        
                    case 26:
                        if (stage27 == null) {
                            stage27 = new ClawGameScene(this);
                        }
                        stage27.loadResources();
                        break;
                        
                    case 27:
                        if (stage28 == null) {
                            stage28 = new CarTurnScene(this);
                        }
                        stage28.loadResources();
                        break;
                        
                    case 28:
                        if (stage29 == null) {
                            stage29 = new DanceMemoryScene(this);
                        }
                        stage29.loadResources();
                        break;
                        
                    case 29:
                        if (stage30 == null) {
                            stage30 = new GameScreen(this);
                        }
                        stage30.loadImages();
                        break;
                        
                    case 30:
                        if (stage31 == null) {
                            stage31 = new CameraScene(this);
                        }
                        // Level 30's images are loaded field by field before its speed is chosen.
                        stage31.resultImages = new Image[2];
                        stage31.resultImages[0] = GameUtil.loadImage("/game/1_7_4.png");
                        stage31.resultImages[1] = GameUtil.loadImage("/game/1_7_3.png");
                        stage31.frameImage = GameUtil.loadImage("/game/pai.png");
                        stage31.baseImage = GameUtil.loadImage("/game/4_1_back.png");
                        stage31.cameraImages = new Image[2];
                        stage31.cameraImages[0] = GameUtil.loadImage("/game/4_1_j.png");
                        stage31.cameraImages[1] = GameUtil.loadImage("/game/4_1_k.png");
                        // direction 0 puts the subject left of the screen and 1 right of it.
                        stage31.direction = GameUtil.randomInt(0, 1);
                        // Level 30 speeds: stepX/stepY 12/11 at difficulty 0, 13/12 at 1 to 3,
                        // 14/13 at 4, 15/14 at 5, and 18/17 from 6 up.
                        switch (difficulty) {
                            case 0:
                                stage31.stepX = 12;
                                stage31.stepY = 11;
                                stage31.subjectImage = GameUtil.loadImage("/game/4_1_w1.png");
                                break;
                            case 1:
                                stage31.stepX = 13;
                                stage31.stepY = 12;
                                stage31.subjectImage = GameUtil.loadImage("/game/4_1_w2.png");
                                break;
                            case 2:
                                stage31.stepX = 13;
                                stage31.stepY = 12;
                                stage31.subjectImage = GameUtil.loadImage("/game/4_1_w3.png");
                                break;
                            case 3:
                                stage31.stepX = 13;
                                stage31.stepY = 12;
                                stage31.subjectImage = GameUtil.loadImage("/game/4_1_w1.png");
                                break;
                            case 4:
                                stage31.stepX = 14;
                                stage31.stepY = 13;
                                stage31.subjectImage = GameUtil.loadImage("/game/4_1_w2.png");
                                break;
                            case 5:
                                stage31.stepX = 15;
                                stage31.stepY = 14;
                                stage31.subjectImage = GameUtil.loadImage("/game/4_1_w3.png");
                                break;
                            case 6:
                            default:
                                stage31.stepX = 18;
                                stage31.stepY = 17;
                                stage31.subjectImage = GameUtil.loadImage("/game/4_1_w3.png");
                                break;
                        }
                        // The subject starts five horizontal steps outside the screen: at
                        // difficulty 0 that is x -60 or 300.
                        if (stage31.direction == 0) {
                            stage31.subjectX = -5 * stage31.stepX;
                        } else {
                            stage31.subjectX = 240 + 5 * stage31.stepX;
                        }
                        // It also starts five vertical steps above y 62: at difficulty 0, 62 - 55
                        // = 7.
                        stage31.subjectY = 62 - 5 * stage31.stepY;
                        break;
                        
                    case 31:
                        if (stage32 == null) {
                            stage32 = new VirusScene(this);
                        }
                        stage32.load();
                        break;
                        
                    case 32:
                        if (stage33 == null) {
                            stage33 = new FrogCountScene(this);
                        }
                        stage33.load();
                        break;
                        
                    case 33:
                        if (stage34 == null) {
                            stage34 = new CaveDodgeScene(this);
                        }
                        stage34.load();
                        break;
                        
                    case 34:
                        if (stage35 == null) {
                            stage35 = new ShootLevel(this);
                        }
                        stage35.loadAssets();
                        break;
                        
                    case 35:
                        if (stage36 == null) {
                            stage36 = new HideCatLevel(this);
                        }
                        stage36.loadAssets();
                        break;
                        
                    case 36:
                        if (stage37 == null) {
                            stage37 = new CommandLevel(this);
                        }
                        stage37.loadAssets();
                        break;
                        
                    case 37:
                        if (stage38 == null) {
                            stage38 = new PowerHitScene(this);
                        }
                        stage38.load();
                        break;
                        
                    case 38:
                        if (stage39 == null) {
                            stage39 = new DodgeScene(this);
                        }
                        stage39.load();
                        break;
                        
                    case 39:
                        if (stage40 == null) {
                            stage40 = new PuzzleScene(this);
                        }
                        stage40.loadImages();
                        break;
                        
                    case 40:
                        if (stage41 == null) {
                            stage41 = new Stage41(this);
                        }
                        stage41.load();
                        break;
                        
                    case 41:
                        if (stage42 == null) {
                            stage42 = new Stage42(this);
                        }
                        stage42.load();
                        break;
                        
                    case 42:
                        if (stage43 == null) {
                            stage43 = new NailHammerStage(this);
                        }
                        stage43.load();
                        break;
                }
                
                // No break follows: control falls into STATE_GAME and runs the new level's
                // update() once in this same frame, even though the next paint shows the dialog.
                sceneState = STATE_DIALOG;
                
            case STATE_GAME:
                // 游戏运行状态
                switch (stageIndex) {
                    // Each case forwards one frame to the live level; index 3 is the exception and
                    // is driven here.
                    case 0:
                        stage1.update();
                        break;
                        
                    case 1:
                        stage2.update();
                        break;
                        
                    case 2:
                        stage3.update();
                        break;
                        
                    case 3:
                        // Level 3 advances only on frames where pressed is true.
                        if (pressed) {
                            // stateIndex 0 sweeps angleStep until fire, 1 judges the stop, 5 plays
                            // out a hit, and 6 hands a miss to the level; 2 to 4 do nothing here.
                            switch (stage4.stateIndex) {
                                case 0:
                                    // The sweep stops once the hourglass has run out (shakeReady).
                                    if (!shakeReady) {
                                        // Below difficulty 2 the step is 1 per frame. From 2 up it
                                        // is 1 only when angleStep % 36 is 0 or 1, and 2
                                        // elsewhere. From an even start the sequence runs 0, 1, 2,
                                        // 4 ... 34, 36, so a full turn takes 19 frames and 35
                                        // never comes up.
                                        if (difficulty < 2) {
                                            stage4.angleStep++;
                                        } else {
                                            if (stage4.angleStep % 36 < 2) {
                                                stage4.angleStep++;
                                            } else {
                                                stage4.angleStep += 2;
                                            }
                                        }
                                        // Fire locks the angle and moves to judging, with
                                        // scrollOffset set to -17.
                                        if (MainCanvas.firePressed) {
                                            MainCanvas.clearKeys();
                                            stage4.stateIndex = 1;
                                            stage4.scrollOffset = -17;
                                        }
                                    }
                                    break;
                                    
                                case 1:
                                    // 判断命中与否
                                    switch (difficulty) {
                                        case 0:
                                        case 1:
                                            // Difficulty 0 and 1 count a hit when angleStep % 12
                                            // is 11, 0 or 1: three positions in twelve, a 3-frame
                                            // window every 12 frames at step 1.
                                            if (stage4.angleStep % 12 == 0 || 
                                                stage4.angleStep % 12 == 1 || 
                                                stage4.angleStep % 12 == 11) {
                                                stage4.stateIndex = 5;
                                            } else {
                                                // A miss sets progress to 1 and state 6, after which
                                                // the level's own update runs each frame.
                                                stage4.stateIndex = 6;
                                                stage4.progress = 1;
                                            }
                                            break;
                                            
                                        case 2:
                                            // From difficulty 2 on, the window is angleStep % 36
                                            // in {35, 0, 1}; with the sweep above from an even
                                            // start, only 0 and 1 come up, two frames of every 19.
                                            if (stage4.angleStep % 36 == 0 || 
                                                stage4.angleStep % 36 == 1 || 
                                                stage4.angleStep % 36 == 35) {
                                                stage4.stateIndex = 5;
                                            } else {
                                                stage4.stateIndex = 6;
                                                stage4.progress = 1;
                                            }
                                            break;
                                            
                                        // Values above 2 are judged like difficulty 2.
                                        default:
                                            if (stage4.angleStep % 36 == 0 || 
                                                stage4.angleStep % 36 == 1 || 
                                                stage4.angleStep % 36 == 35) {
                                                stage4.stateIndex = 5;
                                            } else {
                                                stage4.stateIndex = 6;
                                                stage4.progress = 1;
                                            }
                                            break;
                                    }
                                    break;
                                    
                                case 2:
                                case 3:
                                case 4:
                                    break;
                                    
                                case 5:
                                    // 命中成功
                                    transitioning = true;
                                    // frameCounter counts frames since the hit; with transitioning
                                    // set, the hourglass no longer fills.
                                    stage4.frameCounter++;
                                    // At frame 30 the result dialog opens; once StageCurtain.draw has
                                    // closed it, the win is counted and the level freed.
                                    if (stage4.frameCounter == 30) {
                                        stage4.game.curtainRunning = true;
                                        stage4.game.curtainOpening = false;
                                    }
                                    // After the curtain has closed, onWin moves the controller to
                                    // loading and the level frees its images; the next load then
                                    // nulls stage4.
                                    if (!stage4.game.curtainRunning && stage4.frameCounter > 30) {
                                        stage4.game.onWin();
                                        stage4.release();
                                    }
                                    break;
                                    
                                case 6:
                                    stage4.update();
                                    break;
                            }
                            // Once the hourglass has run out, the level's own update also runs on
                            // every frame where pressed is true.
                            if (shakeReady) {
                                stage4.update();
                            }
                        }
                        break;
                        
                    case 4:
                        stage5.update();
                        break;
                        
                    case 5:
                        stage6.update();
                        break;
                        
                    case 6:
                        stage7.update();
                        break;
                        
                    case 7:
                        stage8.update();
                        break;
                        
                    case 8:
                        stage9.update();
                        break;
                        
                    case 9:
                        stage10.update();
                        break;
                        
                    case 10:
                        stage11.update();
                        break;
                        
                    case 11:
                        stage12.update();
                        break;
                        
                    case 12:
                        stage13.update();
                        break;
                        
                    case 13:
                        stage14.update();
                        break;
                        
                    case 14:
                        stage15.update();
                        break;
                        
                    case 15:
                        stage16.update();
                        break;
                        
                    case 16:
                        stage17.update();
                        break;
                        
                    case 17:
                        stage18.update();
                        break;
                        
                    case 18:
                        stage19.update();
                        break;
                        
                    case 19:
                        stage20.update();
                        break;
                        
                    case 20:
                        stage21.update();
                        break;
                        
                    case 21:
                        stage22.update();
                        break;
                        
                    case 22:
                        stage23.update();
                        break;
                        
                    case 23:
                        stage24.update();
                        break;
                        
                    case 24:
                        stage25.update();
                        break;
                        
                    case 25:
                        stage26.update();
                        break;
                        
                    case 26:
                        stage27.update();
                        break;
                        
                    case 27:
                        stage28.update();
                        break;
                        
                    case 28:
                        stage29.update();
                        break;
                        
                    case 29:
                        stage30.update();
                        break;
                        
                    case 30:
                        stage31.update();
                        break;
                        
                    case 31:
                        stage32.update();
                        break;
                        
                    case 32:
                        stage33.update();
                        break;
                        
                    case 33:
                        stage34.update();
                        break;
                        
                    case 34:
                        stage35.update();
                        break;
                        
                    case 35:
                        stage36.update();
                        break;
                        
                    case 36:
                        stage37.update();
                        break;
                        
                    case 37:
                        stage38.update();
                        break;
                        
                    case 38:
                        stage39.update();
                        break;
                        
                    case 39:
                        stage40.update();
                        break;
                        
                    case 40:
                        stage41.update();
                        break;
                        
                    case 41:
                        stage42.update();
                        break;
                        
                    case 42:
                        stage43.update();
                        break;
                }
                break;
                
            case STATE_DIALOG:
                // 对话画面
                if (MainCanvas.rightSoftPressed) {
                    // clearKeys runs before the guard, whether or not the press is accepted.
                    MainCanvas.clearKeys();
                    // Right soft opens the pause menu on its list page with the first item
                    // highlighted, but only once any blink or banner is over.
                    if (inputReady && !animating) {
                        sceneState = STATE_MENU;
                        menuCursor = 0;
                        menuIndex = 0;
                    }
                }
                if (MainCanvas.leftSoftPressed) {
                    MainCanvas.clearKeys();
                    if (inputReady && !animating) {
                        sceneState = STATE_GAME;
                        // Left soft starts the level; returning skips the rest of this frame.
                        return;
                    }
                }
                break;
                
            case STATE_MENU:
                // 菜单画面
                switch (menuIndex) {
                    default:
                        break;
                        
                    case 0: // 主菜单
                        // Right soft and fire both confirm the highlighted item.
                        if (MainCanvas.rightSoftPressed || MainCanvas.firePressed) {
                            MainCanvas.clearKeys();
                            switch (menuCursor) {
                                // Resume returns to the dialog with both text scrolls restarted.
                                case 0: // 继续游戏
                                    MainCanvas.clearKeys();
                                    sceneState = STATE_DIALOG;
                                    scrollX = 0;
                                    scrollY = 0;
                                    break;
                                    
                                // resetHelpPaging is called before each visit to the help page.
                                case 1: // 帮助
                                    game.resetHelpPaging();
                                    menuIndex = 1;
                                    break;
                                    
                                case 2: // 选项
                                    menuIndex = 2;
                                    break;
                                    
                                case 3: // 退出
                                    menuIndex = 3;
                                    break;
                            }
                        }
                        // Left soft also resumes, like item 0.
                        if (MainCanvas.leftSoftPressed) {
                            MainCanvas.clearKeys();
                            sceneState = STATE_DIALOG;
                            scrollX = 0;
                            scrollY = 0;
                        }
                        // Up and down wrap: up from 0 goes to the last item, and down from the
                        // last goes to 0.
                        if (MainCanvas.upPressed) {
                            MainCanvas.clearKeys();
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = TextTables.gameMenuItems.length - 1;
                            }
                        }
                        if (MainCanvas.downPressed) {
                            MainCanvas.clearKeys();
                            menuCursor++;
                            if (menuCursor > TextTables.gameMenuItems.length - 1) {
                                menuCursor = 0;
                            }
                        }
                        break;
                        
                    case 1: // 帮助页面
                        // The help and options pages run their own update each frame and return to
                        // the list on left soft.
                        game.updateHelpPage();
                        if (MainCanvas.leftSoftPressed) {
                            MainCanvas.clearKeys();
                            menuIndex = 0;
                        }
                        break;
                        
                    case 2: // 选项页面
                        game.updateOptions();
                        if (MainCanvas.leftSoftPressed) {
                            MainCanvas.clearKeys();
                            menuIndex = 0;
                        }
                        break;
                        
                    case 3: // 退出确认
                        // Confirming leaves the game: menuMode 0 goes to screen 5, any other mode
                        // to screen 7, and releaseAll follows the screen change.
                        if (MainCanvas.rightSoftPressed || MainCanvas.firePressed) {
                            MainCanvas.clearKeys();
                            if (game.menuMode == 0) {
                                game.setScreen(5);
                            } else {
                                game.setScreen(7);
                            }
                            game.releaseAll();
                        }
                        if (MainCanvas.leftSoftPressed) {
                            MainCanvas.clearKeys();
                            menuIndex = 0;
                        }
                        break;
                }
                break;
                
            case STATE_GAME_OVER:
                // 游戏结束画面
                handleResultInput();
                break;
                
            // Win screen: fire on page 0 turns to page 1, and fire on page 1 drops both win images
            // and switches to screen 3.
            case STATE_WIN_ANIM:
                // 通关动画画面
                if (animPhase == 1) {
                    if (MainCanvas.firePressed) {
                        MainCanvas.clearKeys();
                        // The two images are nulled here, matching their load in onWin.
                        winImage = null;
                        nameImage = null;
                        game.setScreen(3);
                    }
                } else if (MainCanvas.firePressed) {
                    MainCanvas.clearKeys();
                    animPhase = 1;
                }
                break;
        }
    }

    /**
     * 处理结算输入
     */
    private void handleResultInput() {
        // Right soft restarts the run in this controller: three lives and zero score and attempts,
        // so the next load reshuffles the slots and shows the first-level banner.
        if (MainCanvas.rightSoftPressed) {
            // 重新开始
            MainCanvas.clearKeys();
            sceneState = STATE_LOADING;
            lives = 3;
            score = 0;
            attempts = 0;
            scrollX = 0;
            scrollY = 0;
            difficulty = -1; // 加载下一关时自增为0
        }
        if (MainCanvas.leftSoftPressed) {
            // 返回主菜单
            MainCanvas.clearKeys();
            // Left soft leaves the same way as the pause menu's exit.
            if (game.menuMode == 0) {
                game.setScreen(5);
            } else {
                game.setScreen(7);
            }
            game.releaseAll();
        }
    }

    /**
     * 绘制HUD界面
     */
    public final void paintHud(Graphics graphics, boolean showHand) {
        // 绘制背景边框
        for (int y = 0; y < 320 / game.gameBackImages[2].getHeight() + 1; y++) {
            // Tiles gameBackImages[2] down the left edge and [3] right-aligned at x = width of
            // [1], with 320 / H + 1 rows so the last partial row is covered; H = 50 gives 7 tiles
            // spanning 350 px.
            graphics.drawImage(game.gameBackImages[2], 0,
                y * game.gameBackImages[2].getHeight(), 0);
            graphics.drawImage(game.gameBackImages[3], game.gameBackImages[1].getWidth(),
                y * game.gameBackImages[2].getHeight(), 24);
        }
        // The top bar, the bottom bar (BOTTOM | LEFT at y 320) and the portrait at (5, 5) are
        // drawn over the side tiles.
        graphics.drawImage(game.gameBackImages[0], 0, 0, 0);
        graphics.drawImage(game.gameBackImages[1], 0, 320, 36);
        graphics.drawImage(game.talkerPortrait, 5, 5, 0);

        // 计算沙漏计时间隔
        int hintInterval;
        // Frames per grain of sand: 4 at difficulty 0 to 2, 3 at 3 to 5, and 2 for any other
        // value, -1 included.
        switch (difficulty) {
            case 0:
            case 1:
            case 2:
                hintInterval = 4;
                break;
                
            case 3:
            case 4:
            case 5:
                hintInterval = 3;
                break;
                
            default:
                hintInterval = 2;
                break;
        }
        
        // Growth needs the level's show flag, an hourglass not yet empty, no result in progress,
        // and tick % interval == 1. It takes 26 steps to pass 25, so the hourglass lasts about 104
        // frames at interval 4, 78 at 3 and 52 at 2.
        if (showHand && !shakeReady && !transitioning && (tick % hintInterval == 1)) {
            hourglassFill++;
            // shakeReady stays true until the next load, win or loss and stops further growth, so
            // hourglassFill ends at 26.
            if (hourglassFill > 25) {
                shakeReady = true;
            }
        }
        
        // 绘制沙漏
        int sw = (240 - game.shalouImages[0].getWidth()) / 2;
        // The hourglass is centred horizontally and rests on the bottom edge of the screen.
        int sh = 320 - game.shalouImages[0].getHeight();
        graphics.drawImage(game.shalouImages[0], sw, sh, 0);
        // The top sand shrinks from above as hourglassFill grows, and the bottom sand grows by the
        // same number of pixels.
        graphics.setClip(sw, sh + 7 + hourglassFill, 37, 48 - hourglassFill);
        
        // The hand mark at sh + 29 is drawn inside the upper clip, so it starts being cut from the
        // top once hourglassFill passes 22.
        if (showHand) {
            graphics.drawImage(game.shalouImages[3], sw + 17, sh + 29, 0);
        }
        
        graphics.drawImage(game.shalouImages[1], sw + 7, sh + 9, 0);
        GameUtil.resetClip(graphics);
        // Lower sand: a clip hourglassFill px tall ending at sh + 56. At fill 10 the upper clip
        // runs from sh + 17 for 38 px and the lower from sh + 46 for 10 px.
        graphics.setClip(sw, sh + 56 - hourglassFill, 37, hourglassFill);
        graphics.drawImage(game.shalouImages[2], sw + 8, sh + 36, 0);
        GameUtil.resetClip(graphics);
    }

    /**
     * 获取当前对话文本
     */
    public final String getDialogText() {
        // Builds the line spoken between levels and sets the emote to match. The first level of a
        // run gets the role's intro line. Later levels get a random praise line (indices 0 to 3)
        // while inputReady is true, or a loss line (4 to 7) while it is false.
        String[] dialogLines;
        String result;
        
        // Roles 0 to 2 each have their own profile table, and any other cursor uses profileFour.
        if (game.cursor == 0) {
            dialogLines = TextTables.profileOne;
        } else {
            if (game.cursor == 1) {
                dialogLines = TextTables.profileTwo;
            } else if (game.cursor == 2) {
                dialogLines = TextTables.profileThree;
            } else {
                dialogLines = TextTables.profileFour;
            }
        }
        
        // Action 1 while inputReady is true and 2 otherwise; the first-level branch below forces
        // action 1 again.
        if (inputReady) {
            game.emoteSprite.setAction(1);
        } else {
            game.emoteSprite.setAction(2);
        }
        
        if (attempts == 0) {
            result = TextTables.dialogLines[game.cursor];
            game.emoteSprite.setAction(1);
        } else {
            // Role 3 never gets profile entries appended.
            if (game.cursor == 3) {
                if (inputReady) {
                    result = TextTables.praiseTexts[GameUtil.randomInt(0, 3)];
                } else {
                    result = TextTables.praiseTexts[GameUtil.randomInt(4, 7)];
                }
            } else {
                // Unlocked roles, and any role with a score above 10, also get only the plain
                // line.
                if (game.roleUnlocked[game.cursor] && game.cursor != 3) {
                    // 已解锁
                    if (inputReady) {
                        result = TextTables.praiseTexts[GameUtil.randomInt(0, 3)];
                    } else {
                        result = TextTables.praiseTexts[GameUtil.randomInt(4, 7)];
                    }
                } else {
                    if (score > 10) {
                        // 超过10分
                        if (inputReady) {
                            result = TextTables.praiseTexts[GameUtil.randomInt(0, 3)];
                        } else {
                            result = TextTables.praiseTexts[GameUtil.randomInt(4, 7)];
                        }
                    } else {
                        // 附加当前分数对应的资料
                        if (inputReady) {
                            // With score 1 to 10 after a win, praise is followed by entry score -
                            // 1 of profileLabels and of the role's profile table, so score 3
                            // appends entry 2. Both tables need ten entries, and score must be at
                            // least 1 on this path.
                            result = TextTables.praiseTexts[GameUtil.randomInt(0, 3)] + 
                                     TextTables.profileLabels[score - 1] + 
                                     dialogLines[score - 1];
                        } else {
                            result = TextTables.praiseTexts[GameUtil.randomInt(4, 7)];
                        }
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * 绘制按钮
     */
    private void drawButtons(Graphics graphics, String leftSoft, String rightSoft, 
                            String leftSmall, String rightSmall) {
        // Each argument only matters for being null or not: a non-null value draws the matching
        // key image. Left images are anchored BOTTOM | LEFT at (0, 320) and right ones BOTTOM |
        // RIGHT at (240, 320), so a soft and a small image on the same side overlap.
        if (leftSoft != null) {
            graphics.drawImage(MainCanvas.keyImages[1], 0, 320, 36);
        }
        if (leftSmall != null) {
            graphics.drawImage(MainCanvas.keyImages[2], 0, 320, 36);
        }
        if (rightSoft != null) {
            graphics.drawImage(MainCanvas.keyImages[0], 240, 320, 40);
        }
        if (rightSmall != null) {
            graphics.drawImage(MainCanvas.keyImages[3], 240, 320, 40);
        }
    }

    /**
     * 释放当前游戏阶段
     */
    public final void release() {
        // Frees the level at stageIndex through that class's own cleanup method (release,
        // releaseImages, releaseResources or unload) and drops the reference. The field for
        // stageIndex must still be non-null when this is called. Indices outside 0 to 42 do
        // nothing.
        switch (stageIndex) {
            default:
                break;
            case 0:
                stage1.release();
                stage1 = null;
                break;
                
            case 1:
                stage2.release();
                stage2 = null;
                break;
                
            case 2:
                stage3.release();
                stage3 = null;
                break;
                
            case 3:
                stage4.release();
                stage4 = null;
                break;
                
            case 4:
                // Level 4 frees its images through releaseImages rather than release.
                stage5.releaseImages();
                stage5 = null;
                break;
                
            case 5:
                stage6.release();
                stage6 = null;
                break;
                
            case 6:
                stage7.release();
                stage7 = null;
                break;
                
            case 7:
                stage8.release();
                stage8 = null;
                break;
                
            case 8:
                stage9.release();
                stage9 = null;
                break;
                
            case 9:
                stage10.release();
                stage10 = null;
                break;
                
            case 10:
                stage11.release();
                stage11 = null;
                break;
                
            case 11:
                stage12.release();
                stage12 = null;
                break;
                
            case 12:
                stage13.release();
                stage13 = null;
                break;
                
            case 13:
                stage14.release();
                stage14 = null;
                break;
                
            case 14:
                stage15.release();
                stage15 = null;
                break;
                
            case 15:
                stage16.release();
                stage16 = null;
                break;
                
            case 16:
                stage17.release();
                stage17 = null;
                break;
                
            case 17:
                stage18.release();
                stage18 = null;
                break;
                
            case 18:
                stage19.release();
                stage19 = null;
                break;
                
            case 19:
                stage20.release();
                stage20 = null;
                break;
                
            case 20:
                stage21.release();
                stage21 = null;
                break;
                
            case 21:
                stage22.release();
                stage22 = null;
                break;
                
            case 22:
                // Levels 22, 23 and 26 to 28 free through releaseResources.
                stage23.releaseResources();
                stage23 = null;
                break;
                
            case 23:
                stage24.releaseResources();
                stage24 = null;
                break;
                
            case 24:
                stage25.release();
                stage25 = null;
                break;
                
            case 25:
                stage26.release();
                stage26 = null;
                break;
                
            case 26:
                stage27.releaseResources();
                stage27 = null;
                break;
                
            case 27:
                stage28.releaseResources();
                stage28 = null;
                break;
                
            case 28:
                stage29.releaseResources();
                stage29 = null;
                break;
                
            case 29:
                stage30.releaseImages();
                stage30 = null;
                break;
                
            case 30:
                stage31.release();
                stage31 = null;
                break;
                
            case 31:
                stage32.release();
                stage32 = null;
                break;
                
            case 32:
                stage33.release();
                stage33 = null;
                break;
                
            case 33:
                stage34.release();
                stage34 = null;
                break;
                
            case 34:
                stage35.release();
                stage35 = null;
                break;
                
            case 35:
                stage36.release();
                stage36 = null;
                break;
                
            case 36:
                stage37.release();
                stage37 = null;
                break;
                
            case 37:
                // Levels 37 and 38 free through unload.
                stage38.unload();
                stage38 = null;
                break;
                
            case 38:
                stage39.unload();
                stage39 = null;
                break;
                
            case 39:
                stage40.releaseImages();
                stage40 = null;
                break;
                
            case 40:
                stage41.release();
                stage41 = null;
                break;
                
            case 41:
                stage42.release();
                stage42 = null;
                break;
                
            case 42:
                stage43.release();
                stage43 = null;
                break;
        }
    }
}
