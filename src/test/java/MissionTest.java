/*
 * Plays whole missions through the harness's canvas, from the start menu into battle and out. It
 * covers a cleared level with its pay and cut scene, failure by destruction or by time with retry
 * and quit, the briefing shown once, a guided missile kill, the pause submenu and the last level's
 * ending. Battle frames run the player update, the tick and a paint in that order, and units in
 * state 13 are moved by hand between frames to steer the outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionTest extends GameHarness
{
    private Unit[] units()
    {
        return TankBattle.units;
    }

    @Test
    public void levelClearedByItsGoalPaysTheBillPlaysItsCutSceneAndGoesOn()
    {
        newGameToStartMenu();
        game.progress.level = 8;
        playLevel();
        key(55);
        for (int i = 0; i < 2000 && game.screenState == 25; i++)
        {
            // Before each frame, every state-13 unit is put at (0,1500), so the run goes on until
            // the level's kill goal ends the battle.
            for (int u = 0; u < 18; u++)
            {
                if (units()[u].state == 13)
                {
                    units()[u].x = 0;
                    units()[u].y = 1500;
                }
            }
            battleFrame();
        }
        assertEquals(6, game.screenState);
        assertTrue(game.battle.destroyedB >= 4);
        paint(6);
        TankBattle b = game.battle;
        PlayerStats p = game.progress;
        // The pay is hpB for each B kill, minus the price of repairing lost armour and of
        // refilling the gun and missiles to their maximums, plus 650, on top of the starting 1000
        // credits.
        int bill = b.hpB * b.destroyedB - p.armRepairPrice * (p.armMax - p.armCurrent)
            - p.gunCost * (p.gunMax - p.gunAmmo) - p.missileCost * (p.missileMax - p.missileAmmo) + 650;
        assertEquals(1000 + bill, p.credits);
        assertEquals(2, game.subState);
        key(-5);
        // A scene index of at least 2 shows that the cut scene played, and the level moves on from
        // 8 to 9.
        paintUntil(9);
        assertTrue(canvas.scene >= 2);
        assertEquals(9, game.screenState);
        assertEquals(9, game.progress.level);
    }

    @Test
    public void destroyedOrOutOfTimeShowsTheFailurePageAndRetryRestartsTheLevel()
    {
        newGameToStartMenu();
        playLevel();
        // With 1 point of armour left, the first hit destroys the player. Retry with -5 restores
        // armour to 500 and the end timer to 300 before the level loads again.
        game.progress.armCurrent = 1;
        battleUntilOver();
        assertEquals(7, game.screenState);
        paint(6);
        assertEquals(1, game.subState);
        key(-5);
        assertEquals(25, game.screenState);
        assertEquals(500, game.progress.armCurrent);
        assertEquals(300, game.battle.endTimer);

        loadBattle();
        // An end timer of 2 runs out almost at once, which gives failure page 3, where key 50 (the
        // 2 key) goes back to start menu 5.
        game.battle.endTimer = 2;
        battleUntilOver();
        assertEquals(7, game.screenState);
        paint(6);
        assertEquals(3, game.subState);
        key(50);
        assertEquals(5, game.screenState);
    }

    @Test
    public void briefingPagesWalkToPlayAndAreNotShownTwice()
    {
        newGameToStartMenu();
        key(-5);
        assertEquals(8, game.screenState);
        paint(5);
        assertEquals(11, game.subState);
        assertEquals("Mision 1: Frontera", game.battle.levelName);
        key(-5);
        // The briefing goes from page 11 to page 998 and then back to the start menu. The later
        // left soft key goes straight into battle 25, because the briefing has already been shown.
        assertEquals(998, game.subState);
        key(-5);
        assertEquals(5, game.screenState);
        paint(20);
        key(-6);
        paint(1);
        assertEquals(25, game.screenState);
    }

    @Test
    public void missileFiredWithASettledLockHitsItsTarget()
    {
        newGameToStartMenu();
        playLevel();
        while (game.battle.activeEnemies < 2)
        {
            battleFrame();
        }
        // The first state-13 unit found becomes the target and is kept at (0,2000), while every
        // other one goes to y -3000. By frame 10 the lock must rest on the target with lockTimer
        // at 0, and only then is the missile fired.
        int target = -1;
        for (int frame = 0; frame < 60 && game.battle.destroyedB == 0; frame++)
        {
            for (int u = 0; u < 18; u++)
            {
                if (units()[u].state == 13)
                {
                    if (target < 0)
                    {
                        target = u;
                    }
                    units()[u].x = 0;
                    units()[u].y = u == target ? 2000 : -3000;
                }
            }
            if (frame == 10)
            {
                assertEquals(target, game.battle.lockedIndex);
                assertEquals(0, game.battle.lockTimer);
                key(-5);
            }
            battleFrame();
        }
        assertEquals(7, game.progress.missileAmmo);
        assertEquals(1, game.battle.destroyedB);
    }

    @Test
    public void submenuResumesAndQuitsToTheStartMenu()
    {
        newGameToStartMenu();
        playLevel();
        // Key -7 opens submenu 13 and -5 resumes the battle in subState 4. Then 35 (the pound key)
        // followed by 52 (the 4 key) quits to start menu 5.
        key(-7);
        assertEquals(13, game.screenState);
        key(-5);
        assertEquals(25, game.screenState);
        assertEquals(4, game.subState);
        key(35);
        key(52);
        paintUntil(5);
    }

    @Test
    public void clearingTheLastLevelReachesTheEndingThenTheTitle()
    {
        newGameToStartMenu();
        // From level 35, key 48 (the 0 key) brings clear screen 6 at once. After -5 the ending,
        // screen 27, shows scene 3, and its last key returns to title 3.
        game.progress.level = 35;
        playLevel();
        key(48);
        assertEquals(6, game.screenState);
        paint(6);
        key(-5);
        assertEquals(27, game.screenState);
        for (int i = 0; i < 400 && game.subState != 2; i++)
        {
            paint(1);
        }
        assertEquals(3, canvas.scene);
        key(-5);
        assertEquals(3, game.screenState);
    }
}
