/*
 * Models one fighter in a side-view battle: its stats, a queue of skills to perform, and an
 * integer state that picks its animations and its next step. Effective stats are base values plus
 * bonuses read from the stats bag. destroy() runs the per-call update: it drains shown damage,
 * runs the script on the current animation frame, refills jiLi, moves the fighter, steers the
 * camera and hands the turn back. addAttackCommand and nextAttack start skills, frame scripts sent
 * through runScript deal damage and roll dodge or counter, and animation ends reach onStateEnd,
 * which chooses the next attack, a run back home, or death. Two fighters read and set each other's
 * flags through target.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the animation listener (onEffectEnd), the renderer for stretched drawing (drawRegion)
 * and the handler for frame scripts (runScript).
 */
public class FighterModel extends Actor implements AnimationListener, Renderer, ScriptHandler {
   /* 角色的攻击方式 */
   public Skill[] skills;
   /**
    * Home position; the drawn position is fixed plus offset, so an offset of zero means the
    * fighter stands at home.
    */
   public int fixedX;
   public int fixedY;
   /**
    * X the camera steers toward while this is the current actor: the opponent's x for ranged
    * skills, the melee approach point, or fixedX when running back.
    */
   public int targetX;
   public Inventory bag;
   /**
    * Source of every bonus added to base stats; destroy() also calls its update and tick methods
    * each time.
    */
   public ItemBag stats;
   public FightCanvas battle;
   public ExpressionParser evaluator;
   public int baseMaxHp;
   public int baseMaxJiLi;
   /**
    * Percent chance that this fighter counters when it is the target; tryDefend reads it from the
    * attacker's target.
    */
   public int counterRate;
   public int baseAttack;
   public int baseDefense;
   public int baseCritRate;
   public int baseHitRate;
   /**
    * Skill resource, kept in 0..getMaxJiLi() by setJiLi; it refills by getJiLiSpeed() per
    * destroy() call while it is the player's turn and the battle is idle.
    */
   public int jiLi;
   /**
    * Clamped to 0..getMaxHp(); getHp() adds pendingDamage on top, so the shown value lags behind
    * this one.
    */
   public int hp;
   /**
    * Gained on landed hits while valorActive, kept in 0..maxZhanYi.
    */
   public int zhanYi;
   /**
    * Offsets passed to each FloatingText created for this fighter.
    */
   public int effectX;
   public int effectY;
   public int baseJiLiSpeed;
   /* 战意满槽值 */
   public int maxZhanYi;
   public String displayName;
   /* 本次攻击是否已触发闪避或反击 */
   public boolean talentDone;
   /**
    * While true, each hit that lands through attackTarget adds its valorGain to zhanYi, except in
    * auto-fight; reset() clears it on the target.
    */
   public boolean valorActive;
   /**
    * Set on the defender by tryDefend; while set, attackTarget deals no damage to it and forceKill
    * mostly skips it.
    */
   public boolean counterattacked;
   /**
    * Set on the defender by tryDefend; makes playHurt play "duck" and blocks damage the same way
    * counterattacked does.
    */
   public boolean dodged;
   /**
    * The opponent; its dodge, counter and valor flags and its pendingAttack are written from here,
    * and onStateEnd can point it at the battle's current actor.
    */
   public FighterModel target;
   /* 待显示的天赋名称 */
   private String pendingTalent;
   /* 待执行的反击动作 */
   private Skill pendingAttack;
   /* 当前正在执行的攻击 */
   public Skill currentAttack;
   /**
    * Moved into or out of offsetX when nextAttack flips facingRight.
    */
   public int skillOffsetX;
   private AnimationLoader loader;
   /**
    * One-shot animation drawn over the fighter in paint and updated in destroy until it finishes.
    */
   private Animation effect;
   /* 浮空文字列表（伤害数字等） */
   private Vector effects;
   /* 待执行攻击队列（按顺序逐一取出执行） */
   public Vector attackQueue;
   /* 本回合已派发的攻击记录 */
   private Vector attackHistory;
   /**
    * HP lost but still shown; takeDamage adds the real loss, destroy drains it, reset zeroes it.
    */
   private int pendingDamage;
   /* 目标未就绪时暂停，下一帧重新处理动作结束 */
   private boolean needIdle;
   /* 为 false 时 offsetX 已减去 skillOffsetX（特殊技能） */
   private boolean facingRight;
   /**
    * Displacement from the home position, changed by moveTowardTarget, nextAttack and state 6.
    */
   private int offsetX;
   private int offsetY;
   /**
    * Scale numerator and denominator for drawRegion; the denominator must not be zero when
    * drawing.
    */
   private int stretchDenominator;
   private int stretchNumerator;
   /**
    * Values seen: 0 idle, 1 moving (run or runback), 2 attacking, 3 hurt, 4 dying, 5 dead, 6 about
    * to appear beside the opponent, 7 playing "comeout", 8 standing while the opponent counters.
    */
   private int state;
   /**
    * Largest step per move along the main axis, also the normal camera speed.
    */
   private int moveSpeed;
   /**
    * X offsets added to attacker and defender positions to find the point where a melee attacker
    * stops.
    */
   private int attackOffset;
   private int defenseOffset;
   /* 远程攻击时镜头移动加速 */
   private boolean fastMove = false;
   /**
    * Set by setFlashArcs and cleared by the next paint, so the arcs show for one paint only.
    */
   private boolean flashEffect;
   /* 为 true 时镜头不跟随 targetX */
   private boolean cameraLocked;
   /* 两组圆弧的位置与尺寸（x, y, 宽, 高） */
   private int[] flashArcs;

