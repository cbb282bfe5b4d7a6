/*
 * Checks main menu item 1 both ways: with no save it starts a new game with the hero at y 32, and
 * after saving a hero moved to y 48 with 70 gold, it restores both.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest extends GameHarness {

    @Test
    public void continueStartsANewGameWithoutASaveAndLoadsTheSaveWithOne() {
        chooseMainMenu(1);
        waitForMap();
        assertFalse(iApp.gameCanvas.hasSavedRole);
        assertEquals(32, hero().y);
        hold(DOWN, "the hero to move", () -> hero().y == 48);
        hero().gold = 70;
        chooseSystemMenu(0);
        waitFor("the save", () -> engine().state == STATE_GAME);
        // System menu item 2 returns to the main menu, which chooseMainMenu then waits for.
        chooseSystemMenu(2);

        chooseMainMenu(1);
        waitForMap();
        assertTrue(iApp.gameCanvas.hasSavedRole);
        assertEquals(48, hero().y);
        assertEquals(70, hero().gold);
    }
}
