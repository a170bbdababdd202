/*
 * Parses a small colour-and-image markup into rows that fit a pixel width, and draws those rows on
 * a MIDP Graphics. wrap is the only method that fills the three parallel arrays itemTypes, items
 * and itemData, plus rowCount. It is reached through the markup constructor, create or reflow, and
 * must run before any drawing or lookup method reads those arrays. appendTagged builds markup in
 * the text buffer for a later reflow, and clear drops both the buffer and the laid-out arrays. The
 * drawing methods find a row's items through getLineRange, then place them left to right by their
 * stored widths. drawPage shows a window of rows, with a scrollbar when the rows do not all fit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichText
{
	/**
	 * A numbered tag "<n>" selects entry n-1, so "<1>" picks the first string and "<2>" the
	 * second; only 1 and 2 are in range.
	 */
	private static String[] colorCodes = new String[]
	{
		"0xe60000",
		"0x00FFFF"
	};
	
	/**
	 * Kind of each item, by shared index with items and itemData: 0 is a String, 1 an Image from
	 * <img>, 2 a tiled Image from <img1>.
	 */
	private byte[] itemTypes;
	Object[] items;
	/**
	 * Each entry is {Short row, Short column, Short width, Short height, String colour}; tiled
	 * items add Bytes for tile width, tile height and frame at indexes 5 to 7.
	 */
	private Object[][] itemData;
	/**
	 * Number of rows the last wrap produced; drawPage compares it against its row limit.
	 */
	private short rowCount;
	/**
	 * The shownChars value from the previous drawClipped call that stopped inside a text item.
	 */
	private int pendingOffset;
	/**
	 * Markup built by appendTagged; it stays null until the first append and after clear.
	 */
	private StringBuffer text;
	/**
	 * Background and foreground colours passed to the scrollbar drawn by drawPage.
	 */
	private static int bgColor = 0x360e0e;
	private static int fgColor = 0xffeb6c;


	public RichText()
	{
	}
	
	/**
	 * Besides line breaks, "|" also splits the markup into tokens, and each token starts on a new
	 * row.
	 */
	public RichText(String markup, int width, int color)
	{
		wrap(markup, "|", width, color);
	}
	
	public final StringBuffer getText()
	{
		return text;
	}
	
	public final void appendTagged(String str, int color, String suffix)
	{
		if (text == null)
		{
			text = new StringBuffer();
		}
		String data;
		// The suffix goes inside the colour tag, so it is drawn in the same colour as str.
		if (suffix == null)
		{
			data = new StringBuffer().append("<").append(RichText.toHexColor(color)).append(">").append(str).append("</>").toString();
		}
		else
		{
			data = new StringBuffer().append("<").append(RichText.toHexColor(color)).append(">").append(str).append(suffix).append("</>").toString();
		}
		text.append(data);
	}
	
	public final void reflow(String delim, int width, int color)
	{
		// The default colour for untagged text is always 0x1e1e1e. text must be non-null here, so
		// appendTagged must have run since construction or clear.
		wrap(text.toString(), delim, width, 0x1e1e1e);
	}
	
	// Markup: <0xRRGGBB>text</>, <n>text</> (n = 1-based index into colorCodes),
	// <img>name</> (image under /icon/), <img1>path-w-h-n</>
	public final void wrap(String text, String delim, int width, int defColor)
	{
		int i;
		int j;
		String[] lines;
		String[] tokens;
		byte[] itemTypeBuffer;
		String item;
		Vector itemBuffer;
		Vector dataBuffer;
		StringBuffer sb;
		String hexColor;
		short x;
		short row;
		short column;
		short tagType;
		lines = ResourceUtil.split(text, "\r\n");
		// On a null split result the method returns early, so the previous layout arrays stay in
		// place.
		if (lines == null)
		{
			return;
		}
		tokens = null;
		// With no extra delimiter, each line is one token; otherwise every line is split again on
		// delim.
		if (delim == null || delim.equals("") || delim.equals("\r\n"))
		{
			tokens = lines;
		}
		else
		{
			itemBuffer = new Vector();
			for (i = 0; i < lines.length; ++i)
			{
				String[] split = ResourceUtil.split(lines[i], delim);
				j = 0;
				while (split != null && j < split.length)
				{
					itemBuffer.addElement(split[j]);
					j++;
				}
			}
			if (itemBuffer.size() > 0)
			{
				tokens = new String[itemBuffer.size()];
				itemBuffer.copyInto(tokens);
			}
		}
		itemTypeBuffer = null;
		itemBuffer = new Vector();
		dataBuffer = new Vector();
		// tagType 0 is plain text, 1 is inside a colour tag, 2 is inside <img>, and 3 is inside
		// <img1>. hexColor is the colour given to the next text item emitted.
		tagType = 0;
		row = 0;
		sb = new StringBuffer();
		hexColor = RichText.toHexColor(defColor);
		int k = 0;
		while (tokens != null && k < tokens.length)
		{
			// column and x restart for each token, but row only moves when the previous token
			// ended its row.
			column = 0;
			x = 0;
			sb.delete(0, sb.length());
			item = tokens[k];
			for (j = 0; j < item.length(); ++j)
			{
				char ch = item.charAt(j);
				if (ch == '<')
				{
					// On a closing tag, sb holds either the image spec or the tagged text, and it
					// becomes one item.
					if (item.charAt(j + 1) == '/' && item.charAt(j + 2) == '>')
					{
						Object[] dataItem = null;
						Image image;
						short itemWidth;
						short itemHeight;
						if (tagType == 3)
						{
							// Example: "hero-16-24-3" loads "hero" and draws tile 3 of size 16x24.
							// The item's width comes from the tile width, not the whole image.
							String[] parts = ResourceUtil.split(sb.toString(), "-");
							image = ResourceCache.loadImage(parts[0], 0);
							itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 2);
							itemBuffer.addElement(image);
							byte tileWidth = ResourceUtil.parseByte(parts[1]);
							byte tileHeight = ResourceUtil.parseByte(parts[2]);
							byte frame = ResourceUtil.parseByte(parts[3]);
							itemWidth = (short)tileWidth;
							itemHeight = (short)tileHeight;
							dataItem = new Object[]
							{
								new Short(row),
								new Short(column),
								new Short(itemWidth),
								new Short(itemHeight),
								hexColor,
								new Byte(tileWidth),
								new Byte(tileHeight),
								new Byte(frame)
							};
							x = (short)(x + itemWidth);
							// The image keeps its current row; only the items that follow start
							// the next row.
							if (x > width)
							{
								column = 0;
								++row;
								x = 0;
							}
						}
						else
						{
							if (tagType == 2)
							{
								// A plain <img> name is looked up under /icon/, and its size is
								// the full image size.
								image = ResourceCache.loadImage("/icon/" + sb.toString(), 0);
								itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 1);
								itemBuffer.addElement(image);
								itemWidth = (short)image.getWidth();
								itemHeight = (short)image.getHeight();
								x = (short)(x + itemWidth);
								if (x > width)
								{
									column = 0;
									++row;
									x = 0;
								}
							}
							else
							{
								itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 0);
								itemBuffer.addElement(sb.toString());
								// Text width was already added to x character by character, so no
								// overflow check is needed here.
								itemWidth = (short)ResourceUtil.defaultFont.stringWidth(sb.toString());
								itemHeight = WidgetUtil.rowHeight;
							}
						}
						Object[] data = dataItem;
						if (dataItem == null)
						{
							data = new Object[]
							{
								new Short(row),
								new Short(column),
								new Short(itemWidth),
								new Short(itemHeight),
								hexColor
							};
						}
						dataBuffer.addElement(data);
						++column;
						// This puts j on the '>' of "</>", and the loop increment then steps past
						// it.
						j += 2;
						tagType = 0;
						hexColor = RichText.toHexColor(defColor);
						sb.delete(0, sb.length());
						// When the closing tag ends the token, the row ends here; sb is then
						// empty, so the end-of-token flush below adds no second row.
						if (j >= item.length() - 1)
						{
							column = 0;
							++row;
							x = 0;
						}
					}
					else
					{
						// Example: in "ab<0x00ff00>cd</>", "ab" is emitted first in the default
						// colour at column 0. hexColor then takes the 8 characters "0x00ff00", and
						// j lands on '>'.
						if (item.charAt(j + 1) == '0' && (item.charAt(j + 2) == 'x' || item.charAt(j + 2) == 'X'))
						{
							if (sb.length() > 0)
							{
								itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 0);
								itemBuffer.addElement(sb.toString());
								// Text outside any colour tag goes back to the default colour.
								if (tagType == 0)
								{
									hexColor = RichText.toHexColor(defColor);
								}
								short stringWidth = (short)ResourceUtil.defaultFont.stringWidth(sb.toString());
								short rowHeight = WidgetUtil.rowHeight;
								dataBuffer.addElement(new Object[]
								{
									new Short(row),
									new Short(column),
									new Short(stringWidth),
									new Short(rowHeight),
									hexColor
								});
								++column;
								sb.delete(0, sb.length());
							}
							hexColor = item.substring(j + 1, j + 9);
							j += 9;
							tagType = 1;
						}
						else
						{
							// If '<' is followed by '0', '/' or 'i' and neither image tag matches,
							// nothing is emitted and j is not advanced, so the '<' itself is
							// skipped.
							if (item.charAt(j + 1) == '0' || item.charAt(j + 1) == '/' || item.charAt(j + 1) == 'i')
							{
								// "<img>" is tested first; for "<img1>" the character at j+4 is
								// '1', so that text falls through to the next test.
								if (item.substring(j + 1, j + 4).equals("img") && item.charAt(j + 4) == '>')
								{
									if (sb.length() > 0)
									{
										itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 0);
										itemBuffer.addElement(sb.toString());
										if (tagType == 0)
										{
											hexColor = RichText.toHexColor(defColor);
										}
										short stringWidth = (short)ResourceUtil.defaultFont.stringWidth(sb.toString());
										short rowHeight = WidgetUtil.rowHeight;
										dataBuffer.addElement(new Object[]
										{
											new Short(row),
											new Short(column),
											new Short(stringWidth),
											new Short(rowHeight),
											hexColor
										});
										++column;
										sb.delete(0, sb.length());
									}
									hexColor = RichText.toHexColor(defColor);
									j += 4;
									tagType = 2;
								}
								else
								{
									if (item.substring(j + 1, j + 5).equals("img1") && item.charAt(j + 5) == '>')
									{
										if (sb.length() > 0)
										{
											itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 0);
											itemBuffer.addElement(sb.toString());
											if (tagType == 0)
											{
												hexColor = RichText.toHexColor(defColor);
											}
											short stringWidth = (short)ResourceUtil.defaultFont.stringWidth(sb.toString());
											short rowHeight = WidgetUtil.rowHeight;
											dataBuffer.addElement(new Object[]
											{
												new Short(row),
												new Short(column),
												new Short(stringWidth),
												new Short(rowHeight),
												hexColor
											});
											++column;
											sb.delete(0, sb.length());
										}
										hexColor = RichText.toHexColor(defColor);
										j += 5;
										tagType = 3;
									}
								}
							}
							else
							{
								// Any other character after '<' starts a numbered colour tag, and
								// text already collected is emitted first.
								if (sb.length() > 0)
								{
									itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 0);
									itemBuffer.addElement(sb.toString());
									if (tagType == 0)
									{
										hexColor = RichText.toHexColor(defColor);
									}
									short stringWidth = (short)ResourceUtil.defaultFont.stringWidth(sb.toString());
									short rowHeight = WidgetUtil.rowHeight;
									dataBuffer.addElement(new Object[]
									{
										new Short(row),
										new Short(column),
										new Short(stringWidth),
										new Short(rowHeight),
										hexColor
									});
									++column;
									sb.delete(0, sb.length());
								}
								// Example: for "<2>" at j, endTagIdx is j+2 and tagLen is 3. The
								// digits "2" select colorCodes[1], and j moves onto '>'.
								short endTagIdx = (short)item.indexOf('>', j);
								short tagLen = (short)(endTagIdx - j + 1);
								hexColor = colorCodes[ResourceUtil.parseByte(item.substring(j + 1, j + (tagLen - 1))) - 1];
								tagType = 1;
								j += tagLen - 1;
							}
						}
					}
				}
				else
				{
					byte charWidth = (byte)ResourceUtil.defaultFont.charWidth(item.charAt(j));
					// Characters inside image tags form a name or spec and are never drawn, so
					// only text and colour-tag characters add to x.
					if (tagType == 0 || tagType == 1)
					{
						x = (short)(x + charWidth);
					}
					sb.append(item.charAt(j));
					// Example: with width 50 and 10px characters, "abcdef" reaches x=60 at 'f'.
					// "abcde" is emitted on the current row, and the --j retries 'f' on the next
					// row, where x becomes 10.
					if (x > width)
					{
						sb.deleteCharAt(sb.length() - 1);
						itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 0);
						itemBuffer.addElement(sb.toString());
						if (tagType == 0)
						{
							hexColor = RichText.toHexColor(defColor);
						}
						short stringWidth = (short)ResourceUtil.defaultFont.stringWidth(sb.toString());
						short rowHeight = WidgetUtil.rowHeight;
						dataBuffer.addElement(new Object[]
						{
							new Short(row),
							new Short(column),
							new Short(stringWidth),
							new Short(rowHeight),
							hexColor
						});
						column = 0;
						++row;
						x = 0;
						sb.delete(0, sb.length());
						--j;
					}
				}
			}
			// Leftover text ends the token's row. A token that emitted nothing does not advance
			// row.
			if (x > 0 && sb.length() > 0)
			{
				itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 0);
				itemBuffer.addElement(sb.toString());
				if (tagType == 0)
				{
					hexColor = RichText.toHexColor(defColor);
				}
				short stringWidth = (short)ResourceUtil.defaultFont.stringWidth(sb.toString());
				short rowHeight = WidgetUtil.rowHeight;
				dataBuffer.addElement(new Object[]
				{
					new Short(row),
					new Short(column),
					new Short(stringWidth),
					new Short(rowHeight),
					hexColor
				});
				++row;
				hexColor = RichText.toHexColor(defColor);
			}
			++k;
		}
		// When no items were produced, items and itemData stay null; the loops that read them
		// check itemData for null or use a null range.
		rowCount = row;
		itemTypes = itemTypeBuffer;
		items = null;
		itemData = null;
		if (itemBuffer.size() > 0)
		{
			items = new Object[itemBuffer.size()];
			itemBuffer.copyInto(items);
		}
		if (dataBuffer.size() > 0)
		{
			itemData = new Object[dataBuffer.size()][];
			dataBuffer.copyInto(itemData);
		}
	}
	
	public final void draw(Graphics g, int line, int x, int y, int anchor)
	{
		drawLine(g, line, x, y, anchor, false);
	}
	
	public final void drawLine(Graphics g, int line, int x, int y, int anchor, boolean shadow)
	{
		short lineWidth;
		short[] range;
		range = getLineRange(line);
		short x0 = (short)x;
		lineWidth = 0;
		// First pass: total width of this row's items, used for horizontal alignment.
		for (int i = 0; itemData != null && i < itemData.length; ++i)
		{
			short row = ((Short)itemData[i][0]).shortValue();
			short itemWidth = ((Short)itemData[i][2]).shortValue();
			if (row == line)
			{
				lineWidth = (short)(lineWidth + itemWidth);
			}
		}
		// Bit 1 is Graphics.HCENTER and bit 8 is Graphics.RIGHT; x0 is moved so the whole row ends
		// up centred or right-aligned.
		if ((anchor & 1) == 1)
		{
			x0 -= lineWidth / 2;
		}
		else
		{
			if ((anchor & 8) == 8)
			{
				x0 -= lineWidth;
			}
		}
		// & binds before |, so this keeps the TOP, BOTTOM and VCENTER bits (0x32) and forces LEFT
		// (4). Example: width 60, anchor 17 and x=120 give x0=90 and anchor 20.
		anchor = 4 | anchor & 0x32;
		int j = 0;
		while (range != null && j < range[1])
		{
			short itemWidth = ((Short)itemData[range[0] + j][2]).shortValue();
			String color = (String)itemData[range[0] + j][4];
			if (itemTypes[range[0] + j] == 0)
			{
				if (shadow)
				{
					WidgetUtil.drawShadowedText(g, (String)items[range[0] + j], x0, y, ResourceUtil.parseInt(color), 9211020, anchor);
				}
				else
				{
					g.setColor(ResourceUtil.parseInt(color));
					g.drawString((String)items[range[0] + j], x0, y, anchor);
				}
			}
			else if (itemTypes[range[0] + j] == 1)
			{
				g.drawImage((Image)items[range[0] + j], x0, y, anchor);
			}
			else if (itemTypes[range[0] + j] == 2)
			{
				ResourceUtil.drawImageTile(g, (Image)items[range[0] + j], ((Byte)itemData[range[0] + j][5]).byteValue(), ((Byte)itemData[range[0] + j][6]).byteValue(), ((Byte)itemData[range[0] + j][7]).byteValue(), x0, y, anchor, 0);
			}
			// Items sit side by side, each starting where the previous one's stored width ends.
			x0 += itemWidth;
			++j;
		}
	}
	
	// Draws at most charLimit characters of the line; the newest character is
	// drawn 2px higher unless the limit is the same as on the previous call.
	public final void drawClipped(Graphics g, int line, int charLimit, int x, int y, int viewport, boolean showLineNum, boolean selected)
	{
		short charCount;
		short drawX;
		String head;
		int shownChars;
		// Character counts cover text items only, matching getLineLength. Images are always drawn
		// top-left at anchor 20.
		short[] range = getLineRange(line);
		charCount = 0;
		drawX = (short)x;
		int i = 0;
		while (range != null && i < range[1])
		{
			short itemWidth = ((Short)itemData[range[0] + i][2]).shortValue();
			String color = (String)itemData[range[0] + i][4];
			if (itemTypes[range[0] + i] != 0)
			{
				// an image counts no character (as in getLineLength) and is drawn as drawLine draws it
				if (itemTypes[range[0] + i] == 1)
				{
					g.drawImage((Image)items[range[0] + i], drawX, y, 20);
				}
				else
				{
					ResourceUtil.drawImageTile(g, (Image)items[range[0] + i], ((Byte)itemData[range[0] + i][5]).byteValue(), ((Byte)itemData[range[0] + i][6]).byteValue(), ((Byte)itemData[range[0] + i][7]).byteValue(), drawX, y, 20, 0);
				}
				drawX = (short)(drawX + itemWidth);
				++i;
				continue;
			}
			String item = (String)items[range[0] + i];
			// The test is strict, so an item that exactly reaches charLimit goes to the else
			// branch. Example: "Hello" with charCount 0 and charLimit 5 draws "Hell" and then a
			// raised "o".
			if (charCount + item.length() < charLimit)
			{
				WidgetUtil.drawShadowedText(g, item, drawX, y, ResourceUtil.parseInt(color), 9211020, 20);
				drawX = (short)(drawX + itemWidth);
				charCount += item.length();
				++i;
			}
			else
			{
				head = null;
				// Example: "Hello" with charLimit 3 gives head "He" and last "l". Here "l" is
				// drawn at drawX plus the width of "He".
				shownChars = charLimit - charCount;
				String last;
				if (shownChars > 0)
				{
					head = item.substring(0, shownChars - 1);
					last = item.substring(shownChars - 1, shownChars);
				}
				else
				{
					last = item.substring(0, 1);
				}
				short stringWidth = 0;
				if (head != null)
				{
					stringWidth = (short)ResourceUtil.defaultFont.stringWidth(head);
				}
				short lastX = (short)(drawX + stringWidth);
				int lastY = y - 2;
				// A repeated limit draws the last character at the normal baseline instead of
				// raised.
				if (shownChars == pendingOffset)
				{
					lastY = y;
				}
				if (head != null)
				{
					WidgetUtil.drawShadowedText(g, head, drawX, y, ResourceUtil.parseInt(color), 9211020, 20);
				}
				WidgetUtil.drawShadowedText(g, last, lastX, lastY, ResourceUtil.parseInt(color), 9211020, 20);
				// If charLimit exceeds the line's character count, the loop ends without reaching
				// this line, and pendingOffset stays unchanged.
				pendingOffset = shownChars;
				return;
			}
		}
	}
	
	public final void clear()
	{
		// text is cleared as well, so a reflow after clear needs a new appendTagged first.
		items = null;
		itemData = null;
		itemTypes = null;
		rowCount = 0;
		text = null;
	}
	
	public final int getItemCount()
	{
		int count = 0;
		if (items != null)
		{
			count = items.length;
		}
		return count;
	}
	
	/**
	 * Returns {Byte type, item, data entry} for index i, which must be below getItemCount().
	 */
	public final Object[] getItem(int i)
	{
		return new Object[]
		{
			new Byte(itemTypes[i]),
			items[i],
			itemData[i]
		};
	}
	
	/**
	 * Counts characters of text items only; this is the unit drawClipped's charLimit uses.
	 */
	public final int getLineLength(int line)
	{
		int lineLength = 0;
		short[] range = getLineRange(line);
		for (int i = 0; range != null && i < range[1]; ++i)
		{
			if (itemTypes[range[0] + i] == 0)
			{
				lineLength += ((String)items[range[0] + i]).length();
			}
		}
		return lineLength;
	}
	
	/**
	 * Returns {first index, count} for the row, or null when no item is on it. This works because
	 * wrap never decreases row, so a row's items are contiguous.
	 */
	private short[] getLineRange(int line)
	{
		short[] range = null;
		short count = 0;
		int i = 0;
		while (itemData != null && i < itemData.length)
		{
			short row = ((Short)itemData[i][0]).shortValue();
			if (row == line)
			{
				if (range == null)
				{
					range = new short[]
					{
						(short)i,
						0
					};
				}
				++count;
			}
			++i;
		}
		if (range != null)
		{
			range[1] = count;
		}
		return range;
	}
	
	public final int getLineCount()
	{
		return rowCount;
	}
	
	/**
	 * Produces the "0x"-prefixed form that wrap stores in itemData and that the drawers convert
	 * with ResourceUtil.parseInt. The colour-tag branch of wrap reads exactly 8 characters.
	 */
	public static String toHexColor(int color)
	{
		return new StringBuffer().append("0x").append(ResourceUtil.tailOf(Integer.toHexString(color), "0", 6)).toString();
	}
	
	public static RichText create(String str, int width)
	{
		// Uses the same "|" token splitting and 0x1e1e1e default colour as reflow.
		return new RichText(str, width, 0x1e1e1e);
	}
	
	public static void drawPage(Graphics g, RichText page, int x, int y, int width, int height, int offset, int limit, boolean showLineNum)
	{
		if (page == null || page.rowCount <= 0)
		{
			return;
		}
		int scroll = 0;
		if (page.rowCount > limit)
		{
			scroll = 1;
		}
		// Example: with height 100, rowHeight 15 and limit 5, the rows are centred with marginY
		// 12.
		short marginY = 5;
		if (scroll != 0)
		{
			marginY = (short)((height - WidgetUtil.rowHeight * limit) / 2);
		}
		int i = offset;
		while (i < page.rowCount && i < offset + limit)
		{
			// Rows are drawn from offset, at x+3, and one rowHeight apart.
			page.draw(g, i, x + 3, y + marginY + WidgetUtil.rowHeight * (i - offset), 20);
			++i;
		}
		// The scrollbar only appears when rowCount exceeds limit, so rowCount - limit is at least
		// 1 here.
		if (scroll != 0)
		{
			short size = (short)WidgetUtil.scaleProportional(limit, page.rowCount, 100);
			short pos = (short)WidgetUtil.scaleProportional(offset, page.rowCount - limit, 100);
			WidgetUtil.drawVerticalScrollBar(g, x + width - 5, y + 6, height - 12, RichText.bgColor, RichText.fgColor, size, pos, 2);
		}
	}
}
