import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas
    implements Runnable
{

    // Record layout: version marker 7, then the settings as big-endian ints.
    private void saveSettings()
    {
        int values[] = new int[88];
        int k = 0;
        // Slot 0 is reserved for the version marker, so the settings start at index 1.
        k++;
        values[0] = 7;
        for(int j = 0; j < 8; j++)
            values[k++] = charBuffer[j];

        values[k++] = soundEnabled ? 1 : 0;
        values[k++] = difficulty;
        values[k++] = groupIndex;
        values[k++] = cellDirty ? 1 : 0;
        values[k++] = flagBI ? 1 : 0;
        values[k++] = hasSave ? 1 : 0;
        values[k++] = countCv;
        values[k++] = countCw;
        values[k++] = comboA;
        values[k++] = countCy;
        values[k++] = coinsCollected;
        values[k++] = comboB;
        values[k++] = comboC;
        values[k++] = comboD;
        for(int l = 0; l < 16; l++)
            values[k++] = clipY[l];

        values[k++] = bestScore2;
        // Four bytes per used slot: 1 marker + 8 chars + 14 scalars + 16 entries + 1 = 40 ints, so
        // 160 bytes, well under the 88 slots allocated.
        byte bytes[] = new byte[k << 2];
        for(int i1 = 0; i1 < k; i1++)
        {
            int j1 = values[i1];
            int k1 = i1 << 2;
            bytes[k1] = (byte)(j1 >> 24);
            bytes[k1 + 1] = (byte)(j1 >> 16);
            bytes[k1 + 2] = (byte)(j1 >> 8);
            bytes[k1 + 3] = (byte)j1;
        }

        try
        {
            javax.microedition.rms.RecordStore recordstore;
            // A fresh store gets its first record via addRecord, and that record is id 1. Every
            // later save overwrites record 1. Any failure abandons the save silently.
            if((recordstore = javax.microedition.rms.RecordStore.openRecordStore("config", true)).getNumRecords() == 0)
                recordstore.addRecord(bytes, 0, bytes.length);
            else
                recordstore.setRecord(1, bytes, 0, bytes.length);
            recordstore.closeRecordStore();
            return;
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    private void loadSettings()
    {
        // Defaults are applied first, so every early return below leaves the fields at defaults.
        resetSettings();
        resetSession();
        // The buffer holds 88 ints (352 bytes), but saveSettings writes only 40 ints (160 bytes).
        // Bytes past the record stay zero and are never read.
        byte bytes[] = new byte[352];
        int values[] = new int[88];
        try
        {
            javax.microedition.rms.RecordStore recordstore;
            (recordstore = javax.microedition.rms.RecordStore.openRecordStore("config", false)).getRecord(1, bytes, 0);
            recordstore.closeRecordStore();
        }
        catch(javax.microedition.rms.RecordStoreNotFoundException _ex)
        {
            // No store yet: create one holding the defaults.
            saveSettings();
            return;
        }
        catch(Exception _ex)
        {
            // Any other read failure, for example a record larger than the buffer, rewrites the
            // stored record with defaults.
            resetSettings();
            resetSession();
            saveSettings();
            return;
        }
        for(int j = 0; j < 88; j++)
        {
            int k = j << 2;
            // Only the first byte is left unmasked; the other three are masked with 0xff so sign
            // extension cannot spill into the higher bits. For example, FF FF FF FE decodes to -2.
            values[j] = bytes[k] << 24 | (bytes[k + 1] & 0xff) << 16 | (bytes[k + 2] & 0xff) << 8 | bytes[k + 3] & 0xff;
        }

        int i = 0;
        int k;
        // Unknown record version: overwrite with defaults
        if((k = values[i++]) != 7)
        {
            saveSettings();
            return;
        }
        // Fields must be read in exactly the order saveSettings writes them. Any change to one
        // side needs the same change to the other.
        for(int l = 0; l < 8; l++)
            charBuffer[l] = (char)values[i++];

        soundEnabled = values[i++] != 0;
        difficulty = values[i++];
        // Narrowed back to a byte, so the default -1 survives a save and load round trip.
        groupIndex = (byte)values[i++];
        cellDirty = values[i++] != 0;
        flagBI = values[i++] != 0;
        hasSave = values[i++] != 0;
        countCv = values[i++];
        countCw = values[i++];
        comboA = values[i++];
        countCy = values[i++];
        coinsCollected = values[i++];
        comboB = values[i++];
        comboC = values[i++];
        comboD = values[i++];
        for(int i1 = 0; i1 < 16; i1++)
            clipY[i1] = values[i++];

        bestScore2 = values[i++];
    }

    private void fillClipRect(int i, int j, int k, int l, int i1)
    {
        g.setColor(i1);
        // The clip is reapplied on every call because drawCursor leaves a full-screen clip set.
        g.setClip(clipX, clipY2, clipWidth, clipHeight);
        g.fillRect(i, j, k, l);
    }

    private void drawClipRect(int i, int j, int k, int l, int i1)
    {
        g.setColor(i1);
        g.setClip(clipX, clipY2, clipWidth, clipHeight);
        g.drawRect(i, j, k, l);
    }

    private void setClipRect(int i, int j, int k, int l)
    {
        clipX = i;
        clipY2 = j;
        clipWidth = k;
        clipHeight = l;
    }

    private void enterScreen()
        throws Exception
    {
        // paused marks that setup is done. It is set only after every step succeeds, so a throw
        // midway leaves it false and the whole setup reruns on the next call.
        if(!paused)
        {
            screenWidth = getWidth();
            screenHeight = getHeight();
            clipX = 0;
            clipY2 = 0;
            clipWidth = screenWidth;
            clipHeight = screenHeight;
            initSounds();
            loadData();
            // Settings load before setLevel2 so the stored difficulty takes effect.
            loadSettings();
            setLevel2(difficulty);
            beginStage();
            initMenu();
            paused = true;
            Display.getDisplay(App).setCurrent(this);
        }
    }

    private void leaveScreen()
    {
        // Set even when nothing was set up. The teardown below runs only after a completed
        // enterScreen.
        paused2 = true;
        if(paused)
        {
            exitState();
            startUp();
            clearMenu();
            unloadData();
            paused = false;
        }
    }

    /**
     * Leaves difficulty and charBuffer alone; resetSession sets difficulty.
     */
    private void resetSettings()
    {
        cellDirty = false;
        flagBI = true;
        soundEnabled = false;
        groupIndex = -1;
        hasSave = false;
        countCv = 0;
        countCw = 0;
        score2 = 0;
        comboA = 0;
        countCy = 0;
        coinsCollected = 0;
        comboB = 0;
        comboC = 0;
        comboD = 0;
        for(int i = 0; i < 16; i++)
            clipY[i] = 0;

        bestScore2 = 0;
    }

    private void resetSession()
    {
        soundEnabled = false;
        difficulty = 2;
    }

    private void startLevel2()
        throws Exception
    {
        loadSpriteTiles(54, false);
        loadSpriteTiles(48, false);
        loadSpriteTiles(60, false);
        melodyNotes = new int[5];
        markerX = new int[8];
        markerY = new int[8];
        markerPhase = new int[8];
        for(int i = 0; i < 8; i++)
            markerPhase[i] = (nextRandom() % 8) << 8;

        markerX[0] = 8;
        markerY[0] = 27;
        markerX[1] = 16;
        markerY[1] = 89;
        markerX[2] = 17;
        markerY[2] = 161;
        markerX[3] = 41;
        markerY[3] = 122;
        markerX[4] = 85;
        markerY[4] = 122;
        markerX[5] = 109;
        markerY[5] = 113;
        markerX[6] = 137;
        markerY[6] = 96;
        markerX[7] = 157;
        markerY[7] = 113;
        melodyNotes[0] = 35;
        melodyNotes[1] = 49;
        melodyNotes[2] = 50;
        melodyNotes[3] = 51;
        melodyNotes[4] = 35;
        countCN = 0;
        countCM = 0;
        // The old renderer is released before initTextRenderer replaces it.
        if(currentActorDs != null)
            currentActorDs.release();
        initTextRenderer(false);
        gameMode = 1;
        // The previous renderer is kept in actorDE and restored by endLevel.
        actorDE = activeRenderer;
        activeRenderer = currentActorDs;
        setSoftKeys(0x90002, 0x90004);
        active = false;
        soundEnabled = false;
    }

    private void endLevel()
    {
        melodyNotes = null;
        releaseSprite(48);
        releaseSprite(60);
        releaseSprite(54);
        activeRenderer = actorDE;
        if(currentActorDs != null)
            currentActorDs.release();
        currentActorDs = null;
    }

    private void advanceMarkers(int i)
    {
        for(int j = 0; j < 8; j++)
        {
            // markerPhase is fixed point with 8 fractional bits, and the integer part is the
            // animation step 0..7. Adding i*4/3 truncates each call: i = 60 adds 80. Overshoot
            // past step 7 is dropped rather than carried.
            markerPhase[j] += (i * 4) / 3;
            if(markerPhase[j] >> 8 >= 8)
                markerPhase[j] = 0;
        }

    }

    private void tickStage(int i)
        throws Exception
    {
        countCM += i;
        advanceMarkers(i);
        // Each stage lasts until countCM passes 1500. After stage 3 the state switches to 4098.
        if(countCM > 1500)
        {
            countCM = 0;
            gameMode++;
            if(gameMode > 3)
            {
                forceRepaint();
                switchState(4098);
            }
        }
    }

    private void drawStageLabel()
    {
        setClipRect(0, 0, screenWidth, screenHeight);
        fillClipRect(0, 0, screenWidth, screenHeight, 0xffffff);
        switch(gameMode)
        {
        case 1:
            // The sprite is centred: the high 16-bit halves of entries 49 and 48 are subtracted
            // from the width, and the low half of 49 from the height, then halved. With width 176
            // and halves 60 and 40, x is 38.
            drawSpriteAt(48, (screenWidth - (short)((bankTable[49] & 0xffff0000) >> 16) - (short)((bankTable[48] & 0xffff0000) >> 16)) >> 1, (screenHeight - (short)((bankTable[49] & 0xffff) >> 0)) >> 1);
            return;

        case 2:
            drawSpriteAt(60, (screenWidth - (short)((bankTable[61] & 0xffff0000) >> 16) - (short)((bankTable[60] & 0xffff0000) >> 16)) >> 1, (screenHeight - (short)((bankTable[61] & 0xffff) >> 0)) >> 1);
            return;

        case 3:
            drawSpriteAt(54, (screenWidth - (short)((bankTable[55] & 0xffff0000) >> 16) - (short)((bankTable[54] & 0xffff0000) >> 16)) >> 1, (screenHeight - (short)((bankTable[55] & 0xffff) >> 0)) >> 1);
            break;
        }
    }

    private void drawMarkers()
    {
        for(int i = 0; i < 8; i++)
        {
            int j;
            // Step 0 draws nothing. Steps 1 to 4 grow the cross to 7 pixels and steps 5 to 7
            // shrink it back.
            switch(j = markerPhase[i] >> 8)
            {
            case 1:
            case 7:
                fillClipRect(markerX[i], markerY[i], 1, 1, 0xffffff);
                break;

            case 2:
            case 6:
                fillClipRect(markerX[i] - 1, markerY[i], 3, 1, 0xffffff);
                fillClipRect(markerX[i], markerY[i] - 1, 1, 3, 0xffffff);
                break;

            case 3:
            case 5:
                fillClipRect(markerX[i] - 2, markerY[i], 5, 1, 0xffffff);
                fillClipRect(markerX[i], markerY[i] - 2, 1, 5, 0xffffff);
                break;

            case 4:
                fillClipRect(markerX[i] - 3, markerY[i], 7, 1, 0xffffff);
                fillClipRect(markerX[i], markerY[i] - 3, 1, 7, 0xffffff);
                break;
            }
        }

    }

    private void checkMelodyKey(int i)
        throws Exception
    {
        // melodyNotes holds five key codes that must be pressed in order. A correct key takes 500
        // off the stage timer (not below 0), and five in a row end the sequence.
        if(i == melodyNotes[countCN])
        {
            countCM -= 500;
            if(countCM < 0)
                countCM = 0;
            countCN++;
            if(countCN == 5)
            {
                isVisible = true;
                switchState(4098);
            }
        } else
        if(i == 0x90008)
        {
            exitRequested = true;
        } else
        {
            // A wrong key restarts the timer and moves on a stage, as a timeout in tickStage does.
            countCM = 0;
            gameMode++;
            if(gameMode > 3)
            {
                forceRepaint();
                switchState(4098);
            }
        }
    }

    private int nextStreamByte(int i)
    {
        int j;
        // Returns the next byte of blob i as unsigned 0..255 and advances the shared cursor
        // energy. energy must be positioned first.
        if((j = blobs[i][energy++]) < 0)
            j += 256;
        return j;
    }

    private int nextRandom()
    {
        return Math.abs(nextRandom2());
    }

    private void drawCursor(int i, int j, int k, boolean flag)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(k);
        if(flag)
        {
            // flag adds two wider rows above the downward 5-3-1 triangle.
            g.drawLine(i - 2, j - 2, i + 6, j - 2);
            g.drawLine(i - 1, j - 1, i + 5, j - 1);
        }
        g.drawLine(i, j, i + 4, j);
        g.drawLine(i + 1, j + 1, i + 3, j + 1);
        g.drawLine(i + 2, j + 2, i + 2, j + 2);
    }

    private void drawSmallCursor(int i, int j, int k)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(k);
        // Upward triangle: rows of 5, 3 and 1 pixels from bottom to top.
        g.drawLine(i, j + 2, i + 4, j + 2);
        g.drawLine(i + 1, j + 1, i + 3, j + 1);
        g.drawLine(i + 2, j, i + 2, j);
    }

    private int readIntLine(java.io.DataInputStream datainputstream)
    {
        int i = 0;
        String s = readLine(datainputstream);
        try
        {
            // An empty or unparsable line yields 0.
            if(s.length() > 0)
                i = Integer.parseInt(s.trim());
        }
        catch(Exception _ex) { }
        return i;
    }

    private static String readLine(java.io.DataInputStream datainputstream)
    {
        String s = "";
        boolean flag = true;
        while(flag) 
            try
            {
                int b;
                char c;
                // Each byte maps to the char 0..255. CR is dropped and LF ends the line.
                if((b = datainputstream.readByte()) < 0)
                    c = (char)(b + 256);
                else
                    c = (char)b;
                if(c == '\n' || c == '\r')
                {
                    if(c == '\n')
                        flag = false;
                } else
                {
                    s = s + c;
                }
            }
            catch(Exception _ex)
            {
                // Any read error, including end of stream, discards the partial line and returns
                // an empty string.
                s = "";
                flag = false;
            }
        return s.toUpperCase();
    }

    private void loadTextTable(String as[], int i, int j)
        throws Exception
    {
        boolean flag = false;
        int k = 0;
        for(int l = 0; l < j; l++)
            as[l] = null;

        System.gc();
        logDebug(new StringBuffer().append("game_loadText:").append(i).toString());
        java.io.DataInputStream datainputstream = new java.io.DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(soundNames[groupIndex][i]).toString()));
        int i1 = 4096;
        // Stops after j lines, after 4096 bytes, or at the first read error. A final line with no
        // trailing LF is kept but not upper-cased.
        while(!flag) 
        {
            // Entries after the last one reached remain null.
            if(as[k] == null)
                as[k] = "";
            try
            {
                int b;
                char c;
                if((b = datainputstream.readByte()) < 0)
                    c = (char)(b + 256);
                else
                    c = (char)b;
                i1--;
                if(c == '\n' || c == '\r')
                {
                    if(c == '\n')
                    {
                        as[k] = as[k].toUpperCase();
                        k++;
                    }
                } else
                {
                    as[k] = as[k] + c;
                }
                if(i1 == 0 || k >= j)
                    flag = true;
            }
            catch(Exception _ex)
            {
                flag = true;
            }
        }
        datainputstream.close();
        System.gc();
    }

    private void selectLanguage()
        throws Exception
    {
        forceRepaint();
        releaseMenuData();
        clearStrings();
        loadStrings();
        loadLevelData(895);
        menuLevel = -1;
        // Both 0x800 and 0x1000 set. The first matching feature bit picks the label set, and with
        // none of them set, labels keeps its current value.
        if((displayState & 0x1800) == 6144)
        {
            pushMenu(10);
            if((featureFlags & 0x100000) == 0x100000)
                labels = headers;
            else
            if((featureFlags & 0x200000) == 0x200000)
                labels = labels2;
            else
            if((featureFlags & 0x400000) == 0x400000)
                labels = labelsC;
        } else
        {
            pushMenu(0);
        }
    }

    private void loadLevelData(int i)
        throws Exception
    {
        acquireBlob(i);
        // bankTable[i] is the start offset in the stream. The low half of bankTable[i+1] indexes
        // another entry whose high half selects the blob.
        short word0 = (short)((bankTable[i + 1] & 0xffff) >> 0);
        short word1 = (short)((bankTable[word0 + 0] & 0xffff0000) >> 16);
        energy = (bankTable[i + 0] & ~0) >> 0;
        // Stream layout: item count, menu count, then per menu a title id, one skipped byte, a
        // frame count and four bytes per frame.
        int j = nextStreamByte(word1);
        itemNames = new String[j];
        // Item names come from text resource 0, not from the blob. Entries the file does not reach
        // stay null and are logged below.
        loadTextTable(itemNames, 0, j);
        for(int k = 0; k < j; k++)
            if(itemNames[k] == null)
                logDebug(new StringBuffer().append("NULL NULL NULL --LINE:8616  ").append(k).toString());
            else
                itemNames[k] = itemNames[k].toUpperCase();

        if(App.isGameLinkEnabled())
        {
            String as[] = itemNames;
            itemNames = null;
            itemNames = new String[j + 1];
            for(int l = 0; l < j; l++)
                itemNames[l] = as[l];

            String as1[] = {
                "GET MORE GAMES", "+ DE JEUX", "ALTRI GIOCHI", "M\341S JUEGOS", "MEHR SPIELE"
            };
            // Indexed by groupIndex, so the language order here must match the language groups in
            // soundNames.
            itemNames[j] = as1[groupIndex];
        }
        int i1 = nextStreamByte(word1);
        menuStack = new int[i1];
        menuCursors = new int[i1];
        menuTitleIds = new int[i1];
        animationFrames = new int[i1][];
        for(int i2 = 0; i2 < i1; i2++)
        {
            int j2 = nextStreamByte(word1);
            nextStreamByte(word1);
            menuTitleIds[i2] = j2;
            int k2 = nextStreamByte(word1);
            animationFrames[i2] = new int[k2 * 4];
            for(int l2 = 0; l2 < k2; l2++)
            {
                int i3 = nextStreamByte(word1);
                int j3 = nextStreamByte(word1);
                int k3 = nextStreamByte(word1);
                int l3 = nextStreamByte(word1);
                animationFrames[i2][l2 * 4 + 0] = i3;
                animationFrames[i2][l2 * 4 + 1] = j3;
                // The third and fourth stream bytes of each frame are stored swapped.
                animationFrames[i2][l2 * 4 + 2] = l3;
                animationFrames[i2][l2 * 4 + 3] = k3;
            }

            // With the game link on, menu 0 gets one extra frame with fixed values, matching the
            // extra item name appended above.
            if(i2 == 0 && App.isGameLinkEnabled())
            {
                int ai[] = animationFrames[i2];
                animationFrames[i2] = null;
                animationFrames[i2] = new int[(k2 + 1) * 4];
                for(int j1 = 0; j1 < k2 * 4; j1++)
                    animationFrames[i2][j1] = ai[j1];

                animationFrames[i2][k2 * 4] = 52;
                animationFrames[i2][k2 * 4 + 1] = 148;
                animationFrames[i2][k2 * 4 + 2] = 2;
                animationFrames[i2][k2 * 4 + 3] = 0;
            }
        }

        // Requires at least two menus, the second with at least one frame.
        animationFrames[1][2] = hasSave ? 2 : 0;
        applyMusicLayout();
        applySoundLayout();
    }

    private void enterIntro()
        throws Exception
    {
        actionPending = true;
        byteCY = 0;
        loadSpriteTiles(2, false);
        loadSpriteTiles(30, false);
        loadSpriteTiles(26, false);
    }

    private void exitIntro()
    {
        releaseSprite(2);
        releaseSprite(30);
        releaseSprite(26);
    }

    private void updateScroll(int i)
        throws Exception
    {
        // Clamped so that a long stall moves scrolling and timers by at most 100.
        if(i > 100)
            i = 100;
        adTimer += i;
        if((displayState & 0x1800) != 6144)
        {
            advanceMarkers(i);
            if(soundEnabled && menuId != 9 && adTimer > 500 && canShowAd)
            {
                adTimer = 0;
                playSound(853);
                if(soundEnabled && !adDisabled)
                    playSoundPrefetched(853);
                if(adBanner.anyPlaying())
                    canShowAd = false;
            }
        }
        if(byteCY >= 3)
            return;
        if(docMode)
        {
            // Buffer height rounded down to whole lines, used as a ring. For example, bufferHeight
            // 100 with line height 12 gives 96.
            int j = (bufferHeight / countDh) * countDh;
            int k;
            // Scroll speed is countDr units of 1/256 pixel per 1000 time units, and inputCode 2
            // quadruples it. With countDr 3072 and i = 100, that is 307 units, about 1.2 pixels.
            if(inputCode == 2)
                k = (countDr * 4 * i) / 1000;
            else
                k = (countDr * i) / 1000;
            countDz -= k;
            // Keep shifting the current line until it has moved a full line height. Then draw the
            // next line into the ring and reset the offset.
            if(countDz >> 8 > -countDh)
            {
                drawDocLines(-(countDm << 8), countDg + (countDm - countDA) / countDh, 1);
            } else
            {
                countDz = 0;
                drawDocLines(countDj, countDg + (countDm - countDA) / countDh, 1);
                countDg++;
                countDj += countDh << 8;
                if(countDj >> 8 >= j)
                    countDj -= j << 8;
                // After the last line, automatic scrolling stops and the 0x90005 action is raised.
                if(countDg >= countDl)
                {
                    docMode = false;
                    handleAction(0x90005, 0);
                }
            }
        } else
        {
            elapsedTime2 += i;
            // byteCY 1 is manual line-by-line scrolling, stepping one line every 100. Otherwise
            // the countDv offset bounces between -5 and countDw+5 pixels, at i*8 units of 1/256
            // pixel.
            if(byteCY != 1)
            {
                if(byteDx == 1)
                {
                    countDv += i * 8;
                    if(countDv >> 8 > countDw + 5)
                        byteDx = 0;
                } else
                {
                    countDv -= i * 8;
                    if(countDv >> 8 < -5)
                        byteDx = 1;
                }
                // A held direction only starts moving the cursor once 400 has elapsed.
                if(elapsedTime2 > 400)
                    if(inputCode == 1)
                        moveCursorUp();
                    else
                    if(inputCode == 2)
                        moveCursorDown();
            } else
            if(elapsedTime2 > 100)
            {
                elapsedTime2 = 0;
                int l = (bufferHeight / countDh) * countDh;
                if(inputCode == 1)
                {
                    if(countDg > 0)
                    {
                        countDg--;
                        countDj -= countDh << 8;
                        if(countDj >> 8 < 0)
                            countDj = (l - countDh) << 8;
                        drawDocLines(countDj, countDg, 1);
                    }
                } else
                if(inputCode == 2 && (countDg + countDm / countDh) < countDl)
                {
                    int i1;
                    // Buffer row of the line just below the visible window, wrapped within the
                    // ring of l pixels.
                    if((i1 = countDj + (((countDm / countDh) * countDh) << 8)) >= (l << 8))
                        i1 -= l << 8;
                    drawDocLines(i1, countDg + countDm / countDh, 1);
                    countDg++;
                    countDj += countDh << 8;
                    if(countDj >> 8 >= l)
                        countDj -= l << 8;
                }
            }
        }
    }

    private void initTextRenderer(boolean flag)
        throws Exception
    {
        currentActorDs = new TextRenderer(this);
        currentActorDs.reset();
        if(flag)
            currentActorDs.setFont(Font.getFont(64, 0, 8));
        else
            currentActorDs.setImage(1004);
        countDt = currentActorDs.getHeight();
        // Line gap is a quarter of the glyph height, rounded up. Height 10 gives gap 3 and line
        // pitch 13.
        countDu = countDt + 3 >> 2;
        countDh = countDt + countDu;
        // Visible text height rounded down to whole lines. Screen 208 with topReserve 20 and pitch
        // 13 gives 14 lines, 182 pixels.
        countDm = ((screenHeight - 4) - topReserve) / countDh * countDh;
        backColor = 0xffffff;
        countDq = 0xffffff;
        if((displayState & 0x1800) == 6144)
            scrollLimit = (short)(108 / countDh + 5);
        else
            scrollLimit = (short)(108 / countDh - 1 + 5);
        scrollOffset2 = 0;
    }

    private void enterMenu()
        throws Exception
    {
        adTimer = 0;
        countDn = 14;
        docMode = false;
        byteCY = 0;
        countDr = 3072;
        menuLevel = -1;
        if(currentActorDs != null)
            currentActorDs.release();
        initTextRenderer(false);
        actorDE = activeRenderer;
        activeRenderer = currentActorDs;
        backgroundColor = 0x8a2133;
        countEw = 0xffffff;
        loadLevelData(895);
        loadSpriteTiles(20, false);
        if((displayState & 0x1800) == 6144)
        {
            handleCommand(80, 10);
            loadSpriteTiles(272, false);
        } else
        {
            ensureBackBuffer();
            playSound(853);
            canShowAd = true;
            handleCommand(80, 0);
            // countDo records that sprite set 36 is loaded, so re-entering the menu does not load
            // it again.
            if(countDo != 36)
            {
                countDo = 36;
                loadSpriteTiles(36, false);
            }
            if((displayState & 0x1002) == 4098 && adShown)
            {
                // displayState is changed here, which is why exitMenu also checks 4100 before
                // releasing sprite set 42.
                displayState = 4100;
                loadSpriteTiles(42, false);
                pushMenu(13);
            } else
            if((displayState & 0x1002) == 4098)
            {
                loadSpriteTiles(42, false);
                pushMenu(9);
            } else
            {
                canShowAd = true;
            }
        }
        inputCode = 0;
        elapsedTime2 = 0;
        actionPending = true;
    }

    private void exitMenu()
    {
        if(byteCY == 1)
            resetDocState();
        if(animationFrames != null)
        {
            releaseMenuData();
            if(currentActorDs != null)
                currentActorDs.release();
            currentActorDs = null;
        }
        activeRenderer = actorDE;
        if((displayState & 0x1800) == 6144)
        {
            releaseSprite(272);
        } else
        {
            playSoundOnce(853);
            releaseSounds();
            if(countDo == 36)
                releaseSprite(36);
            countDo = -1;
        }
        releaseSprite(20);
        // Mirrors both branches in enterMenu that load sprite set 42.
        if((displayState & 0x1004) == 4100 || (displayState & 0x1002) == 4098)
            releaseSprite(42);
    }

    static int indexOfChar(String s, int i, int j, char c)
    {
        // Scans [i, j) and returns j when c is not found.
        for(; i < j && s.charAt(i) != c; i++) { }
        return i;
    }

    int bankTable[];
    Image spriteImages[] = new Image[44];
    byte soundData[][] = new byte[2][];
    byte blobs[][] = new byte[16][];
    byte dataBuffer[];
    int currentSound = -1;
    int chunkIndex[];
    Image iconImages[] = new Image[44];
    boolean paused;
    int screenWidth;
    int screenHeight;
    boolean paused2;
    boolean exitRequested;
    int clipX;
    int clipY2;
    int clipWidth;
    int clipHeight;
    boolean active;
    boolean isVisible;
    boolean soundEnabled;
    int difficulty;
    boolean needsRedraw;
    int frameTick;
    int displayState;
    int stateTimer;
    boolean inMenu;
    byte keyBuffer[] = new byte[8];
    int enemyFlags[] = new int[6];
    int enemyHp[] = new int[6];
    int enemyMaxHp[] = new int[6];
    int activeIds[] = new int[2];
    int ballCounts[] = new int[6];
    int laneIds[] = new int[3];
    int laneProgress[] = new int[3];
    int laneMaxHp[] = new int[3];
    String labels[];
    int delays[] = new int[4];
    String headers[];
    String labels2[];
    String labelsC[];
    int clipY[] = new int[16];
    byte gameMode;
    byte inputCode;
    short elapsedTime2;
    int score2;
    byte groupIndex = 0;
    int energy;
    byte slotCount;
    int bankIndex;
    short fadeTimer;
    int levelOffset;
    int activeBuffer;
    boolean cellDirty;
    boolean flagBI;
    boolean hasSave;
    int featureFlags;
    int countCv;
    int countCw;
    int comboA;
    int countCy;
    int coinsCollected;
    int comboB;
    int comboC;
    int comboD;
    int bestScore2;
    int melodyNotes[];
    int markerX[];
    int markerY[];
    /**
     * Fixed point with 8 fractional bits; the integer part is the twinkle step.
     */
    int markerPhase[];
    int countCM;
    int countCN;
    String itemNames[];
    int animationFrames[][];
    int menuStack[];
    int menuCursors[];
    int menuTitleIds[];
    char charBuffer[] = new char[8];
    byte byteCY;
    short scrollLimit;
    short scrollOffset2;
    short menuId;
    short menuLevel;
    int countDg;
    int countDh;
    boolean docMode;
    /**
     * Ring-buffer row of the top visible line, in 1/256 pixel.
     */
    int countDj;
    boolean actionPending;
    int countDl;
    int countDm;
    int countDn;
    int countDo;
    int backColor;
    int countDq;
    int countDr;
    TextRenderer currentActorDs;
    int countDt;
    int countDu;
    int countDv;
    int countDw;
    byte byteDx;
    /**
     * Scroll offset in 1/256 pixel; negative while a line is moving up.
     */
    int countDz;
    int countDA;
    boolean adShown;
    boolean canShowAd;
    int adTimer;
    TextRenderer actorDE;
    int bufferHeight;
    AdBanner adBanner = null;
    int topReserve;
    TextRenderer activeRenderer;
    int backgroundColor;
    int countEw;
    boolean adDisabled = false;
    private static AppMain App;
    /**
     * Shared by all drawing helpers, each of which sets its own clip and colour first.
     */
    static Graphics g;


}
