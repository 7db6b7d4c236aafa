import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 * Handles rendering, input, resource loading and game logic.
 */
public final class GameEngine extends Canvas implements Runnable {

    // --- Resources ---
    int[] bankTable;
    Image[] images = new Image[44];
    byte[][] resourceData = new byte[2][];
    byte[][] chunkData = new byte[16][];
    byte[] dataBuffer;
    Image[] altImages = new Image[44];

    // --- State flags ---
    boolean exitRequested;
    int screenWidth;
    int screenHeight;
    boolean started;
    boolean active;
    boolean soundEnabled;
    boolean needsRedraw;
    byte[] keyBuffer = new byte[8];
    int[] enemyFlags = new int[6];
    int[] enemyHp = new int[6];
    int[] enemyMaxHp = new int[6];
    int[] ballIds = new int[6];
    int[] ballStates = new int[6];
    int[] laneIds = new int[3];
    int[] counts = new int[2];
    int[] cursorDirs = new int[2];
    int[] itemFlags;
    String[] labels;
    // --- Item / inventory state ---
    int[] selectedIds = new int[2];
    byte[] itemTypes;
    boolean[] slotActive = new boolean[4];
    int[] posX = new int[4];
    int[] posY = new int[4];
    int[] animSpeeds = new int[4];
    int[] defaultSlots = new int[4];
    boolean[] animActive = new boolean[4];
    String[] messages;
    int[] cooldowns = new int[3];
    int[] cooldownMax = new int[3];
    int[] commandQueue = new int[8];
    int[][] animFrames = new int[4][4];
    /**
     * These are indices into itemFlags, consumed in order by loadNextCell up to cellLimit.
     */
    int[] enemyQueue = new int[16];
    byte inputCode;
    short elapsedTime2; // idle counter, reset on input
    boolean gameOver;
    int combo;
    short levelIndex;
    byte slotCount;
    int bankIndex;
    int spawnDelay;
    int maxEnemies;
    int handSize;
    int enemyCount;
    TextRenderer textPainter;

    int menuMode;
    int scrollOffset;
    int cursorIndex;
    int cursorMax;
    byte popupState;
    boolean busy;
    boolean cellDirty;
    int activeMessage;
    int selectedCell;
    byte scriptOp;
    boolean autoAim;
    boolean detailShown;
    int boardLayout;
    int commandCount;
    int bonusTimer;
    int bonusCount;
    int activeSlot;
    boolean atEnd;
    int anim;
    String inputText;

    // --- Position cursor state ---
    int leftSlot;    // -1 = not marked
    int rightSlot;
    int swapSlot;
    int featureFlags;

    // --- General counters ---
    int stageIndex;
    int cellLimit;
    int channelLimit;
    int cellIndex;
    int confirmDelay;

    // --- Back buffer ---
    Image backBuffer;
    Graphics backGraphics;
    int scrollX;
    int scrollY;
    int mapSizeX;
    int mapSizeY;

    // --- Lookup tables ---
    // Code for each of the nine menu entries, compared against the slot codes
    final byte[] actionCodes = {
        0, 9, 7, 1, 10, 5, 8, 3, 4
    };
    // Key codes for number row 1-9 (Java ME keypad)
    final int[] digitChars = {
        49, 50, 51, 52, 53, 54, 55, 56, 57
    };
    int[] startPositions = { 1460, 1424, 1442 };

    // Shared graphics context for static drawing (set before calling low-level draw)
    static Graphics currentGraphics;

    /**
     * Release all resources loaded for the current scene.
     */
    private void applyScene() {
        // Only a scene that runStep finished loading is released.
        if (!gameOver) {
            return;
        }
        // Every table entry of a known kind is released, using the same top-byte decoding as
        // runStep.
        for (int idx = 0; idx < 75; idx++) {
            int kind = colorTable[idx] & 0xFF000000;
            int arg = colorTable[idx] & 0xFFFFFF;
            if (kind == 16777216 || kind == 33554432) {
                releaseSprite(arg);
            } else if (kind == 134217728) {
                releaseMap(arg);
            } else if (kind == 268435456 || kind == 536870912) {
                releaseSubtree(arg);
            }
        }
        // Release start-position subtrees
        releaseSubtree(startPositions[0]);
        releaseSubtree(startPositions[1]);
        releaseSubtree(startPositions[2]);
        // Release the animation frame subtrees
        for (int row = 1; row < 4; row++) {
            for (int col = 0; col <= 3; col++) {
                if (animFrames[row][col] != -1) {
                    releaseSubtree(animFrames[row][col]);
                }
            }
        }
        gameOver = false;
    }

