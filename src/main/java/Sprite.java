/*
 * Loads an animation file into integer tables, then plays and draws it from one shared image. The
 * file gives image regions, frames made of parts that each place a region with a transform, and
 * animations that list frames in steps. updateAnimation moves the current step forward by elapsed
 * time, getCurrentFrame maps that step to a frame, and draw places each part of that frame
 * relative to the given point. draw applies the animation's transform to every part. The copy
 * constructor gives each user its own tables and playback state over the same image.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image image;
    private int frameCount;
    /**
     * Layout per frame: [0] array length, [1] part count, [2] rect count, [3] point count, [4..7]
     * four header ints from the file. After these come 4 ints per part (region index, x, y,
     * transform), 4 per rect (x, y, width, height) and 2 per point.
     */
    private int[][] frames;
    private int animationCount;
    private int regionCount;
    /**
     * Layout per animation: [0] array length, [1] step count, [2] mode, [3] transform for the
     * whole animation. After these comes one frame index per step, or in mode 1 a frame index and
     * a delay in milliseconds per step.
     */
    private int[][] animations;
    /**
     * Each region holds the x, y, width and height of a rectangle in the image.
     */
    private int[][] regions;
    private int offsetX;
    private int offsetY;
    /**
     * Index of the current step within the current animation, not an index into frames.
     */
    int currentFrame;
    private int currentAnimation;
    boolean loaded;
    private long frameStartTime;
    private boolean frameStarted;
    private boolean paused;
    private int cycleCount = 0;

    /**
     * Indexed first by a part's transform and then by the animation's transform, giving the single
     * transform drawRegion receives. The values 0 to 7 are the transforms drawRegion accepts, with
     * 0 meaning none.
     */
    private static int[][] transformTable = {
            {0, 1, 2, 3, 4, 5, 6, 7},
            {1, 0, 3, 2, 5, 4, 7, 6},
            {2, 3, 0, 1, 6, 7, 4, 5},
            {3, 2, 1, 0, 7, 6, 5, 4},
            {4, 6, 5, 7, 0, 2, 1, 3},
            {5, 7, 4, 6, 1, 3, 0, 2},
            {6, 4, 7, 5, 2, 0, 3, 1},
            {7, 5, 6, 4, 3, 1, 2, 0}
    };

    static {
        int[][] flipX = {
                {6, 5, 2, 1},
                {7, 4, 3, 0},
                {4, 7, 0, 3},
                {5, 6, 1, 2},
                {1, 2, 5, 6},
                {0, 3, 4, 7},
                {3, 0, 7, 4},
                {2, 1, 6, 5}
        };
    }

    public Sprite(String path, Image image) {
        load(path, image);
    }

    private void load(String path, Image image) {
        try {
            // Any failure below, including a missing resource or a header mismatch, lands in the
            // catch, which only prints the trace. loaded then stays false and draw does nothing.
            InputStream in = this.getClass().getResourceAsStream(path);
            DataInputStream data = new DataInputStream(in);
            // file signature "SPRX"
            if (data.readInt() != 1397772888) {
                throw new Exception("invalid SpriteX format\n");
            }
            // The two bytes after the signature must match exactly or loading stops.
            if (data.readByte() != 33) {
                throw new Exception("version no matching\n");
            }
            if (data.readByte() != 1) {
                throw new Exception("byte sequence error\n");
            }

            this.regionCount = data.readInt();
            this.regions = new int[this.regionCount][4];

            for (int i = 0; i < this.regionCount; ++i) {
                this.regions[i][0] = data.readInt();
                this.regions[i][1] = data.readInt();
                this.regions[i][2] = data.readInt();
                this.regions[i][3] = data.readInt();
            }

            this.frameCount = data.readInt();
            this.frames = new int[this.frameCount][];

            for (int i = 0; i < this.frameCount; ++i) {
                int partCount = data.readInt();
                int rectCount = data.readInt();
                int pointCount = data.readInt();
                // Array length is 8 header ints plus 4 per part, 4 per rect and 2 per point. For 2
                // parts, 1 rect and 3 points that is 8 + 8 + 4 + 6 = 26.
                int length = 8 + (partCount << 2) + (rectCount << 2) + (pointCount << 1);
                this.frames[i] = new int[length];
                this.frames[i][0] = length;
                this.frames[i][1] = partCount;
                this.frames[i][2] = rectCount;
                this.frames[i][3] = pointCount;
                this.frames[i][4] = data.readInt();
                this.frames[i][5] = data.readInt();
                this.frames[i][6] = data.readInt();
                this.frames[i][7] = data.readInt();
                int pos = 8;

                for (int j = 0; j < partCount; ++j) {
                    this.frames[i][pos + 0] = data.readInt();
                    this.frames[i][pos + 1] = data.readInt();
                    this.frames[i][pos + 2] = data.readInt();
                    this.frames[i][pos + 3] = data.readInt();
                    pos += 4;
                }

                for (int j = 0; j < rectCount; ++j) {
                    this.frames[i][pos + 0] = data.readInt();
                    this.frames[i][pos + 1] = data.readInt();
                    this.frames[i][pos + 2] = data.readInt();
                    this.frames[i][pos + 3] = data.readInt();
                    pos += 4;
                }

                for (int j = 0; j < pointCount; ++j) {
                    this.frames[i][pos + 0] = data.readInt();
                    this.frames[i][pos + 1] = data.readInt();
                    pos += 2;
                }
            }

            this.animationCount = data.readInt();
            this.animations = new int[this.animationCount][];

            for (int i = 0; i < this.animationCount; ++i) {
                int stepCount = data.readInt();
                byte mode = data.readByte();
                int length;
                // mode 1 stores a delay after each frame index
                if (mode == 1) {
                    // Mode 1 uses two ints per step: 3 steps give 4 + 6 = 10 ints, while any other
                    // mode gives 4 + 3 = 7.
                    length = 4 + (stepCount << 1);
                } else {
                    length = stepCount + 4;
                }

                this.animations[i] = new int[length];
                this.animations[i][0] = length;
                this.animations[i][1] = stepCount;
                this.animations[i][2] = mode;
                this.animations[i][3] = data.readInt();
                int pos = 4;
                if (mode == 1) {
                    for (int j = 0; j < stepCount; ++j) {
                        this.animations[i][pos] = data.readInt();
                        this.animations[i][pos + 1] = data.readInt();
                        pos += 2;
                    }
                } else {
                    for (int j = 0; j < stepCount; ++j) {
                        this.animations[i][pos] = data.readInt();
                        pos++;
                    }
                }
            }

            // A null image fails only after the whole file has been parsed. The tables stay
            // filled, but loaded remains false.
            if (image == null) {
                throw new NullPointerException();
            }
            this.image = image;
            this.loaded = true;
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deep-copies each animation and frame using the length stored in its slot 0, and copies each
     * 4-int region, while the image is shared. Playback position, offsets, loaded and timing carry
     * over.
     */
    public Sprite(Sprite other) {
        this.animationCount = other.animationCount;
        this.frameCount = other.frameCount;
        this.regionCount = other.regionCount;
        this.animations = new int[this.animationCount][];
        this.frames = new int[this.frameCount][];
        this.regions = new int[this.regionCount][];

        for (int i = 0; i < this.animationCount; ++i) {
            int length = other.animations[i][0];
            this.animations[i] = new int[length];
            System.arraycopy(other.animations[i], 0, this.animations[i], 0, length);
        }

        for (int i = 0; i < this.frameCount; ++i) {
            int length = other.frames[i][0];
            this.frames[i] = new int[length];
            System.arraycopy(other.frames[i], 0, this.frames[i], 0, length);
        }

        for (int i = 0; i < this.regionCount; ++i) {
            this.regions[i] = new int[4];
            System.arraycopy(other.regions[i], 0, this.regions[i], 0, 4);
        }

        this.currentAnimation = other.currentAnimation;
        this.currentFrame = other.currentFrame;
        this.image = other.image;
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
        this.loaded = other.loaded;
        this.frameStartTime = other.frameStartTime;
        this.frameStarted = other.frameStarted;
        this.paused = other.paused;
    }

    private boolean isActive() {
        return !this.paused;
    }

    /**
     * Switching animation restarts at step 0 with fresh timing. An index outside the table throws,
     * which AnimatedActor.setAction catches.
     */
    public final void setAnimation(int index) {
        if (index >= 0 && index < this.animationCount) {
            this.currentAnimation = index;
            this.currentFrame = 0;
            this.frameStarted = false;
            this.cycleCount = 0;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public final void setFrame(int frame) {
        // The bound is the step count of the current animation, so set the animation first.
        if (frame >= 0 && frame < this.getAnimationFrameCount()) {
            this.currentFrame = frame;
            this.frameStarted = false;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Only animations in mode 1 advance here; others stay on their current step. The first call
     * after a reset stamps the start time. Once the current step's delay has passed, the step
     * moves on by one and wraps to 0: with 4 steps, step 3 goes to 0.
     */
    public final void updateAnimation() {
        if (!this.isActive()) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        if (this.isActive() && this.hasPerFrameDelay()) {
            if (!this.frameStarted) {
                this.frameStarted = true;

                this.frameStartTime = currentTime;
            }

            // The delay is the second int of the step's pair: step 2 reads slot 4 + 4 + 1 = 9.
            int frameDelay = this.animations[this.currentAnimation][4 + (this.currentFrame << 1) + 1];
            if (currentTime - this.frameStartTime >= frameDelay) {

                this.cycleCount++;
                if (this.cycleCount > 50) {
                    this.cycleCount = 0;
                }

                this.currentFrame =
                        (this.currentFrame + 1) % this.getAnimationFrameCount();

                this.frameStarted = false;
                this.frameStartTime = currentTime;
            }
        }
    }

    private int getCurrentFrame() {
        // Step 2 reads slot 8 in mode 1 and slot 6 otherwise.
        return this.hasPerFrameDelay() ? this.animations[this.currentAnimation][4 + (this.currentFrame << 1)] : this.animations[this.currentAnimation][4 + this.currentFrame];
    }

    public final int getAnimationFrameCount() {
        return this.animations[this.currentAnimation][1];
    }

    private boolean hasPerFrameDelay() {
        return this.animations[this.currentAnimation][2] == 1;
    }

    /**
     * These four getters read the frame's rect list, which starts after the header and the 4-int
     * part entries. With 2 parts, rect index 1 starts at 8 + 8 + 4 = 20 for x, followed by y,
     * width and height. The index is checked against the rect count, and only x and y add the
     * sprite offset.
     */
    public final int getPartX(int index) {
        int frame = this.getCurrentFrame();
        if (index >= 0 && index < this.frames[frame][2]) {
            int pos = 8 + (this.frames[frame][1] << 2) + (index << 2);
            return this.frames[frame][pos] + this.offsetX;
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public final int getPartY(int index) {
        int frame = this.getCurrentFrame();
        if (index >= 0 && index < this.frames[frame][2]) {
            int pos = 8 + (this.frames[frame][1] << 2) + (index << 2) + 1;
            return this.frames[frame][pos] + this.offsetY;
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public final int getPartWidth(int index) {
        int frame = this.getCurrentFrame();
        if (index >= 0 && index < this.frames[frame][2]) {
            return this.frames[frame][8 + (this.frames[frame][1] << 2) + (index << 2) + 2];
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public final int getPartHeight(int index) {
        int frame = this.getCurrentFrame();
        if (index >= 0 && index < this.frames[frame][2]) {
            return this.frames[frame][8 + (this.frames[frame][1] << 2) + (index << 2) + 3];
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    private static boolean overlaps(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
        // Edges that touch count as overlapping, since every comparison is inclusive.
        return clipY + clipHeight >= y && clipY <= y + height && clipX + clipWidth >= x && clipX <= x + width;
    }

    public final void resetOffset(int x, int y) {
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * A null Graphics throws, and an unloaded sprite draws nothing. Every part whose box meets the
     * clip rectangle is drawn at the given point plus the part's offset.
     */
    public final void draw(Graphics g, int x, int y) {
        if (g == null) {
            throw new NullPointerException();
        } else if (this.loaded) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            int transform;
            // Transform 0 keeps part offsets and transforms as stored. Any other value mirrors or
            // turns each part's position around the given point and combines transforms through
            // transformTable.
            if ((transform = this.animations[this.currentAnimation][3]) == 0) {
                int frame = this.getCurrentFrame();
                int partCount = this.frames[frame][1];
                int partIndex = 8;

                for (int i = 0; i < partCount; ++i) {
                    int regionIndex = this.frames[frame][partIndex + 0];
                    int drawX = this.frames[frame][partIndex + 1] + x;
                    int drawY = this.frames[frame][partIndex + 2] + y;
                    int partTransform = this.frames[frame][partIndex + 3];
                    int rx = this.regions[regionIndex][0];
                    int ry = this.regions[regionIndex][1];
                    int width = this.regions[regionIndex][2];
                    int height = this.regions[regionIndex][3];

                    if (overlaps(drawX, drawY, partTransform < 4 ? width : height, partTransform < 4 ? height : width, clipX, clipY, clipWidth, clipHeight) && this.image != null) {
                        drawPart(g, this.image, rx, ry, width, height, partTransform, drawX, drawY, 20);
                    }
                    partIndex += 4;
                }
            } else {
                int frame = this.getCurrentFrame();
                int partCount = this.frames[frame][1];
                int partIndex = 8;

                for (int i = 0; i < partCount; ++i) {
                    int regionIndex = this.frames[frame][partIndex + 0];
                    int drawX = this.frames[frame][partIndex + 1] + x;
                    int drawY = this.frames[frame][partIndex + 2] + y;
                    int partTransform = this.frames[frame][partIndex + 3];
                    int rx = this.regions[regionIndex][0];
                    int ry = this.regions[regionIndex][1];
                    int width = this.regions[regionIndex][2];
                    int height = this.regions[regionIndex][3];
                    // dx and dy are the part's offsets negated, so the cases below can place the
                    // part mirrored or turned about the point x, y.
                    int dx = x - drawX;
                    int dy = y - drawY;
                    // combine the part's own transform with the animation's transform
                    int combinedTransform = transformTable[partTransform][transform];

                    // Each case moves the part's box to the mirrored side of the point. For case 2
                    // with x = 100, a 16-wide part at offset 10 spans 110 to 126 before. dx is
                    // -10, so drawX becomes 100 - 26 = 74 and the part spans 74 to 90, its mirror
                    // about 100.
                    switch (transform) {
                        case 1:
                            drawY = y - (height - dy);
                            break;
                        case 2:
                            drawX = x - (width - dx);
                            break;
                        case 3:
                            drawX = x - (width - dx);
                            drawY = y - (height - dy);
                            break;
                        case 4:
                            // Cases 4 to 7 swap the axes: the old y offset sets the new x, and the
                            // old x offset sets the new y.
                            drawX = x - dy;
                            drawY = y - dx;
                            break;
                        case 5:
                            drawX = x - (height - dy);
                            drawY = y - dx;
                            break;
                        case 6:
                            drawX = x - dy;
                            drawY = y - (width - dx);
                            break;
                        case 7:
                            drawX = x - (height - dy);
                            drawY = y - (width - dx);
                            break;
                        default:
                            break;
                    }

                    // Transforms 4 to 7 draw the region turned, height wide and width high.
                    if (overlaps(drawX, drawY, combinedTransform < 4 ? width : height, combinedTransform < 4 ? height : width, clipX, clipY, clipWidth, clipHeight) && this.image != null) {
                        drawPart(g, this.image, rx, ry, width, height, combinedTransform, drawX, drawY, 20);
                    }
                    partIndex += 4;
                }
            }

        }
    }

    private static void drawPart(Graphics g, Image img, int rx, int ry, int width, int height, int transform, int dx, int dy, int anchor) {
        // Anchor 20 is TOP | LEFT, so dx and dy mark the top-left corner of the drawn region.
        g.drawRegion(img, rx, ry, width, height, transform, dx, dy, 20);
    }
}
