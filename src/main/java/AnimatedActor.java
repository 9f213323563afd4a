/*
 * Wraps a private copy of a shared Sprite, advances that copy's animation on each update, and
 * draws it shifted by a fixed offset. setAction changes animation only when the action changes.
 * Once playing is false, both update and draw do nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedActor {
    private int state = 0;
    private int action;
    public int offsetX;
    public int offsetY;
    public int frameTimer;
    public int spanX;
    public int spanY;
    private boolean playing = false;
    public Sprite sprite = null;
    private Sprite spareSprite = null;

    static {
        int[] speedLevel = {10, 20, 40, 80, 160, 320, 520, 780, 1180, 1580, 2200, 2700, 3200,
                3700, 4100, 4500, 4900, 5300, 5700, 6100, 6500, 6900, 7300, 7800, 8800, 9800, 11000, 13500, 18000};
    }

    /**
     * Copies the sprite so this actor's step and timing are not shared with the source, then
     * starts at animation 0, step 0.
     */
    public AnimatedActor(Sprite sprite, int unused, int x, int y) {
        action = 0;
        state = 0;
        playing = true;
        this.offsetX = x;
        this.offsetY = y;
        this.sprite = null;
        this.sprite = new Sprite(sprite);
        this.sprite.resetOffset(0, 0);
        this.sprite.setAnimation(0);
        this.sprite.setFrame(0);
        this.frameTimer = 0;
    }

    public final void update() {
        if (!playing) {
            return;
        }

        sprite.updateAnimation();
        frameTimer++;
        if (frameTimer > 500) {
            frameTimer = 0;
        }

        // In states 2 and 5 the animation plays once: reaching its last step stops the actor.
        if ((state == 2 || state == 5) && isAnimationFinished()) {
            playing = false;
            return;
        }
    }

    public final boolean isAnimationFinished() {
        // True from the last step on; for a 6-step animation that is step 5.
        if (sprite.currentFrame >= sprite.getAnimationFrameCount() - 1) {
            return true;
        }
        return false;
    }

    public final void setAction(int action) {
        try {
            // Setting the current action again is ignored, so repeated calls do not restart the
            // running animation.
            if (this.action != action) {
                this.action = action;
                sprite.setAnimation(action);
                sprite.setFrame(0);
                frameTimer = 0;
            }

        } catch (Exception e) {
            // setAnimation throws for an action outside the sprite's animations; clearing loaded
            // makes Sprite.draw skip this sprite from then on.
            System.out.println("___error Sp.setAction act  " + action);
            sprite.loaded = false;
        }
    }

    public final void setFrame(int frame) {
        sprite.setFrame(frame);
    }

    public final void draw(Graphics g, int x, int y) {
        if (!playing) {
            return;
        }
        x += offsetX;
        y += offsetY;
        sprite.draw(g, x, y);
    }
}
