/*
 * Drives whole battles through the BehindTheCheck extension. Each test starts a fight from a new
 * world's script or from a LoadScreen, then steps frames of 60 and presses keys, and finally
 * checks gauges, hp, attack queues and the profile. The helpers at the top read the hero, the
 * first enemy and the profile out of the FightCanvas by field name. They also freeze enemy gauges
 * and run frames until the hero's turn, a turn's end or the revival offer, each capped at 400
 * steps so a stuck battle ends the loop instead of hanging. Many tests set hit, crit or counter
 * rates to 100 or -100 so that chance-based outcomes become certain.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.BehindTheCheck.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheCheck.class)
class BattleTest {

	static PlayerModel hero(FightCanvas battle) {
		return (PlayerModel) field(battle, "hero");
	}

	static Enemy enemy(FightCanvas battle) {
		// Only the first enemy slot; these tests use list id 1 for a wolf and id 2 for a bandit,
		// as their variable names show.
		return ((Enemy[]) field(battle, "enemies"))[0];
	}

	static PlayerProfile profile(FightCanvas battle) {
		return (PlayerProfile) field(battle, "profile");
	}

	/** A battle the world starts with its script, against the enemies with these ids. */
	static FightCanvas battle(String idsA, String idsB, int escape) {
		ElementFilter world = WorldTest.newGame();
		// For example, battle("1", "-1", 0) runs "game.battle(1,-1,forest,-1,0)". The escape test
		// shows the last argument deciding escape: 0 fails and 100 succeeds.
		world.runScript("game.battle(" + idsA + "," + idsB + ",forest,-1," + escape + ")", null);
		return waitFor(FightCanvas.class, 500);
	}

	/** Stops the enemies' gauges, so that only the hero acts. */
	static void still(FightCanvas battle) {
		Enemy[] enemies = (Enemy[]) field(battle, "enemies");
		for (int i = 0; i < enemies.length; i++) {
			// Enemy slots may be empty, so they are skipped.
			if (enemies[i] != null) {
				// With no speed and an empty gauge, the enemy never reaches its turn.
				enemies[i].baseJiLiSpeed = 0;
				enemies[i].jiLi = 0;
			}
		}
	}

	/** Runs frames until the hero's gauge is full and the menu is up. */
	static void untilHeroTurn(FightCanvas battle) {
		// Both conditions are needed: the turn flag and a full gauge together mean the menu is
		// ready for keys.
		for (int i = 0; i < 400 && !(battle.playerTurn && hero(battle).jiLi == hero(battle).getMaxJiLi()); i++) {
			step(60);
		}
		assertTrue(battle.playerTurn, "the hero's turn came");
	}

	/** Lets the hero, his gauge stopped, fall to the enemy until the revival is offered. */
	static void fall(FightCanvas battle) {
		// The stopped gauge keeps the hero from acting, and 1 hp lets the enemy's next hit bring
		// him down.
		hero(battle).baseJiLiSpeed = 0;
		hero(battle).setHp(1);
		for (int i = 0; i < 400 && !battle.fightUI.sending; i++) {
			step(60);
		}
		assertTrue(battle.fightUI.sending, "the revival is offered");
	}

	/** Runs frames until the turn that is under way has ended. */
	static void untilTurnEnds(FightCanvas battle) {
		// This stops either when the battle scene is left (victory or escape) or when the hero's
		// turn comes round again. No assertion follows, because both are valid ends.
		for (int i = 0; i < 400 && scene() == battle && !battle.playerTurn; i++) {
			step(60);
		}
	}

	@Test
	void aNewGameOpensWithTheTutorialBattleAndGoesOnToTheWorld() {
		// With no record and the tutorial asked for, LoadScreen builds the tutorial FightCanvas
		// instead of showing the world.
		show(new LoadScreen(null, true));
		FightCanvas battle = waitFor(FightCanvas.class, 500);
		assertTrue(battle.tutorialMode);
		assertTrue(((TextPanel) field(battle, "dialogBox")).isActive(), "the tutorial opens with a dialog");
		// FIRE closes the opening dialog so that the rounds can start.
		press(display.getKeyCode(Canvas.FIRE));
		for (int round = 0; round < 30 && scene() == battle; round++) {
			untilHeroTurn(battle);
			// The second round follows the tutorial hint: 7 opens the skill list, FIRE picks a
			// skill, 1 binds it, and the right soft key closes the list.
			if (round == 1) {
				press(Canvas.KEY_NUM7);
				press(display.getKeyCode(Canvas.FIRE));
				press(Canvas.KEY_NUM1);
				press(RIGHT_SOFT);
				assertFalse(battle.fightUI.skillMode, "its hint's step: 7, a binding, back");
				press(Canvas.KEY_NUM1);
				assertFalse(battle.playerTurn, "then 1 attacks again");
			}
			press(Canvas.KEY_NUM1);
			untilTurnEnds(battle);
		}
		assertNotNull(waitFor(ElementFilter.class, 2000));
	}

	@Test
	void theGaugesFillAndTheHerosMenuSlidesInWhenHisIsFull() {
		FightCanvas battle = battle("1", "-1", 0);
		PlayerModel hero = hero(battle);
		Enemy wolf = enemy(battle);
		step(60);
		int jiLi = hero.jiLi;
		step(60);
		// While the gauge is below full, it grows by exactly getJiLiSpeed() per frame.
		assertEquals(jiLi + hero.getJiLiSpeed(), hero.jiLi);
		assertTrue(wolf.jiLi > 0);
		FightUI ui = battle.fightUI;
		untilHeroTurn(battle);
		int x = ui.scrollX;
		step(60);
		assertTrue(ui.scrollX < x, "the menu slides in from the right");
		for (int i = 0; i < 20; i++) {
			step(60);
		}
		// After more than 20 further frames, the sliding menu settles at this position.
		assertEquals(display.width - 100, ui.scrollX, "and rests with its 100 pixels at the right edge");
	}

	@Test
	void aSkillBoundFromTheListFiresFromItsNumberKeyAndUsesAmmunition() {
		FightCanvas battle = battle("1", "-1", 0);
		PlayerProfile p = profile(battle);
		p.setMeridianOpen(0, 0, true);
		p.refreshStats();
		untilHeroTurn(battle);
		press(Canvas.KEY_NUM7);
		assertTrue(battle.fightUI.skillMode);
		// DOWN then FIRE picks the second skill. Because it is bindable, the UI then waits for a
		// number key.
		press(display.getKeyCode(Canvas.DOWN));
		press(display.getKeyCode(Canvas.FIRE));
		assertTrue(battle.fightUI.bindingKey, "a bindable skill waits for its key");
		press(Canvas.KEY_NUM2);
		// Key 2 stores skill index 1 in equip slot 1, so key n maps to slot n - 1.
		assertEquals(1, p.equipSlots[1]);
		press(RIGHT_SOFT);
		assertFalse(battle.fightUI.skillMode);
		int darts = p.inventory.getCount(new Item("飞镖"));
		Enemy wolf = enemy(battle);
		// The high hp keeps the wolf alive through the turn, and a 100 hit rate makes the throw
		// land.
		wolf.baseMaxHp = 999;
		wolf.setHp(999);
		hero(battle).baseHitRate = 100;
		press(Canvas.KEY_NUM2);
		assertSame(p.skills[1], hero(battle).currentAttack);
		assertEquals(darts - 1, p.inventory.getCount(new Item("飞镖")), "one dart thrown");
		untilTurnEnds(battle);
		assertTrue(wolf.hp < 999);
	}

	@Test
	void withoutAmmunitionASkillIsRefused() {
		FightCanvas battle = battle("1", "-1", 0);
		PlayerProfile p = profile(battle);
		// Removing up to 99 darts empties the bag. The skill is then bound straight to key 2
		// without going through the menu.
		p.inventory.removeItem(new Item("飞镖"), 99);
		p.setEquipSlot(1, (byte) 1);
		untilHeroTurn(battle);
		press(Canvas.KEY_NUM2);
		assertNull(hero(battle).currentAttack);
		assertEquals(0, hero(battle).attackQueue.size());
	}

	@Test
	void anItemFromTheBagHealsAndItsBuffCounts() {
		FightCanvas battle = battle("1", "-1", 0);
		PlayerProfile p = profile(battle);
		PlayerModel hero = hero(battle);
		still(battle);
		p.inventory.addItem(new Item("大力丸"));
		untilHeroTurn(battle);
		hero.setHp(10);
		press(Canvas.KEY_NUM0);
		assertTrue(battle.fightUI.itemMenuOpen);
		press(display.getKeyCode(Canvas.FIRE));
		// 10 hp becomes 60, so the first item in the bag heals 50 and one of three 金疮药 is used up.
		assertEquals(60, hero.hp);
		assertEquals(2, p.inventory.getCount(new Item("金疮药")));
		// Using an item costs 10 from the full gauge.
		assertEquals(hero.getMaxJiLi() - 10, hero.jiLi);
		untilTurnEnds(battle);
		untilHeroTurn(battle);
		int attack = hero.getAttack();
		press(Canvas.KEY_NUM0);
		// DOWN moves to the second item, the 大力丸 added above.
		press(display.getKeyCode(Canvas.DOWN));
		press(display.getKeyCode(Canvas.FIRE));
		assertEquals(attack + 10, hero.getAttack(), "大力丸 adds 10 to the attack while it lasts");
		Item item = new Item("大力丸");
		// The item's script is run directly on a fresh Item to check that each adjustment lands in
		// its own field.
		hero.runScript("item.setJiLiAdj(10);item.setJinkRateAdj(5)", item);
		assertEquals(10, item.jiLiAdjust, "a dodge rate takes nothing from the jiLi");
	}

	@Test
	void theShopSellsForTwiceThePriceAndAShortPurseOffersARecharge() {
		FightCanvas battle = battle("1", "-1", 0);
		PlayerProfile p = profile(battle);
		untilHeroTurn(battle);
		press(Canvas.KEY_NUM8);
		assertTrue(battle.fightUI.panelOpen);
		// 45 gold becomes 5 after one purchase, so the item costs 40, twice its price of 20.
		p.setGold(45);
		press(display.getKeyCode(Canvas.FIRE));
		assertEquals(5, p.gold);
		assertEquals(4, p.inventory.getCount(new Item("金疮药")));
		// The second purchase with 5 gold leaves the gold and the bag unchanged and opens a paid
		// send instead.
		press(display.getKeyCode(Canvas.FIRE));
		assertEquals(5, p.gold);
		assertTrue(battle.fightUI.sending, "the recharge send opens");
	}

	@Test
	void escapeSucceedsByItsChanceAndFailingEmptiesTheGauge() {
		FightCanvas battle = battle("1", "-1", 0);
		untilHeroTurn(battle);
		press(Canvas.KEY_NUM9);
		assertSame(battle, scene());
		// A failed escape keeps the battle and empties the gauge, so at most one frame of refill
		// has been added since.
		assertTrue(hero(battle).jiLi <= hero(battle).getJiLiSpeed(), "the gauge starts again from empty");
		battle = battle("1", "-1", 100);
		untilHeroTurn(battle);
		// This hp must be written back into the profile when the hero returns to the world.
		hero(battle).setHp(33);
		press(Canvas.KEY_NUM9);
		ElementFilter world = waitFor(ElementFilter.class, 200);
		assertEquals(33, profile(battle).currentHp, "the hp carries back");
		assertSame(world, battle.owner);
	}

	@Test
	void leftAndUpAndDownChooseTheTargetRightShowsTheMenuAgain() {
		FightCanvas battle = battle("1", "2", 0);
		Enemy[] enemies = (Enemy[]) field(battle, "enemies");
		still(battle);
		untilHeroTurn(battle);
		press(display.getKeyCode(Canvas.LEFT));
		// LEFT leaves the menu for target choice. DOWN and UP then step between the two enemies,
		// and RIGHT returns to the menu.
		assertEquals(Boolean.FALSE, field(battle, "menuTurn"));
		press(display.getKeyCode(Canvas.DOWN));
		assertSame(enemies[1], hero(battle).target);
		press(display.getKeyCode(Canvas.UP));
		assertSame(enemies[0], hero(battle).target);
		press(display.getKeyCode(Canvas.RIGHT));
		assertEquals(Boolean.TRUE, field(battle, "menuTurn"));
	}

	@Test
	void aFullValorGaugeSetsOffTheBurstFreeOnceThenForAFee() {
		FightCanvas battle = battle("1", "-1", 0);
		PlayerModel hero = hero(battle);
		untilHeroTurn(battle);
		// Under PlayerModel.setZhanYi, reaching the limit turns on the burst. The first burst is
		// free and records fee 502 as paid.
		hero.setZhanYi(hero.getZhanYiLimit());
		assertTrue(battle.autoFight, "the first burst is free");
		assertTrue(GameConfig.isFeePaid(502));
		battle.setAutoFight(false);
		hero.setZhanYi(0);
		hero.setZhanYi(hero.getZhanYiLimit());
		// Once fee 502 is recorded, a full gauge no longer starts the burst by itself but offers
		// the paid send.
		assertFalse(battle.autoFight);
		assertTrue(battle.fightUI.sending, "later ones are offered for a fee");
	}

	@Test
	void belowItsLevelLimitABattleLoadsTheImagesOfEveryEnemyInItsLists() {
		ElementFilter world = WorldTest.newGame();
		FightCanvas battle = show(new FightCanvas(world, "1", "2", "forest", false, "-1", "", 0, 0, WorldTest.profile(world), 2));
		Image[] images = (Image[]) field(battle, "actorImages");
		// The images are checked straight after construction, before any frame runs.
		assertNotNull(images[2], "the wolf's, first in one list");
		assertNotNull(images[3], "the bandit's, first in the other");
	}

	@Test
	void anEnemyActsOnItsOwnGaugeAndHurtsTheHero() {
		FightCanvas battle = battle("2", "-1", 0);
		PlayerModel hero = hero(battle);
		untilHeroTurn(battle);
		int hp = hero.hp;
		// Waits up to 300 frames for the bandit's first hit. The actor recorded for that hit must
		// be the enemy.
		for (int i = 0; i < 300 && hero.hp == hp; i++) {
			step(60);
		}
		assertTrue(hero.hp < hp);
		assertSame(enemy(battle), battle.currentActor);
	}

	@Test
	void victoryPaysMultipliedRewardsAndDropsThenReturnsToTheWorld() {
		// Fee 0 doubles the experience reward.
		GameConfig.markFeePaid(0);
		FightCanvas battle = battle("1", "-1", 0);
		PlayerProfile p = profile(battle);
		Enemy wolf = enemy(battle);
		((int[]) field(wolf, "dropChances"))[0] = 100;
		((int[]) field(wolf, "dropChances"))[1] = 100;
		int exp = ((Integer) field(wolf, "expBonus")).intValue();
		int ore = p.inventory.getCount(new Item("铁矿"));
		// One point short of the next level, the kill must level up the hero and carry over the
		// surplus.
		p.exp = p.requiredExp - 1;
		wolf.setHp(1);
		wolf.counterRate = 0;
		hero(battle).baseHitRate = 100;
		untilHeroTurn(battle);
		press(Canvas.KEY_NUM1);
		untilTurnEnds(battle);
		assertEquals(2, p.level);
		// Here the required experience is 50, so the starting experience is 49. For a reward of
		// 10, doubling gives 49 + 20 - 50 = 19 left after the level-up.
		assertEquals(49 + 2 * exp - 50, p.exp, "the experience doubled by fee 0");
		assertEquals(ore + 1, p.inventory.getCount(new Item("铁矿")));
		// With both drop chances forced to 100, the second drop adds a fourth 金疮药.
		assertEquals(4, p.inventory.getCount(new Item("金疮药")));
		assertTrue(((String[]) field(battle, "levelTextLines"))[0].startsWith("你的等级提升了"));
		assertSame(battle.owner, waitFor(ElementFilter.class, 8000));
	}

	@Test
	void defeatOffersARevivalAndWithoutItGoesBackToTheTitle() {
		FightCanvas battle = battle("2", "-1", 0);
		fall(battle);
		assertEquals(0, hero(battle).hp);
		// The right soft key declines the revival, which sends the game back to the title menu.
		press(RIGHT_SOFT);
		assertNotNull(waitFor(MenuCanvas.class, 500));
	}

	@Test
	void damageIsTheAttackOverTheDefenceWithItsSpreadAndACritDoublesIt() {
		FightCanvas battle = battle("1", "-1", 0);
		PlayerModel hero = hero(battle);
		Enemy wolf = enemy(battle);
		hero.currentAttack = hero.skills[0];
		wolf.baseMaxHp = 999;
		wolf.setHp(999);
		// With no crit, damage is this base plus a spread of 1 to 3. For example, attack 20
		// against defence 5 gives 16 to 18, and a crit gives 32 to 36.
		int base = hero.getAttack() - wolf.getDefense();
		hero.baseCritRate = -100;
		int hp = wolf.hp;
		hero.attackTarget(0);
		assertTrue(hp - wolf.hp >= base + 1 && hp - wolf.hp <= base + 3, "no crit: " + (hp - wolf.hp));
		hero.baseCritRate = 100;
		hp = wolf.hp;
		hero.attackTarget(0);
		assertTrue(hp - wolf.hp >= 2 * (base + 1) && hp - wolf.hp <= 2 * (base + 3), "a crit doubles: " + (hp - wolf.hp));
		assertEquals("会心一击", field(battle, "skillNameText"));
		// Against a defence far above the attack, the base falls to zero and only the spread of 1
		// to 3 remains.
		wolf.baseDefense = 999;
		hp = wolf.hp;
		hero.baseCritRate = -100;
		hero.attackTarget(0);
		assertTrue(hp - wolf.hp >= 1 && hp - wolf.hp <= 3, "never less than 1 with the spread");
	}

	@Test
	void aMeleeAttackMayBeCounteredAndAnyMayBeDodged() {
		FightCanvas battle = battle("1", "-1", 0);
		PlayerModel hero = hero(battle);
		Enemy wolf = enemy(battle);
		hero.currentAttack = hero.skills[0];
		battle.currentActor = hero;
		wolf.counterRate = 100;
		hero.baseHitRate = 100;
		// A ranged attack is never countered, even at a 100 counter rate.
		assertFalse(hero.tryDefend(false), "a ranged attack cannot be countered");
		assertTrue(hero.tryDefend(true));
		assertTrue(wolf.counterattacked);
		assertEquals("反击", field(battle, "skillNameText"));
		int hp = wolf.hp;
		hero.attackTarget(0);
		assertEquals(hp, wolf.hp, "a countered attack does no harm");
		wolf.counterattacked = false;
		wolf.counterRate = 0;
		hero.baseHitRate = 0;
		// With the counter off and a 0 hit rate, the same melee attack is dodged instead.
		assertTrue(hero.tryDefend(true));
		assertTrue(wolf.dodged);
		assertEquals("闪避", field(battle, "skillNameText"));
	}

	@Test
	void anActionStartsOnAFullGaugeAndQueuesOnlyWhatTheGaugeCovers() {
		FightCanvas battle = battle("1", "-1", 0);
		PlayerModel hero = hero(battle);
		Skill strike = hero.skills[0];
		untilHeroTurn(battle);
		hero.jiLi = hero.getMaxJiLi() - 1;
		// An idle fighter may queue only on a full gauge. Once one strike is queued, the next
		// needs the gauge to cover both strikes at 20 each.
		assertFalse(hero.addAttackCommand(strike), "from standing the gauge must be full");
		hero.jiLi = hero.getMaxJiLi();
		assertTrue(hero.addAttackCommand(strike));
		hero.jiLi = 30;
		assertFalse(hero.addAttackCommand(strike), "20 queued and 20 more is over 30");
		hero.jiLi = 40;
		assertTrue(hero.addAttackCommand(strike));
		hero.jiLi = hero.getMaxJiLi();
		press(Canvas.KEY_NUM1);
		// One strike is already queued, so two more key presses reach the limit of three.
		press(Canvas.KEY_NUM1);
		assertEquals(3, hero.attackQueue.size(), "the number keys queue a combo of three at most");
		untilTurnEnds(battle);
		assertEquals(0, hero.attackQueue.size());
	}

	@Test
	void anEnemyPicksOnlyAmongTheSkillsItCanPayFor() throws Exception {
		FightCanvas battle = battle("2", "-1", 0);
		Enemy bandit = enemy(battle);
		Skill cheap = bandit.skills[0], dear = bandit.skills[1];
		// Putting the dear skill first means picking the first skill would fail the check.
		bandit.skills = new Skill[] { dear, cheap };
		Method cast = Enemy.class.getDeclaredMethod("castRandomSkill");
		cast.setAccessible(true);
		java.lang.reflect.Field state = FighterModel.class.getDeclaredField("state");
		state.setAccessible(true);
		// State 2 is the fighter state under which castRandomSkill queues a skill.
		state.setInt(bandit, 2);
		// The pick is random, so ten tries with a gauge of 30 show the dear skill is never taken.
		for (int i = 0; i < 10; i++) {
			bandit.attackQueue.removeAllElements();
			bandit.jiLi = 30;
			cast.invoke(bandit);
			assertSame(cheap, bandit.attackQueue.lastElement());
		}
	}
}