   /**
    * The three vectors must exist before resetToStand runs, because it clears the attack queue and
    * history.
    */
   public FighterModel(AnimationLoader loader, int moveSpeed, int attackOffset, int defenseOffset, FightCanvas battle) {
      super(loader.getAnimation("stand"), 0, 0);
      this.facingRight = true;
      this.battle = battle;
      this.loader = loader;
      this.moveSpeed = moveSpeed;
      this.attackOffset = attackOffset;
      this.defenseOffset = defenseOffset;
      this.effects = new Vector();
      this.attackQueue = new Vector();
      this.attackHistory = new Vector();
      this.flashArcs = new int[8];
      this.evaluator = new ExpressionParser();
      loader.getAnimation("shadow");
      this.resetToStand();
   }

   public final boolean usesImage(int imageIndex) {
      return this.loader.usesImage(imageIndex);
   }

   /**
    * Only swaps the shape; callers that need onEffectEnd must set shape.listener afterward, as the
    * attack, hurt and death paths do.
    */
   public final void playAction(String seqId) {
      DebugLog.logTagged(100, new StringBuffer("动画序列名称：").append(seqId).toString());
      Animation animation = this.loader.getAnimation(seqId);
      this.setShape(animation);
   }

   public final void setFixedPosition(int x, int y) {
      DebugLog.logTagged(34, new StringBuffer("=x=").append(x).append("=y=").append(y).toString());
      this.fixedX = x;
      this.fixedY = y;
   }

   public final int getAbsoluteX() {
      return this.fixedX + this.offsetX;
   }

   public final int getAbsoluteY() {
      // Reports 0 instead of the real y while ExecutionGuard says it is suspended.
      if(ExecutionGuard.isSuspended()) {
         return 0;
      } else {
         return this.fixedY + this.offsetY;
      }
   }

   /**
    * Not floored, unlike getDefense, so a large negative bonus can give negative attack.
    */
   public int getAttack() {
      return this.baseAttack + this.stats.attackBonus;
   }

   public final int getDefense() {
      int defense = this.baseDefense + this.stats.defenseBonus;
      return Math.max(defense, 0);
   }

   /**
    * The skill's bonus is a decimal string, so a non-numeric value throws NumberFormatException;
    * with no current attack it counts as 0. Capped at 100: base 10, skill "15", bag 5 gives 30;
    * base 90 plus "20" gives 100.
    */
   public final int getCritRate() {
      int skillBonus = Integer.parseInt(this.currentAttack != null ? this.currentAttack.critBonus : "0");
      return Math.min(this.baseCritRate + skillBonus + this.stats.critBonus, 100);
   }

   /**
    * Same sum as getCritRate but for hit chance; it is 0 while suspended, which makes tryDefend's
    * evade chance 100.
    */
   public int getHitRate() {
      if(ExecutionGuard.isSuspended()) {
         return 0;
      } else {
         int skillBonus = Integer.parseInt(this.currentAttack != null ? this.currentAttack.hitBonus : "0");
         int hitRate = this.baseHitRate + skillBonus + this.stats.hitBonus;
         return Math.min(hitRate, 100);
      }
   }

   public final void setHp(int hp) {
      this.hp = Math.min(Math.max(hp, 0), this.getMaxHp());
   }

   public final int getHp() {
      // Shown HP: with hp 60 and pendingDamage 30 this returns 90, falling toward 60 as destroy
      // drains the ghost.
      return this.hp + this.pendingDamage;
   }

   public final int getMaxHp() {
      return this.baseMaxHp + this.stats.maxHpBonus;
   }

   public void setJiLi(int jiLi) {
      this.jiLi = Math.min(Math.max(jiLi, 0), this.getMaxJiLi());
   }

   public final int getMaxJiLi() {
      return this.baseMaxJiLi + this.stats.maxJiLiBonus;
   }

   public void setZhanYi(int valor) {
      this.zhanYi = Math.min(Math.max(valor, 0), this.maxZhanYi);
   }

   public final void reduceZhanYi(int amount) {
      if(ExecutionGuard.isSuspended()) {
         return;
      } else {
         // Subtracts and clamps to 0..maxZhanYi; a negative amount raises it. No change while
         // suspended.
         this.zhanYi = Math.min(Math.max(this.zhanYi - amount, 0), this.maxZhanYi);
      }
   }

   public final int getJiLiSpeed() {
      return this.baseJiLiSpeed + this.stats.jiLiSpeedBonus;
   }

   public final boolean isFacingTarget() {
      // True when this fighter stands left of its target; takeDamage uses it to choose the
      // floating text's direction value (1 or 2).
      return this.fixedX < this.target.fixedX;
   }

   /**
    * Draws the sprite, then the pending flash arcs once, then the magic effect until it finishes.
    */
   public final void paint(Graphics g, int x, int y, int clipX, int clipY, int clipW, int clipH) {
      super.paint(g, x, y, clipX, clipY, clipW, clipH);
      if(this.flashEffect) {
         this.flashEffect = false;
         // 16777215 is 0xFFFFFF, white; each arc is a full 360-degree ellipse offset from the draw
         // position.
         g.setColor(16777215);
         g.setClip(clipX, clipY, clipW, clipH);
         g.drawArc(x + this.flashArcs[0], y + this.flashArcs[1], this.flashArcs[2], this.flashArcs[3], 0, 360);
         g.drawArc(x + this.flashArcs[4], y + this.flashArcs[5], this.flashArcs[6], this.flashArcs[7], 0, 360);
      }

      if(this.effect != null && !this.effect.finished) {
         DebugLog.logTagged(44, new StringBuffer("-----magic---------------------x=").append(x).append(" y=").append(y).toString());
         this.effect.draw(g, this.images, x, y, clipX, clipY, clipW, clipH, null);
      }
   }

   /**
    * Each floating text is drawn at x minus this fighter's absolute x plus the text's own offset.
    */
   public final void drawEffects(Graphics g, int x, int y, FightUI ui) {
      for(int i = 0; i < this.effects.size(); ++i) {
         FloatingText text = (FloatingText)this.effects.elementAt(i);
         text.paint(g, x - this.getAbsoluteX() + text.offsetX, y, ui);
      }
   }