    /**
     * Load one scene resource and advance the level index; once all
     * resources are loaded, load the animation frames and switch state.
     */
    private void runStep() throws Exception {
        // -1 means no load is in progress.
        if (levelIndex == -1) {
            return;
        }
        if (levelIndex < 75) {
            // The top byte of a table entry picks the resource kind and the low 24 bits carry its
            // argument, so 0x08000123 loads map 0x123. These kinds must stay in step with the
            // release branches in applyScene.
            int kind = colorTable[levelIndex] & 0xFF000000;
            int arg = colorTable[levelIndex] & 0xFFFFFF;
            if (kind == 16777216) {
                loadSpriteTiles(arg, false);
            } else if (kind == 33554432) {
                loadSpriteTiles(arg, true);
            } else if (kind == 134217728) {
                bankIndex = arg;
                loadMap(arg);
                // First entry of the map data packs two 16-bit values
                mapSizeX = (short)((bankTable[arg + 0] & 0xFFFF0000) >> 16);
                mapSizeY = (short)((bankTable[arg + 0] & 0x0000FFFF) >> 0);
                scrollX = 0;
                scrollY = 0;
            } else if (kind == 268435456) {
                loadSubtree(arg, false);
            } else if (kind == 536870912) {
                loadSubtree(arg, true);
            }
            // Only one entry is handled per call, so loading spreads over successive calls and
            // drawProgress can show levelIndex out of 75.
            levelIndex++;
            return;
        }
        // All scene resources loaded; load the animation frames
        for (int row = 1; row < 4; row++) {
            if (animFrames[row][0] != -1) {
                loadSubtree(animFrames[row][0], true);
            }
            for (int col = 1; col <= 3; col++) {
                if (animFrames[row][col] != -1) {
                    loadSubtree(animFrames[row][col], false);
                }
            }
        }
        // This marks the scene as loaded. applyScene does nothing until this is set, and it clears
        // the flag again.
        gameOver = true;
        setScrollPosition(scrollX, scrollY);
        setState(3);
    }

    /**
     * Render the loading progress bar.
     */
    private void drawProgress() {
        setClipRect(0, 0, screenWidth, screenHeight);
        // Draw the back buffer
        currentGraphics.drawImage(backBuffer, 0, 0, 0);
        int barHeight = 32;
        fillClipRect(0, screenHeight - barHeight, screenWidth, barHeight, 11848597);
        textPainter.setColor(0,0,0);
        textPainter.drawText(
            messages[27],
            0, messages[27].length(),
            screenWidth / 2,
            screenHeight - textPainter.getHeight() - 10,
            1
        );
        // Filled portion of the bar
        fillClipRect(0, screenHeight - 4, levelIndex * screenWidth / 75, screenHeight, 16160891);
    }

    /**
     * Initialize the animation frame table and pre-render the background.
     */
    private void initMenuTable() throws Exception {
        levelIndex = 0;
        setSoftKeys(0, 0);
        active = false;
        // Load start-position subtrees
        loadSubtree(startPositions[0], true);
        loadSubtree(startPositions[1], false);
        loadSubtree(startPositions[2], false);
        animFrames[0][0] = 1221;
        animFrames[0][1] = 1129;
        animFrames[0][2] = 1175;
        animFrames[0][3] = 1094;
        // Feature bit 0x40000 selects the alternate frame set for row 1.
        if ((featureFlags & 0x00040000) == 262144) {
            animFrames[1][0] = 1321;
            animFrames[1][1] = 1285;
            animFrames[1][2] = 1303;
            animFrames[1][3] = 1339;
        } else {
            animFrames[1][0] = 980;
            animFrames[1][1] = 932;
            animFrames[1][2] = 956;
            animFrames[1][3] = 897;
        }
        animFrames[3][0] = 1070;
        animFrames[3][1] = 1022;
        animFrames[3][2] = 1046;
        // -1 marks an absent frame, and runStep and applyScene skip it.
        animFrames[3][3] = -1;
        animFrames[2][0] = 1400;
        animFrames[2][1] = 1352;
        animFrames[2][2] = 1376;
        animFrames[2][3] = -1;
        // Render sprite 266 into the back buffer
        loadSpriteTiles(266, false);
        // Pointing the shared context at the back buffer makes drawSpriteAt render there. It is
        // reset to null afterwards, so later static drawing must set it again.
        currentGraphics = backGraphics;
        setClipRect(0, 0, screenWidth, screenHeight);
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawSpriteAt(266, 0, 0);
        currentGraphics = null;
        // Only the copy in the back buffer is needed, so the sprite is released straight away.
        releaseSprite(266);
        // Arms runStep to start from the first table entry.
        levelIndex = 0;
    }

