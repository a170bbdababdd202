/*
 * Loads a binary tile map, finds its tile images and paints chosen layers through a viewport. load
 * fetches the bytes, records the resource's directory as basePath and hands them to parse, which
 * fills the region, cell-layer and rectangle arrays. Images come separately: loadImages or
 * reloadImages load each named source image under basePath, then optionally pre-cut per-region
 * images. Painting needs parsed cells and a prior setViewport; splitIndex divides layers into a
 * lower group (paintLayer) and an upper group (paintFromSplit). Type-1 rectangles serve as hit
 * areas for intersectsAny, and paintRects outlines all of them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CellMap {
	/**
	 * 视口位置
	 */
	private short viewX, viewY;
	/**
	 * 视口大小
	 */
	private short viewWidth, viewHeight;
	/**
	 * 地图大小
	 */
	private short mapWidth, mapHeight;
	/**
	 * 瓦片尺寸
	 */
	private byte cellWidth, cellHeight;
	/**
	 * 图片名称列表
	 */
	private String[] imageNames;
	/**
	 * 源图片
	 */
	private Image[] sourceImages;
	/**
	 * 源图片下标列表
	 */
	private byte[] sourceImageIndex;
	/**
	 * 区域裁剪位置X
	 */
	private short[] regionX;
	/**
	 * 区域裁剪位置Y
	 */
	private short[] regionY;
	/**
	 * 裁剪区域宽度
	 */
	private short[] regionWidth;
	/**
	 * 裁剪区域高度
	 */
	private short[] regionHeight;
	/**
	 * 裁剪区域转换方式
	 */
	private byte[] regionTransform;
	/**
	 * 裁剪后的图片
	 */
	private Image[] regionImages;
	/**
	 * 块位置X
	 */
	private byte[][] cellX;
	/**
	 * 块位置Y
	 */
	private byte[][] cellY;
	/**
	 * 块位置对应的裁剪区域
	 */
	private short[][] cellRegion;
	/**
	 * 渲染分割索引
	 */
	private byte splitIndex;
	/**
	 * 矩形区域X
	 */
	private short[] rectX;
	/**
	 * 矩形区域Y
	 */
	private short[] rectY;
	/**
	 * 矩形区域Width
	 */
	private short[] rectWidth;
	/**
	 * 矩形区域height
	 */
	private short[] rectHeight;
	/**
	 * 矩形类型
	 */
	private byte[] rectType;
	/**
	 * 基础读取路径
	 */
	private String basePath;
	/**
	 * 目前文件版本号
	 */
	private byte fileVersion = 1;

	/**
	 * boxes is a flat array of four shorts per box (x, y, width, height), so {0,0,10,10,
	 * 50,50,5,5} tests two boxes; each is checked against every type-1 rectangle and the first
	 * overlap returns true, while null boxes or no rectangles give false.
	 */
	public final boolean intersectsAny(short[] boxes) {
		for (int i = 0; boxes != null && i < boxes.length; i += 4) {
			for (int j = 0; rectX != null && j < rectX.length; j++)
				if (1 == rectType[j])
					if (ResourceUtil.intersects(boxes[i], boxes[(i + 1)], boxes[(i + 2)],
							boxes[(i + 3)], rectX[j], rectY[j], rectWidth[j],
							rectHeight[j]))
						return true;
		}
		return false;
	}

	/**
	 * Viewport and basePath are kept; with cellX null afterwards, paintLayer and paintFromSplit
	 * return without drawing until a new load.
	 */
	public final void reset() {
		mapWidth = 0;
		mapHeight = 0;
		cellWidth = 0;
		cellHeight = 0;
		sourceImages = null;
		sourceImageIndex = null;
		regionX = null;
		regionY = null;
		regionWidth = null;
		regionHeight = null;
		regionTransform = null;
		regionImages = null;
		cellX = null;
		cellY = null;
		cellRegion = null;
		splitIndex = -1;
		rectX = null;
		rectY = null;
		rectWidth = null;
		rectHeight = null;
		rectType = null;
		imageNames = null;
	}
	
	/**
	 * Parsed data and basePath stay, so reloadImages can rebuild both image arrays later.
	 */
	public final void unloadImages(){
		sourceImages = null;
		regionImages = null;
	}

	/**
	 * 构建区域图片
	 */
	private void buildRegionImages() {
		// Mode 1 pre-cuts only regions with a positive transform and keeps the sources, so
		// transform-0 regions are drawn with drawRegion each frame; mode 2 pre-cuts every region
		// and then drops the sources; any other mode leaves regionImages as it was.
		if (GameConfig.cutMapImg == 1) {
			// 只是裁剪需要的地方
			regionImages = new Image[regionX.length];
			for (int i = 0; i < regionX.length; i++) {
				if (sourceImages[sourceImageIndex[i]] != null && regionTransform[i]>0) {
					regionImages[i] = Image.createImage(
							sourceImages[sourceImageIndex[i]], regionX[i], regionY[i],
							regionWidth[i], regionHeight[i], regionTransform[i]);
				}
			}
		} else if (GameConfig.cutMapImg == 2) {
			// 完全释放原图片
			regionImages = new Image[regionX.length];
			for (int i = 0; i < regionX.length; i++) {
				if (sourceImages[sourceImageIndex[i]] != null) {
					regionImages[i] = Image.createImage(
							sourceImages[sourceImageIndex[i]], regionX[i], regionY[i],
							regionWidth[i], regionHeight[i], regionTransform[i]);
				}
			}
			// From here paintCells can only use regionImages, because the drawRegion fallback
			// needs sourceImages.
			sourceImages = null;
		}
	}

	/**
	 * 解析地图数据
	 * 
	 * @param data
	 *            数据
	 * @return 是否解析成功
	 */
	private boolean parse(byte[] data) {
		// Layout after three ignored header bytes: version byte, map size shorts, tile size bytes,
		// image names, regions, cell layers, split byte, rectangles; an IOException such as a
		// truncated stream yields false but keeps whatever fields were already filled.
		if(data==null){
			return false;
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		byte[] header;
		try {
			// 头3字节
			header = new byte[3];
			dis.read(header);
			// 版本号
			byte version = dis.readByte();
			// A mismatch returns before any map field is assigned, so a previously parsed map
			// stays intact.
			if (version != fileVersion) {
				return false;
			}
			// 地图尺寸
			mapWidth = dis.readShort();
			mapHeight = dis.readShort();
			// 瓦片尺寸
			cellWidth = dis.readByte();
			cellHeight = dis.readByte();
			// 图片
			short imageLength = (short) (dis.readByte() & 0XFF);
			if (imageLength > 0) {
				imageNames = new String[imageLength];
				for (int i = 0; i < imageLength; i++) {
					imageNames[i] = dis.readUTF();
				}
			}
			// 裁剪区域
			short regionLength = dis.readShort();
			if (regionLength > 0) {
				sourceImageIndex = new byte[regionLength];
				regionX = new short[regionLength];
				regionY = new short[regionLength];
				regionWidth = new short[regionLength];
				regionHeight = new short[regionLength];
				regionTransform = new byte[regionLength];
				// Each flag picks the width of one field: 1 means a two-byte short, anything else
				// one unsigned byte; with {1,1,0,0} a region record is 1+2+2+1+1+1 = 8 bytes.
				byte[] lens = new byte[4];
				// 位置+尺寸的字节数
				dis.read(lens);

				for (int i = 0; i < regionLength; i++) {
					sourceImageIndex[i] = dis.readByte();
					if (lens[0] == 1) {
						regionX[i] = dis.readShort();
					} else {
						regionX[i] = (short) (dis.readByte() & 0XFF);
					}
					if (lens[1] == 1) {
						regionY[i] = dis.readShort();
					} else {
						regionY[i] = (short) (dis.readByte() & 0XFF);
					}
					if (lens[2] == 1) {
						regionWidth[i] = dis.readShort();
					} else {
						regionWidth[i] = (short) (dis.readByte() & 0XFF);
					}
					if (lens[3] == 1) {
						regionHeight[i] = dis.readShort();
					} else {
						regionHeight[i] = (short) (dis.readByte() & 0XFF);
					}
					regionTransform[i] = dis.readByte();
				}
			}
			// 瓦片信息
			byte cellLayerLength = dis.readByte();
			if (cellLayerLength > 0) {
				cellX = new byte[cellLayerLength][];
				cellY = new byte[cellLayerLength][];
				cellRegion = new short[cellLayerLength][];

				for (int i = 0; i < cellLayerLength; i++) {
					short cellLength = dis.readShort();
					// A layer with no cells keeps a null entry, which paintCells tests before
					// iterating.
					if (cellLength > 0) {
						cellX[i] = new byte[cellLength];
						cellY[i] = new byte[cellLength];
						cellRegion[i] = new short[cellLength];

						for (int j = 0; j < cellLength; j++) {
							// Cell coordinates are signed bytes in tile units, -128 to 127, turned
							// into pixels by multiplying with the tile size when painting.
							cellX[i][j] = dis.readByte();
							cellY[i][j] = dis.readByte();
							// Index width follows the region count: 300 regions need a short per
							// cell, 200 fit one unsigned byte (0 to 255).
							if (regionLength > 0xFF) {
								cellRegion[i][j] = dis.readShort();
							} else {
								cellRegion[i][j] = (short) (dis.readByte() & 0XFF);
							}
						}
					}
				}
			}
			// 分割索引
			splitIndex = dis.readByte();
			// 矩形区域
			short rectLength = dis.readShort();
			if (rectLength > 0) {
				byte[] lens = new byte[4];
				// 位置+尺寸的字节数
				dis.read(lens);
				rectX = new short[rectLength];
				rectY = new short[rectLength];
				rectWidth = new short[rectLength];
				rectHeight = new short[rectLength];
				rectType = new byte[rectLength];
				for (int i = 0; i < rectLength; i++) {
					if (lens[0] == 1) {
						rectX[i] = dis.readShort();
					} else {
						// Unlike region positions, a one-byte rectangle position is signed, so
						// 0xFF reads as -1; width and height stay unsigned.
						rectX[i] = dis.readByte();
					}
					if (lens[1] == 1) {
						rectY[i] = dis.readShort();
					} else {
						rectY[i] = dis.readByte();
					}
					if (lens[2] == 1) {
						rectWidth[i] = dis.readShort();
					} else {
						rectWidth[i] = (short) (dis.readByte() & 0XFF);
					}
					if (lens[3] == 1) {
						rectHeight[i] = dis.readShort();
					} else {
						rectHeight[i] = (short) (dis.readByte() & 0XFF);
					}
					rectType[i] = dis.readByte();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public final short getMapHeight() {
		return mapHeight;
	}

	public final short getMapWidth() {
		return mapWidth;
	}

	/**
	 * 重新加载图片
	 */
	public final void reloadImages() {
		// Passes no directory, so the stored basePath is reused, with tag 0.
		initImages(null, null, null, null, null, -1, 0);
	}
	/**
	 * 提前加载需要的图片
	 * @param dir 目录
	 * @param type 未使用
	 */
	public final void loadImages(String dir, int type){
		initImages(dir,null, null, null, null, -1, 0);
	}
	/**
	 * 加载图片
	 * 
	 * @param dir
	 *            路径，为null时使用上次的路径
	 * @param aliasNames
	 *            未使用
	 * @param aliasFiles
	 *            未使用
	 * @param substFrom
	 *            未使用
	 * @param substTo
	 *            未使用
	 * @param key
	 *            未使用
	 * @param tag
	 *            传给图片加载的参数
	 */
	private void initImages(String dir, String[] aliasNames, String[] aliasFiles,
			int[] substFrom, int[] substTo, int key, int tag) {
		// Frees memory and pauses briefly before the new images are allocated.
		System.gc();
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (imageNames == null) {
			return;
		}
		sourceImages = new Image[imageNames.length];
		if (dir == null) {
			dir = basePath;
		} else {
			// "maps/town" becomes "/maps/town/" and is stored as basePath for later reloads.
			if (!dir.startsWith("/")) {
				dir = "/" + dir;
			}
			if (!dir.endsWith("/")) {
				dir += "/";
			}
			basePath = dir;
		}
		for (int i = 0; i < imageNames.length; i++) {
			String path = imageNames[i];
			sourceImages[i] = ResourceCache.loadImage(dir + path, tag);
		}
		buildRegionImages();
	}

	/**
	 * Paints layers 0 to n-1 in order; cellX is read without a null check, so a map with layers
	 * must be parsed first.
	 */
	public final void paintAll(Graphics g, int x, int y) {
		short[] layers = new short[cellX.length];
		for (int i = 0; i < cellX.length; i++) {
			layers[i] = (short) i;
		}
		paintCells(g, layers, x, y);
	}

	/**
	 * splitIndex > 0 paints layers below it, a negative value paints every layer, and 0 paints
	 * nothing here because all layers belong to paintFromSplit.
	 */
	public final void paintLayer(Graphics g, int x, int y) {
		// 绘制下层
		if (splitIndex > 0) {
			short[] layers = new short[splitIndex];
			for (int i = 0; i < splitIndex; i++) {
				layers[i] = (short) i;
			}
			paintCells(g, layers, x, y);
		} else if (splitIndex < 0) {
			if (cellX == null) {
				return;
			}
			short[] layers = new short[cellX.length];
			for (int i = 0; i < cellX.length; i++) {
				layers[i] = (short) i;
			}
			paintCells(g, layers, x, y);
		}
	}

	/**
	 * Outlines use map coordinates with no viewport translation: red for type 1 (the hit type of
	 * intersectsAny), blue for type 2, magenta otherwise.
	 */
	public final void paintRects(Graphics g) {
		for (int i = 0; rectX != null && i < rectX.length; i++) {
			if (rectType[i] == 1) {
				g.setColor(0xFF0000);
			} else if (rectType[i] == 2) {
				g.setColor(0x0000FF);
			} else {
				g.setColor(0xFF00ff);
			}
			g.drawRect(rectX[i], rectY[i], rectWidth[i], rectHeight[i]);
		}
	}

	public final void paintFromSplit(Graphics g, int x, int y) {
		// 绘制上层
		if (splitIndex >= 0) {
			if (cellX == null) {
				return;
			}
			// With 5 layers and splitIndex 2, this paints 2, 3 and 4 while paintLayer paints 0 and
			// 1, so each layer is drawn once.
			short[] layers = new short[cellX.length - splitIndex];
			for (int i = splitIndex; i < cellX.length; i++) {
				layers[i - splitIndex] = (short) i;
			}
			paintCells(g, layers, x, y);
		}
	}

	/**
	 * 绘制
	 * 
	 * @param g
	 *            画笔
	 * @param layer
	 *            层
	 * @param x
	 *            坐标x
	 * @param y
	 *            坐标y
	 */
	private void paintCells(Graphics g, short[] layer, int x, int y) {
		if (layer == null) {
			return;
		}
		int viewXEnd = viewX + viewWidth;
		int viewYEnd = viewY + viewHeight;
		int offsetX = x - viewX;
		int offsetY = y - viewY;
		// After translating, map point (viewX, viewY) lands at screen (x, y) and the clip reads in
		// map coordinates, so both limits below share units.
		g.translate(offsetX, offsetY);
		// 瓦片开始的位置
		short cellCX = (short) Math.max(viewX / cellWidth, g.getClipX()
				/ cellWidth);
		short cellCY = (short) Math.max(viewY / cellHeight, g.getClipY()
				/ cellHeight);
		// 瓦片结束的位置
		// 超出一格
		short cellCXEnd = (short) Math.min(viewXEnd / cellWidth
				+ (viewXEnd % cellWidth != 0 ? 1 : 0), (g.getClipX() + g
				.getClipWidth())
				/ cellWidth);
		short cellCYEnd = (short) Math.min(viewYEnd / cellHeight
				+ (viewYEnd % cellHeight != 0 ? 1 : 0), (g.getClipY() + g
				.getClipHeight())
				/ cellHeight);
		for (int k = 0; k < layer.length; k++) {
			for (int i = 0; cellX[layer[k]] != null && i < cellX[layer[k]].length; i++) {
				// 换算为像素位置
				int cellPX = cellX[layer[k]][i] * cellWidth;
				int cellPY = cellY[layer[k]][i] * cellHeight;
				// A region larger than one tile overhangs its cell, so tile-index culling could
				// drop it while visible; it is tested as a pixel rectangle against the viewport
				// instead.
				if (regionWidth[cellRegion[layer[k]][i]] > cellWidth
						|| regionHeight[cellRegion[layer[k]][i]] > cellHeight) {
					// 图片大于边界，只能通过viewPort裁剪成小矩形绘制
					if (ResourceUtil.intersects(viewX, viewY, viewWidth,
							viewHeight, cellPX, cellPY,
							regionWidth[cellRegion[layer[k]][i]],
							regionHeight[cellRegion[layer[k]][i]])) {
						// A pre-cut image is preferred, otherwise the region is cut from its
						// source at draw time; with neither the cell is skipped. Anchor 20 is
						// TOP|LEFT.
						if(regionImages != null && regionImages[cellRegion[layer[k]][i]]!=null){
							g.drawImage(regionImages[cellRegion[layer[k]][i]],
									cellPX, cellPY, 20);
						}else if(sourceImages!=null && sourceImages[sourceImageIndex[cellRegion[layer[k]][i]]]!=null){
							g.drawRegion(
									sourceImages[sourceImageIndex[cellRegion[layer[k]][i]]],
									regionX[cellRegion[layer[k]][i]],
									regionY[cellRegion[layer[k]][i]],
									regionWidth[cellRegion[layer[k]][i]],
									regionHeight[cellRegion[layer[k]][i]],
									regionTransform[cellRegion[layer[k]][i]],
									cellPX, cellPY, 20);
						}
					}
				} else {
					// The range check is inclusive, so the tile at the end index is drawn as well.
					if (cellX[layer[k]][i] < cellCX || cellX[layer[k]][i] > cellCXEnd
							|| cellY[layer[k]][i] < cellCY || cellY[layer[k]][i] > cellCYEnd)
						continue;
					// 在内部，可直接使用clip
					if(regionImages != null && regionImages[cellRegion[layer[k]][i]]!=null){
						g.drawImage(regionImages[cellRegion[layer[k]][i]],
								cellPX, cellPY, 20);
					}else  if(sourceImages != null && sourceImages[sourceImageIndex[cellRegion[layer[k]][i]]]!=null){
						g.drawRegion(
								sourceImages[sourceImageIndex[cellRegion[layer[k]][i]]],
								regionX[cellRegion[layer[k]][i]],
								regionY[cellRegion[layer[k]][i]],
								regionWidth[cellRegion[layer[k]][i]],
								regionHeight[cellRegion[layer[k]][i]],
								regionTransform[cellRegion[layer[k]][i]],
								cellPX, cellPY, 20);
					}
				}
			}
		}
		// Undoes the translation so the caller's Graphics origin is unchanged.
		g.translate(-offsetX, -offsetY);
	}

	public final boolean load(String resource) {
		byte[] data;

		if (GameConfig.cacheMap) {
			data = ResourceCache.loadBytes(resource, GameConfig.cacheMapGroup);
		} else {
			data = ResourceUtil.readFile(resource);
		}
		// 定位于资源目录
		basePath = resource.substring(0, resource.lastIndexOf('/') + 1);
		if (!basePath.startsWith("/")) {
			basePath = "/" + basePath;
		}
		if (data != null) {
			return parse(data);
		} else {
			System.out.println(resource + "文件找不到");
			return false;
		}
	}

	/**
	 * Arguments are cast to short, so values outside -32768 to 32767 wrap.
	 */
	public final void setViewport(int x, int y, int width, int height) {
		viewX = (short) x;
		viewY = (short) y;
		viewWidth = (short) width;
		viewHeight = (short) height;
	}
}
