/**
 * One battle unit's state as public ints, read and written directly by the battle code and these
 * tests.
 */
public class Unit
{
    public int state;
    public int timer;
    public int x;
    public int y;
    public int velX;
    public int velY;
    public int hp;
    public int band;
    public int screenX;
    public int screenY;
    public int depth;
    public int heading;
    public int targetSlot;
}
