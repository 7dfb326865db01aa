/*
 * Runs the title and main-menu screen: one load step for the animations and wrapped text, then one
 * step per image chunk in menu.bin, counted by getResourceCount and filled by loadResource. onStop
 * starts the logo animation with this object as its listener, and either the animation ending or
 * the right soft key moves to the menu. onUpdate advances the animations for the current state and
 * repaints at once, and paint draws whatever the state and the paused flag call for. Key handlers
 * change state, adjust volume, slot or scroll, or hand off to a LoadScreen. onResume sets paused,
 * which blocks all keys until the resume action.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen that runs as a small state machine: logo, main menu, save-slot picker, volume,
 * scrolling text and the game-centre prompt. Resources load step by step through loadResource,
 * and every key, update and paint call branches on state.
 */
public final class MenuCanvas extends ProgressScreen implements AnimationListener {

    /**
     * Every key, update and paint branch switches on these values, so a new screen needs a case in
     * onKeyPressed, paint and onUpdate.
     */
    private static final int STATE_LOGO = 0, STATE_MENU = 1, STATE_SELFILE = 2,
                             STATE_VOLUME = 3, STATE_DESC = 4, STATE_GOTOPINGTAI = 5;

    /**
     * Shared display object; it supplies the screen size, the game-action mapping, error
     * reporting, screen switching and repaint.
     */
    private AppDisplay host;
    private DialogPanel painter;

    /**
     * Index 0 plays in STATE_LOGO and index 1 is the backdrop for every later state except
     * STATE_GOTOPINGTAI; only three of the five slots are filled in loadResource.
     */
    private Animation[] panels; // [0]: "fm", [1]: "jz", [2]: title
    /**
     * Holds six option animations, and its length is the modulus that wraps selectedIndex, so the
     * menu cycles through 0 to 5.
     */
    private Animation[] optionItems;
    private Animation titleItem;
    private int state;
    /**
     * Keeps its value when leaving and re-entering the menu, so the last chosen option stays
     * highlighted.
     */
    private int selectedIndex=0; // for menu

    public BackgroundEffect background;

    public boolean paused;

    /**
     * Sized in the constructor from menu.bin and filled one image per load step. paint uses index
     * 3 directly, so the file must hold at least four images.
     */
    private Image[] menuImages;
    private int screenWidth, screenHeight;
    /**
     * Grows by 18 on each menu paint and is used as the clip height of titleItem, which reveals
     * the title from the top down.
     */
    private int optionPanelHeight; // optionH

    /**
     * Save slot from 0 to 2, wrapping in both directions.
     */
    private int slotIndex;
    /**
     * Volume step from 0 to 4, where MusicPlayer volume equals step times 25 and step 0 means
     * muted.
     */
    private int volumeLevel; // volume

    /**
     * activeLines points at one of the two wrapped texts while STATE_DESC is shown.
     */
    private String[] mainLines, helpLines, activeLines;
    private int topMargin;
    private int visibleRows;
    /**
     * Index of the first line drawn, kept between 0 and max(activeLines.length - visibleRows, 0).
     */
    private int scrollOffset;

    private int titleY;
    
    public MenuCanvas() {
        try {
            host = AppDisplay.getInstance();
            painter = GameConfig.getSpriteSheet();
            // The image count is read from menu.bin, and loadResource(i) later fills slot i-1 from
            // the same file, so the two must stay in step.
            menuImages = new Image[ResourceReader.readInt("/bin/menu.bin")];
            optionItems = new Animation[6];
            panels = new Animation[5];

            background = new BackgroundEffect();
            screenWidth = host.width;
            screenHeight = host.height;
            state = STATE_LOGO;
            topMargin = 2;
            // Rows of text that fit below a 60-pixel reserve. For example, a height of 208 and a
            // 14-pixel font give (208 - 60 + 2) / 16 = 9 rows.
            visibleRows = (screenHeight - 60 + topMargin) / (GameConfig.defaultFont.getHeight() + 2);
        } catch (Throwable th) {
            // Any failure is only reported, so later calls may meet null arrays.
            host.reportError(th, "MenuCanvas()");
        }
    }
    
    /**
     * Restarts the logo and registers for its end event, which is what leads to the automatic
     * switch to STATE_MENU. Nothing happens when GameCanvas.checkTamperB() returns true.
     */
    public final void onStop() {
        if (GameCanvas.checkTamperB())
            return;
        panels[0].restart();
        panels[0].listener = this;
        MusicPlayer.setSource("/mid/fm.mid");
        // The loop count -1 is passed to MusicPlayer, and stop is called before play.
        MusicPlayer.setLoopCount(-1);
        MusicPlayer.stop();
        MusicPlayer.play();
    }
    
