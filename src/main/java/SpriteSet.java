/*
 * Loads sprite sets and draws them on a 240x320 screen, in two forms. readFrames reads a set from
 * a stream: type 204 loads a run-length encoded pixel resource through loadData, and any other
 * type reads source regions and multi-part frames; every type then reads grouped animation
 * entries. paint must run after readFrames; it clips to the screen and sends packed sets to
 * drawPacked and all others to drawFrame. drawPacked decodes into the shared pixelBuffer and draws
 * it with drawRGB, while drawFrame draws each part from a cached image or a tile sheet. Images,
 * palettes, the pixel buffer and the packed decoding parameters are static and shared by every
 * instance.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSet
{
    /**
     * With value 1, drawPacked recolors five fixed colors and may draw the overlay block. With
     * value 0, the recoloring happens only when the mode passed to drawPacked is nonzero.
     */
    int colorMode;

    /**
     * One entry per sprite: a byte offset into overlayData, or -1 when the sprite has no overlay.
     * It is only filled when loadData reads the resource named by ByteUtil.strings[181].
     */
    short[] overlayOffsets;

    byte[] overlayData;

    short[] animEntries;

    short[] groupStarts;

    byte[] groupSizes;

    /**
     * Number of low bits in each packed byte that hold the palette index, read from the resource
     * header. It is static, so each loadData call overwrites it for all packed sets.
     */
    static int indexShift;

    static int indexMask;

    /**
     * The shown code reads this only in readFrames, as a null check. loadData allocates it, so
     * only the first packed set loads strings[192] and sets up the palettes.
     */
    static int[][] tables;

    /**
     * Slot 0 draws type 195 sets and slot 1 draws types 197 to 201.
     */
    static SpriteRenderer[] sheets = new SpriteRenderer[10];

    /**
     * 204 selects packed drawing, 195 and 197 to 201 select the tile sheets, and any other value
     * draws from images[frameType - 195].
     */
    int frameType;

    int imageIndex;

    /**
     * Four shorts per region: source x, source y, width, height. They are stored as shorts and
     * read back with & 0xFFFF, so values up to 65535 keep their value.
     */
    short[] regions;

    /**
     * Each frame holds four shorts per part: region index, flip bits, x offset and y offset.
     */
    short[][] frames;

    /**
     * Four bytes per sprite: unsigned width, unsigned height, then signed x and y offsets.
     */
    byte[] spriteInfo;

    byte[] pixelData;

    /**
     * Start of each sprite's run-length data inside pixelData.
     */
    int[] pixelOffsets;

    static Image[] images;

    static int[] pixelBuffer;

    static int[][] palettes;

    /**
     * frame is a frame index for region sets and a sprite index for packed sets. flags reaches
     * only drawPacked, and flipY is ignored for packed sets.
     */
    final void paint(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int flags) {
        g.setClip(0, 0, 240, 320);
        if (frameType == 204) {
            drawPacked(g, x, y, flipX, frame, flags);
            return;
        }
        drawFrame(g, x, y, flipX, flipY, frame);
    }

    /**
     * A part is culled when none of it overlaps the screen. flipX and flipY mirror the part's
     * offset around (x, y), and bits 0 and 1 of the part flags add a mirror on each axis. Example
     * with flipX, part flag 0, offset 10, width 16, x 100: drawX = 90 - 16 = 74, so the part
     * covers 74..89, the mirror of 110..125.
     */
    private void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame) {
        Image image = images[imageIndex];
        short[] parts = frames[frame];
        for (int i = 0; i < parts.length; i += 4) {
            // Each region takes four shorts, so the part's region index is multiplied by 4.
            int region = ((parts[i] & 0xFFFF) << 2);
            int partFlags = parts[i + 1] & 0xFFFF;
            int srcX = regions[region] & 0xFFFF;
            int srcY = regions[region + 1] & 0xFFFF;
            int width = regions[region + 2] & 0xFFFF;
            int height = regions[region + 3] & 0xFFFF;
            boolean mirrorX = flipX ^ ((partFlags & 0x1) != 0);
            boolean mirrorY = flipY ^ ((partFlags & 0x2) != 0);
            int drawX = flipX ? (x - parts[i + 2]) : (x + parts[i + 2]);
            int drawY = flipY ? (y - parts[i + 3]) : (y + parts[i + 3]);
            if (mirrorX)
                drawX -= width;
            if (mirrorY)
                drawY -= height;
            int transform = transformOf(mirrorX, mirrorY);
            if (drawX + width >= 0 && drawX < 240 && drawY + height >= 0 && drawY < 320)
                if (frameType == 195) {
                    // Tile sheets take the raw region index rather than the source rectangle.
                    sheets[0].drawTile(g, parts[i] & 0xFFFF, drawX, drawY, transform);
                } else if (frameType >= 197 && frameType <= 201) {
                    sheets[1].drawTile(g, parts[i] & 0xFFFF, drawX, drawY, transform);
                } else {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawX and drawY give the
                    // top-left corner.
                    g.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 20);
                }
        }
    }

    /**
     * Bit 0x80 of flags asks for the overlay, and the remaining bits form the mode. When flipX is
     * set, the sprite is mirrored inside its own box, which moves left by width plus offsetX.
     * width * height has to fit the 2048-entry pixelBuffer.
     */
    private void drawPacked(Graphics g, int x, int y, boolean flipX, int sprite, int flags) {
        int overlay = (flags & 0x80) != 0 ? 1 : 0;
        int mode = flags & 0xFFFFFF7F;
        int width = spriteInfo[sprite * 4] & 0xFF;
        int height = spriteInfo[sprite * 4 + 1] & 0xFF;
        byte offsetX = spriteInfo[sprite * 4 + 2];
        byte offsetY = spriteInfo[sprite * 4 + 3];
        x += flipX ? (-width - offsetX) : offsetX;
        y += offsetY;
        if (x + width >= 0 && x < 240 && y + height >= 0 && y < 320) {
            int pos = 0;
            int total = width * height;
            int src = pixelOffsets[sprite];
            int[] palette = palettes[0];
            // run-length encoded pixels: upper bits hold the run length, lower bits the palette index
            while (pos < total) {
                int packed = pixelData[src++] & 0xFF;
                // Each byte covers run + 1 pixels, because the fill loop below includes end.
                // Example: with indexShift 5 the mask is 31, so byte 67 gives run 2 and palette
                // index 3, and fills three pixels.
                int run = packed >> indexShift;
                int color = palette[packed & indexMask];
                // This check runs before the next one. With colorMode 0 and mode 3, a matching
                // color becomes -65356 here, and that no longer matches the list below.
                if (colorMode == 1 || (mode == 3))
                    if (color == -2236963 || color == -1 || color == -3355444 || color == -3421237 || color == -5592406)
                        color = -65356;
                if (colorMode == 0 && mode != 0 && (color == -2236963 || color == -1 || color == -3355444 || color == -3421237 || color == -5592406))
                    color = -16777216;
                int end = pos + run;
                for (; pos <= end; pos++)
                    pixelBuffer[pos] = color;
            }
            // The 5x5 overlay goes into the buffer before the horizontal flip, so it is mirrored
            // together with the sprite. The first short is the buffer index of the block's
            // top-left pixel. An overlayOffsets entry of -1 means the sprite has no overlay.
            if (colorMode == 1 && (overlay != 0) && overlayOffsets[sprite] != -1) {
                int offset = overlayOffsets[sprite];
                int dst = ByteUtil.readShort(overlayData, offset);
                offset += 2;
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 5; col++)
                        pixelBuffer[dst++] = palette[overlayData[offset++]];
                    // Moves dst to the same column on the next buffer row, since each row is width
                    // pixels long.
                    dst += width - 5;
                }
            }
            if (flipX) {
                // last tracks the end of the previous row. Example with width 4: row 0 swaps
                // indices 0..3 and row 1 swaps indices 4..7.
                int last = -1;
                for (int row = 0; row < height; row++) {
                    last++;
                    int left = last;
                    last = last + width - 1;
                    int right = last;
                    for (; left < right; left++, right--) {
                        int tmp = pixelBuffer[left];
                        pixelBuffer[left] = pixelBuffer[right];
                        pixelBuffer[right] = tmp;
                    }
                }
            }
            // processAlpha is true, so palette entry 0 (value 0, alpha 0) stays transparent.
            g.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
        }
    }

    /**
     * Maps mirror flags to MIDP Sprite transforms: 2 is TRANS_MIRROR for a horizontal mirror, 1 is
     * TRANS_MIRROR_ROT180 for a vertical one, and 3 is TRANS_ROT180 for both.
     */
    static int transformOf(boolean mirrorX, boolean mirrorY) {
        if (mirrorX)
            return mirrorY ? 3 : 2;
        return mirrorY ? 1 : 0;
    }

    private void loadData(String path) throws Exception {
        DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
        dataInputStream.skipBytes(4);
        indexShift = dataInputStream.readUnsignedByte();
        // Subtraction binds tighter than the shift, so this is 255 >> (8 - indexShift). Example:
        // shift 5 gives 31, the low five bits.
        indexMask = 255 >> 8 - indexShift;
        int dataSize = dataInputStream.readInt();
        int paletteCount = dataInputStream.readUnsignedByte();
        dataInputStream.skip(1L);
        tables = new int[3][32];
        // The file's palettes are skipped, at 32 two-byte entries each; colors come from
        // initPalettes instead.
        dataInputStream.skip(paletteCount * 32 * 2);
        pixelData = new byte[dataSize];
        dataInputStream.readFully(pixelData);
        int spriteCount = dataInputStream.readUnsignedShort();
        spriteInfo = new byte[spriteCount * 4];
        dataInputStream.readFully(spriteInfo);
        pixelOffsets = new int[spriteCount];
        for (int i = 0; i < spriteCount; i++)
            pixelOffsets[i] = dataInputStream.readInt();
        // This compares references with ==, so the overlay section is read only when the same
        // string object from ByteUtil.strings[181] is passed, as readFrames does.
        if (path == ByteUtil.strings[181]) {
            overlayOffsets = new short[spriteCount];
            for (int i = 0; i < spriteCount; i++)
                overlayOffsets[i] = dataInputStream.readShort();
            // The overlay size is a signed short, so it must stay below 32768.
            overlayData = new byte[dataInputStream.readShort()];
            dataInputStream.readFully(overlayData);
        }
        dataInputStream.close();
    }

    /**
     * Fills three 32-entry palettes with the same colors. drawPacked reads only palettes[0].
     */
    private static void initPalettes() {
        palettes[0][0] = 0;
        palettes[0][1] = -8961024;
        palettes[0][2] = -6728448;
        palettes[0][3] = -11193600;
        palettes[0][4] = -6719676;
        palettes[0][5] = -8952269;
        palettes[0][6] = -3364267;
        palettes[0][7] = -5596843;
        palettes[0][8] = -2245786;
        palettes[0][9] = -16776995;
        palettes[0][10] = -16776961;
        palettes[0][11] = -8841;
        palettes[0][12] = -1;
        palettes[0][13] = -14540033;
        palettes[0][14] = -13421569;
        palettes[0][15] = -16777029;
        palettes[0][16] = -2236963;
        palettes[0][17] = -3355444;
        palettes[0][18] = -16777080;
        palettes[0][19] = -16777165;
        palettes[0][20] = -10066330;
        palettes[0][21] = -7829368;
        palettes[0][22] = -5592406;
        palettes[0][23] = -1118482;
        palettes[0][24] = -65281;
        palettes[0][25] = -5592406;
        palettes[0][26] = -8974080;
        palettes[0][27] = -5631744;
        palettes[0][28] = -1170944;
        palettes[0][29] = -16777216;
        palettes[0][30] = -12298957;
        palettes[0][31] = -7829368;
        palettes[1][0] = 0;
        palettes[1][1] = -8961024;
        palettes[1][2] = -6728448;
        palettes[1][3] = -11193600;
        palettes[1][4] = -6719676;
        palettes[1][5] = -8952269;
        palettes[1][6] = -3364267;
        palettes[1][7] = -5596843;
        palettes[1][8] = -2245786;
        palettes[1][9] = -16776995;
        palettes[1][10] = -16776961;
        palettes[1][11] = -8841;
        palettes[1][12] = -1;
        palettes[1][13] = -14540033;
        palettes[1][14] = -13421569;
        palettes[1][15] = -16777029;
        palettes[1][16] = -2236963;
        palettes[1][17] = -3355444;
        palettes[1][18] = -16777080;
        palettes[1][19] = -16777165;
        palettes[1][20] = -10066330;
        palettes[1][21] = -7829368;
        palettes[1][22] = -5592406;
        palettes[1][23] = -1118482;
        palettes[1][24] = -65281;
        palettes[1][25] = -5592406;
        palettes[1][26] = -8974080;
        palettes[1][27] = -5631744;
        palettes[1][28] = -1170944;
        palettes[1][29] = -16777216;
        palettes[1][30] = -12298957;
        palettes[1][31] = -7829368;
        palettes[2][0] = 0;
        palettes[2][1] = -8961024;
        palettes[2][2] = -6728448;
        palettes[2][3] = -11193600;
        palettes[2][4] = -6719676;
        palettes[2][5] = -8952269;
        palettes[2][6] = -3364267;
        palettes[2][7] = -5596843;
        palettes[2][8] = -2245786;
        palettes[2][9] = -16776995;
        palettes[2][10] = -16776961;
        palettes[2][11] = -8841;
        palettes[2][12] = -1;
        palettes[2][13] = -14540033;
        palettes[2][14] = -13421569;
        palettes[2][15] = -16777029;
        palettes[2][16] = -2236963;
        palettes[2][17] = -3355444;
        palettes[2][18] = -16777080;
        palettes[2][19] = -16777165;
        palettes[2][20] = -10066330;
        palettes[2][21] = -7829368;
        palettes[2][22] = -5592406;
        palettes[2][23] = -1118482;
        palettes[2][24] = -65281;
        palettes[2][25] = -5592406;
        palettes[2][26] = -8974080;
        palettes[2][27] = -5631744;
        palettes[2][28] = -1170944;
        palettes[2][29] = -16777216;
        palettes[2][30] = -12298957;
        palettes[2][31] = -7829368;
    }

    final void readFrames(DataInputStream in) throws Exception {
        frameType = in.readUnsignedShort();
        // imageIndex ranges from 0 to 9 for types 195 to 204, matching the ten slots in images.
        imageIndex = frameType - 195;
        if (frameType == 204) {
            if (tables == null) {
                loadData(ByteUtil.strings[192]);
                initPalettes();
            } else {
                loadData(ByteUtil.strings[181]);
            }
        } else {
            // Images are loaded once per index from "/" plus ByteUtil.strings[frameType], and
            // later sets of that type reuse the cached one. Sheet types and types 196 and 203 load
            // no image.
            if (frameType != 195 && !(frameType >= 197 && frameType <= 201) && frameType != 195 && frameType != 203 && frameType != 196 && images[imageIndex] == null)
                images[imageIndex] = Image.createImage(new StringBuffer().append("/").append(ByteUtil.strings[frameType]).toString());
            int regionCount = in.readUnsignedShort();
            regions = new short[regionCount * 4];
            for (int i = 0; i < regionCount; i++) {
                regions[i * 4] = (short) in.readUnsignedShort();
                regions[i * 4 + 1] = (short) in.readUnsignedShort();
                regions[i * 4 + 2] = (short) in.readUnsignedByte();
                regions[i * 4 + 3] = (short) in.readUnsignedByte();
            }
            int frameCount = in.readUnsignedShort();
            frames = new short[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                // Two bytes before each frame's part count are skipped.
                in.skipBytes(2);
                int partCount = in.readUnsignedByte();
                frames[i] = new short[partCount * 4];
                for (int j = 0; j < partCount * 4; j++)
                    frames[i][j] = (short) in.readUnsignedShort();
            }
        }
        // groupStarts and groupSizes index into the flat animEntries array. Group i owns
        // animEntries[groupStarts[i]] to animEntries[groupStarts[i] + groupSizes[i] - 1].
        animEntries = new short[in.readUnsignedShort()];
        int groupCount = in.readUnsignedShort();
        groupStarts = new short[groupCount];
        groupSizes = new byte[groupCount];
        int index = 0;
        for (int i = 0; i < groupCount; i++) {
            // One byte before each group's count is skipped. Counts above 127 are stored negative
            // in groupSizes.
            in.skipBytes(1);
            int count = in.readUnsignedByte();
            groupSizes[i] = (byte) count;
            groupStarts[i] = (short) index;
            for (int j = 0; j < count; j++) {
                int low = in.readUnsignedByte();
                int high = in.readUnsignedByte();
                // Entries are little-endian: low 0x34 and high 0x12 give 0x1234.
                animEntries[index++] = (short) ((high << 8) + low);
            }
        }
    }

    static {
        images = new Image[10];
        // A packed sprite holds at most 2048 pixels, since it is decoded here in full before
        // drawing.
        pixelBuffer = new int[2048];
        palettes = new int[3][32];
    }

    static SpriteSet[] sets;
}
