/*
 * Shows a sequence of logos, each one either an image (.gf or .png) or an animation (.av). The
 * paths, display times in milliseconds and background colours come from AppConfig when it defines
 * logos, and from GameConfig otherwise. The three arrays are read at the same index. paint does
 * the work: it loads each entry once when it is first reached, draws it, and moves to the next
 * entry once its time has passed. After the last entry, finish opens the sound settings or the
 * cover screen and frees cached resources.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

    private Image currentImage;
    private AnimatedSprite animation;
    private boolean[] played;
    private byte index;
    private String[] paths;
    private short[] durations;
    private int[] backgroundColors;
    private long startTime;
    private boolean started;

    public SplashScreen() {
        if (AppConfig.logos != null) {
            paths = AppConfig.logos;
            durations = AppConfig.logoTimes;
            backgroundColors = AppConfig.logoBgColors;
        } else {
            paths = GameConfig.logo;
            durations = GameConfig.logoTime;
            backgroundColors = GameConfig.logoBgColor;
        }

        if (paths != null) {
            played = new boolean[paths.length];
        }
    }

    /**
     * When debugging is allowed, each tick skips straight to finish.
     */
    protected final void tick() {
        if (GameConfig.allowDebug) {
            finish();
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        // With no paths or times configured, the next screen is opened at once.
        if (paths == null || durations == null) {
            finish();
            return;
        }
        UiPainter.fillScreen(g, backgroundColors[index]);
        if (!played[index]) {
            // The extension test ignores case.
            if (paths[this.index].toLowerCase().endsWith(".av")) {
                animation = new AnimatedSprite();
                animation.load(paths[this.index], null);

                if (animation.data != null) {
                }
                animation.setPosition(GameCanvas.instance.getWidth() / 2, GameCanvas.instance.getHeight() / 2);
            } else {
                if (paths[this.index].toLowerCase().endsWith(".gf") || paths[this.index].toLowerCase().endsWith(".png")) {
                    currentImage = ResourceUtil.loadImage(paths[this.index]);

                    // This time is replaced when the timer actually starts below, because started
                    // is still false.
                    startTime = System.currentTimeMillis();
                }
            }
            played[this.index] = true;
        }
        if (paths[this.index].toLowerCase().endsWith(".gf") || paths[this.index].toLowerCase().endsWith(".png")) {
            if (currentImage != null) {
                g.drawImage(currentImage, GameCanvas.instance.getWidth() / 2, GameCanvas.instance.getHeight() / 2, 3);
            }
            // The first draw starts the timer. Example: with a time of 2000, the index moves on
            // once more than 2000 ms have passed since then.
            if (!started) {
                startTime = System.currentTimeMillis();
                started = true;
            } else if (System.currentTimeMillis() - startTime > durations[index]) {
                if (index < paths.length - 1) {
                    index++;
                    started = false;
                } else {
                    finish();
                }
            }
        } else if (paths[this.index].toLowerCase().endsWith(".av")) {
            if (animation != null) {
                animation.paint(g);
                // Steps animation 0 on every third frame until its last frame. Only then does the
                // timer start, and the last frame stays up for the entry's time.
                if (animation.getFrameIndex() < animation.getAnimFrameCount(0) - 1) {
                    if (GameCanvas.instance.frameCount % 3 == 0) {
                        animation.nextFrame(false);
                    }
                } else if (!started) {
                    startTime = System.currentTimeMillis();
                    started = true;
                } else if (System.currentTimeMillis() - startTime > durations[index]) {
                    if (index < paths.length - 1) {
                        index++;
                        started = false;
                    } else {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Static, so it is called the same way from tick and from paint.
     */
    private static void finish() {
        if (GameConfig.allowMusic) {
            Main.self.showSoundSet();
        } else {
            Main.self.showCover();
        }
        if (!GameConfig.model.equals("N7610")) {
            ResourceCache.releaseByTag(0);
        }
        Cleaner.clean();
    }
}
