/*
 * Text stored as raw bytes whose low six encoding bits select the layout: 0 means two bytes per
 * character, high byte first; any other value means one byte per character, where values above 127
 * index the TextDecoder's decodedChars table. Bit 128 marks a writable buffer, which of these
 * constructors only the int-size one sets, and append, appendInt and setChar do nothing without
 * it; format and concat return new strings flagged with 64 only. Mixing encodings widens a result
 * to type 0 unless the source is type 1, and all copying goes through TextDecoder.copyChars.
 */
package unnamed;

public final class MString {

    public byte[] bytes;
    public int offset;
    public int length;
    public int capacity;
    public byte encoding;
    private byte[] digits;
    public MString[] args;

    public MString() {
    }

    /**
     * Keeps each char's low byte in a type 1 string; bit 128 is clear, so appends leave it
     * unchanged.
     */
    public MString(String nativeString) {
        this.offset = 0;
        this.length = nativeString.length();
        this.capacity = this.length;
        this.encoding = 65;
        this.bytes = new byte[this.capacity];

        int i;
        for (i = 0; i < this.bytes.length; ++i) {
            this.bytes[i] = 0;
        }

        for (i = 0; i < this.length; ++i) {
            this.bytes[i] = (byte) nativeString.charAt(i);
        }
    }

    /**
     * Takes its bytes from the text decoder for the given number and measures them through the
     * engine's string helpers; formatWith(int) uses this to turn a number into an argument.
     */
    public MString(int resourceId, byte flags) {
        this.encoding = 65;
        this.offset = 0;
        this.bytes = (byte[]) GameEngine.getTextDecoder().intToAscii(resourceId);
        this.length = GameEngine.shortArrayLength(GameEngine.getShortData(GameEngine.encodeString(new String(this.bytes))));
        this.capacity = this.length;
    }

    /**
     * Writable wide buffer of bufferSize characters at two bytes each, starting empty.
     */
    public MString(int bufferSize) {
        this.encoding = -64;
        this.bytes = new byte[bufferSize << 1];
        this.capacity = bufferSize;
        this.offset = 0;
        this.length = 0;
    }

    private boolean isValid() {
        return (this.encoding & 128) != 0;
    }

    public final MString append(MString other) {
        if (!this.isValid()) {
            return this;
        }

        byte srcType = (byte) (this.encoding & 63);
        byte dstType;
        // Copies only when the encodings match, the other string is type 1, or this one is type 0;
        // otherwise returns unchanged. Writing starts just past the current text, at length times
        // 2 for type 0.
        if ((dstType = (byte) (other.encoding & 63)) == srcType || dstType == 1 || srcType == 0) {
            int offset = this.offset;
            int position;
            if (srcType == 0) {
                position = this.length << 1;
            } else {
                position = this.length;
            }

            GameEngine.getTextDecoder().copyChars(other.bytes, other.offset, this.bytes, offset + position, (short) other.length, dstType, srcType);
            this.length += other.length;
            return this;
        } else {
            return this;
        }
    }

    public final MString append(String s) {
        if (!this.isValid()) {
            return this;
        }

        int insertLength = s.length();
        int startPos = this.length;
        // length is raised first, then each char is stored through setChar, which maps characters
        // above 127.
        this.length += insertLength;

        for (int i = 0; i < insertLength; ++i) {
            this.setChar(startPos + i, s.charAt(i));
        }

        return this;
    }

    public final MString appendInt(int value) {
        if (!this.isValid()) {
            return this;
        }

        // Eleven slots fit the longest int text, -2147483648, including its sign.
        if (this.digits == null) {
            this.digits = new byte[11];
        }

        // Negating as a long keeps Integer.MIN_VALUE positive.
        long remaining = value;
        if (value < 0) {
            remaining = -remaining;
        }

        int firstNonZero = 10;

        int i;
        // Fills all slots right to left with ASCII digits and records the leftmost non-zero one; a
        // value of zero leaves it at 10, giving one 0. For -305, the digits sit in slots 8 to 10,
        // the sign goes in slot 7, and 4 characters are copied.
        for (i = 10; i >= 0; --i) {
            this.digits[i] = (byte) (remaining % 10L | 48L);
            remaining /= 10L;
            if (this.digits[i] != 48) {
                firstNonZero = i;
            }
        }

        if (value < 0) {
            --firstNonZero;
            this.digits[firstNonZero] = 45;
        }

        i = 11 - firstNonZero;
        byte srcType = (byte) (this.encoding & 63);
        int position;
        if (srcType == 0) {
            position = this.length << 1;
        } else {
            position = this.length;
        }

        // Digits are copied as type 1, which every encoding accepts.
        GameEngine.getTextDecoder().copyChars(this.digits, firstNonZero, this.bytes, this.offset + position, (short) i, 1, srcType);
        this.length += i;
        return this;
    }

    public final void setChar(int index, char c) {
        if (!this.isValid()) {
            return;
        }

        byte encoding = (byte) (this.encoding & 63);
        short charValue = (short) c;
        // In byte encodings, characters above 127 become 128 plus their position found in
        // decodedChars; toString reverses this.
        if (charValue > 127 && encoding != 0) {
            TextDecoder store = GameEngine.getTextDecoder();
            charValue = (short) (GameEngine.findIndex(store.decodedChars, charValue, 0, 127, 128, store) + 128);
        }

        int offset = this.offset;
        if (encoding == 0) {
            index <<= 1;
        }

        offset += index;
        // Type 0 writes the high byte first, matching charAt.
        if (encoding == 0) {
            this.bytes[offset++] = (byte) (charValue >> 8);
        }

        this.bytes[offset] = (byte) charValue;
    }

