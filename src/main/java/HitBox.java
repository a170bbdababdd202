import javax.microedition.lcdui.Graphics;

/**
 * Paints nothing, and every rectangle or bounds query on it returns null.
 */
public final class HitBox extends Sprite {
	public final void paint(Graphics graphics) {
	}

	// No area is kept (getBounds returns null), so there is no rectangle.
	public final short[] getRect(int boxType) {
		return null;
	}

	// No area is kept (getBounds returns null), so nothing is drawn.
	public final void paintBounds(Graphics graphics) {
	}

	public final short[] getBounds() {
		return null;
	}
}
