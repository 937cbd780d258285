/*
 * Loads an indexed-color frame sheet from a resource and turns its frames into MIDP images. load
 * passes the stream to readData, which reads a flags word, then readHeader (frame layout,
 * palettes, raw pixel bytes), then optional per-frame sizes and a table of frame lengths that are
 * summed into start offsets. decodeFrames either decodes every frame for one palette at once, or
 * sets up a ring of cache tags so that draw decodes each frame on first use. frameWidth,
 * frameHeight and rgbBuffer are static and shared by all sheets, so setFrameSize and decodeFrame
 * run just before each read of them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimSheet
{
	byte[] pixels;

	int[] offsets; // start of each frame in pixels
	
	int[][] palettes;

	private static int[] rgbBuffer;

	private static int[] defaultRgbBuffer = new int[2048];

	/**
	 * Ring of cacheSize tags used in lazy mode: bits 16 and up hold an images index, bits 8–15 a
	 * use count, and 0 marks an empty slot.
	 */
	int[] cacheTags;

	int cacheCursor, cacheSize;

	Image[] images;

	int sourceWidth, sourceHeight;

	int flags;

	int dataLength;

	int frameCount;

	byte[] frameSizes;

	/**
	 * In run-length mode the low shift bits of a pixel byte, selected by mask, are a palette index
	 * and the bits above them are extra repeats.
	 */
	int mask, shift;

	static int frameWidth, frameHeight;

	/**
	 * -1 means no palette is chosen, and draw does nothing until one is.
	 */
	int currentPalette = -1;

	public final void load(String path)
	{
		try
		{
			DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
			readData(in);
			in.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void readData(DataInputStream in)
	{
		try
		{
			flags = in.readInt();

			readHeader(in);

			// Flag 0x80000: a frame count and one width/height byte pair per frame follow the
			// pixel data.
			if ((flags & 0x80000) != 0) {
				frameCount = in.readUnsignedShort();
				frameSizes = new byte[frameCount * 2];
				in.readFully(frameSizes);
			}

			offsets = new int[frameCount];
			// Frames lie back to back, so each start is the sum of the lengths before it: lengths
			// 10 and 20 give starts 0 and 10. With 0x400 every frame takes 256 bytes; otherwise a
			// length is one byte, or an unsigned short when 0x200000 is set.
			for (int i = 0, offset = 0; i < frameCount; i++) {
				offsets[i] = offset;
				if ((flags & 0x400) != 0) {
					offset += 256;
				} else if (0 == (flags & 0x200000)) {
					offset += in.read();
				} else {
					offset += in.readUnsignedShort();
				}
			}
			
			// currentPalette starts at -1, so this picks palette 0 when at least one palette
			// exists.
			selectPalette(0);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		System.gc();
	}

	private void readHeader(DataInputStream in)
	{
		try
		{
			// Flag 0x400 means fixed-size frames with one palette-index byte per pixel; otherwise
			// frames are run-length coded and shift sets the index width, so shift 5 gives mask
			// 0x1f.
			if ((flags & 0x400) != 0) {
				sourceWidth = in.read() & 0xff;
				sourceHeight = in.read() & 0xff;
				frameCount = in.readShort() & 0xffff;
			} else {
				shift = in.read() & 0xff;
				mask = 0xff >> (8 - shift);
			}
			dataLength = in.readInt();
			
			int counter = in.read() & 0xff;
			palettes = new int[counter][];
			
			counter = in.read() & 0xff;
			for (int i = 0, length = palettes.length; i < length; i++) {
				palettes[i] = new int[counter];
				for (int j = 0; j < counter; j++) {
					int color = in.readUnsignedShort();
					// Each 16-bit color holds four 4-bit channels, alpha highest; multiplying a
					// nibble by 0x11 repeats it, so 0xF80A becomes 0xFF8800AA.
					palettes[i][j] = 
							(((color & 0xf000) >>> 12) * 0x11000000) |
							(((color & 0xf00) >>> 8) * 0x110000) |
							(((color & 0xf0) >>> 4) * 0x1100) |
							((color & 0xf) * 0x11);
				}
			}

			// Read the pixel data into memory
			pixels = new byte[dataLength];
			in.readFully(pixels);

		} catch (Exception e)
		{
		}

		System.gc();
	}

	private boolean selectPalette(int index) {
		if (currentPalette != index && index < palettes.length) {
			currentPalette = index;
			return true;
		}
		return false;
	}

	public final void decodeFrames(int paletteIndex, int cacheSize) {
		if (images == null) {
			// One slot per frame per palette at frame plus palette times frameCount; it is
			// allocated once and reused by later calls.
			images = new Image[palettes.length * frameCount];
		}
		
		// Resetting first makes selectPalette accept the index even when it is already current.
		currentPalette = -1;
		selectPalette(paletteIndex);
		
		// Zero decodes every frame for this palette now; any other value defers decoding to draw,
		// using a ring of that many slots.
		if (cacheSize == 0) {
			for (int frame = 0; frame < frameCount; frame++) {
				int index = frame;
				setFrameSize(index);
				if (frameWidth > 0 && frameHeight > 0) {
					decodeFrame(index, frameWidth * frameHeight);
					
					int imageIndex = frame + paletteIndex * frameCount;						
					images[imageIndex] = Image.createRGBImage(rgbBuffer, frameWidth, frameHeight, true);
				}
			}
		} else {
			this.cacheSize = cacheSize;
			cacheTags = new int[cacheSize];
		}
	}
	
	private void releaseImages()
	{
		if (images != null)
		{
			for (int i = 0; i < images.length; i++)
				images[i] = null;

			images = null;
		}
		cacheTags = null;
	}
	
	public final void clear()
	{
		pixels = null;
		offsets = null;
		palettes = null;
		currentPalette = -1;

		releaseImages();
		
		frameSizes = null;
	}

	private void setFrameSize(int frame) {
		if ((flags & 0x400) != 0) {
			frameWidth = sourceWidth;
			frameHeight = sourceHeight;
		} else {
			int index = frame * 2;
			frameWidth = frameSizes[index] & 0xff;
			frameHeight = frameSizes[index + 1] & 0xff;
		}
	}

	private void decodeFrame(int frameIndex, int frameSize) {		
		int index = 0;

		// Frames up to 2048 pixels reuse the shared buffer, so a result stays valid only until the
		// next decode.
		if (frameSize > 2048) {
			rgbBuffer = new int[frameSize];
		} else {
			rgbBuffer = defaultRgbBuffer;
		}

		int[] colors = palettes[currentPalette];
		
		for (int i = offsets[frameIndex]; index < frameSize; ) {
			if ((flags & 0x400) != 0) {
				rgbBuffer[index++] = colors[pixels[i++] & 0xff];
			} else {
				int extraRepeats;
				// With shift 5, byte 0x43 gives 2 extra repeats of colors[3], three pixels in all;
				// the loop ends once frameSize pixels are written.
				if ((extraRepeats = (pixels[i] & 0xff) >> shift) == 0) {
					rgbBuffer[index++] = colors[pixels[i++] & mask];
				} else {
					int rgb = colors[pixels[i++] & mask];
					for (int j = 0, count = extraRepeats + 1; j < count; j++) {
						rgbBuffer[index++] = rgb;
					}
				}
			}
		}
	}

	// Draw a specific frame according to position and transformation
	public final void draw(Graphics g, int frame, int x, int y, int transform)
	{	
		if (frame < frameCount && currentPalette >= 0) {
			setFrameSize(frame);
			if (frameWidth > 0 && frameHeight > 0) {
				int index = frame + frameCount * currentPalette;					
				if (images[index] == null) {
					if (cacheTags != null) { // Dynamic allocation
						// A positive tag means the slot holds an image; that image is dropped so
						// the oldest decoded frame gives way, whatever its use count.
						if (cacheTags[cacheCursor] > 0) {
							images[cacheTags[cacheCursor] >> 16] = null;
						}

						// The new tag holds the image index in the high half and a use count of
						// one in bits 8–15.
						cacheTags[cacheCursor] = index << 16;
						cacheTags[cacheCursor] += 0x100;

						// Update the cursor
						cacheCursor = (cacheCursor + 1) % cacheSize;

						// Decode the frame
						decodeFrame(index % frameCount, frameWidth * frameHeight);

						// Create the image
						images[index] = Image.createRGBImage(rgbBuffer, frameWidth, frameHeight, true);
					} else { // Static allocation
						countFrameUse(index);
					}
				}
				g.drawRegion(images[index], 0, 0, frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
				rgbBuffer = null;
			}
		}
	}

	/**
	 * Finds the ring slot whose tag names this image and adds one to its count in bits 8–15; at
	 * 0xff the count restarts at one, so 0x0003FF00 becomes 0x00030101.
	 */
	private void countFrameUse(int index) {
		for (int i = 0; i < cacheSize; i++) {					
			if (cacheTags != null && cacheTags[i] >> 16 == index) {
				if (0xff00 == (cacheTags[i] & 0xff00)) {
					// Counter is full: restart it
					cacheTags[i] = (cacheTags[i] - (cacheTags[i] & 0xffff)) + 0x101;
				} else {
					// Count one more use
					cacheTags[i] += 0x100;
				}
				break;
			}
		}
	}
}
