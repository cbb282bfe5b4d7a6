/*
 * Drives the main menu with the keys. The splash gives way to a menu of five items whose index
 * wraps at both ends, and the help (item 2) and about (item 3) panels scroll by themselves and
 * lead back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest extends GameHarness {

    @Test
    public void theSplashLeadsToTheMenuWhoseFiveItemsWrapRound() {
        // The MIDlet starts only once per test JVM, so the splash is checked only while its timer
        // is under 50; an earlier test may already be past it.
        if (iApp.gameCanvas.splashTimer < 50) {
            assertEquals(0, GameDisplay.screenState);
            assertNotNull(iApp.gameCanvas.splashBackground);
        }
        waitFor("the main menu", () -> GameDisplay.screenState == 1);
        assertNotNull(iApp.gameCanvas.menuBackground);
        while (iApp.gameCanvas.menuIndex != 0) {
            press(DOWN);
        }
        // From index 0, UP wraps to the last item, 4, and DOWN from 4 wraps back to 0.
        press(UP);
        assertEquals(4, iApp.gameCanvas.menuIndex);
        press(DOWN);
        assertEquals(0, iApp.gameCanvas.menuIndex);
        press(DOWN);
        press(DOWN);
        assertEquals(2, iApp.gameCanvas.menuIndex);
    }

    @Test
    public void helpScrollsByItselfAndByTheKeysAndFiveGoesBack() {
        chooseMainMenu(2);
        assertEquals(3, GameDisplay.screenState);
        MenuBox help = iApp.gameCanvas.helpPanel;
        assertTrue(String.join("", help.items).contains("按键说明"));
        waitFor("the help text to scroll by itself", () -> help.scrollRow >= 2);
        // The first key stops the automatic scroll. After that, each DOWN or UP moves exactly one
        // row from the row recorded here.
        press(DOWN);
        assertFalse(help.autoScroll);
        int row = help.scrollRow;
        press(DOWN);
        assertEquals(row + 1, help.scrollRow);
        press(UP);
        assertEquals(row, help.scrollRow);
        press(KEY_5);
        assertEquals(1, GameDisplay.screenState);
    }

    @Test
    public void aboutScrollsByItselfAndTheSoftKeyGoesBack() {
        chooseMainMenu(3);
        assertEquals(4, GameDisplay.screenState);
        MenuBox about = iApp.gameCanvas.aboutPanel;
        assertTrue(String.join("", about.items).contains("版本号"));
        waitFor("the about text to scroll by itself", () -> about.scrollRow >= 1);
        // This panel is left with the right soft key rather than KEY_5.
        press(SOFT_RIGHT);
        assertEquals(1, GameDisplay.screenState);
    }
}
