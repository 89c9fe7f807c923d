package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
   /**
    * Face 0 is FACE_SYSTEM; style and size 0, 8 give a plain small font, and 1, 16 a bold large
    * one.
    */
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static Font largeFont = Font.getFont(0, 1, 16);
   public static Font textFont;
   public static final int screenWidth;
   public static final int lineHeight;
   public boolean paused;
   public boolean dialogOpen2;
   public boolean active;
   public boolean dirty2;
   public EquipStats[] slots = new EquipStats[3];
   public static int cursorX;
   public static int cursorY;
   public static Actor currentItem;
   public static boolean hidden;
   public static int bagCursor;
   public static boolean bagOpen;
   public static Image backgroundImage;
   public static boolean isLayered;
   public static int keyState;
   public static int keyPressed;
   public static int keyReleased;
   public static int keyRepeat2;
   public static int lastPressed;
   public static int repeatTimer;
   public static int keyPending;
   public static int[] keyQueue;
   public static int pressedKeys;
   public static int keyRepeat;

   // Takes the next queued key state from the 32-slot ring buffer, or the live state when it is empty.
   private static int dequeueKeys() {
      // Equal read (keyRepeat) and write (pressedKeys) indices mean the queue is empty, so the
      // live keyPending is sampled instead.
      if (pressedKeys == keyRepeat) {
         return keyPending;
      } else {
         int state = keyQueue[keyRepeat];
         // The read index wraps at 32, so keyQueue needs at least 32 entries.
         keyRepeat = (keyRepeat + 1) % 32;
         return state;
      }
   }

   // Derives newly pressed, released and double-pressed keys from the previous frame's state.
   private static void updateKeys() {
      int state = dequeueKeys();
      // Edge detection example: old state 0b0101 and new state 0b0110 give pressed 0b0010 and
      // released 0b0001.
      keyPressed = ~keyState & state;
      keyReleased = keyState & ~state;
      keyState = state;
      ++repeatTimer;
      if (keyPressed != 0) {
         // The same key set pressed again within 8 frames counts as a double press. Clearing
         // lastPressed makes a third press start a new pair.
         if (lastPressed != 0 && repeatTimer < 8 && lastPressed == keyPressed) {
            keyRepeat2 = keyPressed;
            lastPressed = 0;
         } else {
            repeatTimer = 0;
            keyRepeat2 = 0;
            lastPressed = keyPressed;
         }
      } else if (keyRepeat2 != 0) {
         keyRepeat2 = 0;
      }
   }

   public static boolean isKeyDown(int mask) {
      int masked = keyState & mask;
      return (masked != 0 ? 1 : 0) != 0;
   }

   private static boolean anyKeyPressed() {
      int pressed = keyPressed;
      return (pressed != 0 ? 1 : 0) != 0;
   }

   public static boolean isKeyRepeated(int mask) {
      int masked = keyRepeat2 & mask;
      return (masked != 0 ? 1 : 0) != 0;
   }

   public static boolean isKeyPressed(int mask) {
      int masked = keyPressed & mask;
      return (masked != 0 ? 1 : 0) != 0;
   }

   public static boolean isKeyReleased(int mask) {
      int masked = keyReleased & mask;
      return (masked != 0 ? 1 : 0) != 0;
   }

   /**
    * Runs on the event thread and only updates keyPending, which the game loop samples in
    * updateKeys.
    */
   public final void keyPressed(int keyCode) {
      pressKey(this.mapKeyCode(keyCode));
   }

   public final void keyReleased(int keyCode) {
      releaseKey(this.mapKeyCode(keyCode));
   }

   private static void pressKey(int mask) {
      keyPending |= mask;
   }

   private static void releaseKey(int mask) {
      keyPending &= ~mask;
   }

   // Maps a device key code to the game's key bit; soft keys are matched by their raw codes.
   private int mapKeyCode(int keyCode) {
      // 35 and 42 are the MIDP codes for '#' and '*', and 48 to 57 are digits 0 to 9. Each maps to
      // its own bit.
      switch (keyCode) {
         case 35:
            return 1048576;
         case 42:
            return 524288;
         case 48:
            return 65536;
         case 49:
            return 4096;
         case 50:
            return 256;
         case 51:
            return 8192;
         case 52:
            return 512;
         case 53:
            return 128;
         case 54:
            return 1024;
         case 55:
            return 16384;
         case 56:
            return 2048;
         case 57:
            return 32768;
         default:
            try {
               // MIDP getGameAction throws IllegalArgumentException for codes it doesn't know,
               // hence the catch. UP, LEFT, RIGHT and DOWN map to bits 4, 1, 2 and 8.
               switch (this.getGameAction(keyCode)) {
                  case 1:
                     return 4;
                  case 2:
                     return 1;
                  case 5:
                     return 2;
                  case 6:
                     return 8;
               }
            } catch (Exception ignored) {
            }

            // Math.abs folds negative raw codes. Unmatched keys give 0, so they leave keyPending
            // unchanged.
            switch (Math.abs(keyCode)) {
               case 5:
               case 20:
                  return 16;
               case 6:
               case 22:
                  return 32;
               case 7:
               case 21:
                  return 64;
               default:
                  return 0;
            }
      }
   }

   // Draws a region of the image with the given transform (0-7) through Nokia's DirectGraphics.
   public static void drawSprite(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      // Transforms 4 to 7 swap width and height on screen, so the clip below uses the swapped
      // size.
      boolean swapped = (transform & 4) != 0;
      int offset = computeAnchor(anchor, transform, width, height);
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // Unpacks the signed 16-bit halves packed by computeAnchor.
      x -= (short)(offset >> 16 & '\uffff');
      y -= (short)(offset & '\uffff');
      if (swapped) {
         int tmp = width;
         width = height;
         height = tmp;
      }

      // The clip limits drawing to one region. The whole image is drawn offset so that region
      // lands at x,y.
      g.setClip(x, y, width, height);
      switch (transform) {
         case 0:
            directGraphics.drawImage(image, x - srcX, y - srcY, 0, 0);
            break;
         case 1:
            // Flipped transforms measure the source offset from the far edge, because the flip
            // moves the region there.
            directGraphics.drawImage(image, x - srcX, y - (image.getHeight() - srcY - height), 0, 16384);
            break;
         case 2:
            directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 0, 8192);
            break;
         case 3:
            directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - (image.getHeight() - srcY - height), 0, 180);
            break;
         case 4:
            directGraphics.drawImage(image, x - srcY, y - srcX, 0, 8462);
            break;
         case 5:
            directGraphics.drawImage(image, x - (image.getHeight() - srcY - width), y - srcX, 0, 270);
            break;
         case 6:
            directGraphics.drawImage(image, x - srcY, y - (image.getWidth() - srcX - height), 0, 90);
            break;
         case 7:
            directGraphics.drawImage(image, x - (image.getHeight() - srcY - width), y - (image.getWidth() - srcX - height), 0, 8282);
            break;
         default:
            throw new IllegalArgumentException();
      }

      // Restores the saved clip size at origin 0,0.
      g.setClip(0, 0, clipWidth, clipHeight);
   }

   public static void drawFrame(Graphics g, int frame, Image image, int x, int y, int transform, int anchor, int frameWidth, int frameHeight) {
      if (frame != -1) {
         // Frames are laid out row-major. For example, a 54 px wide image with 18 px frames has 3
         // columns, so frame 4 is read from (18, 18). Frame -1 draws nothing.
         int columns = image.getWidth() / frameWidth;
         drawSprite(g, image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, transform, x, y, anchor);
      }
   }

   private static void clearScreen(Graphics g, int color) {
      g.setColor(color);
      // Fills a fixed 176x208 area.
      g.fillRect(0, 0, 176, 208);
   }

   // Returns the anchor offset packed as (dx << 16 | dy).
   private static int computeAnchor(int anchor, int transform, int width, int height) {
      int offsetX = 0;
      int offsetY = 0;
      // Anchors apply to the on-screen size, so rotated transforms swap the sizes first.
      if ((transform & 4) != 0) {
         int tmp = width;
         width = height;
         height = tmp;
      }

      // BASELINE (64) is rejected for images.
      if ((anchor & 64) != 0) {
         throw new IllegalArgumentException();
      } else {
         if ((anchor & 1) != 0) {
            offsetX = width >> 1;
         } else if ((anchor & 8) != 0) {
            offsetX = width;
         }

         if ((anchor & 2) != 0) {
            offsetY = height >> 1;
         } else if ((anchor & 32) != 0) {
            offsetY = height;
         }

         // Example: a 20x10 region with HCENTER|VCENTER (3) gives 10 << 16 | 5.
         return offsetX << 16 | offsetY;
      }
   }

   private static String[] wrapText(String source, Font font, int maxWidth, char delimiter) {
      Vector lines = new Vector();

      try {
         // The appended delimiter makes the loop emit the last line.
         String text = source + delimiter;
         int breakPos = 0;
         int lineStart = 0;
         int pos = 0;

         while (pos < text.length()) {
            char ch;
            boolean isDelimiter = (ch = text.charAt(pos)) == delimiter;
            if ((ch == 32 || ch == 44) && isNarrowChar(ch) || isDelimiter || !isNarrowChar(ch)) {
               breakPos = pos;
            }

            boolean tooWide = font.stringWidth(text.substring(lineStart, pos + 1)) > maxWidth;
            // On overflow the line ends just before the overflowing character, which starts the
            // next line. At a delimiter the delimiter itself is dropped. A character wider than
            // maxWidth on its own is preceded by an empty line.
            if (tooWide || isDelimiter) {
               if (tooWide) {
                  breakPos = pos;
               }

               lines.addElement(text.substring(lineStart, breakPos));
               if (isDelimiter) {
                  lineStart = breakPos + 1;
               } else {
                  lineStart = breakPos;
               }
            }

            ++pos;
         }
      } catch (Exception e) {
         logError("subS");
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   private static boolean isNarrowChar(char ch) {
      // The comparison is on a signed short, so characters from 0x8000 up are negative and also
      // count as narrow.
      return (short)ch < 255;
   }

   // Reads a UTF-16 text resource (skipping its 2-byte BOM) and splits it into lines.
   private static String[] loadLines(String path) {
      StringBuffer buffer = new StringBuffer();
      Vector lines = new Vector();

      try {
         // String.class resolves relative names against its own package, so path should start with
         // '/'.
         DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
         stream.skip(2L);

         char ch;
         // readChar is big-endian, so the text must be UTF-16BE. A char never equals -1, so the
         // loop ends through the EOFException caught below.
         while ((ch = stream.readChar()) != -1) {
            if (ch == '\n') {
               // Drops the character before '\n', expecting "\r\n" line endings.
               buffer.deleteCharAt(buffer.length() - 1);
               lines.addElement(buffer.toString());
               buffer.delete(0, buffer.length());
            } else {
               buffer.append(ch);
            }
         }

         stream.close();
      } catch (EOFException e) {
      } catch (IOException e) {
         logError(path);
      }

      // Keeps a last line that has no trailing newline.
      if (buffer.length() > 0) {
         lines.addElement(buffer.toString());
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   private static void drawLeftIcon(Graphics g, int x, int y) {
      // Uses 18x18 frames anchored TOP|LEFT. y is the icon's bottom edge and x its left edge.
      drawFrame(g, 1, getImage(54), x, y - 18, 0, 20, 18, 18);
   }

   private static void drawRightIcon(Graphics g, int x, int y) {
      // Shifted by 18 so that x is the icon's right edge.
      drawFrame(g, 2, getImage(54), x - 18, y - 18, 0, 20, 18, 18);
   }

   private static void drawTopIcon(Graphics g, int x, int y) {
      drawFrame(g, 3, getImage(54), x, y - 18, 0, 20, 18, 18);
   }

   private static void drawBottomIcon(Graphics g, int x, int y) {
      drawFrame(g, 4, getImage(54), x - 18, y - 18, 0, 20, 18, 18);
   }

   private static void drawSoundOff(Graphics g) {
      // 88,104 is the centre of the 176x208 screen, and anchor 3 centres the frame there.
      drawFrame(g, 5, getImage(54), 88, 104, 0, 3, 18, 18);
      drawOutlinedString(g, "<关闭声音更流畅>", (176 - textFont.stringWidth("<关闭声音更流畅>")) / 2, 124, 0, 16766216);
   }

   // Sorts actors for drawing: by depth, or by overlapping screen boxes when layered.
   private void sortScene(Actor[] items, int count) {
      if (count > 1) {
         Actor[] left = new Actor[count >> 1];
         Actor[] right = new Actor[count - (count >> 1)];

         for (int i = 0; i < count >> 1; ++i) {
            left[i] = items[i];
         }

         for (int i = count >> 1; i < count; ++i) {
            right[i - (count >> 1)] = items[i];
         }

         this.sortScene(left, count >> 1);
         this.sortScene(right, count - (count >> 1));
         // Layered mode reorders items in place through pairwise swaps, making O(n²) comparisons.
         if (isLayered) {
            for (int i = 0; i < count; ++i) {
               for (int j = i + 1; j < count; ++j) {
                  // The calcDamage result is unpacked as left in the high 16 bits and top in the
                  // low 16 bits, the same packing as computeAnchor.
                  int packedA = calcDamage(items[i].x, items[i].z * items[i].priority);
                  short topA = (short)(packedA & '\uffff');
                  short leftA = (short)(packedA >> 16 & '\uffff');
                  int rightA = leftA + items[i].hitBox[2];
                  int bottomA = topA + items[i].hitBox[3];
                  int packedB = calcDamage(items[j].x, items[j].z * items[j].priority);
                  short topB = (short)(packedB & '\uffff');
                  short leftB = (short)(packedB >> 16 & '\uffff');
                  int rightB = leftB + items[j].hitBox[2];
                  int bottomB = topB + items[j].hitBox[3];
                  // Swaps when i's box lies wholly below or wholly right of j's box while reaching
                  // past j's top and left edges, so j comes first.
                  if (bottomA > topB && rightA > leftB && (topA >= bottomB || leftA >= rightB)) {
                     Actor tmp = items[j];
                     items[j] = items[i];
                     items[i] = tmp;
                  }
               }
            }

         } else {
            this.mergeSorted(items, left, right, count >> 1, count - (count >> 1));
         }
      }
   }

   private void mergeSorted(Actor[] target, Actor[] left, Actor[] right, int leftCount, int rightCount) {
      int leftIndex = 0;
      int rightIndex = 0;

      for (int i = 0; i < leftCount + rightCount; ++i) {
         // Ties take the left element, which keeps the merge stable.
         if (leftIndex < leftCount && rightIndex < rightCount && isBefore(left[leftIndex], right[rightIndex])) {
            target[i] = left[leftIndex];
            ++leftIndex;
         } else if (leftIndex < leftCount && rightIndex < rightCount && !isBefore(left[leftIndex], right[rightIndex])) {
            target[i] = right[rightIndex];
            ++rightIndex;
         } else if (leftIndex >= leftCount) {
            target[i] = right[rightIndex];
            ++rightIndex;
         } else if (rightIndex >= rightCount) {
            target[i] = left[leftIndex];
            ++leftIndex;
         }
      }

   }

   private static boolean isBefore(Actor first, Actor second) {
      // The sort key is y * priority, in ascending order.
      return first.y * first.priority <= second.y * second.priority;
   }
}