    /**
     * Handle a key press event.
     * @param key raw key code
     * @param action action code (0 = none)
     */
    private void handleKey(int key, int action) throws Exception {
        // Reset idle counter on any keypress
        elapsedTime2 = 0;

        if (key == 589830) {
            forceRepaint();
            resumeGame();
            return;
        }
        if (busy) {
            return; // ignore input while busy
        }
        // While inputText is non-empty, any key becomes a confirm unless cellDirty is set.
        if (inputText.length() > 0 && !cellDirty) {
            inputCode = 5;
            return;
        }
        if (cellDirty && activeMessage != -1) {
            selectedCell = -1;
        }
        if (menuMode != 0) {
			// In a menu, keys and Canvas game actions map to input codes. LEFT or '4' gives 3,
			// RIGHT or '6' gives 4, UP or '2' gives 1, and DOWN or '8' gives 2. '1', '3', '7' and
			// '9' give 6, 7, 8 and 9, and '0', '*' and '#' give 12, 13 and 14. Any other key is
			// ignored.
			if (action != 2 && key != 52)
			{
				if (action != 5 && key != 54)
				{
					if (action == 8 || key == 53 || key == 589825)
					{
						// A second confirm within the confirmDelay window yields 0, so it is
						// swallowed. Every confirm restarts the window at 200.
						if (confirmDelay > 0)
							inputCode = 0;
						else
							inputCode = 5;
						confirmDelay = 200;
					}
					else if (key == 51)
					{
						inputCode = 7;
					}
					else if (key == 49)
					{
						inputCode = 6;
					}
					else if (key == 57)
					{
						inputCode = 9;
					}
					else if (key == 55)
					{
						inputCode = 8;
					}
					else if (action == 1 || key == 50)
						inputCode = 1;
					else if (action == 6 || key == 56)
						inputCode = 2;
					else if (key == 48)
						inputCode = 12;
					else if (key == 42)
						inputCode = 13;
					else
					{
						if (key != 35)
							return;
						inputCode = 14;
					}

				} else
				{
					inputCode = 4;
				}
			} else
			{
				inputCode = 3;
			}
			return;
        } else {
            // Handle number key shortcut for the menu grid
            boolean hasRelyDepend2 = false;
            // While slot 0's speed differs from its default, confirming a grid cell is disabled.
            if (animSpeeds[0] != defaultSlots[0]) {
                hasRelyDepend2 = true;
            }
            int idx = 0;
            while (idx < 9) {
                if (key == digitChars[idx]) {
                    // Pressing the digit of the cell that is already selected counts as a confirm
                    // (-5).
                    if (boardLayout == idx && !hasRelyDepend2) {
                        key = -5;
                    }
                    boardLayout = idx;
                    break;
                }
                idx++;
            }
            // A repeated confirm inside the delay window is swallowed, and the window restarts.
            if (key == -5 && !hasRelyDepend2 && confirmDelay > 0) {
                key = 0;
                confirmDelay = 200;
            }
            if (key == -5 && !hasRelyDepend2) {
                confirmDelay = 200;

                if (!cellDirty) {
                    // A cell cannot be opened while another active slot already uses its action
                    // code. Slot 0 is not checked.
                    for (int slot = 1; slot < slotCount; slot++) {
                        if (slotActive[slot] && animSpeeds[slot] == actionCodes[boardLayout]) {
                            showMessage(5000, messages[53], 0);
                            return;
                        }
                    }
                }
                if (soundEnabled) {
                    loopSound(874);
                }
                if (anim > 0) {
                    anim = 1;
                }
                scrollOffset = 0;
                cursorIndex = 0;
                leftSlot = -1;
                rightSlot = -1;
                // Each cell opens its menu mode with its own cursor range. Cells 3 and 4 act at
                // once, and cells 5 and 6 open only when swapSlot or enemyCount allows it.
                switch (boardLayout) {
                    case 0:
                        menuMode = 7;
                        detailShown = false;
                        cursorMax = handSize;
                        cursorIndex = 0;
                        showItemInfo(laneIds, 0);
                        break;
                    case 1:
                        cursorIndex = 3;
                        menuMode = 5;
                        cursorMax = channelLimit;
                        break;
                    case 2:
                        menuMode = 3;
                        cursorMax = 5;
                        break;
                    case 3:
                        setPieceLevel(0);
                        break;
                    case 4:
                        setPieceLevel(1);
                        break;
                    case 5:
                        if (swapSlot != -1) {
                            menuMode = 9;
                            cursorMax = 1;
                        }
                        break;
                    case 6:
                        if (enemyCount > 0) {
                            detailShown = false;
                            menuMode = 1;
                            cursorMax = enemyCount;
                            showItemInfo(enemyFlags, 0);
                        }
                        break;
                    case 7:
                        menuMode = 8;
                        cursorMax = 1;
                        break;
                    case 8:
                        menuMode = 2;
                        cursorMax = 5;
                        break;
                    default:
                        break;
                }
                // When cellDirty is set, the menu stays open only if scriptOp is 16 and
                // matchesPending() holds.
                if (cellDirty && (!(scriptOp == 16) || !matchesPending())) {
                    menuMode = 0;
                }
            }

            // Move cursor based on key
            int cell;
            int next = cell = boardLayout;
            // The grid is 3x3, with cells 0 to 8 in rows of three. Left and right stop at the row
            // edges, except that left from 3 jumps to 0. Up from 0 moves to 1, cells 1 and 2 stay
            // put, and down stops on the bottom row. Both raw key codes and game action values are
            // accepted.
            if (key != -3 && key != 2)
            {
                if (key != -4 && key != 5)
                {
                    if (key == -1 || key == 1)
                    {
                        if (cell == 0)
                            next = 1;
                        else
                        if (cell >= 3)
                            next -= 3;
                    } else if (key == -2 || key == 6)
                    {
                        if (cell <= 5)
                            next += 3;
                    }
                } else
                if (cell != 2 && cell != 5 && cell != 8)
                    next++;
            } else
            if (cell == 3)
                next = 0;
            else
            if (cell != 0 && cell != 6)
                next--;
            if (next != cell)
                boardLayout = next;
            if (cellDirty && autoAim)
                autoAim = false;
        }
    }

