/*
 * Holds one hero's stats, equipment, skills, meridian points, gold and task progress, and derives
 * the numeric stats from expression strings. loadConfig fills everything from a keyed config file.
 * setLevel and refreshStats then run the stored expressions through one ExpressionParser, whose
 * named variables such as lv, hp and atk persist between calls. Open meridian points apply their
 * own expressions on top of those base values and make skills available, while equipment bonuses
 * are summed separately from the four equipped items. gainExp drives levelUp, which re-derives
 * stats and refills health; loadConfig must run before skill listing or the equipment sums, since
 * it creates the skills and items they read.
 */
package unnamed;

import java.io.IOException;

public final class PlayerProfile {
  public String name;
  public int level;
  public int exp;
  public int cultivation;
  public int gold;
  /**
   * Experience needed for the next level; refreshStats recomputes it from levelUpExpText at the
   * current lv, and gainExp compares the running total against it.
   */
  public int requiredExp;
  public int moveSpeed;
  public int attackOffset;
  public int defenseOffset;
  public int battleHorizontalOffset;
  public int battleVerticalOffset;
  public int extra;
  public int reserved;
  /**
   * Health before equipment; refreshStats sets it from maxHpText plus any open meridian
   * adjustments, and getMaxHp adds the item bonuses on top.
   */
  private int baseHp;
  public int currentHp;
  /**
   * Expression strings read by loadConfig; they stay null until then, and refreshStats turns a
   * null text into 0 for its stat.
   */
  public String levelUpExpText;
  public String attackText;
  public String defenseText;
  public String maxJiliText;
  public String jiliSpeedText;
  public String maxHpText;
  public String critText;
  public String counterText;
  public String hitText;
  public String warSpiritText;
  /**
   * Derived stats, overwritten by every refreshStats call; they hold no equipment bonuses, which
   * come from the equipped and With sums instead.
   */
  public int attack;
  public int defense;
  public int maxJili;
  public int jiliSpeed;
  public int critRate;
  public int counterRate;
  public int hitRate;
  public int warSpirit;
  /**
   * Equipped pieces for slots 1 to 4; getEquipHpBonus skips a null piece, while the other
   * equipment sums read all four directly.
   */
  public Item weapon;
  public Item armor;
  public Item shoes;
  public Item helmet;
  /**
   * Open flags of the meridian points, grouped by type: six conception, four girdle, six governor
   * and four thrust points, matching types 0 to 3 in isMeridianOpen and setMeridianOpen.
   */
  public boolean conceptionPoint0;
  public boolean conceptionPoint1;
  public boolean conceptionPoint2;
  public boolean conceptionPoint3;
  public boolean conceptionPoint4;
  public boolean conceptionPoint5;
  public boolean girdlePoint0;
  public boolean girdlePoint1;
  public boolean girdlePoint2;
  public boolean girdlePoint3;
  public boolean governorPoint0;
  public boolean governorPoint1;
  public boolean governorPoint2;
  public boolean governorPoint3;
  public boolean governorPoint4;
  public boolean governorPoint5;
  public boolean thrustPoint0;
  public boolean thrustPoint1;
  public boolean thrustPoint2;
  public boolean thrustPoint3;
  /**
   * Filled from the point fields when the constructor runs, when all of them are still false;
   * isMeridianOpen and setMeridianOpen work on the fields, not on this array.
   */
  public boolean[][] meridianOpen;
  /**
   * Raw config entry per point, in the same shape as the points: the first comma field decides
   * whether the point starts open, and any later fields are expressions refreshStats applies while
   * it is open.
   */
  public String[][] meridianConfig;
  public Inventory inventory;
  public ItemBag taskBook;
  /**
   * Thirteen skills created by loadConfig; skills 1 to 6 are made available by conception points
   * and skills 7 to 12 by governor points.
   */
  public Skill[] skills;
  /**
   * Parallel arrays rebuilt by listAvailableSkills: the available skills in index order and their
   * positions in skills.
   */
  public Skill[] equippedSkills;
  public byte[] skillIndexes;
  /**
   * Six entries where -1 marks an empty entry; setEquipSlot keeps any other value in at most one
   * entry.
   */
  public byte[] equipSlots;
  public byte[] taskFlags;
  public byte[] taskStates;
  /** The main task the hero is on, an index into GameConfig.mainTaskPairs. */
  public int taskStage;
  /** Bought compose yields: the small bonus adds 40%, the large one 80%. */
  public boolean strengthenBonusSmall, strengthenBonusLarge, otherBonusSmall, otherBonusLarge;
  /**
   * Keeps expression variables across calls, so a value assigned by one evaluate call, such as lv,
   * is seen by later expressions.
   */
  private ExpressionParser calculator;

