package unnamed;

import java.util.Vector;

/**
 * The buffs of items a fighter has used. Each lasts its item's duration, counted only while the
 * battle's gauges run; the bonuses are the sums over the buffs still in force.
 */
public final class ItemBag {
	public int attackBonus, defenseBonus, critBonus, hitBonus, maxHpBonus, maxJiLiBonus, jiLiSpeedBonus, counterBonus, zhanYiBonus;
	/** The items whose buffs are in force. */
	public final Vector buffs = new Vector();

	public void init() {
		buffs.removeAllElements();
		update();
	}

	/** Takes on the adjustments that the item's use script has just set. */
	public void applyItem(Item item) {
		// An item already in force is not added twice. Its new adjustments still count, because
		// update reads them from the item itself.
		if (!buffs.contains(item)) {
			buffs.addElement(item);
		}
		update();
	}

	/** Drops the buffs whose time is up and sums the rest. */
	public void update() {
		attackBonus = defenseBonus = critBonus = hitBonus = maxHpBonus = maxJiLiBonus = jiLiSpeedBonus = counterBonus = zhanYiBonus = 0;
		// Backwards, so removing an expired buff does not skip the next one.
		for (int i = buffs.size() - 1; i >= 0; i--) {
			Item item = (Item) buffs.elementAt(i);
			// A buff time of 0 means the buff has run out.
			if (item.getBuffTime() == 0) {
				buffs.removeElementAt(i);
				continue;
			}
			maxHpBonus += item.hpAdjust;
			maxJiLiBonus += item.jiLiAdjust;
			jiLiSpeedBonus += item.jiLiSpeedAdjust;
			attackBonus += item.attackAdjust;
			defenseBonus += item.defenseAdjust;
			counterBonus += item.counterAdjust;
			zhanYiBonus += item.zhanYiAdjust;
			critBonus += item.critAdjust;
			hitBonus += item.hitAdjust;
		}
	}

	/**
	 * Buffs count down only while the battle's gauges run; tickIdle holds them.
	 */
	public void tickFighting() {
		for (int i = 0; i < buffs.size(); i++) {
			((Item) buffs.elementAt(i)).resumeBuff();
		}
	}

	public void tickIdle() {
		for (int i = 0; i < buffs.size(); i++) {
			((Item) buffs.elementAt(i)).pauseBuff();
		}
	}

	public void stop() {
		tickIdle();
	}

	/** Holds every buff where it is and sums them again. */
	public void refresh() {
		tickIdle();
		update();
	}
}
