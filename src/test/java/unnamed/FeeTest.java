/*
 * Drives paid-message purchases through the real menus and battles: a soft key or menu choice
 * opens the fee shop or a send dialog, the left soft key confirms, and frames plus short sleeps
 * let the send finish. Connection.deliver sets how many outgoing messages go through, as the
 * counts in these tests show. BehindTheCheck leaves it at 0 before each test, so a purchase is
 * refused unless the test delivers first. Results are read from GameConfig's fee flags, FeeStore's
 * kept count, the fee record store, Connection.outbox and the player's state.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mockStatic;
import static unnamed.BehindTheCheck.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.microemu.cldc.sms.Connection;
import org.mockito.MockedStatic;

@ExtendWith(BehindTheCheck.class)
class FeeTest {


	/** Opens the fee shop from the map and confirms the row through to the send. */
	static void buy(ElementFilter world, int row) {
		// Eleven presses up come before the row presses down, so the row is counted from the same
		// place even when an earlier purchase in the same test left the cursor lower.
		keys(RIGHT_SOFT);
		for (int i = 0; i < 11; i++) {
			keys(Canvas.UP);
		}
		for (int i = 0; i < row; i++) {
			keys(Canvas.DOWN);
		}
		keys(Canvas.FIRE);
		confirm(() -> world.menu.inSendMode);
	}

	/** Confirms the send dialog that is open, in the world's menu or in a battle, and waits it out. */
	static void confirm(BooleanSupplier sending) {
		assertTrue(sending.getAsBoolean(), "the send dialog opens");
		// Draws the open dialog once, so its drawing runs during every purchase.
		paint(scene());
		keys(LEFT_SOFT);
		// At most 500 frames of 60 ms, 30 s of engine clock, so a send that never ends fails the
		// assertion below instead of hanging the test.
		for (int i = 0; i < 500 && sending.getAsBoolean(); i++) {
			sendTime();
		}
		assertFalse(sending.getAsBoolean(), "the send is over");
	}

	/** A frame, and a moment of real time for the sending thread. */
	static void sendTime() {
		step(60);
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			// An interrupt during the sleep becomes a test failure.
			throw new AssertionError(e);
		}
	}

	/** The count of messages sent and the purchase it counts, as the record store keeps them. */
	static String sentRecord() throws Exception {
		// The second argument creates the store when it is missing; record stores start empty for
		// each test, so record 1 is the first one written.
		RecordStore store = RecordStore.openRecordStore("GYKD_FEE_SENT", true);
		try {
			byte[] data = store.getRecord(1);
			java.io.DataInputStream in = StringUtil.openDataInput(data, 0, data.length);
			// The int is the count of messages sent and the string the purchase, joined by a
			// space, so one message sent for row 6 reads "1 10661001 GYKD6".
			return in.readInt() + " " + in.readUTF();
		} finally {
			// Closing in finally keeps the store from staying open when the record is missing and
			// the read throws.
			store.closeRecordStore();
		}
	}

	@Test
	void theStandInRefusesAPurchaseSoNothingIsMarked() {
		ElementFilter world = WorldTest.newGame();
		// With deliver left at 0, the outbox size taken here must not change; shop row 3 is
		// checked through isFeePaid(4), as row 6 is through isFeePaid(7).
		int sent = Connection.outbox.size();
		buy(world, 3);
		assertFalse(GameConfig.isFeePaid(4));
		assertFalse(world.player.flying);
		assertEquals("购买未成功", field(world.menu, "toastText"), "the unpaid script ran");
		assertEquals(sent, Connection.outbox.size());
	}

	@Test
	void aDeliveredPurchaseMarksTheFeeAndTheMountFlies() {
		ElementFilter world = WorldTest.newGame();
		Connection.deliver(10);
		int sent = Connection.outbox.size();
		buy(world, 3);
		assertEquals(sent + 2, Connection.outbox.size(), "fee 3 takes two messages");
		assertEquals("10661001 GYKD3", Connection.outbox.lastElement());
		assertTrue(GameConfig.isFeePaid(4));
		assertTrue(world.player.flying);
		assertFalse(world.menu.menuOpen);
		int x = world.player.x;
		WorldTest.hold(key(Canvas.RIGHT), 2);
		assertEquals(x + 2 * GameConfig.getAdjustedSpeed(), world.player.x, "the mount goes at the run");
		// Reopening the shop lands on row 3 again, the cursor kept from the purchase, and firing
		// on a paid fee shows a toast instead of a send dialog.
		keys(RIGHT_SOFT, Canvas.FIRE);
		assertEquals(3, world.menu.feeCursor);
		assertFalse(world.menu.inSendMode);
		assertEquals("已购买", field(world.menu, "toastText"), "a fee paid is not sold twice");
	}

	@Test
	void aPurchaseCutOffPartWayGoesOnFromTheMessagesSentAndPaysForNoOther() throws Exception {
		ElementFilter world = WorldTest.newGame();
		// One message delivered cuts the two-message purchase of row 6 after the first, so the fee
		// stays unpaid with a count of 1 kept both in FeeStore and in the record store.
		Connection.deliver(1);
		buy(world, 6);
		assertFalse(GameConfig.isFeePaid(7));
		assertEquals(1, FeeStore.getValue());
		assertEquals("1 10661001 GYKD6", sentRecord(), "the count is kept with its purchase");
		Connection.deliver(10);
		int sent = Connection.outbox.size();
		// Buying row 6 again resumes from that count: one more message pays the fee and resets the
		// count to 0.
		buy(world, 6);
		assertEquals(sent + 1, Connection.outbox.size(), "only the message still owed is sent");
		assertTrue(GameConfig.isFeePaid(7));
		assertEquals(0, FeeStore.getValue());
		// Row 3 cut off after one message leaves a count of 1; with nothing delivered, row 2 must
		// not take that count as its own message, so gold is unchanged.
		Connection.deliver(1);
		buy(world, 3);
		assertEquals(1, FeeStore.getValue());
		Connection.deliver(0);
		int gold = WorldTest.profile(world).gold;
		buy(world, 2);
		assertEquals(gold, WorldTest.profile(world).gold, "the mount's message sent pays for no gold");
	}

	@Test
	void whileSendingTheDialogCountsTheMessages() {
		ElementFilter world = WorldTest.newGame();
		// The script opens the dialog for fee 3, and the count of 1 and the done state are then
		// set straight in FeeStore instead of by sending.
		world.runScript("system.showFee(3,飞行神兽)", null);
		paint(world);
		FeeStore.setCachedValue(1);
		FeeStore.setState(FeeStore.STATE_DONE);
		// The static mock keeps the real drawing and records its calls; try-with-resources closes
		// it so it does not outlive the test.
		try (MockedStatic<DialogPanel> text = mockStatic(DialogPanel.class, CALLS_REAL_METHODS)) {
			paint(world);
			text.verify(() -> DialogPanel.drawTextLine(any(), anyInt(), eq("已发送1条，还需发送1条"), anyInt(), anyInt(), anyInt()), atLeastOnce());
		}
	}

	@Test
	void aPaidRevivalBringsTheHeroBackAndARefusedOneLosesTheBattle() {
		FightCanvas battle = BattleTest.battle("2", "-1", 0);
		PlayerModel hero = BattleTest.hero(battle);
		BattleTest.fall(battle);
		// Ten delivered messages pay the revival, so the battle goes on with the hero at full hp.
		// Later, with 0 delivered, the refusal ends the battle.
		Connection.deliver(10);
		confirm(() -> battle.fightUI.sending);
		assertSame(battle, scene());
		assertTrue(hero.isAlive(), "revived");
		assertEquals(hero.getMaxHp(), hero.hp);
		Connection.deliver(0);
		BattleTest.fall(battle);
		keys(LEFT_SOFT);
		// Frames go on until the scene leaves the battle, at most 500, before waitFor checks which
		// scene followed.
		for (int i = 0; i < 500 && scene() == battle; i++) {
			sendTime();
		}
		assertNotNull(waitFor(MenuCanvas.class, 3000), "refused, the battle is lost");
	}

	@Test
	void aRefusedInstantKillLeavesAPaidRechargeToTheShopAndAPaidOneWinsTheBattle() {
		FightCanvas battle = BattleTest.battle("1", "-1", 0);
		BattleTest.still(battle);
		BattleTest.untilHeroTurn(battle);
		// Three presses down and fire pick the instant kill, which is refused because nothing was
		// delivered yet.
		keys(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
		confirm(() -> battle.fightUI.sending);
		BattleTest.untilHeroTurn(battle);
		press(Canvas.KEY_NUM8);
		BattleTest.profile(battle).setGold(0);
		// With gold at 0, firing in the panel opened by key 8 leads to a send, which the 10
		// delivered then pay.
		keys(Canvas.FIRE);
		Connection.deliver(10);
		confirm(() -> battle.fightUI.sending);
		assertSame(battle, scene(), "the recharge wins nothing");
		assertTrue(battle.fightUI.panelOpen, "it opens the shop again");
		keys(RIGHT_SOFT);
		BattleTest.untilHeroTurn(battle);
		// No deliver comes between, so this instant kill is paid from what is left of the 10
		// delivered for the recharge; the battle then returns to its owning world within 8000 ms.
		keys(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
		int exp = BattleTest.profile(battle).exp;
		confirm(() -> battle.fightUI.sending);
		assertSame(battle.owner, waitFor(ElementFilter.class, 8000));
		assertTrue(BattleTest.profile(battle).exp > exp, "won, with its experience");
	}

	@Test
	void paidFeesChangeTheRules() {
		FightCanvas battle = BattleTest.battle("1", "-1", 0);
		BattleTest.still(battle);
		// An enemy with 999 hp keeps the battle going through the checks below.
		BattleTest.enemy(battle).baseMaxHp = 999;
		BattleTest.enemy(battle).setHp(999);
		PlayerProfile p = BattleTest.profile(battle);
		Item sword = new Item("铁剑");
		assertEquals(400, sword.price());
		GameConfig.markFeePaid(10);
		assertEquals(200, sword.price(), "half price");
		GameConfig.markFeePaid(7);
		// With fee 7 paid and every dart removed, the skill in slot 1, fired by key 2, is still
		// chosen.
		p.inventory.removeItem(new Item("飞镖"), 99);
		p.setEquipSlot(1, (byte) 1);
		BattleTest.untilHeroTurn(battle);
		press(Canvas.KEY_NUM2);
		assertSame(p.skills[1], BattleTest.hero(battle).currentAttack, "darts without end");
		BattleTest.untilTurnEnds(battle);
		GameConfig.markFeePaid(9);
		PlayerModel hero = BattleTest.hero(battle);
		// With fee 9 paid and hp at 10, frames run until hp changes, at most 400; one potion takes
		// hp to 60 and leaves 2 of them.
		hero.setHp(10);
		for (int i = 0; i < 400 && hero.hp == 10; i++) {
			step(60);
		}
		assertEquals(60, hero.hp, "a potion taken when hp runs low");
		assertEquals(2, p.inventory.getCount(new Item("金疮药")));
	}

	@Test
	void anAcupointOpensOnlyForItsOwnPaidOfferAndComposingGivesTheResults() {
		ElementFilter world = WorldTest.newGame();
		PlayerProfile p = WorldTest.profile(world);
		// Menu entry 1 is the acupoint screen. With cultivation set to 0, the next acupoint can
		// only open through the fee offer, which is refused because nothing was delivered.
		keys(LEFT_SOFT, Canvas.DOWN, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
		p.cultivation = 0;
		keys(Canvas.RIGHT, Canvas.FIRE, Canvas.FIRE);
		confirm(() -> world.menu.inSendMode);
		assertFalse(p.isMeridianOpen(0, 1), "refused, the acupoint stays closed");
		Connection.deliver(10);
		// Paying for shop row 2 must not open the acupoint whose own offer was refused.
		buy(world, 2);
		assertFalse(p.isMeridianOpen(0, 1), "and another purchase does not open it");
		// This time the offer reached is paid from the 10 delivered: the acupoint opens and
		// cultivation stays at 0.
		keys(LEFT_SOFT, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
		confirm(() -> world.menu.inSendMode);
		assertTrue(p.isMeridianOpen(0, 1), "the acupoint bought is open");
		assertEquals(0, p.cultivation);
		keys(LEFT_SOFT);
		// Presses down until menuIndex is 5, the composing entry, where the fee offered gives the
		// recipe results.
		while (world.menu.menuIndex < 5) {
			keys(Canvas.DOWN);
		}
		keys(Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE);
		confirm(() -> world.menu.inSendMode);
		assertEquals(30, p.inventory.getCount(new Item("大力丸")), "30 of every recipe's result");
		assertEquals(30, p.inventory.getCount(new Item("毒飞镖")));
	}

	@Test
	void theNinthRowOpensTheExtraPageOfFees() {
		ElementFilter world = WorldTest.newGame();
		PlayerProfile p = WorldTest.profile(world);
		Connection.deliver(10);
		keys(RIGHT_SOFT);
		// The ninth row, nine presses down, turns to an extra page instead of starting a send; the
		// extra page's second row sells 100 cultivation.
		for (int i = 0; i < 9; i++) {
			keys(Canvas.DOWN);
		}
		keys(Canvas.FIRE);
		assertTrue(world.menu.feeExtraPage);
		paint(world);
		keys(Canvas.DOWN, Canvas.FIRE);
		int cultivation = p.cultivation;
		confirm(() -> world.menu.inSendMode);
		assertEquals(cultivation + 100, p.cultivation, "its second row sells cultivation");
	}
}
