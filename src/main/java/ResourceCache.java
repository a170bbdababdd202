/*
 * Caches four kinds of resources: sprite sheets, decoded images, raw byte files and decoded text.
 * Each kind is held in parallel static arrays, where the same index holds the object, its lookup
 * key and the owner tag it was loaded under. Lookups scan linearly by key. On a miss, the resource
 * is loaded and appended, and the arrays grow by one, but only when the tag is non-negative.
 * releaseByTag removes one tag's entries and compacts the arrays in order, while clearAll drops
 * everything. Both then call ResourceUtil.clearCaches.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
  private static SpriteSheet[] handles;
  private static String[] handleKeys;
  private static boolean[] handleFlags;
  private static boolean[] handleOpen;
  private static byte[] handleOwners;
  private static Image[] images;
  private static String[] imageKeys;
  private static byte[] imageOwners;
  private static byte[][] dataBlobs;
  private static String[] dataKeys;
  private static byte[] dataOwners;
  private static String[] texts;
  private static String[] textPaths;
  private static byte[] textOwners;
  /**
   * Running sum of width times height over cached images, so a 40 by 40 image adds 1600.
   */
  private static int imageBytes;

  /**
   * Each of the four caches is handled the same way. First it nulls the entries owned by the tag
   * and counts the survivors, then it rebuilds shorter arrays in the original order. If no entries
   * remain, the arrays are set to null so the next load starts fresh. Example: owners 0, 2, 0
   * released with tag 2 leave two-entry arrays holding the first and third items.
   */
  public static void releaseByTag(int tag) {
    // 1. 释放精灵句柄容器里属于这个标签的句柄
    int liveHandles = 0;
    for (int idx = 0; handles != null && idx < handles.length; idx++) {
      if (handleOwners[idx] == tag) {
        handles[idx] = null;
        handleKeys[idx] = null;
        handleFlags[idx] = false;
        handleOpen[idx] = false;
      }
      // The count is taken after nulling, so any null slot, whatever its tag, is also dropped by
      // the compaction.
      if (handles[idx] != null) {
        liveHandles++;
      }
    }
    if (handles != null && liveHandles < handles.length) {
      if (liveHandles == 0) {
        handles = null;
        handleKeys = null;
        handleFlags = null;
        handleOpen = null;
        handleOwners = null;
      } else {
        SpriteSheet[] keptHandles = new SpriteSheet[liveHandles];
        String[] keptKeys = new String[liveHandles];
        byte[] keptOwners = new byte[liveHandles];
        boolean[] keptFlags = new boolean[liveHandles];
        boolean[] keptOpen = new boolean[liveHandles];
        int kept = 0;
        for (int j = 0; handles != null && j < handles.length; j++) {
          if (handles[j] != null) {
            keptHandles[kept] = handles[j];
            keptKeys[kept] = handleKeys[j];
            keptOwners[kept] = handleOwners[j];
            keptFlags[kept] = handleFlags[j];
            keptOpen[kept] = handleOpen[j];
            kept++;
          }
        }
        handles = keptHandles;
        handleKeys = keptKeys;
        handleOwners = keptOwners;
        handleFlags = keptFlags;
        handleOpen = keptOpen;
      }
    }
    // 2. 释放图片容器里属于这个标签的图片
    int liveImages = 0;
    for (int idx = 0; images != null && idx < images.length; idx++) {
      if (imageOwners[idx] == tag) {
        if (images[idx] != null) {
          // The image's area is subtracted before its reference is cleared, which keeps imageBytes
          // equal to the sum over cached images.
          imageBytes -= images[idx].getWidth() * images[idx].getHeight();
          images[idx] = null;
        }
        imageKeys[idx] = null;
      }
      if (images[idx] != null) {
        liveImages++;
      }
    }
    if (images != null && liveImages < images.length) {
      if (liveImages == 0) {
        images = null;
        imageKeys = null;
        imageOwners = null;
      } else {
        Image[] keptImages = new Image[liveImages];
        String[] keptKeys = new String[liveImages];
        byte[] keptOwners = new byte[liveImages];
        int kept = 0;
        for (int j = 0; images != null && j < images.length; j++) {
          if (images[j] != null) {
            keptImages[kept] = images[j];
            keptKeys[kept] = imageKeys[j];
            keptOwners[kept] = imageOwners[j];
            kept++;
          }
        }
        images = keptImages;
        imageKeys = keptKeys;
        imageOwners = keptOwners;
      }
    }
    // 3. 释放二进制文件容器里属于这个标签的文件
    int liveBlobs = 0;
    for (int idx = 0; dataBlobs != null && idx < dataBlobs.length; idx++) {
      if (dataOwners[idx] == tag) {
        dataBlobs[idx] = null;
        dataKeys[idx] = null;
      }
      if (dataBlobs[idx] != null) {
        liveBlobs++;
      }
    }
    if (dataBlobs != null && liveBlobs < dataBlobs.length) {
      if (liveBlobs == 0) {
        dataBlobs = null;
        dataKeys = null;
        dataOwners = null;
      } else {
        byte[][] keptBlobs = new byte[liveBlobs][];
        String[] keptKeys = new String[liveBlobs];
        byte[] keptOwners = new byte[liveBlobs];
        int kept = 0;
        for (int j = 0; dataBlobs != null && j < dataBlobs.length; j++) {
          if (dataBlobs[j] != null) {
            keptBlobs[kept] = dataBlobs[j];
            keptKeys[kept] = dataKeys[j];
            keptOwners[kept] = dataOwners[j];
            kept++;
          }
        }
        dataBlobs = keptBlobs;
        dataKeys = keptKeys;
        dataOwners = keptOwners;
      }
    }
    // 4. 释放文本文件容器里属于这个标签的文本
    int liveText = 0;
    for (int idx = 0; texts != null && idx < texts.length; idx++) {
      if (textOwners[idx] == tag) {
        texts[idx] = null;
        textPaths[idx] = null;
      }
      if (texts[idx] != null) {
        liveText++;
      }
    }
    if (texts != null && liveText < texts.length) {
      if (liveText == 0) {
        texts = null;
        textPaths = null;
        textOwners = null;
      } else {
        String[] keptTexts = new String[liveText];
        String[] keptPaths = new String[liveText];
        byte[] keptOwners = new byte[liveText];
        int kept = 0;
        for (int j = 0; texts != null && j < texts.length; j++) {
          if (texts[j] != null) {
            keptTexts[kept] = texts[j];
            keptPaths[kept] = textPaths[j];
            keptOwners[kept] = textOwners[j];
            kept++;
          }
        }
        texts = keptTexts;
        textPaths = keptPaths;
        textOwners = keptOwners;
      }
    }
    ResourceUtil.clearCaches();
  }

  /**
   * Unlike releaseByTag, this also resets imageBytes to zero directly, since every image is
   * dropped at once.
   */
  public static void clearAll() {
    handles = null;
    handleFlags = null;
    handleOpen = null;
    handleOwners = null;
    handleKeys = null;
    images = null;
    imageKeys = null;
    imageOwners = null;
    imageBytes = 0;
    dataBlobs = null;
    dataKeys = null;
    dataOwners = null;
    texts = null;
    textPaths = null;
    textOwners = null;
    ResourceUtil.clearCaches();
  }
  
  /**
   * 基于这个路径生成的 SpriteSheet 被缓存了吗?
   * 如果缓存了，就返回缓存的内容
   * 如果没有，就新开一个缓存
   */
  public static SpriteSheet acquireHandle(String key, String basePath,
      String[] names, String[] sources, int[] offsets,
      int[] indices, int spriteMode, boolean flagged,
      boolean keepCache, int tag) {
    // With the colour-table option on for one device model, the cache is neither searched nor
    // filled, so each call builds a new sheet.
    SpriteSheet handle = null;
    boolean cached = false;
    if (!GameConfig.useImgColorTable
        || !GameConfig.model.equals("N7610")) {
      for (int idx = 0; handles != null && idx < handles.length; idx++) {
        // With cutAvImg at 0, any sheet with this path matches. Above 0, the cached flag must also
        // equal the requested one and the entry must not be marked open.
        if (handles[idx] != null
            && handles[idx].path.equals(key)
            && (GameConfig.cutAvImg > 0 && flagged == handleFlags[idx] && false == handleOpen[idx] || GameConfig.cutAvImg == 0)) {
          handle = handles[idx];
          // A cached sheet loaded under a different cutAvImg setting has its images reloaded
          // before reuse.
          if (handle.loadMode != GameConfig.cutAvImg) {
            handle.loadImages(basePath, null, null, null, null,
                -1, flagged, false, tag);
          }
          cached = true;
          break;
        }
      }
    }
    // If load reports failure, the fresh sheet is still returned, without images and without being
    // cached.
    if (!cached && (handle = new SpriteSheet()).load(key)) {
      handle.loadImages(basePath, null, null, null, null, -1,
          flagged, false, tag);
      // Only non-negative tags are cached. The sheet goes at the new last slot, and the key, flag,
      // open state and owner are appended at that same index.
      if (tag >= 0
          && (!GameConfig.useImgColorTable || !GameConfig.model
          .equals("N7610"))) {
        if (handles == null) {
          handles = new SpriteSheet[1];
        } else {
          SpriteSheet[] grown = new SpriteSheet[handles.length + 1];
          System.arraycopy(handles, 0, grown, 0, handles.length);
          handles = grown;
        }
        handles[handles.length - 1] = handle;
        handleKeys = ResourceUtil.appendString(handleKeys, key);
        handleFlags = ResourceUtil
            .appendBoolean(handleFlags, flagged);
        handleOpen = ResourceUtil.appendBoolean(handleOpen,
            false);
        handleOwners = ResourceUtil.appendByte(handleOwners, tag);
      }
    }
    return handle;
  }

  /**
   * Loads under tag 0, so the image is cached and freed by releaseByTag(0) or clearAll.
   */
  public static Image getImage(String path) {
    return loadImage(path, 0);
  }

  /**
   * 先检查这个路径下的图片有没有被加载
   * 如果缓存过了，就直接返回
   * 如果没有，就开始加载图片
   */
  public static Image loadImage(String path, int tag) {
    Image image = null;
    boolean cached = false;
    // A path that is not available as a resource falls back to the same file name under /pub; for
    // example, a missing /gf/ar.png is looked up as /pub/ar.png. The cache key is the resolved
    // path.
    String fileName = path
        .substring(path.lastIndexOf('/') + 1);
    String pubPath = new StringBuffer("/pub/").append(fileName)
        .toString();
    if (!ResourceUtil.isResourceAvailable(path)) {
      path = pubPath;
    }
    for (int idx = 0; imageKeys != null && idx < imageKeys.length; idx++) {
      if (imageKeys[idx] != null
          && imageKeys[idx].equals(path)) {
        image = images[idx];
        cached = true;
        break;
      }
    }
    if (!cached) {
      image = ResourceUtil.loadImage(path);
      // A failed load returns null and leaves the cache unchanged, so the next call tries again.
      if (image == null) {
        return null;
      }
      if (GameConfig.debug) {
        System.out
            .println(new StringBuffer("载入新的图片:").append(path)
                .toString());
      }
      if (tag >= 0) {
        if (images == null) {
          images = new Image[1];
        } else {
          Image[] grown = new Image[images.length + 1];
          System.arraycopy(images, 0, grown, 0, images.length);
          images = grown;
        }
        images[images.length - 1] = image;
        imageKeys = ResourceUtil.appendString(imageKeys, path);
        imageOwners = ResourceUtil.appendByte(imageOwners, tag);
        imageBytes += image.getWidth() * image.getHeight();
      }
    }
    return image;
  }

  /**
   * Only the raw bytes are cached, under tag 0; every call decodes a new Image from them.
   */
  public static Image createImage(String path) {
    int tag = 0;
    byte[] bytes;
    return Image.createImage(
        bytes = loadBytes(path, tag), 0, bytes.length);
  }

  public static byte[] loadBytes(String path, int tag) {
    byte[] data = null;
    boolean cached = false;
    int idx = 0;
    while (dataKeys != null && idx < dataKeys.length) {
      if (dataKeys[idx] == null
          || !dataKeys[idx].equals(path)) {
        idx++;
      } else {
        // Cache hits hand back a copy, so a caller that changes the returned bytes does not alter
        // later hits.
        byte[] copy = new byte[dataBlobs[idx].length];
        System.arraycopy(dataBlobs[idx], 0, copy, 0,
            dataBlobs[idx].length);
        data = copy;
        cached = true;
        break;
      }
    }
    if (!cached) {
      // Image and .gf files are read through ResourceUtil.loadBytes; every other extension goes
      // through readFile.
      if (path.toLowerCase().endsWith(".gf")
          || path.toLowerCase().endsWith(".png")
          || path.toLowerCase().endsWith(".jpg")) {
        data = ResourceUtil.loadBytes(path);
      } else {
        data = ResourceUtil.readFile(path);
      }
      if (data == null) {
        return null;
      }
      if (tag >= 0) {
        if (dataBlobs == null) {
          dataBlobs = new byte[1][];
        } else {
          byte[][] grown = new byte[dataBlobs.length + 1][];
          System.arraycopy(dataBlobs, 0, grown, 0,
              dataBlobs.length);
          dataBlobs = grown;
        }
        // On a miss, the loaded array itself is stored and returned.
        dataBlobs[dataBlobs.length - 1] = data;
        dataKeys = ResourceUtil.appendString(dataKeys, path);
        dataOwners = ResourceUtil.appendByte(dataOwners, tag);
      }
    }
    return data;
  }

  /**
   * 加载文本，并对文本解密
   * 缓存这份文本，下次再使用时直接从缓存读取
   * @param path 文本文件的路径
   * @param useBin 为 true 时把 .txt 路径换成 .bin 读取
   * @param group 缓存分组，小于 0 时不缓存
   * @return 文本内容，文件不存在时返回 null
   */
  public static String loadText(String path, boolean useBin, int group) {
    String text = null;
    // The cache is keyed by the path as given, before any extension rewrite. A ".txt" path read
    // from its ".bin" form is therefore found again under the ".txt" name.
    String originalPath = path;
    boolean cached = false;
    for (int idx = 0; textPaths != null && idx < textPaths.length; idx++) {
      if (textPaths[idx] != null
          && textPaths[idx].equals(path)) {
        text = texts[idx];
        cached = true;
        break;
      }
    }
    // 解密文本，并把文本缓存起来
    if (!cached) {
      // The empty-path check runs only on a cache miss, so it never blocks a cached entry.
      if (path == null || path.equals("")) {
        return null;
      }

      // 路径处理（如果需要，将.txt转换为.bin）
      if (useBin && path.endsWith(".txt")) {
        path = new StringBuffer(String.valueOf(path.substring(0, path.length() - 4))).append(".bin").toString();
      }
      byte[] bytes;
      if ((bytes = ResourceUtil.readFile(path)) == null) {
        System.out.println(new StringBuffer(String.valueOf(path)).append("文件不存在").toString());
        // After a failed read, a path not ending in .bin is retried with its extension replaced by
        // .bin, so "x.dat" becomes "x.bin". A .bin path is retried as .txt. If there is no dot
        // after the first character, the same path is read again.
        if (!path.toLowerCase().endsWith(".bin")) {
          // 尝试读取另一个相关文件（.bin <-> .txt）
          int lastIndexOf;
          if ((lastIndexOf = path.lastIndexOf('.')) > 0) {
            path = new StringBuffer(String.valueOf(path.substring(0, lastIndexOf))).append(".bin").toString();
          }
          bytes = ResourceUtil.readFile(path);
        } else {
          // 如果原始文件是.bin，则尝试查找.txt文件
          if (path.toLowerCase().endsWith(".bin")) {
            int lastIndexOf;
            if ((lastIndexOf = path.lastIndexOf('.')) > 0) {
              path = new StringBuffer(String.valueOf(path.substring(0, lastIndexOf))).append(".txt").toString();
            }
            bytes = ResourceUtil.readFile(path);
          } else {
            System.out.println(new StringBuffer(String.valueOf(path)).append("文件不存在").toString());
            return null;
          }
        }
      }
      if (bytes == null) {
        System.out.println(new StringBuffer(String.valueOf(path)).append("文件不存在").toString());
        return null;
      }

      // 对bin文件解密（txt文件不需要解密）
      if (!path.toLowerCase().endsWith(".txt")) {
        if (ResourceUtil.cipherKey != null) {
          short keyPos = 0; 
          for (int idx = 0; idx < bytes.length; idx++) {
            bytes[idx] -= ResourceUtil.cipherKey[keyPos];
            if (keyPos < ResourceUtil.cipherKey.length - 1) {
              keyPos++;
            } else {
              keyPos = 0;
            }
          }
        }
        // 如果解密密钥未初始化，则每个字节加上10
        else {
          for (int idx = 0; idx < bytes.length; idx++) {
            bytes[idx] += 10;
          }
        }
      }

      // 转成字符串
      try {
        // If decoding throws, the exception is printed and text stays null.
        text = new String(bytes, "UTF-8");
      } catch (UnsupportedEncodingException e1) {
        e1.printStackTrace();
      } catch (Exception e2) {
        e2.printStackTrace();
      }

      // A negative group returns the text without caching it, so each such call reads and decodes
      // the file again.
      if (group >= 0) {
        if (texts == null) {
          texts = new String[1];
        } else {
          String[] grown = new String[texts.length + 1];
          System.arraycopy(texts, 0, grown, 0,
              texts.length);
          texts = grown;
        }
        texts[texts.length - 1] = text;
        ResourceCache.textPaths = ResourceUtil.appendString(
            ResourceCache.textPaths, originalPath);
        textOwners = ResourceUtil.appendByte(textOwners, group);
      }
    }
    return text;
  }
}
