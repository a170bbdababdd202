/**
 * PNG 数据处理（原地修改，长度不变）
 */
public final class PngTools {

    /**
     * Built on first use by crc, then reused.
     */
    private static int[] crcTable;

    /**
     * 按 argb 的 alpha 值（0 不变，255 全透明）淡化索引色 PNG 的透明表 tRNS，并重算该块的 CRC
     * @param colors 要淡化的调色板颜色(RGB)，null 为全部
     */
    public static void applyAlpha(byte[] png, int[] colors, long argb) {
        // The top byte of argb is the fade amount.
        int alpha = (int) (argb >>> 24) & 0xFF;
        int plte = -1;
        // Walks the chunks after the 8-byte signature; each has a length, a type, len data bytes
        // and a 4-byte CRC, so the next chunk starts len + 12 further on.
        for (int p = 8; p + 12 <= png.length; ) {
            int len = readInt(png, p);
            String type = new String(png, p + 4, 4);
            if (type.equals("PLTE")) {
                plte = p + 8;
            } else if (type.equals("tRNS") && plte >= 0) {
                for (int i = 0; i < len; i++) {
                    // Reads four bytes starting one before palette entry i and keeps the low
                    // three, which are that entry's RGB.
                    int rgb = readInt(png, plte + i * 3 - 1) & 0xFFFFFF;
                    if (colors == null || ResourceUtil.containsInt(colors, rgb)) {
                        // Scales each entry by (255 - alpha) / 255; for example 200 with alpha 128
                        // becomes 200 * 127 / 255 = 99.
                        png[p + 8 + i] = (byte) ((png[p + 8 + i] & 0xFF) * (255 - alpha) / 255);
                    }
                }
                // The CRC covers the type and data bytes, then is written back big-endian after
                // the data.
                int crc = crc(png, p + 4, len + 4);
                for (int i = 0; i < 4; i++) {
                    png[p + 8 + len + i] = (byte) (crc >>> (24 - 8 * i));
                }
            }
            p += len + 12;
        }
    }

    private static int readInt(byte[] b, int p) {
        return ((b[p] & 0xFF) << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
    }

    private static int crc(byte[] b, int off, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    // Builds the table for CRC-32 with the reflected polynomial used by PNG.
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        // Starts with all ones and complements the result, as PNG's CRC requires.
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            c = crcTable[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }
}
