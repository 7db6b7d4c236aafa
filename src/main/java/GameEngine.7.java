import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable
{
	int[] intTable;
	Image[] images = new Image[44];
	byte[][] byteTables = new byte[2][];
	byte[][] byteBlocks = new byte[16][];
	byte[] byteData;
	long timeStamp;
	int screenWidth;
	int screenHeight;
	boolean running;
	int counter;
	boolean soundEnabled;
	int tickCount;
	int elapsedTime;
	boolean ready;
	byte[] byteSlots = new byte[8];
	int[] enemyKinds = new int[6];
	int[] enemyHp = new int[6];
	int[] enemyMaxHp = new int[6];
	int[] enemyTimers = new int[6];
	int[] enemyPowers = new int[6];
	int[] enemyStates = new int[6];
	int[] laneIds = new int[3];
	int[] laneProgress = new int[3];
	int[] gateState = new int[3];
	int[] laneMaxHp = new int[3];
	int[] cursorPositions = new int[2];
	int[] cursorDirs = new int[2];
	int[] itemSlots;
	String[] labels;
	int[] selectedIds = new int[2];
	byte[] itemTypes;
	boolean[] slotActive = new boolean[4];
	int[] posX = new int[4];
	int[] posY = new int[4];
	int[] animSpeeds = new int[4];
	int[] animTypes = new int[4];
	int[] targetCells = new int[4];
	int[] idleTimes = new int[4];
	boolean[] animActive = new boolean[4];
	int[] delays = new int[4];
	boolean[] activeFlags = new boolean[4];
	int[] sideIndex = new int[4];
	String[] titles;
	String[] helpTexts;
	String[] menuItems;
	String[] eventTexts;
	String[] messages;
	Sprite[] cardViews = new Sprite[4];
	int[] cooldowns2 = new int[4];
	int[] commandQueue = new int[8];
	int[][] animFrames = new int[4][4];
	int[] itemQueue = new int[16];
	byte inputCode;
	short elapsedTime2;
	int score;
	int score2;
	byte slotCount;
	int comboCount;
	int ammo;
	int enemyCount;
	int currentItem;
	int bossProgress;
	int bonusDivisor;
	int bonusBase;
	boolean canPlace;
	TextPainter textPainter;
	int actorCount;
	int scrollOffset;
	int cursorIndex;
	boolean actorDirty;
	Sprite currentCell;
	boolean cellDirty;
	boolean autoAim;
	boolean roundEnding;
	int boardLayout;
	int queueLength;
	int currentCommand;
	int selectionAnim;
	int attackTarget;
	int bonusTimer;
	int bonusCount;
	boolean atEnd;
	int moveSpeed;
	int messageForm;
	int messagePhase;
	int messageOffset;
	int anim;
	String inputText;
	boolean toastCentered;
	int toastTime;
	int toastX;
	int toastWidth;
	int toastColor;
	String nameText;
	int leftSlot;
	int rightSlot;
	int markedSlot;
	int featureFlags;
	int clearedCount;
	int twinCount;
	int cellLimit;
	int bestScore2;
	int timeLeft;
	int scrollPos;
	int scrollMax;
	byte scrollDir;
	int columns;
	int charWidth;
	int scrollX;
	int scrollY;
	final byte[] actionCodes = {0, 9, 7, 1, 10, 5, 8, 3, 4};
	final int[] itemColors = {66, 134, 174, 110, 190, 122, 146, 86, 162, 170};
	final int[] itemMasks = {2162704, 2162720, 8454208, 4259968, 1114368, 4325888, 4326400, 4327424, 1183744, 1187840};
	final int[] clipIds = {236, 224, 220, 216, 212, 208, 204, 200, 196, 232, 228};

	/**
	 * Positions are 8.8 fixed point. The step is capped at 2560 (10 px) so a long frame cannot
	 * jump a sprite past several cells.
	 */
	private void updateSprites(int delta)
	{
		int step = moveSpeed * delta;

		if (step > 2560)
		{
			step = 2560;
		}


		// With flag 0x8000 the next item is taken from the end of itemQueue. For example,
		// cellLimit 5 and twinCount 0 give index 4. bonusBase is 40000 plus 10000 per set bit in
		// the item's low byte, so 3 bits give 70000.
		if ((featureFlags & 0x8000) == 0x8000)
		{
			if (!canPlace && twinCount < cellLimit)
			{
				canPlace = true;
				currentItem = itemQueue[cellLimit - twinCount - 1];
				bossProgress = 0;
				bonusBase = (10000 * countBits((itemSlots[currentItem] & 0xFF)) + 40000);
				bonusDivisor = bonusBase;
			}
		}

		for (int slot = 0; slot < slotCount; slot++)
		{
			if (slotActive[slot] == true)
			{
				if (activeFlags[slot] == false)
				{

					//adjust speed per slot
					if (slot == 2)
					{
						step /= 3;
					}
					else if (slot == 3)
					{

					}
					else if (cellDirty == true)
					{

						if (slot == 1)
						{
							step = step * 2 / 3;
						}
					}


					// Slot 0 never waits on a cooldown. Other slots count theirs down and only
					// move once it reaches zero.
					if (slot == 0 || cooldowns2[slot] <= 0)
					{
						if (animSpeeds[slot] != animTypes[slot])
						{
							int destinationX = spriteDefs[animTypes[slot]][0] << 8;

							int destinationY = spriteDefs[animTypes[slot]][1] << 8;

							boolean arrivedX = false;
							boolean arrivedY = false;

							// The comparison is made in whole pixels so sub-pixel leftovers do not
							// cause jitter. Any overshoot is snapped to the destination.
							if (posX[slot] >> 8 < destinationX >> 8)
							{
								posX[slot] += step;

								if (posX[slot] >= destinationX)
								{
									posX[slot] = destinationX;
									arrivedX = true;
								}


								// animActive records the facing, true while moving left. The walk
								// animation resumes only if both the frame set and the facing
								// match; otherwise it restarts.
								if (cardViews[slot].startFrame == animFrames[slot][0] && animActive[slot] == false)
								{
									cardViews[slot].active = true;
								}
								else
								{
									cardViews[slot].start(animFrames[slot][0], true, false);
								}
								animActive[slot] = false;
							}
							else if (posX[slot] >> 8 > destinationX >> 8)
							{
								posX[slot] -= step;

								if (posX[slot] <= destinationX)
								{
									posX[slot] = destinationX;
									arrivedX = true;
								}


								if (cardViews[slot].startFrame == animFrames[slot][0] && animActive[slot] == true)
								{
									cardViews[slot].active = true;
								}
								else
								{
									cardViews[slot].start(animFrames[slot][0], true, false);
								}
								animActive[slot] = true;
							}
							else
							{
								arrivedX = true;
							}


							if (posY[slot] >> 8 < destinationY >> 8)
							{
								posY[slot] += step;

								if (posY[slot] >= destinationY)
								{
									posY[slot] = destinationY;
									arrivedY = true;
								}

								// Moving down uses frame set 2 and moving up uses set 1.
								if (cardViews[slot].startFrame != animFrames[slot][2])
								{
									cardViews[slot].start(animFrames[slot][2], true, false);
								}
								else
								{
									cardViews[slot].active = true;
								}
								animActive[slot] = false;
							}
							else if (posY[slot] >> 8 > destinationY >> 8)
							{
								posY[slot] -= step;

								if (posY[slot] <= destinationY)
								{
									posY[slot] = destinationY;
									arrivedY = true;
								}

								if (cardViews[slot].startFrame != animFrames[slot][1])
								{
									cardViews[slot].start(animFrames[slot][1], true, false);
								}
								else
								{
									cardViews[slot].active = true;
								}
								animActive[slot] = false;
							}
							else
							{
								arrivedY = true;
							}

							if (arrivedX == true && arrivedY == true)
							{
								cardViews[slot].active = false;
								cardViews[slot].frameIndex = 0;

								// The cell just reached becomes the current one. If it is not the
								// final target, advancePath chooses the next waypoint. When that
								// leaves animTypes unchanged there is no further step, so the
								// target collapses onto the current cell.
								animSpeeds[slot] = animTypes[slot];

								if (animSpeeds[slot] != targetCells[slot])
								{
									advancePath(slot);

									if (animSpeeds[slot] == animTypes[slot])
									{
										targetCells[slot] = animSpeeds[slot];
									}
								}
								else
								{
									idleTimes[slot] = 0;

									if (slot == 0)
									{
										// A pending actorDirty consumes one arrival instead of
										// applying the action.
										if (actorDirty == true)
										{
											actorDirty = false;
										}
										else
										{
											applyAction();
										}
									}
									else if (slot == 1 && cellDirty == true)
									{
										cardViews[slot].start(animFrames[slot][3], false, false);
										cardViews[slot].active = true;
									}
									else
									{
										rollAction(slot);
									}
								}
							}
						}
					}
					else
					{
						cooldowns2[slot] -= delta;
					}
				}
			}
		}
	}

	private void advance(int delta) throws Exception
	{

		elapsedTime2 += delta;
		timeLeft -= delta;

		// While a message is shown, the game is frozen apart from effects and the message itself.
		// The toast does not advance either.
		if (inputText.length() > 0)
		{
			decayEffects(delta);
			updateMessage(delta);
			return;
		}

		if (currentCell.active == true)
		{
			currentCell.advance(delta, false);
		}

		for (int slot = 0; slot < slotCount; slot++)
		{
			if (slotActive[slot] == true)
			{
				if (activeFlags[slot] == true)
				{
					if (cardViews[slot].active == false)
					{
						// Each time a slot's card animation ends, its side counter rises by one
						// and plays frame set 3 again, up to 3. The slot stays active until both
						// its delay has run out and the counter has reached 3.
						cursorDirs[sideIndex[slot]]++;

						if (cursorDirs[sideIndex[slot]] > 3)
						{
							cursorDirs[sideIndex[slot]] = 3;
						}
						else
						{
							if (soundEnabled)
							{
								loopSound(859);
							}

							cardViews[slot].start(animFrames[slot][3], false, false);
						}
					}

					delays[slot] -= delta;
					if (delays[slot] < 0 && cursorDirs[sideIndex[slot]] >= 3)
					{
						activeFlags[slot] = false;

						cardViews[slot].start(animFrames[slot][0], true, false);
						cardViews[slot].active = false;
					}
				}
				//update card
				if (cardViews[slot].active == true)
				{
					cardViews[slot].advance(delta, false);
				}
			}
		}

		if (roundEnding == true)
		{
			decayEffects(delta);

			// Lanes are only resolved after the round-end message has finished.
			if (anim <= 0)
			{
				for (int lane = 0; lane < 3; lane++)
				{
					if (laneIds[lane] != -1)
					{
						int item = (laneIds[lane] & 0xff);
						int bulletDefenseValue = itemSlots[item];

						// A lane is cleared only when its progress equals the item's full element
						// mask.
						if (laneProgress[lane] == bulletDefenseValue)
						{
							item = (laneIds[lane] & 0xff);
							releaseSprite(clipIds[itemTypes[item]]);
							laneProgress[lane] = -1;
							laneIds[lane] = -1;
						}
					}
				}

				//reset to idle
				actorCount = 0;
				roundEnding = false;
				ammo = 30000;

				// The round is won. Slot 1's four animation subtrees are released before the new
				// ones are loaded. Only the first one is loaded with the true flag.
				if (clearedCount >= cellLimit)
				{
					if ((featureFlags & 0x40000) == 0x40000)
					{
						for (int slot = 0; slot < 4; slot++)
						{
							releaseSubtree(animFrames[1][slot]);
						}

						animFrames[1][0] = 980;
						animFrames[1][1] = 932;
						animFrames[1][2] = 956;
						animFrames[1][3] = 897;

						loadSubtree(animFrames[1][0], true);

						for (int slot = 1; slot <= 3; slot++)
						{
							loadSubtree(animFrames[1][slot], false);
						}
					}

					actorCount = 20;

					score2 += score;

					// Settings are saved only when the best total improves. The return skips the
					// per-round saveState below.
					if (score2 > bestScore2)
					{
						bestScore2 = score2;
						saveSettings();
					}
					setState(3);

					return;
				}

				// With cellDirty no progress is written.
				if (cellDirty == false)
				{
					saveState();
					saveSettings();
				}
			}
		}
		else
		{
			if (cellDirty == true)
			{
				runScript(delta);
			}

			// actorCount 0 means play mode. Otherwise a list screen is up and only the cursor and
			// the label scroll run.
			if (actorCount == 0)
			{
				comboCount += delta;


				if (bonusTimer > 0)
				{
					bonusTimer -= delta;

					if (bonusTimer <= 0)
					{

						// Flag 0x800 doubles the bonus granted when the timer expires.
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
							loopSound(889);
						}
					}
				}

				decayEffects(delta);

				// A chosen target stays marked for 3000 ms. A new one is picked every 5000 ms
				// among occupied lanes plus enemies. The mod > 0 check keeps the modulo away from
				// zero.
				if (attackTarget != -1)
				{
					if (comboCount > 3000)
					{
						comboCount = 0;
						attackTarget = -1;
					}
				}
				else
				{
					if (comboCount > 5000)
					{
						comboCount = 0;
						if (anim <= 0)
						{
							int mod = 0;

							for (int lane = 0; lane < 3; lane++)
							{
								if (laneIds[lane] != -1)
								{
									mod++;
								}
							}
							mod += enemyCount;

							if (mod > 0)
							{
								attackTarget = nextRandom() % mod;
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

				// Queued commands are taken first in, first out, and only while slot 0 stands idle
				// at its target.
				if (animSpeeds[0] == targetCells[0] && !(activeFlags[0]))
				{
					if (queueLength > 0)
					{
						this.currentCommand = commandQueue[0];

						byte actionCode = actionCodes[(((int) currentCommand) & 0xFF)];

						targetCells[0] = actionCode;

						computePath(0);

						for (int slot = 0; slot < queueLength - 1; slot++)
						{
							commandQueue[slot] = commandQueue[slot + 1];
						}
						queueLength--;

						//Instant execute action
						if (animSpeeds[0] == targetCells[0])
						{
							applyAction();
						}
					}
				}

				updateSprites(delta);
				decayEnemyHealth(delta);
				advanceQueueTimers(delta);
			}
			else
			{
				updateCursor();

				if (scrollDir == 1)
				{
					// The label ping-pongs between -5 and scrollMax + 5 px. The draw clamps to
					// 0..scrollMax, so the extra 5 px act as a pause at each end.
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

			if (cellDirty == true && autoAim == true)
			{
				// 2048 and 4096 are 8 and 16 px in 8.8, which lift the camera point above the
				// sprite.
				updateScrollTarget(posX[1], posY[1] - 2048);
			}
			else
			{
				if (animSpeeds[0] == targetCells[0])
				{
					byte actionCode = actionCodes[boardLayout];
					updateScrollTarget(spriteDefs[actionCode][0] << 8, (spriteDefs[actionCode][1] << 8) - 4096);

				}
				else
				{
					updateScrollTarget(posX[0], posY[0]);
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

	private void drawPlayerTag(int number)
	{
		if (actorCount != 0)
		{
			return;
		}

		int offset;

		offset = posX[1] - scrollX >> 8;

		int worldPos = posY[1] - scrollY >> 8;

		//check pos
		int bubbleY;

		// The bubble goes below the sprite when it is in the upper half of the screen, and above
		// otherwise. It is kept 56 px from either edge and at least 80 px from the top.
		if ((posY[1] - scrollY) >> 8 < screenHeight / 2)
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
		textPainter.drawWrapped(eventTexts[number], 0, eventTexts[number].length(), 104, offset, worldPos + 30 + 5, 5, 0);
	}

	private void drawMenu(String header, String[] items, int offset, int count, int[] itemIds, boolean lastSelect)
	{
		int[] selection = null;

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

			// An id of -1 in itemIds ends the whole draw, including the slot icons below.
			if (index == -1)
			{
				return;
			}

			drawSpriteAt((colorTable[index] & 0xFFFFFF), 18, yPos + 10);

			// When the current colour differs from the default, the default is shown in
			// parentheses. itemColors has 10 entries, so index must stay below 10; the options
			// menu uses 5 to 9.
			if ((colorTable[index] & 0xFFFFFF) != (itemColors[index] & 0xFFFFFF))
			{
				String test = "(";
				textPainter.drawText(test, 0, test.length(), 44, yPos + 15, 0);
				drawSpriteAt((itemColors[index] & 0xFFFFFF), 52, yPos + 10);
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
			if (selectedIds[0] != itemMasks[index])
			{
				isAlt = true;
			}
			else
			{
				isAlt = false;
			}

			drawSlotEquip(((colorTable[index] & 0xFFFFFF)), 0, isAlt);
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
			if (selectedIds[1] != itemMasks[index])
			{
				isAlt = true;
			}
			else
			{
				isAlt = false;
			}

			drawSlotEquip(((colorTable[index] & 0xFFFFFF)), 1, isAlt);

		}
	}

	private void clearToast()
	{
		toastTime = 0;
		toastX = (screenWidth + 1) << 8;
		toastColor = 0;
	}

	/**
	 * toastTime 0 means hidden, -1 means never expiring, and -2 means scroll once and close when
	 * off screen. Positive values count down. toastX is 8.8 and moves 12/256 px per time unit.
	 */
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
						nameText = "";
						toastTime = 0;
					}
				}
			}
			else
			{
				toastX -= delta * 12;

				// The toast counts as off screen once only its last 30 px remain visible.
				if (toastX >> 8 < -toastWidth + 30)
				{
					if (toastTime == -1)//out and no time
					{
						toastX = (screenWidth + 1) << 8;
					}
					else
					{
						nameText = "";
						toastTime = 0;
					}
				}

				if (toastTime != -1 && toastTime != -2)//no auto close
				{
					toastTime -= delta;

					if (toastTime <= 0)
					{
						nameText = "";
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
				textPainter.drawText(nameText, 0, nameText.length(), toastX >> 8, 8, 4);
			}
			else
			{
				textPainter.drawText(nameText, 0, nameText.length(), dx, 8, 5);
			}
		}
	}

	private void showMessage(int time, String string, int form)
	{
		clearMessage();
		this.anim = time;
		messageForm = form;
		inputText = string;
		messagePhase = 1;
		messageOffset = 0;
	}

	private void clearMessage()
	{
		inputText = "";
		anim = 0;
	}

	private void updateMessage(int delta)
	{
		//update message
		if (anim != -1)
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

			if (anim > 0)
			{
				anim -= delta;

				if (anim <= 0)
				{
					anim = 0;
					messagePhase = 2;
					messageOffset = 0;
				}

				// A key press mirrors the offset so the slide out starts from the current
				// position. With cellDirty the code is kept for the script.
				if (inputCode != 0)
				{
					if (cellDirty == false)
					{
						inputCode = 0;
					}

					messagePhase = 2;
					anim = 0;
					messageOffset = (82 << 8) - messageOffset;
				}
			}
		}
	}

	private void drawMessage()
	{

		if (((anim != 0) || (messagePhase != 0)) && inputText.length() != 0)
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

			int len = inputText.length();

			textPainter.drawWrapped(inputText, 0, len, 124, 65, yPos, 5, 0);
		}
	}

	private void showItemInfo(int[] slots, int cursorIndex)
	{
		int item = slots[cursorIndex];

		String string = "";

		if (item == -1)
		{
			string += messages[24];
		}
		else
		{
			string += labels[item & 0xFF];
		}

		// scrollMax is in pixels. For example, 20 chars, 15 columns and charWidth 6 give 30.
		// Starting at -2 px gives a short pause before scrolling.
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


	private void drawItemList(String header, int[] slots, int count, boolean enemy)
	{
		int[] attributes = null;
		int[] numberFont = null;

		drawBackground();

		textPainter.setColor(0, 0, 0);

		int yPos = 16;


		int bulletAttackElements = 0;

		drawHint();

		// Bit 8 of elapsedTime toggles every 256 units and blinks the more-above and more-below
		// arrows.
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
				int bulletDefenseElements = itemSlots[item & 0xFF];

				if (!enemy)
				{
					bulletAttackElements = laneProgress[i];
				}

				//select icon
				if (!enemy && markedSlot != -1 && markedSlot == i)
				{
					drawSpriteAt(594, 6, yPos + 12);
				}

				int x = 16;

				// Element bits start at 0x10, ten of them, bits 4 to 13. The alternate icon marks
				// an element not yet hit on a lane, or an enemy that a hand targets.
				int flag = 0x10;

				for (int a = 0; a < 10; a++)
				{

					if ((bulletDefenseElements & flag) == flag)
					{
						if ((enemy == true && (leftSlot == i || rightSlot == i)) || (enemy == false && (bulletAttackElements & flag) == 0))
						{
							drawSpriteAt((colorTable[a + 10] & 0xFFFFFF), x, yPos + 10);

						}
						else
						{
							drawSpriteAt((itemColors[a] & 0xFFFFFF), x, yPos + 10);
						}

						x += 16;
					}

					flag <<= 1;
				}

				//health bar
				int remain;

				if (enemy)
				{
					// The red part grows with damage. For example, max 50 and hp 30 give 8 of 20
					// px. The max must not be zero.
					remain = 20 * (enemyMaxHp[i] - enemyHp[i]) / enemyMaxHp[i];
				}
				else
				{
					remain = 20 * (laneMaxHp[i] - gateState[i]) / laneMaxHp[i];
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

				if (!enemy)
				{
					if (leftSlot == i || rightSlot == i)
					{
						cost += "(*)";
					}
				}
			}
			else
			{
				cost = labels[item & 0xFF];
			}

			int length = cost.length();
			int totalx = 0;
			// Only the selected row scrolls a long label; other rows are cut to columns
			// characters. The clip is reset after every row.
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

					totalx = 0 - pos;
				}
				else
				{
					length = columns;
				}
			}

			textPainter.drawText(cost, 0, length, dx + totalx, yPos, 0);
			setClipRect(0, 0, screenWidth, screenHeight);


			//draw selection marker
			if (!enemy)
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

		if (enemy)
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

			// Icon priority is 0x1000000, then 0x8000000, then an element bit from 0x100000
			// upward.
			if (leftSlot != -1 && selectedIds[0] != -1)
			{
				if ((selectedIds[0] & 0x1000000) == 0x1000000)
				{
					drawSlotEquip(642, 0, false);
				}
				else if ((selectedIds[0] & 0x8000000) == 0x8000000)
				{
					drawSlotEquip(658, 0, false);
				}
				else if ((selectedIds[0] & 0x100000) == 0x100000)
				{
					index = lowestBitIndex(selectedIds[0]);

					drawSlotEquip(itemColors[index], 0, false);
				}
			}

			if (rightSlot != -1 && selectedIds[1] != -1)
			{
				if ((selectedIds[1] & 0x1000000) == 0x1000000)
				{
					drawSlotEquip(642, 1, false);
				}
				else if ((selectedIds[1] & 0x8000000) == 0x8000000)
				{
					drawSlotEquip(658, 1, false);
				}
				else if ((selectedIds[1] & 0x100000) == 0x100000)
				{
					index = lowestBitIndex(selectedIds[1]);
					drawSlotEquip(itemColors[index], 1, false);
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
}
