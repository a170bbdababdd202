/*
 * Holds one .av animation in memory. load parses the text into per-action, per-frame piece and box
 * arrays plus overall bounds; loadImages then fetches the images; drawFrame, getRects and
 * getHitBoxes work from those arrays. Parsing and images are separate: release drops only the
 * images, and reload fetches them again with the arguments saved by the last loadImages call.
 * loadMode stays -1 until images are present. When GameConfig.cutAvImg is above 0, every piece is
 * also cut into its own image, with an optional mirrored copy, and drawFrame prefers those cuts
 * over drawRegion.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 一个 .av 动画文件在内存中的模型(由 AnimatedSprite 使用，ResourceCache 缓存)
 *
 * .av 文件格式：UTF-8 文本，一行一条(\n 或 \r\n 换行)，行首行尾空白忽略，空行和 "#" 开头的行是注释。
 * 所有坐标相对锚点(人物的脚底中点)，数字用逗号分隔(可写 0x 十六进制)。
 *
 *   images=名字,名字,...      用到的图片，相对调用方给出的 pics/ 目录(一般是 .av 所在目录下的 pics/)；
 *                             下文用序号 0,1,2... 引用；目录里没有时到 /pub/ 下找(ResourceCache.loadImage)
 *   bounds=x,y,宽,高          整体显示范围(未镜像)；省略时取所有图块的并集
 *   box=类型,x,y,宽,高        写在第一个 anim 之前：全局框组 0(getHitBoxes 用，碰撞/头部位置)；
 *                             写在 frame 之后：该帧的框(getRects 用)。
 *                             类型 1 身体/碰撞，2 头部(表情气泡位置)，3 其他
 *   anim                      开始下一个动作(序号 0,1,2...；人物 0 下、1 上、2 左、3 右)
 *   frame                     开始该动作的下一帧
 *   piece=图片,源x,源y,宽,高,x,y[,变换]
 *                             该帧的一个图块：从图片的(源x,源y,宽,高)区域取图，
 *                             左上角画在锚点 +(x,y) 处；变换同 javax.microedition.lcdui.game.Sprite.TRANS_*
 *                             (0 不变，2 水平翻转，3 转 180 度…；4 至 7 转 90/270 度，画出的宽高互换)
 *
 * 镜像(水平翻转)时，图块和框都以锚点的竖线为轴翻转。
 *
 * 例(一个人物，4 个动作各 2 帧，图片 /role/pics/hero.png 为 48x160，每格 24x40)：
 *
 *   images=hero.png
 *   bounds=-12,-40,24,40
 *   box=1,-8,-6,16,6
 *   box=2,-8,-40,16,16
 *   anim
 *   frame
 *   piece=0,0,0,24,40,-12,-40
 *   box=1,-8,-6,16,6
 *   frame
 *   piece=0,24,0,24,40,-12,-40
 *   anim
 *   frame
 *   piece=0,0,40,24,40,-12,-40
 *   frame
 *   piece=0,24,40,24,40,-12,-40
 *   anim
 *   frame
 *   piece=0,0,80,24,40,-12,-40
 *   frame
 *   piece=0,24,80,24,40,-12,-40
 *   anim
 *   frame
 *   piece=0,0,120,24,40,-12,-40
 *   frame
 *   piece=0,24,120,24,40,-12,-40
 */
public final class SpriteSheet {
    /**.av 文件路径 */
    public String path;

    /**载入图片时的切图方式(GameConfig.cutAvImg)，-1 表示图片未载入 */
    public int loadMode = -1;

    /**图片名 */
    private String[] imageNames;

    /**图片 */
    private Image[] images;

    /**预先切好的图块 [动作][帧][图块*2 + (镜像?1:0)] */
    private Image[][][] cutImages;

    /**整体显示范围 {x, y, 宽, 高} */
    private short[] bounds;

    /**全局框组 0：每 5 个 short 一个框(类型,x,y,宽,高) */
    private short[] boxSet;

    /**图块 [动作][帧]：每 8 个 short 一个(图片,源x,源y,宽,高,x,y,变换) */
    private short[][][] pieces;

    /**框 [动作][帧]：每 5 个 short 一个(类型,x,y,宽,高) */
    private short[][][] boxes;

    /**loadImages 的参数，reload 时重用 */
    private String picsDir;
    /**
     * Saved together with picsDir so reload can repeat the same loadImages call.
     */
    private String[] aliasNames;
    private String[] aliasFiles;
    private int[] substFrom;
    private int[] substTo;
    private int key;
    private boolean mirrored;
    private boolean keepCache;
    private int tag;

    /**水平翻转后对应的变换 */
    private static final int[] MIRROR = { 2, 3, 0, 1, 5, 4, 7, 6 };

    public SpriteSheet() {
    }

