import javax.microedition.lcdui.Graphics;

/**
 * 空精灵 */
public final class EmptySprite extends Sprite {
    public byte mode;

    /**空精灵种类码 */
    public static byte kindCode = 0;
    /**空精灵阶段码 */
    public static byte phaseCode = 1;


    /**
     * 不绘制任何内容 */
    public final void paint(Graphics g) {
    }
    
    
    /**
     * 返回包围盒 {x, y, 宽, 高} */
    public final short[] getRect(int i) {
        return new short[] { (short)(x + ((short[]) null)[0]), (short)(y + ((short[]) null)[1]), ((short[]) null)[2], ((short[]) null)[3] };
    }
    
    /**
     * 画出包围盒，调试用 */
    public final void paintBounds(Graphics g) {
        g.drawRect(x + ((short[]) null)[0], y + ((short[]) null)[1], ((short[]) null)[2], ((short[]) null)[3]);
    }
    
    /**
     * 没有碰撞盒，返回 null
     */
    public final short[] getBounds(){
    	return null;
    }
}
