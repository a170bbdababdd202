/*
 * Draws a black full-screen wipe over the scene, either sliding vertical bars or a grid of
 * squares, to cover and uncover scene changes. start picks the effect at random and sets opening
 * or closing with its first offset. Each later paint call draws one frame and advances offsetX, so
 * the speed follows the repaint rate. When a closing wipe completes, finishTransition restarts the
 * scene at the saved entry position or begins loading it, depending on pendingScreenChange.
 */
import javax.microedition.lcdui.Graphics;


public final class ScreenTransition
{

    private byte effect;
    private static byte EFFECT_BARS = 0;
    private static byte EFFECT_SQUARES = 1;
    private static byte EFFECT_COUNT = 2;
    private boolean opening;
    private boolean closing;
    /**
     * For bars this is the x position the bar pattern is drawn from; for squares it is the side
     * length of each square.
     */
    private int offsetX;
    /**
     * Grid cell size in pixels; squares grow to or shrink from this side.
     */
    private int cellSize = 30;
    static ScreenTransition instance;
	/**
	 * When set, the end of a closing wipe restarts the scene instead of loading it.
	 */
	static boolean pendingScreenChange = false;

    public final boolean isActive()
    {
		if(opening || closing)
            return true;
        else
            return false;
    }

    public static void createInstance()
    {
        if(instance == null)
            instance = new ScreenTransition();
    }

    public static void start(byte openDirection)
    {
		if(instance != null)
        {
			// the effect is picked at random
			int maxInt = 0x7fffffff;
			// Splits the non-negative int range into EFFECT_COUNT equal bands. With 2 effects the
			// interval is 1073741823, so r = 1500000000 yields 1, the squares effect.
			int interval = maxInt / EFFECT_COUNT;
			int r = Math.abs(GameCanvas.random.nextInt());
			r = r / interval % EFFECT_COUNT;

            // 0 uncovers: bars start at the left edge and slide right, and squares start at full
            // cell size and shrink. 1 covers: bars start one screen width off to the left, and
            // squares start at zero.
            if(openDirection == 0)
            {
                instance.effect = (byte)r;
				instance.opening = true;
                instance.closing = false;
				if(instance.effect == EFFECT_BARS)	instance.offsetX = 0;
                else if(instance.effect == EFFECT_SQUARES)	instance.offsetX = instance.cellSize;
            }
            else
            if(openDirection == 1)
            {
                instance.effect = (byte)r;
				instance.opening = false;
                instance.closing = true;
                if(instance.effect == EFFECT_BARS)
                    instance.offsetX = -GameCanvas.instance.getWidth();
                else
                    instance.offsetX = 0;
            }
        }
    }

    /**
     * Runs once per closing wipe, when the screen is fully covered.
     */
    private static void finishTransition()
    {
        if(pendingScreenChange)
        {
			GameScene.sceneScript.startScene((byte)GameCanvas.instance.scene.sceneId, GameScene.entryPos, false);
            pendingScreenChange = false;
        } else
        {
			GameCanvas.instance.scene.startLoading();
        }
    }