   /**
    * Per-call update; the order matters, since the frame script runs before movement and the
    * camera check, and needIdle is retried before floating texts age. Returns what Actor.destroy
    * returns.
    */
   public boolean destroy() {
      this.stats.update();
      DebugLog.logTagged(61, "11111");
      CollisionFrame frame = this.shape.getFrame();
      // Per-frame drain of the displayed damage: hpGhostFadeSpeed * maxHp / clock rate, floored at
      // 0. The clock rate must be non-zero.
      if(this.pendingDamage > 0) {
         // Example: fade speed 2, max HP 500, rate 20 gives 2 * 500 / 20 = 50 removed per call.
         int decay = GameConfig.hpGhostFadeSpeed * this.getMaxHp() / AppDisplay.getInstance().getRate();
         this.pendingDamage = Math.max(this.pendingDamage - decay, 0);
      }

      // Clearing the label makes each frame's script run once even if the same frame stays on
      // screen for several calls.
      if(frame != null && frame.label != null) {
         this.runScript(frame.label, null);
         frame.label = null;
      }

      DebugLog.logTagged(61, "222222");
      DebugLog.logTagged(40, new StringBuffer(String.valueOf(this.battle.playerTurn)).append("=======").append(this.battle.isIdle()).append("-------------------").toString());
      if(this.battle.playerTurn && this.battle.isIdle()) {
         DebugLog.logTagged(68, ">>>>>>>fight.actionEnabled()&&fight.isFighting()-------------------");
         this.stats.tickFighting();
         // Example: jiLi 95, speed 10, max 100 gives 100.
         int newJiLi = Math.min(this.getMaxJiLi(), this.jiLi + this.getJiLiSpeed());
         this.setJiLi(newJiLi);
      } else {
         this.stats.tickIdle();
      }

      if(this.state == 1) {
         this.moveTowardTarget();
      }

      DebugLog.logTagged(61, "3333333");
      // Only the fighter whose action is in progress steers the camera and can give the turn back.
      if(this.battle.currentActor == this) {
         if(this.isAlive()) {
            // Captured before the camera moves, so the turn returns only when the camera already
            // sat on targetX at the start of this call, the fighter is idle and no floating text
            // remains.
            int cameraX = this.battle.cameraX;
            if(!this.cameraLocked) {
               this.battle.moveCameraTowards(this.targetX, this.fastMove?120:this.moveSpeed);
               DebugLog.logTagged(37, new StringBuffer(String.valueOf(this.targetX)).append("==*updateupdateupdateupdateupdate**====").toString());
            }

            if(this.state == 0 && this.targetX == cameraX && this.effects.size() == 0) {
               DebugLog.logTagged(14, "===update11====");
               this.battle.setPlayerTurn(true);
            }
         } else if(this instanceof PlayerModel && this.battle.moveCameraTowards(this.targetX, 1) && this.isDead()) {
            DebugLog.logTagged(14, "===update222====");
            this.battle.setPlayerTurn(true);
         }
      }

      DebugLog.logTagged(71, "44444444");
      if(this.needIdle) {
         this.needIdle = false;
         this.onStateEnd(true);
      }

      int i = 0;

      // The index advances only when a text is kept, so removing one doesn't skip the next.
      while(i < this.effects.size()) {
         if(((FloatingText)this.effects.elementAt(i)).update()) {
            ++i;
         } else {
            this.effects.removeElementAt(i);
         }
      }

      DebugLog.logTagged(61, "5555555555");
      if(this.effect != null) {
         this.effect.update();
      }

      return super.destroy();
   }

