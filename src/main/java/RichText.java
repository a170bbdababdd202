import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichText
{
	private static String[] colorCodes = new String[]
	{
		"0xe60000",
		"0x00FFFF"
	};
	
	private byte[] itemTypes;
	Object[] items;
	private Object[][] itemData;
	private short rowCount;
	private int pendingOffset;
	private StringBuffer text;
	private static int bgColor = 0x360e0e;
	private static int fgColor = 0xffeb6c;


	public RichText()
	{
	}
	
	public RichText(String _text, int width, int color)
	{
		wrap(_text, "|", width, color);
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
	
	public final void reflow(String delim, int width, int opt)
	{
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
		Vector buffer_0;
		Vector buffer_1;
		StringBuffer sb;
		String hcolor;
		short x;
		short nlines_0;
		short nlines_1;
		short lineWidth;
		lines = ResourceUtil.split(text, "\r\n");
		if (lines == null)
		{
			return;
		}
		tokens = null;
		if (delim == null || delim.equals("") || delim.equals("\r\n"))
		{
			tokens = lines;
		}
		else
		{
			buffer_0 = new Vector();
			for (i = 0; i < lines.length; ++i)
			{
				String[] split = ResourceUtil.split(lines[i], delim);
				j = 0;
				while (split != null && j < split.length)
				{
					buffer_0.addElement(split[j]);
					j++;
				}
			}
			if (buffer_0.size() > 0)
			{
				tokens = new String[buffer_0.size()];
				buffer_0.copyInto(tokens);
			}
		}
		itemTypeBuffer = null;
		buffer_0 = new Vector();
		buffer_1 = new Vector();
		lineWidth = 0;
		nlines_0 = 0;
		sb = new StringBuffer();
		hcolor = RichText.toHexColor(defColor);
		int k = 0;
		while (tokens != null && k < tokens.length)
		{
			nlines_1 = 0;
			x = 0;
			sb.delete(0, sb.length());
			item = tokens[k];
			for (j = 0; j < item.length(); ++j)
			{
				char ch = item.charAt(j);
				if (ch == '<')
				{
					if (item.charAt(j + 1) == '/' && item.charAt(j + 2) == '>')
					{
						Object[] dataItem = null;
						Image image;
						short itemWidth;
						short itemHeight;
						if (lineWidth == 3)
						{
							String[] parts = ResourceUtil.split(sb.toString(), "-");
							image = ResourceCache.loadImage(parts[0], 0);
							itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 2);
							buffer_0.addElement(image);
							byte rows = ResourceUtil.parseByte(parts[1]);
							byte cols = ResourceUtil.parseByte(parts[2]);
							byte scaleMethod = ResourceUtil.parseByte(parts[3]);
							itemWidth = (short)rows;
							itemHeight = (short)cols;
							dataItem = new Object[]
							{
								new Short(nlines_0),
								new Short(nlines_1),
								new Short(itemWidth),
								new Short(itemHeight),
								hcolor,
								new Byte(rows),
								new Byte(cols),
								new Byte(scaleMethod)
							};
							x = (short)(x + itemWidth);
							if (x > width)
							{
								nlines_1 = 0;
								++nlines_0;
								x = 0;
							}
						}
						else
						{
							if (lineWidth == 2)
							{
								image = ResourceCache.loadImage("/icon/" + sb.toString(), 0);
								itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 1);
								buffer_0.addElement(image);
								itemWidth = (short)image.getWidth();
								itemHeight = (short)image.getHeight();
								x = (short)(x + itemWidth);
								if (x > width)
								{
									nlines_1 = 0;
									++nlines_0;
									x = 0;
								}
							}
							else
							{
								itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 0);
								buffer_0.addElement(sb.toString());
								itemWidth = (short)ResourceUtil.defaultFont.stringWidth(sb.toString());
								itemHeight = WidgetUtil.rowHeight;
							}
						}
						Object[] data = dataItem;
						if (dataItem == null)
						{
							data = new Object[]
							{
								new Short(nlines_0),
								new Short(nlines_1),
								new Short(itemWidth),
								new Short(itemHeight),
								hcolor
							};
						}
						buffer_1.addElement(data);
						++nlines_1;
						j += 2;
						lineWidth = 0;
						hcolor = RichText.toHexColor(defColor);
						sb.delete(0, sb.length());
						if (j >= item.length() - 1)
						{
							nlines_1 = 0;
							++nlines_0;
							x = 0;
						}
					}
					else
					{
						if (item.charAt(j + 1) == '0' && (item.charAt(j + 2) == 'x' || item.charAt(j + 2) == 'X'))
						{
							if (sb.length() > 0)
							{
								itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 0);
								buffer_0.addElement(sb.toString());
								if (lineWidth == 0)
								{
									hcolor = RichText.toHexColor(defColor);
								}
								short stringWidth = (short)ResourceUtil.defaultFont.stringWidth(sb.toString());
								short rowHeight = WidgetUtil.rowHeight;
								buffer_1.addElement(new Object[]
								{
									new Short(nlines_0),
									new Short(nlines_1),
									new Short(stringWidth),
									new Short(rowHeight),
									hcolor
								});
								++nlines_1;
								sb.delete(0, sb.length());
							}
							hcolor = item.substring(j + 1, j + 9);
							j += 9;
							lineWidth = 1;
						}
						else
						{
							if (item.charAt(j + 1) == '0' || item.charAt(j + 1) == '/' || item.charAt(j + 1) == 'i')
							{
								if (item.substring(j + 1, j + 4).equals("img") && item.charAt(j + 4) == '>')
								{
									if (sb.length() > 0)
									{
										itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 0);
										buffer_0.addElement(sb.toString());
										if (lineWidth == 0)
										{
											hcolor = RichText.toHexColor(defColor);
										}
										short stringWidth = (short)ResourceUtil.defaultFont.stringWidth(sb.toString());
										short rowHeight = WidgetUtil.rowHeight;
										buffer_1.addElement(new Object[]
										{
											new Short(nlines_0),
											new Short(nlines_1),
											new Short(stringWidth),
											new Short(rowHeight),
											hcolor
										});
										++nlines_1;
										sb.delete(0, sb.length());
									}
									hcolor = RichText.toHexColor(defColor);
									j += 4;
									lineWidth = 2;
								}
								else
								{
									if (item.substring(j + 1, j + 5).equals("img1") && item.charAt(j + 5) == '>')
									{
										if (sb.length() > 0)
										{
											itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 0);
											buffer_0.addElement(sb.toString());
											if (lineWidth == 0)
											{
												hcolor = RichText.toHexColor(defColor);
											}
											short stringWidth = (short)ResourceUtil.defaultFont.stringWidth(sb.toString());
											short rowHeight = WidgetUtil.rowHeight;
											buffer_1.addElement(new Object[]
											{
												new Short(nlines_0),
												new Short(nlines_1),
												new Short(stringWidth),
												new Short(rowHeight),
												hcolor
											});
											++nlines_1;
											sb.delete(0, sb.length());
										}
										hcolor = RichText.toHexColor(defColor);
										j += 5;
										lineWidth = 3;
									}
								}
							}
							else
							{
								if (sb.length() > 0)
								{
									itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 0);
									buffer_0.addElement(sb.toString());
									if (lineWidth == 0)
									{
										hcolor = RichText.toHexColor(defColor);
									}
									short stringWidth = (short)ResourceUtil.defaultFont.stringWidth(sb.toString());
									short rowHeight = WidgetUtil.rowHeight;
									buffer_1.addElement(new Object[]
									{
										new Short(nlines_0),
										new Short(nlines_1),
										new Short(stringWidth),
										new Short(rowHeight),
										hcolor
									});
									++nlines_1;
									sb.delete(0, sb.length());
								}
								short endTagIdx = (short)item.indexOf('>', j);
								short tagLen = (short)(endTagIdx - j + 1);
								hcolor = colorCodes[ResourceUtil.parseByte(item.substring(j + 1, j + (tagLen - 1))) - 1];
								lineWidth = 1;
								j += tagLen - 1;
							}
						}
					}
				}
				else
				{
					byte charWidth = (byte)ResourceUtil.defaultFont.charWidth(item.charAt(j));
					if (lineWidth == 0 || lineWidth == 1)
					{
						x = (short)(x + charWidth);
					}
					sb.append(item.charAt(j));
					if (x > width)
					{
						sb.deleteCharAt(sb.length() - 1);
						itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 0);
						buffer_0.addElement(sb.toString());
						if (lineWidth == 0)
						{
							hcolor = RichText.toHexColor(defColor);
						}
						short stringWidth = (short)ResourceUtil.defaultFont.stringWidth(sb.toString());
						short rowHeight = WidgetUtil.rowHeight;
						buffer_1.addElement(new Object[]
						{
							new Short(nlines_0),
							new Short(nlines_1),
							new Short(stringWidth),
							new Short(rowHeight),
							hcolor
						});
						nlines_1 = 0;
						++nlines_0;
						x = 0;
						sb.delete(0, sb.length());
						--j;
					}
				}
			}
			if (x > 0 && sb.length() > 0)
			{
				itemTypeBuffer = ResourceUtil.appendByte(itemTypeBuffer, 0);
				buffer_0.addElement(sb.toString());
				if (lineWidth == 0)
				{
					hcolor = RichText.toHexColor(defColor);
				}
				short stringWidth = (short)ResourceUtil.defaultFont.stringWidth(sb.toString());
				short rowHeight = WidgetUtil.rowHeight;
				buffer_1.addElement(new Object[]
				{
					new Short(nlines_0),
					new Short(nlines_1),
					new Short(stringWidth),
					new Short(rowHeight),
					hcolor
				});
				++nlines_0;
				hcolor = RichText.toHexColor(defColor);
			}
			++k;
		}
		rowCount = nlines_0;
		itemTypes = itemTypeBuffer;
		items = null;
		itemData = null;
		if (buffer_0.size() > 0)
		{
			items = new Object[buffer_0.size()];
			buffer_0.copyInto(items);
		}
		if (buffer_1.size() > 0)
		{
			itemData = new Object[buffer_1.size()][];
			buffer_1.copyInto(itemData);
		}
	}
	
	public final void draw(Graphics g, int line, int x, int y, int anchor)
	{
		drawLine(g, line, x, y, anchor, false);
	}
	
	public final void drawLine(Graphics g, int line, int x, int y, int anchor, boolean wrap)
	{
		short lineWidth;
		short[] range;
		range = getLineRange(line);
		short x0 = (short)x;
		lineWidth = 0;
		for (int i = 0; itemData != null && i < itemData.length; ++i)
		{
			short row = ((Short)itemData[i][0]).shortValue();
			short itemWidth = ((Short)itemData[i][2]).shortValue();
			if (row == line)
			{
				lineWidth = (short)(lineWidth + itemWidth);
			}
		}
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
		anchor = 4 | anchor & 0x32;
		int j = 0;
		while (range != null && j < range[1])
		{
			short itemWidth = ((Short)itemData[range[0] + j][2]).shortValue();
			String color = (String)itemData[range[0] + j][4];
			if (itemTypes[range[0] + j] == 0)
			{
				if (wrap)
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
			x0 += itemWidth;
			++j;
		}
	}
	
	// Draws at most charLimit characters of the line; the newest character is
	// drawn 2px higher unless the limit is the same as on the previous call.
	public final void drawClipped(Graphics g, int line, int charLimit, int x, int y, int viewport, boolean showLineNum, boolean selected)
	{
		short lineWidth;
		short lineLength;
		String str1;
		int stringLength;
		short[] range = getLineRange(line);
		lineWidth = 0;
		lineLength = (short)x;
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
					g.drawImage((Image)items[range[0] + i], lineLength, y, 20);
				}
				else
				{
					ResourceUtil.drawImageTile(g, (Image)items[range[0] + i], ((Byte)itemData[range[0] + i][5]).byteValue(), ((Byte)itemData[range[0] + i][6]).byteValue(), ((Byte)itemData[range[0] + i][7]).byteValue(), lineLength, y, 20, 0);
				}
				lineLength = (short)(lineLength + itemWidth);
				++i;
				continue;
			}
			String item = (String)items[range[0] + i];
			if (lineWidth + item.length() < charLimit)
			{
				WidgetUtil.drawShadowedText(g, item, lineLength, y, ResourceUtil.parseInt(color), 9211020, 20);
				lineLength = (short)(lineLength + itemWidth);
				lineWidth += item.length();
				++i;
			}
			else
			{
				str1 = null;
				stringLength = charLimit - lineWidth;
				String str2;
				if (stringLength > 0)
				{
					str1 = item.substring(0, stringLength - 1);
					str2 = item.substring(stringLength - 1, stringLength);
				}
				else
				{
					str2 = item.substring(0, 1);
				}
				short stringWidth = 0;
				if (str1 != null)
				{
					stringWidth = (short)ResourceUtil.defaultFont.stringWidth(str1);
				}
				short x2 = (short)(lineLength + stringWidth);
				int y2 = y - 2;
				if (stringLength == pendingOffset)
				{
					y2 = y;
				}
				if (str1 != null)
				{
					WidgetUtil.drawShadowedText(g, str1, lineLength, y, ResourceUtil.parseInt(color), 9211020, 20);
				}
				WidgetUtil.drawShadowedText(g, str2, x2, y2, ResourceUtil.parseInt(color), 9211020, 20);
				pendingOffset = stringLength;
				return;
			}
		}
	}
	
	public final void clear()
	{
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
	
	public final Object[] getItem(int i)
	{
		return new Object[]
		{
			new Byte(itemTypes[i]),
			items[i],
			itemData[i]
		};
	}
	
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
	
	private short[] getLineRange(int line)
	{
		short[] range = null;
		short nline = 0;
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
				++nline;
			}
			++i;
		}
		if (range != null)
		{
			range[1] = nline;
		}
		return range;
	}
	
	public final int getLineCount()
	{
		return rowCount;
	}
	
	public static String toHexColor(int hex)
	{
		return new StringBuffer().append("0x").append(ResourceUtil.tailOf(Integer.toHexString(hex), "0", 6)).toString();
	}
	
	public static RichText create(String str, int width)
	{
		return new RichText(str, width, 0x1e1e1e);
	}
	
	public static void drawPage(Graphics g, RichText rt_page, int text_x, int text_y, int text_y_selected, int width, int offset, int limit, boolean showLineNum)
	{
		if (rt_page == null || rt_page.rowCount <= 0)
		{
			return;
		}
		int scroll = 0;
		if (rt_page.rowCount > limit)
		{
			scroll = 1;
		}
		short textY = 5;
		if (scroll != 0)
		{
			textY = (short)((width - WidgetUtil.rowHeight * limit) / 2);
		}
		int i = offset;
		while (i < rt_page.rowCount && i < offset + limit)
		{
			rt_page.draw(g, i, text_x + 3, text_y + textY + WidgetUtil.rowHeight * (i - offset), 20);
			++i;
		}
		if (scroll != 0)
		{
			short size = (short)WidgetUtil.scaleProportional(limit, rt_page.rowCount, 100);
			short pos = (short)WidgetUtil.scaleProportional(offset, rt_page.rowCount - limit, 100);
			WidgetUtil.drawVerticalScrollBar(g, text_x + text_y_selected - 5, text_y + 6, width - 12, RichText.bgColor, RichText.fgColor, size, pos, 2);
		}
	}
}
