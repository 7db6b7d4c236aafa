import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends Canvas implements Runnable {
    public GameEngine(AppMain appMain) {
        this.setFullScreenMode(true);
        this.appMain = appMain;
        inMenu       = false;

        try {
            backBuffer2 = Image.createImage("/label.png");

        } catch (IOException ioEx) {
            // On failure backBuffer2 stays null.
            return;
        }

    }

    public final void showNotify() {
        try {
            // Only a canvas paused by hideNotify is resumed.
            if (!paused2) return;

            this.resume();

            if (repaintRequested) {
                repaintRequested = false;
                this.repaint();
            }

        } catch (Exception ex) {
            logDebug("erro = " + ex.toString());
        }

    }

    public final synchronized void hideNotify() {
        try {
            if ((displayState & 0x1000) != 0) {
                adDisabled = true;
            }

            // Pausing happens only once. Later calls only update adDisabled.
            if (paused2) {
                return;
            }

            try {
                stopAllSounds();
                releaseSounds();

            } catch (Exception ex) {
                // If stopping the sounds fails, the flag is cleared so the next key is not
                // swallowed.
                adDisabled = false;

                ex.printStackTrace();
            }

            if (repaintRequested) {
                repaintRequested = false;
                this.repaint();
            }

            this.pause();

        } catch (Exception ex) {
            logDebug("erro = " + ex.toString());
        }

    }

    final synchronized void shutdown() {
        leaveScreen();

        System.currentTimeMillis();

    }

    private static int passThrough(int i) {
        return i;
    }



    protected final synchronized void keyPressed(int keyCode) {
        int i2 = 0;

        // 48 is KEY_NUM0. If the MIDlet has a "password" property, this key sets the cheat values
        // and skips normal key handling.
        if (keyCode == 48) {
            int i1 = 0;

            try {
                String string;

                if ((string = ((MIDlet) appMain).getAppProperty("password")) != null)
                    i1 = 1;
            } catch (Exception ex) {
                i1 = 0;
            }

            if (i1 != 0) {
                cheatEnabled = true;
                collected = (requiredCount = 20);
                score = 1000;
                return;
            }
        }

        // The first key after hideNotify marked adDisabled is consumed only to clear the flag.
        if (adDisabled) {
            if ((displayState & 0x1000) != 0) {
                if (soundEnabled)
                    playSoundPrefetched(853);
            }

            adDisabled = false;

            return;
        }

        try {
            keyCode = mapKeyCode(keyCode);

            // These codes bypass getGameAction and are passed on with action 0.
            if ((keyCode & 0xffff0) == 589824 || keyCode == -10)
                i2 = 0;
            else
                i2 = getGameAction(keyCode);

            handleKeyAction(passThrough(keyCode), i2);
        } catch (Exception l) {
            l.printStackTrace();
        } catch (Error l) {
            l.printStackTrace();
        }

        // Handlers only set repaintRequested, and it is flushed once here after handling.
        if (repaintRequested) {
            repaintRequested = false;
            this.repaint();
        }

    }

    protected final synchronized void keyReleased(int i) {

        handleKeyRelease(i, this.getGameAction(i));

        if (repaintRequested) {
            repaintRequested = false;
            this.repaint();
        }

    }

    final synchronized void startDisplay() throws Exception {
        // The first call fetches the Display and runs enterScreen with inMenu set, so run skips
        // updateState meanwhile.
        if (!paused) {
            display = Display.getDisplay(appMain);
            inMenu = true;

            enterScreen();

            inMenu = false;
            frameTick = 0;
            System.currentTimeMillis();

        } else {
            display.setCurrent(this);
        }

        // Resetting the tick time keeps setup time out of the first delta.
        lastTickTime = System.currentTimeMillis();

    }

    public final synchronized void paint(Graphics g) {
        // While exiting, paint still schedules run, because run performs the shutdown.
        if (exitRequested) {
            if (!paused2)
                display.callSerially(this);

            return;
        }

        // Drawing helpers use currentGraphics, so they only work during paint. It is null
        // afterwards.
        currentGraphics = g;

        if (showBusyIcon) {
            // The busy icon is centred assuming it is 16x24. Subtraction binds tighter than >>, so
            // a 176 px width gives 80.
            drawSpriteAt(2, screenWidth - 16 >> 1 ,
                           screenHeight - 24 >> 1 );

        } else if (!exitRequested) {
            try {
                stepGame();
            } catch (Exception l) {
            }

            if (active) {
                paintSoftKeys();
                active = false;
            }
        }

        currentGraphics = null;


        if (messages2 != null) {
            g.setClip(0, 0, 200, 40);
            g.setColor(0);
            g.fillRect(0, 0, 200, 40);
            g.setColor(0xffffff);
            g.drawChar('\u00df', 0, 0, 0);
        }

        if (!paused2)
            display.callSerially(this);
    }

    //Rodar Jogo ///////////////////////////////////
    public final synchronized void run() {
        if (paused2)
            return;

        if (exitRequested) {
            hideNotify();
            shutdown();

            if (appMain != null)
                ((MIDlet) appMain).notifyDestroyed();
            return;
        }

        try {
            long currentTimeMillis;

            // Elapsed milliseconds since the previous tick, capped at 200, so a long stall becomes
            // one bounded step. A 1500 ms gap gives 200.
            int tickDiv = (int)((currentTimeMillis = System.currentTimeMillis()) - lastTickTime);

            lastTickTime = currentTimeMillis;

            if (tickDiv > 200)
                tickDiv = 200;

            int i4 = tickDiv;

            if (!inMenu && !exitRequested)
                updateState(i4);
        } catch (Exception | Error e) {
            // Any failure in the tick ends the game in this same call.
            exitRequested = true;
        }

        frameTick++;

        if (exitRequested) {
            hideNotify();
            shutdown();

            if (appMain != null) {
                ((MIDlet) appMain).notifyDestroyed();
            }

            return;
        }

        // The game loop is a chain: run sleeps and repaints, and paint then schedules run again
        // with callSerially. Setting paused2 breaks the chain.
        try {
            Thread.sleep(30L);
        } catch (InterruptedException l) {
        }

        this.repaint();

    }

    private static void logDebug(String message) {
        System.out.println("DEBUG:" + message);
    }

    int[] bankTable;


    Image[] spriteImages = new Image[44];
    boolean adDisabled     = false;
    private static AppMain appMain;
    private static Display display;
    static Graphics currentGraphics;

    byte[][] soundData = new byte[2][];
    byte[][] blobs = new byte[16][];

    int currentSound = -1;
    int[] chunkIndex;

	/* icones */
    Image[] iconImages = new Image[44];
    int phase;

    long lastTickTime;
    boolean paused;//pausa
    int screenWidth;
    int screenHeight;



    boolean paused2;
    boolean exitRequested;
    int clipX;
    int clipWidth;
    int clipHeight;
    boolean active;
    boolean isVisible;
    boolean soundEnabled;
    boolean showBusyIcon = false;
    int difficulty;
    boolean inMenu;
    int frameTick;
    int displayState;//Máquina de estado
    int elapsedTime;

    boolean repaintRequested = false;
    boolean needsRedraw;
    byte[] keyBuffer = new byte[8];
    int[] enemyFlags = new int[6];
    int[] enemyHp = new int[6];
    int[] ballStates = new int[6];
    int[] gateState = new int[3];
    int[] posX = new int[4];
    int[] animTypes = new int[4];
    int[] slotStates = new int[4];
    int[] slotCounters = new int[4];
    boolean[] animActive = new boolean[4];
    int[] delays = new int[4];
    boolean[] activeFlags = new boolean[4];
    int[] slotValues = new int[4];

    int[][] animFrames = new int[4][4];

    int[] valueTable         = new int[16];
    byte   inputCode;
    short  elapsedTime2;

    int    score;

    boolean gameOver;
    int    score2;
    short  levelIndex;
    byte   slotCount;
    int    bankIndex;
    short  fadeTimer;
    int    comboCount;
    int    ammo;
    int    elapsedLimit;

    boolean frozen;
    int    activeBuffer;
    boolean cheatEnabled;
    int    requiredCount;
    int    collected;
    short  menuId;
    boolean actionPending;
    boolean canShowAd;

    int    adTimer;
    Image  backBuffer;
    Graphics backGraphics;
    int    viewOffsetY;
    int    bufferRows;
    int    bufferCols;
    int    bufferPixelWidth;
    int    scrollX;
    int    scrollY;
    int    mapColumns;
    int    leftPieceX;
    int    leftPieceW;
    int    rightPieceSrcX;
    int    rightPieceW;
    int    topPieceY;
    int    topPieceH;
    int    bottomPieceSrcY;
    int    bottomPieceH;
    int    colIndex;
    int    rowIndex;
    int    targetScrollX;
    int    targetScrollY;
    int    visibleRows;
    int    visibleCols;
    int    bufferWidth;
    int    bufferHeight;

    private void updateScrollTarget(int targetX, int targetY) {
        // Aims the view so (targetX, targetY) sits at its centre, clamped at 0. With visibleCols =
        // 11 the view is 176 px, so the target moves 88 px (22528 fixed) left.
        int destX = targetX - (visibleCols << 4 << 8) / 2;
        int destY = targetY - (visibleRows << 4 << 8) / 2;

        if(destX < 0)
            destX = 0;
        if(destY < 0)
            destY = 0;

        // The target only moves when it differs by more than 2 px, so small motions do not cause
        // scrolling.
        if(Math.abs(destX - targetScrollX) > (2 << 8))
            targetScrollX = destX;

        if(Math.abs(destY - targetScrollY) > (2 << 8))
            targetScrollY = destY;

    }

    private void setScrollPosition(int posX, int posY) {
        if(posX < 0)
            posX = 0;
        if(posY < 0)
            posY = 0;

        scrollX = posX;
        scrollY = posY;

        targetScrollX = scrollX;
        targetScrollY = scrollY;

        bufferRows = visibleRows;
        bufferCols = visibleCols;


        // Scroll values are 8.8 fixed point. >> 8 gives pixels and >> 12 gives the tile index,
        // since a tile is 16 px, which is 4096 in fixed point. One extra row and column are drawn
        // for partly visible tiles.
        int tileX = scrollX >> 8;
        int tileY = scrollY >> 8;
        drawTileRect(bankIndex, 0, 0, tileX, tileY, bufferCols + 1, bufferRows + 1);

        // The left and top pieces start a tile past the buffer with a width of -1 tile, so
        // drawScrollBuffer skips them. The right and bottom pieces show the buffer from offset 0.
        leftPieceX = bufferCols + 1 << 12;
        leftPieceW = -4096;
        rightPieceSrcX = 0;
        rightPieceW = bufferCols << 12;
        colIndex = 0;
        topPieceY = bufferRows + 1 << 12;
        topPieceH = -4096;
        bottomPieceSrcY = 0;
        bottomPieceH = bufferRows << 12;
        rowIndex = 0;
    }

    // The back buffer wraps around in both directions, so it is drawn in up to four pieces.
    private void drawScrollBuffer() {
        if (backBuffer == null) {
            return;
        }
        // Nothing is drawn in the bottom 32 px of the screen. Every piece's clip height is trimmed
        // to stop there.
        int limitY = screenHeight - 32;


        // Pieces narrower than one pixel are skipped.
        if (leftPieceW >> 8 > 0) {


            if(topPieceH >> 8 > 0)
            {

                // (v + 0xff) >> 8 converts fixed point to pixels, rounding up. 0x14 is TOP | LEFT.
                int clipH = (topPieceH + 0xff) >> 8;
                int yEnd = viewOffsetY + ((topPieceY + 0xff) >> 8);
                if(yEnd < limitY)
                {

                    if(yEnd + clipH > limitY)
                        clipH = limitY - yEnd;

                    currentGraphics.setClip((leftPieceX + 0xff) >> 8, yEnd, (leftPieceW + 0xff) >> 8, clipH);
                    currentGraphics.drawImage(backBuffer, (leftPieceX + 0xff) >> 8, viewOffsetY + ((topPieceY + 0xff) >> 8), 0x14);
                }
            }

            if(bottomPieceH >> 8 > 0)
            {

                int clipH = (bottomPieceH + 0xff) >> 8;

                if(viewOffsetY + clipH > limitY)
                    clipH = limitY - viewOffsetY;

                currentGraphics.setClip((leftPieceX + 0xff) >> 8, viewOffsetY, (leftPieceW + 0xff) >> 8, clipH);
                currentGraphics.drawImage(backBuffer, (leftPieceX + 0xff) >> 8, viewOffsetY - (bottomPieceSrcY >> 8), 0x14);
            }
        }


        if(rightPieceW >> 8 > 0)
        {

            if(topPieceH >> 8 > 0)
            {

                int clipH = (topPieceH + 0xff) >> 8;
                int yEnd = viewOffsetY + ((topPieceY + 0xff) >> 8);
                if(yEnd < limitY)
                {

                    if(yEnd + clipH > limitY)
                        clipH = limitY - viewOffsetY - ((topPieceY + 0xff) >> 8);

                    currentGraphics.setClip(0, yEnd, (rightPieceW + 0xff) >> 8, clipH);

                    currentGraphics.drawImage(backBuffer, -(rightPieceSrcX >> 8), viewOffsetY + ((topPieceY + 0xff) >> 8), 0x14);
                }
            }


            if(bottomPieceH >> 8 > 0)
            {

                int clipH = (bottomPieceH + 0xff) >> 8;

                if(viewOffsetY + clipH > limitY)
                    clipH = limitY - viewOffsetY;

                currentGraphics.setClip(0, viewOffsetY, (rightPieceW + 0xff) >> 8, clipH);
                currentGraphics.drawImage(backBuffer, -(rightPieceSrcX >> 8), viewOffsetY - (bottomPieceSrcY >> 8), 0x14);
            }
        }
    }

    private void scrollRight(int stepHint) {
        int oldTileX = (scrollX >> 8) >> 4;


        int step = stepHint;
        // The step is cut so scrollX stops exactly at targetScrollX. At scrollX = 1000 with target
        // 1100 and a hint of 256, the step is 100.
        if (scrollX + step > targetScrollX) {
            step = targetScrollX - scrollX;
        }

        scrollX += step;

        boolean crossedTile = oldTileX != ((scrollX >> 8) >> 4);


        leftPieceX -= step;
        leftPieceW += step;
        rightPieceSrcX += step;


        if (leftPieceW >> 8 > 0) {

            rightPieceW = (bufferPixelWidth << 8) - leftPieceW;



            // The left piece has grown a full tile past the buffer width, so the layout wraps. For
            // example, with a 192 px buffer and a 208 px left piece, rightPieceW is -16 px and
            // newLeftW becomes 0. The screen-left strip then starts one tile into the buffer and
            // spans its full width.
            if (rightPieceW >> 8 <= -16) {




                int newLeftW = -(rightPieceW + 4096);
                leftPieceX = (bufferPixelWidth << 8) - newLeftW;
                leftPieceW = newLeftW;


                rightPieceSrcX = newLeftW + 4096;
                rightPieceW = (bufferPixelWidth << 8) - newLeftW;
                // After the wrap, the next column entering the view is written at buffer x 0.
                colIndex = 0;
            }
        }

        // A column is redrawn only when the view crosses a 16 px boundary. The new column is the
        // one just past the right edge of the view and goes into buffer column colIndex.
        if (leftPieceW >> 8 >= 0 && crossedTile) {

            if(topPieceH >> 8 >= 0 && topPieceY >> 8 >= 0)
            {

                // When the buffer is also wrapped vertically, the column is written in two runs.
                // rowsA fills from the wrap row (srcY) to the bottom of the buffer, and rowsB
                // fills the rest from the top. With bufferRows = 10 and the wrap 3 tiles down,
                // rowsA = 8 and rowsB = 3.
                int srcY = bottomPieceSrcY >> 12 << 4;
                int rowsA = (bufferRows + 1) - (srcY >> 4);
                int rowsB = (bufferRows + 1) - rowsA;

                drawTileRect(bankIndex, colIndex, srcY, (scrollX >> 8) + (bufferCols << 4), (scrollY >> 8), 1, rowsA);
                drawTileRect(bankIndex, colIndex, 0, (scrollX >> 8) + (bufferCols << 4), (scrollY >> 8) + (rowsA << 4), 1, rowsB);
            } else {

                drawTileRect(bankIndex, colIndex, 0, (scrollX >> 8) + bufferPixelWidth, (scrollY >> 8), 1, bufferRows + 1);
            }
            colIndex += 16;
        }
    }

    private void scrollLeft(int stepHint) {
        int oldTileX = scrollX >> 12;


        int step = stepHint;
        if (scrollX - step < targetScrollX) {
            step = scrollX - targetScrollX;
        }

        scrollX -= step;

        boolean crossedTile = oldTileX != (scrollX >> 12);



        // The strip position from before the move decides which buffer column receives the newly
        // exposed column.
        int prevSrcX = rightPieceSrcX;


        leftPieceX += step;
        leftPieceW -= step;
        rightPieceSrcX -= step;



        // This strip widens only while it is narrower than the buffer.
        if (rightPieceW < (bufferPixelWidth << 8)) {
            rightPieceW += step;
        }


        // Wrap for leftward motion: once the strip source reaches buffer x 0, the pieces are
        // rebuilt from the overshoot.
        if (rightPieceSrcX >> 8 <= 0) {

            int newSrcX = -rightPieceSrcX;
            leftPieceX = newSrcX;
            leftPieceW = (bufferPixelWidth << 8) - newSrcX;
            rightPieceSrcX = (bufferPixelWidth + 16 << 8) - newSrcX;
            rightPieceW = newSrcX;
            colIndex = bufferPixelWidth;
        }

        if (crossedTile) {

            // The target is the tile column just left of the old strip start. Going below 0 wraps
            // it to the last buffer column (bufferCols * 16).
            colIndex = ((prevSrcX >> 8) >> 4) << 4;

            colIndex -= 16;
            if (colIndex < 0) {
                colIndex = bufferCols << 4;
            }

            if(topPieceH >> 8 >= 0 && topPieceY >> 8 >= 0)
            {

                int srcY = bottomPieceSrcY >> 12 << 4;
                int rowsA = (bufferRows + 1) - (srcY >> 4);
                int rowsB = (bufferRows + 1) - rowsA;
                drawTileRect(bankIndex, colIndex, srcY, scrollX >> 8, scrollY >> 8, 1, rowsA);
                drawTileRect(bankIndex, colIndex, 0, scrollX >> 8, (scrollY >> 8) + (rowsA << 4), 1, rowsB);
            } else {

                drawTileRect(bankIndex, colIndex, 0, scrollX >> 8, scrollY >> 8, 1, bufferRows + 1);
            }
        }
    }

    private void scrollDown(int stepHint) {
        int oldTileY = (scrollY >> 8) >> 4;


        int step = stepHint;
        if (scrollY + step > targetScrollY) {
            step = targetScrollY - scrollY;
        }

        scrollY += step;
        boolean crossedTile = oldTileY != ((scrollY >> 8) >> 4);


        topPieceY -= step;
        topPieceH += step;
        bottomPieceSrcY += step;



        if (topPieceH >> 8 > 0) {
            bottomPieceH = (bufferRows << 12) - topPieceH;

            // The same wrap rule as scrollRight, applied to rows: it triggers once the top piece
            // is a full tile taller than the buffer.
            if (bottomPieceH >> 8 <= -16) {
                int newTopH = -(bottomPieceH + 4096);
                topPieceY = (bufferRows << 12) - newTopH;
                topPieceH = newTopH;
                bottomPieceSrcY = newTopH + 4096;
                bottomPieceH = (bufferRows << 12) - newTopH;
                rowIndex       = 0;
            }
        }

        // The new row is the one just below the view, at map y scrollY + bufferRows * 16. It is
        // written at buffer row rowIndex and split in two runs when the buffer is also wrapped
        // horizontally.
        if (topPieceH >> 8 >= 0 && crossedTile) {

            if(leftPieceW >> 8 >= 0 && leftPieceX >> 8 >= 0)
            {

                int srcX = rightPieceSrcX >> 12 << 4;
                int colsA = (bufferCols + 1) - (srcX >> 4);
                int colsB = (bufferCols + 1) - colsA;

                drawTileRect(bankIndex, srcX, rowIndex, scrollX >> 8, (scrollY >> 8) + (bufferRows << 4), colsA, 1);
                drawTileRect(bankIndex, 0, rowIndex, (scrollX >> 8) + (colsA << 4), (scrollY >> 8) + (bufferRows << 4), colsB, 1);
            } else {
                drawTileRect(bankIndex, 0, rowIndex, scrollX >> 8, (scrollY >> 8) + (bufferRows << 4), bufferCols + 1, 1);
            }

            rowIndex += 16;
        }
    }

    private void scrollUp(int stepHint) {
        int oldTileY = scrollY >> 12;


        int step = stepHint;
        if (scrollY - step < targetScrollY) {
            step = scrollY - targetScrollY;
        }

        scrollY -= step;
        boolean crossedTile = oldTileY != (scrollY >> 12);
        int prevSrcY = bottomPieceSrcY;
        topPieceY += step;
        topPieceH -= step;
        bottomPieceSrcY -= step;

        if (bottomPieceH < (bufferRows << 12)) {
            bottomPieceH += step;
        }

        if (bottomPieceSrcY >> 8 <= 0) {
            int newSrcY = -bottomPieceSrcY;
            topPieceY = newSrcY;
            topPieceH = (bufferRows << 12) - newSrcY;
            bottomPieceSrcY = (bufferRows + 1 << 12) - newSrcY;
            bottomPieceH = newSrcY;
            rowIndex = bufferRows << 4;
        }

        if (crossedTile) {
            // Like scrollLeft: the row above the old strip start is refilled, wrapping to the last
            // buffer row when it goes below 0.
            rowIndex = ((prevSrcY >> 8) >> 4) << 4;
            rowIndex -= 16;
            if (rowIndex < 0) {
                rowIndex = bufferRows << 4;
            }

            if(leftPieceW >> 8 >= 0 && leftPieceX >> 8 >= 0)
            {
                int srcX = rightPieceSrcX >> 12 << 4;
                int colsA = (bufferCols + 1) - (srcX >> 4);
                int colsB = (bufferCols + 1) - colsA;
                drawTileRect(bankIndex, srcX, rowIndex, scrollX >> 8, scrollY >> 8, colsA, 1);
                drawTileRect(bankIndex, 0, rowIndex, (scrollX >> 8) + (colsA << 4), scrollY >> 8, colsB, 1);
            } else {
                drawTileRect(bankIndex, 0, rowIndex, scrollX >> 8, scrollY >> 8, bufferCols + 1, 1);
            }
        }
    }

    private void ensureBackBuffer() {
        if (backBuffer == null) {
            // With the 0x1000 bit set, the buffer is the screen size plus 16 px width. Otherwise
            // it is the visible tiles plus one tile each way. It is created only once, so later
            // size changes keep the first buffer.
            if ((displayState & 0x1000) == 4096) {
                bufferWidth = screenWidth;
                bufferHeight = screenHeight;
                bufferWidth += 16;
            } else {
                bufferWidth = (visibleCols << 4) + 16;
                bufferHeight = (visibleRows << 4) + 16;
            }

            backBuffer = Image.createImage(bufferWidth, bufferHeight);
        }

        if (backGraphics == null)
            backGraphics = backBuffer.getGraphics();
    }

    // Copies 16x16 tiles of the map in the given bank into the back buffer.
    private void drawTileRect(int bank, int startX, int startY, int srcX, int srcY, int widthTiles, int heightTiles)
    {

        int tileW = 16;
        int tileH = 16;

        // bankTable packs several fields per entry. The high 16 bits of entry bank are the map row
        // stride. The low 16 bits of entry bank + 1 point at another entry, whose high 16 bits
        // select the tile sheet in spriteImages.
        short tilesPerRow = (short)((bankTable[bank + 0] & 0xffff0000) >> 16);

        short spriteIdx = (short)(bankTable[bank + 1] & 0xffff);

        phase = (short)((bankTable[spriteIdx + 0] & 0xffff0000) >> 16);

        // The top 8 bits of entry bank + 1 select which byte array in soundData holds the map.
        byte  mapIdx    = (byte)((bankTable[bank + 1] & 0xff000000) >> 24);
        byte[] mapData  = soundData[mapIdx];
        spriteImages[phase].getHeight();


        // Map index of the first tile: the column (srcX / 16) wraps modulo mapColumns, then the
        // row adds srcY / 16 rows of tilesPerRow bytes. For example srcX = 40, srcY = 32,
        // mapColumns = 20 and tilesPerRow = 20 give 2 + 2 * 20 = 42.
        int tileIdx = (srcX >> 4) % mapColumns + (srcY >> 4) * tilesPerRow;
        int spriteY = 0;
        int spriteX = 0;
        int tileOx = startX;







        for (int ty = 0; ty < heightTiles; ty++)
        {

            int tileCx = tileOx;

            for (int tx = 0; tx < widthTiles; tx++)
            {

                // An index outside the map array reads as -1, which is treated the same as an
                // empty cell and leaves that buffer cell untouched.
                byte flatIdx = (tileIdx + tx >= 0 && tileIdx + tx < mapData.length) ? mapData[tileIdx + tx] : -1;

                if (flatIdx != -1)
                {

                    // The tile sheet is laid out 8 tiles across. Tile 13 comes from sheet pixel (5
                    // * 16, 1 * 16) = (80, 16).
                    spriteX = (flatIdx & 15) % 8 << 4;
                    spriteY = flatIdx >> 3 << 4;
                    int clipX = 0 + spriteX;
                    int clipY = 0 + spriteY;


                    // The clip is one 16x16 buffer cell and the whole sheet is drawn shifted, so
                    // only the selected tile lands inside the cell.
                    backGraphics.setClip(tileCx, startY, tileW, tileH);
                    backGraphics.drawImage(spriteImages[phase], tileCx - clipX, startY - clipY, 20);
                }

                tileCx += tileW;
            }


            // Each row moves one tile down in the buffer and one map row down. tileCx restarts
            // from startX.
            startY += tileH;
            tileIdx += tilesPerRow;
        }

    }

    private void beginStage() throws Exception {

        enterIntro();


        // The state is assigned directly after the sprites load, so no exit handler for the
        // previous state runs.
        initSprites();

		/* inicia o estado depois da introducao */
        displayState = 0x4000;
        elapsedTime = 0;
        needsRedraw = true;

        dispatchState();
    }

    private void startUp() {
        try {
            saveSettings();
            releaseGame();

            exitIntro();

            return;
        } catch ( Exception ex) {
            ex.printStackTrace();
        } catch ( Error er) {
            er.printStackTrace();
        }
    }

    /**
     * The state bits are checked in priority 0x2000, 0x1000, 0x4000. If none is set, nothing runs.
     */
    private void dispatchState() throws Exception  {
        try {

            if ((displayState & 0x2000) != 0)
                initUi();
            else if ((displayState & 0x1000) != 0)
                enterMenu();
            else if ((displayState & 0x4000) != 0)
                startLevel2();

            return;
        } catch ( Exception ex) {
            ex.printStackTrace();
        } catch ( Error er) {
            er.printStackTrace();
        }
    }

    private void exitState() {
        try
        {

            if ((displayState & 0x2000) != 0)
                unloadLevel();
            else if ((displayState & 0x1000) != 0)
                exitMenu();
            else if ((displayState & 0x4000) != 0)
                endLevel();

            return;
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
        }
        catch ( Error er)
        {
            er.printStackTrace();
        }
    }

    private void resetState(boolean flag) {
        try
        {

            inputCode = 0;

            elapsedTime2 = 0;

            // true pauses a 0x2000 state. false sets active, which makes the next paint draw the
            // soft keys once.
            if (flag)
            {

                if ((displayState & 0x2000) != 0)
                {
                    try
                    {
                        pauseGame();

                    }
                    catch ( Exception exception) { }
                }
            }
            else
                active = true;

            actionPending = true;

            return;
        }
        catch ( Exception exception1)
        {
            exception1.printStackTrace();
        }
        catch ( Error error)
        {
            error.printStackTrace();
        }
    }

    private void setActive(boolean on) {
        try
        {

            inputCode = 0;

            elapsedTime2 = 0;

            if (!on)
            {

                if ((displayState & 0x2000) != 0)
                {

                    try
                    {
                        resetState(true);
                    }
                    catch ( Exception ex)
                    {

                        leaveScreen();

                        ((MIDlet) appMain).notifyDestroyed();
                        return;
                    }

                }
                else if ((displayState & 0x1000) != 0 && ((displayState & 0x1800) != 6144) && (menuId != 9) && (displayState != 0x1004))
                {
                    // Runs only with 0x1000 set, 0x800 not also set, menuId not 9 and the state
                    // not exactly 0x1004.
                    playSoundOnce(853);

                    releaseSounds();
                    canShowAd = false;
                }

            }
            else if ((displayState & 0x1000) != 0 && ((displayState & 0x1800) != 6144) && (menuId != 9) && (displayState != 0x1004))
            {

                playSound(853);

                canShowAd = true;
            }

            actionPending = true;
            adTimer       = 0;

            return;
        }
        catch ( Exception exception2)
        {
            exception2.printStackTrace();
        }
        catch ( Error error1)
        {
            error1.printStackTrace();
        }
    }

    private void switchState(int newState) throws Exception {
        try
        {

            // Exit is skipped when both 0x1000 and 0x800 are set. Failures are printed and not
            // passed to callers.
            if ((displayState & 0x1800) != 6144)
                exitState();

            System.gc();

            displayState = newState;

            dispatchState();

            return;
        }
        catch ( Exception exception)
        {
            exception.printStackTrace();
        }
        catch ( Error error)
        {
            error.printStackTrace();
        }
    }

    private void updateState(int deltaTicks) throws Exception {
        if (frozen)
            return;


        if (exitRequested)
            return;

        // elapsedTime accumulates only while needsRedraw is set.
        if (needsRedraw) {
            elapsedTime += deltaTicks;
        }
        try
        {

            if ((displayState & 0x2000) != 0)
                update(deltaTicks);
            else if ((displayState & 0x1000) != 0)
                updateScroll(deltaTicks);
            else if ((displayState & 0x4000) != 0)
                tickStage(deltaTicks);

            return;
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
        }
        catch ( Error er)
        {
            er.printStackTrace();
        }
    }

    private void handleKeyAction(int keyCode, int action) throws Exception {
        try
        {

            if ((displayState & 0x2000) != 0)
                handleInput(keyCode, action);
            else if ((displayState & 0x1000) != 0)
                handleAction(keyCode, action);
            else if ((displayState & 0x4000) != 0)
                checkMelodyKey(keyCode);

            return;
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
        }
        catch ( Error er)
        {
            er.printStackTrace();
        }
    }

    private void handleKeyRelease(int keyCode, int action) {
        try
        {

            if ((displayState & 0x2000) != 0)
                onPointerReleased(keyCode, action);
            else if ((displayState & 0x1000) != 0)
                resetInput();

            return;
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
        }
        catch ( Error er)
        {
            er.printStackTrace();
        }
    }

    private void stepGame() {
        if (exitRequested) {
            return;
        }
        try {

            if ((displayState & 0x2000) != 0)
                paintFrame();
            else if ((displayState & 0x1000) != 0)
                paintScreen();
            else if ((displayState & 0x4000) != 0)
                drawStageLabel();

            return;
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
        }
        catch ( Error er)
        {
            er.printStackTrace();
        }
    }

    Image backBuffer2 = null;
    String[] messages2 = null;

}
