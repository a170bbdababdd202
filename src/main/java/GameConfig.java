/**
 * 机型与运行配置（全部静态），由 loadConfig() 从 /bin/config.txt 读取，load() 再读 /bin/myConfig.txt
 */
public final class GameConfig {

    /** 机型名，""为通用机型 */
    public static String model = "";
    /** 机型编号（计费指令用） */
    public static String modelNo;
    /** 释放资源后多等待一会儿 */
    public static boolean moreSleep;
    /** 进入战斗前先卸载地图资源 */
    public static boolean unloadBeforeBattle;
    /** 调试模式：读 .txt/.png 原文件、跳过 logo、关闭遇敌等 */
    public static boolean allowDebug;
    /** 画出调试框 */
    public static boolean debug;
    /** 使用开场动画和封面 */
    public static boolean useStart;
    /** 显示版权信息 */
    public static boolean needCopyRight;
    /** 允许音乐（启动时询问是否开启音乐） */
    public static boolean allowMusic;
    /** 音乐开关 */
    public static boolean musicEnabled = true;
    /** 音量 0~100 */
    public static byte musicVolume;
    /** 资源缓存开关及其缓存组 */
    public static boolean cacheTxt;
    /**
     * Group numbers are handed to ResourceCache with each cached load, as SpriteSheet does with
     * cacheAvGroup.
     */
    public static int cacheTxtGroup;
    public static boolean cacheMap;
    public static int cacheMapGroup;
    public static boolean cacheAv;
    public static int cacheAvGroup;
    public static boolean cacheMusic;
    public static int cacheMusicGroup;
    /** 使用图片调色表 */
    public static boolean useImgColorTable;
    /** 预先切图方式，0为drawRegion */
    public static byte cutAvImg;
    /**
     * Read like cutAvImg, each from its own key.
     */
    public static byte cutMapImg;
    public static byte cutImg;
    /** 列表显示方式：1文字 2图标 3图标加文字 */
    public static byte pansShowType;
    /** 存档个数 */
    public static byte rmsCount;
    /** 屏幕尺寸 {宽,高}，大于0时覆盖默认值 */
    public static short[] screenSize;
    /** logo 图片、显示时间、背景色 */
    public static String[] logo;
    public static short[] logoTime;
    public static int[] logoBgColor;
    /** 破解检测类名 */
    public static String[] crack;
    public static boolean specialMode;
    /** 地图卷屏查看模式及步长 */
    public static boolean scrollMapMode;
    /**
     * Read as an int from the scrollStep key, for use with scrollMapMode.
     */
    public static int scrollStep;
    /** 停止音乐时不关闭播放器 */
    public static boolean notUseMusicClose;
    /** 快捷栏锁定 */
    public static boolean quickBarLocked;

