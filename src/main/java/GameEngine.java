/*
 * Runs a MIDP game on one Canvas. It has a splash, a menu system, and a play mode in which up to
 * four actors walk a node graph between nine stations while orders are served. The bits of
 * displayState pick the top-level state: 0x4000 splash, 0x1000 menu, 0x2000 play, and 0x1800 the
 * pause menu over play. paintState, updateState, handleKeyAction and handleKeyRelease all dispatch
 * on those bits, and inside play gameMode picks level play, scene loading or cutscene. Graphics,
 * maps, sound data and menu tables come from bankTable, a packed int table read from data.bin,
 * through reference-counted loads into spriteImages, blobs and mapBanks. The loop is a chain in
 * which paint schedules run, run updates and repaints, and suspended breaks it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * A Canvas that also runs as a thread body. Sound playback goes through the player cache in
 * SoundCache, and raw data goes through bankTable and blobs.
 */
public final class GameEngine extends Canvas implements Runnable {
   /**
    * Set by the constructor. It is used for getAppProperty, the game-link calls and
    * notifyDestroyed when the loop ends.
    */
   private static AppMain appMain;
   /**
    * Fetched on the first startDisplay. paint and run use it to schedule the next run through
    * callSerially.
    */
   private static Display display;
   /**
    * Packed resource table read from data.bin. Most entries keep two signed 16-bit values in the
    * high and low halves of a word, and an entry index usually names a few consecutive words.
    * Several entries hold a reference count in one half, so loads and releases must stay paired.
    */
   int[] bankTable;
   /**
    * Decoded images by image slot, the high half of a tile entry. drawTile reads them as sprite
    * sheets, and releaseTile nulls a slot when its count reaches zero.
    */
   Image[] spriteImages = new Image[44];
   /**
    * Map tile bytes by map number. loadMap fills a bank, and drawTileRect and writeByte read and
    * write it.
    */
   byte[][] mapBanks = new byte[2][];
   /**
    * Raw .dat data by blob slot. A slot stays filled while its reference count in bankTable is
    * above zero.
    */
   byte[][] blobs = new byte[16][];
   /**
    * The byte count loadImage reads and the buffer it reads into. Both are only used during a
    * single loadImage call and are dropped at its end.
    */
   int bufferPos;
   byte[] buffer;
   /**
    * -1 loads images unchanged, 1 tints grey palette entries with loadModeArgs[0], and 2 swaps
    * palette colours through a blob. recolorPixels reads both fields while a PNG is being loaded.
    */
   int loadMode = -1;
   int[] loadModeArgs;
   /**
    * Images read from the /f/ folder for the same slots as spriteImages. drawSpriteMirrored draws
    * from this set.
    */
   Image[] iconImages = new Image[44];
   /**
    * Target of every draw helper. paint sets it to the screen Graphics and clears it afterwards,
    * while drawDocLines, drawMenuLabel and beginSceneLoad point it at an off-screen Graphics.
    */
   static Graphics currentGraphics;
   int tileSheetIndex;
   /**
    * Time of the previous run call; the difference gives the frame delta passed to updateState.
    */
   long lastTickTime;
   /**
    * True once enterScreen has completed every set-up step; leaveScreen clears it after teardown.
    */
   boolean screenReady;
   int screenWidth;
   int screenHeight;
   /**
    * Set while hidden or exiting. run returns at once and paint stops scheduling run while it is
    * true, so the frame chain halts.
    */
   boolean suspended;
   boolean exitRequested;
   /**
    * Logical clip rectangle used by drawTile, fillClipRect and drawClipRect. setClipRect only
    * stores it, and the helpers apply it when they draw.
    */
   int clipX;
   int clipY;
   int clipWidth;
   int clipHeight;
   /**
    * When true, the next paint draws the soft-key labels and clears it, so labels are not redrawn
    * every frame.
    */
   boolean softKeysDirty;
   /**
    * Set by the splash key code. It makes the new-game command open the stage menu (menu 12)
    * instead of starting stage 0.
    */
   boolean stageSelectUnlocked;
   boolean soundEnabled;
   int soundVolume;
   /**
    * True while startDisplay runs enterScreen, so a run call arriving meanwhile skips updateState.
    */
   boolean settingUp;
   int frameTick;
   /**
    * Top-level state bits: 0x4000 splash, 0x1000 menu, 0x2000 play. 0x1800 marks the pause menu
    * over play. Low bits mark variants, such as 0x2001 for continue and 0x1002 or 0x1004 for the
    * menu after the splash.
    */
   int displayState;
   /**
    * Milliseconds of running time, advanced while clockRunning is set. Its bits drive blinking:
    * bit 8 toggles every 256 ms, and bit 10 every 1024 ms.
    */
   int elapsedTime;
   boolean clockRunning;
   /**
    * History of the last eight inputCode values, with the newest at index 7. It is shifted on each
    * key release in play.
    */
   byte[] keyBuffer = new byte[8];
   /**
    * Orders of waiting customers, packed at the front; -1 is empty. The low byte indexes
    * itemRequired, and bit 0x10000000 marks a special order that raises combo.
    */
   int[] customerOrders = new int[6];
   /**
    * Remaining and starting patience per customer, in ms. updatePatience subtracts elapsed time,
    * and the bars show the used share.
    */
   int[] customerPatience = new int[6];
   int[] customerMaxPatience = new int[6];
   /**
    * The rival's two hands. They use the same item flag bits as handItems, and -1 is empty.
    */
   int[] botHandItems = new int[2];
   /**
    * Item in each cooking slot (-1 for none), its timer in ms and its state 0 to 3. Slots 0 to 2
    * serve the rival and slots 3 and up the player, whose list starts at row 3.
    */
   int[] cookerItems = new int[6];
   int[] cookerTimers = new int[6];
   int[] cookerStates = new int[6];
   /**
    * One order per counter (-1 for empty), the ingredient bits delivered to it so far, and its
    * patience in ms.
    */
   int[] counterOrders = new int[3];
   int[] counterProgress = new int[3];
   int[] counterPatience = new int[3];
   int[] counterMaxPatience = new int[3];
   /**
    * Item kept on each of the two shelves (-1 for none) and its stack count, 0 to 3.
    */
   int[] shelfItems = new int[2];
   int[] shelfStock = new int[2];
   /**
    * Recipe masks of the current book. Bits 0x10 to 0x2000 name the ten ingredients, with bit
    * 0x10<<i for ingredient i, so 0x60 needs ingredients 1 and 2.
    */
   int[] itemRequired;
   /**
    * Display names of the current book, indexed by the low byte of an order.
    */
   String[] recipeNames;
   /**
    * The player's two hands; -1 is empty. Flag bits tested by the stations are 0x1000000 for a
    * customer order, 0x8000000 for a box, and 0x100000 for an ingredient a counter takes. 0x200000
    * marks one a shelf takes, 0x400000 one a cooker takes, and 0x800000 one the bonus station
    * takes back. The low 16 bits carry the ingredient bit.
    */
   int[] handItems = new int[2];
   /**
    * Item type per recipe, parallel to itemRequired. It selects the finished-dish sprite in
    * dishIcons.
    */
   byte[] itemTypes;
   /**
    * Per-actor state for four actors: 0 is the player's actor, 1 the rival or tutorial guide, and
    * 2 and 3 extra walkers enabled by feature bits. Positions are pixels times 256.
    */
   boolean[] actorActive = new boolean[4];
   int[] actorX = new int[4];
   int[] actorY = new int[4];
   /**
    * Node the actor stands on (a row of nodeLinks), the next waypoint on its path, and its final
    * goal node.
    */
   int[] actorNodes = new int[4];
   int[] actorNextNodes = new int[4];
   int[] actorGoalNodes = new int[4];
   int[] abSlots = new int[4];
   /**
    * True while moving or facing left. drawFrame flips the frame with it.
    */
   boolean[] actorFacingLeft = new boolean[4];
   /**
    * Shelf-stocking animation state: a countdown in ms, a flag that is set while stocking, and the
    * shelf being stocked.
    */
   int[] actorStockTimers = new int[4];
   boolean[] actorStocking = new boolean[4];
   int[] actorShelves = new int[4];
   String[] recipeNamesBook0;
   String[] recipeNamesBook1;
   String[] recipeNamesBook2;
   String[] menuItems;
   String[] cookerStateNames;
   String[] tutorialTexts;
   String[] messages;
   int[] itemCounts = new int[4];
   int[] itemLimits = new int[4];
   byte[][] paletteData = new byte[4][15];
   /**
    * Hop distance of each node to the current goal, filled by buildPath; -1 means not reached.
    */
   byte[] nodeDepth = new byte[15];
   /**
    * One animation player per actor, started with entries from actorAnimIds.
    */
   AnimationPlayer[] actorAnims = new AnimationPlayer[4];
   /**
    * Lines of the current cutscene text file, indexed by the message operand of the script.
    */
   String[] cutsceneLines;
   /**
    * Which pictureIds entries the current cutscene has loaded, so endStage releases exactly those.
    */
   boolean[] pictureLoaded = new boolean[17];
   int[] cooldowns = new int[3];
   int[] cooldownMax = new int[3];
   int[] moveDelays = new int[4];
   /**
    * Queued player orders, each packed as code | left<<16 | right<<8 | station, up to eight.
    * advance takes them from the front whenever the player's actor is idle.
    */
   int[] commandQueue = new int[8];
   /**
    * Eight score pop-ups, each with a position in 1/256 pixels, its remaining life in ms and the
    * value shown.
    */
   boolean[] effectActive = new boolean[8];
   int[] effectX = new int[8];
   int[] effectY = new int[8];
   int[] effectLife = new int[8];
   int[] effectValue = new int[8];
   /**
    * Animation entry per actor and direction: 0 walking sideways, 1 walking up, 2 walking down, 3
    * the stocking or action animation. -1 marks none.
    */
   int[][] actorAnimIds = new int[4][4];
   /**
    * Recipe index of each order of the level. Entries at or above levelOrderCount are -1.
    */
   int[] orderQueue = new int[16];
   int[] savedOrderQueue = new int[16];
   /**
    * Sub-state of play: 1 level play, 2 scene loading, 3 cutscene. During the splash the same
    * field counts the three logo stages 1 to 3.
    */
   byte gameMode;
   /**
    * Pending input command. Play, the lists and the menus each give its values their own meaning,
    * such as 1 up, 2 down and 5 confirm in lists.
    */
   byte inputCode;
   /**
    * Milliseconds since the last key event, used for key repeat in menus and documents.
    */
   short keyHoldTimer;
   /**
    * Score of the current level. totalScore adds it when the level ends.
    */
   int score;
   boolean sceneLoaded;
   /**
    * Run of special orders served, 0 to 4. It selects the rank text messages[35 + combo] and the
    * number of combo sprites.
    */
   int combo;
   int totalScore;
   /**
    * Row of languageFiles in use; -1 until a language has been stored.
    */
   byte languageIndex = 0;
   /**
    * Read cursor into a blob for nextStreamByte. It must be set before the first read.
    */
   int streamPos;
   /**
    * Index of the next sceneResources entry to load; -1 stops loading.
    */
   short sceneLoadStep;
   byte actorCount;
   /**
    * Map entry of the loaded level, used by drawTileRect, scrolling and writeByte.
    */
   int mapResource;
   short fadeTimer;
   /**
    * Milliseconds since the focus label last changed.
    */
   int focusedLabelTimer;
   /**
    * Milliseconds since the last customer arrived; above elapsedLimit the next one spawns.
    */
   int spawnTimer;
   int elapsedLimit;
   int customerLimit;
   int counterCount;
   int customerCount;
   /**
    * Recipe the rival is working on. The ingredient bits already in its pot are kept in
    * botPotContents.
    */
   int botOrder;
   int botPotContents;
   /**
    * Reward scale of the rival's current recipe. updateSprites sets both from its ingredient
    * count.
    */
   int bonusDivisor;
   int bonusBase;
   int botScore;
   boolean botHasOrder;
   /**
    * Set by pauseGame. render then shows the pause screen, and the next key opens the pause menu.
    */
   boolean frozen;
   /**
    * Bitmap-font renderer for the play and cutscene screens, created in initUi.
    */
   TextRenderer textPainter;
   /**
    * Open station list in play, 0 for none. Values 20 to 28 are cutscene, result and end screens.
    */
   int menuMode;
   /**
    * Top row of the four-row scrolling customer and counter lists.
    */
   int scrollOffset;
   /**
    * Cursor row in the open list, and the end row one past its last row.
    */
   int cursorIndex;
   int cursorMax;
   /**
    * When set, the next arrival of the player's actor applies no action.
    */
   boolean skipNextArrival;
   /**
    * -1 when no popup is pending; otherwise the next non-navigation input clears it.
    */
   byte popupState;
   int recipeNamesBook0Count;
   int menuItemCount;
   int cookerStateNameCount;
   int recipeNamesBook1Count;
   int recipeNamesBook2Count;
   int tutorialTextCount;
   int messageCount;
   /**
    * True while the tutorial guide walks. handleKey ignores play input then.
    */
   boolean busy;
   /**
    * An extra animation player that advance runs while it is active.
    */
   AnimationPlayer currentCell;
   boolean tutorialMode;
   /**
    * Index of the text bubble shown: tutorialTexts in play, cutsceneLines in cutscenes; -1 for
    * none.
    */
   int activeMessage;
   /**
    * Countdown in ms for script waits. handleKey sets -1 when a key ends a tutorial bubble.
    */
   int waitTimer;
   /**
    * Read position and current opcode of the running script. Cutscenes use cutsceneScript and the
    * tutorial uses tutorialScript.
    */
   int scriptPos;
   byte scriptOp;
   /**
    * pictureIds entry shown in the cutscene panel, -1 for none.
    */
   int pictureIndex;
   int cutsceneLineCount;
   /**
    * Text timer, advanced by six per ms in cutscenes.
    */
   int textTicks;
   /**
    * List mode wanted by the current tutorial task. The matching hand rows are kept in
    * tutorialLeftSlot and tutorialRightSlot, where 14 means any row.
    */
   int tutorialMenuMode;
   boolean flagBF;
   /**
    * When set in the tutorial, the camera follows the guide instead of the player.
    */
   boolean cameraOnGuide;
   int tutorialLeftSlot;
   /**
    * Player setting stored in the settings record. In play it shows the station number markers.
    */
   boolean optionEnabled;
   int tutorialRightSlot;
   /**
    * Set when an order is finished or lost. advance then resolves the counters once the message
    * has slid out.
    */
   boolean roundEnding;
   /**
    * Set by the right key in the counter list; any key hides it again.
    */
   boolean detailShown;
   /**
    * Station index 0 to 8 that the selection frame marks.
    */
   int selectedStation;
   int commandCount;
   /**
    * The order being carried out, in queueCommand's layout.
    */
   int pendingAction;
   /**
    * Pulse of the selection frame, in pixels times 256, running from 0 to 7.
    */
   int selectionAnim;
   /**
    * Running index of the counter or customer whose patience label shows, -1 for none.
    */
   int focusedLabel;
   /**
    * Countdown before the bonus station refills. bonusCount holds how many bonus items it has.
    */
   int bonusTimer;
   int bonusCount;
   /**
    * Shelf, 0 or 1, shown by the shelf list.
    */
   int activeSlot;
   /**
    * True while the cursor sits on the end row, which is drawn as the hint text under the list.
    */
   boolean atEnd;
   /**
    * Keeps the cooker warning sound to one play per blink phase.
    */
   boolean cookerBlinkPlayed;
   /**
    * Walking speed. Multiplied by the frame delta, it gives the step in 1/256 pixels.
    */
   int moveSpeed;
   /**
    * Message bubble state. Form 1 adds an icon, and phase 1 slides in, 0 holds, 2 slides out. The
    * offset is the slide in 1/256 pixels, and the timer is in ms, with -1 holding.
    */
   int messageForm;
   int messagePhase;
   int messageOffset;
   int messageTimer;
   /**
    * Text of the bubble; an empty string means no bubble.
    */
   String messageText;
   /**
    * Top-line toast: centred, or scrolling in from the right. Its time is 0 for none and -1 until
    * cleared, with a position in 1/256 pixels and a width in pixels.
    */
   boolean toastCentered;
   int toastTime;
   int toastX;
   int toastWidth;
   int toastColor;
   String toastText;
   /**
    * Row marked for the left and right hand in the open list, -1 for none.
    */
   int leftSlot;
   int rightSlot;
   /**
    * Box on offer at station 5, -1 for none.
    */
   int boxItem;
   /**
    * Counter that got a box and earns a bonus on completion, -1 for none.
    */
   int boostedCounter;
   boolean hasSave;
   /**
    * stageFeatures entry of the current stage. The low byte is the order count, and higher bits
    * switch features such as the rival (0x8000) or the box (0x10000).
    */
   int featureFlags;
   /**
    * Stage 0 to 11; stage 0 runs as the tutorial.
    */
   int stageIndex;
   /**
    * Orders ended in this level, served or lost. The level ends when it reaches levelOrderCount.
    */
   int closedOrders;
   /**
    * Orders the rival finished. It also selects the rival's next order, counted from the end of
    * orderQueue.
    */
   int botServedOrders;
   /**
    * Orders the player completed. The result screen shows them as a share of levelOrderCount.
    */
   int servedOrders;
   /**
    * Orders in the level, taken from the low byte of featureFlags.
    */
   int levelOrderCount;
   /**
    * Cooking slots in use: 6, or 4 in the tutorial.
    */
   int cookerSlotCount;
   /**
    * Next orderQueue entry to spawn.
    */
   int nextOrderIndex;
   /**
    * Saved run, written to the settings record by saveSettings and restored by restoreSavedGame.
    */
   int savedTotalScore;
   int savedBotScore;
   int savedCombo;
   int savedStageIndex;
   int savedBotServedOrders;
   int savedScore;
   int savedClosedOrders;
   int savedServedOrders;
   /**
    * Set when a stage's cutscene starts; cleared when the player retries after failing.
    */
   boolean firstLoad;
   /**
    * Highest totalScore reached, kept in the settings record.
    */
   int bestTotalScore;
   /**
    * Debounce after a confirm, counted down by advance. A confirm while it is above zero is
    * dropped.
    */
   int confirmDelay;
   /**
    * Bit 1 is set while some counter is in its last patience quarters, and bit 2 while some
    * customer is.
    */
   byte alertMask;
   /**
    * Image shown by screen 28, -1 until drawFrame loads it.
    */
   int introImage;
   /**
    * Key codes of the splash key code, and in codeKeyIndex the position of the next expected key.
    */
   int[] codeKeys;
   /**
    * Eight sparkles on the splash and menu backdrop, each with a position in pixels and a phase in
    * 1/256 steps.
    */
   int markerX[];
   int markerY[];
   int markerPhase[];
   /**
    * Milliseconds spent in the current splash stage.
    */
   int splashTimer;
   int codeKeyIndex;
   /**
    * Menu labels from the menu text file, indexed by the first int of each menuTable item.
    */
   String[] itemNames;
   /**
    * Menus by id, with four ints per item: label, command, visibility flag and argument. Flag 0
    * hides an item, 1 shows it without letting the cursor stop on it, and 2 and up make it
    * selectable.
    */
   int[][] menuTable;
   /**
    * Menu ids from the root at index 0 to the open menu at menuLevel.
    */
   int[] menuStack;
   /**
    * Cursor item per menu id, so each menu keeps its place when reopened.
    */
   int[] menuCursors;
   /**
    * itemNames index of each menu's title.
    */
   int[] menuTitleIds;
   //=== document display
   String[] docLines;
   /**
    * Raw bytes of the document being parsed, dropped as soon as it is parsed.
    */
   byte[] docBytes;
   /**
    * Flags per document line: bit 1 is a header line, drawn black, and bit 2 a centred line.
    */
   int[] docLineFlags;
   /**
    * Text of the screenMode 3 dialog.
    */
   String dialogText;
   /**
    * Eight characters kept in the settings record.
    */
   char[] charBuffer = new char[8];
   /**
    * Menu sub-screen: 0 list, 1 document, 3 dialog, 8 best score.
    */
   byte screenMode;
   /**
    * Menu rows that fit, set in initTextRenderer; submenus use two fewer.
    */
   short scrollLimit;
   /**
    * First item shown in the list, the open menu id, its item count, and the depth in menuStack
    * (-1 for none).
    */
   short menuScrollTop;
   short menuId;
   short itemCount;
   short menuLevel;
   /**
    * Parse position and byte count of docBytes.
    */
   int docPos;
   int docLength;
   /**
    * Document line at the top of the view. It is negative during the auto-scroll lead-in.
    */
   int docTopLine;
   /**
    * Text line pitch in pixels: the font height plus lineGap.
    */
   int lineHeight;
   /**
    * True for auto-scrolling documents, false for key-scrolled ones.
    */
   boolean docMode;
   /**
    * Buffer row where the top line sits, in pixels times 256. It wraps inside the ring of whole
    * lines in the back buffer.
    */
   int docBufferY;
   /**
    * Forces a full repaint, including the soft-key strip, on the next paint; the paint code clears
    * it.
    */
   boolean actionPending;
   /**
    * Lines in the parsed document.
    */
   int docLineCount;
   /**
    * Height of the text area, a multiple of lineHeight.
    */
   int docViewHeight;
   /**
    * Left and right text margin in pixels.
    */
   int docMargin;
   /**
    * 36 while backdrop sprite set 36 is loaded, -1 otherwise.
    */
   int menuSpriteSet;
   /**
    * Colour of normal document and menu text. screenColor is the colour of the item under the
    * cursor.
    */
   int backColor;
   int screenColor;
   /**
    * Auto-scroll speed in 1/256 pixel per second.
    */
   int docScrollSpeed;
   //=== display/render
   TextRenderer menuFont;
   int fontHeight;
   int lineGap;
   /**
    * Scroll of an over-long label under the cursor, in pixels times 256, bouncing past 0 and
    * scrollMax. scrollDir 1 moves right.
    */
   int scrollPos;
   int scrollMax;
   byte scrollDir;
   /**
    * Left edge of the 126-pixel menu column.
    */
   int menuX;
   /**
    * Sub-line offset of the auto-scroll, in negative pixels times 256.
    */
   int docScrollOffset;
   int docTop;
   /**
    * True on a start with no language stored, so the language menu comes first.
    */
   boolean firstRun;
   /**
    * Menu music has yet to start; updateMenu retries it every 500 ms.
    */
   boolean menuMusicPending;
   /**
    * Milliseconds since the menu opened; keys are ignored for the first 500 ms.
    */
   int menuTimer;
   /**
    * Renderer to restore when a screen that replaced activeRenderer ends.
    */
   TextRenderer savedRenderer;
   /**
    * Characters that fit in a list row, and in charWidth the width of one character, both from
    * initUi.
    */
   int columns;
   int charWidth;
   /**
    * Off-screen ring buffer holding the scrolling map in play and the document lines in menus.
    * backGraphics draws into it.
    */
   Image backBuffer;
   Graphics backGraphics;
   /**
    * Screen y where the map view starts.
    */
   int    viewOffsetY;
   /**
    * Tile rows and columns kept in the ring, copied from visibleRows and visibleCols.
    */
   int    bufferRows;
   int    bufferCols;
   /**
    * visibleCols times 16.
    */
   int    bufferPixelWidth;
   /**
    * Map scroll in pixels times 256, and the map size in tiles.
    */
   int scrollX;
   int scrollY;
   int mapWidth;
   int mapHeight;
   /**
    * Pieces of the wrapped ring shown on screen, in pixels times 256. setScrollPosition sets their
    * starting values.
    */
   int    leftPieceX;
   int    leftPieceW;
   int    rightPieceSrcX;
   int    rightPieceW;
   int    topPieceY;
   int    topPieceH;
   int    bottomPieceSrcY;
   int bottomPieceH;
   /**
    * Buffer column and row, in pixels, where the next tile column or row is drawn.
    */
   int bufferColX;
   int    bufferRowY;
   /**
    * Scroll position the camera eases toward.
    */
   int    targetScrollX;
   int    targetScrollY;
   /**
    * Tiles that fit on screen, from computeViewport.
    */
   int visibleRows;
   int    visibleCols;
   /**
    * Back buffer size in pixels.
    */
   int bufferHeight;
   int bufferWidth;
   SoundCache soundCache = null;
   /**
    * CRC-32 table, built on first use; crcReady tells whether it has been built.
    */
   long[] crcTable = new long[256];
   int crcReady = 0;
   /**
    * Seeded from the clock, so each start draws different orders.
    */
   Random random = new Random(System.currentTimeMillis());
   // soft-key label texts
   String[] hudLabels = new String[9];
   /**
    * Command code of each soft key, 0 for none. The low 16 bits index hudLabels.
    */
   int leftKey = 0;
   int rightKey = 0;
   /**
    * Soft-key label size in pixels.
    */
   int buttonWidth;
   int buttonHeight;
   /**
    * Renderer used to draw soft-key labels.
    */
   TextRenderer activeRenderer;
   /**
    * Off-screen label images of the two soft keys and their Graphics, built in initMenu.
    */
   static Image leftKeyImage;
   static Image rightKeyImage;
   static Graphics leftKeyGraphics;
   static Graphics rightKeyGraphics;
   /**
    * Fill colour and text colour of the soft-key labels.
    */
   int backgroundColor;
   int softKeyTextColor;
   //=== pattern codes, one per stage
   final int[] stageFeatures = {1310721, 2113541, 4211722, 1130501, 2187274, 4408330, 1267978, 2353932, 4423436,
   1305352, 2359050, 4980495};
   final short[] stationRects = {0, 112, 48, 128, 64, 8, 96,
   102, 192, 16, 48, 80, 80, 160, 32, 112, 144, 160, 32, 112,
   208, 160, 32, 96, 16, 308, 48, 32, 96, 308, 48, 32,
   176, 308, 47, 32};
   // each row: x, y, then four neighbour row indices (-1 = none)
   final short[][] nodeLinks = {{69, 162, 11, 1, -1, -1}, {69, 228, 0, 2, -1, -1}, {69, 300, 1, -1, 8, 3},
           {128, 300, 10, -1, 2, 4}, {196, 300, 5, -1, 3, -1}, {196, 210, 6, 4, -1, -1}, {196, 133, -1, 5, 9, 7},
           {210, 133, -1, -1, 6, -1}, {32, 300, -1, -1, -1, 2}, {128, 133, -1, 10, 11, 6}, {128, 228, 9, 3, -1, -1},
           {69, 133, -1, 0, -1, 9}};
   // --- Lookup tables ---
   // Code for each of the nine menu entries, compared against the slot codes
   final byte[] stationNodes = {
   0, 9, 7, 1, 10, 5, 8, 3, 4
   };
   // key codes of the digit keys 1 to 9
   final int[] digitKeyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57};
   final short[] stationNumberPositions = {20, 96, 102, 92, 215, 60, 82, 236,
   150, 236, 212, 222, 16, 290, 125, 320, 218, 318};
   /**
    * Picture sprite entries for cutscene op 15. Entry 14 is drawn inside a framed panel instead of
    * at the corner.
    */
   final int[] pictureIds = {572, 260, 256, 252, 248, 288, 284, 316, 312, 510, 506, 502, 568, 308, 302, 498};
   /**
    * Cutscene block per stage, played before the level; -1 plays none.
    */
   final byte[] introScripts = {0, -1, -1, -1, 4, -1, 8, 5, -1, -1, 9, -1};
   /**
    * Cutscene block per stage, played after a passed level. 20 chooses block 10 or 11 by the rival
    * result.
    */
   final byte[] outroScripts = {1, 2, 3, -1, -1, -1, -1, -1, 20, -1, 20, 7};
   /**
    * Cutscene ops: 1 m shows cutsceneLines[m], 8 t waits t*100 ms or a key, 15 p shows picture p,
    * and 127 ends a block. skipScriptOps counts 127 markers to reach block n.
    */
   final byte[] cutsceneScript = {15, 0, 8, 5, 15, 12, 1, 0, 8, 30, 15, 6, 8, 15, 15, 12, 1, 1, 8, 40, 15, 0, 8, 20, 15, 1, 8, 10,
           1, 2, 8, 30, 1, 3, 8, 30, 15, 5, 8, 30, 15, 4, 1, 4, 8, 30, 15, 6, 8, 20, 15, 2, 1, 5, 8, 20, 15, 14, 8, 30,
           127, 15, 2, 8, 5, 1, 6, 8, 30, 15, 3, 1, 7, 8, 30, 15, 2, 1, 8, 8, 30, 127, 15, 2, 8, 5, 15, 3, 1, 9, 8, 30,
           15, 6, 8, 30, 127, 15, 1, 8, 10, 1, 10, 8, 50, 15, 5, 8, 30, 15, 4, 1, 11, 8, 40, 1, 12, 8, 40, 15, 6, 8,
           10, 15, 0, 8, 10, 1, 13, 8, 40, 127, 15, 10, 8, 10, 15, 15, 1, 0, 8, 40, 15, 1, 8, 20, 15, 15, 1, 1, 8, 40,
           15, 10, 1, 2, 8, 60, 15, 4, 8, 20, 15, 15, 1, 3, 8, 40, 15, 10, 1, 4, 8, 60, 15, 9, 1, 5, 8, 60, 127, 15, 9,
           8, 10, 1, 6, 8, 40, 15, 10, 1, 7, 8, 40, 15, 15, 1, 8, 8, 60, 15, 10, 1, 9, 8, 60, 15, 9, 1, 10, 8, 40, 127,
           127, 15, 11, 8, 10, 1, 19, 8, 40, 15, 3, 1, 20, 8, 40, 15, 15, 1, 21, 8, 40, 15, 4, 1, 22, 8, 40, 15, 11, 1,
           23, 8, 40, 127, 15, 8, 8, 5, 15, 7, 1, 24, 8, 40, 15, 7, 1, 25, 8, 60, 15, 8, 1, 26, 8, 40, 15, 7, 1, 27, 8,
           60, 127, 15, 13, 1, 28, 8, 60, 15, 8, 1, 29, 8, 60, 127, 15, 13, 8, 10, 1, 30, 8, 40, 15, 8, 1, 31, 8, 60,
           127, 15, 8, 8, 10, 1, 32, 8, 40, 15, 7, 1, 33, 8, 60, 127};
   /**
    * Tutorial ops, read by runScript. 1 m is a bubble, 20 m a bubble that waits for a key, 5 c
    * sends the guide to station c, 8 t waits, and 9 r brings a customer with recipe r. 16 sets the
    * list mode, 17 t a toast, and 6, 18 and 19 the wanted hand rows.
    */
   final byte[] tutorialScript = {8, 1, 1, 0, 5, 6, 9, 2, 20, 1, 16, 1, 17, 2, 6, 0, 5, 0, 20, 3, 16, 7, 17, 26, 6, 14, 5, 2, 20,
           5, 16, 3, 17, 6, 19, 1, 4, 5, 1, 20, 7, 16, 5, 17, 8, 6, 14, 5, 0, 20, 9, 16, 7, 17, 27, 18, 14, 5, 8, 20,
           10, 16, 2, 17, 11, 19, 0, 2, 5, 7, 20, 12, 16, 8, 17, 13, 18, 0, 5, 4, 20, 14, 16, 6, 17, 15, 6, 0, 8, 2,
           20, 16, 16, 6, 17, 28, 6, 0, 5, 1, 20, 17, 16, 5, 17, 18, 18, 3, 5, 0, 20, 19, 16, 7, 17, 20, 19, 14, 14, 5,
           7, 20, 21, 16, 8, 17, 22, 6, 0, 5, 0, 20, 23, 16, 7, 17, 24, 6, 14, 20, 25, 8, 10, 4};
   /**
    * Scene loading list; each entry's top byte gives its kind. Entries 0 to 19 also serve as
    * sprite entries in their low 24 bits. 0 to 9 are ingredient icons used when bit 0x100000 is
    * clear, and 10 to 19 are icons of ingredients an order still lacks.
    */
   final int[] sceneResources = {16777290, 16777358, 16777398, 16777334, 16777406, 16777346, 16777370, 16777310, 16777378,
           16777386, 16777286, 16777354, 16777394, 16777330, 16777402, 16777342, 16777366, 16777306, 16777374,
           16777382, 16777846, 16777858, 16777854, 16777894, 16777870, 16777830, 16777866, 16777826, 16777882,
           16777902, 16777510, 16777514, 16777566, 16777538, 16777458, 16777922, 16777918, 16777914, 16777518,
           16777862, 16777810, 16777898, 16777886, 16777556, 16777552, 16777906, 16777282, 16777362, 16777350,
           16777338, 16777326, 16777302, 16777842, 16777850, 536872133, 268436585, 268436631, 268436550, 16777834,
           16777890, 16777390, 16777298, 16777294, 16777794, 134218578, 16777822, 16777818, 16777814, 16777874,
           16777560, 16777548, 16777544, 16777806, 16777802, 16777798};
   /**
    * Patience label icon for each level 0 to 3.
    */
   final int[] patienceIcons = {682, 678, 674, 670};
   /**
    * Patience icons used for special orders.
    */
   final int[] specialPatienceIcons = {344, 340, 336, 332};
   /**
    * Icon per ingredient 0 to 9.
    */
   final int[] ingredientIcons = {66, 134, 174, 110, 190, 122, 146, 86, 162, 170};
   /**
    * Item code per ingredient 0 to 9, as it goes into a hand. The low 16 bits hold bit 0x10<<i:
    * index 0 is 0x210010, bit 0x10 plus flags 0x10000 and 0x200000.
    */
   final int[] ingredientCodes = {2162704, 2162720, 8454208, 4259968, 1114368, 4325888, 4326400, 4327424, 1183744, 1187840};
   /**
    * Station, as an index into stationNodes, that supplies each ingredient.
    */
   final byte[] ingredientStations = {8, 8, 8, 8, 8, 2, 2, 2, 2, 2};
   /**
    * Recipes per book, the length of each book's arrays; new orders are drawn modulo this.
    */
   final byte[] bookOrderCounts = {9, 14, 20};
   /**
    * Book 0 recipe masks, parallel to itemTypesBook0.
    */
   final int[] itemRequiredBook0 = {4192, 2832, 9296, 8768, 1600, 8224, 9232, 8272, 96};
   final byte[] itemTypesBook0 = {0, 0, 1, 1, 1, 8, 2, 3, 3};
   final int[] itemRequiredBook1 = {144, 9216, 8464, 9232, 8272, 8784, 896, 3088, 2448, 2064, 336, 2432, 5120, 5376};
   final byte[] itemTypesBook1 = {6, 2, 2, 2, 3, 3, 4, 6, 10, 6, 2, 9, 5, 5};
   final int[] itemRequiredBook2 = {9296, 656, 8224, 8256, 8768, 656, 2448, 784, 784, 1792, 2448, 2176, 3344, 784, 144, 4096, 5120,
           5376, 5376, 256};
   final byte[] itemTypesBook2 = {6, 2, 8, 8, 4, 4, 10, 4, 9, 9, 10, 10, 10, 4, 9, 5, 5, 5, 5, 7};
   /**
    * Colour of the small state square per cooker state 0 to 3.
    */
   final int[] cookerStateColors = {16288817, 49152, 16711680, 0};
   /**
    * Finished-dish sprite per item type 0 to 10.
    */
   final int[] dishIcons = {236, 224, 220, 216, 212, 208, 204, 200, 196, 232, 228};
   /**
    * Idle animations of actor 2, chosen at random in pickNextTarget.
    */
   int[] actor2IdleAnims = { 1460, 1424, 1442 };
   // text resources, one row per language
   final String[][] languageFiles = {{"e_menu_text.txt", "e_string.txt", "e_cutscene1.txt", "e_cutscene2.txt", "e_credits.txt",
           "e_howtoplay.txt"},
           {"f_menu_text.txt", "f_string.txt", "f_cutscene1.txt", "f_cutscene2.txt", "f_credits.txt",
           "f_howtoplay.txt"},
           {"i_menu_text.txt", "i_string.txt", "i_cutscene1.txt", "i_cutscene2.txt", "i_credits.txt",
           "i_howtoplay.txt"},
           {"g_menu_text.txt", "g_string.txt", "g_cutscene1.txt", "g_cutscene2.txt", "g_credits.txt",
           "g_howtoplay.txt"},
           {"s_menu_text.txt", "s_string.txt", "s_cutscene1.txt", "s_cutscene2.txt", "s_credits.txt",
           "s_howtoplay.txt"}};
   /**
    * Set by hideNotify in a menu state. paintScreen shows resumeText, and the next key only clears
    * it.
    */
   boolean resumePending = false;
   String resumeText = null;
   /**
    * True during forceRepaint; paint then draws only sprite 2.
    */
   boolean repainting = false;
   /**
    * Asks the next key event or showNotify to repaint.
    */
   boolean repaintRequested = false;
   /**
    * Optional image drawn at the bottom of the play screen, read from /label.png.
    */
   Image labelImage = null;
   String[] linesFF = null;
   /**
    * The last few sound errors; the list is cleared once more than three pile up.
    */
   Vector soundErrors = new Vector<>();

   // a player together with the sound id it was created for
   static class SoundSlot {
      Player player = null;
      int soundId = 0;
   }

   // keeps up to 20 cached players, one per sound id
   final class SoundCache implements PlayerListener {
      /**
       * A null slot is free; storePlayer fills the first free one.
       */
      SoundSlot[] slots = new SoundSlot[20];
      private final GameEngine engine;

      {
         // Kept so the sound code can reach the engine's tables, blobs and volume.
         this.engine = GameEngine.this;
      }

      /**
       * Stops, deallocates and closes each cached player, then replaces the slot array. Every
       * sound must then be prepared again before it can play.
       */
      final void releaseAll() {
         for(int slot = 0; slot < 20; ++slot) {
            try {
               if (this.slots[slot] != null) {
                  this.slots[slot].player.stop();
                  this.slots[slot].player.removePlayerListener(this);
                  this.slots[slot].player.deallocate();
                  this.slots[slot].player.close();
                  this.slots[slot].player = null;
                  this.slots[slot].soundId = 0;
                  this.slots[slot] = null;
               }

               this.slots[slot] = null;
            } catch (Exception ex) {
               ex.printStackTrace();
            } catch (Error err) {
               err.printStackTrace();
            }
         }

         // The old array is dropped before System.gc so its players can be collected.
         this.slots = null;
         System.gc();
         this.slots = new SoundSlot[20];
      }

      /**
       * Returns the cached player for soundId, or builds one from the sound data. Returns null
       * when building fails.
       */
      final Player preparePlayer(int soundId) {
         Player player = null;
         boolean isWav = false;
         boolean isAmr = false;
         boolean isMidi = false;
         // Ids above 853 up to 892 are created as AMR and the rest as MIDI.
         if (soundId > 0 && soundId <= 0) {
            isWav = true;
         } else if (soundId > 853 && soundId <= 892) {
            isAmr = true;
         } else {
            isMidi = true;
         }

         // A cached player is returned unchanged, with its volume as set when it was built.
         if ((player = this.findPlayer(soundId)) != null) {
            return player;
         } else {
            boolean blobTaken = false;
            try {
               // Holds the blob while copying, so it cannot be freed mid-copy. The reference is
               // dropped again once the player exists.
               this.engine.acquireBlob(soundId);
               blobTaken = true;
               // the bank table gives the blob, the offset and the length of the sound data
               short entry = (short)(this.engine.bankTable[soundId + 1] & 0xffff);
               short blobIndex = (short)((this.engine.bankTable[entry] & -65536) >> 16);
               int offset = this.engine.bankTable[soundId];
               byte[] data = new byte[(short)((this.engine.bankTable[soundId + 1] & -65536) >> 16)];

               // Copies the sound's bytes out of the shared blob, as the player reads from its own
               // stream.
               for(int k = 0; k < data.length; ++k) {
                  data[k] = this.engine.blobs[blobIndex][k + offset];
               }

               ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length);
               if (isWav) {
                  player = Manager.createPlayer(stream, "audio/x-wav");
               } else if (isAmr) {
                  player = Manager.createPlayer(stream, "audio/amr");
               } else {
                  player = Manager.createPlayer(stream, "audio/midi");
               }

               // realize prepares the data. Only non-MIDI players are prefetched here;
               // loopPrefetched prefetches again before it loops.
               player.realize();
               if (!isMidi) {
                  player.prefetch();
               }

               player.addPlayerListener(this);
               // Must come before setSoundVolume, which finds the player through the slot table.
               // When all 20 slots are taken the player is not stored: preparePlayer still returns
               // it, but later lookups miss it and releaseAll never closes it.
               this.storePlayer(soundId, player);
               this.setSoundVolume(soundId, this.engine.soundVolume);
               stream.close();
               this.engine.releaseBlobRef(soundId);
            } catch (Exception ex) {
               // A player that was not stored is closed, as releaseAll never sees it, and the
               // blob taken above is handed back.
               if (player != null && this.findPlayer(soundId) != player) {
                  player.close();
                  player = null;
               }
               if (blobTaken) {
                  this.engine.releaseBlobRef(soundId);
               }
               // Keeps at most three error texts: a fourth clears the list.
               this.engine.soundErrors.addElement(ex.toString());
               if (this.engine.soundErrors.size() > 3) {
                  this.engine.soundErrors.removeAllElements();
               }

               System.out.println(new StringBuffer().append("sound erro !!").append(soundId).toString());
            } catch (Error err) {
               err.printStackTrace();
            }

            return player;
         }
      }

      /**
       * Plays a sound once. Every cached player is stopped first, so only one sound plays at a
       * time.
       */
      final void play(int soundId) {
         if (this.engine.soundEnabled) {
            Player player;
            // A sound with no player is prepared on demand; if that fails, the sound is skipped.
            if ((player = this.findPlayer(soundId)) == null && (player = this.preparePlayer(soundId)) == null) {
               return;
            }

            try {
               // State 400 is Player.STARTED, so a sound that is already playing is left alone.
               if (player.getState() != 400) {
                  for(int slot = 0; slot < 20; ++slot) {
                     if (this.slots[slot] != null) {
                        stopPlayer(this.slots[slot].player);
                     }
                  }

                  player.setLoopCount(1);
                  player.start();
                  // soundVolume 0 to 5 maps onto the 0 to 100 level, so 2 gives 40.
                  int level = this.engine.soundVolume * 100 / 5;
                  ((VolumeControl)player.getControl("VolumeControl")).setLevel(level);
               }

            } catch (Exception ex) {
            } catch (Error err) {
            }
         }
      }

      /**
       * Loops an already cached sound without end. Unlike play, it never creates a player, so
       * an id that was not started before stays silent.
       */
      final void loopPrefetched(int soundId) {
         if (this.engine.soundEnabled) {
            Player player;
            if ((player = this.findPlayer(soundId)) != null) {
               try {
                  if (player.getState() != 400) {
                     for(int slot = 0; slot < 20; ++slot) {
                        if (this.slots[slot] != null) {
                           stopPlayer(this.slots[slot].player);
                        }
                     }

                     player.prefetch();
                     player.setLoopCount(-1);
                     player.start();
                     int level = this.engine.soundVolume * 100 / 5;
                     ((VolumeControl)player.getControl("VolumeControl")).setLevel(level);
                  }
               } catch (Exception ex) {
                  ex.printStackTrace();
               } catch (Error err) {
                  err.printStackTrace();
               }

            }
         }
      }

      /**
       * Stops the cached player for the id.
       */
      final void stop(int soundId) {
         Player player = this.findPlayer(soundId);

         try {
            if (player != null) {
               stopPlayer(player);
            }
         } catch (Exception ex) {
            ex.printStackTrace();
         } catch (Error err) {
            err.printStackTrace();
         }

      }

      /**
       * Stops every cached player but keeps them for reuse.
       */
      final void stopAll() {
         try {
            for(int slot = 0; slot < 20; ++slot) {
               if (this.slots[slot] != null && this.slots[slot].player != null) {
                  stopPlayer(this.slots[slot].player);
               }
            }

         } catch (Exception ex) {
            ex.printStackTrace();
         } catch (Error err) {
            err.printStackTrace();
         }
      }

      /**
       * True if any cached player is in the started state. updateMenu uses it to know that the
       * menu music began.
       */
      final boolean anyPlaying() {
         for(int slot = 0; slot < 20; ++slot) {
            if (this.slots[slot] != null && this.slots[slot].player.getState() == 400) {
               return true;
            }
         }

         return false;
      }

      /**
       * Puts the player in the first free slot; with all 20 taken nothing is stored.
       */
      private void storePlayer(final int id, final Player stored) {
         int slot = 0;

         while(slot < 20) {
            if (this.slots[slot] != null) {
               ++slot;
            } else {
               // The anonymous subclass fills its fields in an instance initializer.
               this.slots[slot] = new SoundSlot() {
                  {
                     this.player = stored;
                     this.soundId = id;
                  }
               };
               break;
            }
         }

      }

      /**
       * Linear search in which the first slot with the id wins.
       */
      private Player findPlayer(int soundId) {
         Player player = null;

         for(int slot = 0; slot < 20; ++slot) {
            if (this.slots[slot] != null && this.slots[slot].soundId == soundId) {
               player = this.slots[slot].player;
               break;
            }
         }

         return player;
      }

      /**
       * No events are handled; the listener is only registered.
       */
      public final void playerUpdate(Player player, String event, Object eventData) {
      }

      /**
       * Stop failures from players in the wrong state are ignored.
       */
      private void stopPlayer(Player player) {
         try {
            if (player != null) {
               player.stop();
            }
         } catch (IllegalStateException ex) {
         } catch (MediaException ex) {
         }

      }

      /**
       * volume uses the same 0 to 5 scale as soundVolume. Nothing happens if the id has no cached
       * player.
       */
      private void setSoundVolume(int soundId, int volume) {
         int level = volume * 100 / 5;
         Player found;
         if ((found = this.findPlayer(soundId)) != null) {
            ((VolumeControl)found.getControl("VolumeControl")).setLevel(level);
         }
      }
   }

   /**
    * Must run before any other sound call; enterScreen runs it first.
    */
   private void initSounds() throws Exception {
      this.soundCache = new SoundCache();
   }

   /**
    * Builds and caches the player without playing it, so a later play finds it cached.
    */
   private void prepareSound(int soundId) throws Exception {
      this.soundCache.preparePlayer(soundId);
   }

   /**
    * Synchronized on the engine so play and loop calls from the game thread and the UI thread do not
    * interleave.
    */
   private synchronized void playSound(int soundId) {
      this.soundCache.play(soundId);
   }

   private synchronized void loopSound(int soundId) {
      this.soundCache.loopPrefetched(soundId);
   }

   private void stopSound(int soundId) {
      this.soundCache.stop(soundId);
   }

   /**
    * Does nothing when the cache does not exist yet.
    */
   private void stopAllSounds() {
      this.logDebug("asset_StopAllSounds()");
      if (this.soundCache != null) {
         this.soundCache.stopAll();
      }

   }

   /**
    * Afterwards every sound needs prepareSound or play to build its player again.
    */
   private void releaseSounds() {
      this.soundCache.releaseAll();
   }

   // reads data.bin: a byte count followed by big-endian ints
   private void loadData() throws Exception {
      // The file starts with the payload length in bytes, and the table gets length/4 ints, so
      // 4000 bytes give 1000 entries.
      DataInputStream stream;
      int size = (stream = new DataInputStream(this.getClass().getResourceAsStream("data.bin"))).readInt();
      this.bankTable = new int[size >> 2];
      byte[] bytes = new byte[size];
      stream.readFully(bytes);
      int count = size >> 2;

      for(int index = 0; index < count; ++index) {
         int pos = index << 2;
         // Big-endian assembly; the lower three bytes are masked to undo sign extension.
         this.bankTable[index] = bytes[pos] << 24 | (bytes[pos + 1] & 255) << 16 | (bytes[pos + 2] & 255) << 8 | bytes[pos + 3] & 255;
      }

      stream.close();
   }

   /**
    * After this, preparePlayer hits its exception path and returns null until loadData runs again.
    */
   private void unloadData() {
      this.bankTable = null;
   }

    final int readShort(int offset, int idx)
    {
        idx += 1;
        // Half-word list access: item idx sits in word (idx+1)/2, with odd positions in the low
        // half and even ones in the high half. So item 0 is the low half of the first word, whose
        // high half holds the list count, and item 1 is the high half of the next word.
        int word = bankTable[offset + (idx >> 1)];
        return (idx & 1) != 0
            ? word & 0xffff
            : word >> 16 & 0xffff;
    }

    /**
     * Standard reflected CRC-32 table with polynomial 0xedb88320, the CRC that PNG chunks carry.
     */
    private void initCrcTable()
    {
        for (int i = 0; i < 256; i++)
        {
            long val = i;

            for (int j = 0; j < 8; j++)
                if ((val & 1L) != 0L) val = 0xedb88320L ^ val >> 1;
                else val >>= 1;

            crcTable[i] = val;
        }

        crcReady = 1;
    }

    /**
     * Byte-wise table update of a running CRC over b[off, off+length).
     */
    private long updateCrc(long crc, byte[] b, int length, int off)
    {
        long v = crc;

        if (crcReady == 0) initCrcTable();

        for (int i = 0; i < length; i++)
            v = crcTable[(int)(v ^ b[i + off]) & 0xff] ^ v >> 8;

        return v;
    }

    // writes the CRC-32 of the chunk data right after it
    private boolean writeCrc(byte[] b, int length, int off)
    {
        // The CRC starts and ends inverted with 0xffffffff, as CRC-32 requires. It is written
        // big-endian into the four bytes after the range.
        long v = updateCrc(0xffffffffL, b, length, off) ^ 0xffffffffL;
        b[off + length] = (byte)(v >> 24 & 0xff);
        b[off + length + 1] = (byte)(v >> 16 & 0xff);
        b[off + length + 2] = (byte)(v >> 8 & 0xff);
        b[off + length + 3] = (byte)(v & 0xff);

        return true;
    }

    // finds a PNG chunk by its type; dst receives the type offset and the data length plus 4
    private boolean findChunk(int chunkId, int[] dst)
    {
        // Scans the bytes read for the 4-byte chunk type. On a match the four bytes before it are
        // read as the big-endian chunk length, and the +4 widens the range to cover type and data,
        // the span the chunk CRC is computed over.
        for (int i = 0; i < bufferPos; i++)
            if (buffer[i] != chunkId >> 24 || buffer[i + 1] != (chunkId >> 16 & 0xff) || buffer[i + 2] != (chunkId >> 8 & 0xff) || buffer[i + 3] != (chunkId & 0xff));
            else
            {
                dst[1] = ((buffer[i - 4] & 0xff) << 24) + ((buffer[i - 3] & 0xff) << 16) + ((buffer[i - 2] & 0xff) << 8) + (buffer[i - 1] & 0xff) + 4;
                dst[0] = i;
                return true;
            }

        return false;
    }


    private int loadImage(String fileName, int key, boolean wrapped, boolean mirror)
    {
        String path = fileName;

        // Plain mode lets the platform read the PNG file directly.
        if (loadMode == -1)
        {
            try
            {
                Image img = Image.createImage(path);

                // Transform 2 is AnimationPlayer.TRANS_MIRROR, a horizontal flip.
                if (mirror) img = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), 2);

                if (wrapped) iconImages[key] = img;
                else spriteImages[key] = img;
            }
            catch (Exception ex)
            {
                fileName.concat(ex.toString());
            }
            catch (Error e)
            {
                fileName.concat(e.toString());
            }
        }
        else
        {
            // Recolour mode reads the bytes itself so it can edit the palette before decoding.
            bufferPos = 0;

            if (buffer != null)
            {
                // The previous buffer is dropped before the next file is read, to free memory
                // first.
                System.gc();
                buffer = null;
            }

            try
            {
                DataInputStream data = new DataInputStream(this.getClass().getResourceAsStream(path));
                int header = 0;
                int read;

                // the first four bytes are either the PNG signature or the file length
                while ((read = data.read()) != -1)
                {
                    if (bufferPos < 4)
                    {
                        // Builds the first four bytes into header.
                        header = (header << 8) + read;

                        if (bufferPos == 3 && header != 0x89504e47)
                        {
                            // A file without the PNG signature carries its length in its first
                            // four bytes, so reading stops there.
                            bufferPos = header;
                            break;
                        }
                    }

                    bufferPos++;
                }

                data.close();
                // Reopens the file and reads bufferPos bytes from its start. For a length-prefixed
                // file the stored length must therefore count the whole file, prefix included.
                data = new DataInputStream(this.getClass().getResourceAsStream(path));
                buffer = new byte[bufferPos];
                data.readFully(buffer);
                data.close();
            }
            catch (Exception ex)
            {
                buffer = null;
                return -1;
            }
            catch (Error err)
            {
                buffer = null;
                return -1;
            }

            // restore the PNG signature, recolour the palette and fix its CRC
            buffer[0] = -119;
            buffer[1] = 80;
            buffer[2] = 78;
            buffer[3] = 71;
            // idx[0] is where the PLTE chunk type starts, and idx[1] its data length plus 4. The
            // palette's three-byte entries start four bytes after the type.
            int[] idx = new int[2];
            findChunk(0x504c5445, idx);
            recolorPixels(buffer, idx[0] + 4, idx[1] - 4);
            // The chunk CRC covers type and data, so it is rewritten after the palette has
            // changed.
            writeCrc(buffer, idx[1], idx[0]);

            // Decode failures are caught and leave the image slot unchanged.
            if (wrapped)
                try
                {
                    iconImages[key] = Image.createImage(buffer, 0, bufferPos);
                }
                catch (ArrayIndexOutOfBoundsException ie) {}
                catch (IllegalArgumentException ie) {}
                catch (NullPointerException ex) {}
            else
                try
                {
                    spriteImages[key] = Image.createImage(buffer, 0, bufferPos);
                }
                catch (ArrayIndexOutOfBoundsException ie) {}
                catch (IllegalArgumentException ie) {}
                catch (NullPointerException ex) {}

            buffer = null;
        }

        return 0;
    }


    /**
     * loadModeArgs is read by recolorPixels during the following loadImage calls.
     */
    private void setLoadMode(int mode, int[] dst)
    {
        loadMode = mode;
        loadModeArgs = dst;
    }

    // entry: low half is the reference count, high half the image slot; next word's low half the file number
    private void loadTileImage(int idx, boolean wrapped) throws Exception
    {
        // Reference count, image slot and file number of the tile entry.
        int image = (short)(bankTable[idx] & 0xffff);
        short key = (short)((bankTable[idx] & ~0xffff) >> 16);
        short fileId = (short)(bankTable[idx + 1] & 0xffff);

        // Only the first reference reads the file; later ones only raise the count.
        if (0 == image++)
        {
            loadImage(new StringBuffer().append("/").append(Integer.toString(fileId)).append(".png").toString(), key, false, false);

            // With wrapped set, the same file number is also read from /f/ into iconImages, the
            // set drawSpriteMirrored draws.
            if (wrapped) loadImage(new StringBuffer().append("/f/").append(Integer.toString(fileId)).append(".png").toString(), key, true, false);
        }

        // Writes the new count back into the low half.
        bankTable[idx] = bankTable[idx] & ~0xffff | image;
    }

    private void releaseTile(int idx)
    {
        int image = (short)(bankTable[idx] & 0xffff);
        short key = (short)((bankTable[idx] & ~0xffff) >> 16);

        // At zero the sprite image is dropped, while iconImages keeps its copy.
        if (--image == 0) spriteImages[key] = null;

        // A release with no matching load leaves the count at 0.
        if (image < 0) image = 0;

        bankTable[idx] = bankTable[idx] & ~0xffff | image;
    }


    private void loadBlob(int idx) throws Exception
    {
        // Blob entry: the low half is the reference count and the high half the blob slot, which
        // also names the file <slot>.dat.
        int image = (short)(bankTable[idx] & 0xffff);

        if (0 == image++)
        {
            short pattern = (short)((bankTable[idx] & ~0xffff) >> 16);
            String name = new StringBuffer().append(Integer.toString(pattern)).append(".dat").toString();
            DataInputStream data = new DataInputStream(this.getClass().getResourceAsStream(name));
            // Each .dat file starts with its byte length.
            int length = data.readInt();
            blobs[pattern] = new byte[length];
            data.readFully(blobs[pattern]);
            data.close();
        }

        bankTable[idx] = bankTable[idx] & ~0xffff | image;
    }

    private void releaseBlob(int idx)
    {
        int image = (short)(bankTable[idx] & 0xffff);

        // The last release frees the blob and asks for a collection.
        if (--image == 0)
        {
            short blobIndex = (short)((bankTable[idx] & ~0xffff) >> 16);
            blobs[blobIndex] = null;
            System.gc();
        }

        bankTable[idx] = bankTable[idx] & ~0xffff | image;
    }


    // second word: top byte is the map number, next byte the load count, low half the tile entry
    private void loadMap(int idx) throws Exception
    {
        // Map entry: the count sits in bits 16 to 23 of the second word.
        int image = (byte)((bankTable[idx + 1] & 0xff0000) >> 16);

        if (0 == image)
        {
            // The map number indexes mapBanks, which has two slots. The .map file starts with its
            // byte length.
            byte mapId = (byte)((bankTable[idx + 1] & ~0xffffff) >> 24);
            String name = new StringBuffer().append(Integer.toString(mapId)).append(".map").toString();
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(name));
            int mapSize = in.readInt();
            mapBanks[mapId] = new byte[mapSize];
            in.readFully(mapBanks[mapId]);
            in.close();
            loadTileImage((short)(bankTable[idx + 1] & 0xffff), false);
            // The count is only raised here, so it goes from 0 to 1 and later calls leave it at 1.
            image++;
        }

        bankTable[idx + 1] = bankTable[idx + 1] & ~0xff0000 | image << 16;
    }

    private void releaseMap(int idx)
    {
        // The tile image is released on every call, while the map bytes go only when the count
        // reaches 0.
        releaseTile((short)(bankTable[idx + 1] & 0xffff));
        int image = (byte)((bankTable[idx + 1] & 0xff0000) >> 16);

        if (--image == 0)
        {
            byte mapId = (byte)((bankTable[idx + 1] & ~0xffffff) >> 24);
            mapBanks[mapId] = null;
        }

        if (image < 0) image = 0;

        bankTable[idx + 1] = bankTable[idx + 1] & ~0xff0000 | image << 16;
    }


    /**
     * For a resource entry such as a sound, the low half of the next word names its blob entry,
     * which loadBlob counts.
     */
    final void acquireBlob(int blob) throws Exception
    {
        loadBlob((short)(bankTable[blob + 1] & 0xffff));
    }

    final void releaseBlobRef(int blob)
    {
        releaseBlob((short)(bankTable[blob + 1] & 0xffff));
    }


    /**
     * A sprite's image entry is the high half of its third word, the same word drawSpriteAt reads.
     */
    private void loadSpriteTiles(int idx, boolean wrapped) throws Exception
    {
        loadTileImage((short)((bankTable[idx + 2] & ~0xffff) >> 16), wrapped);
    }

    private void releaseSprite(int idx)
    {
        releaseTile((short)((bankTable[idx + 2] & ~0xffff) >> 16));
    }


    /**
     * AnimationPlayer entry layout: word0 holds the x/y offset, word1 the width/height, word2 high half the
     * image entry and low half the source x, and word3 high half the source y. The sheet is placed
     * so that source (pivotX, pivotY) lands on (ul, vt), and only a wd by ht window there shows.
     * Example: ul 10 and pivotX 40 draw the sheet at x -30.
     */
    private void drawSpriteAt(int sprite, int dx, int dy)
    {
        final int pack = 0xffff0000;
        int ul = dx + (short)((bankTable[sprite] & pack) >> 16);
        int vt = dy + (short)(bankTable[sprite] & 0xffff);
        int wd = (short)((bankTable[sprite + 1] & pack) >> 16);
        int ht = (short)(bankTable[sprite + 1] & 0xffff);
        int pivotX = (short)(bankTable[sprite + 2] & 0xffff);
        int pivotY = (short)((bankTable[sprite + 3] & pack) >> 16);
        int ref = (short)((bankTable[sprite + 2] & pack) >> 16);
        int image = (short)((bankTable[ref] & pack) >> 16);

        // fixed layout for particular sprites
        if (sprite == 0x36)
        {
            ul = 0;
            vt = 0;
        }
        else
        if (sprite == 0xf2)
        {
            wd = 0xe8;
            ht = 0x118;
        }

        // these sizes stand for the full clip area
        if (wd == 0xb0) wd = clipWidth;

        if (ht == 0xd0) ht = clipHeight;

        // Sprites 0x1e and 0x1a are the left and right soft-key backgrounds drawn by
        // drawMenuLabel. Their width is fixed to 85, the buttonWidth that initMenu sets.
        if (sprite == 0x1a || sprite == 0x1e)
        {
            wd = 0x55;

            if (sprite == 0x1e) pivotX = 0x1b;
        }

        drawTile(image, ul - pivotX, vt - pivotY, ul, vt, wd, ht, false);
    }

    private void drawSpriteMirrored(int sprite, int dx, int dy)
    {
        // The x offset is subtracted because the sprite faces the other way, so the window runs
        // from ul - wd to ul.
        int ul = dx - (short)((bankTable[sprite] & 0xffff0000) >> 16);
        int vt = dy + (short)(bankTable[sprite] & 65535);
        int wd = (short)((bankTable[sprite + 1] & 0xffff0000) >> 16);
        int ht = (short)(bankTable[sprite + 1] & 0xffff);
        int pivotX = (short)(bankTable[sprite + 2] & 0xffff);
        int pivotY = (short)((bankTable[sprite + 3] & 0xffff0000) >> 16);
        int ref = (short)((bankTable[sprite + 2] & 0xffff0000) >> 16);
        int image = (short)((bankTable[ref] & 0xffff0000) >> 16);

        // An empty slot is skipped here, as drawTile skips it, since its width can't be read.
        if (spriteImages[image] == null) return;

        // Draws the /f/ image, placed so that source column pivotX counted from its right edge
        // lands on ul. For ul 100, pivotX 40 and a 200-pixel sheet, the sheet goes to x -60.
        drawTile(image, ul + pivotX - spriteImages[image].getWidth(), vt - pivotY, ul - wd, vt, wd, ht, true);
    }

    final void drawTile(int key, int dstX, int dstY, int srcX, int srcY, int w, int h, boolean wrapped)
    {
        // The window (srcX, srcY, w, h) is cut to the logical clip rectangle, and nothing is drawn
        // once it becomes empty.
        if (srcX < clipX)
        {
            w -= clipX - srcX;
            srcX = clipX;
        }

        if (srcX + w > clipX + clipWidth)
            w = clipX + clipWidth - srcX;

        if (srcY < clipY)
        {
            h -= clipY - srcY;
            srcY = clipY;
        }

        if (srcY + h > clipY + clipHeight)
            h = clipY + clipHeight - srcY;

        if (w <= 0 || h <= 0) return;

        // The device clip limits the sheet to the window. Anchor 20 is TOP|LEFT.
        currentGraphics.setClip(srcX, srcY, w, h);

        if (spriteImages[key] == null || wrapped && iconImages[key] == null) return;

        if (wrapped)
        {
            currentGraphics.drawImage(iconImages[key], dstX, dstY, 20);
        }
        else currentGraphics.drawImage(spriteImages[key], dstX, dstY, 20);
    }


    private void loadChildren(int container, boolean wrapped) throws Exception
    {
        final int pack = 0xffff0000;
        // The high half of the container's second word names a list of sprite entries, and the
        // list's high half holds its count.
        int outer = (short)((bankTable[container + 1] & pack) >> 16);
        int count = (short)((bankTable[outer] & pack) >> 16);

        for (int i = 0; i < count; i++)
        {
            loadSpriteTiles(readShort(outer, i), wrapped);
        }
    }

    private void releaseChildren(int container)
    {
        final int mask = 0xffff0000;
        int list = (short)((bankTable[container + 1] & mask) >> 16);
        int count = (short)((bankTable[list] & mask) >> 16);

        for (int i = 0; i < count; i++)
            releaseSprite(readShort(list, i));
    }


    final void drawChildren(int group, int dx, int dy, int skip)
    {
        final int pack = 0xffff0000;
        // The high half of the second word lists sprites, and the low half lists offset entries (x
        // high half, y low half), one per sprite. Index skip is left out, and -1 draws them all.
        int archive = (short)((bankTable[group + 1] & pack) >> 16);
        int image = (short)(bankTable[group + 1] & 0xffff);
        int count = (short)((bankTable[archive] & pack) >> 16);

        for (int i = 0; i < count; i++)
        {
            if (i == skip) continue;

            int offsetEntry = readShort(image, i);
            drawSpriteAt(readShort(archive, i), dx + (short)((bankTable[offsetEntry] & pack) >> 16), dy + (short)(bankTable[offsetEntry] & 0xffff));
        }
    }

    final void drawChildrenMirrored(int group, int dx, int dy, int skip)
    {
        final int pack = 0xffff0000;
        int archive = (short)((bankTable[group + 1] & pack) >> 16);
        int image = (short)(bankTable[group + 1] & 0xffff);
        int count = (short)((bankTable[archive] & pack) >> 16);

        for (int i = 0; i < count; i++)
        {
            if (i == skip) continue;

            int offsetEntry = readShort(image, i);
            // The x offsets are negated so the group mirrors around dx.
            drawSpriteMirrored(readShort(archive, i), dx - (short)((bankTable[offsetEntry] & pack) >> 16), dy + (short)(bankTable[offsetEntry] & 0xffff));
        }
    }


    private void loadSubtree(int subtree, boolean wrapped) throws Exception
    {
        final int pack = 0xffff0000;
        // Two levels: the subtree's high half lists containers, and each is loaded by
        // loadChildren.
        int sub = (short)((bankTable[subtree] & pack) >> 16);
        int count = (short)((bankTable[sub] & pack) >> 16);

        for (int i = 0; i < count; i++)
            loadChildren(readShort(sub, i), wrapped);
    }

    private void releaseSubtree(int subtree)
    {
        int sub = (short)((bankTable[subtree] & 0xffff0000) >> 16);
        int count = (short)((bankTable[sub] & 0xffff0000) >> 16);

        for (int i = 0; i < count; i++)
            releaseChildren(readShort(sub, i));
    }


    private void loadSpriteBase(int idx) throws Exception
    {
        // The frame's sprite is the low half of its second word.
        loadSpriteTiles((short)(bankTable[idx + 1] & 0xffff), false);
    }

    private void releaseSpriteBase(int idx)
    {
        releaseSprite((short)(bankTable[idx + 1] & 0xffff));
        // Each release also resets the load mode to plain.
        setLoadMode(-1, null);
    }


    // loads each frame tinted with its own colour
    final void loadTintedSprites(int animId) throws Exception
    {
        // Each frame replaces loadModeArgs with its own tint. The mode returns to -1 at the end so
        // later loads are plain.
        setLoadMode(1, null);
        int sub = (short)(bankTable[animId + 1] & 0xffff);
        int count = (short)((bankTable[sub] & 0xffff0000) >> 16);

        for (int i = 0; i < count; i++)
        {
            int idx = readShort(sub, i);
            final int pack = 0xffff0000;
            // The tint comes from the frame entry: the high half of word 0, the low half of word 0
            // and the high half of word 1. Each must fit in 8 bits, or it runs into the next
            // component.
            int r = (short)((bankTable[idx] & pack) >> 16);
            int gb = (short)(bankTable[idx] & 0xffff);
            int b = (short)((bankTable[idx + 1] & pack) >> 16);
            setLoadMode(1, new int[] {r << 16 | gb << 8 | b});
            // The tint only applies when this load reads the file, which loadTileImage does only
            // while the image's count is 0.
            loadSpriteBase(idx);
        }

        setLoadMode(-1, null);
    }

    final void releaseTintedSprites(int animId)
    {
        int sub = (short)(bankTable[animId + 1] & 0xffff);
        int bunch = (short)((bankTable[sub] & 0xffff0000) >> 16);

        for (int i = 0; i < bunch; i++)
            releaseSpriteBase(readShort(sub, i));
    }

    // rewrites the RGB palette entries according to the current load mode
    private void recolorPixels(byte[] arr, int offset, int length)
    {
        switch (loadMode)
        {
            case 1:
                // tint grey entries with the colour in loadModeArgs[0]
                for (int i = offset; i < offset + length; i += 3)
                {
                    // Palette bytes are read as unsigned values.
                    int r = arr[i] & 0xff;
                    if (r < 0) r = 255 + r;
                    int g = arr[i + 1] & 0xff;
                    if (g < 0) g = 255 + g;
                    int b = arr[i + 2] & 0xff;

                    if (b < 0) b = 255 + b;

                    // Only grey entries, whose three channels are equal, are tinted; coloured
                    // entries are kept.
                    if (r != g || r != b || g != b) continue;

                    int value = r;
                    int mulR = loadModeArgs[0] >> 16 & 0xff;
                    int mulG = loadModeArgs[0] >> 8 & 0xff;
                    int mulB = loadModeArgs[0] & 0xff;
                    // Each channel is scaled by tint/256: grey 200 with tint 0xff8000 gives 199,
                    // 100, 0.
                    arr[i] = (byte)(mulR * value >> 8);
                    arr[i + 1] = (byte)(mulG * value >> 8);
                    arr[i + 2] = (byte)(mulB * value >> 8);
                }

                break;

            case 2:
                try
                {
                    // The blob holding the colour table must be loaded first; if that fails, the
                    // palette is left unchanged.
                    acquireBlob(loadModeArgs[0]);
                }
                catch (Exception e)
                {
                    return;
                }

                int blobRef = (short)(bankTable[loadModeArgs[0] + 1] & 0xffff);
                int archive = (short)((bankTable[blobRef] & 0xffff0000) >> 16);
                final int bitmask = 0xff;

                // start is the table's offset in the blob and paletteSize its byte length. Source
                // colours fill the first half and their replacements the second.
                int start = bankTable[loadModeArgs[0]];
                int paletteSize = (short)((bankTable[loadModeArgs[0] + 1] & 0xffff0000) >> 16);

                // the blob holds source colours followed by their replacements; use the nearest source colour
                for (int i = offset; i < offset + length; i += 3)
                {
                    int dist = 0xfffffff;
                    int j = start;
                    int curr_dist = 0;
                    int r = arr[i] & bitmask;
                    int gb = arr[i + 1] & bitmask;
                    int b = arr[i + 2] & bitmask;

                    for (; j < start + (paletteSize >> 1); j += 3)
                    {
                        int bits_R = blobs[archive][j] & bitmask;
                        int bits_G = blobs[archive][j + 1] & bitmask;
                        int bits_B = blobs[archive][j + 2] & bitmask;

                        // Squared RGB distance. Only a strictly closer source colour replaces the
                        // current pick, so the first of equal ones wins.
                        if ((curr_dist = (r - bits_R) * (r - bits_R) + (gb - bits_G) * (gb - bits_G) + (b - bits_B) * (b - bits_B)) >= dist) continue;

                        int replIdx = j + (paletteSize >> 1);
                        int newR = blobs[archive][replIdx] & bitmask;
                        int newG = blobs[archive][replIdx + 1] & bitmask;
                        int newB = blobs[archive][replIdx + 2] & bitmask;
                        arr[i] = (byte)newR;
                        arr[i + 1] = (byte)newG;
                        arr[i + 2] = (byte)newB;
                        dist = curr_dist;
                    }
                }

                // Drops the blob reference taken above.
                releaseBlobRef(loadModeArgs[0]);
                break;

            default:
                break;
        }
    }


    private int rawRandom()
    {
        return random.nextInt();
    }

    private void pause()
    {
        // Stops input and menu music through setActive before the loop stops.
        setActive(false);
        suspended = true;
    }

    private void resume()
    {
        suspended = false;
        lastTickTime = System.currentTimeMillis();
        setActive(true);
        // Calls run directly, because the paint-to-run chain stopped while suspended.
        run();
    }

    private void setVolume(int level)
    {
        soundVolume = level;

        // Any level above 0 turns sound on; 0 turns it off.
        if (level > 0)
        {
            soundEnabled = true;
            return;
        }

        soundEnabled = false;
    }

    private void layoutMenu()
    {
        activeRenderer.getHeight();

        for (int i = 0; i < 9; i++)
            activeRenderer.getTextWidth(hudLabels[i], 0, hudLabels[i].length());

        // The label size is fixed at 85 by 14 pixels.
        buttonWidth = 85;
        buttonHeight = 14;
    }

    private void initMenu() throws Exception
    {
        // Bitmap font 1004 draws the soft-key labels.
        activeRenderer = new TextRenderer(this, null);

        activeRenderer.reset();
        activeRenderer.setImage(1004);
        layoutMenu();

        if (screenWidth - (buttonWidth << 1) < buttonWidth >> 1)
            layoutMenu();

        backgroundColor = 0x8a2133;
        softKeyTextColor = 0;
        // The label images are drawn once per setSoftKeys call and only copied during paint.
        leftKeyImage = Image.createImage(buttonWidth, buttonHeight);
        rightKeyImage = Image.createImage(buttonWidth, buttonHeight);
        leftKeyGraphics = leftKeyImage.getGraphics();
        rightKeyGraphics = rightKeyImage.getGraphics();
    }

    private void clearMenu()
    {
        // Clears both commands before the images go, so paint draws no label.
        setSoftKeys(0, 0);
        leftKeyImage = null;
        rightKeyImage = null;
    }

    // renders a soft-key label into its off-screen image
    private void drawMenuLabel(Graphics g, int labelIndex, boolean left)
    {
        // Redirects the draw helpers into the label image and restores the screen target
        // afterwards.
        Graphics prevG = currentGraphics;
        currentGraphics = g;
        g.setClip(0, 0, buttonWidth, buttonHeight);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, buttonWidth, buttonHeight);

        if (left) drawSpriteAt(0x1e, 0, 0);
        else drawSpriteAt(0x1a, 0, 0);

        activeRenderer.setColorRgb(softKeyTextColor);
        setClipRect(0, 0, buttonWidth, buttonHeight);
        // The low 16 bits of the command select the label, so 0x90002 shows hudLabels[2].
        activeRenderer.drawText(hudLabels[labelIndex & 0xffff], 0, hudLabels[labelIndex & 0xffff].length(), buttonWidth >> 1, (buttonHeight >> 1) + 1, 5);
        currentGraphics = prevG;
        setClipRect(0, 0, screenWidth, screenHeight);
    }

    private void setSoftKeys(int left, int right)
    {
        leftKey = left;
        rightKey = right;

        // A command of 0 draws nothing, and no label is drawn before initMenu has created the
        // images.
        if (leftKey != 0 && leftKeyImage != null) drawMenuLabel(leftKeyGraphics, leftKey, true);

        if (rightKey != 0 && rightKeyImage != null) drawMenuLabel(rightKeyGraphics, rightKey, false);
    }

    private void paintSoftKeys()
    {
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);

        // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the labels sit in the bottom
        // corners.
        if (leftKey != 0) 
            currentGraphics.drawImage(leftKeyImage, 0, screenHeight, 36);

        if (rightKey != 0) 
            currentGraphics.drawImage(rightKeyImage, screenWidth, screenHeight, 40);
    }

    // maps the soft keys to their current commands
    private int mapKeyCode(int keyCode)
    {
        // Replaces the two soft-key codes with their current commands, so handlers receive command
        // codes such as 589825 (0x90001). With no command set, the raw code passes through.
        if (keyCode == -6 && leftKey != 0) return leftKey;

        if (keyCode == -7 && rightKey != 0) return rightKey;

        return keyCode;
    }

    private void forceRepaint()
    {
        // Paints at once with repainting set, so paint shows only sprite 2 before slow work such
        // as a state switch.
        repainting = true;
        repaint();
        serviceRepaints();
        repainting = false;
        // Asks the next key event to repaint the real screen.
        repaintRequested = true;
    }

    // Record layout: version marker 7, then the settings as big-endian ints.
    private void saveSettings()
    {
        // Room for 88 ints, of which 40 are used: the marker, 8 chars, 6 settings, 8 saved values,
        // 16 saved orders and the best score. That makes a 160-byte record.
        int values[] = new int[88];
        int pos = 0;
        pos++;
        values[0] = 7;
        for(int j = 0; j < 8; j++)
            values[pos++] = charBuffer[j];

        values[pos++] = soundEnabled ? 1 : 0;
        values[pos++] = soundVolume;
        values[pos++] = languageIndex;
        values[pos++] = tutorialMode ? 1 : 0;
        values[pos++] = optionEnabled ? 1 : 0;
        values[pos++] = hasSave ? 1 : 0;
        values[pos++] = savedTotalScore;
        values[pos++] = savedBotScore;
        values[pos++] = savedCombo;
        values[pos++] = savedStageIndex;
        values[pos++] = savedBotServedOrders;
        values[pos++] = savedScore;
        values[pos++] = savedClosedOrders;
        values[pos++] = savedServedOrders;
        for(int l = 0; l < 16; l++)
            values[pos++] = savedOrderQueue[l];

        values[pos++] = bestTotalScore;
        // Each int is written big-endian.
        byte bytes[] = new byte[pos << 2];
        for(int i1 = 0; i1 < pos; i1++)
        {
            int value = values[i1];
            int offset = i1 << 2;
            bytes[offset] = (byte)(value >> 24);
            bytes[offset + 1] = (byte)(value >> 16);
            bytes[offset + 2] = (byte)(value >> 8);
            bytes[offset + 3] = (byte)value;
        }

        javax.microedition.rms.RecordStore recordstore = null;
        try
        {
            // A fresh store gets its first record via addRecord, and that record is id 1. Every
            // later save overwrites record 1. Any failure abandons the save silently, closing the
            // store if it was opened.
            if((recordstore = javax.microedition.rms.RecordStore.openRecordStore("config", true)).getNumRecords() == 0)
                recordstore.addRecord(bytes, 0, bytes.length);
            else
                recordstore.setRecord(1, bytes, 0, bytes.length);
            recordstore.closeRecordStore();
            return;
        }
        catch(Exception _ex)
        {
            if(recordstore != null)
                try { recordstore.closeRecordStore(); } catch(Exception _closeEx) { }
            return;
        }
    }

    private void loadSettings()
    {
        // Defaults are set first, so any early return leaves a usable state.
        resetSettings();
        resetSession();
        // The buffer is larger than a current record, and the unused tail stays zero.
        byte bytes[] = new byte[352];
        int values[] = new int[88];
        javax.microedition.rms.RecordStore recordstore = null;
        try
        {
            (recordstore = javax.microedition.rms.RecordStore.openRecordStore("config", false)).getRecord(1, bytes, 0);
            recordstore.closeRecordStore();
        }
        catch(javax.microedition.rms.RecordStoreNotFoundException _ex)
        {
            // With no store yet, the defaults become the first record.
            saveSettings();
            return;
        }
        catch(Exception _ex)
        {
            // Any other read failure, for example a record larger than the buffer, closes the store
            // if it was opened and rewrites the stored record with defaults.
            if(recordstore != null)
                try { recordstore.closeRecordStore(); } catch(Exception _closeEx) { }
            resetSettings();
            resetSession();
            saveSettings();
            return;
        }
        // Decodes big-endian ints, the reverse of saveSettings.
        for(int j = 0; j < 88; j++)
        {
            int offset = j << 2;
            values[j] = bytes[offset] << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
        }

        int pos = 0;
        // Unknown record version: overwrite with defaults
        if(values[pos++] != 7)
        {
            saveSettings();
            return;
        }
        // Fields are read in exactly the order saveSettings writes them, so a change to one must
        // be made in both.
        for(int l = 0; l < 8; l++)
            charBuffer[l] = (char)values[pos++];

        soundEnabled = values[pos++] != 0;
        soundVolume = values[pos++];
        languageIndex = (byte)values[pos++];
        tutorialMode = values[pos++] != 0;
        optionEnabled = values[pos++] != 0;
        hasSave = values[pos++] != 0;
        savedTotalScore = values[pos++];
        savedBotScore = values[pos++];
        savedCombo = values[pos++];
        savedStageIndex = values[pos++];
        savedBotServedOrders = values[pos++];
        savedScore = values[pos++];
        savedClosedOrders = values[pos++];
        savedServedOrders = values[pos++];
        for(int i1 = 0; i1 < 16; i1++)
            savedOrderQueue[i1] = values[pos++];

        bestTotalScore = values[pos++];
    }

    private void fillClipRect(int x, int y, int width, int height, int color)
    {
        currentGraphics.setColor(color);
        // Clips to the logical rectangle set by setClipRect.
        currentGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        currentGraphics.fillRect(x, y, width, height);
    }

    private void drawClipRect(int x, int y, int width, int height, int color)
    {
        currentGraphics.setColor(color);
        currentGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        currentGraphics.drawRect(x, y, width, height);
    }

    private void setClipRect(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    private void enterScreen()
        throws Exception
    {
        // screenReady marks that setup is done. It is set only after every step succeeds, so a throw
        // midway leaves it false and the whole setup reruns on the next call.
        if(!screenReady)
        {
            screenWidth = getWidth();
            screenHeight = getHeight();
            clipX = 0;
            clipY = 0;
            clipWidth = screenWidth;
            clipHeight = screenHeight;
            initSounds();
            // bankTable must be loaded before the settings and the game set-up, as every asset
            // load reads it.
            loadData();
            // Settings load before setVolume so the stored soundVolume takes effect.
            loadSettings();
            setVolume(soundVolume);
            // Sets up the splash state and loads the strings. initMenu then builds the soft-key
            // images.
            setUpGame();
            initMenu();
            screenReady = true;
            // The canvas is shown only once set-up is done.
            Display.getDisplay(appMain).setCurrent(this);
        }
    }

    private void leaveScreen()
    {
        // suspended stops the loop before teardown starts.
        suspended = true;
        if(screenReady)
        {
            // Teardown runs in the reverse order of enterScreen: the current state, the game, the
            // label images, then the table.
            exitState();
            tearDownGame();
            clearMenu();
            unloadData();
            screenReady = false;
        }
    }

    /**
     * Leaves soundVolume and charBuffer alone; resetSession sets soundVolume.
     */
    private void resetSettings()
    {
        tutorialMode = false;
        optionEnabled = true;
        soundEnabled = false;
        // -1 marks that no language has been chosen; initSprites turns it into 0 and sets
        // firstRun.
        languageIndex = -1;
        hasSave = false;
        savedTotalScore = 0;
        savedBotScore = 0;
        totalScore = 0;
        savedCombo = 0;
        savedStageIndex = 0;
        savedBotServedOrders = 0;
        savedScore = 0;
        savedClosedOrders = 0;
        savedServedOrders = 0;
        for(int i = 0; i < 16; i++)
            savedOrderQueue[i] = 0;

        bestTotalScore = 0;
    }

    private void resetSession()
    {
        soundEnabled = false;
        soundVolume = 2;
    }

    private void startSplash()
        throws Exception
    {
        // The three logo sprites of splash stages 1 to 3.
        loadSpriteTiles(54, false);
        loadSpriteTiles(48, false);
        loadSpriteTiles(60, false);
        codeKeys = new int[5];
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
        // Key codes 35 and 49 to 51 are #, 1, 2 and 3.
        codeKeys[0] = 35;
        codeKeys[1] = 49;
        codeKeys[2] = 50;
        codeKeys[3] = 51;
        codeKeys[4] = 35;
        codeKeyIndex = 0;
        splashTimer = 0;
        if(menuFont != null)
            menuFont.release();
        // Uses the bitmap font for the splash and makes it the active renderer.
        initTextRenderer(false);
        gameMode = 1;
        // The previous renderer is kept in savedRenderer and restored by endSplash.
        savedRenderer = activeRenderer;
        activeRenderer = menuFont;
        // Commands 0x90002 and 0x90004 label the keys with hudLabels[2] and hudLabels[4].
        setSoftKeys(0x90002, 0x90004);
        softKeysDirty = false;
        // Sound is off during the splash.
        soundEnabled = false;
    }

    private void endSplash()
    {
        codeKeys = null;
        // Releases the logo sprites that startSplash loaded.
        releaseSprite(48);
        releaseSprite(60);
        releaseSprite(54);
        activeRenderer = savedRenderer;
        if(menuFont != null)
            menuFont.release();
        menuFont = null;
    }

    private void advanceMarkers(int delta)
    {
        for(int j = 0; j < 8; j++)
        {
            // markerPhase is fixed point with 8 fractional bits, and the integer part is the
            // animation step 0..7. Adding delta*4/3 truncates each call: delta = 60 adds 80. Overshoot
            // past step 7 is dropped rather than carried.
            markerPhase[j] += (delta * 4) / 3;
            if(markerPhase[j] >> 8 >= 8)
                markerPhase[j] = 0;
        }

    }

    private void updateSplash(int delta)
        throws Exception
    {
        splashTimer += delta;
        advanceMarkers(delta);
        // Each stage lasts until splashTimer passes 1500. After stage 3 the state switches to 4098.
        if(splashTimer > 1500)
        {
            splashTimer = 0;
            gameMode++;
            if(gameMode > 3)
            {
                forceRepaint();
                switchState(4098);
            }
        }
    }

    private void drawSplash()
    {
        setClipRect(0, 0, screenWidth, screenHeight);
        fillClipRect(0, 0, screenWidth, screenHeight, 0xffffff);
        // Here gameMode holds the splash stage.
        switch(gameMode)
        {
        case 1:
            // Places the logo from the spare width: the screen width minus the sprite's window
            // width and its own x offset, halved.
            drawSpriteAt(48, (screenWidth - (short)((bankTable[49] & 0xffff0000) >> 16) - (short)((bankTable[48] & 0xffff0000) >> 16)) >> 1, (screenHeight - (short)(bankTable[49] & 0xffff)) >> 1);
            return;

        case 2:
            drawSpriteAt(60, (screenWidth - (short)((bankTable[61] & 0xffff0000) >> 16) - (short)((bankTable[60] & 0xffff0000) >> 16)) >> 1, (screenHeight - (short)(bankTable[61] & 0xffff)) >> 1);
            return;

        case 3:
            drawSpriteAt(54, (screenWidth - (short)((bankTable[55] & 0xffff0000) >> 16) - (short)((bankTable[54] & 0xffff0000) >> 16)) >> 1, (screenHeight - (short)(bankTable[55] & 0xffff)) >> 1);
            break;
        }
    }

    private void drawMarkers()
    {
        for(int i = 0; i < 8; i++)
        {
            // Phase steps 1 to 7 grow the sparkle to a 7-pixel cross at step 4 and shrink it
            // again; step 0 draws nothing.
            switch(markerPhase[i] >> 8)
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

    private void checkCodeKey(int keyCode)
        throws Exception
    {
        // codeKeys holds five key codes that must be pressed in order. A correct key takes 500
        // off the stage timer (not below 0), and five in a row end the sequence.
        if(keyCode == codeKeys[codeKeyIndex])
        {
            splashTimer -= 500;
            if(splashTimer < 0)
                splashTimer = 0;
            codeKeyIndex++;
            if(codeKeyIndex == 5)
            {
                stageSelectUnlocked = true;
                switchState(4098);
            }
        } else
        if(keyCode == 0x90008)
        {
            // This command ends the application through the run loop.
            exitRequested = true;
        } else
        {
            // A wrong key restarts the timer and moves on a stage, as a timeout in updateSplash does.
            splashTimer = 0;
            gameMode++;
            if(gameMode > 3)
            {
                forceRepaint();
                switchState(4098);
            }
        }
    }

    private int nextStreamByte(int blobIndex)
    {
        int value;
        // Returns the next byte of blob blobIndex as unsigned 0..255 and advances the shared cursor
        // streamPos. streamPos must be positioned first.
        if((value = blobs[blobIndex][streamPos++]) < 0)
            value += 256;
        return value;
    }

    private int nextRandom()
    {
        return Math.abs(rawRandom());
    }

    /**
     * Draws a small downward arrow; paintScreen uses it to show that more items follow below.
     */
    private void drawCursor(int x, int y, int color, boolean wide)
    {
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        currentGraphics.setColor(color);
        if(wide)
        {
            // wide adds two wider rows above the downward 5-3-1 triangle.
            currentGraphics.drawLine(x - 2, y - 2, x + 6, y - 2);
            currentGraphics.drawLine(x - 1, y - 1, x + 5, y - 1);
        }
        currentGraphics.drawLine(x, y, x + 4, y);
        currentGraphics.drawLine(x + 1, y + 1, x + 3, y + 1);
        currentGraphics.drawLine(x + 2, y + 2, x + 2, y + 2);
    }

    private void drawSmallCursor(int x, int y, int color)
    {
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        currentGraphics.setColor(color);
        // An upward arrow; lists draw it when rows are hidden above.
        currentGraphics.drawLine(x, y + 2, x + 4, y + 2);
        currentGraphics.drawLine(x + 1, y + 1, x + 3, y + 1);
        currentGraphics.drawLine(x + 2, y, x + 2, y);
    }

    private int readIntLine(java.io.DataInputStream datainputstream)
    {
        // An empty or unparsable line gives 0, which callers treat as an empty table.
        int value = 0;
        String line = readLine(datainputstream);
        try
        {
            if(line.length() > 0)
                value = Integer.parseInt(line.trim());
        }
        catch(Exception _ex) { }
        return value;
    }

    private static String readLine(java.io.DataInputStream datainputstream)
    {
        // Reads bytes as Latin-1 characters up to LF, dropping CR.
        String line = "";
        boolean reading = true;
        while(reading) 
            try
            {
                int b;
                char c;
                if((b = datainputstream.readByte()) < 0)
                    c = (char)(b + 256);
                else
                    c = (char)b;
                if(c == '\n' || c == '\r')
                {
                    if(c == '\n')
                        reading = false;
                } else
                {
                    line = line + c;
                }
            }
            catch(Exception _ex)
            {
                // A read error, including the end of the stream, discards the partial line.
                line = "";
                reading = false;
            }
        return line.toUpperCase();
    }

    private void loadTextTable(String table[], int fileIndex, int maxLines)
        throws Exception
    {
        boolean done = false;
        int line = 0;
        // Clears the table first, so missing lines stay null.
        for(int l = 0; l < maxLines; l++)
            table[l] = null;

        System.gc();
        logDebug(new StringBuffer().append("game_loadText:").append(fileIndex).toString());
        // fileIndex selects a column of languageFiles for the current language.
        java.io.DataInputStream datainputstream = new java.io.DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(languageFiles[languageIndex][fileIndex]).toString()));
        int bytesLeft = 4096;
        // Stops after maxLines lines, after 4096 bytes, or at the first read error. A final line with no
        // trailing LF is kept but not upper-cased.
        while(!done) 
        {
            if(table[line] == null)
                table[line] = "";
            try
            {
                int b;
                char c;
                if((b = datainputstream.readByte()) < 0)
                    c = (char)(b + 256);
                else
                    c = (char)b;
                bytesLeft--;
                if(c == '\n' || c == '\r')
                {
                    if(c == '\n')
                    {
                        table[line] = table[line].toUpperCase();
                        line++;
                    }
                } else
                {
                    table[line] = table[line] + c;
                }
                if(bytesLeft == 0 || line >= maxLines)
                    done = true;
            }
            catch(Exception _ex)
            {
                done = true;
            }
        }
        datainputstream.close();
        System.gc();
    }

    private void selectLanguage()
        throws Exception
    {
        forceRepaint();
        // Drops the old language's menus and strings before loading the new ones.
        releaseMenuData();
        clearStrings();
        loadStrings();
        // 895 is the resource entry of the menu tables.
        loadMenuData(895);
        // Set to -1 so that pushMenu makes the next menu the root at level 0.
        menuLevel = -1;
        // Both 0x800 and 0x1000 set. The first matching feature bit picks the label set, and with
        // none of them set, recipeNames keeps its current value.
        if((displayState & 0x1800) == 6144)
        {
            pushMenu(10);
            if((featureFlags & 0x100000) == 0x100000)
                recipeNames = recipeNamesBook0;
            else
            if((featureFlags & 0x200000) == 0x200000)
                recipeNames = recipeNamesBook1;
            else
            if((featureFlags & 0x400000) == 0x400000)
                recipeNames = recipeNamesBook2;
        } else
        {
            pushMenu(0);
        }
    }

    private void loadMenuData(int idx)
        throws Exception
    {
        // The reference is dropped again in releaseMenuData.
        acquireBlob(idx);
        // bankTable[idx] is the start offset in the stream. The low half of bankTable[idx+1] indexes
        // another entry whose high half selects the blob.
        short blobRef = (short)(bankTable[idx + 1] & 0xffff);
        short blobIndex = (short)((bankTable[blobRef] & 0xffff0000) >> 16);
        streamPos = bankTable[idx];
        // Blob layout: the name count, then the menu count. Each menu has a title id, one unused
        // byte and an entry count, followed by four bytes per entry: label, command, argument and
        // flag.
        int nameCount = nextStreamByte(blobIndex);
        itemNames = new String[nameCount];
        // Labels come from the menu text file (column 0), not from the blob.
        loadTextTable(itemNames, 0, nameCount);
        for(int k = 0; k < nameCount; k++)
            if(itemNames[k] == null)
                logDebug(new StringBuffer().append("NULL NULL NULL --LINE:8616  ").append(k).toString());
            else
                itemNames[k] = itemNames[k].toUpperCase();

        // With the game link enabled, menu 0 gets one more item, running command 148, and
        // itemNames gets a localised label.
        if(appMain.isGameLinkEnabled())
        {
            String oldNames[] = itemNames;
            itemNames = null;
            itemNames = new String[nameCount + 1];
            for(int l = 0; l < nameCount; l++)
                itemNames[l] = oldNames[l];

            String moreGamesLabels[] = {
                "GET MORE GAMES", "+ DE JEUX", "ALTRI GIOCHI", "MEHR SPIELE", "M\341S JUEGOS"
            };
            // Indexed by languageIndex, in the order of the language groups in languageFiles (e, f, i,
            // g, s).
            itemNames[nameCount] = moreGamesLabels[languageIndex];
        }
        int menuCount = nextStreamByte(blobIndex);
        menuStack = new int[menuCount];
        menuCursors = new int[menuCount];
        menuTitleIds = new int[menuCount];
        menuTable = new int[menuCount][];
        for(int i2 = 0; i2 < menuCount; i2++)
        {
            int titleId = nextStreamByte(blobIndex);
            nextStreamByte(blobIndex);
            menuTitleIds[i2] = titleId;
            int entryCount = nextStreamByte(blobIndex);
            menuTable[i2] = new int[entryCount * 4];
            for(int l2 = 0; l2 < entryCount; l2++)
            {
                int nameId = nextStreamByte(blobIndex);
                int cmd = nextStreamByte(blobIndex);
                int arg = nextStreamByte(blobIndex);
                int itemFlag = nextStreamByte(blobIndex);
                // Stored as label, command, flag and argument, the order pushMenu and the paint
                // code read.
                menuTable[i2][l2 * 4] = nameId;
                menuTable[i2][l2 * 4 + 1] = cmd;
                menuTable[i2][l2 * 4 + 2] = itemFlag;
                menuTable[i2][l2 * 4 + 3] = arg;
            }

            if(i2 == 0 && appMain.isGameLinkEnabled())
            {
                int oldFrames[] = menuTable[i2];
                menuTable[i2] = null;
                menuTable[i2] = new int[(entryCount + 1) * 4];
                for(int j1 = 0; j1 < entryCount * 4; j1++)
                    menuTable[i2][j1] = oldFrames[j1];

                menuTable[i2][entryCount * 4] = 52;
                menuTable[i2][entryCount * 4 + 1] = 148;
                menuTable[i2][entryCount * 4 + 2] = 2;
                menuTable[i2][entryCount * 4 + 3] = 0;
            }
        }

        // Item 0 of menu 1 is selectable only while a saved run exists.
        menuTable[1][2] = hasSave ? 2 : 0;
        // Applies the stored toggles to the fresh tables; each call also writes the settings
        // record.
        applySoundToggle();
        applyOptionToggle();
    }

    private void enterIntro()
        throws Exception
    {
        actionPending = true;
        screenMode = 0;
        // Sprite 2 is what paint shows during forceRepaint, and 30 and 26 are the soft-key
        // backgrounds.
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

    private void updateMenu(int delta)
        throws Exception
    {
        // A long frame counts as 100 ms, so scrolling does not jump.
        if(delta > 100)
            delta = 100;
        menuTimer += delta;
        // The backdrop sparkles and the menu music run in the main menu only, not in the pause
        // menu.
        if((displayState & 0x1800) != 6144)
        {
            advanceMarkers(delta);
            // Every 500 ms while sound is on and menu 9 is not open, the music is prepared and
            // looped until a player reports that it started.
            if(soundEnabled && menuId != 9 && menuTimer > 500 && menuMusicPending)
            {
                menuTimer = 0;
                prepareSound(853);
                if(soundEnabled && !resumePending)
                    loopSound(853);
                if(soundCache.anyPlaying())
                    menuMusicPending = false;
            }
        }
        if(screenMode >= 3)
            return;
        if(docMode)
        {
            // Height of the ring in the back buffer, in whole lines only: 217 pixels with 13-pixel
            // lines give 208.
            int wrapH = (bufferHeight / lineHeight) * lineHeight;
            int step;
            // Scroll speed is docScrollSpeed units of 1/256 pixel per 1000 time units, and inputCode 2
            // quadruples it. With docScrollSpeed 3072 and delta = 100, that is 307 units, about 1.2 pixels.
            if(inputCode == 2)
                step = (docScrollSpeed * 4 * delta) / 1000;
            else
                step = (docScrollSpeed * delta) / 1000;
            docScrollOffset -= step;
            if(docScrollOffset >> 8 > -lineHeight)
            {
                drawDocLines(-(docViewHeight << 8), docTopLine + (docViewHeight - docTop) / lineHeight, 1);
            } else
            {
                // After a full line the offset restarts and the incoming line is drawn into the
                // ring row at docBufferY. The top line and the row then advance, with wrap.
                docScrollOffset = 0;
                drawDocLines(docBufferY, docTopLine + (docViewHeight - docTop) / lineHeight, 1);
                docTopLine++;
                docBufferY += lineHeight << 8;
                if(docBufferY >> 8 >= wrapH)
                    docBufferY -= wrapH << 8;
                if(docTopLine >= docLineCount)
                {
                    docMode = false;
                    // When the last line has passed, the back command leaves the document.
                    handleAction(0x90005, 0);
                }
            }
        } else
        {
            keyHoldTimer += delta;
            // screenMode 1 is manual line-by-line scrolling, stepping one line every 100. Otherwise
            // the scrollPos offset bounces between -5 and scrollMax+5 pixels, at delta*8 units of 1/256
            // pixel.
            if(screenMode != 1)
            {
                if(scrollDir == 1)
                {
                    scrollPos += delta * 8;
                    if(scrollPos >> 8 > scrollMax + 5)
                        scrollDir = 0;
                } else
                {
                    scrollPos -= delta * 8;
                    if(scrollPos >> 8 < -5)
                        scrollDir = 1;
                }
                // Holding up or down repeats the move on every frame once 400 ms have passed since
                // the press.
                if(keyHoldTimer > 400)
                    if(inputCode == 1)
                        moveCursorUp();
                    else
                    if(inputCode == 2)
                        moveCursorDown();
            } else
            if(keyHoldTimer > 100)
            {
                keyHoldTimer = 0;
                int wrapH = (bufferHeight / lineHeight) * lineHeight;
                if(inputCode == 1)
                {
                    if(docTopLine > 0)
                    {
                        // Scrolling up draws the new top line into the ring row before the old
                        // one, wrapping to the last row.
                        docTopLine--;
                        docBufferY -= lineHeight << 8;
                        if(docBufferY >> 8 < 0)
                            docBufferY = (wrapH - lineHeight) << 8;
                        drawDocLines(docBufferY, docTopLine, 1);
                    }
                } else
                if(inputCode == 2 && (docTopLine + docViewHeight / lineHeight) < docLineCount)
                {
                    int rowY;
                    // Buffer row of the line just below the visible window, wrapped within the
                    // ring of wrapH pixels.
                    if((rowY = docBufferY + (((docViewHeight / lineHeight) * lineHeight) << 8)) >= (wrapH << 8))
                        rowY -= wrapH << 8;
                    drawDocLines(rowY, docTopLine + docViewHeight / lineHeight, 1);
                    docTopLine++;
                    docBufferY += lineHeight << 8;
                    if(docBufferY >> 8 >= wrapH)
                        docBufferY -= wrapH << 8;
                }
            }
        }
    }

    private void initTextRenderer(boolean systemFont)
        throws Exception
    {
        // Replaces the menu renderer; callers release the old one first.
        menuFont = new TextRenderer(this, null);
        menuFont.reset();
        // Face 64, style 0 and size 8 are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
        if(systemFont)
            menuFont.setFont(Font.getFont(64, 0, 8));
        else
            menuFont.setImage(1004);
        fontHeight = menuFont.getHeight();
        // A quarter of the font height, rounded up: font 10 gives a gap of 3 and a pitch of 13.
        lineGap = fontHeight + 3 >> 2;
        lineHeight = fontHeight + lineGap;
        // Visible text height rounded down to whole lines. Screen 208 with buttonHeight 20 and pitch
        // 13 gives 14 lines, 182 pixels.
        docViewHeight = ((screenHeight - 4) - buttonHeight) / lineHeight * lineHeight;
        backColor = 0xffffff;
        screenColor = 0xffffff;
        // Rows that fit the list: with a pitch of 13 that is 13 in the pause menu and 12
        // otherwise.
        if((displayState & 0x1800) == 6144)
            scrollLimit = (short)(108 / lineHeight + 5);
        else
            scrollLimit = (short)(108 / lineHeight - 1 + 5);
        menuScrollTop = 0;
    }

    private void enterMenu()
        throws Exception
    {
        menuTimer = 0;
        docMargin = 14;
        docMode = false;
        screenMode = 0;
        docScrollSpeed = 3072;
        menuLevel = -1;
        if(menuFont != null)
            menuFont.release();
        // The menu renderer becomes active, and the previous one is saved for exitMenu.
        initTextRenderer(false);
        savedRenderer = activeRenderer;
        activeRenderer = menuFont;
        backgroundColor = 0x8a2133;
        softKeyTextColor = 0xffffff;
        // The tables must be loaded before the first pushMenu below.
        loadMenuData(895);
        loadSpriteTiles(20, false);
        // In the pause menu, menu 10 is the root with sprite 272. The main menu gets the back
        // buffer, music, menu 0 and the backdrop instead.
        if((displayState & 0x1800) == 6144)
        {
            handleCommand(80, 10);
            loadSpriteTiles(272, false);
        } else
        {
            ensureBackBuffer();
            prepareSound(853);
            menuMusicPending = true;
            handleCommand(80, 0);
            // menuSpriteSet records that sprite set 36 is loaded, so re-entering the menu does not load
            // it again.
            if(menuSpriteSet != 36)
            {
                menuSpriteSet = 36;
                loadSpriteTiles(36, false);
            }
            // After the splash on a first start, menu 13 comes first (state 0x1004); a language
            // command there then moves on to menu 9.
            if((displayState & 0x1002) == 4098 && firstRun)
            {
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
                menuMusicPending = true;
            }
        }
        inputCode = 0;
        keyHoldTimer = 0;
        actionPending = true;
    }

    private void exitMenu()
    {
        // Leaves a document first, so its lines are freed.
        if(screenMode == 1)
            resetDocState();
        if(menuTable != null)
        {
            releaseMenuData();
            if(menuFont != null)
                menuFont.release();
            menuFont = null;
        }
        activeRenderer = savedRenderer;
        // The pause menu leaves the game's sounds alone, while the main menu stops and frees its
        // music.
        if((displayState & 0x1800) == 6144)
        {
            releaseSprite(272);
        } else
        {
            stopSound(853);
            releaseSounds();
            if(menuSpriteSet == 36)
                releaseSprite(36);
            menuSpriteSet = -1;
        }
        releaseSprite(20);
        // Sprite 42 is loaded only in the states that follow the splash.
        if((displayState & 0x1004) == 4100 || (displayState & 0x1002) == 4098)
            releaseSprite(42);
    }

    static int indexOfChar(String text, int pos, int end, char ch)
    {
        // Scans [pos, end) and returns end when ch is not found.
        for(; pos < end && text.charAt(pos) != ch; pos++) { }
        return pos;
    }

	private void handleCommand(int cmd, int arg) throws Exception {
		//=== Execute the Action receiving Command
		logDebug(new StringBuffer().append("cmd = ").append(cmd).toString());
		// 80 opens menu arg; enterMenu uses it for the root menu.
		if(cmd == 80) {
			pushMenu(arg);
		}
		//=== off sound
		if(cmd == 126) {
			soundEnabled = false;
			applySoundToggle();
			handleAction(589829, 0);
		}
		//=== on sound
		if(cmd == 125) {
			soundEnabled = true;
			applySoundToggle();
			menuMusicPending = true;
			handleAction(589829, 0);
		}
		// New game: with the key code entered, stage menu 12 opens. Otherwise stage 0, the
		// tutorial, starts at once, or after confirm menu 8 when a run is saved.
		if(cmd == 100) {
			totalScore = 0;
			combo = 0;
			closedOrders = 0;
			if(stageSelectUnlocked) {
				pushMenu(12);
			} else {
				stageIndex = 0;
				featureFlags = stageFeatures[stageIndex];
				if(hasSave) {
					pushMenu(8);
					// The confirm menu's cursor starts on item 1.
					menuCursors[menuStack[menuLevel]] = 1;
				} else {
					// 8192 is 0x2000, the play state.
					forceRepaint();
					switchState(8192);
				}
			}
		} else if(cmd == 124) {
			forceRepaint();
			switchState(8192);
		}
		if(cmd == 101) {
			pushMenu(1);
		}
		if(cmd == 102) {
			actionPending = true;
			screenMode = 8;
			setSoftKeys(0, 589829);
		}
		// Starts at stage 1, skipping the tutorial; menu 7 asks first when a run is saved.
		if(cmd == 107) {
			if(hasSave) {
				pushMenu(7);
				menuCursors[menuStack[menuLevel]] = 1;
			} else {
				closedOrders = 0;
				totalScore = 0;
				stageIndex = 1;
				combo = 0;
				featureFlags = stageFeatures[stageIndex];
				forceRepaint();
				switchState(8192);
			}
		} else if(cmd == 123) {
			closedOrders = 0;
			totalScore = 0;
			stageIndex = 1;
			combo = 0;
			featureFlags = stageFeatures[stageIndex];
			forceRepaint();
			switchState(8192);
		}
		// Continue: 8193 is 0x2001, whose low bit tells startLevel to restore the saved order
		// queue.
		if(cmd == 106) {
			restoreSavedGame();
			featureFlags = stageFeatures[stageIndex];
			forceRepaint();
			switchState(8193);
		}
		// Commands 131 to 142 map to stages 0 to 11, one for each entry of stageFeatures.
		if(cmd >= 131 && cmd <= 142) {
			stageIndex = cmd - 131;
			combo = 0;
			totalScore = 0;
			featureFlags = stageFeatures[stageIndex];
			forceRepaint();
			switchState(8192);
		}
		if(cmd == 103) {
			pushMenu(3);
		}
		if(cmd == 118) {
			pushMenu(13);
		}
		// Commands 143 to 147 select groups 0 to 4, which later choose the document resource row
		// in languageFiles.
		if(cmd >= 143 && cmd <= 147) {
			languageIndex = (byte)(cmd - 143);
			saveSettings();
			selectLanguage();
			// On a first start, the language choice moves on to menu 9.
			if(displayState == 4100) {
				displayState = 4098;
				pushMenu(9);
			}
		}
		if(cmd == 90) {
			// Back: dropping two levels before pushMenu adds one leaves the parent on top. arg is
			// the parent's id.
			menuLevel -= 2;
			pushMenu(arg);
		}
		// Document 5 scrolls by keys, while document 4 scrolls by itself.
		if(cmd == 104) {
			openDocument(5, false);
		} else if(cmd == 105) {
			openDocument(4, true);
			// The auto-scroll starts drawing at the ring's last visible line.
			docBufferY = docViewHeight - lineHeight << 8;
		}
		if(cmd == 148) {
			forceRepaint();
			appMain.openGameLink();
			return;
		}
		if(cmd == 127) {
			// Returns from the pause menu to the game.
			restoreScreen();
		}
		if(cmd == 128) {
			pushMenu(6);
			menuCursors[menuStack[menuLevel]] = 1;
		}
		// Quits from the pause menu to the main menu; 4097 is 0x1001.
		if(cmd == 122) {
			exitMenu();
			unloadLevel();
			forceRepaint();
			switchState(4097);
		}
		if(cmd == 117) {
			pushMenu(4);
			menuCursors[menuStack[menuLevel]] = 1;
		}
		if(cmd == 119) {
			bestTotalScore = 0;
			saveSettings();
			handleAction(589829, 0);
		}
		//=== exit the game
		if(cmd == 121) {
			exitRequested = true;
			return;
		}
		if(cmd == 120) {
			handleAction(589829, 0);
		}
		//=== swap the option toggle
		if(cmd == 111 || cmd == 112) {
			// The cursor follows the item the toggle makes visible: items 0 and 1 in menu 3, items
			// 1 and 2 in menu 10.
			optionEnabled = !optionEnabled;
			applyOptionToggle();
			if((displayState & 6144) == 6144) {
				menuCursors[menuStack[menuLevel]] = optionEnabled ? 1 : 2;
			} else {
				menuCursors[menuStack[menuLevel]] = optionEnabled ? 0 : 1;
			}
			updateCursorWindow();
		}
		//=== swap sound
		if(cmd == 113 || cmd == 114) {
			try {
				// The sound items are 2 and 3 in menu 3, and 3 and 4 in menu 10.
				soundEnabled = !soundEnabled;
				applySoundToggle();
				if((displayState & 6144) == 6144) {
					menuCursors[menuStack[menuLevel]] = soundEnabled ? 3 : 4;
				} else {
					menuCursors[menuStack[menuLevel]] = soundEnabled ? 2 : 3;
				}
				updateCursorWindow();
				// In the main menu the music follows the toggle.
				if((displayState & 6144) != 6144) {
					if(soundEnabled) {
						menuMusicPending = true;
					} else {
						stopSound(853);
					}
				}
			} catch (Exception err) {
			}
		}
	}

	/**
	 * Apply the state of the option toggle to the menu table.
	 */
	private void applyOptionToggle() {
		// Indices 2, 6, 10, 14 and 18 are the flag fields of items 0 to 4, so each toggle shows
		// one item of a pair and hides the other.
		menuTable[3][2] = optionEnabled ? 2 : 0;
		menuTable[3][6] = optionEnabled ? 0 : 2;
		menuTable[10][6] = optionEnabled ? 2 : 0;
		menuTable[10][10] = optionEnabled ? 0 : 2;
		saveSettings();
	}

	/**
	 * Apply the state of sound option to the menu table.
	 */
	private void applySoundToggle() {
		menuTable[3][10] = soundEnabled ? 2 : 0;
		menuTable[3][14] = soundEnabled ? 0 : 2;
		menuTable[10][14] = soundEnabled ? 2 : 0;
		menuTable[10][18] = soundEnabled ? 0 : 2;
		saveSettings();
	}

	/**
	 * Push a new menu window to display.
	 */
	private void pushMenu(int id) {
		// Resets menuTimer, so keys are ignored for 500 ms after a menu opens.
		menuTimer = 0;
		menuLevel++;
		menuId = (short)id;
		// Each menu row in menuTable holds four ints per item: name index into itemNames,
		// command for handleCommand, display flag, and command argument. So the item count is the
		// row length divided by four.
		itemCount = (short)(menuTable[menuId].length / 4);
		// Root menus show 0x90004 on the right key, which handleAction turns into menu 5. Submenus
		// show 0x90005, the back command.
		if(menuLevel == 0) {
			if(menuId == 10) {
				setSoftKeys(589825, 589829);
			} else {
				setSoftKeys(589825, 589828);
				if(menuId == 0) {
					menuMusicPending = true;
				}
			}
		} else if(menuId == 9) {
			setSoftKeys(589825, 589828);
		} else if(displayState == 4100 && menuId == 13) {
			setSoftKeys(589825, 589828);
		} else {
			setSoftKeys(589825, 589829);
		}
		menuStack[menuLevel] = id;
		menuScrollTop = 0;
		// Moves the cursor onto a selectable item and scrolls it into view.
		updateCursorWindow();
		actionPending = true;
	}

	/**
	 * Update the scroll status of menu display.
	 */
	private void updateCursorWindow() {
		int item, rows;
		// Moves forward, wrapping, until the cursor item has flag 2 or more.
		while(menuTable[menuId][menuCursors[menuStack[menuLevel]] * 4 + 2] < 2) {
			menuCursors[menuStack[menuLevel]]++;
			if(menuCursors[menuStack[menuLevel]] > (itemCount - 1)) {
				menuCursors[menuStack[menuLevel]] = 0;
			}
		}
		// The window top must be a shown item.
		while(menuTable[menuId][menuScrollTop * 4 + 2] == 0) {
			menuScrollTop++;
			if(menuScrollTop >= itemCount) {
				menuScrollTop = 0;
			}
		}
		// Submenus spend two rows on their title.
		int maxRows = scrollLimit;
		if(menuId != 0) {
			maxRows -= 2;
		}
		if(menuCursors[menuStack[menuLevel]] < menuScrollTop) {
			menuScrollTop = (short)menuCursors[menuStack[menuLevel]];
		} else {
			item = menuScrollTop;
			// This counts the visible rows from the window top through the cursor, with rows starting
			// at 1 for the cursor row. If that exceeds maxRows, the top moves down by the excess,
			// counted in visible items only. For example, maxRows = 5 with the cursor on the 7th visible
			// row moves the top down two visible items.
			for(rows = 1; item != menuCursors[menuStack[menuLevel]]; ) {
				if(menuTable[menuId][item * 4 + 2] != 0) {
					rows++;
				}
				item++;
				if(item >= itemCount) {
					item = 0;
				}
			}
			if(rows > maxRows) {
				rows -= maxRows;
				while(rows > 0) {
					menuScrollTop++;
					if(menuScrollTop >= itemCount) {
						menuScrollTop = 0;
					}
					if(menuTable[menuId][menuScrollTop * 4 + 2] != 0) {
						rows--;
					}
				}
			}
		}
		// -512 starts the label scroll two pixels before its start. Negative values draw as 0, so
		// the label holds briefly.
		scrollPos = -512;
		// Labels over 14 characters scroll, each extra character adding 9 pixels, so 20 characters
		// give 54.
		scrollMax = (itemNames[menuTable[menuId][menuCursors[menuStack[menuLevel]] * 4]].length() - 14) * 9;
		scrollDir = 0;
	}

	/**
	 * Load a document resource to display.
	 */
	private void loadDocument(int index) throws Exception {
		System.gc();
		logDebug(new StringBuffer().append("menu_loadDoc : ").append(index).toString());
		//=== read document
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(languageFiles[languageIndex][index]).toString()));
		docPos = 0;
		// At most 4096 bytes are read; a shorter file ends readFully early, and that is ignored.
		docLength = 4096;
		docBytes = new byte[4096];
		try {
			stream.readFully(docBytes);
		} catch (Exception err) {
		}
		//=== parse document
		docLineCount = parseDocument(true);
		docLines = new String[docLineCount];
		docLineFlags = new int[docLineCount];
		parseDocument(false);
		docTopLine = 0;
		//=== release document
		docBytes = null;
		stream.close();
		System.gc();
	}

	private void resetDocState() {
		docLines = null;
		docLineFlags = null;
		docMode = false;
		screenMode = 0;
		backColor = 0xffffff;
		screenColor = 0xffffff;
	}

	private void openDocument(int index, boolean mode) throws Exception {
		docMargin = 14;
		forceRepaint();
		backColor = 0xffffff;
		screenColor = 0xffffff;
		loadDocument(index);
		actionPending = true;
		docMode = mode;
		screenMode = 1;
		docBufferY = 0;
		docScrollOffset = 0;
		setClipRect(0, 0, screenWidth, screenHeight);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		// Clears the back buffer to the page colour before lines are drawn.
		backGraphics.setColor(0xd2b4a0);
		backGraphics.fillRect(0, 0, screenWidth, screenHeight);
		if(mode) {
			docTopLine = -docViewHeight / lineHeight;
			docScrollOffset = -(lineHeight << 8);
		} else {
			// Manual mode draws the first screen of lines at once.
			drawDocLines(0, 0, docViewHeight / lineHeight);
		}
		setSoftKeys(0, 589829);
	}

	/**
	 * Parse/Build the document lines to display.
	 */
	private int parseDocument(boolean countOnly) {
		int pos = docPos;
		int words = 0;
		byte[] lineBuf = new byte[4096];
		String text = "";
		// lineX tracks the pixel width used on the current line.
		int lineX = docMargin;
		int style = 0;
		int lineBreak = 0;
		int lineFlags = 0;
		while(pos < docLength) {
			String str = null;
			// Flags are written for the line being built at each step.
			if(!countOnly && words < docLineCount) {
				docLineFlags[words] = lineFlags;
			}
			if(docBytes[pos] == '<' && (docLength - pos) > 1) {
				//=== tag handling
				pos++;
				byte lch;
				// Upper-case tag letters are folded to lower case by adding 32.
				if((lch = docBytes[pos]) < 'a') {
					lch += 32;
				}
				switch(lch) {
				case 'c': // CENTER
					style = 2;
					break;

				case 'l':
					style = 4;
					break;

				case 'h': // HEADER
					// A header line is drawn black; the header flag stays on until <n>.
					lineBreak = 1;
					// A break before any text adds no empty line.
					if(text.length() > 0 || words > 0) {
						if(countOnly) {
							words++;
						} else {
							docLines[words++] = text;
						}
						lineX = docMargin;
						text = "";
					}
					break;

				case 'n':
					lineBreak = 0;
					if(text.length() > 0 || words > 0) {
						if(countOnly) {
							words++;
						} else {
							docLines[words++] = text;
						}
						lineX = docMargin;
						text = "";
					}
					break;

				case 'v': // Version
					// Inserts the version property as a word.
					str = new StringBuffer().append("VER.").append(appMain.getAppProperty("MIDlet-Version")).toString();
					break;

				// <p> ends the line and adds an empty one.
				case 'p':
					if(countOnly) {
						words += 2;
					} else {
						docLines[words++] = text;
						docLines[words++] = "";
					}
					lineX = docMargin;
					text = "";
					break;

				case 'b': // Break
					if(countOnly) {
						words++;
					} else {
						docLines[words++] = text;
					}
					lineX = docMargin;
					text = "";
					break;
				}
				// Skips the rest of the tag through '>'.
				for(; docBytes[pos] != '>' && pos < docLength; pos++) {
				}
				pos++;
			} else {
				int len = 0;
				// Skips spaces, LF and CR, then takes one word up to whitespace or '<'.
				for(; pos < docLength && (docBytes[pos] == 32 || docBytes[pos] == 10 || docBytes[pos] == 13); pos++) {
				}
				while(pos < docLength && docBytes[pos] != 32 && docBytes[pos] != 10 && docBytes[pos] != 13 && docBytes[pos] != '<') {
					lineBuf[len++] = docBytes[pos++];
				}
				if(len > 0) {
					// Each word keeps a trailing space for the join.
					lineBuf[len++] = 32;
					//=== convert byte[] to String (Latin-1)
					try {
						StringBuffer buffer = new StringBuffer();
						for(int k = 0; k < len; k++) {
							if(lineBuf[k] < 0) {
								buffer.append((char)(lineBuf[k] + 256));
							} else {
								buffer.append((char)lineBuf[k]);
							}
						}
						str = buffer.toString().toUpperCase();
					} catch (Exception err) {
						logDebug(new StringBuffer().append("LINE 5943 : ").append(err.toString()).toString());
					}
				}
			}
			if(str != null) {
				int width = menuFont.getTextWidth(str, 0, str.length());
				// The word fits if the line stays left of the right margin. Otherwise the line is
				// stored and the word starts the next one.
				if(lineX + width < (screenWidth - docMargin)) {
					if(text.length() == 0) {
						// The first word of a line fixes its flags.
						lineFlags = style | lineBreak;
					}
					lineX += width;
					text = new StringBuffer().append(text).append(str).toString();
				} else {
					if(!countOnly) {
						docLines[words] = text;
					}
					words++;
					text = str;
					lineX = docMargin + width;
					lineFlags = style | lineBreak;
				}
			}
		}
		// The last partial line is stored at the end.
		if(text.length() > 0) {
			if(countOnly) {
				words++;
			} else {
				docLineFlags[words] = lineFlags;
				docLines[words++] = text;
			}
		}
		return words;
	}

	/**
	 * Draw the document to the back-buffer.
	 */
	private void drawDocLines(int scroll, int index, int rows) {
		currentGraphics = backGraphics;
		setClipRect(0, 0, screenWidth, screenHeight);
		currentGraphics.setClip(0, 0, screenWidth, screenHeight);
		// scroll is a buffer y in 1/256 pixels.
		int y = scroll >> 8;
		for(int row = 0; row < rows; row++) {
			// Each row is cleared before drawing, so old ring content is overwritten; rows past
			// the end stay blank.
			fillClipRect(0, y, screenWidth, lineHeight, 0xd2b4a0);
			if(index >= docLineCount) {
				break;
			}
			if((docLineFlags[index] & 1) == 1) {
				menuFont.setColorRgb(0);
			} else {
				menuFont.setColorRgb(backColor);
			}
			if((docLines[index] != null) && docLines[index].length() > 0) {
				if((docLineFlags[index] & 2) == 2) {
					// Centred lines are anchored at the screen centre plus half the margin.
					// drawDocLines tests only bits 1 and 2 of the flags.
					menuFont.drawText(docLines[index], 0, docLines[index].length(), (screenWidth / 2) + (docMargin / 2), y, 1);
				} else {
					menuFont.drawText(docLines[index], 0, docLines[index].length(), docMargin, y, 0);
				}
			}
			y += lineHeight;
			index++;
		}
	}

	private void resetInput() {
		inputCode = 0;
		keyHoldTimer = 0;
	}

	private void moveCursorUp() {
		// Moves up over items with a flag below 2; at the top it stays put.
		int ms = menuCursors[menuStack[menuLevel]];
		do {
			if(--ms < 0) {
				ms = menuCursors[menuStack[menuLevel]];
			}
			if(menuScrollTop > ms) {
				menuScrollTop = (short)ms;
			}
		} while (menuTable[menuId][ms * 4 + 2] < 2);
		menuCursors[menuStack[menuLevel]] = ms;
		updateCursorWindow();
	}

	private void moveCursorDown() {
		// Moves down over hidden items; updateCursorWindow then skips the non-selectable ones.
		int ms = menuCursors[menuStack[menuLevel]];
		do {
			if(++ms >= itemCount) {
				ms = menuCursors[menuStack[menuLevel]];
			}
		} while (menuTable[menuId][ms * 4 + 2] == 0);
		menuCursors[menuStack[menuLevel]] = ms;
		updateCursorWindow();
	}

	/**
	 * Key input event Handler.
	 */
	private void handleAction(int key, int code) throws Exception {
		// pushMenu resets menuTimer to 0, so key input is ignored until it reaches 500 again.
		if(menuTimer < 500) {
			return;
		}
		if(screenMode == 3) {
			// Dialog: FIRE (game action 8), key 5 or 0x90002 closes it.
			if(key == 589826 || code == 8 || key == 53) {
				screenMode = 0;
				actionPending = true;
				if(((displayState & 6144) == 6144) || (menuId != 0)) {
					setSoftKeys(589825, 589829);
				} else {
					setSoftKeys(589825, 589828);
					if(menuId == 0) {
						menuMusicPending = true;
					}
				}
			}
		} else if(screenMode == 8) {
			// The best-score screen closes on 0x90005, 0x90008 or 0x90000.
			if(key == 589829 || key == 589832 || key == 589824) {
				actionPending = true;
				screenMode = 0;
				setSoftKeys(589825, 589828);
				menuMusicPending = true;
			}
		} else if(screenMode == 1) {
			if(!docMode) {
				// Up and down arm scrolling; keyHoldTimer 400 makes the first step happen on the
				// next frame.
				if(code == 1 || key == 50) {
					if(inputCode != 1) {
						keyHoldTimer = 400;
					}
					inputCode = 1;
				} else if(code == 6 || key == 56) {
					if(inputCode != 2) {
						keyHoldTimer = 400;
					}
					inputCode = 2;
				}
			} else if(code == 6 || key == 56) {
				// In auto-scroll, down speeds the scroll by four until release.
				inputCode = 2;
			}
			if(key == 589829 || key == 589832 || key == 589824) {
				resetDocState();
				actionPending = true;
				if(menuLevel == 0 && menuId != 10) {
					setSoftKeys(589825, 589828);
					menuMusicPending = true;
				} else {
					setSoftKeys(589825, 589829);
				}
			}
		} else {
			// Up (game action 1 or key 2) and down (6 or key 8) move the cursor and start the key
			// repeat.
			if(code == 1 || key == 50) {
				moveCursorUp();
				inputCode = 1;
				keyHoldTimer = 0;
			}
			if(code == 6 || key == 56) {
				moveCursorDown();
				inputCode = 2;
				keyHoldTimer = 0;
			}
			// Select runs the cursor item's command with its argument.
			if(key == 589825 || code == 8 || key == 53 || key == 589824) {
				handleCommand(menuTable[menuId][menuCursors[menuStack[menuLevel]] * 4 + 1], menuTable[menuId][menuCursors[menuStack[menuLevel]] * 4 + 3]);
			}
			if(key == 589828) {
				pushMenu(5);
				menuCursors[menuStack[menuLevel]] = 1;
			}
			if(key == 589829 || key == 589832) {
				// Back at the pause menu root returns to the game.
				if(menuId == 10) {
					handleCommand(127, 0);
				} else {
					handleCommand(90, menuStack[menuLevel - 1]);
				}
			}
			if(menuId == 10) {
				actionPending = true;
			}
		}
	}

	/**
	 * Display Events Handler.
	 */
	private void paintScreen() {
		// After a resume, a plain screen with resumeText shows until a key clears resumePending.
		if(resumePending) {
			if(textPainter == null) {
				textPainter = new TextRenderer(this, null);
				textPainter.reset();
				try {
					textPainter.setImage(1014);
				} catch (Exception err) {
				}
			}
			currentGraphics.setClip(0, 0, screenWidth, screenHeight);
			setClipRect(0, 0, screenWidth, screenHeight);
			fillClipRect(0, 0, screenWidth, screenHeight, 0xf4a2a9);
			if(resumeText == null) {
				resumeText = "marui";
			}
			textPainter.drawText(resumeText, 0, resumeText.length(), screenWidth / 2, screenHeight / 2, 1);
			return;
		}
		// Draws only while menu tables or a document exist.
		if(menuTable != null || screenMode == 1) {
			setClipRect(0, 0, screenWidth, screenHeight);
			// Unless a full redraw is pending, the buttonHeight strip at the bottom is left
			// untouched.
			int areaH = actionPending ? screenHeight : screenHeight - buttonHeight;
			if(menuId == 10) {
				fillClipRect(0, 0, screenWidth, screenHeight, 0xd2b4a0);
				softKeysDirty = true;
			}
			if(actionPending) {
				if(menuId != 10) {
					fillClipRect(0, 0, screenWidth, areaH, 0xd2b4a0);
				}
				softKeysDirty = true;
				actionPending = false;
			}
			if(screenMode != 1) {
				setClipRect(0, 0, screenWidth, areaH);
				// Lists start at y 130 in the main menu; the pause menu starts higher, under
				// sprite 272.
				int y = 130;
				if((displayState & 6144) == 6144) {
					setClipRect(0, 0, screenWidth, screenHeight);
					fillClipRect(0, 0, screenWidth, screenHeight, 0xf4a2a9);
					drawSpriteAt(272, (screenWidth - (short)((bankTable[273] & ~0xffff) >> 16) - (short)((bankTable[272] & ~0xffff) >> 16)) >> 1, 2);
					y = 95 - lineHeight;
					softKeysDirty = true;
				} else {
					if(menuId == 8) {
						fillClipRect(0, 0, screenWidth, screenHeight, 0xd2b4a0);
					} else {
						drawSpriteAt(36, 0, 0);
						drawMarkers();
					}
					if(menuId == 9) {
						drawSpriteAt(42, 0, screenHeight - (short)(bankTable[43] & 0xffff) - buttonHeight);
					}
				}
				if(screenMode == 3) {
					int msgY = 90 + lineHeight;
					menuFont.setColorRgb(backColor);
					int length = dialogText.length();
					menuFont.drawWrapped(dialogText, 0, length, screenWidth, screenWidth / 2, msgY, 1, 0);
					return;
				}
				// A 126-pixel column, centred.
				menuX = screenWidth - 126 >> 1;
				if(screenMode == 8) {
					menuFont.setColorRgb(0xffffff);
					// Title, rule and the best total score.
					menuFont.drawText(messages[64], 0, messages[64].length(), menuX, y, 0);
					int scoreY = y + lineHeight;
					fillClipRect(menuX, scoreY + 1, 90, 1, 0xffffff);
					scoreY += 8;
					menuFont.setColorRgb(backColor);
					String s = new StringBuffer().append("").append(bestTotalScore).toString();
					menuFont.drawText(s, 0, s.length(), menuX, scoreY, 0);
					return;
				}
				if(menuId == 8) {
					menuFont.setColorRgb(0xffffff);
					if(messages.length > 67) {
						int length = messages[67].length();
						menuFont.drawWrapped(messages[67], 0, length, screenWidth - 8, screenWidth / 2, 6, 1, 0);
					}
					y += lineHeight;
				}
				int cap = scrollLimit;
				if(menuId != 0) {
					cap -= 2;
					menuFont.setColorRgb(0xffffff);
					// Titles over 14 characters take two lines.
					if(itemNames[menuTitleIds[menuId]].length() > 14) {
						menuFont.drawWrapped(itemNames[menuTitleIds[menuId]], 0, itemNames[menuTitleIds[menuId]].length(), 126, menuX, y, 0, 0);
						y += lineHeight * 2;
						fillClipRect(menuX, y + 2, 90, 1, 0xffffff);
						y += 8;
						cap--;
					} else {
						menuFont.drawText(itemNames[menuTitleIds[menuId]], 0, itemNames[menuTitleIds[menuId]].length(), menuX, y, 0);
						y += lineHeight;
						fillClipRect(menuX, y + 1, 90, 1, 0xffffff);
						y += 8;
					}
					y += 4;
				}
				int firstVisible;
				// The first shown item, used to tell whether rows are hidden above.
				for(firstVisible = 0; menuTable[menuId][firstVisible * 4 + 2] == 0; firstVisible++) {
				}
				int idx = menuScrollTop;
				for(int slot = 0; slot < cap; slot++) {
					for(; idx < itemCount && menuTable[menuId][idx * 4 + 2] == 0; idx++) {
					}
					if(idx >= itemCount) {
						break;
					}
					int flag = menuTable[menuId][idx * 4 + 2];
					// A blinking arrow above when the window does not start at the first shown
					// item.
					if(slot == 0 && menuScrollTop != firstVisible && ((elapsedTime >> 8) & 1) != 0) {
						drawSmallCursor(screenWidth / 2, y - 5, 0xffffff);
					}
					// The cursor row gets screenColor and the pointer sprite 20.
					if(idx == menuCursors[menuStack[menuLevel]]) {
						menuFont.setColorRgb(screenColor);
						drawSpriteAt(20, menuX - 15, y);
					} else {
						menuFont.setColorRgb(backColor);
					}
					String label = itemNames[menuTable[menuId][idx * 4]];
					if(flag == 1) {
						menuFont.setColorRgb(0xffffff);
					}
					// Flags 4 and up draw the label in full.
					if(flag >= 4) {
						menuFont.drawText(itemNames[menuTable[menuId][idx * 4]], 0, itemNames[menuTable[menuId][idx * 4]].length(), menuX, y, 0);
					} else {
						int length = label.length();
						int shift = 0;
						if(length > 14) {
							if(idx == menuCursors[menuStack[menuLevel]]) {
								// The cursor label scrolls inside a 126-pixel clip; other long
								// labels are cut to 14 characters.
								setClipRect(menuX, y, 126, fontHeight);
								int scroll;
								if((scroll = scrollPos >> 8) < 0) {
									scroll = 0;
								}
								if(scroll > scrollMax) {
									scroll = scrollMax;
								}
								shift = -scroll;
							} else {
								length = 14;
							}
						}
						menuFont.drawText(label, 0, length, menuX + shift, y, 0);
						setClipRect(0, 0, screenWidth, screenHeight);
					}
					y += lineHeight;
					idx++;
				}
				int overflow = 0;
				int visibleCount = 0;
				for(int k = menuScrollTop; k < itemCount; k++) {
					if(menuTable[menuId][k * 4 + 2] != 0) {
						visibleCount++;
					}
				}
				// A blinking arrow below when more shown items follow than fit.
				if(visibleCount > cap) {
					overflow = 1;
				}
				if(overflow != 0 && ((elapsedTime >> 8) & 1) == 1) {
					drawCursor(screenWidth / 2, y - 1, 0xffffff, false);
				}
				return;
			}
			int mh = docViewHeight;
			// Document view: rows are copied from the ring buffer, starting at the row of the top
			// line.
			int y = docTop + (docScrollOffset >> 8);
			int srcY = docBufferY >> 8;
			int gOff = docTopLine;
			int wrapH = (bufferHeight / lineHeight) * lineHeight;
			for(int row = 0; row < (mh - docTop) / lineHeight + 1; row++) {
				int clipH;
				if((clipH = mh - y) > lineHeight) {
					clipH = lineHeight;
				}
				// Negative line numbers in the auto-scroll lead-in draw nothing.
				if(gOff >= 0) {
					if(row == 0) {
						currentGraphics.setClip(0, docTop + 4, screenWidth, clipH);
					} else {
						currentGraphics.setClip(0, y + 4, screenWidth, clipH);
					}
					currentGraphics.drawImage(backBuffer, 0, (y - srcY) + 4, 20);
				} else {
					gOff++;
				}
				srcY += lineHeight;
				y += lineHeight;
				if(srcY >= wrapH) {
					srcY -= wrapH;
				}
			}
			if(!docMode) {
				setClipRect(0, 0, screenWidth, areaH);
				fillClipRect(screenWidth - 4, 4, 3, mh - 4, 0xff0000);
				y = (mh - 7) * docTopLine / docLineCount + 4;
				int thumbH;
				if((thumbH = ((mh - 7) * (mh / lineHeight) / docLineCount)) > (mh - 7)) {
					thumbH = mh - 7;
				}
				fillClipRect(screenWidth - 4, y, 3, thumbH + 1, 0xffffff);
			}
		}
	}

	private void releaseMenuData() {
		itemNames = null;
		menuTable = null;
		menuStack = null;
		menuCursors = null;
		menuTitleIds = null;
		// Drops the blob reference taken by loadMenuData.
		releaseBlobRef(895);
	}

    /**
     * Release all resources loaded for the current scene.
     */
    private void releaseScene() {
        // Only a scene that loadSceneStep finished loading is released.
        if (!sceneLoaded) {
            return;
        }
        // Every table entry of a known kind is released, using the same top-byte decoding as
        // loadSceneStep.
        for (int idx = 0; idx < sceneResources.length; idx++) {
            int kind = sceneResources[idx] & 0xFF000000;
            int arg = sceneResources[idx] & 0xFFFFFF;
            if (kind == 16777216 || kind == 33554432) {
                releaseSprite(arg);
            } else if (kind == 134217728) {
                releaseMap(arg);
            } else if (kind == 268435456 || kind == 536870912) {
                releaseSubtree(arg);
            }
        }
        // Release the idle animation subtrees of actor 2
        releaseSubtree(actor2IdleAnims[0]);
        releaseSubtree(actor2IdleAnims[1]);
        releaseSubtree(actor2IdleAnims[2]);
        // Release the animation frame subtrees
        for (int row = 1; row < 4; row++) {
            for (int col = 0; col <= 3; col++) {
                if (actorAnimIds[row][col] != -1) {
                    releaseSubtree(actorAnimIds[row][col]);
                }
            }
        }
        sceneLoaded = false;
    }

    /**
     * Load one scene resource and advance sceneLoadStep; once all
     * resources are loaded, load the animation frames and switch state.
     */
    private void loadSceneStep() throws Exception {
        if (sceneLoadStep == -1) {
            return;
        }
        if (sceneLoadStep < sceneResources.length) {
            // The top byte of a table entry picks the resource kind and the low 24 bits carry its
            // argument, so 0x08000123 loads map 0x123. These kinds must stay in step with the
            // release branches in releaseScene.
            int kind = sceneResources[sceneLoadStep] & 0xFF000000;
            int arg = sceneResources[sceneLoadStep] & 0xFFFFFF;
            if (kind == 16777216) {
                loadSpriteTiles(arg, false);
            } else if (kind == 33554432) {
                loadSpriteTiles(arg, true);
            } else if (kind == 134217728) {
                // A map entry also resets the scroll to the map's corner.
                mapResource = arg;
                loadMap(arg);
                // First entry of the map data packs two 16-bit values
                mapWidth = (short)((bankTable[arg] & 0xFFFF0000) >> 16);
                mapHeight = (short)(bankTable[arg] & 0x0000FFFF);
                scrollX = 0;
                scrollY = 0;
            } else if (kind == 268435456) {
                loadSubtree(arg, false);
            } else if (kind == 536870912) {
                loadSubtree(arg, true);
            }
            // Only one entry is handled per call, so loading spreads over successive calls and
            // drawProgress can show sceneLoadStep out of 75.
            sceneLoadStep++;
            return;
        }
        // All scene resources loaded; load the animation frames
        for (int row = 1; row < 4; row++) {
            if (actorAnimIds[row][0] != -1) {
                loadSubtree(actorAnimIds[row][0], true);
            }
            for (int col = 1; col <= 3; col++) {
                if (actorAnimIds[row][col] != -1) {
                    loadSubtree(actorAnimIds[row][col], false);
                }
            }
        }
        // This marks the scene as loaded. releaseScene does nothing until this is set, and it clears
        // the flag again.
        sceneLoaded = true;
        // Builds the back buffer from the map before the cutscene state starts.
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
        // A 32-pixel strip at the bottom holds the text and the bar; with 30 of 75 entries loaded
        // on a 176-pixel screen the bar is 70 pixels wide.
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
        fillClipRect(0, screenHeight - 4, sceneLoadStep * screenWidth / sceneResources.length, screenHeight, 16160891);
    }

    /**
     * Initialize the animation frame table and pre-render the background.
     */
    private void beginSceneLoad() throws Exception {
        sceneLoadStep = 0;
        setSoftKeys(0, 0);
        softKeysDirty = false;
        // Load the idle animation subtrees of actor 2
        loadSubtree(actor2IdleAnims[0], true);
        loadSubtree(actor2IdleAnims[1], false);
        loadSubtree(actor2IdleAnims[2], false);
        // Row 0 is the player's actor; row 1 swaps its set with feature 0x40000.
        actorAnimIds[0][0] = 1221;
        actorAnimIds[0][1] = 1129;
        actorAnimIds[0][2] = 1175;
        actorAnimIds[0][3] = 1094;
        if ((featureFlags & 0x00040000) == 262144) {
            actorAnimIds[1][0] = 1321;
            actorAnimIds[1][1] = 1285;
            actorAnimIds[1][2] = 1303;
            actorAnimIds[1][3] = 1339;
        } else {
            actorAnimIds[1][0] = 980;
            actorAnimIds[1][1] = 932;
            actorAnimIds[1][2] = 956;
            actorAnimIds[1][3] = 897;
        }
        actorAnimIds[3][0] = 1070;
        actorAnimIds[3][1] = 1022;
        actorAnimIds[3][2] = 1046;
        // -1 marks an absent frame, and loadSceneStep and releaseScene skip it.
        actorAnimIds[3][3] = -1;
        actorAnimIds[2][0] = 1400;
        actorAnimIds[2][1] = 1352;
        actorAnimIds[2][2] = 1376;
        actorAnimIds[2][3] = -1;
        // Render sprite 266 into the back buffer
        loadSpriteTiles(266, false);
        // Sprite 266 is drawn once into the back buffer and then released; drawProgress shows it.
        currentGraphics = backGraphics;
        setClipRect(0, 0, screenWidth, screenHeight);
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawSpriteAt(266, 0, 0);
        currentGraphics = null;
        releaseSprite(266);
        // Arms loadSceneStep to start from the first table entry.
        sceneLoadStep = 0;
    }

    /**
     * Handle a key press event.
     * @param key raw key code
     * @param action action code (0 = none)
     */
    private void handleKey(int key, int action) throws Exception {
        // Reset idle counter on any keypress
        keyHoldTimer = 0;

        // 0x90006 is the right soft-key command that initUi sets; it opens the pause menu.
        if (key == 589830) {
            forceRepaint();
            openPauseMenu();
            return;
        }
        if (busy) {
            return; // ignore input while busy
        }
        // While messageText is non-empty, any key becomes a confirm unless tutorialMode is set.
        if (messageText.length() > 0 && !tutorialMode) {
            inputCode = 5;
            return;
        }
        if (tutorialMode && activeMessage != -1) {
            waitTimer = -1;
        }
        // With a list open, keys become inputCode values for updateCursor: left 3, right 4,
        // confirm 5, up 1, down 2. Digits 1, 3, 7 and 9 give 6, 7, 8 and 9, 0 gives 12, * 13 and #
        // 14, and other keys are ignored.
        if (menuMode != 0) {
			if (action != 2 && key != 52)
			{
				if (action != 5 && key != 54)
				{
					if (action == 8 || key == 53 || key == 589825)
					{
						// A second confirm within 200 ms is dropped.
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
            boolean confirmBlocked = false;
            // While actor 0 has not reached its goal node, confirming a grid cell is disabled.
            if (actorNodes[0] != actorGoalNodes[0]) {
                confirmBlocked = true;
            }
            int idx = 0;
            // Keys 1 to 9 select stations 0 to 8, and pressing the selected station's key again
            // confirms it.
            while (idx < digitKeyCodes.length) {
                if (key == digitKeyCodes[idx]) {
                    if (selectedStation == idx && !confirmBlocked) {
                        key = -5;
                    }
                    selectedStation = idx;
                    break;
                }
                idx++;
            }
            // Confirms within the debounce time are dropped and restart it.
            if (key == -5 && !confirmBlocked && confirmDelay > 0) {
                key = 0;
                confirmDelay = 200;
            }
            if (key == -5 && !confirmBlocked) {
                confirmDelay = 200;

                if (!tutorialMode) {
                    // Another active actor standing on the station blocks it and shows message 53.
                    for (int slot = 1; slot < actorCount; slot++) {
                        if (actorActive[slot] && actorNodes[slot] == stationNodes[selectedStation]) {
                            showMessage(5000, messages[53], 0);
                            return;
                        }
                    }
                }
                if (soundEnabled) {
                    playSound(874);
                }
                if (messageTimer > 0) {
                    messageTimer = 1;
                }
                scrollOffset = 0;
                cursorIndex = 0;
                leftSlot = -1;
                rightSlot = -1;
                // Each cell opens its menu mode with its own cursor range. Cells 3 and 4 act at
                // once, and cells 5 and 6 open only when boxItem or customerCount allows it.
                switch (selectedStation) {
                    case 0:
                        menuMode = 7;
                        detailShown = false;
                        cursorMax = counterCount;
                        cursorIndex = 0;
                        initLabelScroll(counterOrders, 0);
                        break;
                    case 1:
                        cursorIndex = 3;
                        menuMode = 5;
                        cursorMax = cookerSlotCount;
                        break;
                    case 2:
                        menuMode = 3;
                        cursorMax = 5;
                        break;
                    case 3:
                        openShelfMenu(0);
                        break;
                    case 4:
                        openShelfMenu(1);
                        break;
                    case 5:
                        if (boxItem != -1) {
                            menuMode = 9;
                            cursorMax = 1;
                        }
                        break;
                    case 6:
                        if (customerCount > 0) {
                            detailShown = false;
                            menuMode = 1;
                            cursorMax = customerCount;
                            initLabelScroll(customerOrders, 0);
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
                // When tutorialMode is set, the menu stays open only if scriptOp is 16 and
                // matchesPending() holds.
                if (tutorialMode && (!(scriptOp == 16) || !matchesPending())) {
                    menuMode = 0;
                }
            }

            // Move cursor based on key
            int cell;
            int next = cell = selectedStation;
            // Grid moves over stations 0 to 8: left from 3 goes to 0, and right stops at 2, 5 and
            // 8. Up from 0 goes to 1 and otherwise subtracts 3, and down adds 3 up to 5. From 4,
            // up gives 1 and left gives 3.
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
                selectedStation = next;
            // Any play key hands the camera back to the player in the tutorial.
            if (tutorialMode && cameraOnGuide)
                cameraOnGuide = false;
        }
    }

	/**
	 * Shift the current input code into the 8-byte input history buffer.
	 */
    private void shiftInput() {
        for (int idx = 0; idx < 7; idx++) {
            keyBuffer[idx] = keyBuffer[idx + 1];
        }
        keyBuffer[7] = inputCode;
        inputCode = 0;
        keyHoldTimer = 0;
    }

    /**
     * On confirm with nothing marked and the cursor not on the end entry, the cursor item is
     * marked on the first side whose handItems entry is -1, left first.
     */
    private void updateMarks() {
        if (!atEnd && leftSlot == -1 && rightSlot == -1) {
            if (handItems[0] == -1) {
                leftSlot = cursorIndex;
                return;
            }
            if (handItems[1] == -1) {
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
        if (commandCount < 8) {
            // Station 6 with left row 0, no right row and code 0x2000000 gives 0x2010006. Orders
            // beyond eight are dropped.
            commandQueue[commandCount++] = code | left << 16 | right << 8 | cell;
        }
    }

	private void updateCursor()
	{
	    // Each menuMode has its own input rules, and inputCode is cleared afterwards in every
	    // path.
	    switch(menuMode)
	    {
	        // Customer list: rows are customers, and the end row is cursorMax.
	        case 1:
	        {
	            // This counts the empty counters, and marks beyond that count are dropped. For
	            // example, with one empty counter and both sides marked, the right mark is cleared.
	            int empty = 0;
	            for(int k=0;k<counterCount;k++)
	            {
	                if(counterOrders[k] == -1)
	                    empty++;
	            }
	            if(inputCode == 1)
	            {
	                if(cursorIndex > 0)
	                {
	                    if(cursorIndex == scrollOffset)
	                        scrollOffset--;
	                    cursorIndex--;
	                    initLabelScroll(customerOrders, cursorIndex);
	                    atEnd = false;
	                } else
	                {
	                    cursorIndex = cursorMax;
	                    atEnd = true;
	                    // Wrapping to the end row scrolls so that it shows in the four-row window.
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
	                        initLabelScroll(customerOrders, cursorIndex);
	                    }
	                } else
	                {
	                    cursorIndex = 0;
	                    scrollOffset = 0;
	                    atEnd = false;
	                    initLabelScroll(customerOrders, cursorIndex);
	                }
	            } else
	            if(inputCode == 5)
	            {
	                // Confirm with nothing marked first marks the cursor row for a free hand.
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
	                    queueCommand(0x2000000, leftSlot + 1, selectedStation, rightSlot + 1);
	                if(tutorialMode && !checkCondition())
	                {
	                    commandCount = 0;
	                    inputCode = 0;
	                    return;
	                }
	                if(atEnd)
	                    atEnd = false;
	                menuMode = 0;
	                if(soundEnabled)
	                    playSound(877);
	            } else
	            if(inputCode == 3 && !atEnd)
	            {
	                if(handItems[0] != -1 && (handItems[0] & 0x1000000) == 0x1000000)
	                    break;
	                if(leftSlot != cursorIndex)
	                {
	                    leftSlot = cursorIndex;
	                    if(rightSlot == leftSlot)
	                    {
	                        rightSlot = -1;
	                    } else
	                    {
	                        int count = 0;
	                        if(leftSlot != -1)
	                            count++;
	                        if(rightSlot != -1)
	                            count++;
	                        if(count > empty)
	                            leftSlot = -1;
	                    }
	                } else
	                {
	                    leftSlot = -1;
	                }
	                if(soundEnabled)
	                    playSound(880);
	            } else
	            if(inputCode == 4 && !atEnd)
	            {
	                if((handItems[1] == -1 || (handItems[1] & 0x1000000) != 0x1000000))
	                {
	                    if(rightSlot != cursorIndex)
	                    {
	                        rightSlot = cursorIndex;
	                        if(rightSlot == leftSlot)
	                        {
	                            leftSlot = -1;
	                        } else
	                        {
	                            int count = 0;
	                            if(leftSlot != -1)
	                                count++;
	                            if(rightSlot != -1)
	                                count++;
	                            if(count > empty)
	                                rightSlot = -1;
	                        }
	                    } else
	                    {
	                        rightSlot = -1;
	                    }
	                    if(soundEnabled)
	                        playSound(880);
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
	                        queueCommand(0x2000000, leftSlot + 1, selectedStation, rightSlot + 1);
	                } else
	                {
	                    int offset = 0;
	                    if(menuMode == 3)
	                        offset = 5;
	                    int left = leftSlot != -1 ? leftSlot + offset + 1 : 0;
	                    int right = rightSlot != -1 ? rightSlot + offset + 1 : 0;
	                    if(left != 0 || right != 0)
	                        queueCommand(0x2000000, left, selectedStation, right);
	                }
	                if(tutorialMode && !checkCondition())
	                {
	                    commandCount = 0;
	                    inputCode = 0;
	                    return;
	                }
	                atEnd = false;
	                menuMode = 0;
	                if(soundEnabled)
	                    playSound(877);
	            } else
	            if(inputCode == 3 && !atEnd)
	            {
	                // In mode 5 a slot can be marked only if its cooker state is non-zero or, with
	                // no cooker item, if the left selection has bit 0x400000.
	                if(handItems[0] != -1 && (handItems[0] & 0x1000000) == 0x1000000 || 
	                   menuMode == 5 && (
	                       cookerItems[cursorIndex] != -1 ? cookerStates[cursorIndex] == 0 : handItems[0] == -1 || (handItems[0] & 0x400000) != 0x400000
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
	                        playSound(880);
	                }
	            } else
	            if(inputCode == 4 && !atEnd)
	            {
	                if(handItems[1] != -1 && (handItems[1] & 0x1000000) == 0x1000000 || 
	                   menuMode == 5 && (
	                       cookerItems[cursorIndex] != -1 ? cookerStates[cursorIndex] == 0
	                       : handItems[1] == -1 || (handItems[1] & 0x400000) != 0x400000)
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
	                        playSound(880);
	                }
	            } else
	            if(popupState == -1 || inputCode == 0)
	            {
	                if(inputCode == 1)
	                {
	                    if(menuMode == 5)
	                    {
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
	                    queueCommand(0, leftSlot + 1, selectedStation, rightSlot + 1);
	                if(tutorialMode && !checkCondition())
	                {
	                    commandCount = 0;
	                    inputCode = 0;
	                    return;
	                }
	                atEnd = false;
	                menuMode = 0;
	                if(soundEnabled)
	                    playSound(877);
	            } else
	            if(inputCode == 3 && !atEnd)
	            {
	                // Mode 8 blocks marking when bonusCount is 0 and either bonusTimer is running
	                // or the selection lacks 0x800000. The other modes, except 9, block it when
	                // shelfItems for the active slot is -1 and the selection lacks 0x200000.
	                if(handItems[0] != -1 && (handItems[0] & 0x1000000) == 0x1000000 || (menuMode == 8
	                        ? bonusCount == 0 && (bonusTimer > 0 || handItems[0] == -1 || (handItems[0] & 0x800000) != 0x800000)
	                        : menuMode != 9 && shelfItems[activeSlot] == -1 && (handItems[0] == -1 || (handItems[0] & 0x200000) != 0x200000)))
	                    break;
	                if(leftSlot != cursorIndex)
	                {
	                    leftSlot = cursorIndex;
	                    if(menuMode == 8)
	                    {
	                        if(bonusCount == 1)
	                            rightSlot = -1;
	                    } else
	                    if(menuMode == 9 || shelfItems[activeSlot] == -1 || shelfStock[activeSlot] == 1)
	                        rightSlot = -1;
	                } else
	                {
	                    leftSlot = -1;
	                }
	                if(soundEnabled)
	                    playSound(880);
	            } else
	            if(inputCode == 4 && !atEnd)
	            {
	                if(handItems[1] != -1 && (handItems[1] & 0x1000000) == 0x1000000 || (menuMode == 8
	                        ? bonusCount == 0 && (bonusTimer > 0 || handItems[1] == -1 || (handItems[1] & 0x800000) != 0x800000)
	                        : menuMode != 9 && shelfItems[activeSlot] == -1 && (handItems[1] == -1 || (handItems[1] & 0x200000) != 0x200000)))
	                    break;
	                if(rightSlot != cursorIndex)
	                {
	                    rightSlot = cursorIndex;
	                    if(menuMode == 8)
	                    {
	                        if(bonusCount == 1)
	                            leftSlot = -1;
	                    } else
	                    if(menuMode == 9 || shelfItems[activeSlot] == -1 || shelfStock[activeSlot] == 1)
	                        leftSlot = -1;
	                } else
	                {
	                    rightSlot = -1;
	                }
	                if(soundEnabled)
	                    playSound(880);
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
	                    initLabelScroll(counterOrders, cursorIndex);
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
	                        initLabelScroll(counterOrders, cursorIndex);
	                    }
	                } else
	                {
	                    cursorIndex = 0;
	                    scrollOffset = 0;
	                    atEnd = false;
	                    initLabelScroll(counterOrders, cursorIndex);
	                }
	            } else
	            if(inputCode == 5)
	            {
	                updateMarks();
	                if(leftSlot != -1 || rightSlot != -1)
	                    queueCommand(0x2000000, leftSlot + 1, selectedStation, rightSlot + 1);
	                if(tutorialMode && !checkCondition())
	                {
	                    commandCount = 0;
	                    inputCode = 0;
	                    return;
	                }
	                if(atEnd)
	                    atEnd = false;
	                menuMode = 0;
	                if(soundEnabled)
	                    playSound(877);
	            } else
	            if(inputCode == 3 && !atEnd)
	            {
	                // An empty counter needs bit 0x1000000 on the selection, and an occupied counter
	                // needs bit 0x8000000 or 0x100000.
	                if(counterOrders[cursorIndex] == -1 ? handItems[0] != -1 && (handItems[0] & 0x1000000) == 0x1000000 : 
	                handItems[0] != -1 && (handItems[0] & 0x8100000) != 0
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
	                        playSound(880);
	                }
	            } else
	            if(inputCode == 4 && !atEnd)
	            {
	                if(counterOrders[cursorIndex] == -1 ? handItems[1] != -1 && (handItems[1] & 0x1000000) == 0x1000000 : 
	                handItems[1] != -1 && (handItems[1] & 0x8100000) != 0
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
	                        playSound(880);
	                }
	            } else
	            if(inputCode == 12)
	            {
	                if(tutorialMode)
	                {
	                    if(scriptOp == 14)
	                    {
	                        if(handItems[0] != -1)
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
	                    queueCommand(0x2000000, 0, selectedStation, 0);
	                menuMode = 0;
	            } else
	            if(inputCode == 4)
	                detailShown = true;
	            break;
			default:
				break;
	    }
	    inputCode = 0;
	}

	/**
	 * Find the lowest set bit starting from bit 0x10.
	 * @return bit index counted from 0x10, or -1 if no bit set
	 */
	private static int lowestBitIndex(int mask)
	{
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
	    int count = 0, bit = 0x10;
	    for (int b = 0; b < 10; b++) {
	        if ((mask & bit) == bit) count++;
	        bit <<= 1;
	    }
	    return count;
	}
	private void spawnNextCustomer()
	{
	    // At most one queued customer spawns per call, and only while fewer than customerLimit are
	    // active. When the active list is full, spawnTimer is left unchanged.
	    if(nextOrderIndex < levelOrderCount)
	    {
	        if(customerCount < customerLimit)
	        {
	            int item = orderQueue[nextOrderIndex];
	            customerOrders[customerCount] = item;
	            // With feature bit 0x400, the last queued customer gets flag 0x10000000.
	            if((featureFlags & 0x400) == 1024 && nextOrderIndex == levelOrderCount - 1)
	                customerOrders[customerCount] |= 0x10000000;
	            int extra = 0;
	            if(stageIndex < 3)
	                extra = 10000;
	            else
	            if(stageIndex < 6)
	                extra = 5000;
	            int bits = countBits(itemRequired[item] & 255);
	            // Maximum patience is 40000, plus a stage bonus of 10000 below stage 3 or 5000 below stage
	            // 6, plus 10000 per set bit. The &255 mask leaves only bits 4 to 7, so at most 4
	            // bits count. For example, stage 1 with two bits gives 70000.
	            customerMaxPatience[customerCount] = 40000 + extra + 10000 * bits;
	            customerPatience[customerCount] = customerMaxPatience[customerCount];
	            customerCount++;
	            nextOrderIndex++;
	            spawnTimer = 0;
	        }
	    } else
	    {
	        // Once the queue is exhausted, spawnTimer is held at 0.
	        spawnTimer = 0;
	    }
	}

	/** Takes the elapsed time off the patience of each counter and customer, and points when it runs out. */
	private void updatePatience(int amount) {
		
		if (tutorialMode) return;
		// Rebuilt on every call: bit 1 means some counter is in its last two damage quarters, bit 2
		// means some customer is.
		alertMask = 0x00;
		for (int i = 0; i < counterCount; i++) {
			if (counterOrders[i] != -1) {
				// Damage quarter 0..4. For example, with max 60000, patience 16000 gives 4*44000/60000 =
				// 2, and after 2000 more it gives 3.
				int levelBefore = 4 * (counterMaxPatience[i] - counterPatience[i])
						/ counterMaxPatience[i];
				counterPatience[i] -= amount;
				int levelAfter = 4 * (counterMaxPatience[i] - counterPatience[i])
						/ counterMaxPatience[i];
				if (levelBefore == 2 && levelAfter == 3) {
					if (soundEnabled) {
						playSound(0x35e);
					}
				}
				if (levelBefore == 3 || levelAfter == 3) {
					alertMask |= 1; // alert bit for the counters
				}
				if (counterPatience[i] <= 0) {
					showMessage(5000, messages[6], 1);
					score -= 20;
					spawnEffect(0,-20);
					counterOrders[i] = -1;
					if (boostedCounter == i) boostedCounter = -1;
					if (soundEnabled) {
						playSound(892);
					}
					closedOrders++;
					roundEnding = true;
				}
			}
		}
		
		for (int i = 0; i < customerCount; i++){
			if (customerOrders[i] != -1){
				int levelBefore = 4 * (customerMaxPatience[i] - customerPatience[i])/customerMaxPatience[i];
				customerPatience[i] -= amount;
				int levelAfter = 4 * (customerMaxPatience[i] - customerPatience[i])/customerMaxPatience[i];
				if (levelBefore == 2 && levelAfter == 3){
					if (soundEnabled)
						playSound(862);
				}
				
				if (levelBefore == 3 || levelAfter == 3) alertMask |= 2;
				if (customerPatience[i] <= 0){
					showMessage(5000, messages[6], 1);
					score-=20;
					spawnEffect(6,-20);
					if (soundEnabled)
						playSound(892);
					// Shifts later customers down one slot so occupied slots stay packed at the
					// front. At most one customer is removed per call because of the break below.
					for (int j = i; j < 5; j++){
						customerOrders[j] = customerOrders[j+1];
						customerPatience[j] = customerPatience[j+1];
						customerMaxPatience[j] = customerMaxPatience[j+1];
					}
					customerOrders[5] = -1;
					closedOrders++;
					roundEnding = true;
					customerCount--;
					int pendingMinE = (pendingAction >> 16)&0xff;
					int pendingTypeE = pendingAction&0xff;
					int pendingMaxE = (pendingAction >> 8)&0xff;
					// For a customer pickup (type 6), targets at or after the removed slot move down
					// by one so they keep pointing at the same customer after the shift.
					if (pendingTypeE == 6){
						if (pendingMinE-1>=i) pendingMinE--;
						if (pendingMinE<0) pendingMinE=0;
						if (pendingMaxE-1>=i) pendingMaxE--;
						if (pendingMaxE<0) pendingMaxE=0;
						pendingAction = 0x1000000|pendingMinE<<16| pendingMaxE<<8 | pendingTypeE;
					}
					break;
				}
			}
		}
		spawnTimer += amount;
		if (((featureFlags & 0x10000) == 0x10000) && boxItem == -1) {
			int isDestroyBox = 0;
			for (int i = 0; i < 2; i++) {
				if ((handItems[i] != -1) && (handItems[i] & 0x08000000) == 0x08000000) {
					isDestroyBox = 1;
				}
			}
			// A box is offered only when the feature is on, no box is out, no hand holds a box
			// item (0x08000000), no counter is boosted, and bit 10 of elapsedTime is set.
			if (isDestroyBox == 0 && (elapsedTime >> 10 & 1) == 1 && boostedCounter == -1)
				boxItem = 13;
		}
		if (spawnTimer > elapsedLimit) {
			spawnNextCustomer();
		}
	}
	/** Advances the timer and state of each cooker item; an item that runs out of time is removed. */
	private void advanceQueueTimers(int amount) {
		// Each 10000 units of cookerTimers moves an item one state further. State 1 or 2 means ready
		// to pick up, and reaching 3 removes it. Only slots 3 and up play sounds or cost points
		// when they expire.
		for (int i = 0; i < cookerSlotCount; i++) {
			if (cookerItems[i] != -1) {
				cookerTimers[i] += amount;
				if (cookerTimers[i] > 10000) {
					cookerTimers[i] = 0;
					cookerStates[i]++;
					if (cookerStates[i] == 1) {
						if (i>=3){
							if (soundEnabled)
								playSound(0x367);
						}
					}
					if (cookerStates[i] >= 3) {
						cookerItems[i] = -1;
						cookerTimers[i] = 0;	
						cookerStates[i] = 0;
						if (i >= 3) {
							
						if ((featureFlags&0x100) == 0x100){
							score-=20;
							spawnEffect(1,-20);
						}
							showMessage(5000, messages[3], 1);
							if (soundEnabled)
								playSound(0x37c);
						}
						continue;
					}
					if (cookerStates[i] >= 3)
						cookerStates[i] = 3;
					if ((featureFlags & 0x200) == 0 && cookerStates[i] >= 1)
						cookerStates[i] = 1;
				}

				if ((cookerTimers[i] >> 11 & 1) == 1) {
					if (cookerStates[i] == 2 && i>=3) {
						if (!cookerBlinkPlayed){
							cookerBlinkPlayed = true;
							if (soundEnabled)
								playSound(0x361);
						}
					}
				} else {
					cookerBlinkPlayed = false;
				}
			}
		}
	}
	/** Opens the list of the given shelf. */
	private void openShelfMenu(int shelf)
	{
		menuMode = 0x6;
		cursorMax = 0x1;
		cursorIndex = 0x0;
		activeSlot = shelf; 
	}
	/** The rival puts a held item on the shelf, or takes one from it. */
	private int botUseShelf(int shelf) {
		int idx = -1;
		for (int i = 0; i <= 1; i++) {
			if (botHandItems[i] != -1 && (botHandItems[i] & 0x200000) == 0x200000) {
				shelfItems[shelf] = botHandItems[i];
				shelfItems[shelf] &= ~0x200000;
				shelfItems[shelf] |= 0x100000;
				botHandItems[i] = -1;
				shelfStock[shelf] = 1;
				idx = 0;
				actorShelves[1] = shelf;
				actorStocking[1] = true;
				actorStockTimers[1] = 2500;
				actorFacingLeft[1] = false;
				actorAnims[1].start(actorAnimIds[1][3], false, false);
				actorAnims[1].active = true;
			} else if (botHandItems[i] == -1 && shelfStock[shelf] > 0) {
				botHandItems[i] = shelfItems[shelf];
				shelfStock[shelf]--;
				if (shelfStock[shelf] <= 0) {
					shelfItems[shelf] = -1;
				}
				idx = 0;
			}
		}
		return idx;
	}
	/** The rival picks up the ingredients it needs where they are stored. */
	private int botPickIngredients(int[] objects) {
		for (int i = 0; i < 10; i++) {
			boolean busy = false;
			// At station stationNodes[2], an ingredient already sitting in queue slots 0-2 is not
			// fetched again.
			if (actorNodes[1] == stationNodes[2]) {
				for (int j = 0; j < 3; j++) {
					if (objects[i] > 0 && cookerItems[j] != -1 &&
							(ingredientCodes[i] & 0xffff) == (cookerItems[j] & 0xffff)) {
						busy = true;
						break;
					}
				}
			}
			if (i == 2 && (bonusCount > 0 || bonusTimer > 0)) {
				busy = true;
			}
			if (busy == false && objects[i] > 0 && actorNodes[1] == stationNodes[ingredientStations[i]]) {
				for (int j = 0; j < objects[i]; j++) {
					for (int k = 0; k <= 1; k++) {
						if (botHandItems[k] == -1) {
							botHandItems[k] = ingredientCodes[i];
							if (i == 2) {
								return -1;
							}
						}
					}
				}
			}
		}
		return -1;
	}
	/** The rival uses its held items for its current recipe and picks its next action, or -1 for none. */
	private int decideBotAction() {
		int action = -1;
		int flag = 0x10;
		// needCount[i] is 1 when the current recipe has bit 0x10<<i and the pot does not have it
		// yet. The low 16 bits of ingredientCodes[i] carry that same bit.
		int[] needCount = new int[10];
		for (int i = 0; i < 10; i++) {
			needCount[i] = 0;
		}
		for (int i = 0; i < 10; i++) {
			if ((itemRequired[botOrder] & flag) == flag && (botPotContents & flag) != flag) {
				needCount[i]++;
			}
			flag <<= 1;
		}
		if (actorNodes[1] == stationNodes[0]) {
			for (int i = 0; i <= 1; i++) {
				if (botHandItems[i] != -1 && (botHandItems[i] & 0x100000) == 0x100000) {
					int ingredient = botHandItems[i]&0xffff;
              	    int recipe = itemRequired[botOrder];
					if ((botPotContents & ingredient) == 0) {
						if ((recipe & ingredient) == ingredient) {
							botPotContents |= ingredient;
							botHandItems[i] = -1;
							if (botPotContents == recipe) {
								// The reward grows with the level. For example, 3 ingredients with
								// bonusDivisor 0 give 20*3*1 = 60.
								int points = 20 * countBits(recipe) * (this.bonusDivisor + this.bonusBase) / this.bonusBase;
								this.botScore = botScore + points;
								botPotContents = -1;
								botHasOrder = false;
								botServedOrders++;
							}
						}	
					}
					if ((botHandItems[i] != -1)) {
						botHandItems[i] = -1;
					}
				}
			}
			
		} else if (actorNodes[1] == stationNodes[1]) {
			for (int i = 0; i <= 1; i++) {
				if (botHandItems[i] == -1) {
					for (int j = 0; j < 3; j++) {
						if (cookerItems[j] != -1 && (cookerStates[j] == 0x1 ||
								cookerStates[j] == 0x2)) {
							botHandItems[i] = cookerItems[j];
							cookerItems[j] = -1;
							botHandItems[i] &= ~0x400000;
							botHandItems[i] |= 0x100000;
							break;
						}
					}
				} else if ((botHandItems[i] != -1)
						&& (botHandItems[i] & 0x400000) == 0x400000) {
					for (int j = 0; j < 3; j++) {
						if (cookerItems[j] != -1 && cookerStates[j] >= 0x3) {
							cookerItems[j] = -1;
						}
						if (cookerItems[j] == -1) {
							cookerItems[j] = botHandItems[i];
							cookerTimers[j] = 0x0;
							cookerStates[j] = 0x0;
							botHandItems[i] = -1;
							break;
						}
					}
					botHandItems[i] = -1;
				}
			}
			
		} else if (actorNodes[1] == stationNodes[7]) {
			for (int i = 0; i <= 1; i++) {
				if (botHandItems[i] == -1) {
					if (bonusCount > 0) {
						bonusCount--;
						botHandItems[i] = 0x00810040;
						botHandItems[i] &= ~0x800000;
						botHandItems[i] |= 0x100000;
					}
				} else if ((botHandItems[i] != -1)
						&& (botHandItems[i] & 0x800000) == 0x800000) {
					if (bonusTimer <= 0 && bonusCount == 0) {
						bonusTimer = 5000;
						botHandItems[i] = -1;
						break;
					}
				}
			}
			
		} else if (actorNodes[1] == stationNodes[0x3]) {
			action = botUseShelf(0);
		} else if (actorNodes[1] == stationNodes[4]) {
			action = botUseShelf(1);	
		} else if ((actorNodes[1] == stationNodes[0x8]) || (actorNodes[1] == stationNodes[2])) {
			action = botPickIngredients(needCount);
		}
		// Falls back to a station based on the flags of what is already held. Results are indices
		// into stationNodes, and 3+k means the empty slot k.
		if (action == -1) {
			for (int i = 0; i <= 1; i++) {
				if (botHandItems[i] != -1) {
					if ((botHandItems[i] & 0x400000) == 0x400000) {
						action = 1;
					} else if ((botHandItems[i] & 0x800000) == 0x800000) {
						action = 7;
					} else if ((botHandItems[i] & 0x200000) == 0x200000) {
						for (int k = 0; k < 2; k++) {
							if (shelfItems[k] == -1) {
								action = 3 + k;
								break;
							}
						}
					} else if ((botHandItems[i] & 0x100000) == 0x100000) {
						action = 0;
					}
				}
			}
		}
		
		if (action == -1) {
			int emptyHand = 0;
			for (int i = 0; i <= 1; i++) {
				if (botHandItems[i] == -1) {
					emptyHand = 1;
				}
			}
			if (emptyHand != 0) {
				boolean[] skip = new boolean[10];
				for (int j = 0; j < 10; j++) {
					skip[j] = false;
				}
				for (int j = 0; j < 10; j++) {
					if (action != -1) {
						break;
					}
					if (needCount[j] > 0) {
						if (j <= 1) {
							for (int k = 0; k < 2; k++) {
								if (shelfItems[k] != -1) {
									if ((ingredientCodes[j] & 0xffff) == (shelfItems[k] & 0xffff)) {
										action = 3 + k;
									}
								}
							}
						} else if (j == 5
								|| j == 6 || j == 7) {
							for (int k = 0; k < 3; k++) {
								if (cookerItems[k] != -1) {
									if ((ingredientCodes[j] & 0xffff) == (cookerItems[k] & 0xffff)) {
										if ((cookerStates[k] == 0x1 ||
														cookerStates[k] == 0x2)) {
											action = 1;
										} else {
											skip[j] = true;
											break;
										}
									}
								}
							}
						} else if (j == 3) {
							for (int k = 0; k < 3; k++) {
								if (cookerItems[k] != -1) {
									if ((ingredientCodes[j] & 0xffff) == (cookerItems[k] & 0xffff)) {
										if ((cookerStates[k] == 0x1 ||
														cookerStates[k] == 0x2)) {
											action = 1;
										} else {
											skip[j] = true;
											break;
										}
									}
								}
							}
						} else if (j == 2) {
							if (bonusCount > 0) {
								action = 7;
							} else {
								action = 8;
							}
						}
					}
				}
				if (action == -1) {
					for (int j = 0; j < 10; j++) {
						if (action != -1) {
							break;
						}
						if (j == 2 && (bonusCount > 0 || bonusTimer > 0)) {
							continue;
						}
						if (needCount[j] > 0 && !skip[j]) {
							action = ingredientStations[j];
						}
					}
				}
			}
		}
		if ((action != -1) && (actorGoalNodes[1] == stationNodes[action])) {
			action = -1;
		}
		return action;
	}
	/** The rival's next action while it has an order. */
	private int nextBotAction() {
		if (!botHasOrder) {
			return -1;
		}
		return decideBotAction();
	}
	/** Picks the next target of an actor and sets its wait. */
	private void pickNextTarget(int player) {
		boolean pickRandom = true;
		int action;
		if (((featureFlags & 0x8000) == 0x8000) && player == 1 && (action = nextBotAction()) != -1) {
			actorGoalNodes[player] = stationNodes[action];
			pickRandom = false;
		}
		if (pickRandom) {
			// Draws until the target differs from the current station. This terminates because the
			// nine stationNodes are distinct.
			while (actorGoalNodes[player] == actorNodes[player]) {
				int idx = nextRandom() % stationNodes.length;
				actorGoalNodes[player] = stationNodes[idx];
			}
		}
		buildPath(player);
		if (actorNodes[player] == actorNodes[0]) {
			moveDelays[player] = 0;
		} else if (((featureFlags & 0x8000) == 0x8000) && player == 1) { 
			moveDelays[player] = (nextRandom() % 3000);
		} else {
			moveDelays[player] = (nextRandom() % 3000) + 2000;
		}
		if ( player == 2 && (featureFlags & 0x1000) == 0x1000) {
			int props = nextRandom() % 3;
			if (props != 0) {
				actorFacingLeft[player] = false;
			}
			actorAnims[player].start(actor2IdleAnims[props],
					true,false);
		}
	}
    /** Carries out the queued action. */
	private void applyAction() {
		// leftTarget and rightTarget are 1-based targets for hands 0 and 1; 0 means that hand takes no part.
		int leftTarget = (pendingAction >> 16)&0xff;
		int type = pendingAction&0xff;
		int rightTarget = (pendingAction >> 8)&0xff;
		int objIdx = 0;
		int soundSym = 0;
		switch (type) {
		case 0: {
			for (int i = 0; i < 2; i++) {
				int counter;
				if (i == 0) {
					counter = leftTarget - 1; 
				} else {
					counter = rightTarget - 1;
				}
				// First pass: a box item raises a counter's patience by 40000, capped at its
				// maximum, and marks it for a completion bonus.
				if (counter != -1 && counter < 3 &&
					handItems[i] != -1) {
					if ((handItems[i] & 0x8000000) == 0x8000000) {
						boostedCounter = counter;
						counterPatience[counter] += 40000;
						if (counterPatience[counter] > counterMaxPatience[counter]) {
							counterPatience[counter] = counterMaxPatience[counter];
						}
						handItems[i] = -1;
					}
				}
			}

			for (int i = 0; i < 2; i++) {
				int counter = (i == 0 ? (leftTarget - 1) : (rightTarget - 1));
				if (counter != -1 && counter < 3) {
					if (counterOrders[counter] == -1) { 
						if ((handItems[i] != -1)
								&& (handItems[i] & 0x1000000) == 0x1000000) {
							counterOrders[counter] = handItems[i];
							counterOrders[counter] &= ~0x01000000;
							spawnTimer = 0;
							int bonus = 0;
							if (stageIndex < 3) {
								bonus = 10000;
							} else if (stageIndex < 6) {
								bonus = 5000;
							}
							bonus += countBits(itemRequired[counterOrders[counter]& 0xff])*10000;
							counterMaxPatience[counter] = 40000 + bonus;
							counterPatience[counter] = counterMaxPatience[counter];
							counterProgress[counter] = 0x0;
							handItems[i] = -1;
						}
					} else if (handItems[i] != -1) {
				
						if ((handItems[i] 
								& 0x100000) == 0x100000) {
							int ingredient = handItems[i] & 0xffff;
							boolean special = (counterOrders[counter] & 0x10000000) == 0x10000000;
							int recipe = itemRequired[(counterOrders[counter] & 0xff)];
							if ((counterProgress[counter] & ingredient) == 0) {
								if ((recipe & ingredient) == ingredient) {
									counterProgress[counter] |= ingredient;
									handItems[i] = -1;
									score+=10;
									spawnEffect(0,10);
									if (counterProgress[counter] == recipe) {
										int ingredientCount = countBits(recipe);
										// Ranges from 20*ingredientCount at zero patience to 40*ingredientCount at full.
										// For example, ingredientCount 3 with half patience left gives 90.
										int points = 20 * ingredientCount * (counterPatience[counter] + counterMaxPatience[counter]) / counterMaxPatience[counter];
										if (boostedCounter != -1 && boostedCounter == counter) {
											boostedCounter = -1;
											points += ingredientCount*10;
										}
										spawnEffect(0,points);
										soundSym = 883;
										score += points;
										boolean showPraise = true;
										if (special) {
											combo++;
											if (combo >= 4) {
												combo = 4;
											} else {
												showMessage(5000,
														messages[31] + " " + messages[35 + combo] + "!",0);
												showPraise = false;
											}
										}
										if (tutorialMode) {
											showPraise = false;
										}
										if (showPraise) {
											int idx = nextRandom() % 6;
											showMessage(5000, messages[2] + " " + messages[40 + idx],0);
										}
										roundEnding = true;
										
										try {
											loadSpriteTiles(dishIcons[itemTypes[counterOrders[counter] & 0xff]], false);
										} catch (Exception e) {
											e.printStackTrace();
										}
										closedOrders++;
										this.servedOrders += 1;
									} else {
										soundSym = 886;
									}
								}
							}

							// An ingredient the counter did not take is still held. It is discarded,
							// with a penalty when feature 0x100 is on.
							if (handItems[i] != -1) {
								if (!tutorialMode) {
									handItems[i] = -1;
									if ((featureFlags&0x100) == 0x100){
										score-=20;
									}
									showMessage(5000, messages[3], 1);
								}
							}
						}
					}
				}
			}
			if (soundSym != 0 && soundEnabled) {
				playSound(soundSym);
				return;
			}	
		}
			break;
		case 1: {
			for (int i = 0; i < 2; i++) {
				int slot = (i == 0 ? (leftTarget - 1) : (rightTarget - 1));
				if (slot == -1) {
					continue;
				}
				if ((cookerItems[slot] != -1) && (cookerStates[slot] < 3)) {
					if (slot != -1 && (cookerStates[slot] == 0x1 || cookerStates[slot] == 0x2)) {
						handItems[i] = cookerItems[slot];
						cookerItems[slot] = -1;
						handItems[i] &= ~0x400000;
						handItems[i] |= 0x100000;
					}
					
				} else if (handItems[i] != -1
						&& (handItems[i] & 0x400000) == 0x400000) {
					if (slot != -1) {
						if (cookerItems[slot] != -1 && cookerStates[slot] >= 3) {
							cookerItems[slot] = -1;
						}
						if (cookerItems[slot] == -1) {
							cookerItems[slot] = handItems[i];
							cookerTimers[slot] = 0x0000;
							cookerStates[slot] = 0x0000;
							handItems[i] = -1;
						}
					}
				}
			}
		}
			break;
		case 4:
			objIdx++;
		case 3:
			if (shelfItems[objIdx] == -1) {
				for (int i = 0; i < 2; i++) {
					int slotTarget = (i == 0 ? (leftTarget - 1) : (rightTarget - 1));
					if (slotTarget != -1 && handItems[i] != -1
							&& (handItems[i] & 0x200000) == 0x200000) {
						shelfItems[objIdx] = handItems[i];
						shelfItems[objIdx] &= ~0x200000;
						shelfItems[objIdx] |= 0x100000;
						handItems[i] = -1;
						shelfStock[objIdx] = 1;
					
						actorStocking[0] = true;
						actorStockTimers[0] = 2500;
						actorFacingLeft[0] = false;
						actorAnims[0].start(actorAnimIds[0][3], false, false);
						actorAnims[0].active = true;
						actorShelves[0]= objIdx;						
						cursorMax = 1;
						cursorIndex = objIdx;
						if (soundEnabled) {
							playSound(859);
						}
					}
				}
			} else {
				for (int i = 0; i < 2; i++) {
					int slotTarget = (i == 0 ? (leftTarget - 1) : (rightTarget - 1));
					if (slotTarget != -1) {
						if (handItems[i] == shelfItems[objIdx]) {
							handItems[i] = -1;
							if (shelfStock[objIdx] < 3) {
								shelfStock[objIdx]++;
							}
						} else {
							handItems[i] = shelfItems[objIdx];
							shelfStock[objIdx]--;
							if (shelfStock[objIdx] <= 0) {
								shelfItems[objIdx] = -1;
							}
						}
					}
				}
			}
			break;
		case 5:{
			if (boxItem != -1) {
				if (leftTarget > 0) {
					handItems[0] = boxItem;
					handItems[0] |= 0x8000000;
					boxItem = -1;
					
				} else if (rightTarget > 0) {
					handItems[1] = boxItem;
					handItems[1] |= 0x8000000;
					boxItem = -1;
					
				}
			}
		}
		break;
		case 6: {
			int del;
			if (leftTarget > 0) {
				if (handItems[0] == -1 || (handItems[0] & 0x01000000) == 0) {
					del = leftTarget - 1; 
					if (del < 6 && customerOrders[del] != -1) {
						handItems[0] = customerOrders[del];
						handItems[0] |= 0x01000000;
						customerOrders[del] = -1;
						customerCount--;
						
						for (int j = del; j < 5; j++) {
							customerOrders[j] = customerOrders[j + 1];
							customerPatience[j] = customerPatience[j + 1];
							customerMaxPatience[j] = customerMaxPatience[j + 1];
						}
						customerOrders[5] = -1;
						// The shift above moves later customers down. For example, with leftTarget=2 and
						// rightTarget=4, the customer at slot 4 is now at slot 3.
						if (rightTarget > 0 && rightTarget > leftTarget) {
							rightTarget--;
						}
					}
				}
			}
			if (rightTarget > 0) {
				if (handItems[1] == -1 || (handItems[1] & 0x01000000) == 0) { 
					del = rightTarget - 1;
					if (del < 6 && customerOrders[del] != -1) {
						handItems[1] = customerOrders[del];
						handItems[1] |= 0x01000000;
						customerOrders[del] = -1;
						customerCount--;
						
						for (int j = del; j < 5; j++) {
							customerOrders[j] = customerOrders[j + 1];
							customerPatience[j] = customerPatience[j + 1];
							customerMaxPatience[j] = customerMaxPatience[j + 1];
						}
						customerOrders[5] = -1;
					}
				}
			}
			break;
		}
		case 2:
		case 8: {
		
			if (leftTarget > 0) {
				if (handItems[0] == ingredientCodes[leftTarget - 1]) {
					handItems[0] = -1;
				} else {
					handItems[0] = ingredientCodes[leftTarget - 1];
				}
			}
			if (rightTarget > 0) {
				if (handItems[1] == ingredientCodes[rightTarget - 1]) {
					handItems[1] = -1;
				} else {
					handItems[1] = ingredientCodes[rightTarget - 1];
				}
			}
		}
			break;
		case 7: {
	
			if (bonusCount > 0) {
				for (int i = 0; i < 2; i++) {
					int shareTarget;
					if (bonusCount <= 0) {
						break;
					}
					if (i == 0) {
						shareTarget = leftTarget - 1;
					} else {
						shareTarget = rightTarget- 1;
					}
					if (shareTarget != -1) {
						handItems[i] = 0x10040;
						handItems[i] |= 0x100000;
						bonusCount--;
					}
				}
			} else if (bonusTimer <= 0) {
				for (int i = 0; i < 2; i++) {
					int shareTarget;
					if (i == 0) {
						shareTarget = leftTarget - 1;
					} else {
						shareTarget = rightTarget - 1;
					}
					if (shareTarget != -1) {
						if (handItems[i] != -1 &&
								(handItems[i] & 0x800000) == 0x800000) {
							handItems[i] = -1;
							bonusTimer = 5000;
							break;
						}
					}
				}
			}
		}
			break;
	
		}
	}

	private void updateSprites(int delta)
	{
		int baseStep = moveSpeed * delta;

		if (baseStep > 2560)
		{
			baseStep = 2560;
		}


		// With flag 0x8000 the next item is taken from the end of orderQueue. For example,
		// levelOrderCount 5 and botServedOrders 0 give index 4. bonusBase is 40000 plus 10000 per set bit in
		// the item's low byte, so 3 bits give 70000.
		if ((featureFlags & 0x8000) == 0x8000)
		{
			if (!botHasOrder && botServedOrders < levelOrderCount)
			{
				botHasOrder = true;
				botOrder = orderQueue[levelOrderCount - botServedOrders - 1];
				botPotContents = 0;
				bonusBase = (10000 * countBits((itemRequired[botOrder] & 0xFF)) + 40000);
				bonusDivisor = bonusBase;
			}
		}

		for (int slot = 0; slot < actorCount; slot++)
		{
			if (actorActive[slot] == true)
			{
				if (actorStocking[slot] == false)
				{
					int step = baseStep;

					//adjust speed per slot
					if (slot == 2)
					{
						step /= 3;
					}
					else if (slot == 3)
					{

					}
					else if (tutorialMode == true)
					{

						if (slot == 1)
						{
							step = step * 2 / 3;
						}
					}


					if (slot == 0 || moveDelays[slot] <= 0)
					{
						if (actorNodes[slot] != actorNextNodes[slot])
						{
							int destinationX = nodeLinks[actorNextNodes[slot]][0] << 8;

							int destinationY = nodeLinks[actorNextNodes[slot]][1] << 8;

							boolean arrivedX = false;
							boolean arrivedY = false;

							if (actorX[slot] >> 8 < destinationX >> 8)
							{
								actorX[slot] += step;

								if (actorX[slot] >= destinationX)
								{
									actorX[slot] = destinationX;
									arrivedX = true;
								}


								// actorFacingLeft records the facing, true while moving left. The walk
								// animation resumes only if both the frame set and the facing
								// match; otherwise it restarts.
								if (actorAnims[slot].startFrame == actorAnimIds[slot][0] && actorFacingLeft[slot] == false)
								{
									actorAnims[slot].active = true;
								}
								else
								{
									actorAnims[slot].start(actorAnimIds[slot][0], true, false);
								}
								actorFacingLeft[slot] = false;
							}
							else if (actorX[slot] >> 8 > destinationX >> 8)
							{
								actorX[slot] -= step;

								if (actorX[slot] <= destinationX)
								{
									actorX[slot] = destinationX;
									arrivedX = true;
								}


								if (actorAnims[slot].startFrame == actorAnimIds[slot][0] && actorFacingLeft[slot] == true)
								{
									actorAnims[slot].active = true;
								}
								else
								{
									actorAnims[slot].start(actorAnimIds[slot][0], true, false);
								}
								actorFacingLeft[slot] = true;
							}
							else
							{
								arrivedX = true;
							}


							if (actorY[slot] >> 8 < destinationY >> 8)
							{
								actorY[slot] += step;

								if (actorY[slot] >= destinationY)
								{
									actorY[slot] = destinationY;
									arrivedY = true;
								}

								if (actorAnims[slot].startFrame != actorAnimIds[slot][2])
								{
									actorAnims[slot].start(actorAnimIds[slot][2], true, false);
								}
								else
								{
									actorAnims[slot].active = true;
								}
								actorFacingLeft[slot] = false;
							}
							else if (actorY[slot] >> 8 > destinationY >> 8)
							{
								actorY[slot] -= step;

								if (actorY[slot] <= destinationY)
								{
									actorY[slot] = destinationY;
									arrivedY = true;
								}

								if (actorAnims[slot].startFrame != actorAnimIds[slot][1])
								{
									actorAnims[slot].start(actorAnimIds[slot][1], true, false);
								}
								else
								{
									actorAnims[slot].active = true;
								}
								actorFacingLeft[slot] = false;
							}
							else
							{
								arrivedY = true;
							}

							if (arrivedX == true && arrivedY == true)
							{
								actorAnims[slot].active = false;
								actorAnims[slot].frameIndex = 0;

								// The cell just reached becomes the current one. If it is not the
								// final target, advancePath chooses the next waypoint. When that
								// leaves actorNextNodes unchanged there is no further step, so the
								// target collapses onto the current cell.
								actorNodes[slot] = actorNextNodes[slot];

								if (actorNodes[slot] != actorGoalNodes[slot])
								{
									advancePath(slot);

									if (actorNodes[slot] == actorNextNodes[slot])
									{
										actorGoalNodes[slot] = actorNodes[slot];
									}
								}
								else
								{
									abSlots[slot] = 0;

									if (slot == 0)
									{
										// A pending skipNextArrival consumes one arrival instead of
										// applying the action.
										if (skipNextArrival == true)
										{
											skipNextArrival = false;
										}
										else
										{
											applyAction();
										}
									}
									else if (slot == 1 && tutorialMode == true)
									{
										actorAnims[slot].start(actorAnimIds[slot][3], false, false);
										actorAnims[slot].active = true;
									}
									else
									{
										pickNextTarget(slot);
									}
								}
							}
						}
					}
					else
					{
						moveDelays[slot] -= delta;
					}
				}
			}
		}
	}

	private void advance(int delta) throws Exception
	{

		keyHoldTimer += delta;
		confirmDelay -= delta;

		if (messageText.length() > 0)
		{
			decayEffects(delta);
			updateMessage(delta);
			return;
		}

		if (currentCell.active == true)
		{
			currentCell.advance(delta, false);
		}

		for (int slot = 0; slot < actorCount; slot++)
		{
			if (actorActive[slot] == true)
			{
				if (actorStocking[slot] == true)
				{
					if (actorAnims[slot].active == false)
					{
						// Each time a slot's animation ends, its side counter rises by one
						// and plays frame set 3 again, up to 3. The slot stays active until both
						// its delay has run out and the counter has reached 3.
						shelfStock[actorShelves[slot]]++;

						if (shelfStock[actorShelves[slot]] > 3)
						{
							shelfStock[actorShelves[slot]] = 3;
						}
						else
						{
							if (soundEnabled)
							{
								playSound(859);
							}

							actorAnims[slot].start(actorAnimIds[slot][3], false, false);
						}
					}

					actorStockTimers[slot] -= delta;
					if (actorStockTimers[slot] < 0 && shelfStock[actorShelves[slot]] >= 3)
					{
						actorStocking[slot] = false;

						actorAnims[slot].start(actorAnimIds[slot][0], true, false);
						actorAnims[slot].active = false;
					}
				}
				//update the actor animation
				if (actorAnims[slot].active == true)
				{
					actorAnims[slot].advance(delta, false);
				}
			}
		}

		if (roundEnding == true)
		{
			decayEffects(delta);

			// Counters are only resolved after the round-end message has finished.
			if (messageTimer <= 0)
			{
				for (int counter = 0; counter < 3; counter++)
				{
					if (counterOrders[counter] != -1)
					{
						int item = (counterOrders[counter] & 0xff);
						int recipeMask = itemRequired[item];

						// A counter is cleared only when its progress equals the item's full element
						// mask.
						if (counterProgress[counter] == recipeMask)
						{
							item = (counterOrders[counter] & 0xff);
							releaseSprite(dishIcons[itemTypes[item]]);
							counterProgress[counter] = -1;
							counterOrders[counter] = -1;
						}
					}
				}

				//reset to idle
				menuMode = 0;
				roundEnding = false;
				spawnTimer = 30000;

				if (closedOrders >= levelOrderCount)
				{
					if ((featureFlags & 0x40000) == 0x40000)
					{
						for (int slot = 0; slot < 4; slot++)
						{
							releaseSubtree(actorAnimIds[1][slot]);
						}

						actorAnimIds[1][0] = 980;
						actorAnimIds[1][1] = 932;
						actorAnimIds[1][2] = 956;
						actorAnimIds[1][3] = 897;

						loadSubtree(actorAnimIds[1][0], true);

						for (int slot = 1; slot <= 3; slot++)
						{
							loadSubtree(actorAnimIds[1][slot], false);
						}
					}

					menuMode = 20;

					totalScore += score;

					if (totalScore > bestTotalScore)
					{
						bestTotalScore = totalScore;
						saveSettings();
					}
					setState(3);

					return;
				}

				// With tutorialMode no progress is written.
				if (tutorialMode == false)
				{
					saveState();
					saveSettings();
				}
			}
		}
		else
		{
			if (tutorialMode == true)
			{
				runScript(delta);
			}

			// menuMode 0 means play mode. Otherwise a list screen is up and only the cursor and
			// the label scroll run.
			if (menuMode == 0)
			{
				focusedLabelTimer += delta;


				if (bonusTimer > 0)
				{
					bonusTimer -= delta;

					if (bonusTimer <= 0)
					{

						if (((featureFlags & 0x800) == 0x800))
						{
							bonusCount = 2;
						}
						else
						{
							bonusCount = 1;
						}

						if (soundEnabled)
						{
							playSound(889);
						}
					}
				}

				decayEffects(delta);

				// A chosen target stays marked for 3000 ms. A new one is picked every 5000 ms
				// among occupied counters plus customers. The mod > 0 check keeps the modulo away from
				// zero.
				if (focusedLabel != -1)
				{
					if (focusedLabelTimer > 3000)
					{
						focusedLabelTimer = 0;
						focusedLabel = -1;
					}
				}
				else
				{
					if (focusedLabelTimer > 5000)
					{
						focusedLabelTimer = 0;
						if (messageTimer <= 0)
						{
							int mod = 0;

							for (int counter = 0; counter < 3; counter++)
							{
								if (counterOrders[counter] != -1)
								{
									mod++;
								}
							}
							mod += customerCount;

							if (mod > 0)
							{
								focusedLabel = nextRandom() % mod;
							}
						}
					}
				}

				selectionAnim += 2 * delta;

				//animate selection
				if (selectionAnim >> 8 >= 7)
				{
					selectionAnim = 0;
				}

				if (actorNodes[0] == actorGoalNodes[0] && !(actorStocking[0]))
				{
					if (commandCount > 0)
					{
						this.pendingAction = commandQueue[0];

						actorGoalNodes[0] = stationNodes[pendingAction & 0xFF];

						computePath(0);

						for (int slot = 0; slot < commandCount - 1; slot++)
						{
							commandQueue[slot] = commandQueue[slot + 1];
						}
						commandCount--;

						//Instant execute action
						if (actorNodes[0] == actorGoalNodes[0])
						{
							applyAction();
						}
					}
				}

				updateSprites(delta);
				updatePatience(delta);
				advanceQueueTimers(delta);
			}
			else
			{
				updateCursor();

				if (scrollDir == 1)
				{
					scrollPos += delta * 8;

					if ((scrollPos >> 8) > scrollMax + 5)
					{
						scrollDir = 0;
					}
				}
				else
				{
					scrollPos -= delta * 8;

					if ((scrollPos >> 8) < -5)
					{
						scrollDir = 1;
					}
				}
			}

			if (score < 0)
			{
				score = 0;
			}

			if (tutorialMode == true && cameraOnGuide == true)
			{
				updateScrollTarget(actorX[1], actorY[1] - 2048);
			}
			else
			{
				if (actorNodes[0] == actorGoalNodes[0])
				{
					byte actionCode = stationNodes[selectedStation];
					updateScrollTarget(nodeLinks[actionCode][0] << 8, (nodeLinks[actionCode][1] << 8) - 4096);

				}
				else
				{
					updateScrollTarget(actorX[0], actorY[0]);
				}
			}

			scrollMap(delta);
		}

		updateToast(delta);
	}

	private void drawHint()
	{
		textPainter.drawText(messages[8], 0, messages[8].length(), screenWidth / 2, screenHeight - 40, 9);

		if (atEnd)
		{
			drawClipRect((screenWidth - 60) / 2, screenHeight - 55, 60, 18, 0xFF0000);
		}
	}

	private void drawBackground()
	{
		drawSpriteAt(242, 4, 4);
	}

	private void drawGuideBubble(int number)
	{
		if (menuMode != 0)
		{
			return;
		}

		int offset;

		offset = actorX[1] - scrollX >> 8;

		int worldPos = actorY[1] - scrollY >> 8;

		//check pos
		int bubbleY;

		if ((actorY[1] - scrollY) >> 8 < screenHeight / 2)
		{
			bubbleY = 1;
			worldPos += 4;
		}
		else
		{
			bubbleY = 0;
			worldPos -= 30;
		}

		//keep the bubble on screen
		if (offset - 56 < 0)
		{
			offset = 56;
		}

		if (offset + 56 > screenWidth)
		{
			offset = screenWidth - 56;
		}


		//draw bubble below or above
		if (bubbleY != 0)
		{
			drawSpriteAt(350, offset - 56, worldPos + 7);
			drawSpriteAt(294, offset - 2, worldPos);

			worldPos += 7;
		}
		else
		{
			if (worldPos - 80 < 0)
			{
				worldPos = 80;
			}

			drawSpriteAt(350, offset - 56, worldPos - 80);
			drawSpriteAt(298, offset - 2, worldPos - 10);

			worldPos -= 80;
		}

		textPainter.setColor(0, 0, 0);
		textPainter.drawWrapped(tutorialTexts[number], 0, tutorialTexts[number].length(), 104, offset, worldPos + 30 + 5, 5, 0);
	}

	private void drawMenu(String header, String[] items, int offset, int count, int[] itemIds, boolean lastSelect)
	{

		drawBackground();
		textPainter.setColor(0, 0, 0);

		int yPos = 24;

		drawHint();

		for (int i = 0; i < count; i++)
		{
			int index;

			if (itemIds == null)
			{
				index = offset + i;
			}
			else
			{
				index = itemIds[i];
			}

			if (index == -1)
			{
				return;
			}

			drawSpriteAt((sceneResources[index] & 0xFFFFFF), 18, yPos + 10);

			// When the current colour differs from the default, the default is shown in
			// parentheses. ingredientIcons has 10 entries, so index must stay below 10; the options
			// menu uses 5 to 9.
			if ((sceneResources[index] & 0xFFFFFF) != (ingredientIcons[index] & 0xFFFFFF))
			{
				String test = "(";
				textPainter.drawText(test, 0, test.length(), 44, yPos + 15, 0);
				drawSpriteAt((ingredientIcons[index] & 0xFFFFFF), 52, yPos + 10);
				test = ")";
				textPainter.drawText(test, 0, test.length(), 72, yPos + 15, 0);
			}

			String string = "- " + items[index];


			if (lastSelect && i == cursorIndex)
			{
				drawClipRect(7, yPos - 1, screenWidth - 14, 27, 0xFF0000);
			}
			textPainter.drawText(string, 0, string.length(), 8, yPos, 0);
			yPos += 26;
		}

		if (leftSlot != -1)
		{
			int index;
			if (itemIds == null)
			{
				index = offset + leftSlot;
			}
			else
			{
				index = itemIds[leftSlot];
			}

			boolean isAlt;
			if (handItems[0] != ingredientCodes[index])
			{
				isAlt = true;
			}
			else
			{
				isAlt = false;
			}

			drawSlotEquip(((sceneResources[index] & 0xFFFFFF)), 0, isAlt);
		}

		if (rightSlot != -1)
		{
			int index;
			if (itemIds == null)
			{
				index = offset + rightSlot;
			}
			else
			{
				index = itemIds[rightSlot];
			}

			boolean isAlt;
			if (handItems[1] != ingredientCodes[index])
			{
				isAlt = true;
			}
			else
			{
				isAlt = false;
			}

			drawSlotEquip(((sceneResources[index] & 0xFFFFFF)), 1, isAlt);

		}
	}

	private void clearToast()
	{
		toastTime = 0;
		toastX = (screenWidth + 1) << 8;
		toastColor = 0;
	}

	private void updateToast(int delta)
	{
		if (toastTime != 0)
		{
			if (toastCentered)
			{
				if (toastTime != -1)
				{
					toastTime -= delta;

					if (toastTime <= 0)
					{
						toastText = "";
						toastTime = 0;
					}
				}
			}
			else
			{
				toastX -= delta * 12;

				if (toastX >> 8 < -toastWidth + 30)
				{
					if (toastTime == -1)//out and no time
					{
						toastX = (screenWidth + 1) << 8;
					}
					else
					{
						toastText = "";
						toastTime = 0;
					}
				}

				if (toastTime != -1 && toastTime != -2)//no auto close
				{
					toastTime -= delta;

					if (toastTime <= 0)
					{
						toastText = "";
						toastTime = 0;
					}
				}
			}
		}
	}

	private void drawToast()
	{
		if (toastTime != 0)
		{
			int dx = screenWidth / 2;

			//render toast
			fillClipRect(0, 0, screenWidth, 16, toastColor);
			drawClipRect(0, 0, screenWidth, 16, 0xFFFFFF);
			textPainter.setColor(0xFF, 0xFF, 0xFF);

			if (toastCentered == false)
			{
				textPainter.drawText(toastText, 0, toastText.length(), toastX >> 8, 8, 4);
			}
			else
			{
				textPainter.drawText(toastText, 0, toastText.length(), dx, 8, 5);
			}
		}
	}

	private void showMessage(int time, String string, int form)
	{
		clearMessage();
		this.messageTimer = time;
		messageForm = form;
		messageText = string;
		messagePhase = 1;
		messageOffset = 0;
	}

	private void clearMessage()
	{
		messageText = "";
		messageTimer = 0;
	}

	private void updateMessage(int delta)
	{
		//update message
		if (messageTimer != -1)
		{
			if (messagePhase > 0)
			{
				if (roundEnding && messagePhase == 2)
				{
					messageOffset += 10 * delta;
				}
				else
				{
					messageOffset += 30 * delta;
				}

				if (messageOffset >> 8 > 82)
				{
					messageOffset = 82 << 8;

					if (messagePhase == 2)
					{
						clearMessage();
					}
					else
					{
						messagePhase = 0;
					}
				}
			}

			if (messageTimer > 0)
			{
				messageTimer -= delta;

				if (messageTimer <= 0)
				{
					messageTimer = 0;
					messagePhase = 2;
					messageOffset = 0;
				}

				// A key press mirrors the offset so the slide out starts from the current
				// position. With tutorialMode the code is kept for the script.
				if (inputCode != 0)
				{
					if (tutorialMode == false)
					{
						inputCode = 0;
					}

					messagePhase = 2;
					messageTimer = 0;
					messageOffset = (82 << 8) - messageOffset;
				}
			}
		}
	}

	private void drawMessage()
	{

		if (((messageTimer != 0) || (messagePhase != 0)) && messageText.length() != 0)
		{
			textPainter.setColor(0, 0, 0);

			int bubbleY = screenHeight;

			if (messagePhase == 1) //in
			{
				bubbleY -= messageOffset >> 8;
			}
			else
			{
				bubbleY -= 82;

				if (messagePhase == 2)//out
				{
					bubbleY += messageOffset >> 8;

					if (roundEnding)
					{
						return;
					}
				}
			}

			int yPos = bubbleY + 41;

			//draw message
			drawSpriteAt(322, 0, bubbleY);

			//draw top
			drawSpriteAt(302, 130, bubbleY + 15);

			if (messageForm == 1)
			{
				drawSpriteAt(646, 143, bubbleY + 62);
			}

			int len = messageText.length();

			textPainter.drawWrapped(messageText, 0, len, 124, 65, yPos, 5, 0);
		}
	}

	private void initLabelScroll(int[] slots, int cursorIndex)
	{
		int item = slots[cursorIndex];

		String string = "";

		if (item == -1)
		{
			string += messages[24];
		}
		else
		{
			string += recipeNames[item & 0xFF];
		}

		if (string.length() > columns)
		{
			scrollMax = (string.length() - columns) * charWidth;
			scrollPos = -2 << 8;
		}
		else
		{
			scrollMax = 0;
			scrollPos = 0;
		}
		scrollDir = 0;
	}


	private void drawItemList(String header, int[] slots, int count, boolean customers)
	{

		drawBackground();

		textPainter.setColor(0, 0, 0);

		int yPos = 16;


		int deliveredMask = 0;

		drawHint();

		if (scrollOffset != 0 && ((elapsedTime >> 8) & 1) != 0)
		{
			drawSmallCursor(screenWidth / 2 - 1, 8, 0);
		}

		yPos += 20;

		for (int i = scrollOffset; i < scrollOffset + 4 && i < count; i++)
		{


			if (i == cursorIndex)
			{
				drawClipRect(5, yPos - 1, screenWidth - 14, 27, 0xFF0000);
			}


			int item = slots[i];

			String string = "- ";

			String cost = null;

			if (item != -1)
			{

				//draw elements
				int recipeMask = itemRequired[item & 0xFF];

				if (!customers)
				{
					deliveredMask = counterProgress[i];
				}

				//select icon
				if (!customers && boostedCounter != -1 && boostedCounter == i)
				{
					drawSpriteAt(594, 6, yPos + 12);
				}

				int x = 16;

				// Element bits start at 0x10, ten of them, bits 4 to 13. The alternate icon marks
				// an element not yet hit on a counter, or a customer that a hand targets.
				int flag = 0x10;

				for (int a = 0; a < 10; a++)
				{

					if ((recipeMask & flag) == flag)
					{
						if ((customers == true && (leftSlot == i || rightSlot == i)) || (customers == false && (deliveredMask & flag) == 0))
						{
							drawSpriteAt((sceneResources[a + 10] & 0xFFFFFF), x, yPos + 10);

						}
						else
						{
							drawSpriteAt((ingredientIcons[a] & 0xFFFFFF), x, yPos + 10);
						}

						x += 16;
					}

					flag <<= 1;
				}

				//health bar
				int remain;

				if (customers)
				{
					// The red part grows with damage. For example, max 50 and patience 30 give 8 of 20
					// px. The max must not be zero.
					remain = 20 * (customerMaxPatience[i] - customerPatience[i]) / customerMaxPatience[i];
				}
				else
				{
					remain = 20 * (counterMaxPatience[i] - counterPatience[i]) / counterMaxPatience[i];
				}

				fillClipRect(screenWidth - 68, yPos + 13, 20, 8, 0x00FF00);
				fillClipRect(screenWidth - 68, yPos + 13, remain, 8, 0xFF0000);
			}

			textPainter.drawText(string, 0, string.length(), 6, yPos, 0);

			int dx = 6 + textPainter.getTextWidth(string, 0, string.length());

			//draw text
			if (item == -1)
			{
				cost = messages[24];

				if (!customers)
				{
					if (leftSlot == i || rightSlot == i)
					{
						cost += "(*)";
					}
				}
			}
			else
			{
				cost = recipeNames[item & 0xFF];
			}

			int length = cost.length();
			int totalx = 0;
			if (length > columns)
			{
				if (i == cursorIndex)
				{
					setClipRect(dx, yPos, columns * charWidth, textPainter.getHeight());

					int pos = scrollPos >> 8;

					if (pos < 0)
					{
						pos = 0;
					}

					if (pos > scrollMax)
					{
						pos = scrollMax;
					}

					totalx = -pos;
				}
				else
				{
					length = columns;
				}
			}

			textPainter.drawText(cost, 0, length, dx + totalx, yPos, 0);
			setClipRect(0, 0, screenWidth, screenHeight);


			//draw selection marker
			if (!customers)
			{
				cost = "";
				if (leftSlot != -1 && leftSlot == i)
				{
					cost += "L";
				}

				if (rightSlot != -1 && rightSlot == i)
				{
					cost += "R";
				}

				textPainter.drawText(cost, 0, cost.length(), dx + 122, yPos + 12, 0);
			}

			yPos += 26;
		}

		if (scrollOffset + 4 < count && ((elapsedTime >> 8) & 1) != 0)
		{
			drawCursor(screenWidth / 2 - 1, yPos + 4, 0, false);
		}

		if (customers)
		{
			if (leftSlot != -1)
			{
				drawSlotEquip(642, 0, true);
			}

			if (rightSlot != -1)
			{
				drawSlotEquip(642, 1, true);
			}
		}
		else
		{
			int index;

			if (leftSlot != -1 && handItems[0] != -1)
			{
				if ((handItems[0] & 0x1000000) == 0x1000000)
				{
					drawSlotEquip(642, 0, false);
				}
				else if ((handItems[0] & 0x8000000) == 0x8000000)
				{
					drawSlotEquip(658, 0, false);
				}
				else if ((handItems[0] & 0x100000) == 0x100000)
				{
					index = lowestBitIndex(handItems[0]);

					drawSlotEquip(ingredientIcons[index], 0, false);
				}
			}

			if (rightSlot != -1 && handItems[1] != -1)
			{
				if ((handItems[1] & 0x1000000) == 0x1000000)
				{
					drawSlotEquip(642, 1, false);
				}
				else if ((handItems[1] & 0x8000000) == 0x8000000)
				{
					drawSlotEquip(658, 1, false);
				}
				else if ((handItems[1] & 0x100000) == 0x100000)
				{
					index = lowestBitIndex(handItems[1]);
					drawSlotEquip(ingredientIcons[index], 1, false);
				}
			}
		}
	}

	private void drawSlotEquip(int index, int num, boolean check)
	{
		int[] xPos = {14, screenWidth - 12 - 18};
		//draw selected
		int yPos = screenHeight - 55;

		drawSpriteAt(index, xPos[num], yPos);

		if (check == true)
		{
			drawSpriteAt(686, xPos[num] + 4, yPos + 17);
		}
		else
		{
			drawSpriteAt(578, xPos[num] + 4, yPos + 17);
		}
	}

	private void drawMainMenu()
	{
		drawMenu(messages[15], menuItems, 0, 5, null, true);
	}

	private void drawOptionsMenu()
	{
		drawMenu(messages[18], menuItems, 5, 5, null, true);
	}

    private void drawTargetMenu() {
        drawBackground();
        this.textPainter.setColor(0, 0, 0);
        drawHint();
        this.textPainter.drawText(this.messages[20] + (activeSlot + 1), 0, (this.messages[20] + (activeSlot + 1)).length(), 8, 16, 0);
        if (cursorIndex == 0) {
            drawClipRect(7, 30, screenWidth - 14, 40, 0xFF0000);
        }
        String dash2 = "- ";
        // -1 in shelfItems marks an empty slot. leftSlot or rightSlot at -1 means that hand holds
        // nothing.
        if (shelfItems[activeSlot] == -1) {
            String line1 = dash2 + messages[0x18];
            if (leftSlot != -1 || rightSlot != -1) {
                line1 += "(*)";
            }
            textPainter.drawText(line1, 0, line1.length(), 8, 31, 0);
            if (leftSlot != -1) {
                int slot = lowestBitIndex(handItems[0]);
                drawSlotEquip(sceneResources[slot] & 0xffffff, 0, false);
            }
            if (rightSlot != -1) {
                int slot = lowestBitIndex(handItems[1]);
                drawSlotEquip(sceneResources[slot] & 0xffffff, 1, false);
            }
        } else {
            int count = shelfStock[activeSlot];
            int type = lowestBitIndex(shelfItems[activeSlot]);
            if (leftSlot != -1) {
                boolean open = false;
                if (handItems[0] != shelfItems[activeSlot]) {
                    open = true;
                }
                drawSlotEquip(ingredientIcons[type], 0, open);
                if (open) {
                    count--;
                }
            }
            if (rightSlot != -1) {
                boolean open = false;
                if (handItems[1] != shelfItems[activeSlot]) {
                    open = true;
                }
                drawSlotEquip(ingredientIcons[type], 1, open);
                if (open) {
                    count--;
                }
            }
            int k;
            textPainter.drawText(dash2 + menuItems[type] + " X " + count, 0, (dash2 + menuItems[type] + " X " + count).length(), 8, 31, 0);
            for (k = 0; k < count; k++) {
                drawSpriteAt(ingredientIcons[type], 8 + 0x12 * (k + 1), 48);
            }
        }
    }

    private void drawConfirmScreen() {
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
            return;
        }
        if (rightSlot != -1) {
            drawSlotEquip(658, 1, true);
        } else {
            drawSpriteAt(658, 26, 48);
        }
    }

    private void drawSummaryMenu() {
        String dash2 = "- ";
        drawBackground();
        textPainter.setColor(0, 0, 0);
        drawHint();
        textPainter.drawText(messages[17], 0, messages[17].length(), 8, 16, 0);
        if (cursorIndex == 0) {
            drawClipRect(7, 30, screenWidth - 14, 40, 0xFF0000);
        }
        String line1;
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
                drawSlotEquip(sceneResources[2] & 0xffffff, 0, false);
            }
            if (rightSlot != -1) {
                drawSlotEquip(sceneResources[2] & 0xffffff, 1, false);
            }
        } else {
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
                drawSpriteAt(ingredientIcons[2], 8 + 0x12 * (k + 1), 48);
            }
            if (leftSlot != -1) {
                drawSlotEquip(ingredientIcons[2], 0, false);
            }
            if (rightSlot != -1) {
                drawSlotEquip(ingredientIcons[2], 1, false);
            }
        }
    }

    private void drawListMenu() {
        drawBackground();
        int y = 16;
        textPainter.setColor(0, 0, 0);
        drawHint();
        textPainter.drawText(messages[23], 0, messages[23].length(), 8, 16, 0);
        int first = 0;
        if (menuMode == 5) {
            first = 3;
        }
        y = 36;
        for (int row = first; row < cookerSlotCount; row++) {
            String label = "- ";
            String text;
            if (cookerItems[row] == -1) {
                text = label + messages[0x18];
                int index = -1;
                if (leftSlot == row) {
                    index = lowestBitIndex(handItems[0]);
                } else if (rightSlot == row) {
                    index = lowestBitIndex(handItems[1]);
                }
                if (index != -1) {
                    text = text + "(";
                    text = text + menuItems[index];
                    text = text + ")";
                }
            } else {
                int color = 0;
                // State 0 is yellow, 1 green, 2 red, and any other state leaves black. cookerStateNames
                // is indexed by the same state.
                switch (cookerStates[row]) {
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
                int type = lowestBitIndex(cookerItems[row]);
                text = label + menuItems[type] + ":" + cookerStateNames[cookerStates[row]];
            }
            if (row == cursorIndex) {
                drawClipRect(7, y - 1, screenWidth - 14, 12, 0xFF0000);
            }
            textPainter.drawText(text, 0, text.length(), 8, y, 0);
            y += 15;
        }
        if (leftSlot != -1) {
            if (cookerItems[leftSlot] == -1) {
                int slot = lowestBitIndex(handItems[0]);
                drawSlotEquip(sceneResources[slot] & 0xffffff, 0, false);
            } else {
                int slot = lowestBitIndex(cookerItems[leftSlot]);
                drawSlotEquip(ingredientIcons[slot], 0, true);
            }
        }
        if (rightSlot != -1) {
            if (cookerItems[rightSlot] == -1) {
                int slot = lowestBitIndex(handItems[1]);
                drawSlotEquip(sceneResources[slot] & 0xffffff, 1, false);
                return;
            }
            int slot = lowestBitIndex(cookerItems[rightSlot]);
            drawSlotEquip(ingredientIcons[slot], 1, true);
        }
    }

    private void drawCookerItems() {
        int x = 0x4200;

        for (int unit = 0; unit < cookerSlotCount; unit++) {
            if (cookerItems[unit] != -1) {
                int type = lowestBitIndex(cookerItems[unit]);
                int sprite = 626;
                if (type == 5) {
                    sprite = 630;
                } else if (type == 6) {
                    sprite = 634;
                } else if (type == 7) {
                    sprite = 618;
                }
                drawSpriteAt(sprite, x - scrollX >> 8, 16384 - scrollY >> 8);
                if ((cookerTimers[unit] >> 10 & 0x1) == 1) {
                    int badge = -1;
                    if (cookerStates[unit] < 1) {
                        badge = 606;
                    } else if (cookerStates[unit] == 2) {
                        badge = 602;
                    } else if (cookerStates[unit] == 3) {
                        badge = 598;
                    }
                    if (badge != -1) {
                        drawSpriteAt(badge, x - scrollX >> 8, (16384 - scrollY >> 8) - 8);
                    }
                }
                // cookerStateColors has four entries, so cookerStates must stay in 0..3 here and in the
                // badge choice above.
                fillClipRect((x - scrollX >> 8) + 9, (16384 - scrollY >> 8) + 16, 4, 4, cookerStateColors[cookerStates[unit]]);
            }
            x += 4096;
        }

    }

    private void drawShelf() {
        int x = 21504;
        int y = 43520;
        for (int slot = 0; slot < 2; slot++) {
            if (shelfItems[slot] != -1) {
                int type = lowestBitIndex(shelfItems[slot]);
                // There is one sprite per shelfStock count, 6 pixels apart. A slot holding -1 in
                // shelfItems is empty and draws none.
                for (int k = 0; k < shelfStock[slot]; k++) {
                    drawSpriteAt(ingredientIcons[type], (x - scrollX >> 8) + k * 6, (y - scrollY >> 8) + 48);
                }
            }
            x += 4096 << 2;
        }
        if (boxItem != -1 && (elapsedTime >> 8 & 0x1) != 0) {
            drawSpriteAt(658, (x - scrollX >> 8) + 4, (y - scrollY >> 8) + 22);
        }
    }

    private void drawOrderStatus() {
        int count = 0;
        int y = 113;
        for (int counter = 0; counter < 3; counter++) {
            int px = 1;
            if (counterOrders[counter] != -1) {
                // Bit 28 picks the B icon set for the level label. The low byte indexes itemRequired
                // and itemTypes.
                boolean isAlt = (counterOrders[counter] & 0x10000000) == 268435456;
                int master = counterOrders[counter] & 0xff;
                int rowMask = itemRequired[master];
                // A counter whose progress equals its full mask is complete. It shows one finished
                // icon instead of item slots and a bar.
                if (counterProgress[counter] == rowMask) {
                    int iconX = 1 - (scrollX >> 8) + 4;
                    if (messagePhase == 2) {
                        iconX -= messageOffset >> 8 >> 1;
                    }
                    drawSpriteAt(dishIcons[itemTypes[master]], iconX, y - (scrollY >> 8));
                    y += 32;
                    // The continue also skips the y step and count++ at the end of the loop. So y
                    // is advanced here, and a finished counter takes no focus index.
                    continue;
                } else {
                    if (boostedCounter != -1 && boostedCounter == counter) {
                        drawSpriteAt(594, 36 - (scrollX >> 8), y + 16 - (scrollY >> 8));
                    }
                    int filled = 0;
                    int rowY = 0;
                    int bit = 16;
                    // Mask bits 4 to 13 map to item indexes 0 to 9, matching the ten ingredientIcons. A
                    // set progress bit shows the item colour, and a clear one shows the sceneResources
                    // entry ten places on.
                    for (int bitIndex = 0; bitIndex < 10; bitIndex++) {
                        if ((rowMask & bit) == bit) {
                            if ((counterProgress[counter] & bit) == 0) {
                                drawSpriteAt(0xFFFFFF & sceneResources[bitIndex + 10], px - (scrollX >> 8), y + rowY - (scrollY >> 8));
                            } else {
                                drawSpriteAt(0xFFFFFF & ingredientIcons[bitIndex], px - (scrollX >> 8), y + rowY - (scrollY >> 8));
                            }
                            px += 13;
                            filled++;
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
                    // Red height is the share of counterMaxPatience not left in counterPatience. For example, max
                    // 8 and state 2 give 20*6/8 = 15 of 20 pixels. counterMaxPatience must be nonzero.
                    fillClipRect(barX, barY, 2, 20 * (counterMaxPatience[counter] - counterPatience[counter]) / counterMaxPatience[counter], 0xFF0000);
                    int level = 4 * (counterMaxPatience[counter] - counterPatience[counter]) / counterMaxPatience[counter];
                    if (level < 0) {
                        level = 0;
                    }
                    if (level > 3) {
                        level = 3;
                    }
                    boolean showLabel = false;
                    // With alert bit 1 set, only level-3 counters show a label, blinking every 512
                    // units of elapsedTime. Otherwise only the entry whose running count matches
                    // focusedLabel shows it, and only while tutorialMode is false.
                    if ((alertMask & 1) == 1) {
                        if (level == 3 && (elapsedTime >> 9 & 0x1) != 0) {
                            showLabel = true;
                        }
                    } else if (!tutorialMode && focusedLabel == count) {
                        showLabel = true;
                    }
                    if (showLabel) {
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
                            drawSpriteAt(specialPatienceIcons[level], barX + 5 + 11, barY + 5 + 3);
                        } else {
                            drawSpriteAt(patienceIcons[level], barX + 5 + 11, barY + 5 + 3);
                        }
                    }
                    count++;
                }
            }
            y += 32;
        }
        // Customers continue the same count as counters, so focusedLabel runs through unfinished counters
        // first, then customers.
        if (customerCount > 0) {
            int customerX = 18;
            int rowTop = 311;
            int barTop = 309;
            for (int customer = 0; customer < customerCount; customer++) {
                // The first three customers form one row. From the fourth, the row restarts at x 18
                // lower down. customerCount must not exceed 6, the array size.
                if (customer == 3) {
                    rowTop = 336;
                    customerX = 18;
                    barTop = 334;
                }
                boolean specialCustomer = (customerOrders[customer] & 0x10000000) == 268435456;
                if (specialCustomer) {
                    drawSpriteAt(328, customerX - (scrollX >> 8), rowTop - (scrollY >> 8));
                } else {
                    drawSpriteAt(642, customerX - (scrollX >> 8), rowTop - (scrollY >> 8));
                }
                fillClipRect(customerX - (scrollX >> 8) + 2, barTop - (scrollY >> 8), 10, 2, 0xFF00);
                // Same quarter scheme as the counters, on a 10-pixel bar. customerMaxPatience must be nonzero.
                int width = 10 * (customerMaxPatience[customer] - customerPatience[customer]) / customerMaxPatience[customer];
                fillClipRect(customerX - (scrollX >> 8) + 2, barTop - (scrollY >> 8), width, 2, 0xFF0000);
                int customerLevel = 4 * (customerMaxPatience[customer] - customerPatience[customer]) / customerMaxPatience[customer];
                if (customerLevel < 0) {
                    customerLevel = 0;
                }
                if (customerLevel > 3) {
                    customerLevel = 3;
                }
                boolean customerLabel = false;
                if ((alertMask & 2) == 2) {
                    if (customerLevel == 3 && (elapsedTime >> 9 & 0x1) != 0) {
                        customerLabel = true;
                    }
                } else if (!tutorialMode && focusedLabel == count) {
                    customerLabel = true;
                }
                if (customerLabel) {
                    int labelX = customerX - (scrollX >> 8);
                    if (labelX < 0) {
                        labelX = 0;
                    }
                    // All customer labels use one fixed row at y 280, clamped like the counter labels.
                    int labelY = 280 - (scrollY >> 8);
                    if (labelY < 0) {
                        labelY = 0;
                    }
                    if (labelY + 30 > screenHeight - 32) {
                        labelY = screenHeight - 32 - 30;
                    }
                    drawSpriteAt(702, labelX, labelY);
                    if (specialCustomer) {
                        drawSpriteAt(specialPatienceIcons[customerLevel], labelX + 3, labelY + 6);
                    } else {
                        drawSpriteAt(patienceIcons[customerLevel], labelX + 3, labelY + 6);
                    }
                }
                count++;
                customerX += 12;
            }
        }
    }

    private void drawMarker(int marker) {
        // stationNumberPositions holds nine x,y pairs in pixels. Shifting by 8 puts them in the scroll's
        // fixed point, so they move with the board.
        int x = stationNumberPositions[marker * 2] << 8;
        int y = stationNumberPositions[marker * 2 + 1] << 8;
        drawSpriteAt(690, x - scrollX >> 8, y - scrollY >> 8);
        String text = String.valueOf(marker + 1);
        textPainter.setColor(0xFF, 0xFF, 0xFF);
        textPainter.drawText(text, 0, text.length(), (x - scrollX >> 8) + 5, (y - scrollY >> 8) + 2, 0);
    }

    private void drawAllMarkers() {
        for (int marker = 0; marker < 9; marker++) {
            drawMarker(marker);
        }
    }

    private void drawBottomBar() {
        if (labelImage != null && currentGraphics != null) {
            currentGraphics.setClip(0, this.screenHeight - 36, this.screenWidth, 36);
            currentGraphics.drawImage(labelImage, 0, this.screenHeight, 36);
        }
        int[] xs = {32, screenWidth - 48 - 32};
        drawSpriteAt(666, 32, screenHeight - 36);
        int[] icons = {654, 614, 650, 610};
        for (int side = 0; side < 2; side++) {
            if (handItems[side] != -1) {
                if ((handItems[side] & 0x1000000) == 16777216) {
                    drawSpriteAt(icons[side], xs[side], screenHeight - 38);
                    drawSpriteAt(642, xs[side] + 16, screenHeight - 32 + 10);
                } else if ((handItems[side] & 0x8000000) == 134217728) {
                    drawSpriteAt(icons[side], xs[side], screenHeight - 38);
                    drawSpriteAt(658, xs[side] + 16, screenHeight - 32 + 10);
                } else {
                    int slot = lowestBitIndex(handItems[side]);
                    // Bit 20 picks the item-colour sprite and the first icon pair. Otherwise
                    // sceneResources and the second pair are used.
                    if ((handItems[side] & 0x100000) == 1048576) {
                        drawSpriteAt(icons[side], xs[side], screenHeight - 38);
                        drawSpriteAt(ingredientIcons[slot], xs[side] + 16, screenHeight - 32 + 10);
                    } else {
                        drawSpriteAt(icons[side + 2], xs[side], screenHeight - 38);
                        drawSpriteAt(sceneResources[slot] & 0xffffff, xs[side] + 16, screenHeight - 32 + 10);
                    }
                }
            }
        }
        String scoreText = messages[0x21] + score;
        textPainter.setColor(0xFF, 0xFF, 0xFF);
        textPainter.drawText(scoreText, 0, scoreText.length(), 88, screenHeight - 30, 0);
        // The rival's score shows only with feature bit 0x8000.
        if ((featureFlags & 0x8000) == 32768) {
            String bestText = messages[0x19] + botScore;
            textPainter.drawText(bestText, 0, bestText.length(), 56, screenHeight - 22, 0);
        }
        if (!tutorialMode) {
            int x = 56;
            for (int k = 0; k < combo + 1; k++) {
                drawSpriteAt(590, x + 32, screenHeight - 10);
                x += 14;
            }
        }
    }

    private void renderFrame() {
        setClipRect(0, 0, screenWidth, screenHeight);
        drawScrollBuffer();
        if (menuMode == 0) {
            // Each layout takes four shorts: left, top, width and height. So stationRects holds
            // layouts 0 to 8.
            short left = stationRects[selectedStation * 4];
            short top = stationRects[selectedStation * 4 + 1];
            short w = stationRects[selectedStation * 4 + 2];
            short h = stationRects[selectedStation * 4 + 3];
            int color = 0xFFFFFF;
            // The colour pulses with the whole-pixel part of selectionAnim: 0 dark, 1 and 6 mid grey,
            // 2 and 5 light grey, any other value white.
            switch (selectionAnim >> 8) {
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
            drawClipRect(left - (scrollX >> 8) - 1, top - (scrollY >> 8) - 1, w + 2, h + 2, color);
            if (selectedStation == 8) {
                drawClipRect(224 - (scrollX >> 8), 272 - (scrollY >> 8), 32, 48, color);
                drawClipRect(224 - (scrollX >> 8) - 1, 272 - (scrollY >> 8) - 1, 34, 50, color);
            }
        }
        drawCookerItems();
        drawShelf();
        if ((featureFlags & 0x800) == 2048) {
            drawSpriteAt(582, 100 - (scrollX >> 8), 311 - (scrollY >> 8));
        } else {
            drawSpriteAt(586, 100 - (scrollX >> 8), 311 - (scrollY >> 8));
        }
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
        if (optionEnabled) {
            drawAllMarkers();
        }
        // order the slots by their Y position so lower actors are drawn on top
        int[] order = {0, 1, 2, 3};
        int[] taken = {0, 0, 0, 0};
        int bump = 0;
        // 163840 is 640 pixels in fixed point and means "no candidate yet". A slot is only picked
        // while its actorY is below it.
        int bestDist = 163840;
        int bestIdx = 0;
        // Selection sort over the first actorCount slots. The test is strict, so of two equal Y
        // values the lower index comes first.
        for (int rank = 0; rank < actorCount; rank++) {
            for (int cand = 0; cand < actorCount; cand++) {
                if (actorY[cand] < bestDist && taken[cand] == 0) {
                    bestIdx = cand;
                    bestDist = actorY[cand];
                }
            }
            order[rank] = bestIdx;
            taken[bestIdx] = 1;
            bestDist = 163840;
        }
        for (int rank = 0; rank < actorCount; rank++) {
            if (actorActive[order[rank]]) {
                bump = 0;
                if (actorStocking[order[rank]]) {
                    bump = 4;
                }
                actorAnims[order[rank]].drawFrame((actorX[order[rank]] - scrollX >> 8) + bump, (actorY[order[rank]] - scrollY >> 8) - 4, actorFacingLeft[order[rank]]);
            }
        }
        drawOrderStatus();
        drawScores();
        if (tutorialMode && activeMessage != -1) {
            drawGuideBubble(activeMessage);
        }
        // Each call paints over earlier ones, so the bottom bar, menus, message and toast end up
        // on top of the board and actors.
        drawBottomBar();
        if (menuMode == 1) {
            drawItemList(messages[0x1A], customerOrders, customerCount, true);
        } else if (menuMode == 7) {
            drawItemList(messages[0x1A], counterOrders, counterCount, false);
        } else if (menuMode == 2) {
            drawMainMenu();
        } else if (menuMode == 3) {
            drawOptionsMenu();
        } else if (menuMode == 5) {
            drawListMenu();
        } else if (menuMode == 6) {
            drawTargetMenu();
        } else if (menuMode == 8) {
            drawSummaryMenu();
        } else if (menuMode == 9) {
            drawConfirmScreen();
        }
        drawMessage();
        drawToast();
    }

    private void writeByte(int index, int value) {
        // the top byte of the table entry selects the map bank
        byte bank = (byte) ((bankTable[mapResource + 1] & 0xff000000) >> 24);
        // mapBanks has two banks, so the top byte must be 0 or 1. The index must fall inside that
        // bank's array.
        mapBanks[bank][index] = (byte) value;
    }

    private void drawFrame() {
        int clipH;
        // A full redraw lasts one frame and also covers the buttonHeight strip at the bottom.
        // Other frames clip that strip off, except in scenes 20 and 0.
        if (actionPending) {
            clipH = screenHeight;
            softKeysDirty = true;
            actionPending = false;
        } else {
            clipH = screenHeight - buttonHeight;
        }

        if (menuMode == 20 || menuMode == 0) {
            setClipRect(0, 0, screenWidth, screenHeight);
        } else {
            setClipRect(0, 0, screenWidth, clipH);
        }

        if (menuMode == 21) {
            drawSpriteAt(278, 0, 0);
            return;
        }
        if (menuMode == 28) {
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
            textPainter.drawText(messages[65], 0, messages[65].length(), screenWidth / 2, 4, 1);
            textPainter.drawText(messages[65], 0, messages[65].length(), 1 + screenWidth / 2, 4, 1);
            String msg = messages[66];
            textPainter.drawWrapped(msg, 0, msg.length(), screenWidth - 4, screenWidth / 2, screenHeight - buttonHeight - 25, 1, 0);
            return;
        }
        if (menuMode == 22) {
            fillClipRect(0, 0, screenWidth, screenHeight, 0xf4a2a9);

            final int spareWidth = screenWidth - (short) ((bankTable[273] & 0xffff0000) >> 16) - (short)((bankTable[272] & 0xffff0000) >> 16);
            drawSpriteAt(272, spareWidth >> 1, 2);
            if ((featureFlags & 0x8000) == 0x8000 && score > botScore) {
                textPainter.setColor(0, 0, 0);
                final String s = new StringBuffer().append(messages[4]).append(" ").append(score).toString();
                final String s2 = new StringBuffer().append(s).append(". ").toString();
                final String summary = new StringBuffer().append(s2).append(messages[5]).toString();
                final String s4 = new StringBuffer().append(summary).append(" ").toString();
                final String s5 = new StringBuffer().append(s4).append(botScore).toString();
                final String recordText = new StringBuffer().append(s5).append(".").toString();
                textPainter.drawWrapped(recordText, 0, recordText.length(), screenWidth - 4, screenWidth / 2, screenHeight / 2 + 10, 5, 0);
                return;
            }
            textPainter.setColor(255, 255, 255);
            textPainter.drawText(messages[48], 0, messages[48].length(), 10, 88, 0);
            textPainter.drawText(messages[49], 0, messages[49].length(), 10, 134, 0);
            textPainter.drawText(messages[50], 0, messages[50].length(), 10, 162, 0);
            textPainter.setColor(0, 0, 0);
            String msg = messages[35 + combo];
            textPainter.drawText(msg, 0, msg.length(), 40, 103, 0);
            for (int q = 0; q < combo + 1; q++) {
                drawSpriteAt(590, 40 + (15 * q), 116);
            }
            String stars = new StringBuffer().append("").append(score).toString();
            String text = new StringBuffer().append(stars).append(" (").toString();
            String text2 = new StringBuffer().append(text).append(servedOrders * 100 / levelOrderCount).toString();
            String scoreLine = new StringBuffer().append(text2).append("%)").toString();
            textPainter.drawText(scoreLine, 0, scoreLine.length(), 40, 148, 0);
            textPainter.drawText(new StringBuffer().append("").append(totalScore).toString(), 0, new StringBuffer().append("").append(totalScore).toString().length(), 40, 177, 0);

            return;
        }

        textPainter.setColor(0, 0, 0);
        if (menuMode == 23) {
            fillClipRect(0, 0, screenWidth, clipH, 0xf4a2a9);
            final int spareWidth = screenWidth - (short) ((bankTable[273] & 0xffff0000) >> 16) - (short)((bankTable[272] & 0xffff0000) >> 16);
            drawSpriteAt(272, spareWidth >> 1, 2);
            final int[] menu = {46, 47};
            for (int q = screenWidth / 2, r = screenHeight - 40 - buttonHeight, s = 0; s < 2; s++, r += 14) {
                fillClipRect(q - 30, r, 60, 12, 0xffffff);
                if (s == cursorIndex) {
                    drawClipRect(q - 31, r - 1, 61, 13, 0xff0000);
                }
                final String string = messages[menu[s]];
                textPainter.drawText(string, 0, string.length(), q, r + 6, 5);
            }
            String summary;
            if ((featureFlags & 0x8000) == 0x8000) {
                summary = new StringBuffer().append(messages[7]).append(" ").append(score).toString();
                summary = new StringBuffer().append(summary).append(". ").toString();
                summary = new StringBuffer().append(summary).append(messages[5]).append(" ").append(botScore).append(". ").append(messages[28]).toString();
            } else {
                summary = new StringBuffer().append(messages[51]).append(" ").append(messages[28]).toString();
            }
            textPainter.drawWrapped(summary, 0, summary.length(), screenWidth - 4, screenWidth / 2, screenHeight / 2 + 10, 5, 0);
            return;
        }

        fillClipRect(0, 0, screenWidth, clipH, 0xd2b4a0);
        if (pictureIndex != -1) {
            if (!pictureLoaded[pictureIndex]) {
                try {
                    loadSpriteTiles(pictureIds[pictureIndex], false);
                    pictureLoaded[pictureIndex] = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (pictureIndex == 14) {
                fillClipRect(4, 2, 88, 104, 0xb4cb95);
                drawSpriteAt(pictureIds[pictureIndex], 32, 42);
            } else if (pictureLoaded[pictureIndex]) {
                drawSpriteAt(pictureIds[pictureIndex], 4, 2);
            }

            drawClipRect(4, 2, 88, 104, 0);
        }

        if (activeMessage != -1) {
            final String label = cutsceneLines[activeMessage];
            final int textLength = label.length();
            final int boxTop = screenHeight - 82 - buttonHeight - 3;
            drawSpriteAt(322, 0, boxTop);
            drawSpriteAt(294, 98, boxTop - 7);
            textPainter.drawWrapped(label, 0, textLength, screenWidth - 18, screenWidth / 2, boxTop + 12 + 10 + 15 + 4, 5, 0);
        }
    }

    private void startStage() throws Exception {
        if (menuMode == 20) {
            if (servedOrders * 100 / levelOrderCount >= 50) {
                if ((featureFlags & 0x8000) != 0x8000 || score > botScore) {
                    if (savedStageIndex == 11) {
                        releaseScene();
                    }
                }
            }
        }

        firstLoad = true;
        introImage = -1;
        setSoftKeys(0, 0);
        softKeysDirty = false;
        actionPending = true;

        int fileOffset = 0;
        if (stageIndex > 2) {
            fileOffset = 1;
        }

        DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.languageFiles[languageIndex][2 + fileOffset]).toString()));
        this.cutsceneLineCount = this.readIntLine(dataInputStream);
        if (this.cutsceneLineCount == 0) {
            return;
        }
        this.cutsceneLines = new String[this.cutsceneLineCount];
        for (int j = 0; j < this.cutsceneLineCount; j++) {
            this.cutsceneLines[j] = this.readLine(dataInputStream);
            System.out.println(new StringBuffer().append(j).append(" = ").append(this.cutsceneLines[j]).toString());
        }
        dataInputStream.close();
        // pictureLoaded here marks which pictureIds entries are loaded. Clearing it makes
        // drawFrame load each picture again for this stage.
        for (int k = 0; k < 17; k++) {
            this.pictureLoaded[k] = false;
        }
        this.textTicks = 0;
        this.activeMessage = -1;
        this.pictureIndex = -1;
        this.scriptPos = 0;
        this.scriptOp = 3;
        if (menuMode == 20) {
            // The stage fails below 50% of levelOrderCount, or when flag 0x8000 is set and score does
            // not beat botScore. Failure leads to the two-item menu of scene 23. Integer division
            // truncates: 37 of 80 gives 46. A levelOrderCount of 0 throws ArithmeticException.
            if ((this.servedOrders * 100 / this.levelOrderCount < 50) || (((this.featureFlags & 0x8000) == 0x8000) && (score <= botScore))) {
                menuMode = 23;
                setSoftKeys(589825, 0);
                actionPending = true;
            }
            else {
                saveState();
                this.savedStageIndex = this.stageIndex + 1;
                // A savedStageIndex of 12 means every level is done. The save flag is then dropped
                // instead of clearing the combo stats.
                if (this.savedStageIndex < this.stageFeatures.length) {
                    this.savedCombo = 0;
                    this.savedScore = 0;
                    this.savedClosedOrders = 0;
                    this.savedServedOrders = 0;
                    for (int l = 0; l < 16; l++) {
                        this.savedOrderQueue[l] = -1;
                    }
                } else {
                    this.hasSave = false;
                }
                saveSettings();
                byte script;
                if ((this.outroScripts[this.stageIndex] != -1) && (((this.featureFlags & 0x8000) != 0) || (this.servedOrders * 100 / this.levelOrderCount >= 50))) {
                    // Entry 20 picks block 10 when score beats botScore and block 11 otherwise. Every
                    // other entry is the block number itself.
                    if ((script = this.outroScripts[this.stageIndex]) == 20) {
                        if (score > botScore) {
                            script = 10;
                        }
                        else
                            script = 11;

                    }
                    this.skipScriptOps(script);
                    this.setSoftKeys(589826, 0);
                    this.actionPending = true;
                }
                else {
                    loadSpriteTiles(272, false);
                    menuMode = 22;
                    this.setSoftKeys(589826, 0);
                    this.actionPending = true;
                }
            }
        }
        else {
            byte script = this.introScripts[this.stageIndex];
            if ((this.stageIndex == 1) && (this.closedOrders == 0)) {
                script = 0;
            }
            if (script == -1) {
                endStage();
            } else {
                this.setSoftKeys(589826, 0);
                this.actionPending = true;
                this.skipScriptOps(script);
            }
        }
        inputCode = 0;
        cursorIndex = 0;
    }

    private void endStage() {
        for (int i = 0; i < this.cutsceneLineCount; i++) {
            this.cutsceneLines[i] = null;
        }
        this.cutsceneLines = null;
        for (int j = 0; j < 17; j++) {
            if (this.pictureLoaded[j]) {
                this.releaseSprite(this.pictureIds[j]);
            }
        }
        clearMessage();
        if (gameMode != 1) {
            this.setState(1);
        }
    }

    private void onKeyPressed(int keyCode, int gameAction) throws Exception {
        if (menuMode == 23) {
            if ((gameAction == 8) || (keyCode == 53) || (keyCode == 589825) || (keyCode == 589824)) {
                this.releaseSprite(272);
                score = 0;
                botScore = 0;
                this.closedOrders = 0;
                this.botServedOrders = 0;
                this.servedOrders = 0;
                this.saveState();
                this.saveSettings();
                if (this.cursorIndex == 0) {
                    this.firstLoad = false;
                    this.endStage();
                }
                else {
                    menuMode = 0;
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
        else if (menuMode == 28) {
            if (keyCode == 589826) {
                this.releaseSprite(266);
                menuMode = 0;
                this.endStage();
            }
        }
        else if (keyCode == 589826) {
            inputCode = 53;
            if (this.soundEnabled) {
                playSound(862);
            }
        }
    }

    private void updateScript(final int elapsed) throws Exception {
        if (menuMode == 21) {
            if (inputCode != 0) {
                inputCode = 0;
                this.releaseSprite(278);
                menuMode = 0;
                this.forceRepaint();
                this.switchState(4097);
            }
            return;
        }
        if (menuMode == 22) {
            if (inputCode != 0) {
                inputCode = 0;
                if ((servedOrders * 100 / levelOrderCount < 50) || (((featureFlags & 0x8000) == 0x8000) && (score <= botScore))) {
                    menuMode = 23;
                    this.setSoftKeys(589825, 0);
                    this.actionPending = true;
                    return;
                }
                this.releaseSprite(272);
                // There are 12 levels. Reaching 12 shows picture 278 instead, and this check also
                // keeps the stageFeatures index inside its 12 entries.
                if (++this.stageIndex >= this.stageFeatures.length) {
                    loadSpriteTiles(278, false);
                    menuMode = 21;
                    this.actionPending = true;
                    hasSave = false;
                    this.saveSettings();
                    return;
                }
                featureFlags = stageFeatures[stageIndex];
                menuMode = 0;
                if (!this.tutorialMode) {
                    this.saveState();
                    savedScore = 0;
                    savedClosedOrders = 0;
                    savedServedOrders = 0;
                    for (int k = 0; k < 16; k++) {
                        this.savedOrderQueue[k] = -1;
                    }
                    this.saveSettings();
                }
                if (this.stageIndex == 1) {
                    menuMode = 28;
                    this.actionPending = true;
                    return;
                }
                if (this.introScripts[this.stageIndex] == -1) {
                    this.endStage();
                    return;
                }
                this.scriptPos = 0;
                this.scriptOp = 3;
                this.skipScriptOps(this.introScripts[this.stageIndex]);
                this.setSoftKeys(589826, 0);
                this.actionPending = true;
            }
            return;
        }
        if (menuMode != 23 && menuMode != 28) {
            this.waitTimer -= elapsed;
            this.textTicks += elapsed * 6;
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
                    this.scriptOp = -1;
                    if (menuMode == 20) {
                        if (((featureFlags & 0x8000) == 0x8000) && (score <= botScore)) {
                            menuMode = 23;
                            this.setSoftKeys(589825, 0);
                            this.actionPending = true;
                            return;
                        }
                        this.loadSpriteTiles(272, false);
                        menuMode = 22;
                        this.setSoftKeys(589826, 0);
                        this.actionPending = true;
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
        this.scriptOp = this.cutsceneScript[this.scriptPos++];
        switch (this.scriptOp) {
            case 1:
                this.inputCode = 0;
                this.textTicks = 0;
                this.activeMessage = this.cutsceneScript[this.scriptPos++];
                this.scriptOp = 3;
                break;
            case 8:
                this.inputCode = 0;
                this.waitTimer = this.cutsceneScript[this.scriptPos++] * 100;
                break;
            case 15:
                this.pictureIndex = this.cutsceneScript[this.scriptPos++];
                this.scriptOp = 3;

            default:
                break;
        }
    }

    private void skipScriptOps(int block) {
        while (block > 0) {
            // Each 127 ends one script block, so skipping block markers lands on that block. A block of 0
            // leaves scriptPos as it is. scriptPos is not reset here, so callers set it to 0
            // first. The table needs at least block markers after scriptPos, or the read runs past its
            // end.
            if (this.cutsceneScript[this.scriptPos++] == 127) {
                block--;
            }
        }
    }

    private void initSprites() throws Exception {

        currentCell = new AnimationPlayer(this, null);
        for (int i = 0; i < 4; i++)
            actorAnims[i] = new AnimationPlayer(this, null);
        currentCell.stop();
        for (int i = 0; i < 4; i++) {
            actorAnims[i].stop();
        }
        sceneLoaded = false;
        computeViewport();

        // languageIndex -1 is a marker: it becomes group 0 and sets firstRun.
        if (languageIndex == -1) {
            languageIndex = 0;
            firstRun = true;
        }
        else {
            firstRun = false;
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
        resumeText = messages[9];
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
     * messages and cutsceneLines are not cleared here.
     */
    private void clearStrings() {
        int i = 0;
        while (i < recipeNamesBook0Count) {
            recipeNamesBook0[i] = null;
            i++;
        }
        i = 0;
        while (i < menuItemCount) {
            menuItems[i] = null;
            i++;
        }
        i = 0;
        while (i < cookerStateNameCount) {
            cookerStateNames[i] = null;
            i++;
        }
        i = 0;
        while (i < recipeNamesBook1Count) {
            recipeNamesBook1[i] = null;
            i++;
        }
        i = 0;
        while (i < recipeNamesBook2Count) {
            recipeNamesBook2[i] = null;
            i++;
        }
        i = 0;
        while (i < tutorialTextCount) {
            tutorialTexts[i] = null;
            i++;
        }
        recipeNamesBook0 = null;
        menuItems = null;
        cookerStateNames = null;
        recipeNamesBook1 = null;
        recipeNamesBook2 = null;
        tutorialTexts = null;
    }

    private void initUi() throws Exception {
        frozen = false;
        ensureBackBuffer();
        textPainter = new TextRenderer(this, null);
        textPainter.reset();
        textPainter.setImage(1014);
        savedRenderer = activeRenderer;
        activeRenderer = textPainter;
        charWidth = textPainter.getTextWidth("O", 0, 1);
        columns = (screenWidth - charWidth * 5) / charWidth;
        setSoftKeys(0, 589830);
        softKeysDirty = false;
        currentCell.active = false;
        menuMode = 0;
        messageTimer = 0;
        toastTime = 0;
        toastCentered = false;
        toastX = 0;
        toastWidth = 0;
        toastColor = 0;
        prepareSound(859);
        prepareSound(865);
        prepareSound(868);
        prepareSound(871);
        prepareSound(889);
        prepareSound(892);
        prepareSound(874);
        prepareSound(877);
        prepareSound(880);
        prepareSound(856);
        prepareSound(862);
        prepareSound(883);
        prepareSound(886);

        gameMode = 2;
        setState(2);
    }

    private void loadStringTables() throws Exception {
        textTicks = -100;
        DataInputStream sd = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.languageFiles[languageIndex][1]).toString()));
        recipeNamesBook0Count = readIntLine(sd);
        if (this.recipeNamesBook0Count == 0) {
            return ;
        }
        recipeNamesBook0 = new String[recipeNamesBook0Count];
        for (int i = 0; i < this.recipeNamesBook0Count; i++) {
            recipeNamesBook0[i] = readLine(sd);
        }
        menuItemCount = readIntLine(sd);
        if (this.menuItemCount == 0) {

            return ;
        }
        menuItems = new String[menuItemCount];
        for (int k = 0; k < this.menuItemCount; k++) {
            menuItems[k] = readLine(sd);
        }
        cookerStateNameCount = readIntLine(sd);
        if (this.cookerStateNameCount == 0) {

            return ;
        }
        cookerStateNames = new String[this.cookerStateNameCount];
        for (int r = 0; r < this.cookerStateNameCount; r++) {
            cookerStateNames[r] = readLine(sd);
        }
        recipeNamesBook1Count = readIntLine(sd);
        if (this.recipeNamesBook1Count == 0) {

            return ;
        }
        recipeNamesBook1 = new String[this.recipeNamesBook1Count];
        for (int l = 0; l < this.recipeNamesBook1Count; l++) {
            recipeNamesBook1[l] = this.readLine(sd);
        }
        recipeNamesBook2Count = this.readIntLine(sd);
        if (recipeNamesBook2Count == 0) {

            return ;
        }
        recipeNamesBook2 = new String[recipeNamesBook2Count];
        for (int m = 0; m < this.recipeNamesBook2Count; m++) {
            recipeNamesBook2[m] = this.readLine(sd);
        }
        tutorialTextCount = this.readIntLine(sd);
        if (tutorialTextCount == 0) {

            return ;
        }
        tutorialTexts = new String[tutorialTextCount];
        for (int n = 0; n < this.tutorialTextCount; n++) {
            tutorialTexts[n] = this.readLine(sd);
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

            gameMode = 1 ;
            endStage();
        }

        activeRenderer = savedRenderer;
        if (textPainter != null) {
            textPainter.release();
        }
        textPainter = null;
        releaseScene();
        disposeAssets();
        resetState();
    }

    private void update(int elapsed) throws Exception {
        // keyHoldTimer is a short, so it wraps after 32767.
        keyHoldTimer = (short) (this.keyHoldTimer + elapsed);
        if (gameMode == 1) {
            advance(elapsed);
        } else if (gameMode == 2) {
            loadSceneStep();
        } else if (gameMode == 3) {
            updateScript(elapsed);
        }
    }

    private void handleInput(int i, int j) throws Exception {
        if (frozen) {
            frozen = false;
            openPauseMenu();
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
            drawProgress();
        } else if (gameMode == 3) {
            drawFrame();
        }
        if (gameMode == 1 && ((elapsedTime >> 8) & 1) != 0x0) {
            drawCursor(screenWidth - 10, screenHeight - 4, 0, true);
            drawCursor(screenWidth - 10, screenHeight - 5, 16776960, false);
        }
    }

    private void openPauseMenu() throws Exception {
        displayState = 6144;
        actionPending = true;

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
            if (menuMode == 23) {
                setSoftKeys(589825, 0);
            } else {
                setSoftKeys(589826, 0);
            }
            actionPending = true;
        } else if (gameMode == 2) {
            setSoftKeys(0, 0);
        } else {
            setSoftKeys(0, 589830);
            softKeysDirty = false;
        }
        if (gameMode == 1) {
            this.setScrollPosition((this.scrollX >> 8 & 0xfffffff0) << 8, (this.scrollY >> 8 & 0xfffffff0) << 8);
        }
        if (menuMode == 7) {
            int index = 0;
            if (atEnd) {
                index = counterCount - 1;
            } else {
                index = cursorIndex;
            }
            initLabelScroll(counterOrders, index);
        } else if (menuMode == 1) {
            int index = 0;
            if (atEnd) {
                index = customerCount - 1;
            } else {
                index = cursorIndex;
            }
            initLabelScroll(customerOrders, index);
        }
    }

    private void setState(int current) {
        gameMode = (byte) (current);
        try {
            if (current == 1) {
                this.startLevel();
            } else if (current == 2) {
                this.beginSceneLoad();
            } else if (current == 3) {
                this.startStage();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }
    }


    private void computeViewport() {
        // width rounded up to whole 16-pixel tiles
        this.bufferPixelWidth = screenWidth >> 4 << 4;
        this.bufferPixelWidth += ((screenWidth % 16 != 0) ? 16 : 0);
        this.visibleCols = this.bufferPixelWidth >> 4;
        this.visibleRows = (screenHeight >> 4) - 2;
        if (screenHeight % 16 > 0) {
            this.visibleRows++;
        }
        this.viewOffsetY = 0;
    }

    private void scrollMap(int step) {
        int dx = step * (this.targetScrollX - this.scrollX) >> 2;
        if (Math.abs(this.targetScrollX - this.scrollX) << 8 < Math.abs(dx)) {
            dx = this.targetScrollX - this.scrollX << 8;
        }
        int stepX = dx >> 6;
        int dy = step * (this.targetScrollY - this.scrollY) >> 3;
        if (Math.abs(this.targetScrollY - this.scrollY) << 8 < Math.abs(dy)) {
            dy = this.targetScrollY - this.scrollY << 8;
        }
        int stepY = dy >> 6;
        if (stepX > 3840) {
            stepX = 3840;
        }
        if (stepX < -3840) {
            stepX = -3840;
        }
        if (stepY > 3840) {
            stepY = 3840;
        }
        if (stepY < -3840) {
            stepY = -3840;
        }
        if (stepX < 0) {
            if (this.scrollX - Math.abs(stepX) < 0) {
                stepX = -this.scrollX;
            }
            this.scrollLeft(Math.abs(stepX));
        } else if (stepX > 0) {
            if (this.scrollX + stepX + (screenWidth << 8) < this.mapWidth << 12) {
                this.scrollRight(stepX);
            }
        }
        if (stepY < 0) {
            if (this.scrollY - Math.abs(stepY) < 0) {
                stepY = -this.scrollY;
            }
            this.scrollUp(Math.abs(stepY));
        } else if (stepY > 0) {
            if (this.scrollY + stepY + (screenHeight - 32 << 8) >= this.mapHeight << 12) {
                stepY = (this.mapHeight << 12) - this.scrollY - (screenHeight - 32 << 8);
            }
            this.scrollDown(stepY);
        }
    }
    public GameEngine(AppMain appMain) {
        this.setFullScreenMode(true);
        this.appMain = appMain;
        settingUp       = false;

        try {
            labelImage = Image.createImage("/label.png");

        } catch (IOException ioEx) {
            // On failure labelImage stays null.
            return;
        }

    }

    public final void showNotify() {
        try {
            if (!suspended) return;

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
                resumePending = true;
            }

            // Pausing happens only once. Later calls only update resumePending.
            if (suspended) {
                return;
            }

            try {
                stopAllSounds();
                releaseSounds();

            } catch (Exception ex) {
                resumePending = false;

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
        int action = 0;

        if (keyCode == 48) {
            int hasPassword = 0;

            try {
                String string;

                if ((string = ((MIDlet) appMain).getAppProperty("password")) != null)
                    hasPassword = 1;
            } catch (Exception ex) {
                hasPassword = 0;
            }

            if (hasPassword != 0) {
                roundEnding = true;
                servedOrders = (closedOrders = 20);
                score = 1000;
                return;
            }
        }

        // The first key after hideNotify marked resumePending is consumed only to clear the flag.
        if (resumePending) {
            if ((displayState & 0x1000) != 0) {
                if (soundEnabled)
                    loopSound(853);
            }

            resumePending = false;

            return;
        }

        try {
            keyCode = mapKeyCode(keyCode);

            if ((keyCode & 0xffff0) == 589824 || keyCode == -10)
                action = 0;
            else
                action = getGameAction(keyCode);

            handleKeyAction(passThrough(keyCode), action);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error err) {
            err.printStackTrace();
        }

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
        // The first call fetches the Display and runs enterScreen with settingUp set, so run skips
        // updateState meanwhile.
        if (!screenReady) {
            display = Display.getDisplay(appMain);
            settingUp = true;

            enterScreen();

            settingUp = false;
            frameTick = 0;
            System.currentTimeMillis();

        } else {
            display.setCurrent(this);
        }

        lastTickTime = System.currentTimeMillis();

    }

    public final synchronized void paint(Graphics g) {
        if (exitRequested) {
            if (!suspended)
                display.callSerially(this);

            return;
        }

        currentGraphics = g;

        if (repainting) {
            drawSpriteAt(2, screenWidth - 16 >> 1 ,
                           screenHeight - 24 >> 1 );

        } else if (!exitRequested) {
            try {
                paintState();
            } catch (Exception ex) {
            }

            if (softKeysDirty) {
                paintSoftKeys();
                softKeysDirty = false;
            }
        }

        currentGraphics = null;


        if (linesFF != null) {
            g.setClip(0, 0, 200, 40);
            g.setColor(0);
            g.fillRect(0, 0, 200, 40);
            g.setColor(0xffffff);
            g.drawChar('\u00df', 0, 0, 0);
        }

        if (!suspended)
            display.callSerially(this);
    }

    // game loop
    public final synchronized void run() {
        if (suspended)
            return;

        if (exitRequested) {
            hideNotify();
            shutdown();

            if (appMain != null)
                appMain.notifyDestroyed();
            return;
        }

        try {
            long currentTimeMillis;

            int tickDiv = (int)((currentTimeMillis = System.currentTimeMillis()) - lastTickTime);

            lastTickTime = currentTimeMillis;

            if (tickDiv > 200)
                tickDiv = 200;

            if (!settingUp && !exitRequested)
                updateState(tickDiv);
        } catch (Exception | Error e) {
            exitRequested = true;
        }

        frameTick++;

        if (exitRequested) {
            hideNotify();
            shutdown();

            if (appMain != null) {
                appMain.notifyDestroyed();
            }

            return;
        }

        // The game loop is a chain: run sleeps and repaints, and paint then schedules run again
        // with callSerially. Setting suspended breaks the chain.
        try {
            Thread.sleep(30L);
        } catch (InterruptedException ex) {
        }

        this.repaint();

    }

    private static void logDebug(String message) {
        System.out.println("DEBUG:" + message);
    }

    private void updateScrollTarget(int targetX, int targetY) {
        int destX = targetX - (visibleCols << 4 << 8) / 2;
        int destY = targetY - (visibleRows << 4 << 8) / 2;

        if(destX < 0)
            destX = 0;
        if(destY < 0)
            destY = 0;

        if(Math.abs(destX - targetScrollX) > (2 << 8))
            targetScrollX = destX;

        if(Math.abs(destY - targetScrollY) > (2 << 8))
            targetScrollY = destY;

    }

    private void setScrollPosition(int actorX, int actorY) {
        if(actorX < 0)
            actorX = 0;
        if(actorY < 0)
            actorY = 0;

        scrollX = actorX;
        scrollY = actorY;

        targetScrollX = scrollX;
        targetScrollY = scrollY;

        bufferRows = visibleRows;
        bufferCols = visibleCols;


        int tileX = scrollX >> 8;
        int tileY = scrollY >> 8;
        drawTileRect(mapResource, 0, 0, tileX, tileY, bufferCols + 1, bufferRows + 1);

        leftPieceX = bufferCols + 1 << 12;
        leftPieceW = -4096;
        rightPieceSrcX = 0;
        rightPieceW = bufferCols << 12;
        bufferColX = 0;
        topPieceY = bufferRows + 1 << 12;
        topPieceH = -4096;
        bottomPieceSrcY = 0;
        bottomPieceH = bufferRows << 12;
        bufferRowY = 0;
    }

    // The back buffer wraps around in both directions, so it is drawn in up to four pieces.
    private void drawScrollBuffer() {
        if (backBuffer == null) {
            return;
        }
        int limitY = screenHeight - 32;


        if (leftPieceW >> 8 > 0) {


            if(topPieceH >> 8 > 0)
            {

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



            if (rightPieceW >> 8 <= -16) {




                int newLeftW = -(rightPieceW + 4096);
                leftPieceX = (bufferPixelWidth << 8) - newLeftW;
                leftPieceW = newLeftW;


                rightPieceSrcX = newLeftW + 4096;
                rightPieceW = (bufferPixelWidth << 8) - newLeftW;
                bufferColX = 0;
            }
        }

        // A column is redrawn only when the view crosses a 16 px boundary. The new column is the
        // one just past the right edge of the view and goes into buffer column bufferColX.
        if (leftPieceW >> 8 >= 0 && crossedTile) {

            if(topPieceH >> 8 >= 0 && topPieceY >> 8 >= 0)
            {

                int srcY = bottomPieceSrcY >> 12 << 4;
                int rowsA = (bufferRows + 1) - (srcY >> 4);
                int rowsB = (bufferRows + 1) - rowsA;

                drawTileRect(mapResource, bufferColX, srcY, (scrollX >> 8) + (bufferCols << 4), (scrollY >> 8), 1, rowsA);
                drawTileRect(mapResource, bufferColX, 0, (scrollX >> 8) + (bufferCols << 4), (scrollY >> 8) + (rowsA << 4), 1, rowsB);
            } else {

                drawTileRect(mapResource, bufferColX, 0, (scrollX >> 8) + bufferPixelWidth, (scrollY >> 8), 1, bufferRows + 1);
            }
            bufferColX += 16;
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



        int prevSrcX = rightPieceSrcX;


        leftPieceX += step;
        leftPieceW -= step;
        rightPieceSrcX -= step;



        if (rightPieceW < (bufferPixelWidth << 8)) {
            rightPieceW += step;
        }


        if (rightPieceSrcX >> 8 <= 0) {

            int newSrcX = -rightPieceSrcX;
            leftPieceX = newSrcX;
            leftPieceW = (bufferPixelWidth << 8) - newSrcX;
            rightPieceSrcX = (bufferPixelWidth + 16 << 8) - newSrcX;
            rightPieceW = newSrcX;
            bufferColX = bufferPixelWidth;
        }

        if (crossedTile) {

            bufferColX = ((prevSrcX >> 8) >> 4) << 4;

            bufferColX -= 16;
            if (bufferColX < 0) {
                bufferColX = bufferCols << 4;
            }

            if(topPieceH >> 8 >= 0 && topPieceY >> 8 >= 0)
            {

                int srcY = bottomPieceSrcY >> 12 << 4;
                int rowsA = (bufferRows + 1) - (srcY >> 4);
                int rowsB = (bufferRows + 1) - rowsA;
                drawTileRect(mapResource, bufferColX, srcY, scrollX >> 8, scrollY >> 8, 1, rowsA);
                drawTileRect(mapResource, bufferColX, 0, scrollX >> 8, (scrollY >> 8) + (rowsA << 4), 1, rowsB);
            } else {

                drawTileRect(mapResource, bufferColX, 0, scrollX >> 8, scrollY >> 8, 1, bufferRows + 1);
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

            if (bottomPieceH >> 8 <= -16) {
                int newTopH = -(bottomPieceH + 4096);
                topPieceY = (bufferRows << 12) - newTopH;
                topPieceH = newTopH;
                bottomPieceSrcY = newTopH + 4096;
                bottomPieceH = (bufferRows << 12) - newTopH;
                bufferRowY       = 0;
            }
        }

        // The new row is the one just below the view, at map y scrollY + bufferRows * 16. It is
        // written at buffer row bufferRowY and split in two runs when the buffer is also wrapped
        // horizontally.
        if (topPieceH >> 8 >= 0 && crossedTile) {

            if(leftPieceW >> 8 >= 0 && leftPieceX >> 8 >= 0)
            {

                int srcX = rightPieceSrcX >> 12 << 4;
                int colsA = (bufferCols + 1) - (srcX >> 4);
                int colsB = (bufferCols + 1) - colsA;

                drawTileRect(mapResource, srcX, bufferRowY, scrollX >> 8, (scrollY >> 8) + (bufferRows << 4), colsA, 1);
                drawTileRect(mapResource, 0, bufferRowY, (scrollX >> 8) + (colsA << 4), (scrollY >> 8) + (bufferRows << 4), colsB, 1);
            } else {
                drawTileRect(mapResource, 0, bufferRowY, scrollX >> 8, (scrollY >> 8) + (bufferRows << 4), bufferCols + 1, 1);
            }

            bufferRowY += 16;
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
            bufferRowY = bufferRows << 4;
        }

        if (crossedTile) {
            bufferRowY = ((prevSrcY >> 8) >> 4) << 4;
            bufferRowY -= 16;
            if (bufferRowY < 0) {
                bufferRowY = bufferRows << 4;
            }

            if(leftPieceW >> 8 >= 0 && leftPieceX >> 8 >= 0)
            {
                int srcX = rightPieceSrcX >> 12 << 4;
                int colsA = (bufferCols + 1) - (srcX >> 4);
                int colsB = (bufferCols + 1) - colsA;
                drawTileRect(mapResource, srcX, bufferRowY, scrollX >> 8, scrollY >> 8, colsA, 1);
                drawTileRect(mapResource, 0, bufferRowY, (scrollX >> 8) + (colsA << 4), scrollY >> 8, colsB, 1);
            } else {
                drawTileRect(mapResource, 0, bufferRowY, scrollX >> 8, scrollY >> 8, bufferCols + 1, 1);
            }
        }
    }

    private void ensureBackBuffer() {
        if (backBuffer == null) {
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

        short tilesPerRow = (short)((bankTable[bank] & 0xffff0000) >> 16);

        short spriteIdx = (short)(bankTable[bank + 1] & 0xffff);

        tileSheetIndex = (short)((bankTable[spriteIdx] & 0xffff0000) >> 16);

        // The top 8 bits of entry bank + 1 select which byte array in mapBanks holds the map.
        byte  mapIdx    = (byte)((bankTable[bank + 1] & 0xff000000) >> 24);
        byte[] mapData  = mapBanks[mapIdx];
        spriteImages[tileSheetIndex].getHeight();


        // Map index of the first tile: the column (srcX / 16) wraps modulo mapWidth, then the
        // row adds srcY / 16 rows of tilesPerRow bytes. For example srcX = 40, srcY = 32,
        // mapWidth = 20 and tilesPerRow = 20 give 2 + 2 * 20 = 42.
        int tileIdx = (srcX >> 4) % mapWidth + (srcY >> 4) * tilesPerRow;
        int spriteY = 0;
        int spriteX = 0;







        for (int ty = 0; ty < heightTiles; ty++)
        {

            int tileCx = startX;

            for (int tx = 0; tx < widthTiles; tx++)
            {

                byte flatIdx = (tileIdx + tx >= 0 && tileIdx + tx < mapData.length) ? mapData[tileIdx + tx] : -1;

                if (flatIdx != -1)
                {

                    spriteX = (flatIdx & 15) % 8 << 4;
                    spriteY = flatIdx >> 3 << 4;

                    backGraphics.setClip(tileCx, startY, tileW, tileH);
                    backGraphics.drawImage(spriteImages[tileSheetIndex], tileCx - spriteX, startY - spriteY, 20);
                }

                tileCx += tileW;
            }


            startY += tileH;
            tileIdx += tilesPerRow;
        }

    }

    private void setUpGame() throws Exception {

        enterIntro();


        initSprites();

		/* starts the state after the intro */
        displayState = 0x4000;
        elapsedTime = 0;
        clockRunning = true;

        enterState();
    }

    private void tearDownGame() {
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

    private void enterState() throws Exception  {
        try {

            if ((displayState & 0x2000) != 0)
                initUi();
            else if ((displayState & 0x1000) != 0)
                enterMenu();
            else if ((displayState & 0x4000) != 0)
                startSplash();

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
                endSplash();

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

    private void clearInput(boolean pause) {
        try
        {

            inputCode = 0;

            keyHoldTimer = 0;

            // true pauses a 0x2000 state. false sets softKeysDirty, which makes the next paint draw the
            // soft keys once.
            if (pause)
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
                softKeysDirty = true;

            actionPending = true;

            return;
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
        }
        catch ( Error err)
        {
            err.printStackTrace();
        }
    }

    private void setActive(boolean on) {
        try
        {

            inputCode = 0;

            keyHoldTimer = 0;

            if (!on)
            {

                if ((displayState & 0x2000) != 0)
                {

                    try
                    {
                        clearInput(true);
                    }
                    catch ( Exception ex)
                    {

                        leaveScreen();

                        appMain.notifyDestroyed();
                        return;
                    }

                }
                else if ((displayState & 0x1000) != 0 && ((displayState & 0x1800) != 6144) && (menuId != 9) && (displayState != 0x1004))
                {
                    stopSound(853);

                    releaseSounds();
                    menuMusicPending = false;
                }

            }
            else if ((displayState & 0x1000) != 0 && ((displayState & 0x1800) != 6144) && (menuId != 9) && (displayState != 0x1004))
            {

                prepareSound(853);

                menuMusicPending = true;
            }

            actionPending = true;
            menuTimer       = 0;

            return;
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
        }
        catch ( Error err)
        {
            err.printStackTrace();
        }
    }

    private void switchState(int newState) throws Exception {
        try
        {

            if ((displayState & 0x1800) != 6144)
                exitState();

            System.gc();

            displayState = newState;

            enterState();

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

        // elapsedTime accumulates only while clockRunning is set.
        if (clockRunning) {
            elapsedTime += deltaTicks;
        }
        try
        {

            if ((displayState & 0x2000) != 0)
                update(deltaTicks);
            else if ((displayState & 0x1000) != 0)
                updateMenu(deltaTicks);
            else if ((displayState & 0x4000) != 0)
                updateSplash(deltaTicks);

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
                checkCodeKey(keyCode);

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
                onKeyReleased(keyCode, action);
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

    private void paintState() {
        if (exitRequested) {
            return;
        }
        try {

            if ((displayState & 0x2000) != 0)
                render();
            else if ((displayState & 0x1000) != 0)
                paintScreen();
            else if ((displayState & 0x4000) != 0)
                drawSplash();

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


    // ---- level set-up and teardown, paths, score pop-ups, saved run, tutorial script

    /**
     * Sets up the level of stageIndex/featureFlags: the recipe book its feature bits pick, the
     * order queue (restored once after Continue, displayState 0x2001), the per-level counters, an
     * empty board, the actors on their start nodes and, on stage 0, the tutorial script.
     */
    private void startLevel() {
        tutorialMode = (stageIndex == 0);
        busy = false;
        cameraOnGuide = false;
        activeMessage = -1;
        waitTimer = 0;
        tutorialMenuMode = -1;
        tutorialLeftSlot = -1;
        tutorialRightSlot = -1;
        clearToast();
        toastText = "";
        scriptPos = 0;
        scriptOp = (byte) (tutorialMode ? 3 : -1);

        boolean resumed = (displayState & 0x0001) != 0 && savedOrderQueue[0] != -1 && !tutorialMode;
        displayState &= ~0x0001;

        int book = 0;
        if ((featureFlags & 0x200000) == 0x200000) {
            book = 1;
        } else if ((featureFlags & 0x400000) == 0x400000) {
            book = 2;
        }
        if (book == 0) {
            itemRequired = itemRequiredBook0;
            itemTypes = itemTypesBook0;
            recipeNames = recipeNamesBook0;
        } else if (book == 1) {
            itemRequired = itemRequiredBook1;
            itemTypes = itemTypesBook1;
            recipeNames = recipeNamesBook1;
        } else {
            itemRequired = itemRequiredBook2;
            itemTypes = itemTypesBook2;
            recipeNames = recipeNamesBook2;
        }

        // the low byte of the feature word is the level's order count
        levelOrderCount = featureFlags & 0xFF;
        actorCount = 4;
        counterCount = 3;
        cookerSlotCount = tutorialMode ? 4 : 6;
        customerLimit = 6;
        elapsedLimit = 20000;
        moveSpeed = 16;
        actorActive[0] = true;
        actorActive[1] = (featureFlags & 0x8000) == 0x8000 || tutorialMode;
        actorActive[2] = (featureFlags & 0x20000) == 0x20000;
        actorActive[3] = (featureFlags & 0x2000) == 0x2000;

        for (int i = 0; i < 3; i++) {
            counterOrders[i] = -1;
            counterProgress[i] = -1;
            counterPatience[i] = 0;
            counterMaxPatience[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            customerOrders[i] = -1;
            customerPatience[i] = 0;
            customerMaxPatience[i] = 0;
            cookerItems[i] = -1;
            cookerTimers[i] = 0;
            cookerStates[i] = 0;
        }
        for (int i = 0; i < 2; i++) {
            shelfItems[i] = -1;
            shelfStock[i] = 0;
            handItems[i] = -1;
            botHandItems[i] = -1;
        }
        for (int i = 0; i < 8; i++) {
            effectActive[i] = false;
        }
        customerCount = 0;
        boxItem = -1;
        boostedCounter = -1;
        focusedLabel = -1;
        focusedLabelTimer = 0;
        commandCount = 0;
        pendingAction = 0;
        menuMode = 0;
        cursorIndex = 0;
        cursorMax = 0;
        scrollOffset = 0;
        atEnd = false;
        detailShown = false;
        popupState = -1;
        activeSlot = 0;
        selectionAnim = 0;
        bonusTimer = 0;
        bonusCount = 0;
        cookerBlinkPlayed = false;
        alertMask = 0;
        roundEnding = false;
        // the first customer comes on the first tick
        spawnTimer = 30000;
        confirmDelay = 0;
        inputCode = 0;
        keyHoldTimer = 0;
        botHasOrder = false;
        botPotContents = 0;
        botOrder = 0;
        skipNextArrival = false;
        clearMessage();
        messagePhase = 0;
        messageOffset = 0;
        messageForm = 0;

        if (!resumed) {
            score = 0;
            botScore = 0;
            closedOrders = 0;
            botServedOrders = 0;
            servedOrders = 0;
        }
        // after Continue the orders spawned but not closed come again
        nextOrderIndex = closedOrders;
        for (int k = 0; k < 16; k++) {
            if (k >= levelOrderCount) {
                orderQueue[k] = -1;
            } else if (resumed) {
                orderQueue[k] = savedOrderQueue[k];
            } else {
                orderQueue[k] = nextRandom() % bookOrderCounts[book];
            }
        }

        // the cook starts at the counters, the others on the three junctions
        selectedStation = 0;
        int[] start = {stationNodes[selectedStation], 6, 2, 11};
        for (int s = 0; s < 4; s++) {
            actorNodes[s] = start[s];
            actorNextNodes[s] = start[s];
            actorGoalNodes[s] = start[s];
            actorX[s] = nodeLinks[start[s]][0] << 8;
            actorY[s] = nodeLinks[start[s]][1] << 8;
            moveDelays[s] = 0;
            actorStocking[s] = false;
            actorStockTimers[s] = 0;
            actorShelves[s] = 0;
            actorFacingLeft[s] = false;
            abSlots[s] = 0;
            actorAnims[s].start(actorAnimIds[s][0], true, false);
            actorAnims[s].active = false;
        }
        // an idle actor moves only on arrival, so each one gets its first target here; the
        // tutorial guide waits for the script
        for (int s = 1; s < 4; s++) {
            if (actorActive[s] && !(s == 1 && tutorialMode)) {
                pickNextTarget(s);
            }
        }

        setSoftKeys(0, 589830);
        softKeysDirty = false;
        setScrollPosition((scrollX >> 8 & 0xfffffff0) << 8, (scrollY >> 8 & 0xfffffff0) << 8);
    }

    private void computePath(int actor) {
        buildPath(actor);
    }

    /**
     * Points actorNextNodes[actor] at the first node of a shortest path (in hops over nodeLinks) from
     * the node it stands on, actorNodes, to actorGoalNodes. At the goal actorNextNodes stays as it is.
     * nodeDepth holds each node's distance to the goal, -1 where not reached.
     */
    private void buildPath(int actor) {
        int goal = actorGoalNodes[actor];
        int node = actorNodes[actor];
        for (int i = 0; i < nodeLinks.length; i++) {
            nodeDepth[i] = -1;
        }
        nodeDepth[goal] = 0;
        boolean grew = true;
        for (int d = 0; grew; d++) {
            grew = false;
            for (int i = 0; i < nodeLinks.length; i++) {
                if (nodeDepth[i] == d) {
                    // the links are up, down, left, right
                    for (int k = 2; k < 6; k++) {
                        int next = nodeLinks[i][k];
                        if (next != -1 && nodeDepth[next] == -1) {
                            nodeDepth[next] = (byte) (d + 1);
                            grew = true;
                        }
                    }
                }
            }
        }
        if (node != goal && nodeDepth[node] > 0) {
            for (int k = 2; k < 6; k++) {
                int next = nodeLinks[node][k];
                if (next != -1 && nodeDepth[next] == nodeDepth[node] - 1) {
                    actorNextNodes[actor] = next;
                    return;
                }
            }
        }
    }

    // called on arrival at a waypoint that is not the target
    private void advancePath(int actor) {
        buildPath(actor);
    }

    // a score pop-up rising from the standing point of a station cell
    private void spawnEffect(int station, int value) {
        int slot = 0;
        for (int i = 0; i < 8; i++) {
            if (!effectActive[i]) {
                slot = i;
                break;
            }
            if (effectLife[i] < effectLife[slot]) {
                slot = i;
            }
        }
        int node = stationNodes[station];
        effectX[slot] = nodeLinks[node][0] << 8;
        effectY[slot] = (nodeLinks[node][1] - 16) << 8;
        effectLife[slot] = 1000;
        effectValue[slot] = value;
        effectActive[slot] = true;
    }

    private void decayEffects(int delta) {
        for (int i = 0; i < 8; i++) {
            if (effectActive[i]) {
                effectLife[i] -= delta;
                effectY[i] -= delta * 6;
                if (effectLife[i] <= 0) {
                    effectLife[i] = 0;
                    effectActive[i] = false;
                }
            }
        }
    }

    private void drawScores() {
        for (int i = 0; i < 8; i++) {
            if (effectActive[i]) {
                String text = (effectValue[i] > 0 ? "+" : "") + effectValue[i];
                if (effectValue[i] < 0) {
                    textPainter.setColor(0xFF, 0, 0);
                } else {
                    textPainter.setColor(0xFF, 0xFF, 0xFF);
                }
                textPainter.drawText(text, 0, text.length(), effectX[i] - scrollX >> 8, effectY[i] - scrollY >> 8, 5);
            }
        }
    }

    // frees what a game session took beside the level data: the sound players
    private void disposeAssets() {
        stopAllSounds();
        releaseSounds();
    }

    // leaves no input, tutorial, message or list state of the level behind
    private void resetState() {
        inputCode = 0;
        keyHoldTimer = 0;
        frozen = false;
        tutorialMode = false;
        busy = false;
        cameraOnGuide = false;
        activeMessage = -1;
        scriptOp = -1;
        clearToast();
        clearMessage();
        roundEnding = false;
        menuMode = 0;
        commandCount = 0;
        actionPending = true;
    }

    /**
     * Copies the run into the saved fields of the settings record; the callers write the record.
     * savedOrderQueue keeps the level's order queue, or -1 where a level boundary starts the level afresh.
     */
    private void saveState() {
        hasSave = true;
        savedStageIndex = stageIndex;
        savedTotalScore = totalScore;
        savedCombo = combo;
        savedBotScore = botScore;
        savedBotServedOrders = botServedOrders;
        savedScore = score;
        savedClosedOrders = closedOrders;
        savedServedOrders = servedOrders;
        for (int i = 0; i < 16; i++) {
            savedOrderQueue[i] = orderQueue[i];
        }
    }

    private void restoreSavedGame() {
        stageIndex = savedStageIndex;
        totalScore = savedTotalScore;
        combo = savedCombo;
        if (savedOrderQueue[0] != -1) {
            score = savedScore;
            closedOrders = savedClosedOrders;
            servedOrders = savedServedOrders;
            botScore = savedBotScore;
            botServedOrders = savedBotServedOrders;
        } else {
            score = 0;
            closedOrders = 0;
            servedOrders = 0;
            botScore = 0;
            botServedOrders = 0;
        }
    }

    /**
     * Runs the tutorial script tutorialScript. scriptOp 3 fetches the next op; the others wait: 5 for the
     * guide to arrive, 8 for waitTimer (or a key while a bubble is up), 20 for a key, 16 for the
     * station task that checkCondition accepts, 4 at the end.
     */
    private void runScript(int delta) {
        switch (scriptOp) {
            case 3:
                break;
            case 5:
                if (actorNodes[1] != actorGoalNodes[1]) {
                    return;
                }
                busy = false;
                scriptOp = 3;
                break;
            case 8:
                waitTimer -= delta;
                if (waitTimer >= 0) {
                    return;
                }
                activeMessage = -1;
                scriptOp = 3;
                break;
            case 20:
                if (waitTimer >= 0) {
                    return;
                }
                scriptOp = 3;
                break;
            default:
                return;
        }
        while (scriptOp == 3) {
            byte op = tutorialScript[scriptPos++];
            switch (op) {
                case 1:
                    activeMessage = tutorialScript[scriptPos++];
                    break;
                case 20:
                    activeMessage = tutorialScript[scriptPos++];
                    cameraOnGuide = true;
                    waitTimer = 0;
                    scriptOp = 20;
                    break;
                case 5:
                    // the guide walks to a station cell
                    int cell = tutorialScript[scriptPos++];
                    if (actorActive[1]) {
                        actorGoalNodes[1] = stationNodes[cell];
                        moveDelays[1] = 0;
                        computePath(1);
                        busy = true;
                        cameraOnGuide = true;
                        scriptOp = 5;
                    }
                    break;
                case 8:
                    waitTimer = tutorialScript[scriptPos++] * 100;
                    scriptOp = 8;
                    break;
                case 9:
                    // a customer comes with the given order
                    orderQueue[nextOrderIndex] = tutorialScript[scriptPos++];
                    spawnNextCustomer();
                    break;
                case 16:
                    tutorialMenuMode = tutorialScript[scriptPos++];
                    tutorialLeftSlot = -1;
                    tutorialRightSlot = -1;
                    break;
                case 17:
                    // a toast that stays until the task is done
                    toastText = tutorialTexts[tutorialScript[scriptPos++]];
                    toastWidth = textPainter.getTextWidth(toastText, 0, toastText.length());
                    toastCentered = toastWidth <= screenWidth;
                    toastX = (screenWidth + 1) << 8;
                    toastColor = 0;
                    toastTime = -1;
                    break;
                case 6:
                    tutorialLeftSlot = tutorialScript[scriptPos++];
                    tutorialRightSlot = -1;
                    scriptOp = 16;
                    break;
                case 18:
                    tutorialLeftSlot = -1;
                    tutorialRightSlot = tutorialScript[scriptPos++];
                    scriptOp = 16;
                    break;
                case 19:
                    tutorialLeftSlot = tutorialScript[scriptPos++];
                    tutorialRightSlot = tutorialScript[scriptPos++];
                    scriptOp = 16;
                    break;
                default:
                    activeMessage = -1;
                    clearToast();
                    busy = false;
                    cameraOnGuide = false;
                    scriptOp = 4;
                    break;
            }
        }
    }

    // the station list just opened is the one the tutorial task wants
    private boolean matchesPending() {
        return menuMode == tutorialMenuMode;
    }

    /**
     * The hand marks confirmed in the open list are the ones the tutorial task wants: the row in
     * tutorialLeftSlot (left) and tutorialRightSlot (right), 14 for any row, -1 for none. Rejected marks are dropped.
     */
    private boolean checkCondition() {
        if (scriptOp == 16 && menuMode == tutorialMenuMode
                && (tutorialLeftSlot == 14 ? leftSlot != -1 : leftSlot == tutorialLeftSlot)
                && (tutorialRightSlot == 14 ? rightSlot != -1 : rightSlot == tutorialRightSlot)) {
            clearToast();
            activeMessage = -1;
            scriptOp = 3;
            return true;
        }
        leftSlot = -1;
        rightSlot = -1;
        return false;
    }
}
