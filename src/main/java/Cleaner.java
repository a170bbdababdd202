/*
 * Loads a bundled resource pack into memory once and serves copies of its entries by path, and
 * offers calls that ask the VM to collect garbage. init fills the parallel names and datas arrays,
 * setEnabled switches lookups on, and containsResource and readResource search those arrays.
 * Because enabled starts false, every lookup misses until setEnabled(true) is called.
 */
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * 资源包读取与内存回收
 * 资源包格式：条目数(short)，每条为 路径(UTF) + 长度(int) + 数据
 */
public final class Cleaner {

    private static boolean enabled;
    private static String[] names;
    private static byte[][] datas;

    /** 打开资源包，没有资源包时什么也不做 */
    public static void init(String path) {
        // getResourceAsStream resolves path relative to this class's package unless it starts with
        // "/".
        InputStream in = new Cleaner().getClass().getResourceAsStream(path);
        if (in == null) {
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(in);
            // A negative count throws on array creation; the catch below then clears both arrays.
            int count = dis.readShort();
            names = new String[count];
            datas = new byte[count][];
            for (int i = 0; i < count; i++) {
                names[i] = dis.readUTF();
                datas[i] = new byte[dis.readInt()];
                dis.readFully(datas[i]);
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing both arrays makes indexOf return -1, so a partly read pack is never served.
            names = null;
            datas = null;
        }
    }

    public static void setEnabled(boolean b) {
        enabled = b;
    }

    private static int indexOf(String path) {
        // The loop condition folds in the disabled, null-path and no-pack cases, which all fall
        // through to -1.
        for (int i = 0; enabled && path != null && names != null && i < names.length; i++) {
            if (path.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }

    public static boolean containsResource(String path) {
        return indexOf(path) >= 0;
    }

    public static byte[] readResource(String path) {
        int i = indexOf(path);
        if (i < 0) {
            return null;
        }
        // Hands out a copy, so callers may change the bytes without altering the stored entry.
        byte[] b = new byte[datas[i].length];
        System.arraycopy(datas[i], 0, b, 0, b.length);
        return b;
    }

    /** 回收内存 */
    public static void collect() {
        System.gc();
    }

    public static void clean() {
        collect();
    }

    public static void cleanup() {
        collect();
    }
}
