/*
 * Shows a chapter intro screen built from one section of /bin/chapter.txt. show() creates the
 * single static instance, reads title, background, animation, text rectangle and next-scene data,
 * starts the music and an opening transition, and sets GameScene.state to 4. Each paint() draws
 * either the cover animation with a wave strip or the scrolling water tiles, then steps the title
 * image's alpha, and once that ends scrolls the wrapped text upward inside a clip rectangle. Keys
 * and touches call finish(), which frees the static background state, may queue the next scene,
 * and advances the scene script.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChapterScene {
    /**
     * Set by show() and cleared by finish(), or by show() itself when the chapter section is
     * missing.
     */
    static ChapterScene instance;
    /**
     * Set only when contentImg is "useCoverBack"; paint then uses the static cover animation
     * instead of the water tiles.
     */
    private boolean useCoverBack = false;
    private String title;
    private short titleY;
    private Image titleImage;
    private AnimatedSprite avPlayer;
    /**
     * Read whenever present, but only indexed, as [x, y], when an .av animation is named.
     */
    private short[] avPos;
    private String[] contentLines;
    /**
     * Read as [sceneId, entryPos], and used by finish() only when it has at least two entries.
     */
    private short[] nextScene;
    /**
     * Raw title file bytes, decoded again on each alpha step; when null there is no title stage
     * and the text starts at once.
     */
    private byte[] titleBytes;
    private Image fadedImage;
    private boolean fadingIn = true;
    /**
     * Starts at 255 and drops by 16 on every third frame.
     */
    private short fadeAlpha = 255;
    /**
     * Only type 1 scrolls text; scrollSpeed is the base pixels per frame and scrollStep adds 5
     * while DOWN or FIRE is held.
     */
    private byte contentShowType, scrollSpeed = 1, scrollStep;
    /**
     * Holds [x, y, width, height] of the text area.
     */
    private short[] contentRect;
    /**
     * Baseline of the first text line; it starts at the rectangle's bottom edge and only
     * decreases.
     */
    private short textY;
    private int textColor = 0xffff00;
    private int unusedCounter = 0;
    /**
     * Passed to drawWater as its mode, where only 1 moves the tiles.
     */
    private byte move;

    public final void paint(Graphics g) {
        // The clip is widened before the full-screen fill.
        g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        UiPainter.fillScreen(g, 14471551);
        if (useCoverBack) {
            boolean showSprites = false;
            boolean fade = true;
            drawCover(g, null, showSprites, null, showSprites, fade);
            // On N7370, once the text has left the area, a white block padded 10 px above and
            // below covers it; the caller's clip is saved and restored around it.
            if (GameConfig.model.equals("N7370") && textY < contentRect[1] - contentLines.length * WidgetUtil.rowHeight) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
                UiPainter.fillColorRect(g, contentRect[0], contentRect[1] - 10, contentRect[2], contentRect[3] + 20, 16777215);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        } else {
            drawWater(g, titleImage, 0, move, 1);
        }
        if (avPlayer != null) {
            avPlayer.paint(g);
            // The animation advances only on even frames.
            if (GameCanvas.instance.frameCount % 2 == 0) {
                avPlayer.nextFrame(true);
            }
        }
        Image img = null;
        // 每三帧降低一次 alpha，并用处理后的数据重新生成标题图片。
        if (titleBytes != null) {
            if (GameCanvas.instance.frameCount % 3 == 0 && fadingIn) {
                byte[] data = new byte[titleBytes.length];
                // The copy keeps titleBytes untouched, so each step starts from the original data.
                System.arraycopy(titleBytes, 0, data, 0, titleBytes.length);
                PngTools.applyAlpha(data, (int[]) null, (long) (fadeAlpha << 24));
                // Worked steps: images are built with alpha 255, 239, …, 31 and 15; after 15 the
                // value is set to 0 and the stage ends. That is 16 rebuilds over about 48 frames,
                // and alpha 0 is never applied.
                if (fadeAlpha > 16) {
                    fadeAlpha = (short) (fadeAlpha - 16);
                } else {
                    fadeAlpha = 0;
                    fadingIn = false;
                }
                fadedImage = Image.createImage(data, 0, data.length);
            }
            // Between rebuilds the last built image is drawn again.
            img = fadedImage;
        }
        if (img != null) {
            g.drawImage(img, GameCanvas.instance.getWidth() / 2, titleY, Graphics.HCENTER | Graphics.TOP);
        }
        // Text appears only after the alpha stage ends, or at once when there are no title bytes.
        if ((titleBytes != null && !fadingIn) || titleBytes == null) {
            if (contentShowType != 0 && contentShowType == 1) {
                if (contentLines != null && contentRect != null) {
                    // Holding DOWN or FIRE gives 1 + 5 = 6 px per frame instead of 1.
                    if (ResourceUtil.containsInt(GameCanvas.instance.keyState, Canvas.DOWN) || ResourceUtil.containsInt(GameCanvas.instance.keyState, Canvas.FIRE)) {
                        scrollStep = 5;
                    } else {
                        scrollStep = 0;
                    }
                    g.setClip(contentRect[0], contentRect[1], contentRect[2], contentRect[3]);
                    for (int i = 0; i < (contentLines != null ? contentLines.length : 0); i++) {
                        // A "#" line draws nothing but still takes a row, since row i is always
                        // placed at textY + i * rowHeight.
                        if (!contentLines[i].equals("#")) {
                            if (GameConfig.model.equals("N7370")) {
                                g.setColor(0x1272b6);
                                g.drawString(contentLines[i], contentRect[0] + 30, textY + i * WidgetUtil.rowHeight, Graphics.LEFT | Graphics.BOTTOM);
                            } else {
                                WidgetUtil.drawShadowedText(g, contentLines[i], contentRect[0], textY + i * WidgetUtil.rowHeight, textColor, 0, 20);
                            }
                        }
                    }
                    g.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                    // Scrolling stops once textY falls below top minus the full text height. For
                    // example, with top 10, 12 lines and a 16 px row, it stops just past 10 - 192
                    // = -182.
                    if (textY >= contentRect[1] - contentLines.length * WidgetUtil.rowHeight) {
                        textY = (short) (textY - (scrollSpeed + scrollStep));
                    }
                    if (textY < contentRect[1] - contentLines.length * WidgetUtil.rowHeight) {
                        // Anchors 33, 36 and 40 are HCENTER, LEFT and RIGHT, each combined with
                        // BOTTOM. The continue prompt shows after scrolling ends; before that, the
                        // skip label sits bottom-left on the listed models and bottom-right on all
                        // others.
                        ResourceUtil.drawOutlinedString(g, "按确定键继续", GameCanvas.instance.getWidth() / 2, GameCanvas.instance.getHeight() - 2, 16731392, 16777215, 33);
                    } else if (GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("E398") || GameConfig.model.equals("E2") || GameConfig.model.equals("V8")) {
                        ResourceUtil.drawOutlinedString(g, "跳过", 2, GameCanvas.instance.getHeight() - 2, 16731392, 16777215, 36);
                    } else {
                        ResourceUtil.drawOutlinedString(g, "跳过", GameCanvas.instance.getWidth() - 2, GameCanvas.instance.getHeight() - 2, 16731392, 16777215, 40);
                    }
                }
            }
        }
        // The particle overlay covers the whole screen, only for the cover background on these
        // models.
        if (useCoverBack && (GameConfig.model.equals("N73") || GameConfig.model.equals("E6") || GameConfig.model.equals("N5800"))) {
            GameInput.drawParticles(g, 0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight(), false);
        }
    }

    public final void handleKey(int key) {
        // Only scrolling-text scenes react. FIRE finishes only once the text has scrolled out,
        // while the right soft key skips at any point.
        if (instance != null && contentShowType != 0 && contentShowType == 1 && contentLines != null && contentRect != null) {
            if (key == Canvas.FIRE) {
                if (textY < contentRect[1] - contentLines.length * WidgetUtil.rowHeight) {
                    finish();
                }
            } else if (key == KeyCodes.rightSoftKey) {
                finish();
            }
        }
    }

    public static void show(byte chapter, boolean useBack) {
        // With useBack the current scene is paused and caches are kept; otherwise caches are
        // cleared, except on N7610.
        if (useBack) {
            GameCanvas.instance.scene.onPause();
        } else {
            if (!GameConfig.model.equals("N7610")) {
                ResourceCache.clearAll();
            }
            if (GameConfig.moreSleep) {
                GameCanvas.sleep(200, true);
            }
        }
        ChapterScene.instance = new ChapterScene();
        // 从文本配置获取指定章节。
        StringBuffer sb = new StringBuffer().append("chapter").append(chapter).append(":");
        String startTag = sb.toString();
        sb = new StringBuffer().append("chapter").append(chapter).append("End");
        String endTag = sb.toString();
        Main.self.stopMusic();
        String content = ResourceUtil.extractSection(ResourceUtil.readText("/bin/chapter.txt"), startTag, endTag);
        if (content != null) {
            ChapterScene chapterScene = ChapterScene.instance;
            chapterScene.title = ResourceUtil.getValue(content, "title");
            // Only .png or .gf titles are loaded as bytes; any other title leaves titleBytes null,
            // so no title is drawn.
            if (chapterScene.title.endsWith(".png") || chapterScene.title.endsWith(".gf")) {
                chapterScene.titleBytes = ResourceCache.loadBytes(chapterScene.title, 1);
            }
            chapterScene.titleY = ResourceUtil.getShortValue(content, "titleY");
            String contentImgName = ResourceUtil.getValue(content, "contentImg");
            chapterScene.move = ResourceUtil.getByteValue(content, "move");
            // The background is applied only when GameConfig.useStart is set; otherwise paint
            // draws water with a null image, which returns at once.
            if (contentImgName != null && !contentImgName.equals("") && GameConfig.useStart) {
                if (contentImgName.equals("useCoverBack")) {
                    chapterScene.useCoverBack = true;
                    ChapterScene.initCover();
                } else {
                    chapterScene.titleImage = ChapterScene.loadImage(contentImgName);
                }
            }
            String avName = ResourceUtil.getValue(content, "av");
            chapterScene.avPos = ResourceUtil.getShortArrayValue(content, "avPos");
            // Frames load from the av file's parent directory path with "pics/" appended;
            // animation index 3 is selected.
            if (avName != null && !avName.equals("") && avName.endsWith(".av")) {
                chapterScene.avPlayer = new AnimatedSprite();
                String base = WidgetUtil.parentDirectory(avName);
                StringBuffer frameBase = new StringBuffer().append(base);
                String framePath = frameBase.append("pics/").toString();
                chapterScene.avPlayer.loadWithFlags(avName, framePath, 0);
                chapterScene.avPlayer.setPosition(chapterScene.avPos[0], chapterScene.avPos[1]);
                chapterScene.avPlayer.setAnimIndex(3);
                chapterScene.avPlayer.visible = true;
            }
            String contentText = ResourceUtil.extractSection(content, "content:", "contentEnd");
            short[] pos = ResourceUtil.getShortArrayValue(content, "contentPos");
            chapterScene.nextScene = ResourceUtil.getShortArrayValue(content, "nextScene");
            String music = ResourceUtil.getValue(content, "music");
            chapterScene.contentShowType = ResourceUtil.getByteValue(content, "contentShowType");
            // With type 0, contentRect and contentLines stay null, so paint and handleKey skip all
            // text work.
            if (chapterScene.contentShowType != 0) {
                if (pos != null) {
                    // More than two values are taken as a full rectangle. Two values are left and
                    // top; the width mirrors the left margin and one row is left free at the
                    // bottom. For example, a 240x320 screen, {10, 40} and a 16 px row give {10,
                    // 40, 220, 264}.
                    if (pos.length > 2) {
                        chapterScene.contentRect = pos;
                    } else {
                        short left = pos[0];
                        short top = pos[1];
                        int screenWidth = GameCanvas.instance.screenWidth;
                        int width = screenWidth - (left << 1);
                        int height = GameCanvas.instance.screenHeight;
                        height -= WidgetUtil.rowHeight;
                        height -= top;
                        chapterScene.contentRect = new short[]{left, top, (short) width, (short) height};
                    }
                } else {
                    // With no position, 10 px margins are used: 240x320 with a 16 px row gives
                    // {10, 10, 220, 294}.
                    int width = GameCanvas.instance.screenWidth - 20;
                    int height = GameCanvas.instance.screenHeight;
                    height -= WidgetUtil.rowHeight;
                    height -= 10;
                    chapterScene.contentRect = new short[]{10, 10, (short) width, (short) height};
                }
                // Starting at the bottom edge makes the text rise into view from below.
                chapterScene.textY = (short) (chapterScene.contentRect[1] + chapterScene.contentRect[3]);
                if (GameConfig.model.equals("N7370")) {
                    // N7370 wraps 60 px narrower, matching its 30 px indent when drawing.
                    chapterScene.contentLines = ResourceUtil.splitAndWrap(contentText, "\r\n", chapterScene.contentRect[2] - 60);
                } else {
                    chapterScene.contentLines = ResourceUtil.splitAndWrap(contentText, "\r\n", chapterScene.contentRect[2]);
                }
            }
            Main.self.playMusic(music, -1, GameConfig.musicVolume);
            ScreenTransition.start((byte) 0);
            GameScene.state = 4;
        } else {
            // The music has already been stopped above, and nothing is shown.
            ChapterScene.instance = null;
        }
        Cleaner.collect();
    }

    private void finish() {
        // Static background state is dropped, so the next chapter rebuilds it.
        ChapterScene.resetWater();
        ChapterScene.releaseCover();
        GameInput.resetParticles();
        ChapterScene.instance = null;
        if (!GameConfig.model.equals("N7610")) {
            ResourceCache.clearAll();
        }
        Cleaner.collect();
        if (GameConfig.moreSleep) {
            GameCanvas.sleep(200, true);
        }
        // The scene change is queued only when no new game has started; both values are narrowed
        // to byte.
        if (!Main.self.newGameStarted && nextScene != null && nextScene.length >= 2) {
            GameCanvas.instance.scene.sceneId = (byte) nextScene[0];
            GameScene.entryPos = (byte) nextScene[1];
            ScreenTransition.pendingScreenChange = true;
        }
        // The closing transition uses 1, while show() starts with 0.
        ScreenTransition.start((byte) 1);
        // 触发后续场景脚本。
        if (GameScene.sceneScript != null) {
            GameScene.sceneScript.advance(0);
        }
    }

    public final void pointerPressed(int x, int y) {
        // On these models the bottom-right 32 px corner sends the left soft key, and a bottom-left
        // touch is ignored.
        if (GameConfig.model != null && (GameConfig.model.equals("L6") || GameConfig.model.equals("L7") || GameConfig.model.equals("E398") || GameConfig.model.equals("E2") || GameConfig.model.equals("V8"))) {
            if (x > GameCanvas.instance.getWidth() - 32 && y > GameCanvas.instance.getHeight() - 32) {
                this.handleKey(KeyCodes.leftSoftKey);
                return;
            }
            if (x < 32 && y > GameCanvas.instance.getHeight() - 32) {
                return;
            }
        } else {
            // Elsewhere the bottom-right 32 px corner acts as the right soft key, which skips the
            // chapter.
            if (x > GameCanvas.instance.getWidth() - 32 && y > GameCanvas.instance.getHeight() - 32) {
                this.handleKey(KeyCodes.rightSoftKey);
                return;
            }
            if (x < 32) {
                GameCanvas.instance.getHeight();
            }
        }
    }

    public static Image loadImage(String name) {
        Image image;
        // .map names go through the sprite-image loader; everything else goes through the cache
        // with flag 0.
        if (name.endsWith(".map")) {
            image = ResourceUtil.loadSpriteImage(name);
        } else {
            image = ResourceCache.loadImage(name, 0);
        }
        return image;
    }

    /**
     * Per tile [x, y]; null until the first drawWater call, which lines up three tiles ending at
     * the right edge.
     */
    private static int[][] waterPos = null;
    private static boolean[] waterFlip;

    public static void drawWater(Graphics g, Image image, int baseX, int mode, int dir) {
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int screenWidth = GameCanvas.instance.getWidth();
        if (waterPos == null) {
            // For example, a 100 px image on a 240 px screen gives x = 140, 40 and -60.
            waterPos = new int[][]{{screenWidth - width, 0}, {screenWidth - (width << 1), 0}, {screenWidth - width * 3, 0}};
        }
        if (waterFlip == null) {
            waterFlip = new boolean[]{false, true, false};
        }
        for (int i = 0; i < (waterPos != null ? waterPos.length : 0); i++) {
            // Flipped tiles go through drawImageTile; the others are drawn plainly at the top-left
            // anchor 20.
            if (waterFlip[i]) {
                ResourceUtil.drawImageTile(g, image, width, height, 0, waterPos[i][0], waterPos[i][1], 20, 2);
            } else {
                g.drawImage(image, waterPos[i][0], waterPos[i][1], 20);
            }
        }
        // Tiles move right 2 px on even frames, only in mode 1.
        if (GameCanvas.instance.frameCount % 2 == 0 && mode == 1) {
            for (int i = 0; i < (waterPos != null ? waterPos.length : 0); i++) {
                boolean offScreen = false;
                waterPos[i][0] = waterPos[i][0] + 2;
                if (waterPos[i][0] > screenWidth) {
                    offScreen = true;
                }
                if (offScreen) {
                    // 移出屏幕的水面块移到队尾，接在最后一块左侧，翻转状态与最后一块相反。
                    waterPos = ResourceUtil.removeIntArrayAt(waterPos, 0);
                    short count = (short) waterPos.length;
                    // After removal, the last entry is the leftmost tile, so the new tile sits one
                    // image width to its left. For example, with 100 px tiles at 42 and -58, it
                    // goes at -158.
                    int newX = waterPos[count - 1][0] - width;
                    waterPos = ResourceUtil.appendIntArray(waterPos, new int[]{newX, 0});
                    waterFlip = WidgetUtil.removeFirst(waterFlip, 0);
                    count = (short) waterFlip.length;
                    boolean lastVal = waterFlip[count - 1];
                    boolean flipVal = !lastVal;
                    waterFlip = ResourceUtil.appendBoolean(waterFlip, flipVal);
                    // Removal shifts the later tiles down one index, so the same index is checked
                    // again.
                    i--;
                }
            }
        }
    }

    /**
     * The next drawWater call rebuilds both arrays from the current image.
     */
    public static void resetWater() {
        waterPos = null;
        waterFlip = null;
    }

    static Image moveWater = null;
    private static WaveImageRenderer waterEffect;
    static AnimatedSprite coverAnim;

    /**
     * The water image and wave renderer are replaced on every call, but the cover animation is
     * built only once until releaseCover().
     */
    public static void initCover() {
        moveWater = ResourceCache.loadImage("/movie/moveWater.jpg", 0);
        waterEffect = new WaveImageRenderer();
        if (coverAnim == null) {
            coverAnim = new AnimatedSprite();
            String path = "/movie/coverBack.av";
            String framePath = new StringBuffer().append(WidgetUtil.parentDirectory(path)).append("pics/").toString();
            coverAnim.loadWithFlags(path, framePath, 0);
            // The animation is centred and its y sits one water-image height above the screen
            // bottom.
            coverAnim.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight - moveWater.getHeight());
        }
    }

    public static void drawCover(Graphics g, AnimatedSprite outerSprite, boolean showOuter, AnimatedSprite innerSprite, boolean showInner, boolean drawWave) {
        if (coverAnim != null) {
            coverAnim.paint(g);
        }
        // The cover animation advances itself every third frame, only when no extra sprites are
        // passed.
        if (outerSprite == null && innerSprite == null) {
            if (GameCanvas.instance.frameCount % 3 == 0) {
                coverAnim.nextFrame(true);
            }
        }
        if (outerSprite != null && showOuter) {
            outerSprite.paint(g);
        }
        if (innerSprite != null && showInner) {
            innerSprite.paint(g);
        }
        if (moveWater != null) {
            boolean repeat = false;
            boolean vertical = true;
            // The wave strip is anchored at the bottom centre of the screen, 33 being HCENTER with
            // BOTTOM.
            waterEffect.drawWaveImage(g, moveWater, repeat, 3, vertical ? 1 : 0, 3, 0, 0, moveWater.getWidth(), moveWater.getHeight(), GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight, 33);
        }
    }

    /**
     * After this, initCover() must run before drawCover() is used again.
     */
    public static void releaseCover() {
        moveWater = null;
        waterEffect = null;
        coverAnim = null;
    }
}
