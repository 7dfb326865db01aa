package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.BehindTheCheck.*;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import cyrotor.gykd.system.Startup;

@ExtendWith(BehindTheCheck.class)
class TitleTest {

	static int state(MenuCanvas title) {
		return ((Integer) field(title, "state")).intValue();
	}

	static int key(int action) {
		return display.getKeyCode(action);
	}

	@Test
	void theLogoPlaysWithItsMusicThenTheMenuFollows() {
		MenuCanvas title = show(new MenuCanvas());
		assertEquals(0, state(title));
		paint(title);
		step(2000);
		assertEquals(0, state(title));
		step(500);
		assertEquals(1, state(title), "the logo's end leads to the menu");
		paint(title);
	}

	@Test
	void theRightSoftKeySkipsTheLogo() {
		MenuCanvas title = show(new MenuCanvas());
		press(key(Canvas.FIRE));
		assertEquals(0, state(title));
		press(RIGHT_SOFT);
		assertEquals(1, state(title));
	}

	@Test
	void leftAndRightWalkTheSixOptionsRound() {
		MenuCanvas title = show(new MenuCanvas());
		press(RIGHT_SOFT);
		press(key(Canvas.LEFT));
		assertEquals(5, field(title, "selectedIndex"));
		press(key(Canvas.RIGHT));
		press(key(Canvas.RIGHT));
		assertEquals(1, field(title, "selectedIndex"));
		press(Canvas.KEY_NUM6);
		assertEquals(2, field(title, "selectedIndex"), "6 steers right");
	}

	@Test
	void aNewJourneyLoadsTheNewGame() {
		MenuCanvas title = show(new MenuCanvas());
		press(RIGHT_SOFT);
		display.keyPressed(key(Canvas.FIRE));
		display.tick();
		assertTrue(scene() instanceof MenuCanvas);
		display.tick();
		assertTrue(scene() instanceof LoadScreen);
	}

	@Test
	void settingsSetTheVolumeInFourStepsAndZeroMutes() {
		MusicPlayer.setMuted(false);
		MusicPlayer.setVolume(100);
		MenuCanvas title = show(new MenuCanvas());
		press(RIGHT_SOFT);
		press(key(Canvas.RIGHT));
		press(key(Canvas.RIGHT));
		press(LEFT_SOFT);
		assertEquals(3, state(title));
		assertEquals(4, field(title, "volumeLevel"));
		press(key(Canvas.LEFT));
		assertEquals(75, MusicPlayer.getVolume());
		for (int i = 0; i < 4; i++) {
			press(key(Canvas.LEFT));
		}
		assertTrue(MusicPlayer.isMuted());
		assertEquals(0, field(title, "volumeLevel"));
		press(key(Canvas.RIGHT));
		assertFalse(MusicPlayer.isMuted());
		assertEquals(25, MusicPlayer.getVolume());
		paint(title);
		press(RIGHT_SOFT);
		assertEquals(1, state(title));
	}

	@Test
	void helpScrollsOnlyWhileAKeyIsHeld() {
		MenuCanvas title = show(new MenuCanvas());
		press(RIGHT_SOFT);
		for (int i = 0; i < 3; i++) {
			press(key(Canvas.RIGHT));
		}
		press(key(Canvas.FIRE));
		assertEquals(4, state(title));
		int down = key(Canvas.DOWN);
		press(down);
		assertEquals(0, field(title, "scrollOffset"), "a single press does not scroll");
		display.keyPressed(down);
		for (int i = 0; i < 12; i++) {
			step(60);
		}
		display.keyReleased(down);
		step(60);
		int scrolled = ((Integer) field(title, "scrollOffset")).intValue();
		assertTrue(scrolled > 0);
		step(600);
		assertEquals(scrolled, field(title, "scrollOffset"));
		paint(title);
	}

	@Test
	void theLastOptionEndsTheMidlet() {
		MenuCanvas title = show(new MenuCanvas());
		press(RIGHT_SOFT);
		press(key(Canvas.LEFT));
		press(key(Canvas.FIRE));
		assertEquals(Boolean.TRUE, field(display.midlet, "destroyed"));
	}

	@Test
	void oldMemoriesListsThreeEmptySlotsThatDoNothing() {
		MenuCanvas title = show(new MenuCanvas());
		press(RIGHT_SOFT);
		press(key(Canvas.RIGHT));
		press(key(Canvas.FIRE));
		assertEquals(2, state(title));
		press(key(Canvas.UP));
		assertEquals(2, field(title, "slotIndex"));
		paint(title);
		press(key(Canvas.FIRE));
		assertSame(title, scene(), "an empty slot loads nothing");
	}

