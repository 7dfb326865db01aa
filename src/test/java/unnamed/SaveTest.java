/*
 * Saves a game through the system menu, reads the slot headers back from storage, and loads the
 * save from the title screen into a new world. The loaded world is compared with the saved one for
 * position, flags, progress, stats, equipment, bag and buffs. Slots are picked by counting presses
 * down, and their headers live in GameConfig.shareSlots, which BehindTheCheck empties and reloads
 * before each test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static unnamed.BehindTheCheck.*;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.MockedStatic;

@ExtendWith(BehindTheCheck.class)
class SaveTest {


	/** 系统, then 保存游戏 or 读取游戏, then the slot. */
	static void system(int row, int slot) {
		// Seven presses down reach the system entry, as MenuTest's open(7) does.
		keys(LEFT_SOFT);
		for (int i = 0; i < 7; i++) {
			keys(Canvas.DOWN);
		}
		keys(Canvas.FIRE);
		for (int i = 0; i < row; i++) {
			keys(Canvas.DOWN);
		}
		keys(Canvas.FIRE);
		for (int i = 0; i < slot; i++) {
			keys(Canvas.DOWN);
		}
		keys(Canvas.FIRE);
	}

	@Test
	void aSavedGameLoadsBackAsItWas() throws Exception {
		ElementFilter world = WorldTest.newGame();
		PlayerProfile p = WorldTest.profile(world);
		// The script sets an event flag, the main task, a side task, a sword in the bag and the
		// small compose bonus; the calls below add experience, an acupoint, the worn sword, a key
		// binding, hp, gold and a running buff.
		world.runScript("game.markEvent(1);game.setTask(1);player.setTaskState(2,1);game.addItem(铁剑,1);player.composeBonus(small)", null);
		p.gainExp(60);
		p.setMeridianOpen(0, 0, true);
		p.refreshStats();
		p.equipWeapon(new Item("铁剑"), world);
		p.setEquipSlot(2, (byte) 1);
		p.setCurrentHp(77);
		p.setGold(1234);
		Item charm = new Item("大力丸");
		p.inventory.addItem(charm);
		charm.use(world);
		world.player.setPosition(200, 250);
		world.player.setDirection(8);
		system(0, 1);
		ShareRecord header = GameConfig.shareSlots[1];
		assertNotNull(header, "the slot list shows the save at once");
		// The label is two pairs of digits split by a slash, a space, and two pairs split by a
		// colon; the thumbnail holds 1600 values.
		assertTrue(header.label.matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"), header.label);
		assertEquals(1600, header.thumbnail.length);
		// Clearing the slot before reloading makes its time and a sample of the thumbnail come
		// back from storage, not from memory.
		GameConfig.shareSlots[1] = null;
		GameConfig.loadConfig();
		assertEquals(header.time, GameConfig.shareSlots[1].time, "the header reads back");
		assertEquals(header.thumbnail[820], GameConfig.shareSlots[1].thumbnail[820]);

		show(new MenuCanvas());
		// The right soft key, right and fire on the title screen reach the slot list; the saved
		// slot shows its label and two empty ones show the placeholder.
		keys(RIGHT_SOFT, Canvas.RIGHT, Canvas.FIRE);
		try (MockedStatic<AppDisplay> text = mockStatic(AppDisplay.class, CALLS_REAL_METHODS)) {
			paint(scene());
			text.verify(() -> AppDisplay.drawString(any(), anyInt(), eq(GameConfig.shareSlots[1].label), anyInt(), anyInt(), anyInt()));
			text.verify(() -> AppDisplay.drawString(any(), anyInt(), eq("--/-- --:--"), anyInt(), anyInt(), anyInt()), times(2));
		}
		// Slot 1 is one press down, and loading it makes a new ElementFilter.
		keys(Canvas.DOWN, Canvas.FIRE);
		ElementFilter loaded = waitFor(ElementFilter.class, 1000);
		assertNotSame(world, loaded);
		PlayerProfile q = WorldTest.profile(loaded);
		assertEquals(200, loaded.player.x);
		assertEquals(250, loaded.player.y);
		assertEquals(8, loaded.player.direction);
		assertEquals(1, loaded.events.evaluate("event1"));
		// Level and experience are compared with the saved profile instead of fixed numbers.
		assertEquals(p.level, q.level);
		assertEquals(p.exp, q.exp);
		assertEquals(1234, q.gold);
		assertEquals(77, q.currentHp);
		assertEquals(1, q.taskStage);
		assertEquals(1, q.getTaskState(2));
		assertTrue(q.strengthenBonusSmall);
		assertTrue(q.isMeridianOpen(0, 0));
		assertEquals(p.getMaxHp(), q.getMaxHp());
		assertEquals("铁剑", q.weapon.name);
		assertEquals(15, q.weapon.attackAdjust, "worn again through its script");
		assertEquals(1, q.equipSlots[2]);
		assertEquals(p.inventory.getCount(new Item("金疮药")), q.inventory.getCount(new Item("金疮药")));
		assertEquals(1, q.inventory.getCount(new Item("铁剑")));
		assertEquals(10, q.taskBook.attackBonus, "the buff of 大力丸 is still in force");
		paint(loaded);
	}

	@Test
	void anEmptySlotLoadsNothing() {
		ElementFilter world = WorldTest.newGame();
		// Loading slot 2, empty since the reload before the test, keeps the same world and leaves
		// the header null.
		system(1, 2);
		assertSame(world, scene());
		assertNull(GameConfig.shareSlots[2]);
	}
}
