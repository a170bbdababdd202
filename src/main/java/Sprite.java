import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 场景里所有精灵的基类：人物(Mover/Role)、宝箱(ImageSprite)、动画(AnimatedSprite)、
 * 附着动画(TimedAnimation)、触发区(FrameSprite)、空精灵(EmptySprite)、碰撞块(HitBox)
 */
public abstract class Sprite {
    /**位置(脚底锚点) */
    public short x;
    public short y;

    /**宽、高 */
    public short width;
    /**
     * Width and height are kept as short like the position, so they must fit that range too.
     */
    public short height;

    /**是否显示 */
    public boolean visible = true;

    /**是否阻挡行走 */
    public boolean solid = true;

    /**种类：1 人物/NPC，2 宝箱，3 Npc(HitBox)，4 触发区(FrameSprite)，5 空精灵(EmptySprite) */
    public byte kind;

    /**编号 */
    public short id;

    /**图像来源：0 由 image 绘制，1 由 animation 绘制 */
    public byte imageType;

    /**静态图像 */
    public Image image;

    /**静态图像的路径(释放后重新载入用) */
    public String imagePath;

    /**动画 */
    public AnimatedSprite animation;

    /**
     * Coordinates are cast to short, so a value outside -32768..32767 wraps around instead of
     * being clamped.
     */
    public void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    /**
     * 在 x,y 处绘制 */
    public abstract void paint(Graphics g);

    /**
     * 返回某类框的绝对坐标矩形(每 4 个 short 一个：x,y,宽,高)
     * @param boxType 1 身体/碰撞，2 头部，3 其他 */
    public abstract short[] getRect(int boxType);

    /**
     * 返回相对锚点的显示范围 {x, y, 宽, 高} */
    public abstract short[] getBounds();

    /**
     * 画出框，调试用 */
    public abstract void paintBounds(Graphics g);
}
