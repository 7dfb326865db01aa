package unnamed;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;
import org.mockito.MockedStatic;

import cyrotor.gykd.system.Startup;

/**
 * Starts a test behind the publisher's protection check, as the game is after its splash: on a
 * MicroEmulator device, with GameCanvas.startCount at 1, the three checks answering "not tampered"
 * for the test thread only, and the engine clock under the test's control. The game's AppDisplay
 * and settings are made once; the record stores start empty for every test.
 */
public final class BehindTheCheck implements BeforeEachCallback, AfterEachCallback {
	/** The key codes of the soft keys, as Startup makes the display. */
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/** The engine clock the test thread sees, in ms. */
	public static long now = 1000000;
	/**
	 * Made once for the whole run and kept static, so every later test reuses the same Startup,
	 * device and display.
	 */
	public static AppDisplay display;
	private static Common emulator;
	/**
	 * Opened in beforeEach and closed in afterEach, so the stubbed GameCanvas statics last for
	 * exactly one test.
	 */
	private MockedStatic<GameCanvas> guard;

	public void beforeEach(ExtensionContext context) throws Exception {
		// CALLS_REAL_METHODS keeps every other static of GameCanvas real. The mock must be open
		// before the display is first made, so the first start already sees these answers.
		guard = mockStatic(GameCanvas.class, CALLS_REAL_METHODS);
		guard.when(GameCanvas::checkTamperA).thenReturn(false);
		guard.when(GameCanvas::checkTamperB).thenReturn(false);
		guard.when(GameCanvas::checkTamperC).thenReturn(false);
		// thenAnswer reads now on every call, so a later change to now is seen; thenReturn would
		// fix the value at stubbing time.
		guard.when(GameCanvas::currentMillis).thenAnswer(i -> now);
		if (display == null) {
			startDevice();
			display = AppDisplay.create(new Startup(), 240, 320, -6, -7);
		}
		// A new in-memory store for each test is what makes the record stores start empty. It must
		// come before loadConfig, which reads them.
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		FeeStore.setCachedValue(0);
		FeeStore.reset();
		// Every test starts with a connection that delivers no messages; a test that wants a
		// purchase to go through calls deliver itself.
		org.microemu.cldc.sms.Connection.deliver(0);
		// Cleared before loadConfig, so a header left by an earlier test cannot outlive the
		// now-empty store.
		for (int i = 0; i < GameConfig.shareSlots.length; i++) {
			GameConfig.shareSlots[i] = null;
		}
		GameConfig.loadConfig();
	}

	public void afterEach(ExtensionContext context) {
		// Must be closed: Mockito refuses a second static mock of GameCanvas on this thread while
		// one is still open.
		guard.close();
	}

	private static void startDevice() throws Exception {
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return BehindTheCheck.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		// The device is set before the emulator is built and handed to MIDletBridge, so MIDP calls
		// made while the display starts find both.
		DeviceFactory.setDevice(DeviceImpl.create(context, BehindTheCheck.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));
		emulator = new Common(context);
		MIDletBridge.setMicroEmulator(emulator);
		// startCount is private, so it is set by reflection. This runs once, before the display is
		// created.
		Field started = GameCanvas.class.getDeclaredField("startCount");
		started.setAccessible(true);
		started.setInt(null, 1);
	}

	/**
	 * One off-screen image, made on first use and reused for every frame that step paints.
	 */
	private static Image screen;

	/** Moves the clock on, runs the display's loop once and paints the frame, as the device would. */
	public static void step(long ms) {
		now += ms;
		display.tick();
		if (screen == null) {
			screen = Image.createImage(240, 320);
		}
		display.paint(screen.getGraphics());
	}

	/** Runs the loop once a frame until the scene shown is of the type, at most for ms. */
	public static <T> T waitFor(Class<T> type, long ms) {
		// Counts game time in frame delays, not real time: at most ms / delay + 1 frames. getDelay
		// must be positive or this never ends.
		for (long t = 0; t <= ms; t += display.getDelay()) {
			step(display.getDelay());
			ProgressScreen s = scene();
			if (type.isInstance(s)) {
				return type.cast(s);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " but " + scene());
	}

	public static ProgressScreen scene() {
		return (ProgressScreen) field(display, "scene");
	}

	/** A private field of the game's object, read as the test's observation of its state. */
	public static Object field(Object o, String name) {
		// getDeclaredField sees only one class's own fields, so this walks up the superclasses. A
		// missing field moves on to the next one up, and the first match, nearest the object's
		// class, wins.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Shows the scene and runs the display until it has loaded. */
	public static <T extends ProgressScreen> T show(T s) {
		display.showScreen(s);
		step(display.getDelay());
		return s;
	}

	/** The key code of a game action, as the device maps it. */
	public static int key(int action) {
		return display.getKeyCode(action);
	}

	/** Presses the keys in turn: a game action as the device maps it, or a negative key code. */
	public static void keys(int... actions) {
		for (int a : actions) {
			// Game actions are non-negative and go through the device's mapping; soft keys are
			// negative and are pressed as they are. For example, keys(RIGHT_SOFT, FIRE) presses
			// -7, then FIRE's mapped code.
			press(a < 0 ? a : key(a));
		}
	}

	/** Presses and releases a key on the display, by its MIDP key code. */
	public static void press(int keyCode) {
		// Pressed and released before the frame runs, so the loop sees one whole press per call.
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
		step(display.getDelay());
	}

	/** A frame of the scene painted off screen. */
	public static Image paint(ProgressScreen s) {
		// A new image each call, so this frame never touches the one step paints into.
		Image img = Image.createImage(240, 320);
		s.paint(img.getGraphics());
		return img;
	}
}
