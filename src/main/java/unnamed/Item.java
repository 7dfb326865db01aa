/*
 * Describes an inventory item built from the GameConfig row whose first column equals its name,
 * and draws random ores and lottery prizes by weight. The static block turns two comma-separated
 * config strings into parallel arrays of names and running-total weights. rollOre and rollPrize
 * draw a number up to the last total and return the first named entry whose total reaches it. use
 * and equip run the row's scripts through a ScriptHandler, and use also starts the buff timer.
 */
package unnamed;

public final class Item
{
	// Private data.
	private static final String [] oreNames, prizeNames;
	private static final int [] oreWeights, prizeWeights;

	
	// Public data.
	public final String name;
	public int hpAdjust;
	public int jiLiAdjust;
	public int jiLiSpeedAdjust;
	public int attackAdjust;
	public int defenseAdjust;
	public int counterAdjust;
	public int zhanYiAdjust;
	public int critAdjust;
	public int hitAdjust;
	public int category;

	public int effectType;
	public int slot;
	private int powerBase;
	public int level;
	private String useScript;
	public String equipScript;
	public String description;
	
	private Timer buffTimer;

	
	static
	{
		String [] pieces = StringUtil.split(GameConfig.stoneOreDrops, ",");
		oreNames = new String[pieces.length];
		oreWeights = new int[pieces.length];

		for (int i=0; i < pieces.length; i++)
		{
			pieces[i] = pieces[i].trim();
			if (pieces[i].length() > 0)
			{
				oreNames[i] = GameConfig.extractMethodName(pieces[i]);
				// Weights are stored as running totals, so 5, 3, 2 become 5, 8, 10.
				oreWeights[i] = Integer.parseInt(GameConfig.extractArgs(pieces[i])[0]);
				
				if (i > 0)
					oreWeights[i] += oreWeights[i-1];
			}
		}

		pieces = StringUtil.split(GameConfig.lotteryConfig, ",");
		prizeNames = new String[pieces.length];
		prizeWeights = new int[pieces.length];

		for (int i=0; i < pieces.length; i++)
		{
			pieces[i] = pieces[i].trim();
			if (pieces[i].length() > 0)
			{
				prizeNames[i] = GameConfig.extractMethodName(pieces[i]);
				prizeWeights[i] = Integer.parseInt(GameConfig.extractArgs(pieces[i])[0]);
				
				if (i > 0)
					prizeWeights[i] += prizeWeights[i-1];
			}
		}		
	}
	
	public Item(String name) { this(name, 1); }
	public Item(String name, int level)
	{
		this.name = name;
		
		// Extract the data.
		for (int i=0; i < GameConfig.configItems.length; i++)
		{	
			// Rows are matched by exact name, and only the first match is read. With no match the
			// fields keep their defaults and buffTimer stays null, so the buff methods and use
			// need a matched row.
			if (!GameConfig.configItems[i][0].equals(name)) continue;
			
			// Three category strings map to 2, 1 and 3, and anything else gives 0. effectType and
			// slot follow the same pattern, with 0 for unknown values.
			category = GameConfig.configItems[i][1].equals("材料类") ? 2 : GameConfig.configItems[i][1].equals("装备类") ? 1 : (GameConfig.configItems[i][1].equals("道具类"))? 3:0;
			effectType = GameConfig.configItems[i][2].equals("恢复") ? 1 : GameConfig.configItems[i][2].equals("强化") ? 2 : 0;
			slot = GameConfig.configItems[i][3].equals("武器") ? 1 : 
				GameConfig.configItems[i][3].equals("胸部") ? 2 : 
					GameConfig.configItems[i][3].equals("鞋") ? 3 :
						(GameConfig.configItems[i][3].equals("头部"))? 4 : 0;
			powerBase = Integer.parseInt(GameConfig.configItems[i][4]);
			useScript = GameConfig.configItems[i][5];
			equipScript = GameConfig.configItems[i][6];
			buffTimer = new Timer(Long.parseLong(GameConfig.configItems[i][7]));
			description = GameConfig.configItems[i][8];
			DebugLog.logTagged(73, name +"<<<---->>>" +GameConfig.configItems[i][7]);
			break;
		}
		
		this.level = level;		
	}

	/**
	 * Shifting right by one halves the value, rounding down for positive numbers, so 25 becomes
	 * 12.
	 */
	public final int price()
	{
		// The price is halved when fee 10 is paid.
		if (GameConfig.isFeePaid(10))
			return powerBase >> 1;
		else
			return powerBase;
	}
	public final int sellPrice()
	{
		return powerBase >> 1;
	}
	
	public final int getAttackAdjust()
	{
		DebugLog.logTagged(45, "atk_adj==" + this.attackAdjust);
		return attackAdjust;
	}
	/**
	 * Sets the time, in ms, that the item's buff has left and lets it run.
	 */
	public final void setBuffTime(long time)
	{
		buffTimer.duration = time;
		buffTimer.start();
	}
	public final long getBuffTime()
	{
		return buffTimer.remaining();
	}
	
	public final void use(ScriptHandler listener)
	{
		DebugLog.logTagged(100, "物品脚本：" + useScript);
		listener.runScript(useScript, this);
		buffTimer.start();
	}

	public final void equip(ScriptHandler listener)
	{
		listener.runScript(equipScript, this);
	}
	

	
	public final void resumeBuff() { buffTimer.start(); }
	public final void pauseBuff() { buffTimer.stop(); }
	
	public static Item rollOre()
	{
		int i;

		// r runs from 1 to the total. With totals 5, 8, 10, r = 7 is above 5 and at most 8, so the
		// second ore is chosen.
		int r = StringUtil.randomRange(1, oreWeights[oreWeights.length-1]);
		for (i=0; i < oreNames.length; i++)
		{
			// Entries from blank pieces have no name and are skipped. If nothing matches, the
			// method returns null.
			if (oreNames[i] == null) continue;
			if (r <= oreWeights[i]) return new Item(oreNames[i]);
		}
		return null;
	}
	public static Item rollPrize()
	{
		int i;
		int r = StringUtil.randomRange(1, prizeWeights[prizeWeights.length-1]);
		for (i=0; i < prizeNames.length; i++)
		{
			if (prizeNames[i] == null) continue;
			if (r <= prizeWeights[i]) return new Item(prizeNames[i]);
		}
		return null;
	}
}
