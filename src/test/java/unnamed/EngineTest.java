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
}