    /**
     * The extra step is index 0, which loads the animations and text before any image is decoded.
     */
    public final int getResourceCount() { return menuImages.length + 1; }
    
    public final boolean loadResource(int resIndex) {
        try {
            // Step 0 has to run before any paint, because every state draws from the animations
            // set here.
            if (resIndex == 0) {
                AnimationLoader f = AnimationLoader.load("/ant/menu.ant");
                optionItems[0] = f.getAnimation("\u65b0\u7684\u65c5\u7a0b"); /* 新的旅程 */
                optionItems[1] = f.getAnimation("\u65e7\u7684\u56de\u5fc6"); /* 旧的回忆 */
                optionItems[2] = f.getAnimation("\u6e38\u620f\u8bbe\u7f6e"); /* 游戏设置 */
                optionItems[3] = f.getAnimation("\u6e38\u620f\u5e2e\u52a9"); /* 游戏帮助 */
                optionItems[4] = f.getAnimation("\u5173\u4e8e\u6211\u4eec"); /* 关于我们 */
                optionItems[5] = f.getAnimation("\u7ed3\u675f\u65c5\u7a0b"); /* 结束旅程 */
                panels[0] = f.getAnimation("fm");
                panels[1] = f.getAnimation("jz");
                panels[2] = f.getAnimation("\u540d\u5b57");
                titleItem = f.getAnimation("\u540d\u5b57");
                DebugLog.logTagged(60, GameConfig.helpText);
                // Text is wrapped to the screen width minus 30, which matches the 15-pixel offset
                // and 30-pixel inset given to drawPlainLines in paint.
                mainLines = StringUtil.wrapText(GameConfig.helpText, screenWidth - 30, GameConfig.defaultFont);
                helpLines = StringUtil.wrapText(GameConfig.aboutText, screenWidth - 30, GameConfig.defaultFont);
            } else {
                // Step n decodes chunk n - 1. For example, step 4 fills menuImages[3], the image
                // used behind the logo.
                int index = resIndex - 1;
                byte[] bytes = ResourceReader.readChunk("/bin/menu.bin", index);
                menuImages[index] = Image.createImage(bytes, 0, bytes.length);
            }

            return true;
        } catch (Throwable th) {
            // The log names the step that failed.
            host.reportError(th, new StringBuffer().append("MenuCanvas.loadResource(").append(resIndex).append(")").toString());
            // Runs only after a failure, and the false return tells the caller the step did not
            // complete.
            System.gc();
            return false;
        }
    }
    
