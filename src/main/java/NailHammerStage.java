/*
 * Plays a hammer-and-nail round. After an intro in which the nail and speed lines scroll, the nail
 * drops into place and the hammer slides in. Its head then swings sideways while bobbing, and each
 * fire press drops the head onto the nail. Where the head lands tilts the nail, straightens it, or
 * drives it 5 pixels, and the round is won when the nail's visible height reaches zero. update()
 * changes state and positions, paint() draws from them, and load() must set the layout and
 * difficulty before either runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mini-game stage where a swinging hammer head drives a nail down. It advances through
 * numbered states in update(): 0-1 scroll in, 2 drop the nail, 3 slide the hammer, 4 swing, 5
 * strike, 10 win, 11 and 12 lose.
 */
public final class NailHammerStage {

    private GameStage game;
    private String tip = "本关提示:家里的东西坏了要熟练修理。操作：当锤子自动移动在钉子正上方时，按5键砸击钉子。将钉子完全钉入后成功。";
    private SlideTransition tipView = null;
    private int state = 0;
    private int exitTimer = 0;
    private Image zhuyiImage = null;
    private Image[] images = null;
    private boolean paused = false;
    /**
     * Visible length of the nail above the board. Each straight hit on an upright nail takes 5 off
     * it, and reaching 0 wins.
     */
    private int nailHeight = 50;
    /**
     * Nail lean 0, 1 or 2, where 1 is upright. It also picks the frame drawn from images[8], and
     * moving it outside 0..2 loses the round.
     */
    private int tilt = 1;
    private int nailX = 0;
    private int nailY = 0;
    /**
     * Vertical offset shared by several states: the intro line scroll first, then a 4-pixel shake
     * in the end states.
     */
    private int scrollY = 0;
    private int hammerX = 0;
    private int hammerY = 0;
    private int headX = 0;
    private int headY = 0;
    /**
     * Sideways swing direction of the head, 0 left and 1 right. The end states reuse it as a
     * toggle for the shake.
     */
    private int swingDir = 0;
    /**
     * 0 while the head bobs upward, 1 while it moves down.
     */
    private int descending = 0;
    /**
     * Resting height of the head, saved while the hammer slides in. The bob is measured around it,
     * and the head returns to it after each hit on the nail.
     */
    private int targetY = 0;
    private int swingSpeed = 0;
    /**
     * Intro line segments {x1, y1, x2, y2}. paint() draws each one twice, 320 pixels apart, so the
     * wrapping scroll leaves no gap.
     */
    private int[][] speedLines = {
            {90, 92, 90, 122},
            {70, -38, 70, 2},
            {50, 182, 50, 242},
            {40, 22, 40, 92},
            {20, 142, 20, 182},
            {120, 212, 120, 262},
            {150, 152, 150, 202},
            {170, 12, 170, 72},
            {190, 92, 190, 152},
            {200, 152, 200, 202},
            {220, 82, 220, 122},
    };

    public NailHammerStage(GameStage game) {
        tipView = new SlideTransition();
        this.game = game;
        GameStage.levelName = this.game.getDialogText();
        GameStage.titleText = tip;
        exitTimer = 0;
    }

