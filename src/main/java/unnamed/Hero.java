package unnamed;

/**
 * The player-controlled character. Implements {@link Renderable} and manages
 * its fixed-point position, animation frame and command-driven state changes.
 */
public final class Hero implements Renderable {

    /** Position: [x, y] in fixed-point (shifted left by 8). */
    public int[] position = new int[11];

    /** The engine entity this hero is attached to. */
    public GameEngine sprite;

    /** Secondary engine entity; cleared when phase 3 is entered. */
    public GameEngine target;

    /** Current phase code, set by {@link #setAction}. */
    public int phase = 0;

    /** Motion type; selects frame banks, hitboxes and command behaviour. */
    public int motion;

    /** Packed frame state, decoded through {@link GameEngine#getRotation}. */
    public int state;

    /** Index of the current frame within the motion's frame bank. */
    private int frameIndex;

    /** True while phase 3 is active. */
    public boolean attacking;

    public boolean grounded;

    /** Reset to zero when command 1 starts. */
    public int idleTime;

    /** Ticks the current command has been held; reset when a command is applied. */
    public int commandTimer;

    /** The active command code (0-3). */
    public int moveCommand;

    /** Facing: 1 or positive faces right, otherwise left. */
    public int facing;

    /** Index of the fighter the move belongs to, passed to the engine on phase changes. */
    public int owner;

    /**
     * Sets the hero's position in pixel coordinates, converting to
     * fixed-point internally.
     *
     * @param x pixel X coordinate
     * @param y pixel Y coordinate
     */
    public final void setPosition(int x, int y) {
        int[] pos = position;
        // Fixed point with 8 fractional bits: pixel 10 is stored as 2560, and getX and getY shift
        // back by 8.
        pos[0] = (x << 8);
        pos[1] = (y << 8);
    }

    /**
     * Handles a phase change.
     *
     * - `2` — applies command 3 for motions 1, 3, 4 and 5, otherwise command 0;
     *   clears [attacking].
     * - `3` — sets [attacking] and clears [target].
     *
     * @param v the new phase code
     */
    public final void setAction(int v) {
        switch (v) {
            case 3:
                attacking = true;
                GameEngine.startAttack(this, this.owner);
                this.target = null;
                break;

            // The follow-up command is applied while attacking is still true and before endAttack
            // runs.
            case 2:
                switch (this.motion) {
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                        applyCommand(3);
                        break;
                    default:
                        applyCommand(0);
                }
                this.attacking = false;
                GameEngine.endAttack(this, this.owner);
                break;
        }
        // Assigned last, so the handlers above and isJumping still see the previous phase. Codes
        // other than 2 and 3 only update phase.
        this.phase = v;
    }

    public final void update() { }

    /** Returns the hero's horizontal pixel position. */
    private int getX() { return position[0] >> 8; }

    /** Returns the hero's vertical pixel position. */
    public final int getY() { return position[1] >> 8; }

    /**
     * Applies a command. Motions 4 and 6 turn commands 1 and 2 into phase 3;
     * otherwise the frame is chosen from the command and motion, and
     * [moveCommand] and [commandTimer] are updated.
     *
     * @param mode the command code (0-3)
     */
    public final void applyCommand(int mode) {
        switch (mode) {
            case 0:
                switch (this.motion) {
                    case 4:
                        // Motion 4 loads frame 0 with its packed count and last cell instead of a
                        // plain state of 1.
                        loadFrame();
                        this.commandTimer = 0;
                        this.moveCommand = mode;
                        return;
                    default:
                        setFrame(0);
                        this.moveCommand = mode;
                        this.commandTimer = 0;
                        return;
                }

            // Falls through to the shared tail below, which records the command and restarts
            // commandTimer.
            case 3:
                setFrame(2);
                break;

            case 2:
                switch (this.motion) {
                    case 0:
                        loadFrame();
                        this.moveCommand = mode;
                        this.commandTimer = 0;
                        return;
                    case 3:
                        setFrame(1);
                        this.moveCommand = mode;
                        this.commandTimer = 0;
                        return;
                    // Motions 4 and 6 enter phase 3 instead and return early, so moveCommand and
                    // commandTimer keep their previous values.
                    case 4:
                    case 6:
                        GameEngine.flashAt(this.sprite.getX(),
                                getFeetY(), false, false);
                        setAction(3);
                        return;
                    default:
                        setFrame(1);
                        this.moveCommand = mode;
                        this.commandTimer = 0;
                        return;
                }

            case 1:
                switch (this.motion) {
                    // Same early exit as command 2: the earlier command and its timer stay in
                    // effect.
                    case 4:
                    case 6:
                        GameEngine.flashAt(this.sprite.getX(),
                                getFeetY(), false, false);
                        setAction(3);
                        return;
                    default:
                        // idleTime is only ever reset here, by command 1.
                        idleTime = 0;
                        setFrame(1);

                        switch (this.motion) {
                            case 2:
                                drawShadow();
                                break;
                            case 3:
                                // Overrides frame 1, chosen just above, with frame 3 for motion 3.
                                setFrame(3);
                                // Pixel coordinates, 12 above the sprite. setPosition converts
                                // them to fixed point.
                                setPosition(this.sprite.getX(), this.sprite.getY() - 12);
                                this.sprite.trigger(32);
                                break;
                            case 1:
                                setPosition(this.sprite.getX(), getFeetY());
                                break;
                            case 5:
                                GameEngine.spawnAt(this.sprite.getX(),
                                        this.sprite.getY() - 78);
                                break;
                        }
                }
              // Every command-1 branch reaches the tail below, which updates moveCommand and
              // commandTimer.
              break;
        }

        this.moveCommand = mode;
        this.commandTimer = 0;
    }

