/*
 * Tracks a fighter's movement, animation and round state behind the Renderable interface, most of
 * whose hooks are stubs here. applyMove turns pending dx/dy into a move vector and saves them, and
 * a later onTimer(8) reuses those saved deltas for jump bounces.
 */
package unnamed;

public final class Fighter
	implements Renderable {

	public void reset() {
	}

	public int checkCollision(Renderable r, int[] v) {
		return 0;
	}

	private int lastDx;
	private int lastDy;
	private int lastDz;

	public void onTimer(int n) {
		switch (n) {
			case 8:
				// Allows up to two bounces, each at half the last move with dy made non-negative;
				// for example, lastDx -6 and lastDy -10 give dx -3 and dy 5.
				if (jumping) {
					if (jumpCount < 2) {
						++jumpCount;
						dx = (short) (lastDx / 2);
						dy = (short) (Math.abs(lastDy) / 2);
						dz = (short) (lastDz / 2);
						frameData[7] = 5;
					}
					else {
						// After the second bounce the jump ends and the timeline restarts from the
						// beginning.
						jumping = false;
						timelinePos = 0;
					}
					return;
				}
				else if (dying) {
					GameEngine.loseRound(this);
					return;
				}
				return;
			default:
				return;
		}
	}

	public int[] frameData;
	public boolean jumping;

	public int jumpCount;

	public boolean applyMove(int[] v) {
		// Does nothing unless a horizontal or vertical delta is pending; a dz value on its own is
		// not applied.
		if ((dx != 0) || (dy != 0)) {
			lastDx = dx;
			lastDy = dy;
			lastDz = dz;
			if ((jumpCount == 0) && shaking) {
				// A shaking fighter that is not mid-jump gets random jitter of roughly plus or
				// minus 16 on each axis.
				dx += GameEngine.randomInRange(0, 32) - 0x10;
				dy += GameEngine.randomInRange(0, 32) - 0x10;
			}
			v[0] = frameData[7];
			v[2] = dz;
			// The deltas are scaled by 256, so a dx of 3 becomes 768.
			v[3] = dx << 8;
			v[4] = dy << 8;
			v[1] = direction;
			if (mode == 5) {
				if (dx > 0) {
					facingLeft = true;
					timelinePos = timeline.findCellLimit(0);
				}
				else {
					facingLeft = false;
					timelinePos = timeline.findCellLimit(timeline.cellSizes.length - 1);
				}
			}
			// Clearing the deltas makes each move apply only once, while dz is kept.
			dx = 0;
			dy = 0;
			posX = frameData[0];
			posY = frameData[1];
			return true;
		}
		return false;
	}

	public boolean isDone() {
		return false;
	}

	public boolean checkAttack(int i, int[] v, int j) {
		return false;
	}

	public int getCost(int i) {
		return 0;
	}

	public boolean checkHit(int[] v) {
		return false;
	}

	public boolean isAirborne() {
		return status == 2;
	}

	public int[] getFrameData() {
		return frameData;
	}

	public int status;
	public int mode;
	public int health;
	public boolean flipped;
	public boolean dying;
	public boolean shaking;
	public int counter;

	public int dx;

	public int dy;

	public int dz;

	public boolean visible;

	public FrameSet sprites;

	public FrameSet effects;
	public TileMap timeline;
	public TileMap hitTimeline;
	public int direction;

	public int timelinePos;
	public boolean facingLeft;

	public int frameIndex;
	public int stepIndex;

	public int posX;
	public int posY;

	public boolean active;
}
