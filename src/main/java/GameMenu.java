/*
 * Runs the game's front end as a byte-coded state machine: splash loading, opening animation, a
 * one-item-at-a-time main menu, a scrolling story, a press-any-key screen, save-slot loading, help
 * and about dialogs, and a music settings screen. The constructor builds the menu labels. start()
 * shows the loading screen, and loadGameScene() loads sprites, story text and start music while
 * raising its progress. render() is called each frame: it advances animations for the current
 * state, then paints it. handleKey() and handlePointer() move between states. The static animation
 * flags are shared by all instances, and while transitioning is set, key input is ignored.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameMenu {
  /**
   * Holds one of the state* codes below; render and handleKey both read and change it.
   */
  byte state;
  private static byte stateIdle = 0;
  private static byte stateSplash = 1;
  static byte stateOpening = 2;
  static byte stateMenu = 3;
  private static byte stateHelp = 4;
  private static byte stateSettings = 5;
  private static byte stateStory = 7;
  private static byte statePressKey = 8;
  private static byte stateAbout = 9;
  private static byte stateLoad = 10;
  private AnimatedSprite gooseAnim;
  private AnimatedSprite titleAnim;
  private Image backgroundImage;
  private Image arrowImage;
  /**
   * Index into menuItems; left and right keys wrap it around both ends.
   */
  private byte selectedIndex;
  private String[] menuItems;
  private Image menuItemImage;
  private AnimatedSprite itemBackAnim;
  /**
   * Set once itemBackAnim reaches its last frame; until then no label tile is painted over the
   * item background.
   */
  private boolean itemsReady;
  /**
   * Vertical centre of the item background; label tiles and the extra-item text are drawn 7 pixels
   * above it.
   */
  private short menuItemY;
  private String[] storyLines;
  private static String startMusicName;
  /**
   * Y of the first story line; it falls by 3 * scrollSpeed each frame until it reaches storyEndY.
   */
  private short storyY;
  private short storyX;
  /**
   * Set to 1 when the story starts, but updateSpeed replaces it with 2 or 10 at the top of the
   * next render, before the first scroll step.
   */
  private byte scrollSpeed;
  /**
   * Negative height of all story lines, so scrolling stops once the last line has moved past the
   * top; 20 lines at a rowHeight of 16 give -320.
   */
  private short storyEndY;
  /**
   * Toggles between 0 and 3 every fourth frame, so the menu arrows twitch outward on an
   * eight-frame cycle.
   */
  private byte arrowOffset;
  /**
   * Index of the highlighted save slot; it is clamped, not wrapped, to the SaveManager slot range.
   */
  private byte saveSlot;
  /**
   * While true, handleKey and updateSpeed return at once; render clears it when the item
   * background animation finishes.
   */
  private boolean transitioning;
  LoadingScreen loadingScreen;
  /**
   * These flags are static, so their values carry over to any later GameMenu instance.
   */
  private static boolean firstPassDone = false;
  private static boolean gooseActive = false;
  private static boolean titleActive = false;
  private static boolean toggleFlag = false;
  // volume meter: current bar heights and the heights they move toward
  private static short[] equalizerLevels;
  /**
   * Each target lies in 0..59, and a bar that meets its target gets a new random one.
   */
  private static short[] equalizerTargets;

  /**
   * Adds labels in display order: the settings item only when allowMusic is set, the configured
   * extra item only when it is non-empty, and the exit item always last. The Vector is then copied
   * into the fixed array that selectedIndex indexes. menu.txt supplies the hint lines that render
   * picks by screen.
   */
  public GameMenu() {
    Vector vector;
    (vector = new Vector()).addElement("初涉江湖");
    vector.addElement("再续情缘");
    if(GameConfig.allowMusic) {
      vector.addElement("游戏设置");
    }

    vector.addElement("游戏帮助");
    vector.addElement("关于我们");
    if(AppConfig.addMenu != null && !AppConfig.addMenu.equals("")) {
      vector.addElement(AppConfig.addMenu);
    }

    vector.addElement("归隐山林");
    this.menuItems = new String[vector.size()];

    for(int i = 0; i < this.menuItems.length; ++i) {
      this.menuItems[i] = vector.elementAt(i).toString();
    }

    DataInit.menuTexts = DataInit.loadNote("menu.txt");
  }

  /**
   * In the splash state render paints only this loading screen.
   */
  public final void start() {
    this.state = stateSplash;
    this.loadingScreen = new LoadingScreen();
    this.loadingScreen.start();
  }

  /**
   * Progress moves through 0, 10, 30, 50 and 100 as each stage finishes. Each sprite is loaded
   * only when its field is still null, so a repeat call reuses it. Each sprite's frames come from
   * a "pics/" directory beside its .av file. With useStart the animated cover set is loaded;
   * otherwise only a static background named by GameConfig.menuBack is loaded.
   */
  public final void loadGameScene() {
    this.loadingScreen.progress = 0;
    SaveManager.loadShopState();
    this.loadingScreen.progress = 10;
    if(GameConfig.useStart) {
      ChapterScene.initCover();
      if(this.gooseAnim == null) {
        this.gooseAnim = new AnimatedSprite();
        String path = "/movie/dayan.av";
        this.gooseAnim.loadWithFlags(path, new StringBuffer().append(WidgetUtil.parentDirectory(path)).append("pics/").toString(), 0);
        // Centred horizontally, with its y at the top edge of the water strip: screen height minus
        // the moveWater image height.
        this.gooseAnim.setPosition(GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight - ChapterScene.moveWater.getHeight());
      }

      if(this.titleAnim == null) {
        this.titleAnim = new AnimatedSprite();
        String path = "/movie/title.av";
        this.titleAnim.loadWithFlags(path, new StringBuffer().append(WidgetUtil.parentDirectory(path)).append("pics/").toString(), 0);
        this.titleAnim.setPosition(GameCanvas.instance.screenWidth / 2, 112);
      }

      this.menuItemImage = ResourceCache.loadImage("/movie/menuItem.png", 0);
      if(this.itemBackAnim == null) {
        this.itemBackAnim = new AnimatedSprite();
        String path = "/movie/itemBack.av";
        this.itemBackAnim.loadWithFlags(path, new StringBuffer().append(WidgetUtil.parentDirectory(path)).append("pics/").toString(), 0);
        // Division binds first: on a 208-pixel screen with 60-pixel water this gives 208 - 20 =
        // 188.
        this.menuItemY = (short)(GameCanvas.instance.screenHeight - ChapterScene.moveWater.getHeight() / 3);
        this.itemBackAnim.setPosition(GameCanvas.instance.screenWidth / 2, this.menuItemY);
      }

      this.arrowImage = ResourceCache.loadImage("/gf/jiantou02.png", 0);
    } else {
      this.arrowImage = ResourceCache.loadImage("/gf/jiantou02.png", 0);
      this.backgroundImage = ResourceCache.loadImage(new StringBuffer().append("/movie/").append(GameConfig.menuBack).toString(), 0);
    }

    this.loadingScreen.progress = 30;
    if(GameConfig.moreSleep) {
      GameCanvas.sleep(200, true);
    }

    String storyText = ResourceUtil.readText("/bin/story.txt");
    // The story file supplies the start music name and the story section; lines are split on CRLF
    // and wrapped to the screen width minus 40.
    startMusicName = ResourceUtil.getValue(storyText, "startMusic");
    this.storyLines = ResourceUtil.splitAndWrap(ResourceUtil.extractSection(storyText, "startStory:", "startStoryEnd"), "\r\n", GameCanvas.instance.screenWidth - 40);
    this.loadingScreen.progress = 50;
    if(startMusicName != null && !startMusicName.equals("")) {
      Main.self.playMusic(startMusicName, -1, GameConfig.musicVolume);
    }

    this.loadingScreen.progress = 100;
  }

  /**
   * Drops menu-only data before gameplay starts. Clearing menuTexts makes later hint lines fall
   * back to a blank. The full ResourceCache clear is skipped on the N7610 model.
   */
  private void releaseResources() {
    ChapterScene.releaseCover();
    this.backgroundImage = null;
    startMusicName = null;
    DataInit.menuTexts = null;
    if(!GameConfig.model.equals("N7610")) {
      ResourceCache.clearAll();
    }

    Cleaner.cleanup();
    if(GameConfig.moreSleep) {
      GameCanvas.sleep(200, true);
    }

  }

  /**
   * Only acts during the story: holding DOWN or FIRE (checked in the held-key array) gives speed
   * 10, which is 30 pixels per frame; otherwise speed 2, which is 6 pixels.
   */
  private void updateSpeed() {
    if(this.transitioning) {
      return;
    }

    if(this.state == stateStory) {
      if(ResourceUtil.containsInt(GameCanvas.instance.keyState, Canvas.DOWN) || ResourceUtil.containsInt(GameCanvas.instance.keyState, Canvas.FIRE)) {
        this.scrollSpeed = 10;
        return;
      }

      this.scrollSpeed = 2;
    }

  }

  /**
   * Dispatches on state; each branch changes state, opens a dialog, or hands control to Main.
   */
  protected final void handleKey(int key) {
    if(this.transitioning) {
      return;
    }

    if(this.state == stateOpening) {
      if(key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
        // the opening can only be skipped once a save store exists (or in debug mode)
        String[] storeNames = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet has no stores, which counts as not found.
        int index = 0;

        boolean found;
        while(true) {
          if(storeNames == null || index >= storeNames.length) {
            found = false;
            break;
          }

          if(storeNames[index].equals(SaveManager.mainRecordName)) {
            found = true;
            break;
          }
          ++index;
        }

        if(!found && !GameConfig.allowDebug) {
          return;
        }

        // Skipping jumps every opening animation to its last frame, so the menu opens on finished
        // artwork; the goose is jumped only when it was not already playing.
        if(ChapterScene.coverAnim != null) {
          ChapterScene.coverAnim.setFrameIndex(ChapterScene.coverAnim.getAnimFrameCount(ChapterScene.coverAnim.getAnimIndex()) - 1);
        }

        if(!gooseActive && this.gooseAnim != null) {
          this.gooseAnim.setFrameIndex(this.gooseAnim.getAnimFrameCount(this.gooseAnim.getAnimIndex()) - 1);
        }

        gooseActive = true;
        if(this.titleAnim != null) {
          this.titleAnim.setFrameIndex(this.titleAnim.getAnimFrameCount(this.titleAnim.getAnimIndex()) - 1);
        }

        titleActive = true;
        // transitioning stays set, so further keys wait until the item background animation has
        // finished in render.
        this.state = stateMenu;
        this.transitioning = true;
      }
    } else if(this.state == stateMenu) {
      if(key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
        if(this.menuItems[this.selectedIndex].equals("初涉江湖")) {
          Main.self.newGameStarted = true;
          // With Skin disabled, the code sets an alert code and stays on the menu.
          if(!Skin.isEnabled()) {
            GameCanvas.alertCode = 6;
            return;
          }

          // With story text the scroll starts with the first line at the bottom edge, 10 pixels
          // in, and keys are accepted again; without it the new game starts at once.
          if(this.storyLines != null) {
            this.scrollSpeed = 1;
            this.storyX = 10;
            this.storyY = GameCanvas.instance.screenHeight;
            this.storyEndY = (short)(-(this.storyLines.length * WidgetUtil.rowHeight));
            this.state = stateStory;
            this.transitioning = false;
          } else {
            this.transitioning = true;
            this.releaseResources();
            // newGameStarted was set just above, so this branch always runs here.
            if(Main.self.newGameStarted) {
              Main.self.newGame();
              if(!GameConfig.model.equals("N7610")) {
                ResourceCache.releaseByTag(1);
              }

              Cleaner.cleanup();
            }
          }
        } else if(this.menuItems[this.selectedIndex].equals("再续情缘")) {
          // The slot cursor resets to the top, and slot info is refreshed before paintSlots reads
          // it.
          if(Skin.isEnabled()) {
            this.state = stateLoad;
            this.saveSlot = 0;
            SaveManager.refreshSlotInfo();
          } else {
            GameCanvas.alertCode = 6;
          }
        } else if(this.menuItems[this.selectedIndex].equals("游戏帮助")) {
          String raw;
          String helpText;
          // Help text is the section of about.txt between the help markers, shown in a scrollable
          // dialog.
          UiPainter.showDialog(helpText = ResourceUtil.extractSection(raw = ResourceUtil.readText("/bin/about.txt"), "help:", "helpEnd"), false, true);
          this.state = stateHelp;
        } else if(this.menuItems[this.selectedIndex].equals("游戏设置")) {
          this.state = stateSettings;
        } else if(this.menuItems[this.selectedIndex].equals("关于我们")) {
          String aboutText;
          // A configured aboutUs text takes precedence over the about.txt section.
          if(AppConfig.aboutUs != null) {
            aboutText = AppConfig.aboutUs;
          } else {
            String raw;
            aboutText = ResourceUtil.extractSection(raw = ResourceUtil.readText("/bin/about.txt"), "aboutUs:", "aboutUsEnd");
          }

          UiPainter.showDialog(aboutText, false, true);
          this.state = stateAbout;
        } else if(this.menuItems[this.selectedIndex].equals(AppConfig.addMenu)) {
          Main.self.stopThread();
          if(Main.musicMaster != null) {
            Main.musicMaster.stop();
          }

          Main.musicMaster = null;

          try {
            Main.self.platformRequest(AppConfig.addMenuLink);
          } catch (Exception ex) {
        	ex.printStackTrace();
          }

          try {
            Main.self.destroyApp(true);
          } catch (MIDletStateChangeException ex) {
        	ex.printStackTrace();
          }
        } else if(this.menuItems[this.selectedIndex].equals("归隐山林")) {
          try {
            Main.self.destroyApp(true);
          } catch (MIDletStateChangeException ex) {
        	ex.printStackTrace();
          }
        }
      } else if(key == Canvas.LEFT) {
        if(this.selectedIndex > 0) {
          --this.selectedIndex;
        } else {
          this.selectedIndex = (byte)(this.menuItems.length - 1);
        }
      } else if(key == Canvas.RIGHT) {
        if(this.selectedIndex < this.menuItems.length - 1) {
          ++this.selectedIndex;
        } else {
          this.selectedIndex = 0;
        }
      }
    } else if(this.state == stateLoad) {
      if(key == KeyCodes.rightSoftKey) {
        this.state = stateMenu;
      } else if(key == Canvas.UP) {
        if(this.saveSlot > 0) {
          --this.saveSlot;
        }
      } else if(key == Canvas.DOWN) {
        // Movement stops at the first and last slot instead of wrapping.
        if(this.saveSlot < SaveManager.slotNames.length - 1) {
          ++this.saveSlot;
        }
      } else if(key == Canvas.FIRE || key == KeyCodes.leftSoftKey) {
        // An empty slot shows a message box two rows plus 12 pixels tall, centred vertically with
        // 10-pixel side margins, and stays on this screen.
        if(SaveManager.slotInfo[this.saveSlot] == null) {
          short boxHeight = (short)((WidgetUtil.rowHeight << 1) + 12);
          GameCanvas.showMessageBox("没有存档数据", 0, 10, GameCanvas.instance.getHeight() / 2 - boxHeight / 2, GameCanvas.instance.getWidth() - 20, boxHeight);
          return;
        }

        this.state = stateIdle;
        this.transitioning = true;
        this.releaseResources();
        // Main reads loadPending and loadSlot, so they are set before continueGame is called.
        Main.self.loadPending = true;
        Main.self.loadSlot = this.saveSlot;
        Main.self.continueGame();
        if(!GameConfig.model.equals("N7610")) {
          ResourceCache.releaseByTag(1);
        }

        Cleaner.cleanup();
      }
    } else if(this.state == stateHelp) {
      if(key == KeyCodes.rightSoftKey) {
        this.state = stateMenu;
        UiPainter.hideDialog();
      } else if(key == Canvas.UP) {
        UiPainter.dialog.scrollUp();
      } else if(key == Canvas.DOWN) {
        UiPainter.dialog.scrollDown();
      }
    } else if(this.state == stateAbout) {
      if(key == KeyCodes.rightSoftKey) {
        this.state = stateMenu;
        UiPainter.hideDialog();
      } else if(key == Canvas.UP) {
        UiPainter.dialog.scrollUp();
      } else if(key == Canvas.DOWN) {
        UiPainter.dialog.scrollDown();
      }
    } else if(this.state == stateSettings) {
      if(key == KeyCodes.rightSoftKey) {
        this.state = stateMenu;
      } else {
        // The right soft key is handled above, so handleSettingsKey never receives it from here.
        handleSettingsKey(key);
      }
    } else if(this.state == statePressKey) {
      this.transitioning = true;
      this.releaseResources();
      if(Main.self.newGameStarted) {
        Main.self.newGame();
        if(!GameConfig.model.equals("N7610")) {
          ResourceCache.releaseByTag(0);
        }
      }
    }

  }

  /**
   * Each frame runs in three steps: update scroll speed and arrow blink, advance animations for
   * the state, then paint the state. Load, settings, help and about also get a hint bar and soft
   * keys.
   */
  public final void render(Graphics graphics) {
    this.updateSpeed();
    if(GameCanvas.instance.frameCount % 4 == 0) {
      if(this.arrowOffset == 0) {
        this.arrowOffset = 3;
      } else {
        this.arrowOffset = 0;
      }
    }

    if(this.state == stateOpening || this.state == stateMenu) {
      // The opening chains its animations, each stepped every third frame. When the cover reaches
      // its end it restarts, and on its first pass it starts the goose. When the goose ends, the
      // title starts. When the title ends, the save store is created, so later openings can be
      // skipped, and the menu opens.
      if(this.state == stateOpening) {
        if(ChapterScene.coverAnim != null) {
          if(ChapterScene.coverAnim.getFrameIndex() < ChapterScene.coverAnim.getAnimFrameCount(ChapterScene.coverAnim.getAnimIndex()) - 1) {
            if(GameCanvas.instance.frameCount % 3 == 0) {
              ChapterScene.coverAnim.nextFrame(true);
            }
          } else {
            ChapterScene.coverAnim.setFrameIndex(0);
            if(!firstPassDone) {
              gooseActive = true;
            }

            firstPassDone = true;
          }
        }

        if(gooseActive && this.gooseAnim != null) {
          if(this.gooseAnim.getFrameIndex() < this.gooseAnim.getAnimFrameCount(this.gooseAnim.getAnimIndex()) - 1) {
            if(GameCanvas.instance.frameCount % 3 == 0) {
              this.gooseAnim.nextFrame(true);
            }
          } else {
            this.gooseAnim.setFrameIndex(0);
            gooseActive = false;
            titleActive = true;
          }
        }

        if(titleActive && this.titleAnim != null) {
          if(this.titleAnim.getFrameIndex() < this.titleAnim.getAnimFrameCount(this.titleAnim.getAnimIndex()) - 1) {
            if(GameCanvas.instance.frameCount % 3 == 0) {
              this.titleAnim.nextFrame(false);
            }
          } else {
            createRecordStore();
            gooseActive = true;
            this.state = stateMenu;
            this.transitioning = true;
          }
        }
      } else if(this.state == stateMenu && GameCanvas.instance.frameCount % 3 == 0) {
        if(ChapterScene.coverAnim != null) {
          ChapterScene.coverAnim.nextFrame(true);
        }

        if(this.gooseAnim != null) {
          this.gooseAnim.nextFrame(true);
          if(this.gooseAnim.getFrameIndex() >= this.gooseAnim.getAnimFrameCount(this.gooseAnim.getAnimIndex()) - 1) {
            gooseActive = false;
            if(toggleFlag) {
              gooseActive = true;
            }

            toggleFlag = !toggleFlag;
          }
        }

        if(this.titleAnim != null) {
          this.titleAnim.nextFrame(false);
        }
      }
    } else if(this.state == stateStory) {
      // storyY is a short, so it moves 6 or 30 pixels per step; crossing storyEndY releases the
      // cover and shows the press-key prompt.
      this.storyY -= 3 * this.scrollSpeed;
      if(this.storyY <= this.storyEndY) {
        this.state = stateIdle;
        ChapterScene.releaseCover();
        this.state = statePressKey;
      }
    }

    if(this.state == stateSplash) {
      if(this.loadingScreen != null) {
        this.loadingScreen.paint(graphics);
      }
    } else if(this.state == stateOpening) {
      this.paintTitle(graphics);
    } else if(this.state == stateMenu) {
      if(GameConfig.useStart) {
        this.paintTitle(graphics);
      } else if(this.backgroundImage != null) {
        graphics.drawImage(this.backgroundImage, GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, 3);
      }

      // Resets the clip to the full screen before the menu items are painted.
      graphics.setClip(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
      // One CJK character width, used to keep the side arrows three characters away from the
      // centre.
      byte rowGap = (byte) ResourceUtil.cjkCharWidth;
      if(this.itemBackAnim != null && this.menuItemImage != null) {
        this.itemBackAnim.paint(graphics);
        if(this.itemBackAnim.getFrameIndex() >= this.itemBackAnim.getAnimFrameCount(this.itemBackAnim.getAnimIndex()) - 1) {
          this.itemsReady = true;
          this.transitioning = false;
        }

        this.itemBackAnim.nextFrame(false);
        // The first three labels pass selectedIndex as the tile argument, while help, about and
        // exit use fixed tiles 3, 4 and 5. The extra item has no tile and is drawn as outlined
        // text.
        if(this.itemsReady) {
          if(!this.menuItems[this.selectedIndex].equals("初涉江湖") && !this.menuItems[this.selectedIndex].equals("再续情缘") && !this.menuItems[this.selectedIndex].equals("游戏设置")) {
            if(this.menuItems[this.selectedIndex].equals("游戏帮助")) {
              ResourceUtil.drawImageTile(graphics, this.menuItemImage, 78, 20, 3, GameCanvas.instance.getWidth() / 2, this.menuItemY - 7, 33, 0);
            } else if(this.menuItems[this.selectedIndex].equals("关于我们")) {
              ResourceUtil.drawImageTile(graphics, this.menuItemImage, 78, 20, 4, GameCanvas.instance.getWidth() / 2, this.menuItemY - 7, 33, 0);
            } else if(this.menuItems[this.selectedIndex].equals(AppConfig.addMenu)) {
              ResourceUtil.drawOutlinedString(graphics, this.menuItems[this.selectedIndex], GameCanvas.instance.screenWidth >> 1, this.menuItemY - 7, 16771409, 0, 17);
            } else if(this.menuItems[this.selectedIndex].equals("归隐山林")) {
              ResourceUtil.drawImageTile(graphics, this.menuItemImage, 78, 20, 5, GameCanvas.instance.getWidth() / 2, this.menuItemY - 7, 33, 0);
            }
          } else {
            ResourceUtil.drawImageTile(graphics, this.menuItemImage, 78, 20, this.selectedIndex, GameCanvas.instance.getWidth() / 2, this.menuItemY - 7, 33, 0);
          }
        }
      } else {
        // Fallback layout without item sprites: the baseline is 38 pixels above the bottom on
        // 220-pixel screens, 48 on 320, and 30 on all others, including 208.
        short textY;
        if(GameCanvas.instance.screenHeight != 208) {
          if(GameCanvas.instance.screenHeight == 220) {
            textY = (short)(GameCanvas.instance.screenHeight - 38);
          } else if(GameCanvas.instance.screenHeight == 320) {
            textY = (short)(GameCanvas.instance.screenHeight - 48);
          } else {
            textY = (short)(GameCanvas.instance.screenHeight - 30);
          }
        } else {
          textY = (short)(GameCanvas.instance.screenHeight - 30);
        }

        ResourceUtil.drawOutlinedString(graphics, this.menuItems[this.selectedIndex], GameCanvas.instance.screenWidth >> 1, textY + 5, 16771409, 0, 17);
        if(this.arrowImage != null) {
          // The right arrow sits three character widths right of centre and the left one mirrors
          // it. Both move outward by arrowOffset.
          graphics.drawImage(this.arrowImage, GameCanvas.instance.screenWidth / 2 + rowGap * 3 + this.arrowOffset, textY + 7, 17);
          ResourceUtil.drawImageTile(graphics, this.arrowImage, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 0, GameCanvas.instance.screenWidth / 2 - rowGap * 3 - this.arrowOffset, textY + 7, 17, 2);
        }
      }
    } else if(this.state == stateLoad) {
      InGameMenu.drawFooter(graphics, GameCanvas.footerHeight, true);
      SaveManager.paintSlots(graphics, 1, this.saveSlot);
    } else if(this.state == stateHelp) {
      this.updateSpeed();
      InGameMenu.drawFooter(graphics, GameCanvas.footerHeight, true);
      Image image;
      if((image = ResourceCache.loadImage("/gf/bz.png", 0)) != null) {
        graphics.drawImage(image, GameCanvas.instance.screenWidth >> 1, 6, 17);
      } else {
        ResourceUtil.drawThickOutlinedString(graphics, "游戏帮助", GameCanvas.instance.screenWidth >> 1, 6, 16776960, 0, 17);
      }

      if(UiPainter.dialog != null) {
        UiPainter.dialog.paint(graphics, false);
      }
    } else if(this.state == stateAbout) {
      this.updateSpeed();
      InGameMenu.drawFooter(graphics, GameCanvas.footerHeight, true);
      Image image;
      if((image = ResourceCache.loadImage("/gf/gy.png", 0)) != null) {
        graphics.drawImage(image, GameCanvas.instance.screenWidth >> 1, 6, 17);
      } else {
        ResourceUtil.drawThickOutlinedString(graphics, "关于我们", GameCanvas.instance.screenWidth >> 1, 6, 16776960, 0, 17);
      }

      if(UiPainter.dialog != null) {
        UiPainter.dialog.paint(graphics, false);
      }
    } else if(this.state == stateSettings) {
      InGameMenu.drawFooter(graphics, GameCanvas.footerHeight, true);
      paintSettings(graphics);
    } else if(this.state == stateStory) {
      this.updateSpeed();
      graphics.setColor(16777215);

      for(int line = 0; this.storyLines != null && line < this.storyLines.length; ++line) {
        // Anchor 36 is LEFT|BOTTOM, so each line's bottom sits at storyY plus its row offset.
        graphics.drawString(this.storyLines[line], this.storyX, this.storyY + WidgetUtil.rowHeight * line, 36);
      }
    } else if(this.state == statePressKey) {
      // Anchor 33 is HCENTER|BOTTOM, placing the prompt one row above the bottom edge.
      ResourceUtil.drawOutlinedString(graphics, "按任意键开始", GameCanvas.instance.screenWidth >> 1, GameCanvas.instance.screenHeight - WidgetUtil.rowHeight, 16771409, 2171169, 33);
    }

    if(this.state == stateLoad || this.state == stateSettings || this.state == stateHelp || this.state == stateAbout) {
      // bottom hint line for the sub screens
      String label = " ";
      // The hint line is chosen by screen: menuTexts entry 0 for load, 1 for settings, 2 for help
      // and 3 for about. It stays a blank when the texts are not loaded.
      if(this.state == stateLoad) {
        if(DataInit.menuTexts != null) {
          label = DataInit.menuTexts[0];
        }
      } else if(this.state == stateSettings) {
        if(DataInit.menuTexts != null) {
          label = DataInit.menuTexts[1];
        }
      } else if(this.state == stateHelp) {
        if(DataInit.menuTexts != null) {
          label = DataInit.menuTexts[2];
        }
      } else if(this.state == stateAbout && DataInit.menuTexts != null) {
        label = DataInit.menuTexts[3];
      }

      // The panel is two rows tall and sits 3 pixels above the bottom. It starts at x 19 and is
      // the screen width minus 38 pixels wide.
      short panelW = (short)(GameCanvas.instance.getWidth() - 6);
      short panelH = (short)(WidgetUtil.rowHeight << 1);
      WidgetUtil.drawScrollingText(graphics, label, 1973790, 19, (short)(GameCanvas.instance.getHeight() - panelH - 3), panelW - 32, panelH, 10, 1, false);
      // Only load and settings act on the left soft key, so only they draw it.
      if(this.state == stateLoad || this.state == stateSettings) {
        GameCanvas.drawLeftSoftKey(graphics);
      }

      GameCanvas.drawRightSoftKey(graphics);
    }

  }

  /**
   * The tap becomes a zero-size rectangle tested against the two soft-key areas; taps anywhere
   * else are ignored.
   */
  public final void handlePointer(int x, int y) {
    if(ResourceUtil.collidesWith(new short[]{(short)x, (short)y, 0, 0}, GameCanvas.leftSoftArea)) {
      this.handleKey(KeyCodes.leftSoftKey);
    } else if(ResourceUtil.collidesWith(new short[]{(short)x, (short)y, 0, 0}, GameCanvas.rightSoftArea)) {
      this.handleKey(KeyCodes.rightSoftKey);
    }

  }

  private void paintTitle(Graphics graphics) {
    ChapterScene.drawCover(graphics, this.gooseAnim, gooseActive, this.titleAnim, titleActive, true);
  }

  /**
   * Opening with create set to true makes the main save store exist, which the opening skip check
   * in handleKey looks for. Failures are only printed.
   */
  private static void createRecordStore() {
    try {
      RecordStore store = RecordStore.openRecordStore(SaveManager.mainRecordName, true);
      store.closeRecordStore();
    } catch (RecordStoreFullException ex) {
      ex.printStackTrace();
    } catch (RecordStoreNotFoundException ex) {
      ex.printStackTrace();
    } catch (RecordStoreException ex) {
      ex.printStackTrace();
    }

  }

  /**
   * Paints a 20-by-15 grid of 5x2 cells on a 7-by-4 pitch. The grid is 140 pixels wide and
   * centred, so a 176-pixel screen gives barLeft 18. Animated bars are drawn over it, followed by
   * the volume and music on/off lines.
   */
  public static void paintSettings(Graphics graphics) {
    Image image;
    if((image = ResourceCache.loadImage("/gf/sz.png", 0)) != null) {
      graphics.drawImage(image, GameCanvas.instance.screenWidth >> 1, 6, 17);
    } else {
      ResourceUtil.drawThickOutlinedString(graphics, "设置", GameCanvas.instance.screenWidth >> 1, 6, 16776960, 0, 17);
    }

    byte rowGap = (byte)WidgetUtil.rowHeight;
    int barTop = 81;
    byte shownVolume = GameConfig.musicVolume;
    if(!GameConfig.musicEnabled) {
      shownVolume = 0;
    }

    graphics.setColor(13940911);
    int barLeft = (GameCanvas.instance.screenWidth - 140) / 2;

    int col;
    int barY;
    for(barY = 0; barY < 15; ++barY) {
      for(col = 0; col < 20; ++col) {
        graphics.fillRect(barLeft + col * 7, 81 + barY * 4, 5, 2);
      }
    }

    // one bar per 5 volume points; grow or shrink the bar arrays to match
    int barCount = shownVolume / 5;
    short[] resized;
    // Shrinking copies the leading entries (volume 40 to 30 keeps the first 6 of 8), and zero bars
    // drops both arrays. Otherwise the missing count is appended, which is zero when the length
    // already matches.
    if(equalizerLevels != null && equalizerTargets != null) {
      if(barCount < equalizerLevels.length && barCount < equalizerTargets.length) {
        if(barCount == 0) {
          equalizerLevels = null;
          equalizerTargets = null;
        } else {
          resized = new short[barCount];
          System.arraycopy(equalizerLevels, 0, resized, 0, barCount);
          equalizerLevels = resized;
          resized = new short[barCount];
          System.arraycopy(equalizerTargets, 0, resized, 0, barCount);
          equalizerTargets = resized;
        }
      } else {
        col = barCount;
        if(equalizerTargets != null) {
          col = barCount - equalizerTargets.length;
        }

        for(barY = 0; barY < col; ++barY) {
          // New bars start at height zero with a random target.
          equalizerLevels = ResourceUtil.appendShort(equalizerLevels, (short)0);
          equalizerTargets = ResourceUtil.appendShort(equalizerTargets, (short)(Math.abs(GameCanvas.random.nextInt()) % 60));
        }
      }
    } else {
      col = barCount;

      for(barY = 0; barY < col; ++barY) {
        equalizerLevels = ResourceUtil.appendShort(equalizerLevels, (short)0);
        equalizerTargets = ResourceUtil.appendShort(equalizerTargets, (short)(Math.abs(GameCanvas.random.nextInt()) % 60));
      }
    }

    for(col = 0; equalizerLevels != null && equalizerTargets != null && col < equalizerLevels.length && col < equalizerTargets.length; ++col) {
      // A bar rises 4 pixels per frame but falls only 1. On reaching its target it snaps to it and
      // picks a new target.
      if(equalizerLevels[col] < equalizerTargets[col]) {
        equalizerLevels[col] = (short)(equalizerLevels[col] + 4);
        if(equalizerLevels[col] >= equalizerTargets[col]) {
          equalizerLevels[col] = equalizerTargets[col];
          equalizerTargets[col] = (short)(Math.abs(GameCanvas.random.nextInt()) % 60);
        }
      } else {
        --equalizerLevels[col];
        if(equalizerLevels[col] <= equalizerTargets[col]) {
          equalizerLevels[col] = equalizerTargets[col];
          equalizerTargets[col] = (short)(Math.abs(GameCanvas.random.nextInt()) % 60);
        }
      }

      // Bars grow upward from y 139, the bottom of the grid's last row (81 + 14 * 4 + 2).
      barY = 139 - equalizerLevels[col];
      graphics.setColor(4680655);
      graphics.fillRect(barLeft + col * 7, barY, 5, equalizerLevels[col]);
    }

    graphics.setColor(0);
    String label = new StringBuffer().append("音量：").append(GameConfig.musicVolume).toString();
    graphics.drawString(label, GameCanvas.instance.screenWidth / 2, 151, 17);
    int stringWidth = ResourceUtil.defaultFont.stringWidth(label);
    Image arrowIcon = ResourceCache.loadImage("/gf/jiantou02.png", 1);
    // The arrows sit 10 pixels outside the volume text, pushed out by the canvas's own
    // arrowOffset. Anchor 24 is TOP|RIGHT for the left arrow and 20 is TOP|LEFT for the right.
    ResourceUtil.drawImageTile(graphics, arrowIcon, arrowIcon.getWidth(), arrowIcon.getHeight(), 0, GameCanvas.instance.screenWidth / 2 - stringWidth / 2 - 10 - GameCanvas.instance.arrowOffset, 151, 24, 2);
    graphics.drawImage(arrowIcon, GameCanvas.instance.screenWidth / 2 + stringWidth / 2 + 10 + GameCanvas.instance.arrowOffset, 151, 20);
    // The music on/off line is drawn two rows below the volume line.
    barY = col = 151 + WidgetUtil.rowHeight;
    String musicState = GameConfig.musicEnabled ? "开" : "关";
    graphics.setColor(1973790);
    graphics.drawString(new StringBuffer().append("游戏音乐  ").append(musicState).toString(), GameCanvas.instance.screenWidth / 2, barY + rowGap, 17);
  }

  /**
   * The music to restart is chosen in order: the source of the playing musicMaster, then the
   * current scene's music, then the menu start music. Volume moves in steps of 5 within 0..100.
   */
  public static void handleSettingsKey(int key) {
    String currentMusic = startMusicName;
    if(Main.musicMaster != null) {
      currentMusic = Main.musicMaster.source;
    } else if(GameCanvas.instance.scene != null) {
      currentMusic = GameCanvas.instance.scene.musicPath;
    }

    if(key == KeyCodes.leftSoftKey || key == Canvas.FIRE) {
      // The assignment flips musicEnabled, and the if tests the new value: turning it on replays
      // the music, turning it off stops it.
      if(GameConfig.musicEnabled = !GameConfig.musicEnabled) {
        Main.self.playMusic(currentMusic, -1, GameConfig.musicVolume);
      } else {
        Main.self.stopMusic();
      }
    } else if(key == Canvas.LEFT) {
      // From 5 a LEFT press reaches 0, which also disables music and stops playback.
      if((GameConfig.musicVolume -= 5) < 0) {
        GameConfig.musicVolume = 0;
      }

      if(GameConfig.musicVolume == 0) {
        GameConfig.musicEnabled = false;
        Main.self.stopMusic();
        return;
      }

      if(Main.musicMaster != null) {
        Main.musicMaster.setVolume(GameConfig.musicVolume);
      }
    } else if(key == Canvas.RIGHT) {
      // Raising from a silent, disabled state first re-enables music and restarts it, then raises
      // the volume; 100 plus 5 clamps back to 100.
      if(GameConfig.musicVolume == 0 && !GameConfig.musicEnabled) {
        GameConfig.musicEnabled = true;
        Main.self.playMusic(currentMusic, -1, GameConfig.musicVolume);
      }

      if((GameConfig.musicVolume += 5) > 100) {
        GameConfig.musicVolume = 100;
      }

      if(Main.musicMaster != null) {
        Main.musicMaster.setVolume(GameConfig.musicVolume);
      }
    }

  }
}
