/*
 * Holds either an image (type 0) or an AnimatedSprite (type 1), together with optional hit
 * rectangles in groups of four relative to an anchor point. It draws that appearance at a given
 * point and outlines its hit boxes for debugging. It also returns world-space collision rectangles
 * that can depend on facing direction and the current sprite frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Skin {
    public byte type;

    private Image image;

    public AnimatedSprite sprite;

    private short[] hitRects;

    public short[] bounds;

    public Skin() {
    }

    public static boolean isEnabled() {
        return true;
    }

    /**
     * Tries loading each class named in GameConfig.crack and stops at the first one that loads;
     * the names "XMessage" and "XConnection" count as found without loading. Returns true only
     * when nothing counted as found, including when the list is null.
     */
    private static boolean checkClassesPresent() {
        int found = 0;
        for (int i = 0; GameConfig.crack != null && i < GameConfig.crack.length; i++) {
            try {
                String className = GameConfig.crack[i];
                Class cls;
                if (className.equals("XMessage")
                        || className.equals("XConnection")) {
                    cls = null;
                } else {
                    cls = Class.forName(className);
                }
                found = 1;
                break;
            } catch (ClassNotFoundException ex) {
            }
        }
        return found == 0;
    }

    public short[] getBounds() {
        return this.bounds;
    }

    /**
     * Bounds are bottom-centred to match draw anchor 33; for example, a 20x30 image gives
     * {-10,-30,20,30}.
     */
    public Skin(Image image, short[] hitRects) {
        this.type = 0;
        this.image = image;
        this.hitRects = hitRects;
        if (this.image != null) {
            this.bounds = new short[] {
                    (short) (-this.image.getWidth() / 2), (short) -this.image.getHeight(),
                    (short) this.image.getWidth(), (short) this.image.getHeight()
            };
        }
    }

    public Skin(AnimatedSprite sprite, short[] hitRects) {
        this.type = 1;
        this.sprite = sprite;
        if (this.sprite != null) {
            this.bounds = this.sprite.data.getBounds();
        }
        this.hitRects = hitRects;
    }

    /**
     * A sprite's position is overwritten by every call, so one sprite shared by several skins is
     * drawn at the last point given.
     */
    public void drawAt(Graphics g, int x, int y) {
        switch (this.type) {
            case 0:
                if (this.image != null)
                    g.drawImage(this.image, x, y, 33);
                return;
            case 1:
                if (this.sprite != null) {
                    this.sprite.x = (short) x;
                    this.sprite.y = (short) y;
                    this.sprite.paint(g);
                }
                return;
        }
    }

    /**
     * For type 1, explicit hitRects take priority over the sprite's own bounds outline.
     */
    public void drawHitboxes(Graphics g, int x, int y) {
        g.setColor(16711680);
        switch (this.type) {
            case 0:
                for (int i = 0; this.hitRects != null && i < this.hitRects.length; i += 4)
                    g.drawRect(x + this.hitRects[i], y + this.hitRects[i + 1],
                            this.hitRects[i + 2], this.hitRects[i + 3]);

                break;
            case 1:
                if (this.hitRects != null)
                    for (int i = 0; this.hitRects != null && i < this.hitRects.length; i += 4) {
                        g.drawRect(x + this.hitRects[i], y + this.hitRects[i + 1],
                                this.hitRects[i + 2], this.hitRects[i + 3]);
                    }
                else if (this.sprite != null) {
                    this.sprite.x = (short) x;
                    this.sprite.y = (short) y;
                    this.sprite.paintBounds(g);
                }
                break;
        }
    }

    /**
     * Facing down or up (0 or 1), any skin with hitRects returns a copy of them offset by x and y;
     * for example, {-8,-4,16,4} at (50,80) gives {42,76,16,4}. Other directions use the sprite
     * frame's rectangles when there is a sprite, and otherwise the type-0 offset copy. Types other
     * than 0 and 1 return null.
     */
    public short[] getTransformedBounds(int x, int y, int direction) {
        short[] result = null;
        int i;
        switch (this.type) {
            case 0:
                if (this.image != null && this.hitRects != null) {
                    result = new short[this.hitRects.length];
                    System.arraycopy(this.hitRects, 0, result, 0, this.hitRects.length);
                    for (i = 0; i < result.length; i += 4) {
                        result[i] = (short) (result[i] + x);
                        result[i + 1] = (short) (result[i + 1] + y);
                    }

                }
                break;
            case 1:
                break;
            default:
                return result;
        }
        if (this.hitRects != null && (direction == 1 || direction == 0)) {
            result = new short[this.hitRects.length];
            System.arraycopy(this.hitRects, 0, result, 0, this.hitRects.length);
            for (i = 0; i < result.length; i += 4) {
                result[i] = (short) (result[i] + x);
                result[i + 1] = (short) (result[i + 1] + y);
            }
            return result;
        }
        if (this.sprite != null) {
            SpriteSheet data = this.sprite.data;
            int animIndex = this.sprite.getAnimIndex();
            int frameIndex = this.sprite.getFrameIndex();
            result = data.getRects(animIndex, frameIndex, x, y, direction, false);
        }
        return result;
    }

    /**
     * Only type 1 with a sprite moves to the next frame.
     */
    public void startAnimation() {
        if (this.type == 1 && this.sprite != null) {
            this.sprite.nextFrame(true);
        }
    }
}
