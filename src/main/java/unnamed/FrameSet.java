/*
 * Stores a set of sprite frames and their packed sizes. In cached mode, setFrame keeps only one
 * decoded image, rebuilding it from the shared data buffer with that frame's palette.
 */
package unnamed;

public final class FrameSet {

	public void setFrame(int n) {
		if (!(n != current && n <= images.length)) {
			return;
		}
		if (cached) {
			// Frees the previous image before the next one is decoded.
			images[current] = null;
			current = n;

			if (images[current] == null) {
				GameEngine.writeChunk(data, 0, data.length, palettes[current]);
				images[current] = GameEngine.createImage(data, 0, data.length);
			}

		}
		else if (images[n] != null) {
			current = n;
		}
	}

	public Picture getImage() {
		return images[current];
	}

	public int current;
	public int count;
	public int[] imageIds;

	public int getFrameWidth(int index) {
		// Width sits in bits 16-31 and height in bits 0-15, and flag 4 swaps them: 0x00200010
		// gives a width of 32, or 16 when flagged.
		long p = rects[frameMap[index] & 0xFF];
		if ((flags[index] & 4) != 0) {
			return (int) (p & 0xFFFF);
		}
		else {
			return (int) ((p >>> 16) & 0xFFFF);
		}

	}

	public long[] rects;
	public byte[] frameMap;
	public int[] flags;
	public int getFrameHeight(int index) {
		long p = rects[frameMap[index] & 0xFF];
		if ((flags[index] & 4) != 0) {
			return (int) ((p >>> 16) & 0xFFFF);
		}
		else {
			return (int) (p & 0xFFFF);
		}

	}

	public int frameCount;
	public Picture[] images;
	public byte[] data;
	public byte[][] palettes;
	public byte[] indices;
	public boolean cached;
}
