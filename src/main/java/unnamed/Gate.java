package unnamed;

/**
 * A gate on the map: it blocks the hero unless it is the world's current target.
 */
public final class Gate extends Actor {
	public Gate(Animation shape, int x, int y) {
		super(shape, x, y);
	}
}