  /**
   * Creates empty containers only; every skills entry stays null and no item is equipped until
   * loadConfig runs.
   */
  public PlayerProfile() {
    // Entry 0 starts holding 0 and the other five are empty.
    equipSlots = new byte[] {0, -1, -1, -1, -1, -1};

    meridianOpen         = new boolean[][] {{conceptionPoint0, conceptionPoint1, conceptionPoint2, conceptionPoint3, conceptionPoint4, conceptionPoint5},
                         {girdlePoint0, girdlePoint1, girdlePoint2, girdlePoint3}, {governorPoint0, governorPoint1, governorPoint2, governorPoint3, governorPoint4, governorPoint5},
                         {thrustPoint0, thrustPoint1, thrustPoint2, thrustPoint3}};
    // loadConfig replaces each of these with the config entry for that point.
    meridianConfig     = new String[][] {{"", "", "", "", "", ""}, {"", "", "", ""}, {"", "", "", "", "", ""}, {"", "", "", ""}};
    calculator         = new ExpressionParser();
    inventory          = new Inventory();
    taskBook           = new ItemBag();
    skills             = new Skill[13];
    // Task arrays are sized from the game tables, so an id must be a valid index into the main or
    // the side tasks.
    taskFlags          = new byte[GameConfig.mainTaskPairs.length];
    taskStates         = new byte[GameConfig.sideTaskPairs.length];
  }

  /**
   * Returns "index|name" for each available skill, in skill order, after unlocking skills from
   * open conception and governor points; it also replaces equippedSkills and skillIndexes with
   * matching arrays. With skills 0, 3 and 8 available it returns {"0|...","3|...","8|..."} and
   * skillIndexes becomes {0,3,8}. Every skills entry must exist, so loadConfig has to have run.
   */
  public final String[] listAvailableSkills() {
    unlockSkillsFromMeridians();
    int k = 0;
    for (int i = 0; i < skills.length; i++) {
      if (skills[i].available) {
        k++;
      }
    }
    DebugLog.logTagged(54, "------->>size===" + k);
    String[] skillName = new String[k];
    equippedSkills = new Skill[k];
    skillIndexes = new byte[k];
    int n = 0;
    // The n < k bound stops the second pass once every counted skill has been placed.
    for (int j = 0; (j < skills.length) && (n < k); j++) {
      DebugLog.logTagged(56, "加载技能是否可用：i=" + j + "  " + skills[j].available + "  " + skills[j].name);
      if (skills[j].available) {
        skillName[n] = (j + "|" + skills[j].name);
        equippedSkills[n] = skills[j];
        skillIndexes[n] = ((byte)j);
        DebugLog.logTagged(54, "skillName[k]===" + skillName[n]);
        n++;
      }
    }
    return skillName;
  }

  /**
   * Rebuilds the list and returns the new equippedSkills array, with one entry per available
   * skill; it is empty when none is available.
   */
  public final Skill[] getAvailableSkills() {
    listAvailableSkills();
    return equippedSkills;
  }

  /**
   * Any entry already holding value is cleared to -1 before value is stored at slot, so moving a
   * value removes it from its old entry. From {0,-1,-1,-1,-1,-1}, setEquipSlot(2, 0) gives
   * {-1,-1,0,-1,-1,-1}. slot must be 0 to 5.
   */
  public final void setEquipSlot(int slot, byte value) {
    for (int i = 0; i < equipSlots.length; i++) {
      if (value == equipSlots[i]) {
        equipSlots[i] = -1;
      }
    }
    equipSlots[slot] = value;
  }

