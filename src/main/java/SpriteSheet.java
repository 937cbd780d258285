import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

	int currentPalette;
	int nextSlot;
	int frameCount;
	byte[] frameSizes;

	int cacheSize;
	int[] cacheSlots;

	int[][] palettes;
	byte[] pixelData;
	int flags;   // flags for the SpriteSheet file
	int[] pixelOffsets;
	Image[] frameImages;
	int dataLength;

	int indexShift;
	int indexMask;

	int frameWidth;
	int frameHeight;

	static int curWidth;
	static int curHeight;
	private static int[] decodeBuffer;
	private static int[] defaultBuffer = new int[2048];  // Default decode buffer

	public SpriteSheet() {
		currentPalette = -1;
	}

	public final void load(String name) {
		DataInputStream in;

		try {
			in = new DataInputStream(name.getClass().getResourceAsStream(name));
			readData(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readData(DataInputStream in) {
		try {
			flags = in.readInt();
			readPalettes(in);
			if ((flags & 0x80000) != 0) {
				// Read sprite frame widths/heights
				frameCount = in.readUnsignedShort();
				frameSizes = new byte[frameCount * 2];
				in.readFully(frameSizes);
			}
			// Read offsets to frame pixel data
			pixelOffsets = new int[frameCount];
			int startIndex = 0;
			for (int i = 0; i < frameCount; i++) {
				pixelOffsets[i] = startIndex;
				if ((flags & 0x400) != 0) {
					startIndex += 256;
				} else if (0 == (flags & 0x200000)) {
					// Per-frame data lengths are an unsigned byte unless flag 0x200000 selects an
					// unsigned short; fixed-size sheets (0x400) always advance 256.
					startIndex += in.read();
				} else {
					startIndex += in.readUnsignedShort();
				}
			}
			selectPalette(0);  // ensures first palette will always be selected on startup 
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	private void readPalettes(DataInputStream in) {
		try {
			if ((flags & 0x400) != 0) {
				frameWidth = in.read() & 0xFF;
				frameHeight = in.read() & 0xFF;
				// Frame count as unsigned short
				frameCount = in.readShort() & 0xFFFF;
			} else {
				indexShift = in.read() & 0xFF;
				// Keeps the low indexShift bits as the palette index; the high bits hold the run
				// length. With indexShift 5, the mask is 0x1F.
				indexMask = 0xFF >> (8 - indexShift);
			}
			dataLength = in.readInt();
			palettes = new int[in.read() & 0xFF][];  // unsigned byte
			int paletteSize = in.read() & 0xFF;  // unsigned byte
			for (int i = 0; i < palettes.length; i++) {
				palettes[i] = new int[paletteSize];
				for (int j = 0; j < paletteSize; j++) {
					int color4444 = in.readUnsignedShort();
					// Convert 4444->ARGB32!
					palettes[i][j] = (((color4444 & 0xF000) >>> 12) * 0x11000000) & 0xFF000000 |
							(((color4444 & 0x0F00) >>> 8) * 0x110000) & 0x00FF0000 |
							(((color4444 & 0x00F0) >>> 4) * 0x1100) & 0x0000FF00 |
							(((color4444 & 0x000F)) * 0x11);
				}
			}
			pixelData = new byte[dataLength];
			in.readFully(pixelData);
		} catch (Exception e) {
		}
		System.gc();
	}

	private boolean selectPalette(int palette) {
		// Returns false both when the palette is already current and when it is out of range,
		// leaving currentPalette unchanged.
		if (currentPalette == palette || palette >= palettes.length) {
			return false;
		}
		currentPalette = palette;
		return true;
	}

	public final void initCache(int palette, int cacheSize) {
		int p;

		if (frameImages == null) {
			// The frameImages array holds the cached Image objects
			frameImages = new Image[palettes.length * frameCount];
		}
		// Resetting to -1 forces selectPalette to accept the palette even when it equals the
		// previous one.
		currentPalette = -1;
		selectPalette(palette);
		if (cacheSize == 0) {
			// Just load up an entire palette's worth of sprite sheet images into memory and keep it around
			for (p = 0; p < frameCount; p++) {
				int f = p;
				setFrameSize(f);
				if ((curWidth <= 0) || (curHeight <= 0)) {
					continue;
				}
				decodePixels(f, curWidth * curHeight);
				// Images are stored palette-major: with 10 frames, frame 3 of palette 2 goes at
				// index 23.
				int index = p + (palette * frameCount);
				frameImages[index] = Image.createRGBImage(decodeBuffer, curWidth, curHeight, true);
			}

		} else {
			// The cacheSize points to the number of images we want to cache for all palettes
			this.cacheSize = cacheSize;
			// A zero slot is still >= 0, so draw clears frameImages[0] the first time each slot is
			// reused.
			cacheSlots = new int[cacheSize];  // upper 16 bits: index in frameImages[] of the cached image,
			// bits 8-15: use counter
		}
	}

	private void clearCache() {
		if (frameImages != null) {
			for (int i = 0; i < frameImages.length; i++) {
				frameImages[i] = null;
			}
			frameImages = null;
		}
		cacheSlots = null;
	}

	public final void release() {
		pixelData = null;
		pixelOffsets = null;
		palettes = null;
		currentPalette = -1;
		clearCache();
		frameSizes = null;
	}

	private void setFrameSize(int frame) {
		if ((flags & 0x400) != 0) {
			curWidth = frameWidth;
			curHeight = frameHeight;
		} else {
			int index = frame * 2;
			curWidth = frameSizes[index] & 0xFF;
			curHeight = frameSizes[index + 1] & 0xFF;
		}
	}

	public final int getFrameWidth(int frame) {
		return frameSizes[frame * 2] & 0xFF;
	}

	private void decodePixels(int frame, int pixelCount) {
		int pos = 0;

		// Need a larger buffer? If so, create a new one of the required size
		if (pixelCount > defaultBuffer.length) {
			decodeBuffer = new int[pixelCount];
		} else {
			decodeBuffer = defaultBuffer;
		}
		int[] colorMap = palettes[currentPalette];
		int srcIndex = pixelOffsets[frame];
		while (pos < pixelCount) {
			if ((flags & 0x400) != 0) {
				// A straight decode - no RLE expansion. 
				decodeBuffer[pos++] = colorMap[pixelData[srcIndex++] & 0xFF];
				continue;
			}
			int count;
			// A byte whose high bits are zero is a single pixel; otherwise those bits plus one
			// give the run length.
			if ((count = (pixelData[srcIndex] & 0xFF) >> indexShift) == 0) {
				// One pixel of this color at pos
				decodeBuffer[pos++] = colorMap[pixelData[srcIndex++] & indexMask];

			} else {
				// Several pixels of this color right here
				int dotColor = colorMap[pixelData[srcIndex++] & indexMask];
				// The stored count is one less than the run, so a stored 2 writes three pixels.
				count++;
				for (int i = 0; i < count; i++) {
					decodeBuffer[pos++] = dotColor;
				}
			}
		}

	}

	public final void draw(Graphics g, int frame, int destX, int destY, int transform) {
		int imageIdx;
		if (frame >= frameCount || currentPalette < 0) {
			return;
		}
		setFrameSize(frame);
		if ((curWidth <= 0) || (curHeight <= 0)) {
			return;
		}
		imageIdx = frame + (frameCount * currentPalette);
		if (frameImages[imageIdx] == null) {
			// With no slot ring, uncached frames are not decoded here, and drawRegion receives the
			// null entry.
			if (cacheSlots != null) {
				if (cacheSlots[nextSlot] >= 0) {
					// The slot's old image is dropped before the slot is reused, so at most
					// cacheSize images stay decoded.
					frameImages[cacheSlots[nextSlot] >> 16] = null;
				}
				cacheSlots[nextSlot] = (imageIdx << 16);
				cacheSlots[nextSlot] += 0x100;
				nextSlot = (nextSlot + 1) % cacheSize;
				decodePixels(imageIdx % frameCount, curWidth * curHeight);
				frameImages[imageIdx] = Image.createRGBImage(decodeBuffer, curWidth, curHeight, true);
			} else {
				// Bump the use counter of this frame's cache slot
				countFrameUse(imageIdx);
			}
		}
		g.drawRegion(frameImages[imageIdx], 0, 0, curWidth, curHeight, transform, destX, destY, 20);
		// Drops the reference so a buffer larger than the default can be collected after drawing.
		decodeBuffer = null;
	}

	private void countFrameUse(int frame) {
		for (int i = 0; i < cacheSize; i++) {
			if ((cacheSlots != null) && (cacheSlots[i] >> 16) == frame) {
				// Advance the use count of this frame in the cache
				if (0xFF00 == (cacheSlots[i] & 0xFF00)) {
					// Counter is full: reset it to 1
					cacheSlots[i] = (cacheSlots[i] & 0xFFFF0000) + 0x101;
				} else {
					cacheSlots[i] += 0x100;
				}
				break;
			}
		}

	}

}