    /**
     * 读入 .av 文件(不载入图片)
     */
    public final boolean load(String avPath) {
        // Stored first; loadImages derives its default pics/ directory from it.
        path = avPath;
        byte[] bytes;
        // Goes through ResourceCache when .av caching is on, otherwise reads the file directly; a
        // null result makes load return false.
        if (GameConfig.cacheAv) {
            bytes = ResourceCache.loadBytes(avPath, GameConfig.cacheAvGroup);
        } else {
            bytes = ResourceUtil.readFile(avPath);
        }
        if (bytes == null) {
            return false;
        }
        String text;
        try {
            text = new String(bytes, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        // One Vector per action, each holding short[2][] frames: [0] the piece numbers and [1] the
        // box numbers.
        Vector anims = new Vector();
        Vector frames = null;
        short[][] frame = null;
        // Splits on \n only; the trim below removes any trailing \r.
        String[] lines = ResourceUtil.split(text, "\n");
        for (int i = 0; lines != null && i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            // "anim" starts an action with no current frame, so the next piece or box opens a new
            // frame.
            if (line.equals("anim")) {
                frames = new Vector();
                anims.addElement(frames);
                frame = null;
                continue;
            }
            // A piece line with no current frame opens one, and an action too if none exists, so
            // frame is never null at the piece branch; the piece line then falls through to be
            // parsed.
            if (line.equals("frame") || (frame == null && line.startsWith("piece="))) {
                if (frames == null) {
                    frames = new Vector();
                    anims.addElement(frames);
                }
                frame = new short[2][];
                frames.addElement(frame);
                if (line.equals("frame")) {
                    continue;
                }
            }
            // Apart from anim and frame, lines without '=' are ignored.
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = line.substring(0, eq).trim();
            String value = line.substring(eq + 1);
            if (name.equals("images")) {
                imageNames = ResourceUtil.split(value, ",");
                // Names are trimmed, so "a.png, b.png" works.
                for (int j = 0; imageNames != null && j < imageNames.length; j++) {
                    imageNames[j] = imageNames[j].trim();
                }
            } else if (name.equals("bounds")) {
                bounds = numbers(value, 4);
            } else if (name.equals("piece")) {
                frame[0] = ResourceUtil.concatShorts(frame[0], numbers(value, 8));
            } else if (name.equals("box")) {
                // Boxes before the first action go to the global set; later ones belong to the
                // current frame, which is opened if an anim line was just read.
                if (frames == null) {
                    boxSet = ResourceUtil.concatShorts(boxSet, numbers(value, 5));
                } else {
                    if (frame == null) {
                        frame = new short[2][];
                        frames.addElement(frame);
                    }
                    frame[1] = ResourceUtil.concatShorts(frame[1], numbers(value, 5));
                }
            }
        }
        // The Vectors are flattened into arrays; a frame with no pieces or no boxes keeps null in
        // that slot, and every reader checks for it.
        pieces = new short[anims.size()][][];
        boxes = new short[anims.size()][][];
        for (int a = 0; a < pieces.length; a++) {
            frames = (Vector) anims.elementAt(a);
            pieces[a] = new short[frames.size()][];
            boxes[a] = new short[frames.size()][];
            for (int f = 0; f < frames.size(); f++) {
                frame = (short[][]) frames.elementAt(f);
                pieces[a][f] = frame[0];
                boxes[a][f] = frame[1];
            }
        }
        if (bounds == null) {
            // 省略时取所有图块的并集
            int left = 0, top = 0, right = 0, bottom = 0;
            boolean first = true;
            for (int a = 0; a < pieces.length; a++) {
                for (int f = 0; f < pieces[a].length; f++) {
                    short[] p = pieces[a][f];
                    for (int k = 0; p != null && k < p.length; k += 8) {
                        // Transforms 4 to 7 turn a piece by 90 or 270 degrees, so its drawn width
                        // and height swap. The class example's piece at -12,-40 sized 24x40 gives
                        // bounds {-12,-40,24,40}; with no pieces at all the bounds are {0,0,0,0}.
                        int w = p[k + 7] >= 4 ? p[k + 4] : p[k + 3];
                        int h = p[k + 7] >= 4 ? p[k + 3] : p[k + 4];
                        if (first || p[k + 5] < left) left = p[k + 5];
                        if (first || p[k + 6] < top) top = p[k + 6];
                        if (first || p[k + 5] + w > right) right = p[k + 5] + w;
                        if (first || p[k + 6] + h > bottom) bottom = p[k + 6] + h;
                        first = false;
                    }
                }
            }
            bounds = new short[] { (short) left, (short) top, (short) (right - left), (short) (bottom - top) };
        }
        return true;
    }

    /**
     * 把 "1,2,3" 读成 n 个 short，不足补 0
     */
    private static short[] numbers(String value, int n) {
        // Always n values: missing trailing numbers stay 0 and extra ones are ignored, so "3,4"
        // with n 5 gives {3,4,0,0,0}, and a piece without a transform uses 0.
        short[] result = new short[n];
        String[] parts = ResourceUtil.split(value, ",");
        for (int i = 0; parts != null && i < parts.length && i < n; i++) {
            result[i] = ResourceUtil.parseShort(parts[i].trim());
        }
        return result;
    }

    /**
     * 载入 .av 用到的图片
     * @param picsDir 图片目录，null 时为 .av 所在目录下的 pics/
     * @param aliasNames 要换名的图片名(可为 null)
     * @param aliasFiles 换成的文件名；aliasNames 为 null 时按图片序号对应
     * @param substFrom 图片数据中要替换的值(换色)
     * @param substTo 替换成的值
     * @param key 图片数据的密钥，&lt;0 表示没有
     * @param mirrored 是否要镜像的切图
     * @param keepCache 保留参数
     * @param tag ResourceCache 的缓存组
     */
    public final void loadImages(String picsDir, String[] aliasNames, String[] aliasFiles, int[] substFrom, int[] substTo,
            int key, boolean mirrored, boolean keepCache, int tag) {
        if (picsDir == null) {
            // The default is the parent directory of path plus "pics/".
            picsDir = new StringBuffer().append(WidgetUtil.parentDirectory(path)).append("pics/").toString();
        }
        this.picsDir = picsDir;
        this.aliasNames = aliasNames;
        this.aliasFiles = aliasFiles;
        this.substFrom = substFrom;
        this.substTo = substTo;
        this.key = key;
        this.mirrored = mirrored;
        this.keepCache = keepCache;
        this.tag = tag;
        images = new Image[imageNames == null ? 0 : imageNames.length];
        for (int j = 0; j < images.length; j++) {
            String fileName = imageNames[j];
            // With aliasNames, a name is swapped for the aliasFiles entry at the matching
            // position. Without them, aliasFiles is read by image index, and a null or missing
            // entry keeps the name: {null, "b2.png"} leaves image 0 and loads image 1 from b2.png.
            if (aliasNames != null) {
                for (int i = 0; i < aliasNames.length; i++) {
                    if (aliasNames[i].equals(imageNames[j])) {
                        fileName = aliasFiles[i];
                        break;
                    }
                }
            } else if (aliasFiles != null && j < aliasFiles.length && aliasFiles[j] != null) {
                fileName = aliasFiles[j];
            }
            String file = new StringBuffer(String.valueOf(picsDir)).append(fileName).toString();
            // Plain images go through ResourceCache.loadImage. With colour substitution or a key,
            // the raw bytes are substituted first, then keyed, then decoded. A failed load leaves
            // that slot null, and drawing and cutting skip it.
            if (substTo == null && key < 0) {
                images[j] = ResourceCache.loadImage(file, tag);
            } else {
                byte[] bytes = ResourceCache.loadBytes(file, tag);
                if (bytes != null) {
                    if (substTo != null) {
                        bytes = ByteProcessor.substitute(bytes, substFrom, substTo);
                    }
                    if (key >= 0) {
                        bytes = ByteProcessor.applyKey(bytes, key);
                    }
                    images[j] = ResourceUtil.createImageFromBytes(bytes);
                }
            }
        }
        // Cleared first, so a reload with cutting turned off drops the old cuts.
        cutImages = null;
        if (GameConfig.cutAvImg > 0) {
            // 预先把每个图块切成单独的图片
            cutImages = new Image[pieces.length][][];
            for (int a = 0; a < pieces.length; a++) {
                cutImages[a] = new Image[pieces[a].length][];
                for (int f = 0; f < pieces[a].length; f++) {
                    short[] p = pieces[a][f];
                    // Two slots per piece: k steps by 8, so k/4 is twice the piece number, and the
                    // third piece (k 16) uses slots 4 and 5, the second of each pair holding the
                    // mirrored cut.
                    cutImages[a][f] = new Image[p == null ? 0 : p.length / 8 * 2];
                    for (int k = 0; p != null && k < p.length; k += 8) {
                        Image img = getImage(p[k]);
                        if (img != null) {
                            cutImages[a][f][k / 4] = Image.createImage(img, p[k + 1], p[k + 2], p[k + 3], p[k + 4], p[k + 7]);
                            if (mirrored) {
                                // Filled only when mirrored cuts are requested; otherwise
                                // drawFrame falls back to drawRegion for mirrored drawing.
                                cutImages[a][f][k / 4 + 1] = Image.createImage(img, p[k + 1], p[k + 2], p[k + 3], p[k + 4], MIRROR[p[k + 7]]);
                            }
                        }
                    }
                }
            }
        }
        // Set last, so loadMode leaves -1 only once the images have been fetched.
        loadMode = GameConfig.cutAvImg;
    }

    /**
     * 用上次的参数重新载入图片
     */
    public final void reload() {
        loadImages(picsDir, aliasNames, aliasFiles, substFrom, substTo, key, mirrored, keepCache, tag);
    }

    /**
     * 放掉图片(reload 可再载入)
     */
    public final void release() {
        // Pieces and boxes stay parsed, so only the images need fetching again.
        images = null;
        cutImages = null;
        loadMode = -1;
    }

    private Image getImage(int index) {
        // A released sheet or an out-of-range index gives null.
        if (images == null || index < 0 || index >= images.length) {
            return null;
        }
        return images[index];
    }

    /**
     * 动作数
     */
    public final int getFrameCount() {
        // Counts actions, not frames; 0 before a successful load.
        return pieces == null ? 0 : pieces.length;
    }

    /**
     * 某个动作的帧数
     */
    public final int getSpriteCount(int anim) {
        // Frames of one action; 0 for an invalid action.
        if (pieces == null || anim < 0 || anim >= pieces.length) {
            return 0;
        }
        return pieces[anim].length;
    }

    /**
     * 在锚点(x,y)画出一帧
     */
    public final void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean mirrored) {
        // An out-of-range action or frame draws nothing.
        if (anim < 0 || anim >= getFrameCount() || frame < 0 || frame >= pieces[anim].length) {
            return;
        }
        short[] p = pieces[anim][frame];
        for (int k = 0; p != null && k < p.length; k += 8) {
            int w = p[k + 7] >= 4 ? p[k + 4] : p[k + 3];
            // Mirroring flips around the anchor's vertical line, so left becomes -(x + w): a piece
            // at x -20, 16 wide, drawn mirrored covers 4 to 20.
            int left = mirrored ? -(p[k + 5] + w) : p[k + 5];
            Image cut = null;
            if (cutImages != null) {
                // A missing cut, such as a mirrored slot that was never made, falls back to
                // drawRegion below.
                cut = cutImages[anim][frame][k / 4 + (mirrored ? 1 : 0)];
            }
            if (cut != null) {
                g.drawImage(cut, x + left, y + p[k + 6], Graphics.TOP | Graphics.LEFT);
            } else {
                Image img = getImage(p[k]);
                if (img != null) {
                    // For mirrored drawing, MIRROR maps the piece's transform to the one that adds
                    // a horizontal flip; per the class comment, 0 becomes 2.
                    g.drawRegion(img, p[k + 1], p[k + 2], p[k + 3], p[k + 4], mirrored ? MIRROR[p[k + 7]] : p[k + 7],
                            x + left, y + p[k + 6], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * 某帧里某类框的绝对矩形(每 4 个 short 一个)，没有则为 null
     */
    public final short[] getRects(int anim, int frame, int x, int y, int boxType, boolean mirrored) {
        if (anim < 0 || anim >= getFrameCount() || frame < 0 || frame >= boxes[anim].length) {
            return null;
        }
        // A frame without boxes has null here, and place returns null for it.
        return place(boxes[anim][frame], x, y, boxType, mirrored);
    }

    /**
     * 全局框组里某类框的绝对矩形(每 4 个 short 一个)，没有则为 null
     * @param index 框组号，只有 0
     */
    public final short[] getHitBoxes(int index, int x, int y, int boxType, boolean mirrored) {
        // Only group 0 exists.
        if (index != 0) {
            return null;
        }
        return place(boxSet, x, y, boxType, mirrored);
    }

    private static short[] place(short[] list, int x, int y, int boxType, boolean mirrored) {
        // Two passes: the first counts matching boxes to size the result, the second fills it; the
        // type is dropped, so each result box takes 4 shorts.
        int count = 0;
        for (int k = 0; list != null && k < list.length; k += 5) {
            if (list[k] == boxType) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        short[] result = new short[count * 4];
        int n = 0;
        for (int k = 0; k < list.length; k += 5) {
            if (list[k] == boxType) {
                // Box 1,-2,-6,6,4 at anchor (100,200) gives {98,194,6,4}; mirrored, x is 100 - (-2
                // + 6) = 96.
                result[n] = (short) (x + (mirrored ? -(list[k + 1] + list[k + 3]) : list[k + 1]));
                result[n + 1] = (short) (y + list[k + 2]);
                result[n + 2] = list[k + 3];
                result[n + 3] = list[k + 4];
                n += 4;
            }
        }
        return result;
    }

    /**
     * 整体显示范围 {x, y, 宽, 高}(相对锚点，未镜像)
     */
    public final short[] getBounds() {
        // Returns the stored array itself, so a caller that changes it changes the sheet's bounds.
        return bounds;
    }
}