  /**
   * Loads the profile from the config at path; any exception, such as a number that
   * Integer.parseInt cannot parse, is caught and reported with path and i, and fields set before
   * the failure keep their values.
   */
  public final void loadConfig(String path, ScriptHandler listener) throws IOException {
    int i;
    i = 0;
    try {
      ConfigFile config = new ConfigFile(path);
      this.name = config.getValue("名字");
      this.moveSpeed = Integer.parseInt(config.getValue("移动速度"));
      this.attackOffset = Integer.parseInt(config.getValue("攻击偏移"));
      this.defenseOffset = Integer.parseInt(config.getValue("防御偏移"));
      this.battleHorizontalOffset = Integer.parseInt(config.getValue("战斗数值起点水平偏移"));
      this.battleVerticalOffset = Integer.parseInt(config.getValue("战斗数值起点垂直偏移"));
      // i counts completed sections, so the error report shows where loading stopped.
      i++;
      // The stat expressions are stored before setLevel, which evaluates them through
      // refreshStats.
      this.levelUpExpText = config.getValue("升级所需经验");
      this.maxHpText = config.getValue("最大生命值");
      this.maxJiliText = config.getValue("最大技力值");
      this.jiliSpeedText = config.getValue("体力恢复");
      this.cultivation = Integer.parseInt(config.getValue("初始修为值"));
      DebugLog.logTagged(45, "唐风playerdata：jili_max_expression=" + this.maxJiliText + " jiliSpeed_expression=" + this.jiliSpeedText);
      this.attackText = config.getValue("攻击");
      this.defenseText = config.getValue("防御");
      this.critText = config.getValue("会心一击");
      this.counterText = config.getValue("反击");
      this.hitText = config.getValue("命中");
      this.warSpiritText = config.getValue("战意");
      i++;
      // setLevel sets lv and derives the stats, including requiredExp and base health, from the
      // texts read above.
      setLevel(Integer.parseInt(config.getValue("初始等级")));
      DebugLog.logTagged(45, "唐风lv=" + config.getValue("初始等级"));
      this.exp = Integer.parseInt(config.getValue("初始经验"));
      setGold(Integer.parseInt(config.getValue("初始金钱")));
      i++;
      // Each item is equipped only if its slot matches the method, so a config entry with another
      // slot leaves that piece null.
      equipWeapon(new Item(config.getValue("初始武器")), listener);
      equipArmor(new Item(config.getValue("初始护甲")), listener);
      equipShoes(new Item(config.getValue("初始鞋子")), listener);
      equipHelmet(new Item(config.getValue("初始头盔")), listener);
      i++;
      // each skill line is a "|"-separated list of twelve fields
      for (int j = 0; j < this.skills.length; j++) {
        DebugLog.logTagged(60, "k=" + j);
        String[] parts = StringUtil.split(config.getValue("技能" + (j + 1)), "|");
        // Fields 2, 3, 9 and 10 are evaluated as expressions, so they can use variables already
        // set such as lv; field 8 counts as true only for the exact text "true".
        this.skills[j] = new Skill(parts[0], parts[1], (int)this.calculator.evaluate(parts[2]), (int)this.calculator.evaluate(parts[3]), parts[4]
                                   , parts[5], parts[6], parts[7], parts[8].equals("true"), (int)this.calculator.evaluate(parts[9]), (int)this.calculator.evaluate(parts[10]), parts[11]);
      }
      i++;
      // Conception, girdle, governor and thrust points are read in that order as types 0 to 3,
      // with six, four, six and four entries; a point starts open only when its first comma field
      // is "是".
      for (int k = 0; k < 6; k++) {
        this.meridianConfig[0][k] = config.getValue("任脉" + (k + 1));
        String[] parts = StringUtil.split(this.meridianConfig[0][k], ",");
        DebugLog.logTagged(49, parts[0] + "+++++++++++++++++++++++");
        if (parts[0].equals("是"))
          setMeridianOpen(0, k, true);
        else
          setMeridianOpen(0, k, false);
      }
      for (int m = 0; m < 4; m++) {
        meridianConfig[1][m] = config.getValue("带脉" + (m + 1));
        String[] parts = StringUtil.split(meridianConfig[1][m], ",");
        if (parts[0].equals("是"))
          setMeridianOpen(1, m, true);
        else
          setMeridianOpen(1, m, false);
      }
      for (int n = 0; n < 6; n++) {
        meridianConfig[2][n] = config.getValue("督脉" + (n + 1));
        String[] parts = StringUtil.split(meridianConfig[2][n], ",");
        if (parts[0].equals("是"))
          setMeridianOpen(2, n, true);
        else
          setMeridianOpen(2, n, false);
      }
      for (int i1 = 0; i1 < 4; i1++) {
        meridianConfig[3][i1] = config.getValue("冲脉" + (i1 + 1));
        String[] parts = StringUtil.split(meridianConfig[3][i1], ",");
        if (parts[0].equals("是"))
          setMeridianOpen(3, i1, true);
        else
          setMeridianOpen(3, i1, false);
      }
      // Points opened from the config add their stats and unlock their skills here, since
      // setLevel ran before the meridians were read.
      refreshStats();
      i++;
      // Inventory and task book are reset before the starting items are added, so a reload keeps
      // no earlier items.
      this.inventory.clear();
      this.taskBook.init();
      String[] items = StringUtil.split(config.getValue("初始物品"), ",");
      // Empty entries from the split are skipped rather than turned into items.
      for (int i2 = 0; i2 < items.length; i2++)
        if (items[i2].length() > 0) {
          DebugLog.logTagged(23, "<<<===" + items[i2]);
          this.inventory.addItem(new Item(items[i2]));
        }
      i++;
      DebugLog.logTagged(57, "maxHp=" + getMaxHp());
      // Health starts full, and getMaxHp includes the bonuses of the items equipped above.
      setCurrentHp(getMaxHp());
    } catch (Exception e) {
      AppDisplay.getInstance().reportError(e, "loadConfig(" + path + ") " + i);
    }
  }

