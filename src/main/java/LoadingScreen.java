/*
 * Runs a loading job on its own thread while the canvas thread paints a progress bar and a random
 * tip. run picks the job from GameCanvas state in a fixed order: the menu screen's game load, then
 * entering a scene when there is no fight, then loading a battle. Loading code raises progress.
 * paint moves displayedProgress toward 100, and once both are 100 it counts tickLimit more paints
 * before it sets finished. On the paint after that it sets the owner's next state, clears the
 * owner's reference to this screen and frees cached resources.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LoadingScreen implements Runnable {

    private Thread thread;
    private Image frameImage;
    private Image barImage;
    byte progress;//总进度
    private byte displayedProgress;//显示的进度

    /**
     * Static, so the tips file is read only once and every instance shares it.
     */
    private static String[] tips;
    private String[] currentTip = null;
    private boolean finished;
    private byte tickCounter;
    private byte tickLimit;

    public LoadingScreen() {
        currentTip = null;
        if (tips == null) {
            // Split into tip strings by ResourceUtil.readStrings using the "tip:", "end" and "="
            // markers.
            tips = ResourceUtil.readStrings(ResourceUtil.readText("/bin/tips.txt"), "tip:", "end", "=");
        }

        frameImage = ResourceCache.loadImage("/gf/load.png", 0);
        barImage = ResourceCache.loadImage("/gf/loading.png", 0);

        finished = false;
    }

    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * tickLimit is set only after the load call returns. It is the number of extra paints held at
     * 100 percent: 10 after the menu's load and 5 otherwise.
     */
    public final void run() {
        if (GameCanvas.instance.menuScreen != null) {
            GameCanvas.instance.menuScreen.loadGameScene();//加载游戏数据
            tickLimit = 10;
        } else if (GameCanvas.instance.scene != null && GameCanvas.instance.scene.fightScreen == null) {
            //<editor-fold defaultstate="collapsed" desc="进入新场景">
            GameCanvas.instance.scene.enterScene();//加载地图数据
            tickLimit = 5;
            //</editor-fold>
        } else if (GameCanvas.instance.scene != null && GameCanvas.instance.scene.fightScreen != null) {
            //<editor-fold defaultstate="collapsed" desc="进入战斗">
            GameCanvas.instance.scene.fightScreen.loadBattle();
            tickLimit = 5;
            //</editor-fold>
        }
    }

    public final void paint(Graphics g) {
        UiPainter.fillScreen(g, 0);
        // Jumps to the real progress if it is behind. Otherwise it creeps up 5 every second frame
        // to at most 100, so the display can run ahead of the real progress.
        if (displayedProgress < progress) {
            displayedProgress = progress;
        } else if (GameCanvas.instance.frameCount % 2 == 0 && displayedProgress < 100) {
            displayedProgress += 5;
            if (displayedProgress > 100) {
                displayedProgress = 100;
            }
        }
        if (frameImage != null && barImage != null) {
            // The bar is anchored at its bottom centre, 10 pixels above the screen bottom. The
            // clip shows a share of its width equal to the percentage: a 200-pixel bar at 50 shows
            // 100 pixels. The full screen clip is set again afterward.
            g.drawImage(frameImage, GameCanvas.instance.getWidth() / 2, GameCanvas.instance.getHeight() - 10, 33);
            g.setClip(GameCanvas.instance.getWidth() / 2 - barImage.getWidth() / 2, GameCanvas.instance.getHeight() - 10 - barImage.getHeight(), barImage.getWidth() * displayedProgress / 100, barImage.getHeight());
            g.drawImage(barImage, GameCanvas.instance.getWidth() / 2, GameCanvas.instance.getHeight() - 10, 33);
            g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        } else {
            // Used when either image failed to load. It draws text at the bottom-right corner, a
            // yellow track, and a red line over the loaded share.
            short w = (short) (GameCanvas.instance.getWidth() - 40);
            g.setColor(16777215);
            g.drawString("\u8bfb\u53d6\u4e2d...", GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight(), 40);
            UiPainter.drawColorLine(g, (GameCanvas.instance.getWidth() - w) / 2, GameCanvas.instance.getHeight() - WidgetUtil.rowHeight - 2, (GameCanvas.instance.getWidth() + w) / 2, GameCanvas.instance.getHeight() - WidgetUtil.rowHeight - 2, 16776960);
            UiPainter.drawColorLine(g, (GameCanvas.instance.getWidth() - w) / 2, GameCanvas.instance.getHeight() - WidgetUtil.rowHeight - 2, (GameCanvas.instance.getWidth() - w) / 2 + w * displayedProgress / 100, GameCanvas.instance.getHeight() - WidgetUtil.rowHeight - 2, 16711680);
        }
        if (tips != null && currentTip == null) {
            // A tip is chosen once per instance and wrapped to the screen width less 20.
            int i = Math.abs(GameCanvas.random.nextInt()) % tips.length;
            currentTip = ResourceUtil.wrapText(tips[i], GameCanvas.instance.getWidth() - 20);
        }
        if (currentTip != null) {
            g.setColor(16773120);
            for (int j = 0; j < currentTip.length; j++) {
                g.drawString(currentTip[j], GameCanvas.instance.getWidth() / 2, 10 + j * WidgetUtil.rowHeight, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // Tests the same three states in the same order as run, so the owner that started the job
        // is the one released.
        if (finished) {
            if (GameCanvas.instance.menuScreen != null) {
                if (GameConfig.useStart) {
                    GameCanvas.instance.menuScreen.state = GameMenu.stateOpening;
                } else {
                    GameCanvas.instance.menuScreen.state = GameMenu.stateMenu;
                }
                GameCanvas.instance.menuScreen.loadingScreen = null;
            } else if (GameCanvas.instance.scene != null && GameCanvas.instance.scene.fightScreen == null) {
                GameScene.state = 2;
                GameScene.subState = 0;
                GameCanvas.instance.scene.loadingView = null;
            } else if (GameCanvas.instance.scene != null && GameCanvas.instance.scene.fightScreen != null) {
                BattleScene.state = 1;
                GameCanvas.instance.scene.fightScreen.active = true;
                GameCanvas.instance.scene.fightScreen.loadingScreen = null;
                Main.self.playMusic(GameData.battleMusic, -1, GameConfig.musicVolume);
                if (GameConfig.moreSleep) {
                    GameCanvas.sleep(200, false);
                }

            }
            // Cached resources with tag 0 are released except on the one model string checked.
            if (!GameConfig.model.equals("N7610")) {
                ResourceCache.releaseByTag(0);
            }
            Cleaner.clean();
        }
        // The finish condition needs the real progress to be 100 as well, and progress is never
        // raised in this class. tickCounter goes back to 0 once finished is set.
        if (displayedProgress == 100 && progress == displayedProgress) {//加载结束

            if (++tickCounter >= tickLimit) {
                finished = true;
                tickCounter = 0;
            }
        }
    }
}
