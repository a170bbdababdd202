/*
 * Sprite subclass with the same behaviour as EmptySprite: nothing is drawn, no bounds are painted,
 * both box queries return null, and kindCode and phaseCode are static, so every instance shares
 * them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 帧精灵
 */
public final class FrameSprite extends Sprite {
    public byte mode;

    /**帧精灵种类码 */
    public static byte kindCode = 0;
    /**帧精灵阶段码 */
    public static byte phaseCode = 1;


    /**
     * 不绘制任何内容 */
    public final void paint(Graphics g) {
    }
    
    
    /**
     * 没有包围盒，返回 null */
    public final short[] getRect(int boxType) {
        return null;
    }
    
    /**
     * 没有包围盒，不画 */
    public final void paintBounds(Graphics g) {
    }
    
    /**
     * 没有碰撞盒，返回 null
     */
    public final short[] getBounds(){
        return null;
    }
}
