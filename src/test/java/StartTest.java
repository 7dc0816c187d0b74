/*
 * Checks the first run from boot to the start menu with the starting credits, level and loadout,
 * and that pausing and resuming the midlet keeps the same loop thread and canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness
{
    @Test
    public void bootsToTitleAndNewGameReachesStartMenuWithFirstLoadout()
    {
        newGameToStartMenu();
        assertEquals(5, game.screenState);
        assertEquals(1000, game.progress.credits);
        assertEquals(0, game.progress.level);
        assertEquals("Metralleta M1", game.progress.gunName);
        assertEquals(200, game.progress.gunMax);
        assertEquals("Misil S1", game.progress.missileName);
        assertEquals("Blindaje B1", game.progress.armName);
        assertEquals(500, game.progress.armMax);
    }

    @Test
    public void resumeAfterPauseKeepsTheOneGameLoop()
    {
        // A second startApp() after pauseApp() must reuse the first thread and canvas, and the
        // thread must still be running.
        game.startApp();
        Thread loop = game.thread;
        MetalCombat.GameCanvas shown = game.canvas;
        game.pauseApp();
        game.startApp();
        assertSame(loop, game.thread);
        assertSame(shown, game.canvas);
        assertTrue(loop.isAlive());
    }
}
