package unnamed;

/**
 * A stone on the map: a large one can only be pushed, a small one may also be lifted and carried.
 * It stays active until it settles in a control zone.
 */
public final class Block extends CollidingMover {
	public final boolean small;
	public boolean active = true;
	/** Carried by the hero, who then walks through it. */
	public boolean carried;
	/** Runs when the stone settles. */
	public final String script;

	/**
	 * script may be null for a stone that runs nothing when it settles.
	 */
	public Block(Animation shape, int x, int y, boolean small, String script) {
		super(shape, x, y);
		this.small = small;
		this.script = script;
	}

	/** Whether the hero can lift it. */
	public boolean isValid() {
		// Only a small stone can be lifted.
		return small;
	}

	public boolean isActive() {
		return active;
	}

	public boolean canCollideWith(Actor a) {
		return carried;
	}
}
