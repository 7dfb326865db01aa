package unnamed;

import java.util.Vector;

/**
 * A compose recipe: the result's item name and the materials, each an Item whose level is the
 * count needed. Type 0 is a strengthening recipe, 1 any other.
 */
public final class Recipe {
	public final String result;
	public final int type;
	/**
	 * Example: a material Item of level 3 asks for three of that item.
	 */
	public final Vector materials = new Vector();

	public Recipe(String result, int type) {
		this.result = result;
		this.type = type;
	}

	public void addMaterial(Item item) {
		materials.addElement(item);
	}
}
