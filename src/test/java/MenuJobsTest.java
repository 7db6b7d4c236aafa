/*
 * Checks the menu-side jobs on a running game: skipping the splash, the stage-select code, cursor
 * memory, the sound and option toggles, language choice, the help and credits screens, the
 * best-score reset, the game link, exit, interrupts and the cheat key. Each test starts its own
 * Phone, which runs the MIDlet under the headless host and sends keys on the host's event thread,
 * and then reads GameEngine fields directly. Saved settings are read through Phone.setting, which
 * returns int n of the config record. The @After method stops the phone and drops that record, so
 * every test begins as a first run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu-side jobs, driven by keys on the running MIDlet. */
public class MenuJobsTest {
    /**
     * Set by each test; it stays null if Phone.start throws, and the null check in stop allows for
     * that.
     */
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            // Stopping also deletes the config store, so settings saved by one test do not reach
            // the next.
            phone.stop();
        }
    }

    @Test
    public void anyKeySkipsTheSplashLogos() throws Exception {
        phone = Phone.start();
        long started = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            phone.press('5');
        }
        // Menu 13 with display bit 0x1000 set is the first menu after the splash. The 4000 ms
        // bound checks that three presses of 5 got there well inside the 10000 ms other tests
        // allow.
        phone.waitFor(g -> g.menuId == 13 && (g.displayState & 0x1000) != 0, 2000);
        assertTrue(System.currentTimeMillis() - started < 4000);
        // Plain keys skip the splash without unlocking anything; only the #123# code does that.
        assertFalse(phone.game.stageSelectUnlocked);
    }

    @Test
    public void secretCodeOnTheSplashUnlocksStageSelect() throws Exception {
        phone = Phone.start();
        // Pressed while the splash is still up; the flag is already set when the last key returns.
        for (char key : "#123#".toCharArray()) {
            phone.press(key);
        }
        assertTrue(phone.game.stageSelectUnlocked);
        phone.toMainMenu();
        // With the unlock, command 100 in the play menu (opened by 101) leads to menu 12, the
        // stage list.
        phone.choose(101);
        phone.choose(100);
        phone.waitFor(g -> g.menuId == 12, 3000);
    }

    @Test
    public void cursorMovesAndBackReturnsToTheParentOnItsItem() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        // menuKey first waits out the menu's 500 ms input lock, which a plain press could run
        // into.
        phone.menuKey(Phone.DOWN);
        assertEquals(1, phone.game.menuCursors[0]);
        phone.menuKey(Phone.FIRE);
        phone.waitFor(g -> g.menuId == 3, 3000);
        // Back from menu 3 returns to menu 0.
        phone.menuKey(Phone.RIGHT_SOFT);
        phone.waitFor(g -> g.menuId == 0, 3000);
        // menuCursors keeps one cursor per menu, so the parent is still on item 1.
        assertEquals(1, phone.game.menuCursors[0]);
    }

    @Test
    public void soundPromptAndOptionsSetSoundAndSaveIt() throws Exception {
        phone = Phone.start();
        phone.waitFor(g -> g.menuId == 13 && (g.displayState & 0x1000) != 0, 10000);
        // FIRE on menu 13 takes the first language, and FIRE on menu 9, the sound prompt, takes
        // its first item, which turns sound on; toMainMenu presses DOWN there for sound off.
        phone.menuKey(Phone.FIRE);
        phone.waitFor(g -> g.menuId == 9, 3000);
        phone.menuKey(Phone.FIRE);
        phone.waitFor(g -> g.menuId == 0, 3000);
        assertTrue(phone.game.soundEnabled);
        // Setting 9 holds the sound flag: 1 on, 0 off.
        assertEquals(1, phone.setting(9));
        // 103 opens the options menu, menu 3, and 113 there turns sound off.
        phone.choose(103);
        phone.choose(113);
        assertFalse(phone.game.soundEnabled);
        assertEquals(0, phone.setting(9));
        // the "on" item is hidden and the "off" item shown in its place
        assertEquals(0, phone.game.menuTable[3][10]);
        // Each item takes four ints in its menu's row, with its command at item*4+1 and this shown
        // value at item*4+2, so offsets 10 and 14 belong to items 2 and 3.
        assertEquals(2, phone.game.menuTable[3][14]);
        // The cursor of menu 3 now rests on an item whose command is 114, not the 113 just chosen.
        assertEquals(114, phone.command(3, phone.game.menuCursors[3]));
    }

    @Test
    public void optionToggleFlipsTheStationNumbersAndSavesThem() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        assertTrue(phone.game.optionEnabled);
        phone.choose(103);
        phone.choose(111);
        assertFalse(phone.game.optionEnabled);
        // Setting 13 holds the option flag.
        assertEquals(0, phone.setting(13));
        // Offsets 2 and 6 are the shown values of items 0 and 1 of menu 3: the toggle hides one
        // and shows the other.
        assertEquals(0, phone.game.menuTable[3][2]);
        assertEquals(2, phone.game.menuTable[3][6]);
        phone.choose(112);
        assertTrue(phone.game.optionEnabled);
        assertEquals(1, phone.setting(13));
    }

    @Test
    public void chosenLanguageIsLoadedAndKeptForTheNextStart() throws Exception {
        phone = Phone.start();
        phone.waitFor(g -> g.menuId == 13 && (g.displayState & 0x1000) != 0, 10000);
        // 144 on the language menu sets languageIndex 1, saves it as setting 11 and goes on to the
        // sound prompt.
        phone.choose(144);
        phone.waitFor(g -> g.menuId == 9, 3000);
        assertEquals(1, phone.game.languageIndex);
        assertEquals(1, phone.setting(11));
        // itemNames is reloaded with the strings of language 1.
        assertEquals("NEW GAME", phone.game.itemNames[7]);
        // destroy keeps the record store, unlike stop, so the next start reads the saved language
        // back.
        phone.destroy();
        phone = Phone.start();
        phone.waitFor(g -> (g.displayState & 0x1000) != 0, 10000);
        // With a language saved, this start reaches the sound prompt, menu 9.
        phone.waitFor(g -> g.menuId == 9, 3000);
        assertEquals(1, phone.game.languageIndex);
    }

    @Test
    public void howToPlayScrollsWithTheKeysAndBackReturns() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        // 80 opens menu 2; its item 104 shows the help text as screenMode 1 with docMode off,
        // scrolled only by keys.
        phone.choose(80);
        phone.waitFor(g -> g.menuId == 2, 3000);
        phone.choose(104);
        phone.waitFor(g -> g.screenMode == 1, 3000);
        assertFalse(phone.game.docMode);
        int top = phone.game.docBufferY;
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.DOWN);
        }
        // docBufferY is the scroll offset of the text, so five DOWN presses must change it.
        assertNotEquals(top, phone.game.docBufferY);
        phone.menuKey(Phone.RIGHT_SOFT);
        phone.waitFor(g -> g.screenMode == 0 && g.menuId == 2, 3000);
    }

    @Test
    public void creditsScrollByThemselvesAndReturnAtTheirEnd() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        phone.choose(80);
        phone.waitFor(g -> g.menuId == 2, 3000);
        phone.choose(105);
        // 105 opens the same screen with docMode on, where docTopLine advances with no key
        // pressed.
        phone.waitFor(g -> g.screenMode == 1 && g.docMode, 3000);
        int start = phone.game.docTopLine;
        phone.waitFor(g -> g.docTopLine != start, 5000);
        // The 60 s bound leaves time to scroll through the whole text, after which the game
        // returns to menu 2 on its own.
        phone.waitFor(g -> g.screenMode == 0 && g.menuId == 2, 60000);
    }

    @Test
    public void bestScoreIsShownAndItsResetIsSaved() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        // Set directly: 102 then shows it on the score screen, screenMode 8.
        phone.game.bestTotalScore = 1234;
        phone.choose(102);
        phone.waitFor(g -> g.screenMode == 8, 3000);
        phone.menuKey(Phone.RIGHT_SOFT);
        phone.waitFor(g -> g.screenMode == 0 && g.menuId == 0, 3000);
        phone.choose(103);
        // 117 opens menu 4; 119 there resets the best score to zero and saves it as setting 39.
        phone.choose(117);
        phone.waitFor(g -> g.menuId == 4, 3000);
        phone.choose(119);
        assertEquals(0, phone.game.bestTotalScore);
        assertEquals(0, phone.setting(39));
    }

    @Test
    public void gameLinkHandsTheUrlToTheHostOnlyWhenEnabled() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        // Seven main-menu items while the JAD has GameLinkEnabled; the second start drops that
        // property and gets six.
        assertEquals(7, phone.game.itemCount);
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Command 148 hands a URL to the host, which ends up on standard output here; System.out
        // is swapped and then restored in finally, so a failure still gives the console back.
        System.setOut(new PrintStream(log, true));
        try {
            phone.choose(148);
            // Gives the host time to print before the stream is restored.
            Thread.sleep(500);
        } finally {
            System.setOut(console);
        }
        assertTrue(log.toString(), log.toString().contains("http://localhost/games/"));
        // stop drops the store, so the second start is again a first run.
        phone.stop();
        phone = Phone.start("-GameLinkEnabled");
        phone.toMainMenu();
        assertEquals(6, phone.game.itemCount);
    }

    @Test
    public void exitSavesTheSettingsAndDestroysTheMidlet() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        // RIGHT_SOFT on the main menu opens menu 5, the exit prompt, and 121 confirms it.
        phone.menuKey(Phone.RIGHT_SOFT);
        phone.waitFor(g -> g.menuId == 5, 3000);
        phone.choose(121);
        // A null MIDlet context is taken to mean the MIDlet has been destroyed.
        phone.waitFor(g -> MIDletBridge.getMIDletContext(phone.midlet) == null, 5000);
        // Setting 11, the language, holds 0 for the first language that toMainMenu picks.
        assertEquals(0, phone.setting(11));
    }

    @Test
    public void interruptStopsTheMusicAndTheNextKeyBringsTheMenuBack() throws Exception {
        phone = Phone.start();
        phone.waitFor(g -> g.menuId == 13 && (g.displayState & 0x1000) != 0, 10000);
        phone.menuKey(Phone.FIRE);
        phone.waitFor(g -> g.menuId == 9, 3000);
        phone.menuKey(Phone.FIRE);
        phone.waitFor(g -> g.menuId == 0 && g.soundEnabled, 3000);
        // Called on the host thread as the platform calls it: the game marks itself suspended and
        // clears any pending menu music.
        phone.host(() -> MIDletBridge.getMIDletAccess(phone.midlet).pauseApp());
        assertTrue(phone.game.suspended);
        assertFalse(phone.game.menuMusicPending);
        // startApp and then showNotify resume the game, which then waits with resumePending set.
        phone.host(() -> MIDletBridge.getMIDletAccess(phone.midlet).startApp());
        phone.host(() -> phone.game.showNotify());
        phone.waitFor(g -> !g.suspended, 3000);
        assertTrue(phone.game.resumePending);
        // This first DOWN only clears resumePending and leaves the cursor at 0; the next DOWN
        // moves it.
        phone.press(Phone.DOWN);
        assertFalse(phone.game.resumePending);
        assertEquals(0, phone.game.menuCursors[0]);
        phone.menuKey(Phone.DOWN);
        assertEquals(1, phone.game.menuCursors[0]);
    }

    @Test
    public void zeroKeyGivesTheCheatValuesOnlyWithAPassword() throws Exception {
        // Adds this property line to the JAD. With it, 0 ends the round at once with 20 closed and
        // 20 served orders and a score of 1000.
        phone = Phone.start("password: open");
        phone.toMainMenu();
        phone.press('0');
        assertTrue(phone.game.roundEnding);
        assertEquals(20, phone.game.closedOrders);
        assertEquals(20, phone.game.servedOrders);
        assertEquals(1000, phone.game.score);
        phone.stop();
        phone = Phone.start();
        phone.toMainMenu();
        // Without the password, 0 in the menu changes neither field.
        phone.menuKey('0');
        assertFalse(phone.game.roundEnding);
        assertEquals(0, phone.game.closedOrders);
    }

    /**
     * The timeout turns a hang into a failure rather than a stuck build.
     */
    @Test(timeout = 60000)
    public void wrappedTextNarrowerThanOneCharacterEndsWithoutALine() throws Exception {
        phone = Phone.start();
        phone.toMainMenu();
        TextRenderer font = phone.game.menuFont;
        String text = "NEW GAME";
        // One pixel narrower than the first character, so not even one character fits on a line.
        int narrow = font.getTextWidth(text, 0, 1) - 1;
        // a vertically centred block is measured first, then drawn: neither may hang or throw
        font.drawWrapped(text, 0, text.length(), narrow, 0, 0, 5, 0);
    }
}
