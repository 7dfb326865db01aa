package unnamed;

/**
 * A gate on the map: it blocks the way unless it is the world's current target.
 */
public final class Gate extends Actor {
	private ElementFilter stage;

	public Gate(Animation shape, int x, int y, ElementFilter stage) {
		super(shape, x, y);
		this.stage = stage;
	}

	/**
	 * Contact counts only while this gate is stage.target; which actor asks makes no difference.
	 */
	public boolean canCollideWith(Actor a) {
		return stage.target == this;
	}
}