    /** Selects a frame index and resets the packed state to 1. */
    private void setFrame(int value) {
        frameIndex = value;
        state = 1;
    }

    /** Selects frame 0 and packs its count and last cell into [state]. */
    private void loadFrame() {
        frameIndex = 0;
        TileMap cell = currentFrame();
        state = GameEngine.packState(cell.count, (cell.cellSizes.length - 1), 1);
    }

    /** Returns the current frame from the motion's bank, or null if unavailable. */
    public final TileMap currentFrame() {
        // Null when no frame banks are loaded or frameIndex falls outside this motion's bank.
        return (GameEngine.motionFrames == null || frameIndex < 0 || frameIndex >= GameEngine.motionFrames[motion].length)
                ? null
                : GameEngine.motionFrames[motion][frameIndex];
    }

    /** True when [state] decodes to rotation zero. */
    public final boolean isIdle() { return GameEngine.getRotation(state) == 0; }

    /** Returns the hero's vertical pixel position. */
    public final int getFeetY() {
        return (position[1] >> 8);
    }

    /** Draws the hero's shadow at its position, mirrored by facing. */
    public final void drawShadow() {
        // facing above 0 selects 2, otherwise 1. The last argument is 1 only while the sprite is
        // in phase 5.
        GameEngine.drawShadow(this.facing > 0 ? 2 : 1,
                getX(), getY(),
                this.sprite.phase == 5 ? 1 : 0);
    }

    /** Applies a delta to [position]. */
    public final void shiftPosition(int x, int y) {
        // Deltas are in fixed-point units: adding 256 moves one pixel.
        position[0] += x;
        position[1] += y;
    }

    /** Hero is always active; returns true unconditionally. */
    public final boolean isActive() { return true; }

    /** Returns the shared [position] array (fixed-point x, y pair). */
    public final int[] getPosition() { return position; }

    /** Always returns true. */
    public final boolean isSolid(int[] v) { return true; }

    /** True while [phase] is 2. */
    public final boolean isJumping() { return this.phase == 2; }

    /** Always returns false. */
    public final boolean isGrounded(int[] v) { return false; }

    /** Always returns 0. */
    public final int collideWith(Renderable r, int[] v) { return 0; }

    /** No-op. */
    public final void onHit(int v) { }

    /** Always returns false. */
    public final boolean isFlying() { return false; }

    /**
     * Returns the vertical pull. For motion 3 it shrinks while command 1 is
     * held, up to 900 ticks; otherwise it is constant.
     */
    public final int getGravity() {
        switch (this.motion) {
            case 3:
                int g = 0;
                if (this.moveCommand == 1) {
                    // Multiplies before dividing so the pull shrinks smoothly. The 900 cap keeps
                    // the product within int range. At 450 ticks g is -53248 and the result is
                    // 12288. From 900 ticks on, the result is -40960.
                    g = ((-106496) * Math.min(900, this.commandTimer) / 900);
                }
                return (g + 65536);

            default:
                return 81920;
        }
    }

    /** Number of hitboxes available for the given map: 1 on map 1 under commands 0 and 3. */
    public final int hitboxCount(int mapIndex) {
        // Covers the same map and commands as computeHitbox. Under command 3, computeHitbox still
        // returns false until commandTimer passes 130.
        if (mapIndex == 1 && (this.moveCommand == 0 || this.moveCommand == 3)) {
            return 1;
        }
        return 0;
    }

    /**
     * Computes a bounding rectangle for hit testing on map 1, mirrored when
     * facing left.
     *
     * @param mapIndex which collision map to build the rect for
     * @param box      output array
     * @param basePos  index into [box] to write the four values
     * @return true if a rectangle was produced
     */
    public final boolean computeHitbox(int mapIndex, int[] box, int basePos) {
        int x = getX(), y = getY();
        short[] v10 = null;

        switch (mapIndex) {
            case 1:
                switch (this.moveCommand) {
                    case 0:
                        v10 = GameEngine.hitBoxes[this.motion];
                        break;
                    case 3:
                        // The late box is only used after more than 130 ticks. At 130 or fewer,
                        // nothing is written and false is returned.
                        if (this.commandTimer > 130)
                            v10 = GameEngine.lateHitBoxes[this.motion];
                        break;
                }
                break;
        }

        if (v10 != null) {
            // Output order from basePos is top, left, right, bottom. The vertical edges do not
            // depend on facing.
            box[basePos] = y + v10[0];
            box[basePos + 3] = y + v10[3];
            // Only a facing of exactly 1 counts as right here, while drawShadow treats any
            // positive value as right. Facing left swaps and negates the horizontal offsets.
            // Offsets -4 and 10 at x 100 give 90 and 104.
            if (this.facing == 1) {
                box[basePos + 1] = x + v10[1];
                box[basePos + 2] = x + v10[2];
            } else {
                box[basePos + 1] = x - v10[2];
                box[basePos + 2] = x - v10[1];
            }
            return true;
        }
        return false;
    }


}
