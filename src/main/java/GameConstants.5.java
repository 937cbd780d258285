/*
 * Runs a group stage in blocks of four and then a knockout bracket over shared static arrays,
 * draws the standings and the bracket, and saves progress to a RecordStore. currentRound is the round
 * counter: rounds 0 to 2 pair entries inside each block of four and score them into teamStats.
 * After round 2 the top two of each block are written into bracketSlots, and rounds 3 to 6 advance
 * winners through bracketSlots. Before a round, listCupFixtures or findRoundMatches find the
 * pairings and the opponent of the tracked entry sideSlots[0]. playCupRound or
 * computeMatrixStats then score that round through resolveCardPair, while saveState and loadState
 * share one fixed byte layout that persistState wraps in opening and closing the store.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameConstants extends Canvas implements Runnable {

	static int recordLength;
	static int skillLevel;
	static int levelSetting = 0;

	/**
	 * loadState multiplies these by 60*1000, so index 1 gives 5*60000 = 300000 for timeLimit.
	 */
	static final byte[] matchDurations = {3, 5, 7, 10, 20};

	static int timeLimit = 3000000;

	static Image backImage;
	static Graphics backGraphics;
	static Image overlayImage;

	private static boolean soundToggle = true;

	static final byte[] pairSizes = {3, 3};

	public static boolean aimBarsShown = false;

	static short[] replayRing;
	static int replayReadPos;
	static int replayHead;
	static int totalScore;
	static boolean finished;

	static short[] recordBuffer = new short[228];
	static int projectedX;
	static boolean isAnimating = true;
	static boolean replayHasRecords;
	static int replayForwardSteps = 0;

	static byte[] database;
	static String[] teamCodes = new String[32];

	static byte storyChapter;
	static byte[] choices;

	/**
	 * One row per entry: column 0 holds a database value and column 1 the points. Columns 2, 3
	 * and 4 count wins, draws and losses, and readShort reads a short from offset 5 that serves as
	 * the tiebreak.
	 */
	static byte[][] teamStats;
	/**
	 * Qualifiers are written from slot 0, or from slot 16 when layoutMode is odd; drawBracket reads
	 * later tiers from bases 16, 24 and 28.
	 */
	static byte[] bracketSlots;

	// Start offsets of each knockout round inside bracketSlots
	static final byte[] bracketOffsets;
	static final short[] bitValues;

	static byte[] slotTeams;
	static byte[] teamPool;

	/**
	 * Rounds 0 to 2 are group pairings and 3 to 6 knockout rounds; clearStats resets it to 0.
	 */
	static int currentRound;
	static int userSlot;

	/**
	 * Pairs use a stride of 4, with the first entry at 4k and the second at 4k+1; cleared slots
	 * hold -1.
	 */
	static byte[] candidateList;
	static int candidateCount;
	static byte lastResult;
	/**
	 * True when the tracked entry missed the top two of its block, or did not advance in the
	 * latest knockout round.
	 */
	static boolean userEliminated;

	/**
	 * Serves as the entry count: there are teamSlotCount/4 blocks, and placePlayerTeam draws positions
	 * 0 to teamSlotCount-1.
	 */
	static int teamSlotCount;
	static int cupMode;
	/**
	 * Its parity picks the layout: even writes qualifiers from slot 0 and drawBracket shows 8 rows
	 * per side, odd uses slot 16 and 4 rows.
	 */
	static int layoutMode;

	static RecordStore saveStore;
	static byte[] recordBytes;

	/**
	 * Cell [y][x] holds the round in which entry y meets x; cells are compared with currentRound.
	 */
	static byte[][] pairMatrix;

	static int levelIndex;
	static int matchesPlayed;

	static byte[] stateData;
	static byte[] teamRecords;
	static byte[] nameBuffer;
	static byte[] photoUnlocked;

	static byte difficulty;
	static byte costumeCount;

	public static int stateFrame;

	private static Graphics screenGraphics;

	public static String[] labels;

	private static int cursorIndex;
	private static int animFrame;
	private static int tablePage;
	private static int matchLengthIndex;
	private static int modeIndex;

	/**
	 * Index 0 is the tracked entry and index 1 its opponent in the current round.
	 */
	private static int[] sideSlots;

	private static void playCupRound() {
		candidateCount = 0;

		for (int idx = 0; idx < 64; idx++) {
			candidateList[idx] = -1;
		}

		// Pairs per block: round 0 gives (0,1),(2,3), round 1 gives (0,2),(1,3), round 2 gives
		// (0,3),(1,2), so each entry meets the other three once.
		if (currentRound < 3) {
			for (int idx = 0; idx < teamSlotCount / 4; idx++) {

				final byte result = resolveCardPair(idx * 4, idx * 4 + currentRound + 1);
				teamStats[idx * 4][5 - result]++;
				teamStats[idx * 4 + currentRound + 1][1 + result]++;

				// A 3 gives the first entry 3 points, a 2 gives each entry 1, and any other value
				// gives the second entry 3.
				if (result == 3) {
					teamStats[idx * 4][1] += 3;
				} else if (result == 2) {
					teamStats[idx * 4][1]++;
					teamStats[idx * 4 + currentRound + 1][1]++;
				} else {
					teamStats[idx * 4 + currentRound + 1][1] += 3;
				}

				final byte result2 = resolveCardPair(idx * 4 + (4 - currentRound) / 2,
						idx * 4 + 3 - currentRound / 2);
				teamStats[idx * 4 + (4 - currentRound) / 2][5 - result2]++;
				teamStats[idx * 4 + 3 - currentRound / 2][1 + result2]++;

				if (result2 == 3) {
					teamStats[idx * 4 + (4 - currentRound) / 2][1] += 3;
				} else if (result2 == 2) {
					teamStats[idx * 4 + (4 - currentRound) / 2][1]++;
					teamStats[idx * 4 + 3 - currentRound / 2][1]++;
				} else {
					teamStats[idx * 4 + 3 - currentRound / 2][1] += 3;
				}
			}

			if (currentRound == 2) {
				for (int idx = 0; idx < teamSlotCount / 4; idx++) {

					final byte[] scores = new byte[4];
					final short[] tiebreaks = new short[4];

					for (int sub = 0; sub < 4; sub++) {
						scores[sub] = teamStats[idx * 4 + sub][1];
						tiebreaks[sub] = readShort(teamStats[idx * 4 + sub], 5);
					}

					final byte[] order = {0, 1, 2, 3};

					// Sorts by points and then by tiebreak, both descending; order follows the
					// swaps so it keeps each entry's position in the block.
					for (int i = 0; i < 4; i++) {
						for (int j = i + 1; j < 4; j++) {
							if ((scores[i] < scores[j])
									|| (scores[i] == scores[j] && tiebreaks[i] < tiebreaks[j])) {
								short temp = (short) scores[i];
								scores[i] = scores[j];
								scores[j] = (byte) temp;
								temp = (short) order[i];
								order[i] = order[j];
								order[j] = (byte) temp;

								final short h = tiebreaks[i];

								tiebreaks[i] = tiebreaks[j];
								tiebreaks[j] = h;
							}
						}
					}

					// If the tracked entry ranks third or fourth but exactly ties second place on
					// points and tiebreak, it swaps into second and qualifies.
					if ((idx * 4 <= userSlot) && (userSlot <= idx * 4 + 3)) {
						if (order[3] + idx * 4 == userSlot) {
							if (scores[3] == scores[1]
									&& tiebreaks[3] == tiebreaks[1]) {
								final byte s = order[3];
								order[3] = order[1];
								order[1] = s;
							}
						} else if (order[2] + idx * 4 == userSlot) {
							if (scores[2] == scores[1]
									&& tiebreaks[2] == tiebreaks[1]) {
								final byte s = order[2];
								order[2] = order[1];
								order[1] = s;
							}
						}

						if (order[0] + idx * 4 != userSlot
								&& order[1] + idx * 4 != userSlot) {
							userEliminated = true;
						} else {
							userEliminated = false;
						}
					}

					// Block winners go to even slots and runners-up to odd ones, e.g. block 2
					// fills slots 4 and 5 when layoutMode is even.
					bracketSlots[layoutMode % 2 * 16 + idx * 2] = (byte) (order[0] + idx * 4);
					bracketSlots[layoutMode % 2 * 16 + idx * 2 + 1] = (byte) (order[1] + idx * 4);
				}

				// Swaps runner-up slots in the first half with winner slots in the second half;
				// with teamSlotCount 32, slot 1 trades with 8, slot 3 with 10, and so on up to slot 7
				// with 14.
				for (int idx = 0; idx < teamSlotCount / 8; idx++) {
					final byte t = bracketSlots[layoutMode % 2 * 16
							+ idx * 2 + 1];
					bracketSlots[layoutMode % 2 * 16 +
							idx * 2 + 1] = bracketSlots[layoutMode % 2 * 16 + idx * 2 + teamSlotCount / 4];

					bracketSlots[layoutMode % 2 * 16 + idx * 2 + teamSlotCount / 4] = t;
				}
			}
		} else if (currentRound < 7) {
			// Starts true and turns false only if the tracked entry advances in this round.
			userEliminated = true;

			// Rounds 3 to 6 hold 8, 4, 2 and 1 matches; winners fill the next section starting at
			// bracketOffsets[currentRound-2].
			for (int idx = 0; idx < power(2, 6 - currentRound); idx++) {
				final byte result = resolveCardPair(
						bracketSlots[bracketOffsets[currentRound - 3] + idx * 2],
						bracketSlots[bracketOffsets[currentRound - 3] + idx * 2 + 1]);

				// Only a 3 sends the first entry through, so a draw advances the second.
				if (result == 3) {
					bracketSlots[bracketOffsets[currentRound - 2] + idx] =
							bracketSlots[bracketOffsets[currentRound - 3] + idx * 2];

					if (bracketSlots[bracketOffsets[currentRound - 3] + idx * 2] == sideSlots[0]) {
						userEliminated = false;
					}
				} else {
					bracketSlots[bracketOffsets[currentRound - 2] + idx] =
							bracketSlots[bracketOffsets[currentRound - 3] + idx * 2 + 1];

					if (bracketSlots[bracketOffsets[currentRound - 3] + idx * 2 + 1] == sideSlots[0]) {
						userEliminated = false;
					}
				}
			}
		}
	}

	/**
	 * Fills candidateList with this round's pairings, using the same formulas as playCupRound,
	 * and stores the tracked entry's opponent in sideSlots[1].
	 */
	private static void listCupFixtures() {
		candidateCount = 0;

		for (int idx = 0; idx < 64; idx++) {
			candidateList[idx] = -1;
		}

		if (currentRound < 3) {
			for (int idx = 0; idx < teamSlotCount >> 2; idx++) {
				candidateList[candidateCount * 4] = (byte) (idx * 4);
				candidateList[candidateCount * 4 + 1] = (byte) (idx * 4 + currentRound + 1);

				candidateCount++;

				candidateList[candidateCount * 4] = (byte) (idx * 4 + (4 - currentRound) / 2);
				candidateList[candidateCount * 4 + 1] = (byte) (idx * 4 + 3 - currentRound / 2);

				candidateCount++;
			}

			// teamSlotCount>>1 equals the number of pairs written above, two per block of four.
			for (int idx = 0; idx < teamSlotCount >> 1; idx++) {
				if (candidateList[idx << 2] == sideSlots[0]) {
					sideSlots[1] = candidateList[(idx << 2) + 1];
					break;
				}

				if (candidateList[(idx << 2) + 1] == sideSlots[0]) {
					sideSlots[1] = candidateList[idx << 2];
					break;
				}
			}
		} else if (currentRound < 7) {
			// Copies the pairs from this round's bracket section; sideSlots[1] keeps its old
			// value if the tracked entry is not among them.
			for (int idx = 0; idx < power(2, 6 - currentRound); idx++) {
				candidateList[candidateCount * 4] = bracketSlots[bracketOffsets[currentRound - 3] + idx * 2];
				candidateList[candidateCount * 4 + 1] = bracketSlots[bracketOffsets[currentRound - 3] + idx * 2 + 1];

				if (candidateList[candidateCount * 4] == sideSlots[0]) {
					sideSlots[1] = candidateList[candidateCount * 4 + 1];
				} else if (candidateList[candidateCount * 4 + 1] == sideSlots[0]) {
					sideSlots[1] = candidateList[candidateCount * 4];
				}

				candidateCount++;
			}
		}
	}

	// Integer power: base raised to exponent (exponent >= 0)
	private static int power(int base, int exponent) {
		int result = 1;
		for (int idx = 0; idx < exponent; idx++) {
			result *= base;
		}
		return result;
	}

	/**
	 * Zeroes every row and marks the first teamStats.length bracket slots empty with -1, so
	 * bracketSlots must be at least that long.
	 */
	private static void clearStats() {
		currentRound = 0;

		for (int idx = 0; idx < teamStats.length; idx++) {
			for (int sub = 0; sub < 7; sub++) {
				teamStats[idx][sub] = 0;
			}
			bracketSlots[idx] = -1;
		}
	}

	/**
	 * Writes teamId at a random position below teamSlotCount, copies its database value into column 0,
	 * and makes that position the tracked entry for both sideSlots[0] and userSlot.
	 */
	private static void placePlayerTeam(byte teamId, boolean avoidEnds) {

		int slot;

		if (avoidEnds) {
			// With avoidEnds set, it redraws while the slot holds a value below 32 that is a
			// multiple of 4; -1 % 4 is -1 in Java, so empty slots are accepted.
			do {
				slot = randomRange(0, teamSlotCount - 1);
			} while (slotTeams[slot] < 32 && slotTeams[slot] % 4 == 0);
		} else {
			slot = randomRange(0, teamSlotCount - 1);
		}

		slotTeams[slot] = teamId;
		teamStats[slot][0] = database[slotTeams[slot]];

		sideSlots[0] = slot;
		userSlot = slot;
	}

	/**
	 * Fills slotTeams either directly from teamPool, or with count distinct teamPool values in
	 * random order, then calls resetTimers.
	 */
	private static void shuffle(boolean randomDraw, int count) {

		if (cupMode == 1) {
			for (int idx = 0; idx < 16; idx++) {
				teamPool[idx] = (byte) idx;
			}
		}

		if (!randomDraw) {
			for (int idx = 0; idx < 16; idx++) {
				slotTeams[idx] = teamPool[idx];
			}

		} else {

			for (int idx = 0; idx < slotTeams.length; idx++) {
				slotTeams[idx] = -1;
			}

			int filled = 0;
			// Ends only when the first 16 teamPool entries offer at least count distinct values.
			while (filled < count) {
				int picked = randomRange(0, 15);
				// Step forward from the random pick until an unused entry is found
				while (true) {
					boolean taken = false;
					for (int prev = 0; prev < filled; prev++) {
						if (slotTeams[prev] == teamPool[picked]) {
							taken = true;
							break;
						}
					}
					if (!taken) {
						slotTeams[filled] = teamPool[picked];
						filled++;
						break;
					}
					picked++;
					picked = wrapIndex(picked, 16);
				}
			}
		}
		resetTimers();
	}

	/**
	 * Draws a standings table sorted like playCupRound's ranking. In cupMode 1 it shows the
	 * four rows of block tablePage; otherwise it shows four rows starting at rank tablePage among
	 * all teamSlotCount entries.
	 */
	private static void drawStatsPanel() {
		final int rankedCount = cupMode == 1 ? 4 : teamSlotCount;

		final byte[] slotIndexes = new byte[rankedCount];

		for (byte idx = 0; idx < rankedCount; idx++) {
			slotIndexes[idx] = idx;
		}

		final byte[] scores = new byte[rankedCount];
		final short[] tiebreaks = new short[rankedCount];

		if (cupMode == 1) {
			for (int idx = 0; idx < 4; idx++) {
				scores[idx] = teamStats[tablePage * 4 + idx][1];
				tiebreaks[idx] = readShort(teamStats[tablePage * 4 + idx], 5);
			}
		} else {
			for (int idx = 0; idx < rankedCount; idx++) {
				scores[idx] = teamStats[idx][1];
				tiebreaks[idx] = readShort(teamStats[idx], 5);
			}
		}

		for (int idx = 0; idx < rankedCount; idx++) {
			for (int j = idx + 1; j < rankedCount; j++) {
				if ((scores[idx] < scores[j]) || (scores[idx] == scores[j] && tiebreaks[idx] < tiebreaks[j])) {
					short temp = (short) scores[idx];
					scores[idx] = scores[j];
					scores[j] = (byte) temp;
					temp = (short) slotIndexes[idx];
					slotIndexes[idx] = slotIndexes[j];
					slotIndexes[j] = (byte) temp;

					final short h = tiebreaks[idx];

					tiebreaks[idx] = tiebreaks[j];
					tiebreaks[j] = h;
				}
			}
		}

		if (cupMode == 1) {

			// The letter follows tablePage, e.g. page 2 shows C.
			drawText(screenGraphics, labels[67] + " " + (char) ('A' + tablePage), 10, 63, 1, 0, 2);

			int arrowShift = 0;

			// The side arrows shift one pixel every two stateFrame steps.
			if (stateFrame % 4 < 2) {
				arrowShift = 0;
			} else {
				arrowShift = 1;
			}

			screenGraphics.setColor(0xB6C6D3);
			screenGraphics.fillTriangle(1 +
					(stateFrame % 4 < 2 ? 0 : 1), 64, 6 + arrowShift, 59, 6 + arrowShift,
					69);
			screenGraphics.fillTriangle(51 - (stateFrame % 4 < 2 ? 0 : 1), 64, 46 -
					(stateFrame % 4 < 2 ? 0 : 1), 59, 46 -
					(stateFrame % 4 < 2 ? 0 : 1), 69);
		} else {
			drawMenuButtons(88, 110, 43, 0);
		}

		screenGraphics.setClip(0, 0, 176, 208);
		screenGraphics.setColor(0xA0B2BE);
		screenGraphics.fillRect(13, 72, 146 + 4, 76 + 7);

		// Stripe 0 is the header, and the rows below it alternate between two shades.
		for (int idx = 0; idx < 5; idx++) {
			screenGraphics.setColor(idx == 0 ? 0xB6C6D3 : idx % 2 == 1 ? 0xDBE0E6 : 0xFFFFFF);
			screenGraphics.fillRect(13 + 1, 74 + 16 * idx, 146 + 2, 15);

		}

		for (int id = 0; id < 6; id++) {
			drawText(screenGraphics, labels[61 + id], 51 + id * 18 + 5, 77, 1, 1, 2);
		}

		for (int idx = 0; idx < 4; idx++) {
			if (cupMode == 1) {

				// The tracked entry blinks: its icon is drawn for 5 of every 10 animFrame values.
				if (tablePage * 4 + slotIndexes[idx] != userSlot || animFrame % 10 < 5) {
					drawTeamIcon(screenGraphics, slotTeams[tablePage * 4 + slotIndexes[idx]], 26,
							93 + idx * 16);

					drawFrame(screenGraphics, 26, 93 + idx * 16);
				}

				drawText(screenGraphics, "" + (idx + 1), 55, 93 + idx * 16, 1, 1,
						2);

				for (int id = 1; id < 5; id++) {
					drawText(screenGraphics, "" + teamStats[tablePage * 4 + slotIndexes[idx]][id],
							50 + id * 18 + 5,
							93 + idx * 16, 1, 1, 2);
				}

				// The last column shows the short at offset 5, the same value used as the
				// tiebreak.
				final short total = readShort(teamStats[tablePage * 4 + slotIndexes[idx]], 5);
				drawText(screenGraphics, "" + total, 145, 93 + idx * 16, 1, 1,
						2);
			} else {
				// In this mode tablePage scrolls through the overall ranking instead of selecting
				// a block.
				if (slotIndexes[tablePage + idx] != userSlot || animFrame % 10 < 5) {
					drawTeamIcon(screenGraphics, slotTeams[slotIndexes[idx + tablePage]], 26,
							93 + idx * 16);

					drawFrame(screenGraphics, 26, 93 + idx * 16);
				}

				drawText(screenGraphics, "" + (tablePage + idx + 1), 65, 93 + idx * 16, 1, 1,
						2);

				for (int x = 1; x < 5; x++) {
					drawText(screenGraphics, "" + teamStats[slotIndexes[idx + tablePage]][x],
							50 + x * 28 + 15, 93 + idx * 16, 1, 1, 2);
				}

				final short total = readShort(teamStats[slotIndexes[idx + tablePage]], 5);
				drawText(screenGraphics, "" + total, 205, 93 + idx * 16, 1, 1,
						2);
			}
		}
	}

	/**
	 * Draws first-round names and icons on both sides, then the connecting lines of each tier.
	 * Line colours show whether that tier has been played and whether the tracked entry is on the
	 * line.
	 */
	private static void drawBracket() {

		// With step 0 it draws 8 per side from slots 0 to 15, 16 pixels apart; with step 1 it
		// draws 4 per side from slots 16 to 23 at y = 63, 95, 127, 159.
		int step = layoutMode % 2;
		for (int iter = 0; iter < 8 / (1 + step); iter++) {
			int y = 47 + 8 * (1 + step) + iter * (16 + step * 16);

			int xLeft = 5 + step * 10;

			drawText(screenGraphics, teamCodes[slotTeams[bracketSlots[step * 16 + iter]]], xLeft - 11, y + 1, 1, 0, 2);

			if ((bracketSlots[step * 16 + iter] != sideSlots[0]) || animFrame % 10 < 5) {
				drawTeamIcon(screenGraphics, slotTeams[bracketSlots[step * 16 + iter]], xLeft + 16, y);
				drawFrame(screenGraphics, xLeft + 16, y);
			}

			int xRight = 171 - step * 10;
			drawText(screenGraphics, teamCodes[slotTeams[bracketSlots[step * 16 + iter + 8 / (1 + step)]]], xRight - 10, y + 1, 1, 0, 2);

			if ((bracketSlots[step * 16 + iter + 8 / (1 + step)] != sideSlots[0]) || animFrame % 10 < 5) {
				drawTeamIcon(screenGraphics, slotTeams[bracketSlots[step * 16 + iter + 8 / (1 + step)]], xRight - 30, y);
				drawFrame(screenGraphics, xRight - 30, y);
			}
		}

		screenGraphics.setClip(0, 0, 176, 208);

		// g counts down from the outer tier, which has 2^g segments (16 for g=4), to the final,
		// which has 2; odd layoutMode skips g=4 because only 8 entries per side are missing from that
		// layout.
		for (int g = 4; g > 0; g--) {
			if (layoutMode != 1 || g != 4) {
				for (int idx = 0; idx < 2 << g - 1; idx++) {
					// shift is -1 on the left (even idx) and +1 on the right; slope moves the
					// second pixel row up or down so lines are two pixels thick.
					int slope = idx % 4 <= 1 ? 1 : -1;
					int shift = idx % 2 * 2 - 1;

					// A tier counts as played once currentRound exceeds 6-g; unplayed lines stay
					// 0x00A2FF, and played ones are black, or 0xC000FF along the tracked entry.
					if (currentRound > 6 - g) {
						if (g == 1) {
							if (bracketSlots[28 + idx % 2] == sideSlots[0]) {
								screenGraphics.setColor(0xC000FF);
							} else {
								screenGraphics.setColor(0x000000);
							}
						} else {
							// (4-g)*(10-2*(4-g))*2 gives the tier's slot base: 0 for g=4, 16 for
							// g=3, 24 for g=2; g=1 reads slots 28 and 29 directly.
							if (bracketSlots[(4 - g) * (10 - 2 * (4 - g)) * 2 + idx % 2 * bitValues[g - 1] + idx / 2] == sideSlots[0]) {
								screenGraphics.setColor(0xC000FF);
							} else {
								screenGraphics.setColor(0x000000);
							}
						}
					} else {
						screenGraphics.setColor(0x00A2FF);
					}

					int y1 = 8 * (bitValues[4 - g] - 1) + idx / 2 * bitValues[4 + (4 - g)];
					int y2 = 8 * (bitValues[4 - (g - 1)] - 1) + idx / 2 / 2 * bitValues[4 + (4 - (g - 1))];

					for (int iy = 0; iy < 2; iy++) {
						screenGraphics.drawLine(5 + 166 *
								(idx % 2) - 35 * shift - 10 * (4 - g) * shift + 1 * shift, 59 + y1 + iy *
								slope, 5 + 166 *
								(idx % 2) - 35 * shift - 10 * (4 - g + 1) * shift, 59 + y1 + iy * slope);
					}

					if (g != 1) {
						// 16+(4-g)*(10-2*(4-g)) is the next tier's base, 16, 24 or 28 for g = 4,
						// 3, 2; a matching entry there means it advanced, so the connector takes
						// the played colour.
						if (bracketSlots[16 + (4 - g) * (10 - 2 * (4 - g)) + idx % 2 * bitValues[g - 2] + idx / 2 /
								2] ==
								bracketSlots[(4 - g) * (10 - 2 * (4 - g)) * 2 + idx % 2 * bitValues[g - 1] + idx / 2]
								&& currentRound > 6 - g + 1) {

							if (bracketSlots[16 + (4 - g) * (10 - 2 * (4 - g)) + idx % 2 * bitValues[g -
									2] + idx / 2 /
									2] ==
									sideSlots[0]) {
								screenGraphics.setColor(0xC000FF);
							} else {
								screenGraphics.setColor(0x0);
							}
						} else {
							screenGraphics.setColor(0x00A2FF);
						}

						for (int ix = 0; ix < 2; ix++) {
							screenGraphics.drawLine(5 + 166 *
									(idx % 2) - 35 * shift - 10 * (4 - g + 1) *
									shift + 1 *
									ix *
									shift, 59 + y1, 5 + 166 *
									(idx % 2) - 35 * shift - 10 *
									(4 - g + 1) * shift + 1 * ix * shift, 59 + y2);
						}
					}
				}
			}
		}

		// Leaves the clip at a 20x22 area, so later drawing through screenGraphics stays confined
		// to it until the clip is reset.
		screenGraphics.setClip(78, 103, 20, 22);
	}

	/**
	 * Layout: bytes 0 to 2 hold counters, 3 to 226 the 32 rows of 7, 227 to 258 bracketSlots, 259
	 * to 322 candidateList, 323 and 324 the difficulty indices, 325 to 356 slotTeams, 357 userEliminated
	 * and 358 lastResult. Counters are cast to byte, so they must stay within -128 to 127 to
	 * round-trip.
	 */
	private static void saveState() {
		recordBytes[0] = (byte) currentRound;
		recordBytes[1] = (byte) userSlot;
		recordBytes[2] = (byte) teamSlotCount;

		for (int idx = 0; idx < 32; idx++) {
			System.arraycopy(teamStats[idx], 0, recordBytes, 3 + idx * 7, 7);
		}

		System.arraycopy(bracketSlots, 0, recordBytes, 227, 32);
		System.arraycopy(candidateList, 0, recordBytes, 259, 64);

		recordBytes[323] = (byte) matchLengthIndex;
		recordBytes[324] = (byte) skillLevel;

		for (int idx = 0; idx < 32; idx++) {
			recordBytes[325 + idx] = slotTeams[idx];
		}

		if (userEliminated) {
			recordBytes[357] = 1;
		} else {
			recordBytes[357] = 0;
		}

		recordBytes[358] = lastResult;
	}

	/**
	 * Reverses saveState's layout and also restores sideSlots[0] from userSlot.
	 */
	private static void loadState() {
		currentRound = recordBytes[0];
		userSlot = recordBytes[1];
		sideSlots[0] = userSlot;
		teamSlotCount = recordBytes[2];

		for (int idx = 0; idx < 32; idx++) {
			System.arraycopy(recordBytes, 3 + idx * 7, teamStats[idx], 0, 7);
		}

		System.arraycopy(recordBytes, 227, bracketSlots, 0, 32);
		System.arraycopy(recordBytes, 259, candidateList, 0, 64);

		// Computed from the matchLengthIndex restored from byte 323, e.g. index 2 gives 7*60*1000 =
		// 420000.
		matchLengthIndex = recordBytes[323];
		timeLimit = matchDurations[matchLengthIndex] * 60 * 1000;
		skillLevel = recordBytes[324];

		for (int idx = 0; idx < 32; idx++) {
			slotTeams[idx] = recordBytes[325 + idx];
		}

		userEliminated = recordBytes[357] == 1;

		lastResult = recordBytes[358];
	}

	/**
	 * Opens the store named key, creating it if needed. A save overwrites record 1; a load reads
	 * record 1 if one exists, otherwise it seeds the store with the current state. Both buffer
	 * sizes cover the 359 bytes saveState writes.
	 */
	private static void persistState(boolean save, String key) {
		try {
			if (cupMode == 1) {
				recordBytes = new byte[364];
			} else {
				recordBytes = new byte[1393];
			}
			saveStore = RecordStore.openRecordStore(key, true);

			if (save) {
				saveState();
				// setRecord needs record 1 to exist; the first load on an empty store creates it,
				// since the first record added to a new store gets id 1.
				saveStore.setRecord(1, recordBytes, 0, recordBytes.length);
			} else {
				if (saveStore.getNumRecords() > 0) {
					saveStore.getRecord(1, recordBytes, 0);
					loadState();
				} else {
					saveState();
					saveStore.addRecord(recordBytes, 0, recordBytes.length);
				}
			}
			saveStore.closeRecordStore();
			recordBytes = null;
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	private static void allocateMatrix() {
		// Java zero-fills new arrays, so every cell starts as round 0.
		pairMatrix = new byte[teamSlotCount][teamSlotCount];
	}

	/**
	 * Lists every pair that pairMatrix schedules for the current round and sets the tracked
	 * entry's opponent. It then passes that opponent's slotTeams value to loadEntry.
	 */
	private static void findRoundMatches() {
		for (int idx = 0; idx < teamSlotCount * 2; idx++) {
			candidateList[idx] = -1;
		}

		int count = 0;

		for (byte y = 0; y < teamSlotCount; y++) {
			for (byte x = 0; x < teamSlotCount; x++) {
				if (pairMatrix[y][x] == currentRound) {
					candidateList[4 * count] = y;
					candidateList[4 * count + 1] = x;

					if (candidateList[count * 4] == sideSlots[0]) {
						sideSlots[1] = candidateList[count * 4 + 1];
					} else if (candidateList[count * 4 + 1] == sideSlots[0]) {
						sideSlots[1] = candidateList[count * 4];
					}

					count++;
				}
			}
		}

		loadEntry(1, slotTeams[sideSlots[1]], 0);
	}

	/**
	 * Scores every pair scheduled in pairMatrix for the current round, using the same points and
	 * result columns as playCupRound.
	 */
	private static void computeMatrixStats() {

		candidateCount = 0;

		for (int y = 0; y < teamSlotCount; y++) {
			for (int x = 0; x < teamSlotCount; x++) {
				if (pairMatrix[y][x] == currentRound) {

					final byte result = resolveCardPair(y, x);
					teamStats[y][5 - result]++;
					teamStats[x][1 + result]++;
					if (result == 3) {
						teamStats[y][1] += 3;
					} else if (result == 2) {
						teamStats[y][1]++;
						teamStats[x][1]++;
					} else {
						teamStats[x][1] += 3;
					}
				}
			}
		}
	}

	/**
	 * Builds the settings record in stateData; when cursorIndex is 120, bytes 0 to 231 keep their
	 * earlier content.
	 */
	private static void saveSettings() {
		if (cursorIndex != 120) {
			for (int idx = 0; idx < 216; idx++) {
				stateData[idx] = teamRecords[idx];
			}

			stateData[216] = (byte) levelIndex;
			System.arraycopy(nameBuffer, 0, stateData, 217, 14);
			stateData[231] = (byte) matchesPlayed;
		}

		stateData[232] = (byte) (soundToggle ? 1 : 0);
		stateData[233] = (byte) levelSetting;
		stateData[234] = (byte) modeIndex;

		// This runs after bytes 230 to 234 are set, so over its length choices replaces them;
		// storyChapter goes one byte past its end, e.g. 241 for length 10.
		System.arraycopy(choices, 0, stateData, 230, choices.length);

		stateData[230 + choices.length + 1] = storyChapter;

		// photoUnlocked takes bytes 243 to 260, followed by costumeCount at 261 and difficulty at 262.
		System.arraycopy(photoUnlocked, 0, stateData, 243, 18);

		stateData[262] = difficulty;
		stateData[261] = costumeCount;
	}
}