	@Test
	void afterThePhonesPauseTheStarKeyResumesTheTitleAndTheWorld() throws Exception {
		Startup phone = new Startup();
		display.midlet = phone;
		Field canvas = Startup.class.getDeclaredField("canvas");
		canvas.setAccessible(true);
		canvas.set(phone, display);
		Startup.launchCount = 1;
		phone.startApp();
		settle();
		MenuCanvas title = show(new MenuCanvas());
		press(RIGHT_SOFT);
		for (int i = 0; i < 10; i++) {
			phone.pauseApp();
			phone.startApp();
			settle();
			step(display.getDelay());
			assertTrue(title.paused);
			press(key(Canvas.RIGHT));
			assertEquals(0, field(title, "selectedIndex"), "keys wait for *");
			press(Canvas.KEY_STAR);
			assertFalse(title.paused, "cycle " + i);
		}
		ElementFilter world = WorldTest.newGame();
		for (int i = 0; i < 10; i++) {
			phone.pauseApp();
			phone.startApp();
			settle();
			press(Canvas.KEY_STAR);
			assertEquals(Boolean.FALSE, field(world, "paused"), "cycle " + i);
		}
	}

	/** Waits until the device has handed out the show and hide notices that setCurrent queued. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(display.midlet).callSerially(done::countDown);
			assertTrue(done.await(5, TimeUnit.SECONDS));
		}
	}

	@Test
	void leavingTheGameReturnsToTheTitle() {
		show(new LoadScreen(LoadScreen.TITLE));
		assertNotNull(waitFor(MenuCanvas.class, 500));
	}

	@Test
	void keysReachScenesAsBits() {
		final int[] seen = new int[1];
		show(new ProgressScreen() {
			public int getScreenId() {
				return 1;
			}

			public boolean handleKey(int step) {
				return true;
			}

			public void paint(javax.microedition.lcdui.Graphics g) {
			}

			public void onKeyPressed(int key) {
				seen[0] = key;
			}
		});
		int[][] expected = { { LEFT_SOFT, 0x20000 }, { RIGHT_SOFT, 0x40000 }, { Canvas.KEY_NUM0, 0x20 }, { Canvas.KEY_NUM9, 0x4000 },
				{ Canvas.KEY_STAR, 0x8000 }, { Canvas.KEY_POUND, 0x10000 }, { key(Canvas.UP), 2 }, { key(Canvas.DOWN), 4 },
				{ key(Canvas.LEFT), 8 }, { key(Canvas.RIGHT), 16 }, { key(Canvas.FIRE), 1 } };
		for (int[] e : expected) {
			press(e[0]);
			assertEquals(e[1], seen[0], "key " + e[0]);
		}
		assertEquals(2, display.getGameAction(0x80));
		assertEquals(1, display.getGameAction(0x400));
		assertEquals(0x8000, display.getGameAction(0x8000));
	}

	@Test
	void aSceneLoadsStepByStepRetryingAFailedStepThenBegins() {
		final StringBuffer calls = new StringBuffer();
		show(new ProgressScreen() {
			boolean failed;

			public int getScreenId() {
				return 3;
			}

			public boolean handleKey(int step) {
				calls.append(step);
				if (step == 1 && !failed) {
					failed = true;
					return false;
				}
				return true;
			}

			public void paint(javax.microedition.lcdui.Graphics g) {
			}

			public void onStop() {
				calls.append("go");
			}
		});
		assertEquals("0112go", calls.toString());
	}

	@Test
	void regionsTurnByTheEditorsTransformCodes() {
		javax.microedition.lcdui.Image two = javax.microedition.lcdui.Image.createRGBImage(new int[] { 0xffff0000, 0xff0000ff }, 2, 1, false);
		javax.microedition.lcdui.Image out = javax.microedition.lcdui.Image.createImage(4, 4);
		int[] px = new int[2];
		AppDisplay.drawRegion(out.getGraphics(), two, 0, 0, 2, 1, 1, 0, 0, 20);
		out.getRGB(px, 0, 2, 0, 0, 2, 1);
		assertEquals(0x0000ff, px[0] & 0xffffff, "1 flips across");
		AppDisplay.drawRegion(out.getGraphics(), two, 0, 0, 2, 1, 4, 0, 0, 20);
		out.getRGB(px, 0, 1, 0, 0, 1, 2);
		assertEquals(0xff0000, px[0] & 0xffffff, "4 turns a quarter clockwise");
		assertEquals(0x0000ff, px[1] & 0xffffff);
		AppDisplay.drawRegion(out.getGraphics(), null, 0, 0, 2, 1, 0, 0, 0, 20);
	}
}