  /**
   * Calls the item's equip hook with listener and stores the item only when its slot is 1;
   * otherwise nothing changes and the current weapon stays. The armor, shoes and helmet methods
   * work the same for slots 2, 3 and 4.
   */
  public final void equipWeapon(Item item, ScriptHandler listener) {
    if (item.slot == 1) {
      item.equip(listener);
      this.weapon = item;
    }
  }

  public final void equipArmor(Item item, ScriptHandler listener) {
    if (item.slot == 2) {
      item.equip(listener);
      this.armor = item;
    }
  }

  public final void equipShoes(Item item, ScriptHandler listener) {
    if (item.slot == 3) {
      item.equip(listener);
      this.shoes = item;
    }
  }

  public final void equipHelmet(Item item, ScriptHandler listener) {
    if (item.slot == 4) {
      item.equip(listener);
      this.helmet = item;
    }
  }

  /**
   * Stores the level, publishes it to the calculator as lv, then re-derives all stats; currentHp
   * is only clamped to the new maximum, not refilled.
   */
  public final void setLevel(int level) {
    this.level = level;
    this.calculator.evaluate("lv=" + level);
    refreshStats();
  }

  /**
   * The refill comes after setLevel so health reaches the new maximum; each level also grants 25
   * cultivation.
   */
  public final void levelUp() {
    setLevel(this.level + 1);
    setCurrentHp(getMaxHp());
    this.cultivation += 25;
  }

  /**
   * Adds amount to exp and levels up while the total reaches requiredExp, recursing with the
   * remainder; returns true if at least one level was gained. Example: exp 80, requirement 100 and
   * amount 150 give 230, one level, then gainExp(130) against the new requirement, say 120, gives
   * another level and leaves exp 10. The recursion ends only once a remainder falls below the
   * requirement.
   */
  public final boolean gainExp(int amount) {
    // The requirement is read before levelUp replaces it with the next level's value.
    int i = this.requiredExp;
    int j = this.level;
    amount = this.exp + amount;
    DebugLog.logTagged(14, "exp=" + amount + "  lv=" + j + "  require=" + i);
    if (amount >= i) {
      this.exp = 0;
      levelUp();
      gainExp(amount - i);
      return true;
    }
    this.exp = amount;
    return false;
  }

  /**
   * Caps gold at 99999; there is no lower bound on the stored value.
   */
  public final void setGold(int amount) {
    this.gold = Math.min(amount, 99999);
  }

  public final void addGold(int amount) {
    setGold(this.gold + amount);
  }

  /**
   * Base health from stats and meridians plus the health adjustments of the equipped items.
   */
  public final int getMaxHp() {
    return this.baseHp + getEquipHpBonus();
  }

  /**
   * Clamps into the range 0 to getMaxHp(): with a maximum of 120, 150 becomes 120 and -5 becomes
   * 0.
   */
  public final void setCurrentHp(int hp) {
    this.currentHp = Math.min(Math.max(hp, 0), getMaxHp());
  }

  /**
   * Sums the health adjustments of the equipped pieces, counting an empty slot as 0.
   */
  private int getEquipHpBonus() {
    int i = 0;
    if (this.weapon != null)
      i = this.weapon.hpAdjust;
    int j = i;
    if (this.armor != null)
      j += this.armor.hpAdjust;
    if (this.shoes != null)
      j += this.shoes.hpAdjust;
    if (this.helmet != null)
      j += this.helmet.hpAdjust;
    return j;
  }

