/*
 * Holds a set of sprites drawn in map coordinates and moved to the screen through a viewport
 * offset. tick prunes the set: it treats each entry as a TimedAnimation and drops the finished
 * ones, and an empty set becomes null.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 场景上的效果层：一组一起绘制、一起推进的精灵(如人物头上的表情动画 TimedAnimation)，
 * 播完的自动去掉
 */
public final class EffectLayer {
    /**效果列表，没有时为 null */
    public Sprite[] sprites;

    /**视口左上角(地图坐标) */
    private short viewX;
    private short viewY;

    public EffectLayer() {
    }

    /**
     * 设置视口左上角
     */
    public final void setPosition(short x, short y) {
        viewX = x;
        viewY = y;
    }

    /**
     * 在屏幕坐标下绘制全部效果
     */
    public final void paint(Graphics g, int dx, int dy) {
        // Moves the origin so a sprite at map point (viewX, viewY) lands at screen point (dx, dy);
        // the opposite translate below restores it.
        g.translate(dx - viewX, dy - viewY);
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].paint(g);
            }
        }
        g.translate(viewX - dx, viewY - dy);
    }

    /**
     * 去掉已播完的效果
     */
    public final void tick() {
        int count = 0;
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            // Any entry that is not a TimedAnimation throws ClassCastException here.
            if (sprites[i] != null && !((TimedAnimation) sprites[i]).finished) {
                count++;
            }
        }
        // Nothing to do when every entry is live; a null entry lowers count, so nulls also force a
        // rebuild.
        if (sprites == null || count == sprites.length) {
            return;
        }
        if (count == 0) {
            sprites = null;
            return;
        }
        // The second pass copies the survivors in their old order.
        Sprite[] kept = new Sprite[count];
        int n = 0;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && !((TimedAnimation) sprites[i]).finished) {
                kept[n++] = sprites[i];
            }
        }
        sprites = kept;
    }
}
