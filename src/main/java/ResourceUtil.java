/*
 * Static helpers for a MIDP game: growing and shrinking primitive arrays, rectangle overlap tests,
 * drawing sprite-sheet cells, outlined text and bitmap digit strings, locating and loading
 * resources, and parsing tagged text into numbers and strings. Resource bytes are looked up on the
 * classpath, then under /pub/, then through Cleaner. .gf images get a byte-level decode and a
 * restored PNG header before Image.createImage, and non-.txt text files are decoded with
 * cipherKey. The section readers funnel through extractSection and split, and numbers go through
 * parse helpers that turn null or malformed input into 0. frameCache, foundResources and
 * missingResources are shared static state that clearCaches empties.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResourceUtil {
	/**
	 * Small plain system font; wrapText measures line widths with it.
	 */
	public static final Font defaultFont;
	/**
	 * Pixel width of one wide glyph in defaultFont, measured once when the class loads.
	 */
	public static final short cjkCharWidth;
	/**
	 * Not final, so other code may reassign it after it is set from defaultFont's height.
	 */
	public static short fontHeight;
	/**
	 * Key whose bytes readTextFile subtracts in turn from every byte of a non-.txt file, starting
	 * again at the first key byte after the last.
	 */
	public static final byte[] cipherKey;
	/**
	 * Maps a source Image to the Image[] of slices cut from it when GameConfig.cutImg is set.
	 * drawImageTile and drawNumberWithFlags share it, so one source image should be drawn through
	 * only one of them, or the other would reuse slices of the wrong size.
	 */
	private static Hashtable frameCache;
	/**
	 * Key that loadGfFile adds in turn to every tenth byte of a .gf file.
	 */
	private static final byte[] gfKey;
	/**
	 * Sixteen bytes that loadGfFile puts in front of the decoded .gf data.
	 */
	private static final byte[] pngHeader;
	/**
	 * Paths that getResourceAsStream found, so hasResource answers repeated queries without
	 * reopening a stream; created lazily and emptied by clearCaches.
	 */
	private static Vector foundResources;
	/**
	 * Paths found absent, cached the same way so repeated misses also skip the stream lookup.
	 */
	private static Vector missingResources;
	
	static {
		ResourceUtil.frameCache = new Hashtable();
		// defaultFont must be assigned before the two measurements below use it.
		defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		cjkCharWidth = (short)defaultFont.stringWidth("\u5b32");
		ResourceUtil.fontHeight = (short)defaultFont.getHeight();
		cipherKey = new byte[] { 0 };
		gfKey = new byte[] { 0 };
		// PNG signature followed by the length and type of the IHDR chunk
		pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82 };
	}
	
	/**
	 * Drops all cut slices and the cached existence results, so the next draw slices images again
	 * and the next hasResource call queries the classpath again. The vectors are null-checked
	 * because hasResource creates them only on first use.
	 */
	public static final void clearCaches() {
		ResourceUtil.frameCache.clear();
		if (ResourceUtil.foundResources != null) {
			ResourceUtil.foundResources.removeAllElements();
		}
		if (ResourceUtil.missingResources != null) {
			ResourceUtil.missingResources.removeAllElements();
		}
	}
	
	/**
	 * Returns a new array one element longer with value, narrowed to byte, at the end, and leaves
	 * the input unchanged; null counts as empty, so appendByte(null, 5) gives {5}. The append
	 * methods below follow the same pattern, and the nested-array versions copy only the row
	 * references.
	 */
	public static final byte[] appendByte(byte[] array, final int value) {
		if (array == null) {
			array = new byte[1];
			array[0] = (byte)value;
			return array;
		}
		final byte[] grown = new byte[array.length + 1];
		System.arraycopy(array, 0, grown, 0, array.length);
		grown[grown.length - 1] = (byte)value;
		array = grown;
		return array;
	}
	
	public static final boolean[] appendBoolean(boolean[] array, final boolean value) {
		if (array == null) {
			array = new boolean[1];
			array[0] = value;
			return array;
		}
		final boolean[] grown = new boolean[array.length + 1];
		System.arraycopy(array, 0, grown, 0, array.length);
		grown[grown.length - 1] = value;
		array = grown;
		return array;
	}
	
	public static final byte[][] appendByteArray(byte[][] array, final byte[] value) {
		if (array == null) {
			array = new byte[1][];
			array[0] = value;
			return array;
		}
		final byte[][] grown = new byte[array.length + 1][];
		System.arraycopy(array, 0, grown, 0, array.length);
		grown[grown.length - 1] = value;
		array = grown;
		return array;
	}
	
	public static final int[] appendInt(int[] array, final int value) {
		if (array == null) {
			array = new int[1];
			array[0] = value;
			return array;
		}
		final int[] grown = new int[array.length + 1];
		System.arraycopy(array, 0, grown, 0, array.length);
		grown[grown.length - 1] = value;
		array = grown;
		return array;
	}
	
	public static final int[][] appendIntArray(int[][] array, final int[] value) {
		if (array == null) {
			array = new int[1][];
			array[0] = value;
			return array;
		}
		final int[][] grown = new int[array.length + 1][];
		System.arraycopy(array, 0, grown, 0, array.length);
		grown[grown.length - 1] = value;
		array = grown;
		return array;
	}
	
	/**
	 * value is narrowed with a short cast, so 70000 is stored as 4464.
	 */
	public static final short[] appendShort(short[] array, final int value) {
		if (array == null) {
			array = new short[1];
			array[0] = (short)value;
			return array;
		}
		final short[] grown = new short[array.length + 1];
		System.arraycopy(array, 0, grown, 0, array.length);
		grown[grown.length - 1] = (short)value;
		array = grown;
		return array;
	}
	
	public static final short[][] appendShortArray(short[][] array, final short[] value) {
		if (array == null) {
			array = new short[1][];
			array[0] = value;
			return array;
		}
		final short[][] grown = new short[array.length + 1][];
		System.arraycopy(array, 0, grown, 0, array.length);
		grown[grown.length - 1] = value;
		array = grown;
		return array;
	}
	
	public static final String[] appendString(String[] array, final String value) {
		if (array == null) {
			array = new String[1];
			array[0] = value;
			return array;
		}
		final String[] grown = new String[array.length + 1];
		System.arraycopy(array, 0, grown, 0, array.length);
		grown[grown.length - 1] = value;
		array = grown;
		return array;
	}
	
	public static final String[][] appendStringArray(String[][] array, final String[] value) {
		if (array == null) {
			array = new String[1][];
			array[0] = value;
			return array;
		}
		final String[][] grown = new String[array.length + 1][];
		System.arraycopy(array, 0, grown, 0, array.length);
		grown[grown.length - 1] = value;
		array = grown;
		return array;
	}
	
	/**
	 * Overlap test that excludes shared edges: (0,0,10,10) and (10,0,5,5) give 10 < 10, which is
	 * false, so the result is false.
	 */
	public static final boolean intersects(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
		return x2 < x1 + w1 && y2 < y1 + h1 && x2 + w2 > x1 && y2 + h2 > y1;
	}
	
	/**
	 * Same test with each rectangle packed as {x, y, width, height}; both arrays need at least
	 * four elements.
	 */
	public static final boolean collidesWith(final short[] rect1, final short[] rect2) {
		return rect2[0] < rect1[0] + rect1[2] && rect2[1] < rect1[1] + rect1[3] && rect2[0] + rect2[2] > rect1[0] && rect2[1] + rect2[3] > rect1[1];
	}
	
	/**
	 * Draws one cell of a sprite sheet laid out row by row in frameWidth x frameHeight cells.
	 * Example: a 64x32 sheet with 16x16 cells has 4 columns and 2 rows, and frame 5 is row 1,
	 * column 1, the region at (16,16). Any exception, such as a frame index past the cached slices
	 * in cut mode, is swallowed, so nothing is drawn.
	 */
	public static final void drawImageTile(final Graphics g, final Image image, final int frameWidth, final int frameHeight, final int frame, final int x, final int y, final int anchor, final int transform) {
		try {
			if (GameConfig.cutImg != 0) {
				// Cut mode slices the whole sheet on first use and caches the slices per source
				// image. transform is applied while slicing, so the transform of that first call
				// is baked into every later draw of the same image.
				Image[] frames = (Image[])ResourceUtil.frameCache.get(image);
				if (!ResourceUtil.frameCache.containsKey(image)) {
					// Partial cells at the right or bottom edge are dropped by the integer
					// division.
					frames = new Image[(image.getWidth() / frameWidth) * (image.getHeight() / frameHeight)];
					final int width = image.getWidth();
					for (int i = 0; i < frames.length; ++i) {
						frames[i] = Image.createImage(image, i % (width / frameWidth) * frameWidth, i / (width / frameWidth) * frameHeight, frameWidth, frameHeight, transform);
					}
					ResourceUtil.frameCache.put(image, frames);
				}
				g.drawImage(frames[frame], x, y, anchor);
			}
			else {
				final int width = image.getWidth();
				final int height = image.getHeight();
				final int columns = width / frameWidth;
				final int rows = height / frameHeight;
				final int row = frame / columns;
				final int column = frame % columns;
				// In region mode an out-of-range row is skipped. A negative frame gives a negative
				// column, and drawRegion's exception for it is caught below.
				if (row < rows && column < columns) {
					g.drawRegion(image, column * frameWidth, row * frameHeight, frameWidth, frameHeight, transform, x, y, anchor);
				}
			}
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Draws the text in outlineColor at the four one-pixel neighbours, then draws it in color on
	 * top. The order matters, since a fill drawn first would be covered. color stays set on the
	 * Graphics afterwards.
	 */
	public static final void drawOutlinedString(final Graphics g, final String text, final int x, final int y, final int color, final int outlineColor, final int anchor) {
		g.setColor(outlineColor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
	
	/**
	 * Same as drawOutlinedString but uses all eight neighbours, so the diagonal gaps in the
	 * outline are also filled.
	 */
	public static final void drawThickOutlinedString(final Graphics g, final String text, final int x, final int y, final int color, final int outlineColor, final int anchor) {
		g.setColor(outlineColor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
	
	/**
	 * Draws with no spacing between digits.
	 */
	public static final void drawNumber(final Graphics graphics, final int number, final int x, final int y, final Image image, final int digitWidth, final int digitHeight, final int anchor) {
		drawNumberWithFlags(graphics, number, x, y, image, digitWidth, digitHeight, 0, 0, anchor);
	}
	
	/**
	 * Draws number from a horizontal strip of digit cells, where cells 0 to 9 hold the digits at
	 * their own index and cell 10 holds the minus sign. The anchor's LEFT (0x4), RIGHT (0x8) or
	 * HCENTER (0x1) bit picks the layout, checked in that order; if none of them is set, nothing
	 * is drawn.
	 */
	public static final void drawNumberWithFlags(final Graphics graphics, final int number, int x, final int y, final Image image, final int digitWidth, final int digitHeight, final int spacing, final int n7, final int anchor) {
		final String digits = String.valueOf(number);
		if (GameConfig.cutImg != 0) {
			Image[] digitImages = (Image[])ResourceUtil.frameCache.get(image);
			if (!ResourceUtil.frameCache.containsKey(image)) {
				// One cell per full digitWidth across the top row. For negative numbers the strip
				// must be at least 11 cells wide, or the digitImages[10] access throws, since this
				// branch catches nothing.
				digitImages = new Image[image.getWidth() / digitWidth];
				for (int i = 0; i < digitImages.length; ++i) {
					digitImages[i] = Image.createImage(image, i * digitWidth, 0, digitWidth, digitHeight, 0);
				}
				ResourceUtil.frameCache.put(image, digitImages);
			}
			// Only the TOP bit is honoured; any other vertical anchor, including BASELINE, becomes
			// BOTTOM. Cut mode ignores spacing.
			final int verticalAnchor = ((anchor & 0x10) == 0x10) ? 16 : 32;
			final String numberText = String.valueOf(number);
			for (int j = 0; j < numberText.length(); ++j) {
				final char ch = numberText.charAt(j);
				// ch - '0' maps '0'..'9' to 0..9. '\t' is 9, so any other character is out of
				// range, and '-' gives 45 - 48 = -3.
				final byte digit = (byte)(ch - '0');
				if (digit < 0 || digit > '\t') {
					// '-' sits in the eleventh cell of the digit strip
					if (digit == -3) {
						if ((anchor & 0x4) == 0x4) {
							graphics.drawImage(digitImages[10], x + j * digitWidth, y, 0x4 | verticalAnchor);
						}
						else if ((anchor & 0x8) == 0x8) {
							graphics.drawImage(digitImages[10], x - (numberText.length() - j) * digitWidth, y, 0x4 | verticalAnchor);
						}
						else if ((anchor & 0x1) == 0x1) {
							graphics.drawImage(digitImages[10], x + j * digitWidth - numberText.length() * digitWidth / 2, y, 0x4 | verticalAnchor);
						}
					}
				}
				else if ((anchor & 0x4) == 0x4) {
					graphics.drawImage(digitImages[digit], x + j * digitWidth, y, 0x4 | verticalAnchor);
				}
				else if ((anchor & 0x8) == 0x8) {
					// RIGHT: the last digit ends at x. For "123" with digitWidth 8 and x = 100,
					// the digits are placed at 76, 84 and 92.
					graphics.drawImage(digitImages[digit], x - (numberText.length() - j) * digitWidth, y, 0x4 | verticalAnchor);
				}
				else if ((anchor & 0x1) == 0x1) {
					// HCENTER: the total width is centred on x. For "123" with digitWidth 8 and x
					// = 100, the digits start at 88, 96 and 104.
					graphics.drawImage(digitImages[digit], x + j * digitWidth - numberText.length() * digitWidth / 2, y, 0x4 | verticalAnchor);
				}
			}
		}
		else {
			// Region mode centres by moving x left by half the total width including spacing, and
			// digitCount counts the minus sign too. Example: -5 with digitWidth 8 and spacing 2
			// shifts x by 10*2/2 = 10.
			if ((anchor & 0x1) == 0x1) {
				x -= (digitWidth + spacing) * digitCount(number) / 2;
			}
			for (int k = 0; k < digits.length(); ++k) {
				final char ch = digits.charAt(k);
				final byte digit = (byte)(ch - '0');
				if (digit < 0 || digit > '\t') {
					if (digit == -3) {
						if ((anchor & 0x4) == 0x4) {
							// The minus sign is cut from the cell at digitWidth * 10.
							graphics.drawRegion(image, digitWidth * 10, 0, digitWidth, digitHeight, 0, x + k * (digitWidth + spacing), y, anchor);
						}
						else if ((anchor & 0x8) == 0x8) {
							graphics.drawRegion(image, digitWidth * 10, 0, digitWidth, digitHeight, 0, x - (digits.length() - k - 1) * (digitWidth + spacing), y, anchor);
						}
						else if ((anchor & 0x1) == 0x1) {
							graphics.drawRegion(image, digitWidth * 10, 0, digitWidth, digitHeight, 0, x + k * (digitWidth + spacing), y, (anchor & 0x32) | 0x4);
						}
					}
				}
				else if ((anchor & 0x4) == 0x4) {
					graphics.drawRegion(image, digitWidth * digit, 0, digitWidth, digitHeight, 0, x + k * (digitWidth + spacing), y, anchor);
				}
				else if ((anchor & 0x8) == 0x8) {
					// RIGHT keeps the RIGHT anchor, so the last digit's right edge sits on x and
					// earlier digits step left by digitWidth + spacing.
					graphics.drawRegion(image, digitWidth * digit, 0, digitWidth, digitHeight, 0, x - (digits.length() - k - 1) * (digitWidth + spacing), y, anchor);
				}
				else if ((anchor & 0x1) == 0x1) {
					graphics.drawRegion(image, digitWidth * digit, 0, digitWidth, digitHeight, 0, x + k * (digitWidth + spacing), y, (anchor & 0x32) | 0x4);
				}
			}
		}
	}
	
	/**
	 * Draws a row of sprite-sheet cells whose indices in frames are one-based (each is decremented
	 * before drawImageTile). The layout comes from the anchor's LEFT, RIGHT or HCENTER bit, and a
	 * null frames array draws nothing.
	 */
	public static final void drawFrames(final Graphics graphics, final Image image, final int frameWidth, final int frameHeight, final short[] frames, final int x, final int y, final int n5, final int anchor) {
		for (int i = 0; frames != null && i < frames.length; ++i) {
			if ((anchor & 0x4) == 0x4) {
				drawImageTile(graphics, image, frameWidth, frameHeight, frames[i] - 1, x + i * frameWidth, y, anchor, 0);
			}
			else if ((anchor & 0x8) == 0x8) {
				drawImageTile(graphics, image, frameWidth, frameHeight, frames[i] - 1, x - (frames.length - 1 - i) * frameWidth, y, anchor, 0);
			}
			else if ((anchor & 0x1) == 0x1) {
				// HCENTER: cell centres are spaced frameWidth apart around x, since the anchor is
				// passed on unchanged. Three 10-pixel cells at x = 50 get centres 40, 50 and 60.
				drawImageTile(graphics, image, frameWidth, frameHeight, frames[i] - 1, x - (0 + frames.length * frameWidth) / 2 + frameWidth / 2 + i * frameWidth, y, anchor, 0);
			}
		}
	}
	
	/**
	 * In debug builds a .png or .gf path also counts as present if its sibling with the other
	 * extension exists. Release builds only look for the .gf form of a .png path. Lookups go
	 * through hasResource and the Cleaner store.
	 */
	public static final boolean isResourceAvailable(String path) {
		if (GameConfig.allowDebug) {
			String otherPath = null;
			if (path.endsWith(".png")) {
				otherPath = new StringBuffer(String.valueOf(path.substring(0, path.length() - 4))).append(".gf").toString();
			}
			if (path.endsWith(".gf")) {
				otherPath = new StringBuffer(String.valueOf(path.substring(0, path.length() - 3))).append(".png").toString();
			}
			if (hasResource(path) || hasResource(otherPath)) {
				return true;
			}
			if (Cleaner.containsResource(path) || Cleaner.containsResource(otherPath)) {
				return true;
			}
		}
		else {
			// Release mode: "/img/a.png" is looked up as "/img/a.gf", which matches what loadBytes
			// will load.
			if (path.endsWith(".png")) {
				path = new StringBuffer(String.valueOf(path.substring(0, path.length() - 4))).append(".gf").toString();
			}
			if (hasResource(path)) {
				return true;
			}
			if (Cleaner.containsResource(path)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks Cleaner first, then the found and missing caches, and only then opens the classpath
	 * stream. The stream's answer is cached, while an exception leaves the key uncached and
	 * returns false. A null key always gives false.
	 */
	private static boolean hasResource(final String key) {
		if (key == null) {
			return false;
		}
		if (Cleaner.containsResource(key)) {
			return true;
		}
		if (ResourceUtil.foundResources == null) {
			ResourceUtil.foundResources = new Vector();
		}
		if (ResourceUtil.missingResources == null) {
			ResourceUtil.missingResources = new Vector();
		}
		if (ResourceUtil.foundResources.contains(key)) {
			return true;
		}
		if (ResourceUtil.missingResources.contains(key)) {
			return false;
		}
		InputStream resourceAsStream = null;
		try {
			// The stream is opened only to test whether the resource exists, and it is closed in
			// finally.
			resourceAsStream = new ResourceUtil().getClass().getResourceAsStream(key);
			if (resourceAsStream != null) {
				ResourceUtil.foundResources.addElement(key);
				return true;
			}
			ResourceUtil.missingResources.addElement(key);
		}
		catch (Exception ex) {
		}
		finally {
			try {
				if (resourceAsStream != null) {
					resourceAsStream.close();
				}
			}
			catch (IOException cause) {
				cause.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * True when the key's value parses to a nonzero byte: "0x10" gives true, while a missing key
	 * or text such as "abc" gives 0 and so false.
	 */
	public static final boolean isFlagSet(final String text, final String key) {
		return parseByte(getValue(text, key)) != 0;
	}
	
	/**
	 * Parses the key's comma-separated value and narrows each number to a byte.
	 */
	public static final byte[] getBytesValue(final String text, final String key) {
		return parseBytes(getValue(text, key), ",");
	}
	
	/**
	 * Reads the section with readIntArray and narrows each value with a byte cast, so 300 becomes
	 * 44; null when the section is absent.
	 */
	public static final byte[] readBytes(final String text, final String startTag, final String endTag, final String separator) {
		final int[] intArray;
		byte[] array;
		if ((intArray = readIntArray(text, startTag, endTag, separator)) != null) {
			array = new byte[intArray.length];
			for (int i = 0; i < intArray.length; ++i) {
				array[i] = (byte)intArray[i];
			}
		}
		else {
			array = null;
		}
		return array;
	}
	
	/**
	 * Parses the lines between startTag and endTag into byte records of comma-separated integers,
	 * scanning the text as UTF-8 bytes. The record count is the number of CR bytes before the end
	 * tag, minus one. Example with marker "#": "[S]\r\n#1,-2\r\n#3,4\r\n[E]" has three CRs, so it
	 * gives two records, {1,-2} and {3,4}. Exceptions, including more records than that count, are
	 * printed and give null.
	 */
	public static final byte[][] parseRecords(final String text, final String startTag, final String endTag, final String marker) {
		try {
			int lineCount = 0;
			byte markerByte = 0;
			if (marker != null) {
				markerByte = (byte)marker.charAt(0);
			}
			final byte[] bytes = text.getBytes("UTF-8");
			final int length = bytes.length;
			final byte[] startBytes = startTag.getBytes("UTF-8");
			final int startLength = startBytes.length;
			final byte[] endBytes = endTag.getBytes("UTF-8");
			final int endLength = endBytes.length;
			int sectionStart = -1;
			int sectionEnd = -1;
			int startMatched = 0;
			int endMatched = 0;
			int recordStart = -1;
			for (int i = 0; i < length; ++i) {
				if (sectionStart == -1) {
					if (bytes[i] == startBytes[startMatched]) {
						++startMatched;
						if (startMatched == startLength) {
							// sectionStart points just past the last byte of the start tag.
							sectionStart = i + 1;
						}
					}
					else {
						startMatched = 0;
					}
				}
				else if (sectionStart != -1 && sectionEnd == -1) {
					if (bytes[i] == endBytes[endMatched]) {
						++endMatched;
						if (endMatched == endLength) {
							// sectionEnd holds the index of the end tag's last byte, so the second
							// loop also visits the tag's earlier bytes.
							sectionEnd = i;
						}
					}
					else {
						endMatched = 0;
					}
					// CRs are counted only inside the section, up to the end tag.
					if (bytes[i] == 13) {
						++lineCount;
					}
				}
			}
			// The CR that ends the start-tag line opens no record, hence one fewer.
			if (lineCount > 0) {
				--lineCount;
			}
			if (sectionStart != -1 && sectionEnd != -1) {
				final byte[][] records = new byte[lineCount][];
				int recordIndex = 0;
				int commaCount = -1;
				for (int j = sectionStart; j < sectionEnd; ++j) {
					// With no marker, a record starts at the first non-LF byte after the previous
					// record closed. With a marker, it starts just after the marker byte.
					if (markerByte == 0 && commaCount == -1 && bytes[j] != 10) {
						commaCount = 0;
						recordStart = j;
					}
					else if (bytes[j] == markerByte && markerByte > 0) {
						commaCount = 0;
						recordStart = j + 1;
					}
					else if (bytes[j] == 44) {
						++commaCount;
					}
					else if (bytes[j] == 13 && commaCount != -1) {
						// One field per comma plus one; the inner loop closes a field at each
						// comma and at the final CR.
						final byte[] record = new byte[commaCount + 1];
						int field = 0;
						int value = 0;
						boolean negative = false;
						for (int k = recordStart; k <= j; ++k) {
							if (bytes[k] == 45) {
								negative = true;
							}
							else if (bytes[k] != 44 && bytes[k] != 13) {
								// Only ASCII digits give meaningful values here, and each field is
								// cast to byte, so 200 is stored as -56.
								value = value * 10 + ((bytes[k] - 48 & 0xFF) << 0);
							}
							else {
								if (negative) {
									record[field] = (byte)(-value << 0);
								}
								else {
									record[field] = (byte)(value << 0);
								}
								value = 0;
								++field;
								negative = false;
							}
						}
						records[recordIndex] = record;
						++recordIndex;
						commaCount = -1;
					}
				}
				return records;
			}
			return null;
		}
		catch (Exception cause) {
			cause.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Parsed in byte range, so an out-of-range value gives 0.
	 */
	public static final byte getByteValue(final String text, final String key) {
		return parseByte(getValue(text, key));
	}
	
	/**
	 * Returns a resource's bytes, trying path on the classpath, then /pub/ plus its file name,
	 * then, if usePack, Cleaner.readResource for the same two paths. A null or empty path gives
	 * null, and so does a miss everywhere. On IOException, the buffer allocated so far, or null,
	 * is returned.
	 */
	public static final byte[] readFileBytes(final String path, final boolean usePack) {
		if (path == null || path.equals("")) {
			return null;
		}
		String fileName = null;
		String pubPath = null;
		final int lastIndex;
		// 47 is '/', so fileName is the part after the last slash, e.g. "a.png" from "/img/a.png".
		if ((lastIndex = path.lastIndexOf(47)) != -1) {
			fileName = path.substring(lastIndex + 1);
		}
		// Paths already under /pub/ have no second location to try.
		if (!path.startsWith("/pub/")) {
			pubPath = new StringBuffer("/pub/").append(fileName).toString();
		}
		byte[] data = null;
		InputStream resourceAsStream = null;
		try {
			if ((resourceAsStream = new ResourceUtil().getClass().getResourceAsStream(path)) == null) {
				if (pubPath != null) {
					resourceAsStream = new ResourceUtil().getClass().getResourceAsStream(pubPath);
				}
				if (resourceAsStream == null) {
					if (usePack) {
						if ((data = Cleaner.readResource(path)) == null && pubPath != null) {
							data = Cleaner.readResource(pubPath);
						}
						return data;
					}
					return null;
				}
				// Logs the /pub/ path that was used.
				System.out.println(new StringBuffer("\u8bfb\u53d6pub\u4e0b\u7684").append(pubPath).toString());
			}
			final int available;
			if ((available = resourceAsStream.available()) <= 0) {
				// size unknown: read the stream in chunks
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				int read;
				while ((read = resourceAsStream.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				return out.toByteArray();
			}
			// Otherwise available() is taken as the full size and read in a single readFully call.
			data = new byte[available];
			new DataInputStream(resourceAsStream).readFully(data);
			return data;
		}
		catch (IOException cause) {
			cause.printStackTrace();
			return data;
		}
		finally {
			try {
				if (resourceAsStream != null) {
					resourceAsStream.close();
				}
			}
			catch (IOException cause) {
				cause.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads with the Cleaner fallback enabled.
	 */
	public static final byte[] readFile(final String path) {
		return readFileBytes(path, true);
	}
	
	/**
	 * Loads path and, if it ends in .gf in any case, adds the gfKey bytes in turn to bytes 0, 10,
	 * 20 and so on, wrapping the key index. The decode changes the array from readFileBytes in
	 * place. The 16-byte pngHeader is then prepended whatever the extension, and null is returned
	 * when the file can't be read.
	 */
	private static final byte[] loadGfFile(final String path) {
		byte[] data;
		if ((data = readFileBytes(path, true)) == null) {
			return null;
		}
		if (path.toLowerCase().endsWith(".gf")) {
			byte keyIndex = 0;
			for (int i = 0; i < data.length; i += 10) {
				data[i] += ResourceUtil.gfKey[keyIndex];
				if (keyIndex < ResourceUtil.gfKey.length - 1) {
					++keyIndex;
				}
				else {
					keyIndex = 0;
				}
			}
		}
		// .gf files lack the leading PNG header, so put it back
		final byte[] dst = new byte[data.length + 16];
		System.arraycopy(ResourceUtil.pngHeader, 0, dst, 0, ResourceUtil.pngHeader.length);
		System.arraycopy(data, 0, dst, 16, data.length);
		return dst;
	}
	
	/**
	 * Null-in, null-out wrapper around Image.createImage for encoded image bytes.
	 */
	public static final Image createImageFromBytes(final byte[] data) {
		if (data == null) {
			return null;
		}
		return Image.createImage(data, 0, data.length);
	}
	
	/**
	 * Loads a CellMap from path and renders the whole map once into a new mutable image of the
	 * map's size. The viewport is set to the full map before paintAll, so no part is clipped.
	 */
	public static final Image loadSpriteImage(final String path) {
		if (path == null || path.equals("")) {
			return null;
		}
		final CellMap cellMap;
		(cellMap = new CellMap()).load(path);
		final Image image;
		final Graphics graphics = (image = Image.createImage(cellMap.getMapWidth(), cellMap.getMapHeight())).getGraphics();
		cellMap.setViewport(0, 0, cellMap.getMapWidth(), cellMap.getMapHeight());
		cellMap.paintAll(graphics, 0, 0);
		return image;
	}
	
	/**
	 * Adds a leading slash and decodes whatever loadBytes returns; null for a null, empty or
	 * unloadable path.
	 */
	public static final Image loadImage(String path) {
		if (path == null || path.equals("")) {
			return null;
		}
		if (!path.startsWith("/")) {
			path = new StringBuffer("/").append(path).toString();
		}
		final byte[] bytes;
		if ((bytes = loadBytes(path)) == null) {
			return null;
		}
		return Image.createImage(bytes, 0, bytes.length);
	}
	
	/**
	 * Resolves path to the file actually stored and returns its bytes. In debug builds, a .png or
	 * .gf that exists neither at its path nor under /pub/ is swapped for its sibling extension;
	 * release builds always map .png to .gf. Example in release: "img/a.png" becomes "/img/a.gf"
	 * and is decoded by loadGfFile. Only .png, .jpg and .gf paths load; other extensions give
	 * null.
	 */
	public static final byte[] loadBytes(String path) {
		if (path == null || path.equals("")) {
			return null;
		}
		String absolutePath;
		if (!path.startsWith("/")) {
			absolutePath = new StringBuffer("/").append(path).toString();
		}
		else {
			absolutePath = path;
		}
		String pubPath = null;
		// absolutePath always starts with '/', so lastIndexOf never returns -1 here.
		final String fileName = absolutePath.substring(absolutePath.lastIndexOf('/') + 1);
		if (!absolutePath.startsWith("/pub/")) {
			pubPath = new StringBuffer("/pub/").append(fileName).toString();
		}
		if (GameConfig.allowDebug) {
			if (absolutePath.endsWith(".png") && !hasResource(absolutePath) && !hasResource(pubPath)) {
				path = new StringBuffer(String.valueOf(absolutePath.substring(0, absolutePath.length() - 4))).append(".gf").toString();
			}
			else if (absolutePath.endsWith(".gf") && !hasResource(absolutePath) && !hasResource(pubPath)) {
				path = new StringBuffer(String.valueOf(absolutePath.substring(0, absolutePath.length() - 3))).append(".png").toString();
			}
			else {
				path = absolutePath;
			}
		}
		else if (absolutePath.endsWith(".png")) {
			path = new StringBuffer(String.valueOf(absolutePath.substring(0, absolutePath.length() - 4))).append(".gf").toString();
		}
		else {
			path = absolutePath;
		}
		try {
			// These checks ignore case, while the .png/.gf rewriting above does not, so "/A.PNG"
			// is loaded as it stands.
			if (path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".jpg")) {
				return readFileBytes(path, true);
			}
			if (path.toLowerCase().endsWith(".gf")) {
				return loadGfFile(path);
			}
		}
		catch (Exception ex) {
		}
		return null;
	}
	
	/**
	 * Comma list under the key, each item parsed with parseInt.
	 */
	public static final int[] getIntArrayValue(final String text, final String key) {
		return parseInts(getValue(text, key), ",");
	}
	
	/**
	 * readIntArray with no separator, so each whole line is parsed.
	 */
	public static final int[] readInts(final String text, final String startTag, final String endTag) {
		return readIntArray(text, startTag, endTag, null);
	}
	
	/**
	 * Extracts the section, splits it into CRLF lines (blank lines dropped) and parses one int per
	 * line. With a separator, only the text after its first occurrence is parsed, e.g. "hp:10"
	 * with ":" gives 10. Lines without the separator are parsed whole, and unparsable lines give
	 * 0.
	 */
	public static final int[] readIntArray(String text, final String startTag, final String endTag, final String separator) {
		if ((text = extractSection(text, startTag, endTag)) == null) {
			return null;
		}
		int[] values = null;
		final String[] lines;
		if ((lines = split(text, "\r\n")) != null) {
			values = new int[lines.length];
			for (int i = 0; lines != null && i < lines.length; ++i) {
				int index = -1;
				if (separator != null) {
					index = lines[i].indexOf(separator);
				}
				if (index != -1) {
					final String value = lines[i].substring(index + separator.length());
					try {
						values[i] = parseInt(value);
					}
					catch (Exception ex) {
						values[i] = 0;
					}
				}
				else {
					try {
						values[i] = parseInt(lines[i]);
					}
					catch (Exception ex2) {
						values[i] = 0;
					}
				}
			}
		}
		return values;
	}
	
	/**
	 * Extracts the section and parses every CRLF line as a comma list into one row. Rows may
	 * differ in length, and a line holding only commas gives a null row.
	 */
	public static final int[][] readIntMatrix(String text, final String startTag, final String endTag, final String separator) {
		if ((text = extractSection(text, startTag, endTag)) == null) {
			return null;
		}
		int[][] matrix = null;
		final String[] lines;
		if ((lines = split(text, "\r\n")) != null) {
			matrix = new int[lines.length][];
			for (int i = 0; lines != null && i < lines.length; ++i) {
				matrix[i] = parseInts(lines[i], ",");
			}
		}
		return matrix;
	}
	
	public static final int getIntValue(final String text, final String key) {
		return parseInt(getValue(text, key));
	}
	
	/**
	 * Counts the characters of the decimal form, sign included: digitCount(-12) is 3.
	 */
	public static final int digitCount(final int number) {
		return String.valueOf(number).length();
	}
	
	/**
	 * Comma list under the key, narrowed to shorts.
	 */
	public static final short[] getShortArrayValue(final String text, final String key) {
		return parseShorts(getValue(text, key), ",");
	}
	
	/**
	 * Like readBytes but with short casts, so 70000 becomes 4464.
	 */
	public static final short[] readShorts(final String text, final String startTag, final String endTag, final String separator) {
		final int[] intArray;
		short[] array;
		if ((intArray = readIntArray(text, startTag, endTag, separator)) != null) {
			array = new short[intArray.length];
			for (int i = 0; i < intArray.length; ++i) {
				array[i] = (short)intArray[i];
			}
		}
		else {
			array = null;
		}
		return array;
	}
	
	/**
	 * Like readIntMatrix but into shorts. With a separator, each line keeps only the text after
	 * its first occurrence, and lines lacking it are parsed whole.
	 */
	public static final short[][] readShortMatrix(String text, final String startTag, final String endTag, final String separator) {
		if ((text = extractSection(text, startTag, endTag)) == null) {
			return null;
		}
		short[][] matrix = null;
		final String[] lines;
		if ((lines = split(text, "\r\n")) != null) {
			matrix = new short[lines.length][];
			for (int i = 0; lines != null && i < lines.length; ++i) {
				int index = -1;
				if (separator != null) {
					if ((index = lines[i].indexOf(separator)) == -1) {
						matrix[i] = parseShorts(lines[i], ",");
						continue;
					}
					lines[i] = lines[i].substring(index + separator.length());
				}
				matrix[i] = parseShorts(lines[i], ",");
			}
		}
		return matrix;
	}
	
	public static final short getShortValue(final String text, final String key) {
		return parseShort(getValue(text, key));
	}
	
	/**
	 * Comma list under the key, split with empty items dropped; null if the key is missing.
	 */
	public static final String[] getStringArrayValue(final String text, final String key) {
		return split(getValue(text, key), ",");
	}
	
	/**
	 * The section's non-empty CRLF lines, or null when the tags aren't found or nothing remains.
	 */
	public static final String[] readLines(String text, final String startTag, final String endTag) {
		if ((text = extractSection(text, startTag, endTag)) == null) {
			return null;
		}
		return split(text, "\r\n");
	}
	
	/**
	 * readStringsBetween with no terminator.
	 */
	public static final String[] readStrings(final String text, final String startTag, final String endTag, final String separator) {
		return readStringsBetween(text, startTag, endTag, separator, null);
	}
	
	/**
	 * Trims each section line to the text after its first separator and, if a terminator is given,
	 * before the next terminator from there; e.g. "name=Bob;" with "=" and ";" gives "Bob". Lines
	 * lacking the separator stay whole, and a null separator keeps every line from its start.
	 */
	public static final String[] readStringsBetween(String text, final String startTag, final String endTag, final String separator, final String terminator) {
		if ((text = extractSection(text, startTag, endTag)) == null) {
			return null;
		}
		final String[] lines = split(text, "\r\n");
		for (int i = 0; lines != null && i < lines.length; ++i) {
			int index = 0;
			if (separator != null) {
				index = lines[i].indexOf(separator);
			}
			if (index != -1) {
				if (terminator != null) {
					final int end;
					if ((end = lines[i].indexOf(terminator, index)) != -1) {
						lines[i] = lines[i].substring(index + ((separator != null) ? separator.length() : 0), end);
					}
					else {
						lines[i] = lines[i].substring(index + ((separator != null) ? separator.length() : 0));
					}
				}
				else {
					lines[i] = lines[i].substring(index + ((separator != null) ? separator.length() : 0));
				}
			}
		}
		return lines;
	}
	
	/**
	 * Splits each line into comma-separated cells.
	 */
	public static final String[][] readStringMatrix(final String text, final String startTag, final String endTag, final String separator) {
		return readStringMatrixBetween(text, startTag, endTag, separator, ",");
	}
	
	/**
	 * Like readStringsBetween, but splits each line's remainder on delim and drops empty cells; a
	 * line that splits to nothing gives a null row.
	 */
	public static final String[][] readStringMatrixBetween(String text, final String startTag, final String endTag, final String separator, final String delim) {
		if ((text = extractSection(text, startTag, endTag)) == null) {
			return null;
		}
		String[][] matrix = null;
		final String[] lines;
		if ((lines = split(text, "\r\n")) != null) {
			matrix = new String[lines.length][];
			for (int i = 0; lines != null && i < lines.length; ++i) {
				int index = -1;
				if (separator != null) {
					if ((index = lines[i].indexOf(separator)) == -1) {
						matrix[i] = split(lines[i], delim);
						continue;
					}
					lines[i] = lines[i].substring(index + separator.length());
				}
				matrix[i] = split(lines[i], delim);
			}
		}
		return matrix;
	}
	
	/**
	 * Returns the rest of the first CRLF line that starts with key followed by '='. Because '=' is
	 * part of the prefix, key "hp" matches "hp=5" (giving "5") but not "hpmax=9". Null for a
	 * missing key or for null or empty arguments.
	 */
	public static final String getValue(final String text, final String key) {
		if (text == null || key == null || text.equals("") || key.equals("")) {
			return null;
		}
		final String[] lines = split(text, "\r\n");
		for (int i = 0; lines != null && i < lines.length; ++i) {
			if (lines[i] != null && !lines[i].equals("") && lines[i].startsWith(new StringBuffer(String.valueOf(key)).append("=").toString())) {
				return lines[i].substring(new StringBuffer(String.valueOf(key)).append("=").toString().length());
			}
		}
		return null;
	}
	
	/**
	 * Returns the text between the first startTag and the following endTag, excluding both. A null
	 * startTag starts at the beginning, and a null endTag runs to the end. Example:
	 * "x<a>1\r\n2</a>" with "<a>" and "</a>" gives "1\r\n2". Null when the text is empty or a
	 * given tag is not found.
	 */
	public static final String extractSection(final String text, final String startTag, final String endTag) {
		if (text != null && !text.equals("")) {
			int index = 0;
			if (startTag != null) {
				index = text.indexOf(startTag);
			}
			if (index >= 0) {
				if (endTag == null) {
					String section;
					if (startTag != null) {
						section = text.substring(index + startTag.length());
					}
					else {
						section = text;
					}
					return section;
				}
				final int endIndex;
				// endTag is searched from where startTag begins, not from where it ends.
				if ((endIndex = text.indexOf(endTag, index)) >= 0) {
					String section;
					if (startTag != null) {
						section = text.substring(index + startTag.length(), endIndex);
					}
					else {
						section = text.substring(0, endIndex);
					}
					return section;
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * A null array contains nothing; the same holds for containsInt and containsShort.
	 */
	public static final boolean containsByte(final byte[] array, final int value) {
		for (int i = 0; array != null && i < array.length; ++i) {
			if (array[i] == value) {
				return true;
			}
		}
		return false;
	}
	
	public static final boolean containsInt(final int[] array, final int value) {
		for (int i = 0; array != null && i < array.length; ++i) {
			if (array[i] == value) {
				return true;
			}
		}
		return false;
	}
	
	public static final boolean containsShort(final short[] array, final int value) {
		for (int i = 0; array != null && i < array.length; ++i) {
			if (array[i] == value) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Prefers the encoded .bin form except in debug builds.
	 */
	public static final String readText(final String path) {
		return readTextFile(path, !GameConfig.allowDebug);
	}
	
	/**
	 * Returns a text resource decoded as UTF-8; with GameConfig.cacheTxt set, it delegates to
	 * ResourceCache. Otherwise .txt becomes .bin when useBin is set, and a miss retries once with
	 * the other extension. "a/b.txt" with useBin tries "a/b.bin", then "a/b.txt", while "a/b.csv"
	 * tries itself, then "a/b.bin". Every file not ending in .txt is decoded in place first, and
	 * the result is null when nothing loads.
	 */
	public static final String readTextFile(final String path, final boolean useBin) {
		if (path == null || path.equals("")) {
			return null;
		}
		String text = null;
		if (GameConfig.cacheTxt) {
			text = ResourceCache.loadText(path, useBin, GameConfig.cacheTxtGroup);
		}
		else {
			String filePath;
			if (useBin && path.endsWith(".txt")) {
				filePath = new StringBuffer(String.valueOf(path.substring(0, path.length() - 4))).append(".bin").toString();
			}
			else {
				filePath = path;
			}
			final String firstPath = filePath;
			byte[] data;
			if ((data = readFileBytes(firstPath, true)) == null) {
				if (!firstPath.toLowerCase().endsWith(".bin")) {
					int lastIndex;
					// 46 is '.'. A name with no dot, or whose last dot is at index 0, is retried
					// under the same path.
					if ((lastIndex = firstPath.lastIndexOf(46)) > 0) {
						filePath = new StringBuffer(String.valueOf(firstPath.substring(0, lastIndex))).append(".bin").toString();
					}
					else {
						filePath = firstPath;
					}
					data = readFileBytes(filePath, true);
				}
				else {
					if (!firstPath.toLowerCase().endsWith(".bin")) {
						return null;
					}
					int lastIndex;
					if ((lastIndex = firstPath.lastIndexOf(46)) > 0) {
						filePath = new StringBuffer(String.valueOf(firstPath.substring(0, lastIndex))).append(".txt").toString();
					}
					else {
						filePath = firstPath;
					}
					data = readFileBytes(filePath, true);
				}
			}
			if (data == null) {
				return null;
			}
			// only plain .txt files are stored without encoding
			if (!filePath.toLowerCase().endsWith(".txt")) {
				if (ResourceUtil.cipherKey != null) {
					byte keyIndex = 0;
					for (int i = 0; i < data.length; ++i) {
						// Subtracts the key bytes in turn from each byte, restarting at the first
						// key byte after the last.
						data[i] -= ResourceUtil.cipherKey[keyIndex];
						if (keyIndex < ResourceUtil.cipherKey.length - 1) {
							++keyIndex;
						}
						else {
							keyIndex = 0;
						}
					}
				}
				else {
					for (int j = 0; j < data.length; ++j) {
						data[j] += 10;
					}
				}
			}
			try {
				// A decoding failure leaves text null after printing the stack trace.
				text = new String(data, "UTF-8");
			}
			catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
			catch (Exception cause) {
				cause.printStackTrace();
			}
		}
		return text;
	}
	
	/**
	 * Removes the first element equal to value through removeIntAt. If value is absent, the same
	 * array is returned, and removing the only element returns null. The input array is shifted in
	 * place when a match is found.
	 */
	public static final int[] removeInt(int[] array, final int value) {
		int[] result = array;
		int i = 0;
		while (array != null && i < array.length) {
			if (array[i] == value) {
				result = removeIntAt(array, i);
				break;
			}
			++i;
		}
		return result;
	}
	
	/**
	 * Same contract as removeInt for shorts, with the shift and copy done inline.
	 */
	public static final short[] removeShort(short[] array, final int value) {
		short[] result = array;
		int i = 0;
		while (array != null && i < array.length) {
			if (array[i] == value) {
				if (array.length != 1) {
					for (int j = i; j < array.length - 1; ++j) {
						array[j] = array[j + 1];
					}
					final short[] shrunk = new short[array.length - 1];
					System.arraycopy(array, 0, shrunk, 0, array.length - 1);
					result = shrunk;
				}
				else {
					result = null;
				}
				break;
			}
			++i;
		}
		return result;
	}
	
	/**
	 * Removes the element at index by shifting later elements left inside the caller's array, then
	 * copying all but the last slot; a null or one-element array gives null. Example: {4,5,6} at
	 * index 0 returns {5,6}, and the original now reads {5,6,6}. The removal-at-index methods
	 * below work the same way.
	 */
	public static final byte[] removeByte(final byte[] array, final int index) {
		if (array != null && array.length != 1) {
			for (int i = index; i < array.length - 1; ++i) {
				array[i] = array[i + 1];
			}
			final byte[] shrunk = new byte[array.length - 1];
			System.arraycopy(array, 0, shrunk, 0, array.length - 1);
			return shrunk;
		}
		return null;
	}
	
	public static final int[] removeIntAt(final int[] array, final int index) {
		if (array != null && array.length != 1) {
			for (int i = index; i < array.length - 1; ++i) {
				array[i] = array[i + 1];
			}
			final int[] shrunk = new int[array.length - 1];
			System.arraycopy(array, 0, shrunk, 0, array.length - 1);
			return shrunk;
		}
		return null;
	}
	
	public static final int[][] removeIntArrayAt(final int[][] array, final int index) {
		if (array != null && array.length != 1) {
			for (int i = index; i < array.length - 1; ++i) {
				array[i] = array[i + 1];
			}
			final int[][] shrunk = new int[array.length - 1][];
			System.arraycopy(array, 0, shrunk, 0, array.length - 1);
			return shrunk;
		}
		return null;
	}
	
	public static final short[][] removeShortArrayAt(final short[][] array, final int index) {
		if (array != null && array.length != 1) {
			for (int i = index; i < array.length - 1; ++i) {
				array[i] = array[i + 1];
			}
			final short[][] shrunk = new short[array.length - 1][];
			System.arraycopy(array, 0, shrunk, 0, array.length - 1);
			return shrunk;
		}
		return null;
	}
	
	/**
	 * Unlike the others, copies around index without touching the input: {"a","b","c"} at 1 gives
	 * {"a","c"}. A null or one-element array gives null.
	 */
	public static final String[] removeStringAt(final String[] array, final int index) {
		if (array == null || array.length == 1) {
			return null;
		}
		final String[] shrunk = new String[array.length - 1];
		System.arraycopy(array, 0, shrunk, 0, index);
		System.arraycopy(array, index + 1, shrunk, index, array.length - 1 - index);
		return shrunk;
	}
	
	/**
	 * Splits on every occurrence of delim and drops empty pieces, so "a,,b," gives {"a","b"}.
	 * Returns null, not an empty array, when nothing remains or either argument is null.
	 */
	public static String[] split(final String text, final String delim) {
		if (text == null || delim == null) {
			return null;
		}
		int start = 0;
		String[] parts = null;
		final Vector vector = new Vector();
		while (start < text.length()) {
			final int index;
			if ((index = text.indexOf(delim, start)) != -1) {
				if (!text.substring(start, index).equals("")) {
					vector.addElement(text.substring(start, index));
				}
				start = index + delim.length();
			}
			else {
				if (!text.substring(start).equals("")) {
					vector.addElement(text.substring(start));
					break;
				}
				break;
			}
		}
		if (vector.size() > 0) {
			parts = new String[vector.size()];
			vector.copyInto(parts);
		}
		return parts;
	}
	
	/**
	 * Splits text on delim, wraps each piece to width pixels and flattens all the wrapped lines
	 * into one array; null if nothing results.
	 */
	public static final String[] splitAndWrap(final String text, final String delim, final int width) {
		final String[] lines = split(text, delim);
		final Vector vector = new Vector();
		for (int i = 0; lines != null && i < lines.length; ++i) {
			final String[] wrapped = wrapText(lines[i], width);
			for (int j = 0; wrapped != null && j < wrapped.length; ++j) {
				vector.addElement(wrapped[j]);
			}
		}
		String[] result = null;
		if (vector.size() > 0) {
			result = new String[vector.size()];
			vector.copyInto(result);
		}
		return result;
	}
	
	/**
	 * Greedy wrap by pixel width in defaultFont, adding one character at a time. Example with
	 * 8-pixel glyphs and width 20: "abcde" yields "ab", "cd", "e", since adding 'c' to "ab"
	 * measures 24. Null or "" text gives {""}, and width <= 0 gives null.
	 */
	public static final String[] wrapText(final String text, final int width) {
		if (width <= 0) {
			return null;
		}
		if (text == null || text.equals("")) {
			return new String[] { "" };
		}
		String[] lines = null;
		final StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < text.length(); ++i) {
			sb.append(text.charAt(i));
			if (ResourceUtil.defaultFont.stringWidth(sb.toString()) > width) {
				// line is full: emit it without the overflowing char and retry that char
				sb.deleteCharAt(sb.length() - 1);
				if (lines == null) {
					lines = new String[1];
				}
				else {
					final String[] grown = new String[lines.length + 1];
					System.arraycopy(lines, 0, grown, 0, lines.length);
					lines = grown;
				}
				lines[lines.length - 1] = sb.toString();
				sb.delete(0, sb.length());
				// Stepping i back makes the overflowing character start the next line.
				--i;
			}
		}
		// Adds the last partial line.
		if (sb.length() > 0) {
			if (lines == null) {
				lines = new String[1];
			}
			else {
				final String[] grown = new String[lines.length + 1];
				System.arraycopy(lines, 0, grown, 0, lines.length);
				lines = grown;
			}
			lines[lines.length - 1] = sb.toString();
		}
		return lines;
	}
	
	/**
	 * Goes through int parsing and then casts, so "200" gives -56 here, whereas parseByte("200")
	 * gives 0.
	 */
	public static final byte[] parseBytes(final String text, final String delim) {
		final int[] ints;
		byte[] array;
		if ((ints = parseInts(text, delim)) != null) {
			array = new byte[ints.length];
			for (int i = 0; i < ints.length; ++i) {
				array[i] = (byte)ints[i];
			}
		}
		else {
			array = null;
		}
		return array;
	}
	
	/**
	 * Splits text on delim and parses each piece with parseInt; null or empty text, or text made
	 * only of delimiters, gives null.
	 */
	public static final int[] parseInts(final String text, final String delim) {
		if (text == null || text.equals("")) {
			return null;
		}
		final String[] parts = split(text, delim);
		int[] values = null;
		if (parts != null) {
			values = new int[parts.length];
			for (int i = 0; i < parts.length; ++i) {
				values[i] = parseInt(parts[i]);
			}
		}
		return values;
	}
	
	public static final short[] parseShorts(final String text, final String delim) {
		final int[] ints;
		short[] array;
		if ((ints = parseInts(text, delim)) != null) {
			array = new short[ints.length];
			for (int i = 0; i < ints.length; ++i) {
				array[i] = (short)ints[i];
			}
		}
		else {
			array = null;
		}
		return array;
	}
	
	/**
	 * Accepts decimal or a 0x/0X hex prefix. Null, empty, malformed or out-of-range input gives 0,
	 * e.g. "0x7F" is 127 but "0x80" gives 0.
	 */
	public static final byte parseByte(final String text) {
		if (text == null || text.equals("")) {
			return 0;
		}
		byte value;
		try {
			if (text.startsWith("0x") || text.startsWith("0X")) {
				value = Byte.parseByte(text.substring(2), 16);
			}
			else {
				value = Byte.parseByte(text);
			}
		}
		catch (Exception ex) {
			value = 0;
		}
		return value;
	}
	
	/**
	 * Same rules in int range, except that malformed input also prints a stack trace before
	 * returning 0.
	 */
	public static final int parseInt(final String text) {
		if (text == null || text.equals("")) {
			return 0;
		}
		int value;
		try {
			if (text.startsWith("0x") || text.startsWith("0X")) {
				value = Integer.parseInt(text.substring(2), 16);
			}
			else {
				value = Integer.parseInt(text);
			}
		}
		catch (Exception cause) {
			cause.printStackTrace();
			value = 0;
		}
		return value;
	}
	
	/**
	 * Same rules in short range, so "40000" gives 0.
	 */
	public static final short parseShort(final String text) {
		if (text == null || text.equals("")) {
			return 0;
		}
		short value;
		try {
			if (text.startsWith("0x") || text.startsWith("0X")) {
				value = Short.parseShort(text.substring(2), 16);
			}
			else {
				value = Short.parseShort(text);
			}
		}
		catch (Exception ex) {
			value = 0;
		}
		return value;
	}
	
	// left-pads text with six copies of pad and keeps the last six characters
	public static final String tailOf(final String text, final String pad, final int length) {
		final int copies = 6;
		final StringBuffer sb = new StringBuffer("");
		if (copies >= 0) {
			for (int i = 1; i <= copies; ++i) {
				sb.append(pad);
			}
		}
		final String padding = sb.toString();
		final String padded = new StringBuffer(String.valueOf(padding)).append(text).toString();
		if (padded == null) {
			return null;
		}
		final int paddedLength = padded.length();
		// Example: text "42" with pad "0" becomes "00000042", length 8, so start is 2 and the
		// result is "000042".
		final int start = (paddedLength > 6) ? (paddedLength - 6) : 0;
		return padded.substring(start, start + 6);
	}
	
	/**
	 * Joins two arrays into a new one. When second is null, the first array itself is returned;
	 * when first is null, a copy of second is returned; when both are null, the result is null.
	 */
	public static short[] concatShorts(final short[] first, final short[] second) {
		if (second == null) {
			return first;
		}
		if (first == null) {
			final short[] copy = new short[second.length];
			System.arraycopy(second, 0, copy, 0, second.length);
			return copy;
		}
		final short[] dst = new short[first.length + second.length];
		System.arraycopy(first, 0, dst, 0, first.length);
		System.arraycopy(second, 0, dst, first.length, second.length);
		return dst;
	}
}
