/*
 * Runs one round of a first-person tank battle. A static pool of 18 Unit slots holds every gun
 * shot, missile, shell, waypoint, enemy and explosion, and the state number in each slot selects
 * its behaviour; 0 marks a free slot. updatePlayer and tick hold the game logic, and drawScene
 * holds the rendering. drawUnits calls projectUnit, which also moves every live unit by the
 * player's velocity, so world coordinates are kept relative to the player at the origin. Angles
 * are whole degrees, and the trigonometry uses two byte tables scaled by 64, with a one-entry
 * cache for each lookup direction.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class TankBattle
{
  /**
   * State value for a free slot. spawnUnit reuses only slots in this state, and updateUnit,
   * drawUnits and the lock scan all pass over them.
   */
  public static final int ST_DEAD = 0;

  // near and far edge of each ground stripe
  public int[][] groundStripes = new int[3][2];
  /**
   * Incremented once per tick. Its low two bits gate enemy spawning and the end countdown, so
   * those run on every fourth tick.
   */
  public int frameCount = 0;
  /**
   * Decremented once per updatePlayer call. A missile may launch only when this is below zero, and
   * launching reloads it from player.missileRate; reset sets it to 10, so the first launch waits
   * eleven updates.
   */
  public int missileCooldown = 0;
  /**
   * Decremented once per updatePlayer call. Auto-fire spawns a gun shot when this is at or below
   * zero, then reloads it from player.gunRate.
   */
  public int gunCooldown = 0;
  public boolean messagesMuted = false;
  /**
   * Priority of the last message that played; -1 lets any message through.
   */
  public int lastMessagePriority = -1;
  /**
   * Set to 4 when a message plays and decremented each tick. While it is positive, a message of
   * lower priority than the last one is dropped.
   */
  public int messageTimer = 0;
  /**
   * Left edge of the sight brackets, recomputed on every draw. The lock scan accepts targets only
   * between this edge and 88 pixels to its right.
   */
  public int sightX;
  /**
   * Signed turn in degrees from the bearing of a waypoint or tank to the player's heading, kept
   * within -180..180 by angleDelta.
   */
  public int targetBearing;
  /**
   * Player heading in degrees, kept in 0..359 by updatePlayer.
   */
  public int heading = 90;
  public boolean fireRequested = false;
  /**
   * Clamped to 0..140 by updatePlayer. It advances wheelPhase and moves the ground stripes toward
   * the viewer.
   */
  public int speed = 0;
  /**
   * Counts tanks (state 14) whose state 7 explosion has ended; destroyedB does the same for state
   * 13 enemies after state 8. Each is compared with its kill goal.
   */
  public int destroyedA;
  public int destroyedB;
  /**
   * Accumulates speed each HUD draw and picks the HUD frame as wheelPhase / 140 & 3.
   */
  public int wheelPhase = 0;
  /**
   * A nonzero value lets tick spawn state 14 units (imageSetA) or state 13 units (imageSetB).
   */
  public int imageSetA = 0;
  public int imageSetB = 0;
  /**
   * A nonzero value means setPendingText queued a label; drawPendingText draws it once and clears
   * this.
   */
  public int pendingColor = 0;
  public int compensation;
  public int cutscene;

  /**
   * Static, so every TankBattle instance shares these slots; the constructor replaces all 18 with
   * new Unit objects.
   */
  public static Unit[] units = new Unit[18];

  /**
   * Live state 13 and 14 units. initUnit increments it, and it is decremented only when a state 7
   * or 8 explosion ends.
   */
  public int activeEnemies = 0;
  /**
   * Enemy projectiles in flight. chooseMove fires only below 2 and chooseMoveFast only below 4.
   */
  public int activeEnemyShots = 0;
  public int activeShells = 0;
  /**
   * One-entry cache for cachedSin. The starting pair, key 0 and value 64, equals sin(0) =
   * sinTable[0], so the cache is consistent before first use; the cos pair below starts at 0 and 0
   * for the same reason.
   */
  public int sinCacheKey = 0;
  public int sinCacheValue = 64;
  /**
   * Player displacement per update, computed in updatePlayer and subtracted from every live unit
   * in projectUnit.
   */
  public int velX = 0;
  public int velY = 0;

  /**
   * hpA and hpB are the starting hit points of state 14 and state 13 units. shotDamageA and
   * shotDamageB are the projectile damage used when the shooter is state 14 or any other state.
   */
  public int gunDamage, shotDamageB, shotDamageA, hpB, hpA;
  /**
   * Set to 262143 by reset and lowered by velY each update. scrollY >> 14 (15 at the start) lifts
   * the horizon image, and each change of scrollY >> 10 lets tick spawn a shell.
   */
  public int scrollY, startSY;
  /**
   * Sideways velocity from setStrafe. It is added to the player's velocity and subtracted from
   * enemy velocities, and clearMotion zeroes it.
   */
  public int strafeX = 0;
  public int strafeY = 0;
  /**
   * A kill goal of 0 means enemies of that kind spawn without limit, and the matching destroyed
   * count can never equal it. spawnedA and spawnedB count spawns against the goals.
   */
  public int killGoalA, killGoalB, spawnedA, spawnedB;
  public String pendingText, nameA, nameB, levelName;
  public int pendingX, pendingY;
  /**
   * Updates of damage effect left. A shell hit adds 2, a projectile hit adds 3, and
   * playerDestroyed sets 1000 so the effect lasts for the rest of the round.
   */
  public int damageFlash = 0;
  /**
   * When positive, counts down on every fourth update. On reaching zero it sets pendingScreen to 7
   * and drops below zero, so this happens once.
   */
  public int endTimer;
  /**
   * Set to ±4 per update by setTurnDirection. It feeds turnVelocity, which is clamped to -4..4 and
   * subtracted from heading.
   */
  public int turnAccel = 0;
  public int turnVelocity = 0;
  /**
   * Added to speed each update; setAcceleration uses ±20.
   */
  public int acceleration = 0;

  /**
   * Position given to the state 9 unit that reset spawns when lockMode is positive.
   */
  public int waypointX, waypointY;
  /**
   * Slot of the enemy locked inside the sight brackets, or -1 for none.
   */
  public int lockedIndex = -1;
  /**
   * When positive, reset spawns a waypoint and tanks stop writing targetBearing, so the bearing
   * follows the waypoint instead.
   */
  public int lockMode = 0;
  /**
   * Set to 5 when a lock is taken. It falls by one on each draw in which the same target stays in
   * the brackets, and a missile is guided only once it reaches 0.
   */
  public int lockTimer = 0;
  public int cosCacheKey = 0;
  public int cosCacheValue = 0;
  /**
   * The scrollY >> 10 value that tick saw last.
   */
  public int lastBand = 0;

  /**
   * Alternates between 0 and 1, so successive gun shots live 10 and then 11 ticks.
   */
  public int dropToggle = 0;
  public boolean autoFire = false;
  /**
   * Colours used by drawBlock for the outer pair of squares and the centre square.
   */
  public int primaryColor;
  public int secondaryColor;
  public PlayerStats player;
  public Random random = new Random();
  public MetalCombat game;
  public ImageBank renderer;

  // sine of 0..90 degrees, scaled by 64
  public static byte[] sinTable;
  // tangent of 0..45 degrees, scaled by 64
  public static byte[] atanTable;

  /**
   * Slots left unassigned stay 0, so sinTable[90] and atanTable[0] are 0. sin reads index 90 at
   * angles 90 and 270, which makes those results 0.
   */
  static
  {
    byte[] sinValues = new byte[91];
    sinValues[0] = 64;
    sinValues[1] = 63;
    sinValues[2] = 63;
    sinValues[3] = 63;
    sinValues[4] = 63;
    sinValues[5] = 63;
    sinValues[6] = 63;
    sinValues[7] = 63;
    sinValues[8] = 63;
    sinValues[9] = 63;
    sinValues[10] = 63;
    sinValues[11] = 62;
    sinValues[12] = 62;
    sinValues[13] = 62;
    sinValues[14] = 62;
    sinValues[15] = 61;
    sinValues[16] = 61;
    sinValues[17] = 61;
    sinValues[18] = 60;
    sinValues[19] = 60;
    sinValues[20] = 60;
    sinValues[21] = 59;
    sinValues[22] = 59;
    sinValues[23] = 58;
    sinValues[24] = 58;
    sinValues[25] = 58;
    sinValues[26] = 57;
    sinValues[27] = 57;
    sinValues[28] = 56;
    sinValues[29] = 55;
    sinValues[30] = 55;
    sinValues[31] = 54;
    sinValues[32] = 54;
    sinValues[33] = 53;
    sinValues[34] = 53;
    sinValues[35] = 52;
    sinValues[36] = 51;
    sinValues[37] = 51;
    sinValues[38] = 50;
    sinValues[39] = 49;
    sinValues[40] = 49;
    sinValues[41] = 48;
    sinValues[42] = 47;
    sinValues[43] = 46;
    sinValues[44] = 46;
    sinValues[45] = 45;
    sinValues[46] = 44;
    sinValues[47] = 43;
    sinValues[48] = 42;
    sinValues[49] = 41;
    sinValues[50] = 41;
    sinValues[51] = 40;
    sinValues[52] = 39;
    sinValues[53] = 38;
    sinValues[54] = 37;
    sinValues[55] = 36;
    sinValues[56] = 35;
    sinValues[57] = 34;
    sinValues[58] = 33;
    sinValues[59] = 32;
    sinValues[60] = 31;
    sinValues[61] = 31;
    sinValues[62] = 30;
    sinValues[63] = 29;
    sinValues[64] = 28;
    sinValues[65] = 27;
    sinValues[66] = 26;
    sinValues[67] = 25;
    sinValues[68] = 23;
    sinValues[69] = 22;
    sinValues[70] = 21;
    sinValues[71] = 20;
    sinValues[72] = 19;
    sinValues[73] = 18;
    sinValues[74] = 17;
    sinValues[75] = 16;
    sinValues[76] = 15;
    sinValues[77] = 14;
    sinValues[78] = 13;
    sinValues[79] = 12;
    sinValues[80] = 11;
    sinValues[81] = 10;
    sinValues[82] = 8;
    sinValues[83] = 7;
    sinValues[84] = 6;
    sinValues[85] = 5;
    sinValues[86] = 4;
    sinValues[87] = 3;
    sinValues[88] = 2;
    sinValues[89] = 1;
    sinTable = sinValues;
    byte[] atanValues = new byte[46];
    atanValues[1] = 1;
    atanValues[2] = 2;
    atanValues[3] = 3;
    atanValues[4] = 4;
    atanValues[5] = 5;
    atanValues[6] = 6;
    atanValues[7] = 7;
    atanValues[8] = 8;
    atanValues[9] = 10;
    atanValues[10] = 11;
    atanValues[11] = 12;
    atanValues[12] = 13;
    atanValues[13] = 14;
    atanValues[14] = 15;
    atanValues[15] = 17;
    atanValues[16] = 18;
    atanValues[17] = 19;
    atanValues[18] = 20;
    atanValues[19] = 22;
    atanValues[20] = 23;
    atanValues[21] = 24;
    atanValues[22] = 25;
    atanValues[23] = 27;
    atanValues[24] = 28;
    atanValues[25] = 29;
    atanValues[26] = 31;
    atanValues[27] = 32;
    atanValues[28] = 34;
    atanValues[29] = 35;
    atanValues[30] = 36;
    atanValues[31] = 38;
    atanValues[32] = 39;
    atanValues[33] = 41;
    atanValues[34] = 43;
    atanValues[35] = 44;
    atanValues[36] = 46;
    atanValues[37] = 48;
    atanValues[38] = 50;
    atanValues[39] = 51;
    atanValues[40] = 53;
    atanValues[41] = 55;
    atanValues[42] = 57;
    atanValues[43] = 59;
    atanValues[44] = 61;
    atanValues[45] = 64;
    atanTable = atanValues;
  }

  /**
   * Player stats come from game.progress. Because the slots are static, building a second instance
   * throws away the units of the first.
   */
  public TankBattle(MetalCombat game, ImageBank renderer)
  {
    this.game = game;
    this.renderer = renderer;
    this.player = game.progress;
    int index = 0;
    do
    {
      units[index] = new Unit();
    }
    while (++index < 18);
  }

  /**
   * Per-tick step for one slot. The timer falls before anything else, states up to 6 are removed
   * when it reaches zero, and velocity is applied before the state-specific case runs; index is
   * the unit's own slot, passed on to the move choosers so they can fire from it.
   */
  public void updateUnit(Unit unit, int index)
  {
    int state;
    if ((state = unit.state) == ST_DEAD)
    {
      return;
    }

    unit.timer--;
    // States 4 and 5 are two-tick hit flashes and state 6 is a gun shot. All of them expire here
    // on the generic timer, while higher states handle their own timer inside their case.
    if (state <= 6 && unit.timer <= 0)
    {
      unit.state = ST_DEAD;
      return;
    }

    unit.x += unit.velX;
    unit.y += unit.velY;
    switch (state)
    {
      case 6: // gun shot
        // A shot is tested against each enemy slot (state 13 or more). The first contact turns it
        // into a state 5 flash and returns, so one shot damages at most one enemy.
        for (int other = 0; other < 18; ++other)
        {
          if (units[other].state >= 13 && this.applyHit(unit, units[other]))
          {
            unit.state = 5;
            unit.timer = 2;
            return;
          }
        }

        return;

      case 7: // destroyed tank
        // The kill is counted only after the four-tick tank explosion ends, so the goal check
        // waits for the explosion to finish.
        if (unit.timer <= 0)
        {
          this.activeEnemies--;
          unit.state = ST_DEAD;
          this.destroyedA++;
          if (this.killGoalA == this.destroyedA)
          {
            this.game.pendingScreen = 6;
            return;
          }
        }
        break;

      case 8: // destroyed enemy
        if (unit.timer <= 0)
        {
          this.activeEnemies--;
          unit.state = ST_DEAD;
          this.destroyedB++;
          if (this.killGoalB == this.destroyedB)
          {
            this.game.pendingScreen = 6;
            return;
          }
        }
        break;

      case 9: // waypoint
        this.targetBearing = this.angleDelta(this.atan2Degrees(unit.x, unit.y), this.heading);
        // A waypoint within Manhattan distance 200 of the player, who sits at the origin, counts
        // as reached.
        if (Math.abs(unit.x) + Math.abs(unit.y) < 200)
        {
          this.game.pendingScreen = 6;
          return;
        }
        break;

      case 10: // shell
        // projectUnit sets band 8 when the shell is behind the viewpoint, and such a shell is
        // removed without any damage.
        if (unit.band == 8)
        {
          unit.state = ST_DEAD;
          this.activeShells--;
          return;
        }

        // Only shells in bands 6 or 7 and within 20 pixels of the screen centre hit. Each hit
        // removes 50 arm points and adds 2 to damageFlash.
        if (unit.band >= 6 && unit.screenX > -20 && unit.screenX < 20)
        {
          this.damageFlash += 2;
          unit.state = ST_DEAD;
          this.activeShells--;
          this.player.armCurrent -= 50;
          if (this.player.armCurrent <= 0)
          {
            this.playerDestroyed();
            return;
          }
        }
        break;

      case 11: // homing missile
      {
        // Missiles are state 11, above the generic expiry, so their 30-tick life ends here.
        if (unit.timer <= 0)
        {
          unit.state = ST_DEAD;
          return;
        }

        int target;
        // An unguided missile (-1) keeps the heading and speed it was launched with until its
        // timer runs out.
        if ((target = unit.targetSlot) == -1)
        {
          return;
        }

        // If the target slot no longer holds an enemy (state below 13), the missile is removed
        // instead of steering.
        if (units[target].state < 13)
        {
          unit.state = ST_DEAD;
          return;
        }

        // aimAt turns the missile 10 degrees per tick toward the target and resets its speed.
        this.aimAt(unit, units[target].x, units[target].y);
        // Within Manhattan distance 300 the missile becomes a state 4 flash and deals
        // player.missileDamage, not its own hp.
        if (Math.abs(unit.x - units[target].x) + Math.abs(unit.y - units[target].y) < 300)
        {
          unit.state = 4;
          unit.timer = 2;
          units[target].hp -= this.player.missileDamage;
          if (units[target].hp <= 0)
          {
            this.playMessage("1", 9);
            // A destroyed tank gets the four-tick state 7 explosion; any other enemy gets the
            // two-tick state 8 one.
            if (units[target].state == 14)
            {
              units[target].state = 7;
              units[target].timer = 4;
              return;
            }

            units[target].state = 8;
            units[target].timer = 2;
            return;
          }
        }
        break;
      }

      case 12: // enemy projectile
        if (unit.timer <= 0)
        {
          unit.state = ST_DEAD;
          this.activeEnemyShots--;
          return;
        }

        // depth is the approximate distance to the player that projectUnit refreshes on each draw.
        // Below 150 the projectile deals its hp as damage and is removed.
        if (unit.depth < 150)
        {
          this.damageFlash += 3;
          this.player.applyDamage(unit.hp);
          if (this.player.armCurrent <= 0)
          {
            this.playerDestroyed();
          }

          unit.state = ST_DEAD;
          this.activeEnemyShots--;
          return;
        }
        break;

      case 13:
        // When its timer expires, a state 13 unit picks a new heading, and the returned delay
        // becomes its timer.
        if (unit.timer <= 0)
        {
          unit.timer = this.chooseMove(unit, index);
          return;
        }
        break;

      case 14: // tank
        // With lockMode 0, the bearing indicator follows whichever tank updated it last in this
        // tick.
        if (this.lockMode == 0)
        {
          this.targetBearing = this.angleDelta(this.atan2Degrees(unit.x, unit.y), this.heading);
        }
        if (unit.timer <= 0)
        {
          unit.timer = this.chooseMoveFast(unit, index);
          return;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Returns to - from wrapped into -180..180, assuming both inputs lie in 0..359. For example,
   * from 350 to 10 gives -340, which wraps to +20.
   */
  public int angleDelta(int from, int to)
  {
    int delta = to - from;
    if (delta > 180)
    {
      delta -= 360;
    }

    if (delta < -180)
    {
      delta = 360 + delta;
    }

    return delta;
  }

  /**
   * Draws two squares whose arrangement cycles through four poses with phase & 3, then a square of
   * secondaryColor centred on (x, y). For phase 0 the squares sit up-right and down-left of the
   * centre.
   */
  public void drawBlock(Graphics g, int x, int y, int size, int phase)
  {
    g.setColor(this.primaryColor);
    switch (phase & 3)
    {
      case 0:
        g.fillRect(x, y - size, size, size);
        g.fillRect(x - size, y, size, size);
        break;
      case 1:
        g.fillRect(x - (size >> 1), y - size, size, size);
        g.fillRect(x - (size >> 1), y, size, size);
        break;
      case 2:
        g.fillRect(x - size, y - size, size, size);
        g.fillRect(x, y, size, size);
        break;
      case 3:
        g.fillRect(x - size, y - (size >> 1), size, size);
        g.fillRect(x, y - (size >> 1), size, size);
        break;
      default:
        break;
    }

    g.setColor(this.secondaryColor);
    g.fillRect(x - (size >> 1), y - (size >> 1), size, size);
  }

  /**
   * A queued label is drawn for a single frame. drawUnit queues the hit label again on every frame
   * while an explosion lasts.
   */
  public void drawPendingText(Graphics g)
  {
    if (this.pendingColor > 0)
    {
      this.drawLabel(g, this.pendingX, this.pendingY, this.pendingColor, this.pendingText);
      this.pendingColor = 0;
    }
  }

  /**
   * Left gives -4, which raises heading because updatePlayer subtracts turnVelocity from it.
   */
  public void setTurnDirection(boolean left)
  {
    this.turnAccel = left ? -4 : 4;
  }

  /**
   * Returns the round to its starting state and frees all 18 slots. The waypoint is spawned last,
   * after the slots are free, so it gets a slot.
   */
  public void reset()
  {
    this.strafeY = 0;
    this.strafeX = 0;
    this.acceleration = 0;
    this.turnAccel = 0;
    this.turnVelocity = 0;
    this.speed = 0;
    this.velY = 0;
    this.velX = 0;
    this.wheelPhase = 0;
    this.targetBearing = 0;
    this.heading = 90;
    this.frameCount = 0;
    this.damageFlash = 0;
    this.autoFire = false;
    this.fireRequested = false;
    this.missileCooldown = 10;
    this.gunCooldown = 0;
    this.destroyedA = 0;
    this.destroyedB = 0;
    this.spawnedB = 0;
    this.spawnedA = 0;
    this.scrollY = 262143;
    this.activeShells = 0;
    this.activeEnemies = 0;
    this.activeEnemyShots = 0;
    this.pendingColor = 0;
    this.game.pendingScreen = 25;
    this.messagesMuted = false;
    this.lastMessagePriority = -1;
    this.messageTimer = 0;
    int index = 0;
    do
    {
      units[index].state = ST_DEAD;
    }
    while (++index < 18);

    // Puts the ground stripes back at their starting distances.
    this.initGroundStripes();

    if (lockMode > 0)
      spawnUnit(9, 0);
  }

  /**
   * Rotates a world point by angleIdx using the cached lookups, and >> 6 removes the ×64 table
   * scale. With angleIdx 0, cachedSin gives 64 and cachedCos gives 0, so the result is worldX.
   */
  public int rotateX(int angleIdx, int worldX, int worldY)
  {
    return (this.cachedSin(angleIdx) * worldX - this.cachedCos(angleIdx) * worldY) >> 6;
  }

  /**
   * Plays a sound unless messages are muted or a higher-priority message is still within its
   * four-tick timer. A message of equal or higher priority always replaces the last one; for
   * example, priority 5 is dropped while a priority 10 message has timer 2.
   */
  public void playMessage(String sound, int priority)
  {
    if (this.messagesMuted)
    {
      return;
    }

    if (this.lastMessagePriority > priority)          // a higher-priority message is still showing
    {
      if (this.messageTimer > 0) return;
    }
    this.lastMessagePriority = priority;
    this.messageTimer = 4;
    this.game.sound.play(sound, 1, true);
  }

  /**
   * Each stripe holds two distances, which are projected to screen rows with 20000 / (z + 151) and
   * capped at 124 below the horizon line at row 100. For example, near 0 gives 132, capped to 124,
   * and far 600 gives 26, so the fill runs from row 126 down to row 224, inside the clip.
   */
  public void drawGroundStripes(Graphics g) // scrolling background
  {
    g.setClip(0, 0, 176, 198);
    g.setColor(14394883);
    g.fillRect(0, 105, 176, 107);
    g.setColor(16767056);
    int stripe = 0;

    do
    {
      int nearZ = this.groundStripes[stripe][0];
      int farZ = this.groundStripes[stripe][1];

      int nearY;
      if (nearZ + 151 <= 0)
      {
        nearY = 124;
      }
      else
      {
        nearY = 20000 / (nearZ + 151);
      }

      int farY;
      if (farZ + 151 <= 0)
      {
        farY = 124;
      }
      else
      {
        farY = 20000 / (farZ + 151);
      }

      // Once the far edge reaches the cap, the stripe has passed under the viewer, so both edges
      // move 2400 further away to reuse it.
      if (farY >= 124)
      {
        this.groundStripes[stripe][0] += 2400;
        this.groundStripes[stripe][1] += 2400;
      }
      else
      {
        if (nearY > 124)
        {
          nearY = 124;
        }

        g.fillRect(0, 100 + farY, 176, nearY - farY);
      }

      // The stripes scroll during drawing, by twice the speed per frame.
      this.groundStripes[stripe][0] -= this.speed << 1;
      this.groundStripes[stripe][1] -= this.speed << 1;
    }
    while (++stripe < 2);
  }

  /**
   * Stripe 0 starts at 0..600 and stripe 1 at 1200..1800, so the gaps equal the widths, and the
   * 2400 recycle step keeps that spacing.
   */
  public void initGroundStripes()
  {
    int stripe = 0;
    do
    {
      this.groundStripes[stripe][0] = 600 * stripe * 2;
      this.groundStripes[stripe][1] = 600 * (stripe * 2 + 1);
    } while (++stripe < 2);
  }

  /**
   * drawUnits must come before drawTargetLock, because projectUnit writes the screenX, screenY and
   * band that the lock scan reads.
   */
  public void drawScene(Graphics g)
  {
    this.drawHorizon(g);
    this.drawGroundStripes(g);
    this.drawUnits(g);
    this.drawTargetLock(g);
    this.drawHud(g);
    this.drawPendingText(g);
  }

  /**
   * Rotates the unit into view space by 450 - heading; at heading 90 that is 360, which sin folds
   * to 0. It updates depth and the radar blip, then the screen position and band, and finally
   * moves the unit by the negated player velocity.
   */
  public void projectUnit(Graphics g, Unit unit)
  {
    int[] radarColors = {255, 16711680, 16776960, 16776960};
    int state = unit.state;
    int worldX = unit.x;
    int worldY = unit.y;

    int viewX = this.rotateX(450 - heading, worldX, worldY);
    int viewY = this.rotateY(450 - heading, worldX, worldY);

    // radar blip
    if (state >= 11 && (unit.depth = this.approxMagnitude(worldX, worldY)) < 3584)
    {
      // >> 8 scales world distance to radar pixels, so the 3584 cutoff keeps blips within 14
      // pixels of the radar centre.
      int rx = viewX >> 8;
      int ry = viewY >> 8;
      g.setColor(radarColors[state - 11]);
      g.fillRect(154 + rx, 19 - ry, 3, 3);
    }

    // The 300 offset places the eye behind the player, and 151 is the same focal distance the
    // ground stripes use, so units and stripes share one perspective.
    viewY += 300;
    int distance = viewY + 151;
    if (distance > 0)
    {
      unit.screenY = 20000 / distance;
      unit.screenX = viewX * 151 / distance;
      // viewY 0..511 gives band 7, 512..1023 gives band 6, and each further 512 units lowers it by
      // one. drawUnits draws only bands 0 to 6.
      unit.band = 7 - (viewY >> 9);
    }
    else
    {
      unit.band = 8;
    }

    unit.x -= this.velX;
    unit.y -= this.velY;
  }

  /**
   * Draws the sight brackets, picks the first enemy in bands 1 to 5 inside them as the lock,
   * counts lockTimer down while that enemy stays, and draws a box whose colour changes once the
   * timer reaches 0.
   */
  public void drawTargetLock(Graphics g)
  {
    int foundTarget = 0;

    g.setColor(65280);

    // The brackets shift 7 pixels per unit of turn velocity, which puts the left edge between 25
    // and 81.
    sightX = 53 + (turnVelocity * 7);

    // top left
    g.drawLine(sightX, 71, sightX + 10, 71);
    g.drawLine(sightX, 71, sightX, 81);

    // bottom left
    g.drawLine(sightX, 134, sightX + 10, 134);
    g.drawLine(sightX, 134, sightX, 122);

    // top right
    g.drawLine(sightX + 78, 71, sightX + 68, 71);
    g.drawLine(sightX + 78, 71, sightX + 78, 81);

    // bottom right
    g.drawLine(sightX + 78, 136, sightX + 68, 136);
    g.drawLine(sightX + 78, 136, sightX + 78, 126);

    // A lock on a freed slot is dropped before the scan, so a new target can be taken in the same
    // frame.
    if (this.lockedIndex >= 0 && units[this.lockedIndex].state == ST_DEAD)
    {
      this.lockedIndex = -1;
    }

    int index = 0;
    do
    {
      int state = units[index].state;
      int screenBand = units[index].band;
      if (state < 13 || screenBand < 1 || screenBand >= 6)
      {
        continue;
      }

      int ux = units[index].screenX + 88;
      int uy = 98 - units[index].screenY;

      if (ux <= sightX || ux >= sightX + 88 || uy <= 48 || uy >= 141)
      {
        continue;
      }

      // The first candidate becomes the lock. Later candidates then fail the index test, so only
      // one enemy is tracked.
      if (this.lockedIndex == -1)
      {
        foundTarget = 1;
        this.lockedIndex = index;
        this.lockTimer = 5;
        continue;
      }

      if (this.lockedIndex != index)
      {
        continue;
      }

      foundTarget = 1;
      if (this.lockTimer > 0)
      {
        this.lockTimer--;
      }
    } while (++index < 18);

    // If the locked enemy has left the brackets, foundTarget stays 0 even when another enemy is
    // inside. The lock is cleared, and the other enemy is picked on the next draw.
    if (foundTarget != 0)
    {
      if (this.lockedIndex >= 0)
      {
        if (this.lockTimer == 0)
        {
          g.setColor(16711680);
        }
        else
        {
          g.setColor(65280);
        }

        int lx = units[this.lockedIndex].screenX + 88;
        int ly = 97 - units[this.lockedIndex].screenY;
        // The box grows with band; for example, band 5 gives a size of 44 pixels.
        int size = units[this.lockedIndex].band * 8 + 4;
        g.drawRect(lx - (size >> 1), ly - (size >> 1) + 4, size, size);
        return;
      }
    }
    else
    {
      this.lockedIndex = -1;
    }
  }

  /**
   * Fills the sky, then draws image 35 shifted 4 pixels per degree of heading and lowered by
   * scrollY >> 14. Heading 90 gives shift 0, heading 0 gives 360, and shifts beyond ±400 skip the
   * image.
   */
  public void drawHorizon(Graphics g)
  {
    int shift = -this.heading * 4 + 360;   // horizontal shift
    int v = this.scrollY >> 14;             // vertical shift
    if (v < 0)
    {
      v = 0;
    }
    g.setColor(18431);
    g.fillRect(0, 37, 176, 95);
    if (shift > -400 && shift < 400)
    {
      this.renderer.clearClip(g);
      g.setClip(0, 62, 176, 55);
      this.renderer.drawGameImageTopLeft(35, g, -88 - shift, 60 + v);
      this.renderer.resetClip(g);
    }
  }

  /**
   * Contact means Manhattan distance under 200. It subtracts shot.hp from the target, adds 5 ticks
   * to the target's move timer, and returns true on any contact, even without a kill.
   */
  public boolean applyHit(Unit shot, Unit target)
  {
    if (Math.abs(shot.x - target.x) + Math.abs(shot.y - target.y) < 200)
    {
      target.hp -= shot.hp;
      target.timer += 5;
      if (target.hp <= 0)
      {
        this.playMessage("1", 9);
        if (target.state == 14)
        {
          target.state = 7;
          target.timer = 4;
        }
        else
        {
          target.state = 8;
          target.timer = 2;
        }
      }

      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns degrees in 0..359, measured from +x toward +y, with exact results on the axes; for
   * example, (0, 5) gives 90 and (-3, 0) gives 180. The input (0, 0) returns 270.
   */
  public int atan2Degrees(int x, int y)
  {
    int quarter = 90;
    if (x == 0)
    {
      if (y > 0)
      {
        return 90;
      }
      return 270;
    }

    if (y == 0)
    {
      if (x > 0)
      {
        return 0;
      }
      return 180;
    }

    int absX = Math.abs(x);
    int absY = Math.abs(y);
    int ratio;
    // The smaller component over the larger one, times 64, gives a ratio of 0..64 that matches the
    // 0..45 range of the table.
    if (absX > absY)
    {
      ratio = (absY << 6) / absX;
    }
    else
    {
      ratio = (absX << 6) / absY;
    }

    // binary search of the tangent table
    int low = 0;
    int high = 45;
    int angle;
    // The ratio reaches 64 only when |x| equals |y|, which gives 45 degrees directly.
    if (ratio >= 64)
    {
      angle = 45;
    }
    else
    {
      int step = 0;
      // Five halvings of 0..45 narrow the interval, and the result is the last midpoint tried, not
      // an exact table match.
      do
      {
        angle = low + high >> 1;
        if (ratio > atanTable[angle])
        {
          low = angle;
        }
        else
        {
          high = angle;
        }
      } while (++step < 5);
    }

    // When y dominates, the table angle was measured from the y axis, so it is folded back to be
    // measured from x.
    if (absY > absX)
    {
      angle = 90 - angle;
    }

    // The mirrors place the angle in its quadrant. For example, (-1, -1) gives 45, then 135, then
    // 225.
    if (x < 0)
    {
      angle = 180 - angle;
    }

    if (y < 0)
    {
      angle = 360 - angle;
    }

    return angle;
  }

  /**
   * For state 13 units. Beyond depth 4000 the unit turns back toward the player and waits 20
   * ticks. Otherwise it turns randomly by (turn << 2) - 14, which is -14..+14 degrees in steps of
   * 4, and may fire.
   */
  public int chooseMove(Unit unit, int index)
  {
    int baseDelay = 8;
    int direction;
    int delay;
    if (unit.depth > 4000)
    {
      direction = this.atan2Degrees(-unit.x, -unit.y);
      delay = 20;
    }
    else
    {
      // Random delay of 5..12 ticks.
      delay = (Math.abs(this.random.nextInt()) & 7) + 5;
      int turn = Math.abs(this.random.nextInt() & 7);
      // Firing is likeliest near depth 3500. At 3500 the threshold is 0, so it always fires; at
      // 1500 the threshold is 7, so it fires only when turn is 7; at 500 the threshold is 11, so
      // it never fires.
      if (turn >= Math.abs(unit.depth - 3500) >> 8)
      {
        if (this.activeEnemyShots < 2)
        {
          this.spawnUnit(12, index);
        }

        delay = baseDelay + 2;
      }

      direction = unit.heading + ((turn << 2) - 14);
      if (direction < 0)
      {
        direction += 360;
      }

      if (direction >= 360)
      {
        direction -= 360;
      }
    }

    // The new velocity includes the player's current velocity less strafe, as well as the unit's
    // own heading step.
    unit.velX = this.velX - this.strafeX + this.cachedSin(direction);
    unit.velY = this.velY - this.strafeY + this.cachedCos(direction);
    unit.heading = direction;
    return delay;
  }

  public void toggleAutoFire()
  {
    this.autoFire = !this.autoFire;
  }

  public void drawLabel(Graphics g, int x, int y, int color, String text)
  {
    g.setColor(color);
    g.fillRect(x, y - 3, text.length() * 6, 11);
    this.renderer.drawText(g, x, y, text, 0);
  }

  /**
   * Computes sin(90 - angleIdx) behind a one-entry cache. angleIdx 0 gives sin(90) = 0, and 90
   * gives sin(0) = 64.
   */
  public int cachedCos(int angleIdx)
  {
    if (angleIdx == this.cosCacheKey)
    {
      return this.cosCacheValue;
    }
    else
    {
      this.cosCacheKey = angleIdx;
      return this.cosCacheValue = this.sin(90 - angleIdx);
    }
  }

  public void setAcceleration(boolean faster)
  {
    this.acceleration = faster ? 20 : -20;
  }

  /**
   * Scatters count crosses within about spread/2 of the centre, alternating between two colour
   * pairs. spread must be nonzero, because the modulo by zero would throw.
   */
  public void drawExplosion(Graphics g, int cx, int cy, int spread, int size, int count)
  {
    for (int i = 0; i < count; ++i)
    {
      int dx = Math.abs(this.random.nextInt() % spread) - (spread >> 1);
      int dy = Math.abs(this.random.nextInt() % spread) - (spread >> 1);
      if ((i & 1) == 1)
      {
        this.drawCross(g, cx + dx, cy + dy, size, 16732160, 8388608);
      }
      else
      {
        this.drawCross(g, cx + dx, cy + dy, size, 16777215, 16776960);
      }
    }
  }

  /**
   * The two wrap passes accept angles from -720 to 719. Tracing the table gives 0 → 64, 90 → 0,
   * 180 → -64 and 270 → 0.
   */
  public int sin(int angle)
  {
    if (angle < 0)
    {
      angle += 360;
    }

    if (angle >= 360)
    {
      angle -= 360;
    }

    if (angle < 0)
    {
      angle += 360;
    }

    if (angle >= 360)
    {
      angle -= 360;
    }

    if (angle >= 0 && angle < 90)
    {
      return sinTable[angle];
    }
    else if (angle >= 90 && angle < 180)
    {
      return -sinTable[180 - angle];
    }
    else if (angle >= 180 && angle < 270)
    {
      return -sinTable[angle - 180];
    }
    else
    {
      return sinTable[360 - angle];
    }
  }

  /**
   * One-entry cache. rotateX and rotateY, called in turn with the same angle, reuse the cached
   * value.
   */
  public int cachedSin(int angle)
  {
    if (angle == this.sinCacheKey)
    {
      return this.sinCacheValue;
    }
    else
    {
      this.sinCacheKey = angle;
      return this.sinCacheValue = this.sin(angle);
    }
  }

  /**
   * Draws a plus shape of two 2·size by size bars in outerColor, with an innerColor square at the
   * centre.
   */
  public void drawCross(Graphics g, int cx, int cy, int size, int innerColor, int outerColor)
  {
    g.setColor(outerColor);
    g.fillRect(cx - size, cy - (size >> 1), size << 1, size);
    g.fillRect(cx - (size >> 1), cy - size, size, size << 1);
    g.setColor(innerColor);
    g.fillRect(cx - (size >> 1), cy - (size >> 1), size, size);
  }

  /**
   * Advances the wheel animation and draws the HUD image at the bottom centre. For example,
   * wheelPhase 300 gives 300 / 140 = 2, so frame 2. A stop resets the phase to 0.
   */
  public void drawHud(Graphics g)
  {
    int frame;
    this.wheelPhase += this.speed;
    if (this.speed == 0)
    {
      this.wheelPhase = 0;
    }

    if (this.damageFlash > 0)
    {
      this.drawExplosion(g, 88, 139, 30, 8, 4);
    }

    frame = this.wheelPhase / 140 & 3;

    this.renderer.drawGameImage(frame, g, 88, 150);
    if (this.damageFlash > 0)
    {
      this.drawExplosion(g, 88, 139, 30, 8, 4);
      this.drawLabel(g, 72, 108, 16711680, "DAMAGED");
      // A flash started at 2 or 3 passes through 2 exactly once as it counts down, so the damage
      // sound plays once per hit.
      if (this.damageFlash == 2)
      {
        this.playMessage("0", 10);
      }

      --this.damageFlash;
    }
  }

  /**
   * The state 14 version of chooseMove. It turns in 8-degree steps over -28..+28, fires more often
   * and with up to 4 projectiles out, and moves at twice the speed. At depth 1500 the threshold is
   * 3, so 5 of the 8 turn values fire.
   */
  public int chooseMoveFast(Unit unit, int index)
  {
    int baseDelay = 8;
    int direction;
    int delay;
    if (unit.depth > 4000)
    {
      direction = this.atan2Degrees(-unit.x, -unit.y);
      delay = 20;
    }
    else
    {
      int current = unit.heading;
      delay = (Math.abs(this.random.nextInt()) & 7) + 5;
      int turn = Math.abs(this.random.nextInt() & 7);
      if (turn >= Math.abs(unit.depth - 3500) >> 9)
      {
        if (this.activeEnemyShots < 4)
        {
          this.spawnUnit(12, index);
        }

        delay = baseDelay;
      }

      direction = current + ((turn << 3) - 28);
      if (direction < 0)
      {
        direction += 360;
      }

      if (direction >= 360)
      {
        direction -= 360;
      }
    }

    unit.velX = this.velX - this.strafeX + this.cachedSin(direction) * 2;
    unit.velY = this.velY - this.strafeY + this.cachedCos(direction) * 2;
    unit.heading = direction;
    return delay;
  }

  /**
   * Takes the first free slot in index order and returns false when all 18 are busy. Callers spend
   * ammo only on true.
   */
  public boolean spawnUnit(int state, int param)
  {
    int slot = 0;
    while (units[slot].state != ST_DEAD)
    {
      if (++slot >= 18)
      {
        return false;
      }
    }

    if (slot == 18)
    {
      return false;
    }
    else
    {
      this.initUnit(units[slot], state, param);
      return true;
    }
  }

  /**
   * Clears hp first, so states without a case start at 0 hp. The state is written last, after the
   * position and velocity are set.
   */
  public void initUnit(Unit unit, int state, int param)
  {
    unit.hp = 0;
    switch (state)
    {
      case 6: // gun shot
      {
        // A gun shot starts one step ahead, offset one table unit toward heading + 90, and moves
        // at 6 times the table value.
        int direction = unit.heading = this.heading;
        unit.velX = this.cachedSin(direction) * 6;
        unit.velY = this.cachedCos(direction) * 6;
        unit.x = this.cachedSin(this.heading + 90) + unit.velX;
        unit.y = this.cachedCos(this.heading + 90) + unit.velY;
        unit.depth = 64;
        unit.timer = 10 + this.dropToggle;
        this.dropToggle = 1 - this.dropToggle;
        unit.hp = this.player.gunDamage;
        break;
      }

      case 9: // waypoint
        unit.x = this.waypointX;
        unit.y = this.waypointY;
        unit.depth = 99999;
        unit.velX = 0;
        unit.velY = 0;
        break;

      case 10: // shell
      {
        unit.hp = 50;
        // The offset covers -15..16 degrees and the distance 63..70 times a table value of up to
        // 64, so the shell appears a few thousand units out, roughly ahead. depth keeps the offset
        // because projectUnit does not update depth for state 10.
        int offset = (this.random.nextInt() & 0x1f) - 15;
        int distance = (this.random.nextInt() & 7) + 63;
        unit.x = distance * this.cachedSin(offset + this.heading);
        unit.y = distance * this.cachedCos(offset + this.heading);
        unit.velY = 0;
        unit.velX = 0;
        unit.depth = offset;
        ++this.activeShells;
        break;
      }

      case 11: // homing missile, param is the target slot or -1
      {
        int direction = unit.heading = this.heading;
        unit.velX = this.cachedSin(direction) * 6;
        unit.velY = this.cachedCos(direction) * 6;
        // Launched from the side opposite the gun, at heading - 90.
        unit.x = this.cachedSin(this.heading - 90) + unit.velX;
        unit.y = this.cachedCos(this.heading - 90) + unit.velY;
        unit.depth = 64;
        unit.targetSlot = param;
        unit.timer = 30;
        unit.hp = this.player.missileDamage;
        break;
      }

      case 12: // enemy projectile fired by the unit in slot param
      {
        // param is the shooter's slot. The shot aims at the origin shifted by the player's current
        // velocity and carries that velocity as well.
        unit.x = units[param].x;
        unit.y = units[param].y;
        unit.depth = this.approxMagnitude(unit.x, unit.y);
        int direction = unit.heading = this.atan2Degrees(-unit.x + this.velX, -unit.y + this.velY);
        unit.velX = this.cachedSin(direction) * 3 + this.velX;
        unit.velY = this.cachedCos(direction) * 3 + this.velY;
        unit.timer = 30;
        unit.hp = units[param].state == 14 ? this.shotDamageA : this.shotDamageB;
        ++this.activeEnemyShots;
        break;
      }

      case 13:
      {
        unit.hp = this.hpB;
        // The offset covers -63..64 degrees at 60 times the table value. The unit faces heading +
        // 180, back toward the player.
        int offset = (this.random.nextInt() & 0x7f) - 63;
        unit.x = 60 * this.cachedSin(offset + this.heading);
        unit.y = 60 * this.cachedCos(offset + this.heading);
        unit.depth = offset;
        unit.velY = 0;
        unit.velX = 0;
        unit.heading = (this.heading + 180) % 360;
        unit.timer = 2;
        spawnedB++;
        activeEnemies++;
        break;
      }

      case 14: // tank
      {
        unit.hp = this.hpA;
        // nextInt() % 360 gives -359..359, so a tank can appear in any direction. offset + heading
        // stays within the -720..719 range that sin accepts.
        int offset = this.random.nextInt() % 360;
        unit.x = 60 * this.cachedSin(offset + this.heading);
        unit.y = 60 * this.cachedCos(offset + this.heading);
        unit.depth = offset;
        unit.velY = 0;
        unit.velX = 0;
        unit.heading = this.heading;
        unit.timer = 2;
        spawnedA++;
        activeEnemies++;
        break;
      }

      default:
        break;
    }

    unit.state = state;
  }

  /**
   * With angleIdx 0, cachedCos gives 0 and cachedSin gives 64, so the result is worldY.
   */
  public int rotateY(int angleIdx, int worldX, int worldY)
  {
    return (this.cachedCos(angleIdx) * worldX + this.cachedSin(angleIdx) * worldY) >> 6;
  }

  /**
   * Sets a sideways velocity perpendicular to heading at twice the table value. It persists until
   * clearMotion.
   */
  public void setStrafe(boolean right)
  {
    int offset = right ? 90 : -90;
    this.strafeX = 2 * this.cachedSin(this.heading + offset);
    this.strafeY = 2 * this.cachedCos(this.heading + offset);
  }

  /**
   * Column 88 is the centre of the 176-pixel view. Each state gets its own drawing, and the
   * explosion states queue the TGT HIT label on every frame.
   */
  public void drawUnit(Graphics g, Unit unit)
  {
    int state = unit.state;
    int sx = unit.screenX;
    int sy = unit.screenY;
    int band = unit.band;
    switch (state)
    {
      case 4:
      case 7:
      case 8:
        this.drawExplosion(g, sx + 88, 98 - sy, band * 4 + 2, band + 1, band + 1);
        this.setPendingText(sx + 68, 88 - sy, 65280, "TGT HIT");
        return;

      case 5:
        this.drawExplosion(g, sx + 88, 98 - sy, band + 2, band + 1, 1);
        return;

      case 6:
        // The timer drives the pose, so the block changes pose each tick, and its size shrinks as
        // screenY falls.
        this.drawBlock(g, sx + 93, sy + 94, sy >> 2, unit.timer);
        return;

      case 9:
      {
        // The waypoint is drawn as a downward triangle whose size equals screenY.
        g.setColor(65280);
        int size = sy;
        int left = sx + 88 - size;
        int top = sy + 81 - size;
        g.drawLine(left, top, left + (size << 1), top);
        g.drawLine(left, top, left + size, top + (size << 1));
        g.drawLine(left + size, top + (size << 1), left + (size << 1), top);
        return;
      }

      case 10:
        this.renderer.drawGameImage(36 + band, g, sx + 88, 101 + sy);
        return;

      case 11:
        this.drawCross(g, sx + 88, sy + 94, sy >> 1, 16777215, 128);
        return;

      case 12:
        this.drawCross(g, sx + 88, sy + 94, sy >> 2, 16776960, 8388608);
        return;

      case 13:
        this.renderer.drawGameImage(13 + band, g, sx + 88, 102 - sy);
        return;

      case 14:
        this.renderer.drawGameImage(20 + band, g, sx + 88, 102 - sy);
        return;

      default:
        return;
    }
  }

  /**
   * Approximates sqrt(x² + y²) from the larger component. For example, (100, 0) gives (18 - 8) ·
   * 100 / 10 = 100, and (100, 100) gives 14 · 100 / 10 = 140.
   */
  public int approxMagnitude(int x, int y)
  {
    int result = 0;
    if (x < 0)
    {
      x = -x;
    }

    if (y < 0)
    {
      y = -y;
    }

    if (x + y == 0)
    {
      return 0;
    }
    else
    {
      if (x > y)
      {
        result = (18 - (x << 3) / (x + y)) * x;
      }
      else
      {
        result = (18 - (y << 3) / (x + y)) * y;
      }

      return result / 10;
    }
  }

  /**
   * The sign of the cross product between the velocity and the offset to the target decides
   * whether to turn +10 or -10 degrees. Speed is reset to 6 times the table value.
   */
  public void aimAt(Unit unit, int targetX, int targetY)
  {
    int x = unit.x;
    int y = unit.y;
    int vx = unit.velX;
    int vy = unit.velY;
    int current = unit.heading;
    int turn = 10;
    // turn toward the side the target lies on
    if (vx * (targetY - y) - vy * (targetX - x) < 0)
    {
      turn = -turn;
    }

    int direction = current + turn;
    unit.velX = 6 * this.cachedSin(direction);
    unit.velY = 6 * this.cachedCos(direction);
    unit.heading = direction;
  }

  /**
   * Projects every live unit before drawing any, so all bands are current. It then draws bands 0
   * to 6 in ascending order, so nearer units overwrite farther ones.
   */
  public void drawUnits(Graphics g)
  {
    this.renderer.drawGameImageTopLeft(11, g, 136, 0);
    int index = 0;
    do
    {
      if (units[index].state != ST_DEAD)
      {
        this.projectUnit(g, units[index]);
      }
    }
    while (++index < 18);

    g.setClip(0, 48, 176, 198);
    // draw far bands first
    int band = 0;
    do
    {
      int slot = 0;
      do
      {
        if (units[slot].state != ST_DEAD && units[slot].band == band)
        {
          this.drawUnit(g, units[slot]);
        }
      }
      while (++slot < 18);
    }
    while (++band < 7);
  }

  /**
   * Latched until the next updatePlayer, which clears it whether or not a missile launched.
   */
  public void requestFire()
  {
    this.fireRequested = true;
  }

  /**
   * Stops the turn, throttle and strafe inputs. speed and turnVelocity are kept, and turnVelocity
   * then decays by one per update.
   */
  public void clearMotion()
  {
    this.turnAccel = 0;
    this.acceleration = 0;
    this.strafeY = 0;
    this.strafeX = 0;
  }

  /**
   * Updates the slots in index order, then spawns enemies and shells.
   */
  public void tick() // logic tick
  {
    int spawnState = 0;
    ++this.frameCount;
    // messageTimer may go negative; playMessage treats only positive values as active.
    --this.messageTimer;

    int index = 0;
    do
    {
      this.updateUnit(units[index], index);
    }
    while (++index < 18);

    if ((this.frameCount & 3) == 0 && this.activeEnemies < 2)
    {
      // random & 7 is 0..7, so when state 14 units are enabled a tank is chosen in 2 of 8 spawn
      // checks, and state 13 otherwise.
      if (this.imageSetA != 0 && Math.abs(this.random.nextInt() & 7) <= 1 && (this.killGoalA == 0 || this.killGoalA > spawnedA))
      {
        spawnState = 14;
      }

      if (this.imageSetB != 0 && spawnState != 14 && (this.killGoalB == 0 || this.killGoalB > spawnedB))
      {
        spawnState = 13;
      }

      if (spawnState > 0)
      {
        this.spawnUnit(spawnState, 0);
      }
    }

    // The band changes each time the player crosses a 1024-unit boundary along Y, and each change
    // spawns a shell when fewer than two are in flight.
    int band = this.scrollY >> 10;
    if (band != lastBand)
    {
      if (this.activeShells < 2)
      {
        this.spawnUnit(10, 0);
      }

      lastBand = band;
    }
  }

  /**
   * Velocity is computed from speed before acceleration is added, so a throttle change affects
   * motion from the next update.
   */
  public void updatePlayer()
  {
    this.turnVelocity += this.turnAccel;
    // With no turn input, turnVelocity eases one step toward 0 per update.
    if (this.turnAccel == 0)
    {
      if (this.turnVelocity > 0)
      {
        --this.turnVelocity;
      }

      if (this.turnVelocity < 0)
      {
        ++this.turnVelocity;
      }
    }

    if (this.turnVelocity > 4)
    {
      this.turnVelocity = 4;
    }

    if (this.turnVelocity < -4)
    {
      this.turnVelocity = -4;
    }

    this.heading -= this.turnVelocity;
    if (this.heading < 0)
    {
      this.heading += 360;
    }

    if (this.heading >= 360)
    {
      this.heading -= 360;
    }

    // At the top speed of 140, a table value of 64 gives 140 units per update, plus strafe.
    this.velX = (this.cachedSin(this.heading) * this.speed >> 6) + this.strafeX;
    this.velY = (this.cachedCos(this.heading) * this.speed >> 6) + this.strafeY;
    this.scrollY -= this.velY;
    this.speed += this.acceleration;
    if (this.speed > 140)
    {
      this.speed = 140;
    }

    if (this.speed < 0)
    {
      this.speed = 0;
    }

    if (this.endTimer > 0 && (this.frameCount & 3) == 0)
    {
      this.endTimer--;
      if (this.endTimer <= 0)
      {
        this.endTimer--;
        this.game.pendingScreen = 7;
      }
    }

    --this.missileCooldown;
    --this.gunCooldown;
    if (this.autoFire)
    {
      // spawnUnit is checked last, so no slot is taken while the gun is cooling down or out of
      // ammo, and ammo is spent only when a slot was found.
      if (this.gunCooldown <= 0 && this.player.gunAmmo > 0 && this.spawnUnit(6, 0))
      {
        --this.player.gunAmmo;
        this.gunCooldown = this.player.gunRate;
      }

      if (this.player.gunAmmo <= 0)
      {
        this.autoFire = false;
      }
    }

    if (this.fireRequested)
    {
      // The cooldown must be strictly below zero.
      if (this.missileCooldown < 0 && this.player.missileAmmo > 0)
      {
        // only a settled lock guides the missile
        int target = this.lockedIndex;
        if (this.lockedIndex < 0 || this.lockTimer > 0)
        {
          target = -1;
        }

        if (this.spawnUnit(11, target))
        {
          --this.player.missileAmmo;
          this.missileCooldown = this.player.missileRate;
          this.playMessage("4", 5);
        }
      }

      this.fireRequested = false;
    }
  }

  /**
   * Holds one label, so the last call before a draw wins.
   */
  public void setPendingText(int x, int y, int color, String text)
  {
    this.pendingX = x;
    this.pendingY = y;
    this.pendingColor = color;
    this.pendingText = text;
  }

  /**
   * damageFlash 1000 keeps the damage display for the rest of the round. Inputs are cleared, then
   * -20 acceleration stops the tank within 7 updates, since 140 / 20 = 7.
   */
  public void playerDestroyed() // player destroyed
  {
    this.damageFlash = 1000;
    this.player.armCurrent = 0;
    this.autoFire = false;
    this.fireRequested = false;
    this.game.pendingScreen = 7;
    this.clearMotion();
    this.acceleration = -20;
  }
}
