import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the game's own canvas in MicroEmulator's context with no display, frame by frame. */
public abstract class GameHarness
{
    static
    {
        EmulatorContext context = new EmulatorContext()
        {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources load from the game's own classpath.
            public InputStream getResourceAsStream(String name) { return MetalCombat.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        List params = new ArrayList();
        // Record stores live in memory for the whole run of the JVM. A save made in one test stays
        // for the next unless it is deleted.
        params.add("--rms");
        params.add("memory");
        new Common(context).initParams(params,
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
    }

    protected MetalCombat game;
    protected MetalCombat.GameCanvas canvas;
    protected Graphics g;

    @Before
    public void startGame() throws Exception
    {
        try
        {
            // Each test starts with no save. Deleting a store that does not exist throws, and that
            // is ignored.
            RecordStore.deleteRecordStore("ZR");
        }
        catch (Exception e) { }
        start();
    }

    /** A new run of the program, as the phone starts it, but with the canvas driven by the test. */
    protected void start()
    {
        game = new MetalCombat();
        game.renderer.loadImages();
        // The game and the test must drive the same canvas instance.
        canvas = game.canvas = game.new GameCanvas();
        // An offscreen 176 by 208 image takes every frame; nothing is ever shown.
        g = Image.createImage(176, 208).getGraphics();
    }

    protected void paint(int frames)
    {
        for (int i = 0; i < frames; i++)
        {
            canvas.paint(g);
        }
    }

    /** Paints until the screen shows, failing after many frames. */
    protected void paintUntil(int screen)
    {
        // After 400 frames the assert fails, so a stuck screen fails the test instead of hanging
        // it.
        for (int i = 0; i < 400 && game.screenState != screen; i++)
        {
            canvas.paint(g);
        }
        org.junit.Assert.assertEquals(screen, game.screenState);
        paint(1);
    }

    protected void key(int code)
    {
        canvas.keyPressed(code);
        // Two frames after each key give the game its turns to act on it.
        paint(2);
    }

    /** From the boot to the title, its New and Continue shown. */
    protected void toTitle()
    {
        paintUntil(3);
        paint(8);
        key(-5);
        paint(10);
    }

    /** From the boot, through the title's New, to the start menu ready for keys. */
    protected void newGameToStartMenu()
    {
        toTitle();
        key(-5);
        paintUntil(5);
        // The start menu takes keys only once subState reaches 7.
        while (game.subState != 7)
        {
            paint(1);
        }
    }

    /** Start menu entry N, 0 the briefing to 4 the shop, chosen with the joystick. */
    protected void startMenuEntry(int entry)
    {
        for (int i = 0; i < entry; i++)
        {
            key(-2);
        }
        key(-5);
    }

    /** Start menu's left soft key: the briefing if not yet shown, the loading, then the battle. */
    protected void playLevel()
    {
        key(-6);
        // Each press moves one briefing page. At most 40 presses are made before the battle
        // screen, 25, must be up.
        for (int i = 0; i < 40 && game.screenState != 25; i++)
        {
            key(-5);
        }
        loadBattle();
    }

    /** Paints the level's loading until its battle runs. */
    protected void loadBattle()
    {
        for (int i = 0; i < 40 && game.subState != 4; i++)
        {
            paint(1);
        }
        org.junit.Assert.assertEquals(4, game.subState);
    }

    /** One turn of the canvas's own loop in battle: the logic, then the frame. */
    protected void battleFrame()
    {
        // Same order as the canvas's loop: the player first, then the world tick, then the paint.
        game.battle.updatePlayer();
        game.battle.tick();
        paint(1);
    }

    /** Battle frames until the battle hands on to another screen. */
    protected void battleUntilOver()
    {
        // The loop stops at 2000 frames or as soon as the screen leaves 25.
        for (int i = 0; i < 2000 && game.screenState == 25; i++)
        {
            battleFrame();
        }
    }
}
