/*
 * Draws a word-wrapped text box that opens over three frames on each axis and pages through its
 * lines one at a time with a sliding scroll. setText wraps the text and sizes a page, and
 * setPaging turns the box on and restarts the opening. advance either starts a one-line scroll or,
 * on the last page, closes the box. Each paint call places the box by its anchor flags, moves the
 * opening animation one step, and draws the frame from the sprite sheet, the clipped text and a
 * more-lines arrow.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel {
    private int color;
    /**
     * scrollX and scrollY hold the currently opened size. velocity is the distance still to open,
     * and stepCount is the number of frames left.
     */
    private int scrollX;
    private int scrollY;
    private int velocityX;
    private int stepCountX;
    private int velocityY;
    private int stepCountY;
    private int width;
    private int height;
    private boolean active;
    /**
     * Shows the icon while set. advance is the only code here that clears it.
     */
    public boolean finished;
    private String[] lines;
    private String text;
    private Font font;
    private int paddingX;
    private int paddingY;
    private int textWidth;
    private int textHeight;
    private int lineGap;
    private int linesPerPage;
    /**
     * lineIndex is the first visible line, and lineOffset is the pixel slide still to finish
     * toward it.
     */
    private int lineIndex;
    private int lineHeight;
    private int lineOffset;
    private int overrideX;
    private int overrideY;
    private int overrideFlags;
    /**
     * While set, paint uses the override position, flags and text color. It is cleared when
     * advance closes the box.
     */
    private boolean overrideSet;
    private int overrideColor;
    public boolean rightAlign;
    public Animation icon;
    private DialogPanel frame;

    public TextPanel(int boxColor, int boxWidth, int boxHeight, Font font, int lineGap) throws IOException {
        this.overrideSet = false;
        this.color = boxColor;
        this.font = font;
        this.lineGap = lineGap;
        this.frame = GameConfig.getSpriteSheet();
        this.width = boxWidth;
        this.height = boxHeight;
        this.paddingX = 10;
        this.paddingY = 10;
        // Padding is 10 px on each side, so a 200 px box gives a 180 px text area.
        this.textWidth = boxWidth - (this.paddingX << 1);
        this.textHeight = boxHeight - (this.paddingY << 1);
        this.lineHeight = font.getHeight() + lineGap;
    }

    public final void setText(String text) {
        this.text = text;
        // With null text the page count becomes -1, so setPaging cannot activate the box.
        if (text == null) {
            this.lines = null;
            this.linesPerPage = -1;
            setPaging(false);
        } else {
            if (this.active) {
                this.scrollX = 0;
                this.scrollY = 0;
                this.velocityX = this.width;
                this.velocityY = this.height;
                this.stepCountX = 3;
                this.stepCountY = 3;
                this.lineIndex = 0;
                this.lineOffset = 0;
            }
            // The two-character sequence backslash-n in the text becomes a real newline before
            // wrapping.
            this.lines = StringUtil.wrapText(StringUtil.replace(text, "\\n", "\n"), this.textWidth, this.font);
            // Example: a 100 px text height, a gap of 2 and a 14 px font give a line height of 16,
            // so (100+2)/16 = 6 lines per page.
            this.linesPerPage = Math.max((this.textHeight + this.lineGap) / this.lineHeight, 1);
        }
    }

    public final void setPaging(boolean active) {
        // The opening animation restarts only on an inactive-to-active switch.
        if (active && !this.active) {
            this.scrollX = 0;
            this.scrollY = 0;
            this.velocityX = this.width;
            this.velocityY = this.height;
            this.stepCountX = 3;
            this.stepCountY = 3;
            this.lineIndex = 0;
            this.lineOffset = 0;
        }
        // Stays inactive until setText has set a positive page count.
        this.active = active && this.linesPerPage > 0;
    }

    public final boolean isActive() {
        return this.active || this.finished;
    }

    /**
     * An active box is re-wrapped to the new size and reopened from zero.
     */
    public final void resize(int newWidth, int newHeight) {
        this.width = newWidth;
        this.height = newHeight;
        this.textWidth = newWidth - (this.paddingX << 1);
        this.textHeight = newHeight - (this.paddingY << 1);
        if (this.active) {
            setText(this.text);
            setPaging(false);
            setPaging(true);
        }
    }

    public final void setOverride(int x, int y, int colorIn, int flags) {
        this.overrideX = x;
        this.overrideY = y;
        this.overrideFlags = flags;
        this.overrideColor = colorIn;
        this.overrideSet = true;
    }

    public final void advance() {
        // Example: 10 lines at 6 per page. Index 0 to 3 can still advance, but at index 4, 4+6
        // reaches 10 and the box closes.
        if (this.lines == null || this.lineIndex + this.linesPerPage >= this.lines.length) {
            setPaging(false);
            this.finished = false;
            this.lineOffset = 0;
            this.overrideSet = false;
            return;
        }
        // Scrolling starts only once the box is fully open. paint then slides lineOffset from one
        // line height down to 0.
        if (this.scrollX == this.width && this.scrollY == this.height) {
            this.lineOffset = this.lineHeight;
            this.lineIndex++;
        }
    }

    public final void paint(Graphics g, int destX, int destY, int flags, Image[] images) {
        if (this.overrideSet) {
            destX = this.overrideX;
            destY = this.overrideY;
            flags = this.overrideFlags;
        }
        // Bits 8, 1, 32 and 2 match the MIDP Graphics anchors RIGHT, HCENTER, BOTTOM and VCENTER,
        // and they shift the top-left corner accordingly.
        if ((flags & 8) != 0) {
            destX -= this.width;
        } else if ((flags & 1) != 0) {
            destX -= this.width >> 1;
        }

        if ((flags & 32) != 0) {
            destY -= this.height;
        } else if ((flags & 2) != 0) {
            destY -= this.height >> 1;
        }

        int startX = destX;
        int startY = destY;

        if (this.finished && this.icon != null && images != null) {
            TileLayout tile = this.icon.getFrame().getZone();
            int arrowX = startX;
            // When right-aligned, the icon sits against the box's right edge.
            if (this.rightAlign) {
                arrowX = startX + this.width - tile.width;
            }

            tile.paint(g, images, arrowX, startY, arrowX + tile.x, startY + tile.y, tile.width, tile.height, null, null);
        }

        if (this.active) {
            // the box opens over a few frames, covering 6/10 of the remaining size each step
            if (this.stepCountX > 0) {
                if (this.stepCountX > 1) {
                    // Example for width 200: the steps open 120, 48, then the remaining 32, ending
                    // exactly at 200, which is what the fully-open checks compare against.
                    int delta = this.velocityX * 6 / 10;
                    this.velocityX -= delta;
                    this.scrollX += delta;
                } else {
                    this.scrollX += this.velocityX;
                }

                this.stepCountX--;
            }

            if (this.stepCountY > 0) {
                if (this.stepCountY > 1) {
                    int delta = this.velocityY * 6 / 10;
                    this.velocityY -= delta;
                    this.scrollY += delta;
                } else {
                    this.scrollY += this.velocityY;
                }

                this.stepCountY--;
            }

            // A right-aligned box grows leftwards from its right edge.
            int panelX = this.rightAlign ? startX + (this.width - this.scrollX) : startX;
            this.frame.drawBoxFrame(g, panelX, startY, this.scrollX, this.scrollY, this.color, 0);
            if (this.lines != null && this.lines.length > 0) {
                int col = 16370753;
                if (this.overrideSet) {
                    col = this.overrideColor;
                }

                g.setColor(col);
                // The clip shrinks by the unopened amount, so text appears as the box grows.
                g.setClip(panelX + this.paddingX, startY + this.paddingY, this.textWidth - (this.width - this.scrollX), this.textHeight - (this.height - this.scrollY));
                if (this.lineOffset > 0) {
                    // still scrolling up to the next line: draw one extra line above
                    DialogPanel.drawLines(g, 3150851, this.lines, this.lineIndex - 1, this.linesPerPage + 1, startX + this.paddingX, startY + this.paddingY + this.lineOffset - this.lineHeight, this.lineHeight, this.font);
                    // The slide shrinks by dialogScrollSpeed on each paint and stops at 0.
                    this.lineOffset = Math.max(this.lineOffset - GameConfig.dialogScrollSpeed, 0);
                } else {
                    DialogPanel.drawLines(g, 3150851, this.lines, this.lineIndex, this.linesPerPage, startX + this.paddingX, startY + this.paddingY + this.lineOffset, this.lineHeight, this.font);
                }
            }

            // The arrow appears only when the box is fully open and more lines follow this page.
            if (this.scrollX == this.width && this.scrollY == this.height && this.lineIndex + this.linesPerPage < this.lines.length) {
                this.frame.drawArrow(g, startX + this.width - 10, startY + this.height - 5);
            }

        }
    }
}
