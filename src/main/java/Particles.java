/*
 * Builds per-column state for an effect drawn from an image or a sprite. Each constructor makes
 * one column per columnStep pixels of the image width or sprite bounds height, seeds each column's
 * position from the startY argument, draws a random speed from GameData.randomRange and marks
 * every column active. The no-argument constructor leaves the arrays null and initialized false.
 */
import javax.microedition.lcdui.Image;

public final class Particles {
		
	boolean active;
	boolean initialized = false;
	byte selectedIndex;
    Image image;
    AnimatedSprite sprite;
    short startX, startY;
        
    short columnCount;
    byte columnStep = 1;
    short[] columnX;
    byte[] columnSpeed;
    boolean[] columnActive;
    byte spacing = 2;
    short offset = 0;
    boolean followCamera;

    public Particles() {    	
    }
    
    public Particles(Image image, int imageType, int startX, int startY, boolean followCamera)
    {
        this.image = image;
        short imageWidth = (short)this.image.getWidth();
        // With columnStep 1, a 24-pixel-wide image gives 24 columns at startY - 24, startY - 23,
        // up to startY - 1.
        columnCount = (short)(imageWidth / columnStep);
        columnX = new short[columnCount];
        columnSpeed = new byte[columnCount];
        columnActive = new boolean[columnCount];
        for (short i = 0; i < columnCount; i++) {
        	columnX[i] = (short)(startY - imageWidth + columnStep * i);
            columnSpeed[i] = (byte)GameData.randomRange(GameCanvas.random, 0, 1);
            columnActive[i] = true;
        }
        this.startX = (short)startX;
        this.startY = (short)startY;
        selectedIndex = -1;
        this.followCamera = followCamera;
        active = true;
        initialized = true;
    }

    public Particles(AnimatedSprite sprite, int spriteType, int startX, int startY, boolean followCamera)
    {
        this.sprite = sprite;
        // The sprite must already be loaded, since getBounds reads its sheet; entry 3 of the
        // bounds is taken as the height.
        short[] bounds = this.sprite.getBounds();
        short boundsHeight = bounds[3];
        columnCount = (short)(boundsHeight / columnStep);
        columnX = new short[columnCount];
        columnSpeed = new byte[columnCount];
        columnActive = new boolean[columnCount];
        for (short i = 0; i < columnCount; i++) {
        	columnX[i] = (short)(startY - boundsHeight + columnStep * i);
            columnSpeed[i] = (byte)GameData.randomRange(GameCanvas.random, 0, 1);
            columnActive[i] = true;
        }
        this.startX = (short)startX;
        this.startY = (short)startY;
        selectedIndex = -1;
        this.followCamera = followCamera;
        active = true;
        initialized = true;
    }
}