   /**
    * Returns true when the skill was accepted, started or queued; false when there is no living
    * opponent, too little jiLi, the wrong state or not the player's turn.
    */
   public final boolean addAttackCommand(Skill skill) {
      FighterModel opponent = this.target;
      if(opponent != null && opponent.isAlive()) {
         DebugLog.logTagged(37, "-----------addAttackCommand---------------");
         // When not idle, jiLi must cover this skill plus everything already queued, unless
         // auto-fight is on. From idle, jiLi must be completely full.
         if(this.state != 0) {
            // Example: cost 20 with queued costs 15 and 10 needs at least 45 jiLi.
            int totalCost = skill.cost;

            for(int i = 0; i < this.attackQueue.size(); ++i) {
               Skill queued = (Skill)this.attackQueue.elementAt(i);
               totalCost += queued.cost;
            }

            if(this.jiLi < totalCost && !this.battle.autoFight) {
               DebugLog.logTagged(37, "-----------getJiLi()<enCost---------------");
               return false;
            }
         } else if(this.jiLi < this.getMaxJiLi()) {
            return false;
         }

         DebugLog.logTagged(37, new StringBuffer("-----------addAttackCommand-------------state--").append(this.state).toString());
         switch(this.state) {
         case 0:
            // From idle a skill starts only on the player's turn; it takes the turn, makes this
            // the current actor and records the skill.
            if(this.battle.playerTurn) {
               DebugLog.logTagged(14, "===addAttackCommand====");
               this.battle.setPlayerTurn(false);
               this.battle.panCamera(this.getAbsoluteX());
               this.battle.currentActor = this;
               this.attackQueue.addElement(skill);
               this.attackHistory.addElement(skill);
               if(skill.ranged) {
                  // Ranged skills start at once from the home spot while the camera rushes to the
                  // opponent at speed 120.
                  this.nextAttack();
                  this.fastMove = true;
                  this.targetX = opponent.getAbsoluteX();
                  DebugLog.logTagged(37, new StringBuffer(String.valueOf(this.targetX)).append("==************************====").toString());
               } else {
                  this.fastMove = false;
                  this.state = 1;
                  this.playAction("run");
                  // Melee approach point: (2*opponent.fixedX + opponent.defenseOffset -
                  // attackOffset) / 2. With fixedX 100, defenseOffset 40 and attackOffset 30 this
                  // gives (200 + 40 - 30) >> 1 = 105.
                  this.targetX = (opponent.fixedX << 1) + opponent.defenseOffset - this.attackOffset >> 1;
                  // Player fighters stop 40 further left: with the example above, 105 - 40 = 65.
                  if(this instanceof PlayerModel) {
                     this.targetX -= 40;
                  }

                  Math.abs(this.targetX - this.fixedX);
               }

               return true;
            }

            return false;
         case 1:
            // A fighter already heading home may not take new skills.
            if(this.shape.name.equals("runback")) {
               DebugLog.logTagged(37, "-----------getSequence().label.equals('moveback')---------------");
               return false;
            }
            break;
         // While attacking or in states 6 and 7, more skills are only queued.
         case 2:
         case 6:
         case 7:
            break;
         default:
            return false;
         }

         // When the queue is already at skillQueueLength, the skill is dropped but true is still
         // returned.
         if(this.attackQueue.size() < GameConfig.skillQueueLength) {
            this.attackQueue.addElement(skill);
            this.attackHistory.addElement(skill);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Orders two fighters by absolute y: the larger y wins, and on a tie only a fighter in state 2
    * wins. A null other gives false.
    */
   public final boolean hasPriorityOver(FighterModel other) {
      if(other != null) {
         int ownY = this.getAbsoluteY();
         int otherY = other.getAbsoluteY();
         if(ownY > otherY) {
            return true;
         }

         if(ownY == otherY) {
            if(this.state == 2) {
               return true;
            }

            return false;
         }
      }

      return false;
   }

   /**
    * Damage of 999999 (doubled in auto-fight) drops hp to 0 through setHp's clamp. It applies when
    * the victim is alive and has neither dodged nor countered, or when this has no pending counter
    * but does have a pending talent.
    */
   public final void forceKill(FighterModel victim) {
      if(victim.isAlive() && (!victim.dodged && !victim.counterattacked || this.pendingAttack == null && this.pendingTalent != null)) {
         int damage = 999999;
         if(this.battle.autoFight) {
            damage *= 2;
         }

         victim.takeDamage(damage, false);
      }
   }

   /**
    * Uses currentAttack, so a skill must be active. Damage = (attackBonus + 100) * (attack -
    * defense) / 100 plus a random amount in minDamage..maxDamage, floored at 1. Example: bonus
    * "50", attack 80, defense 30 gives 150 * 50 / 100 = 75 before the roll.
    */
   public final void attackTarget(int valorGain) {
      if(ExecutionGuard.isAttackSuspended()) {
         return;
      }

      FighterModel opponent = this.target;
      DebugLog.logTagged(57, new StringBuffer("target==").append(opponent.dodged).append("    ").append(opponent.counterattacked).toString());
      if(opponent.isAlive() && !opponent.dodged && !opponent.counterattacked) {
         DebugLog.logTagged(53, new StringBuffer("战意=").append(this.valorActive).toString());
         if(this.valorActive) {
            DebugLog.logTagged(53, new StringBuffer("增加战意值!!==").append(valorGain).toString());
            // A hit that lands with valor active resumes the battle's wait timer, in auto-fight
            // too, though zhanYi is not raised then.
            this.battle.resumeWaitTimer();
            if(!this.battle.autoFight) {
               this.setZhanYi(this.zhanYi + valorGain);
            }
         }

         DebugLog.logTagged(100, new StringBuffer("atk=").append(this.getAttack()).toString());
         DebugLog.logTagged(100, new StringBuffer("skillAtk=").append(this.currentAttack.attackBonus).toString());
         DebugLog.logTagged(100, new StringBuffer("DEF=").append(opponent.getDefense()).toString());
         int baseDamage = (Integer.parseInt(this.currentAttack.attackBonus) + 100) * (this.getAttack() - opponent.getDefense()) / 100;
         int damage = Math.max(baseDamage + StringUtil.randomRange(this.currentAttack.minDamage, this.currentAttack.maxDamage), 1);
         DebugLog.logTagged(100, new StringBuffer("hit=").append(damage).toString());
         DebugLog.logTagged(100, new StringBuffer("huixin=").append(this.getCritRate() + this.battle.ammoCrit).toString());
         // A crit doubles the damage, or quadruples it in auto-fight. A normal hit is doubled only
         // in auto-fight.
         if(StringUtil.chance(this.getCritRate() + this.battle.ammoCrit, 100)) {
            if(this.battle.autoFight) {
               damage *= 4;
            } else {
               damage *= 2;
            }

            opponent.takeDamage(damage, true);
            this.battle.showSkillName("会心一击");
         } else {
            if(this.battle.autoFight) {
               damage *= 2;
            }

            opponent.takeDamage(damage, false);
         }
      }
   }

   /**
    * Records the HP really lost, after clamping: hp 30 hit for 75 loses 30, which goes to
    * pendingDamage and the floating number. Dead, dying or suspended fighters ignore damage.
    */
   public final void takeDamage(int damage, boolean showCritEffect) {
      if(ExecutionGuard.isSuspended()) {
         return;
      }

      if(this.isAlive()) {
         int oldHp = this.hp;
         this.setHp(this.hp - damage);
         int lost = oldHp - this.hp;
         if(lost > 0) {
            this.pendingDamage += lost;
            // The first argument is 1 for a crit and 0 for a normal hit; addFloatingText uses 3
            // for plain text.
            this.effects.addElement(new FloatingText(showCritEffect?1:0, this.isFacingTarget()?1:2, lost, this.getAbsoluteX(), this.effectX, this.effectY));
         }
      }
   }

   /**
    * Enters state 3 with the given animation, or "duck" after a dodge. It doesn't restart if that
    * same hurt animation is already playing; setting the listener brings its end to onStateEnd
    * case 3.
    */
   public final void playHurt(String defaultAnim) {
      if(this.isAlive()) {
         String action = defaultAnim;
         if(this.dodged) {
            action = "duck";
         }

         if(this.state != 3 || !this.shape.name.equals(action)) {
            this.state = 3;
            this.playAction(action);
            this.shape.listener = this;
         }
      }
   }

   /**
    * Called on the attacker and rolls the defender's reaction. The counter roll uses the
    * defender's counterRate and is always made, but counts only when canCounter; otherwise evade
    * chance is |100 - attacker hit rate|, e.g. hit rate 85 gives 15%. True means countered or
    * dodged.
    */
   public boolean tryDefend(boolean canCounter) {
      DebugLog.logTagged(57, new StringBuffer("--").append(this.battle.currentActor.displayName).append("--------").append(this.displayName).toString());
      DebugLog.logTagged(100, new StringBuffer("---目标反击：").append(this.target.counterRate).append("  -->命中：").append(this.getHitRate()).toString());
      boolean countered = StringUtil.chance(this.target.counterRate, 100);
      if(countered && canCounter) {
         DebugLog.logTagged(100, "------反击---");
         this.target.counterattacked = true;
         // The counter is the defender's first skill, waiting in its pendingAttack until
         // nextAttack or onStateEnd starts it.
         this.target.pendingAttack = this.target.getFirstSkill();
         this.battle.showSkillName("反击");
         return true;
      } else {
         boolean evaded = StringUtil.chance(Math.abs(100 - this.getHitRate()), 100);
         if(evaded) {
            DebugLog.logTagged(100, new StringBuffer("------闪避---").append(Math.abs(100 - this.getHitRate())).toString());
            this.battle.showSkillName("闪避");
            this.target.dodged = true;
            return true;
         } else {
            return false;
         }
      }
   }

   public final boolean hasPendingAttack() {
      // A counter waits only on the fighter that is not the battle's current actor.
      return this.battle.currentActor != this && this.pendingAttack != null;
   }

   public final boolean isAlive() {
      return this.state != 4 && this.state != 5;
   }

   public final boolean isDead() {
      return this.state == 5;
   }

   public final boolean isAttacking() {
      return this.state == 2;
   }

   public final boolean isIdle() {
      // State 8, waiting while the opponent counters, counts as idle too.
      return this.state == 0 || this.state == 8;
   }

   public final void addFloatingText(String text) {
      this.effects.addElement(new FloatingText(3, 0, text, this.getAbsoluteX(), this.effectX, this.effectY));
   }

   /* 播放魔法特效动画 */
   public final void setEffect(Animation anim) {
      // Replaces any running effect and plays it once from frame 0.
      this.effect = anim;
      if(anim != null) {
         anim.setFrame(0);
         anim.setLoopCount(1);
         anim.start();
      }
   }

   /* 播放魔法电影效果 */
   public final void setMovieEffect(Animation anim) {
      this.effect = anim;
      if(anim != null) {
         anim.setFrame(0);
         anim.setLoopCount(1);
         anim.start();
      }
   }

   /**
    * Spends the turn like an attack: makes this the current actor, points the camera here, applies
    * the item and takes 10 jiLi, clamped at 0.
    */
   public final void useItem(Item item) {
      this.targetX = this.getAbsoluteX();
      DebugLog.logTagged(14, "===useItem====");
      this.battle.setPlayerTurn(false);
      this.battle.panCamera(this.getAbsoluteX());
      this.battle.currentActor = this;
      this.battle.showMessage(new StringBuffer("使用").append(item.name).toString());
      this.addFloatingText(item.name);
      item.use(this);
      this.stats.applyItem(item);
      this.setJiLi(this.jiLi - 10);
   }

   /**
    * Clears this fighter's per-exchange state and its target's dodge, counter and valor flags;
    * target must be set.
    */
   public final void reset() {
      this.pendingDamage = 0;
      DebugLog.logTagged(100, "reset!!!");
      this.setZhanYi(0);
      this.talentDone = false;
      this.pendingAttack = null;
      this.pendingTalent = null;
      this.target.counterattacked = false;
      this.target.dodged = false;
      this.target.valorActive = false;
   }

   /* 设置闪光圆弧参数，下一次绘制时显示 */
   private void setFlashArcs(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      if(ExecutionGuard.isSuspended()) {
         return;
      }

      this.flashArcs[0] = x1;
      this.flashArcs[1] = y1;
      this.flashArcs[2] = w1;
      this.flashArcs[3] = h1;
      this.flashArcs[4] = x2;
      this.flashArcs[5] = y2;
      this.flashArcs[6] = w2;
      this.flashArcs[7] = h2;
      this.flashEffect = true;
   }

   /**
    * Moves one step. The goal is the melee contact point while the opponent lives, skills are
    * queued and no talent fired; otherwise it is home. The longer axis moves up to moveSpeed and
    * the other follows in proportion; when the longer axis arrives, the other is snapped and
    * onStateEnd(false) runs.
    */
   public final void moveTowardTarget() {
      this.facingRight = true;
      this.cameraLocked = false;
      FighterModel opponent = this.target;
      DebugLog.logTagged(42, new StringBuffer(String.valueOf(this.attackQueue.size())).append("-----move-------------------------").toString());
      int distanceX;
      int distanceY;
      if(opponent.isAlive() && this.attackQueue.size() > 0 && !this.talentDone) {
         distanceX = opponent.getAbsoluteX() + opponent.defenseOffset - (this.getAbsoluteX() + this.attackOffset);
         distanceY = opponent.getAbsoluteY() - this.getAbsoluteY();
      } else {
         distanceX = this.fixedX - this.getAbsoluteX();
         distanceY = this.fixedY - this.getAbsoluteY();
      }

      int absX = Math.abs(distanceX);
      int absY = Math.abs(distanceY);
      if(absX > absY) {
         int velocityX = Math.min(this.moveSpeed, absX);
         // 按比例计算 Y 方向步长（10 位定点数）
         int stepY = (absY << 10) * velocityX / (absX <= 0 ? 1 : absX) >> 10;
         // Example: distance (100, 30), speed 20: velocityX 20, stepY = (30720 * 20 / 100) >> 10 =
         // 6.
         if(distanceX > 0) {
            this.offsetX += velocityX;
            distanceX -= velocityX;
         } else if(distanceX < 0) {
            this.offsetX -= velocityX;
            distanceX += velocityX;
         }

         DebugLog.logTagged(60, new StringBuffer("=====move===distanceX=").append(distanceX).append("   displacementX=").append(absX).append("  offsetX=").append(this.offsetX).append("   velocityX=").append(velocityX).toString());

         // Landing on the main axis adds the whole remaining y so both axes end exactly on the
         // goal.
         if(distanceX == 0) {
            this.offsetY += distanceY;
            this.onStateEnd(false);
         } else if(distanceY > 0) {
            this.offsetY += stepY;
         } else if(distanceY < 0) {
            this.offsetY -= stepY;
         }
      } else {
         // Also taken when both distances are equal, including both zero: then nothing moves along
         // y and the arrival path ends the state at once.
         int velocityY = Math.min(this.moveSpeed, absY);
         // 按比例计算 X 方向步长（10 位定点数）
         int stepX = (absX << 10) * velocityY / (absY <= 0 ? 1 : absY) >> 10;
         if(distanceY > 0) {
            this.offsetY += velocityY;
            distanceY -= velocityY;
         } else if(distanceY < 0) {
            this.offsetY -= velocityY;
            distanceY += velocityY;
         }

         if(distanceY == 0) {
            this.offsetX += distanceX;
            this.onStateEnd(false);
         } else if(distanceX > 0) {
            this.offsetX += stepX;
         } else if(distanceX < 0) {
            this.offsetX -= stepX;
         }
      }
   }

   /**
    * Requires a non-empty skills array; this skill serves as the counter and is the one skill
    * whose name is not shown.
    */
   public final Skill getFirstSkill() {
      return this.skills[0];
   }

   public final boolean canPayCost(Skill attack) {
      return this.battle.autoFight?true:(this.jiLi >= attack.cost?true:false);
   }

   /* 取出下一个攻击并播放动作；返回 false 表示没有可执行的攻击 */
   public final boolean nextAttack() {
      // Order of choice: the opponent's waiting counter (this fighter stands in state 8 and starts
      // the opponent's next attack), then this fighter's own counter, then the queue unless a
      // talent fired.
      if(this.target.hasPendingAttack()) {
         this.state = 8;
         this.playAction("stand");
         this.target.nextAttack();
         return true;
      } else if(this.pendingAttack != null) {
         this.state = 2;
         this.battle.showMessage(this.pendingTalent);
         this.playAction(this.pendingAttack.actionName);
         this.shape.listener = this;
         this.currentAttack = this.pendingAttack;
         this.pendingAttack = null;
         return true;
      } else if(this.attackQueue.size() == 0) {
         return false;
      } else {
         if(!this.talentDone) {
            Skill next = (Skill)this.attackQueue.firstElement();
            // A player skill needs battle.removeItem to succeed for its required item; otherwise
            // the whole queue is dropped and false is returned.
            if(this instanceof PlayerModel && !this.battle.removeItem(next.requiredItem)) {
               DebugLog.logTagged(73, "remove lost!!");
               this.currentAttack = null;
               this.attackQueue.removeAllElements();
               return false;
            }

            this.currentAttack = next;
            // When the skill is the same object battle.getActiveCharacter() returns, offsetX
            // shifts left by skillOffsetX once and facingRight becomes false; any other skill
            // undoes the shift.
            if(this.currentAttack == this.battle.getActiveCharacter()) {
               if(this.facingRight) {
                  this.facingRight = false;
                  this.offsetX -= this.skillOffsetX;
               }
            } else if(!this.facingRight) {
               this.facingRight = true;
               this.offsetX += this.skillOffsetX;
            }

            this.attackQueue.removeElementAt(0);
            DebugLog.logTagged(73, "---------------------->>>>");
            if(this.canPayCost(this.currentAttack)) {
               if(!this.battle.autoFight) {
                  this.setJiLi(this.jiLi - this.currentAttack.cost);
               }

               this.state = 2;
               DebugLog.logTagged(30, new StringBuffer("---------攻击名字").append(this.currentAttack.name).toString());
               if(this.currentAttack != this.skills[0]) {
                  this.battle.showSkillName(this.currentAttack.name);
               }

               this.playAction(this.currentAttack.actionName);
               this.shape.listener = this;
               return true;
            } else {
               // Skips a skill it can't pay for; each call removes one entry, so the recursion
               // ends when the queue is empty.
               return this.nextAttack();
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Plays "dead" straight after a "hit3" hurt, else "die"; with the listener set, the animation's
    * end moves state 4 to 5.
    */
   public void die() {
      this.state = 4;
      if(this.shape.name.equals("hit3")) {
         this.playAction("dead");
      } else {
         this.playAction("die");
      }

      this.shape.listener = this;
   }

   /* 回归待机：切待机动画、清攻击队列/历史。到达起始位置或取消动作时调用 */
   public final void resetToStand() {
      this.state = 0;
      this.playAction("stand");
      this.attackQueue.removeAllElements();
      this.attackHistory.removeAllElements();
   }

   /**
    * Called when an animation or movement ends, or on retry through needIdle; picks what follows.
    * A dead opponent that is not an Enemy leads to no action here.
    */
   public void onStateEnd(boolean resume) {
      FighterModel opponent = this.target;
      if(opponent.isDead()) {
         if(opponent instanceof Enemy) {
            // If the dead enemy was itself acting, this fighter just stands and the player gets
            // the turn; otherwise it walks home first.
            if(this.battle.currentActor == opponent) {
               this.resetToStand();
               DebugLog.logTagged(14, "===missionCompleted====");
               this.battle.setPlayerTurn(true);
               return;
            }

            this.battle.setPlayerTurn(false);
            if(this.getAbsoluteX() == this.fixedX && this.getAbsoluteY() == this.fixedY) {
               this.resetToStand();
               return;
            }

            DebugLog.logTagged(37, new StringBuffer(String.valueOf(this.targetX)).append("=====getAbsoluteX()!=getFixedX()||getAbsoluteY()!=getFixedY()=").toString());
            this.state = 1;
            this.targetX = this.fixedX;
            this.playAction("runback");
            return;
         }
      } else {
         // An attacker waits while the opponent is busy; needIdle makes destroy call this again on
         // the next update.
         if(this.isAttacking() && !opponent.isIdle()) {
            if(!this.shape.name.equals("stand")) {
               this.playAction("stand");
            }

            this.needIdle = true;
            return;
         }

         switch(this.state) {
         case 1:
         case 7:
         case 8:
            break;
         case 3:
            // A hurt fighter at 0 HP begins dying instead of acting.
            if(this.hp == 0) {
               this.die();
               return;
            }

            // A waiting counter starts against the current actor, unless the opponent is already
            // attacking, in which case this fighter just stands.
            if(this.hasPendingAttack()) {
               if(this.target.isAttacking()) {
                  this.resetToStand();
                  return;
               }

               this.target = this.battle.currentActor;
               this.nextAttack();
               return;
            }

            if(this.battle.currentActor == this && this.target.isAttacking()) {
               this.state = 8;
               this.playAction("stand");
               return;
            }
         // Case 3 falls through into case 2 when none of the checks above returned.
         case 2:
            if(this.pendingAttack == null) {
               this.pendingTalent = null;
            }

            // A fighter that isn't the current actor, such as one that just finished a counter,
            // stands and hands control back to its target.
            if(this.state == 2 && this.battle.currentActor != this) {
               this.resetToStand();
               this.target.onStateEnd(false);
               return;
            }
            break;
         case 4:
            this.state = 5;
            this.playAction("dead");
            return;
         case 6:
            // State 6 places the fighter at the contact point next to the opponent, then plays
            // "comeout" in state 7.
            this.offsetX = opponent.getAbsoluteX() + opponent.defenseOffset - (this.fixedX + this.attackOffset);
            this.offsetY = opponent.getAbsoluteY() - this.getAbsoluteY();
            DebugLog.logTagged(5, new StringBuffer("==offsetX=").append(this.offsetX).append("========offsetY=").append(this.offsetY).append("===").toString());
            this.state = 7;
            this.playAction("comeout");
            this.shape.listener = this;
            return;
         default:
            return;
         }

         // With nothing left to attack, the fighter stands if already home or runs back;
         // moveTowardTarget will then head for the home spot.
         if(!this.nextAttack()) {
            if(this.getAbsoluteX() == this.fixedX && this.getAbsoluteY() == this.fixedY) {
               this.resetToStand();
               return;
            }

            this.state = 1;
            this.targetX = this.fixedX;
            this.playAction("runback");
         }
      }
   }

   public final void onEffectEnd(Animation current) {
      this.onStateEnd(false);
   }

   public final void onEffectStop() {
   }

   /**
    * Ignores srcY and transform and draws the full image height, passing imageHeight * num / den -
    * imageHeight as an extra value; e.g. height 40 with 3/2 gives 20.
    */
   public final void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
      int imageHeight = image.getHeight();
      AppDisplay.drawRegion(g, image, srcX, 0, width, imageHeight, 1, imageHeight * this.stretchNumerator / this.stretchDenominator - imageHeight, 0, destX, destY, anchor);
   }

   /**
    * Runs semicolon-separated commands "prefix.method(args)". One trailing semicolon is removed
    * before splitting, and each part is trimmed before its method name and arguments are read.
    */
   public final void runScript(String script, Object context) {
      String command = script.trim();
      if(command.length() > 0) {
         if(command.endsWith(";")) {
            command = command.substring(0, command.length() - 1);
         }

         String[] parts = GameConfig.splitSemicolon(command);

         for(int i = 0; i < parts.length; ++i) {
            parts[i] = parts[i].trim();
            String method = GameConfig.extractMethodName(parts[i]);
            String[] args = GameConfig.extractArgs(parts[i]);
            DebugLog.printObject(new StringBuffer("fighterModel-->").append(parts[i]).toString());
            // Commands are routed by prefix: attacker, target, user, camera, item. "item" commands
            // only run when context is an Item.
            if(parts[i].startsWith("attacker")) {
               if(method.equals("eval")) {
                  // Evaluates the expression and discards the result.
                  this.evaluator.evaluate(args[0]);
               } else if(method.equals("attack")) {
                  this.attacked();
                  this.attackTarget((int)this.evaluator.evaluate(args[0]));
               } else if(method.equals("attackALL")) {
                  this.battle.removeEnemies((int)this.evaluator.evaluate(args[0]));
               } else if(method.equals("drawUltrasonic")) {
                  int x1 = (int)this.evaluator.evaluate(args[0]);
                  int y1 = (int)this.evaluator.evaluate(args[1]);
                  int w1 = (int)this.evaluator.evaluate(args[2]);
                  int h1 = (int)this.evaluator.evaluate(args[3]);
                  int x2 = (int)this.evaluator.evaluate(args[4]);
                  int y2 = (int)this.evaluator.evaluate(args[5]);
                  int w2 = (int)this.evaluator.evaluate(args[6]);
                  int h2 = (int)this.evaluator.evaluate(args[7]);
                  this.setFlashArcs(x1, y1, w1, h1, x2, y2, w2, h2);
               }
            } else if(parts[i].startsWith("target")) {
               if(method.equals("beAttacked")) {
                  this.target.playHurt(args[0]);
               } else if(method.equals("checkTalent")) {
                  DebugLog.logTagged(57, new StringBuffer("------checkTalent---talentName=").append(this.pendingTalent).toString());
                  // Rolls only when no talent is pending; counters are allowed for melee skills
                  // only. Success sets talentDone, which stops the approach and the rest of the
                  // queue.
                  if(this.pendingTalent == null && this.tryDefend(!this.currentAttack.ranged)) {
                     this.talentDone = true;
                  }
               } else if(method.equals("drawUltrasonic")) {
                  int x1 = (int)this.evaluator.evaluate(args[0]);
                  int y1 = (int)this.evaluator.evaluate(args[1]);
                  int w1 = (int)this.evaluator.evaluate(args[2]);
                  int h1 = (int)this.evaluator.evaluate(args[3]);
                  int x2 = (int)this.evaluator.evaluate(args[4]);
                  int y2 = (int)this.evaluator.evaluate(args[5]);
                  int w2 = (int)this.evaluator.evaluate(args[6]);
                  int h2 = (int)this.evaluator.evaluate(args[7]);
                  this.target.setFlashArcs(x1, y1, w1, h1, x2, y2, w2, h2);
               } else if(method.equals("playMagic")) {
                  DebugLog.logTagged(43, "==========playMagic==============");
                  // Magic comes from the battle's animations, movies from this fighter's own
                  // loader.
                  this.target.setEffect(this.battle.findAnimation(args[0]));
               } else if(method.equals("playMovies")) {
                  this.target.setMovieEffect(this.loader.getAnimation(args[0]));
               }
            } else if(parts[i].startsWith("user")) {
               if(method.equals("addHP")) {
                  this.setHp(this.hp + (int)this.evaluator.evaluate(args[0]));
               } else if(method.equals("addJiLi")) {
                  this.setJiLi(Math.min(this.jiLi + (int)this.evaluator.evaluate(args[0]), this.getMaxJiLi()));
               } else if(method.equals("addZhanYi")) {
                  DebugLog.logTagged(45, "addZhanYi!!!");
                  this.setZhanYi(Math.min(this.zhanYi + (int)this.evaluator.evaluate(args[0]), this.maxZhanYi));
               }
            } else if(parts[i].startsWith("camera")) {
               if(method.equals("moveCameraToTarget")) {
                  DebugLog.logTagged(43, "==========moveCameraToTarget==============");
                  // Locks the camera so destroy stops steering it toward targetX.
                  this.cameraLocked = true;
                  this.battle.setCameraX(this.target.fixedX);
               } else if(method.equals("moveCameraToAttacker")) {
                  // Locks unless a first argument other than "true" is given.
                  this.cameraLocked = args.length > 0 ? args[0].equals("true") : true;
                  this.battle.setCameraX(this.getAbsoluteX());
               } else if(method.equals("ZhengDong")) {
                  this.battle.startTransition(args[0].equals("true"));
               } else if(method.equals("ShanPing")) {
                  if(args.length > 0) {
                     // Delay in the given number, or 200 when none is given.
                     this.battle.startDelay(false, Integer.parseInt(args[0]));
                  } else {
                     this.battle.startDelay(false, 200L);
                  }
               }
            } else if(parts[i].startsWith("item") && context instanceof Item) {
               Item item = (Item)context;
               if(method.equals("remove")) {
                  // Using a stacked item lowers its level; at level 1 or below, one is removed
                  // from the bag.
                  if(item.level > 1) {
                     --item.level;
                  } else {
                     this.bag.removeItem(item, 1);
                  }
               } else if(method.equals("setHpAdj")) {
                  item.hpAdjust = (int)this.evaluator.evaluate(args[0]);
               } else if(method.equals("setJiLiAdj")) {
                  item.jiLiAdjust = (int)this.evaluator.evaluate(args[0]);
               } else if(method.equals("setJiLiSpeedAdj")) {
                  item.jiLiSpeedAdjust = (int)this.evaluator.evaluate(args[0]);
               } else if(method.equals("setAtkAdj")) {
                  item.attackAdjust = (int)this.evaluator.evaluate(args[0]);
               } else if(method.equals("setDefAdj")) {
                  item.defenseAdjust = (int)this.evaluator.evaluate(args[0]);
               } else if(method.equals("setFanJiAdj")) {
                  item.counterAdjust = (int)this.evaluator.evaluate(args[0]);
               } else if(method.equals("setZhanYiAdj")) {
                  item.zhanYiAdjust = (int)this.evaluator.evaluate(args[0]);
               } else if(method.equals("setHuiXinAdj")) {
                  item.critAdjust = (int)this.evaluator.evaluate(args[0]);
               } else if(method.equals("setMingZhongAdj")) {
                  item.hitAdjust = (int)this.evaluator.evaluate(args[0]);
               } else if(!method.equals("setJinkRateAdj") && !method.equals("setValorRateAdj") && !method.equals("setCounterattackRateAdj") && !method.equals("setImpertinenceRateAdj") && !method.equals("setWeakenArmorRateAdj") && !method.equals("setTelesportRateAdj") && !method.equals("setHitAgainRateAdj")) {
                  method.equals("setVengeanceRateAdj");
               }
            }
         }
      }
   }

   public void attacked() {
      if(this instanceof PlayerModel) {
         DebugLog.logTagged(48, "==========PlayerModel=attacked()==========");
      } else {
         DebugLog.logTagged(48, "===========attacked()==========");
      }
   }
}
