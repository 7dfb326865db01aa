/*
 * Models a player-controlled mover whose sprite is picked by fixed index from its own
 * AnimationLoader copy, using its direction (1, 2, 4 or 8) and state. As the listener of its
 * animations, it uses their ends to cycle from idle to a standby-wait pose once loopTimer runs
 * out, and back again. In STA_CARRY it drags a held Block ahead of its own moves and limits motion
 * to the facing axis. While the first half of the cooldown timer runs, the sprite is drawn 3
 * pixels higher.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player extends CollidingMover implements AnimationListener {

	public int level;

	public boolean flying;
	public boolean enabled;
	private AnimationLoader spriteSet;
	private ElementFilter scene;
	public int state;
	public int direction;
	/**
	 * Set by acceptBlock. moveWithCollision moves it while in STA_CARRY, which needs it non-null.
	 */
	private Block currentBlock;

	private Timer stateTimer;

	/**
	 * States 4 and 5 have no name but are checked by setDirection and setAnimation. STA_CARRY,
	 * STA_STANDBY, 4 and 5 have no case in updateSprite, so the current shape and frame are kept.
	 */
	public final static int STA_IDLE = 0;
	public final static int STA_MOVE = 1;
	public final static int STA_PRESS = 2;
	public final static int STA_CARRY = 3;
	public final static int STA_STANDBY = -1;

	public final static int STA_STANDBY_WAIT = 6;

	private Timer cooldown;
	private AppDisplay config;

	public boolean startRequested;
	private Timer loopTimer;

	/**
	 * setState sets this to whether the new state is STA_STANDBY_WAIT; onEffectEnd also clears it.
	 */
	public boolean looped;

	public Player(AnimationLoader source, ElementFilter layer, int ix, int iy) {
		super(source.animations[0], ix, iy);
		level = 1;
		flying = false;
		enabled = true;
		scene = layer;
		// Here listeners go on animations 0-7, the idle and standby-wait sprites of the four
		// directions, so their ends reach onEffectEnd.
		spriteSet = source.duplicate();
		spriteSet.animations[0].listener = this;
		spriteSet.animations[1].listener = this;
		spriteSet.animations[2].listener = this;
		spriteSet.animations[3].listener = this;
		spriteSet.animations[4].listener = this;
		spriteSet.animations[5].listener = this;
		spriteSet.animations[6].listener = this;
		spriteSet.animations[7].listener = this;
		config = AppDisplay.getInstance();
		loopTimer = new Timer(10000);
		stateTimer = new Timer(GameConfig.distortDelay);

		stateTimer.start();
		// Cooldown
		cooldown = new Timer(config.getDelay() << 1);
		cooldown.stop();
		cooldown.start();

		// direction starts at 0, so this passes the same-value check and selects idle sprite 1,
		// since state is already 0.
		setDirection(2);
		// Pose
		setState(STA_IDLE, false, true);
	}

	/**
	 * Counts only while the scene is not locked. A stopped timer is reset, left stopped, and
	 * reported as false; a run-out timer is reset and reported as true.
	 */
	private boolean isLoopDone() {
		if (!scene.isLocked()) {
			if (loopTimer.stopped) {
				loopTimer.reset();
				loopTimer.stop();
				return false;
			}
			if (loopTimer.remaining() == 0) {
				loopTimer.reset();
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts only 1, 2, 4 and 8. It is ignored in states 4, 5 and STA_CARRY, which keeps the axis
	 * fixed that moveHorizontal and moveVertical allow while carrying.
	 */
	public final void setDirection(int dd) {
		if (direction == dd) {
			return;
		}
		if (state == 4 || state == 5 || state == STA_CARRY) {
			return;
		}
		switch (dd) {
		case 1:
		case 2:
		case 4:
		case 8:
			direction = dd;
			DebugLog.logTagged(55, "setDirection");
			updateSprite();
			break;
		}
	}

	/**
	 * Refuses to leave STA_STANDBY unless force is set, and refuses a repeat of the current state
	 * unless un is set. Returns whether the state changed; for example, after setAnimationAt,
	 * setState(STA_IDLE, false, false) returns false.
	 */
	public final synchronized boolean setState(int st, boolean un, boolean force) {
		DebugLog.logTagged(64, "-->>this.state=" + state + "  state=" + st);
		if (state == STA_STANDBY && !force) {
			return false;
		}
		if (!un && state == st) {
			return false;
		}
		// Leaving STA_PRESS resets and stops stateTimer.
		switch (state) {
		case STA_PRESS:
			stateTimer.reset();
			stateTimer.stop();
			break;
		default:
			break;
		}
		DebugLog.logTagged(64, "-->>this.state=" + state + "  state=" + st
				+ "  unconditional=" + un);
		if (st == STA_STANDBY_WAIT) {
			looped = true;
		} else {
			looped = false;
		}
		state = st;
		updateSprite();
		return true;
	}

	/**
	 * Takes a block only when none is held and the offered one is valid and active; otherwise any
	 * held block is kept.
	 */
	public final boolean acceptBlock(Block b) {
		DebugLog.logTagged(67, "条件    handleBlock!!!!!");
		if (currentBlock == null && b != null) {

			if (b.isValid() && b.isActive()) {
				DebugLog.logTagged(67, "handleBlock!!!!!");
				currentBlock = b;
				return true;
			}
		}
		return false;
	}

	public final void clearBlock() {
		currentBlock = null;
	}

	public static boolean canAct() {

		return true;

	}

	/**
	 * Shifts flying-idle and press sprites 8 places on, to 20-27, once GameConfig.isFeePaid(5) is
	 * true.
	 */
	private static int getFlyBonus() {
		if (GameConfig.isFeePaid(5)) {
			return 8;
		}
		return 0;
	}

	/**
	 * The index is a base plus a direction column (1→0, 2→1, 4→2, 8→3): idle 0-3, standby wait
	 * 4-7, move 8-11, flying idle 12-15, press 16-19. The last two also add getFlyBonus, so
	 * direction 4 in STA_PRESS with the bonus gives 18+8 = 26. Unlisted states or directions
	 * return before the frame reset.
	 */
	private void updateSprite() {
		DebugLog.logTagged(55, "dir==" + direction + "  state=" + state + "  isFLY()=" + flying);
		switch (direction) {
		case 1:
			switch (state) {
			case STA_IDLE:
				if (flying) {
					setShape(spriteSet.animations[12+getFlyBonus()]);
				} else {
					setShape(spriteSet.animations[0]);
				}
				break;

			case STA_MOVE:
				setShape(spriteSet.animations[8]);
				break;
			case STA_PRESS:
				setShape(spriteSet.animations[16+getFlyBonus()]);
				break;
			case STA_STANDBY_WAIT:
				setShape(spriteSet.animations[4]);
				break;
			default:
				return;
			}
			break;
		case 2:
		switch (state) {
		case STA_IDLE:
            if (flying) {
            	setShape(spriteSet.animations[13+getFlyBonus()]);
			} else {
				setShape(spriteSet.animations[1]);
			}
			break;
		case STA_MOVE:
			setShape(spriteSet.animations[9]);
			break;
			case STA_PRESS:
				setShape(spriteSet.animations[17+getFlyBonus()]);
				break;
		case STA_STANDBY_WAIT:
			setShape(spriteSet.animations[5]);
			break;
		default:
			return;
		}
		break;
		case 4:
			switch (state) {
			case STA_IDLE:
				if (flying) {
					setShape(spriteSet.animations[14 + getFlyBonus()]);
				} else {
					setShape(spriteSet.animations[2]);
				}
				break;
			case STA_MOVE:
				setShape(spriteSet.animations[10]);
				break;
				case STA_PRESS:
					setShape(spriteSet.animations[18+getFlyBonus()]);
					break;
			case STA_STANDBY_WAIT:
				setShape(spriteSet.animations[6]);
				break;
			default:
				return;
			}
			break;
		case 8:
			switch (state) {
			case STA_IDLE:
				if (flying) {
					setShape(spriteSet.animations[15 + getFlyBonus()]);
				} else {
					setShape(spriteSet.animations[3]);
				}
				break;
			case STA_MOVE:
				setShape(spriteSet.animations[11]);
				break;
				case STA_PRESS:
					setShape(spriteSet.animations[19+getFlyBonus()]);
					break;
			case STA_STANDBY_WAIT:
				setShape(spriteSet.animations[7]);
				break;
			default:
				return;
			}
			break;
		default:
			return;
		}
		shape.setFrame(0);
	}

	public final void resetCooldown() {
		if (cooldown.remaining() == 0) {
			cooldown.reset();
			cooldown.stop();
		}
	}

	/**
	 * Ignored in states 4 and 5. Plays the named animation without changing state; startRequested
	 * makes its end return the player to STA_IDLE through onEffectEnd.
	 */
	public final void setAnimation(String type) {
		if (state == 4 || state == 5) {
			return;
		}
		startRequested = true;
		Animation req = spriteSet.getAnimation(type);
		req.setFrame(0);
		req.listener = this;

		setShape(req);
	}

	/**
	 * Sets STA_STANDBY directly instead of through setState, so later setState calls are refused
	 * until one passes force.
	 */
	public final void setAnimationAt(String type, int frameseq) {
		Animation req = spriteSet.getAnimation(type);
		req.setFrame(0);
		req.setStartFrame(frameseq);
		setShape(req);
		state = STA_STANDBY;
	}

	public final boolean hasBlock() {
		return currentBlock != null && currentBlock.isActive();
	}

	/**
	 * Tests the anchor point inclusively: with x=10 and width=5, px from 10 to 15 is accepted.
	 */
	public final boolean contains(int x, int y, int width, int height) {
		int px = this.x;
		int py = this.y;
		return px >= x && px <= x + width && py >= y && py <= y + height;
	}

	/**
	 * Calls the superclass moves directly, so the carry-state axis limits below do not apply.
	 */
	public final void setPosition(int x, int y) {
		super.moveHorizontal(x);
		super.moveVertical(y);
	}

	/**
	 * While carrying, horizontal moves happen only when facing 4 or 8, and moveVertical only when
	 * facing 1 or 2.
	 */
	public final void moveHorizontal(int amount) {
		if (state != STA_CARRY || direction == 4 || direction == 8) {
			super.moveHorizontal(amount);
		}

	}

	public final void moveVertical(int amount) {
		if (state != STA_CARRY || direction == 1 || direction == 2) {
			super.moveVertical(amount);
		}

	}

	/**
	 * When another actor's findHit or checkHit reaches this player, true makes it skip the
	 * player's hit boxes. It returns true for any Block and for the Gate that is the scene's
	 * target.
	 */
	public final boolean canCollideWith(Actor a) {
		if (a instanceof Block) {
			return true;
		}
		if (a instanceof Gate) {
			if (a == scene.target) {

				DebugLog.logTagged(21, "------------------");
				return true;
			}

		}
		DebugLog.logTagged(21, "++++++++++++++++++");
		return false;
	}

	/**
	 * True for blocks, so a Block's hit-box pass in findHit or checkHit skips this player's hurt
	 * boxes.
	 */
	public final boolean isBlockedBy(Actor a) {
		if (a instanceof Block) {
			return true;
		}
		return false;
	}

	public final boolean moveWithCollision(HitWorld world, int xMove, int yMove,
			int xTolerance, int yTolerance, boolean xSlide, boolean ySide,
			boolean over) {
		// The held block moves first, with over forced to true, and is handed to the scene before
		// the player itself moves.
		if (state == STA_CARRY) {
			currentBlock.moveWithCollision(world, xMove, yMove, xTolerance,
					yTolerance, xSlide, ySide, true);
			scene.offerBlock(currentBlock);
		}
		return super.moveWithCollision(world, xMove, yMove, xTolerance,
				yTolerance, xSlide, ySide, over);

	}

	public final void paint(Graphics g, int dx, int dy, int ax, int ay, int aw,
			int ah) {
		// Raises the sprite while at least half the cooldown remains; with a duration of 400, that
		// is while 200 or more remain.
		if (cooldown.remaining() >= (cooldown.duration >> 1)) {
			dy -= 3;
		}
		super.paint(g, dx, dy, ax, ay, aw, ah);
	}

	public final void onEffectStop() {

	}

	/**
	 * Runs at an animation's end. Idle with an expired loop goes to standby wait. Standby wait
	 * restarts loopTimer and returns to idle. Otherwise, an animation from setAnimation returns
	 * the player to idle, even if already idle, since un is true.
	 */
	public final void onEffectEnd(Animation s) {
		if (state == STA_IDLE) {

			if (isLoopDone()) {
				looped = true;
				DebugLog.logTagged(64, "looped--------------------------->>");
				setState(STA_STANDBY_WAIT, false, true);
				return;
			}

		}
		if (state == STA_STANDBY_WAIT) {
			loopTimer.reset();
			loopTimer.start();
			DebugLog.logTagged(55, "looped=" + "state==STA_STANDBY_WAIT="
					+ s.frame);
			looped = false;
			setState(STA_IDLE, false, true);
			return;
		}

		if (startRequested) {
			looped = false;
			startRequested = false;

			DebugLog.logTagged(55, "===========");
			setState(STA_IDLE, true, true);
			return;
		}

		looped = false;

	}

}