    public final void onKeyPressed(int key) {
        // A zero key code is dropped before any mapping.
        if (key == 0) return;
        int action = host.getGameAction(key);

        // '*' key resumes after a pause
        if (paused) {
            // While paused, only this action is handled; it clears the flag and restarts music,
            // and every other key is swallowed.
            if (action == 0x8000) {
                paused = false;
                MusicPlayer.play();
            }
            return;
        }

        switch (state) { 
            case STATE_LOGO:
                // Lets the player skip the logo animation; it does the same as onEffectEnd but
                // without the tamper check.
                if (action == 0x40000) { // right soft key
                    state = STATE_MENU;
                    panels[1].restart();
                }
                break;
            case STATE_MENU:
                switch (action) {
                    case 1:
                    // Both of these actions confirm the highlighted option.
                    case 0x20000:
                        switch (selectedIndex) { 
                            case 0: // new game
                                // Music is stopped and its source cleared before LoadScreen takes
                                // over, both for a new game here and for a saved slot below.
                                MusicPlayer.stop();
                                MusicPlayer.setSource(null);
                                host.showScreen(new LoadScreen(null, true));
                                break;
                            case 1: // old memory
                                state = STATE_SELFILE;
                                break;
                            case 2: // settings
                                // Starts the bars from the current player volume. For example, 75
                                // gives step 3, and a muted or zero volume gives step 0.
                                if (!MusicPlayer.isMuted() && MusicPlayer.getVolume() != 0)
                                    volumeLevel = MusicPlayer.getVolume() / 25;
                                else {
                                    volumeLevel = 0;
                                }

                                DebugLog.logTagged(60, new StringBuffer().append("volume=").append(volumeLevel).toString());
                                state = STATE_VOLUME;
                                break;
                            case 3: // help
                                scrollOffset = 0;
                                // The help option shows lines wrapped from GameConfig.helpText,
                                // and the option below shows lines from GameConfig.aboutText.
                                activeLines = mainLines;
                                state = STATE_DESC;
                                break;
                            case 4: // about
                                scrollOffset = 0;
                                activeLines = helpLines;
                                state = STATE_DESC;
                                break;
                            case 5 : // exit
                                host.exit();
                                break;
                            case 6:
                                state = STATE_GOTOPINGTAI;
                                break;
                        }
                        break;
                    case 0x8:
                        // Adding length - 1 before the modulo keeps the result non-negative. For
                        // example, from 0 with six options this gives 5.
                        selectedIndex = (selectedIndex + optionItems.length - 1) % optionItems.length;
                        break;
                    case 0x10 :
                        selectedIndex = (selectedIndex + 1) % optionItems.length;
                        break;
                }
                break;
            case STATE_SELFILE:
                switch(action) {
                    case 0x40000:
                        state = STATE_MENU;
                        break;
                    case 0x4:
                        // Wraps from 2 to 0; the other action wraps from 0 to 2.
                        slotIndex = slotIndex == 2 ? 0 : slotIndex + 1;
                        break;
                    case 0x2:
                        slotIndex = slotIndex == 0 ? 2 : slotIndex - 1;
                        break;
                    case 0x1:
                    case 0x20000:
                        // An empty slot ignores the confirm key, so only saved games can be
                        // loaded.
                        if (GameConfig.shareSlots[slotIndex] != null) {
                            MusicPlayer.stop();
                            MusicPlayer.setSource(null);
                            host.showScreen(new LoadScreen(GameConfig.shareSlots[slotIndex], false));
                        }
                        break;
                }
                break;
            case STATE_VOLUME:
                switch(action) {
                    case 8:
                        // Going below 1 clamps to 0 and mutes rather than setting volume 0, and
                        // the break skips the volume log.
                        volumeLevel--;
                        if (volumeLevel <= 0) {
                            volumeLevel = 0;
                            MusicPlayer.setMuted(true);
                            break;
                        }
                        MusicPlayer.setVolume(volumeLevel * 25);
                        break;
                    case 16:
                        volumeLevel++;
                        // At step 4 a further press clamps and leaves the player volume unchanged.
                        // Stepping from 0 to 1 unmutes before setting volume 25.
                        if (volumeLevel > 4) {
                            volumeLevel = 4;
                        } else {
                            if (volumeLevel == 1) {
                                MusicPlayer.setMuted(false);
                            }
                            MusicPlayer.setVolume(volumeLevel * 25);
                        }
                        DebugLog.logTagged(60, new StringBuffer().append("volume=").append(volumeLevel).toString());
                        break;
                    case 262144:
                        state = STATE_MENU;
                        break;
                }
                break;
            case STATE_DESC:
                if (action == 0x40000) { // right soft key
                    state = STATE_MENU;
                }
                break;
            case STATE_GOTOPINGTAI:
                switch(action) {
                    case 0x40000:
                        state = STATE_MENU;
                        break;
                    case 0x20000:
                        String url = "http://g.qq.com/g/s?aid=g_index&cid=kjavagame";
                        try {
                            // Exits only if the request call returns normally. If it throws, the
                            // error is reported and the prompt stays on screen.
                            host.midlet.platformRequest(url);
                            host.exit();
                        } catch (Throwable th) {
                            host.reportError(th, new StringBuffer().append("MIDlet.platformRequest(").append(url).append(")").toString());
                        }
                        break;
                }
        }
    }
    
    /**
     * Scrolling happens only on repeat events, so holding the key moves one line per repeat.
     */
    public final void onKeyRepeated(int key) {
        if (state == STATE_DESC) {
            switch(host.getGameAction(key)) {
                case 2:
                    scrollOffset = Math.max(scrollOffset - 1, 0);
                    break;
                case 4:
                    // The upper bound is clamped to zero for text shorter than the view. For
                    // example, 20 lines with 9 visible rows allow offsets 0 to 11.
                    scrollOffset = Math.min(scrollOffset + 1, Math.max(activeLines.length - visibleRows, 0));
                    break;
            }
        }
    }

