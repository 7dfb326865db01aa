/*
 * Builds one battle enemy from a per-type config: its skills, drops and carried items, a level
 * picked inside a range, and stats taken from the shared stat-table formulas plus random per-type
 * offsets. At runtime, destroy and onStateEnd run the AI, which queues a skill or uses an item,
 * and die pays out experience, gold and drops. The formula parser is static, so order matters.
 * Skill, drop, item and level-bound formulas are evaluated before this enemy's lv is assigned. The
 * stat formulas that follow are evaluated after it.
 */
package unnamed;

import java.io.IOException;

public final class Enemy extends FighterModel {
    /**
     * Loaded once in the static block and shared by every enemy for the base stat formulas. If
     * loading throws, the trace is printed and the field stays null.
     */
    private static ConfigFile configTable;
    /** One scope for every enemy's formulas: the level set as lv is read by the stat formulas. */
    private static final ExpressionParser formulas = new ExpressionParser();
    /**
     * Set by parseAiType: 0 for the animal label and for any unknown label, 1 for the human label.
     */
    private int aiType;
    private int goldBonus;
    private int expBonus;
    private String[] dropNames;
    /**
     * Percent chance out of 100, parallel to dropNames. Blank drop specs leave a null name and a 0
     * chance.
     */
    private int[] dropChances;
    public int enemyType;
    private PlayerProfile profile;

