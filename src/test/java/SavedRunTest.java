/*
 * Checks the saved run behind Continue. A run is played until an order closes and the game saves
 * it; the MIDlet is then destroyed with its record store kept, and a new start is led to the play
 * menu to continue the run or overwrite it. Settings 14 and 18 of the config record are read back
 * as the save flag and the saved stage; @After deletes the store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Continue: the run saved as orders close, resumed after the program starts again. */
public class SavedRunTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** Ends this start and starts the program again on the same record store, up to menu 1. */
    private void restartToPlayMenu(String... properties) throws Exception {
        // destroy keeps the config store, so the new start finds the language and the save.
        phone.destroy();
        phone = Phone.start(properties);
        phone.waitFor(g -> g.menuId == 9 && (g.displayState & 0x1000) != 0, 10000);
        // DOWN and FIRE at the sound prompt choose sound off, as toMainMenu does.
        phone.menuKey(Phone.DOWN);
        phone.menuKey(Phone.FIRE);
        phone.waitFor(g -> g.menuId == 0, 3000);
        phone.choose(101);
        phone.waitFor(g -> g.menuId == 1, 3000);
    }

    @Test
    public void continueResumesTheSavedStageWithItsScoreAndOpenOrders() throws Exception {
        phone = Phone.play(107);
        GameEngine game = phone.game;
        // the first customer gives up: the order closes and the run is saved
        phone.host(() -> {
            game.score = 100;
            game.customerPatience[0] = 1;
        });
        phone.waitFor(g -> g.closedOrders == 1, 3000);
        // the message panel is confirmed with a key, then the closed order is handled
        phone.press(Phone.FIRE);
        phone.waitFor(g -> g.hasSave, 3000);
        int[] queue = game.orderQueue.clone();
        // Setting 14 is the save flag and setting 18 the saved stage.
        assertEquals(1, phone.setting(14));
        assertEquals(1, phone.setting(18));
        restartToPlayMenu();
        // Item 0 of menu 1 has a shown value of 2, so Continue, command 106, is offered.
        assertEquals(2, phone.game.menuTable[1][2]);
        phone.choose(106);
        phone.play();
        GameEngine resumed = phone.game;
        assertEquals(0x2000, resumed.displayState);
        assertEquals(1, resumed.stageIndex);
        // The score at the save, after the give-up: 100 - 20.
        assertEquals(80, resumed.score);
        assertEquals(1, resumed.closedOrders);
        assertArrayEquals(queue, resumed.orderQueue);
        // the orders not yet closed come again, from the second one on
        assertEquals(queue[1], resumed.customerOrders[0]);
    }

    @Test
    public void newGameOverASavedRunAsksToOverwriteIt() throws Exception {
        phone = Phone.play(107);
        phone.host(() -> phone.game.customerPatience[0] = 1);
        phone.waitFor(g -> g.closedOrders == 1, 3000);
        phone.press(Phone.FIRE);
        phone.waitFor(g -> g.hasSave, 3000);
        restartToPlayMenu();
        phone.choose(100);
        phone.waitFor(g -> g.menuId == 8, 3000);
        // A new game over a save opens menu 8 with its cursor on item 1; 124 confirms and starts
        // stage 0.
        assertEquals(1, phone.game.menuCursors[8]);
        phone.choose(124);
        phone.play();
        assertEquals(0, phone.game.stageIndex);
    }

    @Test
    public void snapshotAtAStageEndStartsTheNextStageFresh() throws Exception {
        phone = Phone.play(107, "password: open");
        phone.press('0');
        phone.waitFor(g -> g.menuMode == 22, 20000);
        // Kept before moving on; the snapshot taken at the stage change must carry it over.
        int total = phone.game.totalScore;
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(g -> g.stageIndex == 2, 5000);
        // Leaving the results already saves stage 2, with -1 in setting 23.
        assertEquals(2, phone.setting(18));
        assertEquals(-1, phone.setting(23));
        restartToPlayMenu();
        phone.choose(106);
        phone.play();
        GameEngine game = phone.game;
        assertEquals(2, game.stageIndex);
        assertEquals(total, game.totalScore);
        assertEquals(0, game.score);
        assertEquals(0, game.closedOrders);
        assertEquals(10, game.levelOrderCount);
        assertTrue(game.orderQueue[9] >= 0);
    }

    @Test
    public void finishingTheLastStageClearsTheSave() throws Exception {
        phone = Phone.start("password: open");
        for (char key : "#123#".toCharArray()) {
            phone.press(key);
        }
        phone.toMainMenu();
        phone.choose(101);
        phone.choose(100);
        phone.waitFor(g -> g.menuId == 12, 3000);
        // Command 142 on the stage list picks the stage that this test finishes.
        phone.choose(142);
        phone.play();
        // hasSave is forced on, so clearing it can be seen.
        phone.host(() -> phone.game.hasSave = true);
        phone.press('0');
        // The 0 cheat ends the stage; finishing it clears hasSave and writes 0 into setting 14.
        phone.waitFor(g -> !g.hasSave, 20000);
        assertEquals(0, phone.setting(14));
        assertFalse(phone.game.hasSave);
    }
}
