import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu {

    private MenuItem[] items;
    short x;
    short y;
    private short width;
    private short height;
    short selected = 0;
    byte styleA;
    byte styleB;
    byte columns = 1;
    private byte visibleRows = 1;
    private AnimatedSprite animation = null;
    private short columnGap;
    short rowGap = WidgetUtil.rowHeight;//每项的行距。
    private int borderColor = 15986462;
    private int fillColor = 16738816;
    private boolean focusFlag;
    private boolean wrap = true;
    private short scrollOffset;//滚动条
    private Image cachedImage = null;

    public ListMenu(int mx, int my, int mw, int mh) {
        this.x = (short) mx;
        this.y = (short) my;
        width = (short) mw;
        height = (short) mh;
    }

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
    public final void setFocused(boolean anim) {
        focusFlag = anim;
    }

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

    public final void addItem(String name, Image icon, int iconCenterX, int textOffsetY, int frameStartX, int tilesPerRow, int rows, int frameIndex) {
        if (items == null) {
            items = new MenuItem[1];
        } else {
            MenuItem[] temp = new MenuItem[items.length + 1];
            System.arraycopy(items, 0, temp, 0, items.length);
            items = temp;
        }
        items[items.length - 1] = new MenuItem(name, icon, iconCenterX, textOffsetY, frameStartX, tilesPerRow, rows, frameIndex);
    }

    public final void addItem(Image image, int x1, int y1, int srcX, int srcY, int width, int height) {
        if (items == null) {
            items = new MenuItem[1];
        } else {
            MenuItem[] temp = new MenuItem[items.length + 1];
            System.arraycopy(items, 0, temp, 0, items.length);
            items = temp;
        }
        items[items.length - 1] = new MenuItem(image, x1, y1, srcX, srcY, width, height);
    }

    public final void addItem(String name, int textOffsetY, int frameStartX, int tilesPerRow) {
        if (items == null) {
            items = new MenuItem[1];
        } else {
            MenuItem[] temp = new MenuItem[items.length + 1];
            System.arraycopy(items, 0, temp, 0, items.length);
            items = temp;
        }
        items[items.length - 1] = new MenuItem(name, textOffsetY, frameStartX, tilesPerRow);
    }

    public final void moveUp(boolean die) {
        boolean wrapAround = true;
        if (items != null) {
            if (selected > 0) {
                selected--;
            } else if (wrapAround) {
                selected = (short) (items.length - 1);
            }
        }
    }

    public final void moveDown(boolean fadeOut) {
        boolean wrapAround = true;
        if (items != null) {
            if (selected < items.length - 1) {
                selected++;
            } else if (wrapAround) {
                selected = 0;
            }
        }
    }

    public final void pageUp(boolean die) {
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

    public final void pageDown(boolean fadeOut) {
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
        int sx = g.getClipX();
        int sy = g.getClipY();
        int sw = g.getClipWidth();
        int sh = g.getClipHeight();
        g.setClip(x, y, width, height);
        if (selected / columns < scrollOffset) {
            scrollOffset = (short) (selected / columns);
        }
        if (selected / columns > scrollOffset + visibleRows - 1) {
            scrollOffset = (short) (selected / columns - visibleRows + 1);
        }
        int py = 3;
        if (this.styleA >= 2) {
            py = 6;
        }
        for (int i = scrollOffset * columns; items != null && i < items.length && i < scrollOffset * columns + visibleRows * columns; i++) {
            if (selected == i && selectedOnly) {
                MenuItem.drawItem(g, items[i], animation, x + 6 + columnGap * (i % columns), y + py + (i - scrollOffset * columns) / columns * rowGap, styleA, styleB, columnGap, columns, borderColor, fillColor, focusFlag, wrap);
            } else {
                MenuItem.drawItemLabel(g, items[i], x + 6 + columnGap * (i % columns), y + py + (i - scrollOffset * columns) / columns * rowGap, styleA, styleB);
            }
        }
        if (items != null) {
            int n = items.length / columns;
            if (items.length % columns != 0) {
                n++;
            }
            if (n > visibleRows) {
                short s1 = (short) WidgetUtil.scaleProportional(visibleRows, n, 100);
                short s2 = (short) WidgetUtil.scaleProportional(scrollOffset, n - visibleRows, 100);
                WidgetUtil.drawVerticalScrollBar(g, x + width - 8, y + 6, height - 12, 7785172, 3635573, s1, s2, 2);
            }
        }
        g.setClip(sx, sy, sw, sh);
    }

    public final void paint(Graphics g, boolean selectedOnly) {
        paint(g, (byte) 0, selectedOnly);
    }

    public final int getRowsHeight(int textType) {
        int line = 6;
        if (styleB == 1) {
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
