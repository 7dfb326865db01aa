package unnamed;

/**
 * An attack a fighter can queue. The bonuses are percent texts, the damage spread is added to the
 * base damage, and requiredItem names the ammunition as "prefix,base", or "null" for none.
 */
public final class Skill {
	public final String name;
	public final String actionName;
	public final int cost;
	public final int zhanYiCost;
	public final String attackBonus, critBonus, hitBonus;
	public final boolean ranged;
	public final int minDamage, maxDamage;
	public final String requiredItem;
	/** May be put on a number key. */
	public final boolean bindable;
	/** The hero may use it; a skill that needs no ammunition is known from the start. */
	public boolean available;

	public Skill(String name, String actionName, int cost, int zhanYiCost, String attackBonus, String critBonus, String hitBonus, String bindable, boolean ranged, int minDamage, int maxDamage, String requiredItem) {
		this.name = name;
		this.actionName = actionName;
		this.cost = cost;
		this.zhanYiCost = zhanYiCost;
		this.attackBonus = attackBonus;
		this.critBonus = critBonus;
		this.hitBonus = hitBonus;
		// Any text other than exactly "true" means false.
		this.bindable = bindable.equals("true");
		this.ranged = ranged;
		this.minDamage = minDamage;
		this.maxDamage = maxDamage;
		this.requiredItem = requiredItem;
		// requiredItem must not be null; the text "null" marks a skill without ammunition.
		this.available = requiredItem.equals("null");
	}
}
