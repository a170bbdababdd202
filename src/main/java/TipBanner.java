/*
 * Shows a text banner in a bordered box, centered across the screen a quarter of the way down, and
 * counts its own frames inside paint. Each paint call adds one frame; after SHOW_FRAMES frames it
 * clears GameScene.bannerShown once and then draws nothing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 场景名等提示横幅：居中显示一段时间后自动消失，并解除 GameScene.bannerShown
 */
public final class TipBanner {

    static Font font = ResourceUtil.defaultFont;
    /** 显示帧数 */
    private static final int SHOW_FRAMES = 30;

    private String text;
    private Font textFont;
    private int color;
    private int time;

    public static TipBanner create(String text, boolean flag, Font font, int color) {
        TipBanner banner = new TipBanner();
        banner.text = text;
        banner.textFont = font;
        banner.color = color;
        return banner;
    }

    public void paint(Graphics g) {
        // Once past the limit it returns at once, so the flag is cleared only on the call that
        // crosses it.
        if (time > SHOW_FRAMES) {
            return;
        }
        if (++time > SHOW_FRAMES) {
            GameScene.bannerShown = false;
            return;
        }
        // Pads 16 pixels on each side and 8 above and below the text.
        int w = textFont.stringWidth(text) + 32;
        int h = textFont.getHeight() + 16;
        int x = (GameCanvas.instance.screenWidth - w) / 2;
        int y = GameCanvas.instance.screenHeight / 4;
        UiPainter.drawBorderedBox(g, x, y, w, h, 1);
        g.setFont(textFont);
        g.setColor(color);
        g.drawString(text, x + w / 2, y + 8, Graphics.HCENTER | Graphics.TOP);
    }
}