  /**
   * Unlike getEquipHpBonus, this and the other equipped sums read all four slots without a null
   * check, so each slot must hold an item.
   */
  public final int mpBonus() {
    int i = this.weapon.jiLiAdjust;
    int j = i + this.armor.jiLiAdjust;
    j += this.shoes.jiLiAdjust;
    return j + this.helmet.jiLiAdjust;
  }

  public final int getEquipJiLiSpeed() {
    int i = this.weapon.jiLiSpeedAdjust;
    int j = i + this.armor.jiLiSpeedAdjust;
    j += this.shoes.jiLiSpeedAdjust;
    return j + this.helmet.jiLiSpeedAdjust;
  }

  public final int equippedAttack() {
    DebugLog.logTagged(60, "equippedAttack==" + this.armor);
    int i = this.weapon.getAttackAdjust();
    int j = i + this.armor.getAttackAdjust();
    j += this.shoes.getAttackAdjust();
    return j + this.helmet.getAttackAdjust();
  }

  /**
   * Total attack bonus as if item replaced the piece in its own slot while the other three stay; a
   * slot outside 1 to 4 gives 0. With weapon 10, armor 2, shoes 1 and helmet 0, a weapon of 15
   * gives 18 where equippedAttack gives 13. defenseWith, counterWith, zhanYiWith, critWith and
   * hitWith follow the same pattern.
   */
  public final int attackWith(Item item) {
    int i = 0;
    switch (item.slot) {
    case 1:
      i = item.getAttackAdjust() + this.armor.getAttackAdjust() + this.shoes.getAttackAdjust() + this.helmet.getAttackAdjust();
      break;
    case 2:
      i = this.weapon.getAttackAdjust() + item.getAttackAdjust() + this.shoes.getAttackAdjust() + this.helmet.getAttackAdjust();
      break;
    case 3:
      i = this.weapon.getAttackAdjust() + this.armor.getAttackAdjust() + item.getAttackAdjust() + this.helmet.getAttackAdjust();
      break;
    case 4:
      i = this.weapon.getAttackAdjust() + this.armor.getAttackAdjust() + this.shoes.getAttackAdjust() + item.getAttackAdjust();
      break;
    }
    return i;
  }

  public final int equippedDefense() {
    int i = this.weapon.defenseAdjust;
    int j = i + this.armor.defenseAdjust;
    j += this.shoes.defenseAdjust;
    return j + this.helmet.defenseAdjust;
  }

  public final int defenseWith(Item item) {
    int i = 0;
    switch (item.slot) {
    case 1:
      i = item.defenseAdjust + this.armor.defenseAdjust + this.shoes.defenseAdjust + this.helmet.defenseAdjust;
      break;
    case 2:
      i = this.weapon.defenseAdjust + item.defenseAdjust + this.shoes.defenseAdjust + this.helmet.defenseAdjust;
      break;
    case 3:
      i = this.weapon.defenseAdjust + this.armor.defenseAdjust + item.defenseAdjust + this.helmet.defenseAdjust;
      break;
    case 4:
      i = this.weapon.defenseAdjust + this.armor.defenseAdjust + this.shoes.defenseAdjust + item.defenseAdjust;
      break;
    }
    return i;
  }

  public final int equippedCounter() {
    int i = this.weapon.counterAdjust;
    int j = i + this.armor.counterAdjust;
    j += this.shoes.counterAdjust;
    return j + this.helmet.counterAdjust;
  }

  public final int counterWith(Item item) {
    int i = 0;
    switch (item.slot) {
    case 1:
      i = item.counterAdjust + this.armor.counterAdjust + this.shoes.counterAdjust + this.helmet.counterAdjust;
      break;
    case 2:
    	i = this.weapon.counterAdjust + item.counterAdjust + this.shoes.counterAdjust + this.helmet.counterAdjust;
    	break;
    case 3:
      i = this.weapon.counterAdjust + this.armor.counterAdjust + item.counterAdjust + this.helmet.counterAdjust;
      break;
    case 4:
      i = this.weapon.counterAdjust + this.armor.counterAdjust + this.shoes.counterAdjust + item.counterAdjust;
      break;
    }
    return i;
  }

  public final int equippedZhanYi() {
    int i = this.weapon.zhanYiAdjust;
    int j = i + this.armor.zhanYiAdjust;
    j += this.shoes.zhanYiAdjust;
    return j + this.helmet.zhanYiAdjust;
  }

