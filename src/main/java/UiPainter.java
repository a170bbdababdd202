/*
 * Draws the game's shared UI pieces on an MIDP Graphics: plain colour shapes, tiled backgrounds,
 * bordered and paper-style frames built from 16- or 32-pixel tile sheets fetched through
 * ResourceCache, a value bar with digits, and a grid layout. Most frame methods first fill or tile
 * a background, then stroke nested outlines, then stamp corner tiles with
 * ResourceUtil.drawImageTile. The tiling helpers save the caller's clip and put it back
 * afterwards. Static state backs three ongoing effects: a glow-ball particle field that is built
 * on its first call and animated on later calls until cleared, a white overlay whose opacity
 * climbs between startOverlay and stopOverlay, and one DialogBox kept between showDialog and
 * hideDialog.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiPainter {
	/**
	 * Parallel arrays indexed by particle k: image, per-step speeds and top-left position. They
	 * stay null until the first updateGlowBalls call allocates 200 of each, and clearGlowBalls
	 * sets them back to null so the next call rebuilds them.
	 */
	private static Image[] glowBalls ;//光球
	/**
	 * Speed bounds passed to GameData.randomRange. X uses -2 and 2, or one sign of that range. Y
	 * uses 1 and glowBallMaxSpeedY, so with these values both vertical bounds are 1.
	 */
	private static byte glowBallMaxSpeedX = 2; //光球水平方向最大速度
	private static byte glowBallMaxSpeedY = 1; //光球下落最大速度

	private static byte[] glowBallSpeedX ;//光球水平方向速度
	private static byte[] glowBallSpeedY;//光球垂直方向速度
	private static short[] glowBallX ;
	private static short[] glowBallY ;

	/**
	 * overlayOn gates drawOverlay. overlayAlpha climbs on each drawn frame and is a short, so
	 * adding a step can pass 255 before it is clamped. overlayImage is the latest 48x48 tile, and
	 * fadePixels is the pixel array it was built from.
	 */
	private static boolean overlayOn = false; //有无半透明遮罩
	private static short overlayAlpha;//不透明度
	private static Image overlayImage =null;//半透明图片
	private static int[] fadePixels;//保存半透明颜色

	/**
	 * The one dialog used by showDialog and hideDialog; null means none is open.
	 */
	static DialogBox dialog;//对话框
	
	public static void fillScreen(Graphics g,int grey){
		// Covers the whole canvas size reported by GameCanvas.instance; the current clip still
		// limits which pixels change.
		fillColorRect(g, 0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight(), grey);
	}

	/**
	 * 颜色填充矩形
	 */
	public static void fillColorRect(Graphics g, int x, int y, int width, int height,int colorRGB){		
		g.setColor(colorRGB);
		g.fillRect(x, y, width, height);
	}
	/**
	 * 颜色画空心的矩形
	 */
	public static void drawColorRect(Graphics g, int x, int y, int width, int height,int colorRGB){
		g.setColor(colorRGB);
		// MIDP drawRect covers width+1 by height+1 pixels, so subtracting one makes the outline
		// occupy exactly width by height. The frame methods rely on this when they nest rings one
		// pixel inward with width-2, width-4 and so on.
		g.drawRect(x, y, width-1, height-1);
	}
	/**
	 * 颜色画线 @param colorRGB
	 */
	public static void drawColorLine(Graphics g, int x1, int y1, int x2, int y2,int colorRGB){
		g.setColor(colorRGB);
		g.drawLine(x1, y1, x2, y2);
	}
	/**
	 * 画线，加上阴影（第三个坐标参数为线的y坐标）
	 */
	public static void drawHeaderRule(Graphics g, int left, int right, int y){
		int length = 196;
		if(Math.abs(length)<32){
			drawColorLine(g, 22, y, 218, y, 0x737064);//115,112,100
			drawColorLine(g, 22, y + 1, 218, y + 1, 0xF5F3E7);//245,243,231阴影
		}else{
			//----------------------- 渐变线段
			drawColorLine(g, 22, y, 25, y, 0xD9D4B9);//217,212,185
			drawColorLine(g, 218, y, 215, y, 0xD9D4B9);

			drawColorLine(g, 22, y + 1, 25, y + 1, 0xE9E3C9);//233,227,201
			drawColorLine(g, 218, y + 1, 215, y + 1, 0xE9E3C9);

			//----------------------- 1
			drawColorLine(g, 26, y, 31, y, 0xC5C0AA);//197,192,170
			drawColorLine(g, 214, y, 209, y, 0xC5C0AA);

			drawColorLine(g, 26, y + 1, 31, y + 1, 0xEDE9D6);//237,233,214
			drawColorLine(g, 214, y + 1, 209, y + 1, 0xEDE9D6);

			//----------------------2
			drawColorLine(g, 32, y, 37, y, 0x989585);//152,149,133
			drawColorLine(g, 208, y, 203, y, 0x989585);

			drawColorLine(g, 32, y + 1, 37, y + 1, 0xEEEBDB);//238,235,219
			drawColorLine(g, 208, y + 1, 203, y + 1, 0xEEEBDB);

			//-----------------------中间
			drawColorLine(g, 38, y, 202, y, 0x737064);//115,112,100
			drawColorLine(g, 38, y + 1, 202, y + 1, 0xF5F3E7);//245,243,231
		}
	}

	/**
	 * 在(0,0)处画外框：平铺背景、多层边线，角上画碎花图片
	 * @param width 外框的宽度
	 * @param height 外框的高度
	 */
	public static void drawFramedBox(Graphics g,int x, int y, int width, int height){
		// The background is tiled from beijing.png over the whole box before any outline, so the
		// lines drawn next sit on top of it.
		drawTiledBackground(g, 0, 0, width, height, (byte) 0);
		// Each of these four edges stops one pixel short of both ends. The outermost corner pixels
		// therefore keep the background, which gives the frame clipped corners.
		g.setColor(0x6A5C4F);
		g.drawLine(0, 0+1, 0, 0+(height-1)-1);
		g.drawLine(0+1, 0, 0+(width-1)-1, 0);
		g.drawLine(0+width-1, 0+1, 0+width-1, 0+(height-1)-1);
		g.drawLine(0+1, 0+height-1, 0+(width-1)-1, 0+height-1);
		// Four nested one-pixel rings form the bevel inside the dark edge; each is inset one more
		// pixel and is 2 pixels smaller per side pair.
		drawColorRect(g, 1, 1, width-2, height-2, 0xFAF8EC);
		drawColorRect(g, 2, 2, width-4, height-4, 0xFAF8EC);
		drawColorRect(g, 3, 3, width-6, height-6, 0xF3E03C);
		drawColorRect(g, 4, 4, width-8, height-8, 0xAE947C);
		//四角的碎花
		Image tiledImage = ResourceCache.loadImage("/gf/border3.png",0);
		
		// Corner tiles come from 16x16 cells of border3.png: cell 0 top-left, 1 top-right, 3
		// bottom-right and 2 bottom-left. RIGHT and BOTTOM anchors put each tile's far edge on
		// width or height.
		ResourceUtil.drawImageTile(g, tiledImage, 16, 16, 0, 0, 0, Graphics.LEFT| Graphics.TOP, 0);
		ResourceUtil.drawImageTile(g, tiledImage, 16, 16, 1, 0+width, 0, Graphics.RIGHT| Graphics.TOP, 0);
		ResourceUtil.drawImageTile(g, tiledImage, 16, 16, 3, 0+width, 0+height, Graphics.RIGHT| Graphics.BOTTOM, 0);
		ResourceUtil.drawImageTile(g, tiledImage, 16, 16, 2, 0, 0+height, Graphics.LEFT| Graphics.BOTTOM, 0);
	}
	
	

	/**
	 * 画框（花瓣 ）border1,type =0 纯色, =1 背景为平铺图的beijing.png,=2背景为平铺图的infoBg1.png
	 */
	public static void drawFrameStyle1(Graphics g, int left, int top, int width, int height, int backgroundColor) {
		int type=1;
		type=2;
		//---------------------------
		if(type==0){  //背景为纯色
			fillColorRect(g, left, top, width, height, 0xF8DE8A);
		}else if(type==1){  //背景为平铺图的beijing.png
			drawTiledBackground(g, left, top, width, height, (byte) 0);
		}else if(type==2){ //背景为平铺图的infoBg1.png
			drawTiledBackground(g, left, top, width, height, (byte) 2);
		}

		// Same edge-and-ring pattern as drawFramedBox, but offset by left and top, and the second
		// ring is dark instead of light.
		g.setColor(0x6A5C4F);
		g.drawLine(left, top+1, left, top+(height-1)-1);
		g.drawLine(left+1, top, left+(width-1)-1, top);
		g.drawLine(left+width-1, top+1, left+width-1, top+(height-1)-1);
		g.drawLine(left+1, top+height-1, left+(width-1)-1, top+height-1);
		drawColorRect(g, left+1, top+1, width-2, height-2, 0xFFF7DF);
		drawColorRect(g, left+2, top+2, width-4, height-4, 0x6A5C4F);
		drawColorRect(g, left+3, top+3, width-6, height-6, 0xFFF7DF);
		drawColorRect(g, left+4, top+4, width-8, height-8, 0xAE947C);
		//---------- 四角的碎花
		Image tiledImage = ResourceCache.loadImage("/gf/border1.png",0);
		// Corners use border1.png with the same cell-to-corner mapping as drawFramedBox.
		ResourceUtil.drawImageTile(g, tiledImage, 16, 16, 0, left, top, Graphics.LEFT| Graphics.TOP, 0);
		ResourceUtil.drawImageTile(g, tiledImage, 16, 16, 1, left+width, top, Graphics.RIGHT| Graphics.TOP, 0);
		ResourceUtil.drawImageTile(g, tiledImage, 16, 16, 3, left+width, top+height, Graphics.RIGHT| Graphics.BOTTOM, 0);
		ResourceUtil.drawImageTile(g, tiledImage, 16, 16, 2, left, top+height, Graphics.LEFT| Graphics.BOTTOM, 0);
	}

	/**
	 * 平铺背景图
	 * @param g
	 * @param startX
	 * @param startY
	 * @param width
	 * @param height
	 * @param background beijing.png= 0; infoBg= 1;infoBg1=2
	 * @return 背景高，</br>
	 */
	public static short drawTiledBackground(Graphics g, int startX, int startY,int width, int height, byte background) {
		Image image;
		String source;
		// Picks the tile image by code. Any code other than 0, 1 or 2 leaves image null, and
		// tileImage then paints a solid colour instead.
		if(background == 0) {
			source = "/gf/beijing.png";
			image = ResourceCache.loadImage(source,0);
		} else if(background == 1) {
			source = "/gf/infoBg.png";
			image = ResourceCache.loadImage(source,0);
		} else if(background == 2) {
			source = "/gf/infoBg1.png";
			image = ResourceCache.loadImage(source,0);
		}else{
			image = null;
		}
		// Returns height unchanged through tileImage, so callers can stack panels by adding the
		// result to y.
		return tileImage(g, image, startX, startY, width, height);
	}

	//平铺图，无图时用纯色填充
	public static short tileImage(Graphics g, Image image, int startX,int startY, int width, int height) {
		//------------------
		byte tileHeight = 28;
		byte tileWidth = 28;
		//若有图，则使用图的大小
		if (image != null) {
			tileWidth = (byte) image.getWidth();
			tileHeight = (byte) image.getHeight();
		}
		//保存当前的clip区域
		int storeClipX = g.getClipX();
		int storeClipY = g.getClipY();
		int storeClipWidth = g.getClipWidth();
		int storeClipHeight = g.getClipHeight();

		//----------------------
		g.setClip(startX , startY ,width, height);	//设置clip区域
		// setClip replaces the clip rather than intersecting it, so tiles are bounded by the
		// target rectangle alone. Counts round up, and the clip trims the overhang. For example,
		// width 100 with 28-pixel tiles gives 100/28 = 3 remainder 16, so there are 4 columns and
		// the last one is cut to 16 pixels.
		if (image != null) {
			short xCount = (short) (width / tileWidth);//X轴需要的图片数
			if (width % tileWidth > 0)
				xCount++;
			short yCount = (short) (height / tileHeight);//Y轴需要的图片数
			if (height % tileHeight > 0)
				yCount++;
			int destX, destY;
			for (int row = 0; row < yCount; row++)
				for (int col = 0; col < xCount; col++) {
					destX = startX + col * tileWidth;
					destY = startY + row * tileHeight;
					g.drawImage(image, destX, destY, Graphics.TOP|Graphics.LEFT);
				}
		} else {
			// Solid fallback used when no image is supplied.
			g.setColor(0xF3E28A);
			g.fillRect(startX, startY, width, height);
		}
		//恢复原来的clip
		g.setClip(storeClipX, storeClipY, storeClipWidth,storeClipHeight);
		//-----------------------
		return (short)height;
	}

	/**
	 * 画上面的topic条，返回条的高度
	 * @param g
	 * @return
	 */
	public static int drawTopicBar(Graphics g) {
		// The bar image is drawn at the top-left. A second drawing of its cell 0 is placed
		// directly to its right at x = imageWidth, with 2 as the last argument to
		// ResourceUtil.drawImageTile. The image's height is returned so content can start below
		// the bar.
		Image image = ResourceCache.loadImage("/gf/topicbg.png",0);
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		//绘制头部背景
		g.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
		ResourceUtil.drawImageTile(g, image, imageWidth, imageHeight, 0, imageWidth, 0, Graphics.LEFT| Graphics.TOP,2);
		return imageHeight ;
	}

	/**
	 * 画边框
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param styleNum 0 border.png+beijing背景，1 border2.png+纯色填充，2 border.png+infoBg背景，3 border.png+infoBg1背景
	 * @return 高度
	 */
	public static int drawBorderedBox(Graphics g,int x, int y, int width, int height,int styleNum) {
		Image cornerImage=null;
		//背景
		if(styleNum==0){			
			cornerImage = ResourceCache.loadImage("/gf/border.png",0);
			drawTiledBackground(g, x+1, y +1, width-2, height-2, (byte) 0);
		} else if(styleNum==1){
			cornerImage = ResourceCache.loadImage("/gf/border2.png",0);
			fillColorRect(g,x+1,y+1,width-2, height-2,0xCCBC8B);
		}else if(styleNum==2){
			cornerImage = ResourceCache.loadImage("/gf/border.png",0);
			drawTiledBackground(g, x +1, y +1, width-2, height-2, (byte) 1);
		}else if(styleNum==3){
			cornerImage = ResourceCache.loadImage("/gf/border.png",0);
			drawTiledBackground(g, x +1, y +1, width-2, height-2, (byte) 2);
		}
		//画边框
		int borderColor = 0x6A5C4F; int  innerColor=0x89735F;
			if(styleNum==1){
				borderColor = 0x886D52;   innerColor=0xA39568;
			}
		
		drawColorRect(g, x, y, width , height,borderColor);
		//	再画内边框
		drawColorRect(g, x+1, y+1, width-2, height-2, 0xF7E1A0);
		drawColorRect(g, x+2, y+2, width-4, height-4, innerColor);

		//画四个碎花框框
		ResourceUtil.drawImageTile(g, cornerImage, 16, 16, 0, x, y, Graphics.LEFT| Graphics.TOP, 0);
		ResourceUtil.drawImageTile(g, cornerImage, 16, 16, 1, x+width, y, Graphics.RIGHT| Graphics.TOP, 0);
		ResourceUtil.drawImageTile(g, cornerImage, 16, 16, 3, x+width, y+height, Graphics.RIGHT| Graphics.BOTTOM, 0);
		ResourceUtil.drawImageTile(g, cornerImage, 16, 16, 2, x, y+height, Graphics.LEFT| Graphics.BOTTOM, 0);
		// Returns the height passed in, for vertical stacking by the caller.
		return height;
	}

	/**
	 * 绘制纸Pane的外边框 paper.png
	 * @param paperLightNo 未使用
	 */
	public static void drawPaperFrame(Graphics g,int x, int y, int width,int height, int paperLightNo) {
		Image targetImage;		
		// The layout leaves 16-pixel corner allowances. Straight outline segments start 16 pixels
		// in from each end, and the corner areas are either filled with the paper colour or
		// covered by paper.png cells.
		targetImage = ResourceCache.loadImage("/gf/paper.png",0);

		int storeClipX = g.getClipX();
		int storeClipY = g.getClipY();
		int storeClipWidth = g.getClipWidth();
		int storeClipHeight = g.getClipHeight();

		// top-----------------------------------------
		fillColorRect(g, x , y, width-16, height-16, 0xF3E6C0);
		g.setColor(0xB3A172);
		g.drawLine(x +16, y ,  x + width - 16 ,y );//边
		
		// bottom-----------------------------------------
		fillColorRect(g, x+16, y +  height - 1- 16, width - 32, 16, 0xF3E6C0);
		g.setColor(0xB3A172);
		g.drawLine(x + 16, y + height - 1, x + width - 16 ,y + height - 1 );
		
		// left-----------------------------------------
		g.setColor(0xB3A172);
		g.drawLine(x, y+ 16, x, y + height - 16);
		fillColorRect(g, x + width - 1-16, y + 16, 16, height - 32, 0xF3E6C0);
		g.setColor(0xB3A172);
		
		g.drawLine(x + width - 1, y + 16, x + width - 1, y + height - 32);
		
		
		g.setColor(0xB3A172);
		// The top-left corner is two plain 16-pixel lines meeting at (x, y). The top-right corner
		// is cell 3 of paper.png, right-anchored at x + width.
		g.drawLine( x , y , x + 16, y );
		g.drawLine( x , y , x , y+16 );
		ResourceUtil.drawImageTile(g, targetImage, 16, 16, 3, x + width, y, Graphics.RIGHT| Graphics.TOP, 0);
		
		// right-----------------------------------------
		fillColorRect(g, x+width-16, y +height-16, 16, 16, 0xF3E6C0);//右下
		g.setColor(0xB3A172);
		g.drawLine(x + width-1 , y + height-1-16, x + width-1 , y+height-1);//右
		g.drawLine(x + width- 1-16, y + height-1 , x + width-1 , y+height-1);//下
	
		// Cell 1 covers the bottom-left corner. Cell 4 is right-anchored with its bottom at y +
		// height - 16, just above the bottom-right square filled earlier.
		ResourceUtil.drawImageTile(g, targetImage, 16, 16, 1, x,y+height, Graphics.LEFT| Graphics.BOTTOM, 0);

		ResourceUtil.drawImageTile(g, targetImage, 16, 16, 4,x+width, y+height-16, Graphics.RIGHT| Graphics.BOTTOM, 0);
		g.setClip(storeClipX, storeClipY, storeClipWidth, storeClipHeight);
	}

	/**
	 * 背景图 paper  background paper01.png= 0;
	 * @param g
	 * @param startX
	 * @param startY
	 * @param width
	 * @param height
	 */
	public static void drawPaperBackground(Graphics g,int startX, int startY,int width, int height) {
		Image targetImage;
		// paper01.png is cut into 32x32 cells. The code uses cells 0, 3, 11 and 8 for the corners,
		// 1 and 2 alternating along the top, 4 and 7 for the left and right edges, 5 for the
		// middle, and 9, 10 and 6 along the bottom.
		byte tileSize =32;
		String imageName;		
		imageName = "/gf/paper01.png";
		targetImage = ResourceCache.loadImage(imageName,0);

		int storeClipX = g.getClipX();
		int storeClipY = g.getClipY();
		int storeClipWidth = g.getClipWidth();
		int storeClipHeight = g.getClipHeight();

		// The interior leaves out one tile on each side, so width and height must be above 64 for
		// it to be non-empty. Counts round up: width 200 gives paintWidth 136, and 136/32 = 4
		// remainder 8, so there are 5 columns with the fifth trimmed to 8 pixels.
		short paintWidth = (short)(width - 2*tileSize), paintHeight =(short) (height - 2*tileSize);
		short numWidth = (short) (paintWidth / tileSize);
		if (paintWidth % tileSize > 0)
			numWidth++;
		short numHeight = (short) (paintHeight /tileSize);
		if (paintHeight % tileSize > 0)
			numHeight++;
		int curX, curY;
		//--------------------- 第一步 ：画中间
		g.setClip(startX + tileSize,startY + tileSize, paintWidth, paintHeight);

			// Clipped to the interior, so middle tiles never spill into the border band.
			for (int row = 0; row < numHeight; row++) {
				for (int col = 0; col < numWidth; col++) {
					curX = startX + tileSize + col * tileSize;
					curY = startY + tileSize + row * tileSize;
					ResourceUtil.drawImageTile(g, targetImage,tileSize, tileSize, 5,curX, curY, Graphics.LEFT| Graphics.TOP, 0);
				}
			}
		//--------------------- 第二步 ：画竖边
		g.setClip(0, startY + tileSize, GameCanvas.instance.getWidth(),paintHeight);
		
		// The clip here spans the full canvas width but only the interior rows. Left and right
		// edge tiles are not cut sideways, yet they cannot run into the corner rows.
		for (int row = 0; row < numHeight; row++) {
			curY = startY + tileSize + row * tileSize;
				
				ResourceUtil.drawImageTile(g,targetImage,tileSize, tileSize, 4,startX, curY, Graphics.LEFT| Graphics.TOP, 0);
				
			
			ResourceUtil.drawImageTile(g, targetImage,tileSize, tileSize, 7,startX + width - 1, curY, Graphics.RIGHT| Graphics.TOP,0);
		}
		//--------------------- 第3步 ：画横边，上边交替使用两种图块
		byte[] topTiles = { 1, 2 };
		// topTurn flips between 0 and 1 on each column, so the top edge alternates cells 1 and 2.
		int topTurn = 0;
		// The clip now covers the interior columns over the whole canvas height. Top and bottom
		// tiles show fully in their bands but stay out of the corner columns.
		g.setClip(startX + tileSize, 0, paintWidth, GameCanvas.instance.getHeight());

		int topIndex, bottomIndex;
		for (int col = 0; col < numWidth; col++) {
			curX = startX + tileSize + col * tileSize;
			topIndex = topTiles[topTurn];
			ResourceUtil.drawImageTile(g, targetImage,tileSize, tileSize, topIndex, curX, startY, Graphics.LEFT| Graphics.TOP, 0);
			
				topTurn++;
				if (topTurn > 1)
					topTurn = 0;
				// Bottom edge cells by column: 9 for the first, 10 for the second, 6 for the third
				// and 10 for every later column.
				switch (col) {
				case 0:
					bottomIndex = 9;
					break;
				case 1:
					bottomIndex = 10;
					break;
				case 2:
					bottomIndex = 6;
					break;
				default:
					bottomIndex = 10;
				}
		
			ResourceUtil.drawImageTile(g, targetImage, tileSize,tileSize, bottomIndex, curX, startY + height - 1, Graphics.LEFT| Graphics.BOTTOM, 0);
		}
		//----------------------- 恢复clip
		g.setClip(storeClipX, storeClipY, storeClipWidth, storeClipHeight);

		//---------------------4步 画四角

		
		ResourceUtil.drawImageTile(g, targetImage, tileSize,tileSize, 0, startX, startY, Graphics.LEFT| Graphics.TOP, 0);
		// Corners are drawn after the clip is restored, so only the caller's clip limits them.
		// Right-side tiles are anchored at startX + width - 1, like the right edge above.
		ResourceUtil.drawImageTile(g, targetImage, tileSize,tileSize, 3, startX + width - 1, startY,Graphics.RIGHT| Graphics.TOP, 0);
		ResourceUtil.drawImageTile(g, targetImage, tileSize,tileSize, 11, startX + width - 1, startY + height - 1,Graphics.RIGHT| Graphics.BOTTOM, 0);
		ResourceUtil.drawImageTile(g, targetImage, tileSize, tileSize,8, startX, startY + height - 1, Graphics.LEFT| Graphics.BOTTOM, 0);

	}

	/**
	 * 背景图 paper  background paper0.png= 0;
	 * 平铺的方格图一个边长16，N7370机型右边和下边偏移1像素
	 * @param g
	 * @param startX
	 * @param startY
	 * @param width
	 * @param height
	 */
	public static void drawPaperPanel(Graphics g, int startX, int startY,int width, int height) {
		Image targetImage;
		// paper0.png is read as 16x16 cells: 0 top-left, 1 top edge, 2 top-right, 3 left edge, 4
		// interior, 5 right edge, 6 bottom-left, 7 bottom edge and 8 bottom-right.
		byte tileSize =16;
		String imageName;
		imageName = "/gf/paper0.png";
		targetImage = ResourceCache.loadImage(imageName,0);
		
		
		// Tile counts cover the full width and height, rounding up: width 100 gives 100/16 = 6
		// remainder 4, so 7 columns.
		short paintWidth = (short) width, paintHeight = (short)(height );
		short numWidth = (short) (paintWidth / tileSize);
		if (paintWidth % tileSize > 0)
			numWidth++;
		short numHeight = (short) (paintHeight/ tileSize);
		if (paintHeight % tileSize > 0)
			numHeight++;
		int curX, curY;
		//--------------------- 第一步 ：画中间
		int storeClipX = g.getClipX();
		int storeClipY = g.getClipY();
		int storeClipWidth = g.getClipWidth();
		int storeClipHeight = g.getClipHeight();

		
			// Middle tiles are clipped 16 pixels short of the right and bottom, so the edge tiles
			// drawn afterwards own that band.
			g.setClip(startX , startY , width-16, paintHeight-16);
		

		for (int row = 0; row < numHeight; row++) {
			for (int col = 0; col < numWidth; col++) {
				curX = startX  + col * tileSize;
				curY = startY  + row * tileSize;
					ResourceUtil.drawImageTile(g, targetImage,tileSize, tileSize, 4, curX, curY, Graphics.LEFT| Graphics.TOP, 0);
				
			}
		}
		//--------------------- 第二步 ：画横边
		int shift=0;
		
		// shift is subtracted from every right- and bottom-anchored position. When it is 0, those
		// tiles anchor exactly at startX + width and startY + height.
		if (GameConfig.model.equals("N7370")) {
			shift=1;
		}
		
		// This clip keeps edge tiles out of the rightmost 16 columns, which hold the right edge
		// and corners. The loop starts at column 1, leaving the first slot to the corner tile.
		g.setClip(startX , startY, paintWidth-16, height);
		
		int topIndex, bottomIndex;
		for (int col = 1; col < numWidth; col++) {
			curX = startX + col * tileSize;
			topIndex =1;
			ResourceUtil.drawImageTile(g, targetImage,tileSize, tileSize, topIndex, curX, startY, Graphics.LEFT| Graphics.TOP, 0);
			bottomIndex = 7;
			ResourceUtil.drawImageTile(g, targetImage, tileSize, tileSize, bottomIndex, curX, startY + height -shift, Graphics.LEFT| Graphics.BOTTOM, 0);
		}
		
		
		//--------------------- 第3步 ：画竖边
		g.setClip(startX , startY, width, height -16);
		
		
		// The same idea applies vertically: the clip stops 16 pixels above the bottom, and row 0
		// is skipped for the corners.
		int leftIndex, rightIndex;
		for (int row = 1; row < numHeight; row++) {
			curY = startY  + row * tileSize;
			leftIndex = 3;
			ResourceUtil.drawImageTile(g, targetImage, tileSize, tileSize, leftIndex, startX, curY, Graphics.LEFT| Graphics.TOP, 0);
		
				rightIndex = 5;
				ResourceUtil.drawImageTile(g, targetImage, tileSize,tileSize, rightIndex, startX + width -shift, curY, Graphics.RIGHT| Graphics.TOP, 0);
			
		}
		
		// The clip is opened to the whole canvas for the corners; the saved clip is put back at
		// the end.
		g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());

		//---------------------4步 画四角

		
		ResourceUtil.drawImageTile(g, targetImage, tileSize, tileSize, 0, startX, startY,  Graphics.LEFT| Graphics.TOP, 0);
		ResourceUtil.drawImageTile(g, targetImage, tileSize, tileSize, 2, startX + width - shift, startY,Graphics.RIGHT| Graphics.TOP, 0);
		ResourceUtil.drawImageTile(g, targetImage, tileSize, tileSize, 8, startX + width-shift, startY + height-shift, Graphics.RIGHT| Graphics.BOTTOM ,0);
		ResourceUtil.drawImageTile(g, targetImage, tileSize, tileSize, 6, startX , startY + height -shift,Graphics.LEFT| Graphics.BOTTOM, 0);

		//----------------------- 恢复clip
		g.setClip(storeClipX, storeClipY, storeClipWidth, storeClipHeight);
	}

	public static void drawPanelWithFill(Graphics g, int x, int y, int width,int height) {
		// Fills and then outlines the same rectangle. Because drawColorRect subtracts one, the
		// outline lands on the fill's outermost pixels.
		fillColorRect(g, x, y, width, height, 0xF4E8C2);
		drawColorRect(g, x, y, width, height, 0xAE9366);
		
	}

	/**
	 * 画数值进度条及 "当前值/最大值" 数字
	 * @param valueColorNo 颜色方案 0默认 1 num03 2 num05
	 * @param value 当前值，超过最大值时按最大值显示
	 * @param totalValue 最大值
	 * @param drawPosY 进度条底部y
	 */
	public static void drawProgressBar(Graphics g, int valueColorNo,int value, int totalValue,int width, int drawPosY,int num2ImageIndex) {
		int progressX;
		progressX = 54;
		
		// The layout is fixed: the bar starts at x 54 and spans 84 pixels, and the digits are
		// right-aligned to end at x 139.
		int barWidth = 84, numberX = 139;
		// ---
		int barColor1, barColor2;
		
		Image valueImage = null;
		String imageName;
		// Scheme 1 is blue with num03.png digits and scheme 2 is green with num05.png; any other
		// value is red. A scheme without its own digit image falls back to num02.png below.
		if (valueColorNo == 1) {
			barColor1 = 0x3A9DE2;
			barColor2 = 0x145785;
			imageName = "/gf/num03.png";
			valueImage = ResourceCache.loadImage(imageName,0);
		} else if (valueColorNo == 2) {
			barColor1 = 0x2AD536;
			barColor2 = 0x16911E;
			imageName = "/gf/num05.png";
			valueImage = ResourceCache.loadImage(imageName,0);
		} else {
			barColor1 = 0xF1451D;
			barColor2 = 0xAE2012;
		}
		if (valueImage == null) {
			imageName = "/gf/num02.png";
			valueImage = ResourceCache.loadImage(imageName,0);
		}
		// Rows are drawn upward from drawPosY: a dark frame with single-pixel steps at the ends, a
		// light inner frame, then a three-pixel dark trough starting at drawPosY - 4.
		g.setColor(0x605A36);
		g.drawLine(progressX, drawPosY - 6, progressX + barWidth - 1, drawPosY - 6);
		g.drawLine(progressX - 1, drawPosY - 5, progressX - 1, drawPosY - 5);
		g.drawLine(progressX + barWidth, drawPosY - 5, progressX + barWidth, drawPosY - 5);
		g.drawLine(progressX - 2, drawPosY - 4, progressX - 2, drawPosY - 4);
		g.drawLine(progressX + barWidth + 1, drawPosY - 4, progressX + barWidth + 1, drawPosY - 4);

		g.setColor(0x423D1F);
		g.drawLine(progressX - 2, drawPosY - 3, progressX - 2, drawPosY - 2);	// left
		g.drawLine(progressX + barWidth + 1, drawPosY - 3, progressX + barWidth + 1, drawPosY - 2);// right
		
		g.drawLine(progressX - 1, drawPosY - 1, progressX - 1, drawPosY - 1);// left
		g.drawLine(progressX + barWidth, drawPosY - 1, progressX + barWidth, drawPosY - 1);// right
		g.drawLine(progressX, drawPosY, progressX + barWidth - 1, drawPosY);// bottom

		g.setColor(0xF8F8F8);
		g.drawLine(progressX, drawPosY - 5, progressX + barWidth - 1, drawPosY - 5);
		g.drawLine(progressX, drawPosY - 4, progressX, drawPosY - 2);	// left
		g.drawLine(progressX + barWidth - 1, drawPosY - 4, progressX + barWidth - 1, drawPosY - 2);// right
		g.drawLine(progressX, drawPosY - 1, progressX + barWidth - 1, drawPosY - 1);// bottom
		
		g.setColor(0x181818);
	
			g.fillRect(progressX , drawPosY- 4, barWidth,3);
		
			// Values above the maximum are clamped. totalValue must be non-zero because it
			// divides. The fill is proportional and multiplies first: value 50 of 200 gives 50 *
			// 84 / 200 = 21 pixels, drawn as two rows of barColor1 and one row of barColor2.
			int shownValue = value;
			if (value > totalValue)
				shownValue = totalValue;
			g.setColor(barColor1);
			g.fillRect(progressX, drawPosY - 4, shownValue * barWidth / totalValue, 2);
			g.setColor(barColor2);
			g.fillRect(progressX, drawPosY - 2, shownValue * barWidth/ totalValue, 1);
		
		//-------------------------------------
		int interval = 6;
		//---- DRAW MaxValue
		ResourceUtil.drawNumber(g, totalValue, numberX, drawPosY - 14,valueImage, 6, 7, Graphics.RIGHT| Graphics.TOP );
		
		//---- DRAW 分隔符和当前值
		int digit = InGameMenu.digitCount(totalValue);				
		// Digits are 6x7 cells spaced 6 pixels apart. The maximum ends at 139, cell 11 of the
		// digit image sits one cell-width per counted digit further left, and the current value
		// ends one more cell to the left. For example, if InGameMenu.digitCount(200) is 3, cell 11
		// ends at x 121 and the current value at x 115.
		ResourceUtil.drawImageTile(g, valueImage,  6, 7,11, numberX - digit*interval, drawPosY-14 , Graphics.RIGHT| Graphics.TOP,0);
		ResourceUtil.drawNumber(g, shownValue, numberX - (1 + digit)* interval, drawPosY - 14, valueImage, 6, 7, Graphics.RIGHT | Graphics.TOP);
		

	}

	/**
	 * 计算格子布局，selectedMode为1时画出格子
	 * @param selectedMode 0时格子高度加11，1时画格子
	 * @return 内边距，水平间隔，垂直间隔，格子高度
	 */
	
	public static byte[] layoutGrid(Graphics g, int startX, int startY,int canvasWidth, int canvasHeight, int rows,int columns,int gridWidth,int gridHeight, int selectedMode, boolean gapMode) {
		// The box is canvasWidth by canvasHeight with 8 pixels of padding per side. The space left
		// after the cells is split into columns - 1 horizontal gaps and rows - 1 vertical gaps, so
		// rows and columns must each be at least 2 to avoid dividing by zero. Example: canvasWidth
		// 200 with four 40-pixel columns gives (200 - 16 - 160) / 3 = 8.
		byte padding = 8;
		byte xGap = (byte) ((canvasWidth -padding*2-(gridWidth * columns)) / (columns - 1));
		byte cellHeight = (byte) gridHeight;
		// Mode 0 adds 11 pixels to each cell's height, both for the gap maths and for the returned
		// cell height. Only mode 1 draws anything.
		if(selectedMode==0){
			cellHeight = (byte) (gridHeight + 11);
		}
		byte yGap = (byte) ((canvasHeight -padding*2- (cellHeight * rows)) / (rows - 1));
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < columns; i++) {
				// Cells step by their size plus the gap from the padded origin.
				short curX = (short) (startX + padding + (i) *(gridWidth + xGap));
				short curY = (short) (startY + padding + (j) * (cellHeight + yGap));
				if(selectedMode==1){
					fillColorRect(g, curX, curY, gridWidth, cellHeight, 0x887360);
					drawColorRect(g, curX, curY, gridWidth, cellHeight, 0x4A341C);
				}
			}
		}
		// The results are bytes, so callers get padding, xGap, yGap and cellHeight truncated to
		// the range -128 to 127.
		return new byte[]{padding, xGap, yGap, cellHeight};
	}

	
	
	//粒子动态：第一次调用时初始化，之后每次调用绘制并移动
	public static void updateGlowBalls(Graphics g,int x, int y,int width,int height,int CharXOffset,int CharYOffset,int rainType) {
		// First call only: allocates 200 particles and sets their images, positions and speeds
		// from the area passed now. It then returns without drawing, so drawing and motion start
		// on the next call.
		if(glowBalls==null){
			glowBalls = new Image[200];
			glowBallSpeedX = new byte[200];
			glowBallSpeedY = new byte[200];
			glowBallX = new short[200];
			glowBallY = new short[200];
			//初始化时
			for(int k=0;k<glowBalls.length;k++){
				//随机加载两种光球图片之一
				byte type = (byte) (1+Math.abs(GameCanvas.random.nextInt()%2));
				glowBalls[k] = ResourceCache.loadImage("/gf/guangqiu"+type+".gf", 1);
				//随机起始坐标
				glowBallX[k] = (short)(x+width-Math.abs(GameCanvas.random.nextInt()%width));
				glowBallY[k] = (short)(y+height-Math.abs(GameCanvas.random.nextInt()%height));
				//设置方向
				if(rainType==0){
					glowBallSpeedX[k] = 0;
				}else if(rainType==1){
					glowBallSpeedX[k] = (byte)GameData.randomRange(GameCanvas.random,-glowBallMaxSpeedX,glowBallMaxSpeedX);
				}else if(rainType==2){
					glowBallSpeedX[k] = (byte)GameData.randomRange(GameCanvas.random,-glowBallMaxSpeedX,-1);
				}else if(rainType==3){
					glowBallSpeedX[k] = (byte)GameData.randomRange(GameCanvas.random,1,glowBallMaxSpeedX);
				}
				glowBallSpeedY[k] = (byte)GameData.randomRange(GameCanvas.random,1,glowBallMaxSpeedY);
			
			}
			return;
		}
		//绘制
		for(int k=0;k<glowBalls.length;k++){

			// Each call draws the particle where it is and then moves it. Y advances on every
			// call, while X advances only on even frameCount, which halves the horizontal speed.
			g.drawImage(glowBalls[k], glowBallX[k], glowBallY[k], Graphics.TOP| Graphics.LEFT);
			
			glowBallY[k] += glowBallSpeedY[k];
			if(GameCanvas.instance.frameCount%2==0)	glowBallX[k] += glowBallSpeedX[k];
			
			//如果圆点没飞出区域，则不用回收
			if(glowBallX[k] >= x && glowBallX[k] <= x+width && glowBallY[k] <= y+height){
				continue;
			}
			//--------------- 竖直下落 -------------------------
			if(rainType==0){
				glowBallX[k] = (short)(x + Math.abs(GameCanvas.random.nextInt()%width));
				glowBallSpeedX[k] = 0;
				glowBallY[k] = (short)(y - Math.abs(GameCanvas.random.nextInt()%20));
			//--------------- 斜向--------------------------------
			}else if(rainType==1){
				glowBallSpeedX[k] = (byte)GameData.randomRange(GameCanvas.random,-glowBallMaxSpeedX,glowBallMaxSpeedX);
				//圆点从上边出现
				glowBallX[k] = (short)(x + Math.abs(GameCanvas.random.nextInt()%width));
				glowBallY[k] = (short)(y - Math.abs(GameCanvas.random.nextInt()%20));	
			//--------------- 向左--------------------------------
			}else if(rainType==2){
				glowBallSpeedX[k] = (byte)GameData.randomRange(GameCanvas.random,-glowBallMaxSpeedX,-1);
				int rand;
				if((rand = Math.abs(GameCanvas.random.nextInt()%100))<50){
					glowBallX[k] = (short)(x + Math.abs(GameCanvas.random.nextInt()%width));
					glowBallY[k] = (short)(y - Math.abs(GameCanvas.random.nextInt()%20));		
				}else {//在右边出现
					glowBallX[k] = (short)(x + width);
					glowBallY[k] = (short)(y + Math.abs(GameCanvas.random.nextInt()%height));
				}
			//--------------- 向右--------------------------------
			}else if(rainType==3){
				glowBallSpeedX[k] = (byte)GameData.randomRange(GameCanvas.random,1,glowBallMaxSpeedX);
				int rand;
				if((rand = Math.abs(GameCanvas.random.nextInt()%100))<50){
					glowBallX[k] = (short)(x + Math.abs(GameCanvas.random.nextInt()%width));
					glowBallY[k] = (short)(y - Math.abs(GameCanvas.random.nextInt()%20));
				}else{ //左边出现
					glowBallX[k] = (short)x;
					glowBallY[k] = (short)(y + Math.abs(GameCanvas.random.nextInt()%height));
				
				}
			}
			// Every respawned particle gets a new vertical speed, drawn with the same bounds as at
			// the start.
			glowBallSpeedY[k] = (byte)GameData.randomRange(GameCanvas.random,1,glowBallMaxSpeedY);
		}
	}
	/**
	   * 半透明颜色获得图片, 大小固定48*48
	   * 透明度值 alpha, 0~255，超出范围时像素数组为null
	   * @param width 未使用
	   * @param height 未使用
	   * @param color 颜色
	   * @param alpha 不透明度
	   * @return
	   */
	public static Image createFadeImage(int width,int height,int color,int alpha){
		int[] rgb = null;
		Image image = null;

		if(alpha>=0&&alpha<=255){
			//产生半透明ARGB
			width =48;
			height=48;
			rgb = new int[width * height];
			//提取R分量
			int r = WidgetUtil.extractChannel(color, "R");
			//提取G分量
			int g = WidgetUtil.extractChannel(color, "G");
			//提取B分量
			int b = WidgetUtil.extractChannel(color, "B");
			
			for(int x=0;x<rgb.length;x++){
				// Packs one ARGB pixel with alpha in the top byte. Colour 0xFFFFFF at alpha 20
				// gives 0x14FFFFFF; + acts like | as long as each channel is in 0 to 255.
				rgb[x] = (alpha<<24)+(r<<16)+(g<<8)+b;
			}
		}
		// The pixel array is also kept in fadePixels, replacing the previous one.
		fadePixels = rgb;
		// processAlpha true makes createRGBImage use the top byte of each pixel as transparency.
		image = Image.createRGBImage(rgb, 48, 48, true);

		return image;
	}

	/**
	 * enable alpha and draw overlay, 透明遮罩
	 * 
	 */
	public static void startOverlay() {
		// The overlay starts at alpha 20, and drawOverlay raises it from there on each call.
		UiPainter.overlayOn = true;
		UiPainter.overlayAlpha = 20;
	}

	/**
	 * 画遮罩
	 * 
	 * @param g
	 */
	public static void drawOverlay(Graphics g) {
		if (UiPainter.overlayOn) {
			//遮罩逐渐变不透明
			if (UiPainter.overlayAlpha >= 0 && UiPainter.overlayAlpha < 255 && GameCanvas.instance.frameCount % 2 == 0) {
					UiPainter.overlayImage =createFadeImage(48, 48, 0xFFFFFF, UiPainter.overlayAlpha);
			}
			//---------------- 增加不透明度
			short offset = GameCanvas.instance.frameCount;
			// Alpha rises on every call, odd frames included, by a GameData.randomRange step with
			// bounds 1 and 6, and is clamped to 255.
			if ((overlayAlpha += GameData.randomRange(GameCanvas.random,1, 6)) > 255) {
				overlayAlpha = 255;
			}
			//------------------------- 
			if(UiPainter.overlayImage!=null){
				// The 48x48 tile is repeated over the whole canvas through tileImage, which
				// restores the clip afterwards. Nothing is drawn until the first rebuild has
				// produced an image.
				tileImage(g,UiPainter.overlayImage,0,0,GameCanvas.instance.getWidth(),GameCanvas.instance.getHeight());
			}
		}
	}

	/**
	 * stop alpha and release overlay icon
	 * 
	 */
	public static void stopOverlay() {
		// Clears the flag and drops the image. overlayAlpha is left as it is, but startOverlay
		// resets it to 20.
		UiPainter.overlayOn = false;
		UiPainter.overlayImage = null;
	}
	
	
	/**
	 * 如果这个地图在列表中，则在全屏随机位置画50个颗粒
	 * @param g
	 * @param grainTile 颗粒图块索引，如果为负数，则不画
	 * @param mapList 画颗粒的地图列表
	 * @param mapId 当前地图
	 */
	public static  void drawGrain(Graphics g,int grainTile,byte[] mapList,int mapId){
		//---------------- 判断这个地图在列表中吗
		boolean listed=false;
		// Linear search; a null mapList counts as not listed.
		for(int p=0;mapList!=null&&p<mapList.length;p++){
			if(mapList[p]==mapId){
				listed=true;
				break;
			}
		}
		// Nothing is drawn for a negative tile index or an unlisted map.
		if(grainTile<0 || listed==false){
			return;
		}
		
		//--------------------
		int width= GameCanvas.instance.getWidth();
		int height = GameCanvas.instance.getHeight();
		Image grainImage =null;
		
		//--------------------
		grainImage = ResourceCache.loadImage("/gf/grain.png",0);
		
		int marginX =0,marginY=0;
		int imgWidth = 10,imgHeight = 10;
		int imgIndex =grainTile;
		// Draws 50 grains of 10x10, centred at new random positions on each call, so no grain
		// keeps its place between frames. The zero margins keep the bounds at the canvas size.
		for (int i = 0; i < 50; i++) {
			ResourceUtil.drawImageTile(g,grainImage, imgWidth,	imgHeight,	imgIndex, 
					(short)GameData.randomRange(GameCanvas.random,0,width+marginX),	(short)GameData.randomRange(GameCanvas.random,0,height+marginY),
					Graphics.HCENTER | Graphics.VCENTER, 0);
		}
	}
	/**
	 * 如果这个地图在列表中，则用颜色填充全屏
	 * @param g
	 * @param color 填充颜色，为负数时不填充
	 * @param mapList 填充的地图列表
	 * @param mapId 当前地图
	 */
	public static  void drawFillIfListed(Graphics g,int color,byte[] mapList,int mapId){
		//---------------- 判断这个地图在列表中吗
		boolean listed=false;
		for(int p=0;mapList!=null&&p<mapList.length;p++){
			if(mapList[p]==mapId){
				listed=true;
				break;
			}
		}
		if(color<0 || listed==false){
			return;
		}
		// Runs only when mapId is in mapList and color is non-negative.
		fillScreen(g, color);
	}

	/**
	 * 清理缓存
	 * 
	 */
	public static void clearGlowBalls() {
		// Dropping every array makes the next updateGlowBalls call set up the field again, using
		// the area and rainType passed at that time.
		UiPainter.glowBalls =null;
		UiPainter.glowBallSpeedX =null;
		UiPainter.glowBallSpeedY =null;
		UiPainter.glowBallX =null;
		UiPainter.glowBallY =null;
	}

	/**
	 * 显示对话框
	 * @param message
	 * @param checkboxStatus
	 * @param extraButton
	 */
	public static void showDialog(String message, boolean checkboxStatus,boolean extraButton) {
		byte dialogType = 4;
		// Geometry comes from the screen: top = rowHeight + 20, width = screenWidth - 14, and
		// height = screenHeight - 4 * rowHeight - 17. left = (screenWidth - width) / 2 = 7 centres
		// the box. top and left are stored in bytes; for example, rowHeight 16 gives top 36.
		int topGap =	WidgetUtil.rowHeight;
		byte top = (byte) (topGap+8+12);
			short width = (short) (GameCanvas.instance.screenWidth-14);
			short height = (short) (GameCanvas.instance.screenHeight-WidgetUtil.rowHeight*4-17);
			byte left = (byte) ((GameCanvas.instance.screenWidth-width)/2);

	// The dialog is built, placed and sized only when none exists. Later calls just replace its
	// text with type 4, keeping the first call's geometry and extraButton choice until hideDialog.
	if (dialog==null) {			
		dialog = new DialogBox();
		dialog.setPosition(left, top);
		dialog.setSize(width, height);
		if (extraButton)	dialog.showExtraButton();
	}
	dialog.setText(message,dialogType);
}

	

	/**
	 * 隐藏对话框
	 */
	public static void hideDialog() {
		// Dropping the reference is all it takes to hide the dialog; the next showDialog builds a
		// new DialogBox.
		dialog = null;
	}

}
