package unnamed;

/**
 * A cell-to-frame mapping. Each cell references a {@link FrameSet} frame plus
 * an (x, y) offset. Cells are grouped ([cellSizes] holds cumulative
 * end-indices), and [cellBases] optionally holds the last cell of each group.
 *
 * `cellIds` is a flat short[] of stride 3: `(frameId, dx, dy)` per cell.
 */
public final class TileMap {

    /** The flat cell list: stride-3 triples (frameId, dx, dy). */
    public short[] cellIds;

    /**
     * Optional per-group last-cell index (unsigned bytes). Null when the
     * group count equals the cell count, in which case group N is cell N.
     */
    public byte[] cellBases;

    /** Cumulative end positions, one per group. */
    public short[] cellSizes;

    /**
     * Bit-packed: bits 0-1 are the wrap mode (0=Clamp, 1=Loop, 2=PingPong);
     * the constructor's last argument is stored from bit 8.
     */
    private int flags;

    /** Total length used for wrapping in [resolveIndex]. */
    public int count;

    /**
     * Constructs a TileMap. `cellBases` is allocated only when
     * `animCount != cellCount`.
     *
     * @param animCount number of groups (= size of [cellSizes])
     * @param cellCount total cell count (= `cellIds.length / 3`)
     * @param modeLow   wrap-mode value for the packed flags
     * @param frameCount value packed from bit 8 of the flags
     */
    public TileMap(int animCount, int cellCount, int modeLow, int frameCount) {
        // Each cell takes three slots: frameId, dx and dy.
        this.cellIds = new short[cellCount * 3];
        if (animCount != cellCount) {
            // Bases are read as unsigned bytes, so a group's last cell can only be 0-255.
            this.cellBases = new byte[animCount];
        }
        this.cellSizes = new short[animCount];
        // modeLow is not masked. Only bits 0-1 are read back as the wrap mode.
        this.flags = modeLow | (frameCount << 8);
    }

    /** Returns [count]. */
    public final int getCount() { return count; }

    /** Number of groups; equal to `cellSizes.length`. */
    public final int getCellCount() { return cellSizes.length; }

    /**
     * Sets the wrap-mode value packed into [flags] bits 0..1.
     *
     * @param mode new wrap-mode (0 = Clamp, 1 = Loop, 2 = PingPong)
     */
    public final void setMode(int mode) {
        // mode is not masked, so it must be 0-3 to leave the bits from bit 2 upward intact.
        this.flags = (this.flags & ~0x3) | mode;
    }

    /** True when this map has per-group bases ([cellBases] != null). */
    private boolean hasOffsets() {
        return this.cellBases != null;
    }

    /** First cell index of group `groupIdx`. */
    private int getCellStart(int groupIdx) {
        // A group starts one cell past the previous group's last cell. With bases {2, 5}, group 1
        // covers cells 3-5.
        return !hasOffsets() || groupIdx == 0
                ? groupIdx
                : (this.cellBases[(groupIdx - 1)] & 0xFF) + 1;
    }

    /** Last cell index of group `groupIdx`. */
    private int getCellEnd(int groupIdx) {
        return !hasOffsets()
                ? groupIdx
                : this.cellBases[groupIdx] & 0xFF;
    }


    /**
     * Computes the bounding box of all groups and writes it into
     * `result[0..3]` as `[left, top, right, bottom]`.
     *
     * @param frames frame-set supplying per-frame width/height
     * @param result output bbox
     */
    public final void computeBounds(FrameSet frames, int[] result) {
        int cellCount = this.cellSizes.length;
        int[] sampleBuffer = GameEngine.sampleBuffer;
        // Writes to slots 2-5 because computeCellBounds uses slots 0-1 of the same buffer for
        // offsets. Seeding from group 0 starts the extremes from a real box, not zero.
        computeCellBounds(0, frames, sampleBuffer, 2);
        int left   = sampleBuffer[2];
        int top    = sampleBuffer[3];
        int right  = sampleBuffer[4];
        int bottom = sampleBuffer[5];
        for (int i = 0; i < cellCount; ++i) {
            computeCellBounds(i, frames, sampleBuffer, 2);
            left   = Math.min(left,   sampleBuffer[2]);
            top    = Math.min(top,    sampleBuffer[3]);
            right  = Math.max(right,  sampleBuffer[4]);
            bottom = Math.max(bottom, sampleBuffer[5]);
        }
        result[0] = left;
        result[1] = top;
        result[2] = right;
        result[3] = bottom;
    }

