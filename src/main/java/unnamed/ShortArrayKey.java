package unnamed;

/**
 * A wrapper around a short[] array used as a key. Two keys are equal when
 * their arrays have the same engine-reported length and the same elements up
 * to that length.
 */
public final class ShortArrayKey {

    /** The wrapped codes, filled by the engine on construction. */
    public short[] codes;

    /** Creates a key from the single-element array {0}. */
    public ShortArrayKey() {
        // Passes length 0, so the key compares and hashes as empty.
        GameEngine.copyShorts(new short[] { 0 }, 0, this);
    }

    /**
     * Creates a key from the given array, using the engine-reported length.
     *
     * @param shortToZero input array
     */
    public ShortArrayKey(short[] shortToZero) {
        int length = GameEngine.shortArrayLength(shortToZero);
        GameEngine.copyShorts(shortToZero, length, this);
    }


    /**
     * Compares the lengths of both keys' codes and then each element.
     *
     * @param other the object to compare against
     * @return true if equal
     */
    public final boolean equals(Object other) {
        if (!(other instanceof ShortArrayKey)) {
            return false;
        }
        ShortArrayKey key = (ShortArrayKey)other;
        // Uses the engine-reported length rather than codes.length, so elements past it never
        // affect equality.
        int length = GameEngine.shortArrayLength(this.codes);

        if (GameEngine.shortArrayLength(key.codes) != length) {
            return false;
        }
        short[] otherCodes = key.codes;
        for (int i = 0; i < length; ++i) {
            if (this.codes[i] != otherCodes[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hashes the codes up to the engine-reported length, so equal keys hash alike.
     *
     * @return the hash
     */
    public final int hashCode() {
        // Uses the same length as equals, so equal keys hash alike. Codes {1, 2} with length 2
        // hash to 1955. Overflow wraps silently.
        int length = GameEngine.shortArrayLength(this.codes);
        int hash = length;
        for (int i = 0; i < length; ++i) {
            hash = 31 * hash + this.codes[i];
        }
        return hash;
    }
}
