/*
 * Drives the title canvas, MenuCanvas, through the key presses, steps and paints that
 * BehindTheCheck's static helpers supply, and reads its private state, selectedIndex, volumeLevel,
 * scrollOffset and slotIndex fields by reflection. From the logo (state 0) it reaches the menu
 * (state 1), and from there old memories (2), settings (3), help (4), exit, and a new game that
 * hands off to LoadScreen. One test runs Startup's pause and resume cycle over the title and a
 * world, and the last checks the order in which ProgressScreen loads its steps.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static unnamed.BehindTheCheck.*;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.MockedStatic;

import cyrotor.gykd.system.Startup;

@ExtendWith(BehindTheCheck.class)
class TitleTest {

	/**
	 * Unboxes the reflected state field; in these tests 0 is the logo, 1 the menu, 2 old memories,
	 * 3 settings and 4 help.
	 */
	static int state(MenuCanvas title) {
		return ((Integer) field(title, "state")).intValue();
	}

	@Test
	void theLogoPlaysWithItsMusicThenTheMenuFollows() {
		MenuCanvas title;
		// The static mock runs the real MusicPlayer methods and only records them, so the verifies
		// can show that showing the canvas set the logo's source and started playback; it is
		// closed before any stepping.
		try (MockedStatic<MusicPlayer> music = mockStatic(MusicPlayer.class, CALLS_REAL_METHODS)) {
			title = show(new MenuCanvas());
			music.verify(() -> MusicPlayer.setSource("/mid/fm.mid"));
			music.verify(MusicPlayer::play);
		}
		assertEquals(0, state(title));
		paint(title);
		// The logo is still up after 2000 stepped units and gone after 500 more, so its end must
		// fall between the two.
		step(2000);
		assertEquals(0, state(title));
		step(500);
		assertEquals(1, state(title), "the logo's end leads to the menu");
		paint(title);
	}

	@Test
	void theRightSoftKeySkipsTheLogo() {
		MenuCanvas title = show(new MenuCanvas());
		// FIRE during the logo must not skip it; only the right soft key does.
		press(key(Canvas.FIRE));
		assertEquals(0, state(title));
		press(RIGHT_SOFT);
		assertEquals(1, state(title));
	}

	@Test
	void leftAndRightWalkTheSixOptionsRound() {
		MenuCanvas title = show(new MenuCanvas());
		press(RIGHT_SOFT);
		// Selection wraps: from option 0, LEFT goes to 5, the last of six, and the two RIGHTs then
		// go 5 to 0 to 1.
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
		// Presses and ticks by hand instead of calling press: the first tick still shows
		// MenuCanvas, and LoadScreen appears only after a second tick.
		display.keyPressed(key(Canvas.FIRE));
		display.tick();
		assertTrue(scene() instanceof MenuCanvas);
		display.tick();
		assertTrue(scene() instanceof LoadScreen);
	}

	@Test
	void settingsSetTheVolumeInFourStepsAndZeroMutes() {
		// Volume and mute are static in MusicPlayer and outlive a test, so they are reset first;
		// volume 100 opens settings at level 4.
		MusicPlayer.setMuted(false);
		MusicPlayer.setVolume(100);
		MenuCanvas title = show(new MenuCanvas());
		press(RIGHT_SOFT);
		press(key(Canvas.RIGHT));
		press(key(Canvas.RIGHT));
		press(LEFT_SOFT);
		assertEquals(3, state(title));
		assertEquals(4, field(title, "volumeLevel"));
		// Each level is 25 of volume, so 4 to 3 gives 75; four more LEFTs reach 0, which mutes,
		// and RIGHT then unmutes at level 1, volume 25.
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
		// Three RIGHTs from option 0 select option 3, which FIRE opens as help.
		for (int i = 0; i < 3; i++) {
			press(key(Canvas.RIGHT));
		}
		press(key(Canvas.FIRE));
		assertEquals(4, state(title));
		int down = key(Canvas.DOWN);
		press(down);
		assertEquals(0, field(title, "scrollOffset"), "a single press does not scroll");
		// Holds DOWN over twelve steps of 60 because a lone press does not scroll; after release
		// the offset must stay put for 600 more units.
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
		// LEFT wraps from option 0 to the last option, whose FIRE must set the midlet's destroyed
		// flag.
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
		// UP wraps the slot cursor from 0 to 2, the last of three.
		press(key(Canvas.UP));
		assertEquals(2, field(title, "slotIndex"));
		paint(title);
		press(key(Canvas.FIRE));
		assertSame(title, scene(), "an empty slot loads nothing");
	}

	@Test
	void afterThePhonesPauseTheStarKeyResumesTheTitleAndTheWorld() throws Exception {
		// Binds a real Startup to the test display by setting its private canvas field, and sets
		// launchCount to 1 before the first startApp.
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
		// Each of the ten cycles must leave the title paused, ignoring RIGHT, until KEY_STAR
		// resumes it; the second loop repeats this over a new game's world.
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
		// Two round trips, each queuing a callSerially task behind what is already pending and
		// waiting for it; a round not run within 5 seconds fails the test.
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(display.midlet).callSerially(done::countDown);
			assertTrue(done.await(5, TimeUnit.SECONDS));
		}
	}

	@Test
	void aSceneLoadsStepByStepRetryingAFailedStepThenBegins() {
		// Logs each loadResource step and then "go" from onStop, so the order can be compared as
		// one string.
		final StringBuffer calls = new StringBuffer();
		show(new ProgressScreen() {
			boolean failed;

			public int getResourceCount() {
				return 3;
			}

			public boolean loadResource(int step) {
				calls.append(step);
				// Step 1 fails only on its first try, so the expected log is 0, 1 failing, 1
				// retried, 2, then go.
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
}
