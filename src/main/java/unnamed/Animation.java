package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{

    private short[][] partSets;
    private short[][] keyframes;
    private short[] frameRects;
    private short[][] attackBoxes;
    private short[][] bodyBoxes;
    private byte[] keyframeCounts;
    public byte[] extras;
    // Flag bits: 1 no images, 2 solid with a 1 by 1 box, 4 enemy side, 8 takes part in hit
    // tests, 32 platform.
    public int flags;
    public int[] imageIds;

    /**
     * The read order must match the stream layout exactly. The header's ...ValueType values are
     * passed to readValue as type codes (0 byte, 1 short, other int), not used as counts.
     */
    public final void load(DataInputStream stream) throws Exception
    {
        this.flags = stream.readInt();

        int rectValueType = readValue(stream, 0, true);
        int rectCount = readValue(stream, 1, true);
        int boxValueType = readValue(stream, 0, true);
        int partSetCount = readValue(stream, 1, true);
        int partValueType = readValue(stream, 0, true);
        int frameValueType = readValue(stream, 0, true);
        int stateCount = readValue(stream, 1, true);
        int extraValueType = readValue(stream, 0, true);
        int imageCount = readValue(stream, 0, true);
        imageIds = new int[imageCount];

        for (int i = 0; i < imageCount; i++)
        {
            imageIds[i] = stream.readUnsignedShort();
        }

        // Five shorts per rectangle: image index, source x, source y, width, height.
        frameRects = new short[rectCount * 5];
        for (int i = 0; i < (rectCount * 5); i++)
        {
            frameRects[i] = (short) readValue(stream, rectValueType, true);
        }

        partSets = new short[partSetCount][];
        this.attackBoxes = new short[partSetCount][];
        this.bodyBoxes = new short[partSetCount][];
        for (int i = 0; i < partSetCount; i++)
        {
            // A nonzero high nibble means the four edges of the attack box follow, and a nonzero
            // low nibble means those of the body box follow. Edges that are absent stay zero.
            int boxFlags = readValue(stream, 0, false);

            this.attackBoxes[i] = new short[4];
            this.bodyBoxes[i] = new short[4];

            if (((boxFlags >> 4) & 255) > 0)
            {
                for (int j = 0; j < 4; j++)
                {
                    this.attackBoxes[i][j] = (short) readValue(stream, boxValueType, false);
                }

            }

            if ((boxFlags & 15) > 0)
            {
                for (int j = 0; j < 4; j++)
                {
                    this.bodyBoxes[i][j] = (short) readValue(stream, boxValueType, false);
                }

            }

            int entrySize = readValue(stream, 1, true);
            // Each part takes four shorts: transform bits (unsigned byte), rectangle index, x
            // offset and y offset.
            partSets[i] = new short[entrySize * 4];

            for (int j = 0; j < (entrySize * 4); j++)
            {
                if (j % 4 == 0)
                {
                    partSets[i][j] = (short) readValue(stream, 0, true);
                }
                else
                {
                    partSets[i][j] = (short) readValue(stream, partValueType, false);
                }
            }
        }

        keyframes = new short[stateCount][];
        this.keyframeCounts = new byte[stateCount];
        this.extras = new byte[5 * stateCount];
        for (int i = 0; i < stateCount; i++)
        {
            int size = readValue(stream, 1, false);
            this.keyframeCounts[i] = (byte) size;
            keyframes[i] = new short[size * 2];
            for (int j = 0; j < size; j++)
            {
                keyframes[i][j * 2] = (short) readValue(stream, frameValueType, false); // frame index
                keyframes[i][j * 2 + 1] = (short) readValue(stream, 0, false); // duration in frames of the key frame
            }
            int extraFlags = readValue(stream, 0, false);
            // Five bytes per animation. The first is the flag's high nibble. The other four are
            // read only when the low nibble is nonzero and stay zero otherwise.
            this.extras[i * 5 + 0] = (byte) ((extraFlags & 240) >> 4);
            if ((extraFlags & 15) != 0)
            {
                for (int j = 1; j < 5; j++)
                {
                    this.extras[i * 5 + j] = (byte) readValue(stream, extraValueType, false);
                }

            }
        }

    }

    // type 0 reads a byte, 1 a short, anything else an int
    private static int readValue(DataInputStream stream, int type, boolean unsigned) throws IOException
    {
        if (type == 0) return unsigned ? stream.readUnsignedByte() : stream.readByte();
        else if (type == 1) return unsigned ? stream.readUnsignedShort() : stream.readShort();
        return stream.readInt();
    }

    public final int getFrame(int state, int key)
    {
        // The frame index is masked to 0..255.
        return (keyframes[state][key << 1] & 0xff);
    }

    /**
     * cursor holds [0] the current frame, [1] the animation, [2] the key index and [3] ticks
     * spent on that key. Returns true each time the last key's duration runs out. Without loop the
     * index stays on the last key, for example 2 of 3.
     */
    public final boolean advance(int[] cursor, boolean loop)
    {
        cursor[3]++;
        // A key with duration 0 or 1 moves on at every call.
        if (cursor[3] < keyframes[cursor[1]][(cursor[2] << 1) + 1])
            return false;
        cursor[2]++;
        boolean atEnd = false;

        if (cursor[2] > keyframeCounts[cursor[1]] - 1)
        {
            cursor[2] = loop ? 0 : cursor[2] - 1;
            atEnd = true;
        }
        cursor[0] = getFrame(cursor[1], cursor[2]);
        cursor[3] = 0;

        return atEnd;
    }

    public final void draw(Graphics g, Image[] images, int x, int y, int state, boolean flipX, boolean flipY)
    {
        int partIdx = 0;
        short[] data = this.partSets[state];
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        for (int i = 0; i < data.length; i += 4)
        {
            partIdx = data[i + 1] * 5;
            int rotMode = data[i] & 0xFF;
            short image = frameRects[partIdx];
            short srcX = frameRects[partIdx + 1];
            short srcY = frameRects[partIdx + 2];
            short width = frameRects[partIdx + 3];
            short height = frameRects[partIdx + 4];

            // Bit 1 mirrors and bit 2 flips a part. Whole-sprite flips XOR with these, so flipping
            // a mirrored part undoes the mirror. Bit 4 rotates.
            boolean mirror = flipX ^ ((rotMode & 1) != 0);
            boolean flip = flipY ^ (rotMode & 2) != 0;
            boolean rotate = (rotMode & 4) != 0;
            int pX = flipX ? x - data[i + 2] : x + data[i + 2];
            int pY = flipY ? y - data[i + 3] : y + data[i + 3];
            int awidth = rotate ? height : width;
            int aheight = rotate ? width : height;
            // Step back by the drawn size so a mirrored part covers the same box. When rotated,
            // width 10 and height 20 shift x by 20.
            pX -= (mirror ^ rotate) ? awidth : 0;
            pY -= flip ? aheight : 0;
            if (Sprite.isVisible(pX, pY, awidth, aheight, 0, 0, clipWidth, clipHeight))
            {
                // Rotated parts add 4. For example, a rotated part with no mirror and no flip gets
                // 1 + 4 = 5.
                int attr = rotate ? ((mirror ? 0 : 1) + (flip ? 2 : 0) + 4) : ((mirror ? 2 : 0) + (flip ? 1 : 0));
                Game.drawSprite(g, images[image], srcX, srcY, width, height, attr, pX, pY, 0);
            }
        }

    }

    /**
     * Edge 0 to 3 (left, top, right, bottom) of a frame's attack box, relative to the sprite.
     * Mirrored, edges 0 and 2 swap and change sign, and edges 1 and 3 are kept. For example,
     * {-4, 0, 6, 0} reads as -6 for edge 0 and 4 for edge 2.
     */
    public final short getAttackEdge(int frame, int edge, boolean mirrored)
    {
        if (mirrored)
        {
            return edge == 0 ? (short) -this.attackBoxes[frame][2] : (edge == 2 ? (short) -this.attackBoxes[frame][0] : this.attackBoxes[frame][edge]);
        }
        else
        {
            return this.attackBoxes[frame][edge];
        }
    }

    public final short getBodyEdge(int frame, int edge, boolean mirrored)
    {
        if (mirrored)
        {
            return edge == 0 ? (short) -this.bodyBoxes[frame][2] : (edge == 2 ? (short) -this.bodyBoxes[frame][0] : this.bodyBoxes[frame][edge]);
        }
        else
        {
            return this.bodyBoxes[frame][edge];
        }
    }
}
