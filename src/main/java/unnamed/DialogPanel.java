/*
 * Draws the game's overlay graphics: fade and mask transitions, typewriter text, framed boxes and
 * labels, digit images, and lines with marked spans. The constructor fetches every zone and
 * animation from the loader once. showType, startFadeOut and startFadeIn each set type and restart
 * one transition. update() advances that transition, and drawMask and isTransitionDone read it.
 * startText sets up text state that drawText advances on every paint through its timer, and
 * clearText drops that state. The static flipColor and lineColored flags carry highlight state
 * from one line to the next through drawLines and drawAlternating.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogPanel {
   private int anchorX;
   private int anchorY;
   private Image[] images;
   private TileLayout skipButton;
   private TileLayout[] progressTracks;
   private TileLayout[][] dialogFrames;
   private Animation arrow;
   private Animation arrowUp;
   private Animation arrowDown;
   private Animation[] transitions;
   /**
    * Index into transitions that update, drawMask and isTransitionDone all use. startFadeOut sets
    * 0, startFadeIn sets 2, and showType accepts any index from 0 to 3.
    */
   public int type;
   /**
    * Either flag makes drawMask black out the area around the mask rectangle instead of tiling the
    * whole area. showType clears both, startFadeOut sets masking and startFadeIn sets fadingIn,
    * but neither start method clears the other flag.
    */
   private boolean masking;
   private int maskX;
   private int maskY;
   private int maskWidth;
   private int maskHeight;
   private boolean fadingIn;
   public boolean visible;
   private int lineX;
   private int lineY;
   private String[] lines;
   /**
    * Number of characters revealed on a line before the reveal moves to the next line. startText
    * estimates it from the width, not from the wrapped line's real length.
    */
   private int charsPerLine;
   private int speed;
   private int lineSpacing;
   /**
    * Typewriter progress: showLine is the line being revealed and showSize is how many of its
    * characters are already visible. startText does not reset them, so clearText must run before a
    * new text can start from the top.
    */
   private int showSize;
   private int showLine = 0;
   private Timer typewriter;
   /**
    * flipColor true means the next text starts inside a marked span. lineColored records that a
    * marked line has already toggled flipColor in the current block.
    */
   public static boolean flipColor = false;
   public static boolean lineColored = false;

   /**
    * Every name looked up here must exist in the loader. Frame pieces are stored in the slots
    * drawFrame reads: 0 to 3 are the top-left, top-right, bottom-left and bottom-right corners,
    * and 4 to 7 are the top, bottom, left and right edges. Only the pointer arrow is started here.
    */
   public DialogPanel(Image[] images, AnimationLoader loader) {
      this.images = images;
      this.skipButton = loader.getAnimation("跳过").getFrame().getZone();
      this.arrow = loader.getAnimation("箭头");
      this.arrowUp = loader.getAnimation("箭头上");
      this.arrowDown = loader.getAnimation("箭头下");
      this.progressTracks = new TileLayout[2];
      this.progressTracks[0] = loader.getAnimation("进度条暗").getFrame().getZone();
      this.progressTracks[1] = loader.getAnimation("进度条亮").getFrame().getZone();
      this.dialogFrames = new TileLayout[2][8];
      this.dialogFrames[0][0] = loader.getAnimation("对话框左上").getFrame().getZone();
      this.dialogFrames[0][1] = loader.getAnimation("对话框右上").getFrame().getZone();
      this.dialogFrames[0][2] = loader.getAnimation("对话框左下").getFrame().getZone();
      this.dialogFrames[0][3] = loader.getAnimation("对话框右下").getFrame().getZone();
      this.dialogFrames[0][4] = loader.getAnimation("对话框上").getFrame().getZone();
      this.dialogFrames[0][5] = loader.getAnimation("对话框下").getFrame().getZone();
      this.dialogFrames[0][6] = loader.getAnimation("对话框左").getFrame().getZone();
      this.dialogFrames[0][7] = loader.getAnimation("对话框右").getFrame().getZone();
      this.transitions = new Animation[4];
      this.transitions[0] = loader.getAnimation("淡出1");
      this.transitions[1] = loader.getAnimation("淡出2");
      this.transitions[2] = loader.getAnimation("淡入");
      this.transitions[3] = loader.getAnimation("半黑");
      this.arrow.start();
   }

   /**
    * Restarts the chosen transition from frame 0 for a single pass and hands it the caller's
    * listener. Both mask flags are cleared, so drawMask tiles the whole area it is given.
    */
   public final void showType(int type, AnimationListener listener) {
      if (GameCanvas.checkTamperB()) {
         return;
      }

      DebugLog.logTagged(2, "====type=" + type);
      this.type = type;
      this.fadingIn = false;
      this.masking = false;
      this.transitions[type].listener = listener;
      this.transitions[type].setLoopCount(1);
      this.transitions[type].setFrame(0);
      this.transitions[type].start();
   }

   /**
    * Plays transition 0 once, confined to the given rectangle: drawMask paints black around the
    * rectangle and tiles the transition inside it.
    */
   public final void startFadeOut(int x, int y, int width, int height) {
      DebugLog.logTagged(19, "淡出");
      this.type = 0;
      this.masking = true;
      this.maskX = x;
      this.maskY = y;
      this.maskWidth = width;
      this.maskHeight = height;
      this.transitions[0].setLoopCount(1);
      this.transitions[0].setFrame(0);
      this.transitions[0].start();
   }

   /**
    * Same as startFadeOut, but with transition 2 and the fadingIn flag.
    */
   public final void startFadeIn(int x, int y, int width, int height) {
      DebugLog.logTagged(19, "淡入");
      this.type = 2;
      this.fadingIn = true;
      this.maskX = x;
      this.maskY = y;
      this.maskWidth = width;
      this.maskHeight = height;
      this.transitions[2].setLoopCount(1);
      this.transitions[2].setFrame(0);
      this.transitions[2].start();
   }

   /**
    * Wraps the text to width using the default font and starts a timer with the given interval;
    * each time the timer expires, drawText reveals speed more characters. For example, a width of
    * 120 and a glyph 11 pixels wide give 120 / 12 + 1 = 11 characters per line.
    */
   public final void startText(int x, int y, int speed, int lineSpacing, int width, String text, long interval) {
      this.lineX = x;
      this.lineY = y;
      this.speed = speed;
      this.lineSpacing = lineSpacing;
      this.lines = StringUtil.wrapText(text, width, GameConfig.defaultFont);
      this.charsPerLine = width / (GameConfig.defaultFont.stringWidth("字") + 1) + 1;
      this.typewriter = new Timer(interval);
      this.typewriter.reset();
      this.typewriter.start();
      this.visible = true;
   }

   public final void clearText() {
      this.visible = false;
      this.lineX = 0;
      this.lineY = 0;
      this.speed = 0;
      this.lineSpacing = 0;
      this.lines = null;
      this.charsPerLine = 0;
      this.typewriter = null;
      this.showSize = 0;
      this.showLine = 0;
   }

   /**
    * Detaches the listener that showType set from each of the four transitions.
    */
   public final void clearListeners() {
      for(int i = 0; i < this.transitions.length; ++i) {
         this.transitions[i].listener = null;
      }

   }

   /**
    * Reports whether the transition chosen by the last show or start call has finished.
    */
   public final boolean isTransitionDone() {
      return this.transitions[this.type].finished;
   }

   public final void setAnchor(int x, int y) {
      if (GameCanvas.checkTamperA()) {
         return;
      }

      this.anchorX = x;
      this.anchorY = y;
   }

   /**
    * Must run every tick. Only the pointer arrow and the current transition advance here, so
    * arrowUp and arrowDown stay on their current frame.
    */
   public final void update() {
      this.arrow.update();
      this.transitions[this.type].update();
   }

   public final void drawMask(Graphics graphics, int x, int y, int width, int height) {
      if (!this.masking && !this.fadingIn) {
         DebugLog.logTagged(15, "mask");
         this.drawTiles(graphics, this.type, x, y, width, height);
      } else {
         DebugLog.logTagged(15, "maskOut");
         // Black out everything around the mask rectangle, then tile the transition inside it.
         graphics.setColor(0);
         graphics.setClip(x, y, width, height);
         // The four fills cover the bands above, left of, right of and below the mask, measured
         // from the origin rather than from x and y. With a 240 by 320 area and a 100 by 80 mask
         // at (40, 60), they are 240x60, 40x80 at y 60, 100x80 at x 140, and 240x180 at y 140.
         graphics.fillRect(0, 0, width, this.maskY);
         graphics.fillRect(0, this.maskY, this.maskX, this.maskHeight);
         graphics.fillRect(this.maskX + this.maskWidth, this.maskY, width - this.maskX - this.maskWidth, this.maskHeight);
         graphics.fillRect(0, this.maskY + this.maskHeight, width, height - this.maskY - this.maskHeight);
         this.drawTiles(graphics, this.type, this.maskX, this.maskY, this.maskWidth, this.maskHeight);
      }

   }

   public final void drawText(Graphics graphics) {
      if (this.visible && this.lines != null) {
         AppDisplay display = AppDisplay.getInstance();
         graphics.setClip(0, 0, display.width, display.height);
         graphics.setColor(0);
         graphics.fillRect(0, 0, display.width, display.height);
         Font font = GameConfig.defaultFont;
         graphics.setFont(font);
         int lineHeight = font.getHeight();
         DebugLog.logTagged(16, "showLine=" + this.showLine + " showSize=" + this.showSize + "  " + this.charsPerLine + "    " + this.typewriter.remaining());
         // Each time the timer runs out, reveal more characters; move on to the next line once the current one is full.
         if (this.typewriter.remaining() == 0L) {
            this.typewriter.reset();
            this.typewriter.start();
            this.showSize += this.speed;
            // With speed 2 and 11 characters per line, the sixth expiry gives 12, which is at
            // least 11, so the count restarts at 0 and showLine moves on. showLine stops at
            // lines.length once every line is fully shown.
            if (this.showSize >= this.charsPerLine) {
               this.showSize = 0;
               this.showLine = this.showLine < this.lines.length ? this.showLine + 1 : this.lines.length;
            }
         }

         // Drawing ends at the first line after showLine; every earlier line is drawn in full.
         for(int line = 0; line < this.lines.length; ++line) {
            char[] chars = this.lines[line].toCharArray();
            graphics.setColor(16777215);
            graphics.drawString("跳过", display.width - 5, display.height - 8, 72);
            if (line > this.showLine) {
               return;
            }

            for(int col = 0; col < chars.length; ++col) {
               int offsetX = font.charsWidth(chars, 0, col);
               int offsetY = line * (lineHeight + this.lineSpacing);
               // Unrevealed characters of the current line are drawn in colour 0, the same colour
               // as the fill above, so they stay hidden until showSize reaches them.
               if (line < this.showLine) {
                  graphics.setColor(16777215);
               } else if (col < this.showSize) {
                  graphics.setColor(16777215);
               } else {
                  graphics.setColor(0);
               }

               graphics.drawChar(chars[col], this.lineX + offsetX, this.lineY + offsetY, 0);
            }
         }

      }
   }

   /**
    * Tiles transition 3 over the area whatever type is; update only advances that transition while
    * type is 3.
    */
   public final void drawArrowStart(Graphics graphics, int x, int y, int width, int height) {
      this.drawTiles(graphics, 3, x, y, width, height);
   }

   // Fills the area with the current frame of the given transition, repeated as tiles.
   private void drawTiles(Graphics graphics, int index, int x, int y, int width, int height) {
      TileLayout tile;
      // A frame of zero size returns early, which also keeps the divisions below from dividing by
      // zero.
      if ((tile = this.transitions[index].getFrame().getZone()).width == 0 || tile.height == 0) {
         return;
      }

      // Tile counts round up so that a partly covered edge still gets a tile: a width of 50 with
      // 16-pixel tiles gives 3 + 1 = 4 columns. Each tile is also handed the full target area.
      int cols = width / tile.width + (width % tile.width == 0 ? 0 : 1);
      int rows = height / tile.height + (height % tile.height == 0 ? 0 : 1);

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            tile.paint(graphics, this.images, x + col * tile.width, y + row * tile.height, x, y, width, height, null, null);
         }
      }

   }

   /**
    * Repeats the edge pieces along the four sides, rounding the count up as drawTiles does, then
    * paints the corner pieces last so they cover the ends of the edges. The left edge sits one
    * pixel left of x, and the bottom and right edges sit at y + height and x + width. style
    * selects the row of dialogFrames.
    */
   private void drawFrame(Graphics graphics, int x, int y, int width, int height, int style) {
      int right = x + width;
      int bottom = y + height;
      TileLayout edge = this.dialogFrames[style][4];
      int count = width / edge.width + (width % edge.width == 0 ? 0 : 1);

      int i;
      for(i = 0; i < count; ++i) {
         edge.paint(graphics, this.images, x + i * edge.width, y, x, y, width, height, null, null);
      }

      edge = this.dialogFrames[style][5];
      count = width / edge.width + (width % edge.width == 0 ? 0 : 1);

      for(i = 0; i < count; ++i) {
         edge.paint(graphics, this.images, x + i * edge.width, bottom, x, y, width, height, null, null);
      }

      edge = this.dialogFrames[style][6];
      count = height / edge.height + (height % edge.height == 0 ? 0 : 1);

      for(i = 0; i < count; ++i) {
         edge.paint(graphics, this.images, x - 1, y + i * edge.height, x, y, width, height, null, null);
      }

      edge = this.dialogFrames[style][7];
      count = height / edge.height + (height % edge.height == 0 ? 0 : 1);

      for(i = 0; i < count; ++i) {
         edge.paint(graphics, this.images, right, y + i * edge.height, x, y, width, height, null, null);
      }

      this.dialogFrames[style][0].paint(graphics, this.images, x, y, x, y, width, height, null, null);
      this.dialogFrames[style][1].paint(graphics, this.images, right, y, x, y, width, height, null, null);
      this.dialogFrames[style][2].paint(graphics, this.images, x, bottom, x, y, width, height, null, null);
      this.dialogFrames[style][3].paint(graphics, this.images, right, bottom, x, y, width, height, null, null);
   }

   /**
    * Fills the box with color and then frames it; the clip is left set to the box afterwards.
    */
   public final void drawBoxFrame(Graphics graphics, int x, int y, int width, int height, int color, int style) {
      graphics.setColor(color);
      graphics.setClip(x, y, width, height);
      graphics.fillRect(x, y, width, height);
      this.drawFrame(graphics, x, y, width, height, style);
   }

   public final void drawProgress(Graphics graphics, int current, int total, int width, int height) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);
      // total must not be 0. Both tracks are painted at the same point: the dark one is given an
      // area starting at filled, the bright one an area from 0 with width filled. With width 200,
      // current 3 and total 4, the split falls at 150.
      int filled = width * current / total;
      this.progressTracks[0].paint(graphics, this.images, width / 2, height - 5, filled, 0, width, height, null, null);
      this.progressTracks[1].paint(graphics, this.images, width / 2, height - 5, 0, 0, filled, height, null, null);
   }

   public final void drawSkip(Graphics graphics, int x, int y) {
      this.skipButton.paint(graphics, this.images, x, y, x + this.skipButton.x, y + this.skipButton.y, this.skipButton.width, this.skipButton.height, null, null);
   }

   /**
    * The pointer arrow is drawn through Animation.draw, whereas the up and down arrows paint only
    * the zone of their current frame.
    */
   public final void drawArrow(Graphics graphics, int x, int y) {
      TileLayout layout = this.arrow.getFrame().getZone();
      this.arrow.draw(graphics, this.images, x, y, x + layout.x, y + layout.y, layout.width, layout.height, null);
   }

   public final void drawArrowUp(Graphics graphics, int x, int y) {
      TileLayout layout;
      (layout = this.arrowUp.getFrame().getZone()).paint(graphics, this.images, x, y, x + layout.x, y + layout.y, layout.width, layout.height, null, null);
   }

   public final void drawArrowDown(Graphics graphics, int x, int y) {
      TileLayout layout;
      (layout = this.arrowDown.getFrame().getZone()).paint(graphics, this.images, x, y, x + layout.x, y + layout.y, layout.width, layout.height, null, null);
   }

   public final void drawLabel(Graphics graphics, String text) {
      // Places the label on the point given to setAnchor; anchor 3 combines Graphics.HCENTER and
      // Graphics.VCENTER, so the box is centred there.
      this.drawLabelAt(graphics, text, this.anchorX, this.anchorY, GameConfig.defaultFont, 3);
   }

   public final void drawLabelAt(Graphics graphics, String text, int x, int y, Font font, int anchor) {
      int boxWidth = font.stringWidth(text) + (GameConfig.systemBoxMaxHorizontalMargin << 1);
      int boxHeight = font.getHeight() + (GameConfig.systemBoxMaxVerticalMargin << 1);
      // The Graphics.RIGHT bit shifts the box left by its full width and HCENTER by half; BOTTOM
      // and VCENTER do the same vertically. For example, text 40 pixels wide with a horizontal
      // margin of 4 makes a 48-pixel box, which anchor 3 moves 24 pixels left.
      x -= (anchor & 8) != 0 ? boxWidth : ((anchor & 1) != 0 ? boxWidth >> 1 : 0);
      y -= (anchor & 0x20) != 0 ? boxHeight : ((anchor & 2) != 0 ? boxHeight >> 1 : 0);
      this.drawBoxFrame(graphics, x, y, boxWidth, boxHeight, GameConfig.systemBoxBackgroundColor, 0);
      graphics.setClip(x, y, boxWidth, boxHeight);
      graphics.setColor(16776960);
      graphics.setFont(font);
      AppDisplay.drawString(graphics, 0, text, x + GameConfig.systemBoxMaxHorizontalMargin, y + GameConfig.systemBoxMaxVerticalMargin, 20);
   }

   // Draws a number using one animation per digit; returns the x position after the last digit.
   public static int drawNumber(Graphics graphics, Image[] images, int value, int x, int y, int digitWidth, int digitHeight, Animation[] digits, int anchor) {
      int divisor = 1;
      int count = StringUtil.digitCount(value);
      int started = 0;
      // The start point is aligned with the same Graphics anchor bits as drawLabelAt, using count
      // digits of digitWidth each. digits must hold one animation for each digit value 0 to 9.
      int drawX = x - ((anchor & 8) != 0 ? count * digitWidth : ((anchor & 1) != 0 ? count * digitWidth >> 1 : 0));
      int drawY = y - ((anchor & 32) != 0 ? digitHeight : ((anchor & 2) != 0 ? digitHeight >> 1 : 0));

      for(int i = 0; i < count; ++i) {
         divisor *= 10;
      }

      for(int place = divisor; place > 0; place /= 10) {
         int digit;
         // Leading zeros are skipped until a nonzero digit appears, and the ones place is always
         // drawn, so a value of 0 still shows one digit. With a count of 3 and a value of 305, the
         // places run 1000, 100, 10, 1; 1000 yields 0 and is skipped, and 3, 0 and 5 are drawn.
         if ((digit = value % (place * 10) / place) > 0 || started != 0 || place == 1) {
            started = 1;
            TileLayout layout;
            (layout = digits[digit].getFrame().getZone()).paint(graphics, images, drawX, drawY, drawX + layout.x, drawY + layout.y, layout.width, layout.height, null, null);
            drawX += digitWidth;
         }
      }

      return drawX;
   }

   public static void drawTextLine(Graphics graphics, int style, String text, int x, int y, int anchor) {
      AppDisplay.drawString(graphics, style, text, x, y, anchor);
   }

   /**
    * Draws count lines starting at first. The first line of the text may carry a speaker label,
    * and every line gets its colours from drawAlternating, which also advances the shared
    * highlight state.
    */
   public static void drawLines(Graphics graphics, int style, String[] lines, int first, int count, int x, int y, int lineHeight, Font font) {
      graphics.setFont(font);
      int baseColor = graphics.getColor();
      int row = 0;
      int line = Math.max(first, 0);
      // Highlight state is static and carried across lines, so it is reset at the start of each
      // block; a block scrolled past its first lines takes the state those lines leave, each line
      // with a marker left open flipping it.
      flipColor = false;
      lineColored = false;
      for(int i = 0; i < line && i < lines.length; ++i) {
         if (StringUtil.split(lines[i], GameConfig.markerSymbol).length % 2 == 0) {
            flipColor = !flipColor;
         }
      }

      // row counts only the lines drawn, so the visible block always starts at y however far it is
      // scrolled.
      for(int end = Math.min(line + count, lines.length); line < end; ++line) {
         if (line == 0) {
            // A first line of the form "speaker：text" draws the speaker name highlighted.
            String[] parts = StringUtil.split(lines[line], "：");
            flipColor = false;
            lineColored = false;
            if (parts.length > 1) {
               int labelWidth = font.stringWidth(parts[0] + "：");
               graphics.setColor(14155724);
               AppDisplay.drawString(graphics, 468970, parts[0] + "：", x + 1, y + row * lineHeight, 20);
               graphics.setColor(baseColor);
               if (!drawAlternating(graphics, style, 468970, GameConfig.markerSymbol, x + 1, y + row * lineHeight, font, parts[1], labelWidth)) {
                  AppDisplay.drawString(graphics, style, parts[1], x + 1 + labelWidth, y + row * lineHeight, 20);
               }
            } else {
               graphics.setColor(baseColor);
               if (!drawAlternating(graphics, style, 468970, GameConfig.markerSymbol, x + 1, y + row * lineHeight, font, lines[line], 0)) {
                  AppDisplay.drawString(graphics, style, lines[line], x + 1, y + row * lineHeight, 20);
               }
            }
         } else {
            String[] parts;
            // A line with a marker left open may flip the highlight it carries on, so its
            // highlight state is taken afresh.
            if ((parts = StringUtil.split(lines[line], GameConfig.markerSymbol)).length % 2 == 0) {
               lineColored = false;
            }

            graphics.setColor(baseColor);
            if (!drawAlternating(graphics, style, 468970, GameConfig.markerSymbol, x + 1, y + row * lineHeight, font, lines[line], 0)) {
               AppDisplay.drawString(graphics, style, lines[line], x + 1, y + row * lineHeight, 20);
            }
         }

         DebugLog.logTagged(74, "line__>>" + line + " text.length-->" + lines.length + " k-->" + row + " end-->" + end);
         if (line == lines.length) {
            DebugLog.logTagged(74, "------>>>>>>>>");
            lineColored = false;
            flipColor = false;
         }

         ++row;
      }

   }

   /**
    * Places rows the same way as drawLines, but without markers, speaker labels or highlight
    * state.
    */
   public static void drawPlainLines(Graphics graphics, int style, String[] lines, int first, int count, int x, int y, int lineHeight, Font font) {
      graphics.setFont(font);
      int baseColor = graphics.getColor();
      int row = 0;
      int line = Math.max(first, 0);

      for(int end = Math.min(line + count, lines.length); line < end; ++line) {
         graphics.setColor(baseColor);
         AppDisplay.drawString(graphics, style, lines[line], x + 1, y + row * lineHeight, 20);
         ++row;
      }

   }

   // Splits the text at the marker and draws the pieces alternating between the base and the highlight colour;
   // returns false when there was nothing to draw this way.
   private static boolean drawAlternating(Graphics graphics, int style, int markStyle, String marker, int x, int y, Font font, String text, int offset) {
      String[] parts = StringUtil.split(text, marker);
      int currentStyle = style;
      if (flipColor) {
         currentStyle = markStyle;
      }

      int baseColor = 0;
      baseColor = graphics.getColor();
      DebugLog.logTagged(73, "text===temptext.length=" + parts.length);
      // With a marker of "#", "a#b#c" splits into three parts: a and c get the base colour and b
      // the highlight, or the reverse when flipColor was already set. An even number of parts, as
      // in "a#b", leaves a marker open.
      if (parts.length > 1) {
         graphics.setColor(baseColor);

         for(int i = 0; i < parts.length; ++i) {
            DebugLog.logTagged(73, "text===temptext<" + flipColor + "--" + (i % 2 == 0) + ">=" + parts[i]);
            if (i % 2 == 0) {
               if (flipColor) {
                  graphics.setColor(14155724);
               } else {
                  graphics.setColor(baseColor);
               }

               AppDisplay.drawString(graphics, currentStyle, parts[i], x + offset, y, 20);
               // The style alternates with every piece, matching the colour swap, whichever branch
               // drew it.
               currentStyle = currentStyle == markStyle ? style : markStyle;
            } else {
               if (flipColor) {
                  graphics.setColor(baseColor);
               } else {
                  graphics.setColor(14155724);
               }

               AppDisplay.drawString(graphics, currentStyle, parts[i], x + offset, y, 20);
               currentStyle = currentStyle == style ? markStyle : style;
            }

            offset += font.stringWidth(parts[i]);
         }

         graphics.setColor(baseColor);
         // Only the first marked line since lineColored was cleared can switch flipColor on. Later
         // lines with an open marker can only switch it off.
         if (!lineColored) {
            DebugLog.logTagged(74, "=============");
            if (parts.length % 2 == 0) {
               if (flipColor) {
                  flipColor = false;
               } else {
                  flipColor = true;
               }

               DebugLog.logTagged(73, "text===setColor=" + flipColor);
            }

            lineColored = true;
         } else if (flipColor && parts.length % 2 == 0) {
            flipColor = false;
         }

         return true;
      } else if (flipColor) {
         graphics.setColor(14155724);
         AppDisplay.drawString(graphics, 468970, parts[0], x + offset, y, 20);
         return true;
      } else {
         return false;
      }
   }
}