  public final int zhanYiWith(Item item) {
    int i = 0;
    switch (item.slot) {
    case 1:
      i = item.zhanYiAdjust + this.armor.zhanYiAdjust + this.shoes.zhanYiAdjust + this.helmet.zhanYiAdjust;
      break;
    case 2:
      i = this.weapon.zhanYiAdjust + item.zhanYiAdjust + this.shoes.zhanYiAdjust + this.helmet.zhanYiAdjust;
      break;
    case 3:
      i = this.weapon.zhanYiAdjust + this.armor.zhanYiAdjust + item.zhanYiAdjust + this.helmet.zhanYiAdjust;
      break;
    case 4:
      i = this.weapon.zhanYiAdjust + this.armor.zhanYiAdjust + this.shoes.zhanYiAdjust + item.zhanYiAdjust;
      break;
    }
    return i;
  }

  public final int equippedCrit() {
    int i = this.weapon.critAdjust;
    int j = i + this.armor.critAdjust;
    j += this.shoes.critAdjust;
    return j + this.helmet.critAdjust;
  }

  public final int critWith(Item item) {
    int i = 0;
    switch (item.slot) {
    case 1:
      i = item.critAdjust + this.armor.critAdjust + this.shoes.critAdjust + this.helmet.critAdjust;
      break;
    case 2:
    	i = this.weapon.critAdjust + item.critAdjust + this.shoes.critAdjust + this.helmet.critAdjust;
    	break;
    case 3:
    	i = this.weapon.critAdjust + this.armor.critAdjust + item.critAdjust + this.helmet.critAdjust;
    	break;
    case 4:
      i = this.weapon.critAdjust + this.armor.critAdjust + this.shoes.critAdjust + item.critAdjust;
      break;
    }
    return i;
  }

  public final int equippedHit() {
    int i = this.weapon.hitAdjust;
    int j = i + this.armor.hitAdjust;
    j += this.shoes.hitAdjust;
    return j + this.helmet.hitAdjust;
  }

  public final int hitWith(Item item) {
    int i = 0;
    switch (item.slot) {
    case 1:
      i = item.hitAdjust + this.armor.hitAdjust + this.shoes.hitAdjust + this.helmet.hitAdjust;
      break;
    case 2:
      i = this.weapon.hitAdjust + item.hitAdjust + this.shoes.hitAdjust + this.helmet.hitAdjust;
      break;
    case 3:
      i = this.weapon.hitAdjust + this.armor.hitAdjust + item.hitAdjust + this.helmet.hitAdjust;
      break;
    case 4:
      i = this.weapon.hitAdjust + this.armor.hitAdjust + this.shoes.hitAdjust + item.hitAdjust;
      break;
    }
    return i;
  }