    /** Bounding box width. */
    public final int getWidthOf(FrameSet frames) {
        // The shared boundsBuffer is overwritten each call. Every getter recomputes bounds over
        // all groups.
        computeBounds(frames, GameEngine.boundsBuffer);
        return GameEngine.boundsBuffer[2] - GameEngine.boundsBuffer[0];
    }

    /** Bounding box height. */
    public final int getHeightOf(FrameSet frames) {
        computeBounds(frames, GameEngine.boundsBuffer);
        return GameEngine.boundsBuffer[3] - GameEngine.boundsBuffer[1];
    }

    /** Bounding box left edge. */
    public final int getMinX(FrameSet frames) {
        computeBounds(frames, GameEngine.boundsBuffer);
        return GameEngine.boundsBuffer[0];
    }

    /**
     * Computes the bounding box of all cells in group `groupIdx` and writes
     * the four edges starting at `result[nextOffset]`.
     *
     * @param groupIdx group to bound
     * @param frames   frame-set for per-frame width/height
     * @param result   output: `result[nextOffset .. nextOffset+3]` written
     * @param nextOffset index where the four bbox edges start
     */
    public final void computeCellBounds(int groupIdx, FrameSet frames, int[] result, int nextOffset) {
        // Multiplying by 3 turns cell indices into slot positions in cellIds.
        int cellStart = getCellStart(groupIdx) * 3;
        int cellEnd   = getCellEnd(groupIdx)   * 3;
        int[] sampleBuffer = GameEngine.sampleBuffer;
        loadVertexOffsets(cellStart, frames, 0, sampleBuffer);
        // A cell's top-left is its negated offset, matching drawCells, which draws at x minus the
        // offset.
        int x0 = -sampleBuffer[0];
        int y0 = -sampleBuffer[1];
        int minX = x0;
        int minY = y0;
        int maxX = x0;
        int maxY = y0;
        // The end cell is inclusive.
        for (int j = cellStart; j <= cellEnd; j += 3) {
            short frameId = cellIds[j];
            loadVertexOffsets(j, frames, 0, sampleBuffer);
            int vt_x = -sampleBuffer[0];
            int vt_y = -sampleBuffer[1];
            int vtx_max   = frames.getFrameWidth(frameId)  + vt_x;
            int vty_max   = frames.getFrameHeight(frameId) + vt_y;
            minX = Math.min(minX, vt_x);
            minY = Math.min(minY, vt_y);
            maxX = Math.max(maxX, vtx_max);
            maxY = Math.max(maxY, vty_max);
        }
        result[nextOffset++] = minX;
        result[nextOffset++] = minY;
        result[nextOffset++] = maxX;
        result[nextOffset++] = maxY;
    }

    /**
     * Packs the start position of group `cellIdx` with the group index and
     * kind 1.
     */
    public final int findCellLimit(int cellIdx) {
        // A group starts where the previous group ends, and group 0 starts at 0. With cellSizes
        // {4, 9}, group 1 starts at 4.
        int left = cellIdx == 0 ? 0 : this.cellSizes[cellIdx - 1];
        return GameEngine.packState(left, cellIdx, 1);
    }

    /**
     * Advances a packed state. The input is `(kind:2 | cell:14 | base:16)`:
     * kind 1 adds `delta` to the base, kind 2 subtracts it. The base is then
     * wrapped against [count] per the wrap mode in [flags], and for kinds 1
     * and 2 the cell is moved to match the new base.
     *
     * @param packed packed (kind, cell, base)
     * @param delta amount to move the base by
     * @return re-packed (base, cell, kind)
     */
    public final int resolveIndex(int packed, int delta) {
        // Layout is kind in bits 0-1, cell in bits 2-15 and base in bits 16-31. For example,
        // 0x00050009 gives base 5, cell 2 and kind 1.
        int kind  =  packed & 3;
        int cell  = (packed & 0xFFFC) >>> 2;
        int base  =  packed >>> 16;
        switch (kind) {
            case 1: base += delta; break;
            case 2: base -= delta; break;
        }
        switch (this.flags & 3) {
            case 0:                                          // clamp
                // Kind 0 makes later calls add nothing. base itself is not pulled back into range.
                if (base >= this.count || base <= 0) kind = 0;
                break;
            case 1:                                          // loop
                // Wraps by one count only, so the step must be smaller than count. cell is reset
                // so the scan below starts from the matching end.
                if (base >= this.count) { base -= this.count; cell = 0; }
                else if (base < 0)      { base += this.count; cell = this.cellSizes.length; }
                break;
            case 2:                                          // ping-pong
                // Only the direction flips. base stays past the edge for this call.
                if (base < 0)            kind = 1;
                else if (base >= this.count) kind = 2;
                break;
        }
        // Linear cell scan towards the new base.
        switch (kind) {
            case 1:
                // Stops at the last group, so cell never exceeds cellSizes.length - 1.
                for (int bound = cellSizes.length - 1;
                     cell < bound && base >= cellSizes[cell]; ++cell)
                    ;
                break;
            case 2:
                while (cell > 0 && base < cellSizes[cell - 1]) --cell;
                break;
        }
        // Kind 0 skips both scans and keeps the old cell.
        return GameEngine.packState(base, cell, kind);
    }

