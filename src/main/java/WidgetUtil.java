/*
 * Static UI helpers on top of ResourceUtil: array builders and lookups, a colour-channel
 * extractor, a path trimmer, a textured vertical scroll bar, self-scrolling text, shadowed text
 * and an in-place row sort. drawScrollingText keeps state between calls in three parallel arrays,
 * one slot per caller-chosen index, and each call advances that slot by one step; resetScrollState
 * rewinds every slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WidgetUtil extends ResourceUtil {

	/**
	 * Copied from fontHeight at class initialisation; drawScrollingText uses it as line spacing
	 * and to count visible rows.
	 */
	public static short rowHeight = fontHeight;
    	
	public static boolean[] removeFirst(boolean[] src, int index)
	{
		boolean[] dst = null;
	    if (src == null || src.length == 1) return null;
	    // The caller's array is shifted left in place, so it loses its first element too; the
	    // shortened copy is returned, and an empty array throws NegativeArraySizeException.
	    for (int i = 0; i < src.length - 1; i++) src[i] = src[i + 1];
	    dst = new boolean[src.length - 1];
	    System.arraycopy(src, 0, dst, 0, src.length - 1);
	    return dst;
	}
	
	public static int extractChannel(int srcColor, String channel)
	{
		int dstColor = srcColor;
	    if (channel.equals("R") || channel.equals("r"))
	    {
	    	// Masks and shifts one channel out of 0xRRGGBB: 0x3F2A1B with "G" gives 0x2A (42); any
	    	// other channel name returns the colour unchanged.
	    	dstColor = (dstColor & 16711680) >> 16;
	    } 
	    else if (channel.equals("G") || channel.equals("g"))
	    {
	    	dstColor = (dstColor & 65280) >> 8;
	    }
	    else if (channel.equals("B") || channel.equals("b"))
	    {
	    	dstColor = dstColor & 255;
	    }
	    return dstColor;
	}
	
	public static String parentDirectory(String path)
	{
		 // Keeps everything up to and including the last slash: "/gf/a.png" gives "/gf/".
		 return path.substring(0, path.lastIndexOf('/') + 1);
	}

	public static short[] columnValues(String[][] src, int colIndex)
	{
		short[] dst = null;
	    for (int i = 0; src != null && i < src.length; i++)
	    {
	    	// Rows too short for the column contribute 0, so there is one entry per row; null or
	    	// empty input gives null.
	    	if (colIndex < src[i].length)
	        {
	            dst = appendShort(dst, ResourceUtil.parseShort(src[i][colIndex]));
	        }
	        else
	        {
	            dst = appendShort(dst, 0);
	        }
	    }
	    return dst;
	}
	
	public static String[] firstColumn(String[][] src, int colIndex)
	{
		String[] dst = null;
	    for (int i = 0; src != null && i < src.length; i++)
	    {
	    	if (0 < src[i].length) {
	    		dst = appendString(dst, src[i][0]);
	        } else {
	            dst = appendString(dst, "0");
	        }
	    }
	    return dst;
	 }
	
	public static short indexOfValue(short[] src, int target)
	{
		// Returns the first matching position, or -1 when absent or when src is null.
		short dstIndex = -1;
	    for (short i = 0; src != null && i < src.length; i++) {
	    	if (src[i] == target)
	        {
	    		dstIndex = i;
	    		break;
	        }
	    }
	    return dstIndex;
	}
	
	public static void drawVerticalScrollBar(Graphics g, int x, int y, int height, int color, int thumbColor, int thumbHeightPercent, int thumbOffsetPercent, int scrollPercent)
	{
		int trackLength = scrollPercent;
		int style = 2;
		int travel = -1;
	    int thumbOffset;
	    short thumbSize;
	    // Without braces this if governs the whole style chain, so nothing is drawn unless
	    // thumbHeightPercent is in 1..100.
	    if ((thumbHeightPercent > 0 && thumbHeightPercent <= 100))
	    if (style == 1)
	    {
	    	g.setColor(color);
	        g.fillRect(x, y, 5, height);
	        g.setColor(thumbColor);
	        g.drawLine(x + 1, y + 2, x + 3, y + 2);
	        g.drawLine(x + 2, y + 1, x + 2, y + 1);
	        g.drawLine(x + 1, y + (height - 3), x + 3, y + (height - 3));
	        g.drawLine(x + 2, y + (height - 2), x + 2, y + (height - 2));
	        thumbSize = (short)(((trackLength = (short)(height - 8)) * thumbHeightPercent) / 100);
	        if (thumbSize == 0) thumbSize = 1;
	        g.fillRect(x + 1, y + 4 + (short)(((travel = (short)(trackLength - thumbSize)) * thumbOffsetPercent) / 100), 3, thumbSize);
	    }
	    else if (style == 2)
	    {
	    	// The track is three nested stripes 6, 4 and 2 pixels wide from y + 6, with the
	    	// background image anchored TOP|LEFT (20) at y and tiled BOTTOM|LEFT (36) at y +
	    	// height.
	    	g.setColor(3484970);
	        g.fillRect(x, y + 6, 6, height - 12);
	        g.setColor(16774880);
	        g.fillRect(x + 1, y + 6, 4, height - 12);
	        g.setColor(3354152);
	        g.fillRect(x + 2, y + 6, 2, height - 12);
	        Image scrollBarBgImage = ResourceCache.loadImage("/gf/scrollBarbg.png", 0);
	        g.drawImage(scrollBarBgImage, x, y, 20);
	        ResourceUtil.drawImageTile(g, scrollBarBgImage, scrollBarBgImage.getWidth(), scrollBarBgImage.getHeight(), 0, x, y + height, 36, 3);
	        Image scrollBarImage = ResourceCache.loadImage("/gf/scrollBar.png", 0);
	        // Thumb length is a percentage of height - 10, at least twice the thumb image height:
	        // height 110 at 50% gives 50, and an offset of 40% moves it (100 - 50) * 40 / 100 = 20
	        // down.
	        thumbSize = (short)(((trackLength = (short)(height - 10))*thumbHeightPercent)/100);
	        short minThumbSize;
	        if (thumbSize < (minThumbSize = (short)(scrollBarImage.getHeight()<<1))) thumbSize = minThumbSize;
	        thumbOffset = (short)(((travel = (short)(trackLength - thumbSize)) * thumbOffsetPercent) / 100);
	        g.setColor(4470570);
	        // The body starts 10 below the thumb top and is 10 shorter, leaving room for the end
	        // images drawn after it.
	        g.fillRect(x, y + 5 + thumbOffset + 5, 6, thumbSize - 10);
	        g.setColor(16775135);
	        g.fillRect(x + 1, y + 5 + thumbOffset + 5, 4, thumbSize - 10);
	        g.setColor(13541987);
	        g.fillRect(x + 2, y + 5 + thumbOffset + 5, 2, thumbSize - 10);
	        g.drawImage(scrollBarImage, x, y + 5 + thumbOffset, 20);
	        ResourceUtil.drawImageTile(g, scrollBarImage, scrollBarImage.getWidth(), scrollBarImage.getHeight(), 0, x, y + 5 + thumbOffset + thumbSize, 36, 3);
	    }
	}
    
	public static void drawScrollingText(Graphics g, String text, int x, int y, int textWidth, int textHeight, int alignment, int index)
	{
		// Uses a fixed dark colour and passes alignment on as the pause length.
		drawScrollingText(g, text, 1973790, x, y, textWidth, textHeight, alignment, index, false);
	}
	
	/**
	 * Parallel per-slot state read at index - 1: horizontal offset, vertical offset and pause
	 * counter.
	 */
	private static short[] textOffsets, scrollPositions, scrollPauses;
    
	/**
	 * Multi-line text scrolls vertically, a single line scrolls horizontally;
	 * each index keeps its own scroll offset and pause counter.
	 */
	public static void drawScrollingText(Graphics graphics, String text, int color, int x, int y, int textWidth, int textHeight, int scrollDuration, int index, boolean isCentered)
	{
		// Grows the arrays so index - 1 is valid: length 2 with index 5 adds three slots. New
		// slots start at offset 0 with pause 10, and index must be at least 1.
		if (textOffsets == null || index >= textOffsets.length)
	    {
			int missing = index;
			if (textOffsets != null) missing = index - textOffsets.length;
	        for (int i = 0; i < missing; i++)
	        {
	        	textOffsets = appendShort(textOffsets,0);
	            scrollPositions = appendShort(scrollPositions,0);
	            scrollPauses = appendShort(scrollPauses,10);
	        }
	    }
		int oldClipX = graphics.getClipX();
	    int oldClipY = graphics.getClipY();
	    int oldClipWidth = graphics.getClipWidth();
	    int oldClipHeight = graphics.getClipHeight();
	    graphics.setClip(x, y, textWidth, textHeight);
	    RichText richText = new RichText(text, textWidth, color);
	    graphics.setColor(color);
	    short visibleRows;
	    // More than one visible row selects vertical scrolling of the wrapped lines; otherwise the
	    // raw string scrolls horizontally.
	    if ((visibleRows = (short)(textHeight / rowHeight)) > 1)
	    {
	    	short lineCount = (short)richText.getLineCount();
	        for (int i = 0; i < lineCount; i++)
	        {
	        	richText.draw(graphics, i, x, y + scrollPositions[index - 1] + i * rowHeight, 20);
	        }
	        // While the text overflows, the slot waits scrollDuration calls, then rises one pixel
	        // per call; once the last line fits, the pause restarts, and after it the text jumps
	        // back to 0. Five 12-pixel lines in 36 pixels overflow by 24, so 24 steps follow the
	        // wait.
	        if (scrollPositions[index - 1] + rowHeight * lineCount > textHeight)
	        {
	        	if (scrollPauses[index - 1] < scrollDuration)
	            {
	            	scrollPauses[index - 1]++;
	            }
	            else
	            {
	            	scrollPositions[index - 1]--;
	            	if (scrollPositions[index - 1] + rowHeight * lineCount <= textHeight)
	            		scrollPauses[index - 1] = 0;
	            }
	        }
	        else if (scrollPauses[index - 1] < scrollDuration)
	        {
	            scrollPauses[index - 1]++;
	        }
	        else if (scrollPositions[index - 1] < 0)
	        {
	            scrollPositions[index - 1] = 0;
	            scrollPauses[index - 1] = 0;
	        }
	    }
	    else
	    {
	    	graphics.drawString(text, x + textOffsets[index - 1], y, 20);
	        // The same cycle as the vertical case, with the default font's string width measuring
	        // the overflow.
	        if (textOffsets[index - 1] +  ResourceUtil.defaultFont.stringWidth(text) > textWidth)
	        {
	            if (scrollPauses[index - 1] < scrollDuration)
	            {
	                scrollPauses[index - 1]++;
	            }
	            else
	            {
	            	textOffsets[index - 1]--;
	            	if (textOffsets[index - 1] + ResourceUtil.defaultFont.stringWidth(text) <= textWidth)
	            		scrollPauses[index - 1] = 0;
	            }
	        }
	        else if (scrollPauses[index - 1] < scrollDuration)
	        {
	            scrollPauses[index - 1]++;
	        }
	        else if (textOffsets[index - 1] < 0)
	        {
	            textOffsets[index - 1] = 0;
	            scrollPauses[index - 1] = 0;
	        }
	    }
	    graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	public static void resetScrollState()
	{
		 for (int i = 0; textOffsets != null && i < textOffsets.length; i++)
		 {
			 textOffsets[i] = 0;
		     scrollPositions[i] = 0;
		     // Pauses restart at 0 here, whereas new slots begin at 10, so the first wait after a
		     // reset is longer.
		     scrollPauses[i] = 0;
		 }
	}
    
	public static void drawShadowedText(Graphics graphics, String text, int x, int y, int textColor, int shadowColor, int anchor)
	{
		graphics.setColor(shadowColor);
	    // The shadow is painted below, to the right and diagonally before the text goes on top;
	    // the colour is left at textColor.
	    graphics.drawString(text, x, y + 1, anchor);
	    graphics.drawString(text, x + 1, y, anchor);
	    graphics.drawString(text, x + 1, y + 1, anchor);
	    graphics.setColor(textColor);
	    graphics.drawString(text, x, y, anchor);
	}
    
	public static int scaleProportional(int value, int max, int range)
	{
		// Maps value from 0..max onto 0..range, clamped at range: 30 of 120 over 60 gives 15. A
		// max of 0 with a negative value divides by zero.
		if (value >= max) return range;
	    return (value * range) / max;
	}

	public static String[] concatStrings(String[] array1, String[] array2)
	{
		// A null second array returns the first one itself; a null first array returns a copy of
		// the second.
		if (array2 == null) return array1;
	    if (array1 == null)
	    {
	    	String[] result;
	        System.arraycopy(array2, 0, result = new String[array2.length], 0, array2.length);
	        return result;
	    }
	    String[] result = new String[array1.length + array2.length];
	    System.arraycopy(array1, 0, result, 0, array1.length);
	    System.arraycopy(array2, 0, result, array1.length, array2.length);
	    return result;
	}

	public static AnimatedSprite[] appendSprite(AnimatedSprite[] sprites, AnimatedSprite newSprite)
	{
		if (sprites == null) {
			AnimatedSprite[] result;
	        (result = new AnimatedSprite[1])[0] = newSprite;
	        return result;
		}
		AnimatedSprite[] result = new AnimatedSprite[sprites.length + 1];
	    System.arraycopy(sprites, 0, result, 0, sprites.length);
	    result[result.length - 1] = newSprite;
	    return result;
	}

	public static boolean containsValue(String[][] src, int target)
	{
		boolean found = false;
	    for (int i = 0; src != null && i < src.length; i++)
	    {
	    	// Compares the parsed column 1 of each row; rows with fewer than two entries throw.
	    	if (ResourceUtil.parseShort(src[i][1]) == target)
	        {
	            found = true;
	            break;
	        }
	    }
	    return found;
	}
	
	// Shell sort of the rows, descending by the value in column 1
	public static void sortBySecondColumn(short[][] matrix, byte order)
	{
		if (matrix == null) {
			return;
	    }
	    int length;
	    int j, k;
	    // Gaps halve from length / 2 down to 1, as in 5, 2, 1 for ten rows, and whole row
	    // references move within matrix.
	    for (j = (length = matrix.length) >> 1; j != 0; j /= 2)
	    {
	    	for (int i = j; i < length; i++)
	        {
	    		short[] key = matrix[i];
	    		k = i - j;
	            // Larger column-1 keys move ahead; once k drops below 0 the loop breaks before
	            // matrix[k] is read, and equal keys may change order.
	            for (short[] current = matrix[k]; key[1] > current[1] && k >= 0 && k < length; current = matrix[k])
	            {
	            	matrix[k + j] = matrix[k];
	            	if ((k -= j) < 0 || k >= length) break;
	            }
	            matrix[k + j] = key;
	        }
	     }
	}
}
