import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements
    Runnable {

    int[] bankTable;

    Image[] spriteImages = new Image[44];

    byte[][] dataBuffers = new byte[2][];

    byte[][] resourceChunks = new byte[16][];

    byte[] levelBytes;

    int[] frameOffsets;

    Image[] iconImages = new Image[44];

    int phase;

    boolean paused;

    int screenWidth;

    int screenHeight;

    boolean exitRequested;

    int clipX;

    int clipWidth;

    boolean active;

    boolean soundEnabled;

    int displayState;

    int elapsedTime;

    int[] enemyFlags = new int[6];

    int[] enemyHp = new int[6];

    int[] ballStates = new int[6];

    int[] laneIds = new int[3];

    int[] counts = new int[2];

    int[] cursorDirs = new int[2];

    int[] tileMap;

    String[] labels;

    int[] selectedIds = new int[2];

    byte[] itemTypes;

    boolean[] slotActive = new boolean[4];

    int[] posX = new int[4];

    int[] posY = new int[4];

    int[] animSpeeds = new int[4];

    int[] animTypes = new int[4];

    int[] slotTimers = new int[4];

    int[] slotScores = new int[4];

    boolean[] animActive = new boolean[4];

    int[] delays = new int[4];

    boolean[] activeFlags = new boolean[4];

    String[] headers;

    String[] labels2;

    String[] labels3;

    String[] menuItems;

    String[] rankNames;

    String[] eventTexts;

    String[] messages;

    AnimationPlayer[] cardViews = new AnimationPlayer[4];

    String[] labelStrings;

    boolean[] collisionFlags = new boolean[17];

    int[] commandQueue = new int[8];

    int[] effectX = new int[8];

    int[] effectY = new int[8];

    int[] effectLife = new int[8];

    int[] effectValue = new int[8];

    int[][] animFrames = new int[4][4];

    int[] levelMarks = new int[16];

    int[] clipY = new int[16];

    byte gameMode;

    byte inputCode;

    short elapsedTime2;

    int score;

    boolean gameOver;

    int combo;

    int score2;

    byte groupIndex = 0;

    int energy;

    byte laneSelectMode;

    int handSize;

    int enemyCount;

    int bestScore;

    boolean frozen;

    TextRenderer textPainter;

    int sceneState;

    int cursorIndex;

    int headerCount;

    int menuItemCount;

    int rankNameCount;

    int labels2Count;

    int labels3Count;

    int eventTextCount;

    int messageCount;

    AnimationPlayer currentCell;

    boolean cellDirty;

    int activeMessage;

    int waitTimer;

    int scriptPos;

    byte scriptOp;

    int pictureIndex;

    int lineCount;

    boolean atEnd;

    int anim;

    boolean menuFlag;

    int menuTick;

    int menuFrame;

    int menuStep;

    int menuScroll;

    boolean hasSave;

    int featureFlags;

    int levelIndex;

    int attempts;

    int levelBonus;

    int collected;

    int cellLimit;

    int comboCount;

    int unlockedLevel;

    int comboBest;

    int comboTotal;

    int comboBonus;

    boolean firstLoad;

    int introImage;

    boolean fullRedraw;

    int textTicks;

    boolean adShown;

    TextRenderer savedRenderer;

    int columns;

    int charWidth;

    int viewOffset;

    int viewWidth;

    int scrollX;

    int scrollY;

    int mapWidth;

    int mapHeight;

    int targetX;

    int targetY;

    int visibleRows;

    int visibleColumns;

    String[] hudLabels = new String[9];

    int bottomReserve;

    TextRenderer activeRenderer;

    final int[] patternCodes = {1310721, 2113541, 4211722, 1130501, 2187274, 4408330, 1267978, 2353932, 4423436, 1305352, 2359050,
            4980495};

    final int[] pictureIds = {572, 260, 256, 252, 248, 288, 284, 316, 312, 510, 506, 502, 568, 308, 302, 498};

    final byte[] introScripts = {0, -1, -1, -1, 4, -1, 8, 5, -1, -1, 9, -1};

    final byte[] altStageTable = {1, 2, 3, -1, -1, -1, -1, -1, 20, -1, 20, 7};

    String errorText = null;

    static Graphics currentGraphics;

    private void drawFrame() {
        int clipH;
        // A full redraw lasts one frame and also covers the bottomReserve strip. Other frames clip
        // that strip off, except in scenes 20 and 0.
        if (fullRedraw) {
            clipH = screenHeight;
            active = true;
            fullRedraw = false;
        } else {
            clipH = screenHeight - bottomReserve;
        }

        if (sceneState == 20 || sceneState == 0) {
            setClipRect(0, 0, screenWidth, screenHeight);
        } else {
            setClipRect(0, 0, screenWidth, clipH);
        }

        if (sceneState == 21) {
            drawSpriteAt(278, 0, 0);
            return;
        }
        if (sceneState == 28) {
            // introImage -1 means the picture is not loaded yet. The screen is filled once, and a
            // load failure is ignored. startStage sets it back to -1.
            if (introImage == -1) {
                fillClipRect(0, 0, screenWidth, screenHeight, 0xd2b4a0);
                introImage = 266;
                try {
                    loadSpriteTiles(266, false);
                } catch (Exception ignored) {
                }
            }

            drawSpriteAt(266, 0, 0);
            textPainter.setColor(0, 0, 0);
            // Drawn twice, one pixel apart, to thicken the heading.
            textPainter.drawText(messages[65], 0, messages[65].length(), screenWidth / 2, 4, 1);
            textPainter.drawText(messages[65], 0, messages[65].length(), 1 + screenWidth / 2, 4, 1);
            String msg4 = messages[66];
            textPainter.drawWrapped(msg4, 0, msg4.length(), screenWidth - 4, screenWidth / 2, screenHeight - bottomReserve - 25, 1, 0);
            return;
        }
        if (sceneState == 22) {
            fillClipRect(0, 0, screenWidth, screenHeight, 0xf4a2a9);

            // The upper 16 bits of bankTable entries 272 and 273, read as signed shorts, are taken
            // off the width, and half of what remains becomes the x of sprite 272. Example: width
            // 176 with values 40 and 100 gives x 18.
            final int spareWidth = screenWidth - (short) ((bankTable[273] & 0xffff0000) >> 16) - (short)((bankTable[272] & 0xffff0000) >> 16);
            drawSpriteAt(272, spareWidth >> 1, 2);
            if ((featureFlags & 0x8000) == 0x8000 && score > bestScore) {
                textPainter.setColor(0, 0, 0);
                final String s = new StringBuffer().append(messages[4]).append(" ").append(score).toString();
                final String s2 = new StringBuffer().append(s).append(". ").toString();
                final String s3 = new StringBuffer().append(s2).append(messages[5]).toString();
                final String s4 = new StringBuffer().append(s3).append(" ").toString();
                final String s5 = new StringBuffer().append(s4).append(bestScore).toString();
                final String s6 = new StringBuffer().append(s5).append(".").toString();
                textPainter.drawWrapped(s6, 0, s6.length(), screenWidth - 4, screenWidth / 2, screenHeight / 2 + 10, 5, 0);
                return;
            }
            textPainter.setColor(255, 255, 255);
            textPainter.drawText(messages[48], 0, messages[48].length(), 10, 88, 0);
            textPainter.drawText(messages[49], 0, messages[49].length(), 10, 134, 0);
            textPainter.drawText(messages[50], 0, messages[50].length(), 10, 162, 0);
            textPainter.setColor(0, 0, 0);
            // combo selects the text and the number of icons, combo + 1, drawn 15 pixels apart.
            // combo must keep 35 + combo inside messages.
            String msg = messages[35 + combo];
            textPainter.drawText(msg, 0, msg.length(), 40, 103, 0);
            for (int q = 0; q < combo + 1; q++) {
                drawSpriteAt(590, 40 + (15 * q), 116);
            }
            String stars = new StringBuffer().append("").append(score).toString();
            String text = new StringBuffer().append(stars).append(" (").toString();
            String text2 = new StringBuffer().append(text).append(collected * 100 / cellLimit).toString();
            String text3 = new StringBuffer().append(text2).append("%)").toString();
            textPainter.drawText(text3, 0, text3.length(), 40, 148, 0);
            textPainter.drawText(new StringBuffer().append("").append(score2).toString(), 0, new StringBuffer().append("").append(score2).toString().length(), 40, 177, 0);

            return;
        }

        textPainter.setColor(0, 0, 0);
        if (sceneState == 23) {
            fillClipRect(0, 0, screenWidth, clipH, 0xf4a2a9);
            final int spareWidth = screenWidth - (short) ((bankTable[273] & 0xffff0000) >> 16) - (short)((bankTable[272] & 0xffff0000) >> 16);
            drawSpriteAt(272, spareWidth >> 1, 2);
            final int[] menu = {46, 47};
            for (int q = screenWidth / 2, r = screenHeight - 40 - bottomReserve, s = 0; s < 2; s++, r += 14) {
                fillClipRect(q - 30, r, 60, 12, 0xffffff);
                if (s == cursorIndex) {
                    drawClipRect(q - 31, r - 1, 61, 13, 0xff0000);
                }
                final String string = messages[menu[s]];
                textPainter.drawText(string, 0, string.length(), q, r + 6, 5);
            }
            String s3;
            if ((featureFlags & 0x8000) == 0x8000) {
                s3 = new StringBuffer().append(messages[7]).append(" ").append(score).toString();
                s3 = new StringBuffer().append(s3).append(". ").toString();
                s3 = new StringBuffer().append(s3).append(messages[5]).append(" ").append(bestScore).append(". ").append(messages[28]).toString();
            } else {
                s3 = new StringBuffer().append(messages[51]).append(" ").append(messages[28]).toString();
            }
            textPainter.drawWrapped(s3, 0, s3.length(), screenWidth - 4, screenWidth / 2, screenHeight / 2 + 10, 5, 0);
            return;
        }

        fillClipRect(0, 0, screenWidth, clipH, 0xd2b4a0);
        if (pictureIndex != -1) {
            // Each picture is loaded once per stage and then flagged. If loading fails the flag
            // stays false, so the load is tried again on the next frame.
            if (!collisionFlags[pictureIndex]) {
                try {
                    loadSpriteTiles(pictureIds[pictureIndex], false);
                    collisionFlags[pictureIndex] = true;
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }

            // Picture 14 gets its own background and is drawn offset inside the same 88 by 104
            // frame.
            if (pictureIndex == 14) {
                fillClipRect(4, 2, 88, 104, 0xb4cb95);
                drawSpriteAt(pictureIds[pictureIndex], 32, 42);
            } else if (collisionFlags[pictureIndex]) {
                drawSpriteAt(pictureIds[pictureIndex], 4, 2);
            }

            drawClipRect(4, 2, 88, 104, 0);
        }

        byte left = 0;
        if (activeMessage != -1) {
            final String label = labelStrings[activeMessage];
            final int textLength = label.length();
            final int boxTop = screenHeight - 82 - bottomReserve - 3;
            drawSpriteAt(322, left, boxTop);
            drawSpriteAt(294, left + 98, boxTop - 7);
            textPainter.drawWrapped(label, 0, textLength, screenWidth - 18, screenWidth / 2, boxTop + 12 + 10 + 15 + 4, 5, 0);
        }
    }

    private void startStage() throws Exception {
        if (sceneState == 20) {
            if (collected * 100 / cellLimit >= 50) {
                if ((featureFlags & 0x8000) != 0x8000 || score > bestScore) {
                    if (unlockedLevel == 11) {
                        applyScene();
                    }
                }
            }
        }

        firstLoad = true;
        introImage = -1;
        setSoftKeys(0, 0);
        active = false;
        fullRedraw = true;

        int i = 0;
        // Levels above 2 read the second text file of the group.
        if (levelIndex > 2) {
            i = 1;
        }

        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.soundNames[groupIndex][2 + i]).toString()));
        this.lineCount = this.readIntLine(dataInputStream);
        // An empty file returns here, before any of the resets below.
        if (this.lineCount == 0) {
            return;
        }
        this.labelStrings = new String[this.lineCount];
        for (int j = 0; j < this.lineCount; j++) {
            this.labelStrings[j] = this.readLine(dataInputStream);
            System.out.println(new StringBuffer().append(j).append(" = ").append(this.labelStrings[j]).toString());
        }
        dataInputStream.close();
        // collisionFlags here marks which pictureIds entries are loaded. Clearing it makes
        // drawFrame load each picture again for this stage.
        for (int k = 0; k < 17; k++) {
            this.collisionFlags[k] = false;
        }
        this.textTicks = 0;
        this.activeMessage = -1;
        this.pictureIndex = -1;
        this.scriptPos = 0;
        // 3 makes the first update fetch an opcode immediately.
        this.scriptOp = 3;
        if (sceneState == 20) {
            // The stage fails below 50% of cellLimit, or when flag 0x8000 is set and score does
            // not beat bestScore. Failure leads to the two-item menu of scene 23. Integer division
            // truncates: 37 of 80 gives 46. A cellLimit of 0 throws ArithmeticException.
            if ((this.collected * 100 / this.cellLimit < 50) || (((this.featureFlags & 0x8000) == 0x8000) && (score <= bestScore))) {
                sceneState = 23;
                setSoftKeys(589825, 0);
                fullRedraw = true;
            }
            else {
                saveState();
                this.unlockedLevel = this.levelIndex + 1;
                // An unlockedLevel of 12 means every level is done. The save flag is then dropped
                // instead of clearing the combo stats.
                if (this.unlockedLevel < 12) {
                    this.comboCount = 0;
                    this.comboBest = 0;
                    this.comboTotal = 0;
                    this.comboBonus = 0;
                    for (int l = 0; l < 16; l++) {
                        this.clipY[l] = -1;
                    }
                } else {
                    this.hasSave = false;
                }
                saveSettings();
                byte script;
                if ((this.altStageTable[this.levelIndex] != -1) && (((this.featureFlags & 0x8000) != 0) || (this.collected * 100 / this.cellLimit >= 50))) {
                    // Entry 20 picks block 10 on a new best score and block 11 otherwise. Every
                    // other entry is the block number itself.
                    if ((script = this.altStageTable[this.levelIndex]) == 20) {
                        if (score > bestScore) {
                            script = 10;
                        }
                        else
                            script = 11;

                    }
                    this.skipScriptOps(script);
                    this.setSoftKeys(589826, 0);
                    this.fullRedraw = true;
                }
                else {
                    loadSpriteTiles(272, false);
                    sceneState = 22;
                    this.setSoftKeys(589826, 0);
                    this.fullRedraw = true;
                }
            }
        }
        else {
            // introScripts gives each level's opening block, where -1 means none and the level
            // starts directly. Level 1 on the first attempt always uses block 0.
            byte script = this.introScripts[this.levelIndex];
            if ((this.levelIndex == 1) && (this.attempts == 0)) {
                script = 0;
            }
            if (script == -1) {
                endStage();
            } else {
                this.setSoftKeys(589826, 0);
                this.fullRedraw = true;
                this.skipScriptOps(script);
            }
        }
        inputCode = 0;
        cursorIndex = 0;
    }

    private void endStage() {
        for (int i = 0; i < this.lineCount; i++) {
            this.labelStrings[i] = null;
        }
        this.labelStrings = null;
        // Releases only the pictures drawFrame loaded.
        for (int j = 0; j < 17; j++) {
            if (this.collisionFlags[j]) {
                this.releaseSprite(this.pictureIds[j]);
            }
        }
        clearMessage();
        // unloadLevel sets gameMode to 1 before calling here, so that no level is started.
        if (gameMode != 1) {
            this.setState(1);
        }
    }

    private void onKeyPressed(int keyCode, int gameAction) throws Exception {
        if (sceneState == 23) {
            // 8 is Canvas.FIRE and 53 the keypad 5 key. Confirming clears score and progress and
            // saves them. Cursor 0 then starts the level again through endStage; cursor 1 leaves
            // through switchState.
            if ((gameAction == 8) || (keyCode == 53) || (keyCode == 589825) || (keyCode == 589824)) {
                this.releaseSprite(272);
                score = 0;
                bestScore = 0;
                this.attempts = 0;
                this.levelBonus = 0;
                this.collected = 0;
                this.saveState();
                this.saveSettings();
                if (this.cursorIndex == 0) {
                    this.firstLoad = false;
                    this.endStage();
                }
                else {
                    sceneState = 0;
                    this.forceRepaint();
                    switchState(4097);
                }
            }
            else if ((gameAction == 1) || (keyCode == 50))
            {
                this.cursorIndex -= 1;
                if (this.cursorIndex < 0) {
                    this.cursorIndex = 1;
                }
            }
            else if ((gameAction == 6) || (keyCode == 56)) {
                this.cursorIndex += 1;
                if (this.cursorIndex > 1) {
                    this.cursorIndex = 0;
                }
            }
            inputCode = 0;
        }
        else if (sceneState == 28) {
            if (keyCode == 589826) {
                this.releaseSprite(266);
                sceneState = 0;
                this.endStage();
            }
        }
        else if (keyCode == 589826) {
            // Any nonzero inputCode advances the script. 53 is the keypad 5 code, so this soft key
            // acts like pressing 5.
            inputCode = 53;
            if (this.soundEnabled) {
                loopSound(862);
            }
        }
    }

    private void updateScript(final int elapsed) throws Exception {
        if (sceneState == 21) {
            if (inputCode != 0) {
                inputCode = 0;
                this.releaseSprite(278);
                sceneState = 0;
                this.forceRepaint();
                this.switchState(4097);
            }
            return;
        }
        if (sceneState == 22) {
            if (inputCode != 0) {
                inputCode = 0;
                // Same pass rule as in startStage, checked again before leaving the result screen.
                if ((collected * 100 / cellLimit < 50) || (((featureFlags & 0x8000) == 0x8000) && (score <= bestScore))) {
                    sceneState = 23;
                    this.setSoftKeys(589825, 0);
                    this.fullRedraw = true;
                    return;
                }
                this.releaseSprite(272);
                // There are 12 levels. Reaching 12 shows picture 278 instead, and this check also
                // keeps the patternCodes index inside its 12 entries.
                if (++this.levelIndex >= 12) {
                    loadSpriteTiles(278, false);
                    sceneState = 21;
                    this.fullRedraw = true;
                    hasSave = false;
                    this.saveSettings();
                    return;
                }
                featureFlags = patternCodes[levelIndex];
                sceneState = 0;
                if (!this.cellDirty) {
                    this.saveState();
                    comboBest = 0;
                    comboTotal = 0;
                    comboBonus = 0;
                    for (int k = 0; k < 16; k++) {
                        this.clipY[k] = -1;
                    }
                    this.saveSettings();
                }
                // Level 1 first shows the scene-28 picture. Its key handler calls endStage when
                // soft key 589826 is pressed.
                if (this.levelIndex == 1) {
                    sceneState = 28;
                    this.fullRedraw = true;
                    return;
                }
                if (this.introScripts[this.levelIndex] == -1) {
                    this.endStage();
                    return;
                }
                this.scriptPos = 0;
                this.scriptOp = 3;
                this.skipScriptOps(this.introScripts[this.levelIndex]);
                this.setSoftKeys(589826, 0);
                this.fullRedraw = true;
            }
            return;
        }
        if (sceneState != 23 && sceneState != 28) {
            this.waitTimer -= elapsed;
            // textTicks runs six times faster than elapsed time and restarts at 0 when a message
            // is read.
            this.textTicks += elapsed * 6;
            // Op 2 waits for a key, 3 fetches at once, 8 waits until the timer goes negative or a
            // key arrives, and 127 ends the block.
            switch (this.scriptOp) {
                case 2:
                    if (inputCode != 0) {
                        this.activeMessage = -1;
                        this.inputCode = 0;
                        this.readScriptOp();
                        return;
                    }
                    break;
                case 3:
                    this.readScriptOp();
                    return;
                case 8:
                    if (this.waitTimer >= 0 && inputCode == 0) {
                        break;
                    }
                    this.activeMessage = -1;
                    this.inputCode = 0;
                    this.readScriptOp();
                    break;
                case 127:
                    // -1 matches no case, so later ticks do nothing until the scene changes.
                    this.scriptOp = -1;
                    if (sceneState == 20) {
                        if (((featureFlags & 0x8000) == 0x8000) && (score <= bestScore)) {
                            sceneState = 23;
                            this.setSoftKeys(589825, 0);
                            this.fullRedraw = true;
                            return;
                        }
                        this.loadSpriteTiles(272, false);
                        sceneState = 22;
                        this.setSoftKeys(589826, 0);
                        this.fullRedraw = true;
                        return;
                    }
                    this.endStage();
                    return;
                default:
                    break;
            }
        }
    }

    // Opcode 1 shows a message, 8 waits, 15 shows a picture.
    private void readScriptOp() {
        // Opcodes 1 and 15 leave scriptOp at 3, so the next tick fetches another opcode at once. A
        // message therefore stays up until a later op 2 or 8 clears it. Any other opcode stays in
        // scriptOp for updateScript to act on.
        this.scriptOp = this.commandTable[this.scriptPos++];
        switch (this.scriptOp) {
            case 1:
                this.inputCode = 0;
                this.textTicks = 0;
                this.activeMessage = this.commandTable[this.scriptPos++];
                this.scriptOp = 3;
                break;
            case 8:
                this.inputCode = 0;
                // The wait is given in hundreds of elapsed units: an argument of 15 waits 1500.
                this.waitTimer = this.commandTable[this.scriptPos++] * 100;
                break;
            case 15:
                this.pictureIndex = this.commandTable[this.scriptPos++];
                this.scriptOp = 3;

            default:
                break;
        }
    }

    private void skipScriptOps(int i) {
        while (i > 0) {
            // Each 127 ends one script block, so skipping i markers lands on block i. An i of 0
            // leaves scriptPos as it is. scriptPos is not reset here, so callers set it to 0
            // first. The table needs at least i markers after scriptPos, or the read runs past its
            // end.
            if (this.commandTable[this.scriptPos++] == 127) {
                i--;
            }
        }
    }

    private void initSprites() throws Exception {

        currentCell = new AnimationPlayer();
        for (int i = 0; i < 4; i++)
            cardViews[i] = new AnimationPlayer();
        currentCell.begin();
        for (int i = 0; i < 4; i++) {
            cardViews[i].begin();
        }
        gameOver = false;
        computeViewport();

        // groupIndex -1 is a marker: it becomes group 0 and sets adShown.
        if (groupIndex == -1) {
            groupIndex = 0;
            adShown = true;
        }
        else {
            adShown = false;
        }
        loadStrings();
    }

    private void releaseGame() {
        if (((displayState & 0x2000) != 0) || ((displayState & 0x1800) == 0x1800)) {
            this.unloadLevel();
        }
        currentCell = null;
        this.clearStrings();
        displayState = 0;
    }

    private void loadStrings() throws Exception {
        loadStringTables();
        // messages needs at least 64 entries here, and drawFrame reads up to index 66.
        errorText = messages[9];
        hudLabels[0] = messages[8];
        hudLabels[1] = messages[56];
        hudLabels[2] = messages[57];
        hudLabels[3] = messages[58];
        hudLabels[4] = messages[59];
        hudLabels[5] = messages[60];
        hudLabels[6] = messages[61];
        hudLabels[7] = messages[62];
        hudLabels[8] = messages[63];

    }

    /**
     * messages and labelStrings are not cleared here.
     */
    private void clearStrings() {
        int i = 0;
        while (i < headerCount) {
            headers[i] = null;
            i++;
        }
        i = 0;
        while (i < menuItemCount) {
            menuItems[i] = null;
            i++;
        }
        i = 0;
        while (i < rankNameCount) {
            rankNames[i] = null;
            i++;
        }
        i = 0;
        while (i < labels2Count) {
            labels2[i] = null;
            i++;
        }
        i = 0;
        while (i < labels3Count) {
            labels3[i] = null;
            i++;
        }
        i = 0;
        while (i < eventTextCount) {
            eventTexts[i] = null;
            i++;
        }
        headers = null;
        menuItems = null;
        rankNames = null;
        labels2 = null;
        labels3 = null;
        eventTexts = null;
    }

    private void initUi() throws Exception {
        frozen = false;
        ensureBackBuffer();
        textPainter = new TextRenderer();
        textPainter.reset();
        textPainter.setImage(1014);
        savedRenderer = activeRenderer;
        activeRenderer = textPainter;
        charWidth = textPainter.getTextWidth("O", 0, 1);
        // Five character widths stay free. Example: width 176 with a 6-pixel character gives 24
        // columns.
        columns = (screenWidth - charWidth * 5) / charWidth;
        setSoftKeys(0, 589830);
        active = false;
        currentCell.active = false;
        sceneState = 0;
        anim = 0;
        menuTick = 0;
        menuFlag = false;
        menuFrame = 0;
        menuStep = 0;
        menuScroll = 0;
        playSound(859);
        playSound(865);
        playSound(868);
        playSound(871);
        playSound(889);
        playSound(892);
        playSound(874);
        playSound(877);
        playSound(880);
        playSound(856);
        playSound(862);
        playSound(883);
        playSound(886);

        gameMode = 2;
        setState(2);
    }

    private void loadStringTables() throws Exception {
        textTicks = -100;
        DataInputStream sd = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.soundNames[groupIndex][1]).toString()));
        headerCount = readIntLine(sd);
        // Sections are read in a fixed order. A zero count stops reading, so later tables,
        // messages included, keep whatever they held before.
        if (this.headerCount == 0) {
            return ;
        }
        headers = new String[headerCount];
        for (int i = 0; i < this.headerCount; i++) {
            headers[i] = readLine(sd);
        }
        menuItemCount = readIntLine(sd);
        if (this.menuItemCount == 0) {

            return ;
        }
        menuItems = new String[menuItemCount];
        for (int k = 0; k < this.menuItemCount; k++) {
            menuItems[k] = readLine(sd);
        }
        rankNameCount = readIntLine(sd);
        if (this.rankNameCount == 0) {

            return ;
        }
        rankNames = new String[this.rankNameCount];
        for (int r = 0; r < this.rankNameCount; r++) {
            rankNames[r] = readLine(sd);
        }
        labels2Count = readIntLine(sd);
        if (this.labels2Count == 0) {

            return ;
        }
        labels2 = new String[this.labels2Count];
        for (int l = 0; l < this.labels2Count; l++) {
            labels2[l] = this.readLine(sd);
        }
        labels3Count = this.readIntLine(sd);
        if (labels3Count == 0) {

            return ;
        }
        labels3 = new String[labels3Count];
        for (int m = 0; m < this.labels3Count; m++) {
            labels3[m] = this.readLine(sd);
        }
        eventTextCount = this.readIntLine(sd);
        if (eventTextCount == 0) {

            return ;
        }
        eventTexts = new String[eventTextCount];
        for (int n = 0; n < this.eventTextCount; n++) {
            eventTexts[n] = this.readLine(sd);
        }
        messageCount = this.readIntLine(sd);
        if (messageCount == 0) {

            return ;
        }
        messages = new String[messageCount];
        for (int i = 0; i < this.messageCount; i++) {
            messages[i] = this.readLine(sd);
        }
        sd.close();
        System.gc();
    }

    private void unloadLevel() {
        if (gameMode == 3) {

            // Mode 1 makes endStage skip setState(1).
            gameMode = 1 ;
            endStage();
        }

        activeRenderer = savedRenderer;
        if (textPainter != null) {
            textPainter.release();
        }
        textPainter = null;
        applyScene();
        disposeAssets();
        resetState();
    }

    private void update(int elapsed) throws Exception {
        // elapsedTime2 is a short, so it wraps after 32767.
        elapsedTime2 = (short) (this.elapsedTime2 + elapsed);
        if (gameMode == 1) {
            advance(elapsed);
        } else if (gameMode == 2) {
            runStep();
        } else if (gameMode == 3) {
            updateScript(elapsed);
        }
    }

    private void handleInput(int i, int j) throws Exception {
        if (frozen) {
            frozen = false;
            // While frozen, a key only unfreezes and is not passed on.
            resumeGame();
        } else if (gameMode == 1) {
            handleKey(i, j);
        } else if (gameMode == 3) {
            onKeyPressed(i, j);
        }
    }

    private void onKeyReleased(int i, int j) {
        if (gameMode == 1) shiftInput();
    }

    private void render() {
        if (frozen) {
            currentGraphics.setClip(0, 0, screenWidth, screenHeight);
            setClipRect(0, 0, screenWidth, screenHeight);
            fillClipRect(0, 0, screenWidth, screenHeight, 0xf4a2a9);
            textPainter.drawText(messages[9], 0, messages[9].length(), screenWidth / 2, screenHeight / 2, 5);
            return;
        }
        if (gameMode == 1) {
            renderFrame();
        } else if (gameMode == 2) {
            drawTitle();
        } else if (gameMode == 3) {
            drawFrame();
        }
        // The cursor blinks as bit 8 of elapsedTime toggles every 256 units. It is drawn first as
        // a shadow, then in yellow (0xFFFF00) one pixel higher.
        if (gameMode == 1 && ((elapsedTime >> 8) & 1) != 0x0) {
            drawCursor(screenWidth - 10, screenHeight - 4, 0, true);
            drawCursor(screenWidth - 10, screenHeight - 5, 16776960, false);
        }
    }

    private void resumeGame() throws Exception {
        // 6144 is 0x1800 and 8192 is 0x2000. Either makes releaseGame call unloadLevel.
        displayState = 6144;
        fullRedraw = true;

        try {
            enterMenu();
        } catch (Exception ex) {
            displayState = 8192;
        }

    }

    private void pauseGame() throws Exception {
        frozen = true;
    }

    private void restoreScreen() throws Exception {
        exitMenu();
        displayState = 8192;
        savedRenderer = activeRenderer;
        activeRenderer = textPainter;

        if (gameMode == 3) {
            if (sceneState == 23) {
                setSoftKeys(589825, 0);
            } else {
                setSoftKeys(589826, 0);
            }
            fullRedraw = true;
        } else if (gameMode == 2) {
            setSoftKeys(0, 0);
        } else {
            setSoftKeys(0, 589830);
            active = false;
        }
        if (gameMode == 1) {
            // Scroll positions are 8.8 fixed point. This drops the fraction and snaps down to a
            // 16-pixel tile. Example: scrollX 0x2A80 (42.5 px) becomes 0x2000 (32 px).
            this.setScrollPosition((this.scrollX >> 8 & 0xfffffff0) << 8, (this.scrollY >> 8 & 0xfffffff0) << 8);
        }
        if (sceneState == 7) {
            int i = 0;
            if (atEnd) {
                // atEnd reopens the info for the last item instead of the one at the cursor.
                i = handSize - 1;
            } else {
                i = cursorIndex;
            }
            showItemInfo(laneIds, i);
        } else if (sceneState == 1) {
            int j = 0;
            if (atEnd) {
                j = enemyCount - 1;
            } else {
                j = cursorIndex;
            }
            showItemInfo(enemyFlags, j);
        }
    }

    private void setState(int current) {
        gameMode = (byte) (current);
        try {
            if (current == 1) {
                this.startLevel();
            } else if (current == 2) {
                this.initMenuTable();
            } else if (current == 3) {
                this.startStage();
            }

        } catch (Exception ex1) {
            ex1.printStackTrace();
        } catch (Error ex2) {
            ex2.printStackTrace();
        }
    }


    private void computeViewport() {
        // width rounded up to whole 16-pixel tiles
        this.viewWidth = screenWidth >> 4 << 4;
        // Example: width 176 stays 176 with 11 columns; width 178 becomes 192 with 12 columns.
        this.viewWidth += ((screenWidth % 16 != 0) ? 16 : 0);
        this.visibleColumns = this.viewWidth >> 4;
        // Two 16-pixel rows stay reserved, and a partial row counts as visible. Example: height
        // 208 gives 11 rows, 220 gives 12.
        this.visibleRows = (screenHeight >> 4) - 2;
        if (screenHeight % 16 > 0) {
            this.visibleRows++;
        }
        this.viewOffset = 0;
    }

    private void scrollMap(int step) {
        // Horizontal easing takes a quarter of the gap times step, vertical only an eighth, so the
        // view closes in faster sideways.
        int i = step * (this.targetX - this.scrollX) >> 2;
        if (Math.abs(this.targetX - this.scrollX) << 8 < Math.abs(i)) {
            i = this.targetX - this.scrollX << 8;
        }
        int i2 = i >> 6;
        int j = step * (this.targetY - this.scrollY) >> 3;
        if (Math.abs(this.targetY - this.scrollY) << 8 < Math.abs(j)) {
            j = this.targetY - this.scrollY << 8;
        }
        int k = j >> 6;
        // Positions are 8.8 fixed point, so one step moves at most 3840, which is 15 pixels,
        // either way.
        if (i2 > 3840) {
            i2 = 3840;
        }
        if (i2 < -3840) {
            i2 = -3840;
        }
        if (k > 3840) {
            k = 3840;
        }
        if (k < -3840) {
            k = -3840;
        }
        if (i2 < 0) {
            // Leftward and upward moves stop at zero.
            if (this.scrollX - Math.abs(i2) < 0) {
                i2 = 0 - this.scrollX;
            }
            this.scrollLeft(Math.abs(i2));
        } else if (i2 > 0) {
            // A rightward move is applied only if the right edge stays inside the map. Otherwise
            // the view does not move at all this step; it does not stop at the edge.
            if (this.scrollX + i2 + (screenWidth << 8) < this.mapWidth << 12) {
                this.scrollRight(i2);
            }
        }
        if (k < 0) {
            if (this.scrollY - Math.abs(k) < 0) {
                k = 0 - this.scrollY;
            }
            this.scrollUp(Math.abs(k));
        } else if (k > 0) {
            // Downward moves stop when the bottom edge reaches the map end. The visible height
            // leaves out 32 pixels, the same two rows computeViewport reserves. Example: a 20-tile
            // map (81920) on a 208-pixel screen gives a largest scrollY of 36864, which is 144
            // pixels.
            if (this.scrollY + k + (screenHeight - 32 << 8) >= this.mapHeight << 12) {
                k = (this.mapHeight << 12) - this.scrollY - (screenHeight - 32 << 8);
            }
            this.scrollDown(k);
        }
    }

}
