package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * The world scene.
 */
public final class ElementFilter extends ProgressScreen implements Listener2 {
	public AnimatedSprite map;
	public ExpressionParser events = new ExpressionParser();
	public Hashtable keyState = new Hashtable();
	public Actor target;
	private PlayerProfile profile;

	public ElementFilter(PlayerProfile profile) {
		this.profile = profile;
	}

	public Element filter(Element e) {
		return e;
	}

	public void runScript(String script, Object source) {
	}

	public void dig(int spot) {
	}

	public void afterDig() {
	}

	public void saveGame(int slot) {
	}

	public void onFeeSuccess() {
	}

	public boolean isLocked() {
		return false;
	}

	public boolean offerBlock(Block b) {
		return false;
	}

	public int getScreenId() {
		return 1;
	}

	public boolean handleKey(int step) {
		return true;
	}

	public void paint(Graphics g) {
	}
}
