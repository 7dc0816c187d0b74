/**
 * Holds the player's credits, rating, level and current gun, missile and armour stats. Only the
 * three counters and three ids go through SaveStore, in the same order for writing and reading.
 * The other stats come from TextScript sections selected by id through loadLoadout, so that must
 * run after startNewGame or readFrom and before the stats are used.
 */
public class PlayerStats
{
    public int credits;
    
    public int rating;
    
    public int level;
    public int introShownLevel = -1;
    
    public int gunId;
    public int gunDamage;
    public int gunMax;
    public int gunRate;
    public int gunCost;
    public String gunName;
    public int gunPrice;
    public int gunAmmo;
    
    public int missileId;
    public int missileMax;
    public int missileDamage;
    public int missileRate;
    public int missileCost;
    public String missileName;
    public int missileAmmo;
    public int missilePrice;

    public int armId;
    public int armMax;
    public int armDefense;
    public int armRepairPrice;
    public int armCost;
    public String armName;
    public int armCurrent;
    
    public void applyDamage(final int damage)
    {
        // Damage shrinks against defense as d*d/(2*defense + d): 10 damage against defense 5
        // removes 100/20 = 5. The divisor must not be zero.
        armCurrent -= (damage*damage)/(armDefense*2 + damage);
    }

    public void resetAmmo()
    {
        armCurrent = armMax;
        // Refills armour, gun and missile to the maximums loaded from the text sections.
        gunAmmo = gunMax;
        missileAmmo = missileMax;
    }
    
    public void readFrom(final SaveStore rms)
    {
	    credits = rms.readInt();
        rating = rms.readInt();
        level = rms.readInt();
        gunId = rms.readInt();
        missileId = rms.readInt();
        armId = rms.readInt();
    }
    
    public void writeTo(final SaveStore rms)
    {
        rms.writeInt(credits);
        rms.writeInt(rating);
        rms.writeInt(level);
        rms.writeInt(gunId);
        rms.writeInt(missileId);
        rms.writeInt(armId);
    }
    
    public void loadArm(final TextScript lf)
    {
        // The section's header values give maximum, defense, repair price and cost in that order,
        // and its first text line gives the name.
        lf.selectSection(armId);
        armMax = lf.values[0];
        armDefense = lf.values[1];
        armRepairPrice = lf.values[2];
        armCost = lf.values[3];
        armName = lf.readLine();    
    }

    public void loadMissile(final TextScript lf)
    {
        lf.selectSection(missileId);
        missileDamage = lf.values[0];
        missileMax = lf.values[1];
        missileRate = lf.values[2];
        missileCost = lf.values[3];
        missilePrice = lf.values[4];
        missileName = lf.readLine();    
    }

    public void loadGun(final TextScript lf)
    {
        lf.selectSection(gunId);
        gunDamage = lf.values[0];
        gunMax = lf.values[1];
        gunRate = lf.values[2];
        gunCost = lf.values[3];
        gunPrice = lf.values[4];
        gunName = lf.readLine();    
    }

    
    public void loadLoadout(final TextScript lf)
    {
        // Each resource must be loaded before its section is selected, because loadText replaces
        // the shared buffer.
        lf.loadText("arm");
        loadArm(lf);
        lf.loadText("msl");
        loadMissile(lf);
        lf.loadText("gun");
        loadGun(lf);        
    }
    
    public void startNewGame()
    {
        credits = 1000;
        rating = -1;
        level = 0;
        
        armId = 1;
        missileId = 1;
        gunId = 1;
    }
}
