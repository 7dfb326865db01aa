package unnamed;

/**
 * A box with the script that runs on contact. Frame boxes are relative to their element, world
 * boxes absolute.
 */
public final class HitBox {
	public int x, y, width, height;
	public String data;
	/** What the box belongs to, set just before its script runs. */
	public Object owner;

	public HitBox(int x, int y, int width, int height, String data) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.data = data;
	}

	/**
	 * The copy shares the data string and leaves owner unset.
	 */
	public HitBox copy() {
		return new HitBox(x, y, width, height, data);
	}

	/**
	 * owner plays no part in equality, and data may be null on either side.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof HitBox)) {
			return false;
		}
		HitBox b = (HitBox) o;
		return x == b.x && y == b.y && width == b.width && height == b.height
				&& (data == null ? b.data == null : data.equals(b.data));
	}
}
