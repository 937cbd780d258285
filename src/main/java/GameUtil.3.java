/*
 * Holds the shared static state of a game canvas and the helpers that load packaged resources and
 * run a text-sequence screen. Binary resources are read into byte arrays: a database whose 16-byte
 * records are decoded into per-side labels, names and a 288-byte row table, an inverted frame
 * table, and a sound bank that becomes realized media players. On the story screen, drawMenu
 * renders the string at progress (or rangeCursor) in a layout picked by its two-character prefix.
 * handleInput advances progress, opens short side ranges of strings and, at fixed steps, loads two
 * slots and switches state. menuStrings must be loaded by loadMenu before drawMenu reads it;
 * handleInput does this first whenever needsReload is set.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every member shown is static, so this state is shared by the whole program, not by one canvas
 * instance.
 */
public final class GameUtil extends Canvas implements Runnable {

	static int cupMode;

	static final byte[] timeLimitOptions = { 3, 5, 7, 10, 20 };
	static byte[] buffer;
	public static int screenHeight = 204;
	public static String[] menuStrings;
	/**
	 * dialogY and contentTop are computed once from screenHeight when the class initializes (140
	 * with the initial 204), so later changes to screenHeight do not move them.
	 */
	static final int dialogY = screenHeight - 64;
	static final int contentTop = screenHeight - 64;
	/**
	 * -1 is drawn the same way as modes 1 to 6 by drawMenu.
	 */
	static int menuMode = -1;
	static int elapsedTime;
	static int progress;
	static int baseStep;
	/**
	 * rangeStart, rangeEnd and rangeCursor hold -1 when no side range is open; while rangeCursor
	 * is above 0, drawMenu shows menuStrings[rangeCursor] instead of menuStrings[progress].
	 */
	static int rangeStart;
	static int rangeEnd;
	static int rangeCursor;
	static int timeLimit = 3000000;
	static boolean active2 = true;
	static boolean musicOn = true;
	static Graphics screenGraphics;
	static Image backImage;
	static boolean needsReload;
	static StringBuffer textBuffer = new StringBuffer();
	public static String headerText = null;
	public static boolean running2 = true;
	static byte gameLevel;
	static String currentLevelName;
	static boolean leagueMode;
	static boolean hardMode;
	static byte[] choices;
	static byte[][] frameTable;
	static final byte[] offsets = { 10, 5 };
	static final byte[] blockOffsetsA = { 0, 1 };
	static final byte[] blockOffsetsB = { 6, 3 };
	static final byte[] flagBytes = { 3, 3 };
	static int lastSelection;
	static Image imageCache;
	static final byte[] blockOffsetsC = { 11, 4 };
	static final byte[] letterCodes = { 65, 79, 85, 65, 65, 69, 69, 73, 73, 79,
			79, 85, 85, 65, 65, 69, 79, 79, 67, 78 };
	static final byte[] letterClasses = { 0, 0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2,
			4, 3, 4, 3, 4, 5, 3 };
	static byte[][] playerStats;
	static byte[] cellColors;
	static int slotCount;
	static int phase;
	static int frameCount = 0;
	static byte[] decodedTable;
	/**
	 * Indexed first by side (0 or 1), then by the index passed to countHit.
	 */
	static short[][] counters = new short[2][((GameUtil) null).gridSize];
	/**
	 * 500 bytes hold 100 five-byte records, which matches the slot cutoff of 100 in queueCommand.
	 */
	static byte[] commandBuffer = new byte[500];
	static byte[] binaryData;
	static String[] itemNames = new String[32];
	static String[] labels = new String[2];
	static String[][] names = new String[2][16];
	static String[] slotKeys = new String[11];
	static byte[][] slotOffsets = new byte[2][4];
	/**
	 * Two sides of 144 bytes, each 16 rows of 9 bytes: bytes 0-3 come from a packed byte, 4 is the
	 * rolled kind, 5-6 are copied raw, 7 is two low bits and 8 is the row's entry number.
	 */
	static byte[] rowData = new byte[288];
	static byte[] photoDone;
	/**
	 * Per side, either the loaded slot number or the marker -1 or -2 chosen in loadSlot.
	 */
	static byte[] pairBuffer = new byte[2];
	static byte difficultyFlag;
	public static String[] strings;
	public static int screenCode;
	public static int nextState;
	/**
	 * When false, playTrack returns without playing anything.
	 */
	private static boolean introPlayed = true;
	private static Player[] players;
	private static int currentTrack;
	private static int sequence;
	private static int[] hintSlots;
	public static int anim;
	private static boolean autoAdvance;
	private static boolean flagAlt;
	public static int leftChoice;
	public static int rightChoice;
	static int mode;
	static int spriteIndex;
	static int cursor;

