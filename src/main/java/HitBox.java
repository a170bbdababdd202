import javax.microedition.lcdui.Graphics;

public final class HitBox extends Sprite {
	public final void paint(Graphics graphics) {
	}

	// No area is kept (getBounds returns null), so this throws a NullPointerException.
	public final short[] getRect(int index) {
		return new short[] { (short) (super.x + ((short[]) null)[0]),
				(short) (super.y + ((short[]) null)[1]), ((short[]) null)[2],
				((short[]) null)[3] };
	}

	// No area is kept (getBounds returns null), so this throws a NullPointerException.
	public final void paintBounds(Graphics graphics) {
		graphics.drawRect(super.x + ((short[]) null)[0], super.y + ((short[]) null)[1],
				((short[]) null)[2], ((short[]) null)[3]);
	}

	public final short[] getBounds() {
		return null;
	}
}
