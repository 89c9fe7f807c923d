package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable
{

    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final int VIEW_WIDTH;
    public static final int VIEW_HEIGHT;

    public Main gameMain;
    public boolean active;
    public boolean battleOver;

    public static int listCapacity;

    public EquipStats slots[] = new EquipStats[3];

    public static int actionIndex2;
    public int animFrame4;
    public static int cameraY;

    public static boolean confirmed;
    public static short tileLayers[][][];
    public static short scriptHeaders[];
    public static boolean isLoadingGame;
    public static boolean fullScreen;
    public static int gridX;
    public static int gridY;
    public static boolean cursorVisible;
    public byte facing;

    public static int encounterStep;
    public int animFrame3;

    public static Item goodsList[];

    public static Dialog dialogs[];

    public static Enemy npcTable[];
    public static NpcSkill monsterTable[];
    public static Player actors[];

    public static byte armorTier;

    public static boolean hasBounds;

    public static short priceTable[];

    public static int goldTotal;
    public static int expTotal;
    public static int hpTotal;
    public static int mpTotal;
    public static int apTotal;
    public static Actor activeShop;
    public static boolean endFlag;
    public static int tileShiftX;
    public static int tileShiftY;
    public static short mapCells[][][];
    public static Image tileImages[];
    public static byte tileFlags[];
    public static boolean isLayered;
    public static int layerCount2;
    public static short layerRows[];
    public static short layerCols[];
    public static byte mapCollision[];
    public static byte mapTrigger[];
    public static byte layerFlags[];
    public static int bufferWidth;
    public static int bufferHeight;
    public static int eventCountC;
    public static int eventCountD;
    public static int cellWidth2;
    public static int cellHeight2;
    public static int screenWidth;
    public static int lineHeight;
    public static int bufferTileRows;
    public static int bufferTileCols;
    public static int eventCountK;
    public static int eventCountL;
    public static int eventCountM;
    public static int eventCountN;
    public static int eventCountO;
    public static Graphics bufferGraphics;
    public static Image backBuffer;

    private static void loadGoods() {
        DataInputStream inputStream = openResource("/goods.bin");
        try {
            // A length-prefixed header is skipped. Its bytes are not used.
            int headerBytes = inputStream.readUnsignedByte();
            for(int i = 0; i < headerBytes; i++){
                inputStream.readByte();
            }
            int count = inputStream.readUnsignedShort();
            goodsList = new Item[count];
            for(int i = 0; i < count; i++){
                Item item = new Item();
                item.id = (short)i;
                item.name = inputStream.readUTF();
                item.description = inputStream.readUTF();
                item.price = inputStream.readShort();
                item.category = inputStream.readByte();
                item.subCategory = inputStream.readByte();
                item.effectType = inputStream.readByte();
                item.level = inputStream.readByte();
                item.power = inputStream.readShort();
                item.duration = inputStream.readShort();
                item.stackLimit = inputStream.readByte();
                goodsList[i] = item;
            }
         }catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    private static void loadTasks() {
        DataInputStream stream = openResource("/task.bin");
        try {
            int headerSize = stream.readUnsignedByte();
            for (int i = 0; i < headerSize; i++) {
                stream.readByte();
            }

            int taskCount = stream.readUnsignedShort();
            dialogs = new Dialog[taskCount];

            for (int i = 0; i < taskCount; i++) {
                Dialog dialog = new Dialog();
                // These fields are read only to advance to the next record. The Dialog keeps its
                // defaults.
                stream.readUTF();
                stream.readUTF();
                stream.readUTF();
                stream.readByte();
                dialogs[i] = dialog;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void loadSkills() {
        DataInputStream stream = openResource("/Skill.bin");
        try {
            int headerCount = stream.readUnsignedByte();
            for (int i = 0; i < headerCount; i++) {
                stream.readByte();
            }

            int skillCount = stream.readUnsignedShort();
            npcTable = new Enemy[skillCount];

            for (int i = 0; i < skillCount; i++) {
                Enemy enemy = new Enemy();
                // The reads must stay in this order and size to keep the next record aligned. The
                // Enemy keeps its defaults.
                stream.readUTF();
                stream.readUTF();
                stream.readByte();
                stream.readShort();
                stream.readByte();
                stream.readByte();
                stream.readByte();
                stream.readShort();
                stream.readByte();
                stream.readByte();
                stream.readShort();
                stream.readShort();
                npcTable[i] = enemy;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void loadNpcSkills() {
        DataInputStream stream = openResource("/NpcSkill.bin");
        try {
            int headerCount = stream.readUnsignedByte();
            for (int i = 0; i < headerCount; i++) {
                stream.readByte();
            }

            int skillCount = stream.readUnsignedShort();
            monsterTable = new NpcSkill[skillCount];

            for (int i = 0; i < skillCount; i++) {
                NpcSkill npc = new NpcSkill();
                stream.readUTF();
                stream.readShort();
                stream.readByte();
                stream.readByte();
                // The length of values sets how many bytes each record holds here, so it must
                // match the file.
                for (int j = 0; j < npc.values.length; j++) {
                    npc.values[j] = stream.readByte();
                }
                stream.readByte();
                stream.readByte();
                monsterTable[i] = npc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * This is a linear search on the rank field and returns the first match, or null. getGeneral
     * instead uses its argument as an array index.
     */
    public static Player getActor(int rank) {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].rank == rank)
                return actors[i];
        }
        return null;
    }

    private static void loadGenerals() {
        DataInputStream stream = openResource("/General.bin");
        try {
            int headerCount = stream.readUnsignedByte();
            for (int i = 0; i < headerCount; i++) {
                stream.readByte();
            }

            int generalCount = stream.readUnsignedShort();
            actors = new Player[generalCount];

            for (int i = 0; i < generalCount; i++) {
                Player player = new Player();
                player.id = i;
                player.name = stream.readUTF();
                player.title = stream.readUTF();
                player.className = stream.readUTF();
                player.description = stream.readUTF();
                player.effectName = stream.readUTF();
                player.iconName = stream.readUTF();
                player.soundName = stream.readUTF();
                player.portraitName = stream.readUTF();
                player.skillName = stream.readUTF();
                player.skillIcon = stream.readUTF();
                player.spriteName = stream.readUTF();
                player.weight = stream.readShort();
                player.element = stream.readByte();
                player.rank = stream.readByte();
                initGeneralStats(player);
                // The first general always joins the current armorTier group with mode 10.
                if (i == 0) {
                    player.status = armorTier;
                    player.mode = 10;
                }
                actors[i] = player;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * Each stat is decoded from one of the name strings. hp and mp start equal to their maxima. A
     * PathException here ends loadGenerals' loop, leaving later entries null.
     */
    public static void initGeneralStats(Player player) throws PathException {
        Decoder decoder = new Decoder(player);
        player.attack = (int)decoder.decode(player.effectName);
        player.maxHp = (int)decoder.decode(player.title);
        player.hp = player.maxHp;
        player.maxMp = (int)decoder.decode(player.className);
        player.mp = player.maxMp;
        player.expToNext = (int)decoder.decode(player.description);
        player.luck = (int)decoder.decode(player.portraitName);
        player.critRate = (int)decoder.decode(player.skillName);
        player.dodge = (int)decoder.decode(player.skillIcon);
        player.magic = (int)decoder.decode(player.spriteName);
        player.defense = (int)decoder.decode(player.iconName);
        player.speed = (int)decoder.decode(player.soundName);
    }



    public static Player getGeneral(int rank) {
        // -1 is treated as "none". A value past the end also returns null.
        if (rank != -1 && rank < actors.length) {
            return actors[rank];
        } else {
            return null;
        }
    }

    /**
     * When no general matches, this returns null rather than an empty array. skipFirst leaves out
     * index 0.
     */
    private static Player[] collectFactionGenerals(boolean skipFirst) {
        Vector vector = new Vector();
        int startIndex = skipFirst ? 1 : 0;
        for (int i = startIndex; i < actors.length; i++) {
            if (actors[i].status == armorTier) {
                vector.addElement(actors[i]);
            }
        }
        int count = vector.size();
        if (count <= 0) {
            return null;
        }
        Player result[] = new Player[count];
        for (int i = 0; i < count; i++) {
            result[i] = (Player) vector.elementAt(i);
        }
        return result;
    }


    private void assignSkill(byte skillId, int[] targetSlot) {
        // Clearing first keeps a skill in at most one position, and unassignSkill stops at the
        // first match on that basis.
        unassignSkill(skillId);
        slots[targetSlot[0]].equipIds[targetSlot[1]] = skillId;
        // Example: slot 2, position 3 gives mode 24. Mode 0 means unassigned. skillId also serves
        // as the index into actors.
        getGeneral(skillId).mode = (byte) (targetSlot[0] * 10 + targetSlot[1] + 1);
        slots[targetSlot[0]].updateMax();
    }

    private void unassignSkill(byte skillId) {
        for (int i = 0; i < slots.length; i++) {
            for (int j = 0; j < slots[i].equipIds.length; j++) {
                if (slots[i].equipIds[j] == skillId) {
                    getGeneral(slots[i].equipIds[j]).mode = 0;
                    slots[i].equipIds[j] = -1;
                    slots[i].updateMax();
                    return;
                }
            }
        }
    }

    private static void resetScroll() {
        goldTotal = 0;
        expTotal = 0;
        activeShop = null;
    }

    public static void setFocus(Actor actor, boolean flag) {
        activeShop = actor;
        endFlag = flag;
        setSoundEnabled(flag);
    }

    // Moves the view toward the focus point, clamped to the map or to the active bounds.
    private static void setSoundEnabled(boolean finish) {
        int bottomMargin = 0;
        if (cameraY == 0)
            bottomMargin = 16;
        else if (cameraY == 1)
            bottomMargin = 16;
        // A focused actor is followed every call. Without one, the last hpTotal and mpTotal stay
        // as the focus point.
        if (activeShop != null) {
            hpTotal = activeShop.X;
            mpTotal = activeShop.Y;
        }
        // 88 and 104 are half of the 176 x 208 view, so the focus point sits at the view centre.
        // Example: focus X 300 gives left edge 212 before clamping.
        int targetX = hpTotal - 88;
        short minX = hasBounds ? priceTable[0] : 0;
        // Without bounds the view can scroll up to the map width minus the view width. A value at
        // or past the limit is held one pixel below it.
        int maxX = hasBounds ? priceTable[2] : screenWidth - 176;
        if (targetX < minX)
            targetX = minX;
        else if (targetX >= maxX)
            targetX = maxX - 1;
        int targetY = mpTotal - 104;
        int minY = hasBounds ? priceTable[1] : 0;
        int maxY = hasBounds ? priceTable[3] : lineHeight - 208;
        if (targetY < minY)
            targetY = minY;
        else if (targetY >= maxY)
            targetY = maxY - 1;
        // apTotal counts down one step per call, adding 4 to expTotal on odd counts and
        // subtracting 4 on even ones, so the view jolts up and down. In the finish branch expTotal
        // is overwritten, so the offset is lost there.
        if (apTotal > 0) {
            expTotal += apTotal % 2 != 1 ? -4 : 4;
            apTotal--;
        }
        // Snapping also rewrites the focus point from the clamped target, so later calls start
        // from a point inside the limits.
        if (finish) {
            goldTotal = targetX;
            expTotal = targetY;
            hpTotal = targetX + 88;
            mpTotal = targetY + 104;
        } else {
            int deltaX = targetX - goldTotal;
            int deltaY = targetY - expTotal;
            int absDeltaX = Math.abs(deltaX);
            int absDeltaY = Math.abs(deltaY);
            if (absDeltaX > absDeltaY) {
                if (absDeltaX > 10) {
                    // The slope is kept in 8.8 fixed point so integer maths can scale the minor
                    // axis. Example: deltaX 40, deltaY 20 gives ratio (20 << 8) / 40 = 128, then
                    // deltaX becomes 16 and deltaY 128 * 16 >> 8 = 8, so the step keeps the 2:1
                    // direction.
                    int ratio = (deltaY << 8) / deltaX;
                    deltaX = deltaX <= 0 ? -16 : 16;
                    deltaY = ratio * deltaX >> 8;
                }
            } else if (absDeltaX < absDeltaY && absDeltaY > 10) {
                int ratio = (deltaX << 8) / deltaY;
                deltaY = deltaY <= 0 ? -16 : bottomMargin;
                deltaX = ratio * deltaY >> 8;
            }
            deltaX /= 2;
            goldTotal += deltaX;
            deltaY /= 2;
            expTotal += deltaY;
        }
        // Only X is compared, and only to within a 4-pixel group. Example: target 101 and current
        // 98 both shift to 24, so endFlag is true. With finish set, this is always true.
        endFlag = targetX >> 2 == goldTotal >> 2;
    }

    private static void clearMapData() {
        tileFlags = null;
        layerRows = null;
        layerCols = null;
        mapCollision = null;
        mapTrigger = null;
        mapCells = null;
    }

    private static void loadMap(int mapNumber, int key) {
        DataInputStream stream = null;
        try {
            // Example: map 3 with key k opens entry k of "/p3.bin".
            stream = openEntryStream((new StringBuffer()).append("/p").append(mapNumber).append(".bin").toString(), key);
            int currentLayer = 0;
            layerCount2 = stream.readUnsignedByte();
            layerFlags = new byte[layerCount2];
            layerRows = new short[layerCount2];
            layerCols = new short[layerCount2];
            mapCollision = new byte[layerCount2];
            mapTrigger = new byte[layerCount2];
            mapCells = new short[layerCount2][][];
            while (currentLayer < layerCount2) {
                layerFlags[currentLayer] = stream.readByte();
                // Columns come before rows in the file, and the cell array is sized rows by
                // columns.
                layerCols[currentLayer] = stream.readShort();
                layerRows[currentLayer] = stream.readShort();
                mapCollision[currentLayer] = stream.readByte();
                mapTrigger[currentLayer] = stream.readByte();
                mapCells[currentLayer] = new short[layerRows[currentLayer]][layerCols[currentLayer]];
                // The last layer stores one byte per cell, the others one short
                if (currentLayer + 1 == layerCount2) {
                    for (int row = 0; row < layerRows[currentLayer]; row++) {
                        for (int col = 0; col < layerCols[currentLayer]; col++) {
                            // readByte is signed, so byte values above 127 are stored as negative
                            // shorts.
                            mapCells[currentLayer][row][col] = (short) stream.readByte();
                        }
                    }
                } else {
                    for (int row = 0; row < layerRows[currentLayer]; row++) {
                        for (int col = 0; col < layerCols[currentLayer]; col++) {
                            mapCells[currentLayer][row][col] = stream.readShort();
                        }
                    }
                }
                currentLayer++;
            }
        } catch (Exception e) {
            // On failure, the layer arrays stay partly filled, and later layers keep null cells.
            logError("plfd");
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException e) {
                }
        }
        return;
    }

    private static void loadTileImages(boolean usePacked) {
        // Images load once per map. releaseMapData clears tileImages so the next map can reload
        // them, but clearMapData does not.
        if (tileImages != null)
            return;
        tileImages = new Image[ImageTable.frameTable[listCapacity].length];
        tileFlags = new byte[tileImages.length];
        for (int i = 0; i < tileImages.length; i++) {
            try {
                int imageId = ImageTable.frameTable[listCapacity][i];
                // Only adjacent duplicate ids share one Image. The same id further apart is loaded
                // again.
                if (i > 0 && ImageTable.frameTable[listCapacity][i - 1] == imageId) {
                    tileImages[i] = tileImages[i - 1];
                } else if (usePacked) {
                    DataInputStream stream = null;
                    try {
                        stream = openEntryStream("/bi.bin", imageId);
                        int size = stream.readUnsignedShort();
                        byte[] data = new byte[size];
                        stream.read(data);
                        tileImages[i] = Image.createImage(data, 0, size);
                    } catch (Exception e) {
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                } else {
                    tileImages[i] = Image.createImage((new StringBuffer()).append("/").append(ImageTable.effectImageNames[imageId]).toString());
                }
            } catch (IOException e) {
                logError((new StringBuffer()).append("!!! /").append(ImageTable.effectImageNames[ImageTable.frameTable[listCapacity][i]]).toString());
            }
            // This is the number of tiles per row in the image. Example: a 128-pixel-wide image
            // with 16-pixel cells gives 8. It is the divisor used to find a tile's source
            // position.
            tileFlags[i] = (byte) (tileImages[i].getWidth() / mapCollision[i]);
        }
    }

    private static void initBuffers() {
        backBuffer = Image.createImage(176, 208);
        bufferGraphics = backBuffer.getGraphics();
        // This needs loadMap to have run first. The map must have at least four layers, because
        // layer 3 is read below.
        isLayered = layerFlags[layerCount2 - 1] == 1;
        eventCountC = layerRows[0];
        eventCountD = layerCols[0];
        // mapCollision holds each layer's cell width and mapTrigger its cell height, as read by
        // loadMap.
        cellWidth2 = mapCollision[0];
        cellHeight2 = mapTrigger[0];
        screenWidth = eventCountD * cellWidth2;
        lineHeight = eventCountC * cellHeight2;
        eventCountK = layerRows[3];
        eventCountL = layerCols[3];
        eventCountM = mapCollision[3];
        eventCountN = mapTrigger[3];
        eventCountO = eventCountK * eventCountM;
        // The buffer is one cell wider than the view after rounding. Example: 16-pixel cells give
        // (176 + 0) / 16 * 16 + 16 = 192. 24-pixel cells give (176 + 8) / 24 * 24 + 24 = 192.
        bufferWidth = (176 + 176 % cellWidth2) / cellWidth2 * cellWidth2 + cellWidth2;
        bufferHeight = (208 + 208 % cellHeight2) / cellHeight2 * cellHeight2 + cellHeight2;
        bufferTileRows = bufferHeight / cellHeight2;
        bufferTileCols = bufferWidth / cellWidth2;
        loadTileImages(false);
        // The shifts must match the cell size, as 1 << 4 = 16 pixels. A layered map uses 8-pixel
        // rows.
        if (isLayered) {
            tileShiftX = 4;
            tileShiftY = 3;
        } else {
            tileShiftX = 4;
            tileShiftY = 4;
        }
    }

    private static void releaseMapData() {
        mapCells = null;
        tileImages = null;
        layerCols = null;
        layerRows = null;
        mapCollision = null;
        mapTrigger = null;
        // The released map arrays and images become unreachable before this collection request.
        System.gc();
    }

    private void paintMap() {
        if (tileImages == null)
            return;
        // The clip size is saved because drawSprite may change the clip. It is restored at origin
        // 0,0.
        int savedClipW = bufferGraphics.getClipWidth();
        int savedClipH = bufferGraphics.getClipHeight();
        int leftX = goldTotal;
        int topY = expTotal;
        // The visible range is inclusive and clamped to the map. Example: shift 4 and leftX 100
        // give columns 6 to (276 >> 4) = 17.
        int startCol = leftX >> tileShiftX;
        int endCol = leftX + 176 >> tileShiftX;
        int startRow = topY / cellHeight2;
        int endRow = topY + 208 >> tileShiftY;
        if (startRow < 0)
            startRow = 0;
        if (endRow >= eventCountC)
            endRow = eventCountC - 1;
        if (startCol < 0)
            startCol = 0;
        if (endCol >= eventCountD)
            endCol = eventCountD - 1;
        // This fill shows through cells whose index is 0, because no tile is drawn for them.
        bufferGraphics.setColor(0x4759A1);
        bufferGraphics.fillRect(0, 0, 176, 208);
        drawTileLayers(bufferGraphics, startCol, startRow, endCol, endRow, false, leftX, topY);
        bufferGraphics.setClip(0, 0, savedClipW, savedClipH);
    }

    // Each cell holds a 1-based tile index in its low 12 bits and a transform in its high 4 bits.
    private static void drawTileLayers(Graphics g, int startCol, int startRow, int endCol, int endRow, boolean useTileOffsets, int leftX, int topY) {
        if (useTileOffsets) {
            for (int row = startRow; row <= endRow; row++) {
                for (int col = startCol; col <= endCol; col++) {
                    int cell = mapCells[0][row][col];
                    // Example: cell 0x2005 gives tile index 5, so srcIndex is 4 and the transform
                    // is 2. Index 0 gives -1 and is skipped.
                    int srcIndex = (cell & 0xfff) - 1;
                    int flags = (cell & 0xf000) >> 12;
                    // In this path positions wrap by the buffer's tile count, so a cell always
                    // lands in the same buffer slot. The other path draws in screen coordinates
                    // offset by the view.
                    int dstX = col % bufferTileCols << tileShiftX;
                    int dstY = row % bufferTileRows << tileShiftY;
                    // Example: 8 tiles per row and srcIndex 10 give tile column 2, row 1, so the
                    // source is at 32,16 with 16-pixel cells.
                    int srcX = srcIndex % tileFlags[0] << tileShiftX;
                    int srcY = srcIndex / tileFlags[0] << tileShiftY;
                    if (srcIndex >= 0) {
                        drawSprite(g, tileImages[0], srcX, srcY, cellWidth2, cellHeight2, flags, dstX, dstY, 0);
                    }
                    cell = mapCells[1][row][col];
                    srcIndex = (cell & 0xfff) - 1;
                    flags = (cell & 0xf000) >> 12;
                    dstX = col % bufferTileCols << tileShiftX;
                    dstY = row % bufferTileRows << tileShiftY;
                    srcX = srcIndex % tileFlags[1] << tileShiftX;
                    srcY = srcIndex / tileFlags[1] << tileShiftY;
                    if (srcIndex >= 0) {
                        drawSprite(g, tileImages[1], srcX, srcY, cellWidth2, cellHeight2, flags, dstX, dstY, 0);
                    }
                }
            }
        } else {
            for (int row = startRow; row <= endRow; row++) {
                for (int col = startCol; col <= endCol; col++) {
                    int cell = mapCells[0][row][col];
                    int srcIndex = (cell & 0xfff) - 1;
                    int flags = (cell & 0xf000) >> 12;
                    int dstX = col * cellWidth2 - leftX;
                    int dstY = row * cellHeight2 - topY;
                    int srcX = srcIndex % tileFlags[0] << tileShiftX;
                    int srcY = srcIndex / tileFlags[0] << tileShiftY;
                    if (srcIndex >= 0) {
                        drawSprite(g, tileImages[0], srcX, srcY, cellWidth2, cellHeight2, flags, dstX, dstY, 0);
                    }
                    cell = mapCells[1][row][col];
                    srcIndex = (cell & 0xfff) - 1;
                    flags = (cell & 0xf000) >> 12;
                    dstX = (col << tileShiftX) - leftX;
                    dstY = (row << tileShiftY) - topY;
                    srcX = srcIndex % tileFlags[1] << tileShiftX;
                    srcY = srcIndex / tileFlags[1] << tileShiftY;
                    if (srcIndex >= 0) {
                        drawSprite(g, tileImages[1], srcX, srcY, cellWidth2, cellHeight2, flags, dstX, dstY, 0);
                    }
                }
            }
        }
    }

}
