import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game engine / Canvas.
 * Handles rendering, input, and game logic.
 */
public final class GameEngine extends Canvas implements Runnable {

	//=== asset/data fields
	int[] bankTable;
	Image[] spriteImages = new Image[44];
	byte[][] soundData = new byte[2][];
	byte[][] blobs = new byte[16][];
	int[] chunkIndex;
	Image[] iconImages = new Image[44];

	//=== screen dimensions
	int screenWidth;
	int screenHeight;

	//=== game lifecycle flags
	boolean exitRequested;
	int activeBuffer;
	int frameCounter;
	boolean active;

	//=== input
	boolean isVisible;

	//=== audio
	boolean soundEnabled;

	//=== internal state
	int previousState;
	int displayState;
	int elapsedTime;

	//=== player/battle data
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
	int[] delays = new int[4];
	String[] messages;
	boolean[] effectActive = new boolean[8];

	//=== input / timing
	byte inputCode;
	short inputTimer;
	int score;
	int combo;
	int score2;
	byte groupIndex = 0;
	TextRenderer textPainter;
	int score3;
	boolean optionEnabled;
	boolean hasSave;
	int featureFlags;
	int stageIndex;
	int stageCounter;
	int bestScore2;

	//=== menu/navigation
	String[] itemNames;
	int[][] animationFrames;
	int[] menuStack;
	int[] menuCursors;
	int[] menuTitleIds;

	//=== document display
	String[] docLines;
	byte[] docBytes;
	int[] docLineFlags;
	String dialogText;
	byte screenMode;
	short scrollLimit;
	short scrollOffset2;
	short menuId;
	short itemCount;
	short menuLevel;
	int docPos;
	int docLength;
	int docTopLine;
	int lineHeight;
	boolean docMode;
	int docScrollY;
	boolean actionPending;
	int docLineCount;
	int docViewHeight;
	int docMargin;
	int backColor;
	int screenColor;

	//=== display/render
	TextRenderer menuFont;
	int lineClipHeight;
	int marqueeOffset;
	int marqueeMax;
	byte marqueeState;
	int menuX;
	int docScrollOffset;
	int docTop;
	boolean canShowAd;
	int adTimer;
	Image backBuffer;
	Graphics backGraphics;
	int bufferHeight;
	int bottomReserve;

	//=== pattern codes, one per stage
	final int[] patternCodes = {1310721, 2113541, 4211722, 1130501, 2187274, 4408330, 1267978, 2353932, 4423436,
		1305352, 2359050, 4980495};

	boolean adDisabled = false;
	String errorText = null;

	//=== app
	private static AppMain appMain;
	static Graphics currentGraphics;

