/*
 * Opens each entry of the map menu in a new game and checks what its screen shows and does, by
 * pressing keys and reading the menu's private state through BehindTheCheck.field. Drawn values
 * are checked by spying on DialogPanel's static drawing with the real methods kept, so the frame
 * still paints. Entries are reached by their index: 0 stats, 1 acupoints, 2 bag, 3 equipment, 4
 * skills, 5 composing, 6 tasks, 7 system.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static unnamed.BehindTheCheck.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.MockedStatic;

@ExtendWith(BehindTheCheck.class)
class MenuTest {
	static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;

	/**
	 * These fields are set by open at the start of each test; JUnit makes a new instance for every
	 * test, so nothing carries over.
	 */
	ElementFilter world;
	PlayerProfile p;
	GameCanvas menu;


	/** A new game, its menu opened on the entry at this index. */
	void open(int entry) {
		world = WorldTest.newGame();
		p = WorldTest.profile(world);
		menu = world.menu;
		menu(entry);
	}

	/** Opens the menu and its entry from the map. */
	static void menu(int entry) {
		keys(LEFT_SOFT);
		for (int i = 0; i < entry; i++) {
			keys(DOWN);
		}
		keys(FIRE);
	}

	/**
	 * screenState is read by reflection as an Integer. It matches the entry's index, and is 9
	 * after leaving stats and while skills are locked.
	 */
	int screen() {
		return ((Integer) field(menu, "screenState")).intValue();
	}

	@Test
	void statsShowTheHerosStatsWithEquipmentAndBuffs() {
		open(0);
		assertEquals(0, screen());
		p.taskBook.attackBonus = 7;
		p.setCurrentHp(10);
		// The expected attack adds the base, the buff bonus of 7 and the equipped weapon, so
		// attack - 7 is the base 20 plus the wooden sword's 5.
		int attack = p.attack + 7 + p.equippedAttack();
		int defence = p.defense + p.equippedDefense();
		try (MockedStatic<DialogPanel> numbers = mockStatic(DialogPanel.class, CALLS_REAL_METHODS)) {
			paint(world);
			// Each value must reach drawNumber at least once; current hp 10 and max hp are also
			// tied to their last argument, 24 and 20.
			numbers.verify(() -> DialogPanel.drawNumber(any(), any(), eq(10), anyInt(), anyInt(), anyInt(), anyInt(), any(), eq(24)), atLeastOnce());
			numbers.verify(() -> DialogPanel.drawNumber(any(), any(), eq(p.getMaxHp()), anyInt(), anyInt(), anyInt(), anyInt(), any(), eq(20)), atLeastOnce());
			numbers.verify(() -> DialogPanel.drawNumber(any(), any(), eq(attack), anyInt(), anyInt(), anyInt(), anyInt(), any(), anyInt()), atLeastOnce());
			numbers.verify(() -> DialogPanel.drawNumber(any(), any(), eq(defence), anyInt(), anyInt(), anyInt(), anyInt(), any(), anyInt()), atLeastOnce());
			numbers.verify(() -> DialogPanel.drawNumber(any(), any(), eq(p.gold), anyInt(), anyInt(), anyInt(), anyInt(), any(), anyInt()), atLeastOnce());
		}
		assertEquals(20 + 5, attack - 7, "the wooden sword adds its 5");
		keys(RIGHT_SOFT);
		assertEquals(9, screen());
	}

	@Test
	void anAcupointOpensForItsCultivationAndRaisesTheStats() {
		open(1);
		assertEquals(1, screen());
		int hp = p.getMaxHp();
		// Opening 会阴 takes cultivation from 100 to 70 and adds 20 to max hp.
		keys(FIRE, FIRE);
		paint(world);
		keys(FIRE);
		assertTrue(p.isMeridianOpen(0, 0));
		assertEquals(70, p.cultivation, "会阴 costs 30");
		assertEquals(hp + 20, p.getMaxHp());
		assertTrue(p.skills[1].available, "and teaches 一指追魂");
		// With only 10 cultivation the next acupoint stays shut, and the menu moves to the fee
		// offer that FeeTest pays for.
		p.cultivation = 10;
		keys(RIGHT, FIRE, FIRE);
		assertFalse(p.isMeridianOpen(0, 1), "too little cultivation opens nothing");
		assertEquals(10, p.cultivation);
		assertTrue(menu.forceOpen);
		assertTrue(menu.inSendMode, "and, its tip seen, offers to open it for a fee");
	}

	@Test
	void theBagUsesAPotionAndWearsEquipment() {
		open(2);
		// Hp 10 plus the potion's 50 gives 60, and one of three potions is used.
		p.setCurrentHp(10);
		keys(DOWN, DOWN, DOWN);
		assertEquals(3, menu.tabCursor);
		keys(FIRE, FIRE);
		paint(world);
		keys(FIRE);
		assertEquals(60, p.currentHp);
		assertEquals(2, p.inventory.getCount(new Item("金疮药")));
		p.inventory.addItem(new Item("大力丸"));
		keys(DOWN, FIRE, FIRE);
		assertEquals(10, p.taskBook.attackBonus);
		// More than 30 s on the map leaves the buff at its full 30000 ms.
		step(31000);
		step(60);
		assertEquals(30000, ((Item) p.taskBook.buffs.elementAt(0)).getBuffTime(), "its buff waits for a battle");
		p.inventory.addItem(new Item("铁剑"));
		// The right soft key backs out and two presses up reach tab 1, where the sword is worn.
		keys(RIGHT_SOFT, UP, UP);
		assertEquals(1, menu.tabCursor);
		keys(FIRE, FIRE, FIRE);
		assertEquals("铁剑", p.weapon.name);
		assertEquals(15, p.weapon.attackAdjust, "its equip script ran");
		assertEquals(1, p.inventory.getCount(new Item("木剑")), "the old sword went back to the bag");
		assertEquals(0, p.inventory.getCount(new Item("铁剑")));
		assertEquals(3, screen(), "then the equipment screen shows");
	}

	@Test
	void theEquipmentScreenPreviewsAndSwapsAnItem() {
		open(3);
		p.inventory.addItem(new Item("皮甲"));
		keys(FIRE);
		// The first slot has nothing in the bag to choose, so firing opens no list; the next slot
		// does.
		assertFalse(menu.equipListMode, "no helmet in the bag");
		keys(DOWN, FIRE);
		assertTrue(menu.equipListMode);
		assertEquals("皮甲", menu.equipChoice.name);
		assertEquals(3, p.equippedDefense(), "布衣 gives 3");
		// defenseWith puts the choice in place of the worn armour, so the preview is 8, not 3 + 8.
		assertEquals(8, p.defenseWith(menu.equipChoice), "the preview puts 皮甲's 8 in its place");
		paint(world);
		keys(FIRE, FIRE);
		assertEquals("皮甲", p.armor.name);
		assertEquals(8, p.equippedDefense());
		assertEquals(1, p.inventory.getCount(new Item("布衣")), "the old armour went back to the bag");
		assertEquals(0, p.inventory.getCount(new Item("皮甲")));
	}

	@Test
	void skillsUnlockAfterTheFirstAcupointAndBindToANumberKey() {
		open(4);
		assertEquals(9, screen(), "locked until an acupoint is open");
		// With the event flag set and the first acupoint open, the entry leaves state 9 for 4.
		world.events.evaluate("event11100=1");
		p.setMeridianOpen(0, 0, true);
		keys(FIRE);
		assertEquals(4, screen());
		paint(world);
		keys(DOWN, FIRE);
		assertTrue(menu.hotkeyMode);
		// Two presses right from the first number key reach key 3, whose slot index is 2.
		keys(RIGHT, RIGHT, FIRE);
		assertEquals(1, p.equipSlots[2], "一指追魂 on key 3");
		assertFalse(menu.hotkeyMode);
	}

	@Test
	void composingUsesTheMaterialsAndGivesFive() {
		open(5);
		assertEquals(5, screen());
		// Without 铜矿 the recipe is short; the offer is cancelled with the right soft key before
		// the ores are added.
		keys(FIRE, FIRE, FIRE);
		assertTrue(menu.inSendMode, "without 铜矿 the materials are short, and a fee is offered");
		keys(RIGHT_SOFT);
		p.inventory.addItem(new Item("铜矿", 2));
		p.inventory.addItem(new Item("铁矿", 1));
		menu(5);
		// One compose uses three of four 铁矿 and one of two 铜矿, and gives 5 大力丸.
		keys(FIRE, FIRE, FIRE);
		assertEquals(1, p.inventory.getCount(new Item("铁矿")), "three of four used");
		assertEquals(1, p.inventory.getCount(new Item("铜矿")));
		assertEquals(5, p.inventory.getCount(new Item("大力丸")));
		// With the large bonus, the next compose, from the 3 铁矿 and the last 铜矿, gives 9, so the
		// count is 5 + 9 = 14.
		p.strengthenBonusLarge = true;
		p.inventory.addItem(new Item("铁矿", 2));
		keys(FIRE, FIRE);
		assertEquals(5 + 9, p.inventory.getCount(new Item("大力丸")), "the large bonus gives four more");
	}

	@Test
	void tasksShowTheMainTaskAndTheActiveSideTasks() {
		open(6);
		p.taskStage = 1;
		p.setTaskState(0, 1);
		p.setTaskState(2, 1);
		// verify without a count means exactly once, and never() checks that a side task not set
		// active is not drawn.
		try (MockedStatic<DialogPanel> text = mockStatic(DialogPanel.class, CALLS_REAL_METHODS)) {
			paint(world);
			text.verify(() -> DialogPanel.drawTextLine(any(), anyInt(), eq("林中除害"), anyInt(), anyInt(), anyInt()));
			text.verify(() -> DialogPanel.drawTextLine(any(), anyInt(), eq("挖宝(支线)"), anyInt(), anyInt(), anyInt()));
			text.verify(() -> DialogPanel.drawTextLine(any(), anyInt(), eq("采买(支线)"), anyInt(), anyInt(), anyInt()));
			text.verify(() -> DialogPanel.drawTextLine(any(), anyInt(), eq("搬石(支线)"), anyInt(), anyInt(), anyInt()), never());
		}
	}

	@Test
	void theSystemScreenSetsTheVolumeShowsHelpAndLeavesForTheTitle() {
		MusicPlayer.setMuted(false);
		MusicPlayer.setVolume(100);
		open(7);
		// Two presses down reach the volume row; fire, then left, lowers the volume from 100 to
		// 75.
		keys(DOWN, DOWN, FIRE, LEFT);
		assertEquals(75, MusicPlayer.getVolume());
		// Back out, three presses down to help, and one press down scrolls it by 1.
		keys(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE, DOWN);
		assertEquals(1, field(menu, "creditScroll"));
		paint(world);
		// Four presses down and fire leave the game, and MenuCanvas must show within 500 ms.
		keys(RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertNotNull(waitFor(MenuCanvas.class, 500));
	}
}
