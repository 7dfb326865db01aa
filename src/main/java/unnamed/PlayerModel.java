package unnamed;

/**
 * The hero in battle, built from the profile: its stats with the worn equipment, its skills, its
 * bag and its buffs.
 */
public final class PlayerModel extends FighterModel {
	private PlayerProfile profile;
	private String[] tips;
	private int tipIndex;

	/** tips, when given, are shown one by one each time the hero's gauge fills. */
	public PlayerModel(AnimationLoader anim, FightCanvas battle, PlayerProfile profile, String[] tips) {
		super(anim, profile.moveSpeed, profile.attackOffset, profile.defenseOffset, battle);
		this.profile = profile;
		this.tips = tips;
		this.skills = profile.skills;
		this.bag = profile.inventory;
		this.stats = profile.taskBook;
		this.displayName = profile.name;
		this.baseMaxHp = profile.getMaxHp();
		// Each base value is the profile's own plus what the worn equipment gives.
		this.baseMaxJiLi = profile.maxJili + profile.mpBonus();
		this.baseJiLiSpeed = profile.jiliSpeed + profile.getEquipJiLiSpeed();
		this.baseAttack = profile.attack + profile.equippedAttack();
		this.baseDefense = profile.defense + profile.equippedDefense();
		this.baseCritRate = profile.critRate + profile.equippedCrit();
		this.counterRate = profile.counterRate + profile.equippedCounter();
		this.baseHitRate = profile.hitRate + profile.equippedHit();
		this.maxZhanYi = profile.warSpirit + profile.equippedZhanYi();
		this.effectX = profile.battleHorizontalOffset;
		this.effectY = profile.battleVerticalOffset;
		this.setHp(profile.currentHp);
	}

	/** Queues the skill at this index of the profile's skills; the hero's own attacks earn valor. */
	public void castSkill(int index) {
		// Marks the attack as the hero's own, so attacked adds valor.
		this.valorActive = true;
		this.addAttackCommand(this.skills[index]);
	}

	public Skill getSkill(int index) {
		return this.skills[index];
	}

	/** The hero's last skill, its ultimate. */
	public Skill getSelectedSkill() {
		// Needs at least one skill.
		return this.skills[this.skills.length - 1];
	}

	/** True while some skill sits on a number key. */
	public boolean hasShortKey() {
		for (int i = 0; i < this.profile.equipSlots.length; i++) {
			// A slot of 0 or more holds a skill index; a negative one is empty.
			if (this.profile.equipSlots[i] >= 0) {
				return true;
			}
		}
		return false;
	}

	public int getZhanYiLimit() {
		return this.maxZhanYi;
	}

	/** A full valor gauge sets off the potential burst. */
	public void setZhanYi(int valor) {
		super.setZhanYi(valor);
		// Only when a limit exists and no burst is running. setAutoFight may refuse, since later
		// bursts cost a fee, so autoFight is read again before the timer restarts.
		if (this.maxZhanYi > 0 && this.zhanYi >= this.maxZhanYi && !this.battle.autoFight) {
			this.battle.setAutoFight(true);
			if (this.battle.autoFight) {
				this.battle.restartTurnTimer();
			}
		}
	}

	/** Each strike also earns the valor of the ammunition it used. */
	public void attacked() {
		super.attacked();
		// No valor is earned during the burst itself.
		if (this.valorActive && !this.battle.autoFight) {
			this.setZhanYi(this.zhanYi + this.battle.ammoZhanYi);
		}
	}

	public boolean destroy() {
		// This is read before super.destroy fills the gauge, so a tip shows only on the frame the
		// gauge becomes full. Each tip shows once, in order.
		boolean wasFull = this.jiLi == this.getMaxJiLi();
		boolean alive = super.destroy();
		if (this.tips != null && !wasFull && this.jiLi == this.getMaxJiLi() && this.tipIndex < this.tips.length) {
			this.battle.showMessage(this.tips[this.tipIndex++]);
		}
		return alive;
	}
}
