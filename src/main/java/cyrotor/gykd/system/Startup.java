/*
 * Runs as the MIDlet entry point. The first startApp hands control to a new GameCanvas thread, and
 * each later startApp only re-shows the display built by initGame. initGame creates the 240x320
 * full-screen AppDisplay, loads the game configuration, and opens the menu screen. Pause and
 * destroy are passed on to that display.
 */
package cyrotor.gykd.system;

import javax.microedition.midlet.MIDlet;

import unnamed.AppDisplay;
import unnamed.GameCanvas;
import unnamed.GameConfig;
import unnamed.MenuCanvas;

public final class Startup extends MIDlet {
    private AppDisplay canvas;
    /**
     * Static, so it counts starts for the whole class; only the call that sees 0 creates the
     * GameCanvas.
     */
    public static int launchCount = 0;

    public final void startApp() {
        if (launchCount == 0) {
            new GameCanvas(this, 0, 0, 0, 0).startThread();
            launchCount++;
        } else {
            resumeGame();
        }
    }

    public final void pauseApp() {
        canvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        canvas.stop();
    }

    public void initGame() {
        canvas = AppDisplay.create(this, 240, 320, -6, -7);
        canvas.debugMode = false;
        canvas.fullScreen = true;
        try {
            // A config load failure is reported through the display, and the menu is still shown.
            GameConfig.loadConfig();
        } catch (Throwable e) {
            canvas.reportError(e, "Startup()");
        }
        canvas.showScreen(new MenuCanvas());
        canvas.start();
        canvas.show();
    }

    public void resumeGame() {
        canvas.show();
    }

    public void startGame() {
        initGame();
    }

    public void continueGame() {
        resumeGame();
    }
}
