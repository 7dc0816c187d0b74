/*
 * Drives the options list from the start menu: saving and then continuing in a new run, Continue
 * with no save, the sound toggle and the help pages. Only the harness's @Before clears the record
 * store, so a save made before start() survives into the new run that the test builds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OptionsTest extends GameHarness
{
    /** Start menu entry 3, the options list. */
    private void openOptions()
    {
        newGameToStartMenu();
        startMenuEntry(2);
        assertEquals(10, game.screenState);
        paint(5);
        assertEquals(1, game.subState);
    }

    @Test
    public void savedGameContinuesFromTheTitleOfANewRun()
    {
        openOptions();
        // Sets the progress and music flag by hand; the two -5 presses then pass through subState
        // 10 to 12, writing the save.
        game.progress.level = 4;
        game.progress.credits = 2345;
        game.progress.gunId = 3;
        game.musicOn = 0;
        key(-5);
        assertEquals(10, game.subState);
        key(-5);
        assertEquals(12, game.subState);

        // A fresh game object with the record store kept; Continue (-2, then -5) must load level
        // 4, the credits, gun 3's name, the missile's name and music off.
        start();
        toTitle();
        key(-2);
        key(-5);
        assertEquals(9, game.screenState);
        assertEquals(4, game.progress.level);
        assertEquals(2345, game.progress.credits);
        assertEquals("Metralleta M3", game.progress.gunName);
        assertEquals("Misil S1", game.progress.missileName);
        assertEquals(0, game.musicOn);
    }

    @Test
    public void continueWithNoSaveShowsTheMessageAndGoesOn()
    {
        toTitle();
        // With no save, Continue stays on title 3 and shows message 3; the next -5 gives subState
        // 2, and the one after goes to start menu 5.
        key(-2);
        key(-5);
        assertEquals(3, game.screenState);
        assertEquals(3, game.subState);
        key(-5);
        assertEquals(2, game.subState);
        key(-5);
        assertEquals(5, game.screenState);
    }

    @Test
    public void soundToggleSilencesTheGameAndBack()
    {
        openOptions();
        // Key 51 (the 3 key) opens toggle page 32. Each -5 flips soundOn; while it is 0, play()
        // leaves the cleared sound null, and once it is back at 1 play() sets one.
        key(51);
        assertEquals(32, game.subState);
        key(-5);
        assertEquals(0, game.soundOn);
        assertEquals(31, game.subState);
        game.sound.sound = null;
        game.sound.play("5", 1, true);
        assertNull(game.sound.sound);
        key(-5);
        assertEquals(1, game.soundOn);
        game.sound.play("5", 1, true);
        assertNotNull(game.sound.sound);
    }

    @Test
    public void helpPagesWalkForwardAndBack()
    {
        openOptions();
        // Key 53 (the 5 key) opens help menu 51, and 51 opens page 300. Key -7 steps forward to
        // 304 and -6 steps back. Pressing -7 past 304 returns to 51, where 50 then -6 stays on 51,
        // and 53 goes back to options list 1.
        key(53);
        assertEquals(51, game.subState);
        key(51);
        assertEquals(300, game.subState);
        for (int page = 301; page <= 304; page++)
        {
            key(-7);
            assertEquals(page, game.subState);
        }
        key(-6);
        assertEquals(303, game.subState);
        key(-7);
        key(-7);
        assertEquals(51, game.subState);
        key(50);
        key(-6);
        assertEquals(51, game.subState);
        key(53);
        assertEquals(1, game.subState);
    }
}