    static {
        try {
            configTable = new ConfigFile("/str/config_enemy.str");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The loaders array is indexed by enemyType, and the config holds this enemy type's keys.
     */
    public Enemy(AnimationLoader[] loaders, int enemyType, ConfigFile config, FightCanvas fightCanvas, PlayerProfile profile) {
        super(loaders[enemyType], Integer.parseInt(config.getValue("移动速度")), Integer.parseInt(config.getValue("攻击偏移")), Integer.parseInt(config.getValue("防御偏移")), fightCanvas);
        this.enemyType = enemyType;
        this.profile = profile;
        this.bag = new Inventory();
        this.stats = new ItemBag();
        // Skills are comma-separated. Each holds at least twelve pipe-separated fields, and a
        // blank entry leaves a null slot that castRandomSkill skips.
        String[] skillSpecs = StringUtil.split(config.getValue("普通技能"), ",");
        this.skills = new Skill[skillSpecs.length];
        this.baseHitRate = 80;

        for(int i = 0; i < skillSpecs.length; ++i) {
            skillSpecs[i] = skillSpecs[i].trim();
            String[] parts = StringUtil.split(skillSpecs[i], "|");
            DebugLog.logTagged(44, "++++++++++++++++++++++");
            if (skillSpecs[i].length() > 0) {
                // Fields 2, 3, 9 and 10 are formulas. The rest are passed as text, except field 8,
                // which becomes a boolean.
                this.skills[i] = new Skill(parts[0], parts[1], (int)formulas.evaluate(parts[2]), (int)formulas.evaluate(parts[3]), parts[4], parts[5], parts[6], parts[7], parts[8].equals("true"), (int)formulas.evaluate(parts[9]), (int)formulas.evaluate(parts[10]), parts[11]);
            }

            DebugLog.logTagged(44, new StringBuffer("----------------").append(i).toString());
        }

        String[] dropSpecs = StringUtil.split(config.getValue("掉落物品"), ",");
        this.dropNames = new String[dropSpecs.length];
        this.dropChances = new int[dropSpecs.length];

        for(int i = 0; i < dropSpecs.length; ++i) {
            dropSpecs[i] = dropSpecs[i].trim();
            if (dropSpecs[i].length() > 0) {
                // The item name comes from extractMethodName, and the drop chance from evaluating
                // the first argument given by extractArgs.
                this.dropNames[i] = GameConfig.extractMethodName(dropSpecs[i]);
                this.dropChances[i] = (int)formulas.evaluate(GameConfig.extractArgs(dropSpecs[i])[0]);
            }
        }

        String[] carriedSpecs = StringUtil.split(config.getValue("携带物品"), ",");

        for(int i = 0; i < carriedSpecs.length; ++i) {
            if (carriedSpecs[i].length() > 0) {
                // Each non-empty spec adds an Item whose second constructor value is the spec's
                // evaluated first argument.
                this.bag.addItem(new Item(GameConfig.extractMethodName(carriedSpecs[i]), (int)formulas.evaluate(GameConfig.extractArgs(carriedSpecs[i])[0])));
            }
        }

        String ultimateSpec;
        if ((ultimateSpec = config.getValue("终极技能").trim()).length() > 0) {
            StringUtil.split(ultimateSpec, "|");
        }

        int minLv = (int)formulas.evaluate(config.getValue("最低等级"));
        int maxLv = (int)formulas.evaluate(config.getValue("最高等级"));
        this.displayName = config.getValue("名字");
        // In tutorial mode the level is always minLv. Otherwise a random pick is capped at the
        // player's level, then raised back to minLv. Example: min 3, max 8, pick 7, player level 5
        // gives 5; with player level 2 it gives 3.
        if (fightCanvas.tutorialMode) {
            formulas.evaluate(new StringBuffer("lv=").append(minLv).toString());
        } else {
            formulas.evaluate(new StringBuffer("lv=").append(Math.max(Math.min(StringUtil.randomRange(minLv, maxLv), profile.level), minLv)).toString());
        }

        DebugLog.logTagged(14, new StringBuffer(String.valueOf(this.displayName)).append(" minLv=").append(minLv).append(" maxLv=").append(maxLv).toString());
        // Each stat is a table formula plus a random offset drawn between this type's min and max
        // modifiers.
        this.baseMaxHp = (int)formulas.evaluate(configTable.getValue("生命值")) + StringUtil.randomRange((int)formulas.evaluate(config.getValue("最小生命修正值")), (int)formulas.evaluate(config.getValue("最大生命修正值")));
        this.baseMaxJiLi = (int)formulas.evaluate(config.getValue("体力值"));
        DebugLog.logTagged(45, new StringBuffer("enemy===jili_max==").append(this.baseMaxJiLi).toString());
        // Clamped at 0, so a negative offset cannot make regeneration negative.
        this.baseJiLiSpeed = Math.max((int)formulas.evaluate(configTable.getValue("体力恢复")) + StringUtil.randomRange((int)formulas.evaluate(config.getValue("最小体力恢复修正值")), (int)formulas.evaluate(config.getValue("最大体力恢复修正值"))), 0);
        this.baseAttack = (int)formulas.evaluate(configTable.getValue("攻击"));
        this.baseDefense = (int)(formulas.evaluate(configTable.getValue("防御")) + StringUtil.randomRange((int)formulas.evaluate(config.getValue("最小防御修正值")), (int)formulas.evaluate(config.getValue("最大防御修正值"))));
        this.counterRate = (int)formulas.evaluate(config.getValue("反击率"));
        this.baseCritRate = (int)formulas.evaluate(configTable.getValue("会心一击"));
        this.expBonus = (int)formulas.evaluate(configTable.getValue("经验值")) + StringUtil.randomRange((int)formulas.evaluate(config.getValue("最小经验修正值")), (int)formulas.evaluate(config.getValue("最大经验修正值")));
        this.goldBonus = (int)formulas.evaluate(configTable.getValue("金钱")) + StringUtil.randomRange((int)formulas.evaluate(config.getValue("最小金钱修正值")), (int)formulas.evaluate(config.getValue("最大金钱修正值")));
        this.aiType = parseAiType(config.getValue("AI类型"));
        this.effectX = (int)formulas.evaluate(config.getValue("战斗数值起点水平偏移"));
        this.effectY = (int)formulas.evaluate(config.getValue("战斗数值起点垂直偏移"));
        // Starts the enemy at full health.
        this.setHp(this.baseMaxHp);
    }

    /**
     * The AI acts only when the enemy is alive, the battle's playerTurn flag is set and its jiLi
     * is full. The base destroy runs afterwards in every case.
     */
    public final boolean destroy() {
        if (this.isAlive() && this.battle.playerTurn && this.jiLi == this.getMaxJiLi()) {
            switch(this.aiType) {
            case 0:
                this.castRandomSkill();
                break;
            case 1:
                // humans may use an item when their health is low
                int hpPercent = this.hp * 100 / this.getMaxHp();
                Item item;
                if ((item = this.bag.pickRandomItem(1)) != null) {
                    if (hpPercent <= 20) {
                        if (StringUtil.chance(30, 100)) {
                            this.useItem(item);
                        } else {
                            this.castRandomSkill();
                        }
                    } else if (hpPercent <= 40) {
                        if (StringUtil.chance(50, 100)) {
                            this.useItem(item);
                        } else {
                            this.castRandomSkill();
                        }
                    } else {
                        this.castRandomSkill();
                    }
                } else {
                    this.castRandomSkill();
                }
                break;
            }
        }

        return super.destroy();
    }

    public final void die() {
        // Type 9 sets the player's HP to resetHp and exits the battle before the normal death
        // handling runs.
        if (this.enemyType == 9) {
            this.profile.setCurrentHp(GameConfig.resetHp);
            this.battle.exitBattle();
        }

        super.die();
        DebugLog.logTagged(37, new StringBuffer(String.valueOf(this.targetX)).append("=====================die===").toString());
        // Rewards are only given while the battle has an owner. Gold goes only to non-animal AI,
        // and each drop is rolled on its own.
        if (this.battle.owner != null) {
            this.battle.addExperience(this.expBonus);
            if (this.aiType != 0) {
                this.battle.addGold(this.goldBonus);
            }

            for(int i = 0; i < this.dropNames.length; ++i) {
                if (this.dropNames[i] != null && StringUtil.chance(this.dropChances[i], 100)) {
                    this.battle.addItemDrop(new Item(this.dropNames[i]));
                }
            }

        }
    }

    /**
     * Always false, so it never blocks the skill roll in onStateEnd.
     */
    private static boolean canFlee() {
        return false;
    }

    /**
     * Counts the affordable skills, then queues a random one of them and reports whether it queued
     * one. When maxZhanYi is positive and zhanYi is full, affordability is judged by zhanYiCost;
     * otherwise by cost against jiLi.
     */
    private boolean castRandomSkill() {
        this.skillOffsetX = 0;
        int count = 0;
        int jiLiValue = this.jiLi;
        int zhanYiValue = this.zhanYi;
        int maxZhan;
        if ((maxZhan = this.maxZhanYi) > 0 && zhanYiValue >= maxZhan) {
            for(int index = 0; index < this.skills.length; ++index) {
                if (this.skills[index] != null && zhanYiValue >= this.skills[index].zhanYiCost) {
                    ++count;
                }
            }
        } else {
            for(int index = 0; index < this.skills.length; ++index) {
                if (this.skills[index] != null && jiLiValue >= this.skills[index].cost) {
                    ++count;
                }
            }
        }

        if (count > 0) {
            int seen = 0;
            // Picks the k-th affordable skill, counted the same way as above.
            int chosen = StringUtil.randomRange(1, count);
            // Recomputes the same condition as the counting loop, so both passes judge
            // affordability the same way.
            boolean byZhanYi = maxZhan > 0 && zhanYiValue >= maxZhan;

            for(int slot = 0; slot < this.skills.length; ++slot) {
                // Example: costs [10, null, 30, 50] with jiLi 35 give a count of 2. If chosen is
                // 2, seen reaches 2 at slot 2, and that skill is queued.
                if (this.skills[slot] != null && (byZhanYi ? zhanYiValue >= this.skills[slot].zhanYiCost : jiLiValue >= this.skills[slot].cost) && ++seen == chosen) {
                    this.addAttackCommand(this.skills[slot]);
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    private static int parseAiType(String typeName) {
        if (typeName.equals("动物")) {
            return 0;
        } else {
            return typeName.equals("人类") ? 1 : 0;
        }
    }

    /**
     * While attacking and the state has not ended, both AI types queue another skill with a 65%
     * chance. With GameConfig.alwaysAttack set, they always do.
     */
    public final void onStateEnd(boolean ended) {
        if (this.isAttacking() && !ended) {
            switch(this.aiType) {
            case 0:
            case 1:
                if (!canFlee() && (StringUtil.chance(65, 100) || GameConfig.alwaysAttack)) {
                    this.castRandomSkill();
                }
            }
        }

        super.onStateEnd(ended);
    }
}