	/**
	 * Shift the current input code into the 8-byte input history buffer.
	 */
    private void shiftInput() {
        // The oldest code drops out of index 0 and the newest lands at index 7.
        for (int idx = 0; idx < 7; idx++) {
            keyBuffer[idx] = keyBuffer[idx + 1];
        }
        keyBuffer[7] = inputCode;
        inputCode = 0;
        elapsedTime2 = 0;
    }

    /**
     * On confirm with nothing marked and the cursor not on the end entry, the cursor item is
     * marked on the first side whose selectedIds entry is -1, left first.
     */
    private void updateMarks() {
        if (!atEnd && leftSlot == -1 && rightSlot == -1) {
            if (selectedIds[0] == -1) {
                leftSlot = cursorIndex;
                return;
            }
            if (selectedIds[1] == -1) {
                rightSlot = cursorIndex;
            }
        }
    }

    /**
     * Add a command to the command queue.
     * @param code  action code
     * @param left  bits 16 and up
     * @param cell  low byte
     * @param right bits 8..15
     */
    private void queueCommand(int code, int left, int cell, int right) {
        // The queue holds at most eight commands, and any further ones are dropped without notice.
        if (commandCount < 8) {
            // Packs the command as code | left << 16 | right << 8 | cell. For example, code
            // 0x2000000 with left 2, right 1 and cell 4 gives 0x2020104. left is not masked, so it
            // shares the bits above 16 with code.
            commandQueue[commandCount++] = code | left << 16 | right << 8 | cell;
        }
    }

