/*
 * Runs a full-screen MIDP game canvas on three threads that share one run method: a one-shot
 * loader that reads numbered logo images, a paint loop of about 100 ms and an update loop of about
 * 200 ms. Each showNotify starts the paint and update loops, and the first one also loads the
 * logos and shows them in turn before handing drawing and logic to the subclass callbacks;
 * hideNotify clears visible and waits for the loops to leave. Key events go into a shared per-key
 * byte table that the update loop ages each tick. Music and looping sounds requested by the game
 * start from the update loop. The lifecycle flags, key table and frame counter are static; setting
 * needsStart makes the update loop stop audio and call notifyDestroyed.
 */
package cylalio.mobile.wtk.midp20;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends GameCanvas implements Runnable {

    /**
     * One update-thread step. Game logic runs only after enableUpdates, logoDone and ready; before
     * logoDone it shows the next logo once frameCount reaches nextLogoFrame. A tick lasts at least
     * delayMillis and sleeps at least 25 ms: with 200 ms and 60 ms of work it sleeps 140, with 190
     * ms of work it sleeps 25, so the tick takes about 215.
     */
    private boolean runUpdateTick(int delayMillis) {
        long endMillis = System.currentTimeMillis() + delayMillis;

        if (updatesEnabled) {
            if (logoDone) {
                if (ready) {
                    updateGame();
                    flushGraphics();
                    applyPendingMusic();
                }
            } else if (nextLogoFrame <= frameCount) {
                advanceLogo(10);
            }
        }
        // Runs even before updates are enabled, so held keys count up and release countdowns
        // expire at the update rate.
        advanceKeyTimers();

        long remainingDelayMillis = endMillis - System.currentTimeMillis();

        try {
            if (remainingDelayMillis <= 25) {
                Thread.sleep(25);
            } else {
                Thread.sleep(remainingDelayMillis);
            }

        } catch (Exception e) {

        }

        // Checked after the sleep; clearing visible also ends the paint loop. run does not read
        // the return value.
        if (needsStart) {
            stopPlayer(musicPlayer);
            stopPlayer(soundPlayer);
            visible = false;
            midlet.notifyDestroyed();
            return false;
        }

        return true;
    }

    /**
     * Runs once on the logo thread. Resetting nextLogoFrame to 0 lets the update loop show the
     * first logo as soon as it is queued, while later ones are still loading.
     */
    private boolean loadLogos() {
        try {
            nextLogoFrame = 0;
            int frameNumber = 1;
            // Loads logo-1.png, logo-2.png, ... until a file is missing
            while (true) {
                String filePath = "/png/logo-" + frameNumber + ".png";
                Image image = Image.createImage(filePath);
                System.out.println("logo-" + frameNumber + " loaded");
                logoImages.addElement(image);
                frameNumber++;
            }
        } catch (Exception e) {
			// The loop only ends here, when createImage fails on the first missing number; with
			// logo-1 and logo-2 present, logo-3 ends it. logosLoaded marks loading as finished, and
			// ready lets updateGame run.
			logosLoaded = true;
            onLoadComplete();
            ready = true;
            // Balances the increment made in run for this thread.
            logoLoopCount--;
            return false;
        }
    }

    /**
     * One paint-thread step. endMillis is read right after it is set, so the sleep is about
     * delayMillis, with a 25 ms floor. frameCount counts these ticks and is the clock for logo
     * timing. In play it only calls animate; the game frame is drawn by the update loop's
     * flushGraphics.
     */
    private boolean runPaintTick(int delayMillis) {
        long nowMillis = System.currentTimeMillis();
        long endMillis = nowMillis + delayMillis;

        long remainingDelayMillis = endMillis - System.currentTimeMillis();

        try {
            if (remainingDelayMillis <= 25) {
                Thread.sleep(25);
            } else {
                Thread.sleep(remainingDelayMillis);
            }

        } catch (Exception e) {

        }

        frameCount++;
        if (paused || !logoDone) {
            flushGraphics();
            return true;
        }

        if (ready) {
            animate();
        }

        return true;
    }

    /**
     * Static form of requestRestart; either one makes the next update tick stop audio, clear
     * visible and call notifyDestroyed.
     */
    public static void requestReload() {
        needsStart = true;
    }

    /**
     * Overrides GameCanvas.flushGraphics, so every redraw here, including those from advanceLogo
     * and setPaused, draws into the getGraphics buffer with a painter chosen by state: logos until
     * logoDone, paintIdle while paused or before ready, else paintGame.
     */
    public final void flushGraphics() {
        Graphics g = getGraphics();
        if (!logoDone) {
            paintLogo(g);
        } else if (paused || !ready) {
            paintIdle(g);
        } else {
            paintGame(g);
        }
        // Not GameCanvas.flushGraphics: in the host that waits for the event thread, which may be
        // in hideNotify waiting for this loop. paint draws the buffer when the repaint is served.
        repaint();
    }

    private MIDlet midlet;

    /**
     * Update tick length in ms, twice the paint loop's 100.
     */
    private int frameDelay = 200;

    /**
     * Raised when an update loop enters run and lowered when it leaves; paintLoopCount works the
     * same way, while logoLoopCount is lowered in loadLogos.
     */
    public int updateLoopCount = 0;

    public int logoLoopCount = 0;

    public int paintLoopCount = 0;

    public abstract void onLoadComplete();

    public abstract void onResume();

    public abstract void paintGame(Graphics g);

    public abstract void paintIdle(Graphics g);

    /**
     * Redraws only on a change, so the idle screen appears at once.
     */
    public final void setPaused(boolean pausedState) {
        if (paused != pausedState) {
            paused = pausedState;
            flushGraphics();
        }
    }

    /**
     * Drawing goes through the GameCanvas off-screen buffer in flushGraphics, so this callback
     * only hands on to GameCanvas, which draws that buffer.
     */
    public final void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased. needsStart begins true
     * so the first showNotify loads logos instead of resuming.
     */
    public GameScreen(MIDlet midlet) {
        super(false);

        this.midlet = midlet;
        needsStart = true;
        ready = false;
        updatesEnabled = false;
        logoDone = false;
        logosLoaded = false;
        paused = false;
        stateIndex = -1;
    }

    /**
     * Each thread field is set before start and cleared by run once the thread has matched itself,
     * which is how run tells the three roles apart.
     */
    private Thread logoThread;

    private Thread updateThread;

    private Thread paintThread;

    /**
     * Set when loadLogos finishes; before that, updateGame, animate and paintGame are not called.
     */
    private static boolean ready = false;

    private static boolean updatesEnabled = false;

    private static boolean logoDone = false;

    private static boolean logosLoaded = false;

    private static boolean paused = false;

    /**
     * Loop condition of the update and paint threads.
     */
    private static boolean visible;

    private static boolean needsStart;

    public static int stateIndex = -1;

    private static Vector logoImages;

    /**
     * Threads currently inside run, changed under the class lock; hideNotify spins until it
     * reaches 0.
     */
    public static volatile int activeRunners = 0;

    public static long frameCount = 0;

    /**
     * On first show, nextLogoFrame is set far ahead so the update loop does not advance logos
     * before loadLogos resets it. Later shows reset every key state, so keys held at hide time do
     * not stay down. The new loops depend on visible already being true.
     */
    public final void showNotify() {
		setFullScreenMode(true);
        visible = true;
        if (needsStart) {
            needsStart = false;
            logoImages = new Vector();
            logoThread = new Thread(this);
            logoDone = false;
            logosLoaded = false;
            nextLogoFrame = 10000000;
            logoThread.start();
        } else {
			onResume();
            clearKeys();
        }

        paintThread = new Thread(this);
        paintThread.start();

        updateThread = new Thread(this);
        updateThread.start();
    }

    public final void hideNotify() {
        visible = false;
        // Spins until the update and paint loops see visible false and leave run. A logo thread
        // still loading is counted too. With a reload pending, the host calls this from the update
        // loop's own notifyDestroyed, so it does not wait for itself.
        while (activeRunners > 0 && !needsStart) {
            Thread.yield();
        }
        // While a start is pending the update loop has already stopped audio. Otherwise the sound
        // is paused in place and the music is rewound.
        if (!needsStart) {
            pausePlayer(soundPlayer);
            stopPlayer(musicPlayer);
        }
    }

    public static void enableUpdates() {
        updatesEnabled = true;
    }

    /**
     * Each of the three threads enters here and picks its loop by matching itself against the
     * thread fields.
     */
    public final void run() {
        synchronized (GameScreen.class) {
            activeRunners++;
        }
        if (Thread.currentThread() == updateThread) {
            updateThread = null;
            updateLoopCount++;
            while (visible) {
                runUpdateTick(frameDelay);
            }
            updateLoopCount--;
        } else if (Thread.currentThread() == logoThread) {
            logoThread = null;
            logoLoopCount++;
            // loadLogos always returns false after one call, so this thread ends once
            // every logo file has been tried. It does not watch visible.
            while (true) {
                if (!loadLogos()) {
                    break;
                }
            }
        } else if (Thread.currentThread() == paintThread) {
            paintThread = null;
            paintLoopCount++;
            while (visible) {
                runPaintTick(100);
            }
            paintLoopCount--;
        }

        synchronized (GameScreen.class) {
            activeRunners--;
        }
    }

    public final void requestRestart() {
        needsStart = true;
    }

    /**
     * Indices 0-9 are digits, 10 pound, 11 star, 12 up, 13 down, 14 left, 15 right, 16 fire, 17
     * clear, 18 enter. State 0 is idle and 1 is just pressed. 2 and up count the ticks held, up to
     * 127, and -2 and -1 are a release countdown.
     */
    static byte[] keyStates = new byte[]{
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0,
            0};

    /**
     * advanceKeyTimers turns 1 into 2 on the next tick, so a key held through a tick reads 2 or
     * more.
     */
    static final byte KEY_STATE_PRESSED = 1;

    static final byte KEY_STATE_DOWN = 2;

    static final byte KEY_STATE_UP = -2;

    protected static final int KEY_STAR = 11;

    protected static final int KEY_POUND = 10;

    protected static final int KEY_CLEAR = 17;

    protected static final int KEY_ENTER = 18;

    // Digit keys that also act as directional keys while keyMode is 0
    static byte[] numericKeyMap = new byte[]{
            -1,
            -1,
            12,
            -1,
            14,
            16,
            15,
            -1,
            13,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1,
            -1};

    /**
     * A press always restarts the state at 1, even if the key was already held.
     */
    private static void setKeyDown(int keyIndex) {
        synchronized (keyStates) {
            keyStates[keyIndex] = KEY_STATE_PRESSED;
        }
    }

    /**
     * A key released before any tick has passed (state 1) becomes -2, so a quick tap still reads
     * nonzero for two more update ticks (-2, -1, then 0). A key held at least a tick, or already
     * counting down, goes straight to 0.
     */
    private static void setKeyUp(int keyIndex) {
        synchronized (keyStates) {
            if ((keyStates[keyIndex] <= 0) || (keyStates[keyIndex] >= KEY_STATE_DOWN)) {
                keyStates[keyIndex] = 0;
            } else {
                keyStates[keyIndex] = KEY_STATE_UP;
            }
        }
    }

    /**
     * Held keys stop at Byte.MAX_VALUE (127) instead of wrapping to -128; -2 reaches 0 after two
     * calls.
     */
    private static void advanceKeyTimers() {
        synchronized (keyStates) {
            for (int keyIndex = 0; keyIndex < keyStates.length; keyIndex++) {
                if ((keyStates[keyIndex] != 0) && (keyStates[keyIndex] != Byte.MAX_VALUE)) {
                    keyStates[keyIndex]++;
                }
            }
        }
    }

    public static int getKeyState(int keyIndex) {
        synchronized (keyStates) {
            return keyStates[keyIndex];
        }
    }

    /**
     * Clears any nonzero state, held or counting down, so a press is reported once.
     */
    public static boolean consumeKey(int keyIndex) {
        synchronized (keyStates) {
            if (keyStates[keyIndex] != 0) {
                keyStates[keyIndex] = 0;
                return true;
            }
            return false;
        }
    }

    private static void clearKeys() {
        synchronized (keyStates) {
            for (int keyIndex = 0; keyIndex < keyStates.length; keyIndex++) {
                keyStates[keyIndex] = 0;
            }
        }
    }

    /**
     * While 0, digits 2, 4, 5, 6 and 8 go through numericKeyMap to the direction and fire indices.
     */
    private int keyMode = 0;

    /**
     * The codes -6 and -7 map to CLEAR and ENTER, digits by their offset from KEY_NUM0, and other
     * keys by game action, with star and pound last. getGameAction can throw for a code with no
     * meaning; gameAction then stays 0 and matches no action.
     */
    public final void keyPressed(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {

        }

        if (keyCode == -6) {
            setKeyDown(KEY_CLEAR);
            return;
        } else if (keyCode == -7) {
            setKeyDown(KEY_ENTER);
            return;
        } else if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
            // KEY_NUM5 gives 5 and numericKeyMap[5] is 16, so with keyMode 0 it sets fire;
            // KEY_NUM7 gives 7, maps to -1, and sets index 7.
            int keyIndex = keyCode - Canvas.KEY_NUM0;
            if (keyMode == 0) {
                if (numericKeyMap[keyIndex] != -1) {
                    setKeyDown(numericKeyMap[keyIndex]);
                    return;
                }
            }
            setKeyDown(keyIndex);
            return;
        }

        if (gameAction == Canvas.UP) {
            setKeyDown(12);
        } else if (gameAction == Canvas.DOWN) {
            setKeyDown(13);
        }

        if (gameAction == Canvas.LEFT) {
            setKeyDown(14);
        } else if (gameAction == Canvas.RIGHT) {
            setKeyDown(15);
        } else if (gameAction == Canvas.FIRE) {
            setKeyDown(16);
        } else if (keyCode == Canvas.KEY_STAR) {
            setKeyDown(KEY_STAR);
        } else if (keyCode == Canvas.KEY_POUND) {
            setKeyDown(KEY_POUND);
        }
    }

    /**
     * Mirrors keyPressed so a release clears the index its press set; an uncleared state would
     * count up to 127 and read as held.
     */
    public final void keyReleased(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {

        }

        if (keyCode == -6) {
            setKeyUp(KEY_CLEAR);
            return;
        } else if (keyCode == -7) {
            setKeyUp(KEY_ENTER);
            return;
        } else if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
            int keyIndex = keyCode - Canvas.KEY_NUM0;
            if (keyMode == 0) {
                if (numericKeyMap[keyIndex] != -1) {
                    setKeyUp(numericKeyMap[keyIndex]);
                    return;
                }
            }
            setKeyUp(keyIndex);
            return;
        }


        if ((gameAction == Canvas.UP) || (keyCode == Canvas.KEY_NUM2)) {
            setKeyUp(12);
        } else if ((gameAction == Canvas.DOWN) || (keyCode == Canvas.KEY_NUM8)) {
            setKeyUp(13);
        }

        if ((gameAction == Canvas.LEFT) || (keyCode == Canvas.KEY_NUM4)) {
            setKeyUp(14);
        } else if ((gameAction == Canvas.RIGHT) || (keyCode == Canvas.KEY_NUM6)) {
            setKeyUp(15);
        } else if ((gameAction == Canvas.FIRE) || (keyCode == Canvas.KEY_NUM5)) {
            setKeyUp(16);
        } else if (keyCode == Canvas.KEY_STAR) {
            setKeyUp(KEY_STAR);
        } else if (keyCode == Canvas.KEY_POUND) {
            setKeyUp(KEY_POUND);
        }
    }

    public abstract int getBackgroundColor();

    private int backgroundColor = -1;

    public abstract void updateGame();

    public abstract void animate();

    private Image currentLogo;

    private int loadProgress;

    private long nextLogoFrame;

    public final void setLoadProgress(int progress) {
        loadProgress = progress;
    }

    private int logoIndex;

    /**
     * Shows the oldest queued logo and schedules the next after delay paint ticks: with delay 10
     * and frameCount 40, the next comes at 50. With nothing queued, nextLogoFrame stays 0 so the
     * next update tick checks again; once loading has finished, an empty queue ends the logo
     * phase.
     */
    private boolean advanceLogo(int delay) {
        nextLogoFrame = 0;
        if (logoImages.size() > 0) {
			// Read for each logo, so each can have its own backdrop.
			backgroundColor = getBackgroundColor();
            currentLogo = (Image) logoImages.firstElement();
            logoImages.removeElement(currentLogo);
            flushGraphics();
            nextLogoFrame = frameCount + delay;
            logoIndex++;
            return true;
        }

        if (logosLoaded) {
            currentLogo = null;
            logoDone = true;
            logoIndex = 0;
            flushGraphics();
        }
        return false;
    }

    /**
     * Draws on a fixed 176 by 208 area with the logo centred. Before the first logo is shown it
     * falls back to paintIdle.
     */
    private void paintLogo(Graphics g) {
        if (currentLogo != null) {
            g.setColor(backgroundColor);
			g.setClip(0, 0, 176, 208);
			g.fillRect(0, 0, 176, 208);
			g.drawImage(currentLogo, 88, 104, (Graphics.VCENTER | Graphics.HCENTER));
        } else {
            paintIdle(g);
        }


        // The bar covers rows 203 to 207: a white frame with a red fill inset by one pixel. At
        // progress 50 the inner width is 176 * 50 / 100 = 88, so the red part is 86 wide, starting
        // at x 1.
        if (loadProgress > 0) {
            int barWidth = 176;
			int barHeight = 5;
            int barX = 0;
			int barY = 203;
            g.setColor(0xffffff);
            g.fillRect(barX, barY, barWidth, barHeight);
            int barInnerWidth = barWidth * loadProgress / 100;
            int barColor = 0xff0000;
            g.setColor(barColor);
            g.fillRect(barX + 1, barY + 1, barInnerWidth - 2, barHeight - 2);
        }
    }

    /**
     * Resolves name + ".mid" relative to this class. A failed load still adds null, so indices
     * match soundNames, and the player helpers skip nulls. selectSound and playMusic need this to
     * have run first.
     */
    public final void loadSounds(String[] soundNames) {
        sounds = new Vector();
        for (int soundIndex = 0; soundIndex < soundNames.length; soundIndex++) {
            Player soundPlayer = null;

            try {
                String soundPath = soundNames[soundIndex] + ".mid";
                InputStream soundStream = getClass().getResourceAsStream(soundPath);
                soundPlayer = Manager.createPlayer(soundStream, "audio/midi");
                soundPlayer.realize();
            } catch (Exception e) {
                System.out.println("create sound fail, filename=" + soundNames[soundIndex] + ".mid");
            }

            sounds.addElement(soundPlayer);
        }
    }

    private Vector sounds = null;

    private int volumeLevel = -1;

    /**
     * Out-of-range values become -1, which leaves each player's own volume as it is when it
     * starts.
     */
    public final void setVolume(int level) {
        if (level < 0 || level > 100) {
            level = -1;
        }
        volumeLevel = level;
    }

    private boolean soundEnabled = true;

    /**
     * Runs on the update thread after updateGame, so playMusic and selectSound take effect only
     * here. Pending music stops both players and plays once. Once it is no longer started it is
     * dropped, and on a later tick the selected sound restarts, looping, if it is not playing.
     */
    private void applyPendingMusic() {
        if (pendingMusic != -1) {
            stopPlayer(musicPlayer);
            stopPlayer(soundPlayer);
            musicPlayer = (Player) sounds.elementAt(pendingMusic);
            startPlayer(musicPlayer, 1, true);
            pendingMusic = -1;
        } else if (musicPlayer != null) {
            // maintain current music
            if (musicPlayer.getState() != Player.STARTED) {
                musicPlayer = null;
            }
        } else if (soundPlayer != null) {
            // restart the looping sound if it has stopped
            if (soundPlayer.getState() != Player.STARTED) {
                // After hideNotify paused it, the sound resumes where it stopped, because
                // pausePlayer does not rewind.
                startPlayer(soundPlayer, -1, true);
            }
        }
    }

    private Player musicPlayer = null;

    private Player soundPlayer = null;

    private int currentSound = -1;

    private int pendingMusic = -1;

    /**
     * Only swaps the player; it starts on a later update tick if no music plays. Choosing the
     * current index again leaves it running without a restart.
     */
    public final void selectSound(int soundIndex) {
        if (currentSound != soundIndex) {
            stopSound();
            currentSound = soundIndex;
            soundPlayer = (Player) sounds.elementAt(currentSound);
        }
    }

    /**
     * Only records the index; the update loop starts it after its next updateGame.
     */
    public final void playMusic(int musicIndex) {
        pendingMusic = musicIndex;
    }

    public final void stopSound() {
        currentSound = -1;
        if (soundPlayer != null) {
            stopPlayer(soundPlayer);
            soundPlayer = null;
        }
    }

    /**
     * Rewinds to 0 so the next start plays from the beginning; exceptions from either call are
     * ignored.
     */
    private static void stopPlayer(Player player) {
        try {
			if (player != null) {
				player.stop();
				player.setMediaTime(0);
			}
        } catch (Exception e) {
        }
    }

    /**
     * With removeOtherPlayers it first stops the music, rewound, and pauses the looping sound,
     * which may be the player about to start.
     */
    private void startPlayer(Player player, int loopCount, boolean removeOtherPlayers) {
        if (player == null || !isSoundEnabled()) {
            return;
        }

        if (removeOtherPlayers) {
            stopPlayer(musicPlayer);
            pausePlayer(soundPlayer);
        }
        try {
            applyVolume(player);
            // setLoopCount rejects 0, so counts of 0 or below become -1, which loops without end.
            if (loopCount <= 0) {
                loopCount = -1;
            }
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            System.out.println("play sound error : " + e.toString());
        }
    }

    private static void pausePlayer(Player player) {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    private void applyVolume(Player player) {
        if (player == null) {
            return;
        }

        try {
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) {
                if (volumeLevel != -1) {
                    volumeControl.setLevel(volumeLevel);
                }
            }
        } catch (Exception e) {

        }
    }

    public final boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Disabling stops both players but keeps them. startPlayer's check then keeps
     * applyPendingMusic silent, and music requested meanwhile is dropped as pendingMusic is
     * cleared. After re-enabling, the selected sound restarts on a later update tick.
     */
    public final void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        if (!this.soundEnabled) {
            stopPlayer(musicPlayer);
            stopPlayer(soundPlayer);
        }
    }
}
