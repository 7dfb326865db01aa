package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheCheck.class)
class EngineTest {
	static class Calls implements Listener, Listener2 {
		final Vector seen = new Vector();

		public void onEffectEnd(Animation a) {
			seen.addElement("end:" + a.frame);
		}

		public void onEffectStop() {
			seen.addElement("stop");
		}

		public void runScript(String script, Object source) {
			if (script != null) {
				seen.addElement(script);
			}
		}
	}

	@Test
	void animationsPlayTheirFramesInTimeAndTellTheListener() throws Exception {
		Animation fade = AnimationLoader.load("/ant/share.ant").getAnimation("淡出1");
		Calls calls = new Calls();
		fade.listener = calls;
		fade.setLoopCount(2);
		fade.restart();
		BehindTheCheck.now += 79;
		fade.update();
		assertEquals(0, fade.frame);
		BehindTheCheck.now += 1;
		fade.update();
		assertEquals(1, fade.frame);
		BehindTheCheck.now += 160;
		fade.update();
		assertEquals("[end:0]", calls.seen.toString(), "a pass ends, the next starts over");
		assertFalse(fade.finished);
		BehindTheCheck.now += 1000;
		fade.update();
		assertTrue(fade.finished);
		assertEquals(2, fade.frame, "a finished animation rests on its last frame");
		assertEquals("[end:0, end:2, stop]", calls.seen.toString());
	}

	@Test
	void aLoaderHandsOutCopiesAndKnowsItsImages() throws Exception {
		AnimationLoader share = AnimationLoader.load("/ant/share.ant");
		Animation arrow = share.getAnimation("箭头");
		assertNotSame(arrow, share.getAnimation("箭头"));
		arrow.frames[0].label = "changed";
		assertNull(share.getAnimation("箭头").frames[0].label);
		assertEquals(8, arrow.getFrame().getZone().width);
		assertEquals(0, arrow.frames[1].getZone().width, "a frame may show nothing");
		assertNull(share.getAnimation("none"));
		assertTrue(share.usesImage(4));
		assertFalse(share.usesImage(5));
	}

	@Test
	void theMapLoadsItsCellsBoxesZonesAndElements() throws Exception {
		AnimationLoader world = AnimationLoader.load("/ant/world.ant");
		AnimatedSprite map = AnimatedSprite.load("/map/cave.map", 16, 16, world, null);
		assertEquals(192, map.width);
		assertEquals(160, map.height);
		HitWorld ground = map.layers[0];
		assertEquals(1, ground.getElementCount());
		assertEquals("dig:铜矿", ground.getElement(0).name);
		assertEquals(5, ground.getHitBoxCount());
		assertEquals("game.changeMap(/map/forest.map,352,200)", ground.getHurtBox(0).data);
		assertTrue(map.hasFrame(8));
		assertFalse(map.hasFrame(0));
	}

	@Test
	void textWrapsToTheWidthBreaksAtNewlinesAndPages() {
		Font font = GameConfig.defaultFont;
		int width = font.stringWidth("0123456789");
		String[] lines = StringUtil.wrapText("0123456789abcdefghij\nxyz", width, font);
		assertEquals(3, lines.length);
		for (int i = 0; i < lines.length; i++) {
			assertTrue(font.stringWidth(lines[i]) <= width, lines[i]);
		}
		assertEquals("xyz", lines[2]);
		assertEquals(1, StringUtil.wrapText("W", 1, font).length, "a line holds at least one character");
		assertEquals(0, StringUtil.wrapText("", width, font).length);
		TextLayout pages = new TextLayout("0123456789abcdefghij\nxyz", width, 2 * font.getHeight() + 5, 5, font);
		assertEquals(2, pages.pageCount);
		assertEquals(2, pages.getPage(1).length);
		assertEquals("xyz", pages.getPage(2)[0]);
		assertEquals(0, pages.getPage(3).length);
	}

	@Test
	void splitKeepsEveryPieceAndRangesTouchingCountAsOverlapping() {
		assertArrayEquals(new String[] { "a", "", "b", "" }, StringUtil.split("a},{},{b},{", "},{"));
		assertArrayEquals(new String[] { "" }, StringUtil.split("", ","));
		assertTrue(StringUtil.rangesOverlap(0, 10, 10, 5));
		assertFalse(StringUtil.rangesOverlap(0, 10, 11, 5));
		assertEquals(1, StringUtil.digitCount(0));
		assertEquals(3, StringUtil.digitCount(-100));
		assertEquals(4, StringUtil.randomRange(4, 4));
		assertEquals(7, StringUtil.randomRange(7, 2), "an empty range gives its low end");
	}

	@Test
	void aTimerCountsDownOnlyWhileRunning() {
		Timer t = new Timer(1000);
		assertEquals(1000, t.remaining(), "made stopped, with all its time");
		t.start();
		BehindTheCheck.now += 300;
		assertEquals(700, t.remaining());
		t.stop();
		BehindTheCheck.now += 500;
		assertEquals(700, t.remaining());
		t.start();
		BehindTheCheck.now += 2000;
		assertEquals(0, t.remaining(), "never below 0");
		t.reset();
		assertEquals(1000, t.remaining());
		t.finish();
		assertEquals(0, t.remaining());
	}

	@Test
	void aConfigFileSplitsEachEntryAtItsFirstEqualsSign() throws Exception {
		ConfigFile config = new ConfigFile("/str/config_game.str");
		assertEquals("300", config.getValue("双击按键"));
		assertEquals("screen.width/2", config.getValue("系统框X坐标"));
		assertNull(config.getValue("none"));
		config.set("none", "a=b");
		assertEquals("a=b", config.getValue("none"));
		assertEquals("game.battle(1|2|-1,-1|2,forest,-1,50,1)[eventMarked(1)]", AnimatedSprite.load("/map/forest.map", 16, 16, AnimationLoader.load("/ant/world.ant"), null).layers[0].getHurtBox(1).data);
		assertEquals(13, GameConfig.skillNames.length, "the settings load to their last stage");
		assertNotNull(GameConfig.otherRecipes);
	}
}
