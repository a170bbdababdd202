/*
 * Lays out wrapped text as vertical columns of single characters that appear one at a time and
 * then fade away, driven by static state that start resets and each draw call advances. start
 * splits the input on "|", wraps each block by width and flattens the results into one list of
 * lines. draw turns each line into one column, placing columns right to left from the base point
 * until a page holds maxColumns columns or the text runs out. After a pause the page fades
 * character by character or all at once, the next page begins, and stop clears running after the
 * last page.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollingText
{
	// 逐渐显示，逐渐消除
	private static int[] fadeColors = {
		0xffffff, 0xffffec, 0xffffd0, 0xffffb4
	};

	private static int[] fadeColorsAlt = {
		0xffffff, 0xf0ddcf, 0xdba988, 0xc67642,
	};

	// 显示指定的文本内容
	private boolean visible;
	private String text;			// 文本内容
	private int color;				// 文本颜色
	private int shadowColor;		// 文本阴影色
	private short x;				// 当前坐标x
	private short y;				// 当前坐标y
	private int size;				// 文字大小
	private byte state;				// 0 显示渐入；1 停留；2 渐出
	private byte frame;				// 当前渐变帧索引

	private static byte phase;		// 0 逐字显示；1 停顿；2 渐消

	static byte charWidth = 20;		// 单个字符宽
	private static byte charStep = 20;		// 单个字符高
	static byte columnGap = 20;	// 每列间隔

	private static short baseX = 225;		// 起始坐标x
	private static short baseY = 26;		// 起始坐标y
	private static String[] lines;						// 按宽度换行后的全部文字行
	static byte maxColumns = 5;		// 每页至多显示列数
	/**
	 * charGrid[column] holds one column's characters in top-to-bottom order; it is rebuilt for
	 * each page and set to null between pages.
	 */
	private static ScrollingText[][] charGrid;						// 当前页二维队列元素集合
	private static short column;							// 当前要操作的列索引
	private static short charIndex;							// 当前要操作的字索引
	private static short lineIndex;					// 当前要显示页(行)索引
	private static byte tick;
	private static byte tickThreshold;		// 0 显示一个字停顿帧；1 切换到下一列停顿帧；2 渐消

	private static byte mode;			// 0 从第一列的第一个字开始依次消除文字；1整列消除文字
	static boolean running;

	public ScrollingText()
	{
	}

	/**
	 * Only draw creates these per-character cells; each starts fading in from frame 0.
	 */
	private ScrollingText(String text, int x, int y, int size)
	{
		this.text = text;
		this.x = (short)x;
		this.y = (short)y;
		this.size = 24;
		this.frame = 0;
		this.color = fadeColors[0];
		this.shadowColor = fadeColorsAlt[0];
		this.visible = true;
	}

	// 每个字占的高度和宽度
	public static void initMetrics()
	{
		charStep = (byte)WidgetUtil.rowHeight;
		charWidth = (byte)ResourceUtil.defaultFont.stringWidth("字");
	}

	// x,y指定基本坐标，textBlocks表示由|分开的字符串，width用于换行的宽度，type决定渐变后的样式：0 从第一列的第一个字开始依次逐渐消除；1 整列逐渐消除
	public static void start(String textBlocks, int baseX, int baseY, int width, int type)
	{
		running = true;
		mode = (byte)type;
		// Metrics are refreshed on every start, so spacing follows the current font.
		initMetrics();
		ScrollingText.baseX = (short)baseX;
		ScrollingText.baseY = (short)baseY;

		phase = 0;
		column = 0;
		charIndex = 0;
		lineIndex = 0;
		// Clearing the grid and indices makes a new start discard any run still in progress.
		charGrid = null;
		tick = 0;

		// 检查按宽度截取文字，并放到显示容器
		Vector cache = new Vector();
		String[] texts = ResourceUtil.split(textBlocks, "|");
		for(int i = 0; texts != null && i < texts.length; i++)
		{
			String[] lines = wrapLines(texts[i], width);
			for(int j = 0; lines != null && j < lines.length; j++)
				cache.addElement(lines[j]);
		}

		if(cache.size() > 0)
		{
			lines = new String[cache.size()];
			cache.copyInto(lines);
		}
		else
			lines = null;
	}

	// 绘制所有文字，并推进逐字显示与渐消的状态
	public static void draw(Graphics graphics)
	{
		for(int i = 0; charGrid != null && i < charGrid.length; i++)
		{
			for(int j = 0; charGrid[i] != null && j < charGrid[i].length; j++)
			{
				ScrollingText obj = charGrid[i][j];
				if(!obj.visible)
					continue;

				ResourceUtil.drawThickOutlinedString(graphics, obj.text, obj.x, obj.y, obj.color, obj.shadowColor, obj.size);

				// 渐入渐出效果
				if(GameCanvas.instance.frameCount % 2 == 0)
				{
					// On even frames only, state 0 climbs to frames 1, 2 and 3 and then holds in
					// state 1; state 2 steps back through 2, 1 and 0 and hides the cell when it
					// would drop below 0.
					if(obj.state == 0)
					{
						obj.frame++;
						if(obj.frame >= fadeColors.length - 1)
							obj.state = 1;
					}
					else if(obj.state == 1)
					{
					}
					else if(obj.state == 2)
					{
						obj.frame--;
						if(obj.frame < 0)
						{
							obj.frame = 0;
							obj.visible = false;
						}
					}

					obj.color = fadeColors[obj.frame];
					obj.shadowColor = fadeColorsAlt[obj.frame];
				}
			}
		}

		// tick counts even frames only, so every tickThreshold is measured in pairs of frames.
		if(GameCanvas.instance.frameCount % 2 == 0)
			tick++;

		// 1.从首个字开始依次向后逐个显示字；2.到一行最大列后从当前行向后逐行显示；3.从所有列向后逐渐消除
		if(phase == 0)
		{
			if(tick >= tickThreshold)
			{
				tick = 0;

				// 根据页和字索引取得相应文字的对象
				String lineStr = lines[lineIndex];
				String chstr = lineStr.substring(charIndex, charIndex + 1);
				// Each line is one column: with charWidth 20 and columnGap 20, column 2 sits at
				// baseX - 80, and its fourth character (charIndex 3) sits at baseY + 3 * charStep.
				ScrollingText cell = new ScrollingText(chstr, baseX - column * (charWidth + columnGap), baseY + charStep * charIndex, 24);

				// 添加到显示容器
				if(charGrid == null)
					charGrid = new ScrollingText[maxColumns][];
				ScrollingText[] row = charGrid[column];
				ScrollingText[] grown;
				if(row == null)
				{
					grown = new ScrollingText[1];
					grown[0] = cell;
				}
				else
				{
					grown = new ScrollingText[row.length + 1];
					System.arraycopy(row, 0, grown, 0, row.length);
					grown[grown.length - 1] = cell;
				}
				charGrid[column] = grown;

				charIndex++;
				tickThreshold = 3;
				if(charIndex >= (short)lineStr.length())
				{
					charIndex = 0;
					column++;
					tickThreshold = 5;

					// 检查下一行
					lineIndex++;

					// 检查是否已至当页最大列或没有更多内容时进入下一阶段
					if(column >= maxColumns || lineIndex >= lines.length)
					{
						// lineIndex is left pointing at the first line not yet shown, so the next
						// page resumes there; column resets so fading starts from the first
						// column.
						phase = 1;
						if(mode == 0)
							tickThreshold = 8;
						else if(mode == 1)
							tickThreshold = 16;
						column = 0;
					}
				}
			}
		}
		else if(phase == 1)
		{
			if(tick >= tickThreshold)
			{
				tick = 0;
				phase = 2;
				tickThreshold = 2;
				charIndex = 0;
				column = 0;
			}
		}
		else if(phase == 2)
		{
			if(tick >= tickThreshold)
			{
				tick = 0;

				// 没有任何列时结束
				if(charGrid[column] == null)
				{
					// A missing column ends the whole run; in mode 0 this happens on a last page
					// with fewer than maxColumns columns, once its filled columns have been set to
					// fade.
					stop();
					return;
				}

				if(mode == 0)
				{
					// 从第一列起，按列内从第一个字到最后一个字的顺序依次渐消
					ScrollingText cell = charGrid[column][charIndex];
					// One cell every 2 ticks switches to fade-out, in the same order the
					// characters were revealed.
					cell.state = 2;
					charIndex++;
					tickThreshold = 2;
					if(charIndex >= (short)charGrid[column].length)
					{
						charIndex = 0;
						column++;
						tickThreshold = 2;

						// 检查整页是否被消除
						if(column >= maxColumns)
						{
							column = 0;
							tickThreshold = 2;
							phase = 0;
							// Dropping the grid starts the next page, unless lineIndex shows every
							// line has already been used.
							charGrid = null;

							// 检查是否所有页都已消除完毕
							if(lineIndex >= lines.length)
							{
								stop();
							}
						}
					}
				}
				else if(mode == 1)
				{
					// 所有列一齐渐消的动画
					// 1.一起开始渐消；2.检查是否所有列已渐消完，检查不成功说明有某列还没渐消完
					for(int i = 0; charGrid != null && i < charGrid.length; i++)
					{
						for(int j = 0; charGrid[i] != null && j < charGrid[i].length; j++)
						{
							// Cells already fading are skipped so their frames keep counting down.
							if(charGrid[i][j].state == 2)
								continue;

							charGrid[i][j].state = 2;
						}
					}

					// 检查当前是否还有可见的文字
					boolean anyDraw = false;
					// The page is done only after draw's fade loop has hidden every cell, so this
					// check repeats every 2 ticks until then.
					for(int i = 0; charGrid != null && i < charGrid.length; i++)
					{
						boolean colDraw = false;
						for(int j = 0; charGrid[i] != null && j < charGrid[i].length; j++)
						{
							if(charGrid[i][j].visible)
							{
								colDraw = true;
								break;
							}
						}

						if(colDraw)
						{
							anyDraw = true;
							break;
						}
					}

					// 所有文字都已完全消除，开始下一页文字的渐显过程
					if(!anyDraw)
					{
						column = 0;
						phase = 0;
						tickThreshold = 2;
						charGrid = null;

						// 检查是否所有页都已消除完毕
						if(lineIndex >= lines.length)
						{
							stop();
						}
					}
				}
			}
		}
	}

	/**
	 * 全部文字显示并消除完毕
	 */
	private static void stop()
	{
		running = false;
		if(GameScene.sceneScript != null)
			GameScene.sceneScript.advance(0);
	}

	/**
	 * 按指定宽度截断字符串，长于行尾的断开换行
	 * @param text 要换行的字符串
	 * @param width 文字行的最大像素宽度
	 * @return width不大于0时为null，否则为指定宽度的每行子字符串的集合
	 */
	private static String[] wrapLines(String text, int width)
	{
		if(width <= 0)
			return null;
		if(text == null || text.equals(""))
			return new String[]
			{
				""
			};

		String[] lines = null;
		StringBuffer phrase = new StringBuffer("");

		// 按宽度断字
		for(int i = 0; i < text.length(); i++)
		{
			phrase.append(text.charAt(i));
			// Width is estimated as character count times row height: with width 100 and rowHeight
			// 24, four characters fit (96) and a fifth (120) breaks the line.
			if(phrase.length() * WidgetUtil.rowHeight > width)
			{
				// 去掉过宽的最后一个字符，并将其余部分放置到分页数组
				phrase.deleteCharAt(phrase.length() - 1);
				if(lines == null)
					lines = new String[1];
				else
				{
					String[] newLines = new String[lines.length + 1];
					System.arraycopy(lines, 0, newLines, 0, lines.length);
					lines = newLines;
				}

				lines[lines.length - 1] = phrase.toString();

				// 清空缓冲并重新处理当前字符
				phrase.delete(0, phrase.length());
				// Stepping i back makes the overflowing character start the next line instead of
				// being dropped.
				i--;
			}
		}

		// 如果还没处理完当前最后一页字符串，则将其加入分页
		if(phrase.length() > 0)
		{
			if(lines == null)
				lines = new String[1];
			else
			{
				String[] newLines = new String[lines.length + 1];
				System.arraycopy(lines, 0, newLines, 0, lines.length);
				lines = newLines;
			}

			lines[lines.length - 1] = phrase.toString();
		}

		return lines;
	}
}
