package unnamed;

public final class Item
{
	// Private data.
	private static final String [] weaponNames, armorNames;
	private static final int [] weaponWeights, armorWeights;

	
	// Public data.
	public final String name;
	public int hitPoints;
	public int defense;
	public int agility;
	public int attackAdjust;
	public int critRate;
	public int evasion;
	public int maxHealth;
	public int magicPower;
	public int resistance;
	public int category;

	public int effectType;
	public int slot;
	private int powerBase;
	public int level;
	private String useScript;
	public String equipScript;
	public String description;
	
	private Timer rng;

	
	/**
	 * Weights are stored as running totals, so a roll of 1..last total selects by the first total
	 * it does not exceed. Example: weights 3,5 give 3,8.
	 */
	static
	{
		String [] pieces = StringUtil.split(GameConfig.stoneOreDrops, ",");
		weaponNames = new String[pieces.length];
		weaponWeights = new int[pieces.length];

		for (int i=0; i < pieces.length; i++)
		{
			pieces[i] = pieces[i].trim();
			if (pieces[i].length() > 0)
			{
				weaponNames[i] = GameConfig.extractMethodName(pieces[i]);
				weaponWeights[i] = Integer.parseInt(GameConfig.extractArgs(pieces[i])[0]);
				
				// A blank entry leaves a zero total, so the next entry's running total restarts
				// from zero.
				if (i > 0)
					weaponWeights[i] += weaponWeights[i-1];
			}
		}

		pieces = StringUtil.split(GameConfig.lotteryConfig, ",");
		armorNames = new String[pieces.length];
		armorWeights = new int[pieces.length];

		for (int i=0; i < pieces.length; i++)
		{
			pieces[i] = pieces[i].trim();
			if (pieces[i].length() > 0)
			{
				armorNames[i] = GameConfig.extractMethodName(pieces[i]);
				armorWeights[i] = Integer.parseInt(GameConfig.extractArgs(pieces[i])[0]);
				
				if (i > 0)
					armorWeights[i] += armorWeights[i-1];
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
			if (!GameConfig.configItems[i][0].equals(name)) continue;
			
			category = GameConfig.configItems[i][1].equals("材料类") ? 2 : GameConfig.configItems[i][1].equals("装备类") ? 1 : (GameConfig.configItems[i][1].equals("道具类"))? 3:0;
			effectType = GameConfig.configItems[i][2].equals("恢复") ? 1 : GameConfig.configItems[i][2].equals("强化") ? 2 : 0;
			slot = GameConfig.configItems[i][3].equals("武器") ? 1 : 
				GameConfig.configItems[i][3].equals("胸部") ? 2 : 
					GameConfig.configItems[i][3].equals("鞋") ? 3 :
						(GameConfig.configItems[i][3].equals("头部"))? 4 : 0;
			powerBase = Integer.parseInt(GameConfig.configItems[i][4]);
			useScript = GameConfig.configItems[i][5];
			equipScript = GameConfig.configItems[i][6];
			// Field 7 must parse as a long; a bad value throws during construction.
			rng = new Timer(Long.parseLong(GameConfig.configItems[i][7]));
			description = GameConfig.configItems[i][8];
			DebugLog.logTagged(73, name +"<<<---->>>" +GameConfig.configItems[i][7]);
			break;
		}
		
		this.level = level;		
	}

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
	public final void setSeed(long seed)
	{
		rng.duration = seed;
		rng.start();
	}
	public final long getSeed()
	{
		return rng.remaining();
	}
	
	public final void use(ScriptHandler listener)
	{
		DebugLog.logTagged(100, "物品脚本：" + useScript);
		listener.runScript(useScript, this);
		rng.start();
	}

	public final void equip(ScriptHandler listener)
	{
		listener.runScript(equipScript, this);
	}
	

	
	public final void stepRng() { rng.start(); }
	public final void reseedRng() { rng.stop(); }
	
	public static Item rollWeapon()
	{
		int i;

		// An empty table makes the last weight zero and gives a range of 1..0 for the roll.
		int r = StringUtil.randomRange(1, weaponWeights[weaponWeights.length-1]);
		for (i=0; i < weaponNames.length; i++)
		{
			if (weaponNames[i] == null) continue;
			if (r <= weaponWeights[i]) return new Item(weaponNames[i]);
		}
		// Null only when no non-blank entry total reaches the roll.
		return null;
	}
	public static Item rollArmor()
	{
		int i;
		int r = StringUtil.randomRange(1, armorWeights[armorWeights.length-1]);
		for (i=0; i < armorNames.length; i++)
		{
			if (armorNames[i] == null) continue;
			if (r <= armorWeights[i]) return new Item(armorNames[i]);
		}
		return null;
	}
}