	private void updateCursor()
	{
	    switch(menuMode)
	    {
	        case 1:
	        {
	            // This counts the empty lanes, and marks beyond that count are dropped. For
	            // example, with one empty lane and both sides marked, the right mark is cleared.
	            int empty = 0;
	            for(int k=0;k<handSize;k++)
	            {
	                if(laneIds[k] == -1)
	                    empty++;
	            }
	            if(inputCode == 1)
	            {
	                if(cursorIndex > 0)
	                {
	                    // The list shows four rows starting at scrollOffset, and moving past
	                    // either edge shifts the window by one.
	                    if(cursorIndex == scrollOffset)
	                        scrollOffset--;
	                    cursorIndex--;
	                    showItemInfo(enemyFlags, cursorIndex);
	                    atEnd = false;
	                } else
	                {
	                    // Wrapping up lands on the end entry at cursorMax. For example, cursorMax
	                    // 6 sets scrollOffset to 2.
	                    cursorIndex = cursorMax;
	                    atEnd = true;
	                    if(cursorIndex > 4)
	                        scrollOffset = cursorIndex - 4;
	                }
	            } else
	            if(inputCode == 2)
	            {
	                if(cursorIndex < cursorMax)
	                {
	                    cursorIndex++;
	                    if(cursorIndex == cursorMax)
	                    {
	                        atEnd = true;
	                    } else
	                    {
	                        if(cursorIndex == scrollOffset + 4)
	                            scrollOffset++;
	                        showItemInfo(enemyFlags, cursorIndex);
	                    }
	                } else
	                {
	                    cursorIndex = 0;
	                    scrollOffset = 0;
	                    atEnd = false;
	                    showItemInfo(enemyFlags, cursorIndex);
	                }
	            } else
	            if(inputCode == 5)
	            {
	                updateMarks();
	                int count = 0;
	                if(leftSlot != -1)
	                {
	                    count++;
	                    if(count > empty)
	                        leftSlot = -1;
	                }
	                if(rightSlot != -1)
	                {
	                    count++;
	                    if(count > empty)
	                        rightSlot = -1;
	                }
	                if(leftSlot != -1 || rightSlot != -1)
	                    queueCommand(0x2000000, leftSlot + 1, boardLayout, rightSlot + 1);
	                // A failed condition discards every queued command, not just this one, and
	                // keeps the menu open.
	                if(cellDirty && !checkCondition())
	                {
	                    commandCount = 0;
	                    inputCode = 0;
	                    return;
	                }
	                if(atEnd)
	                    atEnd = false;
	                menuMode = 0;
	                if(soundEnabled)
	                    loopSound(877);
	            } else
	            if(inputCode == 3 && !atEnd)
	            {
	                // Bit 0x1000000 on the left selection blocks left marks in this mode.
	                if(selectedIds[0] != -1 && (selectedIds[0] & 0x1000000) == 0x1000000)
	                    break;
	                if(leftSlot != cursorIndex)
	                {
	                    leftSlot = cursorIndex;
	                    if(rightSlot == leftSlot)
	                    {
	                        rightSlot = -1;
	                    } else
	                    {
	                        int count2 = 0;
	                        if(leftSlot != -1)
	                            count2++;
	                        if(rightSlot != -1)
	                            count2++;
	                        if(count2 > empty)
	                            leftSlot = -1;
	                    }
	                } else
	                {
	                    leftSlot = -1;
	                }
	                if(soundEnabled)
	                    loopSound(880);
	            } else
	            if(inputCode == 4 && !atEnd)
	            {
	                if((selectedIds[1] == -1 || (selectedIds[1] & 0x1000000) != 0x1000000))
	                {
	                    if(rightSlot != cursorIndex)
	                    {
	                        rightSlot = cursorIndex;
	                        if(rightSlot == leftSlot)
	                        {
	                            leftSlot = -1;
	                        } else
	                        {
	                            int count3 = 0;
	                            if(leftSlot != -1)
	                                count3++;
	                            if(rightSlot != -1)
	                                count3++;
	                            if(count3 > empty)
	                                rightSlot = -1;
	                        }
	                    } else
	                    {
	                        rightSlot = -1;
	                    }
	                    if(soundEnabled)
	                        loopSound(880);
	                }
	            }
	            break;
	        }

	        case 2:
	        case 3:
	        case 5:
	            if(inputCode == 5)
	            {
	                updateMarks();
	                if(menuMode == 5)
	                {
	                    if(leftSlot != -1 || rightSlot != -1)
	                        queueCommand(0x2000000, leftSlot + 1, boardLayout, rightSlot + 1);
	                } else
	                {
	                    // Mode 3 entries are offset by 5, so they encode as 6 and up, while mode 2
	                    // entries encode as 1 and up. 0 means unmarked. For example, leftSlot 2 in
	                    // mode 3 becomes 8.
	                    int offset = 0;
	                    if(menuMode == 3)
	                        offset = 5;
	                    int left0 = leftSlot != -1 ? leftSlot + offset + 1 : 0;
	                    int right0 = rightSlot != -1 ? rightSlot + offset + 1 : 0;
	                    if(left0 != 0 || right0 != 0)
	                        queueCommand(0x2000000, left0, boardLayout, right0);
	                }
	                if(cellDirty && !checkCondition())
	                {
	                    commandCount = 0;
	                    inputCode = 0;
	                    return;
	                }
	                atEnd = false;
	                menuMode = 0;
	                if(soundEnabled)
	                    loopSound(877);
	            } else
	            if(inputCode == 3 && !atEnd)
	            {
	                // In mode 5 a slot can be marked only if its ball state is non-zero or, with
	                // no ball, if the left selection has bit 0x400000.
	                if(selectedIds[0] != -1 && (selectedIds[0] & 0x1000000) == 0x1000000 || 
	                   menuMode == 5 && (
	                       ballIds[cursorIndex] != -1 ? ballStates[cursorIndex] == 0 : selectedIds[0] == -1 || (selectedIds[0] & 0x400000) != 0x400000
	                   )
	                   )
	                {
	                } else
	                {
	                    if(leftSlot != cursorIndex)
	                    {
	                        leftSlot = cursorIndex;
	                        if(menuMode == 5 && rightSlot == leftSlot)
	                            rightSlot = -1;
	                    } else
	                    {
	                        leftSlot = -1;
	                    }
	                    if(soundEnabled)
	                        loopSound(880);
	                }
	            } else
	            if(inputCode == 4 && !atEnd)
	            {
	                if(selectedIds[1] != -1 && (selectedIds[1] & 0x1000000) == 0x1000000 || 
	                   menuMode == 5 && (
	                       ballIds[cursorIndex] != -1 ? ballStates[cursorIndex] == 0
	                       : selectedIds[1] == -1 || (selectedIds[1] & 0x400000) != 0x400000)
	                       )
	                {
	                } else
	                {
	                    if(rightSlot != cursorIndex)
	                    {
	                        rightSlot = cursorIndex;
	                        if(menuMode == 5 && rightSlot == leftSlot)
	                            leftSlot = -1;
	                    } else
	                    {
	                        rightSlot = -1;
	                    }
	                    if(soundEnabled)
	                        loopSound(880);
	                }
	            } else
	            if(popupState == -1 || inputCode == 0)
	            {
	                if(inputCode == 1)
	                {
	                    if(menuMode == 5)
	                    {
	                        // Mode 5 entries start at index 3, so moving up from 3 and moving down
	                        // past the end both wrap within 3 to cursorMax.
	                        if(cursorIndex > 3)
	                        {
	                            cursorIndex--;
	                            atEnd = false;
	                        } else
	                        {
	                            cursorIndex = cursorMax;
	                            atEnd = true;
	                        }
	                    } else
	                    if(cursorIndex > 0)
	                    {
	                        cursorIndex--;
	                        atEnd = false;
	                    } else
	                    {
	                        cursorIndex = cursorMax;
	                        atEnd = true;
	                    }
	                } else
	                if(inputCode == 2)
	                    if(cursorIndex < cursorMax)
	                    {
	                        cursorIndex++;
	                        if(cursorIndex == cursorMax)
	                            atEnd = true;
	                    } else
	                    {
	                        if(menuMode == 5)
	                            cursorIndex = 3;
	                        else
	                            cursorIndex = 0;
	                        atEnd = false;
	                    }
	            } else
	            {
	                popupState = -1;
	            }
	            break;

	        case 6:
	        case 8:
	        case 9:
	            if(inputCode == 5)
	            {
	                updateMarks();
	                if(leftSlot != -1 || rightSlot != -1)
	                    queueCommand(0, leftSlot + 1, boardLayout, rightSlot + 1);
	                if(cellDirty && !checkCondition())
	                {
	                    commandCount = 0;
	                    inputCode = 0;
	                    return;
	                }
	                atEnd = false;
	                menuMode = 0;
	                if(soundEnabled)
	                    loopSound(877);
	            } else
	            if(inputCode == 3 && !atEnd)
	            {
	                // Mode 8 blocks marking when bonusCount is 0 and either bonusTimer is running
	                // or the selection lacks 0x800000. The other modes, except 9, block it when
	                // counts for the active slot is -1 and the selection lacks 0x200000.
	                if(selectedIds[0] != -1 && (selectedIds[0] & 0x1000000) == 0x1000000 || (menuMode == 8
	                        ? bonusCount == 0 && (bonusTimer > 0 || selectedIds[0] == -1 || (selectedIds[0] & 0x800000) != 0x800000)
	                        : menuMode != 9 && counts[activeSlot] == -1 && (selectedIds[0] == -1 || (selectedIds[0] & 0x200000) != 0x200000)))
	                    break;
	                if(leftSlot != cursorIndex)
	                {
	                    leftSlot = cursorIndex;
	                    if(menuMode == 8)
	                    {
	                        if(bonusCount == 1)
	                            rightSlot = -1;
	                    } else
	                    if(menuMode == 9 || counts[activeSlot] == -1 || cursorDirs[activeSlot] == 1)
	                        rightSlot = -1;
	                } else
	                {
	                    leftSlot = -1;
	                }
	                if(soundEnabled)
	                    loopSound(880);
	            } else
	            if(inputCode == 4 && !atEnd)
	            {
	                if(selectedIds[1] != -1 && (selectedIds[1] & 0x1000000) == 0x1000000 || (menuMode == 8
	                        ? bonusCount == 0 && (bonusTimer > 0 || selectedIds[1] == -1 || (selectedIds[1] & 0x800000) != 0x800000)
	                        : menuMode != 9 && counts[activeSlot] == -1 && (selectedIds[1] == -1 || (selectedIds[1] & 0x200000) != 0x200000)))
	                    break;
	                if(rightSlot != cursorIndex)
	                {
	                    rightSlot = cursorIndex;
	                    if(menuMode == 8)
	                    {
	                        if(bonusCount == 1)
	                            leftSlot = -1;
	                    } else
	                    if(menuMode == 9 || counts[activeSlot] == -1 || cursorDirs[activeSlot] == 1)
	                        leftSlot = -1;
	                } else
	                {
	                    rightSlot = -1;
	                }
	                if(soundEnabled)
	                    loopSound(880);
	            } else
	            if(inputCode == 1)
	            {
	                if(cursorIndex > 0)
	                {
	                    cursorIndex--;
	                    atEnd = false;
	                } else
	                {
	                    cursorIndex = cursorMax;
	                    atEnd = true;
	                }
	            } else
	            if(inputCode == 2)
	                if(cursorIndex < cursorMax)
	                {
	                    cursorIndex++;
	                    if(cursorIndex == cursorMax)
	                        atEnd = true;
	                } else
	                {
	                    cursorIndex = 0;
	                    atEnd = false;
	                }
	            break;

	        case 7:
	            // While the detail view is open, any input only closes it.
	            if(inputCode != 0 && detailShown)
	            {
	                detailShown = false;
	                inputCode = 0;
	                break;
	            }
	            if(inputCode == 1)
	            {
	                if(cursorIndex > 0)
	                {
	                    if(cursorIndex == scrollOffset)
	                        scrollOffset--;
	                    cursorIndex--;
	                    showItemInfo(laneIds, cursorIndex);
	                    atEnd = false;
	                } else
	                {
	                    cursorIndex = cursorMax;
	                    atEnd = true;
	                    if(cursorIndex > 4)
	                        scrollOffset = cursorIndex - 4;
	                }
	            } else
	            if(inputCode == 2)
	            {
	                if(cursorIndex < cursorMax)
	                {
	                    cursorIndex++;
	                    if(cursorIndex == cursorMax)
	                    {
	                        atEnd = true;
	                    } else
	                    {
	                        if(cursorIndex == scrollOffset + 4)
	                            scrollOffset++;
	                        showItemInfo(laneIds, cursorIndex);
	                    }
	                } else
	                {
	                    cursorIndex = 0;
	                    scrollOffset = 0;
	                    atEnd = false;
	                    showItemInfo(laneIds, cursorIndex);
	                }
	            } else
	            if(inputCode == 5)
	            {
	                updateMarks();
	                if(leftSlot != -1 || rightSlot != -1)
	                    queueCommand(0x2000000, leftSlot + 1, boardLayout, rightSlot + 1);
	                if(cellDirty && !checkCondition())
	                {
	                    commandCount = 0;
	                    inputCode = 0;
	                    return;
	                }
	                if(atEnd)
	                    atEnd = false;
	                menuMode = 0;
	                if(soundEnabled)
	                    loopSound(877);
	            } else
	            if(inputCode == 3 && !atEnd)
	            {
	                // An empty lane needs bit 0x1000000 on the selection, and an occupied lane
	                // needs bit 0x8000000 or 0x100000.
	                if(laneIds[cursorIndex] == -1 ? selectedIds[0] != -1 && (selectedIds[0] & 0x1000000) == 0x1000000 : 
	                selectedIds[0] != -1 && (selectedIds[0] & 0x8100000) != 0
	                )
	                {
	                    if(leftSlot != cursorIndex)
	                    {
	                        leftSlot = cursorIndex;
	                    } else
	                    {
	                        leftSlot = -1;
	                    }
	                    if(soundEnabled)
	                        loopSound(880);
	                }
	            } else
	            if(inputCode == 4 && !atEnd)
	            {
	                if(laneIds[cursorIndex] == -1 ? selectedIds[1] != -1 && (selectedIds[1] & 0x1000000) == 0x1000000 : 
	                selectedIds[1] != -1 && (selectedIds[1] & 0x8100000) != 0
	                )
	                {
	                    if(rightSlot != cursorIndex)
	                    {
	                        rightSlot = cursorIndex;
	                    } else
	                    {
	                        rightSlot = -1;
	                    }
	                    if(soundEnabled)
	                        loopSound(880);
	                }
	            } else
	            if(inputCode == 12)
	            {
	                // In script step 14 the menu stays open while a left selection exists.
	                // Otherwise the toast is cleared and the script moves to step 3.
	                if(cellDirty)
	                {
	                    if(scriptOp == 14)
	                    {
	                        if(selectedIds[0] != -1)
	                            break;
	                        clearToast();
	                        scriptOp = 3;
	                    }
	                }
	                menuMode = 0;
	            } else
	            if(inputCode == 5)
	            {
	                if(atEnd)
	                    atEnd = false;
	                else
	                    queueCommand(0x2000000, 0, boardLayout, 0);
	                menuMode = 0;
	            } else
	            if(inputCode == 4)
	                detailShown = true;
	            break;
			default:
				break;
	    }
	    // Each input code is consumed once, whichever branch ran.
	    inputCode = 0;
	}

