/*
 * MIDlet entry point: the constructor builds the canvas, loads configuration, applies JAD property
 * overrides and then picks the first screen before starting the canvas and showing it. Screen
 * changes work by setting GameCanvas.phase and replacing the canvas's splash, menu or scene
 * objects, with a cache and memory cleanup before the menu and before loading. playMusic records
 * the track, loop count and volume in statics, so startApp can replay them after pauseApp has
 * stopped and released the player.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
   	public static Display display;
    GameCanvas screen;
    /**
     * Set first in the constructor; showLogo reaches showSoundSet and showCover through it.
     */
    public static Main self;
    public static MidiPlayer musicMaster;
    
    
    /** 保存用户游戏角色名 */
    public static String roleName = "";
    
    /** 新游戏是否开始 */
    boolean newGameStarted;
    /** 是否读取存档 */
    boolean loadPending;
    /** 要读取的存档位 */
    byte loadSlot;
    /** 当前背景音乐 */
    static String musicName;
    /**
     * Defaults passed by startApp before any track has played; playMusic ignores them then because
     * musicName is still null.
     */
    static int musicLoops = -1;
    static int musicVolume;
    
    //这两个数是用来做测试的
    static String testScene = null;
    static String testTeam = null;
    
    
    /**
     * MIDlet 构造函数
     */
    public Main() {
        self = this;
        display = Display.getDisplay(this);
        
        // The canvas must exist before the screen-size overrides further down write into it.
        screen = new GameCanvas();
        
        Cleaner.init("/00");
        Cleaner.setEnabled(true);
        
        GameConfig.load();
        // GameConfig.load must leave model non-null, because equals is called on it here and again
        // in showCover, newGame and continueGame.
        if(GameConfig.model.equals("E2") || GameConfig.model.equals("V8")){
            GameCanvas.specialModel = true;
        }
        
        AppConfig.load("/01.txt");
        
        //可以在jad中设置cid
        String cid = getAppProperty("cid");
        String sid = getAppProperty("sid");
        // A channel id is taken only at exactly two characters, so "1" or "123" leaves the
        // configured value in place.
        if(cid!=null && cid.length()==2){
            AppConfig.channelId = cid;
        }
        // A JAD sid takes precedence; the sub-channel file is read only when the property is
        // absent.
        if(sid!=null){
            AppConfig.extraParam = sid;
        }else{
            AppConfig.loadExtra("/bin/subChannels.txt");
        }
        //可以在jad中设置needCopyRight以控制版权信息打开还是关闭
        String visibleCopyRight = getAppProperty("needCopyRight");
        if(visibleCopyRight!=null){
            byte value = ResourceUtil.parseByte(visibleCopyRight);
            GameConfig.needCopyRight = value>0;
        }
        
        //可以在jad中设置freeCode
        String freeCode = getAppProperty("freeCode");
        if(freeCode!=null){
            // Only "10" and "100" change anything; any other freeCode is just printed.
            if(freeCode.equals("10")){
                AppConfig.smsPhoneNum = "10660000000";
            }else if(freeCode.equals("100")){
                ShopScreen.active = false;
            }
            System.out.println("freeCode="+freeCode);
        }
        //可以在jad中设置testScene
        testScene = getAppProperty("testScene");
        //可以在jad中设置testTeam
        testTeam = getAppProperty("testTeam");
        System.out.println("testScene="+testScene);
        System.out.println("testTeam="+testTeam);
        
        // 配置中的屏幕尺寸大于0时覆盖默认值
        if(GameConfig.screenSize != null){
            // Each dimension is overridden on its own and only when positive, so a value of 0
            // keeps the canvas default for that axis.
            if(GameConfig.screenSize[0] >0){
                screen.screenWidth = GameConfig.screenSize[0];
            }
            if(GameConfig.screenSize[1] >0){
                screen.screenHeight = GameConfig.screenSize[1];
            }
        }
        
        GameCanvas.setup((short[][])null);
        // showLogo sets the phase and any splash screen before the canvas starts and becomes
        // current.
        showLogo();
        screen.start();
		display.setCurrent(screen);
	}
	
	public void showSoundSet(){
	    GameCanvas.phase = 1;
	}
	
	/** 显示 logo */
	public void showLogo() {
	    // Logs the logo list with a comma after every entry except the last.
	    String[] logos = AppConfig.logos;
        String label = "SmsConfig.logos";
        if(logos == null){
            System.out.println(label+" is null!");
        }else{
            System.out.println(label+"={");
            for(int i=0;i<logos.length;i++){
                if(i<logos.length-1){
                    System.out.println(""+logos[i]+",");
                }else{
                    System.out.println(""+logos[i]);
                }
            }
            System.out.println(" }");
            System.out.println("length="+logos.length);
        }
        // The splash is skipped only when both logo sources are null; the sound setting comes next
        // when music is allowed, otherwise the menu.
        if(AppConfig.logos==null && GameConfig.logo==null){
            if(GameConfig.allowMusic){
                self.showSoundSet();
            }else{
                self.showCover();
            }
        }else{
            screen.splashScreen = new SplashScreen();
            GameCanvas.phase = 2;
        }
	}
	
	/**
	 * 主菜单
	 */
	public void showCover() {
	    // The old scene is reset before being dropped, and the cache is cleared on every model
	    // except "N7610".
	    if(screen.scene!=null){
	        screen.scene.reset();
	    }
	    screen.scene = null;
	    screen.splashScreen = null;
        if(!GameConfig.model.equals("N7610")){
            ResourceCache.clearAll();
        }
        Cleaner.clean();
        if(GameConfig.moreSleep){
            GameCanvas.sleep(200, true);
        }
        GameCanvas.phase = 3;
        screen.menuScreen = new GameMenu();
        screen.menuScreen.start();
	}
	
	/**
	 * 点击“新游戏”后，开始初始化剧情数据 */
    public void newGame() {
        // Music is released and the menu dropped before cleanup so their resources can go too.
        stopMusic();
        screen.menuScreen = null;
        if(!GameConfig.model.equals("N7610")){
            ResourceCache.clearAll();
        }
        Cleaner.clean();
        if(GameConfig.moreSleep){
            GameCanvas.sleep(200, true);
        }
        
        // A scene and its config are created only when none exists, so a scene kept from before is
        // reused without reloading config.
        if(GameCanvas.instance.scene==null){
            GameCanvas.instance.scene = new GameScene();
            GameData.loadConfig();
        }
        // Only newGame sets this flag; continueGame leaves it as it was.
        newGameStarted = true;
        screen.scene.startLoading();
        GameCanvas.phase = 5;
    }
    
    /**
     * 继续游戏 */
    public void continueGame(){
        stopMusic();
        screen.menuScreen = null;
        if(!GameConfig.model.equals("N7610")){
            ResourceCache.clearAll();
        }
        Cleaner.clean();
        if(GameConfig.moreSleep){
            GameCanvas.sleep(200, true);
        }
        if(GameCanvas.instance.scene==null){
            GameCanvas.instance.scene = new GameScene();
            GameData.loadConfig();
        }
        screen.scene.startLoading();
        GameCanvas.phase = 5;
    }
	
	
	/**
     * Called when this MIDlet is started for the first time, or when 
     * it is restarted.
     */
    protected void startApp() {
        // Replays the stored track; if none was stored, playMusic does nothing because the name is
        // null.
        if(screen!=null){
            screen.paused = false;
            display.setCurrent(screen);
            playMusic(musicName, musicLoops, musicVolume);
        }
    }
    /**
     * Called when this MIDlet is paused, or it is on its way to being
     * destroyed.
     */
    protected void pauseApp() {
        // Stops and releases the player but keeps musicName, loops and volume so startApp can
        // restart the same track.
        if(screen!=null){
            screen.paused = true;
            stopMusic();
        }
    }
    /**
     * Called when this MIDlet is stopped, or it is on its way to being
     * destroyed.
     * @param unconditional True indicates that this MIDlet should
     * be terminated unconditionally.
     */
    protected void destroyApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException {
        if(screen!=null){
            // The canvas is stopped and given 200 ms before the MIDlet reports itself destroyed.
            screen.stop();
            GameCanvas.sleep(200, false);
        }
        notifyDestroyed();
    }
    
    /**
     * 放音乐开始
     * @param musicName
     * @param loopCount
     * @param volume
     */
    public void playMusic(String musicName, int loopCount, int volume){
        // Nothing happens if music is disabled or the name is null or empty; an existing player is
        // stopped and released, then reloaded with the new track.
        if(GameConfig.musicEnabled){ 
            if(musicName!=null && !musicName.equals("")){
                if(musicMaster==null){
    	            musicMaster = new MidiPlayer();
    	        }else{
    	            musicMaster.stop();
    	            musicMaster.release();
    	        }
                musicMaster.load(musicName);
                musicMaster.setLoopCount(loopCount);
                musicMaster.setVolume(volume);
                musicMaster.play();
                // Stored only after play is called, so a skipped request keeps the previous track
                // for startApp.
                Main.musicName = musicName;
                Main.musicLoops = loopCount;
                Main.musicVolume = volume;
            }
        }
    }
    /**
     * 恢复播放 
     */
    public void playMusic(){
        // Resumes only a player kept by pauseMusic; after stopMusic the player is null and this
        // does nothing.
        if(musicMaster!=null){
            musicMaster.play();
        }
    }
    /**
     * 停止播放 */
    public void stopMusic(){
        if(musicMaster!=null){
            musicMaster.stop();
            musicMaster.release();
            musicMaster = null;
        }
    }
    
    /**
     * Unlike stopMusic, keeps the player so playMusic() can resume it.
     */
    public void pauseMusic(){
        if(musicMaster!=null){
            musicMaster.stop();
        }
    }

    /**
     * 停掉后台运行线程
     */
    public void stopThread() {
        if(screen!=null){
            screen.stop();
            // Waits 2000 ms after stopping, longer than the 200 ms in destroyApp.
            GameCanvas.sleep(2000, false);
        }
    }
}
