/*
 * Keeps a scrollable grid of MenuItem entries drawn inside a clipped rectangle. Items are added
 * one at a time, and their order of addition is their index. selected is one flat index, and its
 * grid row is selected / columns. moveUp and moveDown step it by 1, pageUp and pageDown step it by
 * the column count, and all four wrap at the ends. paint first moves scrollOffset so the selected
 * row is on screen. It then draws only the visible rows and adds a scroll bar when there are more
 * rows than fit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu {

    private MenuItem[] items;
    short x;
    short y;
    private short width;
    private short height;
    /**
     * A flat index over all items, counted row by row; column is selected % columns.
     */
    short selected = 0;
    byte itemStyle;
    byte showQuantity;
    /**
     * Used as a divisor in paint. setGrid never lets it fall below 1.
     */
    byte columns = 1;
    private byte visibleRows = 1;
    private AnimatedSprite animation = null;
    /**
     * The horizontal distance in pixels from one column's start to the next.
     */
    private short columnGap;
    short rowGap = WidgetUtil.rowHeight;//每项的行距。
    private int textColor = 15986462;
    private int outlineColor = 16738816;
    private boolean focused;
    private boolean showSelector = true;
    /**
     * This is a row index, the first grid row shown, not a pixel offset.
     */
    private short scrollOffset;//滚动条
    /**
     * Built once on the first paint with bgKind 2 and reused on later paints.
     */
    private Image cachedImage = null;

    public ListMenu(int listX, int listY, int listWidth, int listHeight) {
        this.x = (short) listX;
        this.y = (short) listY;
        width = (short) listWidth;
        height = (short) listHeight;
    }

    /**
     * A value of zero or below falls back to 1. Values above 127 wrap around in the byte cast.
     */
    public final void setGrid(int rows, int cols) {
        if (rows > 0) {
            visibleRows = (byte) rows;
        } else {
            visibleRows = 1;
        }
        if (cols > 0) {
            columns = (byte) cols;
        } else {
            columns = 1;
        }
    }

    /**
     * A value of zero or below keeps the current gap.
     */
    public final void setGaps(int rowGapPx, int columnGapPx) {
        if (rowGapPx > 0) {
            rowGap = (short) rowGapPx;
        }
        if (columnGapPx > 0) {
            columnGap = (short) columnGapPx;
        }
    }

    /**
     * 当前控件是否获得焦点。
     */
    public final void setFocused(boolean focus) {
        focused = focus;
    }

    /**
     * Reuses the existing sprite if there is one. Images are looked up in "pics/" appended to what
     * WidgetUtil.parentDirectory returns for the path.
     */
    public final void loadAnimation(String path) {
        if (animation == null) {
            animation = new AnimatedSprite();
        }
        animation.loadWithFlags(path, WidgetUtil.parentDirectory(path) + "pics/", 0);
    }

    public final int getItemCount() {
        if (items != null) {
            return items.length;
        }
        return 0;
    }

    /**
     * Grows the array by exactly one slot and copies the old items over, so each add costs time in
     * proportion to the current count.
     */
    public final void addItem(String name, Image icon, int iconWidth, int iconHeight, int iconFrame, int unused, int quantity, int color) {
        if (items == null) {
            items = new MenuItem[1];
        } else {
            MenuItem[] temp = new MenuItem[items.length + 1];
            System.arraycopy(items, 0, temp, 0, items.length);
            items = temp;
        }
        items[items.length - 1] = new MenuItem(name, icon, iconWidth, iconHeight, iconFrame, unused, quantity, color);
    }

    public final void addItem(Image icon, int iconWidth, int iconHeight, int iconFrame, int unused, int quantity, int color) {
        if (items == null) {
            items = new MenuItem[1];
        } else {
            MenuItem[] temp = new MenuItem[items.length + 1];
            System.arraycopy(items, 0, temp, 0, items.length);
            items = temp;
        }
        items[items.length - 1] = new MenuItem(icon, iconWidth, iconHeight, iconFrame, unused, quantity, color);
    }

    public final void addItem(String name, int unused, int quantity, int color) {
        if (items == null) {
            items = new MenuItem[1];
        } else {
            MenuItem[] temp = new MenuItem[items.length + 1];
            System.arraycopy(items, 0, temp, 0, items.length);
            items = temp;
        }
        items[items.length - 1] = new MenuItem(name, unused, quantity, color);
    }

    /**
     * The argument is ignored, and wrapping is always on: from index 0 the selection jumps to the
     * last item.
     */
    public final void moveUp(boolean unused) {
        boolean wrapAround = true;
        if (items != null) {
            if (selected > 0) {
                selected--;
            } else if (wrapAround) {
                selected = (short) (items.length - 1);
            }
        }
    }

    public final void moveDown(boolean unused) {
        boolean wrapAround = true;
        if (items != null) {
            if (selected < items.length - 1) {
                selected++;
            } else if (wrapAround) {
                selected = 0;
            }
        }
    }

    /**
     * Example with 3 columns and 7 items: 4 goes to 1, 2 goes to 1 because it has no row above,
     * and 0 wraps to 6.
     */
    public final void pageUp(boolean unused) {
        if (items != null) {
            if (selected >= columns) {
                selected -= columns;
            } else if (selected > 0) {
                selected--;
            } else {
                selected = (short) (items.length - 1);
            }
        }
    }

    /**
     * Example with 3 columns and 7 items: 2 goes to 5, 5 goes to 6 because it has no full row
     * below, and 6 wraps to 0.
     */
    public final void pageDown(boolean unused) {
        if (items != null) {
            if (selected < items.length - columns) {
                selected += columns;
            } else if (selected < items.length - 1) {
                selected++;
            } else {
                selected = 0;
            }
        }
    }

    /**
     * bgKind 1 draws a paper frame and bgKind 2 tiles the faded image with an outline; any other
     * value draws no background. The caller's clip is saved here and restored at the end.
     */
    public final void paint(Graphics g, byte bgKind, boolean selectedOnly) {
        if (bgKind == 1) {
            UiPainter.drawPaperFrame(g, x - 1, y - 1, width + 1, height + 1, 2);
        } else if (bgKind == 2) {
            if (cachedImage == null) {
                cachedImage = UiPainter.createFadeImage(48, 48, 0, 85);
            }
            UiPainter.tileImage(g, cachedImage, x - 1, y - 1, width + 1, height + 1);
            UiPainter.drawColorRect(g, x - 1, y - 1, width + 1, height + 1, 65535);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        // Scrolls the view just far enough to show the selected row. Example: with 2 columns, 3
        // visible rows and selected 9 (row 4), an offset of 0 becomes 2, which shows rows 2 to 4.
        if (selected / columns < scrollOffset) {
            scrollOffset = (short) (selected / columns);
        }
        if (selected / columns > scrollOffset + visibleRows - 1) {
            scrollOffset = (short) (selected / columns - visibleRows + 1);
        }
        int topPadding = 3;
        if (this.itemStyle >= 2) {
            topPadding = 6;
        }
        // Covers the items from the first one in row scrollOffset through visibleRows full rows.
        // Each item's y uses its row within the visible part times rowGap, and its x uses its
        // column times columnGap.
        for (int i = scrollOffset * columns; items != null && i < items.length && i < scrollOffset * columns + visibleRows * columns; i++) {
            // The full item, with its animation and selector, is drawn only for the selected entry
            // and only when selectedOnly is true. Every other entry is drawn as a label alone.
            if (selected == i && selectedOnly) {
                MenuItem.drawItem(g, items[i], animation, x + 6 + columnGap * (i % columns), y + topPadding + (i - scrollOffset * columns) / columns * rowGap, itemStyle, showQuantity, columnGap, columns, textColor, outlineColor, focused, showSelector);
            } else {
                MenuItem.drawItemLabel(g, items[i], x + 6 + columnGap * (i % columns), y + topPadding + (i - scrollOffset * columns) / columns * rowGap, itemStyle, showQuantity);
            }
        }
        if (items != null) {
            // Row count rounded up. Example: 7 items in 3 columns make 3 rows.
            int rowCount = items.length / columns;
            if (items.length % columns != 0) {
                rowCount++;
            }
            if (rowCount > visibleRows) {
                // Thumb size and position are given on a scale of 100, from the visible share of
                // rows and the scroll position within the rows that can scroll.
                short thumbSize = (short) WidgetUtil.scaleProportional(visibleRows, rowCount, 100);
                short thumbOffset = (short) WidgetUtil.scaleProportional(scrollOffset, rowCount - visibleRows, 100);
                WidgetUtil.drawVerticalScrollBar(g, x + width - 8, y + 6, height - 12, 7785172, 3635573, thumbSize, thumbOffset, 2);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void paint(Graphics g, boolean selectedOnly) {
        paint(g, (byte) 0, selectedOnly);
    }

    /**
     * A height of 6 character widths, or 8 when quantities are shown, plus the icon size and 2 for
     * type 1, or 30 for type 2. Example: with quantities shown and type 2 the result is 8 ×
     * cjkCharWidth + 30.
     */
    public final int getRowsHeight(int textType) {
        int line = 6;
        if (showQuantity == 1) {
            line = 8;
        }
        int textHeight = line * ResourceUtil.cjkCharWidth;
        if (textType == 1) {
            textHeight += MenuItem.rowIconSize + 2;
        } else if (textType == 2) {
            textHeight += 30;
        }
        return textHeight;
    }
}