    public static void loadConfig() {
        // Each call reads the file again and reassigns every field below; only model keeps its
        // previous value when its key is missing.
        String s = ResourceUtil.readText("/bin/config.txt");
        String v;
        if ((v = ResourceUtil.getValue(s, "model")) != null) {
            model = v;
        }
        // Assigned without the null check used for model, so a missing key replaces any earlier
        // value.
        modelNo = ResourceUtil.getValue(s, "modelNo");
        moreSleep = ResourceUtil.isFlagSet(s, "moreSleep");
        unloadBeforeBattle = ResourceUtil.isFlagSet(s, "unloadBeforeBattle");
        allowDebug = ResourceUtil.isFlagSet(s, "allowDebug");
        debug = ResourceUtil.isFlagSet(s, "debug");
        useStart = ResourceUtil.isFlagSet(s, "useStart");
        needCopyRight = ResourceUtil.isFlagSet(s, "needCopyRight");
        allowMusic = ResourceUtil.isFlagSet(s, "allowMusic");
        cacheTxt = ResourceUtil.isFlagSet(s, "cacheTxt");
        cacheTxtGroup = ResourceUtil.getIntValue(s, "cacheTxtGroup");
        cacheMap = ResourceUtil.isFlagSet(s, "cacheMap");
        cacheMapGroup = ResourceUtil.getIntValue(s, "cacheMapGroup");
        cacheAv = ResourceUtil.isFlagSet(s, "cacheAv");
        cacheAvGroup = ResourceUtil.getIntValue(s, "cacheAvGroup");
        cacheMusic = ResourceUtil.isFlagSet(s, "cacheMusic");
        cacheMusicGroup = ResourceUtil.getIntValue(s, "cacheMusicGroup");
        useImgColorTable = ResourceUtil.isFlagSet(s, "useImgColorTable");
        cutAvImg = ResourceUtil.getByteValue(s, "cutAvImg");
        cutMapImg = ResourceUtil.getByteValue(s, "cutMapImg");
        cutImg = ResourceUtil.getByteValue(s, "cutImg");
        pansShowType = ResourceUtil.getByteValue(s, "pansShowType");
        rmsCount = ResourceUtil.getByteValue(s, "rmsCount");
        // Array values are stored as returned; the field comments give their meaning.
        screenSize = ResourceUtil.getShortArrayValue(s, "screenSize");
        logo = ResourceUtil.getStringArrayValue(s, "logo");
        logoTime = ResourceUtil.getShortArrayValue(s, "logoTime");
        logoBgColor = ResourceUtil.getIntArrayValue(s, "logoBgColor");
        crack = ResourceUtil.getStringArrayValue(s, "crack");
        specialMode = ResourceUtil.isFlagSet(s, "specialMode");
        scrollMapMode = ResourceUtil.isFlagSet(s, "scrollMapMode");
        scrollStep = ResourceUtil.getIntValue(s, "scrollStep");
        notUseMusicClose = ResourceUtil.isFlagSet(s, "notUseMusicClose");
    }

    /**
     * Kept only to build the record names in load.
     */
    private static String gameName;
    public static boolean useTouchScreen;
    public static boolean useRmsImage;
    public static boolean skipFrame;
    /**
     * Starts false, but load reassigns it from myConfig.txt.
     */
    public static boolean alwaysWalkBattle = false;
    public static String menuBack;

    public static void load() {
		// Runs first because the model and rmsCount adjustments below overwrite values that
		// loadConfig sets.
		loadConfig();
        String myConfig = ResourceUtil.readText("/bin/myConfig.txt");
        musicVolume = ResourceUtil.getByteValue(myConfig, "musicVolumn");
        useTouchScreen = ResourceUtil.isFlagSet(myConfig, "useTouchScreen");
        useRmsImage = ResourceUtil.isFlagSet(myConfig, "useRmsImg");
        skipFrame = ResourceUtil.isFlagSet(myConfig, "skipFrame");
        byte chatModeMax;
        // Only a positive value replaces GameScene.fadeMax; 0 leaves the existing value.
        if((chatModeMax = ResourceUtil.getByteValue(myConfig, "chatModeHMax")) > 0)	GameScene.fadeMax = chatModeMax;
        ImageSprite.mode = ResourceUtil.getByteValue(myConfig, "boxModal");
        alwaysWalkBattle = ResourceUtil.isFlagSet(myConfig, "alwWalkBattle");
        menuBack = ResourceUtil.getValue(myConfig, "menuBack");
        // On the N7610 model, all four caches are forced on with groups 10 to 13, whatever
        // config.txt said.
        if(model.equals("N7610"))
        {
            cacheTxt = true;	cacheTxtGroup = 10;
            cacheMap = true;	cacheMapGroup = 11;
			cacheAv = true;		cacheAvGroup = 12;
            cacheMusic = true;	cacheMusicGroup = 13;
        }
		// Without a gameName key the SaveManager names stay as they are; with "abc" the records
		// become "abcmv" and "abcSms".
		if((gameName = ResourceUtil.getValue(myConfig, "gameName")) != null)
        {
            SaveManager.mainRecordName = gameName + "mv";
			SaveManager.shopRecordName = gameName + "Sms";
			SaveManager.gameName = gameName;
        }
        // A zero rmsCount becomes 1, so initSlots always gets at least one slot from it.
        if(rmsCount == 0)	rmsCount = 1;
        SaveManager.initSlots(rmsCount);
    }
}
