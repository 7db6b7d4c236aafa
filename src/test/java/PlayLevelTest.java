/*
 * Plays stages through Phone and checks GameEngine state as the level runs: its set-up, walking
 * over the node graph, taking and serving orders, passing or failing a stage, and the in-game
 * menu. quickStart enters stage 1 through the play menu's command 107. playStage instead unlocks
 * the stage list with #123#, picks a stage there and replaces the game's Random with one seeded
 * 42, so that the orders drawn are fixed. Some tests set fields on the running game, under
 * synchronized(game) or inside a phone.host call, to force a case such as a customer about to give
 * up or a round about to end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** Playing a level: its set-up, walking, serving, the level outcome and the in-game menu. */
public class PlayLevelTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        // Drops the config store, so each test starts as a first run.
        phone.stop();
    }

    /** Quick start: stage 1, the first stage after the tutorial. */
    private GameEngine quickStart(String... properties) throws Exception {
        // Phone.play returns once the level is in play and its first customer has arrived.
        phone = Phone.play(107, properties);
        return phone.game;
    }

    @Test
    public void levelStartsWithAFullOrderQueueAndAnEmptyBoard() throws Exception {
        GameEngine game = quickStart();
        assertEquals(1, game.stageIndex);
        assertEquals(5, game.levelOrderCount);
        // orderQueue has 16 slots: the first levelOrderCount slots (5 here) hold dish ids from 0
        // to 13, and the rest hold -1.
        for (int k = 0; k < 16; k++) {
            assertTrue(k < 5 ? game.orderQueue[k] >= 0 && game.orderQueue[k] < 14 : game.orderQueue[k] == -1);
        }
        assertArrayEquals(new int[] {-1, -1, -1}, game.counterOrders);
        assertArrayEquals(new int[] {-1, -1}, game.handItems);
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1}, game.cookerItems);
        assertEquals(0, game.score);
        // The first customer already stands with the queue's first order.
        assertEquals(game.orderQueue[0], game.customerOrders[0]);
    }

    @Test
    public void stationKeyWalksTheCookThereOverTheNodeGraph() throws Exception {
        GameEngine game = quickStart();
        // from the counters (node 0) to the customers (node 8): the shortest way over the links
        List<Integer> visited = new ArrayList<Integer>();
        // Presses 7, 7 and 5, each 150 ms apart, which sends the cook to node 8.
        phone.keys("775");
        long end = System.currentTimeMillis() + 15000;
        while (game.actorNodes[0] != 8 && System.currentTimeMillis() < end) {
            // Polls every 5 ms and records a node only when it differs from the last one recorded,
            // so the list is the path walked.
            if (visited.isEmpty() || visited.get(visited.size() - 1) != game.actorNodes[0]) {
                visited.add(game.actorNodes[0]);
            }
            Thread.sleep(5);
        }
        visited.add(game.actorNodes[0]);
        assertEquals("[0, 1, 2, 8]", visited.toString());
        // the walk ends on the node's pixel; the sub-pixel rest depends on how the frames came
        assertEquals(game.nodeLinks[8][0], game.actorX[0] >> 8);
        assertEquals(game.nodeLinks[8][1], game.actorY[0] >> 8);
    }

    /** A stage picked from the list that the #123# code opens, played with orders drawn from seed 42. */
    private GameEngine playStage(int command) throws Exception {
        phone = Phone.start();
        for (char key : "#123#".toCharArray()) {
            phone.press(key);
        }
        phone.toMainMenu();
        phone.choose(101);
        phone.choose(100);
        phone.waitFor(g -> g.menuId == 12, 3000);
        phone.choose(command);
        phone.waitFor(g -> g.gameMode == 2, 10000);
        // Set after the stage is chosen and while it loads, so the orders drawn from here on
        // follow seed 42.
        phone.game.random = new Random(42);
        phone.play();
        return phone.game;
    }

    @Test
    public void eachActorWalksAtItsOwnSpeed() throws Exception {
        // stage 8 has the actors of slots 2 and 3; actor 2 walks at a third of the speed
        GameEngine game = playStage(139);
        synchronized (game) {
            for (int s : new int[] {0, 2, 3}) {
                // from node 4 along the bottom row to node 8, 164 px to the left
                game.actorX[s] = game.nodeLinks[4][0] << 8;
                game.actorY[s] = game.nodeLinks[4][1] << 8;
                game.actorNodes[s] = 4;
                game.actorNextNodes[s] = 8;
                game.actorGoalNodes[s] = 8;
                game.actorStocking[s] = false;
                // No move delay, so all three set off on the same frame.
                game.moveDelays[s] = 0;
            }
        }
        int start = game.actorX[0];
        // Waits for 12 px of travel by the cook, in fixed point.
        phone.waitFor(g -> g.actorX[0] < start - (12 << 8), 5000);
        synchronized (game) {
            // the cook and actor 3 move by the same full step each frame
            assertEquals(game.actorX[0], game.actorX[3]);
            // They walk left, so the larger x means actor 2 has covered less ground.
            assertTrue(game.actorX[2] > game.actorX[3]);
        }
    }

    @Test
    public void takingAnOrderFromAFullRowMovesTheOthersUp() throws Exception {
        // stage 2's first two customers wait for dishes of different patience
        GameEngine game = playStage(133);
        while (game.customerCount < 6) {
            int count = game.customerCount;
            synchronized (game) {
                // A large spawnTimer brings the next customer at once; this repeats until six
                // customers fill the row.
                game.spawnTimer = 30000;
            }
            phone.waitFor(g -> g.customerCount > count, 3000);
        }
        // Copied before the order is taken, for comparison after the shift.
        int[] orders = game.customerOrders.clone();
        int[] patience = game.customerMaxPatience.clone();
        phone.keys("775");
        phone.waitFor(g -> g.customerCount == 5, 10000);
        // The taken order sits in the left hand with bit 24 set, so dish 15 would read 0x0100000F.
        assertEquals(orders[0] | 0x01000000, game.handItems[0]);
        // Each remaining customer moves one place up with its patience, and slot 5 is freed.
        assertEquals(-1, game.customerOrders[5]);
        for (int k = 0; k < 5; k++) {
            assertEquals(orders[k + 1], game.customerOrders[k]);
            assertEquals(patience[k + 1], game.customerMaxPatience[k]);
        }
    }

    @Test
    public void servingAFullOrderScoresEachItemAndTheDish() throws Exception {
        // stage 2 draws from the third book; its first order is dish 15, salad
        GameEngine game = playStage(133);
        // Fixed by seed 42.
        assertEquals(15, game.customerOrders[0]);
        phone.keys("775");
        phone.waitFor(g -> (g.handItems[0] & 0xff) == 15 && g.menuMode == 0, 10000);
        phone.keys("1145");
        // 1145 carries the order to the counters and puts it down on counter 0, emptying the hand.
        phone.waitFor(g -> g.counterOrders[0] == 15 && g.handItems[0] == -1, 10000);
        phone.keys("338885");
        // The item is taken from station 3's list; the hand's low 16 bits then read 0x1000.
        phone.waitFor(g -> (g.handItems[0] & 0xffff) == 0x1000 && g.menuMode == 0, 10000);
        phone.keys("1145");
        phone.waitFor(g -> g.closedOrders == 1, 10000);
        assertEquals(1, game.servedOrders);
        // 10 for the salad, then 20 to 40 for the one-item dish by the patience left
        assertTrue(game.score + "", game.score >= 30 && game.score <= 50);
    }

    @Test
    public void closingEveryOrderShowsTheResultsAndPassesToTheNextStage() throws Exception {
        // The password makes the 0 key close every order at once.
        GameEngine game = quickStart("password: open");
        phone.press('0');
        phone.waitFor(g -> g.gameMode == 3, 5000);
        // menuMode 22 is the results panel of a passed stage, and LEFT_SOFT moves on from it.
        phone.waitFor(g -> g.menuMode == 22, 20000);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(g -> g.stageIndex == 2, 5000);
        phone.play();
        // Stage 2 asks for ten orders.
        assertEquals(10, game.levelOrderCount);
    }

    @Test
    public void fewerThanHalfTheOrdersServedFailsTheStage() throws Exception {
        GameEngine game = quickStart();
        // The three fields are set together in one host call, so the game never sees them half
        // set; 2 of 5 served is fewer than half.
        phone.host(() -> {
            game.closedOrders = 5;
            game.servedOrders = 2;
            game.roundEnding = true;
        });
        // menuMode 23 is the failure panel, and stageIndex stays 1.
        phone.waitFor(g -> g.menuMode == 23, 20000);
        assertEquals(1, game.stageIndex);
    }

    @Test
    public void waitingCustomerLosesPatienceAndCostsPoints() throws Exception {
        GameEngine game = quickStart();
        int patience = game.customerPatience[0];
        // Patience falls on its own first; set to 1, it runs out on the next tick.
        phone.waitFor(g -> g.customerPatience[0] < patience, 3000);
        phone.host(() -> {
            game.score = 100;
            game.customerPatience[0] = 1;
        });
        phone.waitFor(g -> g.closedOrders == 1, 3000);
        // Giving up costs 20, so 100 becomes 80, and effect slot 0 shows -20.
        assertEquals(80, game.score);
        assertEquals(0, game.customerCount);
        assertTrue(game.effectActive[0]);
        assertEquals(-20, game.effectValue[0]);
    }

    @Test
    public void inGameMenuResumesThePlayAndQuitsToTheMainMenu() throws Exception {
        GameEngine game = quickStart();
        phone.press(Phone.RIGHT_SOFT);
        // RIGHT_SOFT in play opens menu 10 over the level, at displayState 0x1800.
        phone.waitFor(g -> g.displayState == 0x1800 && g.menuId == 10, 3000);
        // 127 resumes play; 128 then opens the quit prompt, menu 6, and 122 confirms, returning to
        // the main menu at 0x1001.
        phone.choose(127);
        phone.waitFor(g -> g.displayState == 0x2000 && g.gameMode == 1, 3000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(g -> g.menuId == 10, 3000);
        phone.choose(128);
        phone.waitFor(g -> g.menuId == 6, 3000);
        phone.choose(122);
        phone.waitFor(g -> g.displayState == 0x1001 && g.menuId == 0, 5000);
        // No message from the level is left active.
        assertEquals(-1, game.activeMessage);
    }
}
