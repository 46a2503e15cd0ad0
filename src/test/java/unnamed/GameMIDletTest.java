/*
 * Drives the real MIDlet in a headless MicroEmulator, pressing keys through keyPressed and
 * keyReleased and then polling with waitFor, since the game updates on the screen's own loops.
 * frame paints the screen into a 176 by 220 image, and showsMap tests one pixel against the tile
 * colors. exit taps the right soft key until the launcher is current, and start re-runs the MIDlet
 * and refreshes the static screen reference, which every helper reads. All tests share one
 * emulator and one screen, so each ends by restoring the running, unpaused stage 0.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import cylalio.mobile.GameUtils;
import cylalio.mobile.wtk.midp20.GameScreen;

/**
 * Runs the MIDlet in MicroEmulator and presses keys as the host does. Each test leaves the game
 * running, unpaused, on stage 0.
 */
public class GameMIDletTest {

    static MapScreen screen;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // The system class loader makes the game use the same GameScreen and MapScreen classes as
        // the test, so statics such as frameCount and activeRunners are shared.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.GameMIDlet"});
        screen = ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).screen;
        waitForMap();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline; on timeout the assertion fails naming what was awaited.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The screen as the host shows it, through paint. */
    static int[] frame() {
        Image image = Image.createImage(176, 220);
        // Paints through paint as the host would, not by calling paintGame.
        screen.paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    static int pixel(int x, int y) {
        // The mask drops alpha so pixels compare with the 0xRRGGBB tile colors.
        return frame()[y * 176 + x] & 0xffffff;
    }

    static boolean showsMap() {
        // This pixel lies over map tiles once the map shows; the logos and idle screen give other
        // colors there.
        int color = pixel(116, 150);
        return color == MapScreen.TILE_COLORS[0] || color == MapScreen.TILE_COLORS[1]
                || color == MapScreen.TILE_COLORS[2] || color == MapScreen.TILE_COLORS[3];
    }

    static void waitForMap() throws InterruptedException {
        waitFor("the map", () -> showsMap());
    }

    static void tap(int keyCode) {
        // Press and release before any update tick, which the screen records as a tap.
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
    }

    static void exit() throws InterruptedException {
        tap(-7);
        waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher && GameScreen.activeRunners == 0);
    }

    static void start() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        screen = ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).screen;
    }

    static Player sound(int index) {
        return (Player) sounds().elementAt(index);
    }

    static Vector sounds() {
        return (Vector) screenField("sounds");
    }

    /** A GameScreen field of the running screen, or a static one. */
    static Object screenField(String name) {
        try {
            // Looked up on GameScreen itself and opened with setAccessible; for a static field the
            // screen argument to get is ignored.
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startShowsTheLogosOverTheLoadBarThenTheMap() throws Exception {
        exit();
        start();
        // Logo-1 in white at the center while a red load-bar pixel shows near the bottom.
        waitFor("logo-1 over the load bar", () -> pixel(88, 104) == 0xffffff && pixel(5, 205) == 0xff0000);
        waitFor("logo-2", () -> pixel(88, 104) == 0x808080);
        waitForMap();
    }

    @Test
    public void stagesAreLoadedAndDrawnAtTheirTopLeft() throws Exception {
        tap(Canvas.KEY_POUND);
        waitFor("stage 1", () -> screen.stage == 1);
        // Stage 1's view starts at its offset, (16, 16).
        assertArrayEquals(new int[] {16, 16}, screen.mapManager.viewOrigin);
        // Stage 2 is past the file's count: stage 0 is loaded instead.
        tap(Canvas.KEY_POUND);
        waitFor("stage 0", () -> screen.stage == 0);
        assertArrayEquals(new int[] {32, 48}, screen.mapManager.viewOrigin);
        // Screen pixel (116, 150) is map pixel (148, 198): row 12, column 9.
        waitFor("tile (12, 9)", () -> pixel(116, 150) == MapScreen.TILE_COLORS[(12 + 9) % 4]);
        // The stage's name, in white, at the top left.
        int[] rgb = frame();
        // Counts white pixels in the top 16 rows, where the stage name is drawn; more than ten
        // means text appeared.
        int white = 0;
        for (int i = 0; i < 176 * 16; i++) {
            white += (rgb[i] & 0xffffff) == 0xffffff ? 1 : 0;
        }
        assertTrue(white > 10);
    }

    @Test
    public void keysScrollTheViewAndCountTheirTicks() throws Exception {
        int[] view = screen.mapManager.viewOrigin;
        screen.keyPressed(Canvas.KEY_NUM6);
        // Key 6 is direction index 15, moving 16 pixels a tick until the clamp at 320 - 176 = 144.
        waitFor("the view at the map's right edge", () -> view[0] == 320 - 176);
        long frame = GameScreen.frameCount;
        // More frames pass while held, showing the clamp holds the view at the edge.
        waitFor("two more frames", () -> GameScreen.frameCount > frame + 2);
        screen.keyReleased(Canvas.KEY_NUM6);
        assertEquals(320 - 176, view[0]);
        // Releasing clears the state at once, without waiting for a tick.
        assertEquals(0, GameScreen.getKeyState(15));

        // A quick tap counts down from -2; a held key counts up.
        tap(Canvas.KEY_NUM7);
        // Right after a tap the state is -2; update ticks move it to -1, then 0.
        assertEquals(-2, GameScreen.getKeyState(7));
        waitFor("the tap's countdown", () -> GameScreen.getKeyState(7) == -1);
        waitFor("the tap's end", () -> GameScreen.getKeyState(7) == 0);
        screen.keyPressed(Canvas.KEY_NUM9);
        waitFor("9 held", () -> GameScreen.getKeyState(9) >= 3);
        // A key held past 126 ticks stays at 127, still held.
        byte[] keyStates = (byte[]) screenField("keyStates");
        synchronized (keyStates) {
            // Set to 126 under the array's monitor instead of holding the key for 126 ticks.
            keyStates[9] = 126;
        }
        long tick = GameScreen.frameCount;
        // Four update ticks take the state past 127, so a stuck value of 127 shows the cap.
        waitFor("eight more frames, four update ticks", () -> GameScreen.frameCount > tick + 8);
        assertEquals(127, GameScreen.getKeyState(9));
        screen.keyReleased(Canvas.KEY_NUM9);
        assertEquals(0, GameScreen.getKeyState(9));

        // While paused nothing takes star, so its release alone clears it.
        tap(-6);
        waitFor("paused", () -> screen.paused);
        screen.keyPressed(Canvas.KEY_STAR);
        // Index 11 is star; while paused updateGame returns before consuming it, so the count
        // keeps rising.
        waitFor("star held", () -> GameScreen.getKeyState(11) >= 2);
        screen.keyReleased(Canvas.KEY_STAR);
        assertEquals(0, GameScreen.getKeyState(11));
        tap(-6);
        waitFor("resumed", () -> !screen.paused);
        // Two # taps go to stage 1 and then wrap to stage 0, restoring the shared start state.
        tap(Canvas.KEY_POUND);
        waitFor("stage 1", () -> screen.stage == 1);
        tap(Canvas.KEY_POUND);
        waitFor("stage 0 again", () -> screen.stage == 0 && view[0] == 32);
    }

    @Test
    public void pauseShowsTheIdleScreenAndShowingAgainComesBackPaused() throws Exception {
        tap(-6);
        // Paused, the probe pixel shows the background color instead of a tile.
        waitFor("the idle screen", () -> pixel(116, 150) == screen.getBackgroundColor());
        tap(-6);
        waitForMap();

        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Key 9 stays held across the switch to another Displayable, to check the state is cleared
        // on return.
        screen.keyPressed(Canvas.KEY_NUM9);
        display.setCurrent(new Form("other"));
        // Hiding the screen stops both update loops and pauses the music and the loop.
        waitFor("both loops stopped, the sound paused", () -> GameScreen.activeRunners == 0
                && sound(MapScreen.MUSIC).getState() != Player.STARTED && sound(MapScreen.LOOP).getState() != Player.STARTED);
        display.setCurrent(screen);
        // Showing it again restarts both loops, with onResume leaving the game paused.
        waitFor("both loops running", () -> GameScreen.activeRunners == 2);
        assertTrue(screen.paused);
        assertEquals(0, GameScreen.getKeyState(9));
        tap(-6);
        waitForMap();
    }

    @Test
    public void theMusicPlaysOnceThenTheLoopAtTheSetVolume() throws Exception {
        exit();
        start();
        waitForMap();
        Player music = sound(MapScreen.MUSIC);
        Player loop = sound(MapScreen.LOOP);
        waitFor("the music", () -> music.getState() == Player.STARTED);
        waitFor("the loop after the music", () -> music.getState() == Player.CLOSED && loop.getState() == Player.STARTED);

        // A looping sound started while no music plays gets the volume.
        int[] level = {-1};
        // The proxy is both Player and VolumeControl: getControl returns the proxy itself,
        // setLevel records the level, and the rest return 0 or null by return type.
        InvocationHandler recorder = (proxy, method, args) -> {
            if (method.getName().equals("getControl")) {
                return proxy;
            } else if (method.getName().equals("setLevel")) {
                level[0] = ((Integer) args[0]).intValue();
            }
            return method.getReturnType() == long.class ? (Object) 0L : method.getReturnType() == int.class ? (Object) 0 : null;
        };
        Player player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Player.class, VolumeControl.class}, recorder);
        tap(Canvas.KEY_NUM1);
        // Key 1 lowers the volume from 100 to 90.
        waitFor("volume 90", () -> screen.volume == 90);
        // Stopped first so no music plays, then the proxy takes the loop slot and is selected.
        screen.stopSound();
        sounds().setElementAt(player, MapScreen.LOOP);
        screen.selectSound(MapScreen.LOOP);
        waitFor("the volume set on the loop", () -> level[0] == 90);
        screen.stopSound();
        // The real loop player goes back in its slot and is selected again.
        sounds().setElementAt(loop, MapScreen.LOOP);
        screen.selectSound(MapScreen.LOOP);
        tap(Canvas.KEY_NUM3);
        waitFor("the loop again at volume 100", () -> loop.getState() == Player.STARTED && screen.volume == 100);
    }

    @Test
    public void settingsAreSavedAndReadBackOnTheNextStart() throws Exception {
        // Star turns sound off, # moves to stage 1 and key 1 sets volume 90; all three should
        // reach the record store.
        tap(Canvas.KEY_STAR);
        tap(Canvas.KEY_POUND);
        tap(Canvas.KEY_NUM1);
        waitFor("the settings saved", () -> {
            String props = GameUtils.loadGameProps();
            return !GameUtils.getBoolProp(props, 0, true) && GameUtils.getIntProp(props, 1, 0) == 1
                    && GameUtils.getIntProp(props, 2, 0) == 90;
        });
        // With sound off, the loop is not started.
        assertNotEquals(Player.STARTED, sound(MapScreen.LOOP).getState());
        exit();
        start();
        waitForMap();
        assertFalse(screen.isSoundEnabled());
        assertEquals(1, screen.stage);
        assertEquals(90, screen.volume);

        // Undoes the settings: sound back on, stage wraps to 0, volume back to 100.
        tap(Canvas.KEY_STAR);
        tap(Canvas.KEY_POUND);
        tap(Canvas.KEY_NUM3);
        waitFor("sound on, stage 0, volume 100", () -> screen.isSoundEnabled() && screen.stage == 0 && screen.volume == 100);
    }

    @Test
    public void exitDestroysTheMIDlet() throws Exception {
        GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        exit();
        // Exiting stops the loop sound and replaces the current MIDlet.
        assertNotEquals(Player.STARTED, sound(MapScreen.LOOP).getState());
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
        start();
        waitForMap();
    }

    @Test
    public void fontsKeepTheirMetricsOrTakeTheRealHeight() {
        int height = screen.font.getHeight();
        // When the value at index 6 equals the real font height, loadFont keeps the array and
        // writes 14 into its last slot.
        int[] matching = {0, 16, 0, 13, 2, 1, height, 0};
        Font font = MapScreenBase.loadFont(matching);
        assertEquals(height, font.getHeight());
        assertArrayEquals(new int[] {0, 16, 0, 13, 2, 1, height, 14}, matching);
        int[] other = {0, 16, 0, 13, 2, 1, height + 1, 0};
        MapScreenBase.loadFont(other);
        // With a different value at index 6, slots 3 and 7 take the real height and slots 4 and 5
        // become 0.
        assertArrayEquals(new int[] {0, 16, 0, height, 0, 0, height + 1, height}, other);
    }
}
