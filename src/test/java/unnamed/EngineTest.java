/*
 * Checks engine pieces apart from any scene, moving BehindTheCheck.now by hand instead of stepping
 * the display. It covers animation frame timing and listener calls, text wrapping and paging, the
 * pausable countdown, and binary readers fed by a stream that yields a single byte per call.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(BehindTheCheck.class)
class EngineTest {
	/**
	 * Records listener and script callbacks in arrival order, so a test can compare the whole
	 * sequence through the Vector's toString, such as "[end:0, stop]"; null scripts are dropped.
	 */
	static class Calls implements AnimationListener, ScriptHandler {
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
		// 79 ms after the restart the first frame still shows, and 1 ms more moves to frame 1, so
		// the first frame lasts 80 ms. 160 ms later the first of two passes ends and the listener
		// sees frame 0 as the next pass starts; 1000 ms more runs out the second pass.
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
	void textWrapsToTheWidthBreaksAtNewlinesAndPages() {
		Font font = GameConfig.defaultFont;
		// At the width of ten digits, the 20 characters before the newline fill two lines and
		// "xyz" after it takes the third.
		int width = font.stringWidth("0123456789");
		String[] lines = StringUtil.wrapText("0123456789abcdefghij\nxyz", width, font);
		assertEquals(3, lines.length);
		for (int i = 0; i < lines.length; i++) {
			assertTrue(font.stringWidth(lines[i]) <= width, lines[i]);
		}
		assertEquals("xyz", lines[2]);
		assertEquals(1, StringUtil.wrapText("W", 1, font).length, "a line holds at least one character");
		assertEquals(0, StringUtil.wrapText("", width, font).length);
		// A page height of two font heights plus 5 holds two lines here, so three lines make two
		// pages; pages count from 1 and one past the last is empty.
		TextLayout pages = new TextLayout("0123456789abcdefghij\nxyz", width, 2 * font.getHeight() + 5, 5, font);
		assertEquals(2, pages.pageCount);
		assertEquals(2, pages.getPage(1).length);
		assertEquals("xyz", pages.getPage(2)[0]);
		assertEquals(0, pages.getPage(3).length);
	}

	@Test
	void aTimerCountsDownOnlyWhileRunning() {
		Timer t = new Timer(1000);
		assertEquals(1000, t.remaining(), "made stopped, with all its time");
		t.start();
		BehindTheCheck.now += 300;
		assertEquals(700, t.remaining());
		// Stopping keeps the 700 left, and the 500 ms that pass while stopped are not counted.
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

	/** A resource as a stream that hands out at most one byte a read and a skip, as some do. */
	static InputStream trickle(String path) throws Exception {
		// Reads the whole resource first with single-byte reads, so the stream returned holds
		// every byte however the resource stream splits its reads.
		InputStream in = EngineTest.class.getResourceAsStream(path);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			all.write(b);
		}
		return new ByteArrayInputStream(all.toByteArray()) {
			// Bulk reads and skips give at most one byte per call, while the single-byte read() is
			// left as it is; a reader that trusts one call to fill its buffer or skip its count
			// gets short data.
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}

			public synchronized long skip(long n) {
				return super.skip(Math.min(n, 1));
			}
		};
	}

	@Test
	void chunksAndStringsAreReadWholeFromAStreamThatGivesFewBytesAtATime() throws Exception {
		// The expected values come from the public readers on the normal resource stream. The
		// private stream-taking readers, reached by reflection, must give equal results from the
		// trickling stream for chunk 2, for all chunks and for string 3.
		byte[][] chunks = ResourceReader.readChunks("/bin/world.bin");
		Method chunk = ResourceReader.class.getDeclaredMethod("readChunk", InputStream.class, int.class);
		Method all = ResourceReader.class.getDeclaredMethod("readChunks", InputStream.class);
		Method string = StringTable.class.getDeclaredMethod("readStringAt", InputStream.class, int.class);
		chunk.setAccessible(true);
		all.setAccessible(true);
		string.setAccessible(true);
		assertArrayEquals(chunks[2], (byte[]) chunk.invoke(null, trickle("/bin/world.bin"), 2));
		assertArrayEquals(chunks, (byte[][]) all.invoke(null, trickle("/bin/world.bin")));
		assertEquals(StringTable.readStringsResource("/str/talk.str")[3], string.invoke(null, trickle("/str/talk.str"), 3));
	}
}
