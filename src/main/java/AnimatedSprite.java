/*
 * Keeps the current animation and frame of a SpriteSheet-backed, optionally mirrored sprite. A
 * load method fills data, setAnimIndex, setFrameIndex and nextFrame move the position, and paint,
 * paintAt and the box queries read it along with the inherited x, y. Queries return 0 or null, and
 * painting draws nothing, while data is null; getBounds does no such check. The mirrored value at
 * load time is also what the loader receives.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Sprite {    
    
	private short animIndex;
	private short frameIndex;
	SpriteSheet data;
	boolean mirrored;

	public final int getAnimIndex()
	{
		return animIndex;
	}

	public final int getAnimCount()
	{
	    if (data != null) return data.getFrameCount();
	    return 0;
	}

   /**
    * 获取框
    * @param boxType 框类型
    * @return 矩阵数组
    */
	public final short[] getRect(int boxType)
	{
	    if (data != null)
	    {
	        // The sheet receives the current animation, frame, position and mirror flag;
	        // paintBounds reads such arrays as x, y, w, h quadruples.
	        return data.getRects(animIndex,frameIndex, x, y, boxType, mirrored);
	    }
	    return null;
	}
	
	/**
	    * 获取框
	    * @param boxType 框类型
	    * @return 矩阵数组
	    */
	public final short[] getHitBoxes(int animIndex, int boxType)
	{
	    if (data != null)
	    {
	       return data.getHitBoxes(0, x, y, boxType, mirrored);
	    }
	    return null;
	}

	private short[] getRects(int animIndex, int frameIndex, int boxType)
	{
	    if (data != null)
	    {       
	           return data.getRects(animIndex, frameIndex, x, y, boxType, mirrored);
	    }
	    return null;
	}

	public final int getFrameIndex()
	{
	    return frameIndex;
	}

	public final int getCurrentAnimFrameCount() {
	    if (animIndex < 0 || data == null) {
	        return 0;
	    }
	    return data.getSpriteCount(animIndex);
	}

	public final int getAnimFrameCount(int animIndex) {
	    if (this.animIndex < 0 || data == null) {
	        return 0;
	    }
	    return data.getSpriteCount(animIndex);
	}

	public final short[] getBounds()
	{
	    short[] result;
	    if (!mirrored)
	    {
	        result = data.getBounds();
	    }
	    else
	    {                
	        short[] bounds = data.getBounds();
	        // Mirroring reflects the box about x = 0, so the new left edge is -(left + width):
	        // {-10, -20, 30, 40} becomes {-20, -20, 30, 40}, turning -10..20 into -20..10.
	        result = new short[] {(short)-(bounds[0] + bounds[2]),bounds[1],bounds[2],bounds[3]};
	    }
	    return result;
	}

	public final void nextFrame(boolean isLooping) {
	    // Steps forward until the last frame, then wraps to 0 only when looping, otherwise stays:
	    // with 4 frames, 0, 1, 2, 3, then 0 or 3.
	    if (frameIndex < getAnimFrameCount(animIndex) - 1)
	    {
	        frameIndex++;
	        return;
	    }
	    if (isLooping)
	    {
	        frameIndex = 0;
	    }
	}

	public final void paint(Graphics g)
	{
	    if (visible && data != null)
	    {
	        data.drawFrame(g, animIndex, frameIndex, x, y, mirrored);
	    }
	}

	public final void paintAt(Graphics g, int tx, int ty)
	{
	    if (visible && data != null)
	    {
	        data.drawFrame(g, animIndex, frameIndex, (short)tx, (short)ty, mirrored);
	    }
	}

	public final void paintBounds(Graphics g)
	{

	    // Box types 1, 2 and 3 are outlined in red, blue and magenta, each array read as x, y, w,
	    // h quadruples.
	    short[] rects = getRects(animIndex, frameIndex, 1);
	    g.setColor(16711680);
	    for (int i = 0; rects != null && i < rects.length; i += 4)
	    {
	        g.drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
	    } 
	    rects = getRects(animIndex, frameIndex, 2);
	    g.setColor(255);
	    for (int i = 0; rects != null && i < rects.length; i += 4)
	    {
	        g.drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
	    }
	    rects = getRects(animIndex, frameIndex, 3);
	    g.setColor(16711935);
	    for (int i = 0; rects != null && i < rects.length; i += 4)
	    {
	        g.drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
	    }
	}

	public final boolean load(String resourcePath, String dataPath)
	{
	    // The handle comes from ResourceCache with the current mirrored flag; on false, data is
	    // now null.
	    data = ResourceCache.acquireHandle(resourcePath, dataPath, null, null, null, null, -1, mirrored, false, 0);
	    return data != null;
	}

	public final boolean loadWithFlags(String resourcePath, String dataPath, int tag)
	{
	    data = ResourceCache.acquireHandle(resourcePath, dataPath, null, null, null, null, -1,mirrored, false, tag);
	    return data != null;
	}

	public final boolean loadLayered(String resourcePath, String dataPath, String[] aliasNames, String[] aliasFiles, int[] substFrom, int[] substTo, int tag)
	{
	    // With neither aliases nor substitutions the cached path is used; otherwise a new
	    // SpriteSheet is built directly.
	    if (aliasFiles == null && substTo == null)
	    {
	        return loadWithFlags(resourcePath, dataPath, tag);
	    }
	    data = new SpriteSheet();
	    // Only data.load decides the result; on false, data still refers to the new sheet.
	    if (data.load(resourcePath))
	    {
	        data.loadImages(dataPath, aliasNames, aliasFiles, substFrom, substTo, -1, mirrored, false, tag);
	        return true;
	    }
	    return false;
	}

	public final void setAnimIndex(int newAnimIndex)
	{
	    // Negative indices are ignored, and an index past getAnimCount() - 1 leaves animIndex
	    // unchanged, yet the frame clamp below still runs.
	    if (newAnimIndex < 0)
	    {
	        return;
	    }
	    if (newAnimIndex <= getAnimCount() - 1)
	    {
	        animIndex = (short)newAnimIndex;
	    }
	    // Keeps frameIndex inside an animation that has frames: frameIndex 5 in a 3-frame
	    // animation becomes 2.
	    if (frameIndex > getAnimFrameCount(animIndex) - 1 &&
	            getAnimFrameCount(animIndex) - 1 >= 0)
	    {
	        frameIndex =(short) (getAnimFrameCount(animIndex) - 1);
	    }
	}

	public final void setFrameIndex(int newFrameIndex)
	{    
	    if (newFrameIndex <= getAnimFrameCount(animIndex) - 1)
	        frameIndex = (short)newFrameIndex;
	}
}
