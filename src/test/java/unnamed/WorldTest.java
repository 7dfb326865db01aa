/*
 * Plays the game world, ElementFilter, through key holds and steps on the test display, checking
 * movement and collision, zone and talk scripts, dialog text, prompts, pushed and carried stones,
 * the gate between maps, birds, digging, the menu and the shop. Each test begins with newGame and
 * then looks actors up by name on the map's first layer, reading private fields by reflection.
 * Positions, names and counts are those of the first map and the hero's settings, so changing that
 * data moves these expectations.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static unnamed.BehindTheCheck.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.MockedStatic;

@ExtendWith(BehindTheCheck.class)
class WorldTest {

	/**
	 * Shows a LoadScreen built with null and false, waits up to 1000 for an ElementFilter to
	 * become the scene, then steps once so the world has run a frame before the test reads it;
	 * TitleTest reuses it.
	 */
	static ElementFilter newGame() {
		show(new LoadScreen(null, false));
		ElementFilter world = waitFor(ElementFilter.class, 1000);
		step(60);
		return world;
	}

	/**
	 * Keeps the key down for the given number of 60-unit steps, then releases it and steps once
	 * more so the release is handled before the test reads positions.
	 */
	static void hold(int keyCode, int frames) {
		display.keyPressed(keyCode);
		for (int i = 0; i < frames; i++) {
			step(60);
		}
		display.keyReleased(keyCode);
		step(60);
	}

	static PlayerProfile profile(ElementFilter world) {
		return (PlayerProfile) field(world, "profile");
	}

	/**
	 * Linear search for an exact name, returning null when no actor matches; tests use the null to
	 * show an actor was removed.
	 */
	static Element element(ElementFilter world, String name) {
		HitWorld ground = world.map.layers[0];
		for (int i = 0; i < ground.getElementCount(); i++) {
			if (name.equals(ground.getElement(i).name)) {
				return ground.getElement(i);
			}
		}
		return null;
	}

	/**
	 * Matches a name prefix and skips actors whose name is null.
	 */
	static Element elementStarting(ElementFilter world, String prefix) {
		HitWorld ground = world.map.layers[0];
		for (int i = 0; i < ground.getElementCount(); i++) {
			String n = ground.getElement(i).name;
			if (n != null && n.startsWith(prefix)) {
				return ground.getElement(i);
			}
		}
		return null;
	}

	static TextPanel dialog(ElementFilter world) {
		return (TextPanel) field(world, "dialog");
	}

	@Test
	void aNewGameStartsOnTheFirstMapWithTheHeroAtTheStart() {
		ElementFilter world = newGame();
		assertEquals(ElementFilter.FIRST_MAP, world.mapPath);
		assertEquals(56, world.player.x);
		assertEquals(200, world.player.y);
		PlayerProfile p = profile(world);
		assertEquals("唐风", p.name);
		assertEquals(5, p.weapon.attackAdjust, "the equipment's scripts ran in the world");
		assertEquals(p.getMaxHp(), p.currentHp);
		assertNull(element(world, "start"), "the start mark is not an actor");
		paint(world);
		int hp = p.getMaxHp();
		// Starts a second game with the hero's config strings read through the real method and, in
		// each line, one setting's value replaced with the other; max hp must rise by 20 and the
		// hero must still start at full hp.
		try (MockedStatic<StringTable> tables = mockStatic(StringTable.class, CALLS_REAL_METHODS)) {
			tables.when(() -> StringTable.readStringsResource("/str/config_hero.str")).thenAnswer(call -> {
				String[] hero = (String[]) call.callRealMethod();
				for (int i = 0; i < hero.length; i++) {
					hero[i] = hero[i].replace("任脉1=否", "任脉1=是");
				}
				return hero;
			});
			p = profile(newGame());
		}
		assertEquals(hp + 20, p.getMaxHp(), "an acupoint open in the settings adds its hp");
		assertEquals(p.getMaxHp(), p.currentHp);
	}

	@Test
	void theHeroWalksStopsAtWallsAndTheCameraFollows() {
		ElementFilter world = newGame();
		// From x 56, thirty frames left end at 23, a move of 33 pixels, so the wall rather than
		// the length of the hold stops him.
		hold(key(Canvas.LEFT), 30);
		assertEquals(23, world.player.x, "stopped one pixel clear of the wall at 16");
		hold(key(Canvas.DOWN), 100);
		assertEquals(367 - 0, world.player.y + 0, "the feet stop short of the wall at 368");
		int cameraY = ((Integer) field(world, "cameraY")).intValue();
		// After walking down, the camera is clamped at the map's bottom: map height minus display
		// height.
		assertEquals(world.map.height - display.height, cameraY);
		paint(world);
	}

	@Test
	void theHeroSlipsRoundACornerThatHeBarelyTouches() {
		ElementFilter world = newGame();
		Element stone = element(world, "block:large");
		// Places the hero 22 right of and 7 below the stone's origin, just catching its corner;
		// three frames of UP must move him both right and up.
		world.player.setPosition(stone.x + 22, stone.y + 7);
		hold(key(Canvas.UP), 3);
		assertTrue(world.player.x > stone.x + 22, "sidestepped to the right");
		assertTrue(world.player.y < stone.y + 7, "and went on up");
	}

	@Test
	void aZoneRunsItsScriptOnceAndATalkRunsOnFire() {
		ElementFilter world = newGame();
		// Eight frames up from (88, 200) enter the hint zone; further UP must not move him until
		// FIRE closes the dialog and marks event3, after which the zone stays silent.
		world.player.setPosition(88, 200);
		hold(key(Canvas.UP), 8);
		assertTrue(dialog(world).isActive(), "the zone's hint opened a dialog");
		assertTrue(world.isLocked());
		int y = world.player.y;
		hold(key(Canvas.UP), 5);
		assertEquals(y, world.player.y, "the dialog holds the hero");
		press(key(Canvas.FIRE));
		assertFalse(dialog(world).isActive());
		assertEquals(1, world.events.evaluate("event3"));
		hold(key(Canvas.UP), 4);
		assertFalse(dialog(world).isActive(), "the zone's script is spent");
		// Twenty frames up from (88, 110) press the hero against the elder; FIRE talks, the next
		// FIRE closes the talk with event1, task stage 1 and task 1 at state 1 but no prompt, and
		// a third FIRE talks again and opens the prompt.
		world.player.setPosition(88, 110);
		hold(key(Canvas.UP), 20);
		press(key(Canvas.FIRE));
		assertTrue(dialog(world).isActive(), "the elder speaks to the hero flush against him");
		paint(world);
		press(key(Canvas.FIRE));
		assertEquals(1, world.events.evaluate("event1"));
		assertEquals(1, profile(world).taskStage);
		assertEquals(1, profile(world).getTaskState(1));
		assertFalse(world.menu.promptOpen, "the first talk offers no rest");
		press(key(Canvas.FIRE));
		assertTrue(world.menu.promptOpen, "a second talk does");
	}

	@Test
	void aHighlightLeftOpenCarriesOnToTheNextLinesAndIntoAScrolledBlock() {
		// drawString is stubbed to record each drawn piece, starred when the graphics color is
		// 14155724. A # switches that color: the speaker's prefix is starred, aa is not, the bb
		// from the first line through the third is, and cc is not.
		String[] lines = { "Elder：aa#bb", "bb", "bb#cc", "cc" };
		Graphics g = Image.createImage(240, 320).getGraphics();
		Vector drawn = new Vector();
		try (MockedStatic<AppDisplay> text = mockStatic(AppDisplay.class, CALLS_REAL_METHODS)) {
			text.when(() -> AppDisplay.drawString(any(), anyInt(), anyString(), anyInt(), anyInt(), anyInt())).thenAnswer(call -> {
				drawn.addElement(call.getArgument(2) + (g.getColor() == 14155724 ? "*" : ""));
				return null;
			});
			DialogPanel.drawLines(g, 3150851, lines, 0, 4, 0, 0, 20, GameConfig.defaultFont);
			assertEquals("[Elder：*, aa, bb*, bb*, bb*, cc, cc]", drawn.toString());
			drawn.removeAllElements();
			// Starting at the second line, the first bb must still be starred, so drawLines
			// carries a highlight opened in an earlier line into the window it draws.
			DialogPanel.drawLines(g, 3150851, lines, 1, 3, 0, 0, 20, GameConfig.defaultFont);
			assertEquals("[bb*, bb*, cc, cc]", drawn.toString());
		}
	}

	@Test
	void aPromptRunsTheScriptOfTheButtonChosen() {
		ElementFilter world = newGame();
		PlayerProfile p = profile(world);
		p.setCurrentHp(10);
		// DOWN then FIRE picks the second button, whose script leaves hp at 10; on the reopened
		// prompt LEFT_SOFT runs the first button's script, which fills hp to max.
		world.runScript("game.choice(歇息,talk|1,离开,talk|2)", null);
		paint(world);
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		assertFalse(world.menu.promptOpen);
		assertEquals(10, p.currentHp);
		world.runScript("game.choice(歇息,talk|1,离开,talk|2)", null);
		press(LEFT_SOFT);
		assertEquals(p.getMaxHp(), p.currentHp);
	}

	@Test
	void aLargeStoneIsPushedOnlyTheWayItsZoneAllows() {
		ElementFilter world = newGame();
		Block stone = (Block) element(world, "block:large");
		// The hero stands 23 left of and 2 above the stone; ten frames right push it past x 150
		// with him 23 behind and back to idle, while pushing left from the other side leaves it
		// where it was.
		world.player.setPosition(stone.x - 23, stone.y - 2);
		hold(key(Canvas.RIGHT), 10);
		assertTrue(stone.x > 150, "pushed right");
		assertEquals(stone.x - 23, world.player.x, "the hero follows it");
		assertEquals(Player.STA_IDLE, world.player.state);
		int x = stone.x;
		world.player.setPosition(stone.x + 23, stone.y - 2);
		hold(key(Canvas.LEFT), 10);
		assertEquals(x, stone.x, "its zone lets it go right only");
	}

	@Test
	void aSmallStoneCarriedIntoItsSlotSettlesAndOpensTheGate() {
		ElementFilter world = newGame();
		// Found by its full name, which carries after the bar the script run when the stone
		// settles.
		Block stone = (Block) element(world, "block:small|game.markEvent(5);game.openGate(east);game.setTask(2);player.setTaskState(1,2);system.showInfo(石门开了,1500)");
		Gate gate = (Gate) element(world, "gate:east");
		world.player.setPosition(80, 300);
		hold(key(Canvas.UP), 1);
		// With the gate still closed, walking right from x 360 keeps the hero short of 368.
		world.player.setPosition(380 - 20, 200);
		hold(key(Canvas.RIGHT), 20);
		assertTrue(world.player.x < 368, "the closed gate stops the hero");
		// Facing direction 8 from (100, 112), FIRE lifts the stone; UP leaves its y at 112, while
		// sixty frames right carry it into its slot, where it goes inactive and its script opens
		// the gate and sets task stage 2.
		world.player.setPosition(100, 112);
		world.player.setDirection(8);
		press(key(Canvas.FIRE));
		assertTrue(world.player.hasBlock());
		assertEquals(Player.STA_CARRY, world.player.state);
		hold(key(Canvas.UP), 5);
		assertEquals(112, stone.y, "a stone is carried only the way the hero faces");
		hold(key(Canvas.RIGHT), 60);
		assertFalse(stone.isActive(), "the stone settled in its slot");
		assertFalse(world.player.hasBlock());
		assertSame(gate, world.target);
		assertEquals(2, profile(world).taskStage);
		// Walks through the opened gate to the cave map and back; on return the stone must still
		// be inactive and the gate still the target.
		world.player.setPosition(340, 200);
		hold(key(Canvas.RIGHT), 30);
		assertEquals("/map/cave.map", world.mapPath, "through the gate to the next map");
		hold(key(Canvas.LEFT), 40);
		assertEquals(ElementFilter.FIRST_MAP, world.mapPath);
		assertFalse(((Block) elementStarting(world, "block:small")).isActive(), "the map remembers the stone");
		assertNotNull(world.target, "and the open gate");
	}

	@Test
	void birdsCrossTheMapAndAreDroppedPastItsEdge() {
		ElementFilter world = newGame();
		// The bird's x grows after one step, and after 150 more steps of 60 it is no longer on the
		// layer.
		Element bird = element(world, "bird:1");
		int x = bird.x;
		step(60);
		assertTrue(bird.x > x);
		for (int i = 0; i < 150; i++) {
			step(60);
		}
		assertNull(element(world, "bird:1"));
	}

	@Test
	void digging_asksFirstThenGivesTheFindAndTheSpotIsGone() {
		ElementFilter world = newGame();
		Inventory bag = profile(world).inventory;
		// Facing direction 1 from (240, 140), FIRE asks first; RIGHT_SOFT declines with nothing
		// gained, and two more FIREs dig, giving the item, removing the spot and running its
		// script, which sets task 0 to state 2.
		world.player.setPosition(240, 140);
		world.player.setDirection(1);
		press(key(Canvas.FIRE));
		assertTrue(world.menu.digPromptOpen);
		paint(world);
		press(RIGHT_SOFT);
		assertFalse(world.menu.digPromptOpen);
		assertNull(bag.findItem("毒飞镖"), "no dig without a yes");
		press(key(Canvas.FIRE));
		press(key(Canvas.FIRE));
		assertNotNull(bag.findItem("毒飞镖"));
		assertNull(element(world, "dig:毒飞镖|game.markEvent(2);player.setTaskState(0,2)"));
		assertEquals(2, profile(world).getTaskState(0));
	}

	@Test
	void scriptsRunTheirStatementsUnderTheirConditions() {
		ElementFilter world = newGame();
		PlayerProfile p = profile(world);
		int gold = p.gold;
		// A bracketed condition guards only its own statement: addGold(5) skips because event 7 is
		// unmarked, then after markEvent(7) the 10 runs and the 100 skips, so gold rises by
		// exactly 10; the ore count of 7 means the bag held 3 before the 4 added.
		world.runScript("player.addGold(5)[eventMarked(7)];game.markEvent(7);player.addGold(10)[eventMarked(7)];player.addGold(100)[!eventMarked(7)];game.addItem(铁矿,4)", null);
		assertEquals(gold + 10, p.gold);
		assertEquals(7, p.inventory.getCount(new Item("铁矿")));
		Item charm = new Item("大力丸");
		// Item statements act on the item passed in, and 3*4 is evaluated to 12 before it is set.
		world.runScript("item.setAtkAdj(3*4);item.setMingZhongAdj(2)", charm);
		assertEquals(12, charm.attackAdjust);
		assertEquals(2, charm.hitAdjust);
		// An open dialog holds back the rest of the script, so event8 is marked only once FIRE
		// closes it.
		world.runScript("dialogBox.showDialogBox(type_left,一,simon);game.markEvent(8)", null);
		assertEquals(0, world.events.evaluate("event8"), "a dialog holds back what follows");
		press(key(Canvas.FIRE));
		assertEquals(1, world.events.evaluate("event8"));
	}

	@Test
	void theSoftKeysOpenTheMenuAndTheShopAndKeysGoToThem() {
		ElementFilter world = newGame();
		// LEFT_SOFT opens the menu and locks the world, so DOWN moves the menu index while RIGHT
		// leaves the hero still; RIGHT_SOFT closes it, and a RIGHT_SOFT on the map opens the menu
		// again with skillTrigger set.
		press(LEFT_SOFT);
		assertTrue(world.menu.menuOpen);
		assertTrue(world.isLocked());
		press(key(Canvas.DOWN));
		assertEquals(1, world.menu.menuIndex);
		int x = world.player.x;
		hold(key(Canvas.RIGHT), 5);
		assertEquals(x, world.player.x, "the hero stays while the menu is open");
		paint(world);
		press(RIGHT_SOFT);
		assertFalse(world.menu.menuOpen);
		press(RIGHT_SOFT);
		assertTrue(world.menu.menuOpen);
		assertTrue(world.menu.skillTrigger, "the fee shop opened from the map");
		paint(world);
		press(RIGHT_SOFT);
		assertFalse(world.menu.menuOpen);
	}

	@Test
	void aShopSellsItsStockForGoldAndBuysFromTheBag() {
		ElementFilter world = newGame();
		PlayerProfile p = profile(world);
		// Facing direction 1 from (168, 92), FIRE opens the shop and further FIREs reach a ware;
		// gold set to its price plus 5 leaves exactly 5 after one purchase, and a second try with
		// 5 gold buys nothing but opens send mode.
		world.player.setPosition(168, 92);
		world.player.setDirection(1);
		press(key(Canvas.FIRE));
		assertTrue(world.menu.shopOpen);
		press(key(Canvas.FIRE));
		paint(world);
		press(key(Canvas.FIRE));
		press(key(Canvas.FIRE));
		Item ware = (Item) field(world.menu, "selectedItem");
		int had = p.inventory.getCount(ware);
		p.setGold(ware.price() + 5);
		press(key(Canvas.FIRE));
		assertEquals(5, p.gold);
		assertEquals(had + 1, p.inventory.getCount(ware));
		press(key(Canvas.FIRE));
		press(key(Canvas.FIRE));
		assertEquals(5, p.gold, "too little gold buys nothing");
		assertEquals(had + 1, p.inventory.getCount(ware));
		assertTrue(world.menu.inSendMode, "but offers a recharge");
		// RIGHT_SOFT leaves send mode, two more back out, then DOWN and FIREs reach an item in the
		// bag; selling one adds its sellPrice and takes one from the bag.
		press(RIGHT_SOFT);
		assertFalse(world.menu.inSendMode);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		press(key(Canvas.DOWN));
		press(key(Canvas.FIRE));
		press(key(Canvas.FIRE));
		Item sold = (Item) field(world.menu, "selectedItem");
		int left = p.inventory.getCount(sold);
		press(key(Canvas.FIRE));
		press(key(Canvas.FIRE));
		assertEquals(5 + sold.sellPrice(), p.gold);
		assertEquals(left - 1, p.inventory.getCount(sold));
	}
}
