public final class GameConfig2 {

    private static String gameName;
    public static boolean useTouchScreen;
    public static boolean useRmsImage;
    public static boolean skipFrame;
    public static boolean alwaysWalkBattle = false;
    public static String menuBack;

    public static void load() {
		GameConfig.loadConfig();
        String ms;
        ms = ResourceUtil.readText("/bin/myConfig.txt");
        GameConfig.musicVolume = ResourceUtil.getByteValue(ms, "musicVolumn");
        useTouchScreen = ResourceUtil.isFlagSet(ms, "useTouchScreen");
        useRmsImage = ResourceUtil.isFlagSet(ms, "useRmsImg");
        skipFrame = ResourceUtil.isFlagSet(ms, "skipFrame");
        byte chatModeMax;
        if((chatModeMax = ResourceUtil.getByteValue(ms, "chatModeHMax")) > 0)	GameScene.fadeMax = chatModeMax;
        ImageSprite.mode = ResourceUtil.getByteValue(ms, "boxModal");
        alwaysWalkBattle = ResourceUtil.isFlagSet(ms, "alwWalkBattle");
        menuBack = ResourceUtil.getValue(ms, "menuBack");
        if(GameConfig.model.equals("N7610"))
        {
            GameConfig.cacheTxt = true;	GameConfig.cacheTxtGroup = 10;
            GameConfig.cacheMap = true;	GameConfig.cacheMapGroup = 11;
			GameConfig.cacheAv = true;		GameConfig.cacheAvGroup = 12;
            GameConfig.cacheMusic = true;	GameConfig.cacheMusicGroup = 13;
        }
		if((gameName = ResourceUtil.getValue(ms, "gameName")) != null)
        {
            SaveManager.mainRecordName = gameName + "mv";
			SaveManager.shopRecordName = gameName + "Sms";
			SaveManager.gameName = gameName;
        }
        if(GameConfig.rmsCount == 0)	GameConfig.rmsCount = 1;
        SaveManager.initSlots(GameConfig.rmsCount);
    }
}