  /**
   * Re-derives every stat for the current lv: evaluates each text, writes the results into the
   * calculator's variables, runs the expressions of open meridian points, then reads the variables
   * back. Each call resets those nine variables from the texts before the meridian step, and
   * requiredExp is not read back after it.
   */
  public final void refreshStats() {
    unlockSkillsFromMeridians();
    this.requiredExp = ((this.levelUpExpText != null) ? (int)this.calculator.evaluate(this.levelUpExpText) : 0);
    this.baseHp = ((this.maxHpText != null) ? (int)this.calculator.evaluate(this.maxHpText) : 0);
    this.maxJili = ((this.maxJiliText != null) ? (int)this.calculator.evaluate(this.maxJiliText) : 0);
    this.jiliSpeed = ((this.jiliSpeedText != null) ? (int)this.calculator.evaluate(this.jiliSpeedText) : 0);
    this.attack = ((this.attackText != null) ? (int)this.calculator.evaluate(this.attackText) : 0);
    this.defense = ((this.defenseText != null) ? (int)this.calculator.evaluate(this.defenseText) : 0);
    this.critRate = ((this.critText != null) ? (int)this.calculator.evaluate(this.critText) : 0);
    this.counterRate = ((this.counterText != null) ? (int)this.calculator.evaluate(this.counterText) : 0);
    this.hitRate = ((this.hitText != null) ? (int)this.calculator.evaluate(this.hitText) : 0);
    this.warSpirit = ((this.warSpiritText != null) ? (int)this.calculator.evaluate(this.warSpiritText) : 0);
    DebugLog.logTagged(75, "-------》》》生命值：" + this.baseHp);
    // The base values are published under these names so the meridian expressions evaluated next
    // can change them.
    this.calculator.evaluate("hp=" + this.baseHp);
    this.calculator.evaluate("jili=" + this.maxJili);
    this.calculator.evaluate("atk=" + this.attack);
    this.calculator.evaluate("def=" + this.defense);
    this.calculator.evaluate("jilispeed=" + this.jiliSpeed);
    this.calculator.evaluate("zhanyi=" + this.warSpirit);
    this.calculator.evaluate("mingzhong=" + this.hitRate);
    this.calculator.evaluate("fanji=" + this.counterRate);
    this.calculator.evaluate("huixin=" + this.critRate);
    // open meridians apply their extra expressions (fields after the first) to the stats
    for (int i = 0; i < this.meridianConfig.length; i++)
      for (int j = 0; j < this.meridianConfig[i].length; j++) {
        DebugLog.logTagged(75, "==jingmaiXD==" + this.meridianConfig[i][j]);
        String[] parts;
        // The split only runs for open points, and a point whose entry holds just its open field
        // applies nothing.
        if ((isMeridianOpen(i, j)) && 
          ((parts = StringUtil.split(this.meridianConfig[i][j], ",")).length > 1)) {
          for (int k = 1; k < parts.length; k++) {
            DebugLog.logTagged(75, "==jingmaiXD==" + j + "=" + k + "=|" + parts[k]);
            this.calculator.evaluate(parts[k]);
          }
        }
      }
    // Reading the variables back picks up whatever the meridian expressions assigned; with no open
    // point they equal the base values set above.
    this.baseHp = (int)this.calculator.evaluate("hp");
    this.maxJili = (int)this.calculator.evaluate("jili");
    this.attack = (int)this.calculator.evaluate("atk");
    this.defense = (int)this.calculator.evaluate("def");
    this.jiliSpeed = (int)this.calculator.evaluate("jilispeed");
    this.warSpirit = (int)this.calculator.evaluate("zhanyi");
    this.hitRate = (int)this.calculator.evaluate("mingzhong");
    this.counterRate = (int)this.calculator.evaluate("fanji");
    this.critRate = (int)this.calculator.evaluate("huixin");
    DebugLog.logTagged(75, "---END----》》》生命值：" + this.baseHp);
    // Clamps current health to the new maximum, which may have dropped; it never raises health.
    setCurrentHp(this.currentHp);
  }

  /**
   * Opening conception point i unlocks skills[i+1] and governor point i unlocks skills[i+7];
   * girdle and thrust points unlock none. Flags are only ever set, so closing a point leaves its
   * skill available.
   */
  private void unlockSkillsFromMeridians()
  {
    int i = 0;
    for (i = 0; i < 6; i++) {
      if (isMeridianOpen(0, i)) {
        this.skills[(i + 1)].available = true;
      }
    }
    for (i = 0; i < 6; i++)
      if (isMeridianOpen(2, i))
        this.skills[(i + 7)].available = true;
  }

  // returns the cultivation cost of the point, or -1 if it cannot be afforded
  public final int getMeridianCost(int type, int index)
  {
    // Tiers cover every valid point with costs 30, 40, 50, 60, 70 and 200, where governor point 5
    // is the only one at 200; a pair outside the meridians gives -1. Nothing is deducted here.
    // Example: governor point 5 with 150 cultivation gives -1, with 250 it gives 200.
    int i = -1;
    if (((type == 0) && (index == 0)) || 
      ((type == 0) && (index == 1)) || 
      ((type == 1) && (index == 0)) || 
      ((type == 2) && (index == 0)) || 
      ((type == 2) && (index == 3)) || 
      ((type == 3) && (index == 0)) || 
      ((type == 3) && (index == 1))) {
      if (this.cultivation >= 30)
        i = 30;
      return i;
    }if ((type == 1) && (index == 1))
    {
		if (this.cultivation >= 40)
			i = 40;
    	return i;
    }
    if (((type == 0) && (index == 3)) || 
      ((type == 0) && (index == 4)) || 
      ((type == 2) && (index == 1)) || 
      ((type == 2) && (index == 4))) {
      if (this.cultivation >= 50)
        i = 50;
      return i;
    }if ((type == 1) && (index == 2)) {
      if (this.cultivation >= 60)
        i = 60;
      return i;
    }if (((type == 0) && (index == 2)) || 
      ((type == 0) && (index == 5)) || 
      ((type == 1) && (index == 3)) || 
      ((type == 2) && (index == 2)) || 
      ((type == 3) && (index == 2)) || 
      ((type == 3) && (index == 3))) {
      if (this.cultivation >= 70)
        i = 70;
      return i;
    }if ((type == 2) && (index == 5)) {
      if (this.cultivation >= 200)
        i = 200;
      return i;
    }

    return i;
  }

