/*
 * Draws a sprite either through an AnimatedSprite or as one tile of an image strip, chosen by the
 * static mode that every instance shares (1 animates, 0 draws the image). Each constructor derives
 * width and height and builds two boxes: bounds has its origin at the bottom centre of the sprite,
 * and centredBounds is raised by half the height and holds only half of it. paint draws at x, y.
 * getRect and paintBounds shift centredBounds by that same position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Sprite {

    /**
     * Takes hit box type 1 of animation 0 if there is one, or else the sprite's bounds, and keeps
     * half the width. Example: an area 32 wide and 40 high gives width 16, bounds {-8,-40,16,40}
     * and centredBounds {-8,-20,16,20}.
     */
    public ImageSprite(AnimatedSprite sprite) {
        this.animation = sprite;
        short[] area = sprite.getHitBoxes(0, 1);
        if (area == null) {
            area = sprite.getBounds();
        }
        width = (short) (area[2] / 2);
        height = area[3];
        bounds = new short[]{(short) (-width / 2), (short) (-height), width, height};
        centredBounds = new short[]{(short) (-width / 2), (short) (-height / 2), width, (short) (height / 2)};
    }

    public ImageSprite(Image image) {
        this.image = image;
        // Each tile is half the image width, and frame chooses which tile to draw.
        width = (short) (image.getWidth() / 2);
        height = (short) image.getHeight();
        bounds = new short[]{(short) (-width / 2), (short) (-height), width, height};
        centredBounds = new short[]{(short) (-width / 2), (short) (-height / 2), width, (short) (height / 2)};
    }

    /**
     * Both arguments are ignored, and the box is always 16 by 16.
     */
    public ImageSprite(int boxWidth, int boxHeight) {
        width = (short) 16;
        height = (short) 16;
        bounds = new short[]{(short) (-width / 2), (short) (-height), width, height};
        centredBounds = new short[]{(short) (-width / 2), (short) (-height / 2), width, (short) (height / 2)};
    }

    /**
     * In animation mode it also selects animation number index and rewinds it to frame 0. In image
     * mode only the stored tile number changes.
     */
    public final void setFrame(int index) {
        frame = (byte) index;
        if (mode == 1 && animation != null) {
            animation.setAnimIndex(index);
            animation.setFrameIndex(0);
        }
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        if (mode == 1) {
            if (animation != null) {
                animation.setPosition(x, y);
                animation.paint(g);
                // Steps the animation on every third canvas frame only, so it plays slower than
                // the paint rate.
                if (GameCanvas.instance.frameCount % 3 == 0) {
                    animation.nextFrame(true);
                }
            }
        } else if (mode == 0) {
            if (image != null) {
                // Anchor 33 is HCENTER | BOTTOM, so x, y is the bottom centre, which matches
                // bounds.
                ResourceUtil.drawImageTile(g, image, width, height, frame, x, y, 33, 0);
            }
        }
    }

    /**
     * boxType is ignored. Each call returns a new array in screen coordinates.
     */
    public final short[] getRect(int boxType) {
        return new short[]{(short) (x + centredBounds[0]), (short) (y + centredBounds[1]), centredBounds[2], centredBounds[3]};
    }

    public final void paintBounds(Graphics g) {
        // Outlines the centred box in red.
        g.setColor(16711680);
        g.drawRect(x + centredBounds[0], y + centredBounds[1], centredBounds[2], centredBounds[3]);
    }

    public final short[] getBounds() {
        return bounds;
    }

    public short money;
    public byte[][] items;
    public byte[][] equipment;
    public byte[][] stuff;
    private short[] bounds;
    private short[] centredBounds;
    public byte boxType;
    /**
     * Static, so one setting switches every ImageSprite between animation and image drawing.
     */
    static byte mode;
    public byte frame;
}
