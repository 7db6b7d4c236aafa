import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameEngine extends Canvas implements Runnable {
	int[] intTable;
	Image[] images = new Image[44];
	byte[] rawData;
	int currentIndex = -1;
	Image[] overlayImages = new Image[44];
	boolean soundEnabled;
	int screenState;
	int elapsedTime;
	byte[] stateBytes = new byte[8];
	int[] enemyFlags = new int[6];
	int[] enemyHp = new int[6];
	int[] enemyMaxHp = new int[6];
	int[] botSelectedIds = new int[2];
	int[] ballIds = new int[6];
	int[] ballCounts = new int[6];
	int[] ballStates = new int[6];
	int[] laneIds = new int[3];
	int[] laneProgress = new int[3];
	int[] gateState = new int[3];
	int[] laneMaxHp = new int[3];
	int[] counts = new int[2];
	int[] cursorDirs = new int[2];
	int[] itemRequired;
	int[] selectedIds = new int[2];
	byte[] itemCategory;
	int[] actorX = new int[4];
	int[] actorY = new int[4];
	int[] currentActions = new int[4];
	int[] actorTimers = new int[4];
	int[] targetActions = new int[4];
	boolean[] hasEffect = new boolean[4];
	int[] effectTime = new int[4];
	boolean[] showEffect = new boolean[4];
	int[] effectIndex = new int[4];
	String[] messages;
	AnimSlot[] effectSlots = new AnimSlot[4];
	int[] cooldowns2 = new int[4];
	int[][] animFrames = new int[4][4];
	int score;
	int combo;
	int spawnTimer;
	int elapsedLimit;
	int laneCount;
	int enemyCount;
	int gateFlags;
	int teapotItem;
	int levelAdd;
	int levelBase;
	int dealId;
	boolean botActive;
	int simulationState;
	int cursorIndex;
	int gameSymNum;
	boolean cellDirty;
	boolean statusChanged;
	int pendingAction;
	int bonusTimer;
	int makeCount;
	int pieceLevel;
	boolean ballAlpha;
	int boxItem;
	int boostedLane;
	int featureFlags;
	int stageIndex;
	int closedOrders;
	int botOrders;
	int collected;
	int movNum;
	byte alertMask;
	final byte[] actionCodes = {0, 9, 7, 1, 10, 5, 8, 3, 4};
	final int[] itemOrders = {2162704, 2162720, 8454208, 4259968, 1114368, 4325888, 4326400, 4327424, 1183744, 1187840};
	final byte[] actionIndex = {8, 8, 8, 8, 8, 2, 2, 2, 2, 2};
	final int[] clipIds = {236, 224, 220, 216, 212, 208, 204, 200, 196, 232, 228};
	int[] startPositions = {1460, 1424, 1442};

	/** 按经过的时间扣减各工位与敌方的耐久，耐久耗尽时扣分 */
	private void decayEnemyHealth(int amount) {
		int maskNum;
		
		if (cellDirty) return;
		// Rebuilt on every call: bit 1 means some lane is in its last two damage quarters, bit 2
		// means some enemy is.
		alertMask = 0x00;
		for (int i = 0; i < laneCount; i++) {
			if (laneIds[i] != -1) {
				// Damage quarter 0..4. For example, with max 60000, hp 16000 gives 4*44000/60000 =
				// 2, and after 2000 more it gives 3.
				int fc = 4 * (laneMaxHp[i] - gateState[i])
						/ laneMaxHp[i];
				gateState[i] -= amount;
				int fc2 = 4 * (laneMaxHp[i] - gateState[i])
						/ laneMaxHp[i];
				if (fc == 2 && fc2 == 3) {
					if (soundEnabled) {
						loopSound(0x35e);
					}
				}
				if (fc == 3 || fc2 == 3) {
					maskNum = 1;//被攻击标记
					alertMask = (byte) (maskNum | alertMask);
				}
				if (gateState[i] <= 0) {
					showMessage(5000, messages[6], 1);
					score -= 20;
					spawnEffect(0,-20);
					laneIds[i] = -1;
					if (soundEnabled) {
						loopSound(892);
					}
					closedOrders++;
					statusChanged = true;
				}
			}
		}
		
		for (int i = 0; i < enemyCount; i++){
			if (enemyFlags[i] != -1){
				int fc = 4 * (enemyMaxHp[i] - enemyHp[i])/enemyMaxHp[i];
				enemyHp[i] -= amount;
				int fc2 = 4 * (enemyMaxHp[i] - enemyHp[i])/enemyMaxHp[i];
				if (fc == 2 && fc2 == 3){
					if (soundEnabled)
						loopSound(862);
				}
				
				if (fc == 3 || fc2 == 3) alertMask |= 2;
				if (enemyHp[i] <= 0){
					showMessage(5000, messages[6], 1);
					score-=20;
					spawnEffect(6,-20);
					if (soundEnabled)
						loopSound(892);
					// Shifts later enemies down one slot so occupied slots stay packed at the
					// front. At most one enemy is removed per call because of the break below.
					for (int j = i; j < 5; j++){
						enemyFlags[j] = enemyFlags[j+1];
						enemyHp[j] = enemyHp[j+1];
					}
					enemyFlags[5] = -1;
					closedOrders++;
					statusChanged = true;
					enemyCount--;
					// pendingAction packs the first hand's 1-based target in bits 16-23, the
					// second hand's in bits 8-15, and the action type in the low byte.
					int pendingMinE = (pendingAction >> 16)&0xff;
					int pendingTypeE = pendingAction&0xff;
					int pendingMaxE = (pendingAction >> 8)&0xff;
					// For an enemy pickup (type 6), targets at or after the removed slot move down
					// by one so they keep pointing at the same enemy after the shift.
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
				if ((selectedIds[i] != -1) && (selectedIds[i] & 0x08000000) == 0x08000000) {
					isDestroyBox = 1;
				}
			}
			// A box is offered only when the feature is on, no box is out, no hand holds a box
			// item (0x08000000), no lane is boosted, and bit 10 of elapsedTime is set.
			if (isDestroyBox == 0 && (elapsedTime >> 10 & 1) == 1 && boostedLane == -1)
				boxItem = 13;
		}
		if (spawnTimer > elapsedLimit) {
			loadNextCell();
		}
	}
	/** 推进队列中各物品的计时与状态，超时的物品被移除 */
	private void advanceQueueTimers(int amount) {
		// Each 10000 units of ballCounts moves an item one state further. State 1 or 2 means ready
		// to pick up, and reaching 3 removes it. Only slots 3 and up play sounds or cost points
		// when they expire.
		for (int i = 0; i < movNum; i++) {
			if (ballIds[i] != -1) {
				ballCounts[i] += amount;
				if (ballCounts[i] > 10000) {
					ballCounts[i] = 0;
					ballStates[i]++;
					if (ballStates[i] == 1) {
						if (i>=3){
							if (soundEnabled)
								loopSound(0x367);
						}
					}
					if (ballStates[i] >= 3) {
						ballIds[i] = -1;
						ballCounts[i] = 0;	
						ballStates[i] = 0;
						if (i >= 3) {
							
						if ((featureFlags&0x100) == 0x100){
							score-=20;
							spawnEffect(1,-20);
						}
							showMessage(5000, messages[3], 1);
							if (soundEnabled)
								loopSound(0x37c);
						}
						continue;
					}
					if (ballStates[i] >= 3)
						ballStates[i] = 3;
					// Without feature 0x200 the state stops at 1, so items never expire.
					if ((featureFlags & 0x200) == 0 && ballStates[i] >= 1)
						ballStates[i] = 1;
				}

				// Bit 11 of the counter drives a blink. The sound plays once at the start of each
				// lit phase while a slot 3+ item is in state 2.
				if ((ballCounts[i] >> 11 & 1) == 1) {
					if (ballStates[i] == 2 && i>=3) {
						if (!ballAlpha){
							ballAlpha = true;
							if (soundEnabled)
								loopSound(0x361);
						}
					}
				} else {
					ballAlpha = false;
				}
			}
		}
	}
	/** 设置模拟状态与当前等级 */
	private void setPieceLevel(int action)
	{
		simulationState = 0x6;
		gameSymNum = 0x1;
		cursorIndex = 0x0;
		pieceLevel = action; 
	}
	/** 机器人手中的物品与武器槽 actor 之间的存取 */
	private int activateSlot(int actor) {
		int idx = -1;
		for (int i = 0; i <= 1; i++) {
			if (botSelectedIds[i] != -1 && (botSelectedIds[i] & 0x200000) == 0x200000) {
				counts[actor] = botSelectedIds[i];
				counts[actor] &= ~0x200000;
				counts[actor] |= 0x100000;
				botSelectedIds[i] = counts[actor];
				cursorDirs[actor] = 1;
				idx = 0;
				effectIndex[1] = actor;
				showEffect[1] = true;
				effectTime[1] = 2500;
				hasEffect[1] = false;
				effectSlots[1].start(animFrames[1][3], false, false);
				effectSlots[1].active = true;
			} else if (botSelectedIds[i] == -1 && cursorDirs[actor] > 0) {
				botSelectedIds[i] = counts[actor];
				cursorDirs[actor]--;
				if (cursorDirs[actor] <= 0) {
					counts[actor] = -1;
				}
				idx = 0;
			}
		}
		return idx;
	}
	/** 机器人在取料处拾取所需的物品 */
	private int chooseAction(int[] objects) {
		int idx = -1;
		for (int i = 0; i < 10; i++) {
			boolean busy = false;
			// At station actionCodes[2], an ingredient already sitting in queue slots 0-2 is not
			// fetched again.
			if (currentActions[1] == actionCodes[2]) {
				for (int j = 0; j < 3; j++) {
					if (objects[i] > 0 && ballIds[j] != -1 &&
							(itemOrders[i] & 0xffff) == (ballIds[j] & 0xffff)) {
						busy = true;
						break;
					}
				}
			}
			if (i == 2 && (makeCount > 0 || bonusTimer > 0)) {
				busy = true;
			}
			if (busy == false && objects[i] > 0 && currentActions[1] == actionCodes[actionIndex[i]]) {
				for (int j = 0; j < objects[i]; j++) {
					for (int k = 0; k <= 1; k++) {
						if (botSelectedIds[k] == -1) {
							botSelectedIds[k] = itemOrders[i];
							if (i == 2) {
								return -1;
							}
						}
					}
				}
			}
		}
		return idx;
	}
	/** 机器人决策：按当前配方处理手中物品并选出下一个动作，无动作时返回 -1 */
	private int analyseMap() {
		int action = -1;
		int flag = 0x10;
		// needCount[i] is 1 when the current recipe has bit 0x10<<i and the pot does not have it
		// yet. The low 16 bits of itemOrders[i] carry that same bit.
		int[] needCount = new int[10];
		for (int i = 0; i < 10; i++) {
			needCount[i] = 0;
		}
		for (int i = 0; i < 10; i++) {
			int tItem = itemRequired[gateFlags];
			int tItem2 = teapotItem;
			if ((tItem & flag) == flag && (tItem2 & flag) != flag) {
				needCount[i]++;
			}
			flag <<= 1;
		}
		if (currentActions[1] == actionCodes[0]) {
			for (int i = 0; i <= 1; i++) {
				if (botSelectedIds[i] != -1 && (botSelectedIds[i] & 0x100000) == 0x100000) {
					int itemWeight = botSelectedIds[i]&0xffff;
					int nowTime = gateFlags;
				
              	    int tgt = itemRequired[nowTime];
					if ((teapotItem & itemWeight) == 0) {
						if ((tgt & itemWeight) == itemWeight) {
							teapotItem |= itemWeight;
							botSelectedIds[i] = -1;
							if (teapotItem == tgt) {
								// The reward grows with the level. For example, 3 ingredients with
								// levelAdd 0 give 20*3*1 = 60.
								int maker = 20 * countBits(tgt) * (this.levelAdd + this.levelBase) / this.levelBase;
								this.dealId = dealId + maker;
								teapotItem = -1;
								botActive = false;
								botOrders++;
							}
						}	
					}
					// A held item the pot cannot accept is thrown away.
					if ((botSelectedIds[i] != -1)) {
						botSelectedIds[i] = -1;
					}
				}
			}
			
		} else if (currentActions[1] == actionCodes[1]) {
			for (int i = 0; i <= 1; i++) {
				if (botSelectedIds[i] == -1) {
					for (int j = 0; j < 3; j++) {
						if (ballIds[j] != -1 && (ballStates[j] == 0x1 ||
								ballStates[j] == 0x2)) {
							botSelectedIds[i] = ballIds[j];
							ballIds[j] = -1;
							botSelectedIds[i] &= ~0x400000;
							botSelectedIds[i] |= 0x100000;
							break;
						}
					}
				} else if ((botSelectedIds[i] != -1)
						&& (botSelectedIds[i] & 0x400000) == 0x400000) {
					for (int j = 0; j < 3; j++) {
						if (ballIds[j] != -1 && ballStates[j] >= 0x3) {
							ballIds[j] = -1;
						}
						if (ballIds[j] == -1) {
							ballIds[j] = botSelectedIds[i];
							ballCounts[j] = 0x0;
							ballStates[j] = 0x0;
							botSelectedIds[i] = -1;
							break;
						}
					}
					// The hand is emptied even when all three queue slots are busy, so the item is
					// lost.
					botSelectedIds[i] = -1;
				}
			}
			
		} else if (currentActions[1] == actionCodes[7]) {
			for (int i = 0; i <= 1; i++) {
				if (botSelectedIds[i] == -1) {
					if (makeCount > 0) {
						makeCount--;
						// A made item leaves the station flagged 0x100000 instead of 0x800000,
						// i.e. 0x110040.
						botSelectedIds[i] = 0x00810040;
						botSelectedIds[i] &= ~0x800000;
						botSelectedIds[i] |= 0x100000;
					}
				} else if ((botSelectedIds[i] != -1)
						&& (botSelectedIds[i] & 0x800000) == 0x800000) {
					if (bonusTimer <= 0 && makeCount == 0) {
						bonusTimer = 5000;
						botSelectedIds[i] = -1;
						break;
					}
				}
			}
			
		} else if (currentActions[1] == actionCodes[0x3]) {
			action = activateSlot(0);
		} else if (currentActions[1] == actionCodes[4]) {
			action = activateSlot(1);	
		} else if ((currentActions[1] == actionCodes[0x8]) || (currentActions[1] == actionCodes[2])) {
			action = chooseAction(needCount);
		}
		// Falls back to a station based on the flags of what is already held. Results are indices
		// into actionCodes, and 3+k means the empty slot k.
		if (action == -1) {
			for (int i = 0; i <= 1; i++) {
				if (botSelectedIds[i] != -1) {
					if ((botSelectedIds[i] & 0x400000) == 0x400000) {
						action = 1;
					} else if ((botSelectedIds[i] & 0x800000) == 0x800000) {
						action = 7;
					} else if ((botSelectedIds[i] & 0x200000) == 0x200000) {
						for (int k = 0; k < 2; k++) {
							if (counts[k] == -1) {
								action = 3 + k;
								break;
							}
						}
					} else if ((botSelectedIds[i] & 0x100000) == 0x100000) {
						action = 0;
					}
				}
			}
		}
		
		// With a free hand, the bot looks for a station that can supply a missing ingredient.
		// Ingredients whose queued copy is not ready are marked skip, so the bot does not walk to
		// their source.
		if (action == -1) {
			int emptyHand = 0;
			for (int i = 0; i <= 1; i++) {
				if (botSelectedIds[i] == -1) {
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
								if (counts[k] != -1) {
									if ((itemOrders[j] & 0xffff) == (counts[k] & 0xffff)) {
										action = 3 + k;
									}
								}
							}
						} else if (j == 5
								|| j == 6 || j == 7) {
							for (int k = 0; k < 3; k++) {
								if (ballIds[k] != -1) {
									if ((itemOrders[j] & 0xffff) == (ballIds[k] & 0xffff)) {
										if ((ballStates[k] == 0x1 ||
														ballStates[k] == 0x2)) {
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
								if (ballIds[k] != -1) {
									if ((itemOrders[j] & 0xffff) == (ballIds[k] & 0xffff)) {
										if ((ballStates[k] == 0x1 ||
														ballStates[k] == 0x2)) {
											action = 1;
										} else {
											skip[j] = true;
											break;
										}
									}
								}
							}
						} else if (j == 2) {
							if (makeCount > 0) {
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
						if (j == 2 && (makeCount > 0 || bonusTimer > 0)) {
							continue;
						}
						if (needCount[j] > 0 && !skip[j]) {
							action = actionIndex[j];
						}
					}
				}
			}
		}
		// Returns -1 when the bot is already heading there, so the caller keeps the current
		// target.
		if ((action != -1) && (targetActions[1] == actionCodes[action])) {
			action = -1;
		}
		return action;
	}
	/** 机器人启用时计算它的下一个动作 */
	private int getActionBot() {
		if (!botActive) {
			return -1;
		}
		int action;
		action = analyseMap();
		return action;
	}
	/** 为角色选出下一个目标动作并设定等待时间 */
	private void advanceBehavior(int player) {
		boolean re = true;
		int action;
		if (((featureFlags & 0x8000) == 0x8000) && player == 1 && (action = getActionBot()) != -1) {
			targetActions[player] = actionCodes[action];
			re = false;
		}
		if (re) {
			// Draws until the target differs from the current station. This terminates because the
			// nine actionCodes are distinct.
			while (targetActions[player] == currentActions[player]) {
				int idx = nextRandom() % 9;
				targetActions[player] = actionCodes[idx];
			}
		}
		buildPath(player);
		// Player 0 always compares equal to itself here, so its wait is always 0. The bot waits
		// 0..2999 and other actors wait 2000..4999.
		if (currentActions[player] == currentActions[0]) {
			cooldowns2[player] = 0;
		} else if (((featureFlags & 0x8000) == 0x8000) && player == 1) { 
			cooldowns2[player] = (nextRandom() % 3000);
		} else {
			cooldowns2[player] = (nextRandom() % 3000) + 2000;
		}
		if ( player == 2 && (featureFlags & 0x1000) == 0x1000) {
			int props = nextRandom() % 3;
			if (props != 0) {
				hasEffect[player] = false;
			}
			effectSlots[player].start(startPositions[props],
					true,false);
		}
	}
    /** 实施操作 */
	private void applyAction() {
		// objQ and objW are 1-based targets for hands 0 and 1; 0 means that hand takes no part.
		int objQ = (pendingAction >> 16)&0xff;
		int opt = pendingAction&0xff;
		int objW = (pendingAction >> 8)&0xff;
		int objIdx = 0;
		int soundSym = 0;
		switch (opt) {
		case 0: {
			for (int i = 0; i < 2; i++) {
				int eggTarget;
				if (i == 0) {
					eggTarget = objQ - 1; 
				} else {
					eggTarget = objW - 1;
				}
				// First pass: a box item raises a lane's durability by 40000, capped at its
				// maximum, and marks it for a completion bonus.
				if (eggTarget != -1 && eggTarget < 3 &&
					selectedIds[i] != -1) {
					if ((selectedIds[i] & 0x8000000) == 0x8000000) {
						boostedLane = eggTarget;
						gateState[eggTarget] += 40000;
						if (gateState[eggTarget] > laneMaxHp[eggTarget]) {
							gateState[eggTarget] = laneMaxHp[eggTarget];
						}
						selectedIds[i] = -1;
					}
				}
			}

			for (int i = 0; i < 2; i++) {
				int eggTarget = (i == 0 ? (objQ - 1) : (objW - 1));
				if (eggTarget != -1 && eggTarget < 3) {
					if (laneIds[eggTarget] == -1) { 
						if ((selectedIds[i] != -1)
								&& (selectedIds[i] & 0x1000000) == 0x1000000) {
							laneIds[eggTarget] = selectedIds[i];
							laneIds[eggTarget] &= ~0x01000000;
							spawnTimer = 0;
							int needC = 0;
							if (stageIndex < 3) {
								needC = 10000;
							} else if (stageIndex < 6) {
								needC = 5000;
							}
							needC += countBits(itemRequired[laneIds[eggTarget]& 0xff])*10000;
							// For example, at stage 1 with 3 ingredients the maximum is 40000 +
							// 10000 + 30000 = 80000. From stage 6 on, the stage bonus is 0.
							laneMaxHp[eggTarget] = 40000 + needC;
							gateState[eggTarget] = laneMaxHp[eggTarget];
							laneProgress[eggTarget] = 0x0;
							selectedIds[i] = -1;
						}
					} else if (selectedIds[i] != -1) {
				
						if ((selectedIds[i] 
								& 0x100000) == 0x100000) {
							int pipe = selectedIds[i] & 0xffff;
							boolean ratio = (laneIds[eggTarget] & 0x10000000) == 0x10000000;
							int function = itemRequired[(laneIds[eggTarget] & 0xff)];
							if ((laneProgress[eggTarget] & pipe) == 0) {
								if ((function & pipe) == pipe) {
									laneProgress[eggTarget] |= pipe;
									selectedIds[i] = -1;
									score+=10;
									spawnEffect(0,10);
									if (laneProgress[eggTarget] == function) {
										int cd = countBits(function);
										// Ranges from 20*cd at zero durability to 40*cd at full.
										// For example, cd 3 with half durability left gives 90.
										int getScore = 20 * cd * (gateState[eggTarget] + laneMaxHp[eggTarget]) / laneMaxHp[eggTarget];
										if (boostedLane != -1 && boostedLane == eggTarget) {
											boostedLane = -1;
											getScore += cd*10;
										}
										spawnEffect(0,getScore);
										soundSym = 883;
										score += getScore;
										boolean is = true;
										if (ratio) {
											combo++;
											// Combo is capped at 4. Combos 1-3 show messages 36-38
											// in place of the usual praise.
											if (combo >= 4) {
												combo = 4;
											} else {
												showMessage(5000,
														messages[31] + " " + messages[35 + combo] + "!",0);
												is = false;
											}
										}
										if (cellDirty) {
											is = false;
										}
										if (is) {
											int idx = nextRandom() % 6;
											showMessage(5000, messages[2] + " " + messages[40 + idx],0);
										}
										statusChanged = true;
										
										try {
											loadSpriteTiles(clipIds[itemCategory[laneIds[eggTarget] & 0xff]], false);
										} catch (Exception e) {
											e.printStackTrace();
										}
										closedOrders++;
										this.collected += 1;
									} else {
										soundSym = 886;
									}
								}
							}

							// An ingredient the lane did not take is still held. It is discarded,
							// with a penalty when feature 0x100 is on.
							if (selectedIds[i] != -1) {
								if (!cellDirty) {
									selectedIds[i] = -1;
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
				loopSound(soundSym);
				return;
			}	
		}
			break;
		case 1: {
			for (int i = 0; i < 2; i++) {
				int mk = (i == 0 ? (objQ - 1) : (objW - 1));
				if (mk == -1) {
					continue;
				}
				// Only items in state 1 or 2 can be picked up. A held 0x400000 item can be placed
				// into an empty or expired slot.
				if ((ballIds[mk] != -1) && (ballStates[mk] < 3)) {
					if (mk != -1 && (ballStates[mk] == 0x1 || ballStates[mk] == 0x2)) {
						selectedIds[i] = ballIds[mk];
						ballIds[mk] = -1;
						selectedIds[i] &= ~0x400000;
						selectedIds[i] |= 0x100000;
					}
					
				} else if (selectedIds[i] != -1
						&& (selectedIds[i] & 0x400000) == 0x400000) {
					if (mk != -1) {
						if (ballIds[mk] != -1 && ballStates[mk] >= 3) {
							ballIds[mk] = -1;
						}
						if (ballIds[mk] == -1) {
							ballIds[mk] = selectedIds[i];
							ballCounts[mk] = 0x0000;
							ballStates[mk] = 0x0000;
							selectedIds[i] = -1;
						}
					}
				}
			}
		}
			break;
		// Falls through so case 4 handles slot 1 and case 3 handles slot 0.
		case 4:
			objIdx++;
		case 3:
			// An empty slot accepts a 0x200000 item, stored as 0x100000 with one unit of stock.
			if (counts[objIdx] == -1) {
				for (int i = 0; i < 2; i++) {
					int slotTarget = (i == 0 ? (objQ - 1) : (objW - 1));
					if (slotTarget != -1 && selectedIds[i] != -1
							&& (selectedIds[i] & 0x200000) == 0x200000) {
						counts[objIdx] = selectedIds[i];
						counts[objIdx] &= ~0x200000;
						counts[objIdx] |= 0x100000;
						selectedIds[i] = -1;
						cursorDirs[objIdx] = 1;
					
						showEffect[0] = true;
						effectTime[0] = 2500;
						hasEffect[0] = false;
						effectSlots[0].start(animFrames[0][3], false, false);
						effectSlots[0].active = true;
						effectIndex[0]= objIdx;						
						gameSymNum = 1;
						cursorIndex = objIdx;
						if (soundEnabled) {
							loopSound(859);
						}
					}
				}
			} else {
				for (int i = 0; i < 2; i++) {
					int slotTarget = (i == 0 ? (objQ - 1) : (objW - 1));
					if (slotTarget != -1) {
						// Returning the same item raises stock up to 3. Otherwise the hand's
						// content is replaced by a copy and stock drops, and the slot empties at
						// 0.
						if (selectedIds[i] == counts[objIdx]) {
							selectedIds[i] = -1;
							if (cursorDirs[objIdx] < 3) {
								cursorDirs[objIdx]++;
							}
						} else {
							selectedIds[i] = counts[objIdx];
							cursorDirs[objIdx]--;
							if (cursorDirs[objIdx] <= 0) {
								counts[objIdx] = -1;
							}
						}
					}
				}
			}
			break;
		case 5:{
			if (boxItem != -1) {
				// A box goes to hand 0 if it takes part, otherwise to hand 1.
				if (objQ > 0) {
					selectedIds[0] = boxItem;
					selectedIds[0] |= 0x8000000;
					boxItem = -1;
					
				} else if (objW > 0) {
					selectedIds[1] = boxItem;
					selectedIds[1] |= 0x8000000;
					boxItem = -1;
					
				}
			}
		}
		break;
		case 6: {
			int del;
			if (objQ > 0) {
				// A hand already holding an order (0x01000000) cannot take another.
				if (selectedIds[0] == -1 || (selectedIds[0] & 0x01000000) == 0) {
					del = objQ - 1; 
					if (del < 6 && enemyFlags[del] != -1) {
						selectedIds[0] = enemyFlags[del];
						selectedIds[0] |= 0x01000000;
						enemyFlags[del] = -1;
						enemyCount--;
						
						for (int j = del; j < 5; j++) {
							enemyFlags[j] = enemyFlags[j + 1];
							enemyHp[j] = enemyHp[j + 1];
						}
						// The shift above moves later enemies down. For example, with objQ=2 and
						// objW=4, the enemy at slot 4 is now at slot 3.
						if (objW > 0 && objW > objQ) {
							objW--;
						}
					}
				}
			}
			if (objW > 0) {
				if (selectedIds[1] == -1 || (selectedIds[1] & 0x01000000) == 0) { 
					del = objW - 1;
					if (del < 6 && enemyFlags[del] != -1) {
						selectedIds[1] = enemyFlags[del];
						selectedIds[1] |= 0x01000000;
						enemyFlags[del] = -1;
						enemyCount--;
						
						for (int j = del; j < 5; j++) {
							enemyFlags[j] = enemyFlags[j + 1];
							enemyHp[j] = enemyHp[j + 1];
						}
					}
				}
			}
			break;
		}
		case 2:
		case 8: {
		
			// Choosing the same ingredient again deselects it.
			if (objQ > 0) {
				if (selectedIds[0] == itemOrders[objQ - 1]) {
					selectedIds[0] = -1;
				} else {
					selectedIds[0] = itemOrders[objQ - 1];
				}
			}
			if (objW > 0) {
				if (selectedIds[1] == itemOrders[objW - 1]) {
					selectedIds[1] = -1;
				} else {
					selectedIds[1] = itemOrders[objW - 1];
				}
			}
		}
			break;
		case 7: {
	
			// Hands out made items (0x110040) while stock remains. Otherwise a held 0x800000 item
			// starts a new 5000 bonus run if none is running.
			if (makeCount > 0) {
				for (int i = 0; i < 2; i++) {
					int shareTarget;
					if (makeCount <= 0) {
						break;
					}
					if (i == 0) {
						shareTarget = objQ - 1;
					} else {
						shareTarget = objW- 1;
					}
					if (shareTarget != -1) {
						selectedIds[i] = 0x10040;
						selectedIds[i] |= 0x100000;
						makeCount--;
					}
				}
			} else if (bonusTimer <= 0) {
				for (int i = 0; i < 2; i++) {
					int shareTarget;
					if (i == 0) {
						shareTarget = objQ - 1;
					} else {
						shareTarget = objW - 1;
					}
					if (shareTarget != -1) {
						if (selectedIds[i] != -1 &&
								(selectedIds[i] & 0x800000) == 0x800000) {
							selectedIds[i] = -1;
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

}
