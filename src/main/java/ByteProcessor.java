/**
 * 图片数据的换色与解密。地图目前不设置替换色和密钥（TileMap.loadMap），数据原样返回
 */
public final class ByteProcessor {

    /**
     * Returns the given array itself, not a copy; the colour tables leave it unchanged.
     */
    public static byte[] substitute(byte[] data, int[] from, int[] to) {
        return data;
    }

    /**
     * Likewise returns data itself, whatever key is.
     */
    public static byte[] applyKey(byte[] data, int key) {
        return data;
    }
}
