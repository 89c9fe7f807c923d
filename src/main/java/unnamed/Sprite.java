package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A thing placed in the world that plays one Animation; Actor extends it. */
public class Sprite {
    // World x.
    public int posX;
    // World y of the feet.
    public int posY;
    // Base y; posY is put back to it.
    public int posZ;
    public Animation animation;
    /**
     * Set by step when the sequence ends. A looping sequence reports it only on the step that
     * wraps to the first key, so a caller can count loops; a sequence that does not loop keeps it
     * set once its last key has run out. setState clears it.
     */
    public boolean animationDone;
    // The animation's images, indexed by its local image numbers.
    public Image[] frames;
    // While set, step leaves the animation where it is; Actor.clear resets it.
    public boolean paused;
    // Whether the current sequence starts again after its last key.
    public boolean loop = true;

    // {frame (the part set drawn), sequence (the state), key index, ticks spent on that key}, the
    // layout Animation.advance works on.
    private int[] cursor = new int[4];
    // getAttackBox and getBodyBox refill and return these arrays on every call.
    private short[] attackBox = new short[4];
    private short[] bodyBox = new short[4];

    /**
     * Starts sequence state from its first key. Without force, asking for the sequence already
     * playing keeps its place and only changes loop.
     */
    public final void setState(int state, boolean force, boolean loop) {
        this.loop = loop;

        if (!force && (cursor[1] == state)) {
            return;
        }

        cursor[1] = state;
        cursor[2] = 0;
        cursor[3] = 0;
        cursor[0] = animation.getFrame(state, 0);
        animationDone = false;
    }

    // Advances the animation by one tick.
    public final void step() {
        if (paused || (animation == null)) {
            return;
        }

        boolean ended = animation.advance(cursor, loop);

        if (loop) {
            animationDone = ended;
        } else if (ended) {
            animationDone = true;
        }
    }

    // The sequence playing, which is the sprite's state.
    public final int getState() {
        return cursor[1];
    }

    // The frame (part set) shown now.
    public final int getFrame() {
        return cursor[0];
    }

    public final void resetAnimation() {
        cursor[0] = 0;
        cursor[1] = 0;
        cursor[2] = 0;
        cursor[3] = 0;
    }

    /**
     * The current frame's attack box in world coordinates (left, top, right, bottom): the area
     * its attack reaches. mirrored flips it about posX. A frame without one gives an empty box.
     */
    public final short[] getAttackBox(boolean mirrored) {
        int frame = cursor[0];

        attackBox[0] = (short) (animation.getAttackEdge(frame, 0, mirrored) + posX);
        attackBox[1] = (short) (animation.getAttackEdge(frame, 1, mirrored) + posY);
        attackBox[2] = (short) (animation.getAttackEdge(frame, 2, mirrored) + posX);
        attackBox[3] = (short) (animation.getAttackEdge(frame, 3, mirrored) + posY);

        return attackBox;
    }

    /**
     * The current frame's body box in world coordinates (left, top, right, bottom): the area
     * where it can be hit. mirrored flips it about posX. A frame without one gives an empty box.
     */
    public final short[] getBodyBox(boolean mirrored) {
        int frame = cursor[0];

        bodyBox[0] = (short) (animation.getBodyEdge(frame, 0, mirrored) + posX);
        bodyBox[1] = (short) (animation.getBodyEdge(frame, 1, mirrored) + posY);
        bodyBox[2] = (short) (animation.getBodyEdge(frame, 2, mirrored) + posX);
        bodyBox[3] = (short) (animation.getBodyEdge(frame, 3, mirrored) + posY);

        return bodyBox;
    }

    /**
     * Whether box 1 (left1, top1, right1, bottom1) and box 2 share an area. Boxes that only touch
     * do not, and a box without width or height (all zeros when the frame has no such box)
     * meets nothing.
     */
    public final boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2,
            int right2, int bottom2) {
        if ((right1 <= left1) || (bottom1 <= top1) || (right2 <= left2) || (bottom2 <= top2)) {
            return false;
        }

        return (left1 < right2) && (left2 < right1) && (top1 < bottom2) && (top2 < bottom1);
    }

    // Whether the rectangle x, y, width, height reaches into the clip rectangle.
    public static boolean isVisible(int x, int y, int width, int height, int clipX, int clipY,
            int clipWidth, int clipHeight) {
        return (x < (clipX + clipWidth)) && ((x + width) > clipX) && (y < (clipY + clipHeight))
                && ((y + height) > clipY);
    }

    // Draws the current frame with its origin at screen point x, y.
    public final void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY) {
        if (animation == null) {
            return;
        }

        animation.draw(g, frames, x, y, cursor[0], flipX, flipY);
    }
}
