/*
 * Moves a piece of text or an image onto the screen from a randomly chosen edge, holds it, then
 * moves it off toward another random edge. It advances one step on each draw call. drawText and
 * drawImage share position, direction and phase, so calling both in one frame advances the motion
 * twice. The phases are 0 (slide in 15 pixels per call), 1 (hold), 2 (slide out 25 pixels per
 * call) and 3 (finished, which sets GameStage.pressed and stops drawing).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideTransition {
    private int posX;
    private int posY;
    private int direction;
    private int phase = 0;
    private int phaseTicks = 0;
    /**
     * Start points for directions 0 to 3 lie above, below, left of and right of the resting point
     * at 120, 135. The index picked in the constructor is also the entry direction.
     */
    private int[][] startPositions = {
            {120, -10},
            {120, 330},
            {-10, 135},
            {250, 135}
    };

    public SlideTransition() {
        int startIndex = GameUtil.randomInt(0, 3);
        this.posX = startPositions[startIndex][0];
        this.posY = startPositions[startIndex][1];
        this.direction = startIndex;
        this.phaseTicks = 0;
    }

    public final void drawText(Graphics g, String text, int color) {
        g.setColor(color);
        if (phase == 0) {
            if (direction == 0) {
                // Slide-in stops at the first position at or past the target, so it can overshoot.
                // From y -10, ten steps of 15 reach 140, and the next call switches to the hold
                // phase.
                if (posY < 135) {
                    posY += 15;
                } else {
                    phase = 1;
                }
            } else if (direction == 1) {
                if (posY > 135) {
                    posY -= 15;
                } else {
                    phase = 1;
                }
            } else if (direction == 2) {
                if (posX < 120) {
                    posX += 15;
                } else {
                    phase = 1;
                }
            } else {
                if (posX > 120) {
                    posX -= 15;
                } else {
                    phase = 1;
                }
            }
        } else if (phase == 1) {
            phaseTicks++;
            // The hold lasts six calls. A new random direction is then drawn for the exit,
            // independent of the entry direction.
            if (phaseTicks > 5) {
                phaseTicks = 0;
                phase = 2;
                direction = GameUtil.randomInt(0, 3);
            }
        } else if (phase == 2) {
            // Exit direction 0 moves up, 1 down, 2 left and 3 right, until the position reaches 0
            // or 320 vertically or 0 or 240 horizontally.
            if (direction == 0) {
                if (posY > 0) {
                    posY -= 25;
                } else {
                    phase = 3;
                }
            } else if (direction == 1) {
                if (this.posY < 320) {
                    posY += 25;
                } else {
                    phase = 3;
                }
            } else if (direction == 2) {
                if (posX > 0) {
                    posX -= 25;
                } else {
                    phase = 3;
                }
            } else {
                if (posX < 240) {
                    posX += 25;
                } else {
                    phase = 3;
                }
            }
        } else {
            GameStage.pressed = true;
        }
        // Nothing is drawn while GameStage.pressed is true, whether it was set here in phase 3 or
        // elsewhere; the phase logic above still runs. HCENTER makes posX the text's horizontal
        // centre.
        if (!GameStage.pressed) {
            g.drawString(text, posX, posY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void drawImage(Graphics g, Image image) {
        // Same phase steps as drawText; the image is anchored top-centre at the current position.
        g.setColor(16711935);
        if (phase == 0) {
            if (direction == 0) {
                if (posY < 135) {
                    posY += 15;
                } else {
                    phase = 1;
                }
            } else if (direction == 1) {
                if (posY > 135) {
                    posY -= 15;
                } else {
                    phase = 1;
                }
            } else if (direction == 2) {
                if (posX < 120) {
                    posX += 15;
                } else {
                    phase = 1;
                }
            } else {
                if (posX > 120) {
                    posX -= 15;
                } else {
                    phase = 1;
                }
            }
        } else if (phase == 1) {
            phaseTicks++;
            if (phaseTicks > 5) {
                phaseTicks = 0;
                phase = 2;
                direction = GameUtil.randomInt(0, 3);
            }
        } else if (phase == 2) {
            if (direction == 0) {
                if (posY > 0) {
                    posY -= 25;
                } else {
                    phase = 3;
                }
            } else if (direction == 1) {
                if (this.posY < 320) {
                    posY += 25;
                } else {
                    phase = 3;
                }
            } else if (direction == 2) {
                if (posX > 0) {
                    posX -= 25;
                } else {
                    phase = 3;
                }
            } else {
                if (posX < 240) {
                    posX += 25;
                } else {
                    phase = 3;
                }
            }
        } else {
            GameStage.pressed = true;
        }
        if (!GameStage.pressed) {
            g.drawImage(image, posX, posY, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
