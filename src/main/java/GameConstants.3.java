/*
 * Shared static state and helpers for a canvas-based game: integer math for fixed-point distances
 * and segment tests, big- and little-endian byte readers, loaders that pull a packed database,
 * glyph bytes and sound clips out of JAR resources, and drawing code for a minimap and a bubble.
 * The database image held in database feeds parseNames, loadEntry and loadRecords, which fill
 * the per-side name, point and playerRows tables that recordGoal later reads when it appends
 * five-byte event records. All audio goes through one soundPlayers array, so loadSounds must run before
 * playSound, and slot 11 can be released and reloaded on its own. drawRadar paints through
 * screenGraphics, so that field must be assigned before it is called.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every member is static, so instances carry no state of their own and all shared data lives in
 * the fields below.
 */
public final class GameConstants extends Canvas
  implements Runnable
{

  static int forwardAngle;
  static int upAngle;
  static int  timeLimit = 3000000;
  static boolean isVibrateEnabled = true;
  static boolean shootOutAllowed = true;
  static Image groundTileImage;

  static byte[][] glyphWidths;
  /**
   * The font tables below each hold two entries and are read as parallel arrays with a shared
   * index.
   */
  static final byte glyphHeights[] = {
    10, 5
  };
  static final byte letterSpacing[] = {
    0, 1
  };
  static final byte spaceWidths[] = {
    6, 3
  };

  static final byte accentHeights[] = {
    3, 3
  };

  static final byte accentWidths[] = {
    11, 4
  };

  /**
   * letterCodes, accentRows and accentAbove are parallel 20-entry tables, and one index selects an entry from
   * each.
   */
  static final byte letterCodes[] = {
    65, 79, 85, 65, 65, 69, 69, 73, 73, 79,
    79, 85, 85, 65, 65, 69, 79, 79, 67, 78
  };

  static final byte accentRows[] = {
    0, 0, 0, 1, 2, 1, 2, 1, 2, 1,
    2, 1, 2, 4, 3, 4, 3, 4, 5, 3
  };

  static final boolean accentAbove[] = {
    true, true, true, true, true, true, true, true, true, true,
    true, true, true, true, true, true, true, true, false, true
  };

  static int gameMode;

  static int colorLight = 0;
  static int colorA = 0;
  static int colorLightDimmed = 0;
  static int colorADimmed = 0;
  static boolean blinkFlag;
 
  static Random rng = new Random();
  static int formationCount = 0;
  static byte[] formationData;
  
  static short counters[][] = new short[2][statCount];

  /**
   * Holds up to 100 records of five bytes; recordGoal drops indexes of 100 or more, so the last
   * record ends at byte 499.
   */
  static byte eventBuffer[] = new byte[500];

  /**
   * Holds the whole /db.bin image: 32 entry rows of 16 bytes from byte 32, six-byte record rows
   * from byte 544, and the text pool that readString reads from byte 5152.
   */
  static byte[] database; 
  static String[] teamCodes = new String[32];
  static String[] teamNames = new String[2];
  static String[][] names = new String[2][16];
  static String[] slotPlayerNames = new String[11];
  static byte[][] teamGrades = new byte[2][4];
  /**
   * Two sides of 16 ten-byte slots, where side s, slot i starts at s*160 + i*10; bytes 0-3 are
   * inverted 2-bit fields, 4 a random pick, 5 and 6 raw bytes, 7 the low two bits, 8 the slot
   * index and 9 a tag.
   */
  static byte[] playerRows = new byte[320];
 
  static byte[] loadedSlots = new byte[2];

  private static boolean soundEnabled = true;
  /**
   * Clip slots filled by loadSounds and loadMusic; currentTrack is the slot last started and is
   * what stopCurrent acts on.
   */
  private static Player soundPlayers[];
  private static int currentTrack;

  static byte[][] teamStats;
  static byte[] slotTeams;
  static int teamSlotCount;
  private static Graphics screenGraphics;
  public static int screenState;
  private static boolean autoPlayFlag;
  private static boolean training;
  public static int teamANumber;
  public static int teamBNumber;
  static int matchPeriod;
  static int clockMinutes;
  static int clockSeconds;

  /**
   * Draws a 66 by 42 frame with a centre line, a 10 by 22 box at each end and a circle centred on
   * (88, 180), then one marker per actor.
   */
  private static void drawRadar() {
    screenGraphics.setColor(0xffffff);
    screenGraphics.setClip(0, 0, 176, 208);
    screenGraphics.drawRect(55, 159, 66, 42);
    screenGraphics.drawLine(88, 159, 88, 201);
    screenGraphics.drawRect(55, 169, 10, 22);
    screenGraphics.drawRect(111, 169, 10, 22);
    screenGraphics.drawArc(82, 174, 12, 12, 0, 360);
    for(int i = 0; i < 11; i++) {
      Actor actor;
      if((actor = GameState.teamA.members[i]) != null) {
        // Positions are fixed point with 12 fraction bits, centred on (88, 180); posX = 5<<12
        // gives x = 88 + 5 - 1 = 92.
        int x = 88 + (actor.posX >> 12) - 1,
                y = 180 + (actor.posY >> 12) - 1;
        screenGraphics.setColor(colorADimmed);
        screenGraphics.drawRect(x - 1, y - 1, 2, 2);
        screenGraphics.setColor(colorA);
        screenGraphics.drawLine(x, y, x, y);
      }
    }

    for(int j = 0; j < 11; j++) {
      Actor actor;
      if((actor = GameState.teamB.members[j]) != null) {
        int x1 = 88 + (actor.posX >> 12) - 1,
                y1 = 180 + (actor.posY >> 12) - 1;
        screenGraphics.setColor(colorLightDimmed);
        screenGraphics.drawRect(x1 - 1, y1 - 1, 2, 2);
        screenGraphics.setColor(colorLight);
        screenGraphics.drawLine(x1, y1, x1, y1);
      }
    }

    // blinkFlag flips on every call, so the player marker alternates between two fill colours from
    // frame to frame.
    if(blinkFlag) {
      blinkFlag = false;
      screenGraphics.setColor(0xffdc86);
    } else {
      blinkFlag = true;
      screenGraphics.setColor(0xe99e3e);
    }
    Actor player = Actor.player;
    int x2 = 88 + (player.posX >> 12) - 1,
            y2 = 180 + (player.posY >> 12) - 1;
    screenGraphics.fillRect(x2, y2, 4, 4);
    screenGraphics.setColor(0xc95102);
    screenGraphics.drawRect(x2 - 1, y2 - 1, 5, 5);
    // The second marker reads the flag after it has flipped, so both markers change colour on the
    // same frames.
    if(GameState.secondActor != null) {
      if(blinkFlag) {
        screenGraphics.setColor(0x4492ee);
      } else {
        screenGraphics.setColor(0x4476ee);
      }
      int x3 = 88 + (GameState.secondActor.posX >> 12) - 1,
              y3 = 180 + (GameState.secondActor.posY >> 12) - 1;
      screenGraphics.fillRect(x3, y3, 4, 4);
      screenGraphics.setColor(0x4ecc);
      screenGraphics.drawRect(x3 - 1, y3 - 1, 5, 5);
    }
  }

  private static int readIntBig(byte[] src, int start) {
    // Big-endian: bytes 00 00 01 02 give 258.
    return (src[start] & 0xff) << 24 | ((src[start + 1] & 0xff) << 16 | ((src[start + 2] & 0xff) << 8 | src[start + 3] & 0xff));
  }

  static short readShort(byte[] src, int offset) {
    // Big-endian and signed: bytes FF FE give -2.
    return (short) ((src[offset] & 0xff) << 8 | src[offset + 1] & 0xff);
  }

  private static int readIntLittle(byte[] src, int start) {
    // Little-endian, so bytes 02 01 00 00 give 258.
    return (src[start + 3] & 0xff) << 24 | ((src[start + 2] & 0xff) << 16 | ((src[start + 1] & 0xff) << 8 | src[start] & 0xff));
  }

  // Expands a 12-bit RGB value into an opaque 32-bit ARGB colour.
  static int expandColor(short c) {
    // Zero returns 0, which is fully transparent, not opaque black.
    if(c == 0) {
      return 0;
    }
    // Each nibble is copied into both halves of a byte: 0xF80 gives FF red, 88 green and 00 blue,
    // so 0xFFFF8800.
    return 0xff000000 + ((c & 0xf00) << 12) + ((c & 0xf00) << 8) + ((c & 0xf0) << 8) + ((c & 0xf0) << 4) + ((c & 0xf) << 4) + (c & 0xf);
  }

  // Number of significant bits in a non-negative value.
  private static int highestBit(int val) {
    // Binary search over thresholds: the result is the position of the top set bit, so 5 gives 2,
    // 255 gives 7, 256 gives 8, and 0 or 1 give 0.
    int result = 0;
    int shift;
    if(val >= 0x10000) {
      result += 16;
      shift = 0x1000000;
    } else {
      shift = 256;
    }
    if(val >= shift) {
      result += 8;
      shift <<= 4;
    } else {
      shift >>= 4;
    }
    if(val >= shift) {
      result += 4;
      shift <<= 2;
    } else {
      shift >>= 2;
    }
    if(val >= shift) {
      result += 2;
      shift <<= 1;
    } else {
      shift >>= 1;
    }
    if(val >= shift) {
      result++;
    }
    return result;
  }

  static int clamp(int val, int min, int max) {
    // max is tested first, so when min exceeds max every value above max returns max.
    if(val > max) {
      return max;
    }
    if(val < min) {
      return min;
    }
    return val;
  }

  static int randomRange(int min, int max) {
    if(max == min) {
      return min;
    }
    if(max < min) {
      int tmp = min;
      min = max;
      max = tmp;
    }
    // Both ends are inclusive: randomRange(1, 100) takes the remainder modulo 100 and adds 1,
    // giving 1 to 100.
    return Math.abs(rng.nextInt()) % (max - min + 1) + min;
  }

  // Approximates the length of a vector without a square root.
  static int approxMagnitude(int dx, int dy) {
    if(dx < 0) {
      dx = -dx;
    }
    if(dy < 0) {
      dy = -dy;
    }
    // smaller is the smaller component and the result is max plus 3/8 of min: (3, 4) gives 7 - 1 - 0
    // + 0 = 6 against a true length of 5.
    int smaller = dx <= dy ? dx : dy;
    return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
  }

  static int approxDistance(int dx, int dy) {
    if(dx < 0) {
      dx = -dx;
    }
    if(dy < 0) {
      dy = -dy;
    }
    // Shifting one factor down by 8 keeps the squares smaller, and sqrt scales by 16 again: dx =
    // 3<<12, dy = 4<<12 gives 48*12288 + 64*16384 = 1638400, whose result is close to 20480, that
    // is 5<<12.
    return sqrt((dx >> 8) * dx + (dy >> 8) * dy);
  }

  static int scaledMagnitude(int a, int b) {
    // Mixes the inputs with fixed ratios into u and v, doubles v, and measures the pair with
    // approxMagnitude.
    int u = b * 815 / 672 + a * 1342 / 1056;
    int v = b * 272 / 672 + a * -448 / 1056;
    return approxMagnitude(u, v << 1);
  }

  static boolean onOppositeSides(int px, int py, int x1, int y1, int x2, int y2) {
    // dirX and dirY hold the segment direction (x1-x2, y1-y2), and each test is the dot product of
    // that direction with an endpoint minus (px, py). The XOR is true when p projects strictly
    // between the endpoints: for (0,0)-(10,0), p = (5,3) gives 50 and -50, so true, and p = (15,0)
    // gives 150 and 50, so false.
    int dirX = x1 - x2;
    int dirY = y1 - y2;
    int c = (x2 * px - x1 * px) + (y2 * py - y1 * py);
    boolean s1 = (dirX * x1 + dirY * y1 + c) > 0;
    boolean s2 = (dirX * x2 + dirY * y2 + c) > 0;
    return s1 ^ s2;
  }

  static boolean isPointNearSegment(int px, int py, int x1, int y1, int x2, int y2, int tolerance) {
    // A point on an endpoint counts as near, because the strict sign test below would reject it.
    if((px == x1 && py == y1) || (px == x2 && py == y2)) {
      return true;
    }
    int dirX = x1 - x2;
    int dirY = y1 - y2;
    int c = (x2 * px - x1 * px) + (y2 * py - y1 * py);
    boolean s1 = (dirX * x1 + dirY * y1 + c) > 0;
    boolean s2 = (dirX * x2 + dirY * y2 + c) > 0;
    if(s1 ^ s2) {
      // area is the cross product of the segment and the point, which is twice the triangle area.
      // The tolerance is multiplied by the approximate length instead of dividing: for
      // (0,0)-(10,0) and p = (5,3), area is -30 and the length is 10, so tolerance 3 passes and 2
      // fails.
      int area = (dirX * py - dirY * px) + (x2 * y1 - x1 * y2);
      if(Math.abs(area) <= tolerance * approxMagnitude(dirX, dirY)) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  // Fixed-point square root by Newton iteration.
  static int sqrt(int val) {
    if(val == 0) {
      return 0;
    }
    int guess = val;
    int prev;
    do {
      prev = guess;
      // Newton step toward guess squared = 256*val, stopping when successive guesses differ by
      // less than 256 and returning the earlier one; for val = 100 the first step gives 178, the
      // change of 78 is under 256, and 100 is returned.
      guess = guess + val / guess * 256 >> 1;
    } while((prev >= guess ? prev - guess : guess - prev) >= 256);
    return prev;
  }

  static void printDebug(String msg) {
    try {
      // Throwing and catching at once makes printStackTrace print msg together with the current
      // call stack.
      throw new Exception(msg);
    } catch(Exception e) {

      e.printStackTrace();
    }
  }

  private static void loadTileData() {
    try {
      DataInputStream dis = new DataInputStream("/fo".getClass().getResourceAsStream("/fo"));
      formationCount = dis.readByte();
      // The first byte counts 67-byte entries; each byte read is stored as 255 minus its value,
      // which inverts its bits.
      formationData = new byte[formationCount * 67];
      for(int i = 0; i < formationData.length; i++) {
        formationData[i] = (byte) (255 - dis.readByte());
      }

      dis.close();
    } catch(Exception e) {

      e.printStackTrace();
    }
  }

  static void incrementCount(int team, int slot) {
    counters[team][slot]++;
  }

  static void recordGoal(int scoringTeam) {
    Character scorer;
    // Offset 99 credits the leader; otherwise the active character is used, and the local one when
    // there is none.
    if(matchPeriod == 99) {
      scorer = GameState.leader;
    } else
      if(Character.activeChar != null) {
        scorer = Character.activeChar;
      } else {
        scorer = Character.localChar;
      }
    int index;
    // The record slot follows the combined team count minus one.
    if((index = (GameState.teamB.count + GameState.teamA.count) - 1) >= 100) {
      return;
    }
    // Record layout: byte 0 action, 1 name reference, 2 seat index, 3 hour field or marker, 4
    // minutes.
    eventBuffer[index * 5] = (byte) scoringTeam;
    eventBuffer[index * 5 + 2] = (byte) scorer.seat.seatIndex;
    // Offsets 3 and 4 store the hour plus 90, offset 99 stores -2 or -1 depending on training,
    // and any other offset stores the plain hour.
    if(matchPeriod == 3 || matchPeriod == 4) {
      eventBuffer[index * 5 + 3] = (byte) (clockMinutes + 90);
    } else
      if(matchPeriod == 99) {
        if(training) {
          eventBuffer[index * 5 + 3] = -2;
        } else {
          eventBuffer[index * 5 + 3] = -1;
        }
      } else {
        eventBuffer[index * 5 + 3] = (byte) clockMinutes;
      }
    eventBuffer[index * 5 + 4] = (byte) clockSeconds;
    if(scorer.seat.seatIndex == 0) {
      for(int i = 0; i < 16; i++) {
        // == compares String references, so only the same stored object matches, and the byte
        // taken is the slot index that loadRecords wrote at offset 8. With no match, byte 1 keeps
        // its old value.
        if(slotPlayerNames[scorer.nameIndex] == names[0][i]) {
          eventBuffer[index * 5 + 1] = playerRows[0 + i * 10 + 8];
          break;
        }
      }

    } else {
      eventBuffer[index * 5 + 1] = (byte) scorer.nameIndex;
    }
    // The local score gains 5 when the action equals the scorer's seat index and loses 5
    // otherwise.
    if(scoringTeam == scorer.seat.seatIndex) {
      Character.localChar.score += 5;
    } else {
      Character.localChar.score -= 5;
    }
  }

  private static void loadDatabase() {
    database = new byte[19000];
    // readResource reads into this fixed 19000-byte buffer until it is full or the stream ends.
    readResource("/db.bin", database);
    parseNames();
  }

  private static void parseNames() {
    for(int i = 0; i < 32; i++) {
      // Each name is the three bytes at offset 3 of entry row i, decoded with the platform default
      // charset.
      teamCodes[i] = new String(database, 32 + i * 16 + 3, 3);
    }

  }

  private static void initSlotTable() {
    // The database loads on first use, which also fills teamCodes.
    if(database == null) {
      loadDatabase();
    }
    for(int i = 0; i < teamSlotCount; i++) {
      // slotTeams values act as byte offsets into the database image for the first teamSlotCount rows.
      teamStats[i][0] = database[slotTeams[i]];
    }

  }

  private static void loadEntry(int side, int idx, int markerChoice) {
    // Entry row layout: bytes 0-1 name offset, 2 name length, 12 hint, 13-14 first record number,
    // 15 a packed byte of four 2-bit fields.
    int pos = 32 + idx * 16;
    short nameRef = readShort(database, pos);
    pos += 2;
    byte nameLen = database[pos++];
    teamNames[side] = readString(nameRef, nameLen);
    pos += 3;
    // These skips pass the three name bytes parseNames reads at offsets 3-5 and six more bytes
    // unused here.
    pos++; pos++; pos++; pos++; pos++; pos++;
    if(side == 0) {
      teamANumber = database[pos++];
      GameState.teamB.setHint(teamANumber);
    } else {
      teamBNumber = database[pos++];
      GameState.teamA.setHint(teamBNumber);
    }
    // Entry 55, or entry 47 for side 1 in level mode 6, is tagged -1 or -2 by markerChoice instead of by
    // its index.
    if(idx == 55 || gameMode == 6 && idx == 47 && side == 1) {
      if(markerChoice == 0) {
        loadedSlots[side] = -1;
      } else {
        loadedSlots[side] = -2;
      }
    } else {
      loadedSlots[side] = (byte) idx;
    }
    short recIdx = readShort(database, pos);
    pos += 2;
    loadRecords(side, recIdx);
    byte packed = database[pos];
    // Fields are taken high bits first and stored as 3 minus the field, so 0x1B gives 3, 2, 1, 0.
    teamGrades[side][0] = (byte) (3 - (packed >> 6 & 3));
    teamGrades[side][1] = (byte) (3 - (packed >> 4 & 3));
    teamGrades[side][2] = (byte) (3 - (packed >> 2 & 3));
    teamGrades[side][3] = (byte) (3 - (packed & 3));
    // Runs after loadRecords and overwrites byte 9 of the first 11 slots on this side; slots 11-15
    // keep the raw record byte.
    for(int i = 0; i < 11; i++) {
      int off = side * 160 + i * 10;
        if(idx == 55 || gameMode == 6 && idx == 47 && side == 1) {
          playerRows[off + 9] = (byte) side;
        } else {
          playerRows[off + 9] = (byte) idx;
        }
    }

  }

  private static void loadRecords(int side, int start) {
    for(int i = 0; i < 16; i++) {
      int off = side * 160 + i * 10;
      // start is 1-based: start = 1 reads the first row at 544, just past the 32 entry rows of 16
      // bytes that begin at byte 32.
      int ptr = 544 + 6 * ((start + i) - 1);
      short nameRef = readShort(database, ptr);
      ptr += 2;
      byte nameLen = database[ptr++];
      names[side][i] = readString(nameRef, nameLen);
      // Record byte 3 supplies both its low two bits (offset 7) and its whole value (offset 9).
      playerRows[off + 7] = (byte) (database[ptr] & 3);
      playerRows[off + 9] = database[ptr];
      ptr++;
      short packed = (short) database[ptr];
      // Unlike loadEntry's packed byte, these fields are taken low bits first, each stored as 3
      // minus the field.
      playerRows[off + 0] = (byte) (3 - (packed & 3));
      playerRows[off + 1] = (byte) (3 - (packed >> 2 & 3));
      playerRows[off + 2] = (byte) (3 - (packed >> 4 & 3));
      playerRows[off + 3] = (byte) (3 - (packed >> 6 & 3));

      // Offset 4 is written only on these screen states or in auto-play, and otherwise keeps what
      // it held before.
      if(screenState == 103 || screenState == 110 || autoPlayFlag) {
        randomizeSlot(side, i);
      }
      ptr++;
      playerRows[off + 5] = database[ptr];
      ptr++;
      playerRows[off + 6] = database[ptr];
      playerRows[off + 8] = (byte) i;
    }

  }

  private static void randomizeSlot(int side, int slot) {
    int off = side * 160 + slot * 10;
    int roll;
    // Rolls 1-50 pick 1 (50%), 51-70 pick 0 (20%) and 71-100 pick 2 (30%).
    if((roll = randomRange(1, 100)) <= 50) {
      playerRows[off + 4] = 1;
    } else
      if(roll <= 70) {
        playerRows[off + 4] = 0;
      } else {
        playerRows[off + 4] = 2;
      }
  }

  private static int readResource(String resName, byte buf[]) {
    Object stream = null;
    try {
      stream = resName.getClass().getResourceAsStream(resName);
      // Reads until buf is full or the stream ends, since one call may deliver fewer bytes; the
      // count is returned, and -1 means an exception or an empty stream.
      int size = ((InputStream) (stream)).read(buf), n;
      while(size > 0 && (n = ((InputStream) (stream)).read(buf, size, buf.length - size)) > 0) size += n;
      ((InputStream) (stream)).close();
      return size;
    } catch(Exception e) {

      e.printStackTrace();
    }
    return -1;
  }

  private static String readString(int offset, int length) {
    char str[] = new char[length];
    for(int i = 0; i < length; i++) {
      // Offsets are relative to the text pool at byte 5152, and each byte becomes a char from 0 to
      // 255.
      str[i] = (char) (database[offset + 5152 + i] & 255);
    }

    return new String(str);
  }

  private static void loadSounds() {
    // A non-null table means the clips are already loaded, so this runs only once.
    if(soundPlayers != null) {
      return;
    }
    DataInputStream dis = null;
    try {
      dis = new DataInputStream("/so".getClass().getResourceAsStream("/so"));
      byte countBytes[] = new byte[4];
      dis.readFully(countBytes);
      // The header is a little-endian count followed by that many little-endian offsets; clip i
      // spans offset i to offset i+1, so the loop stops one short because the last offset only
      // closes the clip before it.
      int offsetCount = readIntLittle(countBytes, 0);
      byte offsets[] = new byte[offsetCount * 4];
      dis.readFully(offsets, 0, offsets.length);
      soundPlayers = new Player[offsetCount];
      for(int i = 0; i < soundPlayers.length - 1; i++) {
        byte buf2[] = new byte[readIntLittle(offsets, (i + 1) * 4) - readIntLittle(offsets, i * 4)];
        dis.readFully(buf2, 0, buf2.length);
        Object p;
        // Slots 0-4 are WAV, slot 5 AMR and the rest MIDI, and each one is realized right away.
        if(i < 5) {
          p = new ByteArrayInputStream(buf2);
          soundPlayers[i] = Manager.createPlayer(((java.io.InputStream) (p)), "audio/x-wav");
        } else {
          p = new ByteArrayInputStream(buf2);
          if(i == 5) {
            soundPlayers[i] = Manager.createPlayer(((java.io.InputStream) (p)), "audio/amr");
          } else {
            soundPlayers[i] = Manager.createPlayer(((java.io.InputStream) (p)), "audio/midi");
          }
        }
        soundPlayers[i].realize();
        ((InputStream) (p)).close();
      }

      dis.close();
    } catch(Exception e) {

      e.printStackTrace();
      try { dis.close(); } catch(Exception e2) { }
    }
    loadMusic();
  }

  private static void loadMusic() {
    // Slot 11 is skipped when already filled, so calling releaseMusic and then this method loads
    // it again.
    if(soundPlayers[11] != null) {
      return;
    }
    try {
      byte buf[] = new byte[11321];
      readResource("/mc.bin", buf);
      InputStream bais = new ByteArrayInputStream(buf);
      soundPlayers[11] = Manager.createPlayer(bais, "audio/midi");
      soundPlayers[11].realize();
      bais.close();
    } catch(Exception e) {

      e.printStackTrace();
    }
  }

  private static void releaseMusic() {
    if(soundPlayers[11] == null) {
      return;
    }
    try {
      // The player is stopped, deallocated and closed, then the slot is nulled and a collection is
      // requested.
      soundPlayers[11].stop();
      soundPlayers[11].deallocate();
      soundPlayers[11].close();
    } catch(Exception e) {

      e.printStackTrace();
    }
    soundPlayers[11] = null;
    System.gc();
  }

  public static void playSound(int i) {
    if(i < 0 || i >= soundPlayers.length) {
      return;
    }
    if(!soundEnabled) {
      return;
    }
    // Do not restart the same (or equivalent) sound while it is still playing.
    if(soundPlayers[i] == null || (currentTrack == i || (i == 10) && (currentTrack == 11)) && (soundPlayers[currentTrack] != null) && (soundPlayers[currentTrack].getState() == 0x190)) {
      return;
    }
    try {
      // The old clip is stopped before currentTrack changes, since stopCurrent acts on
      // currentTrack.
      stopCurrent();
      currentTrack = i;
      soundPlayers[currentTrack].start();
    } catch(Exception e) {

      e.printStackTrace();
    }
  }

  private static void stopCurrent()
    throws Exception {
    if(soundPlayers == null || soundPlayers[currentTrack] == null) {
      return;
    }
    // 400 and 300 are Player.STARTED and PREFETCHED: stopping a started clip leaves it prefetched,
    // so the second test then deallocates it.
    if(soundPlayers[currentTrack].getState() == 0x190) {
      soundPlayers[currentTrack].stop();
    }
    if(soundPlayers[currentTrack].getState() == 0x12c) {
      soundPlayers[currentTrack].deallocate();
    }
  }

  private static void drawBubble(Graphics g, int x, int y, int w, int h, int frameColor) {
    // Three round rectangles painted in order: a shadow at (x, y), a frame in colour frameColor at (x-2,
    // y-2), both w+4 by h+4, then a white w by h body, leaving 2 pixels of shadow to the right and
    // below.
    g.setClip(0, 0, 176, 208);
    g.setColor(0x8e4365);
    g.fillRoundRect(x, y, 4 + w, h + 4, 10, 10);
    g.setColor(frameColor);
    g.fillRoundRect(x - 2, y - 2, w + 4, h + 4, 10, 10);
    g.setColor(0xffffff);
    g.fillRoundRect(x, y, w, h, 10, 10);
  }

}