    /**
     * Draws every cell of the group held in `packed` at (x, y), with each
     * cell's offset transformed by `transform`.
     */
    public final void drawCells(int packed, FrameSet frames, int x, int y, int transform) {
        int groupIdx  = (packed & 0xFFFC) >>> 2;
        int cellStart = getCellStart(groupIdx);
        int cellEnd   = getCellEnd(groupIdx);
        // The shift-and-add equals multiplying by 3.
        int cellTail  = (cellEnd << 1) + cellEnd;  // cellEnd * 3
        int k_start   = (cellStart << 1) + cellStart;
        int[] sampleBuffer = GameEngine.sampleBuffer;
        for (int k = k_start; k <= cellTail; k += 3) {
            loadVertexOffsets(k, frames, transform, sampleBuffer);
            int fid = cellIds[k];
            int vx  = x - sampleBuffer[0];
            int vy  = y - sampleBuffer[1];
            // LookupTable.values is read in rows of 8 per transform, so transform is expected in
            // 0-7, like loadVertexOffsets' modes.
            int idx = GameEngine.modeOfTransform[frames.flags[fid]];
            int fl  = LookupTable.values[idx + (transform << 3)];
            // The rect holds four unsigned 16-bit fields, highest bits first, passed in that
            // order.
            long slot = frames.rects[frames.frameMap[fid] & 0xFF];
            Painter p = GameEngine.framePainter;
            p.drawSpriteRegion(frames.getImage(),
                    (int)(slot >>> 48) & 0xFFFF,
                    (int)(slot >>> 32)               & 0xFFFF,
                    (int)(slot >>> 16)               & 0xFFFF,
                    (int)  slot                      & 0xFFFF,
                    GameEngine.transformOfMode[fl], vx, vy, 20);
        }
    }

    /**
     * Loads the (offX, offY) pair of the cell at slot `k` into out[0..1],
     * transformed by one of 8 modes using the frame's width and height.
     */
    private void loadVertexOffsets(int k, FrameSet frames, int mode, int[] out) {
        // k must be a multiple of 3 pointing at a frameId. The offsets follow it.
        int offX = cellIds[k+1];
        int offY = cellIds[k+2];
        int outX = offX;
        int outY = offY;
        switch (mode) {
            case 0: outX = offX; outY = offY; break;
            // Odd modes swap axes. Mode 4 mirrors x, mode 6 mirrors y and mode 2 mirrors both.
            // With width 16, mode 4 turns offX 3 into 13.
            case 1: outX = offY; outY = frames.getFrameWidth(cellIds[k]) - offX; break;
            case 2: outX = frames.getFrameWidth(cellIds[k]) - offX; outY = frames.getFrameHeight(cellIds[k]) - offY; break;
            case 3: outX = frames.getFrameHeight(cellIds[k]) - offY; outY = offX; break;
            case 4: outX = frames.getFrameWidth(cellIds[k]) - offX; outY = offY; break;
            case 5: outX = offY; outY = offX; break;
            case 6: outX = offX; outY = frames.getFrameHeight(cellIds[k]) - offY; break;
            case 7: outX = frames.getFrameHeight(cellIds[k]) - offY; outY = frames.getFrameWidth(cellIds[k]) - offX; break;
        }
        out[0] = outX;
        out[1] = outY;
    }



}
