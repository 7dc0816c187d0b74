/*
 * Exercises the shop from the start menu at a chosen level: buying guns and armour with a trade-in
 * of the old item, refusals for too few credits or for the equipped item, answering no, the page
 * shown below level four and the info screen. Each purchase follows the same keys, and the
 * subState encodes the list in its hundreds and the row or yes page in its units.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest extends GameHarness
{
    /** Start menu entry 5 at the given level, its first page shown. */
    private void openShop(int level)
    {
        newGameToStartMenu();
        game.progress.level = level;
        startMenuEntry(4);
        assertEquals(12, game.screenState);
        paint(5);
    }

    /** In the shop menu, list N, then the item at row N answered yes. */
    private void buy(int list, int row)
    {
        // For list 1, row 2: key 49 gives 100, one -2 moves the cursor to 2, -5 gives 102, and yes
        // (49) gives 111.
        key(48 + list);
        assertEquals(list * 100, game.subState);
        for (int i = 1; i < row; i++)
        {
            key(-2);
        }
        assertEquals(row, game.cursor);
        key(-5);
        assertEquals(list * 100 + row, game.subState);
        key(49);
        assertEquals(list * 100 + 11, game.subState);
    }

    @Test
    public void buyingAGunSellsTheOldOneAndChangesTheLoadout()
    {
        openShop(3);
        assertEquals(1, game.subState);
        buy(1, 2);
        assertEquals(2, game.progress.gunId);
        assertEquals("Metralleta M2", game.progress.gunName);
        // Credits of 1000 plus 500 back for the old gun, minus 1200 for M2, leaves 300.
        assertEquals(1000 + 500 - 1200, game.progress.credits);
        key(49);
        assertEquals(100, game.subState);
    }

    @Test
    public void buyingArmourSellsTheOldArmour()
    {
        openShop(3);
        buy(3, 2);
        assertEquals(2, game.progress.armId);
        assertEquals(600, game.progress.armMax);
        // Credits of 1000 plus 600 back for the old armour, minus 1500, leaves 100; armMax rises
        // to 600.
        assertEquals(1000 + 600 - 1500, game.progress.credits);
    }

    @Test
    public void shortMoneyBuysNothing()
    {
        openShop(3);
        // Row 3 goes through the yes page, yet the gun and the credits stay as they were.
        buy(1, 3);
        assertEquals(1, game.progress.gunId);
        assertEquals(1000, game.progress.credits);
    }

    @Test
    public void theEquippedItemBuysNothing()
    {
        openShop(3);
        // Missile row 1 is the equipped missile, id 1, so the credits stay at 1000.
        buy(2, 1);
        assertEquals(1, game.progress.missileId);
        assertEquals(1000, game.progress.credits);
    }

    @Test
    public void answeringNoGoesBackToTheListThenOut()
    {
        openShop(3);
        // Gun list 1, row 2, gives confirm page 102. No (50) returns to list 100 with the gun
        // unchanged, and two left soft keys go back to shop page 1 and then to start menu 5.
        key(49);
        key(-2);
        key(-5);
        assertEquals(102, game.subState);
        key(50);
        assertEquals(100, game.subState);
        assertEquals(1, game.progress.gunId);
        key(-6);
        assertEquals(1, game.subState);
        key(-6);
        assertEquals(5, game.screenState);
    }

    @Test
    public void shopBelowLevelFourShowsItsPageAndLeadsOut()
    {
        // At level 2 the shop shows page 2 instead of the lists, and -5 leaves it.
        openShop(2);
        assertEquals(2, game.subState);
        key(-5);
        assertEquals(5, game.screenState);
    }

    @Test
    public void infoScreenShowsTheEquippedGunAndGoesBack()
    {
        newGameToStartMenu();
        // With gun 2 equipped, info screen 11 settles on subState 5. Key 49 opens page 10, where
        // the price shown is 1200, the same as M2 costs in the shop.
        game.progress.gunId = 2;
        startMenuEntry(3);
        assertEquals(11, game.screenState);
        paint(10);
        assertEquals(5, game.subState);
        key(49);
        assertEquals(10, game.subState);
        assertEquals(1200, canvas.price);
        assertEquals(14, canvas.itemSelector.values[0]);
        key(-5);
        paint(4);
        assertEquals(5, game.subState);
        key(-6);
        assertEquals(5, game.screenState);
    }
}