    public final short charAt(int index) {
        if ((this.encoding & 63) == 0) {
            int offset;
            return (short) ((this.bytes[offset = this.offset + (index << 1)] & 255) << 8 | this.bytes[offset + 1] & 255);
        } else {
            return (short) (this.bytes[this.offset + index] & 255);
        }
    }

    // "\0".."\Z" insert the matching formatArgs entry; "\\" keeps one backslash
    public final MString format(MString[] formatArgs) {
        MString result = new MString();
        result.encoding = (byte) (this.encoding & 63);
        result.offset = 0;
        int extraLength = 0;

        // The first pass only measures: a doubled backslash yields one character, and each marker
        // swaps its two characters for its argument's length. A backslash before any other
        // character keeps both characters. An argument of another encoding that is not type 1
        // widens the result to type 0.
        for (int i = 0; i < this.length; ++i) {
            if (this.charAt(i) == '\\') {
                ++i;
                if (i < this.length) {
                    short currentChar;
                    if ((currentChar = this.charAt(i)) == '\\') {
                        --extraLength;
                    } else if (currentChar >= '0' && currentChar <= 'Z') {
                        // Markers 0 to Z select formatArgs[0] to formatArgs[42], so the array must
                        // reach the highest index used.
                        int argIndex = currentChar - 48;
                        if ((formatArgs[argIndex].encoding & 63) != result.encoding && (formatArgs[argIndex].encoding & 63) != 1) {
                            result.encoding = 0;
                        }

                        extraLength += formatArgs[argIndex].length - 2;
                    }
                }
            }
        }

        result.encoding = (byte) (result.encoding | 64);
        result.length = (short) (this.length + extraLength);
        result.capacity = result.length;
        int bytesNeeded;
        if ((result.encoding & 63) == 0) {
            bytesNeeded = result.length << 1;
        } else {
            bytesNeeded = result.length;
        }

        result.bytes = new byte[bytesNeeded];
        int destOffset = 0;
        int increment = 0;
        int charSize;
        if ((this.encoding & 63) == 0) {
            charSize = 2;
        } else {
            charSize = 1;
        }

        // The second pass copies the plain run before each backslash, then the argument or the one
        // kept backslash; increment marks where the next uncopied run starts. With "Hi \0!" and
        // argument "Bob", 6 characters gain 3 - 2 to make 7: "Hi Bob!".
        for (int i = 0; i < this.length; ++i) {
            if (this.charAt(i) == 92) {
                destOffset += GameEngine.getTextDecoder().copyChars(this.bytes, this.offset + increment * charSize, result.bytes, destOffset, (short) (i - increment), this.encoding & 63, result.encoding & 63);

                increment = i++;
                if (i < this.length) {
                    short argChar;
                    if ((argChar = this.charAt(i)) == 92) {
                        // Starting the next run at the second backslash keeps exactly one of the
                        // pair.
                        increment = i;
                    } else if (argChar >= 48 && argChar <= 90) {
                        argChar -= 48;
                        destOffset += GameEngine.getTextDecoder().copyChars(formatArgs[argChar].bytes, formatArgs[argChar].offset, result.bytes, destOffset, (short) formatArgs[argChar].length, formatArgs[argChar].encoding & 63, result.encoding & 63);
                        increment = i + 1;
                    }
                }
            }
        }

        // Copies the tail after the last marker, or the whole text when there is no marker.
        GameEngine.getTextDecoder().copyChars(this.bytes, this.offset + increment * charSize, result.bytes, destOffset, (short) (this.length - increment), this.encoding & 63, result.encoding & 63);
        return result;
    }

    public final MString formatWith(MString arg1) {
        // The one-slot args array is reused across calls and keeps a reference to the last
        // argument.
        if (this.args == null) {
            this.args = new MString[1];
        }

        this.args[0] = arg1;
        return this.format(this.args);
    }

    public final MString formatWith(int number) {
        if (this.args == null) {
            this.args = new MString[1];
        }

        // The number is wrapped as a string argument, and the shared slot is cleared once
        // formatting is done.
        this.args[0] = new MString(number, (byte) 0);
        MString result = this.format(this.args);
        this.args[0] = null;
        return result;
    }

    public final MString concat(MString other) {
        byte targetType = (byte) (this.encoding & 63);
        byte otherType = (byte) (other.encoding & 63);
        MString result = new MString();
        result.length = this.length + other.length;
        result.capacity = result.length;
        result.offset = 0;
        // Widens to type 0 unless the encodings match or the other is type 1; the second copy
        // starts at the byte count the first copy returned.
        if (targetType != otherType && otherType != 1) {
            result.encoding = 0;
        } else {
            result.encoding = targetType;
        }

        int bytesNeeded;
        if (result.encoding == 0) {
            bytesNeeded = result.length << 1;
        } else {
            bytesNeeded = result.length;
        }

        result.bytes = new byte[bytesNeeded];
        int written = GameEngine.getTextDecoder().copyChars(this.bytes, this.offset, result.bytes, 0, (short) this.length, targetType, result.encoding);
        GameEngine.getTextDecoder().copyChars(other.bytes, other.offset, result.bytes, written, (short) other.length, otherType, result.encoding);
        result.encoding = (byte) (result.encoding | 64);
        return result;
    }

    @Override
    public final String toString() {
        int length;
        StringBuffer buffer = new StringBuffer(length = this.length);

        for (int i = 0; i < length; ++i) {
            char outputChar;
            short currentChar;
            // Byte values above 127 are mapped back through decodedChars.
            if ((currentChar = this.charAt(i)) > 127 && (this.encoding & 63) != 0) {
                outputChar = (char) GameEngine.getTextDecoder().decodedChars[currentChar - 128];
            } else {
                outputChar = (char) currentChar;
            }

            buffer.append(outputChar);
        }

        return buffer.toString();
    }
}
