/*
 * Turns byte text into font glyphs. It formats integers as zero-terminated ASCII digits, copies
 * text between one-byte and two-byte big-endian forms, and maps character codes to glyph indices,
 * advance widths and pen movement in the font resource. Codes above 127 go through decodedChars
 * and the font's codeIndex, and loadCharmap fills both from the /charmap resource.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class TextDecoder {
   private byte[] digitBuffer;
   public byte[] charTable;
   public byte[][] charRows;
   public short[] charIndex;
   public byte[] widthTable;
   public byte[] glyphTable;
   public short[][] glyphRows;
   public short[] offsetTable;
   public byte[] mapTable;
   public byte[][] mapRows;
   public short[][] shiftRows;
   public byte modeFlags;
   public byte styleFlags;
   public byte lengthFlags;
   public short[] lengthTable;
   public byte[] extraTable;
   public byte currentIndex;
   public byte pendingIndex;
   /**
    * Holds the character for each byte code 128 to 255, at index code minus 128.
    */
   public short[] decodedChars = new short[128];
   public int decodeFlags;
   public short[] remapTable;
   public int counter;
   public Painter painter;
   public int[] pairBuffer = null;
   public int[] quadBuffer = null;
   public boolean flagA;
   public boolean flagB;
   public SelectionList reader;
   public Resource font = new Resource(6);

   public TextDecoder() {
      this.pairBuffer = new int[2];
      this.quadBuffer = new int[4];
      this.currentIndex = 0;
   }

   /**
    * Returns a fresh array, so the shared digitBuffer can be reused on the next call.
    */
   public final byte[] intToAscii(int value) {
      int start = 10;
      if(this.digitBuffer == null) {
         this.digitBuffer = new byte[11];
      }

      int remaining = value < 0?-value:value;

      short length;
      // Fills all 11 places right to left and keeps start at the leftmost nonzero digit; for 42
      // the buffer ends in ...0042 and start becomes 9, while 0 leaves start at 10 so a single '0'
      // is kept.
      for(int pos = 10; pos >= 0; --pos) {
         this.digitBuffer[pos] = (byte)(remaining % 10 | 48);
         remaining /= 10;
         if(this.digitBuffer[pos] != 48) {
            start = pos;
         }
      }

      if(value < 0) {
         --start;
         this.digitBuffer[start] = 45;
      }

      byte[] digits;
      // The result has one extra byte for the terminating zero, so 42 gives {'4','2',0}.
      System.arraycopy(this.digitBuffer, start, digits = new byte[(length = (short)(11 - start)) + 1], 0, length);
      digits[length] = 0;
      return digits;
   }

   public final int copyChars(byte[] src, int srcOffset, byte[] dst, int dstOffset, short count, int fromMode, int toMode) {
      int size = toMode == 0?count << 1:count;
      // A plain copy is used when the modes match or the source is one-byte and the target is not
      // two-byte; otherwise each byte is widened, e.g. 0x41 becomes 0x00 0x41.
      if(fromMode == toMode || fromMode == 1 && toMode != 0) {
         System.arraycopy(src, srcOffset, dst, dstOffset, size);
      } else {
         // Widen each byte to two bytes, mapping codes above 127 through the charmap.
         for(int index = srcOffset; index < srcOffset + count; ++index) {
            short raw = (short)(src[index] & 255);
            short ch = raw > 127?this.decodedChars[raw - 128]:raw;
            int next = dstOffset + 1;
            dst[dstOffset] = (byte)(ch >> 8);
            dst[next++] = (byte)ch;
            dstOffset = next;
         }
      }

      return size;
   }

   /**
    * Code -1 takes the font's default width; spacing is added either way, so a glyph 5 wide with
    * spacing 1 gives 6.
    */
   public final int getCharWidth(short code) {
      int spacing = this.font.bytes[6] & 255;
      return code == -1?(this.font.bytes[5] & 255) + spacing:(this.font.glyphWidths[code & '\uffff'] & 255) + spacing;
   }

   public final short lookupGlyph(short code, int mode) {
      int length = this.font.charCodes.length;
      // Mode 0 locates the code in charCodes through findIndex; other modes use codeIndex, but
      // return -1 for a code of 128 or above when the mode differs from the selected charTable
      // entry.
      return mode == 0?this.font.glyphs[GameEngine.findIndex(this.font.charCodes, code, 0, length - 1, length, this)]:(code >= 128 && mode != this.charTable[this.currentIndex]?-1:this.font.glyphs[this.font.codeIndex[code] & '\uffff']);
   }

   /**
    * pos holds {x, y}; font byte 8 picks the direction (1 right, 4 left, 2 down, 8 up), and any
    * other value leaves pos unchanged.
    */
   public final void adjustPosition(int[] pos, int delta) {
      byte direction;
      if((direction = this.font.bytes[8]) == 1) {
         pos[0] += delta;
      } else if(direction == 4) {
         pos[0] -= delta;
      } else if(direction == 2) {
         pos[1] += delta;
      } else if(direction == 8) {
         pos[1] -= delta;
      }

   }

   public final void loadCharmap(byte bitLimit) {
      int count = 0;

      short index;
      // Counts the set decodeFlags bits from bit 1 up to bitLimit minus 1; with flags 0b0110 and
      // limit 4 the count is 2.
      for(index = 1; index < bitLimit; ++index) {
         if((this.decodeFlags & 1 << index) != 0) {
            ++count;
         }
      }

      byte[] pair = new byte[2];

      try {
         // Each charmap section holds 128 two-byte entries; skip to the selected one.
         InputStream input = GameEngine.instance.getClass().getResourceAsStream("/charmap");
         // Each section is 256 bytes, so a count of 2 skips 512 bytes.
         GameEngine.skipBytes(input, count << 8);

         for(int entry = 0; entry < 128; ++entry) {
            pair[0] = (byte)input.read();
            pair[1] = (byte)input.read();
            this.decodedChars[entry] = GameEngine.readShortBE(pair, 0);
         }

         input.close();
      } catch (IOException ignored) {
      }

      // Only when the font has a payload and flag 4 of byte 10 is clear are the font positions for
      // codes 128 to 255 rebuilt from the new map.
      if(this.font.payload != null && (this.font.bytes[10] & 4) == 0) {
         count = this.font.charCodes.length;

         for(index = 128; index < 256; ++index) {
            this.font.codeIndex[index] = (short)GameEngine.findIndex(this.font.charCodes, this.decodedChars[index - 128], 0, count - 1, count, this);
         }

         // Records in the font which charTable entry its high-code index was built for.
         this.font.bytes[11] = this.charTable[this.currentIndex];
      }

   }
}
