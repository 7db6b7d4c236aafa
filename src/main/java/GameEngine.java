import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * A Canvas that also runs as a thread body. Sound playback goes through the player cache in
 * AdBanner, and raw data goes through bankTable and blobs.
 */
public final class GameEngine extends Canvas implements Runnable {
   private static AppMain appMain;
   private static Display display;
   int[] bankTable;
   Image[] spriteImages = new Image[44];
   byte[][] soundData = new byte[2][];
   byte[][] blobs = new byte[16][];
   int bufferPos;
   byte[] buffer;
   int currentSound = -1;
   int[] chunkIndex;
   Image[] iconImages = new Image[44];
   static Graphics currentGraphics;
   int phase;
   long lastTickTime;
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
   boolean inMenu;
   int frameTick;
   int displayState;
   int elapsedTime;
   boolean needsRedraw;
   byte[] keyBuffer = new byte[8];
   int[] enemyFlags = new int[6];
   int[] enemyHp = new int[6];
   int[] enemyMaxHp = new int[6];
   int[] activeIds = new int[2];
   int[] ballIds = new int[6];
   int[] ballCounts = new int[6];
   int[] ballStates = new int[6];
   int[] laneIds = new int[3];
   int[] laneProgress = new int[3];
   int[] gateState = new int[3];
   int[] laneMaxHp = new int[3];
   int[] counts = new int[2];
   int[] cursorDirs = new int[2];
   int[] regionIds;
   String[] labels;
   int[] selectedIds = new int[2];
   byte[] itemTypes;
   boolean[] slotActive = new boolean[4];
   int[] posX = new int[4];
   int[] posY = new int[4];
   int[] animSpeeds = new int[4];
   int[] animTypes = new int[4];
   int[] aaSlots = new int[4];
   int[] abSlots = new int[4];
   boolean[] animActive = new boolean[4];
   int[] delays = new int[4];
   boolean[] activeFlags = new boolean[4];
   int[] afSlots = new int[4];
   String[] headers;
   String[] labels2;
   String[] labelsC;
   String[] menuItems;
   String[] rankNames;
   String[] eventTexts;
   String[] messages;
   int[] itemCounts = new int[4];
   int[] itemLimits = new int[4];
   byte[][] paletteData = new byte[4][15];
   byte[] nodeDepth = new byte[15];
   AnimationPlayer[] cardViews = new AnimationPlayer[4];
   String[] labelStrings;
   boolean[] collisionFlags = new boolean[17];
   int[] cooldowns = new int[3];
   int[] cooldownMax = new int[3];
   int[] cooldowns2 = new int[4];
   int[] commandQueue = new int[8];
   boolean[] effectActive = new boolean[8];
   int[] effectX = new int[8];
   int[] effectY = new int[8];
   int[] effectLife = new int[8];
   int[] effectValue = new int[8];
   int[][] gridCells = new int[4][4];
   int[] aeSlots = new int[16];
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
   short levelIndex;
   byte slotCount;
   int bankIndex;
   short fadeTimer;
   int comboCount;
   int ammoU;
   int elapsedLimit;
   int coinsW;
   int handSize;
   int enemyCount2;
   int currentItem;
   int bossBa;
   int bonusBase;
   int bonusDivisor;
   int bestScore;
   boolean canPlace;
   boolean frozen;
   TextRenderer textPainter;
   int actorCountBh;
   int scrollOffset;
   int cursorIndex;
   int actorSlotBk;
   boolean actorDirty;
   byte actorDirBm;
   int cameraBn;
   int cameraBo;
   int cameraBp;
   int cameraBq;
   int cameraBr;
   int activeBuffer;
   int cameraBt;
   boolean busy;
   AnimationPlayer currentCell;
   boolean cellDirty;
   int activeMessage;
   int cellBy;
   int scriptPos;
   byte scriptOp;
   int cellBB;
   int cellBC;
   int cellBD;
   int cellBE;
   boolean flagBF;
   boolean autoAim;
   int countBH;
   boolean flagBI;
   int countBJ;
   boolean flagBK;
   boolean flagBL;
   int boardLayout;
   int countBN;
   int countBO;
   int animPhase;
   int countBQ;
   int bonusTimer;
   int bonusCount;
   int activeSlot;
   boolean atEnd;
   boolean flagBV;
   int countBW;
   int countBX;
   int countBY;
   int countBZ;
   int checksum;
   String inputText;
   boolean flagCc;
   int countCd;
   int countCe;
   int countCf;
   int countCg;
   String nameText;
   int leftSlot;
   int rightSlot;
   int countCk;
   int countCl;
   boolean hasSave;
   int featureFlags;
   int countCo;
   int countCp;
   int countCq;
   int collected;
   int cellLimit;
   int channelLimit;
   int cellIndex;
   int countCv;
   int countCw;
   int comboA;
   int countCy;
   int coinsCollected;
   int comboB;
   int comboC;
   int comboD;
   boolean firstLoad;
   int bestScore2;
   int countCF;
   byte alertMask;
   int countCH;
   int[] melodyNotes;
   int[] tableCJ;
   int[] countCK;
   int[] countCL;
   int countCM;
   int countCN;
   String[] itemNames;
   int[][] animationFrames;
   int[] menuStack;
   int[] menuCursors;
   int[] menuTitleIds;
   String[] labelsCT;
   byte[] bytesCU;
   int[] indexCV;
   String dialogText;
   char[] charBuffer = new char[8];
   byte byteCY;
   short scrollY;
   short scrollLimit;
   short scrollOffset2;
   short stepX;
   short stepY;
   int countDe;
   int countDf;
   int countDg;
   int countDh;
   boolean docMode;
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
   int countDy;
   int countDz;
   int countDA;
   boolean adShown;
   boolean canShowAd;
   int adTimer;
   TextRenderer actorDE;
   int columns;
   int charWidth;
   Image backBuffer;
   Graphics backGraphics;
   int countDJ;
   int countDK;
   int countDL;
   int countDM;
   int scrollX;
   int scrollY2;
   int countDP;
   int countDQ;
   int countDR;
   int countDS;
   int countDT;
   int countDU;
   int countDV;
   int countDW;
   int countDX;
   int bottomPieceH;
   int colIndex;
   int countEa;
   int countEb;
   int countEc;
   int countEd;
   int countEe;
   int headerHeight;
   int bufferWidth;
   AdBanner adBanner = null;
   long[] longsEI = new long[256];
   int indexEJ = 0;
   /**
    * Seeded from the clock, so sequences differ from run to run.
    */
   Random random = new Random(System.currentTimeMillis());
   String[] stringsEL = new String[9];
   int countEm = 0;
   int countEn = 0;
   int countEo;
   int countEp;
   TextRenderer actorEq;
   static Image sharedImage;
   static Image sharedImage2;
   static Graphics sharedGraphics;
   static Graphics sharedGraphics2;
   int countEv;
   int countEw;
   final int[] tableEx = {1310721, 2113541, 4211722, 1130501, 2187274, 4408330, 1267978, 2353932, 4423436, 1305352, 2359050,
           4980495};
   final short[] tableEy = {0, 112, 48, 128, 64, 8, 96, 102, 192, 16, 48, 80, 80, 160, 32, 112, 144, 160, 32, 112, 208, 160,
           32, 96, 16, 308, 48, 32, 96, 308, 48, 32, 176, 308, 47, 32};
   // each row: x, y, then four neighbour row indices (-1 = none)
   final short[][] nodeLinks = {{69, 162, 11, 1, -1, -1}, {69, 228, 0, 2, -1, -1}, {69, 300, 1, -1, 8, 3},
           {128, 300, 10, -1, 2, 4}, {196, 300, 5, -1, 3, -1}, {196, 210, 6, 4, -1, -1}, {196, 133, -1, 5, 9, 7},
           {210, 133, -1, -1, 6, -1}, {32, 300, -1, -1, -1, 2}, {128, 133, -1, 10, 11, 6}, {128, 228, 9, 3, -1, -1},
           {69, 133, -1, 0, -1, 9}};
   final byte[] tableEA = {0, 9, 7, 1, 10, 5, 8, 3, 4};
   // key codes of the digit keys 1 to 9
   final int[] digitKeyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57};
   final short[] tableEC = {20, 96, 102, 92, 215, 60, 82, 236, 150, 236, 212, 222, 16, 290, 125, 320, 218, 318};
   final int[] tableED = {572, 260, 256, 252, 248, 288, 284, 316, 312, 510, 506, 502, 568, 308, 302, 498};
   final byte[] tableEE = {0, -1, -1, -1, 4, -1, 8, 5, -1, -1, 9, -1};
   final byte[] tableEF = {1, 2, 3, -1, -1, -1, -1, -1, 20, -1, 20, 7};
   final byte[] tableEG = {15, 0, 8, 5, 15, 12, 1, 0, 8, 30, 15, 6, 8, 15, 15, 12, 1, 1, 8, 40, 15, 0, 8, 20, 15, 1, 8, 10,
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
   final byte[] tableEH = {8, 1, 1, 0, 5, 6, 9, 2, 20, 1, 16, 1, 17, 2, 6, 0, 5, 0, 20, 3, 16, 7, 17, 26, 6, 14, 5, 2, 20,
           5, 16, 3, 17, 6, 19, 1, 4, 5, 1, 20, 7, 16, 5, 17, 8, 6, 14, 5, 0, 20, 9, 16, 7, 17, 27, 18, 14, 5, 8, 20,
           10, 16, 2, 17, 11, 19, 0, 2, 5, 7, 20, 12, 16, 8, 17, 13, 18, 0, 5, 4, 20, 14, 16, 6, 17, 15, 6, 0, 8, 2,
           20, 16, 16, 6, 17, 28, 6, 0, 5, 1, 20, 17, 16, 5, 17, 18, 18, 3, 5, 0, 20, 19, 16, 7, 17, 20, 19, 14, 14, 5,
           7, 20, 21, 16, 8, 17, 22, 6, 0, 5, 0, 20, 23, 16, 7, 17, 24, 6, 14, 20, 25, 8, 10, 4};
   final int[] tableEI = {16777290, 16777358, 16777398, 16777334, 16777406, 16777346, 16777370, 16777310, 16777378,
           16777386, 16777286, 16777354, 16777394, 16777330, 16777402, 16777342, 16777366, 16777306, 16777374,
           16777382, 16777846, 16777858, 16777854, 16777894, 16777870, 16777830, 16777866, 16777826, 16777882,
           16777902, 16777510, 16777514, 16777566, 16777538, 16777458, 16777922, 16777918, 16777914, 16777518,
           16777862, 16777810, 16777898, 16777886, 16777556, 16777552, 16777906, 16777282, 16777362, 16777350,
           16777338, 16777326, 16777302, 16777842, 16777850, 536872133, 268436585, 268436631, 268436550, 16777834,
           16777890, 16777390, 16777298, 16777294, 16777794, 134218578, 16777822, 16777818, 16777814, 16777874,
           16777560, 16777548, 16777544, 16777806, 16777802, 16777798};
   final int[] tableEJ = {682, 678, 674, 670};
   final int[] tableEK = {344, 340, 336, 332};
   final int[] tableEL = {66, 134, 174, 110, 190, 122, 146, 86, 162, 170};
   final int[] tableEM = {2162704, 2162720, 8454208, 4259968, 1114368, 4325888, 4326400, 4327424, 1183744, 1187840};
   final byte[] tableEN = {8, 8, 8, 8, 8, 2, 2, 2, 2, 2};
   final byte[] tableEO = {9, 14, 20};
   final int[] tableEP = {4192, 2832, 9296, 8768, 1600, 8224, 9232, 8272, 96};
   final byte[] tableEQ = {0, 0, 1, 1, 1, 8, 2, 3, 3};
   final int[] tableER = {144, 9216, 8464, 9232, 8272, 8784, 896, 3088, 2448, 2064, 336, 2432, 5120, 5376};
   final byte[] tableES = {6, 2, 2, 2, 3, 3, 4, 6, 10, 6, 2, 9, 5, 5};
   final int[] tableET = {9296, 656, 8224, 8256, 8768, 656, 2448, 784, 784, 1792, 2448, 2176, 3344, 784, 144, 4096, 5120,
           5376, 5376, 256};
   final byte[] tableEU = {6, 2, 8, 8, 4, 4, 10, 4, 9, 9, 10, 10, 10, 4, 9, 5, 5, 5, 5, 7};
   final int[] colorsEV = {16288817, 49152, 16711680, 0};
   final int[] tableEW = {236, 224, 220, 216, 212, 208, 204, 200, 196, 232, 228};
   int[] valuesEX = {1460, 1424, 1442};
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
   boolean flagEZ = false;
   String textFA = null;
   boolean flagFC = false;
   boolean flagFD = false;
   Image imageFE = null;
   String[] linesFF = null;
   Vector messages3 = new Vector<>();

   // a player together with the sound id it was created for
   static class SoundSlot {
      Player player = null;
      int soundId = 0;
   }

   // keeps up to 20 cached players, one per sound id
   final class AdBanner implements PlayerListener {
      SoundSlot[] slots = new SoundSlot[20];
      private final GameEngine engine;

      {
         this.engine = GameEngine.this;
      }

      /**
       * Stops, unhooks, deallocates and closes each cached player in that order, then empties the
       * table.
       */
      final void releaseAll() {
         for(int slot = 0; slot < 20; ++slot) {
            // The try sits inside the loop, so a player that throws does not stop the rest from
            // being released.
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
               Exception caught = ex;
               ex.printStackTrace();
            } catch (Error err) {
               Error caught = err;
               err.printStackTrace();
            }
         }

         // Replacing the array drops every slot, including any whose player threw while closing.
         this.slots = null;
         System.gc();
         this.slots = new SoundSlot[20];
      }

      /**
       * Returns the cached player for this id, or creates, caches and sets the volume of a new
       * one. The cache check means an id never gets two slots from here.
       */
      final Player startSound(int soundId) {
         Player player = null;
         boolean isWav = false;
         boolean isAmr = false;
         boolean isMidi = false;
         // Only ids 854 to 892 are played as AMR; every other id, including zero and negatives, is
         // played as MIDI.
         if (soundId > 0 && soundId <= 0) {
            isWav = true;
         } else if (soundId > 853 && soundId <= 892) {
            isAmr = true;
         } else {
            isMidi = true;
         }

         if ((player = this.findPlayer(soundId)) != null) {
            return player;
         } else {
            try {
               // The blob must be loaded before it is read below. It is handed back by
               // releaseBlobRef once the player has been stored.
               this.engine.acquireBlob(soundId);
               // the bank table gives the blob, the offset and the length of the sound data
               short entry = (short)((this.engine.bankTable[soundId + 1] & '\uffff') >> 0);
               // The blob index is the high 16 bits of the entry word, taken as a signed short.
               short blobIndex = (short)((this.engine.bankTable[entry + 0] & -65536) >> 16);
               int offset = (this.engine.bankTable[soundId + 0] & -1) >> 0;
               // The length is read as a signed short, so it must be below 32768 for the array
               // size to be non-negative.
               byte[] data = new byte[(short)((this.engine.bankTable[soundId + 1] & -65536) >> 16)];

               // Copies length bytes starting at offset out of the shared blob. offset + length
               // must lie inside that blob.
               for(int k = 0; k < data.length; ++k) {
                  data[k] = this.engine.blobs[blobIndex][k + offset];
               }

               int length = data.length;
               ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, length);
               if (isWav) {
                  player = Manager.createPlayer(stream, "audio/x-wav");
               } else if (isAmr) {
                  player = Manager.createPlayer(stream, "audio/amr");
               } else {
                  player = Manager.createPlayer(stream, "audio/midi");
               }

               // MIDI players are only realized here; start() or loopPrefetched does the prefetch
               // later.
               player.realize();
               if (!isMidi) {
                  player.prefetch();
               }

               player.addPlayerListener(this);
               // Must come before setSoundVolume, which finds the player through the slot table.
               // When all 20 slots are taken the player is not stored: startSound still returns
               // it, but later lookups miss it and releaseAll never closes it.
               this.storePlayer(soundId, player);
               this.setSoundVolume(soundId, this.engine.difficulty);
               stream.close();
               this.engine.releaseBlobRef(soundId);
            } catch (Exception ex) {
               // Keeps at most three error strings; adding a fourth clears the whole list.
               this.engine.messages3.addElement(ex.toString());
               if (this.engine.messages3.size() > 3) {
                  this.engine.messages3.removeAllElements();
               }

               System.out.println(new StringBuffer().append("sound erro !!").append(soundId).toString());
            } catch (Error err) {
               Error caught = err;
               err.printStackTrace();
            }

            // Null when creation failed, so callers must check it.
            return player;
         }
      }

      /**
       * Plays the sound once (loop count 1), creating it if it is not cached. It does nothing when
       * sound is off, the player can't be made, or it is already playing. All other exceptions are
       * swallowed.
       */
      final void loopStart(int soundId) {
         if (this.engine.soundEnabled) {
            Player player;
            if ((player = this.findPlayer(soundId)) == null && (player = this.startSound(soundId)) == null) {
               return;
            }

            try {
               // 400 is Player.STARTED. A sound that is already running is left alone rather than
               // restarted.
               if (player.getState() != 400) {
                  // Stops every cached player first, so only one sound plays at a time.
                  for(int slot = 0; slot < 20; ++slot) {
                     if (this.slots[slot] != null) {
                        stopPlayer(this.slots[slot].player);
                     }
                  }

                  player.setLoopCount(1);
                  player.start();
                  // Volume uses a 0 to 5 scale mapped to 0 to 100; for example, 3 gives 60.
                  int level = this.engine.difficulty * 100 / 5;
                  VolumeControl control;
                  (control = (VolumeControl)((Controllable)player).getControl("VolumeControl")).setLevel(level);
               }

            } catch (Exception ex) {
            } catch (Error err) {
            }
         }
      }

      /**
       * Loops an already cached sound without end. Unlike loopStart, it never creates a player, so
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
                     // setLoopCount may not be called on a started player; the state check above
                     // keeps this call legal.
                     player.setLoopCount(-1);
                     player.start();
                     int level = this.engine.difficulty * 100 / 5;
                     VolumeControl control;
                     (control = (VolumeControl)((Controllable)player).getControl("VolumeControl")).setLevel(level);
                  }
               } catch (Exception ex) {
                  Exception caught = ex;
                  ex.printStackTrace();
               } catch (Error err) {
                  Error caught = err;
                  err.printStackTrace();
               }

            }
         }
      }

      /**
       * Despite the name, this only stops the cached player for the id; it never starts anything.
       */
      final void playOnce(int soundId) {
         Player player = this.findPlayer(soundId);

         try {
            if (player != null) {
               stopPlayer(player);
            }
         } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
         } catch (Error err) {
            Error caught = err;
            err.printStackTrace();
         }

      }

      /**
       * stopPlayer ignores illegal-state and media errors, so one failing player does not keep the
       * others playing.
       */
      final void stopAll() {
         try {
            for(int slot = 0; slot < 20; ++slot) {
               if (this.slots[slot] != null && this.slots[slot].player != null) {
                  stopPlayer(this.slots[slot].player);
               }
            }

         } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
         } catch (Error err) {
            Error caught = err;
            err.printStackTrace();
         }
      }

      /**
       * True if any cached player is in the STARTED state.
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
       * Puts the player in the first empty slot. When none is free it is silently dropped.
       */
      private void storePlayer(final int soundId, final Player player) {
         int slot = 0;

         while(slot < 20) {
            if (this.slots[slot] != null) {
               ++slot;
            } else {
               this.slots[slot] = new SoundSlot() {
                  {
                     this.player = player;
                     this.soundId = soundId;
                  }
               };
               break;
            }
         }

      }

      /**
       * Returns the first slot whose id matches, or null.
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

      public final void playerUpdate(Player player, String event, Object eventData) {
      }

      private static void stopPlayer(Player player) {
         try {
            if (player != null) {
               player.stop();
            }
         } catch (IllegalStateException ex) {
         } catch (MediaException ex) {
         }

      }

      /**
       * volume uses the same 0 to 5 scale as difficulty. Nothing happens if the id has no cached
       * player.
       */
      private void setSoundVolume(int soundId, int volume) {
         int level = volume * 100 / 5;
         Object found;
         if ((found = this.findPlayer(soundId)) != null) {
            VolumeControl control;
            (control = (VolumeControl)((Controllable)found).getControl("VolumeControl")).setLevel(level);
         }
      }
   }

   private void initSounds() throws Exception {
      this.adBanner = new AdBanner();
   }

   /**
    * These wrappers need initSounds to have run; only stopAllSounds checks for a missing player
    * cache.
    */
   private void playSound(int soundId) throws Exception {
      this.adBanner.startSound(soundId);
   }

   /**
    * Synchronized on the engine so loop calls from the game thread and the UI thread do not
    * interleave.
    */
   private synchronized void loopSound(int soundId) {
      this.adBanner.loopStart(soundId);
   }

   private synchronized void playSoundPrefetched(int soundId) {
      this.adBanner.loopPrefetched(soundId);
   }

   private void playSoundOnce(int soundId) {
      this.adBanner.playOnce(soundId);
   }

   private void stopAllSounds() {
      this.logDebug("asset_StopAllSounds()");
      if (this.adBanner != null) {
         this.adBanner.stopAll();
      }

   }

   private void releaseSounds() {
      this.adBanner.releaseAll();
   }

   // reads data.bin: a byte count followed by big-endian ints
   private void loadData() throws Exception {
      DataInputStream stream;
      int size = (stream = new DataInputStream(this.getClass().getResourceAsStream("data.bin"))).readInt();
      this.bankTable = new int[size >> 2];
      byte[] bytes = new byte[size];
      stream.readFully(bytes);
      int count = size >> 2;

      for(int index = 0; index < count; ++index) {
         int pos = index << 2;
         // The top byte needs no mask because shifting it by 24 drops its sign-extended bits. For
         // example, 00 00 01 F4 gives 500.
         this.bankTable[index] = bytes[pos] << 24 | (bytes[pos + 1] & 255) << 16 | (bytes[pos + 2] & 255) << 8 | bytes[pos + 3] & 255;
      }

      stream.close();
   }

   /**
    * After this, startSound hits its exception path and returns null until loadData runs again.
    */
   private void unloadData() {
      this.bankTable = null;
   }

}
