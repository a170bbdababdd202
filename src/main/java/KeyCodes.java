/**
 * 软键键值（GameCanvas 把按键统一成这两个值再交给各界面）
 */
public final class KeyCodes {

    /** 左软键：确定 */
    public static final int leftSoftKey = -6;
    /** 右软键：返回 */
    public static final int rightSoftKey = -7;
}
