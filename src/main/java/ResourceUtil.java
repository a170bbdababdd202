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
	public static final Font defaultFont;
	public static final short cjkCharWidth;
	public static short fontHeight;
	public static final byte[] cipherKey;
	private static Hashtable frameCache;
	private static final byte[] gfKey;
	private static final byte[] pngHeader;
	private static Vector foundResources;
	private static Vector missingResources;
	
	static {
		ResourceUtil.frameCache = new Hashtable();
		defaultFont = Font.getFont(0, 0, 8);
		cjkCharWidth = (short)defaultFont.stringWidth("\u5b32");
		ResourceUtil.fontHeight = (short)defaultFont.getHeight();
		cipherKey = new byte[] { 0 };
		gfKey = new byte[] { 0 };
		// PNG signature followed by the length and type of the IHDR chunk
		pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82 };
	}
	
	public static final void clearCaches() {
		ResourceUtil.frameCache.clear();
		if (ResourceUtil.foundResources != null) {
			ResourceUtil.foundResources.removeAllElements();
		}
		if (ResourceUtil.missingResources != null) {
			ResourceUtil.missingResources.removeAllElements();
		}
	}
	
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
	
	public static final boolean intersects(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
		return x2 < x1 + w1 && y2 < y1 + h1 && x2 + w2 > x1 && y2 + h2 > y1;
	}
	
	public static final boolean collidesWith(final short[] rect1, final short[] rect2) {
		return rect2[0] < rect1[0] + rect1[2] && rect2[1] < rect1[1] + rect1[3] && rect2[0] + rect2[2] > rect1[0] && rect2[1] + rect2[3] > rect1[1];
	}
	
	public static final void drawImageTile(final Graphics g, final Image image, final int frameWidth, final int frameHeight, final int frame, final int x, final int y, final int anchor, final int transform) {
		try {
			if (GameConfig.cutImg != 0) {
				Image[] frames = (Image[])ResourceUtil.frameCache.get(image);
				if (!ResourceUtil.frameCache.containsKey(image)) {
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
				if (row < rows && column < columns) {
					g.drawRegion(image, column * frameWidth, row * frameHeight, frameWidth, frameHeight, transform, x, y, anchor);
				}
			}
		}
		catch (Exception ex) {}
	}
	
	public static final void drawOutlinedString(final Graphics g, final String text, final int x, final int y, final int color, final int outlineColor, final int anchor) {
		g.setColor(outlineColor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
	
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
	
	public static final void drawNumber(final Graphics graphics, final int number, final int x, final int y, final Image image, final int digitWidth, final int digitHeight, final int anchor) {
		drawNumberWithFlags(graphics, number, x, y, image, digitWidth, digitHeight, 0, 0, anchor);
	}
	
	public static final void drawNumberWithFlags(final Graphics graphics, final int number, int x, final int y, final Image image, final int digitWidth, final int digitHeight, final int spacing, final int n7, final int anchor) {
		final String digits = String.valueOf(number);
		if (GameConfig.cutImg != 0) {
			Image[] digitImages = (Image[])ResourceUtil.frameCache.get(image);
			if (!ResourceUtil.frameCache.containsKey(image)) {
				digitImages = new Image[image.getWidth() / digitWidth];
				for (int i = 0; i < digitImages.length; ++i) {
					digitImages[i] = Image.createImage(image, i * digitWidth, 0, digitWidth, digitHeight, 0);
				}
				ResourceUtil.frameCache.put(image, digitImages);
			}
			final int verticalAnchor = ((anchor & 0x10) == 0x10) ? 16 : 32;
			final String numberText = String.valueOf(number);
			for (int j = 0; j < numberText.length(); ++j) {
				final char ch = numberText.charAt(j);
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
					graphics.drawImage(digitImages[digit], x - (numberText.length() - j) * digitWidth, y, 0x4 | verticalAnchor);
				}
				else if ((anchor & 0x1) == 0x1) {
					graphics.drawImage(digitImages[digit], x + j * digitWidth - numberText.length() * digitWidth / 2, y, 0x4 | verticalAnchor);
				}
			}
		}
		else {
			if ((anchor & 0x1) == 0x1) {
				x -= (digitWidth + spacing) * digitCount(number) / 2;
			}
			for (int k = 0; k < digits.length(); ++k) {
				final char ch = digits.charAt(k);
				final byte digit = (byte)(ch - '0');
				if (digit < 0 || digit > '\t') {
					if (digit == -3) {
						if ((anchor & 0x4) == 0x4) {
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
					graphics.drawRegion(image, digitWidth * digit, 0, digitWidth, digitHeight, 0, x - (digits.length() - k - 1) * (digitWidth + spacing), y, anchor);
				}
				else if ((anchor & 0x1) == 0x1) {
					graphics.drawRegion(image, digitWidth * digit, 0, digitWidth, digitHeight, 0, x + k * (digitWidth + spacing), y, (anchor & 0x32) | 0x4);
				}
			}
		}
	}
	
	public static final void drawFrames(final Graphics graphics, final Image image, final int frameWidth, final int frameHeight, final short[] frames, final int x, final int y, final int n5, final int anchor) {
		for (int i = 0; frames != null && i < frames.length; ++i) {
			if ((anchor & 0x4) == 0x4) {
				drawImageTile(graphics, image, frameWidth, frameHeight, frames[i] - 1, x + i * frameWidth, y, anchor, 0);
			}
			else if ((anchor & 0x8) == 0x8) {
				drawImageTile(graphics, image, frameWidth, frameHeight, frames[i] - 1, x - (frames.length - 1 - i) * frameWidth, y, anchor, 0);
			}
			else if ((anchor & 0x1) == 0x1) {
				drawImageTile(graphics, image, frameWidth, frameHeight, frames[i] - 1, x - (0 + frames.length * frameWidth) / 2 + frameWidth / 2 + i * frameWidth, y, anchor, 0);
			}
		}
	}
	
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
	
	public static final boolean isFlagSet(final String text, final String key) {
		final byte byteValue;
		return (byteValue = parseByte(getValue(text, key))) != 0;
	}
	
	public static final byte[] getBytesValue(final String text, final String key) {
		return parseBytes(getValue(text, key), ",");
	}
	
	public static final byte[] readBytes(final String text, final String startTag, final String endTag, final String separator) {
		final byte[] n = null;
		final int[] intArray;
		byte[] array;
		if ((intArray = readIntArray(text, startTag, endTag, separator)) != null) {
			array = new byte[intArray.length];
			for (int i = 0; i < intArray.length; ++i) {
				array[i] = (byte)intArray[i];
			}
		}
		else {
			array = n;
		}
		return array;
	}
	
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
							sectionEnd = i;
						}
					}
					else {
						endMatched = 0;
					}
					if (bytes[i] == 13) {
						++lineCount;
					}
				}
			}
			if (lineCount > 0) {
				--lineCount;
			}
			if (sectionStart != -1 && sectionEnd != -1) {
				final byte[][] records = new byte[lineCount][];
				int recordIndex = 0;
				int commaCount = -1;
				for (int j = sectionStart; j < sectionEnd; ++j) {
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
						final byte[] record = new byte[commaCount + 1];
						int field = 0;
						int value = 0;
						boolean negative = false;
						for (int k = recordStart; k <= j; ++k) {
							if (bytes[k] == 45) {
								negative = true;
							}
							else if (bytes[k] != 44 && bytes[k] != 13) {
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
	
	public static final byte getByteValue(final String text, final String key) {
		return parseByte(getValue(text, key));
	}
	
	public static final byte[] readFileBytes(final String path, final boolean usePack) {
		if (path == null || path.equals("")) {
			return null;
		}
		String fileName = null;
		String pubPath = null;
		final int lastIndex;
		if ((lastIndex = path.lastIndexOf(47)) != -1) {
			fileName = path.substring(lastIndex + 1);
		}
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
	
	public static final byte[] readFile(final String path) {
		return readFileBytes(path, true);
	}
	
	private static final byte[] loadGfFile(final String path) {
		final String s2 = path;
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
	
	public static final Image createImageFromBytes(final byte[] data) {
		if (data == null) {
			return null;
		}
		return Image.createImage(data, 0, data.length);
	}
	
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
	
	public static final int[] getIntArrayValue(final String str, final String str2) {
		return parseInts(getValue(str, str2), ",");
	}
	
	public static final int[] readInts(final String s, final String s2, final String s3) {
		return readIntArray(s, s2, s3, null);
	}
	
	public static final int[] readIntArray(String s, final String s2, final String s3, final String s4) {
		if ((s = extractSection(s, s2, s3)) == null) {
			return null;
		}
		int[] array = null;
		final String[] array2;
		if ((array2 = split(s, "\r\n")) != null) {
			array = new int[array2.length];
			for (int i = 0; array2 != null && i < array2.length; ++i) {
				int index = -1;
				if (s4 != null) {
					index = array2[i].indexOf(s4);
				}
				if (index != -1) {
					final String substring = array2[i].substring(index + s4.length());
					try {
						array[i] = parseInt(substring);
					}
					catch (Exception ex) {
						array[i] = 0;
					}
				}
				else {
					try {
						array[i] = parseInt(array2[i]);
					}
					catch (Exception ex2) {
						array[i] = 0;
					}
				}
			}
		}
		return array;
	}
	
	public static final int[][] readIntMatrix(String s, final String s2, final String s3, final String s4) {
		if ((s = extractSection(s, s2, s3)) == null) {
			return null;
		}
		int[][] array = null;
		final String[] array2;
		if ((array2 = split(s, "\r\n")) != null) {
			array = new int[array2.length][];
			for (int i = 0; array2 != null && i < array2.length; ++i) {
				array[i] = parseInts(array2[i], ",");
			}
		}
		return array;
	}
	
	public static final int getIntValue(final String value, final String name) {
		return parseInt(getValue(value, name));
	}
	
	public static final int digitCount(final int i) {
		return String.valueOf(i).length();
	}
	
	public static final short[] getShortArrayValue(final String str, final String str2) {
		return parseShorts(getValue(str, str2), ",");
	}
	
	public static final short[] readShorts(final String s, final String s2, final String s3, final String s4) {
		final short[] n = null;
		final int[] intArray;
		short[] array;
		if ((intArray = readIntArray(s, s2, s3, s4)) != null) {
			array = new short[intArray.length];
			for (int i = 0; i < intArray.length; ++i) {
				array[i] = (short)intArray[i];
			}
		}
		else {
			array = n;
		}
		return array;
	}
	
	public static final short[][] readShortMatrix(String s, final String s2, final String s3, final String s4) {
		if ((s = extractSection(s, s2, s3)) == null) {
			return null;
		}
		short[][] array = null;
		final String[] array2;
		if ((array2 = split(s, "\r\n")) != null) {
			array = new short[array2.length][];
			for (int i = 0; array2 != null && i < array2.length; ++i) {
				int index = -1;
				if (s4 != null) {
					if ((index = array2[i].indexOf(s4)) == -1) {
						array[i] = parseShorts(array2[i], ",");
						continue;
					}
					array2[i] = array2[i].substring(index + s4.length());
				}
				array[i] = parseShorts(array2[i], ",");
			}
		}
		return array;
	}
	
	public static final short getShortValue(final String value, final String name) {
		return parseShort(getValue(value, name));
	}
	
	public static final String[] getStringArrayValue(final String str, final String str2) {
		return split(getValue(str, str2), ",");
	}
	
	public static final String[] readLines(String s, final String s2, final String s3) {
		if ((s = extractSection(s, s2, s3)) == null) {
			return null;
		}
		return split(s, "\r\n");
	}
	
	public static final String[] readStrings(final String s, final String s2, final String s3, final String s4) {
		return readStringsBetween(s, s2, s3, s4, null);
	}
	
	public static final String[] readStringsBetween(String s, final String s2, final String s3, final String s4, final String s5) {
		if ((s = extractSection(s, s2, s3)) == null) {
			return null;
		}
		final String[] array2 = split(s, "\r\n");
		for (int i = 0; array2 != null && i < array2.length; ++i) {
			int index = 0;
			if (s4 != null) {
				index = array2[i].indexOf(s4);
			}
			if (index != -1) {
				if (s5 != null) {
					final int index2;
					if ((index2 = array2[i].indexOf(s5, index)) != -1) {
						array2[i] = array2[i].substring(index + ((s4 != null) ? s4.length() : 0), index2);
					}
					else {
						array2[i] = array2[i].substring(index + ((s4 != null) ? s4.length() : 0));
					}
				}
				else {
					array2[i] = array2[i].substring(index + ((s4 != null) ? s4.length() : 0));
				}
			}
		}
		return array2;
	}
	
	public static final String[][] readStringMatrix(final String s, final String s2, final String s3, final String s4) {
		return readStringMatrixBetween(s, s2, s3, s4, ",");
	}
	
	public static final String[][] readStringMatrixBetween(String s, final String s2, final String s3, final String s4, final String delim) {
		if ((s = extractSection(s, s2, s3)) == null) {
			return null;
		}
		String[][] array = null;
		final String[] array2;
		if ((array2 = split(s, "\r\n")) != null) {
			array = new String[array2.length][];
			for (int i = 0; array2 != null && i < array2.length; ++i) {
				int index = -1;
				if (s4 != null) {
					if ((index = array2[i].indexOf(s4)) == -1) {
						array[i] = split(array2[i], delim);
						continue;
					}
					array2[i] = array2[i].substring(index + s4.length());
				}
				array[i] = split(array2[i], delim);
			}
		}
		return array;
	}
	
	public static final String getValue(final String s, final String s2) {
		if (s == null || s2 == null || s.equals("") || s2.equals("")) {
			return null;
		}
		final String[] split = split(s, "\r\n");
		for (int i = 0; split != null && i < split.length; ++i) {
			if (split[i] != null && !split[i].equals("") && split[i].startsWith(new StringBuffer(String.valueOf(s2)).append("=").toString())) {
				return split[i].substring(new StringBuffer(String.valueOf(s2)).append("=").toString().length());
			}
		}
		return null;
	}
	
	public static final String extractSection(final String str, final String str2, final String s) {
		if (str != null && !str.equals("")) {
			int index = 0;
			if (str2 != null) {
				index = str.indexOf(str2);
			}
			if (index >= 0) {
				if (s == null) {
					String substring;
					if (str2 != null) {
						substring = str.substring(index + str2.length());
					}
					else {
						substring = str;
					}
					return substring;
				}
				final int index2;
				if ((index2 = str.indexOf(s, index)) >= 0) {
					String substring2;
					if (str2 != null) {
						substring2 = str.substring(index + str2.length(), index2);
					}
					else {
						substring2 = str.substring(0, index2);
					}
					return substring2;
				}
			}
			return null;
		}
		return null;
	}
	
	public static final boolean containsByte(final byte[] array, final int n) {
		for (int i = 0; array != null && i < array.length; ++i) {
			if (array[i] == n) {
				return true;
			}
		}
		return false;
	}
	
	public static final boolean containsInt(final int[] array, final int n) {
		for (int i = 0; array != null && i < array.length; ++i) {
			if (array[i] == n) {
				return true;
			}
		}
		return false;
	}
	
	public static final boolean containsShort(final short[] array, final int n) {
		for (int i = 0; array != null && i < array.length; ++i) {
			if (array[i] == n) {
				return true;
			}
		}
		return false;
	}
	
	public static final String readText(final String path) {
		return readTextFile(path, !GameConfig.allowDebug);
	}
	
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
					if ((lastIndex = firstPath.lastIndexOf(46)) > 0) {
						filePath = new StringBuffer(String.valueOf(firstPath.substring(0, lastIndex))).append(".bin").toString();
					}
					else {
						filePath = firstPath;
					}
					final String s2 = filePath;
					data = readFileBytes(s2, true);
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
					final String s3 = filePath;
					data = readFileBytes(s3, true);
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
	
	public static final int[] removeInt(int[] array, final int n) {
		int[] removeIntAt = array;
		int i = 0;
		while (array != null && i < array.length) {
			if (array[i] == n) {
				removeIntAt = removeIntAt(array, i);
				break;
			}
			++i;
		}
		return removeIntAt;
	}
	
	public static final short[] removeShort(short[] array, final int n) {
		short[] result = array;
		int i = 0;
		while (array != null && i < array.length) {
			if (array[i] == n) {
				if (array.length != 1) {
					for (int j = i; j < array.length - 1; ++j) {
						array[j] = array[j + 1];
					}
					final short[] array2 = new short[array.length - 1];
					System.arraycopy(array, 0, array2, 0, array.length - 1);
					result = array2;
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
	
	public static final byte[] removeByte(final byte[] array, final int n) {
		if (array != null && array.length != 1) {
			for (int i = n; i < array.length - 1; ++i) {
				array[i] = array[i + 1];
			}
			final byte[] array2 = new byte[array.length - 1];
			System.arraycopy(array, 0, array2, 0, array.length - 1);
			return array2;
		}
		return null;
	}
	
	public static final int[] removeIntAt(final int[] array, final int n) {
		if (array != null && array.length != 1) {
			for (int i = n; i < array.length - 1; ++i) {
				array[i] = array[i + 1];
			}
			final int[] array2 = new int[array.length - 1];
			System.arraycopy(array, 0, array2, 0, array.length - 1);
			return array2;
		}
		return null;
	}
	
	public static final int[][] removeIntArrayAt(final int[][] array, final int n) {
		if (array != null && array.length != 1) {
			for (int i = n; i < array.length - 1; ++i) {
				array[i] = array[i + 1];
			}
			final int[][] array2 = new int[array.length - 1][];
			System.arraycopy(array, 0, array2, 0, array.length - 1);
			return array2;
		}
		return null;
	}
	
	public static final short[][] removeShortArrayAt(final short[][] array, final int n) {
		if (array != null && array.length != 1) {
			for (int i = n; i < array.length - 1; ++i) {
				array[i] = array[i + 1];
			}
			final short[][] array2 = new short[array.length - 1][];
			System.arraycopy(array, 0, array2, 0, array.length - 1);
			return array2;
		}
		return null;
	}
	
	public static final String[] removeStringAt(final String[] array, final int n) {
		if (array == null || array.length == 1) {
			return null;
		}
		final String[] array2 = new String[array.length - 1];
		System.arraycopy(array, 0, array2, 0, n);
		System.arraycopy(array, n + 1, array2, n, array.length - 1 - n);
		return array2;
	}
	
	public static String[] split(final String str, final String str2) {
		if (str == null || str2 == null) {
			return null;
		}
		int endIndex = 0;
		String[] copyInto = null;
		final Vector<String> vector = new Vector<String>();
		while (endIndex < str.length()) {
			final int index;
			if ((index = str.indexOf(str2, endIndex)) != -1) {
				if (!str.substring(endIndex, index).equals("")) {
					vector.addElement(str.substring(endIndex, index));
				}
				endIndex = index + str2.length();
			}
			else {
				if (!str.substring(endIndex).equals("")) {
					vector.addElement(str.substring(endIndex));
					break;
				}
				break;
			}
		}
		if (vector.size() > 0) {
			copyInto = new String[vector.size()];
			vector.copyInto(copyInto);
		}
		return copyInto;
	}
	
	public static final String[] splitAndWrap(final String s, final String s2, final int n) {
		final String[] split = split(s, s2);
		final Vector vector = new Vector();
		for (int i = 0; split != null && i < split.length; ++i) {
			final String[] wrapText = wrapText(split[i], n);
			for (int j = 0; wrapText != null && j < wrapText.length; ++j) {
				vector.addElement(wrapText[j]);
			}
		}
		String[] array2 = null;
		if (vector.size() > 0) {
			array2 = new String[vector.size()];
			vector.copyInto(array2);
		}
		return array2;
	}
	
	public static final String[] wrapText(final String s, final int n) {
		if (n <= 0) {
			return null;
		}
		if (s == null || s.equals("")) {
			return new String[] { "" };
		}
		String[] lines = null;
		final StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < s.length(); ++i) {
			sb.append(s.charAt(i));
			if (ResourceUtil.defaultFont.stringWidth(sb.toString()) > n) {
				// line is full: emit it without the overflowing char and retry that char
				sb.deleteCharAt(sb.length() - 1);
				if (lines == null) {
					lines = new String[1];
				}
				else {
					final String[] array = new String[lines.length + 1];
					System.arraycopy(lines, 0, array, 0, lines.length);
					lines = array;
				}
				lines[lines.length - 1] = sb.toString();
				sb.delete(0, sb.length());
				--i;
			}
		}
		if (sb.length() > 0) {
			if (lines == null) {
				lines = new String[1];
			}
			else {
				final String[] array2 = new String[lines.length + 1];
				System.arraycopy(lines, 0, array2, 0, lines.length);
				lines = array2;
			}
			lines[lines.length - 1] = sb.toString();
		}
		return lines;
	}
	
	public static final byte[] parseBytes(final String s, final String s2) {
		final byte[] n = null;
		final int[] ints;
		byte[] array;
		if ((ints = parseInts(s, s2)) != null) {
			array = new byte[ints.length];
			for (int i = 0; i < ints.length; ++i) {
				array[i] = (byte)ints[i];
			}
		}
		else {
			array = n;
		}
		return array;
	}
	
	public static final int[] parseInts(final String str, final String str2) {
		if (str == null || str.equals("")) {
			return null;
		}
		final String[] split = split(str, str2);
		int[] array2 = null;
		if (split != null) {
			array2 = new int[split.length];
			for (int i = 0; i < split.length; ++i) {
				array2[i] = parseInt(split[i]);
			}
		}
		return array2;
	}
	
	public static final short[] parseShorts(final String s, final String s2) {
		final short[] n = null;
		final int[] ints;
		short[] array;
		if ((ints = parseInts(s, s2)) != null) {
			array = new short[ints.length];
			for (int i = 0; i < ints.length; ++i) {
				array[i] = (short)ints[i];
			}
		}
		else {
			array = n;
		}
		return array;
	}
	
	public static final byte parseByte(final String s) {
		if (s == null || s.equals("")) {
			return 0;
		}
		byte byte1;
		try {
			if (s.startsWith("0x") || s.startsWith("0X")) {
				byte1 = Byte.parseByte(s.substring(2), 16);
			}
			else {
				byte1 = Byte.parseByte(s);
			}
		}
		catch (Exception ex) {
			byte1 = 0;
		}
		return byte1;
	}
	
	public static final int parseInt(final String s) {
		if (s == null || s.equals("")) {
			return 0;
		}
		int int1;
		try {
			if (s.startsWith("0x") || s.startsWith("0X")) {
				int1 = Integer.parseInt(s.substring(2), 16);
			}
			else {
				int1 = Integer.parseInt(s);
			}
		}
		catch (Exception cause) {
			cause.printStackTrace();
			int1 = 0;
		}
		return int1;
	}
	
	public static final short parseShort(final String s) {
		if (s == null || s.equals("")) {
			return 0;
		}
		short short1;
		try {
			if (s.startsWith("0x") || s.startsWith("0X")) {
				short1 = Short.parseShort(s.substring(2), 16);
			}
			else {
				short1 = Short.parseShort(s);
			}
		}
		catch (Exception ex) {
			short1 = 0;
		}
		return short1;
	}
	
	// left-pads s with six copies of s2 and keeps the last six characters
	public static final String tailOf(final String s, final String s2, final int n) {
		final String s3 = "";
		final int n2 = 6;
		final String s4 = s2;
		final StringBuffer sb = new StringBuffer(s3);
		if (n2 >= 0) {
			for (int i = 1; i <= n2; ++i) {
				sb.append(s4);
			}
		}
		final String string = sb.toString();
		final String string2 = new StringBuffer(String.valueOf(string)).append(s).toString();
		final String s6 = string2;
		if (string2 == null) {
			return null;
		}
		final int n4 = string2.length();
		final int n5 = (n4 > 6) ? (n4 - 6) : 0;
		return s6.substring(n5, n5 + 6);
	}
	
	public static short[] concatShorts(final short[] array, final short[] array2) {
		if (array2 == null) {
			return array;
		}
		if (array == null) {
			final short[] array3 = new short[array2.length];
			System.arraycopy(array2, 0, array3, 0, array2.length);
			return array3;
		}
		final short[] dst = new short[array.length + array2.length];
		System.arraycopy(array, 0, dst, 0, array.length);
		System.arraycopy(array2, 0, dst, array.length, array2.length);
		return dst;
	}
}
