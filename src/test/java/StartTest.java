/*
 * Checks that a launch passes the splash screens and opens the main menu with the selected item's
 * label matching the expected text.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashScreensLeadToTheMainMenu() {
        GameDriver game = GameDriver.launch().toMainMenu();
        assertEquals("\u5f00\u59cb\u6e38\u620f", game.canvas.menu.items[game.canvas.menu.selectedIndex]);
    }
}