    public final void paint(Graphics g) {
        // Full drawing runs only until 30 exit ticks have passed or while the curtain is moving;
        // after that the screen is just cleared.
        if (game.curtainRunning || exitTimer < 30) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            if (state == 0 || state == 1) {
                g.setColor(12105912);
                for (int i = 0; i < speedLines.length; i++) {
                    g.drawLine(speedLines[i][0], speedLines[i][1] - scrollY, speedLines[i][2], speedLines[i][3] - scrollY);
                    g.drawLine(speedLines[i][0], speedLines[i][1] + 320 - scrollY, speedLines[i][2], speedLines[i][3] + 320 - scrollY);
                }
            } else if (state == 3) {
                // Anchors follow the MIDP Graphics constants: 40 is BOTTOM|RIGHT, 36 is
                // BOTTOM|LEFT and 3 is HCENTER|VCENTER, so head positions are image centres.
                g.drawImage(images[1], 232, 240, 40);
                g.drawImage(images[2], hammerX, hammerY, 36);
            } else if (state == 4) {
                g.drawImage(images[1], 232, 240, 40);
                g.drawImage(images[4], hammerX, hammerY, 36);
                g.drawImage(images[6], headX, headY, 3);
            } else if (state == 5) {
                g.drawImage(images[1], 232, 240, 40);
                g.drawImage(images[4], hammerX, hammerY, 36);
                g.drawImage(images[7], headX, headY, 3);
            } else if (state == 10) {
                g.drawImage(images[1], 232, 240, 40);
                g.drawImage(images[3], 120, 160 + scrollY, 3);
                g.drawImage(images[7], headX, headY, 3);
            } else if (state == 11) {
                g.drawImage(images[5], 232, 240, 40);
                g.drawImage(images[0], hammerX + 50, hammerY + scrollY - 30, 3);
                g.drawImage(images[7], headX, headY, 3);
            } else if (state == 12) {
                g.drawImage(images[1], 232, 240, 40);
                g.drawImage(images[4], hammerX, hammerY, 36);
                g.drawImage(images[7], headX, headY, 3);
            } else {
                g.drawImage(images[1], 232, 240, 40);
            }
            g.setColor(16777215);
            // The shaft spans nailHeight pixels down from nailY, so moving nailY down while
            // nailHeight shrinks keeps the shaft's bottom fixed.
            g.fillRect(nailX, nailY, 2, nailHeight);
            // The sprite sheet holds three frames side by side, and tilt picks the frame. With a
            // 60-pixel-wide sheet, tilt 2 starts at x=40 and is 20 wide.
            GameUtil.drawRegion(g, images[8], nailX, nailY, tilt * images[8].getWidth() / 3, 0, images[8].getWidth() / 3, images[8].getHeight(), 3);
            if (!game.curtainRunning) {
                tipView.drawImage(g, zhuyiImage);
            }
            game.paintHud(g, false);
            // StageCurtain.draw returns the new curtainRunning, which is how update() later sees that the
            // dialog was closed.
            game.curtainRunning = StageCurtain.draw(g, game.curtainRunning, game.curtainOpening, game.curtainParams[0], game.curtainParams[1], game.curtainParams[2], game.curtainParams[3], game.curtainParams[4], game.curtainParams[5], game.curtainParams[6], game.curtainParams[7]);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    public final void update() {
        if (GameStage.pressed) {
            switch (state) {
                case 0:
                    // Intro: the nail moves down 5 per tick and reappears at y -50 once past 240,
                    // while scrollY advances 40 and wraps at 320.
                    nailY += 5;
                    if (nailY > 240) {
                        state = 1;
                        nailY = -50;
                    }
                    scrollY += 40;
                    if (scrollY > 320) {
                        scrollY -= 320;
                        return;
                    }
                    return;
                case 1:
                    // Without the wrap, scrollY climbs to 640. At that offset every line copy has
                    // moved above the screen, since the lowest end is at 262 + 320 - 640 = -58.
                    if (scrollY < 640) {
                        scrollY += 40;
                        return;
                    } else {
                        state = 2;
                        return;
                    }
                case 2:
                    nailY += 10;
                    // Drops the nail 10 per tick until its bottom passes 220, then sinks it 10
                    // into the board. With height 50, the nail stops at nailY 190 with height 40
                    // and its bottom at 230.
                    if (nailY + nailHeight > 220) {
                        nailY += 10;
                        nailHeight -= 10;
                        state = 3;
                        return;
                    }
                    return;
                case 3:
                    // The hammer slides left 4 per tick. Starting from 80 with nailX 70, it stops
                    // at hammerX 52 after 7 ticks.
                    hammerX -= 4;
                    if (hammerX + 14 < nailX) {
                        state = 4;
                    }
                    targetY = headY;
                    return;
                case 4:
                    // The head reverses once it is 10 pixels beyond either end of the hammer
                    // image.
                    if (swingDir == 0) {
                        headX -= swingSpeed;
                        if (headX < hammerX - 10) {
                            swingDir = 1;
                        }
                    } else {
                        headX += swingSpeed;
                        if (headX > hammerX + images[4].getWidth() + 10) {
                            swingDir = 0;
                        }
                    }
                    // The bob moves in steps of 4 and reverses once the head is 10 past targetY,
                    // so it runs up to targetY - 12, down to targetY + 12, and back.
                    if (descending == 0) {
                        if (headY + 10 > targetY) {
                            headY -= 4;
                        } else {
                            descending = 1;
                        }
                    } else {
                        if (headY - 10 < targetY) {
                            headY += 4;
                        } else {
                            descending = 0;
                        }
                    }
                    if (MainCanvas.firePressed) {
                        MainCanvas.clearKeys();
                        state = 5;
                        return;
                    }
                    return;
                case 5:
                    // The head falls 12 per tick until it meets the nail top or the board.
                    headY += 12;
                    // This checks the head against a 16x5 strip centred on the nail top, with its
                    // bottom edge at nailY.
                    if (MainCanvas.rectOverlap(headX - images[7].getWidth() / 2, headY - images[7].getHeight() / 2, images[7].getWidth(), images[7].getHeight(), nailX - 8, nailY - 5, 16, 5)) {
                        state = 4;
                        // A hit whose right edge stays left of nailX - 1 lowers tilt by one, and
                        // one whose left edge is past nailX + 1 raises it by one. Only a head
                        // covering the nail top straightens the nail or, if upright, drives it.
                        // With a 20-wide head and nailX 70, centres from 59 to 81 count as
                        // straight.
                        if (headX + images[7].getWidth() / 2 < nailX - 8 + 7) {
                            tilt--;
                            if (tilt < 0) {
                                // Pushing tilt past either end loses the round. The head is not
                                // reset here, so it stays where it struck.
                                state = 12;
                                tilt = 0;
                            } else {
                                headY = targetY;
                            }
                        } else if (headX - images[7].getWidth() / 2 > nailX - 8 + 16 - 7) {
                            tilt++;
                            if (tilt > 2) {
                                state = 12;
                                tilt = 2;
                            } else {
                                headY = targetY;
                            }
                        } else {
                            headY = targetY;
                            // A leaning nail needs one straight hit to stand up before later hits
                            // drive it.
                            if (tilt != 1) {
                                tilt = 1;
                            } else {
                                nailY += 5;
                                nailHeight -= 5;
                            }
                        }
                        // With 40 pixels left after the drop, 8 driving hits at tilt 1 win.
                        if (nailHeight <= 0) {
                            state = 10;
                        }
                        // Clears the offset so the end-state shake starts from 0.
                        scrollY = 0;
                    }
                    // A head that reaches the strip starting at y 240, as tall as the hammer
                    // image, has missed the nail, and the round is lost through state 11.
                    if (MainCanvas.rectOverlap(headX - images[7].getWidth() / 2, headY - images[7].getHeight() / 2, images[7].getWidth(), images[7].getHeight(), 0, 240, 240, images[4].getHeight())) {
                        state = 11;
                        scrollY = 0;
                        headY = targetY;
                        return;
                    }
                    return;
                case 10:
                    // Shifts scrollY by 4 in alternating directions each tick, shaking the driven
                    // nail image around its position.
                    if (swingDir == 0) {
                        scrollY -= 4;
                        swingDir = 1;
                    } else {
                        scrollY += 4;
                        swingDir = 0;
                    }
                    GameStage.transitioning = true;
                    exitTimer++;
                    // At exactly 30 ticks the result dialog opens. The win is reported only after
                    // the dialog is closed, which clears curtainRunning.
                    if (exitTimer == 30) {
                        game.curtainRunning = true;
                        game.curtainOpening = false;
                    }
                    if (!game.curtainRunning && exitTimer > 30) {
                        game.onWin();
                        release();
                        return;
                    }
                    return;
                case 11:
                    // Same shake, applied to images[0] while the lose exit runs.
                    if (swingDir == 0) {
                        scrollY -= 4;
                        swingDir = 1;
                    } else {
                        scrollY += 4;
                        swingDir = 0;
                    }
                    finish();
                    return;
                case 12:
                    finish();
                    return;
                default:
                    return;
            }
        }
    }

    public final void load() {
        zhuyiImage = GameUtil.loadImage("/game/zhuyi.png");
        images = new Image[9];
        for (int i = 0; i < images.length; i++) {
            images[i] = GameUtil.loadImage(new StringBuffer().append("/game/3_boss_").append(i).append(".png").toString());
        }
        nailX = 70;
        nailY = 90;
        hammerX = 80;
        hammerY = 230;
        headX = 80;
        // The head's starting centre is half its image height below y 62, plus 10 more pixels.
        headY = 62 + images[6].getHeight() / 2 + 10;
        // Chooses a random first swing direction.
        swingDir = GameUtil.randomInt(0, 1);
        // Difficulty cycles nailHeight through 50, 70 and 90. Swing speed is 4 for 0 to 2 and 8
        // for 3, 4 and any other value.
        switch (GameStage.difficulty) {
            case 0:
                swingSpeed = 4;
                nailHeight = 50;
                return;
            case 1:
                swingSpeed = 4;
                nailHeight = 70;
                return;
            case 2:
                swingSpeed = 4;
                nailHeight = 90;
                return;
            case 3:
                swingSpeed = 8;
                nailHeight = 50;
                return;
            case 4:
                swingSpeed = 8;
                nailHeight = 70;
                return;
            default:
                swingSpeed = 8;
                nailHeight = 90;
                return;
        }
    }

    public final void release() {
        zhuyiImage = null;
        images = null;
        tipView = null;
        System.gc();
    }

    /**
     * Lose exit shared by states 11 and 12. It runs once per tick until the closed curtain lets
     * onLose() fire.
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
