package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class StringUtil {
	private static final Random random = new Random();

	/**
	 * True when [a, a + aLen] and [b, b + bLen] share a point; the ends count, so a mover clamped
	 * one pixel past an obstacle no longer touches it.
	 */
	public static boolean rangesOverlap(int a, int aLen, int b, int bLen) {
		// Example: a = 0 and aLen = 10 touch b = 10 but not b = 11.
		return a <= b + bLen && b <= a + aLen;
	}

	/**
	 * Splits at every occurrence of the literal separator and keeps empty pieces, so the result has
	 * one more entry than there are separators.
	 */
	public static String[] split(String s, String sep) {
		// Example: "a,,b" split at "," gives "a", "" and "b"; "" gives one empty string. sep must
		// not be empty.
		Vector parts = new Vector();
		int from = 0;
		int at;
		while ((at = s.indexOf(sep, from)) != -1) {
			parts.addElement(s.substring(from, at));
			from = at + sep.length();
		}
		parts.addElement(s.substring(from));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * from must not be empty. Matches do not overlap: "aaa" with "aa" replaced by "b" gives "ba".
	 */
	public static String replace(String s, String from, String to) {
		StringBuffer out = new StringBuffer();
		int start = 0;
		int at;
		while ((at = s.indexOf(from, start)) != -1) {
			out.append(s.substring(start, at)).append(to);
			start = at + from.length();
		}
		return out.append(s.substring(start)).toString();
	}

	/**
	 * Greedy wrap to lines no wider than width; a newline always breaks, and every line takes at
	 * least one character.
	 */
	public static String[] wrapText(String s, int width, Font font) {
		Vector lines = new Vector();
		// Null or empty text gives no lines.
		if (s != null && s.length() > 0) {
			String[] paragraphs = split(s, "\n");
			for (int i = 0; i < paragraphs.length; i++) {
				String p = paragraphs[i];
				int start = 0;
				do {
					// Every line starts with one character, so a character wider than width still
					// moves on.
					int end = start + 1;
					// Grows while one more character still fits.
					while (end < p.length() && font.substringWidth(p, start, end + 1 - start) <= width) {
						end++;
					}
					// Only an empty paragraph, as between two newlines in a row, has end past its
					// length; clamping it gives one empty line.
					if (end > p.length()) {
						end = p.length();
					}
					lines.addElement(p.substring(start, end));
					start = end;
				} while (start < p.length());
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Uniform over min..max inclusive; min when max is not above it. */
	public static int randomRange(int min, int max) {
		if (max <= min) {
			return min;
		}
		// nextInt(n) gives 0..n-1. Example: 3..5 draws from three values. max - min + 1 must fit
		// in an int.
		return min + random.nextInt(max - min + 1);
	}

	/** True with probability p out of outOf. */
	public static boolean chance(int p, int outOf) {
		// Example: chance(30, 100) is true for draws 1 to 30. A p of 0 or less is never true; a p
		// of outOf or more is always true.
		return randomRange(1, outOf) <= p;
	}

	/** Decimal digits of |v|; 0 has one. */
	public static int digitCount(long v) {
		int count = 1;
		for (v = Math.abs(v) / 10; v > 0; v /= 10) {
			count++;
		}
		return count;
	}

	public static DataInputStream openDataInput(byte[] b, int off, int len) {
		return new DataInputStream(new ByteArrayInputStream(b, off, len));
	}
}