    public final void paint(Graphics g)
    {
		if(effect == EFFECT_BARS)
        {
			if(opening)
            {
                g.setColor(0);
                g.fillRect(offsetX, 0, 4, GameCanvas.instance.getHeight());
                g.fillRect(offsetX + 20, 0, 8, GameCanvas.instance.getHeight());
                g.fillRect(offsetX + 40, 0, 12, GameCanvas.instance.getHeight());
                g.fillRect(offsetX + 60, 0, 16, GameCanvas.instance.getHeight());
				g.fillRect(offsetX + 80, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
                // The listed models move 30 pixels per frame instead of 20.
                if(!GameConfig.model.equals("S700") && !GameConfig.model.equals("D608") && !GameConfig.model.equals("N7610")
						&& !GameConfig.model.equals("X800") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("L7")
						&& !GameConfig.model.equals("K1") && !GameConfig.model.equals("N6230i"))
					offsetX += 20;
				else
					offsetX += 30;
				// Stops once the cover has slid off the right edge.
				if(offsetX > GameCanvas.instance.getWidth())
					opening = false;
                return;
            }
			if(closing)
            {
				// This is checked before drawing, so the frame at offset 0 is drawn fully covered
				// and the scene change runs on the next paint.
				if(offsetX >= 0)
				{
					closing = false;
                    finishTransition();
				}
                g.setColor(0);
                g.fillRect(offsetX, 0, 4, GameCanvas.instance.getHeight());
                g.fillRect(offsetX + 20, 0, 8, GameCanvas.instance.getHeight());
                g.fillRect(offsetX + 40, 0, 12, GameCanvas.instance.getHeight());
                g.fillRect(offsetX + 60, 0, 16, GameCanvas.instance.getHeight());

                // Solid cover runs from offsetX to the right, with bars that thin out past its
                // trailing edge.
                g.fillRect(offsetX, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
                g.fillRect(offsetX + GameCanvas.instance.getWidth() + 20 - 16, 0, 16, GameCanvas.instance.getHeight());
                g.fillRect(offsetX + GameCanvas.instance.getWidth() + 40 - 12, 0, 12, GameCanvas.instance.getHeight());
                g.fillRect(offsetX + GameCanvas.instance.getWidth() + 60 - 8, 0, 8, GameCanvas.instance.getHeight());
                g.fillRect(offsetX + GameCanvas.instance.getWidth() + 80 - 4, 0, 4, GameCanvas.instance.getHeight());

				if(!GameConfig.model.equals("S700") && !GameConfig.model.equals("D608") && !GameConfig.model.equals("N7610")
						&& !GameConfig.model.equals("X800") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("L7")
						&& !GameConfig.model.equals("K1") && !GameConfig.model.equals("N6230i"))
				{
					// The offset is clamped so the cover stops at exactly 0 instead of
					// overshooting; at -10, a 20-pixel step gives 0.
					if(offsetX + 20 <= 0) offsetX += 20;
					else	offsetX = 0;
				}
				else
				{
					if(offsetX + 30 <= 0) offsetX += 30;
					else	offsetX = 0;
				}
            }
        } else
        if(effect == EFFECT_SQUARES)
        {
			// One extra column and row cover any remainder: 240 pixels wide with 30-pixel cells
			// gives 9 columns, or 270 pixels.
			byte cols = (byte)((GameCanvas.instance.screenWidth ) / cellSize + 1);
			byte rows = (byte)((GameCanvas.instance.screenHeight ) / cellSize + 1);
            g.setColor(0);
            if(opening)
            {
                for(int i = 0; i < cols; i++)
                {
                    for(int j = 0; j < rows; j++)
						g.fillRect(i * cellSize, j * cellSize, offsetX , offsetX );
                }

				if(!GameConfig.model.equals("S700") && !GameConfig.model.equals("D608") && !GameConfig.model.equals("N7610")
						&& !GameConfig.model.equals("X800") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("L7")
						&& !GameConfig.model.equals("K1") && !GameConfig.model.equals("N6230i"))
	                offsetX -= 3;
				else
	                offsetX -= 5;
				// Ends once the square side drops below zero.
				if(offsetX < 0)
                {
                    opening = false;
                }
            }
			else if(closing)
			{
				for(int i = 0; i < cols; i++)
					for(int j = 0; j < rows; j++)
						g.fillRect(i * cellSize, j * cellSize, offsetX, offsetX);

				if(!GameConfig.model.equals("S700") && !GameConfig.model.equals("D608") && !GameConfig.model.equals("N7610")
						&& !GameConfig.model.equals("X800") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("L7")
						&& !GameConfig.model.equals("K1") && !GameConfig.model.equals("N6230i"))
	                offsetX += 3;
				else
	                offsetX += 5;
				// Once the squares exceed the cell size the screen is covered, so the offset is
				// reset and finishTransition runs.
				if(offsetX > cellSize)
                {
					offsetX = 0;
                    closing = false;
                    finishTransition();
                }
            }
        }
    }
}
