package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A number or a word that hops off a fighter: it drifts sideways in its direction (1 right, 2
 * left, 0 none), rises, falls back and is gone when it lands.
 */
public final class FloatingText {
	/** The text's current x in the battle. */
	public int offsetX;
	private int style;
	private int value;
	private String text;
	private int offsetY;
	private int rise;
	private int speedX, speedY;

	public FloatingText(int style, int direction, int value, int worldX, int offX, int offY) {
		this(style, direction, null, worldX, offX, offY);
		this.value = value;
	}

	public FloatingText(int style, int direction, String text, int worldX, int offX, int offY) {
		this.style = style;
		this.text = text;
		this.offsetX = worldX + offX;
		this.offsetY = offY;
		this.speedX = direction == 1 ? GameConfig.battleValueMaxHorizontalSpeed : (direction == 2 ? -GameConfig.battleValueMaxHorizontalSpeed : 0);
		this.speedY = -GameConfig.battleValueVerticalSpeed;
	}

	/** One frame of the hop; false once it has landed. */
	public boolean update() {
		offsetX += speedX;
		rise += speedY;
		speedY += GameConfig.battleValueVerticalAcceleration;
		// Rise starts at 0 and climbs by the vertical speed, so with speed 4 and acceleration 1 it
		// runs -4, -7, -9, -10, -10, -9, -7, -4, 0 and ends on frame nine; a vertical speed of
		// zero or less ends it after one frame.
		return rise < 0;
	}

	public void paint(Graphics g, int x, int y, FightUI ui) {
		int top = y + offsetY + rise;
		if (style == 3) {
			// Resets the clip to the whole screen so an earlier clip cannot cut the word.
			g.setClip(0, 0, AppDisplay.getInstance().width, AppDisplay.getInstance().height);
			g.setFont(GameConfig.defaultFont);
			g.setColor(0xffffff);
			AppDisplay.drawString(g, 0, text, x, top, Graphics.TOP | Graphics.HCENTER);
		} else {
			ui.paintDigits(g, x, top, value, style);
		}
	}
}
