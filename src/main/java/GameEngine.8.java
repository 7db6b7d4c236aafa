import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {
    int[] bankTable;
    Image[] spriteImages = new Image[44];
    byte[][] soundData = new byte[2][];
    byte[] buffer;
    Image[] iconImages = new Image[44];
    int screenWidth;
    int screenHeight;
    int clipWidth;
    int frameTick;
    int elapsedTime;
    boolean needsRedraw;
    int[] enemyFlags = new int[6];
    int[] enemyHp = new int[6];
    int[] enemyMaxHp = new int[6];
    int[] ballIds = new int[6];
    int[] ballCounts = new int[6];
    int[] ballStates = new int[6];
    int[] laneIds = new int[3];
    int[] laneProgress = new int[3];
    int[] gateState = new int[3];
    int[] laneMaxHp = new int[3];
    int[] counts = new int[2];
    int[] cursorDirs = new int[2];
    int[] laneMasks;
    int[] selectedIds = new int[2];
    byte[] itemTypes;
    boolean[] slotActive = new boolean[4];
    int[] posX = new int[4];
    int[] posY = new int[4];
    int[] slotParams = new int[4];
    int[] slotValues = new int[4];
    boolean[] animActive = new boolean[4];
    int[] delays = new int[4];
    boolean[] activeFlags = new boolean[4];
    int[] slotCounters = new int[4];
    String[] headers;
    String[] labels2;
    String[] infoTexts;
    String[] menuItems;
    String[] rankNames;
    String[] eventTexts;
    String[] messages;
    int[] itemCounts = new int[4];
    int[] itemLimits = new int[4];
    byte[][] paletteData = new byte[4][15];
    byte[] nodeDepth = new byte[15];
    AnimationPlayer[] cardViews = new AnimationPlayer[4];
    int[] cooldowns2 = new int[4];
    int score;
    int combo;
    short levelIndex;
    byte slotCount;
    int bankIndex;
    int handSize;
    int enemyCount;
    int bestScore;
    TextRenderer textPainter;
    int screenMode;
    int cursorIndex;
    int activeBuffer;
    boolean cellDirty;
    int activeMessage;
    boolean showMarkers;
    int boardLayout;
    int animPhase;
    int focusedLabel;
    int bonusTimer;
    int bonusCount;
    int activeSlot;
    int iconShiftMode;
    int iconShift;
    int leftSlot;
    int rightSlot;
    int pendingSlot;
    int highlightedLane;
    int featureFlags;
    int channelLimit;
    byte alertMask;
    int scrollX;
    int scrollY;
    final short[] layoutPoints = {0, 112, 48, 128, 64, 8, 96,
            102, 192, 16, 48, 80, 80, 160, 32, 112, 144, 160, 32, 112,
            208, 160, 32, 96, 16, 308, 48, 32, 96, 308, 48, 32,
            176, 308, 47, 32};
    final short[] markerPositions = {20, 96, 102, 92, 215, 60, 82, 236,
            150, 236, 212, 222, 16, 290, 125, 320, 218, 318};
    final int[] smallIconsA = {682, 678, 674, 670};
    final int[] smallIconsB = {344, 340, 336, 332};
    final int[] itemColors = {66, 134, 174, 110, 190, 122, 146, 86, 162, 170};
    final int[] rankColors = {0xF88C31, 0xC000, 0xFF0000, 0};
    final int[] clipIds = {0xEC, 0xE0, 0xDC, 0xD8, 0xD4, 0xD0, 0xCC, 0xC8, 0xC4, 0xE8, 0xE4};
    static Graphics currentGraphics;
    Image backBuffer2 = null;

    private void drawTargetMenu() {
        String prefix = "";
        drawBackground();
        this.textPainter.setColor(0, 0, 0);
        drawHint();
        this.textPainter.drawText(prefix + this.messages[20] + (activeSlot + 1), 0, (prefix + this.messages[20] + (activeSlot + 1)).length(), 8, 16, 0);
        if (cursorIndex == 0) {
            drawClipRect(7, 30, screenWidth - 14, 40, 0xFF0000);
        }
        String dash2 = "- ";
        // -1 in counts marks an empty slot. leftSlot or rightSlot at -1 means that hand holds
        // nothing.
        if (counts[activeSlot] == -1) {
            String line1 = dash2 + messages[0x18];
            if (leftSlot != -1 || rightSlot != -1) {
                line1 += "(*)";
            }
            textPainter.drawText(line1, 0, line1.length(), 8, 31, 0);
            if (leftSlot != -1) {
                int slot = lowestBitIndex(selectedIds[0]);
                drawSlotEquip(colorTable[slot] & 0xffffff, 0, false);
            }
            if (rightSlot != -1) {
                int slot = lowestBitIndex(selectedIds[1]);
                drawSlotEquip(colorTable[slot] & 0xffffff, 1, false);
            }
        } else {
            int count = cursorDirs[activeSlot];
            int type = lowestBitIndex(counts[activeSlot]);
            if (leftSlot != -1) {
                boolean open = false;
                // A hand whose selection differs from this slot's item is drawn open and taken off
                // the shown count.
                if (selectedIds[0] != counts[activeSlot]) {
                    open = true;
                }
                drawSlotEquip(itemColors[type], 0, open);
                if (open) {
                    count--;
                }
            }
            if (rightSlot != -1) {
                boolean open = false;
                if (selectedIds[1] != counts[activeSlot]) {
                    open = true;
                }
                drawSlotEquip(itemColors[type], 1, open);
                if (open) {
                    count--;
                }
            }
            int k;
            textPainter.drawText(dash2 + menuItems[type] + " X " + count, 0, (dash2 + menuItems[type] + " X " + count).length(), 8, 31, 0);
            // Icons start at x 26 (8 + 18) and step 18 pixels.
            for (k = 0; k < count; k++) {
                drawSpriteAt(itemColors[type], 8 + 0x12 * (k + 1), 48);
            }
        }
    }

    private void drawConfirmScreen() {
        Object placeholder = null;
        String dash2 = "- ";
        drawBackground();
        textPainter.setColor(0, 0, 0);
        drawHint();
        if (cursorIndex == 0) {
            drawClipRect(7, 30, screenWidth - 14, 40, 0xFF0000);
        }
        String line1 = dash2 + messages[29];
        textPainter.drawText(line1, 0, line1.length(), 8, 31, 0);
        if (leftSlot != -1) {
            drawSlotEquip(658, 0, true);
            // Returning here means only one hand is drawn, left first. The loose icon shows only
            // when neither hand is set.
            return;
        }
        if (rightSlot != -1) {
            drawSlotEquip(658, 1, true);
        } else {
            drawSpriteAt(658, 26, 48);
        }
    }

    private void drawSummaryMenu() {
        Object placeholder = null;
        String dash2 = "- ";
        drawBackground();
        textPainter.setColor(0, 0, 0);
        drawHint();
        textPainter.drawText(messages[17], 0, messages[17].length(), 8, 16, 0);
        if (cursorIndex == 0) {
            drawClipRect(7, 30, screenWidth - 14, 40, 0xFF0000);
        }
        String line1;
        // With no bonus held, the line reads messages[19] while bonusTimer runs. Otherwise it
        // reads messages[24], with (*) when a hand is set.
        if (bonusCount == 0) {
            line1 = dash2;
            if (bonusTimer > 0) {
                line1 = line1 + messages[0x13];
            } else {
                line1 = line1 + messages[0x18];
                if (leftSlot != -1 || rightSlot != -1) {
                    line1 = line1 + "(*)";
                }
            }
            textPainter.drawText(line1, 0, line1.length(), 8, 31, 0);
            if (leftSlot != -1) {
                int slot = 0;
                drawSlotEquip(colorTable[2] & 0xffffff, 0, false);
            }
            if (rightSlot != -1) {
                drawSlotEquip(colorTable[2] & 0xffffff, 1, false);
            }
        } else {
            // Each set hand is drawn on its own, so it is taken off the loose icons.
            int count = bonusCount;
            if (leftSlot != -1) {
                count--;
            }
            if (rightSlot != -1) {
                count--;
            }
            line1 = dash2 + messages[52];
            textPainter.drawText(line1, 0, line1.length(), 8, 31, 0);
            for (int k = 0; k < count; k++) {
                drawSpriteAt(itemColors[2], 8 + 0x12 * (k + 1), 48);
            }
            if (leftSlot != -1) {
                drawSlotEquip(itemColors[2], 0, false);
            }
            if (rightSlot != -1) {
                drawSlotEquip(itemColors[2], 1, false);
            }
        }
    }

    private void drawListMenu() {
        String prefix = "";
        drawBackground();
        int y = 16;
        textPainter.setColor(0, 0, 0);
        drawHint();
        textPainter.drawText(messages[23], 0, messages[23].length(), 8, 16, 0);
        int first = 0;
        // In mode 5 the list starts at row 3. cursorIndex is compared with the absolute row, not
        // the screen line.
        if (screenMode == 5) {
            first = 3;
        }
        y = 36;
        for (int row = first; row < channelLimit; row++) {
            String label = prefix + "- ";
            String text;
            if (ballIds[row] == -1) {
                text = label + messages[0x18];
                int index = -1;
                if (leftSlot == row) {
                    index = lowestBitIndex(selectedIds[0]);
                } else if (rightSlot == row) {
                    index = lowestBitIndex(selectedIds[1]);
                }
                if (index != -1) {
                    text = text + "(";
                    text = text + menuItems[index];
                    text = text + ")";
                }
            } else {
                int color = 0;
                // State 0 is yellow, 1 green, 2 red, and any other state leaves black. rankNames
                // is indexed by the same state.
                switch (ballStates[row]) {
                    case 0:
                        color = 0xC0C000;
                        break;
                    case 1:
                        color = 0xC000;
                        break;
                    case 2:
                        color = 0xC00000;
                        break;
                }
                fillClipRect(7, y, screenWidth - 14, 11, color);
                int type2 = lowestBitIndex(ballIds[row]);
                text = label + prefix + menuItems[type2] + ":" + rankNames[ballStates[row]];
            }
            if (row == cursorIndex) {
                drawClipRect(7, y - 1, screenWidth - 14, 12, 0xFF0000);
            }
            textPainter.drawText(text, 0, text.length(), 8, y, 0);
            // Rows are 15 pixels apart from y 36.
            y += 15;
        }
        if (leftSlot != -1) {
            if (ballIds[leftSlot] == -1) {
                int slot = lowestBitIndex(selectedIds[0]);
                drawSlotEquip(colorTable[slot] & 0xffffff, 0, false);
            } else {
                int slot = lowestBitIndex(ballIds[leftSlot]);
                drawSlotEquip(itemColors[slot], 0, true);
            }
        }
        if (rightSlot != -1) {
            if (ballIds[rightSlot] == -1) {
                int slot = lowestBitIndex(selectedIds[1]);
                drawSlotEquip(colorTable[slot] & 0xffffff, 1, false);
                return;
            }
            int slot = lowestBitIndex(ballIds[rightSlot]);
            drawSlotEquip(itemColors[slot], 1, true);
        }
    }

    private void drawUnitMarkers() {
        // 0x4200 is 66 pixels in fixed point, and each unit adds 4096, which is 16 pixels.
        int x = 0x4200;

        for (int unit = 0; unit < channelLimit; unit++) {
            if (ballIds[unit] != -1) {
                int type = lowestBitIndex(ballIds[unit]);
                int sprite = 626;
                if (type == 5) {
                    sprite = 630;
                } else if (type == 6) {
                    sprite = 634;
                } else if (type == 7) {
                    sprite = 618;
                }
                // Positions are 8-bit fixed point. Subtraction binds tighter than the shift, so
                // this reads (x - scrollX) >> 8. Units sit at 66, 82, 98... pixels and row 64
                // before scrolling.
                drawSpriteAt(sprite, x - scrollX >> 8, 16384 - scrollY >> 8);
                // Bit 10 of the unit's count word gates the badge. State 1 gets no badge.
                if ((ballCounts[unit] >> 10 & 0x1) == 1) {
                    int badge = -1;
                    if (ballStates[unit] < 1) {
                        badge = 606;
                    } else if (ballStates[unit] == 2) {
                        badge = 602;
                    } else if (ballStates[unit] == 3) {
                        badge = 598;
                    }
                    if (badge != -1) {
                        drawSpriteAt(badge, x - scrollX >> 8, (16384 - scrollY >> 8) - 8);
                    }
                }
                // rankColors has four entries, so ballStates must stay in 0..3 here and in the
                // badge choice above.
                fillClipRect((x - scrollX >> 8) + 9, (16384 - scrollY >> 8) + 16, 4, 4, rankColors[ballStates[unit]]);
            }
            x += 4096;
        }

    }

    private void drawSlotMarkers() {
        // 21504 and 43520 are 84 and 170 pixels in fixed point. Each slot steps 64 pixels.
        int x = 21504;
        int y = 43520;
        for (int slot = 0; slot < 2; slot++) {
            if (counts[slot] != -1) {
                int type = lowestBitIndex(counts[slot]);
                // There is one sprite per cursorDirs count, 6 pixels apart. A slot holding -1 in
                // counts is empty and draws none.
                for (int k = 0; k < cursorDirs[slot]; k++) {
                    drawSpriteAt(itemColors[type], (x - scrollX >> 8) + k * 6, (y - scrollY >> 8) + 48);
                }
            }
            x += 4096 << 2;
        }
        // After the loop, x has stepped past both slots to 212 pixels. The pending marker blinks
        // there every 256 units of elapsedTime.
        if (pendingSlot != -1 && (elapsedTime >> 8 & 0x1) != 0) {
            drawSpriteAt(658, (x - scrollX >> 8) + 4, (y - scrollY >> 8) + 22);
        }
    }

    private void drawUnitStatusBars() {
        int count = 0;
        int y = 113;
        for (int lane = 0; lane < 3; lane++) {
            int px = 1;
            if (laneIds[lane] != -1) {
                // Bit 28 picks the B icon set for the level label. The low byte indexes laneMasks
                // and itemTypes.
                boolean isAlt = (laneIds[lane] & 0x10000000) == 268435456;
                int master = laneIds[lane] & 0xff;
                int rowMask = laneMasks[master];
                // A lane whose progress equals its full mask is complete. It shows one finished
                // icon instead of item slots and a bar.
                if (laneProgress[lane] == rowMask) {
                    int iconX = 1 - (scrollX >> 8) + 4;
                    if (iconShiftMode == 2) {
                        iconX -= iconShift >> 8 >> 1;
                    }
                    drawSpriteAt(clipIds[itemTypes[master]], iconX, y - (scrollY >> 8));
                    y += 32;
                    // The continue also skips the y step and count++ at the end of the loop. So y
                    // is advanced here, and a finished lane takes no focus index.
                    continue;
                } else {
                    if (highlightedLane != -1 && highlightedLane == lane) {
                        drawSpriteAt(594, 36 - (scrollX >> 8), y + 16 - (scrollY >> 8));
                    }
                    int filled = 0;
                    int rowY = 0;
                    int bit = 16;
                    // Mask bits 4 to 13 map to item indexes 0 to 9, matching the ten itemColors. A
                    // set progress bit shows the item colour, and a clear one shows the colorTable
                    // entry ten places on.
                    for (int bitIndex = 0; bitIndex < 10; bitIndex++) {
                        if ((rowMask & bit) == bit) {
                            if ((laneProgress[lane] & bit) == 0) {
                                drawSpriteAt(0xFFFFFF & colorTable[bitIndex + 10], px - (scrollX >> 8), y + rowY - (scrollY >> 8));
                            } else {
                                drawSpriteAt(0xFFFFFF & itemColors[bitIndex], px - (scrollX >> 8), y + rowY - (scrollY >> 8));
                            }
                            px += 13;
                            filled++;
                            // Icons sit 13 pixels apart. After the third, the rest continue on a
                            // second row 15 pixels lower.
                            if (filled == 3) {
                                px = 1;
                                rowY = 15;
                            }
                        }
                        bit <<= 1;
                    }
                    int barX = 45 - (scrollX >> 8);
                    int barY = y - (scrollY >> 8);
                    fillClipRect(barX, barY, 2, 20, 0xFF00);
                    // Red height is the share of laneMaxHp not left in gateState. For example, max
                    // 8 and state 2 give 20*6/8 = 15 of 20 pixels. laneMaxHp must be nonzero.
                    fillClipRect(barX, barY, 2, 20 * (laneMaxHp[lane] - gateState[lane]) / laneMaxHp[lane], 0xFF0000);
                    // Level splits that share into quarters, clamped to 0..3 to index the
                    // four-entry icon tables. Max 8 and state 2 give 24/8 = 3.
                    int level = 4 * (laneMaxHp[lane] - gateState[lane]) / laneMaxHp[lane];
                    if (level < 0) {
                        level = 0;
                    }
                    if (level > 3) {
                        level = 3;
                    }
                    boolean showLabel = false;
                    // With alert bit 1 set, only level-3 lanes show a label, blinking every 512
                    // units of elapsedTime. Otherwise only the entry whose running count matches
                    // focusedLabel shows it, and only while cellDirty is false.
                    if ((alertMask & 1) == 1) {
                        if (level == 3 && (elapsedTime >> 9 & 0x1) != 0) {
                            showLabel = true;
                        }
                    } else if (!cellDirty && focusedLabel == count) {
                        showLabel = true;
                    }
                    if (showLabel) {
                        // The clamps keep the popup on screen and above the 32-pixel bottom bar.
                        // The 28 is the 5+3 offset plus 20.
                        if (barX < -5) {
                            barX = -5;
                        }
                        if (barY < -5) {
                            barY = -5;
                        }
                        if (barY + 5 + 3 + 20 > screenHeight - 32) {
                            barY = screenHeight - 32 - 20 - 5 - 3;
                        }
                        drawSpriteAt(706, barX + 5, barY + 5);
                        if (isAlt) {
                            drawSpriteAt(smallIconsB[level], barX + 5 + 11, barY + 5 + 3);
                        } else {
                            drawSpriteAt(smallIconsA[level], barX + 5 + 11, barY + 5 + 3);
                        }
                    }
                    count++;
                }
            }
            y += 32;
        }
        // Enemies continue the same count as lanes, so focusedLabel runs through unfinished lanes
        // first, then enemies.
        if (enemyCount > 0) {
            int ex = 18;
            int rowTop = 311;
            int barTop = 309;
            for (int enemy = 0; enemy < enemyCount; enemy++) {
                // The first three enemies form one row. From the fourth, the row restarts at x 18
                // lower down. enemyCount must not exceed 6, the array size.
                if (enemy == 3) {
                    rowTop = 318;
                    ex = 18;
                    barTop = 334;
                }
                boolean enemyAlt = (enemyFlags[enemy] & 0x10000000) == 268435456;
                if (enemyAlt) {
                    drawSpriteAt(328, ex - (scrollX >> 8), rowTop - (scrollY >> 8));
                } else {
                    drawSpriteAt(642, ex - (scrollX >> 8), rowTop - (scrollY >> 8));
                }
                fillClipRect(ex - (scrollX >> 8) + 2, barTop - (scrollY >> 8), 10, 2, 0xFF00);
                // Same quarter scheme as the lanes, on a 10-pixel bar. enemyMaxHp must be nonzero.
                int width = 10 * (enemyMaxHp[enemy] - enemyHp[enemy]) / enemyMaxHp[enemy];
                fillClipRect(ex - (scrollX >> 8) + 2, barTop - (scrollY >> 8), width, 2, 0xFF0000);
                int enemyLevel = 4 * (enemyMaxHp[enemy] - enemyHp[enemy]) / enemyMaxHp[enemy];
                if (enemyLevel < 0) {
                    enemyLevel = 0;
                }
                if (enemyLevel > 3) {
                    enemyLevel = 3;
                }
                boolean enemyLabel = false;
                if ((alertMask & 2) == 2) {
                    if (enemyLevel == 3 && (elapsedTime >> 9 & 0x1) != 0) {
                        enemyLabel = true;
                    }
                } else if (!cellDirty && focusedLabel == count) {
                    enemyLabel = true;
                }
                if (enemyLabel) {
                    int labelX = ex - (scrollX >> 8);
                    if (labelX < 0) {
                        labelX = 0;
                    }
                    // All enemy labels use one fixed row at y 280, clamped like the lane labels.
                    int labelY = 280 - (scrollY >> 8);
                    if (labelY < 0) {
                        labelY = 0;
                    }
                    if (labelY + 30 > screenHeight - 32) {
                        labelY = screenHeight - 32 - 30;
                    }
                    drawSpriteAt(702, labelX, labelY);
                    if (enemyAlt) {
                        drawSpriteAt(smallIconsB[enemyLevel], labelX + 3, labelY + 6);
                    } else {
                        drawSpriteAt(smallIconsA[enemyLevel], labelX + 3, labelY + 6);
                    }
                }
                count++;
                ex += 12;
            }
        }
    }

    private void drawMarker(int marker) {
        String prefix = "";
        // markerPositions holds nine x,y pairs in pixels. Shifting by 8 puts them in the scroll's
        // fixed point, so they move with the board.
        int x = markerPositions[marker * 2] << 8;
        int y = markerPositions[marker * 2 + 1] << 8;
        drawSpriteAt(690, x - scrollX >> 8, y - scrollY >> 8);
        String text = prefix + (marker + 1);
        // The text colour stays white after this call.
        textPainter.setColor(0xFF, 0xFF, 0xFF);
        textPainter.drawText(text, 0, text.length(), (x - scrollX >> 8) + 5, (y - scrollY >> 8) + 2, 0);
    }

    private void drawAllMarkers() {
        for (int marker = 0; marker < 9; marker++) {
            drawMarker(marker);
        }
    }

    private void drawBottomBar() {
        if (backBuffer2 != null && currentGraphics != null) {
            currentGraphics.setClip(0, this.screenHeight - 36, this.screenWidth, 36);
            currentGraphics.drawImage(backBuffer2, 0, this.screenHeight, 36);
        }
        String prefix = "";
        // The left icon is at x 32, and the right one sits 80 pixels from the right edge.
        int[] xs = {32, screenWidth - 48 - 32};
        drawSpriteAt(666, 32, screenHeight - 36);
        int[] icons = {654, 614, 650, 610};
        for (int side = 0; side < 2; side++) {
            if (selectedIds[side] != -1) {
                // The flag checks run in this order, so bit 24 wins over bit 27 and both win over
                // the item bits. Only otherwise is the id passed to lowestBitIndex.
                if ((selectedIds[side] & 0x1000000) == 16777216) {
                    drawSpriteAt(icons[side], xs[side], screenHeight - 38);
                    drawSpriteAt(642, xs[side] + 16, screenHeight - 32 + 10);
                } else if ((selectedIds[side] & 0x8000000) == 134217728) {
                    drawSpriteAt(icons[side], xs[side], screenHeight - 38);
                    drawSpriteAt(658, xs[side] + 16, screenHeight - 32 + 10);
                } else {
                    int slot = lowestBitIndex(selectedIds[side]);
                    // Bit 20 picks the item-colour sprite and the first icon pair. Otherwise
                    // colorTable and the second pair are used.
                    if ((selectedIds[side] & 0x100000) == 1048576) {
                        drawSpriteAt(icons[side], xs[side], screenHeight - 38);
                        drawSpriteAt(itemColors[slot], xs[side] + 16, screenHeight - 32 + 10);
                    } else {
                        drawSpriteAt(icons[side + 2], xs[side], screenHeight - 38);
                        drawSpriteAt(colorTable[slot] & 0xffffff, xs[side] + 16, screenHeight - 32 + 10);
                    }
                }
            }
        }
        String scoreText = prefix + messages[0x21] + score;
        textPainter.setColor(0xFF, 0xFF, 0xFF);
        textPainter.drawText(scoreText, 0, scoreText.length(), 88, screenHeight - 30, 0);
        // The best score shows only with feature bit 0x8000.
        if ((featureFlags & 0x8000) == 32768) {
            String bestText = prefix + messages[0x19] + bestScore;
            textPainter.drawText(bestText, 32, bestText.length(), 56, screenHeight - 22, 0);
        }
        if (!cellDirty) {
            int x = 56;
            // combo + 1 markers are drawn, 14 pixels apart from x 88, so combo 0 still shows one.
            for (int k = 0; k < combo + 1; k++) {
                drawSpriteAt(590, x + 32, screenHeight - 10);
                x += 14;
            }
        }
    }

    private void renderFrame() {
        setClipRect(0, 0, screenWidth, screenHeight);
        drawScrollBuffer();
        if (screenMode == 0) {
            // Each layout takes four shorts: left, top, width and height. So layoutPoints holds
            // layouts 0 to 8.
            short left = layoutPoints[boardLayout * 4];
            short top = layoutPoints[boardLayout * 4 + 1];
            short w = layoutPoints[boardLayout * 4 + 2];
            short h = layoutPoints[boardLayout * 4 + 3];
            int color = 0xFFFFFF;
            int phase = animPhase;
            // The colour pulses with the whole-pixel part of animPhase: 0 dark, 1 and 6 mid grey,
            // 2 and 5 light grey, any other value white.
            switch (phase >> 8) {
                case 0:
                    color = 0x606060;
                    break;
                case 1:
                case 6:
                    color = 0x808080;
                    break;
                case 2:
                case 5:
                    color = 0xC0C0C0;
                    break;
            }
            drawClipRect(left - (scrollX >> 8), top - (scrollY >> 8), w, h, color);
            // A second rectangle one pixel further out gives a two-pixel frame.
            drawClipRect(left - (scrollX >> 8) - 1, top - (scrollY >> 8) - 1, w + 2, h + 2, color);
            if (boardLayout == 8) {
                drawClipRect(224 - (scrollX >> 8), 272 - (scrollY >> 8), 32, 48, color);
                drawClipRect(224 - (scrollX >> 8) - 1, 272 - (scrollY >> 8) - 1, 34, 50, color);
            }
        }
        drawUnitMarkers();
        drawSlotMarkers();
        if ((featureFlags & 0x800) == 2048) {
            drawSpriteAt(582, 100 - (scrollX >> 8), 311 - (scrollY >> 8));
        } else {
            drawSpriteAt(586, 100 - (scrollX >> 8), 311 - (scrollY >> 8));
        }
        // While bonusTimer runs, one bonus sprite shows, or two with feature bit 0x800. Otherwise
        // there is one per bonusCount, 12 pixels apart.
        if (bonusTimer > 0) {
            drawSpriteAt(82, 105 - (scrollX >> 8) - 1, 308 - (scrollY >> 8));
            if ((featureFlags & 0x800) == 2048) {
                drawSpriteAt(82, 105 - (scrollX >> 8) + 12 - 1, 308 - (scrollY >> 8));
            }
        } else if (bonusCount > 0) {
            for (int k = 0; k < bonusCount; k++) {
                drawSpriteAt(78, 105 - (scrollX >> 8) + k * 12 - 1, 308 - (scrollY >> 8));
            }
        }
        if (showMarkers) {
            drawAllMarkers();
        }
        // order the slots by their Y position so lower cards are drawn on top
        int[] order = {0, 1, 2, 3};
        int[] taken = {0, 0, 0, 0};
        int bump = 0;
        // 163840 is 640 pixels in fixed point and means "no candidate yet". A slot is only picked
        // while its posY is below it.
        int bestDist = 163840;
        int bestIdx = 0;
        // Selection sort over the first slotCount slots. The test is strict, so of two equal Y
        // values the lower index comes first.
        for (int rank = 0; rank < slotCount; rank++) {
            for (int cand = 0; cand < slotCount; cand++) {
                if (posY[cand] < bestDist && taken[cand] == 0) {
                    bestIdx = cand;
                    bestDist = posY[cand];
                }
            }
            order[rank] = bestIdx;
            // Marking the slot taken keeps it from being chosen again for a later rank.
            taken[bestIdx] = 1;
            bestDist = 163840;
        }
        for (int rank = 0; rank < slotCount; rank++) {
            if (slotActive[order[rank]]) {
                if (activeFlags[order[rank]]) {
                    bump = 4;
                }
                cardViews[order[rank]].drawFrame((posX[order[rank]] - scrollX >> 8) + bump, (posY[order[rank]] - scrollY >> 8) - 4, animActive[order[rank]]);
            }
        }
        drawUnitStatusBars();
        drawScores();
        if (cellDirty && activeMessage != -1) {
            drawPlayerTag(activeMessage);
        }
        // Each call paints over earlier ones, so the bottom bar, menus, message and toast end up
        // on top of the board and cards.
        drawBottomBar();
        if (screenMode == 1) {
            drawItemList(messages[0x1A], enemyFlags, enemyCount, true);
        } else if (screenMode == 7) {
            drawItemList(messages[0x1A], laneIds, handSize, false);
        } else if (screenMode == 2) {
            drawMainMenu();
        } else if (screenMode == 3) {
            drawOptionsMenu();
        } else if (screenMode == 5) {
            drawListMenu();
        } else if (screenMode == 6) {
            drawTargetMenu();
        } else if (screenMode == 8) {
            drawSummaryMenu();
        } else if (screenMode == 9) {
            drawConfirmScreen();
        }
        drawMessage();
        drawToast();
    }

    private void writeByte(int index, int value) {
        // the top byte of the table entry selects the sound bank
        byte bank = (byte) ((bankTable[bankIndex + 1] & 0xff000000) >> 24);
        // soundData has two banks, so the top byte must be 0 or 1. The index must fall inside that
        // bank's array.
        soundData[bank][index] = (byte) value;
    }
}
