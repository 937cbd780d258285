/*
 * Reads and draws game sprites of two sorts. read parses a sprite kind, rectangles cut from a
 * shared image, frames built from flipped and offset parts, and animation groups. load reads
 * shared 16-bit palettes, run-length pixel data per group, group bounds and, for one named
 * resource, 5×5 overlay blocks. paint clips to the play area and then does one of two things: for
 * kind 0xcc it decodes a group into pixelBuffer or draws a prebuilt image; for other kinds it
 * draws each part of a frame from the kind's image or from the first AnimSheet. images, sheets,
 * palettes, paletteData, bitDepth and pixelBuffer are static and shared by all sprites;
 * initPalettes needs paletteData from load, and buildImageCache needs both.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	public static Sprite current;

	/**
	 * Shared by every Sprite and indexed by kind minus 0xc3, so each image file is loaded only
	 * once.
	 */
	public static Image[] images = new Image[12];

	static AnimSheet[] sheets = new AnimSheet[10];

	static int[][] palettes;

	// Sprite type
	private int kind;

	private int imageIndex;

	private byte[] regions; // x, y, width, height of each region
	private short[][] frameParts; // parts of each frame

	private short[] overlayOffsets; // overlay data offset of each frame
	private byte[] overlayData;
	private int[] pixelOffsets;
	private byte[] pixelData;
	private byte[] frameBounds;

	private Image[] imagesNormal; // cached with palette 0
	private Image[] imagesAlt; // cached with palette 1

	public short[] animEntries;
	
	public short[] groupStarts;
	public byte[] groupSizes;

	static Sprite[] sprites;

	/**
	 * Set by each load call and used by decodeImage for every sprite, so the depth of the last
	 * loaded resource applies to all.
	 */
	private static int bitDepth;

	private static int bitMask;

	public static short[] paletteData;

	/**
	 * Shared scratch space for decoded groups; width times height of any group passed to
	 * decodeImage must fit in its 1280 entries.
	 */
	private static int[] pixelBuffer = new int[1280];

	public int spriteIndex;

	public final void read(DataInputStream in) throws Exception
	{
		// Read the image type
		kind = in.readUnsignedShort();
		// images has 12 slots, so kinds run from 0xc3 to 0xce.
		imageIndex = kind - 0xc3;
		// Kind 0xcc has no regions or frames; it is drawn from the run-length groups read by load.
		if (kind == 0xcc) {
			if (paletteData == null) {
			}
		} else {
			// Within 0xc3–0xce, only kinds 0xca and 0xcb load an image file here.
			if ((kind < 0xc4 || kind > 0xc9) && kind != 0xc3 && kind != 0xcc && kind != 0xcd && kind != 0xce && images[imageIndex] == null) {
				images[imageIndex] = Image.createImage("/" + Engine.strings[kind]);
			}
			
			// Read the number of Regions
			int regionCount = in.readUnsignedShort();
			regions = new byte[regionCount * 4];

			// Read each region's rectangle
			for (int i = 0, index = 0; i < regionCount; i++)
			{
				// x and y arrive as shorts but keep only their low byte; paintParts reads all four
				// values back as 0–255.
				regions[index++] = (byte) in.readUnsignedShort(); // x
				regions[index++] = (byte) in.readUnsignedShort(); // y
				regions[index++] = (byte) in.readUnsignedByte(); // width
				regions[index++] = (byte) in.readUnsignedByte(); // height
			}

			// Read in how many frames, including their frame data
			int frameCount = in.readUnsignedShort();
			frameParts = new short[frameCount][];
			for (int i = 0; i < frameCount; i++)
			{
				// Each frame holds two skipped bytes, a part count, then four shorts per part:
				// region number, flip flags, and x and y offsets.
				in.skipBytes(2);
				int partCount = in.readUnsignedByte();
				frameParts[i] = new short[partCount * 4];
				for (int j = 0; j < partCount * 4; )
					frameParts[i][j++] = (short) in.readUnsignedShort();
			}
		}
		
		// Size of the part index array
		animEntries = new short[in.readUnsignedShort()];
		
		// Number of animation groups
		int groupCount = in.readUnsignedShort();
		
		groupStarts = new short[groupCount];
		groupSizes = new byte[groupCount];
		// Obtain the entries of each animation group
		for (int i = 0, count = 0; i < groupCount; i++) {
			// Each group holds one skipped byte, an entry count, then entries as little-endian
			// byte pairs, so bytes 0x34, 0x12 give 0x1234; groupStarts records where the group
			// begins in animEntries.
			in.skipBytes(1);
			int length = in.readUnsignedByte();
			
			// Number of entries in this group
			groupSizes[i] = (byte) length;
			
			// Start of this group in animEntries
			groupStarts[i] = (short) count;
			
			for (int j = 0; j < length; j++) {
				int low = in.readUnsignedByte();
				int high = in.readUnsignedByte();
				animEntries[count++] = (short) ((high << 8) + (low));
			}
		}
	}

	// Read the palettes and pixel data from a resource
	public final void load(String path) throws Exception
	{
		DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
		in.skipBytes(4);
		// Run-length bytes use their low bitDepth bits as a palette index and their high bits as a
		// repeat count.
		bitDepth = in.readUnsignedByte();
		bitMask = 0xff >> (8 - bitDepth);
		// Length of the input data
		int length = in.readInt();
		// Number of palettes
		int paletteCount = in.readUnsignedByte();
		in.skip(1);
		// paletteData is static, so only the first load keeps its palettes; later loads read past
		// theirs to reach the pixel data.
		if (paletteData == null) {
			paletteData = new short[paletteCount * 32];
			for (int i = 0; i < paletteCount; i++) {
				for (int j = 0; j < 32; j++) {
					short color = (short) in.readUnsignedShort();
					if ((color & 0xf000) == 0) {
						color = 0;
					}
					paletteData[i * 32 + j] = color;
				}
			}
		} else {
			for (int i = 0; i < paletteCount; i++) {
				for (int j = 0; j < 32; j++) {
					in.readUnsignedShort();
				}
			}
		}
		this.pixelData = new byte[length];

		// Read the pixel data into memory
		in.readFully(this.pixelData);
		// Number of groups
		int groupCount = in.readUnsignedShort();
		// Four bytes per group: width and height unsigned, then signed x and y offsets from the
		// anchor.
		frameBounds = new byte[groupCount * 4];
		in.readFully(frameBounds);
		this.pixelOffsets = new int[groupCount];
		for (int i = 0; i < groupCount; this.pixelOffsets[i++] = in.readInt()) {
			// Start of each group in pixelData
		}
		// Only this resource carries overlay data
		if (path.equals(Engine.strings[181])) {
			this.overlayOffsets = new short[groupCount];
			for (int j = 0; j < groupCount; this.overlayOffsets[j++] = in.readShort()) {
				// Overlay offset of each group
			}
			// Length of the overlay data
			this.overlayData = new byte[in.readShort()];
			in.readFully(this.overlayData);
		}
		in.close();
	}

	/**
	 * palettes must already hold three 32-entry arrays, and paletteData must be loaded. Palette 0
	 * comes wholly from source palette 0; palettes 1 and 2 take their shared entries from source 1
	 * and a fixed color in entries 2–9 and 21–29.
	 */
	public static void initPalettes() {
		buildPalette(0, 0, 0, 0, 0);
		buildPalette(1, 1, 1, 1, 1);
		buildPalette(2, 1, 1, 1, 1);
	}

	/**
	 * Entries 0–1, 10–20 and 30–31 come from basePaletteId, or are zeroed when it is -2. Entries
	 * 2–9, 21–23 and 24–29 come from their own source palettes only for destination 0; destination
	 * 1 gets one fixed color there, and any other destination gets another.
	 */
	private static void buildPalette(int destPaletteId, int basePaletteId, int paletteIdFor2to9, int paletteIdFor24to29, int paletteIdFor21to23) {
		// Map entries 0~1, 10~20, 30~31
		if (basePaletteId == -2) {
			for (int i = 0; i < 32; i++) {
				palettes[destPaletteId][i] = 0;
			}
		} else {
			for (int i = 0; i < 2; i++) {
				palettes[destPaletteId][i] = Engine.toColor(paletteData[basePaletteId * 32 + i]);
			}
			for (int i = 10; i < 21; i++) {
				palettes[destPaletteId][i] = Engine.toColor(paletteData[basePaletteId * 32 + i]);
			}
			for (int i = 30; i < 32; i++) {
				palettes[destPaletteId][i] = Engine.toColor(paletteData[basePaletteId * 32 + i]);
			}
		}

		// Map entries 2~9
		for (int i = 2; i < 10; i++) {
			if (destPaletteId == 0) {
				palettes[destPaletteId][i] = Engine.toColor(paletteData[paletteIdFor2to9 * 32 + i]);
			} else if (destPaletteId == 1) {
				palettes[destPaletteId][i] = 0xff000000;
			} else {
				palettes[destPaletteId][i] = 0xffea00ff;
			}
		}

		// Map entries 21~23
		for (int i = 21; i < 24; i++) {
			if (destPaletteId == 0) {
				palettes[destPaletteId][i] = Engine.toColor(paletteData[paletteIdFor21to23 * 32 + i]);
			} else if (destPaletteId == 1) {
				palettes[destPaletteId][i] = 0xff000000;
			} else {
				palettes[destPaletteId][i] = 0xffea00ff;
			}
		}

		// Map entries 24~29
		for (int i = 24; i < 30; i++) {
			if (destPaletteId == 0) {
				palettes[destPaletteId][i] = Engine.toColor(paletteData[paletteIdFor24to29 * 32 + i]);
			} else if (destPaletteId == 1) {
				palettes[destPaletteId][i] = 0xff000000;
			} else {
				palettes[destPaletteId][i] = 0xffea00ff;
			}
		}
	}

	/**
	 * Returns the MIDP Sprite transform for the flips: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180
	 * (a vertical flip), 3 is TRANS_ROT180 (both flips), and 0 is none.
	 */
	public static int flipMode(boolean bFlipX, boolean flipY) {
        if (bFlipX) {
        	if (flipY) {
        		return 3;
        	}
        	return 2;
        }
        if (flipY) {
        	return 1;
        }
        return 0;
	}

	// Draw a specific group according to position and transformation method
	public final void paint(Graphics g, int x, int y, boolean bFlipX, boolean bFlipY, int frame , int palette)
	{
		// Clip to the play area, or to the full height in state 11
		if (Engine.gameState != 11)
			g.setClip(0, 16, 176, Engine.screenHeight - 32 - 16);
		else
			g.setClip(0, 0, 176, Engine.screenHeight);

		// Kind 0xcc treats frame as a group id and ignores the vertical flip.
		if (kind == 0xcc) {
			paintFrame(g, x, y, bFlipX, frame, palette);
			return;
		}

		paintParts(g, x, y, bFlipX, bFlipY, frame);
	}

	private void paintParts(Graphics g, int x, int y, boolean bFlipX, boolean bFlipY, int frame) {
		Image image = images[imageIndex];
		short[] parts = frameParts[frame];

		for (int i = 0; i < parts.length;) {
			// The first short of a part is a region number, shifted left by two to index its
			// four-byte entry in regions.
			int regionOffset = (parts[i] & 0xffff) << 2;
			int partFlags = parts[i+1] & 0xffff;
			
			int sx = regions[regionOffset+0] & 0xff;
			int sy = regions[regionOffset+1] & 0xff;
			int sw = regions[regionOffset+2] & 0xff;
			int sh = regions[regionOffset+3] & 0xff;
			
			// 确定翻转方式
			boolean flip_x = bFlipX ^ (partFlags & 0x01) != 0;
			// A part's own flip bits (0x01 horizontal, 0x02 vertical) are combined with the
			// sprite's by XOR, so a mirrored part in a mirrored sprite draws unmirrored.
			boolean flip_y = bFlipY ^ (partFlags & 0x02) != 0;
			
			i += 2;
			
			int dx = x;
			int dy = y;
			
			// 确定图块的位置
			dx += (bFlipX ? -parts[i++] : parts[i++]);
			dy += (bFlipY ? -parts[i++] : parts[i++]);
			
			// 向右&下翻转时位置校正
			if (flip_x) {
				// A flipped part extends left of, or above, its offset point: with x 100, offset
				// 10, width 16, a mirrored sprite and no part flag, dx goes from 100 to 90 to 74.
				dx -= sw;
			}
			if (flip_y) {
				dy -= sh;
			}

			int transform = flipMode(flip_x, flip_y);

			// Parts wholly outside the 176-wide area that starts at y 16 are skipped; i has
			// already moved past all four shorts.
			if (dx + sw < 0 || dx >= 176 ||
					dy + sh < 16 || dy >= 16 + Engine.screenHeight) {
				continue;
			}

			if (kind == 0xc3) {
				// Kind 0xc3 draws from the first sheet and uses the part's region number as the
				// frame number.
				sheets[0].draw(g, parts[i-4] & 0xffff, dx, dy, transform);
			} else {
				// 绘制图块
				g.drawRegion(image, sx, sy, sw, sh, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void paintFrame(Graphics g, int x, int y, boolean bFlipX, int groupid, int palette) {
		// With mirroring, the group is placed on the other side of x: with x 50, width 20 and
		// offset 4, x1 is 54, or 26 when mirrored.
		int width = frameBounds[groupid * 4 + 0] & 0xff;
		int height = frameBounds[groupid * 4 + 1] & 0xff;
		byte dx = frameBounds[groupid * 4 + 2];
		byte dy = frameBounds[groupid * 4 + 3];
		
		int x1 = x + (bFlipX ? (-width-dx) : dx);
		int y1 = y + dy;

		if (x1 + width < 0 || x1 >= 176 || y1 + height < 16
				|| y1 >= 16 + Engine.screenHeight)
			return;

		if (kind == 0xcc) {
			// Prebuilt images exist only for palettes 0 and 1 and only for the groups that
			// buildImageCache chose; all others fall through to decoding.
			if (palette == 0) {
				// Use the cached image when there is one
				if (imagesNormal != null && imagesNormal[groupid] != null) {
					// Transform 2 mirrors horizontally, and MIDP treats anchor 0 as top-left.
					if (bFlipX) {
						g.drawRegion(imagesNormal[groupid], 0, 0, width, height,
								2, x1, y1, 0);
					} else {
						g.drawRegion(imagesNormal[groupid], 0, 0, width, height,
								0, x1, y1, 0);
					}
					return;
				}
			}
			else if (palette == 1) {
				if (imagesAlt != null && imagesAlt[groupid] != null) {
					if (bFlipX) {
						g.drawRegion(imagesAlt[groupid], 0, 0, width, height,
								2, x1, y1, 0);
					} else {
						g.drawRegion(imagesAlt[groupid], 0, 0, width, height,
								0, x1, y1, 0);
					}
					return;
				}
			}
		}
		
		// Fills pixelBuffer without creating an image; the drawRGB calls below read it row by row,
		// with a scan length of width.
		decodeImage(groupid, palette, width, height, bFlipX, false);
		// Groups past the right or bottom edge are cut at the screen, as the host's drawRGB
		// (MicroEmulator's) does not clip, as a phone's does: with x1 170 and width 20, 6 columns
		// are drawn.
		int cols = Math.min(width, 176 - x1), rows = Math.min(height, Engine.screenHeight - y1);
		// The culling above lets y1 reach 16 + screenHeight, so rows can still be zero or less
		// here.
		if (rows <= 0) {
			return;
		}
		if (x1 >= 0) {
			if (y1 >= 0) {
				g.drawRGB(pixelBuffer, 0, width, x1, y1, cols, rows, true);
			} else {
				// A negative y1 skips the first -y1 rows by starting at -y1 times width: with y1
				// -3 and width 20 it starts at 60 and draws rows + y1 rows at y 0.
				g.drawRGB(pixelBuffer, -y1 * width, width, x1, 0, cols, rows + y1, true);
			}
		} else {
			if (y1 >= 0) {
				// A negative x1 skips -x1 columns of each row and narrows the draw by the same
				// amount.
				g.drawRGB(pixelBuffer, -x1, width, 0, y1, cols + x1, rows, true);
			} else {
				g.drawRGB(pixelBuffer, -x1 - y1 * width, width, 0, 0, cols + x1, rows + y1, true);
			}
		}
	}

	private static boolean isCachedGroup(int i) {
		// Groups 0–4 and 96–135 are the only ones that buildImageCache prebuilds.
		if (i >= 0 && i <= 4 || i >= 96 && i <= 135) {
			return true;
		}
		return false;
	}

	private Image decodeImage(int i, int palette, int width, int height, boolean bFlipX, boolean bCreate) {
		// Bit 0x80 of palette asks for the overlay block, and the remaining bits pick the palette.
		boolean withOverlay = (palette & 0x80) != 0;
		int paletteIndex = palette & 0xffffff7f;

		int pos = 0;
		int remaining = width * height;
		int[] colors = palettes[paletteIndex];
		// Each byte is one run: its high bits give the count minus one and its low bitDepth bits
		// the color index, so with bitDepth 5, byte 0x62 gives four pixels of colors[2].
		int src = pixelOffsets[i];
		// Mirrored decoding writes each row from its right end; column wraps back to width and pos
		// moves down a row when a row fills, so a run may cross rows.
		if (bFlipX) {
			// Fill each row from right to left
			int column = width;
			while (remaining > 0) {
				int value = pixelData[src++] & 0xff;
				int count = value >> bitDepth;
				remaining -= count;
				remaining--;
				int color = colors[value & bitMask];
				// count-- >= 0 runs count + 1 times, matching the two decrements of remaining
				// above.
				while (count-- >= 0) {
					column--;
					pixelBuffer[pos + column] = color;
					if (column <= 0) {
						column = width;
						pos += width;
					}
				}
			}
		} else {
			while (pos < remaining) {
				int value = pixelData[src++] & 0xff;
				int count = (value >> bitDepth) + 1;
				int color = colors[value & bitMask];
				int end = pos + count;
				while (pos < end) {
					pixelBuffer[pos++] = color;
				}
			}
		}

		// Overlay the block stored in overlayData
		if (spriteIndex == 1 && withOverlay && overlayOffsets[i] != -1) {
			// An overlay record is a 16-bit target pixel index followed by 25 palette indices for
			// a 5×5 block, written row by row.
			int dataPos = overlayOffsets[i];
			int target = Engine.readShort(overlayData, dataPos);
			dataPos += 2;
			if (bFlipX) {
				// Mirrors the target column within its row: width 20 and target 43 (row 2, column
				// 3) give 56 (row 2, column 16). Each row is written leftward, and adding width +
				// 5 returns to the block's right edge on the next row.
				int mirrored = target + (width - (target % width << 1) - 1);

				// 图块大小为 5*5
				for (int row = 0; row < 5; row++) {
					for (int j = 0; j < 5; j++) {
						pixelBuffer[mirrored--] = colors[overlayData[dataPos++]];
					}
					mirrored += width + 5;
				}
			} else {
				for (int row = 0; row < 5; row++) {
					for (int col = 0; col < 5; col++) {
						pixelBuffer[target++] = colors[overlayData[dataPos++]];
					}
					// Moves from the end of this row's five pixels to the block's start on the
					// next row.
					target += width - 5;
				}
			}
		}
		// Without bCreate, the result stays in pixelBuffer for the caller until the next decode
		// overwrites it.
		if (bCreate) {
			return Image.createRGBImage(pixelBuffer, width, height, true);
		}
		
		return null;
	}
	
	/**
	 * Needs load and built palettes first. Prebuilds unmirrored images of the chosen groups for
	 * palettes 0 and 1; the overlay bit is never set here, so these images carry no overlay.
	 */
	public final void buildImageCache() {
		imagesNormal = new Image[pixelOffsets.length];
		imagesAlt = new Image[pixelOffsets.length];
		for (int palette = 0; palette < 2; palette++) {
			for (int k = pixelOffsets.length; --k >= 0;) {
				if (isCachedGroup(k)) {
					int width = frameBounds[k * 4 + 0] & 0xff;
					int height = frameBounds[k * 4 + 1] & 0xff;
					if (palette == 0) {
						imagesNormal[k] = decodeImage(k, palette, width, height, false, true);
					} else {
						imagesAlt[k] = decodeImage(k, palette, width, height, false, true);
					}
				}
			}
		}
	}

	/**
	 * After this call, paintFrame decodes every group on each draw.
	 */
	public final void clearImageCache() {
		if (imagesNormal != null) {
			for (int n = imagesNormal.length; --n >= 0;) {
				imagesNormal[n] = null;
				imagesAlt[n] = null;
			}
			imagesNormal = null;
			imagesAlt = null;
		}
	}
}