    public final void paint(Graphics g) {
        switch (state) {
            case STATE_LOGO:
                CollisionFrame logo = panels[0].getFrame();
                // Places the background strip 30 pixels below the bottom of the current frame's
                // zone, so it follows the logo as the logo moves.
                titleY = logo.originY + logo.getZone().y + logo.getZone().height + 30;
                panels[0].draw(g, menuImages, 0, 0, 0, 0, screenWidth, screenHeight, null);
                // Draws a strip of image 3 that starts 60 pixels down and is 110 pixels shorter
                // than the image.
                background.draw(g, menuImages[3], true, 0.50D, 0, 60,
                        menuImages[3].getWidth(), menuImages[3].getHeight() - 110,
                        0, titleY, Graphics.TOP | Graphics.LEFT);
                painter.drawSkip(g, screenWidth, screenHeight);
                break;

            case STATE_MENU:

                panels[1].draw(g, menuImages, 0, 0, 0, 0, screenWidth, screenHeight, null);

                // May overshoot by up to 17 pixels for one frame before snapping. For example,
                // with height 208 the values run 0, 18, ..., 198, 216, then 208.
                optionPanelHeight = optionPanelHeight < screenHeight ? optionPanelHeight + 18 : screenHeight;
                titleItem.draw(g, menuImages, 0, 0, 0, 0, screenWidth, optionPanelHeight, null);

                DebugLog.logTagged(66, new StringBuffer().append("optionH==").append(optionPanelHeight).toString());

                // Only the highlighted option's animation is drawn.
                optionItems[selectedIndex].draw(g, menuImages, 0, 0, 0, 0, screenWidth, screenHeight, null);
                break;

            case STATE_SELFILE:

                panels[1].draw(g, menuImages, 0, 0, 0, 0, screenWidth, screenHeight, null);
                painter.drawArrowStart(g, 0, 0, screenWidth, screenHeight);
                drawBackButton(g);
                drawSaveSlots(g, slotIndex, screenWidth >> 1, screenHeight >> 1);
                break;

            case STATE_VOLUME:

                panels[1].draw(g, menuImages, 0, 0, 0, 0, screenWidth, screenHeight, null);
                painter.drawArrowStart(g, 0, 0, screenWidth, screenHeight);
                drawBackButton(g);
                drawVolumeMenu(g, screenWidth >> 1, screenHeight - 80);
                break;
            case STATE_DESC:

                panels[1].draw(g, menuImages, 0, 0, 0, 0, screenWidth, screenHeight, null);
                painter.drawArrowStart(g, 0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setFont(GameConfig.defaultFont);

                // Draws at most visibleRows lines starting at scrollOffset, or fewer near the end
                // of the text.
                DialogPanel.drawPlainLines(g, 0, activeLines, scrollOffset,
                        Math.min(activeLines.length - scrollOffset, visibleRows), 15, 30, topMargin + GameConfig.defaultFont.getHeight(), GameConfig.defaultFont);

                // Both arrows are drawn at the same spot, showing which directions can still
                // scroll.
                if (scrollOffset > 0) {
                    painter.drawArrowUp(g, screenWidth >> 1, screenHeight - 10);
                }
                if (scrollOffset < activeLines.length - visibleRows) {
                    painter.drawArrowDown(g, screenWidth >> 1, screenHeight - 10);
                }
                drawBackButton(g);
                break;
            
            case STATE_GOTOPINGTAI:

                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.setFont(AppDisplay.titleFont);
                g.drawString("\u8fdb\u5165QQ\u6e38\u620f\u4e2d\u5fc3", screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER); // Enter QQ game center
                g.setFont(AppDisplay.softKeyFont);
                g.drawString("\u662f", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT); // Yes
                g.drawString("\u5426", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT); // No
                break;
        }
        // Drawn last so the resume prompt overlays every state.
        if (paused) {
            painter.drawLabelAt(g, "\u6309*\u952e\u7ee7\u7eed", screenWidth >> 1, screenHeight >> 1, GameConfig.defaultFont, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
    
    /**
     * (x, y) is the centre of a 176 by 204 box, which the first two lines turn into its top-left
     * corner. Rows are 54 pixels apart, and the selected row gets a highlight 3 pixels larger on
     * each side.
     */
    private void drawSaveSlots(Graphics g, int selected, int x, int y) {
        x -= 88;
        y -= 102;
        int w = (176 - (GameConfig.systemBoxMaxHorizontalMargin << 1));
        int h = (204 - (GameConfig.systemBoxMaxVerticalMargin << 1));
        int ox = x + GameConfig.systemBoxMaxHorizontalMargin + 10;
        int oy = y + GameConfig.systemBoxMaxVerticalMargin + 10;
        for (int i = 0; i < 3; i++) {
            if (i == selected) {
                drawButton(g, ox - 3, oy + i * 54 - 3, w - 20 + 6, h / 4 + 6, Graphics.TOP | Graphics.LEFT);
            }
            // A filled slot shows its label beside a 40 by 40 thumbnail, read with a scan length
            // of 40. An empty slot shows a placeholder and is clipped to the box.
            if (GameConfig.shareSlots[i] != null) {
                g.setColor(0xffffff);
                g.setClip(0, 0, screenWidth, screenHeight);
                // time
                AppDisplay.drawString(g, 0, GameConfig.shareSlots[i].label, ox + 55, oy + 10 + i * 54, Graphics.TOP | Graphics.LEFT);
                // portrait
                g.drawRGB(GameConfig.shareSlots[i].thumbnail, 0, 40, ox + 3, oy + i * 54 + 3, 40, 40, false);
            } else {
                g.setColor(0xffffff);
                g.setClip(x, y, w, h);
                AppDisplay.drawString(g, 0, "--/-- --:--", ox + 55, oy + 10 + i * 54, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    

    /**
     * Shifts (x, y) by the anchor so the rectangle can be placed by its right, centre, bottom or
     * middle edge. It then fills the rectangle and draws two outlines, and leaves the clip set to
     * the rectangle.
     */
    private static void drawButton(Graphics g, int x, int y, int w, int h, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        }
        g.setClip(x, y, w, h);

        g.setColor(0x4a8904);
        g.fillRect(x, y, w, h);

        g.setColor(0x8aff00);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);

        g.setColor(0x6abe08);
        g.drawRect(x, y, w, h);
    }
    
    /**
     * (i, j) is the centre of the title baseline. Four bars follow, where bar k is 4 pixels wide
     * and k*6 tall, sits at i - 24 + k*8, and all bars share the bottom edge j + 44. A bar is
     * filled green when volumeLevel >= k, so step 2 fills the two shortest bars.
     */
    private void drawVolumeMenu(Graphics g, int i, int j) {
        i -= 24;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(GameConfig.defaultFont);
        AppDisplay.drawString(g, 0, "\u97f3\u4e50\u8bbe\u7f6e", i + 24, j + 10, Graphics.BOTTOM | Graphics.HCENTER); // Music setting
        j += 20;
        for (int k = 1; k < 5; k++) {
            if (volumeLevel >= k) {
                g.setColor(0, 255, 0);
                g.fillRect(i + k * 8, (j + 24) - k * 6, 4, k * 6);
            }
            g.setColor(0xffffff);
            g.drawRect(i + k * 8, (j + 24) - k * 6, 4, k * 6);
        }
        return;
    }

    /**
     * Leaves the clip at full screen and the colour white for later drawing.
     */
    private void drawBackButton(Graphics g) {
        g.setColor(0xffffff);
        g.setFont(GameConfig.defaultFont);
        g.setClip(0, 0, screenWidth, screenHeight);
        AppDisplay.drawString(g, 0, "\u8fd4\u56de", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void drawLoading(Graphics g, int current, int total) {
        // Used during resource loading, before any state is drawn.
        painter.drawProgress(g, current, total, screenWidth, screenHeight);
    }
    
    /**
     * Only the logo and menu states animate, and every state repaints. serviceRepaints makes paint
     * finish before this call returns.
     */
    public final void onUpdate() {
        switch (state) {
            case STATE_LOGO:
                panels[0].update();
                break;
            case STATE_MENU:
                panels[1].update();
                titleItem.update();
                break;
            case STATE_SELFILE:
            case STATE_VOLUME:
            case STATE_DESC:
            case STATE_GOTOPINGTAI:
                // nothing
                break;
        }
        ((Canvas) host).repaint();
        ((Canvas) host).serviceRepaints();
    }

    /**
     * Called when the logo animation ends and does the same as the right soft key on the logo.
     * Nothing happens when GameCanvas.checkTamperA() returns true.
     */
    public final void onEffectEnd(Animation item) {
        if (GameCanvas.checkTamperA())
            return;
        state = STATE_MENU;
        panels[1].restart();
    }

    public final void onEffectStop() {
    }

    public final void onShow() {
        host.resume();
    }

    public final void onHide() {
        host.pause();
    }

    public final void onPause() {
        // do nothing
    }

    /**
     * Music stops here and restarts only when the player presses the resume action in
     * onKeyPressed.
     */
    public final void onResume() {
        paused = true;
        MusicPlayer.stop();
    }

}