	/**
	 * Find the lowest set bit starting from bit 0x10.
	 * @return bit index counted from 0x10, or -1 if no bit set
	 */
	private static int lowestBitIndex(int mask)
	{
	    // Bits are scanned from 0x10 through 0x2000. For example, mask 0x60 returns 1.
	    int bit = 0x10;
	    for (int b = 0; b < 10; b++) {
	        if ((mask & bit) == bit) return b;
	        bit <<= 1;
	    }
	    return -1; // no bits set
	}
	/**
	 * Count how many bits are set in the bitmask (bits 4..13).
	 */
	private static int countBits(int mask)
	{
	    // Only bits 4 to 13 count. For example, 0x35 counts 2 (0x10 and 0x20).
	    int count = 0, bit = 0x10;
	    for (int b = 0; b < 10; b++) {
	        if ((mask & bit) == bit) count++;
	        bit <<= 1;
	    }
	    return count;
	}
	private void loadNextCell()
	{
	    // At most one queued enemy spawns per call, and only while fewer than maxEnemies are
	    // active. When the active list is full, spawnDelay is left unchanged.
	    if(cellIndex < cellLimit)
	    {
	        if(enemyCount < maxEnemies)
	        {
	            int i = enemyQueue[cellIndex];
	            enemyFlags[enemyCount] = i;
	            // With feature bit 0x400, the last queued enemy gets flag 0x10000000.
	            if((featureFlags & 0x400) == 1024 && cellIndex == cellLimit - 1)
	                enemyFlags[enemyCount] |= 0x10000000;
	            int extra = 0;
	            if(stageIndex < 3)
	                extra = 10000;
	            else
	            if(stageIndex < 6)
	                extra = 5000;
	            int bits = countBits(itemFlags[i] & 255);
	            // Max HP is 40000, plus a stage bonus of 10000 below stage 3 or 5000 below stage
	            // 6, plus 10000 per set bit. The &255 mask leaves only bits 4 to 7, so at most 4
	            // bits count. For example, stage 1 with two bits gives 70000.
	            enemyMaxHp[enemyCount] = 40000 + extra + 10000 * bits;
	            enemyHp[enemyCount] = enemyMaxHp[enemyCount];
	            enemyCount++;
	            cellIndex++;
	            spawnDelay = 0;
	        }
	    } else
	    {
	        // Once the queue is exhausted, spawnDelay is held at 0.
	        spawnDelay = 0;
	    }
	}
}
