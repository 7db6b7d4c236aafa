import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Stage 0, the tutorial: the script in tutorialScript, moved on by the player doing what it asks. */
public class TutorialTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private GameEngine newGame() throws Exception {
        phone = Phone.play(100);
        return phone.game;
    }

    /** Waits for the guide's bubble, answers it with the station's key, then opens the station. */
    private void openStation(char key) throws Exception {
        // scriptOp 20 waits for the station key; 16 waits for the station's list to be opened.
        phone.waitFor(g -> g.scriptOp == 20, 20000);
        phone.keys(String.valueOf(key));
        // a station opens only while the cook stands still
        phone.waitFor(g -> g.scriptOp == 16 && g.actorNodes[0] == g.actorGoalNodes[0] && g.commandCount == 0, 15000);
        phone.keys(String.valueOf(key));
    }

    @Test
    public void scriptRunsFromItsFirstStepToItsEndAsThePlayerFollowsIt() throws Exception {
        GameEngine game = newGame();
        assertTrue(game.tutorialMode);
        assertEquals(1, game.levelOrderCount);
        // station key, then the list keys: 2/8 move, 4/6 mark the left/right hand, 5 confirms
        String[][] steps = {
            {"7", "45"}, {"1", "45"}, {"3", "848886" + "5"}, {"2", "45"}, {"1", "65"}, {"9", "48865"},
            {"8", "65"}, {"5", "45"}, {"5", "45"}, {"2", "65"}, {"1", "465"}, {"8", "45"}, {"1", "45"},
        };
        for (String[] step : steps) {
            if (step[0].equals("8")) {
                // the bonus maker's batch is made while no list is open, and only then marked
                phone.waitFor(g -> g.bonusTimer <= 0, 20000);
            }
            openStation(step[0].charAt(0));
            phone.waitFor(g -> g.menuMode == g.tutorialMenuMode, 3000);
            // When the right slot is 3, the item comes from cooker slot 3, and the step needs
            // cookerStates[3] to be 1.
            if (step[0].equals("2") && game.tutorialRightSlot == 3) {
                // taking the cooked item out waits until it is ready
                phone.waitFor(g -> g.cookerStates[3] == 1, 20000);
            }
            int position = game.scriptPos;
            phone.keys(step[1]);
            // The last step closes the order instead of moving scriptPos on, so either condition
            // ends the wait.
            phone.waitFor(g -> g.scriptPos > position || g.closedOrders == 1, 5000);
        }
        phone.waitFor(g -> g.closedOrders == 1, 30000);
        assertEquals(1, game.servedOrders);
        phone.waitFor(g -> g.gameMode == 3, 20000);
    }

    @Test
    public void wrongStationOrWrongMarksDoNotMoveTheScriptOn() throws Exception {
        GameEngine game = newGame();
        phone.waitFor(g -> g.scriptOp == 20, 20000);
        phone.keys("1");
        phone.waitFor(g -> g.scriptOp == 16, 5000);
        int position = game.scriptPos;
        // the counters are not the customers the task names: their list does not open
        phone.keys("1");
        // A fixed sleep, because the check is that nothing changes.
        Thread.sleep(300);
        assertEquals(0, game.menuMode);
        // the right hand is marked where the task wants the left
        phone.keys("77");
        phone.waitFor(g -> g.menuMode == 1, 3000);
        phone.keys("65");
        Thread.sleep(500);
        assertEquals(1, game.menuMode);
        assertEquals(16, game.scriptOp);
        assertEquals(position, game.scriptPos);
        // The right hand stays empty: the wrong mark gave it nothing.
        assertEquals(-1, game.handItems[1]);
        // the marks the task wants move it on
        phone.keys("45");
        phone.waitFor(g -> g.scriptPos > position, 3000);
    }

    @Test
    public void quickStartSkipsTheTutorial() throws Exception {
        phone = Phone.play(107);
        assertEquals(1, phone.game.stageIndex);
        assertEquals(false, phone.game.tutorialMode);
        // scriptOp is -1 when no script is running.
        assertEquals(-1, phone.game.scriptOp);
    }
}