	/**
	 * Newton iteration in which each estimate is (prev + 256*n/prev) / 2, so it settles near a
	 * value whose square is 256*n. It stops once two successive estimates differ by less than 256
	 * and returns the earlier one; n of 0 returns early to avoid dividing by zero.
	 */
	static int integerSqrt(int n) {
		if (n == 0)
			return 0;
		int prev = n;
		while (true) {
			int next = prev + (n / prev << 8) >> 1;
			int diff = prev >= next ? prev - next : next - prev;
			if (diff < 256)
				return prev;
			prev = next;
		}
	}

	/**
	 * Wraps the message in an exception and prints its stack trace, so the log shows the message
	 * with the call site; the method itself never throws.
	 */
	static void logError(String s) {
		try {
			throw new Exception(s);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * The first byte is the frame count, also kept in frameCount; the table is count * 67 bytes.
	 * On a read error the trace is printed and decodedTable keeps whatever was read so far.
	 */
	private static void loadDecodedTable() {
		try {
			DataInputStream in = new DataInputStream("/fo".getClass()
					.getResourceAsStream("/fo"));
			int count = frameCount = in.readByte();
			decodedTable = new byte[count * 67];
			for (int j = 0; j < decodedTable.length; j++) {
				// stored inverted
				decodedTable[j] = (byte) (0xFF - in.readByte());
			}
			in.close();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * No result; side picks the row of counters and index the column.
	 */
	static void countHit(int side, int index) {
		counters[side][index]++;
	}

	/**
	 * Records a command into the command buffer and adjusts the user's rating
	 * depending on whether the command matches the acting side.
	 *
	 * @param cmd
	 *            the command byte to encode
	 */
	static void queueCommand(int cmd) {
		// The acting state is the alternate battle state in mode 99, otherwise the controlled
		// player if there is one, otherwise the user.
		PlayerState state;
		if (mode == 99) {
			state = Battle.altState;
		} else if (PlayerState.controlled != null) {
			state = PlayerState.controlled;
		} else {
			state = PlayerState.user;
		}
		// The record index is the total of both sides' counts minus one, so each new command gets
		// the next five-byte record.
		int slot = Battle.left.count + Battle.right.count - 1;
		if (slot >= 100)
			return;
		// Record layout: 0 command, 1 row number or state index, 2 side, 3 sprite or marker, 4
		// cursor.
		commandBuffer[slot * 5] = (byte) cmd;
		commandBuffer[slot * 5 + 2] = (byte) state.team.side;
		// Modes 3 and 4 store spriteIndex + 90; mode 99 stores -2 or -1 according to flagAlt;
		// other modes store spriteIndex as is.
		if (mode != 3 && mode != 4) {
			if (mode == 99) {
				if (flagAlt)
					commandBuffer[slot * 5 + 3] = -2;
				else
					commandBuffer[slot * 5 + 3] = -1;
			} else {
				commandBuffer[slot * 5 + 3] = (byte) spriteIndex;
			}
		} else {
			commandBuffer[slot * 5 + 3] = (byte) (spriteIndex + 90);
		}
		commandBuffer[slot * 5 + 4] = (byte) cursor;
		if (state.team.side == 0) {
			for (int i = 0; i < 16; i++) {
				// == compares String references, so a row matches only when slotKeys holds the
				// very object stored in names[0].
				if (slotKeys[state.index] == names[0][i]) {
					// Byte 8 of a row is the entry number written by loadSlotEntries, so on side 0
					// the record gets the matching row number.
					commandBuffer[slot * 5 + 1] = rowData[0 + i * 9 + 8];
					break;
				}
			}
		} else {
			commandBuffer[slot * 5 + 1] = (byte) state.index;
		}
		// The user's rating always moves by 5, up when the command equals the acting side and down
		// otherwise, whichever state was chosen above.
		if (cmd == state.team.side) {
			PlayerState.user.rating += 5;
			return;
		}
		PlayerState.user.rating -= 5;
	}

	/**
	 * The database is read into a fixed 19000-byte array before the names are parsed from it.
	 */
	private static void loadDatabase() {
		binaryData = new byte[19000];
		readResource("/db.bin", binaryData);
		parseNames();
	}

	/**
	 * 32 records of 16 bytes start at offset 32; the name is bytes 3 to 5 of each record, the same
	 * three bytes loadSlot skips.
	 */
	private static void parseNames() {
		for (int i = 0; i < 32; i++) {
			int offset = 32 + i * 16;
			itemNames[i] = new String(binaryData, offset + 3, 3);
		}

	}

	/**
	 * Loads the database on first use; each of the first slotCount stats rows gets the database
	 * byte found at the offset stored in cellColors.
	 */
	private static void fillLabels() {
		if (binaryData == null)
			loadDatabase();
		for (int i = 0; i < slotCount; i++)
			playerStats[i][0] = binaryData[cellColors[i]];
	}

	/**
	 * Loads the database entry of the given slot into the given side's state.
	 *
	 * @param playerIndex
	 *            0 = left side, 1 = right side
	 * @param slot
	 *            the slot index to load
	 * @param saveType
	 *            selects the marker (-1 for 0, else -2) stored for special
	 *            slots
	 */
	private static void loadSlot(int playerIndex, int slot, int saveType) {
		// Record at 32 + 16*slot: bytes 0-1 name offset, 2 name length, 3-11 skipped, 12 choice,
		// 13-14 first entry number, 15 packed byte.
		int i = 32 + 16 * slot;
		short nameOffset = readTableEntry(binaryData, i);
		i += 2;
		String s = decodeString(nameOffset, binaryData[i++]);
		labels[playerIndex] = s;
		i += 3;
		i++;
		i++;
		i++;
		i++;
		i++;
		i++;
		if (playerIndex == 0) {
			leftChoice = binaryData[i++];
			Battle.left.applyChoice(leftChoice);
		} else {
			rightChoice = binaryData[i++];
			Battle.right.applyChoice(rightChoice);
		}
		// Slot 0x37 always, and slot 0x2f on the right side during phase 6, store a marker instead
		// of the slot number; saveType 0 gives -1, anything else -2.
		if (slot == 0x37 || (phase == 6 && slot == 0x2f && playerIndex == 1))
			if (saveType == 0)
				pairBuffer[playerIndex] = -1;
			else
				pairBuffer[playerIndex] = -2;
		else
			pairBuffer[playerIndex] = (byte) slot;
		short firstEntry = readTableEntry(binaryData, i);
		i += 2;
		// Fills this side's 16 rows of names and rowData from the entry table, starting at
		// firstEntry.
		loadSlotEntries(playerIndex, firstEntry);
		byte packed = binaryData[i];
		// Four 2-bit fields from high to low, each stored as 3 minus the field; for example packed
		// 0x1B (00 01 10 11) gives 3, 2, 1, 0.
		slotOffsets[playerIndex][0] = (byte) (3 - (packed >> 6 & 0x3));
		slotOffsets[playerIndex][1] = (byte) (3 - (packed >> 4 & 0x3));
		slotOffsets[playerIndex][2] = (byte) (3 - (packed >> 2 & 0x3));
		slotOffsets[playerIndex][3] = (byte) (3 - (packed & 0x3));

		for (int row = 0; row < 11; row++) {
			int tableIdx = playerIndex * 144 + row * 9 + 9;
			// The same slot test as the marker choice above, negated: ordinary slots store the
			// slot number, marked ones store the side number.
			if (slot != 0x37 && (phase != 6 || slot != 0x2f || playerIndex != 1))
				rowData[tableIdx] = (byte) slot;
			else
				rowData[tableIdx] = (byte) playerIndex;
		}
		return;
	}

	/**
	 * firstEntry is 1-based: entry e is read from the record at 0x220 + (firstEntry + e - 1) * 6,
	 * fields read one after another.
	 */
	private static void loadSlotEntries(int side, int firstEntry) {
		for (int entry = 0; entry < 16; entry++) {
			int rowIdx = side * 144 + entry * 9;
			int pos = 0x220 + (firstEntry + entry - 1) * 6;
			short nameOffset = readTableEntry(binaryData, pos);
			pos += 2;
			String s = decodeString(nameOffset, binaryData[pos++]);
			names[side][entry] = s;
			rowData[rowIdx + 7] = (byte) (binaryData[pos++] & 0x3);
			// The sign extension from the byte cast does not matter, because every field below is
			// masked to two bits.
			short packed = (short) binaryData[pos++];
			// Unlike loadSlot, the fields are taken from low to high here; each is stored as 3
			// minus its value.
			rowData[rowIdx + 0] = (byte) (3 - (packed & 0x3));
			rowData[rowIdx + 1] = (byte) (3 - (packed >> 2 & 0x3));
			rowData[rowIdx + 2] = (byte) (3 - (packed >> 4 & 0x3));
			rowData[rowIdx + 3] = (byte) (3 - (packed >> 6 & 0x3));
			// The kind is rolled only on screen codes 103 and 110 or during auto-advance;
			// otherwise byte 4 keeps its previous value.
			if (screenCode == 103 || screenCode == 110 || autoAdvance)
				rollSlotKind(side, entry);
			rowData[rowIdx + 5] = binaryData[pos++];
			rowData[rowIdx + 6] = binaryData[pos++];
			rowData[rowIdx + 8] = (byte) entry;
		}
		return;
	}

	/**
	 * Stores a randomly rolled kind for the given side and slot: 1 for a roll
	 * up to 50, 0 up to 70, 2 above.
	 *
	 * @param sideIdx
	 *            0 or 1 (player side)
	 * @param slotIdx
	 *            slot index within the team
	 */
	private static void rollSlotKind(int sideIdx, int slotIdx) {
		// i is the start of the 9-byte row; only byte 4 is written.
		int i = sideIdx * 144 + slotIdx * 9;
		int roll = randomInRange(1, 100);
		if (roll <= 50)
			rowData[i + 4] = 1;
		else if (roll <= 70)
			rowData[i + 4] = 0;
		else
			rowData[i + 4] = 2;
		return;
	}

	/**
	 * Reads a named resource file from the packaged resources into the given
	 * byte array. Returns number of bytes read, or -1 on error.
	 */
	private static int readResource(String name, byte[] target) {
		try {
			// A missing resource makes getResourceAsStream return null, so the read throws and the
			// method returns -1.
			InputStream st = name.getClass().getResourceAsStream(name);
			// A single read call fills target from the start; the returned count may be less than
			// the resource size, and callers here ignore it.
			int len = st.read(target);
			st.close();
			return len;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Text lives 5152 bytes into the database; each byte is masked to 0-255 and used as a char, so
	 * offset 10 with length 3 reads bytes 5162 to 5164.
	 */
	private static String decodeString(int offset, int length) {
		char[] buf = new char[length];
		for (int k = 0; k < length; k++)
			buf[k] = (char) ((binaryData[offset + 5152 + k] & 0xff));
		String s = new String(buf);
		return s;
	}

	private static void loadSounds() {
		// Sounds are loaded only once; later calls return at once.
		if (players != null)
			return;
		try {
			DataInputStream dis = new DataInputStream("/so".getClass()
					.getResourceAsStream("/so"));
			// Header: a 4-byte count, then that many 4-byte offsets; sound i spans offsets i to
			// i+1, so the count gives one sound fewer than offsets.
			byte[] dataSize = new byte[4];
			dis.read(dataSize);
			int numSounds = readIntAt(dataSize, 0);
			byte[] localData = new byte[numSounds * 4];
			dis.readFully(localData, 0, numSounds * 4);
			// The array has one more element than the number of sounds read from the bank.
			players = new Player[numSounds - 1 + 1];
			for (int i = 0; i < numSounds - 1; i++) {
				int end = readIntAt(localData, (i + 1) * 4);
				int start = readIntAt(localData, i * 4);
				byte[] buff = new byte[end - start];
				dis.read(buff, 0, end - start);
				InputStream in;
				// the first two sounds are WAV, the rest MIDI
				if (i < 2) {
					in = new ByteArrayInputStream(buff);
					players[i] = Manager.createPlayer(in, "audio/x-wav");
				} else {
					in = new ByteArrayInputStream(buff);
					players[i] = Manager.createPlayer(in, "audio/midi");
				}
				// Any failure ends the loop silently, leaving the remaining players null.
				players[i].realize();
				in.close();
			}
			dis.close();
		} catch (Exception exception) {

		}
		loadBackingTrack();
	}

	/**
	 * Loads the background music MIDI (index 8) from /mc.bin.
	 */
	private static void loadBackingTrack() {
		// Index 8 is filled only if empty, so a track released by stopBackingTrack can be reloaded
		// later.
		if (players[8] != null)
			return;
		try {
			byte[] buf = new byte[8227];
			readResource("/mc.bin", buf);
			InputStream in = new ByteArrayInputStream(buf);
			players[8] = Manager.createPlayer(in, "audio/midi");
			players[8].realize();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and releases the background music player.
	 */
	private static void stopBackingTrack() {
		// Releases the player and clears index 8 so its memory can be reclaimed before the garbage
		// collector call.
		if (players[8] == null)
			return;
		try {
			players[8].stop();
			players[8].deallocate();
			players[8].close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		players[8] = null;
		System.gc();
	}

	/**
	 * Plays the sound at the given index, stopping the current sound first.
	 * Nothing happens if sound is disabled, the sound is missing, or the
	 * requested sound (or index 7 while index 8 plays) is already playing.
	 */
	public static void playTrack(int trackIndex) {
		// Out-of-range indexes are ignored rather than raising an error.
		if (trackIndex < 0 || trackIndex >= players.length)
			return;
		if (!introPlayed)
			return;
		// Reads as: missing player, or the same track (or 7 while 8 is current) whose player is in
		// the started state (400 in the Player API).
		if (players[trackIndex] == null
				|| (currentTrack == trackIndex || (trackIndex == 7 && currentTrack == 8))
				&& players[currentTrack] != null
				&& players[currentTrack].getState() == 400) {
			return;
		}
		try {
			// currentTrack is updated before start, so if start fails it still names the new
			// track; start errors are ignored.
			stopCurrentTrack();
			currentTrack = trackIndex;
			players[currentTrack].start();
		} catch (Exception exception) {

		}
		return;
	}

	private static void stopCurrentTrack() throws Exception {
		if (players == null || players[currentTrack] == null) {
			return;
		}
		// A started player is stopped first, which leaves it prefetched (300), so the following
		// check then deallocates it.
		if (players[currentTrack].getState() == 400) {
			players[currentTrack].stop();
		}
		if (players[currentTrack].getState() == 300)
			players[currentTrack].deallocate();
		return;
	}

	/**
	 * The color rectangle is shifted 2 up and left and the white panel covers its inside, leaving
	 * a 2-pixel colored border; the first rectangle shows as a 2-pixel edge past the right and
	 * bottom.
	 */
	private static void drawFrame(Graphics graphics, int x, int y,
			int panelW, int panelH, int color) {
		graphics.setClip(0, 0, 176, screenHeight);
		int outerW = panelW + 4;
		int outerH = panelH + 4;
		int arcW = 10;
		int arcH = 10;
		graphics.setColor(9323365);
		graphics.fillRoundRect(x, y, outerW, outerH, arcW, arcH);
		int fill = color;
		graphics.setColor(fill);
		graphics.fillRoundRect(x - 2, y - 2, outerW, outerH, arcW, arcH);
		fill = 16777215;
		graphics.setColor(fill);
		graphics.fillRoundRect(x, y, panelW, panelH, arcW, arcH);
		return;
	}

	/**
	 * The side range, if open, wins over progress; nothing is drawn while a reload is pending.
	 */
	private static void drawMenu(Graphics graphics) {
		int idx = rangeCursor > 0 ? rangeCursor : progress;
		if (needsReload)
			return;
		// the prefix of the text selects the layout
		if (menuStrings[idx].startsWith("~A"))
			menuMode = 1;
		else if (menuStrings[idx].startsWith("~B"))
			menuMode = 2;
		else if (menuStrings[idx].startsWith("~C"))
			menuMode = 3;
		else if (menuStrings[idx].startsWith("~M"))
			menuMode = 6;
		else if (menuStrings[idx].startsWith("~D"))
			menuMode = 4;
		else if (menuStrings[idx].startsWith("~E"))
			menuMode = 5;
		else if (menuStrings[idx].startsWith("~T"))
			menuMode = 7;
		else if (menuStrings[idx].startsWith("~F"))
			menuMode = 8;
		else if (menuStrings[idx].startsWith("~S"))
			menuMode = 9;
		else
			menuMode = 0;
		int caret;
		// 94 is the code of the caret used as line separator below.
		int firstCaret = menuStrings[idx].indexOf(94, 0);
		int lineCount;
		switch (menuMode) {
		case 7: {
			clearScreen(16777215);
			drawLabel(graphics, menuStrings[idx].substring(2),
					88,
					screenHeight >> 1, 0, 1, 2);
			break;
		}
		case 8: {
			clearScreen(16777215);
			// The label moves 15 pixels a frame outside 88-128 and 3 inside, so from 0 it goes 15,
			// 30, ... 90, then 93, 96, ... 129 and speeds up again; inside that band a different
			// draw mode is used.
			if (anim > 88 && anim <= 128) {
				anim += 3;
			} else {
				anim += 15;
			}
			if (anim <= 128 && anim >= 88) {
				drawLabel(graphics, menuStrings[idx].substring(2), anim, 87,
						0, 2, 1);
			} else {
				drawLabel(graphics, menuStrings[idx].substring(2), anim, 87,
						0, 2, 2);
			}
			break;
		}
		case -1:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			clearScreen(16777215);
			drawFrame(graphics, 3, contentTop, 168, 50, 16768274);
			if (menuMode >= 1 && menuMode <= 3) {
				Assets.frameSets[2].draw(graphics, menuMode - 1, 4, dialogY, 0);
			}
			drawWrappedText(menuStrings[idx].substring(2), 14, contentTop + 7,
					8, 0, 2, -1);
			break;
		// Unprefixed strings are drawn whole, centered vertically: lineCount is 1 plus the caret
		// count, so 3 lines start at 102 - 11 = 91.
		case 0:
			clearScreen(16777215);
			// '^' separates lines
			lineCount = 1;
			for (caret = firstCaret; caret >= 0; caret = menuStrings[idx]
					.indexOf(94, caret + 1)) {
				lineCount++;
			}
			drawWrappedText(menuStrings[idx],
					88,
					(screenHeight >> 1) - (lineCount >> 1) * 11, 11, 1, 2, -1);
			break;
		case 9: {
			clearScreen(16777215);
			lineCount = 1;
			for (caret = firstCaret; caret >= 0; caret = menuStrings[idx]
					.indexOf(94, caret + 1)) {
				lineCount++;
			}
			drawWrappedText(menuStrings[idx].substring(2),
					88,
					(screenHeight >> 1) - (lineCount >> 1) * 11 - 50, 11, 1, 2, -1);
			int optionStart = 0;
			int optionY = 114;
			// Each choice screen has its three option strings at a fixed start index; other
			// indexes keep start 0 and y 114.
			switch (idx) {
			case 11:
				optionStart = 110;
				optionY = 134;
				break;
			case 21:
				optionStart = 128;
				optionY = 114;
				break;
			case 31:
				optionStart = 134;
				optionY = 124;
				break;
			case 47:
				optionStart = 143;
				optionY = 114;
				break;
			case 52:
				optionStart = 152;
				break;
			case 58:
				optionStart = 158;
				optionY = 114;
				break;
			case 103:
				optionStart = 167;
				optionY = 114;
				break;
			}
			int lineOffset = 0;
			// lineOffset adds up the lines of earlier options so multi-line options stack; the
			// selected option gets a black bar behind it and a different text mode.
			for (int option = 0; option <= 2; option++) {
				lineCount = 1;
				for (caret = menuStrings[optionStart + option].indexOf(94, 0); caret >= 0; caret = menuStrings[optionStart
						+ option].indexOf(94, caret + 1)) {
					lineCount++;
				}
				if (option == choices[gameLevel]) {
					graphics.setColor(0);
					graphics.fillRoundRect(0, optionY - 4 + lineOffset * 11,
							176, lineCount * 11, 2, 2);
				}
				drawWrappedText(
						menuStrings[optionStart + option].substring(2),
						10,
						optionY + lineOffset * 11,
						8,
						0,
						choices[gameLevel] == option ? 0 : 2,
						-1);
				lineOffset += lineCount;
			}
			break;
		}
		}
		// Soft-key labels: strings[8] anchored at the right edge, strings[0] at the left.
		byte b = 1;
		byte b2 = 2;
		byte b3 = 3;
		drawLabel(graphics, strings[0x8], 171,
				screenHeight - 11 + 4, b, b2, b3);
		b = 1;
		b2 = 0;
		b3 = 3;
		drawLabel(graphics, strings[0x0], 5, screenHeight - 11 + 4, b, b2,
				b3);
	}

	/**
	 * Loads the menu sprite sheet and the string table and sets the start
	 * position of the text sequence for the current level.
	 */
	private static void loadMenu() {
		try {
			Assets.frameSets[2] = new AnimSheet();
			// The sheet is decoded here because drawMenu draws its frames for modes 1 to 3.
			Assets.frameSets[2].load("/ms.pbg");
			Assets.frameSets[2].decodeFrames(0, 0);
			// Cleared before reading, so a failed read leaves menuStrings null instead of a stale
			// table.
			menuStrings = null;
			DataInputStream in = new DataInputStream("".getClass()
					.getResourceAsStream("/string.bin"));
			// string.bin holds an unsigned 16-bit count followed by that many UTF strings.
			int count = in.readUnsignedShort();
			menuStrings = new String[count];
			for (int k = 0; k < count; k++) {
				menuStrings[k] = in.readUTF();
			}
			in.close();
			System.gc();
			menuMode = 0;
			rangeStart = -1;
			rangeEnd = -1;
			rangeCursor = -1;
			// Each level starts its sequence at a fixed string; for some levels hard mode chooses
			// another start.
			switch (gameLevel) {
			case 0:
				baseStep = 0;
				progress = baseStep;
				break;
			case 1:
				baseStep = hardMode ? 19 : 13;
				progress = baseStep;
				break;
			case 2:
				baseStep = hardMode ? 23 : 23;
				progress = baseStep;
				break;
			case 3:
				baseStep = hardMode ? 39 : 33;
				progress = baseStep;
				break;
			case 4:
				baseStep = hardMode ? 50 : 49;
				progress = baseStep;
				break;
			case 5:
				baseStep = hardMode ? 58 : 54;
				progress = baseStep;
				break;
			case 6:
				baseStep = hardMode ? 97 : 65;
				progress = baseStep;
				break;
			case 7:
				baseStep = 105;
				progress = baseStep;
				break;
			}
			// hardMode is cleared after every load, so it affects only the one load that follows
			// setting it.
			hardMode = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	private static void handleInput() {
		if (needsReload) {
			loadMenu();
			needsReload = false;
		}

		if (keyPressed(4096)) {

			nextState = 101;
			setState(5);
		} else if (keyPressed(8448)) {
			// Inside a side range the cursor steps forward; reaching rangeEnd closes the range and
			// display returns to progress.
			if (rangeCursor > 0) {
				rangeCursor++;
				if (rangeCursor >= rangeEnd) {
					rangeStart = -1;
					rangeEnd = -1;
					rangeCursor = -1;
				}
			} else {
				int cpu = -1;
				// At step 108 the ending is chosen: bit 0 of n is set while difficultyFlag is
				// below 5 (it counts up to 5), bit 1 when a photo group unlocks.
				if (progress == 108) {
					progress++;
					int n = 0;
					if (difficultyFlag < 5) {
						n = 1;
						difficultyFlag++;
					}
					int[] profile = { 0, 0, 0 };
					// Counts how often each of the three choices was made over levels 0 to 6; ties
					// go to the lower choice, so counts 3, 3, 1 give 0.
					for (int k = 0; k <= 6; k++) {
						profile[choices[k]]++;
					}
					// the most frequent choice decides which photos unlock
					int dominant = 0;
					if (profile[1] > profile[0])
						dominant = 1;
					if (profile[2] > profile[dominant])
						dominant = 2;
					// Each choice owns six photoDone entries unlocked in two groups of three; once
					// both are set nothing more unlocks.
					if (photoDone[dominant * 6] == 0) {
						n |= 2;
						photoDone[dominant * 6] = 1;
						photoDone[dominant * 6 + 1] = 1;
						photoDone[dominant * 6 + 2] = 1;
					} else if (photoDone[dominant * 6 + 3] == 0) {
						n |= 2;
						photoDone[dominant * 6 + 3] = 1;
						photoDone[dominant * 6 + 4] = 1;
						photoDone[dominant * 6 + 5] = 1;
					}
					// n = 1 shows string 173, n = 2 shows 174 and n = 3 shows both; n = 0 saves
					// and leaves at once.
					if (n == 0) {
						gameLevel = 0;
						persistGame(true);
						nextState = 101;
						setState(5);
						return;
					} else if (n == 1) {
						rangeStart = 173;
						rangeEnd = rangeStart + 1;
						rangeCursor = rangeStart;
					} else if (n == 2) {
						rangeStart = 174;
						rangeEnd = rangeStart + 1;
						rangeCursor = rangeStart;
					} else if (n == 3) {
						rangeStart = 173;
						rangeEnd = rangeStart + 2;
						rangeCursor = rangeStart;
					}
					persistGame(true);
				} else if (progress >= 109) {
					gameLevel = 0;
					persistGame(true);
					nextState = 101;
					setState(5);
					return;
				} else
					progress++;
				// Some steps open a side range that depends on earlier choices; for example step
				// 12 with choices[0] = 2 shows strings 119 to 121.
				switch (progress) {
				case 12:
					rangeStart = 113 + choices[0] * 3;
					rangeEnd = rangeStart + 3;
					rangeCursor = rangeStart;
					break;
				case 13:
					cpu = 0;
					break;
				case 19:
					rangeStart = 122 + Math.min(choices[0], 1) * 3;
					rangeEnd = rangeStart + 3;
					rangeCursor = rangeStart;
					break;
				case 22:
					rangeStart = 131 + choices[1];
					rangeEnd = rangeStart + 1;
					rangeCursor = rangeStart;
					break;
				case 23:
					cpu = 1;
					break;
				case 32:
					rangeStart = 137 + choices[2];
					rangeEnd = rangeStart + 1;
					rangeCursor = rangeStart;
					break;
				case 33:
					cpu = 2;
					break;
				case 39:
					rangeStart = 140;
					rangeEnd = rangeStart + 3;
					rangeCursor = rangeStart;
					break;
				case 49:
					cpu = 3;
					break;
				case 50:

					rangeStart = 149 + choices[3];
					rangeEnd = rangeStart + 1;
					rangeCursor = rangeStart;
					break;
				case 54:
					cpu = 4;
					break;
				case 57:
					rangeStart = 155 + choices[4];
					rangeEnd = rangeStart + 1;
					rangeCursor = rangeStart;
					break;
				case 59:
					rangeStart = 161 + choices[5];
					rangeEnd = rangeStart + 1;
					rangeCursor = rangeStart;
					break;
				case 60:
					cpu = 5;
					break;
				case 65:
					rangeStart = 164 + choices[5];
					rangeEnd = rangeStart + 1;
					rangeCursor = rangeStart;
					break;
				case 105:
					cpu = 6;
					break;
				case 107:
					rangeStart = 170 + choices[6];
					rangeEnd = rangeStart + 1;
					rangeCursor = rangeStart;
					break;
				}
				// autoAdvance is set before loadSlot so loadSlotEntries rolls a kind for every
				// row; side 0 always gets slot 0 and side 1 slot cpu + 1.
				if (cpu >= 0) {
					leagueMode = true;
					autoAdvance = true;
					sequence = 1;
					elapsedTime = 0;
					hintSlots[0] = 0;
					hintSlots[1] = cpu + 1;
					loadSlot(0, hintSlots[0], 0);
					loadSlot(1, hintSlots[1], 1);
					if (cpu < 3) {
						active2 = false;
						musicOn = false;
					} else {
						active2 = true;
						musicOn = true;
					}
					setState(6);
				}
			}
			// Resetting anim restarts the slide of mode 8 for the next string.
			anim = 0;
		}

		if (keyPressed(16)) {
			// Choices cycle through 0, 1, 2; adding 3 before the modulo keeps the downward step
			// non-negative, e.g. 0 becomes 2.
			choices[gameLevel] = (byte) ((choices[gameLevel] + 1) % 3);
		} else if (keyPressed(1)) {
			choices[gameLevel] = (byte) (((choices[gameLevel] - 1) + 3) % 3);
		}
	}

	/**
	 * Moves the selection by the given amount, wrapping at 18. When the
	 * selection moves into another group of three, the old group's images
	 * are released and the new group's photos are loaded.
	 *
	 * @param delta
	 *            amount to move the selection by
	 */
	private static void scrollBy(int delta) {
		// For example moving from 2 to 3 crosses from group 0 to group 1, so group 0's images are
		// dropped and group 1's photos loaded.
		System.gc();
		int oldSelection = lastSelection;
		lastSelection += delta;
		lastSelection %= 18;
		if (oldSelection / 3 != lastSelection / 3) {
			clearSlot(oldSelection);
			loadPhotos(lastSelection);
		}
		System.gc();
	}

	/**
	 * Clears the photograph images of the given selection's group.
	 *
	 * @param slotIdx
	 *            the selection index (0–17); divided by 3 gives the group
	 */
	private static void clearSlot(int slotIdx) {
		int row = slotIdx / 3;
		// The shared imageCache is dropped as well as the group's portrait and its icon at 1 +
		// group.
		imageCache = null;
		Actor.portraits[row] = null;
		Assets.icons[1 + row] = null;
	}

}
