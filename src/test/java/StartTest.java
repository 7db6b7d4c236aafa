/*
 * Checks that a first run goes from the splash (0x4000) to the language menu 13 (0x1004), then to
 * the sound prompt 9 (0x1002), and reaches the main menu once DOWN and FIRE choose sound off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void splashGivesWayToLanguageSoundPromptAndMainMenu() throws Exception {
        phone = Phone.start();
        assertEquals(0x4000, phone.game.displayState);
        phone.waitFor(g -> g.displayState == 0x1004 && g.menuId == 13, 10000);
        phone.menuKey(Phone.FIRE);
        phone.waitFor(g -> g.menuId == 9, 3000);
        assertEquals(0x1002, phone.game.displayState);
        phone.menuKey(Phone.DOWN);
        phone.menuKey(Phone.FIRE);
        phone.waitFor(g -> g.menuId == 0, 3000);
    }
}
