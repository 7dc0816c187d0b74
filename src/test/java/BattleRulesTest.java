/*
 * Checks the battle rules by calling the battle object directly instead of going through the
 * canvas: the angle helpers, the armour on a hit, the kill goals and the waypoint that clear a
 * level, the cap on enemy spawns and a missile fired before the lock settles. Each test starts
 * from battle(), which resets the shared battle that the harness's fresh game holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleRulesTest extends GameHarness
{
    /**
     * Sets lockMode to 0 before reset(), so every test starts from the same lock mode on the
     * game's own battle object.
     */
    private TankBattle battle()
    {
        TankBattle b = game.battle;
        b.lockMode = 0;
        b.reset();
        return b;
    }

    @Test
    public void atan2DegreesFollowsTheTrueAngleRoundTheCircle()
    {
        TankBattle b = battle();
        assertEquals(90, b.atan2Degrees(0, 5));
        assertEquals(270, b.atan2Degrees(0, -5));
        assertEquals(0, b.atan2Degrees(5, 0));
        assertEquals(180, b.atan2Degrees(-5, 0));
        // Samples the circle every 7 degrees from 1, turning each angle into a point of radius
        // 1000 with cos and sin, and allows 2 degrees of error in the integer result.
        for (int deg = 1; deg < 360; deg += 7)
        {
            int x = (int) Math.round(1000 * Math.cos(Math.toRadians(deg)));
            int y = (int) Math.round(1000 * Math.sin(Math.toRadians(deg)));
            assertTrue("angle " + deg, Math.abs(b.atan2Degrees(x, y) - deg) <= 2);
        }
    }

    @Test
    public void angleDeltaTakesTheShortWayRound()
    {
        TankBattle b = battle();
        // The result is the signed shortest turn from the first angle to the second: 10 to 350
        // gives -20 and not +340, and exactly opposite angles give +180.
        assertEquals(-45, b.angleDelta(90, 45));
        assertEquals(-20, b.angleDelta(10, 350));
        assertEquals(20, b.angleDelta(350, 10));
        assertEquals(180, b.angleDelta(0, 180));
    }

    @Test
    public void armourTakesTheEdgeOffAHit()
    {
        PlayerStats p = game.progress;
        p.armDefense = 10;
        p.armCurrent = 500;
        // Each armour point takes some damage off the hit: at defence 10 a 30 hit costs 18 (500 to
        // 482), and at defence 48 it costs only 7 (482 to 475).
        p.applyDamage(30);
        assertEquals(482, p.armCurrent);
        p.armDefense = 48;
        p.applyDamage(30);
        assertEquals(475, p.armCurrent);
    }

    @Test
    public void killGoalsAndTheWaypointClearTheLevel()
    {
        TankBattle b = battle();
        b.killGoalA = 2;
        b.killGoalB = 0;
        Unit u = TankBattle.units[0];
        // A unit in state 7 or 8 whose timer is at 1 counts as a kill of type A or B on this
        // update. The screen stays 25 (battle) until goal A of 2 is met on the third call; goal B
        // is 0 and needs no kills.
        u.state = 7;
        u.timer = 1;
        b.updateUnit(u, 0);
        assertEquals(1, b.destroyedA);
        assertEquals(25, game.pendingScreen);
        u.state = 8;
        u.timer = 1;
        b.updateUnit(u, 0);
        assertEquals(1, b.destroyedB);
        assertEquals(25, game.pendingScreen);
        u.state = 7;
        u.timer = 1;
        b.updateUnit(u, 0);
        assertEquals(6, game.pendingScreen);

        b = battle();
        // Unit type 9 is a waypoint: at (150,100) the level is not yet cleared, and moving x to 99
        // clears it.
        b.initUnit(u, 9, 0);
        u.x = 150;
        u.y = 100;
        b.updateUnit(u, 0);
        assertEquals(25, game.pendingScreen);
        u.x = 99;
        b.updateUnit(u, 0);
        assertEquals(6, game.pendingScreen);
    }

    @Test
    public void enemiesStopSpawningAtTheKillGoal()
    {
        TankBattle b = battle();
        b.imageSetB = 1;
        b.imageSetA = 0;
        b.killGoalB = 2;
        // Twelve ticks spawn only up to killGoalB, which is 2. After one enemy is freed by hand,
        // further ticks spawn none, because spawnedB already equals the goal.
        for (int i = 0; i < 12; i++)
        {
            b.tick();
        }
        assertEquals(2, b.spawnedB);
        TankBattle.units[0].state = TankBattle.ST_DEAD;
        b.activeEnemies--;
        for (int i = 0; i < 12; i++)
        {
            b.tick();
        }
        assertEquals(2, b.spawnedB);
        assertEquals(1, b.activeEnemies);
    }

    @Test
    public void missileBeforeTheLockSettlesFliesUnguided()
    {
        TankBattle b = battle();
        game.progress.missileAmmo = 8;
        // A lockTimer of 2 means the lock on slot 3 has not settled, and a cooldown of -1 lets the
        // shot go. The missile takes unit slot 0 (state 11) with targetSlot -1, and ammo drops
        // from 8 to 7.
        b.lockedIndex = 3;
        b.lockTimer = 2;
        b.missileCooldown = -1;
        b.requestFire();
        b.updatePlayer();
        assertEquals(11, TankBattle.units[0].state);
        assertEquals(-1, TankBattle.units[0].targetSlot);
        assertEquals(7, game.progress.missileAmmo);
    }
}
