package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Game extends Canvas implements Runnable {
    /**
     * Face SYSTEM, style PLAIN, size SMALL. The bold font uses STYLE_BOLD and SIZE_LARGE.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font boldFont = Font.getFont(0, 1, 16);
    public static final int W;
    public static final int H;
    public Main main;
    public boolean paused;
    public Equipment[] equipment = new Equipment[3];
    public static int menuCursorColumn;
    public static int menuCtrlIcon;
    public static int menuCursor;
    public static GameData gameData;
    public static Vector objectList;
    public static boolean redraw;
    public static boolean busy;
    public static int ESSENCE;
    public static int GOLD;
    public static int EXP;
    public static boolean waitSignal;
    public boolean initDone;
    public boolean resourcesLoaded;
    public boolean running;
    public int loadStep = 0;
    public int loadStage = 1;
    public static String[] equipNames;
    public static int equipCount;
    public static int boundsX;
    public static int boundsY;
    public static int tileShiftX;
    public static int tileShiftY;
    public static short[][][] layers; // tile map layers, [layer][row][column]
    public static Image[] tilesets;
    public static byte[] tilesetColumns;
    public static int sceneHeight; // map height
    public static int sceneWidth; // map width
    public static int cellW;
    public static int cellH;
    public static int isoOffsetX;
    public static int isoOffsetY;
    public static int isoRows;
    public static int isoCols;
    public static int isoTileW;
    public static int isoTileH;
    public static Random random;
    public static String[] fld;
    public static byte[] buffer;
    public static int sceneLayerByteCount;
    public static byte[] sceneLayerByte;
    public static int scene_Map_count;
    public static int sceneLayerInt;
    public static short[] scene_Trigger;
    public static int[] entityOffsets;
    public static short[] scene_Map;
    public static short[] entityAreas;
    public static int layerCount;
    public static short[] layerIds;
    public static short[] layerSizes;
    public static short[][] scene_3B;
    public static byte[][][] scene_3Btbl;
    public static Image[] animImages;
    public static Animation[] anims;
    public static int animCount;
    public static int[] animTblCnt;
    public static final Object[] images;
    public static Actor[] actorsRef;
    public static Actor[] subs;
    public static int effectsCnt;
    public static int actorCount;
    public static int maxActors;
    public static int spriteCursor;
    public static int spawnedCount;
    public static byte[] indexTable;
    public static int indexCount;
    public static Player[] audio;
    public static boolean soundEnabled;
    public static int soundIdx;
    public static int sntLp;
    public static long soundMsc;
    public static int flags;
    public static int keydown;
    public static int keyup;
    public static int keyNew;
    public static int keyAgain;
    public static int keyHL;
    public static int TREPEAT;
    public static int[] keys;
    public static int keyRepeat;
    public static int nxtRpt;

    /**
     * The 176x208 window at boundsX/boundsY must lie inside layer 2, because cells are not
     * clamped. The value 0x2005 gives tile 4 with transform 2. With 8 columns and 16-pixel cells,
     * that is source (64,0).
     */
    private static void menuScene(final Graphics g) {
        if (tilesets == null)
            return;
        final int w2 = g.getClipWidth(), h2 = g.getClipHeight();
        final int x1 = boundsX >> tileShiftX, y1 = boundsY / cellH, x2 = boundsX + 176 >> tileShiftX, y2 = boundsY + 208
                >> tileShiftY;
        int sx = 0, sy = 0;
        for (int cy = y1; cy < y2; cy++) {
            for (int cx = x1; cx < x2; cx++) {
                // low 12 bits: tile number + 1, high 4 bits: transform
                final short v = layers[2][cy][cx];
                final int v1 = (v & 4095) - 1;
                final int mtID = (v & 61440) >> 12;

                sx = (cx << tileShiftX) - boundsX;
                sy = (cy << tileShiftY) - boundsY;
                final int ox = v1 % tilesetColumns[2] << tileShiftX, oy = v1 / tilesetColumns[2] << tileShiftY;
                if (v1 < 0)
                    continue;
                Game.drawSprite(g, tilesets[2], ox, oy, cellW, cellH, mtID, sx, sy, 0);
            }
        }

        // Puts back the clip size read on entry, for the drawing that follows.
        g.setClip(0, 0, w2, h2);
    }

    // Picks the isometric cell under a point: the diamond of the even row, else the offset odd row.
    private static int sceneRelated(final int x, final int y) {
        final int centerX = x / isoTileW * isoTileW + isoTileW / 2;
        final int centerY = y / isoTileH * isoTileH + isoTileH / 2;
        final int dx = (x - centerX) * isoTileH / 2;
        final int dy = (y - centerY) * isoTileW / 2;
        int col;
        int row;
        if (Math.abs(dx) + Math.abs(dy) <= isoTileW * isoTileH / 4) {
            col = x / isoTileW;
            row = y / isoTileH * 2;
        } else {
            final int shiftedX = x - isoTileW / 2;
            final int shiftedY = y - isoTileH / 2;
            col = shiftedX / isoTileW;
            row = shiftedY / isoTileH * 2 + 1;
        }
        // Column in the upper 16 bits, row in the lower 16.
        return col << 16 | row;
    }

    private static int spriteRelated(int x, int y) {
        return x / cellW << 16 | y / cellH;
    }

    private static int relatedS(int x, int y) {
        x = x + isoOffsetX;
        y = y + (isoOffsetY + (isoTileH >> 1));
        final int tw1 = isoTileW >> 1;
        final int hx = x >> 1; // div isometric
        return ((y + hx) / tw1 << 16) + (y - hx) / tw1;
    }

    /**
     * With far set, Col and Row are cell indices. Otherwise they are pixels. Layer 3 is bounded by
     * the isometric grid, and flip chooses the diamond lookup. -1 means outside the map or an
     * empty cell, which is stored as 0.
     */
    public static int getTileCode(final int Col, final int Row, final int ty, final boolean flip, final boolean far) {
        int TMP_TILE = 0;
        if (far) {
            if (Col < 0 || Row < 0 || Col >= sceneWidth || Row >= sceneHeight)
                return -1;
            TMP_TILE = layers[ty][Row][Col] - 1;
        } else if (ty == 3) {
            int ztmp = spriteRelated(Col, Row);
            if (flip)
                ztmp = sceneRelated(Col, Row);
            // The arithmetic shift keeps the sign of the column stored in the upper half.
            final int Ap = (int) (ztmp & 4294901760L) >> 16;
            final int An = ztmp & 65535;
            if (Ap < 0 || An < 0 || Ap >= isoCols || An >= isoRows)
                return -1;
            TMP_TILE = layers[ty][An][Ap] - 1;
        } else {
            final int ztmp = spriteRelated(Col, Row);
            final int Ap = (int) (ztmp & 4294901760L) >> 16;
            final int An = ztmp & 65535;
            if (Ap < 0 || An < 0 || Ap >= sceneWidth || An >= sceneHeight)
                return -1;
            TMP_TILE = layers[ty][An][Ap] - 1;
        }

        return TMP_TILE;
    }

    private static void paint(final Graphics g, final Image img, final String txt, final int x, final int y, final int w,
                              final int h) {
        String w1 = null;
        int reel = 0;
        int es1 = 0;

        for (int p = 0; p < txt.length(); p++) {
            w1 = txt.substring(p, p + 1);
            // h is a gap added after each glyph width.
            final int frx = p * (w + h) + x;
            final int fry = y;

            // A one-character String hashes to its char code, so '/' 47, '+' 43, '-' 45 and '%' 37
            // are moved to 58-61, right after '9'.
            switch (w1.hashCode()) {
                case 47: {
                    es1 = 58;
                    break;
                }
                case 43: {
                    es1 = 59;
                    break;
                }
                case 45: {
                    es1 = 60;
                    break;
                }
                case 37: {
                    es1 = 61;
                    break;
                }
                default: {
                    es1 = w1.hashCode();
                    break;
                }
            }

            // glyph strip: digits, then '/', '+', '-', '%'
            reel = es1 - 48;
            g.setClip(frx, fry, w, img.getHeight());
            // Anchor 20 is TOP|LEFT.
            g.drawImage(img, frx - reel * w, fry, 20);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Right-aligned, ending at stringX. For "125" with width 6 and gap 1, drawing starts 21 pixels
     * left of stringX.
     */
    private void point(final Graphics g, final Image img, final String str, final int stringX, final int stringY,
                       final int dimX, final int dimY) {
        paint(g, img, str, stringX - str.length() * (dimX + dimY), stringY, dimX, dimY);
    }

    /**
     * max must exceed min unless both are <= 0, or the modulo divides by zero. Mode 0 gives
     * [min,max). Mode 1 mirrors this: min 2 and max 5 give -4..-2. Modes 2 and 3 pick either side
     * at random, mode 3 with a separate draw for the sign.
     */
    public static int rnd(final int i, final int min, final int max) {
        if (min <= 0 & max <= 0)
            return 0;
        int v6 = 0;
        // The unsigned shift keeps the value non-negative.
        final int v4 = random.nextInt() >>> 1;
        switch (i) {
            case 0: {
                v6 = v4 % (max - min) + min;
                break;
            }
            case 1: {
                v6 = -v4 % (max - min) - min;
                break;
            }
            case 2: {
                final int z1 = random.nextInt();
                if (z1 < 0)
                    v6 = z1 % (max - min) - min;
                else
                    v6 = z1 % (max - min) + min;
                break;
            }
            case 3: {
                if (random.nextInt() < 0)
                    v6 = random.nextInt() % (max - min) - min;
                else
                    v6 = random.nextInt() % (max - min) + min;
                break;
            }
        }
        return v6;
    }

    /**
     * Strings are stored back to back, so reaching id means reading every earlier one. On failure
     * "" is returned.
     */
    private static String getStr(final int id) {
        if (fld != null)
            return fld[id];

        String r2 = "";
        // The leading slash makes the path absolute, so the class used to look it up does not
        // matter.
        final DataInputStream s = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
        try {
            s.readUnsignedShort();
            for (int j = 0; j < id; j++) {
                s.readUTF();
            }
            r2 = s.readUTF();
        } catch (final Exception e) {
            logError("s");
        } finally {
            try {
                s.close();
                indexTable = null;
                System.gc();
            } catch (final IOException e) {
            }
        }

        return r2;
    }

    private static void loadScene2(final int id) {
        DataInputStream s = null;
        try {
            s = openLevel("/c.bin", id);
            // The size has to be read here, while the index loaded by openLevel is still present.
            buffer = new byte[getLevelSize(id)];
            s.readFully(buffer, 0, buffer.length);
        } catch (final Exception ee) {
            logError("scene");
        } finally {
            if (s != null)
                try {
                    s.close();
                    indexTable = null;
                    System.gc();
                } catch (final IOException e) {
                }
        }
    }

    /**
     * Layout: byte count and bytes, 2-byte trigger count and triggers, 2-byte entity count and
     * entities. Returns the offset after the last entity, where parseLayers starts.
     */
    private static int parseScene() {
        int i = 0;
        // 1
        sceneLayerByteCount = readByte(buffer, 0);
        i++;
        // 2
        sceneLayerByte = new byte[sceneLayerByteCount];
        for (int v7 = 0; v7 < sceneLayerByteCount; v7++) {
            sceneLayerByte[v7] = readByte(buffer, i);
            i++;
        }
        // 3
        sceneLayerInt = readInt2(buffer, i, 2);
        i += 2;
        // 4
        scene_Trigger = new short[sceneLayerInt];
        for (int v7 = 0; v7 < sceneLayerInt; v7++) {
            scene_Trigger[v7] = (short) readInt2(buffer, i, 2);
            i += 2;
        }
        // 5
        scene_Map_count = readInt2(buffer, i, 2);
        i += 2;
        entityOffsets = new int[scene_Map_count];
        scene_Map = new short[scene_Map_count * 4];
        entityAreas = new short[scene_Map_count * 4];
        for (int v7 = 0; v7 < scene_Map_count; v7++) {
            // offset of the data of entity v7
            entityOffsets[v7] = i;
            // The eight 2-byte fields sit at offsets 14 to 28 of the entity. For example, an
            // entity at 100 with length field 20 has its first field at 114, and the next entity
            // starts at 134.
            scene_Map[v7 * 4 + 0] = (short) readInt2(buffer, i + 10 + 3 + 1, 2);
            scene_Map[v7 * 4 + 1] = (short) readInt2(buffer, i + 12 + 3 + 1, 2);
            scene_Map[v7 * 4 + 2] = (short) readInt2(buffer, i + 14 + 3 + 1, 2);
            scene_Map[v7 * 4 + 3] = (short) readInt2(buffer, i + 16 + 3 + 1, 2);
            entityAreas[v7 * 4 + 0] = (short) readInt2(buffer, i + 18 + 3 + 1, 2);
            entityAreas[v7 * 4 + 1] = (short) readInt2(buffer, i + 20 + 3 + 1, 2);
            entityAreas[v7 * 4 + 2] = (short) readInt2(buffer, i + 22 + 3 + 1, 2);
            entityAreas[v7 * 4 + 3] = (short) readInt2(buffer, i + 24 + 3 + 1, 2);

            i += 14 + readInt2(buffer, i, 2);// length of data for entity
        }
        actorCount = scene_Map_count;
        return i;
    }

    private static void clearScene() {
        sceneLayerByteCount = 0;
        sceneLayerByte = null;
        scene_Map_count = 0;
        sceneLayerInt = 0;
        scene_Trigger = null;
        entityOffsets = null;
        scene_Map = null;
    }

    private static void clearSprites() {
        layerCount = 0;
        layerIds = null;
        layerSizes = null;
        scene_3B = null;
        scene_3Btbl = null;
    }

    /**
     * Layout per layer: 2-byte id, count byte, then per item a 2-byte id, a size byte and size*10
     * bytes, so size 3 takes 30 bytes. Counts are read as signed bytes, so a value of 128 or more
     * gives a negative array size. With a count of 0, arrays from an earlier call stay in place.
     */
    private static int parseLayers(int i) {
        layerCount = readByte(buffer, i);
        if (layerCount == 0)
            return i + 1;
        i++;
        layerIds = new short[layerCount];
        layerSizes = new short[layerCount];
        scene_3B = new short[layerCount][];
        scene_3Btbl = new byte[layerCount][][];
        for (int v7 = 0; v7 < layerCount; v7++) {
            layerIds[v7] = readShort2(buffer, i);
            i += 2;
            final byte count = readByte(buffer, i);
            i++;
            layerSizes[v7] = (short) count;
            scene_3B[v7] = new short[count];
            scene_3Btbl[v7] = new byte[count][];
            for (int k = 0; k < count; k++) {
                scene_3B[v7][k] = readShort2(buffer, i);
                i += 2;
                final byte size = readByte(buffer, i);
                i++;
                // records of 10 bytes each
                scene_3Btbl[v7][k] = new byte[size * 10];
                copyInto(buffer, i, scene_3Btbl[v7][k]);
                i += scene_3Btbl[v7][k].length;
            }
        }
        return i;
    }

    private static void clearAnims() {
        animImages = null;
        anims = null;
        animCount = 0;
        animTblCnt = null;
    }

    /**
     * The first call reads the entry count from the a.bin header to size the caches. Each item
     * starts with a 2-byte prefix that is skipped. A failed load leaves anims[idx] null.
     */
    private static Animation getAnimation(final int idx) {
        DataInputStream d = null;
        if (anims == null)
            try {
                d = openFirst("/a.bin");
                animCount = d.readShort();
                anims = new Animation[animCount];
                animTblCnt = new int[animCount];
            } catch (final Exception ee) {

            } finally {
                if (d != null) {
                    try {
                        d.close();
                        d = null;
                        indexTable = null;
                        System.gc();
                    } catch (final IOException e) {
                    }
                }
            }

        try {
            if (anims[idx] == null) {
                d = openLevel("/a.bin", idx);
                d.readUnsignedShort();
                final Animation p = new Animation();
                p.load(d);
                anims[idx] = p;
                animTblCnt[idx] = p.flags;
            }
        } catch (final Exception ee) {
            logError("anim");
        } finally {
            if (d != null)
                try {
                    d.close();
                    indexTable = null;
                    System.gc();
                } catch (final IOException e) {
                }
        }

        return anims[idx];
    }

    /**
     * anims[idx] must already be loaded, which activateNPC does by calling getAnimation first.
     * Images are cached by id and shared across animations. Scene images come from ai.bin with a
     * 2-byte length prefix.
     */
    private static void cacheSprite(final int idx, final boolean isScene) {
        if (animImages == null)
            animImages = new Image[SpriteFiles.names.length];
        final Animation indexDic = anims[idx];
        // nothing to cache for animations with bit 0 set
        if ((indexDic.flags & 1) != 0)
            return;
        // list of required sprites
        for (int j = 0; j < indexDic.imageIds.length; j++) {
            // sprite id
            final int mcEnc = indexDic.imageIds[j];
            if (animImages[mcEnc] == null) {
                if (isScene) {
                    DataInputStream datin = null;
                    try {
                        datin = openLevel("/ai.bin", mcEnc);
                        final int sz = datin.readUnsignedShort();
                        final byte[] data = new byte[sz];
                        datin.read(data);
                        final Image dataI = Image.createImage(data, 0, sz);
                        animImages[mcEnc] = dataI;
                    } catch (final Exception ee) {

                    } finally {
                        if (datin != null)
                            try {
                                datin.close();
                                indexTable = null;
                                System.gc();
                            } catch (final IOException ee) {
                            }
                    }
                } else
                    try {
                        animImages[mcEnc] = Image.createImage("/" + SpriteFiles.names[mcEnc]);
                    } catch (final Exception e) {
                        logError("   error animation image");
                    }
            }
        }
        Actor dis;
        // Actors already using this animation get frame arrays in imageIds order.
        for (int j = 0; j < actorCount; j++)
            if ((dis = actorsRef[j]) != null && dis.animation != null && dis.kind == idx) {
                dis.frames = new Image[indexDic.imageIds.length];
                for (int w = 0; w < indexDic.imageIds.length; w++)
                    dis.frames[w] = animImages[indexDic.imageIds[w]];
            }// reload sprite animation frames
    }

    /**
     * On failure the slot stays null, and the next call tries again.
     */
    public static Image getImage(final int i) {
        if (images[i] == null)
            try {
                images[i] = Image.createImage(ImageFiles.paths[i]);
            } catch (final IOException e2) {
                logError("!!! " + ImageFiles.paths[i]);
            }
        return (Image) images[i];
    }

    private static void releaseTileset(Image i) {
        if (i != null)
            for (int k = 0; k < images.length; k++)
                if (i.equals(images[k])) {
                    images[k] = null;
                    break;
                }
    }

    private static void releaseImage(final int i) {
        images[i] = null;
    }

    /**
     * The pool from initSprites must exist. Index -1 marks a free slot.
     */
    private static void resetSprites() {
        effectsCnt = 0;
        actorCount = 0;
        for (int ax = 0; ax < maxActors; ax++) {
            actorsRef[ax].clear();
            actorsRef[ax].frames = null;
            actorsRef[ax].index = -1;
        }
    }

    /**
     * Pooled actors are handed out from the top down, so at most maxActors pooled spawns can
     * happen before the cursor runs below 0.
     */
    private static void initSprites() {
        effectsCnt = 0;
        actorCount = 0;
        actorsRef = new Actor[maxActors];
        subs = new Actor[maxActors];
        for (int fp = 0; fp < maxActors; fp++) {
            actorsRef[fp] = new Actor();
            actorsRef[fp].index = -1;
        }
        spriteCursor = maxActors;
        spawnedCount = 0;
    }

    private static Actor activateNPC(final int animId, final int idx, final boolean reload) {
        Actor visible = null;
        getAnimation(animId);
        cacheSprite(animId, true);
        if (reload) {
            // take the next pooled actor from the top
            spriteCursor--;
            visible = actorsRef[spriteCursor].spawn(spriteCursor, animId, idx);
            actorsRef[spriteCursor].onEnter();
            spawnedCount++;
        } else {
            // Without reload the actor is outside the pool, and the caller keeps the only
            // reference.
            visible = new Actor();
            visible.spawn(spriteCursor, animId, idx);
            visible.onEnter();
        }
        return visible;
    }

    /**
     * Swaps two entries; nothing is copied.
     */
    private static void memcpy(final Actor[] arr, final int idx1, final int idx2) {
        final Actor a = arr[idx2];
        arr[idx2] = arr[idx1];
        arr[idx1] = a;
    }

    public static Actor getSprite(final int idx) {
        return actorsRef[idx];
    }

    // Returns the last actor that uses the given animation.
    public static Actor resume(final int animId) {
        Actor r = null;
        for (int j = 0; j < actorsRef.length; j++) {
            if (actorsRef[j].kind == animId)
                r = actorsRef[j];
        }
        return r;
    }

    /**
     * Skips free slots, actors with flag 80, actors without animation and animations with bit 0
     * set.
     */
    private static void collectVisible(final int j) {
        Actor a;
        if ((a = actorsRef[j]).index > -1) {
            if (a.hasFlag(80))
                ;
            else if (a.animation == null)
                ;
            else if ((a.animation.flags & 1) != 0)
                ;
            else {
                subs[effectsCnt] = a;
                effectsCnt++;
            }
        }
    }

    public static void collectAllVisible() {
        // subs is rebuilt on each call. Entries past effectsCnt are stale.
        effectsCnt = 0;
        for (int j = 0; j < actorCount; j++) {
            collectVisible(j);
        }
    }

    private static void logError(final String msg) {
        System.out.println(msg);
    }

    private static DataInputStream openFirst(final String res) {
        return new DataInputStream(res.getClass().getResourceAsStream(res));
    }

    // Packed resource: entry count, a 6-byte index entry per item (4-byte end offset, 2-byte alias),
    // then the data. Positions the stream at the start of item idx.
    private static DataInputStream openLevel(final String res, final int idx) throws Exception {
        DataInputStream d11 = openFirst(res);
        indexCount = d11.readUnsignedShort();
        indexTable = new byte[indexCount * 6];
        d11.readFully(indexTable, 0, indexTable.length);

        int offsWant = 0;
        // The cast to short makes an alias of 0xFFFF read as -1.
        int nr_file = (short) readInt2(indexTable, idx * 6 + 4, 2);
        if (nr_file == -1) {
            offsWant = idx > 0 ? readInt2(indexTable, (idx - 1) * 6, 4) : 0;
            for (int f = idx - 1; offsWant == -1; f--)
                offsWant = readInt2(indexTable, f * 6, 4);
        } else {
            offsWant = nr_file > 0 ? readInt2(indexTable, (nr_file - 1) * 6, 4) : 0;
            for (int f = nr_file - 1; offsWant == -1; f--)
                offsWant = readInt2(indexTable, f * 6, 4);
        }
        d11.skip(offsWant);
        return d11;
    }

    /**
     * This reads indexTable, so it must run after openLevel and before the close that sets
     * indexTable to null. The size is this entry's end minus the previous entry's end, e.g. 820 -
     * 500 = 320 bytes.
     */
    private static int getLevelSize(final int idx) {
        int offsWant = 0;
        if (idx > 0)
            offsWant = readInt2(indexTable, (idx - 1) * 6, 4);
        return readInt2(indexTable, idx * 6, 4) - offsWant;
    }

    /**
     * Big-endian, len bytes. Bytes 0x01 0x2C with len 2 give 300. With len 4, four 0xFF bytes give
     * -1, the sentinel openLevel looks for.
     */
    public static final int readInt2(final byte[] buff, int offs, final int len) {
        int r = 0;
        for (int i = 0; i < len; i++)
            r = r << 8 | buff[offs + i] & 255;
        return r;
    }

    /**
     * Signed big-endian 16-bit value; 0xFF 0xFE gives -2.
     */
    public static short readShort2(final byte[] buff, final int offs) {
        return (short) ((buff[offs] << 8) + (buff[offs + 1] & 255));
    }

    public static byte readByte(final byte[] buff, final int offs) {
        return buff[offs];
    }

    private static byte[] copyInto(final byte[] src, final int offset, final byte[] dst) {
        System.arraycopy(src, offset, dst, 0, dst.length);
        return dst;
    }

    /**
     * Each player is created once and realized ahead of use. Volume 80 is on the 0-100 scale.
     */
    private static void loadSound(final int vl) {
        if (audio[vl] == null) {
            DataInputStream mc0 = null;
            try {
                mc0 = openLevel("/sd.bin", vl);
                final byte[] bt = new byte[getLevelSize(vl)];
                mc0.readFully(bt);
                final InputStream r = new ByteArrayInputStream(bt);
                audio[vl] = Manager.createPlayer(r, "audio/midi");
                audio[vl].realize(); // preload

                final VolumeControl g = (VolumeControl) ((Controllable) audio[vl])
                        .getControl("VolumeControl");
                g.setLevel(80);
                r.close();
            } catch (final Exception ee) {
                ee.printStackTrace();
            } finally {
                if (mc0 != null)
                    try {
                        mc0.close();
                        indexTable = null;
                        System.gc();
                    } catch (final IOException ee) {
                    }
            }
            // Stamped even after a failed load.
            soundMsc = System.currentTimeMillis();
        }
    }

    private static void goToScene(final int m, final int loops) {
        if (m < 0)
            return;

        // Recorded before the early return, so they hold the last request even when nothing plays.
        sntLp = loops;
        soundIdx = m;

        if (!soundEnabled || waitSignal)
            return;

        if (audio == null)
            try {
                final DataInputStream dt = openLevel("/sd.bin", 0);
                dt.close();
                // The array is sized from the index count of sd.bin.
                audio = new Player[indexCount];
            } catch (final Exception ee) {
                ee.printStackTrace();
            }

        loadSound(m);
        // soundIdx is already m here, so this stops m itself. 400 is STARTED, and a started Player
        // rejects setLoopCount.
        if (audio[m] == null || audio[m].getState() == 400) {
            stopCurrentSound();
        }

        try {
            // keep some time between two player operations
            if (System.currentTimeMillis() - soundMsc < 100)
                Thread.sleep(100);
            sntLp = loops;
            soundIdx = m;
            audio[m].setLoopCount(loops);
            audio[m].start();
        } catch (final Exception ee) {
            logError("pSd");
        }
    }

    private static void setFlag(final int sn, final boolean free) {
        if (sn < 0)
            return;
        if (audio == null || audio[sn] == null)
            return;
        try {
            audio[sn].stop();
            // Rewound so the next start plays from the beginning.
            audio[sn].setMediaTime(0L);
            if (free) {
                audio[sn].close();
                soundIdx = -1;
                sntLp = -1;
                System.gc();
            }
            soundMsc = System.currentTimeMillis();
        } catch (final Exception ee) {
            logError("sSd");
        }
    }

    private static void stopCurrentSound() {
        setFlag(soundIdx, false);
    }

    public static void resetFlags() {
        // Keys held at reset are reported as released. keys needs at least 32 entries.
        keyup |= keydown;
        keyAgain = 0;
        keyNew = 0;
        keydown = 0;
        flags = 0;
        keyHL = 0;
        TREPEAT = 0;
        for (int i = 0; i < 32; i++)
            keys[i] = 0;
        nxtRpt = 0;
        keyRepeat = 0;
    }
}