  /**
   * id must index taskStates; the stored byte is returned widened to int.
   */
  public final int getTaskState(int id) {
    DebugLog.logTagged(60, "getTask--ID=" + id);
    return this.taskStates[id];
  }

  public final void setTaskState(int id, int state) {
    DebugLog.logTagged(60, "ID=" + id + "  state=" + state);
    // The cast keeps the low eight bits, so a state must lie in -128 to 127 to read back
    // unchanged; 200 would read back as -56.
    this.taskStates[id] = ((byte)state);
  }

  public final void setTaskFlag(int id, int value) {
    // Same byte truncation as setTaskState, on the flags array sized from the main tasks.
    this.taskFlags[id] = ((byte)value);
  }

  public final boolean isMeridianOpen(int type, int index)
  {
	 // Type 0 to 3 selects the conception, girdle, governor or thrust fields; an unknown type or
	 // index returns false.
	 switch (type) {
    case 0:
      switch (index) {
      case 0:
        return this.conceptionPoint0;
      case 1:
        return this.conceptionPoint1;
      case 2:
        return this.conceptionPoint2;
      case 3:
        return this.conceptionPoint3;
      case 4:
        return this.conceptionPoint4;
      case 5:
        return this.conceptionPoint5;
      default:
        return false;
      } 
    case 1:
      switch (index) {
      case 0:
        return this.girdlePoint0;
      case 1:
        return this.girdlePoint1;
      case 2:
        return this.girdlePoint2;
      case 3:
        return this.girdlePoint3;
      default:
        return false;
      } 
    case 2:
      switch (index) {
      case 0:
        return this.governorPoint0;
      case 1:
        return this.governorPoint1;
      case 2:
        return this.governorPoint2;
      case 3:
        return this.governorPoint3;
      case 4:
        return this.governorPoint4;
      case 5:
        return this.governorPoint5;
      default:
        return false;
      } 
    case 3:
      switch (index) {
      case 0:
        return this.thrustPoint0;
      case 1:
        return this.thrustPoint1;
      case 2:
        return this.thrustPoint2;
      case 3:
        return this.thrustPoint3;
      default:
        return false;
      } 
    } 

    return false;
  }

  public final void setMeridianOpen(int type, int index, boolean open)
  {
			// Only stores the flag, so callers must run refreshStats for stat changes and skill
			// unlocks to take effect; an unknown type or index is ignored.
			switch (type) {
	        case 0:
	        switch (index) {
	          case 0:
	          this.conceptionPoint0 = open;
	          return;
	          case 1:
	          this.conceptionPoint1 = open;
	          return;
	          case 2:
	          this.conceptionPoint2 = open;
	          return;
	          case 3:
	          this.conceptionPoint3 = open;
	          return;
	          case 4:
	          this.conceptionPoint4 = open;
	          return;
	          case 5:
	          this.conceptionPoint5 = open;
	          return;
	          default:
	          return;
	          } 
	          case 1:
	          switch (index) {
	          case 0:
	          this.girdlePoint0 = open;
	          return;
	          case 1:
	          this.girdlePoint1 = open;
	          return;
	          case 2:
	          this.girdlePoint2 = open;
	          return;
	          case 3:
	          this.girdlePoint3 = open;
	          return;
	          default:
	          return;
	          } 
	          case 2:
	          switch (index) {
	          case 0:
	          this.governorPoint0 = open;
	          return;
	          case 1:
	          this.governorPoint1 = open;
	          return;
	          case 2:
	          this.governorPoint2 = open;
	          return;
	          case 3:
	          this.governorPoint3 = open;
	          return;
	          case 4:
	          this.governorPoint4 = open;
	          return;
	          case 5:
	          this.governorPoint5 = open;
	          return;
	          default:
	          return;
	          } 
	          case 3:
	          switch (index) {
	          case 0:
	          this.thrustPoint0 = open;
	          return;
	          case 1:
	          this.thrustPoint1 = open;
	          return;
	          case 2:
	          this.thrustPoint2 = open;
	          return;
	          case 3:
	          this.thrustPoint3 = open;
	          return;
	          default:
	          return;
	          }
	          default:
	          break;
	        }
  }
}
