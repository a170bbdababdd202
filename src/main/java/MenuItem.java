/*
 * Holds one menu entry (optional text, an optional icon frame from a tile image, a quantity and a
 * colour) and paints it in one of three layouts chosen by mode: 1 is text only, 2 is icon plus
 * quantity, 3 is icon plus text. drawItem is the full painter with outlining, scrolling and a
 * selection marker, while drawItemLabel paints the same layouts in the item colour without those
 * extras. Both write the icon width of the row being drawn into the shared static rowIconSize,
 * which sets the text offset and the marker size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {

    /**
     * Icon width of the row most recently painted in mode 2 or 3; shared by all items, so it holds
     * the value from the last such call, not from any given item.
     */
    static byte rowIconSize = 16;
    private Image icon;
    /**
     * Stored as byte, so a width or height above 127 passed to a constructor wraps to a negative
     * value.
     */
    private byte iconWidth;
    private byte iconHeight;
    private short iconFrame;
    private String text;
    private int color;
    private short quantity;

    public MenuItem(String text, Image icon, int iconWidth, int iconHeight, int iconFrame, int unused, int quantity, int color) {
        this.text = text;
        this.quantity = (short) quantity;
        this.icon = icon;
        this.iconFrame = (short) iconFrame;
        this.iconWidth = (byte) iconWidth;
        this.iconHeight = (byte) iconHeight;
        this.color = color;
    }

    /**
     * Leaves text null; mode 2 is the only layout that never reads text.
     */
    public MenuItem(Image icon, int iconWidth, int iconHeight, int iconFrame, int unused, int quantity, int color) {
        this.icon = icon;
        this.quantity = (short) quantity;
        this.iconFrame = (short) iconFrame;
        this.iconWidth = (byte) iconWidth;
        this.iconHeight = (byte) iconHeight;
        this.color = color;
    }

    /**
     * Leaves icon null and width zero, so this item suits mode 1.
     */
    public MenuItem(String text, int unused, int quantity, int color) {
        this.text = text;
        this.quantity = (short) quantity;
        this.color = color;
    }

    /**
     * Draws with (x, y) as the row's top-left corner. Text goes to the scrolling painter only when
     * scrollFlag is positive, the label is wider than the room left and outlineText is set;
     * otherwise it is drawn whole, outlined, or plain in the item colour, which ignores textColor.
     */
    public static void drawItem(Graphics g, MenuItem item, AnimatedSprite selector, int x, int y, int mode, int showQty, int maxWidth, int scrollFlag, int textColor, int outlineColor, boolean outlineText, boolean drawSelector) {
        String label = "";

        if (mode == 1) {
            if (showQty == 1) {
                label = item.text + " x " + item.quantity;
            } else {
                label = item.text;
            }
            // Six pixels are kept back from maxWidth; maxWidth 120 leaves 114 before scrolling
            // starts.
            int scrollWidth = maxWidth - 6;
            if (scrollFlag > 0 && ResourceUtil.defaultFont.stringWidth(label) > scrollWidth) {
                if (outlineText) {
                    GameData.drawScrollingText(g, label, x, y, scrollWidth, textColor, 1, outlineColor, 1);
                } else {
                    g.setColor(item.color);
                    g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
                }
            } else if (outlineText) {
                ResourceUtil.drawOutlinedString(g, label, x, y, textColor, outlineColor, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(item.color);
                g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
            }
        } else if (mode == 2) {
            // The label starts two pixels right of the icon.
            rowIconSize = item.iconWidth;

            // Icons 16 wide or less get the marker first, so the icon paints over it; wider icons
            // get it last, on top of icon and label, at the end of this branch.
            if (drawSelector && rowIconSize <= 16) {
                drawSelectionBox(g, selector, x, y, rowIconSize, rowIconSize);
            }

            ResourceUtil.drawImageTile(g, item.icon, item.iconWidth, item.iconHeight, item.iconFrame, x + rowIconSize / 2, y + rowIconSize / 2, 3, 0);

            if (showQty == 1) {
                // Mode 2 shows no text: unless showQty is 1 the label stays empty and only the
                // icon appears.
                label = " x " + item.quantity;
            }

            // Room left after icon and gap, less the same margin: maxWidth 100 with a 16-pixel
            // icon gives 100 - 16 - 2 - 6 = 76.
            int scrollWidth = maxWidth - rowIconSize - 2 - 6;
            if (scrollFlag > 0 && ResourceUtil.defaultFont.stringWidth(label) > scrollWidth) {
                if (outlineText) {
                    GameData.drawScrollingText(g, label, x + rowIconSize + 2, y, scrollWidth, textColor, 1, outlineColor, 1);
                } else {
                    g.setColor(item.color);
                    g.drawString(label, x + rowIconSize + 2, y, Graphics.TOP | Graphics.LEFT);
                }
            } else if (outlineText) {
                ResourceUtil.drawOutlinedString(g, label, x + rowIconSize + 2, y, textColor, outlineColor, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(item.color);
                g.drawString(label, x + rowIconSize + 2, y, Graphics.TOP | Graphics.LEFT);
            }

            if (drawSelector && rowIconSize > 16) {
                drawSelectionBox(g, selector, x, y, rowIconSize, rowIconSize);
            }
        } else if (mode == 3) {
            // Same steps as mode 2, except the label carries the item text before the quantity.
            rowIconSize = item.iconWidth;

            if (drawSelector && rowIconSize <= 16) {
                drawSelectionBox(g, selector, x, y, rowIconSize, rowIconSize);
            }

            ResourceUtil.drawImageTile(g, item.icon, item.iconWidth, item.iconHeight, item.iconFrame, x + rowIconSize / 2, y + rowIconSize / 2, 3, 0);

            if (showQty == 1) {
                label = item.text + " x " + item.quantity;
            } else {
                label = item.text;
            }

            int scrollWidth = maxWidth - rowIconSize - 2 - 6;
            if (scrollFlag > 0 && ResourceUtil.defaultFont.stringWidth(label) > scrollWidth) {
                if (outlineText) {
                    GameData.drawScrollingText(g, label, x + rowIconSize + 2, y, scrollWidth, textColor, 1, outlineColor, 1);
                } else {
                    g.setColor(item.color);
                    g.drawString(label, x + rowIconSize + 2, y, Graphics.TOP | Graphics.LEFT);
                }
            } else if (outlineText) {
                ResourceUtil.drawOutlinedString(g, label, x + rowIconSize + 2, y, textColor, outlineColor, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(item.color);
                g.drawString(label, x + rowIconSize + 2, y, Graphics.TOP | Graphics.LEFT);
            }

            if (drawSelector && rowIconSize > 16) {
                drawSelectionBox(g, selector, x, y, rowIconSize, rowIconSize);
            }
        }
    }

    /**
     * Always uses the item colour with no outline, scrolling or marker; in mode 2 only the icon is
     * drawn unless showQty is 1.
     */
    public static void drawItemLabel(Graphics g, MenuItem item, int x, int y, int mode, int showQty) {
        g.setColor(item.color);

        if (mode == 1) {
            if (showQty == 1) {
                g.drawString(item.text + " x " + item.quantity, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            g.drawString(item.text, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (mode == 2) {
            rowIconSize = item.iconWidth;
            ResourceUtil.drawImageTile(g, item.icon, item.iconWidth, item.iconHeight, item.iconFrame, x + rowIconSize / 2, y + rowIconSize / 2, 3, 0);
            if (showQty == 1) {
                g.drawString(" x " + item.quantity, x + rowIconSize + 2, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            return;
        }

        if (mode == 3) {
            rowIconSize = item.iconWidth;
            ResourceUtil.drawImageTile(g, item.icon, item.iconWidth, item.iconHeight, item.iconFrame, x + rowIconSize / 2, y + rowIconSize / 2, 3, 0);

            if (showQty == 1) {
                g.drawString(item.text + " x " + item.quantity, x + rowIconSize + 2, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(item.text, x + rowIconSize + 2, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Without a sprite it draws a fixed box image three pixels up and left of the row corner; with
     * one it places the sprite at the horizontal middle and bottom edge of the given box.
     */
    private static void drawSelectionBox(Graphics g, AnimatedSprite selector, int x, int y, int width, int height) {
        if (selector == null) {
            g.drawImage(ResourceCache.loadImage("/gf/csbox.png", 0), x - 3, y - 3, Graphics.TOP | Graphics.LEFT);
            return;
        }

        selector.setPosition(x + width / 2, y + height);
        selector.paint(g);
        // Steps the animation only on frames whose count is a multiple of four, a quarter of the
        // drawing rate.
        if (GameCanvas.instance.frameCount % 4 == 0) {
            selector.nextFrame(true);
        }
    }
}
