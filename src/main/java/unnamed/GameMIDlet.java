package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import cylalio.mobile.wtk.midp20.GameScreen;

/**
 * Shows the map screen. Sound is paused by the screen's hideNotify, so pauseApp and destroyApp
 * have nothing to do.
 */
public class GameMIDlet extends MIDlet {

    MapScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new MapScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.enableUpdates();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
