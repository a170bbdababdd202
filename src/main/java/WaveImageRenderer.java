/*
 * Draws an image with a moving wave by redrawing it once per row through a one-pixel-high clip.
 * Each row shows a vertically shifted source row, and tick advances every third canvas frame so
 * that repeated calls animate the wave. The point x, y is the image's bottom center.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaveImageRenderer
{
	private long tick;

	public final void drawWaveImage(Graphics g, Image image, boolean repeat, int _w, int _h, int _color, int _splitgap, int _clip, int width, int height, int x, int y, int anchor)
	{
		if(width >= 0 && height >= 0 && width + 0 <= image.getWidth() && height + 0 <= image.getHeight())
		{
			int amplitude = height >> 3;
			int offsetX = -(width >> 1);
			int offsetY = -height;
			if(GameCanvas.instance.frameCount % 3 == 0)
				tick++;

			// 逐行绘制图片，每行按正弦波偏移取样
			for(int row = 0; row < height; row++)
			{
				int fixedAmplitude = MathUtil.toFixed(amplitude);
				int fixedHeight = MathUtil.toFixed(height);
				int fixedRow = MathUtil.toFixed(row);
				int fixedOne = MathUtil.toFixed(1);
				int fixedTick = MathUtil.toFixed((int)tick);
				int fixedThree = MathUtil.toFixed(3);
				int angle = MathUtil.div(MathUtil.div(MathUtil.mul(fixedAmplitude, fixedHeight - fixedRow), fixedRow + MathUtil.toFixed(1)), fixedOne / 10 + row * 10) + fixedTick;
				int sine = MathUtil.sin(angle);
				int fixedShift = MathUtil.div(MathUtil.mul(MathUtil.div(MathUtil.mul(MathUtil.mul(fixedAmplitude, fixedRow + MathUtil.toFixed(20)), sine), fixedHeight), fixedThree / 5 + row * 1000), MathUtil.toFixed(10));
				int shift = MathUtil.toInt(fixedShift);
				// Clamping keeps the sampled row inside the image: with height 40, row 38 and
				// shift 5, shift becomes 1, so row 39 is shown.
				if(row + shift < 0)
					shift = -row;
				else if(row + shift >= height)
					shift = height - row - 1;

				// Drawing the image shift pixels higher behind this clip shows source row row +
				// shift; for example, row 10 with shift 3 shows row 13.
				g.setClip(x + offsetX, y + offsetY + row, width, 1);
				g.drawImage(image, x + offsetX, (y + offsetY) - shift, 20);
			}
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
}