	private void handleCommand(int cmd, int arg) throws Exception {
		//=== Execute the Action receiving Command
		logDebug(new StringBuffer().append("cmd = ").append(cmd).toString());
		if(cmd == 80) {
			pushMenu(arg);
		}
		//=== off sound
		if(cmd == 126) {
			soundEnabled = false;
			applyMusicLayout();
			handleAction(589829, 0);
		}
		//=== on sound
		if(cmd == 125) {
			soundEnabled = true;
			applyMusicLayout();
			canShowAd = true;
			handleAction(589829, 0);
		}
		if(cmd == 100) {
			score2 = 0;
			combo = 0;
			stageCounter = 0;
			if(isVisible) {
				pushMenu(12);
			} else {
				stageIndex = 0;
				featureFlags = patternCodes[stageIndex];
				if(hasSave) {
					pushMenu(8);
					// menuCursors is indexed by menu id, so this sets the default item of the menu
					// just pushed. It runs after pushMenu has already positioned the window.
					menuCursors[menuStack[menuLevel]] = 1;
				} else {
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
		if(cmd == 107) {
			if(hasSave) {
				pushMenu(7);
				menuCursors[menuStack[menuLevel]] = 1;
			} else {
				stageCounter = 0;
				score2 = 0;
				stageIndex = 1;
				combo = 0;
				featureFlags = patternCodes[stageIndex];
				forceRepaint();
				switchState(8192);
			}
		} else if(cmd == 123) {
			stageCounter = 0;
			score2 = 0;
			stageIndex = 1;
			combo = 0;
			featureFlags = patternCodes[stageIndex];
			forceRepaint();
			switchState(8192);
		}
		if(cmd == 106) {
			restoreSavedGame();
			featureFlags = patternCodes[stageIndex];
			forceRepaint();
			switchState(8193);
		}
		// Commands 131 to 142 map to stages 0 to 11, one for each entry of patternCodes.
		if(cmd >= 131 && cmd <= 142) {
			stageIndex = cmd - 131;
			combo = 0;
			score2 = 0;
			featureFlags = patternCodes[stageIndex];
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
		// in soundNames.
		if(cmd >= 143 && cmd <= 147) {
			groupIndex = (byte)(cmd - 143);
			saveSettings();
			selectLanguage();
			if(displayState == 4100) {
				displayState = 4098;
				pushMenu(9);
			}
		}
		if(cmd == 90) {
			// pushMenu adds one level, so subtracting two first gives a net step back of one level
			// before arg is shown. Cursors are kept per menu id in menuCursors, so the parent menu
			// reopens on its old item.
			menuLevel -= 2;
			pushMenu(arg);
		}
		if(cmd == 104) {
			openDocument(5, false);
		} else if(cmd == 105) {
			openDocument(4, true);
			// The shift binds looser than the minus, so this is (docViewHeight - lineHeight) in
			// 8.8 fixed point. For example, 200 and 16 give 184 << 8 = 47104.
			docScrollY = docViewHeight - lineHeight << 8;
		}
		if(cmd == 148) {
			forceRepaint();
			appMain.openGameLink();
			return;
		}
		if(cmd == 127) {
			restoreScreen();
		}
		if(cmd == 128) {
			pushMenu(6);
			menuCursors[menuStack[menuLevel]] = 1;
		}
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
			bestScore2 = 0;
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
			optionEnabled = !optionEnabled;
			applySoundLayout();
			// When both bits of 6144 are set in displayState, the toggle items sit one row lower,
			// so the cursor index is shifted by one to stay on the visible item.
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
				soundEnabled = !soundEnabled;
				applyMusicLayout();
				if((displayState & 6144) == 6144) {
					menuCursors[menuStack[menuLevel]] = soundEnabled ? 3 : 4;
				} else {
					menuCursors[menuStack[menuLevel]] = soundEnabled ? 2 : 3;
				}
				updateCursorWindow();
				if((displayState & 6144) != 6144) {
					if(soundEnabled) {
						canShowAd = true;
					} else {
						playSoundOnce(853);
					}
				}
			} catch (Exception err) {
			}
		}
	}

	/**
	 * Apply the state of the option toggle to the menu table.
	 */
	private void applySoundLayout() {
		// Each toggle is a pair of on/off items, and exactly one of each pair gets flag 2
		// (selectable) while the other gets 0 (hidden). Menu 3 holds them as items 0 and 1, and
		// menu 10 as items 1 and 2.
		animationFrames[3][2] = optionEnabled ? 2 : 0;
		animationFrames[3][6] = optionEnabled ? 0 : 2;
		animationFrames[10][6] = optionEnabled ? 2 : 0;
		animationFrames[10][10] = optionEnabled ? 0 : 2;
		saveSettings();
	}

	/**
	 * Apply the state of sound option to the menu table.
	 */
	private void applyMusicLayout() {
		// Same scheme for sound: items 2 and 3 of menu 3, and items 3 and 4 of menu 10.
		animationFrames[3][10] = soundEnabled ? 2 : 0;
		animationFrames[3][14] = soundEnabled ? 0 : 2;
		animationFrames[10][14] = soundEnabled ? 2 : 0;
		animationFrames[10][18] = soundEnabled ? 0 : 2;
		saveSettings();
	}

	/**
	 * Push a new menu window to display.
	 */
	private void pushMenu(int id) {
		adTimer = 0;
		menuLevel++;
		menuId = (short)id;
		// Each menu row in animationFrames holds four ints per item: name index into itemNames,
		// command for handleCommand, display flag, and command argument. So the item count is the
		// row length divided by four.
		itemCount = (short)(animationFrames[menuId].length / 4);
		if(menuLevel == 0) {
			if(menuId == 10) {
				setSoftKeys(589825, 589829);
			} else {
				setSoftKeys(589825, 589828);
				if(menuId == 0) {
					canShowAd = true;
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
		scrollOffset2 = 0;
		updateCursorWindow();
		actionPending = true;
	}

	/**
	 * Update the scroll status of menu display.
	 */
	private void updateCursorWindow() {
		int n, f;
		// Flags below 2 mark items the cursor may not rest on, so the cursor advances, wrapping at
		// the end, until it finds one with flag 2 or more. The loop only ends if the menu has at
		// least one such item.
		while(animationFrames[menuId][menuCursors[menuStack[menuLevel]] * 4 + 2] < 2) {
			menuCursors[menuStack[menuLevel]]++;
			if(menuCursors[menuStack[menuLevel]] > (itemCount - 1)) {
				menuCursors[menuStack[menuLevel]] = 0;
			}
		}
		// The window may not start on a hidden item (flag 0), so it advances with wraparound. At
		// least one item must be visible for this loop to end.
		while(animationFrames[menuId][scrollOffset2 * 4 + 2] == 0) {
			scrollOffset2++;
			if(scrollOffset2 >= itemCount) {
				scrollOffset2 = 0;
			}
		}
		// Titled menus (any id but 0) lose two rows to the title, matching the row cap used when
		// painting.
		int m = scrollLimit;
		if(menuId != 0) {
			m -= 2;
		}
		if(menuCursors[menuStack[menuLevel]] < scrollOffset2) {
			scrollOffset2 = (short)menuCursors[menuStack[menuLevel]];
		} else {
			n = scrollOffset2;
			// This counts the visible rows from the window top through the cursor, with f starting
			// at 1 for the cursor row. If that exceeds m, the top moves down by the excess,
			// counted in visible items only. For example, m = 5 with the cursor on the 7th visible
			// row moves the top down two visible items.
			for(f = 1; n != menuCursors[menuStack[menuLevel]]; ) {
				if(animationFrames[menuId][n * 4 + 2] != 0) {
					f++;
				}
				n++;
				if(n >= itemCount) {
					n = 0;
				}
			}
			if(f > m) {
				f -= m;
				while(f > 0) {
					scrollOffset2++;
					if(scrollOffset2 >= itemCount) {
						scrollOffset2 = 0;
					}
					if(animationFrames[menuId][scrollOffset2 * 4 + 2] != 0) {
						f--;
					}
				}
			}
		}
		// The marquee offset is 8.8 fixed point. Starting at -512 (minus two whole units) keeps
		// the drawn scroll clamped at 0 for a while before the label starts moving.
		marqueeOffset = -512;
		// This is the largest marquee scroll for the selected label. A 20-character name gives (20
		// - 14) * 9 = 54. Names of 14 characters or fewer give zero or less and never scroll.
		marqueeMax = (itemNames[animationFrames[menuId][menuCursors[menuStack[menuLevel]] * 4]].length() - 14) * 9;
		marqueeState = 0;
	}

	/**
	 * Load a document resource to display.
	 */
	private void loadDocument(int index) throws Exception {
		// Collecting before and after the load frees room for the 4096-byte buffer and the line
		// arrays.
		System.gc();
		logDebug(new StringBuffer().append("menu_loadDoc : ").append(index).toString());
		//=== read document
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(soundNames[groupIndex][index]).toString()));
		docPos = 0;
		// A fixed 4096-byte buffer is read. readFully throws EOFException on a shorter resource,
		// and that is ignored. The bytes already read stay in place and the rest of the buffer
		// stays zero.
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
		docScrollY = 0;
		docScrollOffset = 0;
		setClipRect(0, 0, screenWidth, screenHeight);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(0xd2b4a0);
		backGraphics.fillRect(0, 0, screenWidth, screenHeight);
		if(mode) {
			// In scrolling mode the top line starts negative, so the first rows are skipped when
			// painting and the text enters from below.
			docTopLine = -docViewHeight / lineHeight;
			docScrollOffset = -(lineHeight << 8);
		} else {
			drawDocLines(0, 0, docViewHeight / lineHeight);
		}
		setSoftKeys(0, 589829);
	}

	/**
	 * Parse/Build the document lines to display.
	 */
	private int parseDocument(boolean countOnly) {
		int f = docPos;
		int words = 0;
		byte[] lineBuf = new byte[4096];
		String text = "";
		int lineX = docMargin;
		int style = 0;
		int lineBreak = 0;
		int lineFlags = 0;
		while(f < docLength) {
			String str = null;
			// Flags are written before the current line is stored, so the index check keeps this
			// write inside the array.
			if(!countOnly && words < docLineCount) {
				docLineFlags[words] = lineFlags;
			}
			byte ch;
			if((ch = docBytes[f]) == '<' && (docLength - f) > 1) {
				//=== tag handling
				f++;
				byte lch;
				// Tag letters are case-insensitive. A letter below 'a' is shifted by 32 to its
				// lower-case form.
				if((lch = docBytes[f]) < 'a') {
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
					lineBreak = 1;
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
					str = new StringBuffer().append("VER.").append(((MIDlet)appMain).getAppProperty("MIDlet-Version")).toString();
					break;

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
				// Skips the rest of the tag, then steps past the closing '>'.
				for(; docBytes[f] != '>' && f < docLength; f++) {
				}
				f++;
			} else {
				int len = 0;
				for(; f < docLength && (docBytes[f] == 32 || docBytes[f] == 10 || docBytes[f] == 13); f++) {
				}
				while(f < docLength && docBytes[f] != 32 && docBytes[f] != 10 && docBytes[f] != 13 && docBytes[f] != '<') {
					lineBuf[len++] = docBytes[f++];
				}
				if(len > 0) {
					// Every word carries a trailing space, so words joined on a line stay
					// separated.
					lineBuf[len++] = 32;
					//=== convert byte[] to String (Latin-1)
					try {
						StringBuffer buffer = new StringBuffer();
						for(int k = 0; k < len; k++) {
							// Bytes are read as Latin-1. A negative byte such as -23 becomes char
							// 233.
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
				int width = menuFont.textWidth(str, 0, str.length());
				// A word goes on the current line only if it ends before the right margin.
				// Otherwise the line is stored and the word starts the next one.
				if(lineX + width < (screenWidth - docMargin)) {
					if(text.length() == 0) {
						// A line's flags are taken from the style and header state in force when
						// its first word is added. In drawing, bit 1 selects black text and bit 2
						// selects centering.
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
					lineX = width;
					lineFlags = style | lineBreak;
				}
			}
		}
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
		int y = scroll >> 8;
		for(int row = 0; row < rows; row++) {
			// Each row is cleared before the end-of-text check, so rows past the last line are
			// left blank.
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
		inputTimer = 0;
	}

	private void moveCursorUp() {
		int ms = menuCursors[menuStack[menuLevel]];
		do {
			if(--ms < 0) {
				ms = menuCursors[menuStack[menuLevel]];
			}
			if(scrollOffset2 > ms) {
				scrollOffset2 = (short)ms;
			}
		} while (animationFrames[menuId][ms * 4 + 2] < 2);
		menuCursors[menuStack[menuLevel]] = ms;
		updateCursorWindow();
	}

	private void moveCursorDown() {
		int ms = menuCursors[menuStack[menuLevel]];
		do {
			if(++ms >= itemCount) {
				ms = menuCursors[menuStack[menuLevel]];
			}
		} while (animationFrames[menuId][ms * 4 + 2] == 0);
		menuCursors[menuStack[menuLevel]] = ms;
		updateCursorWindow();
	}

	/**
	 * Key input event Handler.
	 */
	private void handleAction(int key, int code) throws Exception {
		// pushMenu resets adTimer to 0, so key input is ignored until it reaches 500 again.
		if(adTimer < 500) {
			return;
		}
		if(screenMode == 3) {
			if(key == 589826 || code == 8 || key == 53) {
				screenMode = 0;
				actionPending = true;
				if(((displayState & 6144) == 6144) || (menuId != 0)) {
					setSoftKeys(589825, 589829);
				} else {
					setSoftKeys(589825, 589828);
					if(menuId == 0) {
						canShowAd = true;
					}
				}
			}
		} else if(screenMode == 8) {
			if(key == 589829 || key == 589832 || key == 589824) {
				actionPending = true;
				screenMode = 0;
				setSoftKeys(589825, 589828);
				canShowAd = true;
			}
		} else if(screenMode == 1) {
			if(!docMode) {
				if(code == 1 || key == 50) {
					// The repeat timer restarts only when the direction changes, so holding one
					// direction keeps the running timer.
					if(inputCode != 1) {
						inputTimer = 400;
					}
					inputCode = 1;
				} else if(code == 6 || key == 56) {
					if(inputCode != 2) {
						inputTimer = 400;
					}
					inputCode = 2;
				}
			} else if(code == 6 || key == 56) {
				inputCode = 2;
			}
			if(key == 589829 || key == 589832 || key == 589824) {
				resetDocState();
				actionPending = true;
				if(menuLevel == 0 && menuId != 10) {
					setSoftKeys(589825, 589828);
					canShowAd = true;
				} else {
					setSoftKeys(589825, 589829);
				}
			}
		} else {
			if(code == 1 || key == 50) {
				moveCursorUp();
				inputCode = 1;
				inputTimer = 0;
			}
			if(code == 6 || key == 56) {
				moveCursorDown();
				inputCode = 2;
				inputTimer = 0;
			}
			if(key == 589825 || code == 8 || key == 53 || key == 589824) {
				handleCommand(animationFrames[menuId][menuCursors[menuStack[menuLevel]] * 4 + 1], animationFrames[menuId][menuCursors[menuStack[menuLevel]] * 4 + 3]);
			}
			if(key == 589828) {
				pushMenu(5);
				menuCursors[menuStack[menuLevel]] = 1;
			}
			if(key == 589829 || key == 589832) {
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
		if(adDisabled) {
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
			if(errorText == null) {
				errorText = "marui";
			}
			textPainter.drawText(errorText, 0, errorText.length(), screenWidth / 2, screenHeight / 2, 1);
			return;
		}
		if(animationFrames != null || screenMode == 1) {
			setClipRect(0, 0, screenWidth, screenHeight);
			// Unless a full redraw is pending, the bottomReserve strip at the bottom is left
			// untouched.
			int areaH = actionPending ? screenHeight : screenHeight - bottomReserve;
			if(menuId == 10) {
				fillClipRect(0, 0, screenWidth, screenHeight, 0xd2b4a0);
				active = true;
			}
			if(actionPending) {
				if(menuId != 10) {
					fillClipRect(0, 0, screenWidth, areaH, 0xd2b4a0);
				}
				active = true;
				actionPending = false;
			}
			if(screenMode != 1) {
				setClipRect(0, 0, screenWidth, areaH);
				int y = 130;
				if((displayState & 6144) == 6144) {
					setClipRect(0, 0, screenWidth, screenHeight);
					fillClipRect(0, 0, screenWidth, screenHeight, 0xf4a2a9);
					// The high 16 bits of the two bankTable entries, read as signed shorts, are
					// subtracted from the screen width and halved to center sprite 272.
					drawSpriteAt(272, (screenWidth - (short)((bankTable[273] & ~0xffff) >> 16) - (short)((bankTable[272] & ~0xffff) >> 16)) >> 1, 2);
					y = 95 - lineHeight;
					active = true;
				} else {
					if(menuId == 8) {
						fillClipRect(0, 0, screenWidth, screenHeight, 0xd2b4a0);
					} else {
						drawSpriteAt(36, 0, 0);
						drawMarkers();
					}
					if(menuId == 9) {
						drawSpriteAt(42, 0, screenHeight - (short)((bankTable[43] & 0xffff) >> 0) - bottomReserve);
					}
				}
				if(screenMode == 3) {
					int msgY = 90 + lineHeight;
					menuFont.setColorRgb(backColor);
					int length = dialogText.length();
					menuFont.drawWrapped(dialogText, 0, length, screenWidth, screenWidth / 2, msgY, 1, 0);
					return;
				}
				// The shift binds looser than the minus, so this centers a 126-pixel column. A
				// width of 176 gives 25.
				menuX = screenWidth - 126 >> 1;
				if(screenMode == 8) {
					menuFont.setColorRgb(0xffffff);
					menuFont.drawText(messages[64], 0, messages[64].length(), menuX, y, 0);
					int y2 = y + lineHeight;
					fillClipRect(menuX, y2 + 1, 90, 1, 0xffffff);
					y2 += 8;
					menuFont.setColorRgb(backColor);
					String s = new StringBuffer().append("").append(bestScore2).toString();
					menuFont.drawText(s, 0, s.length(), menuX, y2, 0);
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
				for(firstVisible = 0; animationFrames[menuId][firstVisible * 4 + 2] == 0; firstVisible++) {
				}
				int idx = scrollOffset2;
				for(int slot = 0; slot < cap; slot++) {
					for(; idx < itemCount && animationFrames[menuId][idx * 4 + 2] == 0; idx++) {
					}
					if(idx >= itemCount) {
						break;
					}
					int flag = animationFrames[menuId][idx * 4 + 2];
					// Both this indicator and the one below blink on bit 8 of elapsedTime. This
					// one is shown only when visible items are scrolled off above.
					if(slot == 0 && scrollOffset2 != firstVisible && ((elapsedTime >> 8) & 1) != 0) {
						setSmallCursor2(screenWidth / 2, y - 5, 0xffffff);
					}
					if(idx == menuCursors[menuStack[menuLevel]]) {
						int markerX = menuX - 10;
						menuFont.setColorRgb(screenColor);
						drawSpriteAt(20, markerX - 5, y);
					} else {
						menuFont.setColorRgb(backColor);
					}
					String label = itemNames[animationFrames[menuId][idx * 4]];
					if(flag == 1) {
						menuFont.setColorRgb(0xffffff);
					}
					if(flag >= 4) {
						menuFont.drawText(itemNames[animationFrames[menuId][idx * 4]], 0, itemNames[animationFrames[menuId][idx * 4]].length(), menuX, y, 0);
					} else {
						int length = label.length();
						int shift = 0;
						// Labels longer than 14 characters scroll inside a 126-wide clip when
						// selected. Otherwise they are cut to 14 characters.
						if(length > 14) {
							if(idx == menuCursors[menuStack[menuLevel]]) {
								setClipRect(menuX, y, 126, lineClipHeight);
								int scroll;
								if((scroll = marqueeOffset >> 8) < 0) {
									scroll = 0;
								}
								if(scroll > marqueeMax) {
									scroll = marqueeMax;
								}
								shift = 0 - scroll;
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
				for(int k = scrollOffset2; k < itemCount; k++) {
					if(animationFrames[menuId][k * 4 + 2] != 0) {
						visibleCount++;
					}
				}
				if(visibleCount > cap) {
					overflow = 1;
				}
				if(overflow != 0 && ((elapsedTime >> 8) & 1) == 1) {
					drawCursor(screenWidth / 2, y - 1, 0xffffff, false);
				}
				return;
			}
			int mh = docViewHeight;
			int y = docTop + (docScrollOffset >> 8);
			int srcY = docScrollY >> 8;
			int gOff = docTopLine;
			// The back buffer is used as a ring of whole lines. For example, a height of 250 with
			// 16-pixel lines wraps at 240.
			int wrapH = (bufferHeight / lineHeight) * lineHeight;
			for(int row = 0; row < (mh - docTop) / lineHeight + 1; row++) {
				int clipH;
				if((clipH = mh - y) > lineHeight) {
					clipH = lineHeight;
				}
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
		animationFrames = null;
		menuStack = null;
		menuCursors = null;
		menuTitleIds = null;
		releaseBlobRef(895);
	}
}
