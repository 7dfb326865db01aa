/*
 * Supplies the shared loading bar: drawLoading paints a percentage label, a shadowed track and a
 * fill in proportion to current over total. The background fill uses whatever colour the caller
 * set last, and total must not be 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base screen with empty lifecycle and key hooks; subclasses must supply their number of loading
 * steps, the loading of each step and painting.
 */
public abstract class ProgressScreen {
   public void onShow() {
   }

   public void onHide() {
   }

   public void onPause() {
   }

   public void onResume() {
   }

   public void onStart() {
   }

   public void onStop() {
   }

   public void onDestroy() {
   }

   public abstract int getResourceCount();

   public abstract boolean loadResource(int step);

   public void onKeyPressed(int key) {
   }

   public void onKeyReleased(int key) {
   }

   public void onKeyRepeated(int key) {
   }

   public abstract void paint(Graphics graphics);

   public void onUpdate() {
   }

   public void drawLoading(Graphics graphics, int current, int total) {
      AppDisplay display = AppDisplay.getInstance();
      // On a 240-pixel-wide screen the bar is 240 - 60 = 180 wide. At step 3 of 10 the label reads
      // 30%, right-aligned to the bar's end just below it, and the fill is 178 * 3 / 10 = 53
      // pixels.
      int barWidth = display.width - (display.width >> 2);
      graphics.fillRect(0, 0, display.width, display.height);
      graphics.setColor(8421504);
      graphics.drawString(new StringBuffer(String.valueOf(100 * current / total)).append("%").toString(), display.centerX + (barWidth >> 1), display.centerY + 3, 24);
      graphics.fillRect(display.centerX - (barWidth >> 1) + 2, display.centerY - 3, barWidth, 5);
      graphics.setColor(15658734);
      graphics.fillRect(display.centerX - (barWidth >> 1), display.centerY - 5, barWidth, 5);
      graphics.setColor(16744448);
      graphics.fillRect(display.centerX - ((barWidth >> 1) - 1), display.centerY - 4, (barWidth - 2) * current / total, 3);
   }
}
