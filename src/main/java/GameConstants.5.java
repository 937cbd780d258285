/*
 * Runs a group stage in blocks of four and then a knockout bracket over shared static arrays,
 * draws the standings and the bracket, and saves progress to a RecordStore. bidValue is the round
 * counter: rounds 0 to 2 pair entries inside each block of four and score them into cardStates.
 * After round 2 the top two of each block are written into bracketSlots, and rounds 3 to 6 advance
 * winners through bracketSlots. Before a round, collectCandidates or chooseSecondCard find the
 * pairings and the opponent of the tracked entry choiceIndices[0]. computeFeedback or
 * computeMatrixStats then score that round through resolveCardPair, while saveState and loadState
 * share one fixed byte layout that persistState wraps in opening and closing the store.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameConstants extends Canvas implements Runnable {

	static int moveCount;
	static int difficultyIndex2;
	static int frameCounter2 = 0;

	/**
	 * loadState multiplies these by 60*1000, so index 1 gives 5*60000 = 300000 for timeLimit.
	 */
	static final byte[] matchDurations = {3, 5, 7, 10, 20};

	static int timeLimit = 3000000;

	static Image backImage;
	static Graphics backGraphics;
	static Image overlayImage;

	private static boolean initialized = true;

	static final byte[] pairSizes = {3, 3};

	public static boolean fastMode = false;

	static short[] pageTable;
	static int cursor;
	static int endCursor;
	static int totalScore;
	static boolean finished;

	static short[] moveHistory = new short[228];
	static int frameCounter;
	static boolean active = true;
	static boolean abortFlag;
	static int backlogCount = 0;

	static byte[] colorCodes;
	static String[] cardNames = new String[32];

	static byte activeSlot;
	static byte[] historyBytes;

	/**
	 * One row per entry: column 0 holds a colorCodes value and column 1 the points. Columns 2, 3
	 * and 4 count wins, draws and losses, and readShort reads a short from offset 5 that serves as
	 * the tiebreak.
	 */
	static byte[][] cardStates;
	/**
	 * Qualifiers are written from slot 0, or from slot 16 when lastBid is odd; drawBoard reads
	 * later tiers from bases 16, 24 and 28.
	 */
	static byte[] bracketSlots;

	// Start offsets of each knockout round inside bracketSlots
	static final byte[] bracketOffsets;
	static final short[] bitValues;

	static byte[] cardOrder;
	static byte[] altIndex;

	/**
	 * Rounds 0 to 2 are group pairings and 3 to 6 knockout rounds; clearStats resets it to 0.
	 */
	static int bidValue;
	static int lastGuessIndex;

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
	static boolean cupDone;

	/**
	 * Serves as the entry count: there are animTimer/4 blocks, and placeRandomPeg draws positions
	 * 0 to animTimer-1.
	 */
	static int animTimer;
	static int fontMode;
	/**
	 * Its parity picks the layout: even writes qualifiers from slot 0 and drawBoard shows 8 rows
	 * per side, odd uses slot 16 and 4 rows.
	 */
	static int lastBid;

	static RecordStore saveStore;
	static byte[] recordBytes;

	/**
	 * Cell [y][x] holds the round in which entry y meets x; cells are compared with bidValue.
	 */
	static byte[][] pairMatrix;

	static int levelIndex;
	static int continueFlag;

	static byte[] recordBuf1;
	static byte[] defaultSettings;
	static byte[] nameBuffer;
	static byte[] bestTimes;

	static byte difficulty;
	static byte animSpeed;

	public static int animationPhase;

	private static Graphics screenGraphics;

	public static String[] labels;

	private static int cursorIndex;
	private static int animFrame;
	private static int tablePage;
	private static int difficultyIndex;
	private static int modeIndex;

	/**
	 * Index 0 is the tracked entry and index 1 its opponent in the current round.
	 */
	private static int[] choiceIndices;

	private static void computeFeedback() {
		candidateCount = 0;

		for (int idx = 0; idx < 64; idx++) {
			candidateList[idx] = -1;
		}

		// Pairs per block: round 0 gives (0,1),(2,3), round 1 gives (0,2),(1,3), round 2 gives
		// (0,3),(1,2), so each entry meets the other three once.
		if (bidValue < 3) {
			for (int idx = 0; idx < animTimer / 4; idx++) {

				final byte feedback = resolveCardPair(idx * 4, idx * 4 + bidValue + 1);
				cardStates[idx * 4][5 - feedback]++;
				cardStates[idx * 4 + bidValue + 1][1 + feedback]++;

				// A 3 gives the first entry 3 points, a 2 gives each entry 1, and any other value
				// gives the second entry 3.
				if (feedback == 3) {
					cardStates[idx * 4][1] += 3;
				} else if (feedback == 2) {
					cardStates[idx * 4][1]++;
					cardStates[idx * 4 + bidValue + 1][1]++;
				} else {
					cardStates[idx * 4 + bidValue + 1][1] += 3;
				}

				final byte feedback2 = resolveCardPair(idx * 4 + (4 - bidValue) / 2,
						idx * 4 + 3 - bidValue / 2);
				cardStates[idx * 4 + (4 - bidValue) / 2][5 - feedback2]++;
				cardStates[idx * 4 + 3 - bidValue / 2][1 + feedback2]++;

				if (feedback2 == 3) {
					cardStates[idx * 4 + (4 - bidValue) / 2][1] += 3;
				} else if (feedback2 == 2) {
					cardStates[idx * 4 + (4 - bidValue) / 2][1]++;
					cardStates[idx * 4 + 3 - bidValue / 2][1]++;
				} else {
					cardStates[idx * 4 + 3 - bidValue / 2][1] += 3;
				}
			}

			if (bidValue == 2) {
				for (int idx = 0; idx < animTimer / 4; idx++) {

					final byte[] scores = new byte[4];
					final short[] tiebreaks = new short[4];

					for (int sub = 0; sub < 4; sub++) {
						scores[sub] = cardStates[idx * 4 + sub][1];
						tiebreaks[sub] = readShort(cardStates[idx * 4 + sub], 5);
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
					if ((idx * 4 <= lastGuessIndex) && (lastGuessIndex <= idx * 4 + 3)) {
						if (order[3] + idx * 4 == lastGuessIndex) {
							if (scores[3] == scores[1]
									&& tiebreaks[3] == tiebreaks[1]) {
								final byte s = order[3];
								order[3] = order[1];
								order[1] = s;
							}
						} else if (order[2] + idx * 4 == lastGuessIndex) {
							if (scores[2] == scores[1]
									&& tiebreaks[2] == tiebreaks[1]) {
								final byte s = order[2];
								order[2] = order[1];
								order[1] = s;
							}
						}

						if (order[0] + idx * 4 != lastGuessIndex
								&& order[1] + idx * 4 != lastGuessIndex) {
							cupDone = true;
						} else {
							cupDone = false;
						}
					}

					// Block winners go to even slots and runners-up to odd ones, e.g. block 2
					// fills slots 4 and 5 when lastBid is even.
					bracketSlots[lastBid % 2 * 16 + idx * 2] = (byte) (order[0] + idx * 4);
					bracketSlots[lastBid % 2 * 16 + idx * 2 + 1] = (byte) (order[1] + idx * 4);
				}

				// Swaps runner-up slots in the first half with winner slots in the second half;
				// with animTimer 32, slot 1 trades with 8, slot 3 with 10, and so on up to slot 7
				// with 14.
				for (int idx = 0; idx < animTimer / 8; idx++) {
					final byte t = bracketSlots[lastBid % 2 * 16
							+ idx * 2 + 1];
					bracketSlots[lastBid % 2 * 16 +
							idx * 2 + 1] = bracketSlots[lastBid % 2 * 16 + idx * 2 + animTimer / 4];

					bracketSlots[lastBid % 2 * 16 + idx * 2 + animTimer / 4] = t;
				}
			}
		} else if (bidValue < 7) {
			// Starts true and turns false only if the tracked entry advances in this round.
			cupDone = true;

			// Rounds 3 to 6 hold 8, 4, 2 and 1 matches; winners fill the next section starting at
			// bracketOffsets[bidValue-2].
			for (int idx = 0; idx < power(2, 6 - bidValue); idx++) {
				final byte feedback = resolveCardPair(
						bracketSlots[bracketOffsets[bidValue - 3] + idx * 2],
						bracketSlots[bracketOffsets[bidValue - 3] + idx * 2 + 1]);

				// Only a 3 sends the first entry through, so a draw advances the second.
				if (feedback == 3) {
					bracketSlots[bracketOffsets[bidValue - 2] + idx] =
							bracketSlots[bracketOffsets[bidValue - 3] + idx * 2];

					if (bracketSlots[bracketOffsets[bidValue - 3] + idx * 2] == choiceIndices[0]) {
						cupDone = false;
					}
				} else {
					bracketSlots[bracketOffsets[bidValue - 2] + idx] =
							bracketSlots[bracketOffsets[bidValue - 3] + idx * 2 + 1];

					if (bracketSlots[bracketOffsets[bidValue - 3] + idx * 2 + 1] == choiceIndices[0]) {
						cupDone = false;
					}
				}
			}
		}
	}

	/**
	 * Fills candidateList with this round's pairings, using the same formulas as computeFeedback,
	 * and stores the tracked entry's opponent in choiceIndices[1].
	 */
	private static void collectCandidates() {
		candidateCount = 0;

		for (int idx = 0; idx < 64; idx++) {
			candidateList[idx] = -1;
		}

		if (bidValue < 3) {
			for (int idx = 0; idx < animTimer >> 2; idx++) {
				candidateList[candidateCount * 4] = (byte) (idx * 4);
				candidateList[candidateCount * 4 + 1] = (byte) (idx * 4 + bidValue + 1);

				candidateCount++;

				candidateList[candidateCount * 4] = (byte) (idx * 4 + (4 - bidValue) / 2);
				candidateList[candidateCount * 4 + 1] = (byte) (idx * 4 + 3 - bidValue / 2);

				candidateCount++;
			}

			// animTimer>>1 equals the number of pairs written above, two per block of four.
			for (int idx = 0; idx < animTimer >> 1; idx++) {
				if (candidateList[idx << 2] == choiceIndices[0]) {
					choiceIndices[1] = candidateList[(idx << 2) + 1];
					break;
				}

				if (candidateList[(idx << 2) + 1] == choiceIndices[0]) {
					choiceIndices[1] = candidateList[idx << 2];
					break;
				}
			}
		} else if (bidValue < 7) {
			// Copies the pairs from this round's bracket section; choiceIndices[1] keeps its old
			// value if the tracked entry is not among them.
			for (int idx = 0; idx < power(2, 6 - bidValue); idx++) {
				candidateList[candidateCount * 4] = bracketSlots[bracketOffsets[bidValue - 3] + idx * 2];
				candidateList[candidateCount * 4 + 1] = bracketSlots[bracketOffsets[bidValue - 3] + idx * 2 + 1];

				if (candidateList[candidateCount * 4] == choiceIndices[0]) {
					choiceIndices[1] = candidateList[candidateCount * 4 + 1];
				} else if (candidateList[candidateCount * 4 + 1] == choiceIndices[0]) {
					choiceIndices[1] = candidateList[candidateCount * 4];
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
	 * Zeroes every row and marks the first cardStates.length bracket slots empty with -1, so
	 * bracketSlots must be at least that long.
	 */
	private static void clearStats() {
		bidValue = 0;

		for (int idx = 0; idx < cardStates.length; idx++) {
			for (int sub = 0; sub < 7; sub++) {
				cardStates[idx][sub] = 0;
			}
			bracketSlots[idx] = -1;
		}
	}

	/**
	 * Writes peg at a random position below animTimer, copies its colorCodes value into column 0,
	 * and makes that position the tracked entry for both choiceIndices[0] and lastGuessIndex.
	 */
	private static void placeRandomPeg(byte peg, boolean avoidEnds) {

		int pos1;

		if (avoidEnds) {
			// With avoidEnds set, it redraws while the slot holds a value below 32 that is a
			// multiple of 4; -1 % 4 is -1 in Java, so empty slots are accepted.
			do {
				pos1 = randomRange(0, animTimer - 1);
			} while (cardOrder[pos1] < 32 && cardOrder[pos1] % 4 == 0);
		} else {
			pos1 = randomRange(0, animTimer - 1);
		}

		cardOrder[pos1] = peg;
		cardStates[pos1][0] = colorCodes[cardOrder[pos1]];

		choiceIndices[0] = pos1;
		lastGuessIndex = pos1;
	}

	/**
	 * Fills cardOrder either directly from altIndex, or with count distinct altIndex values in
	 * random order, then calls resetTimers.
	 */
	private static void pickPegs(boolean shuffle, int count) {

		if (fontMode == 1) {
			for (int idx = 0; idx < 16; idx++) {
				altIndex[idx] = (byte) idx;
			}
		}

		if (!shuffle) {
			for (int idx = 0; idx < 16; idx++) {
				cardOrder[idx] = altIndex[idx];
			}

		} else {

			for (int idx = 0; idx < cardOrder.length; idx++) {
				cardOrder[idx] = -1;
			}

			int filled = 0;
			// Ends only when the first 16 altIndex entries offer at least count distinct values.
			while (filled < count) {
				int picked = randomRange(0, 15);
				// Step forward from the random pick until an unused entry is found
				while (true) {
					boolean taken = false;
					for (int prev = 0; prev < filled; prev++) {
						if (cardOrder[prev] == altIndex[picked]) {
							taken = true;
							break;
						}
					}
					if (!taken) {
						cardOrder[filled] = altIndex[picked];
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
	 * Draws a standings table sorted like computeFeedback's ranking. In fontMode 1 it shows the
	 * four rows of block tablePage; otherwise it shows four rows starting at rank tablePage among
	 * all animTimer entries.
	 */
	private static void drawStatsPanel() {
		final int attempts = fontMode == 1 ? 4 : animTimer;

		final byte[] slotIndexes = new byte[attempts];

		for (byte idx = 0; idx < attempts; idx++) {
			slotIndexes[idx] = idx;
		}

		final byte[] scores = new byte[attempts];
		final short[] tiebreaks = new short[attempts];

		if (fontMode == 1) {
			for (int idx = 0; idx < 4; idx++) {
				scores[idx] = cardStates[tablePage * 4 + idx][1];
				tiebreaks[idx] = readShort(cardStates[tablePage * 4 + idx], 5);
			}
		} else {
			for (int idx = 0; idx < attempts; idx++) {
				scores[idx] = cardStates[idx][1];
				tiebreaks[idx] = readShort(cardStates[idx], 5);
			}
		}

		for (int idx = 0; idx < attempts; idx++) {
			for (int j = idx + 1; j < attempts; j++) {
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

		if (fontMode == 1) {

			// The letter follows tablePage, e.g. page 2 shows C.
			drawText(screenGraphics, labels[67] + " " + (char) ('A' + tablePage), 10, 63, 1, 0, 2);

			int mod = 0;

			// The side arrows shift one pixel every two animationPhase steps.
			if (animationPhase % 4 < 2) {
				mod = 0;
			} else {
				mod = 1;
			}

			screenGraphics.setColor(0xB6C6D3);
			screenGraphics.fillTriangle(1 +
					(animationPhase % 4 < 2 ? 0 : 1), 64, 6 + mod, 59, 6 + mod,
					69);
			screenGraphics.fillTriangle(51 - (animationPhase % 4 < 2 ? 0 : 1), 64, 46 -
					(animationPhase % 4 < 2 ? 0 : 1), 59, 46 -
					(animationPhase % 4 < 2 ? 0 : 1), 69);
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
			if (fontMode == 1) {

				// The tracked entry blinks: its icon is drawn for 5 of every 10 animFrame values.
				if (tablePage * 4 + slotIndexes[idx] != lastGuessIndex || animFrame % 10 < 5) {
					drawArrowUp(screenGraphics, cardOrder[tablePage * 4 + slotIndexes[idx]], 26,
							93 + idx * 16);

					drawFrame(screenGraphics, 26, 93 + idx * 16);
				}

				drawText(screenGraphics, "" + (idx + 1), 55, 93 + idx * 16, 1, 1,
						2);

				for (int id = 1; id < 5; id++) {
					drawText(screenGraphics, "" + cardStates[tablePage * 4 + slotIndexes[idx]][id],
							50 + id * 18 + 5,
							93 + idx * 16, 1, 1, 2);
				}

				// The last column shows the short at offset 5, the same value used as the
				// tiebreak.
				final short total = readShort(cardStates[tablePage * 4 + slotIndexes[idx]], 5);
				drawText(screenGraphics, "" + total, 145, 93 + idx * 16, 1, 1,
						2);
			} else {
				// In this mode tablePage scrolls through the overall ranking instead of selecting
				// a block.
				if (slotIndexes[tablePage + idx] != lastGuessIndex || animFrame % 10 < 5) {
					drawArrowUp(screenGraphics, cardOrder[slotIndexes[idx + tablePage]], 26,
							93 + idx * 16);

					drawFrame(screenGraphics, 26, 93 + idx * 16);
				}

				drawText(screenGraphics, "" + (tablePage + idx + 1), 65, 93 + idx * 16, 1, 1,
						2);

				for (int x = 1; x < 5; x++) {
					drawText(screenGraphics, "" + cardStates[slotIndexes[idx + tablePage]][x],
							50 + x * 28 + 15, 93 + idx * 16, 1, 1, 2);
				}

				final short total = readShort(cardStates[slotIndexes[idx + tablePage]], 5);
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
	private static void drawBoard() {

		// With step 0 it draws 8 per side from slots 0 to 15, 16 pixels apart; with step 1 it
		// draws 4 per side from slots 16 to 23 at y = 63, 95, 127, 159.
		int step = lastBid % 2;
		for (int iter = 0; iter < 8 / (1 + step); iter++) {
			int y = 47 + 8 * (1 + step) + iter * (16 + step * 16);

			int xLeft = 5 + step * 10;

			drawText(screenGraphics, cardNames[cardOrder[bracketSlots[step * 16 + iter]]], xLeft - 11, y + 1, 1, 0, 2);

			if ((bracketSlots[step * 16 + iter] != choiceIndices[0]) || animFrame % 10 < 5) {
				drawArrowUp(screenGraphics, cardOrder[bracketSlots[step * 16 + iter]], xLeft + 16, y);
				drawFrame(screenGraphics, xLeft + 16, y);
			}

			int xRight = 171 - step * 10;
			drawText(screenGraphics, cardNames[cardOrder[bracketSlots[step * 16 + iter + 8 / (1 + step)]]], xRight - 10, y + 1, 1, 0, 2);

			if ((bracketSlots[step * 16 + iter + 8 / (1 + step)] != choiceIndices[0]) || animFrame % 10 < 5) {
				drawArrowUp(screenGraphics, cardOrder[bracketSlots[step * 16 + iter + 8 / (1 + step)]], xRight - 30, y);
				drawFrame(screenGraphics, xRight - 30, y);
			}
		}

		screenGraphics.setClip(0, 0, 176, 208);

		// g counts down from the outer tier, which has 2^g segments (16 for g=4), to the final,
		// which has 2; odd lastBid skips g=4 because only 8 entries per side are missing from that
		// layout.
		for (int g = 4; g > 0; g--) {
			if (lastBid != 1 || g != 4) {
				for (int idx = 0; idx < 2 << g - 1; idx++) {
					// shift is -1 on the left (even idx) and +1 on the right; slope moves the
					// second pixel row up or down so lines are two pixels thick.
					int slope = idx % 4 <= 1 ? 1 : -1;
					int shift = idx % 2 * 2 - 1;

					// A tier counts as played once bidValue exceeds 6-g; unplayed lines stay
					// 0x00A2FF, and played ones are black, or 0xC000FF along the tracked entry.
					if (bidValue > 6 - g) {
						if (g == 1) {
							if (bracketSlots[28 + idx % 2] == choiceIndices[0]) {
								screenGraphics.setColor(0xC000FF);
							} else {
								screenGraphics.setColor(0x000000);
							}
						} else {
							// (4-g)*(10-2*(4-g))*2 gives the tier's slot base: 0 for g=4, 16 for
							// g=3, 24 for g=2; g=1 reads slots 28 and 29 directly.
							if (bracketSlots[(4 - g) * (10 - 2 * (4 - g)) * 2 + idx % 2 * bitValues[g - 1] + idx / 2] == choiceIndices[0]) {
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
								&& bidValue > 6 - g + 1) {

							if (bracketSlots[16 + (4 - g) * (10 - 2 * (4 - g)) + idx % 2 * bitValues[g -
									2] + idx / 2 /
									2] ==
									choiceIndices[0]) {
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
	 * to 322 candidateList, 323 and 324 the difficulty indices, 325 to 356 cardOrder, 357 cupDone
	 * and 358 lastResult. Counters are cast to byte, so they must stay within -128 to 127 to
	 * round-trip.
	 */
	private static void saveState() {
		recordBytes[0] = (byte) bidValue;
		recordBytes[1] = (byte) lastGuessIndex;
		recordBytes[2] = (byte) animTimer;

		for (int idx = 0; idx < 32; idx++) {
			System.arraycopy(cardStates[idx], 0, recordBytes, 3 + idx * 7, 7);
		}

		System.arraycopy(bracketSlots, 0, recordBytes, 227, 32);
		System.arraycopy(candidateList, 0, recordBytes, 259, 64);

		recordBytes[323] = (byte) difficultyIndex;
		recordBytes[324] = (byte) difficultyIndex2;

		for (int idx = 0; idx < 32; idx++) {
			recordBytes[325 + idx] = cardOrder[idx];
		}

		if (cupDone) {
			recordBytes[357] = 1;
		} else {
			recordBytes[357] = 0;
		}

		recordBytes[358] = lastResult;
	}

	/**
	 * Reverses saveState's layout and also restores choiceIndices[0] from lastGuessIndex.
	 */
	private static void loadState() {
		bidValue = recordBytes[0];
		lastGuessIndex = recordBytes[1];
		choiceIndices[0] = lastGuessIndex;
		animTimer = recordBytes[2];

		for (int idx = 0; idx < 32; idx++) {
			System.arraycopy(recordBytes, 3 + idx * 7, cardStates[idx], 0, 7);
		}

		System.arraycopy(recordBytes, 227, bracketSlots, 0, 32);
		System.arraycopy(recordBytes, 259, candidateList, 0, 64);

		// Computed from the difficultyIndex restored from byte 323, e.g. index 2 gives 7*60*1000 =
		// 420000.
		difficultyIndex = recordBytes[323];
		timeLimit = matchDurations[difficultyIndex] * 60 * 1000;
		difficultyIndex2 = recordBytes[324];

		for (int idx = 0; idx < 32; idx++) {
			cardOrder[idx] = recordBytes[325 + idx];
		}

		cupDone = recordBytes[357] == 1;

		lastResult = recordBytes[358];
	}

	/**
	 * Opens the store named key, creating it if needed. A save overwrites record 1; a load reads
	 * record 1 if one exists, otherwise it seeds the store with the current state. Both buffer
	 * sizes cover the 359 bytes saveState writes.
	 */
	private static void persistState(boolean save, String key) {
		try {
			if (fontMode == 1) {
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
		pairMatrix = new byte[animTimer][animTimer];
	}

	/**
	 * Lists every pair that pairMatrix schedules for the current round and sets the tracked
	 * entry's opponent. It then passes that opponent's cardOrder value to loadEntry.
	 */
	private static void chooseSecondCard() {
		for (int idx = 0; idx < animTimer * 2; idx++) {
			candidateList[idx] = -1;
		}

		int count = 0;

		for (byte y = 0; y < animTimer; y++) {
			for (byte x = 0; x < animTimer; x++) {
				if (pairMatrix[y][x] == bidValue) {
					candidateList[4 * count] = y;
					candidateList[4 * count + 1] = x;

					if (candidateList[count * 4] == choiceIndices[0]) {
						choiceIndices[1] = candidateList[count * 4 + 1];
					} else if (candidateList[count * 4 + 1] == choiceIndices[0]) {
						choiceIndices[1] = candidateList[count * 4];
					}

					count++;
				}
			}
		}

		loadEntry(1, cardOrder[choiceIndices[1]], 0);
	}

	/**
	 * Scores every pair scheduled in pairMatrix for the current round, using the same points and
	 * result columns as computeFeedback.
	 */
	private static void computeMatrixStats() {

		candidateCount = 0;

		for (int y = 0; y < animTimer; y++) {
			for (int x = 0; x < animTimer; x++) {
				if (pairMatrix[y][x] == bidValue) {

					final byte feedback = resolveCardPair(y, x);
					cardStates[y][5 - feedback]++;
					cardStates[x][1 + feedback]++;
					if (feedback == 3) {
						cardStates[y][1] += 3;
					} else if (feedback == 2) {
						cardStates[y][1]++;
						cardStates[x][1]++;
					} else {
						cardStates[x][1] += 3;
					}
				}
			}
		}
	}

	/**
	 * Builds the settings record in recordBuf1; when cursorIndex is 120, bytes 0 to 231 keep their
	 * earlier content.
	 */
	private static void saveSettings() {
		if (cursorIndex != 120) {
			for (int idx = 0; idx < 216; idx++) {
				recordBuf1[idx] = defaultSettings[idx];
			}

			recordBuf1[216] = (byte) levelIndex;
			System.arraycopy(nameBuffer, 0, recordBuf1, 217, 14);
			recordBuf1[231] = (byte) continueFlag;
		}

		recordBuf1[232] = (byte) (initialized ? 1 : 0);
		recordBuf1[233] = (byte) frameCounter2;
		recordBuf1[234] = (byte) modeIndex;

		// This runs after bytes 230 to 234 are set, so over its length historyBytes replaces them;
		// activeSlot goes one byte past its end, e.g. 241 for length 10.
		System.arraycopy(historyBytes, 0, recordBuf1, 230, historyBytes.length);

		recordBuf1[230 + historyBytes.length + 1] = activeSlot;

		// bestTimes takes bytes 243 to 260, followed by animSpeed at 261 and difficulty at 262.
		System.arraycopy(bestTimes, 0, recordBuf1, 243, 18);

		recordBuf1[262] = difficulty;
		recordBuf1[261] = animSpeed;
	}
}
