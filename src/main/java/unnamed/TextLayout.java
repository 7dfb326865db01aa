package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Text wrapped to a width and cut into pages of as many lines as the height holds.
 */
public final class TextLayout {
	public int pageCount;
	private String[] lines;
	private int perPage;

	public TextLayout(String text, int width, int height, int lineGap, Font font) {
		lines = StringUtil.wrapText(text, width, font);
		// The gap comes only between lines, hence height + lineGap. Example: height 100, font 14
		// and gap 2 give 102 / 16 = 6 lines.
		perPage = Math.max(1, (height + lineGap) / (font.getHeight() + lineGap));
		// Empty text still has one page.
		pageCount = Math.max(1, (lines.length + perPage - 1) / perPage);
	}

	/** The lines of a page counted from 1; none outside the pages. */
	public String[] getPage(int page) {
		// Page 0 or below gives the lines of page 1 or none; a page past the end gives none.
		int from = Math.max(0, (page - 1) * perPage);
		String[] result = new String[Math.max(0, Math.min(page * perPage, lines.length) - from)];
		if (result.length > 0) {
			System.arraycopy(lines, from, result, 0, result.length);
		}
		return result;
	}
}
