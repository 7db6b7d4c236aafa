import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs AppMain in-process under MicroEmulator's headless host, with the project's JAD plus the
 * given extra properties, and drives it as a player does: keys go to the canvas on the host's
 * event thread.
 */
final class Phone {
    /**
     * Negative codes for the arrows, fire and soft keys; digits and '#' are passed as their char
     * values.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds(GameEngine game);
    }

    interface HostCall {
        void run() throws Exception;
    }

    static {
        // record stores an earlier run left behind (MicroEmulator keeps them under user.home)
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    }

    final MIDlet midlet;
    final GameEngine game;

    private Phone(MIDlet midlet, GameEngine game) {
        this.midlet = midlet;
        this.game = game;
    }

    /**
     * Starts the MIDlet; its record store is a file under user.home, kept by later starts. Each property line is "Name: value", "-Name" drops that property. */
    static Phone start(String... properties) throws Exception {
        // For example, start("-GameLinkEnabled") leaves out the line starting "GameLinkEnabled:",
        // and start("password: open") appends that line after the project's lines.
        StringBuilder jad = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("src/main/jad/program.jad"))) {
            boolean dropped = false;
            for (String p : properties) {
                // Matches the name plus its colon, so "-Game" does not drop a "GameLinkEnabled:"
                // line.
                dropped |= p.startsWith("-") && line.startsWith(p.substring(1) + ":");
            }
            if (!dropped) {
                jad.append(line).append('\n');
            }
        }
        for (String p : properties) {
            if (!p.startsWith("-")) {
                jad.append(p).append('\n');
            }
        }
        File file = File.createTempFile("program", ".jad");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(jad.toString());
        }
        // Remembered so that the wait below cannot return the previous test's MIDlet.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // With "--rms file", record stores live on disk, which lets destroy and a new start share
        // the settings.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", file.getPath(), "AppMain"});
        // Up to 200 × 50 ms, about 10 s, for the new MIDlet to show its GameEngine.
        for (int i = 0; i < 200; i++) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before && Display.getDisplay(midlet).getCurrent() instanceof GameEngine) {
                return new Phone(midlet, (GameEngine) Display.getDisplay(midlet).getCurrent());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Presses and releases a key, held as long as a player holds it, then lets the game run. */
    void press(final int key) throws Exception {
        Display display = Display.getDisplay(midlet);
        // callSerially keeps presses on the host's event thread, in order with the game's other
        // events.
        display.callSerially(new Runnable() {
            public void run() {
                game.keyPressed(key);
            }
        });
        // Held 80 ms, then 120 ms after release: each press takes about 200 ms.
        Thread.sleep(80);
        display.callSerially(new Runnable() {
            public void run() {
                game.keyReleased(key);
            }
        });
        Thread.sleep(120);
    }

    /** Makes a host call (pauseApp, startApp) on the host's event thread, as the platform does. */
    void host(final HostCall call) throws Exception {
        // One-element arrays carry the outcome out of the runnable. done is polled for at most 100
        // × 20 ms, 2 s; a call still running after that is not waited for, and its failure is not
        // seen.
        final Exception[] failure = new Exception[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    call.run();
                } catch (Exception e) {
                    failure[0] = e;
                }
                done[0] = true;
            }
        });
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(20);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        // A further 200 ms lets the game react before the caller checks its state.
        Thread.sleep(200);
    }

    /** Presses a key in a menu once the menu's input lock (500 ms after it opened) is over. */
    void menuKey(int key) throws Exception {
        waitFor(new Condition() {
            public boolean holds(GameEngine game) {
                return game.menuTimer >= 500;
            }
        }, 3000);
        press(key);
    }

    void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms; the time-out message lists the state fields, to show where the game
        // stopped.
        while (!condition.holds(game)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: displayState 0x" + Integer.toHexString(game.displayState)
                        + ", menu " + game.menuId + ", gameMode " + game.gameMode + ", menuMode " + game.menuMode
                        + ", customers " + game.customerCount + ", message '" + game.messageText + "'");
            }
            Thread.sleep(20);
        }
    }

    /** From the splash (skipped with keys) to the main menu of a first run: English, sound off. */
    void toMainMenu() throws Exception {
        // Presses '5' until bit 0x1000 of displayState is set. Then FIRE takes menu 13's first
        // item, and DOWN with FIRE takes menu 9's second.
        while ((game.displayState & 0x1000) == 0) {
            press('5');
        }
        waitFor(new Condition() {
            public boolean holds(GameEngine game) {
                return game.menuId == 13 && (game.displayState & 0x1000) != 0;
            }
        }, 10000);
        menuKey(FIRE);
        menuKey(DOWN);
        menuKey(FIRE);
        waitFor(new Condition() {
            public boolean holds(GameEngine game) {
                return game.menuId == 0;
            }
        }, 3000);
    }

    /** A first run from the start into play through the play menu's item with that command. */
    static Phone play(int command, String... properties) throws Exception {
        Phone phone = start(properties);
        phone.toMainMenu();
        phone.choose(101);
        phone.choose(command);
        phone.play();
        return phone;
    }

    /** From a chosen start through loading and the cut-scene into play. */
    void play() throws Exception {
        waitFor(g -> g.displayState == 0x2000 && (g.gameMode == 3 || g.gameMode == 1), 15000);
        // Each left-soft press gets 200 ms more, until gameMode reaches 1.
        while (game.gameMode != 1) {
            press(LEFT_SOFT);
            Thread.sleep(200);
        }
        waitFor(g -> g.gameMode == 1 && g.customerCount > 0, 10000);
    }

    /** Presses each key in turn, slower than the game's 200 ms double-confirm guard. */
    void keys(String digits) throws Exception {
        for (char key : digits.toCharArray()) {
            press(key);
            // 150 ms on top of press's own 200 ms keeps keys about 350 ms apart.
            Thread.sleep(150);
        }
    }

    /** Moves the menu cursor (down, then up) to the item with that command and selects it. */
    void choose(int command) throws Exception {
        // Searches down, then up. Each pass stops at the command or where the cursor no longer
        // moves. If the command is never found, FIRE still selects the item the cursor rests on.
        for (int key : new int[] {DOWN, UP}) {
            int last = -1;
            // A cursor is never -1, so each pass moves at least once unless the command is already
            // under it.
            while (command(game.menuId, game.menuCursors[game.menuId]) != command && game.menuCursors[game.menuId] != last) {
                last = game.menuCursors[game.menuId];
                menuKey(key);
            }
        }
        menuKey(FIRE);
    }

    int command(int menu, int item) {
        // The command is the second of an item's four ints: item 3 reads index 13.
        return game.menuTable[menu][item * 4 + 1];
    }

    /**
     * Int n of the settings record, as saveSettings writes it. The game writes the record while it
     * holds its own lock, so it is read under that lock, never half written.
     */
    int setting(int n) throws Exception {
        synchronized (game) {
            // false: a missing store throws instead of being created empty.
            RecordStore store = RecordStore.openRecordStore("config", false);
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Four bytes per int: setting 9 starts at byte 36.
                in.skipBytes(4 * n);
                return in.readInt();
            } finally {
                store.closeRecordStore();
            }
        }
    }

    private static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Ends the MIDlet as the host does, keeping its record store. */
    void destroy() {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            // already gone
        }
    }

    /** Ends the MIDlet and drops its record store, so that the next start is a first run. */
    void stop() throws Exception {
        destroy();
        try {
            // Throws when no record store exists.
            RecordStore.deleteRecordStore("config");
        } catch (Exception e) {
            // none was written
        }
    }
}
